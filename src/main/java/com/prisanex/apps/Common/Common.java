/*
 * Holds what every screen shares: the server's base address, the API and cloud paths, the like
 * codes, the current user, and helpers that turn a follower's phone number into a cloud address or
 * a cached file path. The same phone key names both, so a downloaded image lands where
 * getWallpaperImagePath looks for it later.
 */
package com.prisanex.apps.Common;

import android.os.Environment;

import com.prisanex.apps.FollowerItem;
import com.prisanex.apps.WallperUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Names and paths shared by the screens. The server's address is the system property
 * "wallper.server", so a run points it at its own machine.
 */
public class Common {
    /**
     * The has_liked codes are kept as strings because Wallper reads every follower field with
     * getString.
     */
    public static final String FOLLOWER_LIKED = "1";
    public static final String FOLLOWER_NOT_LIKED = "0";

    /**
     * Not final, so a test can point the app at the port its local server got; the builders below
     * read it on every call.
     */
    public static String SERVER_WALLPER = System.getProperty("wallper.server", "http://localhost:8080");
    public static final String RESTFUL_EXTRA = "/wallper/api/";
    public static final String RESTFUL_API_GET_FOLLOWERS = "get_followers";
    public static final String RESTFUL_API_SET_LIKE_STATUS = "set_like_status";
    public static final String CLOUD_WALLPAPERS = "/cloud/wallpapers/";
    public static final String CLOUD_WALLPAPERS_ORIG = "/cloud/wallpapers/orig/";

    /** Under external storage; joined both as root + dir + name and as root + "/" + dir. */
    public static final String wallpaperStoreDir = "/Wallper/";

    /**
     * Wallper.onCreate sets this before the follower fetch starts, and it is null until then.
     */
    public static WallperUser wallperUser;

    /**
     * The server's "yyyy-MM-dd HH:mm:ss" in the form the rows show, for example
     * "2026-12-01 18:05:00" becomes "01 Dec 2026 06:05 PM". Text that doesn't parse is shown as is.
     */
    public static String getDateInProperFrmat(String serverDate) {
        try {
            // Both formats use the default time zone, so an 18:05 time is only rewritten as 06:05
            // PM and never shifted; a null date throws NullPointerException, which this catch does
            // not take.
            return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverDate));
        } catch (ParseException e) {
            return serverDate;
        }
    }

    /** The row's image in the cloud store, keyed by the follower's phone number plus ".jpg". */
    public static String getWallpaperCloudUrl(FollowerItem followerItem) {
        // No slash is added here because the base has none and the path begins with one, so phone
        // 5550001 gives SERVER_WALLPER + "/cloud/wallpapers/5550001.jpg".
        return SERVER_WALLPER + CLOUD_WALLPAPERS + followerItem.getFollowerPhone() + ".jpg";
    }

    /** The full-size image of a cloud key such as "12345.jpg". */
    public static String getWallpaperCloudOrigPath(String wallpaperName) {
        return SERVER_WALLPER + CLOUD_WALLPAPERS_ORIG + wallpaperName;
    }

    /** The cached copy of a wallpaper: external storage + wallpaperStoreDir + fileName + ".jpg". */
    public static String getWallpaperImagePath(String fileName) {
        return Environment.getExternalStorageDirectory() + wallpaperStoreDir + fileName + ".jpg";
    }

    public static String getWallpaperLocalPath(FollowerItem followerItem) {
        // Keyed by the same phone as getWallpaperCloudUrl, so each follower's cloud image and
        // cached file match one to one.
        return getWallpaperImagePath(followerItem.getFollowerPhone());
    }
}
