package com.alvafen.rest;

/**
 * Reply of GET /firmwares/{id}/download: where the image is and its MD5 checksum.
 */
public class FirmwareImage {

    private String url;
    private String md5;

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
