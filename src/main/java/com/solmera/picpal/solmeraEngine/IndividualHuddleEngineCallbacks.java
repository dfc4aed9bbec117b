package com.solmera.picpal.solmeraEngine;

/**
 * This class declares all the specific interfaces required to handle asynchronous call backs
 *
 */
public class IndividualHuddleEngineCallbacks {

    /**
     * This interface is used of the method to be implemented to be called when
     * the capture image is written to the file
     *
     */

    public interface OnCapturedImageFileWriteCompleteListener {
        /**
         * Called when the captured image has been written to a file.
         */
        public void onCapturedImageFileWriteComplete(String huddleId, String capturedImagePath);

    }
    /**
     * This interface is used of the method to be implemented to be called when
     * certain image process on the capture image is processed
     *
     */
    public interface OnProcessCapturedImageCompletionListener {
        /**
         * Called when processing of the captured image has completed.
         */
        public void OnProcessCapturedImageComplete(String huddleId, String imageId);
    }

    /**
     * This interface is used of the method to be implemented to be called when
     * certain image edit (for example: enhance) is processed
     *
     */
    public interface OnEditImageCompletionListener {
        /**
         * Called when the image edit has completed.
         */
        public void OnImageEditComplete(String huddleId);
    }
    /**
     * This interface is used of the method to be implemented to be called when
     * retake is completed
     *
     */
    public interface OnRetakeCompletionListener {
        /**
         * Called when the retake has completed.
         */
        public void OnRetakeComplete(String huddleId);
    }

}
