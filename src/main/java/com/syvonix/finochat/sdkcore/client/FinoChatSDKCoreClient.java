/*
 * Holds one license service for the whole process, created lazily by double-checked locking. The
 * native library is loaded in the private constructor, so it is loaded once and before any caller
 * can reach the service through finoLicenseService().
 */
package com.syvonix.finochat.sdkcore.client;

import com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl;

/**
 * Entry to the sdkcore services; loads the native license library on first use.
 */
public class FinoChatSDKCoreClient {

    /**
     * Volatile, so a thread that passes the unlocked null check sees a fully built instance with
     * its service already set.
     */
    private static volatile FinoChatSDKCoreClient instance;

    private final IFinoLicenseService licenseService;

    private FinoChatSDKCoreClient() {
        // If loading throws, no instance is stored, and the next getInstance call tries again.
        System.loadLibrary("fino_license");
        licenseService = new FinoLicenseServiceImpl();
    }

    public static FinoChatSDKCoreClient getInstance() {
        if (instance == null) {
            synchronized (FinoChatSDKCoreClient.class) {
                if (instance == null) {
                    instance = new FinoChatSDKCoreClient();
                }
            }
        }
        return instance;
    }

    public IFinoLicenseService finoLicenseService() {
        return licenseService;
    }
}
