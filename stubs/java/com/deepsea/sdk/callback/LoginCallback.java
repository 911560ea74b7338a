// Stand-in for the channel SDK (sign-in, payment, statistics; not rebuilt).
package com.deepsea.sdk.callback;

import com.deepsea.login.LoginResult;

public interface LoginCallback {
    void onLoginSuccess(int code, LoginResult result);
    void onLoginFailed(int code, String msg);
    void onLoginError(String msg);
}
