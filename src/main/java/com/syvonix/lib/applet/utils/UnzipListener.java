package com.syvonix.lib.applet.utils;

/**
 * Java, so that implementations may take the failure message as nullable or not.
 */
public interface UnzipListener {

    void onStarted();

    void onSuccess();

    /**
     * message can be null, since an exception's message can be.
     */
    void onFailure(String message);
}
