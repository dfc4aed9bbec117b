/*
 * Stand-in for the Facebook SDK's ShareContent (the Facebook share service is not rebuilt here):
 * what ShareDialog.show takes, a link or photos.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
