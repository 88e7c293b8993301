/*
 * Android entry activity of the game. On creation it points the LeanCloud SDK at a server URL and
 * hands itself to LeanCloudSaveUtil and LemonjamRedeemCheck. It then tries Huawei sign-in; on
 * success it keeps the account id in userId and links the cloud save. The static field app holds
 * the last created instance, so static entry points such as setLocalPush work only after onCreate
 * has run. The native methods are the calls back into the game that the Java side makes.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import cn.leancloud.core.AVOSCloud;
import cn.leancloud.core.AppConfiguration;

import com.solrozo.chefgod.R;

import stub.huawei.HuaweiAccount;

public class AppActivity extends Activity {

    private static AppActivity app;
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        AppConfiguration.config(true, null);
        // The "leancloud.server" system property, when set, replaces the server URL from the
        // string resource, so a caller can point the SDK at another server before the activity is
        // created.
        AVOSCloud.initialize(getString(R.string.leancloud_app_id), getString(R.string.leancloud_app_key),
                System.getProperty("leancloud.server", getString(R.string.leancloud_server_url)));
        LeanCloudSaveUtil.GetInstance().init(this);
        LemonjamRedeemCheck.init(this, getString(R.string.app_name));

        String account = HuaweiAccount.signIn();
        // A failed sign-in gives null: userId stays null and nothing is linked at start-up.
        if (account != null) {
            // userId is set before LinkLeanCloudAndLoadGame is called, so it is already in place
            // during that call.
            userId = account;
            LeanCloudSaveUtil.GetInstance().LinkLeanCloudAndLoadGame();
        }
    }

    /**
     * Reads the LEMONJAM_CHANNEL value from the app's manifest meta-data. It gives "" when the key
     * is absent, through the getString default, and "" when the package lookup fails.
     */
    public String getLemonjamChannel() {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("LEMONJAM_CHANNEL", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Posts the toast to the UI thread, so this may be called from a background thread.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Called by the game: shows a local push with this id and message after delaySeconds. */
    public static void setLocalPush(int id, String message, int delaySeconds) {
        // Uses app, which stays null until an AppActivity has run onCreate.
        Intent intent = new Intent(app, LocalPush.class);
        intent.putExtra("push_id", id);
        intent.putExtra("push_message", message);
        // The push id serves as the request code and FLAG_UPDATE_CURRENT is set. Scheduling the
        // same id again therefore reuses one PendingIntent with the new message, and AlarmManager
        // replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The delay is multiplied by 1000L in long arithmetic, so large delays cannot overflow
        // int; for example, 60 fires 60 000 ms after now. RTC_WAKEUP wakes the device at that
        // wall-clock time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
    }

    // Calls into the game (C++ over JNI).
    public native void addProgress();
    public native void destroyProgress();
    public native void destroyLoginPopup(String phoneNumber);
    public native void getLastUploadTimeSuccess(String uploadTime);
    public native void onSaveResult(boolean success);
    public native void resetGame();
    public native void receiveSaveData(String data, boolean isAuto);
    public static native void nativeCheckRedeemCallback(int resultCode, int type, int count);
}
