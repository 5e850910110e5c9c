package com.alvafen.util;

/**
 * Outcome of checking a group's firmware before a scene or schedule: a status (0 when nothing
 * needs attention), the title and message to show, the device the message names, and how many
 * devices cannot be updated.
 */
public class MessageValidationStatus {

    private int status;
    private int title;
    private String message;
    private String specialDeviceName;
    private int notUpdateableCount;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSpecialDeviceName() {
        return specialDeviceName;
    }

    public void setSpecialDeviceName(String specialDeviceName) {
        this.specialDeviceName = specialDeviceName;
    }

    public int getNotUpdateableCount() {
        return notUpdateableCount;
    }

    public void setNotUpdateableCount(int notUpdateableCount) {
        this.notUpdateableCount = notUpdateableCount;
    }
}
