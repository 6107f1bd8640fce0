/*
 * Unity host activity that loads native plugin libraries when the class loads and forwards each
 * lifecycle callback to the GCloud lifecycle dispatcher, with some also sent to INTLSDK. At
 * creation it filters a fixed permission list down to the ones not yet granted and requests them
 * one at a time. Each result handled under code 100 advances a shared index and then either shows
 * an explanation dialog or requests the next entry. The dialog's settings button sets a flag that
 * onResume consumes to continue the sequence once the user comes back.
 */
package com.welvatix.supernba2021;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.gcore.gcloud.plugin.GCloudAppLifecycle;
import com.intlgame.api.INTLSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    private static final int PermissionRequestCode = 100;
    /**
     * Index into permissionNeeded of the next permission to request. It is advanced only in
     * onRequestPermissionsResult.
     */
    private int currentPermissionIndex = 0;
    /**
     * Set when the user leaves for the settings screen from the dialog, and cleared in onResume
     * after the sequence resumes.
     */
    private boolean isReturningFromSettings = false;
    boolean activity_paused = false;

    /**
     * Rebuilt by RequestPermission to hold only the permissions that are not yet granted.
     */
    private  List<String> permissionNeeded  = new ArrayList<>();

    /**
     * Tries the plugin utility's loadLibrary through reflection. If that class or method is
     * missing or the call throws, it falls back to System.loadLibrary with the same name.
     */
    public static void loadPluginByReflection(String libName) {
        try {
            Class<?> moduleClass = Class.forName("com.gcore.gcloud.plugin.PluginUtils");
            moduleClass.getDeclaredMethod("loadLibrary", String.class).invoke(moduleClass, libName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(libName);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    static {
        // This block runs once, when the class is first loaded, so these libraries are loaded
        // before any lifecycle method of this activity runs.
        loadPluginByReflection("PluginCrosCurl");
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("CrashSightPlugin");
        loadPluginByReflection("GPM");
        loadPluginByReflection("anogs");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("tgpa");
        loadPluginByReflection("INTLFoundation");
        loadPluginByReflection("INTLCore");
        loadPluginByReflection("INTLUnityAdapter");
    }

    private void RequestPermission(Activity activity, List<String> permissionList,  int requestCode)
    {
        if(activity == null || permissionList == null)
        {
            return;
        }
        permissionNeeded.clear();

        for(int i=0;i<permissionList.size();++i)
        {
            String permission_name = permissionList.get(i);
            // Null names and permissions that are already granted are skipped. When everything is
            // granted, the list stays empty and the request below does nothing.
            if(permission_name != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission_name) != PackageManager.PERMISSION_GRANTED)
            {
                permissionNeeded.add(permission_name);
            }
        }

        requestNextPermission();
    }

    private void requestNextPermission()
    {
        // Once the index reaches the list size, nothing is requested and the sequence ends.
        if(currentPermissionIndex < permissionNeeded.size()) {
            String permission = permissionNeeded.get(currentPermissionIndex);
            // Each request asks for a single permission under code 100, so its result is handled
            // by the sequence logic in onRequestPermissionsResult.
            MainActivity.this.requestPermissions(new String[]{permission}, PermissionRequestCode);
        }
    }

    public static boolean checkPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String permission)
    {
        // Code 22 is not matched by the switch in onRequestPermissionsResult, so results from
        // these requests do not advance the sequence.
        UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, 22);
    }

    private void showPermissionRationalDialog(String permission)
    {
        Log.i("Unity", "showPermissionRationalDialog: " + permission);
        UnityPlayer.currentActivity.runOnUiThread(()->{
            // The dialog text is a string resource whose name is the permission string. Callers
            // only reach here after checking that such a resource exists.
            String content = getStringResourceByName(permission);
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setMessage(content);
            builder.setTitle(com.unity3d.player.R.string.title);
            builder.setPositiveButton(com.unity3d.player.R.string.Setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        String pkgName = UnityPlayer.currentActivity.getPackageName();
                        Uri uri = Uri.fromParts("package", pkgName, null);
                        localIntent.setData(uri);
                        startActivity(localIntent);
                    }catch (Exception e) {
                        // If the app details screen cannot be started, the general settings screen
                        // is opened instead.
                        Intent localIntent = new Intent("android.settings.SETTINGS");
                        startActivity(localIntent);
                    }
    
                    // The flag makes onResume request the next permission when the user returns
                    // from settings.
                    isReturningFromSettings = true;
                }
            });
            builder.setNegativeButton(com.unity3d.player.R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing the explanation continues with the next permission in the list.
                    requestNextPermission();
                }
            });
            builder.create().show();
        });

    }

    private String getStringResourceByName(String aString) {
        // getIdentifier returns 0 when no string resource has that name. In that case the method
        // returns null, which suppresses the explanation dialog.
        int resId = getResources().getIdentifier(aString, "string", getPackageName());
        if (resId != 0) {
            return getString(resId);
        } else {
            return null;
        }
    }

    private void GCloudSDKRequestDynamicPermissions() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissionList.add(Manifest.permission.INTERNET);
        permissionList.add(Manifest.permission.WAKE_LOCK);
        RequestPermission(this, permissionList, PermissionRequestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observers are registered before the creation event is forwarded below, so they are
        // in place when it is dispatched.
        GCloudAppLifecycle.Instance.addObserverByName("com.gsdk.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        // Dynamic request permission
        GCloudSDKRequestDynamicPermissions();

        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);

        // The current activity is handed to INTLSDK before initialize is called on it.
        INTLSDK.setActivityCur(this);
        INTLSDK.initialize(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        activity_paused = false;
        super.onResume();
        GCloudAppLifecycle.Instance.onResume();
        // continue with the next permission after returning from the settings screen
        if(isReturningFromSettings){
            // The index was already advanced when the denied result arrived, so this asks for the
            // following permission.
            requestNextPermission();
            isReturningFromSettings = false;
        }
    }

    @Override
    public void onPause() {
        activity_paused = true;
        super.onPause();
        GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
        INTLSDK.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        INTLSDK.onActivityResult(requestCode,resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode,permissions,grantResults);
        INTLSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDKs receive every result first. Only code 100 drives the one-at-a-time sequence.
        for(String permission: permissions)
        {
            Log.i("Unity", "onRequestPermissionsResult: " + permission);
        }
        switch (requestCode){
            case PermissionRequestCode:
                // The index is advanced before any further request. For a list of [A, B], A's
                // result moves the index to 1 so B is asked next. B's result moves it to 2, and
                // the sequence stops.
                currentPermissionIndex++;
                if (grantResults.length > 0) {
                    // denied with a rationale available: explain, otherwise move on to the next permission
                    for(int i = 0; i < grantResults.length; i++) {
                        String prompt = getStringResourceByName(permissions[i]);
                        boolean isPermissionRationalDialog = UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permissions[i]);
                        // A dialog is shown only when the first grant result is a denial, a string
                        // resource exists for the permission, and the system reports that a
                        // rationale should be shown. Otherwise the next permission is requested.
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED  && prompt!=null && isPermissionRationalDialog) {
                            showPermissionRationalDialog(permissions[i]);
                        }else {
                            requestNextPermission();
                        }
                    }
                }
                break;
        }
    }
}
