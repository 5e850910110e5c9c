/*
 * Builds a DIAGNOSE event from the results of a diagnostic scan of one target. The constructor
 * always records the diagnose time, target, bridge MAC and bridge info, then a REACHABLE flag.
 * Only for a reachable target does it add the version, clock, groups, and the target's schedules
 * and scenes. ScheduleInfo and SceneInfo are plain holders that the caller fills before passing
 * them in. Each one becomes a map keyed by the constants below, and an empty list is recorded as
 * the string NONE instead of a list.
 */
package com.alvafen.radar;

import com.google.common.collect.Maps;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Radar event logging information about diagnostic scans.
 * 
 */
public class DiagnoseRadarEvent extends RadarEvent {

    /**
     * Event name returned by getEventName; the other constants are value keys.
     */
    public static String DIAGNOSE_EVENT = "DIAGNOSE";
    public static String DIAGNOSE_TIME = "DIAGNOSE_TIME";
    public static String REACHABLE = "REACHABLE";
    public static String TARGET = "TARGET";
    public static String BRIDGE_MAC = "BRIDGE_MAC";
    public static String BRIDGE_INFO = "BRIDGE_INFO";
    /**
     * The top-level keys from VERSION to SCENES appear only when the target was reachable.
     */
    public static String VERSION = "VERSION";
    public static String TIME_STATUS = "TIME_STATUS";
    public static String DATE = "DATE";
    public static String TIME = "TIME";
    public static String GROUPS = "GROUPS";
    public static String SCHEDULES = "SCHEDULES";
    /**
     * Keys of each per-schedule map inside the SCHEDULES list, not of the event itself.
     */
    public static String SCHEDULE_ID = "SCHEDULE_ID";
    public static String START_DAYS = "START_DAYS";
    public static String START_TIME = "START_TIME";
    public static String START_DIM = "START_DIM";
    public static String START_TRIGGER = "START_TRIGGER";
    public static String END_DAYS = "END_DAYS";
    public static String END_TIME = "END_TIME";
    public static String END_DIM = "END_DIM";
    public static String END_TRIGGER = "END_TRIGGER";
    public static String SCENES = "SCENES";
    /**
     * Keys of each per-scene map inside the SCENES list.
     */
    public static String SCENE_ID = "SCENE_ID";
    public static String MEMBER_MODE = "MEMBER_MODE";
    public static String MEMBER_COLOR = "MEMBER_COLOR";
    public static String MEMBER_DIM = "MEMBER_DIM";
    public static String MEMBER_ID = "MEMBER_ID";
    public static String TRANSITION_TIME = "TRANSITION_TIME";
    public static String TRANSITION_MODE = "TRANSITION_MODE";

    /**
     * Create a DiagnoseRadarEvent.
     * 
     * @param diagnoseTime
     *            {@link String} with the diagnose time.
     * @param target
     *            {@link String} with target located by diagnose.
     * @param macAddress
     *            {@link String} with bridge MAC address gotten from target.
     * @param bridgeInfo
     *            {@link String} with bridge info gotten from target.
     * @param reachable
     *            true if target could be reached; the remaining values are only added in that case.
     * @param version
     *            {@link String} with current version of target.
     * @param timeStatus
     *            {@link String} with the target's time status.
     * @param timeDate
     *            Target's date.
     * @param timeTime
     *            Target's time.
     * @param groups
     *            Target's grouping configuration.
     * @param schedules
     *            List containing all schedules gotten from the target.
     * @param scenes
     *            List containing all scenes gotten from the target.
     */
    public DiagnoseRadarEvent(String diagnoseTime, String target, String macAddress, String bridgeInfo,
            boolean reachable, String version, String timeStatus, String timeDate, String timeTime, String groups,
            List<ScheduleInfo> schedules, List<SceneInfo> scenes) {

        // These four values are added whether or not the target was reachable, so a failed scan
        // still records what was probed.
        addValue(DIAGNOSE_TIME, diagnoseTime);
        addValue(TARGET, target);
        addValue(BRIDGE_MAC, macAddress);
        addValue(BRIDGE_INFO, bridgeInfo);
        // REACHABLE is stored as the string YES or NO rather than as a boolean.
        if (reachable) {
            addValue(REACHABLE, "YES");
            addValue(VERSION, version);
            addValue(TIME_STATUS, timeStatus);
            addValue(DATE, timeDate);
            addValue(TIME, timeTime);
            addValue(GROUPS, groups);
            // schedules and scenes are read only in the reachable branch, where they must be
            // non-null; when reachable is false they are never touched.
            if (!schedules.isEmpty()) {
                // Each map holds nine entries; the int fields go in as boxed Integer values and
                // unset string fields go in as null.
                List<Map<String, Object>> values = Lists.newArrayList();
                for (ScheduleInfo sched : schedules) {
                    Map<String, Object> map = Maps.newHashMap();
                    map.put(SCHEDULE_ID, sched.getScheduleID());
                    map.put(START_DAYS, sched.getStartDays());
                    map.put(START_TIME, sched.getStartTime());
                    map.put(START_DIM, sched.getStartDim());
                    map.put(START_TRIGGER, sched.getStartTrigger());
                    map.put(END_DAYS, sched.getEndDays());
                    map.put(END_TIME, sched.getEndTime());
                    map.put(END_DIM, sched.getEndDim());
                    map.put(END_TRIGGER, sched.getEndTrigger());
                    values.add(map);
                }
                addValue(SCHEDULES, values);
            } else {
                // With no schedules the SCHEDULES value is a string rather than a list, so readers
                // of the values must handle both types.
                addValue(SCHEDULES, "NONE");
            }
            // Scenes follow the same pattern as schedules: a list of seven-entry maps when
            // present, the string NONE when empty.
            if (!scenes.isEmpty()) {
                List<Map<String, Object>> values = Lists.newArrayList();
                for (SceneInfo scene : scenes) {
                    Map<String, Object> map = Maps.newHashMap();
                    map.put(SCENE_ID, scene.getSceneID());
                    map.put(MEMBER_MODE, scene.getMemberMode());
                    map.put(MEMBER_COLOR, scene.getMemberColor());
                    map.put(MEMBER_DIM, scene.getMemberDim());
                    map.put(MEMBER_ID, scene.getMemberID());
                    map.put(TRANSITION_TIME, scene.getTransitionTime());
                    map.put(TRANSITION_MODE, scene.getTransitionMode());
                    values.add(map);
                }
                addValue(SCENES, values);
            } else {
                addValue(SCENES, "NONE");
            }
        } else {
            // An unreachable target gets only REACHABLE NO beyond the four values above; the
            // parameters from version onward are ignored.
            addValue(REACHABLE, "NO");
        }
    }

    @Override
    public String getEventName() {
        return DIAGNOSE_EVENT;
    }

    /**
     * Data holder for one schedule read from the target; unset fields stay 0 or null and are
     * copied into the event as they are.
     */
    public static class ScheduleInfo {
        private int scheduleID;
        private String startDays;
        private String startTime;
        private int startDim;
        private String startTrigger;
        private String endDays;
        private String endTime;
        private int endDim;
        private String endTrigger;

        public String getEndDays() {
            return endDays;
        }

        public int getEndDim() {
            return endDim;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getEndTrigger() {
            return endTrigger;
        }

        public int getScheduleID() {
            return scheduleID;
        }

        public String getStartDays() {
            return startDays;
        }

        public int getStartDim() {
            return startDim;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getStartTrigger() {
            return startTrigger;
        }

        public void setEndDays(String endDays) {
            this.endDays = endDays;
        }

        public void setEndDim(int endDim) {
            this.endDim = endDim;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setEndTrigger(String endTrigger) {
            this.endTrigger = endTrigger;
        }

        public void setScheduleID(int scheduleID) {
            this.scheduleID = scheduleID;
        }

        public void setStartDays(String startDays) {
            this.startDays = startDays;
        }

        public void setStartDim(int startDim) {
            this.startDim = startDim;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setStartTrigger(String startTrigger) {
            this.startTrigger = startTrigger;
        }
    }

    /**
     * Data holder for one scene read from the target; each instance becomes one map in the SCENES
     * list.
     */
    public static class SceneInfo {
        private int sceneID;
        private String memberMode;
        private String memberColor;
        private int memberDim;
        /**
         * memberID is a long, unlike the int ids, so it is stored as a Long in the scene map.
         */
        private long memberID;
        private int transitionTime;
        private String transitionMode;

        public String getMemberColor() {
            return memberColor;
        }

        public int getMemberDim() {
            return memberDim;
        }

        public long getMemberID() {
            return memberID;
        }

        public String getMemberMode() {
            return memberMode;
        }

        public int getSceneID() {
            return sceneID;
        }

        public String getTransitionMode() {
            return transitionMode;
        }

        public int getTransitionTime() {
            return transitionTime;
        }

        public void setMemberColor(String memberColor) {
            this.memberColor = memberColor;
        }

        public void setMemberDim(int memberDim) {
            this.memberDim = memberDim;
        }

        public void setMemberID(long memberID) {
            this.memberID = memberID;
        }

        public void setMemberMode(String memberMode) {
            this.memberMode = memberMode;
        }

        public void setSceneID(int sceneID) {
            this.sceneID = sceneID;
        }

        public void setTransitionMode(String transitionMode) {
            this.transitionMode = transitionMode;
        }

        public void setTransitionTime(int transitionTime) {
            this.transitionTime = transitionTime;
        }
    }
}
