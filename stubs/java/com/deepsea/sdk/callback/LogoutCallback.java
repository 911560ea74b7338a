// Stand-in for the channel SDK (sign-in, payment, statistics; not rebuilt).
package com.deepsea.sdk.callback;

public interface LogoutCallback {
    void onLogoutSuccess();
    void onLogoutFailed();
}
