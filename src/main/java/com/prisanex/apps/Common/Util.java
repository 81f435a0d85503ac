/*
 * Builds one TransferUtility for S3 on its first request, using Cognito credentials, and hands
 * that same instance to every later caller.
 */
package com.prisanex.apps.Common;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class Util {
    /**
     * Stays null until the first getTransferUtility call and is then kept for the life of the
     * process.
     */
    private static TransferUtility sTransferUtility;

    /**
     * One TransferUtility for the app, on an S3 client signed in through the Cognito identity
     * pool.
     */
    public static TransferUtility getTransferUtility(Context context) {
        if (sTransferUtility == null) {
            // Only the application context is passed on, so the cached instance holds no reference
            // to the screen that asked for it.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(), "YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1);
            sTransferUtility = new TransferUtility(new AmazonS3Client(credentialsProvider), context.getApplicationContext());
        }
        return sTransferUtility;
    }
}
