/*
 * Stand-in for the Aviary photo-editor SDK's MegaPixels (the editor is not rebuilt here): the
 * largest output size the app asks for.
 */
package com.aviary.android.feather.sdk.internal.headless.utils;

public enum MegaPixels {
    Mp30
}
