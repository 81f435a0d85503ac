/*
 * Tests what each button on a follower row does on Wallper's screen, against a local server that
 * serves the sample folder. Each test starts a new server on a free port, points Common at it and
 * opens Wallper for 5550100, waiting until the rows and their images are shown. The helpers click
 * a row's button, run the main looper, poll for toasts from background work, and read the share
 * intent out of the chooser the activity started.
 */
package com.prisanex.apps;

import static com.prisanex.apps.WallperStart.describeRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.prisanex.apps.Common.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import wallperserver.WallperServer;

/** The jobs of a follower's row on Wallper's screen: rows 0 and 1 have wallpapers, row 2 has none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowerRowTest {
    private WallperServer server;
    private Wallper wallper;

    @Before
    public void startWallper() throws Exception {
        // Port 0 lets the system choose a free port, and the next line points the app at whatever
        // port was chosen.
        server = new WallperServer(new File("stubs/sample"), 0);
        Common.SERVER_WALLPER = server.url();
        wallper = WallperStart.startWallper("5550100");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private View row(int position) {
        // getChildAt counts only rows that have been laid out; all three sample rows fit on the
        // screen, so positions 0 to 2 are valid.
        return wallper.followerList.getChildAt(position);
    }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(wallper).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The activity started a chooser, and the share intent the user would send is wrapped
        // inside it as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private AlertDialog useWallpaperDialog(int position) {
        row(position).findViewById(R.id.btn_use_wallpaper).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the dialog and wallpaper state
        // can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForToast() {
        // The toast comes from work off the main thread, so the test polls for it instead of
        // checking straight away.
        WallperStart.idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void inviteOpensTheShareChooserWithTheInvitation() {
        // Row 2 has no wallpaper, so its invite button is the one shown.
        row(2).findViewById(R.id.btn_invite_follower).performClick();

        Intent invitation = sharedIntent();
        assertEquals("text/plain", invitation.getType());
        assertTrue(invitation.getStringExtra(Intent.EXTRA_TEXT).contains("to check my wallpaper"));
    }

    @Test
    public void okSetsTheCachedWallpaperAndCancelSetsNone() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(wallper);
        AlertDialog dialog = useWallpaperDialog(0);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Cancel only closes the dialog, so no system wallpaper bitmap has been set yet.
        assertNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        dialog = useWallpaperDialog(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        assertEquals("Wallpaper Changed", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void okWithoutACachedFileDownloadsTheFullSizeWallpaperOrSaysNotReceived() {
        // Removing row 0's cached file makes Ok fetch the full-size image from the server instead
        // of reading it from disk.
        new File(Common.getWallpaperImagePath("5550001")).delete();
        press(useWallpaperDialog(0), DialogInterface.BUTTON_POSITIVE);
        waitForToast();
        assertEquals("Wallpaper Changed", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(wallper)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        ShadowToast.reset();
        // With the server stopped the same download fails, and the expected toast changes to
        // "Wallpaper not received".
        server.stop();
        press(useWallpaperDialog(0), DialogInterface.BUTTON_POSITIVE);
        waitForToast();
        assertEquals("Wallpaper not received", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheChooserWithTheCachedImage() {
        row(1).findViewById(R.id.btn_share_wallpaper).performClick();

        Intent share = sharedIntent();
        assertEquals("image/jpeg", share.getType());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Ben's Wallpaper. How's this?\n-via http://bit.ly/28L1Yh6", share.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a file Uri of the cached image that Common builds for phone 5550002.
        assertEquals(Uri.fromFile(new File(Common.getWallpaperImagePath("5550002"))), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void likeThenUnlikeChangesTheRowAtOnceAndTheServerKeepsIt() {
        // The like count shows as empty text when nobody likes the wallpaper, which leaves two
        // spaces after "likes:".
        String liked = "Asha (5550001) | 01 Dec 2026 06:05 PM | likes: 1 (liked) | image shown";
        String notLiked = "Asha (5550001) | 01 Dec 2026 06:05 PM | likes:  | image shown";

        row(0).findViewById(R.id.btn_like_wallpaper).performClick();
        assertEquals(liked, describeRow(row(0)));
        // A newly started Wallper fetches the rows from the server again, so a match proves the
        // server kept the like and not just the row.
        assertEquals(liked, describeRow(WallperStart.startWallper("5550100").followerList.getChildAt(0)));

        row(0).findViewById(R.id.btn_like_wallpaper).performClick();
        assertEquals(notLiked, describeRow(row(0)));
        assertEquals(notLiked, describeRow(WallperStart.startWallper("5550100").followerList.getChildAt(0)));
        // No toast at all means both like calls succeeded.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aLikeTheServerRefusesShowsCouldntUpdate() {
        // The server does not know this phone, so its like call is refused while the row still
        // belongs to the first user's list.
        Common.wallperUser = new WallperUser("5559999");
        row(0).findViewById(R.id.btn_like_wallpaper).performClick();
        waitForToast();

        assertEquals("Couldn't update like status", ShadowToast.getTextOfLatestToast());
    }
}
