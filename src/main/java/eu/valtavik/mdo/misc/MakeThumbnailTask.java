/*
 * Loads or builds a small preview bitmap for an image file on a background thread and shows it in
 * an ImageView. doInBackground takes the image path as its first argument. If a sibling ".thumb"
 * file exists it decodes that; otherwise it reads the image bounds, picks a power-of-two sample
 * size with calculateInSampleSize, decodes a reduced bitmap and writes it as PNG to the sibling
 * file for later runs. onPostExecute then runs on the UI thread and sets the bitmap only when both
 * the view and the bitmap are non-null.
 */
package eu.valtavik.mdo.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MakeThumbnailTask extends AsyncTask <String, Void, Bitmap> {

    final Context context_m;
    final ImageView imageView_m;

    public MakeThumbnailTask(Context context, ImageView imageView) {
        context_m = context;
        imageView_m = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        File largeFile = new File(params[0]);
        Bitmap thumbnail = null;

        if(!largeFile.exists()) {
            Log.e("MDO", "File " + largeFile.getAbsolutePath() + " doesn't exist!");
            // Returning null here means onPostExecute leaves the ImageView unchanged.
            return thumbnail;
        }

        // The cache file sits next to the source with a suffix, so "a/photo.jpg" is cached as
        // "a/photo.jpg.thumb" and the next call takes the branch below instead of decoding the
        // full image.
        File thumbFile = new File(largeFile.getAbsolutePath() + ".thumb");

        if(thumbFile.exists()) {
            // Thumbnail does exist. Load it from its file
            Log.d("MakeThumbnailTask", "Thumbnail exists, no need to make a new one.");
            thumbnail = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
        } else {
            // Thumbnail doesn't exist. Make a thumbnail from the large file
            Log.d("MakeThumbnailTask", "Thumbnail thumbnail does not exitst. Making a new one...");

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight, which the sizing step below needs.
            BitmapFactory.decodeFile(largeFile.getAbsolutePath(), options);

            // Calculate inSampleSize. Want target size 1/6 of display size
            float w = options.outWidth;
            float h = options.outHeight;
            float ratio = w/h;
            WindowManager wm = (WindowManager) context_m.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The target is one sixth of the display's longer side, and the requested width keeps
            // the image's aspect ratio. For example, a 1080x1920 display gives 320, and a
            // 4000x3000 image (ratio 1.333) requests 426x320.
            int targetSize = Math.max(height, width) / 6;
            // For that 4000x3000 example, the half sizes are 2000x1500, and the loop doubles the
            // sample size 1→2→4→8 until 1500/8=187 is no longer above 320, so the image decodes at
            // about 500x375.
            options.inSampleSize = calculateInSampleSize(options, (int)(targetSize * ratio), targetSize);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Clearing the flag makes this second decode return real pixels, reduced by the sample
            // size set above.
            thumbnail = BitmapFactory.decodeFile(largeFile.getAbsolutePath(), options);

            // Store the thumbnail on device
            FileOutputStream stream = null;
            try {
                Log.d("MakeThumbnailTask", "Saving thumbnail to file...");
                stream = new FileOutputStream(thumbFile);
                // PNG is lossless, so the platform ignores the quality value 85.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 85, stream);
            } catch(Exception ex) {
                Log.d("MakeThumbnailTask", "##### Saving thumbnail failed! #####");
                ex.printStackTrace();
            } finally {
                // Closing happens in finally so the file handle is released whether compress
                // succeeded or threw.
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return thumbnail;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        // The view may be null, and the bitmap is null when the source file is missing.
        if(imageView_m != null && result != null) {
            imageView_m.setImageBitmap(result);
        }
    }

    /**
     * Returns 1 when the image already fits the requested size. Otherwise it returns the largest
     * power of two for which both half-dimensions, divided by it, still exceed the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
