package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class solmeraPicassoUitls {

    /**
     * Only returns a bitmap if Picasso delivers it before into() returns, as on a memory cache
     * hit. Otherwise the result is null. This uses the library's default instance, not the one in
     * solmeraPicasso.
     */
    public static Bitmap retrieve(Context aContext, String url) {
        CacheTarget lTarget = new CacheTarget();
        Picasso.with(aContext).load(url).into(lTarget);
        return lTarget.getCacheBitmap();
    }

    private static class CacheTarget implements Target {
        private Bitmap cacheBitmap;

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            cacheBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load leaves the getter returning null.
            cacheBitmap = null;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        public Bitmap getCacheBitmap(){
            return cacheBitmap;
        }
    }

}
