package com.alvafen.domain;

import com.google.common.collect.Maps;
import com.google.gson.annotations.Expose;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * The transition
 * 
 */
public class Transition implements Cloneable {

    /**
     * This is not final and is 0 unless assigned. Each new Transition copies its current value
     * into targetSceneId.
     */
    public static int NO_ID;
    
    //
    // Enums
    //

    public enum TransitionType {
        FROM_OFF("off"), FROM_STATUS("last_status"), FROM_SCENE("scene");
        String description;

        TransitionType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    @Expose
    private boolean isTransitionEnabled;
    @Expose
    private int duration;
    /**
     * Defaults to starting from the last status ("last_status").
     */
    @Expose
    private TransitionType selectedTransition = TransitionType.FROM_STATUS;
    @Expose
    private long targetSceneId = NO_ID;

    /**
     * Constructor
     */
    public Transition() {
        isTransitionEnabled = false;
        duration = 0;
    }

    /**
     * Utility function to determine quickly if 2 transitions are the same.
     * 
     * @param mockTransition - duplicate transition that is to be compared to check for any changes.
     * @return boolean that indicates whether the transitions are the same.
     */
    public boolean equals(Transition mockTransition) {
        // This overloads rather than overrides Object.equals, so collections and hashing still use
        // identity.
        return ((mockTransition != null) && (targetSceneId == mockTransition.targetSceneId) && (duration == mockTransition.duration)
        		&& (isTransitionEnabled == mockTransition.isTransitionEnabled) && (selectedTransition == mockTransition.selectedTransition));
    }

    public Map<String, Object> getChanges(Transition mockTransition, Map<String, Object> map) {
        @SuppressWarnings("unused")
        DecimalFormat decimalFormat = new DecimalFormat("00");

        // A null snapshot reports nothing. Any reported change carries the full transition,
        // including target_scene_avid.
        if ((mockTransition != null)
                && ((targetSceneId != mockTransition.targetSceneId) || (duration != mockTransition.duration) || (selectedTransition != mockTransition.selectedTransition) || (isTransitionEnabled != mockTransition.isTransitionEnabled))) {
            Map<String, Object> transition = Maps.newHashMap();
            // Sends the description string, not the enum name. For example, FROM_SCENE becomes
            // "scene".
            transition.put("start_mode", selectedTransition.getDescription());
            transition.put("active", isTransitionEnabled);
            transition.put("duration", duration);
            transition.put("target_scene_avid", targetSceneId);
            // Writes into the caller's map and returns that same map.
            map.put("transition", transition);
        }

        return map;
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return the selectedTransition
     */
    public TransitionType getSelectedTransition() {
        return selectedTransition;
    }

    /**
     * @return the targetSceneId
     */
    public long getTargetSceneId() {
        return targetSceneId;
    }

    /**
     * @return the isTransitionEnabled
     */
    public boolean isTransitionEnabled() {
        return isTransitionEnabled;
    }

    /**
     * @param duration
     *        the duration to set
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @param selectedTransition
     *        the selectedTransition to set
     */
    public void setSelectedTransition(TransitionType selectedTransition) {
        this.selectedTransition = selectedTransition;
    }

    /**
     * @param targetSceneId
     *        the targetSceneId to set
     */
    public void setTargetSceneId(long targetSceneId) {
        this.targetSceneId = targetSceneId;
    }

    /**
     * @param isTransitionEnabled
     *        the isTransitionEnabled to set
     */
    public void setTransitionEnabled(boolean isTransitionEnabled) {
        this.isTransitionEnabled = isTransitionEnabled;
    }
}
