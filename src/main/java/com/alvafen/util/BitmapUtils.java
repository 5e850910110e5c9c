package com.alvafen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Pictures as text for the server.
 */
public class BitmapUtils {

    /**
     * Base64 of the JPEG at path (a file path or a file:// URI), or null when there is none.
     */
    public static String encodeImageFromPath(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        String filePath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
