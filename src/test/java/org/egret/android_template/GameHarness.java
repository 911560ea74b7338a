/*
 * Shared fixture with a loopback HTTP file server that records every requested path. It also has
 * helpers that reset MainActivity's static state, set its server URLs before onCreate, and wait
 * for its background work. Callers use launch, or resetStatics then start, and then send game
 * messages. start, send and settle all return only after worker threads finish and the main looper
 * is idle, so results can be asserted right away.
 */
package org.egret.android_template;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Serves the servers' stand-in folder on loopback, starts MainActivity against it and plays the game's part. */
final class GameHarness {
    /** Paths asked of the server, in order. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The controller of the last MainActivity started. */
    static ActivityController<MainActivity> controller;
    /**
     * The server is created once, so every test in a JVM shares one server over stubs/server, and
     * it is never stopped.
     */
    private static String stubServerUrl;

    static HttpServer serve(Path root) throws IOException {
        // Port 0 lets the system pick a free port, and baseUrl reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // substring(1) drops the leading slash so resolve stays under root. normalize folds
            // any ../ segments, and the startsWith check then returns 404 for paths that land
            // outside root, such as /../outside.json, or that are not regular files.
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                // The exact body length is announced; the 404 uses -1 to send no body at all.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The address of stubs/server, served on loopback from the first call on. */
    static String stubServerUrl() throws IOException {
        if (stubServerUrl == null) {
            // The relative path resolves against the working directory the tests run from.
            stubServerUrl = baseUrl(serve(Paths.get("stubs/server").toAbsolutePath()));
        }
        return stubServerUrl;
    }

    static String baseUrl(HttpServer server) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** MainActivity's static flags outlive an Activity: set them as a new process has them. */
    static void resetStatics() {
        MainActivity.mInitSdk = false;
        MainActivity.mPermissionInit = true;
        MainActivity.mJsInit = false;
        MainActivity.mCheckUpdateInit = true;
        MainActivity.mShowPermissionTipsOnly = false;
        MainActivity.mUseOldInitWay = false;
        MainActivity.mCheckNewFileFirst = false;
        MainActivity.mCheckVerPhp = true;
        MainActivity.mExamineDownloadRes = false;
        // A new list, so file objects collected by an earlier activity are not carried into this
        // one.
        MainActivity.mListFileObject = new ArrayList<JSONObject>();
        // Private statics are set by reflection. Clearing workerThread keeps settle from joining a
        // thread left by the previous activity.
        ReflectionHelpers.setStaticField(MainActivity.class, "isReadFromBoundle", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "workerThread", null);
        // Clearing here means requests holds only what this launch and its later messages asked
        // for.
        requests.clear();
    }

    /** Starts MainActivity as Android does, its servers pointed at baseUrl, on a device with or without OpenGL ES 2.0. */
    static MainActivity launch(String baseUrl, boolean glEs2) throws InterruptedException {
        resetStatics();
        return start(baseUrl, glEs2);
    }

    /** As launch, with MainActivity's static flags left as they are. */
    static MainActivity start(String baseUrl, boolean glEs2) throws InterruptedException {
        ConfigurationInfo info = new ConfigurationInfo();
        // The device reports the ES 2.0 version when glEs2 is true and a lower one otherwise;
        // MainActivity reads this during setup.
        info.reqGlEsVersion = glEs2 ? 0x20000 : 0x10000;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        // setup runs onCreate onward, so these fields must be set between get and setup to take
        // effect at start.
        activity.php_ver_url = baseUrl;
        activity.hostUrl = baseUrl;
        activity.linkUrl = baseUrl + "index.html";
        activity.version_url = baseUrl + "resource/verc.ios";
        controller.setup();
        settle();
        return activity;
    }

    /** Waits for MainActivity's worker threads and runs what they handed to the main thread. */
    static void settle() throws InterruptedException {
        while (true) {
            // Each pass joins the current worker for up to 20 seconds, then idles the main looper.
            // Idling can start a new worker, so the loop repeats until the field holds the same
            // thread, now dead, or stays null.
            Thread worker = ReflectionHelpers.getStaticField(MainActivity.class, "workerThread");
            if (worker != null) {
                worker.join(20000);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread next = ReflectionHelpers.getStaticField(MainActivity.class, "workerThread");
            if (next == worker && (next == null || !next.isAlive())) {
                return;
            }
        }
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    /** The game sends a message to MainActivity, as the engine hands it on. */
    static void send(MainActivity activity, String message) throws InterruptedException {
        // The callback runs on the calling thread, and settle then waits for whatever work it
        // started.
        engine(activity).externalInterfaces.get("sendToNative").callback(message);
        settle();
    }
}
