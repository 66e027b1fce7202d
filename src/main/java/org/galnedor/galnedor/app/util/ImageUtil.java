/*
 * Supports the avatar pick. It first checks for the storage read permission, or requests it, and
 * then copies the picked content into a file in the app's cache for upload, keeping its MIME type.
 */
package org.galnedor.galnedor.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.galnedor.galnedor.app.model.ImageObj;

public class ImageUtil {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /** True when reading images is granted; otherwise asks for it and answers false. */
    public static boolean verifyStoragePermissions(Activity activity) {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in the activity's permission callback with request code 1.
        // Returning false here tells the caller not to start the pick yet.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_EXTERNAL_STORAGE);
        return false;
    }

    /** Copies the picked image into the cache folder; null when it cannot be read. */
    public static ImageObj getOutputMediaFile(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            // A type the resolver cannot tell is treated as JPEG.
            mimeType = "image/jpeg";
        }
        // The millisecond stamp gives each pick its own file name.
        File file = new File(context.getCacheDir(), "avatar_" + System.currentTimeMillis());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read answers -1 at the end of the stream, which ends the loop. An exception anywhere
            // in the copy makes the method answer null.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new ImageObj(file, mimeType);
    }
}
