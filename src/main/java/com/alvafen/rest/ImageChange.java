package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Body of PUT /locations/{avid}/{type}/{id}/upload: a Base64 picture of a device, group or scene,
 * stamped with the user's last update. The type constants are the path segments.
 */
public class ImageChange {

    public static final String DEVICES_TYPE = "devices";
    public static final String GROUPS_TYPE = "groups";
    public static final String SCENES_TYPE = "scenes";

    @SerializedName("updated_at")
    private Long pushDate;
    private String image;
    private String type;

    public ImageChange(Long pushDate, String image, String type) {
        this.pushDate = pushDate;
        this.image = image;
        this.type = type;
    }

    public Long getPushDate() {
        return pushDate;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }
}
