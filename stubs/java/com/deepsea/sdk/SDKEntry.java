// Stand-in for the channel SDK (sign-in, payment, statistics; not rebuilt). It logs each call
// with its arguments. Login gives a fresh uid and token; payment answers unpaid unless a test's
// own call to answerNextPayPaid() says otherwise; exit asks the player with a dialog.
package com.deepsea.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.deepsea.bean.GameRoleBean;
import com.deepsea.bean.PayInfo;
import com.deepsea.login.LoginResult;
import com.deepsea.sdk.callback.ExitCallback;
import com.deepsea.sdk.callback.InitCallback;
import com.deepsea.sdk.callback.LoginCallback;
import com.deepsea.sdk.callback.LogoutCallback;
import com.deepsea.sdk.callback.PayCallback;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

public class SDKEntry {
    private static final String TAG = "SDKEntry";
    private static final SDKEntry instance = new SDKEntry();

    private LogoutCallback logoutCallback;
    private Boolean nextLoginFailsWithError;
    private boolean nextPayPaid;

    public static SDKEntry getSdkInstance() {
        return instance;
    }

    /** For a test's own call: the next login fails (or errs, when withError). */
    public void failNextLogin(boolean withError) {
        nextLoginFailsWithError = withError;
    }

    /** For a test's own call: the next payment is answered as paid. */
    public void answerNextPayPaid() {
        nextPayPaid = true;
    }

    public void initSdk(Activity activity, InitCallback callback, boolean landscape) {
        Log.d(TAG, "initSdk " + landscape);
        callback.onInitSuccess(0, "init success");
    }

    public void login(Activity activity, LoginCallback callback) {
        Log.d(TAG, "login");
        Boolean withError = nextLoginFailsWithError;
        nextLoginFailsWithError = null;
        if (withError == null) {
            callback.onLoginSuccess(0, new LoginResult(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        } else if (withError) {
            callback.onLoginError("login error");
        } else {
            callback.onLoginFailed(-1, "login failed");
        }
    }

    public void setSDKLogoutListener(Activity activity, LogoutCallback callback) {
        Log.d(TAG, "setSDKLogoutListener");
        logoutCallback = callback;
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        if (logoutCallback != null) {
            logoutCallback.onLogoutSuccess();
        }
    }

    public void pay(PayInfo payInfo, PayCallback callback, Activity activity) {
        Log.d(TAG, "pay " + payInfo);
        boolean paid = nextPayPaid;
        nextPayPaid = false;
        if (paid) {
            callback.onPaySuccess(0, "paid");
        } else {
            callback.onPayFailed(-2, "unpaid");
        }
    }

    public void uploadUserInfo(Activity activity, GameRoleBean role) {
        Log.d(TAG, "uploadUserInfo " + role);
    }

    public void logAction(Activity activity, String action, JSONObject data) {
        Log.d(TAG, "logAction " + action + " " + data);
    }

    public void exitGame(Activity activity, final ExitCallback callback) {
        Log.d(TAG, "exitGame");
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "exitGame answered " + (which == DialogInterface.BUTTON_POSITIVE));
                callback.onExit(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        new AlertDialog.Builder(activity).setMessage("Exit the game?")
                .setPositiveButton("Yes", answer).setNegativeButton("No", answer).show();
    }

    public void sdkOnCreate(Activity activity) {
        Log.d(TAG, "sdkOnCreate");
    }

    public void sdkOnStart(Activity activity) {
        Log.d(TAG, "sdkOnStart");
    }

    public void sdkOnStop(Activity activity) {
        Log.d(TAG, "sdkOnStop");
    }

    public void sdkOnPause(Activity activity) {
        Log.d(TAG, "sdkOnPause");
    }

    public void sdkOnResume(Activity activity) {
        Log.d(TAG, "sdkOnResume");
    }

    public void sdkOnRestart(Activity activity) {
        Log.d(TAG, "sdkOnRestart");
    }

    public void sdkOnDestroy(Activity activity) {
        Log.d(TAG, "sdkOnDestroy");
    }

    public void sdkOnNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "sdkOnNewIntent " + intent);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleResult " + requestCode + " " + resultCode + " " + data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged " + newConfig);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
