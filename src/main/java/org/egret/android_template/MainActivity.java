/*
 * Launches an Egret native game page inside this activity, links it to the SDKEntry SDK for login,
 * payment, role reporting and exit, and keeps a local copy of game resources current. Start-up is
 * a race between three asynchronous steps: SDK initialization, the cloud-control request in
 * checkVerPhp, and the JS page reporting baseLoadOk. Static flags record which steps have
 * finished, and checkUpdata or checkHaveNewFile only go on once the flags they need agree.
 * Resource updating compares a zipped remote version map against the bundled or cached one and
 * downloads changed files on a worker thread under external storage. Progress and results go back
 * to JS as sendToJS messages.
 */
package org.egret.android_template;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.deepsea.bean.GameRoleBean;
import com.deepsea.bean.PayInfo;
import com.deepsea.login.LoginResult;
import com.deepsea.sdk.SDKEntry;
import com.deepsea.sdk.callback.ExitCallback;
import com.deepsea.sdk.callback.InitCallback;
import com.deepsea.sdk.callback.LoginCallback;
import com.deepsea.sdk.callback.LogoutCallback;
import com.deepsea.sdk.callback.PayCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most start-up state lives in static fields, so it outlives a single activity instance within the
 * process. A recreated activity sees flags such as mCheckUpdateInit, mJsInit or isReadFromBoundle
 * as the previous instance left them.
 */
public class MainActivity extends Activity {
    private final String TAG = "MainActivity";

    private EgretNativeAndroid nativeAndroid;
    private FrameLayout bgLayout;
    private ImageView start_bg;
    private SDKEntry sdk;
    /**
     * Filled from a successful login result; tokenid is the value forwarded to JS in
     * loginCallbackFun.
     */
    private String tokenid = "";
    private String uid = "";
    /**
     * Base for the game page, the version map and every downloaded resource file. Downloads always
     * use this base, even after checkVerPhp points version_url at another CDN.
     */
    public String hostUrl = "https://cdn.game.example/";
    /**
     * Field initializers run once at construction, so reassigning hostUrl later does not change
     * linkUrl or version_url.
     */
    public String linkUrl = hostUrl + "index.html";
    /**
     * Points at a zip whose first entry holds the remote version JSON. checkVerPhp may replace it
     * with one under new_php_cdn, and a value shorter than 3 characters makes both update paths
     * finish without fetching anything.
     */
    public String version_url = hostUrl + "resource/verc.ios";
    // 云控服务器
    public String php_ver_url = "https://plat.game.example/";
    // 检测到新的cdn地址
    public String new_php_cdn = null;
    // 检测到新的审核地址
    public String new_php_plat = null;
    /**
     * Set from the cloud-control response when its type is 1. In this mode InitEgret may load the
     * page from new_php_cdn, and both update paths send updateFinish without downloading.
     */
    public Boolean isExamine = false;
    /**
     * Read from manifest meta-data in ReadConfig and sent as packageCode in the launch URL.
     */
    public String gameId = "";

    /**
     * Version map that the remote one is compared against, either the bundled asset or the cached
     * verc.json. It starts empty and keeps its previous value when a read fails; an empty map
     * makes every remote file count as changed.
     */
    public static JSONObject mLocalVerJson = new JSONObject();
    /**
     * Parsed remote version map, set by a worker thread just before the comparison runs.
     */
    public static JSONObject mRemoteVerJson = null;
    /**
     * Directory that holds the downloaded resources and the verc, temp and progress JSON files. It
     * is empty until checkUpdata or checkHaveNewFile sets it, and it ends with a slash, which
     * RenameFile relies on when it joins names.
     */
    public static String mRemoteVerPath = "";
    /**
     * Holds only the most recently started worker; each of the three background tasks overwrites
     * it.
     */
    private static Thread workerThread = null;
    /**
     * Name of the cached version map inside mRemoteVerPath; the next field is the path of the
     * bundled map inside the APK assets.
     */
    private static String mVerFileName = "verc.json";
    private static String mAssetVerFileName = "game/verc.json";
    /**
     * Set when no cached verc.json exists, which makes the bundled map the comparison base; once
     * set it stays true for the life of the process.
     */
    private static boolean isReadFromBoundle = false;
    /**
     * Cached version file, located before a worker starts and read by CompareVerFromCache.
     */
    private static File preFile = null;
    /**
     * Files whose remote version differs, each an object with file_path and ver; each comparison
     * replaces it with a new list.
     */
    public static ArrayList<JSONObject> mListFileObject = new ArrayList<JSONObject>();
    /**
     * Sent both to the page as a query parameter and to the cloud-control request as its version.
     */
    public int WXCODE_VERSION = 160790;
    /**
     * Request code for the storage permission dialog; onRequestPermissionsResult continues the
     * update for this code and for the next one, whatever the user chose.
     */
    public static int CODE_FOR_WRITE_PERMISSION = 10;
    public static int CODE_FOR_WRITE_PERMISSION_AGAIN = 101;
    /**
     * Becomes part of the preload directory name, for example package/.29/ under external storage,
     * so changing it points the engine and the updater at a different, initially empty directory.
     */
    public static int PACKAGE_VER = 29;
    /**
     * Written by the SDK init callback on the UI thread and read by the checkVerPhp worker, hence
     * volatile. Whichever of the two finishes second starts the update check.
     */
    public static volatile boolean mInitSdk = false;
    /**
     * Starts true, so InitPermission goes straight to checkUpdata unless the default is changed.
     * checkUpdata requires it together with mJsInit.
     */
    public static boolean mPermissionInit = true;
    /**
     * Set when the page reports baseLoadOk; both update paths wait for it, because updateFinish is
     * meaningful only to a running page.
     */
    public static boolean mJsInit = false;
    /**
     * True means no download should happen. It starts true, so resources are downloaded only after
     * the cloud-control response sets it false, and checkUpdata sets it back to true before
     * starting a download.
     */
    public static boolean mCheckUpdateInit = true;
    /**
     * When true, a missing permission shows an explanatory dialog at most once every 48 hours
     * instead of the system request.
     */
    public static boolean mShowPermissionTipsOnly = false;
    /**
     * When true, the engine starts in onCreate before the cloud-control answer arrives, so
     * new_php_cdn cannot change the launch URL.
     */
    public static boolean mUseOldInitWay = false;
    /**
     * When true, the version map is compared before any permission step, and InitPermission runs
     * only if files differ.
     */
    public static boolean mCheckNewFileFirst = false;
    /**
     * True while the cloud-control request is pending. InitEgret and both update paths wait while
     * it is set, and the worker clears it after success and after any exception.
     */
    public static volatile boolean mCheckVerPhp = true;
    /**
     * When true, the response's cdn replaces version_url and the response type is not read.
     */
    public static boolean mExamineDownloadRes = false;
    /**
     * Adds isApkCrcVer=1 to the launch URL.
     */
    public static boolean isApkCrcVer = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout supplies the frame that receives the engine view and the launch image
            // that stays visible until the page finishes its base load.
            this.setContentView(R.layout.activity_launch);
            bgLayout = findViewById(R.id.bg);
            start_bg = findViewById(R.id.bgimg);
            // Must run before InitEgret so gameId is set when the launch URL is built.
            ReadConfig();

            // Only the old way starts the engine here. Otherwise InitEgret is reached from
            // checkUpdata or checkHaveNewFile once the SDK and cloud-control steps finish.
            if (mUseOldInitWay) {
                InitEgret(true);
            }
            // SDK initialization reports back asynchronously, and its success callback continues
            // start-up.
            InitThirdSDk();
            // The request runs concurrently with SDK initialization; whichever of the two finishes
            // later calls the update check.
            if (mCheckVerPhp) {
                checkVerPhp();
            }
            //防止游戏内的长时间不操作而锁屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception e) {
            // Any exception is only logged, and the steps after the failing one in this block are
            // skipped.
            Log.d(TAG, "egret init " + e.toString());
        }
    }

    /**
     * Creates and starts the engine at most once. It builds the launch URL from the cloud-control
     * results, so unless the old init way is used it has to run after checkVerPhp has filled them.
     */
    public void InitEgret(boolean checkPermission) {
        if (nativeAndroid != null) {
            return;
        }
        // While the cloud-control request is pending the engine waits, because the answer can
        // switch the launch URL to new_php_cdn. Whichever of the SDK callback and the checkVerPhp
        // worker finishes later calls back here through checkUpdata or checkHaveNewFile.
        if (mCheckVerPhp && !mUseOldInitWay) {
            return;
        }
        nativeAndroid = new EgretNativeAndroid(this);

        // nativeAndroid is already assigned at this point, so a later call returns at the first
        // check rather than trying again.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 60;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = true;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;


        // The engine reads cached resources from the same root that GetPreloadPath and the update
        // code write into.
        nativeAndroid.config.preloadPath = GetEgretPreloadPath();

        // setExternalInterfaces returns early while nativeAndroid is null, so it has to follow the
        // construction above.
        setExternalInterfaces();
        // Example: with gameId g the URL is linkUrl followed by
        // ?WXCODE_VERSION=160790&packageCode=g, and &isApkCrcVer=1 is appended below when
        // isApkCrcVer is set.
        String launchUrl = linkUrl + "?WXCODE_VERSION=" + WXCODE_VERSION + "&packageCode=" + gameId;
        if (isExamine) {
            // The length check rejects an empty or very short cdn value, since optString yields an
            // empty string for a missing key. The replacement keeps the same query string.
            if (new_php_cdn != null && new_php_cdn.length() > 6) {
                launchUrl = new_php_cdn + "index.html" + "?WXCODE_VERSION=" + WXCODE_VERSION + "&packageCode=" + gameId;
            }
        }

        if (isApkCrcVer) {
            launchUrl = launchUrl + "&isApkCrcVer=1";
        }

        if (!nativeAndroid.initialize(launchUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The engine's view is placed inside bgLayout, alongside the launch image that HideBg
        // later clears.
        FrameLayout root = nativeAndroid.getRootFrameLayout();
        bgLayout.addView(root);
    }

    /**
     * Reports whether a launch time was ever stored under last_run_time; UpdateRunTime writes that
     * value.
     */
    public boolean IsRunBefore() {
        SharedPreferences preferences = getSharedPreferences("last_run_time", MODE_PRIVATE);
        String nTime = preferences.getString("time", "");
        Log.d(TAG, "egret last_run_time" + nTime);

        if (nTime.equals("") || nTime.length() < 1) {
            return false;
        }

        return true;
    }

    public void UpdateRunTime() {
        try {
            // Stored as a decimal string of epoch seconds, the same format used for the hint time.
            long nowTime = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = getSharedPreferences("last_run_time", MODE_PRIVATE).edit();

            editor.putString("time", "" + nowTime);
            editor.commit();
            Log.d(TAG, "egret UpdateTime" + nowTime);
        } catch (Exception e) {
            Log.d(TAG, "egret UpdateTime " + e.toString());
        }
    }

    /**
     * Allows the permission hint once every 48 hours, measured from the time UpdateTime stored.
     */
    public boolean CheckCanShow() {
        SharedPreferences preferences = getSharedPreferences("check_tips_time", MODE_PRIVATE);
        String nTime = preferences.getString("time", "");
        Log.d(TAG, "egret CheckCanShow" + nTime);

        if (nTime.equals("") || nTime.length() < 1) {
            // With no stored time, it behaves as if the hint was shown exactly 48 hours ago, so
            // the check below passes on first use.
            nTime = "" + (System.currentTimeMillis() / 1000 - 48 * 60 * 60);
        }
        long nTimeInt = Long.parseLong(nTime);
        long nowTime = System.currentTimeMillis() / 1000;
        long deltaTime = 48 * 60 * 60;


        // Example: a stored 1000 and a current 173800 give 172800, which equals deltaTime and
        // returns true; one second earlier returns false. A stored value that is not a number
        // makes parseLong throw to the caller.
        return nowTime - nTimeInt >= deltaTime;
    }

    /**
     * Records when the hint is shown. ShowRequstOptionDlg calls it before building the dialog, so
     * the 48-hour wait starts even if showing the dialog fails.
     */
    public void UpdateTime() {
        try {
            long nowTime = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = getSharedPreferences("check_tips_time", MODE_PRIVATE).edit();

            editor.putString("time", "" + nowTime);
            // commit writes synchronously, so the stamp is stored before the method returns.
            editor.commit();
            Log.d(TAG, "egret UpdateTime" + nowTime);
        } catch (Exception e) {
            Log.d(TAG, "egret UpdateTime " + e.toString());
        }
    }

    /**
     * Permission gate before the update check. If mPermissionInit is already true it goes straight
     * to checkUpdata. Otherwise it goes on when the permission is granted, shows the hint dialog,
     * or asks the system, whose answer arrives in onRequestPermissionsResult.
     */
    public void InitPermission() {
        if (mPermissionInit) {
            this.checkUpdata();
            return;
        }
        try {
            if (ContextCompat.checkSelfPermission(this.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "egret InitPermission true");
                mPermissionInit = true;
                this.checkUpdata();
            } else {
                // Hint mode never raises the system prompt. Within 48 hours of the last hint it
                // gives up on the permission for this run and goes on to checkUpdata, which then
                // skips downloading.
                if (mShowPermissionTipsOnly) {
                    if (CheckCanShow()) {
                        this.ShowRequstOptionDlg();
                    } else {
                        Log.d(TAG, "egret InitPermission 没有权限，wait 48 hour");
                        mPermissionInit = true;
                        this.checkUpdata();
                    }
                } else {
                    Log.d(TAG, "egret InitPermission 没有权限，向用户请求权限+" + CODE_FOR_WRITE_PERMISSION);
                    // The flow continues asynchronously in onRequestPermissionsResult with this
                    // request code.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_FOR_WRITE_PERMISSION);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "egret InitPermission " + e.toString());
        }
    }

    /**
     * Initializes the SDK, forwards its logout event to JS, and runs its create and start hooks.
     * The init success callback is where the SDK side of the update sequence begins.
     */
    public void InitThirdSDk() {
        this.sdk = SDKEntry.getSdkInstance();
        this.sdk.initSdk(this, new InitCallback() {
            @Override
            public void onInitSuccess(int code, String msg) {

                //到这里说明sdk初始化成功
                Log.d(TAG, "egret Sdk onInitSuccess" + msg);
                // Set before continuing, so a checkVerPhp worker that finishes later sees it and
                // triggers the update call itself.
                mInitSdk = true;
                // Both branches reach InitEgret, which still waits if the cloud-control request is
                // unfinished; in that case the checkVerPhp worker repeats the call afterwards.
                if (mCheckNewFileFirst) {
                    checkHaveNewFile();
                } else {
                    InitPermission();
                }
            }

            @Override
            public void onInitFailed(int code, String msg) {
                //到这里说明sdk初始化失败
                DoShowUpdateTips("egret onInitFailed:" + code + " msg " + msg);
                Log.d(TAG, "egret onInitFailed:" + code + " msg " + msg);
            }

            @Override
            public void onInitError(String msg) {
                DoShowUpdateTips("egret onInitError: msg " + msg);
                Log.d(TAG, "egret onInitError: msg " + msg);
            }
        }, true);

        this.sdk.sdkOnCreate(this);
        this.sdk.setSDKLogoutListener(this, new LogoutCallback() {
            @Override
            public void onLogoutSuccess() {
                // A logout that happens before the engine exists is not forwarded to JS.
                if (nativeAndroid != null) {
                    nativeAndroid.callExternalInterface("sendToJS", "{\"msgType\" :\"logoutCallbackFun\"}");
                }
            }

            @Override
            public void onLogoutFailed() {
            }
        });
        this.sdk.sdkOnStart(this);
    }

    @Override
    public void onStart() {
        // Exceptions from the SDK here are swallowed so super.onStart still runs; the other
        // lifecycle forwards have no such guard.
        try {
            SDKEntry.getSdkInstance().sdkOnStart(this);
        } catch (Exception e) {

        }
        super.onStart();
    }

    @Override
    public void onStop() {
        SDKEntry.getSdkInstance().sdkOnStop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKEntry.getSdkInstance().sdkOnPause(this);
        // The engine exists only after InitEgret succeeded, so pause and resume are skipped before
        // that.
        if (nativeAndroid != null) {
            nativeAndroid.pause();
        }
    }

    @Override
    protected void onResume() {
        SDKEntry.getSdkInstance().sdkOnResume(this);
        super.onResume();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKEntry.getSdkInstance().sdkOnRestart(this);
    }

    @Override
    protected void onDestroy() {
        SDKEntry.getSdkInstance().sdkOnDestroy(this);
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKEntry.getSdkInstance().sdkOnNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKEntry.getSdkInstance().handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKEntry.getSdkInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Continues start-up after a permission dialog. For both storage request codes it marks
     * permission as settled and runs checkUpdata regardless of grantResults, and checkUpdata then
     * reads the actual permission state itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKEntry.getSdkInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        Log.d(TAG, "egret onRequestPermissionsResult  requestCode " + requestCode);
        if (requestCode == CODE_FOR_WRITE_PERMISSION) {
            Log.d(TAG, "egret onRequestPermissionsResult " + grantResults.length);
            mPermissionInit = true;
            this.checkUpdata();
        } else if (requestCode == CODE_FOR_WRITE_PERMISSION_AGAIN) {
            mPermissionInit = true;
            this.checkUpdata();
        } else if (requestCode == 0) {
            // A result for request code 0 resumes the update only when SDK init has completed and
            // permission was still pending, so it cannot start the sequence twice or too early.
            if (!mPermissionInit && mInitSdk) {
                mPermissionInit = true;
                this.checkUpdata();
            }
        }
    }

    /**
     * Shows a dialog asking the user to allow storage access in app settings. Both buttons only
     * call FinishPermissionInit, so the update continues without opening settings or requesting
     * the permission.
     */
    public void ShowRequstOptionDlg() {
        Log.d(TAG, "egret ShowRequstOptionDlg");
        try {
            // Stamped before the dialog is built, so CheckCanShow holds the next dialog back for
            // 48 hours.
            UpdateTime();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("请在应用信息内打开允许游戏存储权限，方便游戏第一时间更新到最新版本！")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FinishPermissionInit();
                                }
                            })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(TAG, "egret ShowRequstOptionDlg 取消  mPermissionInit=true");
                            FinishPermissionInit();
                        }
                    });
            // 弹出对话框
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.d(TAG, "egret ShowRequstOptionDlg " + e.toString());
        }
    }

    /**
     * Marks permission handling as finished. checkUpdata then decides from the real permission
     * state whether files can be downloaded.
     */
    public void FinishPermissionInit() {
        mPermissionInit = true;
        this.checkUpdata();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers the JS-to-native channels. sendToNative carries app messages to OnReceiveJsMsg,
     * while the @-prefixed engine state and error channels are only logged.
     */
    private void setExternalInterfaces() {
        if (nativeAndroid == null)
            return;
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                OnReceiveJsMsg(message);
            }
        });

        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });
    }

    /**
     * Dispatches a JSON message of the form {msgType, msgData} from the page to the matching
     * handler, passing msgData on as an object or as null.
     */
    private void OnReceiveJsMsg(String msg) {
        if (msg == null || msg.length() == 0) {
            Log.d(TAG, "msg nil: " + msg);
            return;
        }
        JSONObject paramObject = new JSONObject();
        String type = "";
        // A malformed message leaves type empty and falls through to the unknown branch. If
        // msgType parses but msgData is missing or not an object, the handlers receive null, and
        // DoUpLoad, DoPay and DoCollect check for that.
        try {
            paramObject = new JSONObject(msg);
            type = paramObject.getString("msgType");
            paramObject = paramObject.optJSONObject("msgData");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (type.equals("baseLoadOk")) {
            // 核心资源加载好
            OnBaseLoadFinish();
        } else if (type.equals("sdk_login")) {
            // 执行登陆
            DoLogin();
        } else if (type.equals("sdk_upload")) {
            // 上传用户信息
            DoUpLoad(paramObject);
        } else if (type.equals("sdk_pay")) {
            // 执行支付
            DoPay(paramObject);
        } else if (type.equals("sdk_logout")) {
            // 执行登出
            DoLogout();
        } else if (type.equals("sdk_collect")) {
            DoCollect(paramObject);
        } else if (type.equals("and_native_clean")) {
            try {
                // Removes the whole package tree under external storage, which holds every preload
                // directory built by GetEgretPreloadPath and not just the current PACKAGE_VER one.
                DeleteFileUtil.deleteDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/package/");
            } catch (Exception e) {
                Log.d(TAG, "egret delete exception " + e.toString());
            }
        } else if (type.equals("sdk_user")) {
            // 不做处理
        } else if (type.equals("open_market")) {
            MarketUtil.OpenMarket(this);
        } else if (type.equals("open_market_or_google")) {
            MarketUtil.OpenMarketOrGoogle(this);
        } else {
            Log.d(TAG, "unknow msg type: " + msg);
        }
    }

    // JS 核心资源加载完毕
    private void OnBaseLoadFinish() {
        // 通知SDK初始化完毕
        NotifyEnterGame();
        // NotifyEnterGame, called just above, tells JS that the SDK is ready and hides the launch
        // image. mJsInit is the last gate the update paths wait for, so the call below is what
        // normally starts the resource check once the page is running.
        mJsInit = true;
        if (mCheckNewFileFirst) {
            checkHaveNewFile();
        } else {
            this.checkUpdata();
        }
    }

    /**
     * Hides the launch image and drops its drawable and background resource, so the view no longer
     * holds the bitmap.
     */
    private void HideBg() {
        if (start_bg != null) {
            start_bg.setVisibility(View.INVISIBLE);
            start_bg.setImageDrawable(null);
            start_bg.setBackgroundResource(0);
        }
    }

    private void NotifyEnterGame() {
        if (this.nativeAndroid == null)
            return;
        // Sent only while the engine exists; the launch image is hidden in the same step, since
        // the page is now drawing.
        this.nativeAndroid.callExternalInterface("sendToJS", "{\"msgType\" :\"initSdkFinish\"}");
        HideBg();
    }

    /**
     * Tells JS that the update phase is over. The update code calls it from worker threads, on
     * both success and error paths, so the message is posted to the UI thread.
     */
    private void OnUpdateFinish() {
        if (this.nativeAndroid == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeAndroid.callExternalInterface("sendToJS", "{\"msgType\" :\"updateFinish\"}");
            }
        });
    }

    // 执行登陆
    private void DoLogin() {
        // The SDK reports the outcome through the callback. Every outcome sends loginCallbackFun
        // to JS, carrying the token only on code 0 and an empty string otherwise.
        Log.d(TAG, "DoLogin:");
        this.sdk.login(this,
                new LoginCallback() {

                    @Override
                    public void onLoginFailed(int code, String msg) {
                        //到这里说明登录失败
                        Toast.makeText(MainActivity.this, "LoginFailed:msg=" + msg,
                                Toast.LENGTH_LONG).show();
                        DoLoginCallback(null);
                        DoShowUpdateTips("onLoginFailed: msg " + msg);
                        Log.d(TAG, "egret onLoginFailed: msg " + msg);
                    }

                    @Override
                    public void onLoginError(String msg) {
                        Toast.makeText(MainActivity.this, "LoginError:msg=" + msg,
                                Toast.LENGTH_LONG).show();
                        DoLoginCallback("");
                        DoShowUpdateTips("onLoginError: msg " + msg);
                        Log.d(TAG, "onLoginError: msg " + msg);
                    }

                    @Override
                    public void onLoginSuccess(int code, LoginResult result) {

                        //到这里说明登录成功
                        Log.d(TAG, "egret onLoginSuccess:" + code);
                        if (code == 0) {
                            uid = result.getUid();
                            tokenid = result.getToken();

                            DoLoginCallback(tokenid);
                        } else {
                            DoLoginCallback("");
                        }
                    }
                });
    }

    /**
     * Builds the JSON by string concatenation with the token placed inside quotes as is; null
     * becomes an empty string. Example: token abc yields msgType loginCallbackFun with msgData
     * "abc".
     */
    private void DoLoginCallback(String tokenid) {
        if (this.nativeAndroid == null)
            return;
        if (tokenid == null) {
            tokenid = "";
        }
        String callbackFunName = "loginCallbackFun";
        String callbackParam = "{\"msgType\" :\"" + callbackFunName + "\" ,\"msgData\":\"" + tokenid + "\"}";
        this.nativeAndroid.callExternalInterface("sendToJS", callbackParam);
    }

    // 执行用户上报行为
    private void DoUpLoad(JSONObject msgData) {
        if (msgData == null)
            return;
        try {
            GameRoleBean gameRoleBean = new GameRoleBean();
            // Example: statisType 2 is reported as 3 and 3 is reported as 2. A missing statisType
            // defaults to 3 and is therefore reported as 2, and any other value passes through
            // unchanged.
            String type = msgData.optString("statisType", "3");
            // 类型 2 与 3 互换后上报
            if (type.equals("2")) {
                type = "3";
            } else if (type.equals("3")) {
                type = "2";
            }
            gameRoleBean.setType(type);
            // Missing role fields are sent as the literal string unknow, and the sword field is
            // always 1000.
            gameRoleBean.setRoleid(msgData.optString("roleId", "unknow"));
            gameRoleBean.setRolename(msgData.optString("roleName", "unknow"));
            gameRoleBean.setLevel(msgData.optString("roleLevel", "unknow"));
            gameRoleBean.setServer_id(msgData.optString("serverId", "unknow"));
            gameRoleBean.setServer_name(msgData.optString("serverName", "unknow"));
            gameRoleBean.setHasGold(msgData.optString("hasGold", "unknow"));
            gameRoleBean.setVip(msgData.optString("vipLevel", "unknow"));
            gameRoleBean.setRoleCreateTime(msgData.optString("createTime", "unknow"));
            gameRoleBean.setSword("1000");
            gameRoleBean.setExt(msgData.optString("ext", "unknow"));
            this.sdk.uploadUserInfo(this, gameRoleBean);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    // 执行支付
    public void DoPay(JSONObject msgData) {
        // Copies the pay fields from msgData, using unknow for missing keys, and starts the SDK
        // payment. JS hears back through payCallbackFun with code 0 on success and -1 on failure,
        // missing data or an exception.
        Log.d(TAG, "egret DoPay");
        if (msgData == null) {
            this.DoPayCallback(-1, "pay param = nil");
            Toast.makeText(this, "pay param = nil", Toast.LENGTH_LONG).show();
            Log.d(TAG, "egret DoPay paramObject == null");
            return;
        }
        try {
            Log.d(TAG, "egret DoPay try");
            PayInfo payInfo = new PayInfo();
            payInfo.setUid(msgData.optString("uid", "unknow"));
            payInfo.setRole_id(msgData.optString("role_id", "unknow"));
            payInfo.setRole_name(msgData.optString("role_name", "unknow"));
            payInfo.setRole_level(msgData.optString("role_level", "unknow"));
            payInfo.setServer_id(msgData.optString("server_id", "unknow"));
            payInfo.setServer_name(msgData.optString("server_name", "unknow"));
            payInfo.setGame_no(msgData.optString("game_no", "unknow"));
            payInfo.setPay_money(msgData.optString("pay_money", "unknow"));
            payInfo.setOrder_desc(msgData.optString("order_desc", "unknow"));
            payInfo.setOrder_name(msgData.optString("order_name", "unknow"));
            payInfo.setProduct_name(msgData.optString("product_name", "unknow"));
            payInfo.setExt(msgData.optString("ext", "unknow"));
            Log.d(TAG, "egret sdk.pay ext" + msgData.optString("ext", "unknow"));
            this.sdk.pay(payInfo,
                    new PayCallback() {
                        //当支付成功的时候调用
                        @Override
                        public void onPaySuccess(int code, String msg) {
                            DoPayCallback(0, "SUCCESS");
                            Log.d(TAG, "egret " + "onPaySuccess");
                        }

                        //当支付失败的时候调用
                        @Override
                        public void onPayFailed(int code, String msg) {
                            DoPayCallback(-1, "code=" + code + ",msg=" + msg);
                            Log.d(TAG, "egret " + "onPayFailed");
                        }

                        //当支付出错的时候调用
                        @Override
                        public void onPayError(String msg) {
                            Log.d(TAG, msg);
                            Log.d(TAG, "egret " + "onPayError");
                        }
                    }, this);
        } catch (Exception exception) {
            exception.printStackTrace();
            this.DoPayCallback(-1, exception.toString());
            Log.d(TAG, "egret pay exception " + exception.toString());
        }
    }

    private void DoPayCallback(int code, String ret) {
        if (this.nativeAndroid == null)
            return;
        String callbackFunName = "payCallbackFun";
        // JSONObject.quote escapes ret, so SDK messages that contain quotes or backslashes still
        // yield valid JSON. Example: code -1 with ret x produces msgType payCallbackFun, ret "x"
        // and code -1.
        String callbackParam = "{\"msgType\" :\"" + callbackFunName + "\" ,\"ret\":" + JSONObject.quote(ret) + " ,\"code\":" + code + "}";
        this.nativeAndroid.callExternalInterface("sendToJS", callbackParam);
    }

    // 执行登出
    public void DoLogout() {
        // JS learns of the result through the LogoutCallback registered in InitThirdSDk.
        this.sdk.logOut();
    }

    // 执行记录统计事件
    public void DoCollect(JSONObject msgData) {
        if (msgData == null)
            return;
        try {
            // Passes the action name, plus the whole msgData object, to the SDK event log.
            String eventId = msgData.optString("action", "unknow");
            this.sdk.logAction(this, eventId, msgData);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public String GetEgretPreloadPath() {
        // Example: with PACKAGE_VER 29 the result is the external storage root followed by
        // /package/.29/. The engine config and the update code both build on it.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/package/." + PACKAGE_VER + "/";
        Log.d(TAG, "my Environment " + rootPath);
        return rootPath;
    }

    String getFileDirByUrl(String _url) {
        // The file name after the last slash is dropped; a string with no slash gives an empty
        // result, because lastIndexOf returns -1.
        String tmpStr = _url.substring(0, _url.lastIndexOf('/') + 1);
        tmpStr = tmpStr.replaceFirst("://", "/");
        return tmpStr.replace(":", "#0A");
    }

    public String GetPreloadPath() {
        // Joins the preload root with the folder form of linkUrl, so downloaded resources land
        // inside the tree the engine was configured with.
        String rootPath = this.GetEgretPreloadPath() + getFileDirByUrl(this.linkUrl);
        Log.d(TAG, "my preloadPath " + rootPath);
        return rootPath;
    }

    /**
     * Sends an updateLoadTips message with quoted text to JS, and does nothing until the engine
     * exists. It is called from both the UI thread and worker threads.
     */
    public void DoShowUpdateTips(String msg) {
        if (this.nativeAndroid == null)
            return;
        if (msg == null) {
            msg = "";
        }
        Log.d(TAG, "egret updateLoadTips " + msg);
        this.nativeAndroid.callExternalInterface("sendToJS", "{\"msgType\" :\"updateLoadTips\" ,\"text\":" + JSONObject.quote(msg) + "}");
    }

    /**
     * Reads a JSON object from a file in mRemoteVerPath. Any failure, including a missing file, is
     * reported to JS and returns an empty object, so callers always get a non-null result.
     */
    private JSONObject LoadJsonFromFileName(String fileName) {
        JSONObject retObj = null;
        try {
            File localFile = new File(mRemoteVerPath, fileName);
            FileInputStream streamInput = new FileInputStream(localFile);
            InputStreamReader inputStreamReader = new InputStreamReader(streamInput, "UTF-8");

            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            inputStreamReader.close();
            retObj = new JSONObject(sb.toString());
        } catch (Exception e) {
            DoShowUpdateTips(e.toString());
            e.printStackTrace();
        }
        return retObj == null ? new JSONObject() : retObj;
    }

    /**
     * Returns an empty string on success or the error text, as SaveTextToFile does.
     */
    private String SaveJsonToFile(JSONObject jsonObject, String fileName) {
        try {

            return SaveTextToFile(jsonObject.toString(), fileName);
        } catch (Exception e) {
            return e.toString();
        }

    }

    // 执行更新
    private void checkUpdata() {
        // Main update path. It first makes sure the engine exists, then requires mJsInit and
        // mPermissionInit. It downloads only when the cloud-control step is done, examine mode is
        // off, storage permission is granted and mCheckUpdateInit has been cleared. Every skip
        // sends updateFinish to JS except the two waiting cases.
        Log.d(TAG, "egret checkUpdata mJsInit " + mJsInit + " mPermissionInit " + mPermissionInit);
        boolean bHavePermission = false;
        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            bHavePermission = true;
        }
        // Runs before the gates below, so the engine can start, and JS can later report
        // baseLoadOk, even while the update itself still has to wait.
        this.InitEgret(bHavePermission);
        if (mJsInit && mPermissionInit) {

            // Cloud-control is still pending; whichever of its worker and SDK init finishes later
            // calls checkUpdata again.
            if (mCheckVerPhp) {
                Log.d(TAG, "egret checkUpdata mCheckVerPhp " + mCheckVerPhp);
                return;
            }
            if (isExamine) {
                Log.d(TAG, "egret checkUpdata isExamine " + isExamine);
                OnUpdateFinish();
                return;
            }
        } else {
            Log.d(TAG, "egret checkUpdata return mJsInit " + mJsInit + " mPermissionInit " + mPermissionInit);
            return;
        }

        // Without storage permission nothing is downloaded. The hint dialog appears only if an
        // earlier comparison in this process found changed files and 48 hours have passed since
        // the last hint.
        if (!bHavePermission) {
            if (mListFileObject != null && mListFileObject.size() > 0 && CheckCanShow()) {
                this.ShowRequstOptionDlg();
            }
            Log.d(TAG, "egret checkUpdata not permission");
            OnUpdateFinish();
            return;
        }
        // 如果没有版本信息
        if (version_url == null || version_url.length() < 3) {
            Log.d(TAG, "egret checkUpdata version_url");
            OnUpdateFinish();
            return;
        }

        // 如果加载过，直接跳过
        if (mCheckUpdateInit) {
            Log.d(TAG, "egret checkUpdata mCheckUpdateInit");
            OnUpdateFinish();
            return;
        }
        mCheckUpdateInit = true;
        String downLoadPath = this.GetPreloadPath();
        Log.d(TAG, downLoadPath);


        File destDir = new File(downLoadPath);
        Log.d(TAG, "是否存在文件夹" + destDir);
        if (!destDir.exists()) {
            Log.d(TAG, "不存在->创建" + destDir);
            destDir.mkdirs();
        }

        // All version and progress files live here, and every downloaded path is resolved relative
        // to it.
        mRemoteVerPath = downLoadPath + "resource/";

        File resourceDir = new File(mRemoteVerPath);
        Log.d(TAG, "是否存在文件夹" + resourceDir);
        if (!resourceDir.exists()) {
            Log.d(TAG, "不存在->创建" + resourceDir);
            resourceDir.mkdirs();
        }
        preFile = new File(mRemoteVerPath, mVerFileName);
        // No cached map means no update has completed in this directory, so the bundled asset map
        // becomes the comparison base.
        if (!preFile.exists()) {
            isReadFromBoundle = true;
            Log.d(TAG, "不存在资源版本");
        } else {
            Log.d(TAG, "存在资源版本");
        }
        DoShowUpdateTips("正在为您检查资源包更新");
        final Runnable tempRunnable = new Runnable() {

            @Override
            public void run() {

                try {
                    DoShowUpdateTips("下载最新资源编号配置");
                    // The random query value makes every request URL different, so a cache along
                    // the way does not serve an old map.
                    URL url = new URL(version_url + "?v=" + Math.random());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    int httpCode = conn.getResponseCode();
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        DoShowUpdateTips("更新版本号出错：" + httpCode);
                        OnUpdateFinish();
                        return;
                    }
                    InputStream inputStream = conn.getInputStream();
                    // The version file is a zip, and only its first entry is read, as UTF-8 JSON
                    // text.
                    ZipInputStream zin = new ZipInputStream(inputStream);
                    ZipEntry entry = zin.getNextEntry();
                    if (entry == null) {
                        zin.close();
                        OnUpdateFinish();
                        return;
                    }
                    try {
                        int size;
                        char[] buffer = new char[4096];
                        StringBuilder sb = new StringBuilder();
                        InputStreamReader reader = new InputStreamReader(zin, "UTF-8");
                        while ((size = reader.read(buffer, 0, buffer.length)) != -1) {
                            sb.append(buffer, 0, size);
                        }
                        DoShowUpdateTips("开始解析文件");
                        // The comparison that follows fills mListFileObject with every file whose
                        // version differs from the local base.
                        mRemoteVerJson = new JSONObject(sb.toString());
                        if (isReadFromBoundle) {
                            DoShowUpdateTips("开始解析文件本地文件");
                            CompareVerFromBoundle();
                        } else {
                            DoShowUpdateTips("开始解析文件缓存文件");
                            CompareVerFromCache(preFile);
                        }
                        // The new map is kept as a temp file and renamed to verc.json only after
                        // the loop, so a run that fails part way compares against the old map
                        // again next time.
                        SaveTextToFile(sb.toString(), "verc_tmp.json");
                        int iLength = mListFileObject.size();
                        Log.d(TAG, "egret mListFileObject.size() " + iLength);
                        if (iLength > 0) {
                            DoShowUpdateTips("下载： 0/" + iLength);
                            // last_download.json maps file_path to the version already fetched, so
                            // a rerun after an interruption skips files it finished; a missing
                            // file gives an empty object.
                            JSONObject lastDownload =  LoadJsonFromFileName("last_download.json");
                            if (lastDownload == null) {
                                lastDownload = new JSONObject();
                            }
                            int nCanSaveCount = 0;
                            for (int i = 0; i < iLength; i++) {
                                JSONObject tmpObj = mListFileObject.get(i);
                                String tFilePath = tmpObj.optString("file_path", "");

                                if (tFilePath.length() > 0) {
                                    String tFileVer = tmpObj.optString("ver", "");

                                    // Example: if last_download records img/a.png at version 5 and
                                    // the remote map also says 5, the file is skipped; any other
                                    // version downloads it again.
                                    if (lastDownload.optString(tFilePath, "").equals(tFileVer)) {
                                        Log.d(TAG, "egret already download file " + tFilePath);
                                    } else {
                                        String localFilePath = mRemoteVerPath + tFilePath;
                                        // Entries are resolved canonically and must stay strictly
                                        // inside mRemoteVerPath, so a path such as ../x is
                                        // skipped.
                                        if (!isInsideFolder(mRemoteVerPath, localFilePath)) {
                                            Log.d(TAG, "egret skip file " + tFilePath);
                                            continue;
                                        }
                                        Log.d(TAG, "egret save file " + localFilePath);
                                        // Each file is fetched from hostUrl and stored at the same
                                        // relative path under mRemoteVerPath.
                                        String stringURL = hostUrl + "resource/" + tFilePath;

                                        // downLoad throws on failure, which leaves the loop for
                                        // the catch below. The temp map is then not renamed, and
                                        // files not yet saved in last_download.json are fetched
                                        // again on a later run.
                                        downLoad(stringURL, localFilePath);
                                        DoShowUpdateTips("下载： " + (i + 1) + "/" + iLength);
                                        lastDownload.put(tFilePath, tFileVer);
                                        nCanSaveCount++;
                                        // 每下载10个文件保存一次进度
                                        if (nCanSaveCount >= 10) {
                                            SaveJsonToFile(lastDownload, "last_download.json");
                                            nCanSaveCount = 0;
                                        }
                                    }
                                }
                            }
                        }
                        DoShowUpdateTips("游戏载入中，不消耗流量");
                        // updateFinish is sent before the rename, so JS may continue while
                        // verc_tmp.json is still being moved to verc.json.
                        OnUpdateFinish();

                        RenameFile("verc_tmp.json", mVerFileName);

                    } catch (Exception e) {
                        e.printStackTrace();
                        DoShowUpdateTips("更新版本号出错");
                        DoShowUpdateTips(e.toString());
                        zin.close();
                        OnUpdateFinish();
                        return;
                    }
                    zin.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    OnUpdateFinish();
                }

            }


        };
        // Network and file work runs off the UI thread; results reach JS through DoShowUpdateTips
        // and OnUpdateFinish.
        workerThread = new Thread(tempRunnable);

        workerThread.start();

    }

    /**
     * Used when mCheckNewFileFirst is on. It repeats checkUpdata's fetch and comparison but
     * downloads nothing. When files differ it calls InitPermission, and through it checkUpdata;
     * otherwise it ends the update phase at once.
     */
    private void checkHaveNewFile() {
        Log.d(TAG, "egret checkHaveNewFile mJsInit " + mJsInit + " mPermissionInit " + mPermissionInit);
        // The engine starts without waiting for permission, because permission matters only once
        // changed files are found.
        InitEgret(true);

        // Unlike checkUpdata, this path does not check mPermissionInit; it waits only for the page
        // and the cloud-control step.
        if (mJsInit == false) {
            Log.d(TAG, "egret checkHaveNewFile mJsInit " + mJsInit);
            return;
        }
        if (mCheckVerPhp) {
            Log.d(TAG, "egret checkHaveNewFile mCheckVerPhp " + mCheckVerPhp);
            return;
        }
        if (isExamine) {
            Log.d(TAG, "egret checkHaveNewFile isExamine " + isExamine);
            OnUpdateFinish();
            return;
        }
        // 如果没有版本信息
        if (version_url == null || version_url.length() < 3) {
            OnUpdateFinish();
            return;
        }

        // 如果加载过，直接跳过
        if (mCheckUpdateInit) {
            OnUpdateFinish();
            return;
        }
        // mCheckUpdateInit is read above but not set here; checkUpdata, reached through
        // InitPermission, sets it and then fetches the map again before downloading.
        String downLoadPath = this.GetPreloadPath();
        Log.d(TAG, downLoadPath);
        File destDir = new File(downLoadPath);
        Log.d(TAG, "checkHaveNewFile 是否存在文件夹" + destDir);
        if (!destDir.exists()) {
            Log.d(TAG, "checkHaveNewFile 不存在->创建" + destDir);
            destDir.mkdirs();
        }

        mRemoteVerPath = downLoadPath + "resource/";

        File resourceDir = new File(mRemoteVerPath);
        Log.d(TAG, "checkHaveNewFile 是否存在文件夹" + resourceDir);
        if (!resourceDir.exists()) {
            Log.d(TAG, "不存在->创建" + resourceDir);
            resourceDir.mkdirs();
        }
        preFile = new File(mRemoteVerPath, mVerFileName);
        if (!preFile.exists()) {
            isReadFromBoundle = true;
            Log.d(TAG, "不存在资源版本");
        } else {
            Log.d(TAG, "存在资源版本");
        }
        DoShowUpdateTips("正在为您检查资源包更新");
        final Runnable tempRunnable = new Runnable() {

            @Override
            public void run() {

                try {
                    DoShowUpdateTips("下载最新资源编号配置");
                    URL url = new URL(version_url + "?v=" + Math.random());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    int httpCode = conn.getResponseCode();
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        DoShowUpdateTips("更新版本号出错：" + httpCode);
                        OnUpdateFinish();
                        return;
                    }
                    InputStream inputStream = conn.getInputStream();
                    ZipInputStream zin = new ZipInputStream(inputStream);
                    ZipEntry entry = zin.getNextEntry();
                    if (entry == null) {
                        zin.close();
                        OnUpdateFinish();
                        return;
                    }
                    try {
                        int size;
                        char[] buffer = new char[4096];
                        StringBuilder sb = new StringBuilder();
                        InputStreamReader reader = new InputStreamReader(zin, "UTF-8");
                        while ((size = reader.read(buffer, 0, buffer.length)) != -1) {
                            sb.append(buffer, 0, size);
                        }
                        DoShowUpdateTips("开始解析文件");
                        mRemoteVerJson = new JSONObject(sb.toString());
                        if (isReadFromBoundle) {
                            DoShowUpdateTips("开始解析文件本地文件");
                            CompareVerFromBoundle();
                        } else {
                            DoShowUpdateTips("开始解析文件缓存文件");
                            CompareVerFromCache(preFile);
                        }

                        // mListFileObject stays filled, and checkUpdata's no-permission branch
                        // uses it to decide whether to show the hint dialog.
                        int iLength = mListFileObject.size();
                        if (iLength > 0) {
                            Log.d(TAG, "egret have new file");
                            // InitPermission can show dialogs or request permissions, so it is
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InitPermission();
                                }
                            });
                        }else{
                            Log.d(TAG, "egret do not have new file");
                            OnUpdateFinish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        DoShowUpdateTips("更新版本号出错");
                        DoShowUpdateTips(e.toString());
                        zin.close();
                        OnUpdateFinish();
                        return;
                    }
                    zin.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    OnUpdateFinish();
                }

            }


        };
        workerThread = new Thread(tempRunnable);
        workerThread.start();

    }
    /**
     * Asks the cloud-control server on a worker thread whether this build is in examine mode and
     * whether downloads are forced. It then clears mCheckVerPhp and, if the SDK is ready, resumes
     * start-up on the UI thread.
     */
    private void checkVerPhp() {
        Log.d(TAG, "egret checkVerPhp mJsInit " + mJsInit + " checkVerPhp " + mPermissionInit + " WXCODE_VERSION " + WXCODE_VERSION);
        if (php_ver_url == null || php_ver_url.length() < 6) {
            return;
        }
        final Runnable tempRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // The query carries a random value against caching, the platform type and
                    // WXCODE_VERSION.
                    URL url = new URL(php_ver_url + "cdn/version.php?v=" + Math.random() + "&type=android&version="+WXCODE_VERSION);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    int httpCode = conn.getResponseCode();
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        inputStreamReader.close();
                        Log.d(TAG, "egret checkVerPhp resp " + sb.toString());
                        // Expected shape: a top-level msg object with cdn, plat, type and the two
                        // force-down flags. A non-200 reply, a parse error or a missing msg object
                        // leaves all settings unchanged.
                        JSONObject retJson = new JSONObject(sb.toString());
                        JSONObject msgJson =  retJson.optJSONObject("msg");
                        if (msgJson != null) {
                            new_php_cdn = msgJson.optString("cdn");
                            new_php_plat = msgJson.optString("plat");

                            // In this mode the response type is not read, so isExamine keeps its
                            // current value.
                            if (mExamineDownloadRes) {
                                version_url = new_php_cdn + "resource/verc.ios";
                            } else {
                                int examineType = msgJson.optInt("type");
                                isExamine = examineType == 1;
                            }

                            // regular_force_down set to 1 outside examine mode clears
                            // mCheckUpdateInit, which is what lets a normal launch download
                            // resources.
                            if (msgJson.optInt("regular_force_down", 0) == 1 && !isExamine) {
                                mCheckUpdateInit = false;
                            }
                            if (msgJson.optInt("examine_force_down", 0) == 1 && isExamine) {
                                version_url = new_php_cdn + "resource/verc.ios";
                                mCheckUpdateInit = false;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared after success and after any exception, so the waiting InitEgret and
                // update paths can go on even when the server is unreachable.
                MainActivity.mCheckVerPhp = false;
                // If SDK init has not finished yet, its success callback runs the next step
                // instead; mInitSdk is volatile, so this thread sees the UI thread's write.
                if (MainActivity.mInitSdk) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCheckNewFileFirst) {
                                checkHaveNewFile();
                            } else{
                                checkUpdata();
                            }
                        }
                    });
                }
            }
        };

        workerThread = new Thread(tempRunnable);
        workerThread.start();
    }

    /**
     * Writes text to a file under mRemoteVerPath, creating parent folders, and returns an empty
     * string on success or the exception text.
     */
    public String SaveTextToFile(String text, String strFilePath) {
        String ret = "";
        try {


            File tVerFile = new File(mRemoteVerPath, strFilePath);
            File destDir = new File(tVerFile.getParent());
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            FileOutputStream fout = new FileOutputStream(tVerFile);

            OutputStreamWriter write = new OutputStreamWriter(fout);

            write.write(text);
            write.close();

        } catch (Exception e) {

            e.printStackTrace();
            ret = e.toString();
        }
        return ret;

    }

    /**
     * Moves oldPath onto newPath inside mRemoteVerPath. The target is deleted first because
     * File.renameTo can fail when the target exists, so the target is removed even when oldPath is
     * missing.
     */
    public void RenameFile(String oldPath, String newPath) {


        try {

            File oldFile = new File(mRemoteVerPath + oldPath);
            File newFile = new File(mRemoteVerPath + newPath);
            if (newFile.exists()) {
                newFile.delete();
            }
            if (oldFile.exists() && oldFile.isFile()) {
                oldFile.renameTo(newFile);
            }

        } catch (Exception e) {
            DoShowUpdateTips("rename 出错");
            DoShowUpdateTips(e.toString());
        }

    }

    /**
     * Loads the map bundled in the APK assets as the local base, then rebuilds mListFileObject
     * against mRemoteVerJson. If the asset cannot be read, the previous mLocalVerJson is used.
     */
    public void CompareVerFromBoundle() {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(this.getAssets().open(mAssetVerFileName), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            String jsonLine = "";
            while ((jsonLine = reader.readLine()) != null) {
                builder.append(jsonLine);
            }
            reader.close();
            inputStreamReader.close();
            mLocalVerJson = new JSONObject(builder.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mListFileObject = new ArrayList<JSONObject>();
            CheckCollectFileList(mLocalVerJson, mRemoteVerJson, "", mListFileObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the remote map recursively. Nested objects are folders joined with slashes, strings
     * are file versions, and a file is listed when the local value at the same path differs or is
     * missing.
     */
    public void CheckCollectFileList(JSONObject _localVer, JSONObject _remoteVer, String _filePath, ArrayList<JSONObject> _listArray) {
        try {
            Iterator<String> iterators = _remoteVer.keys();
            // 遍历
            while (iterators.hasNext()) {
                String key = iterators.next();
                // Keys that contain .xqj after the first character are skipped together with their
                // subtree. A key without it gives -1 and a key that starts with it gives 0, so
                // both are processed.
                if (key.indexOf(".xqj", 0) <= 0) {
                    JSONObject nextRemoteVer = _remoteVer.optJSONObject(key);
                    if (nextRemoteVer != null) {
                        JSONObject nextLocalVer = _localVer.optJSONObject(key);
                        // A folder missing locally is compared against an empty object, so all of
                        // its files are listed.
                        if (nextLocalVer == null) {
                            nextLocalVer = new JSONObject();
                        }
                        CheckCollectFileList(nextLocalVer, nextRemoteVer, _filePath + key + "/", _listArray);
                    } else {
                        String local_string = _localVer.optString(key, "");
                        String remote_string = _remoteVer.optString(key, "");
                        // Example: remote {a:{b.png:2}} against local {a:{b.png:1}} adds file_path
                        // a/b.png with ver 2. Local entries absent from the remote map are
                        // ignored.
                        if (!local_string.equals(remote_string)) {
                            JSONObject tmpNewFile = new JSONObject();
                            tmpNewFile.put("file_path", _filePath + key);
                            tmpNewFile.put("ver", remote_string);
                            _listArray.add(tmpNewFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as CompareVerFromBoundle but reads the cached verc.json; a failed read leaves
     * mLocalVerJson as it was.
     */
    private void CompareVerFromCache(File preFile) {
        try {
            FileInputStream streamInput = new FileInputStream(preFile);
            InputStreamReader inputStreamReader = new InputStreamReader(streamInput, "UTF-8");

            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            inputStreamReader.close();
            mLocalVerJson = new JSONObject(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mListFileObject = new ArrayList<JSONObject>();
            CheckCollectFileList(mLocalVerJson, mRemoteVerJson, "", mListFileObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links. The separator suffix stops a sibling folder
     * whose name merely begins with the base name from matching, and the base folder itself is
     * rejected; canonicalization errors also return false.
     */
    private boolean isInsideFolder(String basePath, String filePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams a URL to a file in 4 KB chunks, creating parent folders. On any error it closes both
     * streams and rethrows, so a partly written file may remain and the caller's download loop
     * stops.
     */
    public void downLoad(String loadURL, String pathname) throws IOException {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(loadURL);
            in = url.openStream();
            File destFile = new File(pathname);
            File destDir = new File(destFile.getParent());
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            fos = new FileOutputStream(destFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 4);
            byte[] buffer = new byte[1024 * 4];
            int len;
            // read returns -1 at end of stream, which the > 0 test also treats as the end.
            while ((len = in.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            in.close();
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null)
                in.close();
            if (fos != null)
                fos.close();
            throw e;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the SDK's exit flow instead of finishing the activity.
        DoExitGame();
    }

    public void DoExitGame() {
        SDKEntry.getSdkInstance().exitGame(this, new ExitCallback() {
            @Override
            public void onExit(boolean exit) {
                // When the SDK reports true, the engine is stopped and the process ends; false
                // leaves the game running.
                if (exit) {
                    if (nativeAndroid != null) {
                        nativeAndroid.exitGame();
                    }
                    //直接退出游戏
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Reads game_id from the application's manifest meta-data. Without a meta-data bundle gameId
     * stays empty; with a bundle that lacks the key, Bundle.getString returns null and gameId
     * becomes null.
     */
    public void ReadConfig() {

        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (appInfo != null) {
               bundle = appInfo.metaData;
            }
            if (bundle != null) {
                gameId = bundle.getString("game_id");
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
