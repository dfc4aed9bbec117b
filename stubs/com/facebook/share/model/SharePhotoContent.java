/*
 * Stand-in for the Facebook SDK's SharePhotoContent (the Facebook share service is not rebuilt
 * here): the photos to share.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> iPhotos;

    private SharePhotoContent(Builder aBuilder) {
        iPhotos = new ArrayList<>(aBuilder.iPhotos);
    }

    public static final class Builder {

        private final List<SharePhoto> iPhotos = new ArrayList<>();

        public Builder addPhoto(SharePhoto aPhoto) {
            if (aPhoto != null) {
                iPhotos.add(aPhoto);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
