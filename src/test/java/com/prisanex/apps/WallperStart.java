/*
 * Serves as both a runnable demo and the toolbox the other tests use. main runs the single start
 * test through JUnitCore, so Robolectric sets up the Android environment before Wallper opens. The
 * static helpers launch Wallper with a given phone number, run the main looper while background
 * threads work until a condition holds, tap row buttons, deliver push messages and turn a row into
 * one line of text that tests compare against.
 */
package com.prisanex.apps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisanex.apps.Common.Common;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import wallperserver.WallperServer;

/**
 * The app's start, as the README runs it: the Wallper server stand-in on stubs/sample at
 * Common.SERVER_WALLPER, then Wallper under Robolectric on a device whose number is
 * -Dwallper.phone. It prints the rows the screen shows and saves target/wallper-screen.png. Given
 * -Dwallper.taps (such as "like:1 share:2"), it taps those buttons and opens Wallper again; given
 * -Dwallper.message, it delivers that push message and prints the notification.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallperStart {

    public static void main(String[] args) {
        // The test is run through JUnitCore and not called directly, because only the Robolectric
        // runner provides an application, a looper and shadows.
        Result result = new JUnitCore().run(WallperStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the start test passed, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The port is taken from Common.SERVER_WALLPER, not chosen freely as in the tests; an
        // address with no explicit port gives -1, which InetSocketAddress rejects.
        WallperServer server = new WallperServer(new File("stubs/sample"), URI.create(Common.SERVER_WALLPER).getPort());
        try {
            Wallper wallper = startWallper(System.getProperty("wallper.phone", "5550100"));
            System.out.println("Wallper for " + Common.wallperUser.getUserPhone() + ": " + wallper.followerList.getCount() + " followers");
            printRows(wallper.followerList);
            View screen = wallper.getWindow().getDecorView();
            // The bitmap is the size of the whole window, and drawing the decor view into it
            // captures the list together with its images.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create directories, so target must already exist or this
            // throws FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/wallper-screen.png")) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/wallper-screen.png");

            String taps = System.getProperty("wallper.taps", "").trim();
            if (!taps.isEmpty()) {
                // Each tap is button:row with a 1-based row, so "like:1" calls tap(wallper,
                // "like", 0); a tap without a colon or with a row that is not a number throws.
                for (String tap : taps.split("\\s+")) {
                    String[] buttonAndRow = tap.split(":");
                    tap(wallper, buttonAndRow[0], Integer.parseInt(buttonAndRow[1]) - 1);
                }
                System.out.println("Wallper opened again:");
                // A second Wallper loads the list from the server again, so it prints what the
                // server kept and not what the old rows show.
                printRows(startWallper(Common.wallperUser.getUserPhone()).followerList);
            }

            String message = System.getProperty("wallper.message", "");
            if (!message.isEmpty()) {
                Notification notification = deliverPushMessage(message);
                System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", a tap opens "
                        + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
            }
        } finally {
            // The server is stopped even when the test fails, which frees its port for the next
            // run.
            server.stop();
        }
    }

    private static void printRows(ListView followerList) {
        // Only rows that have been laid out are printed, which may be fewer than
        // followerList.getCount().
        for (int i = 0; i < followerList.getChildCount(); i++) {
            System.out.println("  " + describeRow(followerList.getChildAt(i)));
        }
    }

    /** Starts Wallper as the launcher does, on a device whose line-1 number is phone, and waits for its rows. */
    static Wallper startWallper(String phone) {
        Wallper wallper = launchWallper(phone);
        // Waits until the rows exist and their images have loaded, so an empty follower list ends
        // in the 20 s AssertionError.
        idleUntil(() -> rowsShown(wallper.followerList));
        return wallper;
    }

    static Wallper launchWallper(String phone) {
        Application application = RuntimeEnvironment.getApplication();
        // Without this permission getLine1Number would be refused, and the next line sets the
        // number the shadow TelephonyManager reports.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setLine1Number(phone);
        // setup() runs onCreate and the lifecycle calls after it, so GetFollowers has already
        // started by the time this returns.
        return Robolectric.buildActivity(Wallper.class).setup().get();
    }

    /**
     * Taps a row's button (use, share, like or invite) as a user would, answers Ok to a dialog, and
     * prints what follows: a share chooser, a toast and the row.
     */
    static void tap(Wallper wallper, String button, int position) {
        // This array's order must match the names list below: "use" gives index 0 and
        // btn_use_wallpaper, while an unknown name gives -1 and throws.
        int[] buttons = {R.id.btn_use_wallpaper, R.id.btn_share_wallpaper, R.id.btn_like_wallpaper, R.id.btn_invite_follower};
        View row = wallper.followerList.getChildAt(position);
        System.out.println("Tap " + button + " on row " + (position + 1) + ":");
        // Clearing the old toasts and dialogs keeps an earlier tap's results from being read as
        // this tap's.
        ShadowToast.reset();
        ShadowDialog.reset();
        row.findViewById(buttons[Arrays.asList("use", "share", "like", "invite").indexOf(button)]).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("  dialog: " + shadowOf(dialog).getMessage() + " [Ok]");
            // Ok is pressed only when the click opened a dialog; share, like and invite go
            // straight on.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        long settled = System.currentTimeMillis() + 2000;
        // Not every tap makes a toast, so the wait also stops 2 s after the tap; idleUntil's own
        // 20 s limit is never reached here.
        idleUntil(() -> ShadowToast.getLatestToast() != null || System.currentTimeMillis() > settled);
        // getNextStartedActivity hands out each started intent only once, so a chooser is printed
        // for the tap that opened it.
        Intent chooser = shadowOf(wallper).getNextStartedActivity();
        if (chooser != null) {
            Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  share chooser: " + shared.getType() + ", \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\""
                    + (shared.hasExtra(Intent.EXTRA_STREAM) ? ", " + shared.getParcelableExtra(Intent.EXTRA_STREAM) : ""));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("  " + describeRow(row));
    }

    /** Hands a message to PushNotificationService as the push stand-in does, and answers the notification. */
    static Notification deliverPushMessage(String message) {
        Application application = RuntimeEnvironment.getApplication();
        // The intent carries the RECEIVE action and the from and message extras the service reads,
        // and it is addressed to that service directly.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(application, PushNotificationService.class)
                .putExtra("from", "wallper").putExtra("message", message);
        // startCommand(0, 1) passes flags 0 and startId 1.
        Robolectric.buildService(PushNotificationService.class, push).create().startCommand(0, 1);
        // The notification is read back under id 0, the id the replacement check in
        // PushNotificationServiceTest depends on.
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** True once the list has rows and none of them still waits for its image. */
    static boolean rowsShown(ListView followerList) {
        // An empty list counts as not ready, because the rows appear only after the background
        // fetch has finished.
        if (followerList.getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < followerList.getChildCount(); i++) {
            // A visible progressBarToday marks a row whose image is still loading.
            if (followerList.getChildAt(i).findViewById(R.id.progressBarToday).getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper, with the app's own threads working, until done holds. */
    static void idleUntil(BooleanSupplier done) {
        // Each wait gets 20 s of wall-clock time, measured from when it starts.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Wallper did not get there in 20 s");
            }
            // idleFor moves the main looper's clock forward 20 ms and runs the tasks that fall
            // due, such as onPostExecute.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Real sleeping gives background threads, like GetFollowers and image downloads,
                // time to finish between looper turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One row as the screen shows it: name, phone, last update, likes, and its image or the invite panel. */
    static String describeRow(View row) {
        StringBuilder text = new StringBuilder();
        // No separator is added between name and phone, so the expected text "(5550001)" after a
        // space means the phone view's text already includes that space and the brackets.
        text.append(((TextView) row.findViewById(R.id.tv_follower_name)).getText())
                .append(((TextView) row.findViewById(R.id.tv_follower_phone)).getText())
                .append(" | ").append(((TextView) row.findViewById(R.id.tv_wallpaper_last_update)).getText());
        // A row with the invite panel stops here with no likes or image part, which gives text
        // like "Chen (5550003) |  | no wallpaper: Invite".
        if (row.findViewById(R.id.ll_not_registered).getVisibility() == View.VISIBLE) {
            return text.append(" | no wallpaper: Invite").toString();
        }
        text.append(" | likes: ").append(((TextView) row.findViewById(R.id.tv_wallpaper_total_likes)).getText());
        // A liked wallpaper is recognised by the like button's background having been made from
        // ic_like_red.
        if (shadowOf(row.findViewById(R.id.btn_like_wallpaper).getBackground()).getCreatedFromResId() == R.drawable.ic_like_red) {
            text.append(" (liked)");
        }
        ImageView wallpaperImage = row.findViewById(R.id.iv_wallpic);
        // A row counts as showing its image only when the ImageView has a drawable.
        return text.append(wallpaperImage.getDrawable() == null ? " | no image" : " | image shown").toString();
    }
}
