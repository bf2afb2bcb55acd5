/*
 * Decodes content-URI images on a background pool, shrunk by a power of two while both sides stay
 * at least size pixels. load tags the view with its URI and clears it. The task reads the bounds,
 * picks inSampleSize, then decodes again. On the main thread it sets the bitmap only if the view's
 * tag still equals that URI.
 */
package com.personal.stickers;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * 在后台线程加载贴纸缩略图，缩小到约size像素
 */
public class ImageLoader {
    private final ContentResolver contentResolver;
    private final int size;

    public ImageLoader(ContentResolver contentResolver, int size) {
        this.contentResolver = contentResolver;
        this.size = size;
    }

    public void load(Uri uri, ImageView view) {
        // The view keeps the URI of its current item, so a recycled view ignores earlier loads.
        view.setTag(uri);
        view.setImageDrawable(null);
        // The thread pool lets thumbnails decode in parallel, where AsyncTask's default serial
        // executor would run them one at a time.
        new LoadImageTask(uri, view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        final Uri uri;
        final ImageView view;

        LoadImageTask(Uri uri, ImageView view) {
            this.uri = uri;
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            options.inSampleSize = 1;
            // Example: a 64x64 image with size 32. 64/2 = 32 >= 32, so the sample size becomes 2.
            // Then 64/4 = 16 < 32 stops the loop, giving a 32x32 bitmap.
            while (options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(options);
        }

        private Bitmap decode(BitmapFactory.Options options) {
            InputStream in = null;
            try {
                in = contentResolver.openInputStream(uri);
                // A provider may open no stream; the grid then shows an empty item.
                return in == null ? null : BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            } finally {
                FileUtils.closeQuietly(in);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (uri.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
