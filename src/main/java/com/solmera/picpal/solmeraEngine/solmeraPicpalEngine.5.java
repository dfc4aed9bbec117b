package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.graphics.Bitmap;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHttpExecutor;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine for picpal operations: parsing text overlays, building share images, unfriending,
 * removing own and shared picpals, status enquiries and intermediate collage downloads.
 */
public class solmeraPicpalEngine {

    /**
     * Lock object for iInDownloadPictureHashMap. It is the same object as this, so
     * synchronized(myThis) and synchronized(this) share one monitor.
     */
    final private solmeraPicpalEngine myThis = this;
    private ArrayList<Object> iList = null;
    /**
     * Maps a picpal ID to its running intermediate-collage download. At most one executor is
     * tracked per ID, and access is guarded by this instance's monitor.
     */
    private HashMap<String, solmeraHttpExecutor> iInDownloadPictureHashMap = new HashMap<String, solmeraHttpExecutor>();
    private Context iContext;
    private solmeraMediaEngine iMediaEngine;
    private static solmeraPicpalEngine iPicpalEngine = null;
    private solmeraHttpEngine iHttpEngine;

    public ArrayList<solmeraTextInfo> parseTextInfo(String aTextInfoString) {
        Logger.d("solmeraPicpalEngine", "parseTextInfo()++");
        ArrayList<solmeraTextInfo> lTextInfoList = new ArrayList<solmeraTextInfo>();
        // Null or empty input yields an empty list, never null.
        if (aTextInfoString == null || aTextInfoString.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "aText");
        } else {
            try {
                Logger.d("solmeraPicpalEngine", "lTextInfo is JSON Array");
                JSONArray lTextJsonArray = new JSONArray(aTextInfoString);
                // Every element needs a text string plus position and font objects. A missing key
                // throws JSONException.
                for (int i = 0; i < lTextJsonArray.length(); i++) {
                    JSONObject lTextPositionObject = lTextJsonArray.getJSONObject(i);
                    JSONObject lTextPosition = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
                    JSONObject lTextFont = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
                    solmeraTextInfo lNewTextInfo = new solmeraTextInfo();
                    lNewTextInfo.setText(lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT));
                    lNewTextInfo.setTextWidth(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W));
                    lNewTextInfo.setTextHeight(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H));
                    lNewTextInfo.setTextX(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X));
                    lNewTextInfo.setTextY(lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y));
                    lNewTextInfo.setTextSize(lTextFont.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE));
                    Logger.d("solmeraPicpalEngine", "lNewTextInfo: ");
                    lTextInfoList.add(lNewTextInfo);
                }
            } catch (JSONException e) {
                Logger.e("solmeraPicpalEngine", "JSONException while parsing");
                e.printStackTrace();
                // Returns the entries parsed before the failing element, so a malformed item
                // truncates the list rather than emptying it.
                return lTextInfoList;
            }
            Logger.d("solmeraPicpalEngine", "parseTextInfo()--");
        }
        return lTextInfoList;
    }

    public void getImageToShare(String aPicpalID, String aDestinationPath, boolean aOverWrite, boolean aIsImageWithText, final solmeraPicpalEngineCallbacks.OnCollageWithTextCreateListener aListener) {
        Logger.d("solmeraPicpalEngine", "getImageToShare() ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            if (aListener != null) {
                aListener.onCollageWithTextCreated("ID is null", null, null);
            }
        } else {
            String lCollagePath = null;
            ArrayList<solmeraTextInfo> lTextInfo = getTextInfoList(aPicpalID);
            Logger.d("solmeraPicpalEngine", "TextInfo list " + lTextInfo.toString());
            // The version with text is preferred. The plain collage is used when it is absent or
            // its path is empty.
            if (doesPicpalFileWithTextExist(iContext, aPicpalID)) {
                Logger.d("solmeraPicpalEngine", "getImageToShare: Picpal file with text exists. Giving that path");
                lCollagePath = solmeraFileUtils.generatePicpalPathWithText(iContext, aPicpalID);
                Logger.d("solmeraPicpalEngine", "lCollagePath: " + lCollagePath);
            }
            if (lCollagePath == null || lCollagePath.isEmpty()) {
                Logger.d("solmeraPicpalEngine", "getImageToShare: collage file without text");
                lCollagePath = doesPicpalFileExist(aPicpalID);
            }
            // A null result from either lookup means no collage is stored, and this is reported
            // through the listener.
            if (lCollagePath == null) {
                if (aListener != null) {
                    aListener.onCollageWithTextCreated("Collage Not found", null, null);
                }
            } else {
                iList = solmeraImageUtils.getImageToShare(iContext, lCollagePath, lTextInfo, new solmeraImageUtils.OnShareImageAvailable() {
                    @Override
                    public void onShareImageAvailable(String aError, String aImagePath, Bitmap aBitmap) {
                        Logger.d("solmeraPicpalEngine", "onShareImageAvailable()++");
                        // The list returned below is released once the share image is ready.
                        if (iList != null) {
                            iList.clear();
                            iList = null;
                        }
                        if (aError != null) {
                            Logger.e("solmeraPicpalEngine", aError);
                            if (aListener != null) {
                                aListener.onCollageWithTextCreated(aError, null, null);
                            }
                        } else {
                            Logger.d("solmeraPicpalEngine", "SharedImagePath is " + aImagePath);
                            if (aListener != null) {
                                aListener.onCollageWithTextCreated(null, aImagePath, aBitmap);
                            }
                            Logger.d("solmeraPicpalEngine", "onShareImageAvailable()--");
                        }
                    }
                }, aDestinationPath, aOverWrite, aIsImageWithText);
                Logger.d("solmeraPicpalEngine", "getImageToShare() --");
            }
        }
    }

    public void unFriend(String aFriendID) {
        if (aFriendID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null");
        } else {
            Logger.d("solmeraPicpalEngine", "Deleting friend with ID " + aFriendID);
            solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(aFriendID);
            if (lContact == null) Logger.e("solmeraPicpalEngine", "lContact is null. Return");
            else {
                Logger.d("solmeraPicpalEngine", "Unfriending User with Name: " + lContact.getiDisplayName());
                // The status is set to "none" on the stored record and on the two in-memory copies
                // held by the application. These may be separate objects, so each one is updated.
                lContact.setUserStatus("none");
                lContact.save();
                solmeraFacebookContact lFacebookContact = (solmeraFacebookContact) ((PicpalApplication) iContext.getApplicationContext())
                        .getFacebookContacts().get(aFriendID);
                solmeraFacebookContact lApplicationFacebookFromList = getFacebookContactFromApplicationList(aFriendID);
                if (lApplicationFacebookFromList != null)
                    lApplicationFacebookFromList.setUserStatus("none");
                if (lFacebookContact != null)
                    lFacebookContact.setUserStatus("none");
                // The broadcast carries the stored contact's status, which is "none" at this
                // point.
                solmeraBroadcastUtils.broadcastRefreshContacts(iContext, lContact.getUserID(), lContact.getUserStatus());
            }
        }
    }

    private solmeraFacebookContact getFacebookContactFromApplicationList(String aFriendUserID) {
        Logger.d("solmeraPicpalEngine", "getFacebookContactFromApplicationList");
        PicpalApplication applicationContext = (PicpalApplication) iContext.getApplicationContext();
        List<solmeraFacebookContact> lContacts = PicpalApplication.getiFacebookContacts();
        // This is a linear search. Contacts with a null ID are skipped, and the first match wins.
        for (solmeraFacebookContact lContact : lContacts) {
            String aUserID = lContact.getUserID();
            if (aUserID != null) {
                if (aUserID.equals(aFriendUserID)) {
                    return lContact;
                }
            }
        }
        return null;
    }

    public void deleteSharedPicpal(String aPayload) {
        Logger.d("solmeraPicpalEngine", "deleteSharedPical ++");
        if (aPayload == null) {
            Logger.e("solmeraPicpalEngine", "aPayload null. Return");
        } else {
            try {
                // The payload needs share_id and user_id. If either is missing, JSONException is
                // caught below and nothing is changed.
                JSONObject lUnSharedObject = new JSONObject(aPayload);
                String lShareID = lUnSharedObject.getString("share_id");
                String lUserID = lUnSharedObject.getString("user_id");
                Logger.d("solmeraPicpalEngine", "Unshared pipal ID is " + lShareID + ". UserID " + lUserID);
                solmeraPicpal lSharedPicpal = solmeraPicpal.getMediaByShareID(lShareID);
                if (lSharedPicpal == null) {
                    Logger.e("solmeraPicpalEngine", "lSharedPicpal is null. Return");
                    return;
                } else {
                    Logger.d("solmeraPicpalEngine", "Picpal is present is in sharers list. Removing particular user");
                    String lSharersListString = lSharedPicpal.getiSharersList();
                    Logger.d("solmeraPicpalEngine", lSharersListString);
                    JSONArray lSharersArrayList = new JSONArray(lSharersListString);
                    JSONArray lNewSharersArrayList = new JSONArray();
                    for (int lSharersCount = 0; lSharersCount < lSharersArrayList.length(); lSharersCount++) {
                        JSONObject sharerObject = lSharersArrayList.getJSONObject(lSharersCount);
                        String lSharerUserID = sharerObject.getString("iUserID");
                        Logger.d("solmeraPicpalEngine", "Sharer user ID is " + lSharerUserID);
                        // Every entry whose iUserID equals the unsharing user is dropped,
                        // including duplicates.
                        if (lSharerUserID != null && lSharerUserID.equals(lUserID)) {
                            //remove friend here. Not to be added in new list
                            Logger.w("solmeraPicpalEngine", "User is removed. Not adding to new list");
                        } else {
                            JSONObject lRemainingUserObject = new JSONObject();
                            // Each kept sharer must carry iUsername, iProfileImageID and
                            // iDisplayName. A missing key throws JSONException and aborts the
                            // whole removal before anything is saved. Only these three fields and
                            // iUserID are copied; any other field is dropped.
                            lRemainingUserObject.put("iUsername", sharerObject.getString("iUsername"));
                            lRemainingUserObject.put("iProfileImageID", sharerObject.getString("iProfileImageID"));
                            lRemainingUserObject.put("iDisplayName", sharerObject.getString("iDisplayName"));
                            lRemainingUserObject.put("iUserID", lSharerUserID);
                            lNewSharersArrayList.put(lRemainingUserObject);
                        }
                    }
                    Logger.d("solmeraPicpalEngine", "Remaining users detail : " + lNewSharersArrayList.toString());
                    //now check if more sharers present, but enure my friends present
                    boolean lIsAnyFriendRemaining = false;
                    for (int RemainingUsersCount = 0; RemainingUsersCount < lNewSharersArrayList.length(); RemainingUsersCount++) {
                        String lSharerUserID = lNewSharersArrayList.getJSONObject(RemainingUsersCount).getString("iUserID");
                        Logger.d("solmeraPicpalEngine", "Sharer user ID is " + lSharerUserID);
                        solmeraFacebookContact lFBContact = solmeraFacebookContact.getFBContact(lSharerUserID);
                        if (lFBContact != null && lFBContact.getUserStatus().equals("both")) {
                            Logger.d("solmeraPicpalEngine", "Friend present and my friend. Not removing");
                            lIsAnyFriendRemaining = true;
                            Logger.d("solmeraPicpalEngine", "Saving remaining users in database");
                            lSharedPicpal.setiSharersList(lNewSharersArrayList.toString());
                            lSharedPicpal.save();
                            break;
                        }
                    }
                    // Not mine and no friend left: the local file, the database row and the media
                    // file are all removed, and the share is broadcast as removed.
                    if (!lIsAnyFriendRemaining && !lSharedPicpal.isiIsMine()) {
                        Logger.d("solmeraPicpalEngine", "Getting file to delete");
                        File lRemovableFile = new File(lSharedPicpal.getmPath());
                        if (lRemovableFile.exists()) {
                            Logger.d("solmeraPicpalEngine", "file exists. Deleting");
                            lRemovableFile.delete();
                        }
                        solmeraPicpal.removeByShareID(lShareID);
                        iPicpalEngine.deleteMediaFromFile(lShareID);
                        solmeraBroadcastUtils.broadcastRemoveShare(iContext, lShareID);
                    }
                }
            } catch (JSONException e) {
                Logger.e("solmeraPicpalEngine", "JSONException while removing");
                e.printStackTrace();
            }
            Logger.d("solmeraPicpalEngine", "deleteSharedPical --");
        }
    }

    public void deletePicpal(Context aContext, String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "deletePicpal ++");
        if (aPicpalID == null) {
            Logger.d("solmeraPicpalEngine", "ID Is null");

        } else {
            Logger.d("solmeraPicpalEngine", "deleting with ID " + aPicpalID);
            // Order: database row, temp file, previews, media file, the version with text, and
            // then the broadcast.
            solmeraPicpal.deleteMediaItem(aPicpalID);
            iPicpalEngine.deleteTempFile(aPicpalID);
            deletePreviewImages(aPicpalID);
            deleteMediaFromFile(aPicpalID);
            deletePicpalFileWithText(aContext, aPicpalID);
            solmeraBroadcastUtils.broadcastRemoveShare(iContext, aPicpalID);
        }
    }

    public void checkPicpalStatus(String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpalEnquireListener aListener) {
        Logger.d("solmeraPicpalEngine", "checkPicpalStatus() ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null");
            aListener.onPicpalEnquireComplete("ID is null", aPicpalID, null);
        }
        Logger.d("solmeraPicpalEngine", "checkPicpalStatus Getting status of ID " + aPicpalID);

        iHttpEngine.getPicpalStatus(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalStatusListener() {
            @Override
            public void onPicpalStatus(String aError, String aPicpalID, String aResponse) {
                // Errors, ID mismatches and parse failures are only logged; the listener is not
                // called in those cases.
                if (aError != null) {
                    Logger.d("solmeraPicpalEngine", "Error: " + aError);
                } else {
                    Logger.d("solmeraPicpalEngine", "checkPicpalStatus: Response: " + aResponse);
                    try {
                        JSONObject lFullObject = new JSONObject(aResponse);
                        // The response must contain iResponse.huddleId. The listener receives the
                        // inner iResponse object, not the full response.
                        JSONObject lResponseObject = lFullObject.getJSONObject("iResponse");
                        String lPicpalID = lResponseObject.getString("huddleId");
                        if (!lPicpalID.equals(aPicpalID)) {
                            Logger.e("solmeraPicpalEngine", "checkPicpalStatus ID not equal");
                        } else {
                            Logger.d("solmeraPicpalEngine", "checkPicpalStatus: Response for same picpal ID ");
                            if (aListener != null)
                                aListener.onPicpalEnquireComplete(null, aPicpalID, lResponseObject);
                        }
                    } catch (JSONException e) {
                        Logger.e("solmeraPicpalEngine", "JSONException while parsing");
                        e.printStackTrace();
                    }
                }
            }
        });
        Logger.d("solmeraPicpalEngine", "checkPicpalStatus() --");
    }

    public void downloadIntermediateCollage(String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpaIntermediateCollageListener aListener) {
        Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null");
            Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage --");
        } else {
            solmeraHttpExecutor lExecutor;
            synchronized (myThis) {
                lExecutor = iInDownloadPictureHashMap.get(aPicpalID);

            }
            // a download already running for this ID is cancelled before starting a new one
            if (lExecutor != null)
                lExecutor.cancelExecutor(iContext);
            Logger.d("solmeraPicpalEngine", "Downlaoding for ID " + aPicpalID);
            lExecutor = iMediaEngine.downloadIntermediateCollage(aPicpalID, new solmeraMediaEngineCallbacks.OnIntermediateDownloadListener() {
                @Override
                public void onIntermediateCollageDownload(String aError, String PicpalID, String aResponse) {
                    synchronized (myThis) {
                        // The entry is removed on completion whatever the outcome, so a later call
                        // for this ID starts a fresh download.
                        iInDownloadPictureHashMap.remove(aPicpalID);
                    }
                    if (aError != null) {
                        Logger.e("solmeraPicpalEngine", "downloadIntermediateCollage of Picpal engine " + aError);
                        if (aListener != null)
                            aListener.onPicpalIntermediateCollageComplete(aError, aPicpalID, null);
                    } else {
                        Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage of Picpal engine: " + aResponse);
                        // A null or empty response ends here without calling the listener.
                        if (aResponse != null && !aResponse.isEmpty()) {
                            try {
                                // The response is Base64 text, saved under the ID plus ".jpeg";
                                // for example, ID "abc" is written as "abc.jpeg".
                                byte[] lData = solmeraGenericUtils.decodeBase64String(aResponse);
                                solmeraFileUtils.saveFileAsync(new solmeraFileUtils.FileWriteAsyncListener() {
                                    @Override
                                    public void onWriteComplete(boolean aSuccess, String aSavedFilePath) {
                                        if (aSuccess) {
                                            if (aListener != null)
                                                aListener.onPicpalIntermediateCollageComplete(null, aPicpalID, aSavedFilePath);
                                        } else {
                                            if (aListener != null)
                                                aListener.onPicpalIntermediateCollageComplete("Error in saving", aPicpalID, aSavedFilePath);
                                        }
                                    }
                                }, iContext, lData, aPicpalID + ".jpeg", false);
                            } catch (Exception e) {
                                Logger.e("solmeraPicpalEngine", "Exception in saving intermediate collage");
                                if (aListener != null)
                                    aListener.onPicpalIntermediateCollageComplete("Exception in saving", aPicpalID, null);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // Only a non-null executor is tracked, so the map never holds null values.
            if (lExecutor != null) {
                // This is the same monitor as myThis, so puts and removes on the download map stay
                // mutually exclusive.
                synchronized (this) {
                    iInDownloadPictureHashMap.put(aPicpalID, lExecutor);
                }
            }
            Logger.d("solmeraPicpalEngine", "downloadIntermediateCollage --");
        }
    }
}
