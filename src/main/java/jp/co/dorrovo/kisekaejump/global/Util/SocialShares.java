/*
 * Each post method fixes a target package and hands its text and/or image to share, which builds
 * one ACTION_SEND intent restricted to that package. execPlayApp builds a market view intent
 * instead. Both start from the stored context with NEW_TASK and catch ActivityNotFoundException,
 * so a missing target app is only logged.
 */
package jp.co.dorrovo.kisekaejump.global.Util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hands a post to an installed SNS app (Twitter, LINE, Instagram, Facebook) through its share
 * screen, and opens an app's page in the store app. Callers check isInstall first.
 */
public class SocialShares {
    private static final String TAG = "Kise_SocialShares";

    /**
     * Activities are started from it with NEW_TASK, so it need not be an Activity.
     */
    private Context context;

    public SocialShares(Context context) {
        this.context = context;
    }

    /**
     * Whether the app with this package name is installed.
     */
    public boolean isInstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void postToTwitter(String text, Uri image) {
        share("com.twitter.android", text, image);
    }

    public void postToLine(String text) {
        share("jp.naver.line.android", text, null);
    }

    public void postToInstagram(Uri image) {
        share("com.instagram.android", null, image);
    }

    public void postToFacebook(String text) {
        share("com.facebook.katana", text, null);
    }

    /**
     * Opens the store app's page of the given package.
     */
    public void execPlayApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK allows the start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.d(TAG, "execPlayApp " + e.toString());
        }
    }

    /**
     * Sends the text and/or image to the given app's share screen. The image is a content Uri
     * of the app's file provider, so the receiving app is granted read access to it.
     */
    private void share(String packageName, String text, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        // With an image the type is image/jpeg even when text is also sent, as postToTwitter does;
        // the text then goes along as EXTRA_TEXT.
        if (image != null) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, image);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // postToInstagram passes null text, so no EXTRA_TEXT is added.
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.d(TAG, "share " + packageName + " " + e.toString());
        }
    }
}
