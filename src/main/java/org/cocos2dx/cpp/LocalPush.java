/*
 * Turns a broadcast into a status-bar notification that opens AppActivity when tapped. The
 * "push_id" extra is the notification id, so a later push with the same id replaces the one shown,
 * and "push_message" becomes the text. The one-shot PendingIntent with SINGLE_TOP brings back a
 * running activity rather than stacking a new one. Nothing is shown on devices below Jelly Bean.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.solrozo.chefgod.R;

@SuppressLint("NewApi")
public class LocalPush extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int id = intent.getIntExtra("push_id", 0);
            String msg = intent.getStringExtra("push_message");
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // 声明PendingIntent
            Intent notificationIntent = new Intent(context, AppActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            // 声明通知对象
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.mipmap.ic_small);// 设置顶部图标
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));// 设置下拉列表中的图标(大图标)
            builder.setContentTitle(context.getResources().getString(R.string.app_name));// 设置标题
            builder.setContentText(msg);// 设置主体 内容
            builder.setContentIntent(pendingIntent);// 设置PendingIntent
            builder.setAutoCancel(true);

            notificationManager.notify(id, builder.build());
        }
    }
}
