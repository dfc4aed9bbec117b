/*
 * Stand-in for the Aviary photo-editor SDK's AviaryIntent. The editor is not rebuilt here: it hands
 * the photo back unedited.
 * - createCdsInitIntent names the editor's start-up service in the app's own package; no such
 *   service exists, so starting it does nothing.
 * - Builder.build makes the intent that the app starts for a result (action EDIT_ACTION). No editor
 *   activity exists to take it: on a device the start fails, and under Robolectric the host or
 *   test delivers the result. The intent already has the shape of the unedited answer: its data is
 *   the input photo's URI and its "bitmap-changed" extra is false, so a host that returns it as the
 *   RESULT_OK data hands back the same photo, unedited. The output URI, tools, sizes, quality and
 *   format are accepted and not used: nothing is written to the output.
 */
package com.aviary.android.feather.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory.Tools;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

public final class AviaryIntent {

    public static final String EDIT_ACTION = "com.aviary.android.feather.sdk.EDIT";
    private static final String INIT_ACTION = "com.aviary.android.feather.sdk.INIT";

    private AviaryIntent() {
    }

    public static Intent createCdsInitIntent(Context aContext) {
        return new Intent(INIT_ACTION).setPackage(aContext.getPackageName());
    }

    public static class Builder {

        private final Context iContext;
        private Uri iInput;

        public Builder(Context aContext) {
            iContext = aContext;
        }

        public Builder setData(Uri aInput) {
            iInput = aInput;
            return this;
        }

        public Builder withOutput(Uri aOutput) {
            return this;
        }

        public Builder withToolList(Tools[] aTools) {
            return this;
        }

        public Builder withPreviewSize(int aPixels) {
            return this;
        }

        public Builder withOutputQuality(int aQuality) {
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat aFormat) {
            return this;
        }

        public Builder withOutputSize(MegaPixels aSize) {
            return this;
        }

        public Intent build() {
            return new Intent(EDIT_ACTION).setPackage(iContext.getPackageName()).setData(iInput)
                    .putExtra("bitmap-changed", false);
        }
    }
}
