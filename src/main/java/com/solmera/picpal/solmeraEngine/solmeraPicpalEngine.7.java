package com.solmera.picpal.solmeraEngine;

import android.content.Context;
import android.os.AsyncTask;
import com.solmera.picpal.PicpalApplication;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraNotify;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegates server calls to iHttpEngine and keeps the local database and the PicpalApplication
 * contact structures in sync. Results go to listener callbacks, and every listener argument may be
 * null. The methods need iHttpEngine and iContext to be non-null.
 */
public class solmeraPicpalEngine
{
	private solmeraHttpEngine iHttpEngine;

	private Context iContext;

	/**
	 * This method is used to get all the friends with Picpal from the server
	 *
	 * @param aListner
	 */
	public void getAllFriendsFromPicpalServer(final solmeraPicpalEngineCallbacks.OnFriedsFromPicpalListener aListner)
	{
		Logger.d("solmeraPicpalEngine", "getAllFriendsFromPicpalServer()++");
		iHttpEngine.getAllFriendsFromPicpalServer(new solmeraHttpEngineCallbacks.OnFriedsFromPicpalListener()
		{
			public void OnFriendsFromPicpalAvailable(String aError, String aResponse)
			{
				Logger.e("solmeraPicpalEngine", "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer ++");
				// The listener gets either an error with a null response or a null error with the
				// raw response, never both.
				if (aError != null)
				{
					Logger.e("solmeraPicpalEngine", aError);
					if (aListner != null)
					{
						aListner.OnFriendsFromPicpalAvailable(aError, null);
					}
					Logger.e("solmeraPicpalEngine", "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer --");
				}
				else
				{
					Logger.d("solmeraPicpalEngine", "Response for OnFriendsFromPicpalAvailable: " + aResponse);
					if (aListner != null)
					{
						aListner.OnFriendsFromPicpalAvailable(null, aResponse);
					}
					Logger.e("solmeraPicpalEngine", "OnFriendsFromPicpalAvailable of getAllFriendsFromPicpalServer --");
				}
			}
		});
		Logger.d("solmeraPicpalEngine", "getAllFriendsFromPicpalServer()--");
	}

	/**
	 * Asks the server to delete the picpal and reports the boolean "iResult" from the response. A
	 * null ID is reported without any request being made.
	 */
	public void deletePicpalFromServer(String aPicpalID, final solmeraPicpalEngineCallbacks.OnPicpalDeleteFromServerListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "deletePicpalFromServer(ID, Listener)++");
		if (aPicpalID == null)
		{
			Logger.e("solmeraPicpalEngine", "aPicpalID is null");
			if (aListener != null)
			{
				// Every failure reaches the listener as an error string with a false result.
				aListener.onPicpalDeletedFromServer("ID is null", false);
			}
			Logger.d("solmeraPicpalEngine", "deletePicpalFromServer(ID, Listener)--");
		}
		else
		{
			iHttpEngine.deletePicpalFromServer(aPicpalID, new solmeraHttpEngineCallbacks.OnPicpalDeleteListener()
			{
				public void onPicpalDeleteResponse(String aError, String aResponse)
				{
					if (aError != null)
					{
						Logger.e("solmeraPicpalEngine", "error in deleting Picpal " + aError);
						if (aListener != null)
						{
							aListener.onPicpalDeletedFromServer(aError, false);
						}
						// Stops here so the response is parsed only when there is no error.
						return;
					}
					Logger.d("solmeraPicpalEngine", "response: " + aResponse);
					try
					{
						JSONObject lResponseJSON = new JSONObject(aResponse);
						// getBoolean throws JSONException when "iResult" is missing or not
						// readable as a boolean. The listener then gets "Exception" and false.
						boolean lResult = lResponseJSON.getBoolean("iResult");
						if (aListener != null)
						{
							aListener.onPicpalDeletedFromServer(null, lResult);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();

						if (aListener != null)
						{
							aListener.onPicpalDeletedFromServer("Exception", false);
						}
					}
				}
			});
			Logger.d("solmeraPicpalEngine", "deletePicpalFromServer(ID, Listener)--");
		}
	}

	/**
	 * This method reads the byte array from the file
	 * @param aFilePath
	 * @param  aListener
	 */
	public void readByteArrayFromFile(final String aFilePath, final solmeraPicpalEngineCallbacks.OnByteArrayReadListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)++");
		if (aFilePath == null)
		{
			Logger.e("solmeraPicpalEngine", "aFilePath is null. Return");
			if (aListener != null)
			{
				aListener.onBytesArrayReadFromFile("Filepath null", null);
			}
			Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
		}
		else
		{
			Logger.d("solmeraPicpalEngine", "Reading byte array from file path " + aFilePath);
			final File lFileToRead;
			// The lock is the caller's path String object itself. doInBackground locks the same
			// object, so the existence check and the background read do not overlap for callers
			// holding that same instance.
			synchronized (aFilePath)
			{
				lFileToRead = new File(aFilePath);
				if (lFileToRead == null || !lFileToRead.exists())
				{
					Logger.e("solmeraPicpalEngine", "Either lFileToRead is null or doesn't exists");
					//Notify listener
					if (aListener != null)
					{
						aListener.onBytesArrayReadFromFile("File error", null);
					}
					Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
					return;
				}
			}

			new AsyncTask<Void, Void, Void>()
			{
				// This is a task field so the bytes read in doInBackground are visible in
				// onPostExecute. It stays null when getFileBytes throws IOException, and that case
				// reaches the listener as "File null".
				byte[] iFileByteArray = null;

				@Override
				protected Void doInBackground(Void... params)
				{
					synchronized (aFilePath)
					{
						try
						{
							// Read under the same lock as the existence check above.
							iFileByteArray = solmeraFileUtils.getFileBytes(lFileToRead);
						}
						catch (IOException e)
						{
							Logger.e("solmeraPicpalEngine", "IOException while reading");
							e.printStackTrace();
						}
						return null;
					}
				}

				@Override
				protected void onPostExecute(Void aVoid)
				{
					super.onPostExecute(aVoid);
					if (iFileByteArray == null)
					{
						Logger.e("solmeraPicpalEngine", "iFileByteArray is null");
						if (aListener != null)
						{
							aListener.onBytesArrayReadFromFile("File null", null);
						}
						Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
					}
					else
					{
						if (aListener != null)
						{
							aListener.onBytesArrayReadFromFile(null, iFileByteArray);
						}
					}
				}
			}.execute();
			// Logged before the read finishes. The listener is called later from onPostExecute,
			// which AsyncTask runs on the main thread.
			Logger.d("solmeraPicpalEngine", "readByteArrayFromFile(filepath, listener)--");
		}
	}

	/**
	 * This method sends a friend request to the server with the specified mode. On success the
	 * returned user is saved in the local database and updated at application level
	 *
	 * @param aUserID   - ID of the user
	 * @param aMode     - request mode
	 * @param aListener - Listener to get callback on
	 */
	public void sendFriendRequest(final String aUserID, String aMode, final solmeraPicpalEngineCallbacks.OnFriendRequestListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "sendFriendRequest()++");
		if (aUserID == null)
		{
			Logger.e("solmeraPicpalEngine", "aUserID is null");
			if (aListener != null)
			{
				aListener.onFriendResponse("ID is null", aUserID, null);
			}
			Logger.d("solmeraPicpalEngine", "sendFriendRequest()--");
		}
		else if (solmeraNetworkUtils.checkInternetConnection(iContext))
		{
			Logger.d("solmeraPicpalEngine", "Sending request for UserID " + aUserID);
			// Copy of the ID used inside the callback for the listener, including in the error
			// case.
			final String lUserIDForFriendRequest = aUserID;
			iHttpEngine.sendFriendRequest(aUserID, aMode, new solmeraHttpEngineCallbacks.OnFriendRequestListener()
			{
				public void onFriedRequestResponse(String aError, String aResponse)
				{
					if (aError != null)
					{
						Logger.e("solmeraPicpalEngine", "aError: " + aError);

						//Just inform the requester
						if (aListener != null)
						{
							aListener.onFriendResponse(aError, lUserIDForFriendRequest, null);
						}
					}
					else
					{
						Logger.d("solmeraPicpalEngine", "aError is null. Sent succesfully");
						if (aResponse != null)
						{
							Logger.d("solmeraPicpalEngine", "aResponse is " + aResponse);
							try
							{
								JSONObject lResponseJSON = new JSONObject(aResponse);

								//Try getting result in the KEY_FACEBOOK_RESULT value
								JSONObject lResultJSON = lResponseJSON.getJSONObject(HuddleJSONInfo.KEY_FACEBOOK_RESULT);
								// getString throws JSONException when any of these six keys is
								// absent, so a partial result saves nothing and skips the
								// application-level update.
								String lUserID = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USERID);
								String lUserNAME = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USERNAME);
								String lUserImageID = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_IMAGEID);
								String lUserDisplayName = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_DISPLAY_NAME);
								String lUserVersion = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_USER_VERSION);
								String lUserStatus = lResultJSON.getString(HuddleJSONInfo.KEY_FACEBOOK_STATUS);

								//Save into the database
								Logger.d("solmeraPicpalEngine", "Saving in database");
								// An existing contact is reused so save() updates its row instead
								// of adding a second one. Only a new contact gets its user ID set.
								solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lUserID);
								if (lContact == null)
								{
									Logger.d("solmeraPicpalEngine", "lContact is null. Creating new user");
									lContact = new solmeraFacebookContact();
									lContact.setUserID(lUserID);
								}
								lContact.setUserName(lUserNAME);
								lContact.setUserImageID(lUserImageID);
								lContact.setiDisplayName(lUserDisplayName);
								lContact.setiUserVersion(lUserVersion);
								lContact.setUserStatus(lUserStatus);
								// Both status fields take the same value returned by the server.
								lContact.setServerExchangedStatus(lUserStatus);
								lContact.save();

								//Update the hashmap and the list, and notify the adapter
								Logger.d("solmeraPicpalEngine", "Updating in application level about user status. Updating hashmap");
								// Runs after save(), so the hashmap and list receive an object
								// that is already stored in the database.
								updateUserDataInApplicationLevel(lContact);

								//No error. Just send the response message
								if (aListener != null)
								{
									aListener.onFriendResponse(null, lUserID, lContact);
								}
							}
							catch (JSONException e)
							{
								Logger.e("solmeraPicpalEngine", "JSONException while parsing");
								e.printStackTrace();
							}
							catch (Exception e)
							{
								Logger.e("solmeraPicpalEngine", "Exception");
								e.printStackTrace();
							}
						}
					}
				}
			});
			Logger.d("solmeraPicpalEngine", "sendFriendRequest()--");
		}
	}

	public void sendUnfriendRequest(final String aUserID, final solmeraPicpalEngineCallbacks.OnUnFriendRequestListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "sendUnfriendRequest()++");
		if (aUserID == null)
		{
			Logger.e("solmeraPicpalEngine", "aUserID is null");
			if (aListener != null)
			{
				aListener.onUnFriendResponse("ID is null", null);
			}
			Logger.d("solmeraPicpalEngine", "sendUnfriendRequest()--");
		}
		else
		{
			Logger.d("solmeraPicpalEngine", "Sending request for UserID " + aUserID);
			iHttpEngine.sendUnFriendRequest(aUserID, new solmeraHttpEngineCallbacks.OnUnFriendResponseListener()
			{
				public void onUnFriendResponse(String aError, String aResponse)
				{
					if (aError != null)
					{
						Logger.d("solmeraPicpalEngine", "onUnFriendResponse: Error " + aError);
						if (aListener != null)
						{
							aListener.onUnFriendResponse(aError, aUserID);
						}
					}
					else
					{
						//Reached here. No error. Successfully unfriended
						//Unfriend him locally
						unFriend(aUserID);
						if (aListener != null)
						{
							aListener.onUnFriendResponse(null, aUserID);
						}
					}
				}
			});
			Logger.d("solmeraPicpalEngine", "sendUnfriendRequest()--");
		}
	}

	/**
	 * Keeps the application-level hashmap and list in step with aUserData. An existing hashmap
	 * entry only gets the new status, and a missing one is filled with aUserData itself. A
	 * matching list entry gets all display fields and the status, and a missing one is appended. A
	 * refresh broadcast then goes out with the ID and status.
	 */
	public void updateUserDataInApplicationLevel(solmeraFacebookContact aUserData)
	{
		Logger.d("solmeraPicpalEngine", "updateUserDataInApplicationLevel()++");
		if (aUserData != null)
		{
			String lUserID = aUserData.getUserID();
			// iContext's application context must be a PicpalApplication, or this cast throws
			// ClassCastException.
			ConcurrentHashMap<String, solmeraFacebookContact> lContactsHashmap = ((PicpalApplication) iContext.getApplicationContext()).getFacebookContacts();
			solmeraFacebookContact lApplicationLevelUser = lContactsHashmap.get(lUserID);
			if (lApplicationLevelUser != null)
			{
				Logger.d("solmeraPicpalEngine", "lApplicationUserLevel is not null. updating status");
				//User exists in the hashmap. Just change the status with new one
				lApplicationLevelUser.setUserStatus(aUserData.getUserStatus());
			}
			else
			{
				Logger.d("solmeraPicpalEngine", "lApplicationUserLevel User is not in hashmap adding");
				//The user is not there in the hashmap. Just add him
				lContactsHashmap.put(lUserID, aUserData);
			}

			//Now also check in the list also
			Logger.d("solmeraPicpalEngine", "Updating list");
			PicpalApplication lApplication = (PicpalApplication) iContext.getApplicationContext();
			List<solmeraFacebookContact> lFBContactsList = lApplication.getiFacebookContacts();
			Logger.d("solmeraPicpalEngine", "lApplicationUserLevel Searching in lFBContactList for contact presence");
			boolean lIsContactUpdated = false;
			for (solmeraFacebookContact contact : lFBContactsList)
			{
				String userID = contact.getUserID();
				// Every contact in the list must have a non-null user ID, or this call throws
				// NullPointerException.
				if (userID.equals(lUserID))
				{
					Logger.d("solmeraPicpalEngine", "lApplicationUserLevel Contact found updating for user " + aUserData.getiDisplayName());
					//Contact found. Update its details
					contact.setUserName(aUserData.getUserName());
					contact.setUserImageID(aUserData.getUserImageID());
					contact.setiDisplayName(aUserData.getiDisplayName());
					contact.setiUserVersion(aUserData.getiUserVersion());
					contact.setUserStatus(aUserData.getUserStatus());
					lIsContactUpdated = true;
					break;
				}
			}

			// The break above means at most one list entry is updated. aUserData is appended only
			// when no entry has the same ID.
			if (!lIsContactUpdated)
			{
				Logger.d("solmeraPicpalEngine", "lIsContactUpdated not");
				lFBContactsList.add(aUserData);
			}
			Logger.d("solmeraPicpalEngine", "Updating adapter");
			solmeraBroadcastUtils.broadcastRefreshContacts(iContext, aUserData.getUserID(), aUserData.getUserStatus());
			Logger.d("solmeraPicpalEngine", "updateUserDataInApplicationLevel()--");
		}
		else
		{
			Logger.e("solmeraPicpalEngine", "aUserData is null");
			Logger.d("solmeraPicpalEngine", "updateUserDataInApplicationLevel()--");
		}
	}

	/**
	 * This methods saves the notification to the database
	 *
	 * @param aID
	 * @param aCategory
	 * @param aNotificationMessage
	 */
	public void saveNotification(String aID, String aCategory, String aNotificationMessage)
	{
		Logger.d("solmeraPicpalEngine", "saveNotification(ID, Category, Message)++");
		// All three arguments are required. With any null nothing is stored, and the caller gets
		// no signal because the method returns void.
		if (aID == null || aCategory == null || aNotificationMessage == null)
		{
			Logger.e("solmeraPicpalEngine", "any argument is null. Return");
			Logger.d("solmeraPicpalEngine", "saveNotification(ID, Category, Message)--");
		}
		else
		{
			Logger.d("solmeraPicpalEngine", "aID: " + aID + " aCategory: " + aCategory + " aNotificationMessage: " + aNotificationMessage);
			//Get the notification with the following ID
			solmeraNotify lNotification = solmeraNotify.getNotificationByID(aID);
			if (lNotification == null)
			{
				Logger.w("solmeraPicpalEngine", "lNotification is null. Creating new one");
				//No notification found. Just create a new one
				lNotification = new solmeraNotify();
				lNotification.setmID(aID);
			}
			// Stored in whole seconds, truncated. For example, 12,999 ms becomes 12.
			lNotification.setmDateReceived(System.currentTimeMillis() / 1000);
			lNotification.setCategory(aCategory);
			lNotification.setmNotificationMessage(aNotificationMessage);
			// Every save marks the notification as not shown, including one that had already been
			// shown.
			lNotification.setIsShown(false);

			//Once notification is filled completely, store it in the database
			Logger.d("solmeraPicpalEngine", "Saving notification in database");
			lNotification.save();
			Logger.d("solmeraPicpalEngine", "saveNotification(ID, Category, Message)--");
		}
	}

	/**
	 * Loads stored notifications of one category off the main thread. A null category is reported
	 * immediately on the calling thread.
	 */
	public void getAllNotificationsOfCategory(final String aCategory, final solmeraPicpalEngineCallbacks.OnNotificationsLoadListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()++");
		if (aCategory == null)
		{
			Logger.d("solmeraPicpalEngine", "ACategory is null");
			if (aListener != null)
			{
				aListener.onNotificationsLoadComplete("aCategory is null", null);
			}
			Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()--");
		}
		else
		{
			// The listener is called from doInBackground, so it runs on the worker thread, not the
			// main thread. Callers must switch threads before touching views.
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					List<solmeraNotify> lLikeNotificationsList = solmeraNotify.getAllNotificationsOfCategory(aCategory);
					if (lLikeNotificationsList == null)
					{
						if (aListener != null)
						{
							aListener.onNotificationsLoadComplete("Null", null);
						}
						Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()--");
					}
					else
					{
						Logger.d("solmeraPicpalEngine", "aCategory: " + aCategory + " size: " + lLikeNotificationsList.size());
						if (aListener != null)
						{
							aListener.onNotificationsLoadComplete(null, lLikeNotificationsList);
						}
						Logger.d("solmeraPicpalEngine", "loadAllNotificationsOfCategory()--");
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * This method gets the facebook friends belonging to a category
	 *
	 * @param aCategory
	 * @param aListener
	 */
	public void getFriendsOfCategory(final String aCategory, final solmeraPicpalEngineCallbacks.OnFriendsOfCategoryListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "getFriendsOfCategory()++");
		if (aCategory == null)
		{
			Logger.e("solmeraPicpalEngine", "aCategory is null. Return");
			if (aListener != null)
			{
				aListener.onFriendsOfCategoryLoadComplete("category is null", null);
				return;
			}
		}
		Logger.d("solmeraPicpalEngine", "Getting friends with Cateogry " + aCategory);
		// As in getAllNotificationsOfCategory, the listener is called from doInBackground on the
		// worker thread.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				List<solmeraFacebookContact> lFriendsList = solmeraFacebookContact.getFriendsListOfCategory(aCategory);
				if (lFriendsList == null)
				{
					Logger.d("solmeraPicpalEngine", "lFriendsList is null. Return");
					if (aListener != null)
					{
						aListener.onFriendsOfCategoryLoadComplete("list is null", null);
						return null;
					}
				}
				if (aListener != null)
				{
					aListener.onFriendsOfCategoryLoadComplete(null, lFriendsList);
				}
				return null;
			}
		}.execute();
		Logger.d("solmeraPicpalEngine", "getFriendsOfCategory()--");
	}

	/**
	 * This method gets all the facebook friends except that of the category mentioned here
	 *
	 * @param aCategory
	 * @param aListener
	 */
	public void getAllFriendsExcludingCategory(final String aCategory, final solmeraPicpalEngineCallbacks.OnFriendsOfCategoryListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "getAllFriendsExcludingCategory()++");
		if (aCategory == null)
		{
			Logger.e("solmeraPicpalEngine", "aCategory is null. Return");
			if (aListener != null)
			{
				aListener.onFriendsOfCategoryLoadComplete("category is null", null);
				return;
			}
		}
		Logger.d("solmeraPicpalEngine", "Getting friends excluding Cateogry " + aCategory);
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// The list is passed on exactly as returned, including null, always with a null
				// error.
				List<solmeraFacebookContact> lFriendsList = solmeraFacebookContact.getFriendsExcludingCategory(aCategory);
				if (aListener != null)
				{
					aListener.onFriendsOfCategoryLoadComplete(null, lFriendsList);
				}
				return null;
			}
		}.execute();
		Logger.d("solmeraPicpalEngine", "getAllFriendsExcludingCategory()--");
	}

	/**
	 * This method checks if any promotion is available or not
	 */
	public void checkForPromotion(final solmeraPicpalEngineCallbacks.OnPromotionListListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "checkForPromotion()++");
		iHttpEngine.checkForPromotion(new solmeraHttpEngineCallbacks.OnPromotionReponseListener()
		{
			public void onPromotionsResponseComplete(String aError, String aResponse)
			{
				Logger.d("solmeraPicpalEngine", "onPromotionsResponseComplete()++");
				if (aError != null)
				{
					Logger.e("solmeraPicpalEngine", aError);
					if (aListener != null)
					{
						aListener.onPromotionsLoadComplete(aError, false);
					}
					Logger.d("solmeraPicpalEngine", "onPromotionsResponseComplete()--");
				}
				else
				{
					//Reached here means successfully check, or else error would have occured. Parse now.
					Logger.d("solmeraPicpalEngine", aResponse);
					//Parse it. Set to false by default, so that even if there is a exception, its not turned on for no reason
					boolean lIsAvailable = false;
					try
					{
						JSONObject lResponseJSON = new JSONObject(aResponse);
						// A missing "available" key or an unparsable response leaves false, and
						// the listener still receives a null error.
						lIsAvailable = lResponseJSON.getBoolean("available");
					}
					catch (JSONException e)
					{
						Logger.e("solmeraPicpalEngine", "JSONException");
						e.printStackTrace();
					}
					Logger.d("solmeraPicpalEngine", "lIsAvailable: " + lIsAvailable);
					//Now notify whether the promotion is available or not on picpal
					if (aListener != null)
					{
						aListener.onPromotionsLoadComplete(null, lIsAvailable);
					}
					Logger.d("solmeraPicpalEngine", "onPromotionsResponseComplete()--");
				}
			}
		});
		Logger.d("solmeraPicpalEngine", "checkForPromotion()--");
	}
}
