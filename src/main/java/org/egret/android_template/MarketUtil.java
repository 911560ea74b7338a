/*
 * Opens this app's store listing by building a market: URI from the package name.
 * OpenMarketOrGoogle tries that URI first and falls back to the web listing when no activity
 * resolves it or when starting it throws.
 */
package org.egret.android_template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class MarketUtil {
    private static final String TAG = "MarketUtil";

    private static Intent MarketIntent(Activity activity) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
    }

    // 在应用市场打开本应用的页面
    public static boolean OpenMarket(Activity activity) {
        Intent intent = MarketIntent(activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "egret OpenMarket " + e.toString());
            return false;
        }
    }

    // 没有应用市场时打开 Google Play 网页
    public static void OpenMarketOrGoogle(Activity activity) {
        // resolveActivity returns null when nothing handles market: URIs, so OpenMarket is
        // skipped. If OpenMarket returns false, control also falls through to the web page.
        if (MarketIntent(activity).resolveActivity(activity.getPackageManager()) != null && OpenMarket(activity)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            Log.d(TAG, "egret OpenMarketOrGoogle " + e.toString());
        }
    }
}
