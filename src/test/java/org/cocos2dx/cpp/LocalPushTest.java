/*
 * Checks that a push scheduled with setLocalPush ends in a notification. The test fires the alarm
 * Robolectric recorded and lets the broadcast run on the main looper. It then reads the
 * notification posted under the push id 7, expecting a fixed title, the given message as text and
 * a tap intent that opens AppActivity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class LocalPushTest extends GameTest {

    @Test
    public void scheduledPushShowsTheGameMessage() {
        AppActivity activity = start("huawei", null);
        AppActivity.setLocalPush(7, "午饭做好了", 60);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("暴食大作战", shadowOf(notification).getContentTitle());
        assertEquals("午饭做好了", shadowOf(notification).getContentText());
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
