/*
 * Stand-in for the Facebook SDK's Sharer (the Facebook share service is not rebuilt here): the
 * result a share answers with on success.
 */
package com.facebook.share;

public interface Sharer {

    class Result {

        private final String iPostId;

        public Result(String aPostId) {
            iPostId = aPostId;
        }

        public String getPostId() {
            return iPostId;
        }
    }
}
