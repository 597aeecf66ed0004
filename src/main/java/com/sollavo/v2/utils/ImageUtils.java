package com.sollavo.v2.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.sollavo.core.utils.SollavoApplication;

import java.io.File;

/**
 * Uris of images: the app's own drawables, local files and URLs.
 */
public class ImageUtils {

    public static Uri generateLocalUri(int drawableResId) {
        // Parses the string generateLocalPath builds.
        return Uri.parse(generateLocalPath(drawableResId));
    }

    /**
     * android.resource://&lt;package&gt;/&lt;id&gt; of a drawable of the app.
     */
    public static String generateLocalPath(int drawableResId) {
        // The resource id goes in as a decimal number after the package name.
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + SollavoApplication.getAppContext().getPackageName() + "/" + drawableResId;
    }

    /**
     * A path (a file) or a URL of any scheme; null for an empty one.
     */
    public static Uri generateLocalUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // A leading "/" marks a file path; Uri.fromFile encodes characters such as spaces, which
        // Uri.parse would leave as they are.
        return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
    }
}
