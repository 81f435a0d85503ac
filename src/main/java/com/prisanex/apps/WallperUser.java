/*
 * Holds the phone number the device reported, which Wallper stores in Common.wallperUser and sends
 * as user_phone.
 */
package com.prisanex.apps;

/**
 * The user of this device, known by the phone number the device reports.
 */
public class WallperUser {
    private String userPhone;

    public WallperUser(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserPhone() {
        return userPhone;
    }
}
