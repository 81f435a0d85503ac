/*
 * Binds each FollowerItem in a list to a row that shows the follower's name, phone, last-upload
 * time and wallpaper, with buttons to apply, share, like or invite. For each row, getView compares
 * a cached image file's modification time with the server timestamp to decide whether the file is
 * current. If it is not, a LoadImageViewAsyncTask downloads the image over HTTP, shows it and
 * saves it to disk. Rows are recycled through WallpaperViewHolder, and every bind rewrites the
 * holder's position field, which async callbacks check before putting a late bitmap into the
 * views. Like taps change the item and the row at once and post the new status to the server
 * through UpdateFollowerLikeStatus, while applying a wallpaper uses the local file when present
 * and otherwise downloads it for WallpaperManager.
 */
package com.prisanex.apps.Adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.prisanex.apps.Common.Common;
import com.prisanex.apps.Common.Util;
import com.prisanex.apps.FollowerItem;
import com.prisanex.apps.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class WallperAdapter extends ArrayAdapter<FollowerItem> {
    /**
     * Used for inflation, dialogs, toasts, starting share activities and getting WallpaperManager,
     * so it must be able to host dialogs.
     */
    Context context;
    int layoutResourceId;
    /**
     * The same raw list handed to the superclass; getView casts each element to FollowerItem, so
     * it must hold only FollowerItem objects.
     */
    private ArrayList data;
    /**
     * Static, so it is shared by every adapter instance and is replaced on each constructor call
     * with an inflater from that instance's context.
     */
    private static LayoutInflater inflater = null;
    private ProgressDialog pDialog;
    public WallperAdapter(Context context, int layoutResourceId, ArrayList data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    /**
     * Uses the list position as the row id, so ids change whenever items are inserted, removed or
     * reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View row = convertView;
        WallpaperViewHolder holder = null;

        // A fresh row looks up every child view once and stores them in a holder set as the view's
        // tag, so recycled rows skip findViewById.
        if(row == null){
            row = inflater.inflate(R.layout.list_row_layout, null);
            holder = new WallpaperViewHolder();
            holder.followerDisplayName = (TextView) row.findViewById(R.id.tv_follower_name);
            holder.wallpaperLastUpdate = (TextView) row.findViewById(R.id.tv_wallpaper_last_update);
            holder.followerPhoneNumber = (TextView) row.findViewById(R.id.tv_follower_phone);
            holder.wallpaperImage = (ImageView) row.findViewById(R.id.iv_wallpic);
            holder.btnUseWallpaper = (Button) row.findViewById(R.id.btn_use_wallpaper);
            holder.btnShareWallpaper = (Button) row.findViewById(R.id.btn_share_wallpaper);
            holder.btnLikeWallpaper = (Button) row.findViewById(R.id.btn_like_wallpaper);
            holder.tvWallpaperLikeCount = (TextView) row.findViewById(R.id.tv_wallpaper_total_likes);
            holder.rlRegisteredUser = (RelativeLayout) row.findViewById(R.id.rl_registered_user);
            holder.llNotRegistered = (LinearLayout) row.findViewById(R.id.ll_not_registered);
            holder.btnInviteFollower = (Button)row.findViewById(R.id.btn_invite_follower);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBarToday);
            holder.progressBar.setVisibility(View.VISIBLE);
            row.setTag(holder);
        }else{
            // A recycled row may still show the previous item's state, so it is reset before
            // binding the new one. That means hiding the invite panel, restoring the like controls
            // that setNoWallpaerImage hides, and cancelling any download still running for the old
            // item.
            holder = (WallpaperViewHolder) row.getTag();
            holder.progressBar.setVisibility(View.GONE);
            holder.llNotRegistered.setVisibility(View.GONE);
            initLikeInfo(holder);
            if(holder.loadImageViewAsyncTask!=null) {
                // With cancel(true) the background thread is interrupted and AsyncTask skips
                // onPostExecute, so the old item's download cannot paint this row.
                holder.loadImageViewAsyncTask.cancel(true);
            }
            // Clears the old bitmap so the previous follower's image is not visible while the new
            // one loads.
            holder.wallpaperImage.setImageBitmap(null);
            holder.rlRegisteredUser.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // Written on every bind. Async tasks and transfer listeners compare it with the position
        // they were started for and put their bitmap or file in only while the two match.
        holder.position = position;
        FollowerItem followerItem = (FollowerItem)data.get(position);
        String wallpaperLastUpdate = followerItem.getWallpaperLastUpdate();
        String last_upload_date = Common.getDateInProperFrmat(wallpaperLastUpdate);
        holder.followerDisplayName.setText(followerItem.getFollowerName());
        // The displayed text is " (phone)"; LoadImageViewAsyncTask later strips the punctuation
        // from this text to build the saved file's name.
        holder.followerPhoneNumber.setText(" ("+followerItem.getFollowerPhone()+")");
        holder.wallpaperLastUpdate.setText(last_upload_date);
        holder.followerWallpaperCloudUrl = followerItem.getFollowerWallpaperLink();
        // wallpaperCloudUrl is what the row's image download fetches; wallpaperCloudOrigUrl, built
        // from phone + ".jpg", is given to the apply button for its download fallback.
        String wallpaperCloudUrl =  Common.getWallpaperCloudUrl(followerItem);
        String wallpaperCloudOrigUrl = Common.getWallpaperCloudOrigPath(followerItem.getFollowerPhone() + ".jpg");

        // Listeners are reattached on every bind because a recycled row's buttons still hold
        // closures over the previous item and position.
        setWallpaperButtonListener(holder, wallpaperCloudOrigUrl, followerItem, position);
        likeWallpaperButtonListener(holder, followerItem, position);


        // An empty wallpaper link means there is nothing to show, so the row switches to the
        // invite layout and no image load starts.
        if(holder.followerWallpaperCloudUrl.equals("")){
            setNoWallpaerImage(holder);
        }else{
            String imagePath = Common.getWallpaperLocalPath(followerItem);
            File file = new File(imagePath);
            Uri uri = Uri.fromFile(file);
            // The cached file is reused only if its modification time is not before the server's
            // last-update time. For example, a file written an hour before the server timestamp is
            // downloaded again, while one written after it is shown directly.
            if(file.exists()){
                // The server value must match this pattern exactly, and it is read in the device's
                // default time zone.
                SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date wallpaperLocalLastUpdate = new Date(file.lastModified());
                // Defaults to now, so if the server timestamp fails to parse, an existing file
                // (modified in the past) counts as stale and is downloaded again.
                Date wallpaperServerLastUpdate = new Date();
                try {
                    wallpaperServerLastUpdate = sdt.parse(followerItem.getWallpaperLastUpdate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(wallpaperLocalLastUpdate.compareTo(wallpaperServerLastUpdate)<0){
                    LoadImageViewAsyncTask loadImageViewAsyncTask = new LoadImageViewAsyncTask(holder, followerItem, wallpaperCloudUrl, position);
                    loadImageViewAsyncTask.execute();
                    holder.loadImageViewAsyncTask = loadImageViewAsyncTask;
                }else {
                    // The file is current, so it is shown and the apply/share buttons and like
                    // info appear at once, with no spinner left and no network call.
                    holder.wallpaperImage.setImageURI(uri);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.btnUseWallpaper.setVisibility(View.VISIBLE);
                    holder.btnShareWallpaper.setVisibility(View.VISIBLE);
                    updateLikeInfo(holder, followerItem);
                }
            }else{
                // There is no cached file yet, so the image is downloaded; the task also saves it
                // so a later bind can take the file branch.
                LoadImageViewAsyncTask loadImageViewAsyncTask = new LoadImageViewAsyncTask(holder, followerItem, wallpaperCloudUrl, position);
                loadImageViewAsyncTask.execute();
                holder.loadImageViewAsyncTask = loadImageViewAsyncTask;
            }
        }

        return row;
    }

    /** Like Section **/
    private void initLikeInfo(WallpaperViewHolder wallpaperViewHolder){
        wallpaperViewHolder.btnLikeWallpaper.setBackgroundResource(R.drawable.ic_like_grey);
        wallpaperViewHolder.tvWallpaperLikeCount.setText("");
        wallpaperViewHolder.btnLikeWallpaper.setVisibility(View.VISIBLE);
        wallpaperViewHolder.tvWallpaperLikeCount.setVisibility(View.VISIBLE);
    }

    private void updateLikeInfo(WallpaperViewHolder wallpaperViewHolder, FollowerItem followerItem){
        // parseInt throws NumberFormatException if the like count is not an integer string. A
        // count of zero leaves the blank text set by initLikeInfo.
        int likeCount = Integer.parseInt(followerItem.getLikeCount());
        String iLiked = followerItem.getHasFollowerLiked();
        if(likeCount>0) {
            wallpaperViewHolder.tvWallpaperLikeCount.setText("" + likeCount);
        }
        if(!iLiked.equals(Common.FOLLOWER_NOT_LIKED)){
            wallpaperViewHolder.btnLikeWallpaper.setBackgroundResource(R.drawable.ic_like_red);
        }
    }

    /**
     * wallpaperCloudUrl receives the full-size path built in getView. The download is used only
     * when no local file exists at Common.getWallpaperLocalPath.
     */
    private void setWallpaperButtonListener(final WallpaperViewHolder holder, final String wallpaperCloudUrl, final FollowerItem followerItem, final int position){
        // Tapping apply first asks for confirmation; only the positive button changes the
        // wallpaper, and Cancel just closes the dialog.
        holder.btnUseWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // set dialog message
                alertDialogBuilder.setMessage("Use " + followerItem.getFollowerName() + "'s wallpaper");
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String imagePath = Common.getWallpaperLocalPath(followerItem);
                        File file = new File(imagePath);
                        Uri uri = Uri.fromFile(file);

                        // The local copy is decoded through the ContentResolver and passed to
                        // WallpaperManager.setBitmap on the UI thread. An IOException from
                        // opening, closing or setting is only logged, and no toast appears in that
                        // case.
                        if(file.exists()){
                            try {
                                ContentResolver contentResolver = context.getContentResolver();
                                InputStream inputStream = contentResolver.openInputStream(uri);
                                Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                                wallpaperManager.setBitmap(myBitmap);
                                Toast.makeText(context, "Wallpaper Changed", Toast.LENGTH_LONG).show();
                            }catch (IOException e) {
                                e.printStackTrace();
                            }

                        }else{
                            // The task shows its own progress dialog and applies the bitmap when
                            // it arrives; the confirmation dialog closes right after the task
                            // starts, without waiting.
                            DownloadAndSetWallpaperFromCloud setWallpaperFromCloud = new DownloadAndSetWallpaperFromCloud(holder, wallpaperCloudUrl, position);
                            setWallpaperFromCloud.execute();
                        }
                        dialog.cancel();
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        holder.btnShareWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImageOnWhatsApp(followerItem);
            }
        });
    }

    private void likeWallpaperButtonListener(final WallpaperViewHolder holder, final FollowerItem followerItem, final int position){
        holder.btnLikeWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String likeCount = followerItem.getLikeCount();
                // Only FOLLOWER_LIKED ("1") counts as liked here. updateLikeInfo draws the red icon
                // for anything other than FOLLOWER_NOT_LIKED ("0").
                if(followerItem.getHasFollowerLiked().equals(Common.FOLLOWER_LIKED)){

                    // Unlike case, worked through: a count of "3" becomes 2 and the text shows
                    // "2", while a count of "1" becomes 0 and the text is cleared.
                    int likeCountNew = Integer.parseInt(likeCount) - 1;
                    holder.btnLikeWallpaper.setBackgroundResource(R.drawable.ic_like_grey);
                    holder.tvWallpaperLikeCount.setText(""+likeCountNew);
                    // The request runs in the background while the item and the row are updated
                    // immediately. Its outcome only produces a toast and does not change the item
                    // back.
                    updateFollowerLikeStatus(Common.FOLLOWER_NOT_LIKED, followerItem);

                    // Storing the new state on the item makes the next tap flip it the other way
                    // and makes the next rebind of this row draw the same icon and count.
                    followerItem.setHasFollowerLiked(Common.FOLLOWER_NOT_LIKED);
                    if(likeCountNew>0)
                        holder.tvWallpaperLikeCount.setText("" + likeCountNew);
                    else
                        holder.tvWallpaperLikeCount.setText("");

                    followerItem.setLikeCount(""+likeCountNew);
                }
                else{
                    holder.btnLikeWallpaper.setBackgroundResource(R.drawable.ic_like_red);
                    // Like case, worked through: a count of "0" becomes 1 and the text shows "1".
                    int likeCountNew = Integer.parseInt(likeCount) + 1;

                    updateFollowerLikeStatus(Common.FOLLOWER_LIKED, followerItem);


                    followerItem.setHasFollowerLiked(Common.FOLLOWER_LIKED);
                    if(likeCountNew>0)
                        holder.tvWallpaperLikeCount.setText("" + likeCountNew);
                    else
                        holder.tvWallpaperLikeCount.setText("");
                    followerItem.setLikeCount(""+likeCountNew);
                }
            }
        });
    }

    /**
     * Posts one like or unlike to the REST endpoint and reports failures by toast. Its single
     * ArrayList argument holds, in order, the like status, the user's phone and the follower's
     * phone, as built by updateFollowerLikeStatus.
     */
    public class UpdateFollowerLikeStatus extends AsyncTask<ArrayList<String>, String, String>{


        /**
         * Reads the whole body in 4096-byte chunks until read returns -1 or 0, turning each chunk
         * into text with the platform default charset.
         */
        protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
            InputStream in = entity.getContent();
            StringBuffer out = new StringBuffer();
            int n = 1;
            while (n>0) {
                byte[] b = new byte[4096];
                n =  in.read(b);
                if (n>0) out.append(new String(b, 0, n));
            }
            return out.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(ArrayList<String>... args) {

            HttpClient httpClient = new DefaultHttpClient();
            String URL = null;
            String get_response = null;

            // Sets a 10000 ms limit for establishing the connection.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            URL = Common.SERVER_WALLPER + Common.RESTFUL_EXTRA +  Common.RESTFUL_API_SET_LIKE_STATUS;
            // Only the first list in the varargs is read, and its three elements are taken by
            // position.
            String likeStatus = args[0].get(0).toString();
            String userPhone = args[0].get(1).toString();
            String followerPhone= args[0].get(2).toString();
            JSONObject jsonObject = new JSONObject();
            try {

                    // On a fresh object, accumulate stores each key once, giving a body such as
                    // {"like_status":"1","user_phone":"…","follower_phone":"…"}, with the status
                    // taken from Common.FOLLOWER_LIKED or FOLLOWER_NOT_LIKED.
                    jsonObject.accumulate("like_status", likeStatus);
                    jsonObject.accumulate("user_phone", userPhone);
                    jsonObject.accumulate("follower_phone", followerPhone);

                String json = jsonObject.toString();
                HttpPost post = new HttpPost(URL);
                StringEntity se = new StringEntity(json);
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse get_http_response = httpClient.execute(post);
                if(get_http_response!=null)
                    get_response = getASCIIContentFromEntity(get_http_response.getEntity());

            } catch (Exception e) {
                // Any failure while building, sending or reading the request turns into a null
                // result, which onPostExecute reports with the generic "Something went wrong"
                // toast.
                get_response = null;
                e.getLocalizedMessage();
            }

            return get_response;
        }

        @Override
        protected void onPostExecute(String results) {
            try {

                // Expects a JSON object whose "success" value, compared as a string, is "1" for
                // done or "0" for refused; any other value is ignored. A body that is not JSON or
                // has no "success" throws JSONException, which is only logged.
                if (results != null){
                    JSONObject jObject = new JSONObject(results);
                    String returnValue = jObject.getString("success");
                    if(returnValue.equals("1")){
                        // The value is read but not kept; if "data" is missing or not an int, the
                        // resulting JSONException is caught below and logged.
                        jObject.getInt("data");

                    }else if(returnValue.equals("0")){
                        Toast.makeText(context, "Couldn't update like status", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the three-element list in the order doInBackground reads it. Common.wallperUser must
     * already be set when a like is tapped, since its phone is read here.
     */
    private void updateFollowerLikeStatus(String likeStatus, FollowerItem followerItem){
        String userPhone = Common.wallperUser.getUserPhone();
        String followerPhone = followerItem.getFollowerPhone();
        ArrayList<String> inputPara = new ArrayList<>();
        inputPara.add(likeStatus);
        inputPara.add(userPhone);
        inputPara.add(followerPhone);

        new UpdateFollowerLikeStatus().execute(inputPara);
    }
    /** End Like Section **/

    /**
     * Holder for the list items.
     */
    private class WallpaperViewHolder{
        public TextView followerDisplayName;
        public TextView followerPhoneNumber;
        public TextView wallpaperLastUpdate;

        public Button btnUseWallpaper;
        public Button  btnShareWallpaper;
        public Button btnLikeWallpaper;
        public TextView tvWallpaperLikeCount;
        public Button btnInviteFollower;
        public ImageView wallpaperImage;
        /**
         * Copied from the item on every bind and checked for an empty string in getView and
         * checkWallpaperAvailability.
         */
        public String followerWallpaperCloudUrl;
        public String iLiked;
        public RelativeLayout rlRegisteredUser;
        public LinearLayout llNotRegistered;
        /**
         * Set by setWallpaperLocal and setNoWallpaerImageSmoothly right before they push it into
         * wallpaperImage.
         */
        public Uri downloadedWallpaperUri;
        ProgressBar progressBar;
        public int position;

        /**
         * The download currently running for this row, kept so getView can cancel it when the row
         * is recycled for another item.
         */
        LoadImageViewAsyncTask loadImageViewAsyncTask;
    }


    /**
     * Makes the same freshness decision as getView, but builds the cache path as external storage
     * + wallpaperStoreDir + phone.jpg and hands the stale and missing cases to getImageFromCloud.
     */
    private void setFollowerWallpaperImage(FollowerItem followerItem, WallpaperViewHolder holder){

        if(followerItem.getFollowerWallpaperLink().equals("")){
            setNoWallpaerImage(holder);
        }
        else {
            boolean wallpaperImageExists = isWallpaperImageExists(followerItem.getFollowerPhone().toString());

            if(wallpaperImageExists){

                String followerWallpaperName = followerItem.getFollowerPhone().toString() + ".jpg";
                String root = Environment.getExternalStorageDirectory().toString();
                String wallpaperImgPath = root + Common.wallpaperStoreDir + followerWallpaperName;
                File file = new File(wallpaperImgPath);
                Uri uri = Uri.fromFile(file);


                SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date wallpaperLocalLastUpdate = new Date(file.lastModified());
                Date wallpaperServerLastUpdate = new Date();
                try {
                    wallpaperServerLastUpdate = sdt.parse(followerItem.getWallpaperLastUpdate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(wallpaperLocalLastUpdate.compareTo(wallpaperServerLastUpdate)<0){
                    getImageFromCloud(followerItem, holder);
                }else {
                    holder.wallpaperImage.setImageURI(uri);
                }
            }else{
                getImageFromCloud(followerItem, holder);
            }
        }
    }

    /**
     * Switches the row to the invite layout by hiding every wallpaper control and the spinner and
     * showing the not-registered panel. getView undoes this on recycle, and the apply/share
     * buttons reappear only once an image is shown.
     */
    private void setNoWallpaerImage(WallpaperViewHolder holder){

        holder.btnUseWallpaper.setVisibility(View.GONE);
        holder.btnShareWallpaper.setVisibility(View.GONE);
        holder.btnLikeWallpaper.setVisibility(View.GONE);
        holder.tvWallpaperLikeCount.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.llNotRegistered.setVisibility(View.VISIBLE);
        holder.rlRegisteredUser.setVisibility(View.GONE);
        setInviteButoonListener(holder.btnInviteFollower);
    }

    /**
     * Points the holder at nowallpaper.png in the wallpaper store directory and shows it if the
     * holder still belongs to position. It returns null when the row has been rebound, which
     * LoadImageViewAsyncTaskOld reports with its error toast.
     */
    private WallpaperViewHolder setNoWallpaerImageSmoothly(WallpaperViewHolder holder, FollowerItem followerItem, int position){

        String followerWallpaperName = "nowallpaper.png";
        String root = Environment.getExternalStorageDirectory().toString();
        String wallpaperImgPath = root + Common.wallpaperStoreDir + followerWallpaperName;
        File file = new File(wallpaperImgPath);
        Uri uri = Uri.fromFile(file);

        setInviteButoonListener(holder.btnInviteFollower);
        holder.downloadedWallpaperUri = uri;

        if(holder.position == position){
            holder.wallpaperImage.setImageURI(holder.downloadedWallpaperUri);
        }else{
            holder = null;
        }
        return holder;
    }

    private int checkWallpaperAvailability(WallpaperViewHolder holder, FollowerItem followerItem){
        /* case 0 = need to download
         * case 1 = dont need to download or Server does not update
         * case 2 = no wallpaper to show
         * */
        int returnValue = 0;
        // Uses the same freshness rule as getView: an existing file older than the parsed server
        // time gives 0, and a parse failure leaves the server time at now.
        if(holder.followerWallpaperCloudUrl.equals("")){
            returnValue = 2;
        }
        else {
            boolean wallpaperImageExists = isWallpaperImageExists(followerItem.getFollowerPhone());
            if(wallpaperImageExists){
                String followerWallpaperName = followerItem.getFollowerPhone() + ".jpg";
                String root = Environment.getExternalStorageDirectory().toString();
                String wallpaperImgPath = root + Common.wallpaperStoreDir + followerWallpaperName;
                File file = new File(wallpaperImgPath);
                SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date wallpaperLocalLastUpdate = new Date(file.lastModified());
                Date wallpaperServerLastUpdate = new Date();
                String followerWallpaperLastUpdate = holder.wallpaperLastUpdate.toString();
                try {
                    wallpaperServerLastUpdate = sdt.parse(followerWallpaperLastUpdate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if(wallpaperLocalLastUpdate.compareTo(wallpaperServerLastUpdate)<0){
                    returnValue = 0;
                }else {
                    returnValue = 1;
                }
            }else{
                returnValue = 0;
            }
        }
        return returnValue;
    }

    /**
     * Blocking HTTP GET, called only from doInBackground. It returns null for any status other
     * than 200, for any exception (logged as a warning) or when BitmapFactory cannot decode the
     * stream, and it disconnects in every case.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        Bitmap  bit_image = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                bit_image = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bit_image;
    }

    /**
     * Downloads the image at cloudWallpaperPath behind a progress dialog and makes it the system
     * wallpaper. The wallpaper is set only if a bitmap arrived and the holder still belongs to the
     * same position; otherwise a "Wallpaper not received" toast is shown.
     */
    private class DownloadAndSetWallpaperFromCloud extends AsyncTask<Void, Void, Bitmap> {
        private WallpaperViewHolder holder;
        private ProgressDialog progressDialog;
        private String cloudWallpaperPath;
        private int position;

        public DownloadAndSetWallpaperFromCloud(WallpaperViewHolder holder, String cloudWallpaperPath, int position) {
            this.holder = holder;
            this.cloudWallpaperPath = cloudWallpaperPath;
            this.position = position;

        }

        @Override
        protected void onPreExecute() {
            // The dialog is created and shown on the UI thread before the download starts and is
            // dismissed in onPostExecute once the result is handled.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Changing Wallpaper...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadBitmap(cloudWallpaperPath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task treats its result as missing, which sends it to the failure branch
            // below.
            if (isCancelled()) {
                bitmap = null;
            }
            if (this.holder.wallpaperImage != null) {
                ImageView imageView = this.holder.wallpaperImage;
                if (imageView != null) {

                    holder.progressBar.setVisibility(View.GONE);
                    if (bitmap != null && (this.holder.position == this.position)) {
                        try {

                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                            wallpaperManager.setBitmap(bitmap);
                            Toast.makeText(context, "Wallpaper Changed", Toast.LENGTH_LONG).show();
                        }catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, "Wallpaper not received", Toast.LENGTH_LONG).show();
                    }
                    progressDialog.dismiss();
                }
            }
        }
    }


    /**
     * Follows the same flow as DownloadAndSetWallpaperFromCloud, except that on failure or a
     * rebound row it puts the launcher icon into the row's image view instead of showing a toast.
     */
    private class SetWallpaperFromCloud extends AsyncTask<Void, Void, Bitmap> {
        private WallpaperViewHolder holder;
        private ProgressDialog progressDialog;
        private String cloudWallpaperPath;
        private int position;

        public SetWallpaperFromCloud(WallpaperViewHolder holder, String cloudWallpaperPath, int position) {
            this.holder = holder;
            this.cloudWallpaperPath = cloudWallpaperPath;
            this.position = position;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Changing Wallpaper...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadBitmap(cloudWallpaperPath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            if (this.holder.wallpaperImage != null) {
                ImageView imageView = this.holder.wallpaperImage;
                if (imageView != null) {

                    holder.progressBar.setVisibility(View.GONE);
                    if (bitmap != null && (this.holder.position == this.position)) {
                        try {

                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                            wallpaperManager.setBitmap(bitmap);
                            Toast.makeText(context, "Wallpaper Changed", Toast.LENGTH_LONG).show();
                        }catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Resources res = imageView.getContext().getResources();
                        Drawable drawable = res.getDrawable(R.drawable.ic_launcher);
                        imageView.setImageDrawable(drawable);
                    }
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Fetches one row's image, then on the UI thread shows it, reveals the apply/share controls
     * with the like info, and writes the bitmap to disk so a later bind can use the file instead
     * of the network.
     */
    private class LoadImageViewAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private WallpaperViewHolder holder;
        private FollowerItem followerItem;
        private String cloudWallpaperPath;
        private int position;

        public LoadImageViewAsyncTask(WallpaperViewHolder holder, FollowerItem followerItem, String cloudWallpaperPath, int position) {
            this.holder = holder;
            this.followerItem = followerItem;
            this.cloudWallpaperPath = cloudWallpaperPath;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return downloadBitmap(cloudWallpaperPath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            if (this.holder.wallpaperImage != null) {
                ImageView imageView = this.holder.wallpaperImage;
                if (imageView != null) {

                    holder.progressBar.setVisibility(View.GONE);
                    // Both a bitmap and an unchanged holder position are required; otherwise the
                    // else branch puts the launcher icon in the image view.
                    if (bitmap != null && (this.holder.position == this.position)) {

                        updateLikeInfo(holder, followerItem);
                        holder.rlRegisteredUser.setVisibility(View.VISIBLE);
                        holder.btnUseWallpaper.setVisibility(View.VISIBLE);
                        holder.btnShareWallpaper.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                        // File name example: the phone text " (98765)" loses its \p{P} punctuation
                        // (parentheses, hyphens and the like) and is trimmed to "98765", so the
                        // image is saved as "98765.jpg". Symbols such as '+' are not punctuation
                        // and stay in the name.
                        String imageName = holder.followerPhoneNumber.getText().toString().replaceAll("\\p{P}","").trim();
                        saveWallPaper(bitmap, Common.wallpaperStoreDir, imageName);

                    }
                    else {
                        Resources res = imageView.getContext().getResources();
                        Drawable drawable = res.getDrawable(R.drawable.ic_launcher);
                        imageView.setImageDrawable(drawable);
                    }
                }
            }
        }
    }

    /**
     * Runs the branch chosen by checkWallpaperAvailability's code: 0 starts an S3 transfer, 1
     * shows the cached file and 2 shows the no-wallpaper image, while any other code leaves the
     * holder as it is. Case 0 only starts the transfer and keeps the holder non-null, so the
     * success toast can appear before the image arrives.
     */
    private class LoadImageViewAsyncTaskOld extends AsyncTask<Void, Void, WallpaperViewHolder> {
        private WallpaperViewHolder holder;
        private FollowerItem followerItem;
        private int wallpaperAvailability;
        private int position;

        public LoadImageViewAsyncTaskOld(WallpaperViewHolder holder, FollowerItem followerItem, int position, int wallpaperAvailability) {
            this.holder = holder;
            this.followerItem = followerItem;
            this.position = position;
            this.wallpaperAvailability = wallpaperAvailability;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected WallpaperViewHolder doInBackground(Void... params) {
            switch (wallpaperAvailability) {
                case 0 :
                    getImageFromCloudSmoothly(this.holder, this.followerItem, this.position);
                    break;
                case 1 :
                    this.holder = setWallpaperLocal(holder, followerItem, position);
                    break;
                case 2 :
                    this.holder = setNoWallpaerImageSmoothly(this.holder, this.followerItem, this.position);
                    break;
            }
            return this.holder;
        }

        @Override
        protected void onPostExecute(WallpaperViewHolder result) {
            if (result != null)
                Toast.makeText(context, "Wallpaper updated to ImageView", Toast.LENGTH_LONG).show();

            else
                Toast.makeText(context, "Something went wrong: DownloadAsyncTask", Toast.LENGTH_LONG).show();

        }
    }

    private void getImageFromCloud(FollowerItem followerItem, WallpaperViewHolder holder){
        String followerWallpaperName = followerItem.getFollowerPhone().toString() + ".jpg";
        String root = Environment.getExternalStorageDirectory().toString();
        String wallpaperImgPath = root + Common.wallpaperStoreDir + followerWallpaperName;
    }

    /**
     * The object key in the bucket is simply phone.jpg, the same file name the local copy uses
     * under wallpaperStoreDir.
     */
    private void getImageFromCloudSmoothly(WallpaperViewHolder holder, FollowerItem followerItem, int position){
        String followerWallpaperName = followerItem.getFollowerPhone() + ".jpg";
        String root = Environment.getExternalStorageDirectory().toString();
        String wallpaperImgPath = root + Common.wallpaperStoreDir + followerWallpaperName;
        String followerWallpaperCloudUrl = followerWallpaperName;
        getImageFromCloudServer(holder, wallpaperImgPath, followerWallpaperCloudUrl, position);
    }

    /**
     * Starts an asynchronous TransferUtility download from the bucket into wallpaperImgPath. When
     * the observer reaches COMPLETED, the file is shown only if the holder still belongs to
     * position; progress and errors are only logged.
     */
    private void getImageFromCloudServer(final WallpaperViewHolder holder, String wallpaperImgPath, String fileToDownload, final int position){

        TransferUtility transferUtility = Util.getTransferUtility(context);
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                Regions.US_EAST_1 // Region
        );
        AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
        s3.setRegion(Region.getRegion(Regions.US_EAST_1));

        final File file = new File(wallpaperImgPath);
        if (file.exists()) {
            Log.d("File", "Exists");
        }else{
            Log.d("File", "Does Not Exists");
        }

        final TransferObserver observer = transferUtility.download(
                "wallperapp",     /* The bucket to download from */
                fileToDownload,    /* The key for the object to download */
                file        /* The file to download the object to */
        );

        observer.setTransferListener(new TransferListener(){

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d("Download", "state changed");
                if(observer.getState() == TransferState.COMPLETED){

                    Uri uri = Uri.fromFile(file);
                    if(holder.position == position){
                        holder.wallpaperImage.setImageURI(uri);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.d("Download", "progress changed");
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.d("Download", "error");
            }

        });
    }

    /**
     * Creates the wallpaper store directory if it is missing, then returns whether phone.jpg
     * exists there.
     */
    private boolean isWallpaperImageExists(String followerPhoneNumber) {

        String followerWallpaperName = followerPhoneNumber + ".jpg";
        String root = Environment.getExternalStorageDirectory().toString();
        File myWalletPaperDir = new File(root + Common.wallpaperStoreDir);
        myWalletPaperDir.mkdirs();
        File myWallpaperImagePath = new File(myWalletPaperDir, followerWallpaperName);
        return myWallpaperImagePath.exists();
    }

    /**
     * Sets downloadedWallpaperUri to the cached file, or to null with a toast if the file is gone.
     * It shows the image only while the holder is still at position and returns null otherwise, so
     * the caller can tell the row was rebound.
     */
    private WallpaperViewHolder setWallpaperLocal(WallpaperViewHolder holder, FollowerItem followerItem, int position) {
        String followerWallpaperName = followerItem.getFollowerPhone() + ".jpg";
        String root = Environment.getExternalStorageDirectory().toString();
        File myWalletPaperDir = new File(root + Common.wallpaperStoreDir);
        File myWallpaperImagePath = new File(myWalletPaperDir, followerWallpaperName);

        if (myWallpaperImagePath.exists()) {
            holder.downloadedWallpaperUri = Uri.fromFile(myWallpaperImagePath);
        }else{
            holder.downloadedWallpaperUri = null;
            Toast.makeText(context, "Something went wrong : setWallpaperLocal", Toast.LENGTH_LONG).show();
        }
        if (holder.position == position) {
            holder.wallpaperImage.setImageURI(holder.downloadedWallpaperUri);
        }else{
            holder = null;
        }
        return holder;
    }


    /**
     * Tapping invite opens a system chooser with a plain-text share message about the app;
     * setNoWallpaerImage attaches this listener again each time it runs.
     */
    private void setInviteButoonListener(Button btnInviteFollower) {

        btnInviteFollower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { // When button is clicked
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "I have changed my Wallpaper... Check it and tell me hows it? Use https://play.google.com/store/apps/details?id=com.prisanex.apps  to check my wallpaper..";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wallper App");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under image_name_dir on external storage, deleting
     * any older file with that name first. Failures are only logged and the name is returned
     * either way, so the return value does not mean the file was written.
     */
    private String saveWallPaper(Bitmap finalBitmap, String image_name_dir, String image_name) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/" + image_name_dir);
        myDir.mkdirs();
        String fname = image_name+ ".jpg";
        File fileToCreate = new File (myDir, fname);
        if (fileToCreate.exists())
            fileToCreate.delete();
        try {
            FileOutputStream out = new FileOutputStream(fileToCreate);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fname;
    }

    /**
     * Re-encodes the follower's image from Common.getWallpaperImagePath as JPEG, writes it to
     * phone.jpg in the wallpaper store directory and shares that file with a caption. The image
     * must exist and decode, because the decoded bitmap is compressed without a null check.
     */
    void shareImageOnWhatsApp(FollowerItem followerItem){
        String fileName = followerItem.getFollowerPhone();
        String followerName = followerItem.getFollowerName();
        String imagePath = Common.getWallpaperImagePath(fileName);

        Bitmap mBitmap = BitmapFactory.decodeFile(imagePath);
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/jpeg");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File f = new File(Environment.getExternalStorageDirectory() + Common.wallpaperStoreDir + fileName + ".jpg");
        try {
            // createNewFile does nothing when the file already exists; the stream opened next
            // truncates it and writes the fresh bytes in both cases.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        share.putExtra(Intent.EXTRA_TEXT, followerName + "'s Wallpaper. How's this?"+"\n-via http://bit.ly/28L1Yh6");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        // setPackage limits the share intent to a single app package, so only that app can receive
        // it.
        share.setPackage("com.whatsapp");
        context.startActivity(Intent.createChooser(share, "Share Image"));
    }
}
