/*
 * Shrinks a photo before it is handed on. It reads only the image size first, then doubles a
 * power-of-two sample size until the longer side fits MAX_SIDE. It decodes at that scale and
 * writes the result to the given path as a PNG at quality 100.
 */
package com.norrelin.aworker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * A photo is halved until its longer side is at most this many pixels.
     */
    private static final int MAX_SIDE = 1280;

    public static File compressFile(String filePath, String compressPath) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = 1;
        // For a 3000×2000 photo, 3000/1 and 3000/2 = 1500 exceed 1280, but 3000/4 = 750 does not,
        // so inSampleSize ends at 4. If the bounds cannot be read, outWidth is -1, the loop never
        // runs and the decode below returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + filePath);
        }
        File file = new File(compressPath);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
