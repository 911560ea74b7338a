// Stand-in for the channel SDK (sign-in, payment, statistics; not rebuilt).
package com.deepsea.sdk.callback;

public interface InitCallback {
    void onInitSuccess(int code, String msg);
    void onInitFailed(int code, String msg);
    void onInitError(String msg);
}
