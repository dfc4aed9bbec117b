/*
 * Keeps one lazily created Picasso instance whose memory cache is a solmeraPicassoLruCache, and
 * exposes that same cache for direct reads, writes and removals by key. Images loaded through
 * with() and bitmaps stored through putBitmap therefore share one cache.
 */
package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.solmera.picpal.solmeraCommon.Logger;
import com.squareup.picasso.Picasso;

public class solmeraPicasso {
    private static solmeraPicasso sSolmeraPicasso = null;
    private static String TAG = "solmeraPicasso";
    private Picasso iPicasso;
    private Context iContext;
    private solmeraPicassoLruCache iPicassoLruCache;

    /**
     * Only the first caller's context is kept; context arguments passed on later calls are
     * ignored.
     */
    public static solmeraPicasso getInstance(Context aContext) {
        if(sSolmeraPicasso == null) {
            sSolmeraPicasso = new solmeraPicasso(aContext);
        }
        return sSolmeraPicasso;
    }

    private solmeraPicasso(Context aContext){
        iContext = aContext;

        iPicassoLruCache = new solmeraPicassoLruCache(iContext);

        Picasso.Builder lPicassoBuilder = new Picasso.Builder(iContext);
        // Picasso is given the same cache object that the accessors below use, so entries put or
        // cleared here affect later loads.
        lPicassoBuilder.memoryCache(iPicassoLruCache);
        iPicasso = lPicassoBuilder.build();
    }

    public static Picasso with(Context aContext){
        return getInstance(aContext).iPicasso;
    }

    public Bitmap getBitmap(String aKey)
    {
        Logger.d(TAG, "getBitmap aKey: " + aKey);
        return iPicassoLruCache.get(aKey);
    }

    public void putBitmap(String aKey, Bitmap aValue)
    {
        Logger.d(TAG, "putBitmap aKey: " + aKey);
        iPicassoLruCache.set(aKey, aValue);
    }

    public void clearBitmap(String aKey)
    {
        Logger.d(TAG, "clearBitmap aKey: " + aKey);
        iPicassoLruCache.clearKeyUri(aKey);
    }

    public void clearCache()
    {
        Logger.d(TAG, "clearCache");
        iPicassoLruCache.clear();
    }
}
