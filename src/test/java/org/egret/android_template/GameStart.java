/*
 * Runs the app end to end and prints a trace instead of asserting. It grants storage permission,
 * launches against stubs/server, then sends each line of the messages file as a game message.
 * After the launch and after every message, print() reports new server requests, SDK and engine
 * log lines, unknown-type warnings, the package folder appearing or being deleted, and any
 * activity started.
 */
package org.egret.android_template;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (run with mvn -B test -Dtest=GameStart): serves stubs/server on loopback,
 * starts MainActivity against it and plays the game's part with the messages of a file of JSON lines
 * (-Dmessages=path, stubs/messages.jsonl by default), printing what MainActivity asks of the servers,
 * sends to the game and hands on to the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Counts of requests and log items already printed, so each print shows only what is new;
     * packageFolder is the last seen existence of package/.
     */
    private int printedLogs;
    private int printedRequests;
    private boolean packageFolder;

    @Test
    public void start() throws Exception {
        // Granted before launch, so MainActivity finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("== launch, servers at " + GameHarness.stubServerUrl());
        MainActivity activity = GameHarness.launch(GameHarness.stubServerUrl(), true);
        print();
        for (String message : Files.readAllLines(Paths.get(System.getProperty("messages", "stubs/messages.jsonl")))) {
            System.out.println("== game -> MainActivity: " + message);
            GameHarness.send(activity, message);
            print();
            // One started intent is taken per message; if a message starts several, only the first
            // is shown.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("   started: " + started + " " + started.getData());
            }
        }
    }

    private void print() {
        // A line is printed only when existence flips, so the first report appears once package/
        // is created.
        if (packageFolder != new File(Environment.getExternalStorageDirectory(), "package").exists()) {
            packageFolder = !packageFolder;
            System.out.println("   external storage package/: " + (packageFolder ? "present" : "deleted"));
        }
        for (; printedRequests < GameHarness.requests.size(); printedRequests++) {
            System.out.println("   server: GET " + GameHarness.requests.get(printedRequests));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            // && binds tighter than ||, so every SDKEntry and EgretNativeAndroid line prints, but
            // MainActivity lines only when they start with unknow msg type.
            if (item.tag.equals("SDKEntry") || item.tag.equals("EgretNativeAndroid") || item.tag.equals("MainActivity")
                    && item.msg.startsWith("unknow msg type")) {
                System.out.println("   " + item.tag + ": " + item.msg);
            }
        }
    }
}
