/*
 * Stand-in for the Aviary photo-editor SDK's ToolLoaderFactory (the editor is not rebuilt here):
 * the editing tools the app lists for the editor.
 */
package com.aviary.android.feather.sdk.internal.filters;

public final class ToolLoaderFactory {

    private ToolLoaderFactory() {
    }

    public enum Tools {
        CROP, EFFECTS, SHARPNESS, REDEYE, WHITEN, DRAW, BLEMISH, ORIENTATION, FOCUS, BLUR, VIGNETTE, LIGHTING, COLOR
    }
}
