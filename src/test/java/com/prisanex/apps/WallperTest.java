/*
 * Checks Wallper's main screen against a local server reading the sample folder: the follower rows
 * it shows, the toast when the server is down, how the image cache decides between keeping a file
 * and downloading again, and the date formatting. Each test starts its own server on a free port
 * and points Common at it.
 */
package com.prisanex.apps;

import static com.prisanex.apps.WallperStart.describeRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisanex.apps.Common.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import wallperserver.WallperServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallperTest {
    private WallperServer server;

    @Before
    public void startServer() throws Exception {
        server = new WallperServer(new File("stubs/sample"), 0);
        Common.SERVER_WALLPER = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mainScreenListsTheFollowersOfTheDevicesUser() {
        Wallper wallper = WallperStart.startWallper("5550100");

        // Wallper stores the device number as the shared user before it fetches, so the number the
        // tests set is the one sent.
        assertEquals("5550100", Common.wallperUser.getUserPhone());
        assertEquals(3, wallper.followerList.getCount());
        assertEquals("Asha (5550001) | 01 Dec 2026 06:05 PM | likes:  | image shown", describeRow(wallper.followerList.getChildAt(0)));
        assertEquals("Ben (5550002) | 10 Dec 2026 09:30 AM | likes:  | image shown", describeRow(wallper.followerList.getChildAt(1)));
        // The third row has no wallpaper, so it shows the invite panel with an empty update time.
        assertEquals("Chen (5550003) |  | no wallpaper: Invite", describeRow(wallper.followerList.getChildAt(2)));
        // Loading the rows also wrote row 0's image into the external-storage cache.
        assertTrue(new File(Common.getWallpaperImagePath("5550001")).exists());
    }

    @Test
    public void noAnswerFromTheServerShowsAToast() {
        server.stop();
        // launchWallper is used here because startWallper would keep waiting for rows that never
        // arrive.
        WallperStart.launchWallper("5550100");
        WallperStart.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCachedImageIsKeptUnlessOlderThanTheServersLastUpdate() throws Exception {
        SimpleDateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        File asha = new File(Common.getWallpaperImagePath("5550001"));
        File ben = new File(Common.getWallpaperImagePath("5550002"));
        // The cache folder under external storage may not exist in a new test, so it is created
        // before the files are copied in.
        asha.getParentFile().mkdirs();
        Files.write(asha.toPath(), Files.readAllBytes(new File("stubs/sample/asha.jpg").toPath()));
        Files.write(ben.toPath(), Files.readAllBytes(new File("stubs/sample/ben.jpg").toPath()));
        long ashaUpdate = serverDate.parse("2026-12-01 18:05:00").getTime();
        long benUpdate = serverDate.parse("2026-12-10 09:30:00").getTime();
        asha.setLastModified(ashaUpdate);
        // Row 0's cached file is stamped exactly at the server's update time, while row 1's is
        // stamped 60000 ms, one minute, earlier.
        ben.setLastModified(benUpdate - 60000);

        Wallper wallper = WallperStart.startWallper("5550100");

        // An unchanged time shows that a file exactly as new as the update is kept, while the
        // newer time on row 1's file shows that an older file was downloaded again.
        assertEquals(ashaUpdate, asha.lastModified());
        assertTrue(ben.lastModified() > benUpdate);
        assertTrue(describeRow(wallper.followerList.getChildAt(0)).endsWith("image shown"));
        assertTrue(describeRow(wallper.followerList.getChildAt(1)).endsWith("image shown"));
    }

    @Test
    public void serverDatesAreShownInDisplayFormAndOtherTextAsItIs() {
        assertEquals("01 Dec 2026 06:05 PM", Common.getDateInProperFrmat("2026-12-01 18:05:00"));
        // An empty string does not parse, so it comes back as it was.
        assertEquals("", Common.getDateInProperFrmat(""));
    }
}
