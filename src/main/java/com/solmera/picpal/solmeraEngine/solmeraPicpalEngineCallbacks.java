/*
 * A holder class for callback interfaces, with no fields or methods of its own, so each listener
 * is named as solmeraPicpalEngineCallbacks.OnXxxListener. Every nested interface declares exactly
 * one method, so an implementer handles one kind of result per interface. Most methods pass the
 * raw response string together with parsed data such as JSONObject, JSONArray, model objects or
 * lists, byte arrays, a Bitmap or local file paths. Some report only a boolean status or a result
 * code instead.
 */
package com.solmera.picpal.solmeraEngine;

import android.graphics.Bitmap;

import com.solmera.picpal.solmeraModel.solmeraComment;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraModel.solmeraPicpal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This file contains all callbacks that one should use when initiating
 * any api methods from solmeraPicpalEngine
 */
public class solmeraPicpalEngineCallbacks {
    public interface OnGCMListener {
        public void onGCMComplete(String userId, String responseString);
    }

    public interface OnFriendInviteMessageListener {
        public void onFriendInviteComplete(String friendId, String statusMessage);
    }

    /**
     * The contact arrives already built as a solmeraFacebookContact, alongside the result code.
     */
    public interface OnAutoFriendListener {
        public void onAutoFriendComplete(String code, solmeraFacebookContact friendContact);
    }

    /**
     * The pin verification, pin request and mail registration listeners share the shape (String
     * code, JSONObject) but use different method names, so one class can implement all three
     * without a clash.
     */
    public interface OnPinVerificationListener {
        public void onPinVerificationComplete(String code, JSONObject requestObj);
    }

    public interface OnPinRequestListener {
        public void onPinRequestComplete(String code, JSONObject requestObj);
    }

    public interface OnMailRegistrationListener {
        public void onMailRegistrationComplete(String code, JSONObject requestObj);
    }

    public interface OnSuggestedFriendsListener {
        public void onSuggestedFriendsAvailable(String countryCode, String responseString);
    }

    public interface OnFacebookFriendsSendListener {
        public void onFacebookFriendsListSent(String userId, boolean status);
    }

    /**
     * Notifications come here as an unparsed JSONArray, while OnNotificationsLoadListener below
     * delivers them already turned into solmeraNotify objects.
     */
    public interface OnMissedNotificationListener {
        public void onMissedNotificationAvailable(String responseString, JSONArray notifications);
    }

    public interface OnByteSHAListener {
        public void onByteSHAAvailable(String id, String responseString, String sha);
    }

    public interface OnPicpalStartListener {
        public void onPicpalStarted(String picpalId, boolean status);
    }

    public interface OnPokeInfoListener {
        public void onPokeInfoAvailable(String responseString, String userId, String pokeInfo);
    }

    public interface OnPokeSentListener {
        public void onPokeSent(String responseString);
    }

    public interface OnUserLocationSendListener {
        public void onUserLocationSent(String responseString);
    }

    /**
     * Coordinates are declared as float, not double, so implementers get single-precision values.
     */
    public interface OnUserLocationListener {
        public void onUserLocationAvailable(String userId, float latitude, float longitude);
    }

    public interface OnSystemFriendsListener {
        /**
         * Because this is a HashMap keyed by String, each key holds at most one
         * solmeraFacebookContact, and a repeated key replaces the earlier contact.
         */
        public void onSystemFriendsAvailable(String responseString, HashMap<String, solmeraFacebookContact> friends);
    }

    public interface OnImageInFilePathListener {
        public void onImageSaveComplete(String responseString, String filePath);
    }

    public interface OnUserSearchListener {
        public void onUserSearchComplete(String responseString, ArrayList<solmeraFacebookContact> users);
    }

    public interface OnPreviewListener {
        /**
         * One call carries both the remote url and the local filePath of the preview, plus the
         * full JSONObject response for any fields not pulled out into parameters.
         */
        public void onPreviewAvailable(String responseString,
                                       String picpalId,
                                       String url,
                                       String filePath,
                                       JSONObject response
        );
    }

    public interface OnPromotionListListener {
        public void onPromotionsLoadComplete(String responseString, boolean status);
    }

    public interface OnFriendsOfCategoryListener {
        public void onFriendsOfCategoryLoadComplete(String category, List<solmeraFacebookContact> friends);
    }

    public interface OnNotificationsLoadListener {
        public void onNotificationsLoadComplete(String responseString, List<solmeraNotify> notifications);
    }

    public interface OnUnFriendRequestListener {
        public void onUnFriendResponse(String responseString, String userId);
    }

    public interface OnFriendRequestListener {
        public void onFriendResponse(String responseString, String userId, solmeraFacebookContact friendContact);
    }

    public interface OnByteArrayReadListener {
        public void onBytesArrayReadFromFile(String id, byte[] content);
    }

    public interface OnPicpalDeleteFromServerListener {
        public void onPicpalDeletedFromServer(String picpalId, boolean status);
    }

    public interface OnFriedsFromPicpalListener {
        /**
         * This method name and the one in OnFinalImageByteDataListener start with an upper-case O,
         * unlike the others here, and an implementation must match that spelling exactly to
         * override them.
         */
        public void OnFriendsFromPicpalAvailable(String picpalId, String statusString);
    }

    public interface OnFinalImageByteDataListener {
        public void OnFinalImageByteDataAvailable(String picpalId, String responseString, byte[] arr);
    }

    public interface OnPicpaIntermediateCollageListener {
        public void onPicpalIntermediateCollageComplete(String responseString,
                                                        String picpalId,
                                                        String url
        );
    }

    public interface OnPicpalEnquireListener {
        public void onPicpalEnquireComplete(String responseString,
                                            String url,
                                            JSONObject response
        );
    }

    public interface OnCollageWithTextCreateListener {
        public void onCollageWithTextCreated(String collageId, String url, Bitmap bitmap);
    }

    public interface OnNewPicpalAvailable {
        public void onNewPicpalAvailable(solmeraPicpal picpal);
    }

    public interface OnSaveFileListener {
        public void onFileCreated(String url, String path);
    }

    public interface OnPicpalLikersListener {
        public void onPicpalLikersAvailable(String responseString, ArrayList<solmeraFacebookContact> likers);
    }

    public interface OnPicpalUnLikedListener {
        /**
         * This onResponse takes (String, int, int), while the like listener below takes (String,
         * long, int, int). The parameter lists differ, so one class can implement both listeners
         * and have two overloads of onResponse.
         */
        public void onResponse(String responseString,
                               int id,
                               int likeCount
        );
    }

    public interface onPicpalLikeListener {
        /**
         * Unlike the unlike callback, this one also passes an int status, and its id is a long
         * rather than an int.
         */
        public void onResponse(String responseString,
                               long id,
                               int status,
                               int likeCount
        );
    }

    public interface OnRemoveCommentListener {
        public void onCommentRemoved(String picpalId, solmeraComment comment);
    }

    public interface OnProfileImageDownloadListener {
        public void onProfileImageDownloadComplete(String responseString, String imageUrl, String filePath);
    }

    public interface OnMediaDownloadListener {
        /**
         * The missing public modifier changes nothing, because interface methods are implicitly
         * public.
         */
        void onMediaDownloadComplete(String responseString, String imageUrl, String filePath);
    }

    public interface OnAddCommentListener {
        /**
         * The new comment's id comes back as a long together with the comment text.
         */
        public void onCommentAdded(String comment, long commentId);
    }

    public interface OnAllCommentsAvailableListener {
        public void onAllCommentsAvailable(String picpalId, ArrayList<solmeraComment> commentsList);
    }

    public interface OnRegisterWithFacebookIdListener {
        public void onRegisteredWithFacebookId(String facebookId);
    }

    public interface OnFacebookProfileListener {
        public void onFacebookProfileAvailable(String profile);
    }

    public interface OnFriendInviteListener {
        public void onFriendInvitationSent(String response);
    }

    public interface OnUserAccountDeletedListener {
        public void onUserAccountDeleted(String countryCode);
    }

    public interface OnImageUploadListener {
        public void onImageUploaded(String picpalId, String imageUrl);
    }
}
