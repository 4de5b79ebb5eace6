/*
 * Stand-in for the OpenTok accelerator core's OTConfig (not served here): the credentials a
 * connection of the in-process video service of stubs/ connects with.
 */
package com.opentok.accelerator.core.utils;

public class OTConfig {
    private final String apiKey;
    private final String sessionId;
    private final String token;

    /**
     * The name and the two flags are taken as the real configuration takes them; this stand-in
     * always subscribes to every stream of the session's other connections.
     */
    public OTConfig(String apiKey, String sessionId, String token, String name,
                    boolean subscribeToSelf, boolean subscribeAutomatically) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }
}
