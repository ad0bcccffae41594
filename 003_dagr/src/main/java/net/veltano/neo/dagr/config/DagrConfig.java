/*
 * Bean that ConfigRegistry builds with Jackson from the keys named after this class, so the part
 * of each key after the last dot must match a setter here.
 */
package net.veltano.neo.dagr.config;

/**
 * Settings of dagr, filled by ConfigRegistry from the settings file config.properties.
 */
public class DagrConfig {

    /** The push-message service's API key, encrypted with CodecPBEWithMD5AndDES. */
    private String encryptedGoogleCloudMessagingAPIKey;
    /** Address that Listener posts its push messages to. */
    private String googleCloudMessagingUrl;

    public String getEncryptedGoogleCloudMessagingAPIKey() {
        return encryptedGoogleCloudMessagingAPIKey;
    }

    public void setEncryptedGoogleCloudMessagingAPIKey(String encryptedGoogleCloudMessagingAPIKey) {
        this.encryptedGoogleCloudMessagingAPIKey = encryptedGoogleCloudMessagingAPIKey;
    }

    public String getGoogleCloudMessagingUrl() {
        return googleCloudMessagingUrl;
    }

    public void setGoogleCloudMessagingUrl(String googleCloudMessagingUrl) {
        this.googleCloudMessagingUrl = googleCloudMessagingUrl;
    }
}
