// Stand-in for the channel SDK (sign-in, payment, statistics; not rebuilt).
package com.deepsea.login;

public class LoginResult {
    private final String uid;
    private final String token;

    public LoginResult(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
