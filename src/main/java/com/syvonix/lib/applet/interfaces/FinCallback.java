package com.syvonix.lib.applet.interfaces;

/**
 * Result of an asynchronous SDK call: one onSuccess or onError, with onProgress any number of
 * times before it.
 */
public interface FinCallback<T> {

    void onSuccess(T result);

    void onError(int code, String error);

    /**
     * Only reports progress; the caller still waits for onSuccess or onError to end the call.
     */
    void onProgress(int status, String info);
}
