package com.syvonix.lib.applet.modules.callback;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * A FinCallback that only has to implement onSuccess; errors and progress are ignored unless
 * overridden.
 */
public abstract class FinSimpleCallback<T> implements FinCallback<T> {

    /**
     * Errors are dropped silently unless a subclass overrides onError.
     */
    @Override
    public void onError(int code, String error) {
    }

    @Override
    public void onProgress(int status, String info) {
    }
}
