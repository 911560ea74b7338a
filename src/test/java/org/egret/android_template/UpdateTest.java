/*
 * Exercises the flow that starts with the game's baseLoadOk: cloud control from cdn/version.php,
 * the versions zip resource/verc.ios, downloads into the preload resource folder, the storage
 * prompt and the time records in shared preferences. Each test copies stubs/server into a
 * temporary folder and serves that copy on its own loopback server. Files can then be rewritten or
 * moved, and the server stopped, without touching other tests. updateFinish as the last message
 * sent marks a completed flow.
 */
package org.egret.android_template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Cloud control, the resource update, the storage permission prompt and the run records, against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String UPDATE_FINISH = "sendToJS {\"msgType\" :\"updateFinish\"}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path root;
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        root = folder.getRoot().toPath();
        // Files.walk yields each directory before its contents, so directories are always created
        // before files are copied into them.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/server"))) {
            for (Path file : files.collect(Collectors.toList())) {
                // relativize gives the path below stubs/server, and its string form is resolved
                // against the temporary root.
                Path copy = root.resolve(Paths.get("stubs/server").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        server = GameHarness.serve(root);
        base = GameHarness.baseUrl(server);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void cloudControl(int type, int regularForceDown) throws IOException {
        // The cloud control answer points cdn at review/ under base and plat at base itself. Only
        // type and regular_force_down vary between tests.
        Files.writeString(root.resolve("cdn/version.php"), "{\"msg\":{\"cdn\":\"" + base + "review/\",\"plat\":\"" + base
                + "\",\"type\":" + type + ",\"regular_force_down\":" + regularForceDown + ",\"examine_force_down\":0}}");
    }

    private void versions(String json) throws IOException {
        // verc.ios is a zip with one verc.json entry. Nested objects in the map stand for
        // subfolders, so assets.ui.sheet.json is fetched as /resource/assets/ui/sheet.json.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(root.resolve("resource/verc.ios")))) {
            zip.putNextEntry(new ZipEntry("verc.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The flag is set after resetStatics and before start, because launch would reset it again.
     */
    private MainActivity launchCheckingNewFilesFirst() throws InterruptedException {
        GameHarness.resetStatics();
        MainActivity.mCheckNewFileFirst = true;
        return GameHarness.start(base, true);
    }

    /**
     * verc.ios is excluded, so only the file downloads of the update are counted.
     */
    private List<String> resourceRequests() {
        return GameHarness.requests.stream().filter(path -> path.startsWith("/resource/") && !path.endsWith("verc.ios"))
                .collect(Collectors.toList());
    }

    private static String lastSent(MainActivity activity) {
        List<String> sent = GameHarness.engine(activity).sentToGame;
        return sent.get(sent.size() - 1);
    }

    @Test
    public void reviewModeStartsFromTheReviewCdnWithoutUpdateAndAFailedRequestStillLaunches() throws Exception {
        grantStorage();
        // Type 1 starts from the review CDN, and no update runs even though regular_force_down is
        // 1.
        cloudControl(1, 1);
        MainActivity activity = GameHarness.launch(base, true);
        assertEquals(base + "review/index.html?WXCODE_VERSION=160790&packageCode=game_android&isApkCrcVer=1",
                GameHarness.engine(activity).launchUrl);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        assertEquals(UPDATE_FINISH, lastSent(activity));
        // Cloud control is the only request made; no verc.ios or resource file is asked for.
        assertEquals(List.of("/cdn/version.php"), GameHarness.requests);

        // Stopping the server makes the next cloud control request fail, so the default linkUrl is
        // used and the game still finishes.
        server.stop(0);
        activity = GameHarness.launch(base, true);
        assertEquals(base + "index.html?WXCODE_VERSION=160790&packageCode=game_android&isApkCrcVer=1",
                GameHarness.engine(activity).launchUrl);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        assertEquals(UPDATE_FINISH, lastSent(activity));
    }

    @Test
    public void updateDownloadsWhatChangedInsideTheResourceFolder() throws Exception {
        grantStorage();
        MainActivity activity = GameHarness.launch(base, true);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        // On a first run both listed files are fetched, and each lands under the preload resource
        // folder with the server's content.
        assertEquals(List.of("/resource/default.res.json", "/resource/assets/ui/sheet.json"), resourceRequests());
        File resource = new File(activity.GetPreloadPath(), "resource");
        assertEquals(Files.readString(root.resolve("resource/assets/ui/sheet.json")),
                Files.readString(new File(resource, "assets/ui/sheet.json").toPath()));
        List<String> sent = GameHarness.engine(activity).sentToGame;
        // The progress tip counts done over total, 2 of 2, with the slash escaped by the JSON
        // writer.
        assertTrue(sent.contains("sendToJS {\"msgType\" :\"updateLoadTips\" ,\"text\":\"下载： 2\\/2\"}"));
        assertEquals(UPDATE_FINISH, lastSent(activity));
        // The saved verc.json records the versions just downloaded; the next run compares against
        // it.
        assertTrue(Files.readString(new File(resource, "verc.json").toPath()).contains("\"default.res.json\":\"2\""));

        // Only default.res.json keeps its recorded version of 2. An extra ../outside.json entry
        // points outside resource.
        versions("{\"default.res.json\":\"2\",\"config\":{\"game.json\":\"1\"},\"assets\":{\"ui\":{\"sheet.json\":\"3\"}},\"../outside.json\":\"1\"}");
        Files.writeString(root.resolve("outside.json"), "{}");
        Files.writeString(root.resolve("resource/assets/ui/sheet.json"), "{\"frames\":{}}");
        activity = GameHarness.launch(base, true);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        // Only sheet.json is fetched. The outside entry is neither requested nor written beside
        // the resource folder.
        assertEquals(List.of("/resource/assets/ui/sheet.json"), resourceRequests());
        assertEquals("{\"frames\":{}}", Files.readString(new File(resource, "assets/ui/sheet.json").toPath()));
        assertFalse(new File(resource.getParentFile(), "outside.json").exists());
        assertEquals(UPDATE_FINISH, lastSent(activity));
    }

    @Test
    public void aFailedVersionFileOrDownloadStillFinishesAndTheFilesAreFetchedAgain() throws Exception {
        grantStorage();
        Path versions = root.resolve("resource/verc.ios");
        // Moving verc.ios away makes its request return 404; the flow must still end with
        // updateFinish.
        Files.move(versions, root.resolve("verc.ios"));
        MainActivity activity = GameHarness.launch(base, true);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        assertEquals(UPDATE_FINISH, lastSent(activity));

        Files.move(root.resolve("verc.ios"), versions);
        Path sheet = root.resolve("resource/assets/ui/sheet.json");
        // The versions file is back, but sheet.json now returns 404 mid-update, and the flow still
        // finishes.
        Files.move(sheet, root.resolve("sheet.json"));
        activity = GameHarness.launch(base, true);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        assertEquals(UPDATE_FINISH, lastSent(activity));

        Files.move(root.resolve("sheet.json"), sheet);
        activity = GameHarness.launch(base, true);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        // The run with a failed download did not keep the new versions, so both files are
        // requested again.
        assertEquals(List.of("/resource/default.res.json", "/resource/assets/ui/sheet.json"), resourceRequests());
    }

    @Test
    public void withoutForcedDownloadNothingIsDownloaded() throws Exception {
        grantStorage();
        // Type 0 without a forced download: only cloud control is requested, and the game finishes
        // at once.
        cloudControl(0, 0);
        MainActivity activity = GameHarness.launch(base, true);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        assertEquals(UPDATE_FINISH, lastSent(activity));
        assertEquals(List.of("/cdn/version.php"), GameHarness.requests);
    }

    @Test
    public void checkNewFileFirstUpdatesTheSameFiles() throws Exception {
        grantStorage();
        MainActivity activity = launchCheckingNewFilesFirst();
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        // Checking new files first ends with the same two downloads as the default order.
        assertEquals(List.of("/resource/default.res.json", "/resource/assets/ui/sheet.json"), resourceRequests());
        assertEquals(UPDATE_FINISH, lastSent(activity));
    }

    @Test
    public void withoutPermissionTheDialogShowsOnceIn48HoursAndEitherButtonGoesOn() throws Exception {
        // Permission is never granted here. The first launch shows the prompt, either button goes
        // straight to updateFinish with no downloads, and a second launch within 48 hours shows no
        // prompt.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            MainActivity activity = launchCheckingNewFilesFirst();
            GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            GameHarness.engine(activity).sentToGame.clear();
            dialog.getButton(button).performClick();
            GameHarness.settle();
            assertEquals(List.of(UPDATE_FINISH), GameHarness.engine(activity).sentToGame);
            assertTrue(resourceRequests().isEmpty());

            // Resetting means getLatestDialog returns null unless this launch shows a new dialog.
            ShadowDialog.reset();
            activity = launchCheckingNewFilesFirst();
            GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(UPDATE_FINISH, lastSent(activity));
            // The stored time is seconds since the epoch as a string. Moving it back 48 hours lets
            // the next loop pass see the prompt again.
            activity.getSharedPreferences("check_tips_time", 0).edit()
                    .putString("time", "" + (System.currentTimeMillis() / 1000 - 48 * 60 * 60)).commit();
        }
    }

    @Test
    public void permissionAskedAtStartGoesOnToTheUpdate() throws Exception {
        GameHarness.resetStatics();
        // With mPermissionInit false, start requests storage permission with
        // CODE_FOR_WRITE_PERMISSION.
        MainActivity.mPermissionInit = false;
        MainActivity activity = GameHarness.start(base, true);
        assertEquals(MainActivity.CODE_FOR_WRITE_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");
        // Until the request is answered, baseLoadOk does not lead to updateFinish.
        assertFalse(GameHarness.engine(activity).sentToGame.contains(UPDATE_FINISH));

        grantStorage();
        // Granting and then delivering the result resumes the flow, which downloads both files and
        // finishes.
        activity.onRequestPermissionsResult(MainActivity.CODE_FOR_WRITE_PERMISSION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        GameHarness.settle();
        assertEquals(List.of("/resource/default.res.json", "/resource/assets/ui/sheet.json"), resourceRequests());
        assertEquals(UPDATE_FINISH, lastSent(activity));
    }

    @Test
    public void runRecordsReadBackWhatWasWritten() throws Exception {
        MainActivity activity = GameHarness.launch(base, true);
        // The run record is absent after a fresh start and present once UpdateRunTime has written
        // it.
        assertFalse(activity.IsRunBefore());
        activity.UpdateRunTime();
        assertTrue(activity.IsRunBefore());

        // CheckCanShow is true until UpdateTime stores the current time, then false within the
        // interval.
        assertTrue(activity.CheckCanShow());
        activity.UpdateTime();
        assertFalse(activity.CheckCanShow());
    }
}
