/*
 * Stand-in for the Facebook Messenger SDK's ShareToMessengerParams (the Messenger service is not
 * rebuilt here): the media to hand to Messenger, its MIME type and the metadata sent with it.
 */
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {

    public final Uri uri;
    public final String mimeType;
    public final String metaData;

    private ShareToMessengerParams(Builder aBuilder) {
        uri = aBuilder.iUri;
        mimeType = aBuilder.iMimeType;
        metaData = aBuilder.iMetaData;
    }

    public static Builder newBuilder(Uri aUri, String aMimeType) {
        return new Builder(aUri, aMimeType);
    }

    public static class Builder {

        private final Uri iUri;
        private final String iMimeType;
        private String iMetaData;

        private Builder(Uri aUri, String aMimeType) {
            iUri = aUri;
            iMimeType = aMimeType;
        }

        public Builder setMetaData(String aMetaData) {
            iMetaData = aMetaData;
            return this;
        }

        public ShareToMessengerParams build() {
            return new ShareToMessengerParams(this);
        }
    }
}
