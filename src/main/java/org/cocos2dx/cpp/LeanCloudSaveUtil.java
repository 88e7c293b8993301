/*
 * Keeps one cloud save record per player on LeanCloud in the "gameData" class and runs SMS phone
 * login for one channel. The shared singleton caches the matched record in gameData; init and
 * login fetch it, and later saves and loads work on that cached object. Per-day limits rest on
 * SharedPreferences counters and on "downloadTimes"/"lastDownloadTime" in the record, compared by
 * calendar day. A record written by a higher app versionCode blocks both saving and loading.
 * Results go back to AppActivity through its progress, popup, toast and save/load callbacks.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.cocos2dx.cpp.utils.Debug;

public class LeanCloudSaveUtil {

    /**
     * Must run before any other method, since every path dereferences appActivity; it also fetches
     * the player's record into gameData if someone is already logged in.
     */
    public void init(AppActivity activity){
        this.appActivity = activity;
        LinkLeanCloud();
    }

    public static final String TAG = "LeanCloudSaveUtil";
    public static LeanCloudSaveUtil instance;
    /**
     * Lazy singleton with no locking, so it relies on being first called from one thread.
     */
    public static LeanCloudSaveUtil GetInstance(){
        if (instance==null){
            instance = new LeanCloudSaveUtil();
        }
        return instance;
    }

    /**
     * Remembers the number for verifySMS and allows at most five code requests per calendar day,
     * tracked in "LastSendSMS" and "LastSendCount".
     */
    public void sendSMS(String number){
        AVSMSOption option = new AVSMSOption();
        // The SMS options are passed to send only, never stored.
        option.setTtl(10);
        option.setApplicationName("暴食大作战");
        option.setOperation("登录");
        phoneNumber = number;
        sPref = appActivity.getSharedPreferences("save", Context.MODE_PRIVATE);
        // An empty stored timestamp means no code was ever requested, so the send goes through and
        // the counter starts at 1.
        if(sPref.getString("LastSendSMS","").equals("")){
            send(number,option);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString("LastSendSMS",getCurrentDate());
            ed.putInt("LastSendCount", 1);
            ed.commit();
        }else{
            // The stored value includes a time, but the "yyyy-MM-dd" parser reads only the leading
            // date, so both sides become midnight and before() compares whole days.
            Date lastSendsms = getDateWithDateString(sPref.getString("LastSendSMS",""));
            Date currentdate = getDateWithDateString(getCurrentDate());
            if (lastSendsms.before(currentdate)) {
                //是 , 上次发送短信是之前的日期
                send(number, option);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("LastSendSMS", getCurrentDate());
                ed.putInt("LastSendCount", 1);
                ed.commit();
            } else {
                //不是, 上次发送短信是同一天
                int lastSendCount = sPref.getInt("LastSendCount", 0);
                // Example: a stored count of 4 on the same day passes, the code is sent and the
                // count becomes 5; the next request that day reaches the toast.
                if(lastSendCount<5){
                    send(number, option);
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString("LastSendSMS", getCurrentDate());
                    // The counter is saved right after the request is issued, so a request that
                    // later fails in onError still uses up one of the day's five.
                    ed.putInt("LastSendCount",sPref.getInt("LastSendCount",1)+1);
                    ed.commit();
                }else {
                    ShowToast("发送验证码失败，发送次数超限，如需帮助请联系客服QQ:123456789或者稍后再试");
                }
            }


        }
    }

    /**
     * Requests the code asynchronously; success is only logged and failures are shown to the user
     * with the SDK's message.
     */
    private void send(String phone,AVSMSOption option){
        AVSMS.requestSMSCodeInBackground(phone, option).subscribe(new Observer<AVNull>() {
            public void onSubscribe(Disposable disposable) {}
            public void onNext(AVNull avn) {
                Debug.Log("Result: Successfully sent verification code.");
            }
            public void onError(Throwable throwable) {
                Debug.Log("Result: Failed to send verification code. Reason: " + throwable.getMessage());
                ShowToast(throwable.getMessage());
            }
            public void onComplete() {}
        });
    }

    /**
     * Set by sendSMS and read by verifySMS, so verification needs an earlier sendSMS in the same
     * process.
     */
    public String phoneNumber = "";
    /**
     * On success closes the progress and login popup, then SetUserId stores the number and loads
     * the cloud save; on failure only the progress is closed.
     */
    public void verifySMS(String smsCode){

        Debug.Log("手机号:"+phoneNumber);
        AVSMS.verifySMSCodeInBackground(smsCode, phoneNumber).subscribe(new Observer<AVNull>() {
            public void onSubscribe(Disposable disposable) {}
            public void onNext(AVNull avn) {
                Debug.Log( "Result: Successfully verified the number.");
                appActivity.destroyProgress();
                appActivity.destroyLoginPopup(phoneNumber);
                SetUserId(phoneNumber);
            }
            public void onError(Throwable throwable) {
                Debug.Log( "Result: Failed to verify the number. Reason: " + throwable.getMessage());
                appActivity.destroyProgress();
                ShowToast(throwable.getMessage());
            }
            public void onComplete() {
                Debug.Log("Result: Complete.");

            }
        });
    }

    /**
     * Saves the id as the last logged-in phone number, which isPlayerLogin reads back, then
     * fetches and loads the player's record.
     */
    public void SetUserId(String id){
        sPref = appActivity.getSharedPreferences("save", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("LastLoginPhoneNumber",id);
        ed.commit();
        ShowToast("登录成功");
        LinkLeanCloudAndLoadGame();
    }

    /**
     * Compares against the stored last login; an empty stored value counts as a change for any
     * non-empty id.
     */
    public boolean IsChangeId(String currentId){
        sPref = appActivity.getSharedPreferences("save", Context.MODE_PRIVATE);
        Debug.Log("当前id:"+currentId+"前面的id:"+sPref.getString("LastLoginPhoneNumber",""));
        if(!sPref.getString("LastLoginPhoneNumber","").equals(currentId)){
            return true;
        }
        return false;
    }

    /**
     * Despite the name this only checks limits and reports the last upload time; loading the data
     * itself is done by loadSaveDataConfirm.
     */
    public void LoadGame(){
        checkLastUploadDataTime();
    }

    public void SaveGame(String saveData,boolean isAuto){
        Debug.Log(saveData);
        saveData(saveData,isAuto);
    }

    /**
     * gameData is the record last returned by a query, shared by the save, load and check paths;
     * linkFailed records whether the latest query failed.
     */
    private AVQuery<AVObject> downloadQuery;
    private AVObject gameData;
    private boolean linkFailed;

    /**
     * Uses a working copy of the record's download count for a limit of two per day; the changed
     * count is never written back here.
     */
    public void checkLastUploadDataTime() {
        int todaySaveDataNum = 0 ;
        int versionCode = 0;
        String lastVersionName = "";
        String currentVersionName = "";
        String lastSaveTime = "";
        String currentSaveTime = getCurrentDate();

        // Without a login there is no user id, so nothing is checked.
        if (!isPlayerLogin()) {
            return ;
        }

        if (gameData == null) {
            ShowToast("没有可以恢复的存档");
            Debug.Log("checkLastUploadDataTime current data not exist ");
            return;
        } else {
            Debug.Log("checkLastUploadDataTime current data exist ");
            todaySaveDataNum = (int)gameData.get("downloadTimes");
            versionCode = (int)gameData.get("versionCode");
            lastVersionName = (String)gameData.get("versionName");

            // A record saved by a newer app build makes the player update first instead of going
            // on.
            if (versionCode>getAppVersionCode(appActivity)) {
                currentVersionName = getAppVersionName(appActivity);
                showVersion(lastVersionName,currentVersionName);
                return ;
            }

            // A count of zero means no load has been recorded yet, so the date check is skipped.
            if (todaySaveDataNum>0) {
                lastSaveTime = (String) gameData.get("lastDownloadTime");



                Debug.Log("最后保存时间:"+lastSaveTime+"当前时间:"+currentSaveTime+"todaySaveDataNum:"+todaySaveDataNum);
                Date lastUpdate = getDateWithDateString(lastSaveTime);
                Date currentdate = getDateWithDateString(currentSaveTime);
                // Example: a count of 2 from an earlier day resets to 0 and proceeds; a count of 2
                // from today hits the limit; a count of 1 from today goes on as 2.
                if (lastUpdate.before(currentdate)) {
                    //是 , 上次保存的数据 是之前的日期
                    todaySaveDataNum = 0;
                    showTips( todaySaveDataNum,currentSaveTime);
                } else {
                    //不是, 上次保存的数据是 同一天
                    if (todaySaveDataNum>=2) {
                        ShowToast("每天只能同步两次");
                        return;
                    } else {
                        todaySaveDataNum++;
                        showTips(todaySaveDataNum,currentSaveTime);
                        return;
                    }
                }

            } else {
                todaySaveDataNum++;
                showTips(todaySaveDataNum,currentSaveTime);

                return;
            }
        }

    }


    /**
     * Both arguments are ignored; only the record's "uploadTime" is passed to the activity.
     */
    private void showTips(int saveTimes,String saveTime) {
        String lastUploadTime = (String) gameData.get("uploadTime");
        appActivity.getLastUploadTimeSuccess(lastUploadTime);
    }

    private void showVersion(String last, String current) {
        ShowToast("当前版本是多少："+current+"上次版本存储是多少:"+last+"请更新最新版本。");
    }

    /**
     * Callers include SDK callbacks that may not run on the main thread, and a Toast must be shown
     * from the UI thread, hence the post.
     */
    private void ShowToast(final String msg){
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the id last set by isPlayerLogin, so it is empty or stale until that has run.
     */
    public String getUserUniqId() {
        return id;
    }

    private String id = "";

    /**
     * Parses only the leading "yyyy-MM-dd" and returns null when the string cannot be parsed.
     */
    Date getDateWithDateString(String s) {
        Date datetime = null;
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        try {
            datetime = formater.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return datetime;
    }

    /**
     * Creates the record when none is cached, otherwise overwrites the cached one; isAuto
     * suppresses the result callback and success toast for automatic saves.
     */
    public void saveData( String data,boolean isAuto) {

        // After a failed query the save is dropped and another query starts, so a later save can
        // reach the fetched record instead of creating a duplicate.
        if (gameData==null && linkFailed){
            Debug.Log("uploadData link failed, linking again");
            LinkLeanCloud();
            if(!isAuto){
                appActivity.onSaveResult(false);
            }
            return ;
        }
        // With no record found for this user, a new one is built with the download counter at zero
        // and no download time.
        if (gameData==null){
            Debug.Log("uploadData current data not exist ");
            gameData = new AVObject("gameData");// 构建对象
            gameData.put("userName", getUserUniqId());// 设置用户唯一id
            gameData.put("data",data);// 设置存档
            gameData.put("uploadTime",getCurrentDate());//设置上传时间
            gameData.put("downloadTimes",0);//设置拉取存档次数
            gameData.put("lastDownloadTime","");//设置拉取存档时间
            gameData.put("versionCode",getAppVersionCode(appActivity));//设置版本号
            gameData.put("versionName",getAppVersionName(appActivity));//设置版本名字
            gameData.saveInBackground().subscribe(new Observer<AVObject>() {
                public void onSubscribe(Disposable disposable) {}
                public void onNext(AVObject record) {
                }
                public void onError(Throwable throwable) {
                    if(!isAuto){
                        appActivity.onSaveResult(false);
                    }
                }
                public void onComplete() {
                    Debug.Log("标志位修改");
                    if(!isAuto){
                        appActivity.onSaveResult(true);
                        appActivity.showToast("云端儲存成功");
                    }
                }
            });
        }else{
            int versionCode = (int)gameData.get("versionCode");
            String lastVersionName = (String)gameData.get("versionName");
            // A record written by a newer versionCode is never overwritten by an older build; the
            // save ends with only the version toast and no onSaveResult call.
            if (versionCode>getAppVersionCode(appActivity)) {
                showVersion(lastVersionName,getAppVersionName(appActivity));
                return ;
            }

            Debug.Log("uploadData current data exist ");
            gameData.put("userName", getUserUniqId());// 设置用户唯一id
            gameData.put("data",data);// 设置存档
            gameData.put("uploadTime",getCurrentDate());//设置上传时间
            gameData.put("versionCode",getAppVersionCode(appActivity));//设置版本号
            gameData.put("versionName",getAppVersionName(appActivity));//设置版本名字

            gameData.saveInBackground().subscribe(new Observer<AVObject>() {
                public void onSubscribe(Disposable disposable) {}
                public void onNext(AVObject record) {
                }
                public void onError(Throwable throwable) {
                    if(!isAuto){
                        appActivity.onSaveResult(false);
                    }
                }
                public void onComplete() {
                    Debug.Log("标志位修改");
                    if(!isAuto){
                        appActivity.onSaveResult(true);
                        appActivity.showToast("云端儲存成功");
                    }
                }
            });

        }
    }

    /**
     * Same query as LinkLeanCloud, but the result drives the game: no records resets it, otherwise
     * the save is loaded at once.
     */
    public void LinkLeanCloudAndLoadGame(){
        // Every exit path must end in destroyProgress, either in this method's callbacks or in
        // loadSaveDataConfirm's.
        appActivity.addProgress();
        Debug.Log("链接存档并且加载:"+getUserUniqId()+"是否登录"+isPlayerLogin());
        if (!isPlayerLogin()) {
            appActivity.destroyProgress();
            return ;
        }
        //链接初始化
        downloadQuery = new AVQuery<>("gameData").whereEqualTo("userName", getUserUniqId());
        downloadQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {

            public void onSubscribe(Disposable disposable) {}
            public void onNext(List<AVObject> records) {
                Debug.Log("初始化:"+records.size());
                linkFailed = false;
                if (records.size()==0) {
                    Debug.Log("数据存量为0");
                    appActivity.resetGame();
                    appActivity.destroyProgress();
                }else {
                    // If several records match the user name, the last one in the list wins.
                    for (AVObject record : records) {
                        Debug.Log(record.toString());
                        gameData = record;
                    }
                    // Passes isAuto true, so this load counts toward "downloadTimes" like any
                    // other.
                    loadSaveDataConfirm(getUserUniqId(), true);
                }
            }
            public void onError(Throwable throwable) {
                Debug.Log("拉取失败，没有返回结果");
                linkFailed = true;
                appActivity.destroyProgress();
            }
            public void onComplete() {
                Debug.Log("初始化解析完成");
            }
        });
    }

    /**
     * Only refreshes the cached record with no UI feedback; used at init and to retry after a
     * failed query.
     */
    public void LinkLeanCloud(){
        if(!isPlayerLogin()){
            return;
        }
        //链接初始化
        downloadQuery = new AVQuery<>("gameData").whereEqualTo("userName", getUserUniqId());
        downloadQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {

            public void onSubscribe(Disposable disposable) {}
            public void onNext(List<AVObject> records) {
                Debug.Log("初始化:"+records.size());
                linkFailed = false;
                for (AVObject record : records) {
                    Debug.Log(record.toString());
                    gameData = record;
                }
            }
            public void onError(Throwable throwable) {
                linkFailed = true;
            }
            public void onComplete() {
                Debug.Log("初始化解析完成");
            }
        });
    }

    /**
     * Besides answering, this sets id, which getUserUniqId and every query depend on.
     */
    public boolean isPlayerLogin() {
        Debug.Log("渠道号:"+appActivity.getLemonjamChannel());
        // On this channel login means a stored phone number, and a found number also closes the
        // login popup.
        if(appActivity.getLemonjamChannel().equals("taptap")){
            sPref = appActivity.getSharedPreferences("save", Context.MODE_PRIVATE);

            if (!sPref.getString("LastLoginPhoneNumber","").equals("") ) {
                id = sPref.getString("LastLoginPhoneNumber","");
                appActivity.destroyLoginPopup(id);
                return true;
            }
            return false;
        }else{
            Debug.Log("登录之后:isPlayerLogin");
            // On other channels id takes appActivity.userId even when it is null or empty.
            id = appActivity.userId;
            if (appActivity.userId != null) {
                return !appActivity.userId.equals("");
            }
            return false;
        }
    }

    /**
     * Clears only the stored phone number; the cached record and id are left as they are.
     */
    public void logout(){
        ShowToast("登出");
        sPref = appActivity.getSharedPreferences("save", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("LastLoginPhoneNumber","");
        ed.commit();
    }

    private SharedPreferences sPref;

    /**
     * Counts the load on the server, and only after that save succeeds hands the stored data
     * string to the game.
     */
    public void loadSaveDataConfirm(String userId, final boolean isAuto){
        Debug.Log("存档加载确认:"+userId);
        if (gameData==null) {
            ShowToast("没有可以恢复的存档");
            Debug.Log("checkLastUploadDataTime current data not exist ");
            return;
        }else{
            int downloadTimes = (int)gameData.get("downloadTimes");
            // Example: a count of 2 whose last download was on an earlier day resets to 0, so 1 is
            // stored.
            if (downloadTimes>0 && getDateWithDateString((String)gameData.get("lastDownloadTime")).before(getDateWithDateString(getCurrentDate()))){
                downloadTimes = 0;
            }

            gameData.put("downloadTimes",downloadTimes+1);//设置拉取存档次数
            gameData.put("userName", userId);// 设置用户唯一id
            gameData.put("lastDownloadTime",getCurrentDate());//设置拉取存档时间
            gameData.saveInBackground().subscribe(new Observer<AVObject>() {
                public void onSubscribe(Disposable disposable) {}
                public void onNext(AVObject record) {
                }
                public void onError(Throwable throwable) {
                    appActivity.destroyProgress();
                    ShowToast(throwable.getMessage());
                }
                public void onComplete() {
                    // The data is handed over only once the counter update has been saved.
                    appActivity.receiveSaveData(gameData.get("data").toString(),isAuto);
                    appActivity.destroyProgress();
                    ShowToast("存档加载成功");
                }
            });

        }
    }

    /**
     * Local time with seconds; the date checks above use only its day part.
     */
    public String getCurrentDate() {
        Date d = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(d);
    }

    /**
     * Package-private and set only by init.
     */
    AppActivity appActivity;

    /**
     * 获取当前本地apk的版本
     */
    public int getAppVersionCode(Context context) {
        // Falls back to 0 when the package lookup fails, which makes any stored versionCode above
        // 0 count as newer.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    /**
     * 获取版本号名称
     */
    public String getAppVersionName(Context context) {
        // Stays null when the package lookup fails.
        String versionName = null;
        try {
            //获取软件版本名称，对应AndroidManifest.xml下android:versionName
            versionName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

}
