/*
 * Tests MainActivity under Robolectric: the calls its static block and onCreate make to the plugin
 * loader, the lifecycle dispatcher and the sign-in SDK class. It also covers the chain that asks
 * for network state, Wi-Fi state and internet one at a time under request code 100, and the
 * rationale dialog shown on a denial. The static permission helpers the engine calls and the
 * forwarding of lifecycle and result callbacks are tested too. Checks read what those classes log
 * through ShadowLog and what the shadow activity records of permission requests. Results are fed
 * back the way the framework delivers them.
 */
package com.welvatix.supernba2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The chain asks for these three permissions in this order, each under request code 100.
     */
    private static final String NETWORK = Manifest.permission.ACCESS_NETWORK_STATE;
    private static final String WIFI = Manifest.permission.ACCESS_WIFI_STATE;
    private static final String INTERNET = Manifest.permission.INTERNET;
    /** The who under which the framework delivers permission results. */
    private static final String REQUEST_PERMISSIONS_WHO = "@android:requestPermissions:";

    /** What PluginUtils logged while MainActivity's static block ran; it runs once per sandbox. */
    private static List<String> pluginLogs;

    /**
     * Class.forName with initialization on runs MainActivity's static block, which runs only once
     * per class loader, so its plugin-loader logs are read here and kept for the test that checks
     * them.
     */
    @BeforeClass
    public static void loadActivityClass() throws ClassNotFoundException {
        Class.forName(MainActivity.class.getName(), true, MainActivityTest.class.getClassLoader());
        pluginLogs = messages("PluginUtils");
    }

    /**
     * Returns the message of each log entry under the given tag, in the order the entries were
     * logged.
     */
    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The lifecycle events the GCloud stand-in received, without the observer list. */
    private static List<String> gcloudEvents() {
        // Keeps the part before " -> ", so "onPause -> [a, b]" becomes "onPause".
        return messages("GCloudAppLifecycle").stream().map(msg -> msg.split(" -> ")[0]).collect(Collectors.toList());
    }

    private static PermissionsRequest lastRequest(Activity activity) {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /**
     * Passes only if the latest request asked for exactly this one permission under this code; a
     * step that requests nothing new leaves the earlier request as the latest.
     */
    private static void assertAsked(Activity activity, String permission, int requestCode) {
        assertEquals(Arrays.asList(permission), Arrays.asList(lastRequest(activity).requestedPermissions));
        assertEquals(requestCode, lastRequest(activity).requestCode);
    }

    /** Delivers a permission result the way the framework does, through dispatchActivityResult. */
    private static void deliver(Activity activity, int requestCode, String permission, int result) {
        // The extras carry one name and one result, packed the way the framework packs them.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The who prefix makes Activity.dispatchActivityResult route the result to
        // onRequestPermissionsResult rather than to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult(REQUEST_PERMISSIONS_WHO, requestCode, Activity.RESULT_OK, data);
    }

    private static AlertDialog denyWithRationale(MainActivity activity) {
        // A rationale flag together with a denial is the case that brings up the dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NETWORK, true);
        deliver(activity, 100, NETWORK, PackageManager.PERMISSION_DENIED);
        // Idled so that any dialog posted to the main thread exists before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startLoadsPluginsRegistersObserversInitializesSdkAndAsksFirstPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> libraries = Arrays.asList("PluginCrosCurl", "TDataMaster", "CrashSightPlugin", "GPM", "anogs",
                "gcloud", "tgpa", "INTLFoundation", "INTLCore", "INTLUnityAdapter");
        // Each of the ten libraries is missing on the JVM, so the loader logs one warning per
        // library, in the order the static block loads them.
        assertEquals(libraries.stream().map(lib -> "missing native library " + lib).collect(Collectors.toList()), pluginLogs);
        // Both observers are registered before onCreate is dispatched, which the third entry shows
        // by listing them.
        assertEquals(Arrays.asList(
                "addObserverByName com.gsdk.gcloud.GCloudAppLifecycleListener",
                "addObserverByName com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle",
                "onCreate MainActivity -> [com.gsdk.gcloud.GCloudAppLifecycleListener, "
                        + "com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle]"),
                messages("GCloudAppLifecycle").subList(0, 3));
        // current=true shows that setActivityCur ran before initialize, with the same activity.
        assertEquals(Arrays.asList("setActivityCur MainActivity", "initialize MainActivity current=true"), messages("INTLSDK"));
        // Making the player view in onCreate is what sets this static field.
        assertSame(activity, UnityPlayer.currentActivity);
        assertAsked(activity, NETWORK, 100);
    }

    @Test
    public void permissionChainAsksEachInTurnAndEndsOnEmptyResult() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A grant moves the chain on to the next permission.
        deliver(activity, 100, NETWORK, PackageManager.PERMISSION_GRANTED);
        assertAsked(activity, WIFI, 100);
        // denied, but no rationale is to be shown: straight on to the next
        deliver(activity, 100, WIFI, PackageManager.PERMISSION_DENIED);
        assertAsked(activity, INTERNET, 100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PermissionsRequest last = lastRequest(activity);
        // A result with no data gives empty name and result arrays; finding the same request
        // object afterwards shows that nothing further was asked.
        shadowOf(activity).internalCallDispatchActivityResult(REQUEST_PERMISSIONS_WHO, 100, Activity.RESULT_OK, null);
        assertSame(last, lastRequest(activity));
    }

    @Test
    public void rationaleDialogShowsTextAndOkAsksForNext() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = denyWithRationale(activity);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The message comes from the string resource named for the denied permission, and the
        // title from a shared title string.
        assertEquals(activity.getString(com.unity3d.player.R.string.android_permission_ACCESS_NETWORK_STATE),
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(com.unity3d.player.R.string.title), shadowOf(dialog).getTitle().toString());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // While the dialog is open, nothing new is requested.
        assertAsked(activity, NETWORK, 100);

        // Pressing OK moves the chain on once the main looper has run the click's work.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertAsked(activity, WIFI, 100);
    }

    @Test
    public void rationaleSettingsOpensAppDetailsAndResumeGoesOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The Settings button opens this app's details page in system settings without moving the
        // chain.
        denyWithRationale(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.welvatix.supernba2021", settings.getData().toString());
        assertAsked(activity, NETWORK, 100);

        // Coming back from settings through pause and resume asks for the next permission.
        controller.pause().resume();
        assertAsked(activity, WIFI, 100);
        PermissionsRequest last = lastRequest(activity);
        // A second pause and resume asks for nothing, so the step taken on return from settings
        // happens once per trip there.
        controller.pause().resume();
        assertSame(last, lastRequest(activity));
    }

    @Test
    public void engineHelpersCheckAndRequestOutsideTheChain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(MainActivity.checkPermission(INTERNET));
        shadowOf(activity.getApplication()).grantPermissions(INTERNET);
        // checkPermission turns true once INTERNET is granted on the application.
        assertTrue(MainActivity.checkPermission(INTERNET));

        // requestPermission uses request code 22, not the chain's 100.
        MainActivity.requestPermission(Manifest.permission.CAMERA);
        assertAsked(activity, Manifest.permission.CAMERA, 22);
        // A result under code 22 does not advance the chain: the latest request is still the
        // camera one.
        deliver(activity, 22, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertAsked(activity, Manifest.permission.CAMERA, 22);
        // the chain's own result still leads to the permission after NETWORK
        deliver(activity, 100, NETWORK, PackageManager.PERMISSION_GRANTED);
        assertAsked(activity, WIFI, 100);
    }

    @Test
    public void lifecycleCallsAreForwardedToGCloudAndIntl() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Clears the startup logs, so only the calls made below are compared.
        ShadowLog.clear();

        // A restart runs onRestart, onStart and onResume in that order, which the expected list
        // repeats.
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("com.welvatix.supernba2021.NEW"));
        Intent request = new Intent("com.welvatix.supernba2021.PICK");
        activity.startActivityForResult(request, 7);
        // This delivers RESULT_OK, which is -1, for request code 7, hence "onActivityResult 7 -1".
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        deliver(activity, 100, NETWORK, PackageManager.PERMISSION_GRANTED);
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume",
                "onNewIntent com.welvatix.supernba2021.NEW", "onActivityResult 7 -1",
                "onRequestPermissionsResult 100 [" + NETWORK + "]", "onPause", "onStop", "onDestroy"), gcloudEvents());
        // The sign-in SDK class gets only the intent and result callbacks, none of the lifecycle
        // steps.
        assertEquals(Arrays.asList("onNewIntent com.welvatix.supernba2021.NEW", "onActivityResult 7 -1",
                "onRequestPermissionsResult 100 [" + NETWORK + "]"), messages("INTLSDK"));
    }
}
