package com.solmera.picpal.solmeraUtils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;

import com.solmera.picpal.solmeraCommon.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Contains functions for writing byte arrays into memory
 */
public class solmeraFileUtils {
    /**
     * Tag used for every log line from this class.
     */
    public static String TAG = "FileUtils";

    /**
     * Interface to be implemented by class calling saveFileAsync
     */
    public interface FileWriteAsyncListener {
        /**
         * FileWriteAsync calls this on the UI thread, with aIsSuccess true only when aFilePath is
         * non-null and non-empty.
         */
        void onWriteComplete(boolean aIsSuccess, final String aFilePath);
    }

    /**
     * Interface to be implemented by class using FileWriteIntoPathAsync
     */
    public interface FileWriteIntoPathListener {
        /**
         * FileWriteIntoPathAsync calls this on the UI thread, with aIsSuccess true only when
         * aFilePath is non-null and non-empty.
         */
        void onWriteIntoPathComplete(boolean aIsSuccess, final String aFilePath);
    }

    /**
     * Static Inner class that writes given byte array into given path
     */
    public static class FileWriteIntoPathAsync extends AsyncTask<Void, Void, Void> {

        /**
         * These are held until onPostExecute, so the byte array stays reachable for the whole
         * write.
         */
        FileWriteIntoPathListener iListener;
        byte[] iDataToStore;
        String iFilePath;
        Context iContext;

        public FileWriteIntoPathAsync(Context aContext, byte[] aData, String aFilePath,
                FileWriteIntoPathListener aListener) {
            // init
            iListener = aListener;
            iFilePath = aFilePath;
            iDataToStore = aData;
            iContext = aContext;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The requested path is replaced by saveToDisk's return value, so the listener
            // receives the path actually produced, and success is judged from it.
            iFilePath = solmeraGenericUtils.saveToDisk(iFilePath, iDataToStore, iContext);
            return null;
        }

        @Override
        protected void onPostExecute( final Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground. A cancelled task skips this, so no
            // callback fires and the fields keep their values.
            if(iListener != null)
                iListener.onWriteIntoPathComplete(iFilePath != null && !iFilePath.isEmpty(), iFilePath);
            // delete the data
            iDataToStore = null;
            iFilePath = null;
            iListener = null;
        }
    }

    /**
     * Static inner class for file write asynchronously
     * onWriteComplete callback is called after completion
     */
    private static class FileWriteAsync extends AsyncTask<Void, Void, String> {

        FileWriteAsyncListener mListener;
        boolean isStoreInProfilesPath;
        byte[] mDataToStore;
        Context mContext;
        String mFileName;

        public FileWriteAsync(final FileWriteAsyncListener aListener, Context aContext, byte[] aData,
                final String aFileName, boolean aStoreInProfilesPath) {
            // init
            mListener = aListener;
            mFileName = aFileName;
            isStoreInProfilesPath = aStoreInProfilesPath;
            mDataToStore = aData;
            mContext = aContext;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread. The returned path is handed to onPostExecute as result.
            return solmeraGenericUtils.saveToDisk(mFileName, mDataToStore, mContext, isStoreInProfilesPath);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Success means a non-null, non-empty path. A cancelled task never reaches this
            // callback.
            if(mListener != null)
                mListener.onWriteComplete(result != null && !result.isEmpty(), result);
            // delete the data
            mDataToStore = null;
            mFileName = null;
            mListener = null;
        }
    }

    /**
     * Async wrapper to save a file
     * @param aData bytearray that has to be stored
     * @param aListener result is received in the callback
     */
    public static void saveFileAsync(final FileWriteAsyncListener aListener, Context aContext,
                                byte[] aData, final String aFileName, boolean aStoreInProfilesPath) {
        // A new task is made per call because an AsyncTask instance can run only once.
        FileWriteAsync lFileWriteAsync = new FileWriteAsync(aListener, aContext, aData,
                aFileName, aStoreInProfilesPath);
        // AsyncTask.execute must be called from the UI thread. The three nulls fill the unused
        // Void varargs.
        lFileWriteAsync.execute(null, null, null);
    }

    /**
     * Sync wrapper to save a file
     * @param aData bytearray that has to be stored
     */
    public static String saveFileSync(Context aContext,byte[] aData, final String aFileName,
            boolean aStoreInProfilesPath) {
        // Writes on the calling thread and blocks until saveToDisk returns.
        return solmeraGenericUtils.saveToDisk(aFileName, aData, aContext, aStoreInProfilesPath);
    }

    /**
     * Deletes the entries inside the Media and Profiles default directories but keeps the
     * directories. A directory that does not exist is skipped.
     */
    public static void deleteAllImages(Context context)
    {
        File log ;
        String MediaDir = solmeraGenericUtils.getDefaultFilePath(context, "Media");;
        log = new File(MediaDir);
        File[] files;
        if(log.exists())
        {
            Logger.d(TAG,"Media dir is present");
            files=log.listFiles();

            // listFiles returns null only when the path is not a directory or cannot be read. An
            // empty directory gives an empty array and still reaches DeleteFiles.
            if(files == null)
            {
                Logger.e(TAG,"There are no files in the directory");
            }
            else {
                Logger.d(TAG,"Deleting media files");
                solmeraGenericUtils.DeleteFiles(files);
            }
        }

        String ProfilesDir = solmeraGenericUtils.getDefaultFilePath(context, "Profiles");;
        log =new File(ProfilesDir);
        if(log.exists())
        {
            Logger.d(TAG,"profile dir is present");
            files=log.listFiles();

            if(files == null)
            {
                Logger.e(TAG,"There are no files in the directory");
            }
            else {
                Logger.d(TAG,"Deleting profile files");
                solmeraGenericUtils.DeleteFiles(files);
            }
        }

        String lTempDir = solmeraGenericUtils.getDefaultFilePath(context, "Media");;
        log =new File(lTempDir);
        if(log.exists())
        {
            Logger.d(TAG,"profile dir is present");
            files=log.listFiles();

            if(files == null)
            {
                Logger.e(TAG,"There are no files in the directory");
            }
            else {
                Logger.d(TAG,"Deleting profile files");
                solmeraGenericUtils.DeleteFiles(files);
            }
        }
    }

    /*get external storage directory*/
    public static File getExternalStorage()
    {
        // Returns the primary shared storage root. It may not be mounted; see
        // isExternalStorageWritable.
        Logger.d(TAG,"getting external storage directory");

        return (Environment.getExternalStorageDirectory());
    }
    /**
     * Makes a copy of collage image for future use
     */
    public static synchronized void copyCollageImage(File aSource, File aDestination) throws IOException {
        Logger.d(TAG, "Making another copy of collage image");
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try{
            // The destination is opened first, so it is created or truncated even when opening the
            // source then fails.
            outStream = new FileOutputStream(aDestination);
            inStream = new FileInputStream(aSource);
            // copy
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            // read returns -1 at end of file. Only bytesRead bytes are written because the last
            // chunk is usually partial: a 10000-byte file copies as 4096 + 4096 + 1808.
            while((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Close failures are logged and swallowed. A read or write IOException from the try
            // block still propagates to the caller.
            Logger.d(TAG,"Flusing out the rest");
            if(outStream !=null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, "exception while making another copy");
                    e.printStackTrace();
                }
            }
            if(inStream !=null)
            {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Logger.e(TAG,"exception while closing input stream");
                }

            }
        }
    }

    /**Get list of collage files */
    public static File[] getCollageFilesList(final Context context) {
        File[] galleryfiles = null;
        // try to get the directory
        String galleryDirPlaybackPath = solmeraGenericUtils.getDefaultFilePath(context, "Media");
        // An empty path is rejected before a File is built from it. A null path would throw here.
        if(galleryDirPlaybackPath.isEmpty()) {
            Logger.e(TAG, "Directory Path is empty");
        } else {
            File gallery = new File(galleryDirPlaybackPath);
            galleryfiles = gallery.listFiles();
        }

        // Null when the path is empty, not a directory or unreadable. An empty directory gives an
        // empty array.
        return galleryfiles;
    }

    /** Saves bitmap to disk and returns the absolute path string */
    public static String saveToInternalStorage(Context aContext, Bitmap aBitmapImage){
        Logger.d(TAG, "saveToInternalStorage is called");
        String lPath = null;
        if(aBitmapImage == null)
            Logger.d(TAG, "aBitmapImage is null");
        else {
            Logger.d(TAG, "saving aBitmapImage in private folder");
            // private app directory app_Profile
            ContextWrapper cw = new ContextWrapper(aContext);
            Logger.d("Profile Pics Storage","saveToInternalSorage Storage Directory: " + cw.getFilesDir().getPath());
            // getDir creates the app-private directory app_Profile if it is missing.
            File directory = cw.getDir("Profile", Context.MODE_PRIVATE);
            Logger.d("Profile Pics Storage","saveToInternalSorage Stored Directory: " + directory);
            // Create imageDir
            Random rand = new Random();

            // nextInt can be negative, giving names like profile_pic-1532.png. A repeated number
            // overwrites the earlier file.
            File mypath = new File(directory,"profile_pic" + rand.nextInt() + ".png");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // Use the compress method on the BitMap object to write image to the OutputStream
                aBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                solmeraGenericUtils.closeQuietly(fos);
            }

            // The bitmap is recycled even if the write failed, so callers must not draw or reuse
            // it after this call.
            if (aBitmapImage != null && !aBitmapImage.isRecycled())
            {
                try
                {
                    aBitmapImage.recycle();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The path is returned even when writing threw, so the file may be missing or partial.
            lPath = mypath.getAbsolutePath().toString();
        }

        return lPath;
    }


    /**
     * Writes a byte array to the public Pictures directory
     * @param aData byte array data to write into file
     * @param aFileName file name of the file
     */
    public static void saveByteArrayToPicturesDirectory(byte[] aData, String aFileName) {
        if(aData == null || aFileName == null) {
            Logger.e(TAG, "Either aData or aFileName is null. Return");
        } else {
            // A file with the same name is overwritten. The Pictures directory is not created
            // here; if it is absent, opening the stream throws, and the failure is only logged.
            File lSampleFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), aFileName);
            try {
                Logger.d(TAG, "Writing into file with path " + lSampleFile.getAbsolutePath());
                FileOutputStream lOutPutJPEGFileStream  = new FileOutputStream(lSampleFile);
                try {
                    lOutPutJPEGFileStream.write(aData);
                } finally {
                    lOutPutJPEGFileStream.close();
                }
            } catch (Exception e) {
                Logger.e(TAG, "Exception while writing into file");
                e.printStackTrace();
            }
        }
    }

    /**
     * returns resolution of given file path
     * @param aFilePath file path whose resolution is needed
     * @return point containing width and height, or null if no path is given
     */
    public static Point getFileResolution(String aFilePath) {
        Logger.d(TAG, "getFileResolution() ++");
        Point lFileSize = null;
        if(aFilePath == null) {
        } else {
            Logger.d(TAG, "Decoding for filepath " + aFilePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header. No pixels are allocated and decodeFile returns null, so
            // the size comes from options.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(aFilePath, options);
            // result
            lFileSize = new Point();
            // outWidth and outHeight are -1 when the file cannot be decoded, so a non-null Point
            // does not prove the file is an image.
            lFileSize.x = options.outWidth;
            lFileSize.y = options.outHeight;

            Logger.d(TAG, "getFileResolution() --");
        }
        return lFileSize;
    }

    /**
     * returns resolution of given resource
     * @param aResource resource ID whose resolution is needed
     * @return point containing width and height, or null if resource ID is 0
     */
    public static Point getResourceResolution(Context aContext, int aResource) {
        Logger.d(TAG, "getResourceResolution() ++");
        Point lResourceSize = null;
        // 0 is never a valid Android resource ID, so it serves as "no resource".
        if(aResource == 0) {
        } else {
            Logger.d(TAG, "Decoding for resource ID " + aResource);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(aContext.getResources(), aResource, options);
            // result
            lResourceSize = new Point();
            lResourceSize.x = options.outWidth;
            lResourceSize.y = options.outHeight;

            Logger.d(TAG, "getFileResolution() --");

        }
        return lResourceSize;
    }

    /**
     * Returns the byte array of a given file
     * @param file file whose bytes are needed
     * @return byte array that has the contents of the file
     * @throws IOException
     */
    public static byte[] getFileBytes(File file) throws IOException {
        Logger.d(TAG, "getFileBytes()++");
        // The length is read before opening and cast to int. A 3,000,000,000-byte file becomes
        // -1,294,967,296, and the allocation throws NegativeArraySizeException.
        byte[] lByteArray = new byte[(int) file.length()];
        DataInputStream lStream = new DataInputStream(new FileInputStream(file));
        // readFully throws EOFException if the file shrank after its length was taken. Bytes added
        // after that are not read.
        try {
            lStream.readFully(lByteArray);
        } finally {
            lStream.close();
        }
        Logger.d(TAG, "getFileBytes()--");
        return lByteArray;
    }

    /**
     * Generates a temporary/reusable path in the private pendingMedia directory for a given id
     * @param aPicpalID ID of the message. If no ID is given, this function returnes null
     * @return path string generated using given id
     */
    public static String generateTempFileMediaPath(Context aContext, String aPicpalID) {
        Logger.d(TAG, "generateTempFileMediaPath(ID)++");
        String lPath;
        if(aPicpalID == null) {
            Logger.e(TAG, "ID is null");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aPicpalID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_pendingMedia
            File directory = cw.getDir("pendingMedia", Context.MODE_PRIVATE);
            // The same ID always gives the same path, e.g. "42" gives
            // .../app_pendingMedia/temp_42.jpg, so a later write replaces the earlier file.
            lPath = directory.getAbsolutePath() + "/temp_" + aPicpalID + ".jpg";
        }
        Logger.d(TAG, "generateTempFileMediaPath(ID)--");
        return lPath;
    }

    /**
     * Generates a path in the private pendingMedia directory for a given file name
     * @param aFileName name of the file. If no name is given, this function returnes null
     * @return path string generated using given file name
     */
    public static String generateFileInPendingMediaFolder(Context aContext, String aFileName) {
        Logger.d(TAG, "generateFileInPendingMediaFolder(ID)++");
        String lPath;
        if(aFileName == null) {
            Logger.e(TAG, "ID is null");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aFileName);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_pendingMedia
            File directory = cw.getDir("pendingMedia", Context.MODE_PRIVATE);
            // The name is appended unchanged; only null is rejected.
            lPath = directory.getAbsolutePath() + "/" + aFileName;
        }
        Logger.d(TAG, "generateFileInPendingMediaFolder(ID)--");
        return lPath;
    }

    public static String generatePicpalSelfTempFile(Context aContext) {
        Logger.d(TAG, "generatePicpalSelfTempFile(ID)++");
        ContextWrapper cw = new ContextWrapper(aContext);
        File directory = cw.getDir("Media", Context.MODE_PRIVATE);
        // Fixed file name, so every call returns the same path and each write replaces the
        // previous one.
        String lPicPath = directory.getAbsolutePath() + "/picpal_self_temp.jpg";
        Logger.d(TAG, "generatePicpalSelfTempFile(ID)--");
        return lPicPath;
    }

    /**
     * Generates a permanent path in the private Media directory for a given id
     * @param aPicpalID ID of the message. If no ID is given, this function returnes null
     * @return path string generated using given id
     */
    public static String generateParticipantMediaPath(Context aContext, String aPicpalID,
                                                      String aParticipantID) {
        Logger.d(TAG, "generateTempFileMediaPath(ID)++");
        String lPath;
        // Only the message ID is checked. A null participant ID is concatenated as the text
        // "null", e.g. "7_null.jpg".
        if(aPicpalID == null) {
            Logger.e(TAG, "ID is null");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aPicpalID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            // Message "7" with participant "3" gives .../app_Media/7_3.jpg.
            lPath = directory.getAbsolutePath() +"/" + aPicpalID + "_"+ aParticipantID + ".jpg";
            Logger.d(TAG, "generateTempFileMediaPath(ID)--");
        }
        return lPath;
    }
    /**
     * Generates a permanent path in the private Media directory for a given id
     * @param aPicpalID ID of the message. If either ID is not given, this function returnes null
     * @return path string generated using given id
     */
    public static String generateParticipantMediaPathWithText(Context aContext, String aPicpalID,
                                                      String aParticipantID) {
        Logger.d(TAG, "generateTempFileMediaPath(ID)++");
        String lPath;
        if(aPicpalID == null || aParticipantID == null) {
            Logger.e(TAG, "ID is null");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aPicpalID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            // The "_withText" suffix keeps this file apart from the plain one: "7","3" gives
            // 7_3_withText.jpg.
            lPath = directory.getAbsolutePath() +"/" + aPicpalID + "_"+ aParticipantID +
                    "_withText.jpg";
            Logger.d(TAG, "generateTempFileMediaPath(ID)--");
        }
        return lPath;
    }
    /**
     * Generates a permanent path in the private Media directory for a given id
     * @param aFriendID ID of the friend. If either ID is not given, this function returnes null
     * @return path string generated using given id
     */

    public static String generateParticipantMediaFile(Context aContext, String aPicpalID,
                                                      String aFriendID) {
        Logger.d(TAG, "generateParticipantMediaFile(ID)++");
        String lPath;
        // Both IDs are required here. The path format matches generateParticipantMediaPath for the
        // same pair.
        if(aPicpalID == null || aFriendID == null) {
            Logger.e(TAG, "ID is null");
            Logger.d(TAG, "generateParticipantMediaFile(ID)--");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aFriendID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            lPath = directory.getAbsolutePath() +"/" + aPicpalID + "_"+ aFriendID + ".jpg";
            Logger.d(TAG, "generateParticipantMediaFile(ID)--");
        }
        return lPath;
    }
    /**
     * Generates a permanent path in the private Media directory for a given id
     * @param aFriendID ID of the friend. If either ID is not given, this function returnes null
     * @return path string generated using given id
     */

    public static String generateParticipantMediaFileWithText(Context aContext, String aPicpalID,
                                                      String aFriendID) {
        Logger.d(TAG, "generateParticipantMediaFile(ID)++");
        String lPath;
        if(aFriendID == null || aPicpalID == null) {
            Logger.e(TAG, "ID is null");
            Logger.d(TAG, "generateParticipantMediaFile(ID)--");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aFriendID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            // Same name as generateParticipantMediaPathWithText for the same pair of IDs.
            lPath = directory.getAbsolutePath() +"/" + aPicpalID + "_"+ aFriendID +
                    "_withText.jpg";
            Logger.d(TAG, "generateParticipantMediaFile(ID)--");
        }
        return lPath;
    }

    /*
     * Generates picpal path, or null if no ID is given
     * @param aPicpalID ID of the message.
     */
    public static String generatePicpalPath(Context aContext, String aPicpalID) {
        Logger.d(TAG, "doesPicpalFileExist callled");
        String lPath =null;
        if (aPicpalID != null) {
            Logger.d(TAG, "profileimageid is "+aPicpalID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            // Uses ".jpeg", unlike the ".jpg" of the participant paths, so anything that looks
            // this file up must use the same extension.
            lPath = directory.getAbsolutePath() +"/" + aPicpalID + ".jpeg";
        }
        return lPath;

    }

    public static String generatePicpalPathWithText(Context aContext, String aPicpalID) {
        Logger.d(TAG, "doesPicpalFileExist callled");
        String lPath =null;
        if (aPicpalID != null) {
            Logger.d(TAG, "profileimageid is "+aPicpalID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            // "5" gives .../app_Media/5_withText.jpeg.
            lPath = directory.getAbsolutePath() +"/" + aPicpalID +"_withText.jpeg";
        }
        return lPath;
    }


    /**
     * Checks if external storage is available for read and write
     * @return boolean indicating availability of storage
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED means read-write. A read-only mount returns false here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if external storage is available to at least read
     * @return boolean indicating availability of storage
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as readable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * This function deletes file from the given path
     * @param aFilePath file path to be deleted
     */
    public static void deleteFileFromPath(String aFilePath) {
        Logger.d(TAG, "deleteFileFromPath()++");
        if(aFilePath == null) {
            Logger.e(TAG, "aFilePath is null");
        } else {
            Logger.d(TAG, "deleting file from Path " + aFilePath);
            File lFileToDelete = new File(aFilePath);
            // The result of delete is ignored. A directory is removed only if it is empty.
            if(lFileToDelete != null && lFileToDelete.exists()) {
                Logger.d(TAG, aFilePath + "File deleted successfully");
                lFileToDelete.delete();
            } else {
                Logger.e(TAG, "lFileToDelete is either null or doesn't exists. Cannot delete");
            }
        }
        Logger.d(TAG, "deleteFileFromPath()--");
    }

    /**
     * Generates the detail view path in the private Media directory
     * @param aPicpalID ID of the message. If no ID is given, this function returnes null
     * @return path string of the detail view file
     */
    public static String generatePicpalDetailViewFile(Context aContext, String aPicpalID) {
        Logger.d(TAG, "generateTempFileMediaPath(ID)++");
        String lPath;
        if(aPicpalID == null) {
            Logger.e(TAG, "ID is null");
            lPath = null;
        } else {
            Logger.d(TAG, "Generating temp file path of ID " + aPicpalID);
            ContextWrapper cw = new ContextWrapper(aContext);
            // private app directory app_Media
            File directory = cw.getDir("Media", Context.MODE_PRIVATE);
            // The ID only gates null. Every ID maps to the same detail_view.jpg, so only one
            // detail view file exists at a time.
            lPath = directory.getAbsolutePath() + "/detail_view.jpg";
            Logger.d(TAG, "generateTempFileMediaPath(ID)--");
        }
        return lPath;
    }





}
