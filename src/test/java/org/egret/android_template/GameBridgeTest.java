/*
 * Tests the bridge between the game and MainActivity by sending JSON through the engine's
 * sendToNative interface. Replies are read from the engine's sentToGame list. SDK calls are seen
 * only as SDKEntry log lines, filtered by tag and message prefix.
 */
package org.egret.android_template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import com.deepsea.sdk.SDKEntry;

import java.util.ArrayList;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game's messages to MainActivity and what it hands on to the channel SDK and back to the game. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    private MainActivity activity;
    private EgretNativeAndroid engine;

    @Before
    public void launch() throws Exception {
        activity = GameHarness.launch(GameHarness.stubServerUrl(), true);
        engine = GameHarness.engine(activity);
        // Launch may already have sent messages, so the list is cleared to leave only replies to
        // each test's own sends.
        engine.sentToGame.clear();
    }

    /**
     * Keeps, in capture order, the messages logged under one tag that start with the prefix; an
     * empty prefix keeps every message of that tag.
     */
    private static List<String> logs(String tag, String prefix) {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /**
     * SDKEntry logs one line per call, starting with the call's name, so a bare prefix matches
     * every call whose name begins with it.
     */
    private static List<String> sdkCalls(String prefix) {
        return logs("SDKEntry", prefix);
    }

    @Test
    public void baseLoadOkEntersTheGame() throws Exception {
        GameHarness.send(activity, "{\"msgType\":\"baseLoadOk\"}");

        // Other messages may come between these two, so only the first and last are pinned.
        assertEquals("sendToJS {\"msgType\" :\"initSdkFinish\"}", engine.sentToGame.get(0));
        assertEquals("sendToJS {\"msgType\" :\"updateFinish\"}", engine.sentToGame.get(engine.sentToGame.size() - 1));
        ImageView splash = activity.findViewById(R.id.bgimg);
        // Entering the game hides the splash and also clears its image.
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertNull(splash.getDrawable());
    }

    @Test
    public void loginSendsTheTokenOrAnEmptyOneWithATip() throws Exception {
        GameHarness.send(activity, "{\"msgType\":\"sdk_login\"}");
        // tokenid is private and read by reflection; the reply must carry exactly that token.
        String token = ReflectionHelpers.getField(activity, "tokenid");
        assertFalse(token.isEmpty());
        assertEquals(List.of("sendToJS {\"msgType\" :\"loginCallbackFun\" ,\"msgData\":\"" + token + "\"}"), engine.sentToGame);

        engine.sentToGame.clear();
        // failNextLogin(false) and failNextLogin(true) drive the SDK's two failure callbacks. Each
        // sends an empty token and shows its own toast; the tip text is checked only for the
        // failed case.
        SDKEntry.getSdkInstance().failNextLogin(false);
        GameHarness.send(activity, "{\"msgType\":\"sdk_login\"}");
        assertTrue(engine.sentToGame.contains("sendToJS {\"msgType\" :\"loginCallbackFun\" ,\"msgData\":\"\"}"));
        assertTrue(engine.sentToGame.contains("sendToJS {\"msgType\" :\"updateLoadTips\" ,\"text\":\"onLoginFailed: msg login failed\"}"));
        assertEquals("LoginFailed:msg=login failed", ShadowToast.getTextOfLatestToast());

        engine.sentToGame.clear();
        SDKEntry.getSdkInstance().failNextLogin(true);
        GameHarness.send(activity, "{\"msgType\":\"sdk_login\"}");
        assertEquals("sendToJS {\"msgType\" :\"loginCallbackFun\" ,\"msgData\":\"\"}", engine.sentToGame.get(0));
        assertEquals("LoginError:msg=login error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roleReportSwapsTypesTwoAndThreeAndFillsUnknow() throws Exception {
        // statisType 2 reaches the SDK as type 3, and 3 as 2. Fields absent from msgData are sent
        // as unknow, for example level and server_id here, and roleid in the second call.
        GameHarness.send(activity, "{\"msgType\":\"sdk_upload\",\"msgData\":{\"statisType\":\"2\",\"roleId\":\"r7\",\"roleName\":\"Hero\"}}");
        GameHarness.send(activity, "{\"msgType\":\"sdk_upload\",\"msgData\":{\"statisType\":\"3\"}}");

        List<String> calls = sdkCalls("uploadUserInfo");
        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("uploadUserInfo {type=3, roleid=r7, rolename=Hero, level=unknow, server_id=unknow"));
        assertTrue(calls.get(1), calls.get(1).startsWith("uploadUserInfo {type=2, roleid=unknow"));
    }

    @Test
    public void paymentAnswersUnpaidPaidOrMissingParameters() throws Exception {
        String pay = "{\"msgType\":\"sdk_pay\",\"msgData\":{\"pay_money\":\"6\",\"product_name\":\"gems\"}}";
        GameHarness.send(activity, pay);
        assertTrue(sdkCalls("pay").get(0).contains("pay_money=6"));
        // The SDK answers unpaid by default. Its ret text is passed on as is, with code -1.
        assertEquals("sendToJS {\"msgType\" :\"payCallbackFun\" ,\"ret\":\"code=-2,msg=unpaid\" ,\"code\":-1}", engine.sentToGame.get(0));

        // The next pay reports paid, which the game sees as SUCCESS with code 0.
        SDKEntry.getSdkInstance().answerNextPayPaid();
        GameHarness.send(activity, pay);
        assertEquals("sendToJS {\"msgType\" :\"payCallbackFun\" ,\"ret\":\"SUCCESS\" ,\"code\":0}", engine.sentToGame.get(1));

        // Without msgData the SDK is never called; the game gets pay param = nil with code -1,
        // plus the same text as a toast.
        GameHarness.send(activity, "{\"msgType\":\"sdk_pay\"}");
        assertEquals("sendToJS {\"msgType\" :\"payCallbackFun\" ,\"ret\":\"pay param = nil\" ,\"code\":-1}", engine.sentToGame.get(2));
        assertEquals("pay param = nil", ShadowToast.getTextOfLatestToast());
        // The trailing space counts only the pay calls themselves, so the rejected message left
        // the count at 2.
        assertEquals(2, sdkCalls("pay ").size());
    }

    @Test
    public void logoutIsAnsweredThroughTheSdkListener() throws Exception {
        GameHarness.send(activity, "{\"msgType\":\"sdk_logout\"}");

        // The reply comes only after the SDK's logOut call, through its logout listener.
        assertEquals(1, sdkCalls("logOut").size());
        assertEquals(List.of("sendToJS {\"msgType\" :\"logoutCallbackFun\"}"), engine.sentToGame);
    }

    @Test
    public void collectLogsTheActionWithItsData() throws Exception {
        // The action name is taken from msgData, and the whole object is logged after it.
        GameHarness.send(activity, "{\"msgType\":\"sdk_collect\",\"msgData\":{\"action\":\"level_up\",\"level\":5}}");

        assertEquals(List.of("logAction level_up {\"action\":\"level_up\",\"level\":5}"), sdkCalls("logAction"));
    }

    @Test
    public void badMessagesAndEngineNoticesAreOnlyLogged() throws Exception {
        // Empty text, non-JSON, an unknown msgType and the engine's state, error and JS-error
        // notices must produce no reply and no SDK call, only log lines.
        GameHarness.send(activity, "");
        GameHarness.send(activity, "not json");
        GameHarness.send(activity, "{\"msgType\":\"sdk_unknown\"}");
        engine.externalInterfaces.get("@onState").callback("{\"state\":\"running\"}");
        engine.externalInterfaces.get("@onError").callback("{\"error\":\"load\"}");
        engine.externalInterfaces.get("@onJSError").callback("{\"error\":\"js\"}");

        assertTrue(engine.sentToGame.isEmpty());
        assertTrue(sdkCalls("uploadUserInfo").isEmpty() && sdkCalls("pay").isEmpty() && sdkCalls("login").isEmpty());
        List<String> logged = logs("MainActivity", "");
        assertTrue(logged.contains("unknow msg type: {\"msgType\":\"sdk_unknown\"}"));
        assertTrue(logged.contains("Get @onJSError: {\"error\":\"js\"}"));
    }

    @Test
    public void backAsksTheSdkAndNoKeepsTheGame() {
        // Back opens a confirm dialog, and its negative button asks the SDK's exitGame. An answer
        // of false must keep the game: the engine gets no exitGame and the activity is not
        // finishing.
        activity.onBackPressed();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The looper is idled so that anything the click posted runs before the log is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("exitGame answered false"), sdkCalls("exitGame answered"));
        assertFalse(logs("EgretNativeAndroid", "").contains("exitGame"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifeCycleIsHandedOnToTheSdkAndTheEngine() {
        ActivityController<MainActivity> controller = GameHarness.controller;
        // The controller walks MainActivity through a full cycle, plus a new intent and a
        // configuration change, so each callback can be seen forwarded.
        controller.pause().stop().restart().start().resume()
                .newIntent(new Intent(Intent.ACTION_VIEW))
                .configurationChange(new Configuration(activity.getResources().getConfiguration()));
        controller.get().onActivityResult(1, 0, null);
        controller.get().onRequestPermissionsResult(7, new String[0], new int[0]);
        controller.pause().stop().destroy();

        // Each lifecycle callback, result and configuration change must have produced at least one
        // SDKEntry line starting with its name.
        for (String call : new String[] {"sdkOnCreate", "sdkOnStart", "sdkOnStop", "sdkOnPause", "sdkOnResume", "sdkOnRestart",
                "sdkOnDestroy", "sdkOnNewIntent", "handleResult", "onConfigurationChanged", "onRequestPermissionsResult"}) {
            assertFalse(call, sdkCalls(call).isEmpty());
        }
        // The engine itself must also have logged pause and resume.
        assertTrue(logs("EgretNativeAndroid", "").containsAll(List.of("pause", "resume")));
    }
}
