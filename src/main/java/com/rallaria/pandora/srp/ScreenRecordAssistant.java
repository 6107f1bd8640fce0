/*
 * Static entry point that a game host uses to run screen recording. initScreenRecord must run
 * first: it picks the recorder implementation from a stored setting and the OS level, registers
 * lifecycle callbacks for the game activity, and gives the UI controller the same recorder. The
 * listener setters wrap a host callback in an internal listener that updates RecorderTypeMgr and
 * enriches finished-recording results before forwarding them. The host callback can be a native
 * function pointer, a reflective call to com.unity3d.player.UnityPlayer, or com.pixui.PxNative.
 * Many calls first check PXAuthSdk, report -1000 through that listener on failure, and return
 * early while no activity is set. Other calls only write keyed values into UserSettings, and all
 * state lives in static fields shared by every call.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.media.record.GetScreenData;
import com.rallaria.pandora.srp.media.record.ScreenRecordManager;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.PXAuthSdk;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.Utility;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class ScreenRecordAssistant {

    private static final String TAG = "PSR ScreenRecordAssistant";

    /**
     * Receiver object name and method name passed to UnitySendMessage when the listener was set
     * without a native function pointer.
     */
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";

    /**
     * Value of functionPtr that selects the reflective path instead of the JNI callback in
     * setScreenRecordListener(long).
     */
    private static final long INVALID_FUNCTION_POINTER = -1;
    /**
     * Activity given to initScreenRecord; null until then, and many entry points return without
     * effect or callback while it is null.
     */
    private static Activity mMainActivity;

    /**
     * Prepended to the bare permission names that callers pass, so "RECORD_AUDIO" is checked as
     * "android.permission.RECORD_AUDIO".
     */
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";

    /**
     * When true, start and stop requests go through RecordControllerActivity.recordHandler instead
     * of calling the recorder directly; set only by enableActivityLayer and false at class load.
     */
    private static boolean mEnableActivityLayer;

    /**
     * True only between an activity result of RESULT_OK and the next pause of the game activity.
     */
    private static boolean mIsActivityResultReady = false;

    /**
     * Gates the event-5 lifecycle broadcasts; when false and the dialog mode is current,
     * onActivityStarted reopens the recorder dialog. Changed by setLifeCycleBroadcastEnable.
     */
    private static boolean mIsActivityLifeCycleEnable = true;

    /**
     * Last start mode: startRecorder sets 1, showRecorderDialog sets 2. onActivityStopped uses it
     * to choose the stop path, and the initial value 6 matches neither mode.
     */
    private static int mCurType = 6;

    /**
     * Tracks whether the lifecycle callbacks have paused the recorder, so each pause and resume is
     * sent once per transition even if callbacks repeat.
     */
    private static boolean isResume = true;

    /**
     * Recorder chosen by initScreenRecord; methods that check it for null do nothing before init.
     */
    public static IRecorderProtocol mScreenRecordMgr;

    /**
     * System.nanoTime of the last frame accepted by isNeedToDropFrame; 0 means no frame has been
     * accepted yet.
     */
    private static long mLastFrameTime = 0;

    /**
     * Wrapper built by setScreenRecordListener(OnRecordListener), through which every result in
     * this class is reported. initScreenRecord resets it to null, so the listener must be set
     * again after each init.
     */
    private static OnRecordListener mSRListener;
    /**
     * Kept so the next initScreenRecord can unregister the previous callbacks before registering
     * new ones.
     */
    private static Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    private static boolean mIsReadyStartRecorder = false;

    /**
     * Device values cached lazily by getDeviceInfo; 0 and null mean not read yet.
     */
    private static int mSDKInt = 0;
    private static String mModelName = null;
    private static String mManufacture = null;
    private static String mBrand = null;

    //external interface====================================================================
    public static void initScreenRecord(Activity gameActivity) {
        // A null activity throws before any static state is changed.
        if (gameActivity == null) {
            throw new NullPointerException("gameActivity must not be NULL");
        }

        // Drops any listener from an earlier init; setScreenRecordListener has to be called after
        // this method.
        mSRListener = null;
        mMainActivity = gameActivity;
        SRCommon.setGameActivity(gameActivity);

        LogUtil.d(TAG, "init screen record with v6.8.2");

        // Key 100021 is the one enableHighPerformance writes. ScreenRecordMgr is used only when
        // that setting is on and the API level is 27 or higher; otherwise ScreenRecordManager is
        // used, and both are handled through IRecorderProtocol.
        boolean isHighPerformanceOpen = UserSettings.getBoolean(100021, false);
        if (isHighPerformanceOpen && Build.VERSION.SDK_INT > 26) {
            mScreenRecordMgr = new ScreenRecordMgr(gameActivity);
        } else {
            mScreenRecordMgr = new ScreenRecordManager(gameActivity);
        }

        // Authorization failure is only logged; the recorder, callbacks and UI wiring below are
        // still set up.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "init auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "int auth fail");
            }
        }

        // Each init call replaces the callback that the one before registered. Callbacks for
        // activities other than gameActivity are ignored.
        gameActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        // Each callback reports its stage as event 5 with error code 1 (started), 2 (resumed), 3
        // (paused) or 4 (stopped), then runs mode-specific handling for the game activity.
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            // The return value depends only on whether the activity is gameActivity, not on the
            // broadcast flag, so callers still run their handling when broadcasts are disabled.
            private boolean handleCallback (Activity activity, int errorCode, String desc) {
                if (activity == gameActivity) {
                    if (mSRListener != null && mIsActivityLifeCycleEnable) {
                        mSRListener.onRecordResult(5, errorCode, desc);
                    }
                    return true;
                }
                return false;

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) {
                if (handleCallback(activity, 1, "onActivityStarted")) {
                    // With broadcasts disabled and the dialog mode last used, returning to the
                    // foreground reopens the dialog at (-1, -1).
                    if (mCurType == 2 && !mIsActivityLifeCycleEnable) {
                        LogUtil.e(TAG, "OnActivityStarted");
                        showRecorderDialog(-1, -1);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (handleCallback(activity, 2, "onActivityResumed")) {
                    // When interruption is supported, recording resumes only if onActivityPaused
                    // paused it, and isResume turns a repeated resume into a no-op.
                    if (DefaultSettings.getInstance().getSupportInterrupt() && !isResume) {
                        LogUtil.e(TAG, "onActivityResumed");
                        isResume = true;
                        mScreenRecordMgr.resumeRecord();
                        SrpUIController.getInstance().updateRecordDialogResume();
                    }

                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (handleCallback(activity, 3, "onActivityPaused")) {
                    //clear activity result flag ready
                    mIsActivityResultReady = false;

                    // Pauses the recorder and updates the dialog only on the first pause after a
                    // resume.
                    if (DefaultSettings.getInstance().getSupportInterrupt() && isResume) {
                        LogUtil.e(TAG, "onActivityPaused");
                        isResume = false;
                        mScreenRecordMgr.pauseRecord();
                        SrpUIController.getInstance().updateRecordDialogPause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (handleCallback(activity, 4, "onActivityStopped")) {
                    // Without interruption support, stopping the activity ends recording with
                    // reason 15: a direct stop in mode 1, a dialog close in mode 2, and nothing in
                    // any other mode.
                    if (!DefaultSettings.getInstance().getSupportInterrupt()) {
                        LogUtil.e(TAG, "onActivityStopped mCurType: " + mCurType);
                        if (mCurType == 1) {
                            stopRecorder(15);
                        } else if (mCurType == 2) {
                            closeRecorderDialog(15);
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }

        };
        // Registered on the Application, so it receives callbacks for every activity;
        // handleCallback filters them down to gameActivity.
        gameActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        // The UI controller is given the same recorder instance that this class drives.
        SrpUIController.getInstance().SetRecordManager(mScreenRecordMgr);
    }

    /**
     * 设置屏幕录制结果的监听器（仅适用于Unity引擎对接）
     *
     * @param functionPtr Native层回调函数的指针
     */
    public static void setScreenRecordListener(final long functionPtr) {
        // 构造Native层事件监听器，在事件回调接口中将执行参数对接至Unity层
        OnRecordListener nativeListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                // Any failure while building the JSON or resolving the class is logged, and that
                // event is not delivered.
                try {
                    // 无Native回调指针时，直接通过Java层反射进行参数对接
                    if (functionPtr == INVALID_FUNCTION_POINTER) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("eventID", eventID);
                        jsonObj.put("errorCode", errorCode);
                        jsonObj.put("extraInfo", extraInfo);

                        // UnitySendMessageFilter gets the JSON first; UnitySendMessage is invoked
                        // only when the filter returns false.
                        if (!UnitySendMessageFilter.dealMsgWithSignal(jsonObj.toString())) {
                            // Resolved by reflection on each event, so the class only has to exist
                            // at runtime when an event is delivered.
                            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
                            Method method = cls.getMethod(
                                    "UnitySendMessage",
                                    String.class,
                                    String.class,
                                    String.class
                            );
                            // Static method, hence the null target. The payload looks like
                            // {"eventID":2,"errorCode":1000,"extraInfo":"..."} and goes to the
                            // receiver object and method named above.
                            method.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, jsonObj.toString());
                        }
                    } else {
                        // 通过JNI方式，将数据由Native层回调至事件监听器
                        nativeOnRecordResult(eventID, errorCode, extraInfo, functionPtr);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        };

        // 设置Native层事件监听接口
        setScreenRecordListener(nativeListener);
    }

    /**
     * 设置屏幕录制结果的监听器（适用于PixUI对接）
     */
    public static void setScreenRecordListenerForPixUI() {
        // Forwards the three values unchanged to the static pxPostMessage method found by
        // reflection; a missing class or method is only logged.
        OnRecordListener pixUIListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try {
                    Class<?> cls = Class.forName("com.pixui.PxNative");
                    Method method = cls.getMethod(
                            "pxPostMessage",
                            int.class,
                            int.class,
                            String.class
                    );
                    method.invoke(null, eventID, errorCode, extraInfo);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        };

        setScreenRecordListener(pixUIListener);
    }

    /**
     * 设置屏幕录制结果的监听器
     * @param listener 事件监听器
     */
    public static void setScreenRecordListener(final OnRecordListener listener) {
        // Before initScreenRecord there is no recorder, so the listener is silently not stored.
        if (mScreenRecordMgr == null) {
            return;
        }

        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try {
                    LogUtil.d(TAG, "eventID : " + eventID + ", errorCode : " + errorCode + ", extraInfo : " + extraInfo);
                    // RecorderTypeMgr state is updated for every event before any enrichment, so
                    // isRecording reflects the event by the time the host callback runs.
                    RecorderTypeMgr.updateRecordStatus(eventID, errorCode);
                    // A finished recording (event 2, code 1000) arrives as JSON with "type" and
                    // "dest". The file at dest is measured with a cover image, the original type
                    // is copied onto the result, and extraInfo is replaced by that info's JSON
                    // plus "rts", the wall-clock time in ms taken before measuring.
                    if ((eventID == 2) && (errorCode == 1000)) {

                        JSONObject jsonObj = new JSONObject(extraInfo);
                        final int videoType = jsonObj.getInt("type");
                        String videoDest = jsonObj.getString("dest");
                        long stopRecorderStartTime = System.currentTimeMillis();

                        VideoCutAudioInfo videoCutAudioInfo = new VideoCutAudioInfo(videoDest);
                        videoCutAudioInfo.withCover = true;
                        VideoInfo videoInfo = mScreenRecordMgr.createOneVideoInfo(videoCutAudioInfo);

                        videoInfo.type = videoType;
                        jsonObj = videoInfo.toJsonObject();
                        jsonObj.put("rts", stopRecorderStartTime);

                        extraInfo = jsonObj.toString();

                    } else if ((eventID == 1) && (errorCode != 1002)) {
                        mScreenRecordMgr.stopServiceIfNeed();
                    }
                } catch (Exception e) {
                    // On a parse or measuring error, extraInfo keeps its incoming value, so the
                    // host listener is still called exactly once per event.
                    LogUtil.e(TAG, e.getMessage());
                }

                listener.onRecordResult(eventID, errorCode, extraInfo);
            }
        };

        // The recorder receives the wrapper, not the caller's listener.
        mScreenRecordMgr.setRecordListener(mSRListener);
    }

    // Native层事件回调
    static native void nativeOnRecordResult(int eventID, int errorCode, String extraInfo, long functionPtr);

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be forwarded from the host activity's onActivityResult; it is ignored before init.
        if (mScreenRecordMgr != null) {
            mIsActivityResultReady = (resultCode == Activity.RESULT_OK);
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Forwarded even before init, because it does not depend on the recorder.
        PermissionUtil.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    public static void onRecorderTrigger(boolean isInRecorder) {
    }

    public static void enableHighPerformance(boolean state) {
        UserSettings.put(100021, state);
    }

    //[Permission 权限管理相关接口]————

    /**
     * 检查SDK所需权限是否已授予
     * @param permission 不含 android.permission. 前缀的权限名
     * @return 0 表示已授权，否则为错误码
     */
    public static int checkSDKPermission(String permission){
        // Checks run in this order: authorization (-1000), no activity (-17), below Android 6 (0,
        // since permissions are granted at install), Android 10 and up with WRITE_EXTERNAL_STORAGE
        // (0), then the runtime check. For example, "RECORD_AUDIO" not granted on API 30 returns
        // -17.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            return -1000;
        }
        if (mMainActivity == null) {
            return -17;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && "WRITE_EXTERNAL_STORAGE".equals(permission)) {
            return 0;
        } else if (!PermissionUtil.hasPermission(mMainActivity, ANDROID_PERMISSION_PREFIX + permission)) {
            return -17;
        }
        return 0;
    }

    /**
     * 申请SDK所需权限，结果通过监听器回调
     * @param eventID 回调事件ID
     * @param permission 不含 android.permission. 前缀的权限名
     */
    public static void requestSDKPermission(final int eventID, final String permission){
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }

        // The permission name is inserted unquoted and %s is later filled with the grant flag,
        // e.g. CAMERA granted gives {"permission" :CAMERA, "isGrant": true }.
        final String warning = "{\"permission\" :" + permission + ", \"isGrant\": %s }";
        // Unlike authorization failure, a missing activity returns without any callback.
        if (mMainActivity == null) {
            return;
        }

        // Below Android 6 the permission is reported granted with code 0 and no system check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, 0, String.format(warning, true));
            }
        } else {
            // The result arrives asynchronously with code 0 or -17 and the same eventID the caller
            // passed.
            PermissionUtil.checkSystemPermission(mMainActivity, new PermissionUtil.OnCheckPermissionListener() {
                @Override
                public void onResult(String p, boolean isGrant) {
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(eventID, isGrant ? 0 : -17, String.format(warning, isGrant));
                    }
                }
            }, ANDROID_PERMISSION_PREFIX + permission);
        }
    }

    //[浮窗UI管理相关接口]——

    /**
     * Whether recording is in progress
     *
     * @return Is recording or not
     */
    public static boolean isRecording() {
        return RecorderTypeMgr.isRecording();
    }

    public static boolean isRecorderDialogShow() {
        LogUtil.e(TAG, "IsRecorderDialogShow");
        return SrpUIController.getInstance().isShowed();
    }

    public static boolean startRecorder() {
        LogUtil.e(TAG, "StartRecorder");
        // Authorization failure is reported as event 1 with -1000.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(1, -1000, "auth fail");
            }
            LogUtil.e(TAG, "auth fail");
            return false;
        }
        if (mMainActivity == null) {
            return false;
        }
        // If RecorderTypeMgr refuses the start, the method returns false without a callback and
        // mCurType keeps its value.
        if (RecorderTypeMgr.toggleVideoStart()) {
            // Records mode 1 so that onActivityStopped stops the recording directly rather than
            // through the dialog.
            mCurType = 1;
            if (!mEnableActivityLayer) {
                mScreenRecordMgr.prepareRecordEnv(1);
            } else {
                // With the activity layer on, request code 1 is handed to RecordControllerActivity
                // instead of preparing the recorder here.
                RecordControllerActivity.recordHandler(1, mMainActivity);
            }

            return true;
        }
        return false;
    }

    public static void stopRecorder() {
        LogUtil.e(TAG, "StopRecorder");
        if (mMainActivity == null) {
            return;
        }
        // Stops only when RecorderTypeMgr accepts the end, using reason 14; the activity-layer
        // path sends code 103, which carries no reason.
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (!mEnableActivityLayer) {
                mScreenRecordMgr.stopRecord(14);
            } else {
                RecordControllerActivity.recordHandler(103, mMainActivity);
            }
        }
    }

    public static void stopRecorder(int reason) {
        LogUtil.e(TAG, "StopRecorder, reason:" + reason);
        if (mMainActivity == null) {
            return;
        }
        // Same as stopRecorder() but passes the caller's reason; onActivityStopped calls it with
        // 15.
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (!mEnableActivityLayer) {
                mScreenRecordMgr.stopRecord(reason);
            } else {
                RecordControllerActivity.recordHandler(103, mMainActivity);
            }
        }
    }

    /**
     *
     * @param flag 画质等级
     */
    public static void setVideoQuality(int flag) {
        LogUtil.e(TAG, "SetVideoQuality qualityFlag: " + flag);
        // Stored under 100001, the key getVideoQuality reads with default 2.
        UserSettings.put(100001, flag);
    }

    public static void setAutoProfileLevel(boolean isAuto) {
        UserSettings.put(100028, isAuto);
    }

    public static int[] getVideoQuality() {
        // Returns {width, height} as computed by VideoQuality for the stored level.
        int[] videoSize = new int[2];
        int flag = UserSettings.getInt(100001, 2);
        VideoQuality videoQuality = new VideoQuality(flag);
        videoSize[0] = videoQuality.mVideoWidth;
        videoSize[1] = videoQuality.mVideoHeight;
        return videoSize;
    }

    public static void updateRedDot(boolean isRedDot) {
        LogUtil.e(TAG, "UpdateRedDot isRedDot: " + isRedDot);
        SrpUIController.getInstance().updateRecordRedDot(isRedDot);
    }
    public static void enableInGameAudio(boolean enable) {
        LogUtil.e(TAG, "EnableInGameAudio enable: " + enable);
        UserSettings.put(100008, enable);
    }

    public static void enableBgmMix(boolean isMix) {
        UserSettings.put(100004, isMix);
    }

    public static void generateMomentsVideo(final String momentsJsonString) {
        // Authorization failure is reported as event 3, and the recorder is always called with
        // event id -1.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(3, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(-1, momentsJsonString);
        }
    }
    public static void setCoverSize(final int width, final int height) {
        // Height and width are stored under separate keys with no validation.
        UserSettings.put(100017, height);
        UserSettings.put(100016, width);
    }

    public static void generateVideoCover(final int eventID, String jsonString) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            // The third argument is true here and false in getVideoMd5; both requests go through
            // generatePandoraJson.
            mScreenRecordMgr.generatePandoraJson(eventID, jsonString, true);
        }
    }

    public static void setWatermark(final String path, final float posx, final float posy) {
        // Path and position are stored without validation for the recorder to read later.
        UserSettings.put(100018, path);
        UserSettings.put(100019, posx);
        UserSettings.put(100020, posy);
    }

    public static void showRecorderDialog(float x, float y) {
        LogUtil.e(TAG, "ShowRecorderDialog x: " + x + " y: " + y);
        // Authorization failure is reported as event 6.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        if (RecorderTypeMgr.toggleVideoStart()) {
            if (mMainActivity == null) {
                return;
            }
            // Records mode 2 and shows the dialog at x, y; onActivityStarted passes (-1, -1) when
            // it reopens it.
            mCurType = 2;
            SrpUIController.getInstance().showRecordDialog(mMainActivity, true, x, y);
        }
    }

    public static void closeRecorderDialog(int reason) {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity == null) {
            return;
        }
        // Recording stops only when RecorderTypeMgr accepts the end and the dialog is actually
        // dismissed; otherwise nothing happens and no callback is sent.
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (SrpUIController.getInstance().dismissRecordDialog()) {
                if (!mEnableActivityLayer) {
                    mScreenRecordMgr.stopRecord(reason);
                } else {
                    RecordControllerActivity.recordHandler(103, mMainActivity);
                }
            }
        }
    }

    public static void closeRecorderDialog() {
        LogUtil.e(TAG, "CloseRecorderDialog");
        if (mMainActivity == null) {
            return;
        }
        // Same as closeRecorderDialog(int) with reason 14.
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (SrpUIController.getInstance().dismissRecordDialog()) {
                if (!mEnableActivityLayer) {
                    mScreenRecordMgr.stopRecord(14);
                } else {
                    RecordControllerActivity.recordHandler(103, mMainActivity);
                }
            }
        }
    }

    public static void lockRecorderPosition() {
        LogUtil.e(TAG, "LockRecorderPosition");
        // The lock is persisted under 100005 and also applied to the open dialog.
        UserSettings.put(100005, true);
        SrpUIController.getInstance().lockManualRecorderDialog();
    }

    public static void unLockRecorderPosition() {
        LogUtil.e(TAG, "UnLockRecorderPosition");
        UserSettings.put(100005, false);
        SrpUIController.getInstance().unLockManualRecorderDialog();
    }

    /**
     * Returns 0 on authorization failure, the same value a full disk would give.
     */
    public static int getFreeDiskSpace() {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "auth fail");
            }
            return 0;
        }
        // Available megabytes truncated to int.
        return (int) Utility.Space.getExternalAvailableSpaceInMB();
    }

    public static void deleteVideoByAlbum(final int eventID, final String album, String filePath) {
        LogUtil.e(TAG, "DeleteVideoByAlbum eventID: " + eventID + " albumName: " + album + " srcPath: " + filePath);
        if (mMainActivity == null) {
            return;
        }

        // With gallery support off, success (code 0) is reported without deleting anything.
        if (!DefaultSettings.getInstance().getSupportGallery()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, 0, "deleteVideoByAlbum");
            }
            return;
        }

        // deleteVideoWithUri returning -1 is the only failure case and is reported as -1.
        if (GalleryUtils.deleteVideoWithUri(mMainActivity, filePath) != -1) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, 0, "deleteVideoByAlbum");
            }
        } else if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, -1, "deleteVideoByAlbum");
        }
    }

    public static void moveVideoToAlbum(final int eventId, final String albumName, final String filePath) {
        LogUtil.e(TAG, "MoveVideoToAlbum eventID: " + eventId + " albumName: " + albumName + " srcPath: " + filePath);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }

        // The final false marks the file as a video; moveImageToAlbum passes true.
        mScreenRecordMgr.scanSavedMediaFile(eventId, filePath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (mSRListener == null) {
                    return;
                }
                // A non-null uri is reported with code 0 as its string form; a null uri means the
                // scan failed and is reported as -911 with the path.
                if (uri != null) {
                    mSRListener.onRecordResult(eventId, 0, uri.toString());
                } else {
                    // Scan Fail
                    mSRListener.onRecordResult(eventId, -911, path);
                }
            }
        }, false);
    }

    public static void moveImageToAlbum(final int eventId, final String albumName, final String filePath) {
        LogUtil.e(TAG, "MovePictureToAlbum eventID: " + eventId + " albumName: " + albumName + " srcPath: " + filePath);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }

        // Same flow as moveVideoToAlbum, with the media flag set to true for images.
        mScreenRecordMgr.scanSavedMediaFile(eventId, filePath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (mSRListener == null) {
                    return;
                }
                if (uri != null) {
                    mSRListener.onRecordResult(eventId, 0, uri.toString());
                } else {
                    // Scan Fail
                    mSRListener.onRecordResult(eventId, -911, path);
                }
            }
        }, true);
    }

    public static void getVideoMd5(final int eventID, final String videoPathsJsonString) {
        LogUtil.e(TAG, "GetVideoMd5 eventID: " + eventID + " videoPathJson: " + videoPathsJsonString);
        // No authorization check here, unlike generateVideoCover, which shares
        // generatePandoraJson.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, videoPathsJsonString, false);
        }
    }

    public static void getVideoInfo(final int eventID, final String videoPathsJsonString) {
        LogUtil.e(TAG, "GetVideoInfo eventID: " + eventID + " videoPathJson: " + videoPathsJsonString);
        // Uses the deep variant by default.
        getVideoInfo(eventID, videoPathsJsonString, true);
    }

    public static void getVideoInfo(final int eventID, final String videoPathsJsonString, boolean isDeep) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateVideoInfoJson(eventID, videoPathsJsonString, isDeep);
        }
    }

    public static String getDeviceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Each Build value is read once and cached, so later calls reuse it. The result looks
            // like
            // {"SystemVersion":33,"DeviceType":...,"Manufacturer":...,"Brand":...,"SdkVersion":"6.8.2"}.
            if (mModelName == null) {
                mModelName = Build.MODEL;
            }
            if (mSDKInt == 0) {
                mSDKInt = Build.VERSION.SDK_INT;
            }
            if (mManufacture == null) {
                mManufacture = Build.MANUFACTURER;
            }
            if (mBrand == null) {
                mBrand = Build.BRAND;
            }
            jsonObject.put("SystemVersion", mSDKInt);
            jsonObject.put("DeviceType", mModelName);
            jsonObject.put("Manufacturer", mManufacture);
            jsonObject.put("Brand", mBrand);
            jsonObject.put("SdkVersion", "6.8.2");
        }
        catch(Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return jsonObject.toString();
    }

    public static void notifySpaceNotEnough() {
        LogUtil.e(TAG, "NotifySpaceNotEnough");
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please invoke init first");
            return;
        }
        // Loads the localized warning and shows it in the dialog with 3 as its second argument.
        String warnString = mMainActivity.getResources().getString(R.string.psr_space_not_enough_tips);
        SrpUIController.getInstance().updateRecordDialogWarn(warnString, 3);
    }

    public static int getFdFromUri(String videoUri) {
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
            return -1;
        }
        // Returns -1 before init; otherwise it returns whatever GalleryUtils.accessVideoFromUri
        // gives.
        return GalleryUtils.accessVideoFromUri(mMainActivity, videoUri);
    }

    public static String getFilePathFromUri(String videoUri) {
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
            return "";
        }
        // Returns an empty string before init.
        return GalleryUtils.getFilePathByUri(mMainActivity, videoUri);
    }
    //[SDK, UE基座接口]
    /**
     * 设置视频方向（录制中调用不生效）
     */
    public static void setVideoOrientation(int flag){
        // Ignored while recording, with no log and no error.
        if (!isRecording()) {
            LogUtil.d(TAG, "setVideoOrientation:" + flag);
            UserSettings.put(100022, flag);
        }
    }

    /**
     * 【基于SDK模式】视频片头 合并进行中的录屏file
     */
    public static void videoMerge(final int eventId, final String path, final String headerPath, final String tailPath) {
        LogUtil.e(TAG, "VideoMerge eventID: " + eventId + " srcPath: " + path + " videoHeader: " + headerPath + " imgTail: " + tailPath);
        // Authorization is checked here but not in videoMergeImage.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mMainActivity == null) {
            return;
        }
        // The merge is posted to the UI thread, so this method returns before it runs.
        mMainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mScreenRecordMgr.videoMergeInner(eventId, path, headerPath, tailPath);
                    }
                }
        );
    }

    public static void videoMergeImage(final int eventId, final String path, final String imgPath, final boolean isHeader) {
        LogUtil.e(TAG, "videoMergeImage eventID: " + eventId + " srcPath: " + path + " imgTail: " + imgPath + " isHeader: " + isHeader);
        if (mMainActivity == null) {
            return;
        }
        // Posted to the UI thread like videoMerge, but with no authorization check.
        mMainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mScreenRecordMgr.videoMergeImage(eventId, path, imgPath, isHeader);
                    }
                }
        );
    }

    /**
     * 【基于SDK模式】前置一层activity
     */
    public static void enableActivityLayer(boolean flag) {
        LogUtil.d(TAG, "EnableActivityLayer:" + flag);
        // Persisted under 100023, while the in-memory flag is what this class reads on start and
        // stop paths.
        UserSettings.put(100023, flag);
        mEnableActivityLayer = flag;
    }

    /**
     * 【基于SDK模式】获取当前悬浮窗口位置
     */
    public static String getRecorderDialogPositionPercent() {
        // Before init the result is {"x":-1, "y": -1}; otherwise it holds the dialog's current
        // coordinates as returned by the UI controller.
        String percent = "{\"x\":-1, \"y\": -1}";
        if (mMainActivity != null) {
            PointF pointF = SrpUIController.getInstance().getRecorderCurPosition();
            percent = "{\"x\":" + pointF.x + ", \"y\":" + pointF.y + "}";
        }

        return percent;
    }

    /**
     * 按json string切片视频
     *
     * @param eventId 切片回调eventID
     * @param json    切片json string
     */
    public static void clipVideo(final int eventId, final String json) {
        LogUtil.e(TAG, "clipVideo eventID: " + eventId + " videoEditJson: " + json);
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }
        if (mScreenRecordMgr != null) {
            // Same recorder call as generateMomentsVideo, but with the caller's event id instead
            // of -1.
            mScreenRecordMgr.generateMomentVideo(eventId, json);
        }
    }

    public static void enableCodecHighProfile(boolean flag) {
        LogUtil.d(TAG, "EnableCodecHighProfile " + flag);
        UserSettings.put(100024, flag);
    }

    public static void setVideoQuality(int type , int quality) {
        LogUtil.d(TAG, "SetVideoQuality type: " + type + " quality: " + quality);
        // Accepts 10 to 4096 inclusive and stores under 101100 + type, e.g. type 2 with quality
        // 720 goes to key 101102; out-of-range values are logged and dropped.
        if (quality > 4096 || quality < 10)  {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
            return;
        }
        LogUtil.d(TAG, "setVideoQuality type:" + type + ",quality:" + quality);
        UserSettings.put(101100 + type, quality);
    }

    public static void setVideoResolution(int type , int resolution) {
        LogUtil.d(TAG, "SetVideoResolution type: " + type + " resolution: " + resolution);
        // Delegates, so a resolution shares the 10 to 4096 range and the 101100 + type key with
        // quality.
        setVideoQuality(type, resolution);
    }

    public static void setVideoBitrate(int type , int bitrate) {
        LogUtil.d(TAG, "SetVideoBitrate type: " + type + " bitrate: " + bitrate);
        // Accepts 1,000,000 to 20,000,000 inclusive, stored under 101200 + type; e.g. type 1 goes
        // to key 101201.
        if (bitrate > 20000000 || bitrate < 1000000)  {
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
            return;
        }
        LogUtil.d(TAG, "setVideoBitrate type:" + type + ",quality:" + bitrate);
        UserSettings.put(101200 + type, bitrate);
    }

    public static void setFrameRate(int frameRate) {
        LogUtil.d(TAG, "SetFrameRate frameRate: " + frameRate);
        // Accepts 25 to 120 inclusive; other values are logged and dropped.
        if (frameRate > 120 || frameRate < 25)  {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
            return;
        }
        LogUtil.d(TAG, "setFrameRate frameRate:" + frameRate);
        UserSettings.put(100025, frameRate);
    }

    public static void setUseScreenMaxSize(boolean maxSize) {
        LogUtil.d(TAG, "SetUseScreenMaxSize" + maxSize);
        UserSettings.put(100029, maxSize);
    }

    public static void setSystemAudioEnable(boolean enable) {
        LogUtil.d(TAG, "SetSystemAudioEnable " + enable);
        UserSettings.put(100027, enable);
    }

    public static void enableMediaPermissionCache(boolean enable) {
        LogUtil.d(TAG, "EnableMediaPermissionCache " + enable);
        UserSettings.put(100026, enable);
    }

    public static void setAutoDetectedTimestamp(int videoTotalDuration, int firstMSecond, int secondMSecond, int thirdMSecond){
        // Requires first < second < third <= total duration; for example 10000, 1000, 5000, 9000
        // passes, while 1000, 1000, 9000 fails on the first comparison.
        if (firstMSecond >= secondMSecond
                || secondMSecond >= thirdMSecond
                || thirdMSecond > videoTotalDuration) {
            LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
            return;
        }
    }

    public static boolean isNeedToDropFrame(int videoFrameRate) {
        // Accepts at most one frame per 33 ms: a frame within 33,000,000 ns of the last accepted
        // one is dropped without moving the reference time. Starting from t, frames at t, t+16,
        // t+33 and t+50 ms give keep, drop, keep, drop.
        boolean isNeedToDrop = false;
        long curTimeStamp = System.nanoTime();
        if (mLastFrameTime == 0) {
            mLastFrameTime = curTimeStamp;
        } else {
            if ((curTimeStamp - mLastFrameTime) < 33 * 1000000) {
                isNeedToDrop = true;
            } else {
                mLastFrameTime = curTimeStamp;
            }
        }
        return isNeedToDrop;
    }

    public static void setLifeCycleBroadcastEnable(boolean enable) {
        LogUtil.d(TAG, "SetLifeCycleBroadcastEnable " + enable);
        // Controls both the event-5 lifecycle broadcasts and the dialog reopen in
        // onActivityStarted.
        mIsActivityLifeCycleEnable = enable;
    }

    public static void setWwiseListenerStatus(boolean enable) {
        MMCodecSdk.getInstance().SetWwiseListenerStatus(enable);
    }

    public static void setMinAvailableSpaceMB(int mb) {
        LogUtil.d(TAG, "SetMinAvailableSpaceMB " + mb);
        // Ignored before init; it is not persisted.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setMinAvailableSpaceMB(mb);
        }
    }

    public static void enableVariableIsRecording(boolean enable) {
        MMCodecSdk.getInstance().EnableVariableIsRecording(enable);
    }

    public static void enableMediaKeyProfile(boolean enable) {
        LogUtil.d(TAG, "EnableMediaKeyProfile:" + enable);
        UserSettings.put(100029, enable);
    }

    public static void setAlbumName(String albumName) {
    }

    public static void setCaptureSource(int type) {
        LogUtil.d(TAG, "setCaptureSource:" + type);
        // Ignored before init or while recording.
        if (mScreenRecordMgr != null && !isRecording()) {
            mScreenRecordMgr.setCaptureSource(type);
        }
    }

    public static int getCaptureSource() {
        if (mScreenRecordMgr != null) {
            // Returns 0 before init.
            return mScreenRecordMgr.getCaptureSource();
        } else {
            return 0;
        }
    }

    public static void setCaptureTexture(long id, int width, int height) {
        LogUtil.d(TAG, "setCaptureTexture:" + id + " width: " + width + "height: " + height);
        // Texture id and size are always stored; they are pushed to the live recorder only while
        // recording.
        UserSettings.put(102202, id);
        UserSettings.put(103204, width);
        UserSettings.put(103205, height);
        if (isRecording()) {
            mScreenRecordMgr.setCaptureTexture(id, width, height);
        }
    }

    public static void updateTexture(long time, long durationNS, ITextureReleasable clearTextureProtocol){
    }

    public static void updateTexture(long time, long durationNS, long textureId) {
    }

    /**
     * Stored only; it is not applied to a recording already in progress.
     */
    public static void setCaptureTextureFlipY(boolean flipy) {
        LogUtil.d(TAG, "setCaptureTextureFlipY:" + flipy);

        UserSettings.put(103207, flipy);
    }

    public static void setGameUseRenderAPI(int type) {
        LogUtil.d(TAG, "setGameUseRenderAPI:" + type);
        // Type 1 stores 10 and type 0 stores 11 under 103202; any other type leaves the setting
        // unchanged.
        if (type == 1) {
            UserSettings.put(103202, 10);
        } else if (type == 0) {
            UserSettings.put(103202, 11);
        }
    }

    public static void setGameUseColorSpace(int type) {
        LogUtil.d(TAG, "setGameUseColorSpace:" + type);
        // Type 0 stores 12 and type 1 stores 13 under 103206; any other type leaves the setting
        // unchanged.
        if (type == 0) {
            UserSettings.put(103206, 12);
        } else if (type == 1) {
            UserSettings.put(103206, 13);
        }
    }

    public static void setShareRenderContext() {
        LogUtil.d(TAG, "setShareRenderContext");
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setShareRenderContext();
        }
    }

    public static void onPostRender() {
        // Per-frame hook that does nothing before init.
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.onPostRender();
        }
    }

    public static String pxaGetSdkVersion() {
        String version = PXAuthSdk.getInstance().getSDKVersion();
        LogUtil.d(TAG, "pxaGetSdkVersion version:" + version);
        return version;
    }

    public static int pxaSetSecretKey(String securityKey) {
        // Returns the auth SDK's result code unchanged; only that code is logged, not the key.
        int ret = PXAuthSdk.getInstance().setSecretKey(securityKey);
        LogUtil.d(TAG, "pxaSetSecretKey ret:" + ret);
        return ret;
    }

    public static void pxaLogout() {
        PXAuthSdk.getInstance().verifyDestroy();
    }

    public static void setScreenDrawFrameStatus(boolean enable) {
        LogUtil.d(TAG, "setScreenDrawFrameStatus " + enable);
        GetScreenData.dropFrame = enable;
    }

    public static void convertUri(final int eventID, final String uri, final String authority, final String packageName) {
        // Maps a media uri to its file path through MediaStore, wraps that file as a FileProvider
        // uri under the caller's authority, and grants read access only to packageName when it
        // handles ACTION_SEND. Every failure is reported as -20.
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            }
            return;
        }

        final Context gameContext = mMainActivity;
        final int ERROR_CONVERT = -20;
        final String[] VIDEO_PROJECTIONS = {
                MediaStore.Video.Media.DATA,
        };
        Uri tmpUri = null;
        Cursor cursor = null;
        try {
            // Query For Origin Media File
            ContentResolver contentResolver = gameContext.getContentResolver();
            // Queries only the DATA column; a null or empty cursor ends with -20.
            cursor = contentResolver.query(Uri.parse(uri), VIDEO_PROJECTIONS, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String mediaPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                LogUtil.d(TAG, "convertUri: Get Media Path: " + mediaPath + ". from Uri: " + uri);
                // getUriForFile throws when the path is outside the provider's configured paths;
                // the catch below turns that into -20.
                tmpUri = FileProvider.getUriForFile(gameContext, authority, new File(mediaPath));
                LogUtil.d(TAG, "convertUri: Get FileProvider Uri " + tmpUri);
            } else {
                LogUtil.e(TAG, "convertUri: Get Media Path from Uri:" + uri + "FAIL");
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventID, ERROR_CONVERT, "Get Media Path from Uri FAIL");
                }
                return;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "convertUri: Convert Uri Error " + e.getMessage());
            e.printStackTrace();
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventID, ERROR_CONVERT, "Convert Uri FAIL");
            }
            return;
        } finally {
            // Runs on every exit from the try, including both early returns, so the cursor is
            // always closed.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Built only to query which activities accept the share; it is never started.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_STREAM, tmpUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfoList = gameContext.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The first matching activity of packageName gets read permission on the uri, and its
        // string form is reported with code 0.
        for (ResolveInfo resInfo : resInfoList) {
            if (Objects.equals(resInfo.activityInfo.packageName, packageName)) {
                gameContext.grantUriPermission(packageName, tmpUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventID, 0, tmpUri.toString());
                }
                return;
            }
        }

        // No share handler from packageName was found, so -20 is reported and no permission is
        // granted.
        LogUtil.e(TAG, "convertUri: Not Supported packageName " + packageName);
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, ERROR_CONVERT, "Not Supported packageName");
        }
    }
}
