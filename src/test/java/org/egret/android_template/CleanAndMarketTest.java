/*
 * Drives MainActivity through the game's message channel under Robolectric. It checks that
 * and_native_clean removes the package folder on external storage, and that the market messages
 * start the expected VIEW intents or quietly start nothing.
 */
package org.egret.android_template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The game's and_native_clean, open_market and open_market_or_google. */
@RunWith(RobolectricTestRunner.class)
public class CleanAndMarketTest {
    private static final String MARKET_PAGE = "market://details?id=org.egret.android_template";
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = GameHarness.launch(GameHarness.stubServerUrl(), true);
    }

    @Test
    public void cleanDeletesThePackageFolderWithAllItHolds() throws Exception {
        File packageDir = new File(Environment.getExternalStorageDirectory(), "package");
        // The nested path forces the clean to recurse several levels through a dot-prefixed
        // version folder, while top.txt covers a plain file at the top.
        File nested = new File(packageDir, "." + MainActivity.PACKAGE_VER + "/http/resource/assets");
        assertTrue(nested.mkdirs());
        Files.write(new File(nested, "a.json").toPath(), "{}".getBytes());
        Files.write(new File(packageDir, "top.txt").toPath(), "x".getBytes());

        GameHarness.send(activity, "{\"msgType\":\"and_native_clean\"}");
        assertFalse(packageDir.exists());
        // Only package/ is removed; the storage root it sits in remains.
        assertTrue(Environment.getExternalStorageDirectory().exists());

        // Cleaning again when the folder is already gone must neither fail nor recreate it.
        GameHarness.send(activity, "{\"msgType\":\"and_native_clean\"}");
        assertFalse(packageDir.exists());
    }

    @Test
    public void marketOpensTheAppPageOrFallsBackToTheWebPage() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        GameHarness.send(activity, "{\"msgType\":\"open_market\"}");
        // Robolectric does not check activity resolution by default, so startActivity succeeds and
        // the market URI is recorded.
        assertEquals(Uri.parse(MARKET_PAGE), shadow.getNextStartedActivity().getData());

        // No resolver is registered for the market intent, so resolveActivity returns null and the
        // web listing is started.
        GameHarness.send(activity, "{\"msgType\":\"open_market_or_google\"}");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=org.egret.android_template"),
                shadow.getNextStartedActivity().getData());

        // With checkActivities on, startActivity throws for unresolved intents, so both messages
        // end in their catch blocks: nothing starts and the activity keeps running.
        shadowOf(activity.getApplication()).checkActivities(true);
        GameHarness.send(activity, "{\"msgType\":\"open_market\"}");
        GameHarness.send(activity, "{\"msgType\":\"open_market_or_google\"}");
        assertNull(shadow.getNextStartedActivity());
        assertFalse(activity.isFinishing());
        shadowOf(activity.getApplication()).checkActivities(false);

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        market.activityInfo.name = "com.example.market.Details";
        // A resolver for exactly the market intent makes resolveActivity non-null, so
        // open_market_or_google now takes the market path.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_PAGE)), market);
        GameHarness.send(activity, "{\"msgType\":\"open_market_or_google\"}");
        assertEquals(Uri.parse(MARKET_PAGE), shadow.getNextStartedActivity().getData());
    }
}
