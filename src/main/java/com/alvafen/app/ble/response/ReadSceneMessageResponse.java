/*
 * Mutable holder for one scene entry read from a device. It covers the scene identifier, one
 * member's id, mode, dim level and color, and the transition mode and time.
 */
package com.alvafen.app.ble.response;

public class ReadSceneMessageResponse extends MessageResponse{

    /**
     * Every field keeps Java's default of zero until its setter runs, and nothing in the class
     * checks ranges. The two ids are long, while the remaining five fields are int.
     */
    private int memberMode;
    private int memberDim;
    private long memberID ;
    private int memberColor;
    private int transitionMode;
    private long identifier;
    private int transitionTime;

    public long getIdentifier() {
        return identifier;
    }

    public int getMemberColor() {
        return memberColor;
    }

    public int getMemberDim() {
        return memberDim;
    }

    public long getMemberID() {
        return memberID;
    }

    public int getMemberMode() {
        return memberMode;
    }

    public int getTransitionMode() {
        return transitionMode;
    }

    public int getTransitionTime() {
        return transitionTime;
    }

    /**
     * Plain setters with no validation, meant to be called once per field while a reply is being
     * decoded.
     */
    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public void setMemberColor(int memberColor) {
        this.memberColor = memberColor;
    }

    public void setMemberDim(int memberDim) {
        this.memberDim = memberDim;
    }

    public void setMemberID(long memberID) {
        this.memberID = memberID;
    }

    public void setMemberMode(int memberMode) {
        this.memberMode = memberMode;
    }

    public void setTransitionMode(int transitionMode) {
        this.transitionMode = transitionMode;
    }

    public void setTransitionTime(int transitionTime) {
        this.transitionTime = transitionTime;
    }
}
