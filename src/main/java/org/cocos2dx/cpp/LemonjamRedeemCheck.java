/*
 * Sends a redeem code with the app name as a JSON POST and hands the server's verdict to native
 * code. The request is made synchronously, so checkRedeem must run off the main thread, and init
 * must run first to set the activity and app name. A success response carries a "type" of the form
 * "a_b", split into two integers for the callback; any other result code reports 0 and 0. Failures
 * close the progress shown by the activity, and a timeout also shows a toast.
 */
package org.cocos2dx.cpp;

import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LemonjamRedeemCheck {
    private static final String TAG = "LemonjamRedeemCheck";
    private static AppActivity activity;
    /**
     * The endpoint can be overridden with the "redeem.url" system property, otherwise the default
     * URL is used.
     */
    private static String processURL = System.getProperty("redeem.url", "https://api.redeem.example/app/verify");
    private static String appName;
    public static void init(AppActivity activity,String _appName){
        LemonjamRedeemCheck.activity = activity;
        appName = _appName;
    }


    public static void checkRedeem(String redeemCode){
        JSONObject obj = new JSONObject();
        try {
            obj.put("appName",appName);
            obj.put("redeemCode",redeemCode);

            URL url = new URL(processURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("ser-Agent", "Fiddler");
            connection.setRequestProperty("Content-Type", "application/json");
            // Only connecting is limited to five seconds; no read timeout is set.
            connection.setConnectTimeout(5000);

            OutputStream writer = connection.getOutputStream();
            try {
                writer.write(obj.toString().getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                activity.destroyProgress();
            }


            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));


                try {
                    // Only the first line of the body is read, so the whole JSON reply must be on
                    // one line.
                    String line = reader.readLine();
                    if (line !=null && ""!=line){
                        JSONObject jsonObject = new JSONObject(line);
                        String resultCode = jsonObject.getString("resultCode");
                        String message = jsonObject.getString("message");
                        // The fallback makes the split below always give two parts when the code
                        // is not "0".
                        String type = "0_0";
                        if(resultCode.equals("0")){
                            type = jsonObject.getString("type");
                        }
                        String[] types = type.split("_");
                        AppActivity.nativeCheckRedeemCallback(Integer.parseInt(resultCode),Integer.parseInt(types[0]),Integer.parseInt(types[1]));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.destroyProgress();
                }

                reader.close();
                // 断开连接
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            activity.destroyProgress();
        } catch (ProtocolException e) {
            e.printStackTrace();
            activity.destroyProgress();
        } catch (SocketTimeoutException e){
            // Posted to the UI thread because the toast cannot be shown from the worker thread
            // doing the request.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity,"服务器链接失败，请稍后重试！",Toast.LENGTH_SHORT).show();
                    activity.destroyProgress();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            activity.destroyProgress();
        } catch (JSONException e) {
            e.printStackTrace();
            activity.destroyProgress();
        }

    }
}
