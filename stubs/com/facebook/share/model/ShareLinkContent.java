/*
 * Stand-in for the Facebook SDK's ShareLinkContent (the Facebook share service is not rebuilt
 * here): a link to share, with its title, description and image.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps the title, description, link and image with no getters to read them back, unlike the
 * Facebook SDK's ShareLinkContent, which has them.
 */
public final class ShareLinkContent extends ShareContent {

    private final String iContentTitle;
    private final String iContentDescription;
    private final Uri iContentUrl;
    private final Uri iImageUrl;

    private ShareLinkContent(Builder aBuilder) {
        iContentTitle = aBuilder.iContentTitle;
        iContentDescription = aBuilder.iContentDescription;
        iContentUrl = aBuilder.iContentUrl;
        iImageUrl = aBuilder.iImageUrl;
    }

    public static final class Builder {

        private String iContentTitle;
        private String iContentDescription;
        private Uri iContentUrl;
        private Uri iImageUrl;

        public Builder setContentTitle(String aContentTitle) {
            iContentTitle = aContentTitle;
            return this;
        }

        public Builder setContentDescription(String aContentDescription) {
            iContentDescription = aContentDescription;
            return this;
        }

        public Builder setContentUrl(Uri aContentUrl) {
            iContentUrl = aContentUrl;
            return this;
        }

        public Builder setImageUrl(Uri aImageUrl) {
            iImageUrl = aImageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
