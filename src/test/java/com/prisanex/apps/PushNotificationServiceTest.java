/*
 * Delivers two push messages through the app's message service and checks the notification left
 * behind: there is only one, titled Wallper, carrying the latest text and the app logo, and a tap
 * opens the Wallper activity.
 */
package com.prisanex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationServiceTest {

    @Test
    public void aPushMessageReplacesTheWallperNotificationThatOpensWallper() {
        WallperStart.deliverPushMessage("Asha changed her wallpaper");
        Notification notification = WallperStart.deliverPushMessage("Ben changed his wallpaper");

        NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // One notification after two messages means the second replaced the first instead of being
        // added.
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals("Wallper", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ben changed his wallpaper", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo_wallper, notification.getSmallIcon().getResId());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        // The tap target must start an activity, not a service or a broadcast, and the next lines
        // check that the activity is Wallper.
        assertTrue(tap.isActivityIntent());
        Intent opened = tap.getSavedIntent();
        assertEquals(Wallper.class.getName(), opened.getComponent().getClassName());
    }
}
