package com.syvonix.lib.applet.client;

/**
 * One applet store server and the keys the SDK signs its requests with. Sent as JSON in the
 * "fin-applet-store-config-json" header and inside FinAppConfig and FinAppInfo.
 */
public class FinStoreConfig {

    /**
     * All fields are final, so a changed server or key needs a new instance.
     */
    private final String sdkKey;
    private final String sdkSecret;
    private final String apiServer;
    private final String apmServer;
    private final String apiPrefix;
    private final String fingerprint;
    /**
     * "MD5" or "SM".
     */
    private final String cryptType;
    private final boolean encryptServerData;

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer,
                          String apiPrefix, String fingerprint, String cryptType) {
        // Leaves encryptServerData false.
        this(sdkKey, sdkSecret, apiServer, apmServer, apiPrefix, fingerprint, cryptType, false);
    }

    public FinStoreConfig(String sdkKey, String sdkSecret, String apiServer, String apmServer,
                          String apiPrefix, String fingerprint, String cryptType,
                          boolean encryptServerData) {
        this.sdkKey = sdkKey;
        this.sdkSecret = sdkSecret;
        this.apiServer = apiServer;
        this.apmServer = apmServer;
        this.apiPrefix = apiPrefix;
        this.fingerprint = fingerprint;
        this.cryptType = cryptType;
        this.encryptServerData = encryptServerData;
    }

    /**
     * The directory name of this store's files, e.g. "https://a.b.com:8443/x" gives
     * "a.b.com_8443"; a value without a scheme keeps its first path segment.
     */
    public static String storeNameOf(String apiServer) {
        String name = apiServer == null ? "" : apiServer.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        // Only host and port are kept, so stores on one host and port but different paths get the
        // same name.
        int slash = name.indexOf('/');
        if (slash >= 0) {
            name = name.substring(0, slash);
        }
        // Every character but letters, digits, '.', '_' and '-' becomes '_'. For example, the ':'
        // in "a.b.com:8443" makes "a.b.com_8443".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getStoreName() {
        return storeNameOf(apiServer);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getApmServer() {
        return apmServer;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getCryptType() {
        return cryptType;
    }

    public boolean getEncryptServerData() {
        return encryptServerData;
    }
}
