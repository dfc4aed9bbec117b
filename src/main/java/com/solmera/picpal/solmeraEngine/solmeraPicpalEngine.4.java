package com.solmera.picpal.solmeraEngine;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraModel.solmeraProfile;
import com.solmera.picpal.solmeraModel.solmeraTextInfo;
import com.solmera.picpal.solmeraUtils.solmeraEventsTimer;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class solmeraPicpalEngine {
    private solmeraEventsTimer iSolmeraEventTimer;
    private HashMap<String, PicpalTimerEvent> iReminderEventMap;
    private SharedPreferences iSharedPreferences;
    private solmeraProfile iUserProfile;
    private Context iContext;

    /**
     * Reports through aListener as (error, null) or (null, path). Early exits call it once, and
     * when there is no text the original path is passed back. Otherwise it is called once per
     * drawn entry, and not at all after a JSONException.
     */
    public void getInstagramImage(final String aPicpalID, final solmeraPicpalEngineCallbacks.OnSaveFileListener aListener) {
        Logger.d("solmeraPicpalEngine", "getInstagramImage: getting Image");
        if (aPicpalID == null) {
            Logger.d("solmeraPicpalEngine", "getInstagramImage: aPicpalID null. Return");
            if (aListener != null) {
                aListener.onFileCreated("aPicpaID is null", null);
            }
            return;
        }

        String lImagePath = doesPicpalFileExist(aPicpalID);
        if (lImagePath == null) {
            Logger.d("solmeraPicpalEngine", "getInstagramImage: Image doesn't exists. Return");
            if (aListener != null) {
                aListener.onFileCreated("Picpal file doesn't exists", null);
            }
            return;
        }

        Logger.d("solmeraPicpalEngine", "getInstagramImage: mediaFilepath : " + lImagePath);
        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.e("solmeraPicpalEngine", "getInstagram: Picpal doesn't exist");
            if (aListener != null) {
                aListener.onFileCreated("Picpal data not found ", null);
            }
            return;
        }

        String lTextInfo = lPicpal.getiTextInfo();
        if (lTextInfo == null || lTextInfo.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "getInstagram: lTextInfo is null or empty. Retuning Original Image");
            if (aListener != null) {
                aListener.onFileCreated(null, lImagePath);
            }
            return;
        }

        try {
            // A JSONException stops the remaining entries. Any entries drawn before it have
            // already been reported to the listener.
            JSONArray lTextJsonArray = new JSONArray(lTextInfo);
            for (int i = 0; i < lTextJsonArray.length(); i++) {
                JSONObject lTextPositionObject = lTextJsonArray.getJSONObject(i);
                // Position, font, text, the four coordinates and user are required, and a missing
                // one throws. The font fields below use opt and fall back to 0 or "".
                JSONObject lTextPosition = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION);
                JSONObject lTextFont = lTextPositionObject.getJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT);
                String lText = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT);
                int lTextWidth = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_W);
                int lTextHeight = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_H);
                int lTextX = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_X);
                int lTextY = lTextPosition.getInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_POSITION_Y);
                Logger.d("solmeraPicpalEngine", "W: " + lTextWidth + ", H: " + lTextHeight + ", X: " + lTextX + ", Y: " + lTextY);
                String lTextUser = lTextPositionObject.getString(HuddleJSONInfo.KEY_HUDDLE_TEXT_USER);
                Logger.d("solmeraPicpalEngine", "User is " + lTextUser);

                int lTextFontOpacity = lTextFont.optInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);
                String lTextFontStyle = lTextFont.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_STYLE);
                String lTextFontColor = lTextFont.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
                String lTextFontName = lTextFont.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_NAME);
                int lTextSize = lTextFont.optInt(HuddleJSONInfo.KEY_HUDDLE_TEXT_FONT_SIZE);
                Logger.d("solmeraPicpalEngine", "lTextFontOpacity " + lTextFontOpacity + " lTextFontStyle: " + lTextFontStyle + " lTextFontColor: " + lTextFontColor
                        + " lTextFontName" + lTextFontName + "lTextSize : " + lTextSize);

                JSONObject lTextBackgroundObject = lTextPositionObject.optJSONObject(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND);
                double lTextBackgroundOpacity = 0;
                String lTextBackgroundColor = null;
                if (lTextBackgroundObject != null) {
                    // The background object is optional, but if it is present its opacity is
                    // required.
                    lTextBackgroundOpacity = lTextBackgroundObject.getDouble(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_OPACITY);
                    lTextBackgroundColor = lTextBackgroundObject.optString(HuddleJSONInfo.KEY_HUDDLE_TEXT_BACKGROUND_COLOR);
                }

                BitmapFactory.Options lBitmapOptions = new BitmapFactory.Options();
                // Canvas can only draw into a mutable bitmap, so without this flag the decoded
                // image could not take the text.
                lBitmapOptions.inMutable = true;

                // The original file is decoded again for every text entry. Each saved image
                // therefore carries only that entry's text, and the same temp file is rewritten
                // once per entry.
                Bitmap lTempImageBitmap = BitmapFactory.decodeFile(lImagePath, lBitmapOptions);

                setTextOnImage(lTempImageBitmap, lText, lTextWidth, lTextHeight, lTextX, lTextY, lTextFontOpacity, lTextFontStyle, lTextFontColor, lTextFontName, lTextSize, lTextBackgroundOpacity, lTextBackgroundColor, aListener);
            }
        } catch (JSONException lE) {
            Logger.e("solmeraPicpalEngine", "JSONException while parsing");
            lE.printStackTrace();
        }

    }

    /**
     * Returns without calling the listener when the bitmap could not be decoded or the text is
     * empty.
     */
    private void setTextOnImage(Bitmap aTempImageBitmap, String aText, int aTextWidth, int aTextHeight, int aTextX, int aTextY,
                                int aTextFontOpacity, String aTextFontStyle, String aTextFontColor, String aTextFontName, int aTextSize,
                                double aTextBackgroundOpacity, String aTextBackgroundColor, solmeraPicpalEngineCallbacks.OnSaveFileListener aListener) {
        Logger.d("solmeraPicpalEngine", "setTextOnImage: called");
        if (aTempImageBitmap == null || aText == null || aText.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "setTextOnImage: aTempImageBitmap is null or aText is null or aText is empty. Return");
            return;
        }

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        Logger.d("solmeraPicpalEngine", aText + " x: " + aTextX + " y: " + aTextY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18);

        Rect textRect = new Rect();
        paint.getTextBounds(aText, 0, aText.length(), textRect);
        Canvas canvas = new Canvas(aTempImageBitmap);
        canvas.drawText(aText, 0, 0, paint);
        // A fixed file name, so every call overwrites the previous result.
        String lTempImage = "picpal_temp.jpg";

        String filename = solmeraFileUtils.getExternalStorage().toString() + "/" + lTempImage;
        File lTempFile = new File(filename);

        try {
            FileOutputStream lFileOutputStream = new FileOutputStream(filename);
            aTempImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, lFileOutputStream); //final step where actual bitmap gets converted to photo stream to be saved
            lFileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bitmap is recycled only after compress has finished writing it, and it cannot be
        // used afterwards.
        if (aTempImageBitmap != null && !aTempImageBitmap.isRecycled()) {
            try {
                aTempImageBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (aListener != null) {
            // The path is passed back even when the write above threw.
            aListener.onFileCreated(null, lTempFile.getAbsolutePath());
        }
    }

    public int getWallRefreshTime() {
        Logger.d("solmeraPicpalEngine", "getWallRefreshTime called");
        // Falls back to 60 when the preference was never stored.
        return iSharedPreferences.getInt("wallRefreshPeriod", 60);
    }

    /**
     * Delivers at most one picpal whose lock is still in the future, that is unread, and that is
     * owned by someone other than this user.
     */
    public void getNextActivePicpal(solmeraPicpalEngineCallbacks.OnNewPicpalAvailable aListener) {
        Logger.d("solmeraPicpalEngine", "getNextActivePicpal called");
        List<solmeraPicpal> lNotShownPicpalLists = solmeraPicpal.getStartedButNotReadPicpals();

        solmeraPicpal lNextActivePicpal = null;
        if (lNotShownPicpalLists != null && !lNotShownPicpalLists.isEmpty()) {
            Logger.d("solmeraPicpalEngine", "getNextActivePicpal: Searching for active Picpal");
            for (solmeraPicpal picpal : lNotShownPicpalLists) {
                if (!picpal.isRead()) {
                    long lRoomLockEpoc = picpal.getiRoomLockEpoc();
                    // A zero lock epoch means no lock is set. Such picpals are skipped and not
                    // deleted.
                    if (lRoomLockEpoc == 0) {
                        continue;
                    }

                    String lOwnerString = picpal.getiOwner();
                    if (lOwnerString == null || lOwnerString.isEmpty()) {
                        Logger.w("solmeraPicpalEngine", "lOwnerString is either null or empty. Return");
                        continue;
                    } else {
                        Logger.d("solmeraPicpalEngine", "lOwnerString: " + lOwnerString);
                    }

                    String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
                    if (lOwnerID == null || lOwnerID.isEmpty()) {
                        Logger.w("solmeraPicpalEngine", "lOwnerID is null or empty. continue");
                        continue;
                    } else {
                        Logger.d("solmeraPicpalEngine", "lOwnerID: " + lOwnerID);
                    }

                    // iUserProfile must be set before this runs. The user's own picpals are never
                    // offered.
                    if (lOwnerID.equals(iUserProfile.getmUserID())) {
                        Logger.w("solmeraPicpalEngine", "lOwner is this user not showing");
                        continue;
                    }

                    Logger.d("solmeraPicpalEngine", "Picpal is expired. Removing");
                    // Both sides are epoch seconds. A lock at 1000000100 checked at 1000000040
                    // leaves 60 s.
                    long lRemainingTime = (lRoomLockEpoc - (System.currentTimeMillis() / 1000));
                    // An unread picpal whose lock has passed is removed from the database rather
                    // than shown.
                    if (lRemainingTime <= 0) {
                        //Remove DB if Picpal is not read and was already expired
                        deletePicpal(iContext, picpal.getmID());
                        continue;
                    }

                    Logger.d("solmeraPicpalEngine", "getNextActivePicpal: Active Picpal found. Break and sending. RemaningTime: " + lRemainingTime);
                    lNextActivePicpal = picpal;
                    // The first qualifying picpal in list order wins.
                    break;
                }
            }
        }

        if (aListener != null) {
            // Called with null when no active picpal was found.
            aListener.onNewPicpalAvailable(lNextActivePicpal);
        }
    }

    public void deleteMediaFromFile(String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "deleteMediaFromFile called");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Deleting media file");

        // A null result means there is no file to remove.
        String lMediaPath = doesPicpalFileExist(aPicpalID);
        if (lMediaPath != null) {
            Logger.d("solmeraPicpalEngine", "File exists deleting");
            File lRemovalFile = new File(lMediaPath);
            if (lRemovalFile.exists()) {
                Logger.d("solmeraPicpalEngine", "Deleting file");
                lRemovalFile.delete();
            }
        }
    }

    /**
     * Deletes a contact's profile image only when that contact is not a Facebook friend. Unknown
     * contacts are ignored.
     */
    public void deleteFriendMediaFromFile(String aUserID) {
        Logger.d("solmeraPicpalEngine", "deleteMediaFromFile called");
        if (aUserID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            return;
        }

        solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(aUserID);
        if (lContact == null) {
            return;
        }

        Logger.d("solmeraPicpalEngine", "Checking if user is Facebook Friend");
        if (lContact.isiIsFacebookFriend()) {
            Logger.w("solmeraPicpalEngine", "user is Facebook friend. Not deleting file");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Deleting media file");

        String lMediaPath = doesProfileImageExist(lContact.getUserImageID());
        if (lMediaPath != null) {
            Logger.d("solmeraPicpalEngine", "File exists deleting");
            File lRemovalFile = new File(lMediaPath);
            if (lRemovalFile.exists()) {
                Logger.d("solmeraPicpalEngine", "Deleting file");
                lRemovalFile.delete();
            }
        }
    }

    public boolean isNotificationSoundEnabled() {
        SharedPreferences lPref = iContext.getSharedPreferences(iContext.getResources().getString(
                R.string.preference_notification_sound), Context.MODE_PRIVATE);
        // Sound stays enabled until the preference is explicitly stored as false.
        boolean isNotificationSoundEnabled = lPref.getBoolean("isNotificationEnabled", true);
        Logger.d("solmeraPicpalEngine", "isNotificationsound: " + isNotificationSoundEnabled);
        return isNotificationSoundEnabled;
    }

    public void addNewReminder(String aPicpalID, long aRoomLockTime) {
        Logger.d("solmeraPicpalEngine", "addNewReminder(String aPicpalID, String aRoomLockTime) ++");
        // A zero lock time means no lock, so no reminder is scheduled.
        if (aPicpalID == null || aRoomLockTime == 0) {
            Logger.d("solmeraPicpalEngine", "Either ID is null or RoomLocktime is 0. Return");
            return;
        }

        // Reminder fires 30 seconds before the room lock
        long lDifferenceTimeEpoc = aRoomLockTime - 30;

        // This value is used only for logging.
        int lTimeDifference = solmeraGenericUtils.getLockRemainingTime(lDifferenceTimeEpoc);

        Logger.d("solmeraPicpalEngine", "Adding ID " + aPicpalID + " with roomlockTIme " + aRoomLockTime + " to event timer" +
                "Remaining time is " + lTimeDifference);

        Logger.d("solmeraPicpalEngine", "lDifferenceTimeEpoc is " + lDifferenceTimeEpoc);

        // The timer event takes milliseconds while room lock times are in seconds. For example, a
        // lock at 1000000100 s gives a reminder at 1000000070 s, which is stored as 1000000070000
        // ms.
        PicpalTimerEvent lNewTimerEvent = new PicpalTimerEvent(aPicpalID, (1000 * lDifferenceTimeEpoc));
        iSolmeraEventTimer.scheduleTimerEvent(lNewTimerEvent);
        // cancelReminder finds events only through this map, keyed by picpal ID. A later call for
        // the same ID replaces the entry.
        iReminderEventMap.put(aPicpalID, lNewTimerEvent);

    }

    /**
     * Rebuilds reminders for snoozed picpals. Those whose lock period has run out are deleted
     * instead.
     */
    private void loadSnoozedPicpal() {
        Logger.d("solmeraPicpalEngine", "loadSnoozedPicpal ++");
        List<solmeraPicpal> lSnoozedPicpals = solmeraPicpal.getAllSnoozedPicpal();
        if (lSnoozedPicpals == null || lSnoozedPicpals.isEmpty()) {
            Logger.w("solmeraPicpalEngine", "There is no snoozed Picpal ");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Loading snoozed picpals into Huddle Event timer");
        for (solmeraPicpal lSnoozedPicpal : lSnoozedPicpals) {
            String lPicpalID = lSnoozedPicpal.getmID();
            long lRoomLockEpoch = lSnoozedPicpal.getiRoomLockEpoc();

            long lRoomLockPeriod = solmeraHuddleUtils.getRoomLockPeriod(lRoomLockEpoch);
            Logger.d("solmeraPicpalEngine", "lRoomLockPeriod : " + lRoomLockPeriod);
            if (lRoomLockPeriod <= 0) {
                //Remove from DB if period is expired
                deletePicpal(iContext, lPicpalID);
                continue;
            }

            if (lPicpalID == null || lRoomLockEpoch == 0) {
                continue;
            }

            Logger.d("solmeraPicpalEngine", "adding Picpal with ID " + lPicpalID + " and roomlockepoc " + lRoomLockEpoch + " to event timer");
            // addNewReminder applies its own null and zero checks again.
            addNewReminder(lPicpalID, lRoomLockEpoch);
        }
        Logger.d("solmeraPicpalEngine", "loadSnoozedPicpal --");
    }

    public void cancelReminder(String aPicpalID) {
        Logger.d("solmeraPicpalEngine", "cancelReminder ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "ID is null. Return");
            return;
        }

        Logger.d("solmeraPicpalEngine", "Removing for ID " + aPicpalID);
        // Does nothing if the timer or map is not set or if no reminder exists for the ID.
        if (iSolmeraEventTimer != null && iReminderEventMap != null) {
            PicpalTimerEvent lRemovableTimer = iReminderEventMap.get(aPicpalID);
            if (lRemovableTimer == null) {
                Logger.e("solmeraPicpalEngine", "lRemovableTimer is null. Return");
                return;
            }

            Logger.d("solmeraPicpalEngine", "Removing from EventTimer and HashMap");
            iSolmeraEventTimer.cancelTimerEvent(lRemovableTimer);
            iReminderEventMap.remove(aPicpalID);
        }
    }

    /**
     * Never returns null. A missing ID, picpal or text info gives an empty list.
     */
    public ArrayList<solmeraTextInfo> getTextInfoList(String aPicpalID) {
        ArrayList<solmeraTextInfo> lTextInfoList = new ArrayList<>();
        Logger.d("solmeraPicpalEngine", "getTextInfoList ++");
        if (aPicpalID == null) {
            Logger.e("solmeraPicpalEngine", "CollageID is null. Return");
            return lTextInfoList;
        }

        solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
        if (lPicpal == null) {
            Logger.e("solmeraPicpalEngine", "lPicpal is null. Return");
            return lTextInfoList;
        }

        String lTextInfo = lPicpal.getiTextInfo();
        if (lTextInfo == null || lTextInfo.isEmpty()) {
            Logger.e("solmeraPicpalEngine", "lTextInfo is null. Return");
            return lTextInfoList;
        }

        Logger.d("solmeraPicpalEngine", "parsing textInfo " + lTextInfo);
        lTextInfoList = parseTextInfo(lTextInfo);

        return lTextInfoList;
    }

    /**
     * Holds a reference to the engine. The expiry it reports is in milliseconds, as produced by
     * addNewReminder.
     */
    public class PicpalTimerEvent implements solmeraEventsTimer.solmeraTimerEvent {

        private long iRoomLockEpoc;
        private String iHuddleID = null;

        public PicpalTimerEvent(String aHuddleID, long aRoomLockEpoc) {
            iRoomLockEpoc = aRoomLockEpoc;
            iHuddleID = aHuddleID;
        }

        @Override
        public long getExpiryTimeInUTC() {
            return iRoomLockEpoc;
        }

        public String getHuddleID() {
            return iHuddleID;
        }
    }
}
