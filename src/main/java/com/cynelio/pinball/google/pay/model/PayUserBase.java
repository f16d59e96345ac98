package com.cynelio.pinball.google.pay.model;

/**
 * The paying user: id, the server's verify URL, the game's unique id and the environment.
 */
public class PayUserBase {
    private long userId;
    private String url;
    private String uid;
    private String env;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
