/*
 * Loads drawable resources scaled down to save memory. A screen-size prefix picks the sm_, md_ or
 * lg_ variant of the base name, and the bitmap is decoded twice, first for its bounds only and
 * then with a power-of-two sample size. It relies on UiHelper.updateScreenSize having run, since
 * the prefix reads the cached screen size.
 */
package com.norleren.carddeck.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.geometry.Size;

public class BitmapLoader {

    /**
     * Doubles the sample size while halving once more would still leave both sides above the
     * request. For example, 2000x1500 to 400x300 has halves 1000x750, so 1 becomes 2 and then 4;
     * at 4, 750/4=187 is not above 300, so 4 is returned and the decode is 500x375. Images already
     * within the request get 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;

        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;

        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfWidth = rawWidth / 2;
            final int halfHeight = rawHeight / 2;

            while ((halfHeight / sampleSize) > reqHeight
                    && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    private static Bitmap decodeSampled(Resources res, int resId, int reqWidth, int reqHeight) {

        // Get initial bitmap dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, which
        // calculateSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;

        final Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap loadScaledBitmap(String imageName, int reqWidth, int reqHeight) {
        Context context = ActivityHolder.getInstance().activity;

        String imageIconName = getScreenSizePrefix() + imageName;

        int imageIdentifier;
        Resources res;
        res = context.getResources();
        // getIdentifier returns 0 when no drawable has the prefixed name.
        imageIdentifier = res.getIdentifier(imageIconName, "drawable", context.getPackageName());

        return decodeSampled(res, imageIdentifier, reqWidth, reqHeight);
    }

    /**
     * Screens up to 480x853 pixels get sm_, up to 720x1280 get md_, and anything else gets lg_;
     * both sides must fit for a tier to apply.
     */
    private static String getScreenSizePrefix() {
        Size screenSize = UiHelper.getScreenSize();
        if (screenSize.width <= 480 && screenSize.height <= 853) {
            //small
            return "sm_";
        }
        else if (screenSize.width <= 720 && screenSize.height <= 1280) {
            //medium
            return "md_";
        }
        else {
            //large
            return "lg_";
        }
    }
}
