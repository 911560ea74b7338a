// Stand-in for the game's engine runtime (not rebuilt): it renders nothing and runs no
// JavaScript. It keeps the launch URL and the external interfaces, so that the game's side
// (the start, a test) can call them, and keeps in order each message sent to the game.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final Config config = new Config();
    /** The interfaces set by the launcher, by name: the game's side calls them. */
    public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
    /** Each message handed to the game, in order, as "name message". */
    public final List<String> sentToGame = new CopyOnWriteArrayList<>();
    public String launchUrl;
    private final Context context;
    private FrameLayout rootLayout;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        Log.d(TAG, "EgretNativeAndroid");
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int version = am.getDeviceConfigurationInfo().reqGlEsVersion;
        Log.d(TAG, "checkGlEsVersion " + Integer.toHexString(version));
        return version >= 0x20000;
    }

    /**
     * In this stub, initialize only stores the URL and reports whether it is non-null and
     * non-empty; Egret's initialize starts loading the game from it.
     */
    public boolean initialize(String url) {
        Log.d(TAG, "initialize " + url);
        launchUrl = url;
        return url != null && url.length() > 0;
    }

    public FrameLayout getRootFrameLayout() {
        if (rootLayout == null) {
            rootLayout = new FrameLayout(context);
        }
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        Log.d(TAG, "setExternalInterface " + name);
        externalInterfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        Log.d(TAG, "callExternalInterface " + name + " " + message);
        sentToGame.add(name + " " + message);
    }

    /**
     * Only logs here, while Egret pauses its game loop and rendering.
     */
    public void pause() {
        Log.d(TAG, "pause");
    }

    /**
     * Only logs here, while Egret resumes its game loop and rendering.
     */
    public void resume() {
        Log.d(TAG, "resume");
    }

    public void exitGame() {
        Log.d(TAG, "exitGame");
    }
}
