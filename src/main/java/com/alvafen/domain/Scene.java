/*
 * Defines a scene: an operable item holding an ordered list of scene members plus an optional
 * transition, with an operation handler limited to power. Adding or removing a member also updates
 * the member item's back-reference through addScene and removeFromScene. copyScene deep-clones the
 * members and rebuilds the handler around the copy. getChanges compares against a snapshot scene,
 * reporting transition changes and, only when nothing else changed, per-member add, update and
 * remove entries.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.alvafen.domain.operation.OperationHandler;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.rest.PushChanges;
import com.google.common.base.Function;
import com.google.common.collect.Sets;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.rits.cloning.Cloner;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named collection of Items
 * 
 */
public class Scene extends OperableItem {

    /**
     * Id given to scenes built with the no-arg constructor.
     */
    private static final int NO_ID = -2;
    //
    // Private Members
    //
    @Expose
    private Transition transition;
    @Expose
    private List<SceneMember> members = Lists.newArrayList();
    //
    // Constructors
    //

    /**
     * Create a scene
     */
    public Scene() {
        this(NO_ID);

    }

    /**
     * Create a scene with an ID
     */
    public Scene(long sceneId) {
        super(sceneId);
        createOperationsHandler(Sets.newHashSet());
    }

    /**
     * Recreates the operations handler of a copied scene.
     * 
     * @param copiedScene
     */
    public static void setUpOperations(Scene copiedScene) {
        if (null != copiedScene) {
            // Null input is ignored; otherwise the scene gets a new handler built around itself.
            copiedScene.createOperationsHandler(Sets.newHashSet());
        }
    }

    @Override
    protected void createOperationsHandler(Set<Product.Feature> features) {
        // The features argument is ignored: scenes always get a handler supporting only POWER,
        // built around this scene and the inherited operationsState.
        Set<Product.Feature> operationFeatures = Sets.newHashSet();
        operationFeatures.add(Product.Feature.POWER);
        operations = new OperationHandler(this, operationFeatures, operationsState);
    }

    @Override
    public boolean isScheduleable() {
        return true;
    }

    /**
     * @return the transition
     */
    public Transition getTransition() {
        return transition;
    }

    /**
     * @param transition
     *        the transition
     */
    public void addTransition(Transition transition) {
        this.transition = transition;
    }

    /**
     * @return the members
     */
    public List<SceneMember> getMembers() {
        return this.members;
    }

    /**
     * @param sceneMember
     *        the member to add
     */
    public void addMember(SceneMember sceneMember) {
        // contains relies on SceneMember.equals, which compares operable items, so a second member
        // for the same item is ignored and addScene is not called again.
        if (!members.contains(sceneMember)) {
            members.add(sceneMember);
            sceneMember.getOperableItem().addScene(this);
        }
    }

    /**
     * @param sceneMember
     *        the member to remove
     */
    public void removeMember(SceneMember sceneMember) {
        if (members.contains(sceneMember)) {
            members.remove(sceneMember);
            // Uses the same item-based equality, so any member wrapping the same item removes the
            // stored one.
            sceneMember.getOperableItem().removeFromScene(this);
        }
    }

    /**
     * @param members
     *        the members to set
     */
    public void updateMembers(List<SceneMember> members) {
        // Swaps in the given list reference without calling addScene or removeFromScene on the
        // items, and later changes to the caller's list affect this scene.
        this.members = members;
    }

    public void updateMember(SceneMember member) {
        // Finds the stored member for the same item and copies over only its operations, which
        // also recomputes that member's state; unknown members are ignored.
        int index = members.indexOf(member);
        if (index >= 0) {
            members.get(index).setOperations(member.getOperations());
        }
    }

    public List<OperableItem> getMembersItem() {
        return getMembersItem(false);
    }

    public List<OperableItem> getMembersItem(final boolean overrideOperations) {

        // Lists.transform returns a lazy view, so the override runs each time an element is read,
        // not once, and the view follows later changes to members.
        return Lists.transform(getMembers(), new Function<SceneMember, OperableItem>() {

            @Override
            public OperableItem apply(SceneMember input) {
                OperableItem operable = input.getOperableItem();
                if (overrideOperations && operable != null) {
                    operable.overrideOperations(input.getOperations());
                }
                return operable;
            }
        });
    }

    public SceneMember getMember(OperableItem operableItem) {
        for (SceneMember sceneMember : members) {
            if (sceneMember.getOperableItem().equals(operableItem)) {
                return sceneMember;
            } else if (Tag.GROUP.equals(sceneMember.getOperableItem().getTypeTag())) {
                final Group group = (Group) sceneMember.getOperableItem();
                final List<Device> devices = group.getDevices();
                for (final Device device : devices) {
                    if (operableItem.equals(device)) {
                        return sceneMember;
                    }
                }
            }
        }
        return null;
    }

    public SceneMember getCurrentMember(OperableItem operableItem) {
        for (SceneMember sceneMember : members) {
            // Matches by identifier only, with no group lookup, so it can find a member whose item
            // is a different instance with the same identifier.
            if (sceneMember.getOperableItem().getIdentifier().equals(operableItem.getIdentifier())) {
                return sceneMember;
            }
        }
        return null;
    }

    public Scene copyScene() {
        Scene scene = (Scene) copyOperableItem();
        // Replaces the member list that copyOperableItem produced, so the copy never shares member
        // objects with this scene.
        scene.members = Lists.newArrayList();
        for (SceneMember sceneMember : this.members) {
            scene.members.add(new Cloner().deepClone(sceneMember));
        }
        // Rebuilt after the copy because the handler is created around its owning scene.
        scene.createOperationsHandler(Sets.newHashSet());
        return scene;
    }

    @Override
    protected String makeDefaultName() {
        return "Avi-on Scene";
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable observable) {
        Map<String, Object> map = super.getChanges(observable);
        List<Map<String, Object>> membersChanges = Lists.newArrayList();

        if (null == observable) {
            return map;
        }

        Scene scene = (Scene) observable;

        // A null transition here skips the transition check entirely, even if the snapshot has
        // one.
        if (getTransition() != null) {
            getTransition().getChanges(scene.getTransition(), map);
        }

        // Member differences are computed only when neither the parent nor the transition reported
        // anything.
        if (map.isEmpty()) {
            for (SceneMember sceneMember : members) {
                // Membership uses item-based equality: a member present in both and flagged
                // modified is an update, and one present only here is an add.
                if (scene.getMembers().contains(sceneMember)) {
                    if (sceneMember.isModifiedState()) {
                        map.put("members", PushChanges.updateSceneMember(sceneMember, "update", membersChanges));
                    }
                } else {
                    map.put("members", PushChanges.updateSceneMember(sceneMember, "add", membersChanges));
                }
            }

            // Members found only in the snapshot are reported as remove.
            for (SceneMember sceneMember : scene.getMembers()) {
                if (!members.contains(sceneMember)) {
                    map.put("members", PushChanges.updateSceneMember(sceneMember, "remove", membersChanges));
                }
            }

            if (membersChanges.size() > 0) {
                // When at least one entry was collected, this final put replaces whatever the
                // per-member puts stored under members.
                map.put("members", membersChanges);
            }
        }

        return map;
    }

    @Override
    public String getPictureID() {
        return this.pictureID;
    }

    @Override
    public boolean hasSchedule(Schedule schedule) {
        return super.hasSchedule(schedule);
    }

    @Override
    public boolean isSceneable() {
        return true;
    }

    @Override
    public Set<Device> physicalDevices() {
        // Collected in a set, so a device reached through several members, such as directly and
        // through a group, appears once; a member whose item returns null adds nothing.
        Set<Device> devicesSet = Sets.newHashSet();
        for (final SceneMember member : this.getMembers()) {
            Set<Device> memberDevices = member.getOperableItem().physicalDevices();
            if (memberDevices != null) {
                devicesSet.addAll(memberDevices);
            }
        }
        return devicesSet;
    }

    @Override
    public Tag getTypeTag() {
        return Tag.SCENE;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return false;
    }

    @Override
    public boolean usesSchedulesV2() {
        return true;
    }

}
