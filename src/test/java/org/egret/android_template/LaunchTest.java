/*
 * Checks what MainActivity's start leaves in place against the loopback server: the splash is
 * shown, the engine is configured and attached under the bg frame, the screen is kept on and cloud
 * control is requested. It also checks that without OpenGL ES 2.0 start stops after a toast.
 */
package org.egret.android_template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSplashAndStartsTheEngine() throws Exception {
        String base = GameHarness.stubServerUrl();
        MainActivity activity = GameHarness.launch(base, true);

        FrameLayout bg = activity.findViewById(R.id.bg);
        ImageView splash = activity.findViewById(R.id.bgimg);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(splash.getDrawable());
        assertEquals("game_android", activity.gameId);
        EgretNativeAndroid engine = GameHarness.engine(activity);
        // The engine's URL is the harness's linkUrl with a fixed query appended; packageCode
        // carries the gameId asserted above.
        assertEquals(base + "index.html?WXCODE_VERSION=160790&packageCode=game_android&isApkCrcVer=1", engine.launchUrl);
        assertTrue(engine.config.immersiveMode);
        assertEquals(activity.GetEgretPreloadPath(), engine.config.preloadPath);
        // The engine's root layout must be a direct child of the bg frame.
        assertSame(bg, engine.getRootFrameLayout().getParent());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The cloud control request is made during launch, before any game message.
        assertTrue(GameHarness.requests.contains("/cdn/version.php"));
    }

    @Test
    public void withoutOpenGlEs2NothingIsInitialised() throws Exception {
        MainActivity activity = GameHarness.launch(GameHarness.stubServerUrl(), false);

        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // Nothing is initialised: the engine never gets a launch URL, and bg keeps its single
        // child because no engine view was added.
        assertNull(GameHarness.engine(activity).launchUrl);
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.bg)).getChildCount());
    }
}
