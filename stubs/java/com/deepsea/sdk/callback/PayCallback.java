// Stand-in for the channel SDK (sign-in, payment, statistics; not rebuilt).
package com.deepsea.sdk.callback;

public interface PayCallback {
    void onPaySuccess(int code, String msg);
    void onPayFailed(int code, String msg);
    void onPayError(String msg);
}
