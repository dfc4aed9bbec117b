/*
 * Stand-in for the Facebook SDK's SharePhoto (the Facebook share service is not rebuilt here): a
 * photo to share, with its caption.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {

    private final Bitmap iBitmap;
    private final String iCaption;

    private SharePhoto(Builder aBuilder) {
        iBitmap = aBuilder.iBitmap;
        iCaption = aBuilder.iCaption;
    }

    public static final class Builder {

        private Bitmap iBitmap;
        private String iCaption;

        public Builder setBitmap(Bitmap aBitmap) {
            iBitmap = aBitmap;
            return this;
        }

        public Builder setCaption(String aCaption) {
            iCaption = aCaption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
