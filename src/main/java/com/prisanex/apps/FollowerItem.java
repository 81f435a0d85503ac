/*
 * Holds one follower's profile and wallpaper details as plain strings, plus an optional progress
 * bar reference, for code that shows or updates a follower entry. The constructor fills name,
 * phone, wallpaper link, like count, liked flag and last update time. Email, phone id and age stay
 * null until their setters are called. Nothing here parses or checks the values, so fields like
 * the like count and liked flag are kept exactly as given.
 */
package com.prisanex.apps;

import android.widget.ProgressBar;

public class FollowerItem {
        private String followerName;
        private String followerPhone;
        private String followerWallpaperLink;
        private String followerEmail;
        private String followerPhoneId;
        private String likeCount;
        private String  hasFollowerLiked;
        private String followerAge;
        private String wallpaperLastUpdate;
        /**
         * Declared volatile so a progress bar set on one thread is seen by reads on another thread
         * without locking; the item holds a reference to that view, not its state.
         */
        private volatile ProgressBar mProgressBar;

    public String getFollowerName() {
        return followerName;
    }

    public void setFollowerName(String followerName) {
        this.followerName = followerName;
    }

    public String getFollowerPhone() {
        return followerPhone;
    }

    public void setFollowerPhone(String followerPhone) {
        this.followerPhone = followerPhone;
    }

    public String getFollowerEmail() {
        return followerEmail;
    }

    public void setFollowerEmail(String followerEmail) {
        this.followerEmail = followerEmail;
    }

    public String getFollowerAge() {
        return followerAge;
    }

    public void setFollowerAge(String followerAge) {
        this.followerAge = followerAge;
    }

    public String getFollowerWallpaperLink() {
        return followerWallpaperLink;
    }

    public void setFollowerWallpaperLink(String followerWallpaperLink) {
        this.followerWallpaperLink = followerWallpaperLink;
    }

    public String getFollowerPhoneId() {
        return followerPhoneId;
    }

    public void setFollowerPhoneId(String followerPhoneId) {
        this.followerPhoneId = followerPhoneId;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getHasFollowerLiked() {
        return hasFollowerLiked;
    }

    public void setHasFollowerLiked(String hasFollowerLiked) {
        this.hasFollowerLiked = hasFollowerLiked;
    }

    public String getWallpaperLastUpdate() {
        return wallpaperLastUpdate;
    }

    public void setWallpaperLastUpdate(String wallpaperLastUpdate) {
        this.wallpaperLastUpdate = wallpaperLastUpdate;
    }

    public ProgressBar getmProgressBar() {
        return mProgressBar;
    }

    public void setmProgressBar(ProgressBar mProgressBar) {
        this.mProgressBar = mProgressBar;
    }

    /**
     * The wallpaperCloudUrl argument becomes the value returned by getFollowerWallpaperLink, and
     * all arguments are stored as given, so nulls pass straight through.
     */
    public FollowerItem(String followerName, String followerPhone, String wallpaperCloudUrl, String likeCount,String hasFollowerLiked,
                        String wallpaperLastUpdate) {

        this.followerName    = followerName;
        this.followerPhone   = followerPhone;
        this.followerWallpaperLink = wallpaperCloudUrl;
        this.likeCount = likeCount;
        this.hasFollowerLiked = hasFollowerLiked;
        this.wallpaperLastUpdate = wallpaperLastUpdate;
    }
}
