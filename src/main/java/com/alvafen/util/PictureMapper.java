/*
 * Shows item pictures and shrinks the ones the user supplies. setImage sets or clears a grey
 * filter, then either shows the tag's placeholder at once or lets Glide load the picture, hiding
 * the optional progress bar when loading ends. preparePicture reads the size first, decodes at a
 * power-of-two sample size and writes JPEG through the content resolver, reporting read and write
 * failures as FileNotFoundException.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.domain.Item;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Item pictures: shows a picture (a server URL or a local file) in an image view, and keeps the
 * pictures the user takes or picks as JPEG files named after the item's identifier.
 */
public class PictureMapper {

    /**
     * Upper bound, in pixels, on the longer side after downsampling in preparePicture.
     */
    private static final int MAX_PICTURE_SIZE = 512;
    /**
     * JPEG quality on the 0 to 100 scale of Bitmap.compress, used by both writers below.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * The application context, so the static helpers need no context from the caller and keep no
     * reference to a screen.
     */
    private static Context context() {
        return AviOnApplication.getInstance().getApplicationContext();
    }

    private static int placeholder(Item.Tag tag) {
        // The constant comes first in equals, so a null tag falls through to the dashboard icon
        // like any other tag.
        if (Item.Tag.GROUP.equals(tag)) {
            return R.drawable.icon_group;
        } else if (Item.Tag.SCENE.equals(tag)) {
            return R.drawable.icon_scenes;
        } else if (Item.Tag.CONTROLLER.equals(tag)) {
            return R.drawable.icon_controller;
        }
        return R.drawable.icon_dashboard;
    }

    public static void setImage(Item.Tag tag, ImageView imageView, String picture, String lastUpdate) {
        setImage(tag, imageView, null, picture, lastUpdate, false);
    }

    public static void setImage(Item.Tag tag, ImageView imageView, ProgressBar progressBar, String picture,
                                String lastUpdate) {
        setImage(tag, imageView, progressBar, picture, lastUpdate, false);
    }

    /**
     * Loads the picture, cached under its last update, with the tag's placeholder while loading or
     * when there is none. The progress bar shows while loading; grayed draws it without colour.
     */
    public static void setImage(Item.Tag tag, ImageView imageView, final ProgressBar progressBar, String picture,
                                String lastUpdate, boolean grayed) {
        // Saturation 0 maps every pixel to grey; the else branch clears the filter so a view
        // grayed by an earlier call shows colour again.
        if (grayed) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            imageView.clearColorFilter();
        }
        // A null or empty picture starts no Glide request: only the placeholder and a hidden
        // progress bar.
        if (StringUtils.isNullOrEmpty(picture)) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            imageView.setImageResource(placeholder(tag));
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Uri.parse takes both server URLs and local file URIs. The signature adds
        // String.valueOf(lastUpdate) to the cache key, so a changed last update reloads the same
        // address; a null lastUpdate becomes the key "null".
        Glide.with(imageView)
                .load(Uri.parse(picture))
                .signature(new ObjectKey(String.valueOf(lastUpdate)))
                .placeholder(placeholder(tag))
                .error(placeholder(tag))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // Returning false leaves Glide to put the error drawable into the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Downloads a server picture into the image cache, so it shows without a connection. Blocks,
     * so it runs off the main thread.
     */
    public static void saveBitmap(String link) throws Exception {
        // get() waits until the file is in Glide's disk cache and throws if the download fails.
        Glide.with(context()).downloadOnly().load(link).submit().get();
    }

    public static void saveBitmap(Bitmap bitmap, Uri uri, Context context) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            // Write failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Copies the picture at source to target, scaled down to at most MAX_PICTURE_SIZE a side.
     */
    public static void preparePicture(Uri source, Uri target) throws FileNotFoundException {
        Context context = context();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight; no pixels are
        // allocated.
        bounds.inJustDecodeBounds = true;
        decode(context, source, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the rounded-up scaled longer side exceeds
        // MAX_PICTURE_SIZE; for 3000 px the sides tried are 3000, 1500, 750 and 375, so
        // inSampleSize ends at 8.
        while ((Math.max(bounds.outWidth, bounds.outHeight) + options.inSampleSize - 1) / options.inSampleSize
                > MAX_PICTURE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, source, options);
        // decodeStream returns null when the content is not a decodable image.
        if (bitmap == null) {
            throw new FileNotFoundException("No picture at " + source);
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(target)) {
            // A null stream and a failed compress are both reported as the checked exception
            // callers already handle.
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new FileNotFoundException("Cannot write picture to " + target);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must come first to pass it on
            // unwrapped.
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Scales down, in place, the picture the camera wrote to uri.
     */
    public static void preparePicture(Uri uri) throws FileNotFoundException {
        // Works in place because preparePicture decodes the whole bitmap before it opens the
        // output stream on the same URI.
        preparePicture(uri, uri);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * The picture file of an item, in the app's external pictures folder.
     */
    public static File allocatePictureFile(String identifier) {
        File folder = context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir gives null when external storage is unavailable; internal files are
        // used then.
        if (folder == null) {
            folder = context().getFilesDir();
        }
        // The result of mkdirs is ignored; it is false also when the folder already exists.
        folder.mkdirs();
        // The same identifier always gives the same file, so a new picture replaces the old one.
        return new File(folder, identifier + ".jpg");
    }

    public static Uri getOutputPictureFileUri(String identifier) {
        return Uri.fromFile(allocatePictureFile(identifier));
    }
}
