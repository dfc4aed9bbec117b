package com.solmera.picpal.solmeraUtils;

import android.content.Context;

import com.squareup.picasso.LruCache;

/**
 * The app's Picasso memory cache: Picasso's own LRU cache, sized from the device's memory, that
 * solmeraPicasso reads and evicts directly.
 */
public class solmeraPicassoLruCache extends LruCache {

    public solmeraPicassoLruCache(Context aContext) {
        super(aContext);
    }
}
