package com.syvonix.lib.applet.rest.model;

/**
 * The newest framework (basic pack) of a store: its version, download url and md5.
 */
public class FrameworkInfo {
    private String version;
    private String downUrl;
    private String downMd5;
    /**
     * No setters, so these fields are filled reflectively, for example by a JSON parser.
     */
    private int sequence;

    public String getVersion() {
        return version;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public String getDownMd5() {
        return downMd5;
    }

    public int getSequence() {
        return sequence;
    }
}
