/*
 * Shows the followers of this device's user. onCreate reads the line-1 phone number, stores it in
 * Common.wallperUser and starts GetFollowers. That task posts the number in the background, parses
 * the reply into FollowerItems, and on the main thread either fills the list through
 * WallperAdapter or shows a toast.
 */
package com.prisanex.apps;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Toast;

import com.prisanex.apps.Adapters.WallperAdapter;
import com.prisanex.apps.Common.Common;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The main screen: the wallpapers of the people who follow this device's user.
 */
public class Wallper extends Activity {
    /**
     * Package-private so the tests can read the rows; it is the whole content view and has no
     * layout file.
     */
    ListView followerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        followerList = new ListView(this);
        setContentView(followerList);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The number comes from the device, so reading it needs READ_PHONE_STATE; the tests grant
        // that permission and set the number.
        Common.wallperUser = new WallperUser(telephonyManager.getLine1Number());
        new GetFollowers().execute(Common.wallperUser.getUserPhone());
    }

    /**
     * Posts user_phone as JSON and answers the follower list, or null when the server gives none.
     */
    private class GetFollowers extends AsyncTask<String, Void, ArrayList<FollowerItem>> {

        @Override
        protected ArrayList<FollowerItem> doInBackground(String... userPhone) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // Only the connection step is limited to 10000 ms; no read limit is set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            try {
                JSONObject jsonObject = new JSONObject();
                // For phone 5550100 the body is {"user_phone":"5550100"}.
                jsonObject.accumulate("user_phone", userPhone[0]);
                HttpPost post = new HttpPost(Common.SERVER_WALLPER + Common.RESTFUL_EXTRA + Common.RESTFUL_API_GET_FOLLOWERS);
                post.setEntity(new StringEntity(jsonObject.toString()));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // The reply must be a JSON object with a "data" array; anything else throws and
                // ends in the catch below.
                JSONArray followers = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONArray("data");
                ArrayList<FollowerItem> followerItems = new ArrayList<>();
                for (int i = 0; i < followers.length(); i++) {
                    JSONObject follower = followers.getJSONObject(i);
                    // getString throws when a field is missing, so a single incomplete row turns
                    // the whole reply into null rather than a shorter list.
                    followerItems.add(new FollowerItem(follower.getString("follower_name"), follower.getString("follower_phone"),
                            follower.getString("wallpaper_link"), follower.getString("like_count"),
                            follower.getString("has_liked"), follower.getString("wallpaper_last_update")));
                }
                return followerItems;
            } catch (Exception e) {
                // Network, HTTP body and JSON failures all end here, and null is the only signal
                // onPostExecute gets.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FollowerItem> followerItems) {
            // An empty list is not null, so a user with no followers gets an empty list and no
            // toast.
            if (followerItems == null) {
                Toast.makeText(Wallper.this, "Something went wrong", Toast.LENGTH_LONG).show();
            } else {
                followerList.setAdapter(new WallperAdapter(Wallper.this, R.layout.list_row_layout, followerItems));
            }
        }
    }
}
