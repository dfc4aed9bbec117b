package com.solmera.picpal.solmeraEngine;
import android.content.Context;
import android.os.AsyncTask;
import com.solmera.picpal.solmeraCommon.HuddleJSONInfo;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraBroadcastUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraHuddleUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine for picpal files and picpal status checks. It uses its own iContext for paths and
 * broadcasts, and fetches the HuddleEngine only when a huddle must be left.
 */
public class solmeraPicpalEngine
{
	private Context iContext;
	private HuddleEngine iHuddleEngine;

	//********Singleton Accessor*********//
	private static solmeraPicpalEngine iPicpalEngine;
	/**
	 * Lets the anonymous callbacks below call methods of this instance.
	 */
	private final solmeraPicpalEngine myThis = this;

	/**
	 * The picpal file with text is deleted before the record is looked up. A missing record or
	 * participant list therefore still removes that file, but no participant files.
	 */
	public void deleteAllFileWithText(Context aContext, String aPicpalID)
	{
		Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()++");

		if(aPicpalID == null)
		{
			Logger.d("solmeraPicpalEngine", "aPicpalID is null");
			Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");

			return;
		}

		Logger.d("solmeraPicpalEngine", "deleting all Picpal and participant file with text for ID: " + aPicpalID);
		deletePicpalFileWithText(aContext, aPicpalID);

		solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);

		if(lPicpal == null)
		{
			Logger.e("solmeraPicpalEngine", "lPicpal is null. return");
			Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");

			return;
		}

		String aParticipantString =  lPicpal.getiUsersList();

		if(aParticipantString == null || aParticipantString.isEmpty())
		{
			Logger.e("solmeraPicpalEngine", "aParticipantString is either null or empty");

			return;
		}

		Logger.d("solmeraPicpalEngine", "aParticipantString: " +  aParticipantString);

		ArrayList<String> lContactsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(aParticipantString);

		if(lContactsList == null || lContactsList.isEmpty())
		{
			Logger.d("solmeraPicpalEngine", "lContacts list is either null or empty Return");
			Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");

			return;
		}

		for(String lContact : lContactsList)
		{
			deleteParticipantFileWithText(aContext, aPicpalID, lContact);
		}

		Logger.d("solmeraPicpalEngine", "deleteAllFileWithText()--");
	}

	public boolean doesParticipantFileWithTextExist(String aPicpalID, String aParticipantID)
	{
		Logger.d("solmeraPicpalEngine", "doesParticipantFileWithTextExist()++");

		if(aParticipantID == null || aPicpalID == null)
		{
			Logger.e("solmeraPicpalEngine", "Either PicpalID or participant ID is null. Return");
			Logger.d("solmeraPicpalEngine", "doesParticipantFileWithTextExist()--");
			return true;
		}

		// The path is built from iContext, not from a caller's context.
		String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPathWithText(iContext, aPicpalID, aParticipantID);

		if(lParticipantFilePath == null)
		{
			Logger.e("solmeraPicpalEngine", "lParticipantFilePath is null. Return");

			return false;
		}

		File lFile = new File(lParticipantFilePath);

		if(lFile == null)
		{
			Logger.e("solmeraPicpalEngine", "lFile null");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "doesParticipantFileWithTextExist()--");

		return lFile.exists();
	}

	public boolean doesPicpalFileWithTextExist(Context aContext, String aPicpalID)
	{
		Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()++");

		if(aPicpalID == null)
		{
			Logger.e("solmeraPicpalEngine", "Either PicpalID or participant ID is null. Return");
			Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");
			return true;
		}

		String lPicpalFilePath = solmeraFileUtils.generatePicpalPathWithText(aContext, aPicpalID);

		if(lPicpalFilePath == null)
		{
			Logger.e("solmeraPicpalEngine", "lParticipantFilePath is null. Return");
			Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");
			return false;
		}

		File lFile = new File(lPicpalFilePath);

		if(lFile == null)
		{
			Logger.e("solmeraPicpalEngine", "lFile null");
			return false;
		}

		Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");
		Logger.d("solmeraPicpalEngine", "doesPicpalFileWithTextExist()--");

		return lFile.exists();
	}

	/**
	 * The listener always gets a null SHA when the record, its hash list or both files are
	 * missing, or when the read fails. With null IDs it is called at once on the calling thread
	 * rather than after the background task.
	 */
	public void getParticipantImageSHA(String aPicpalID, String aParticipantID, solmeraPicpalEngineCallbacks.OnByteSHAListener aListener)
	{
		Logger.d("solmeraPicpalEngine", "getParticipantImageSHA()++");

		if(aPicpalID == null || aParticipantID == null)
		{
			Logger.e("solmeraPicpalEngine", "getParticipantImageSHA()--");

			aListener.onByteSHAAvailable(aPicpalID, aParticipantID, null);

			return;
		}

		final String lPicpalID = aPicpalID;
		final String lParticipantID = aParticipantID;
		final solmeraPicpalEngineCallbacks.OnByteSHAListener lListener = aListener;

		new AsyncTask<Void, Void, Void>()
		{
			// Written in doInBackground and read in onPostExecute. AsyncTask orders these two, so
			// the value is visible on the main thread.
			String lSHA = null;

			@Override
			protected Void doInBackground(Void... params)
			{
				Logger.d("solmeraPicpalEngine", "aPicpalID: " + lPicpalID + " aParticipantID: " + lParticipantID);

				solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(lPicpalID);

				if (lPicpal == null)
				{
					Logger.e("solmeraPicpalEngine", "lPicpal is null");
				} else
				{
					String lPreviewInfo = lPicpal.getUsersImageHashesList();

					// The stored hash list is only checked for presence and logged. The returned
					// SHA comes from the file bytes.
					if (lPreviewInfo == null || lPreviewInfo.isEmpty())
					{
						Logger.e("solmeraPicpalEngine", "lPreviewInfo is null");
					} else
					{
						Logger.d("solmeraPicpalEngine", "lPreviewInfo: " +  lPreviewInfo);

						//The participant file may exist without text or with text; check both

						//Get byte array

						Logger.d("solmeraPicpalEngine", "checking for participant file existance");
						// The file without text is tried first, so when both exist its hash is the
						// one returned.
						String lParticipantFilePath = solmeraFileUtils.generateParticipantMediaFile(iContext, lPicpalID, lParticipantID);

						File lParticipantFile = new File(lParticipantFilePath);

						if (lParticipantFile.exists() == false)
						{
							Logger.w("solmeraPicpalEngine", "lParticiapntFile without text doesn't exists");

							lParticipantFilePath = solmeraFileUtils.generateParticipantMediaPathWithText(iContext, lPicpalID, lParticipantID);
							lParticipantFile = new File(lParticipantFilePath);

							if (lParticipantFile.exists() == false)
							{
								Logger.e("solmeraPicpalEngine", "participant file with text also doesn't exist");

								return null;
							}
						}

						byte[] lFileBytes = null;

						try
						{
							lFileBytes = solmeraFileUtils.getFileBytes(lParticipantFile);
						} catch (IOException e)
						{
							e.printStackTrace();

							return null;
						}

						// This is SHA-1 over the whole file content.
						lSHA = solmeraGenericUtils.sha1Hash(lFileBytes);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);

				Logger.d("solmeraPicpalEngine", "onPostExecute of getParticipantImageSHA");

				if(lSHA == null)
				{
					Logger.e("solmeraPicpalEngine", "lSHA is null.");

					if(lListener != null)
					{
						lListener.onByteSHAAvailable(lPicpalID, lParticipantID, null);
					}
				}
				else
				{
					Logger.d("solmeraPicpalEngine", "lSHA: " + lSHA);

					if(lListener != null)
					{
						lListener.onByteSHAAvailable(lPicpalID, lParticipantID, lSHA);
					}
				}
			}
		}.execute();

		Logger.d("solmeraPicpalEngine", "checkForHashChange()--");
	}

	/**
	 * Nothing happens offline. The server reply is applied in this order: member adjustment, left
	 * list, ConvoDone, removal, then preview info.
	 */
	public void checkAndUpdatePicpal(String aPicpalID)
	{
		Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal()++");
		if(aPicpalID == null  || aPicpalID.isEmpty() )
		{
			Logger.d("solmeraPicpalEngine", "Any of the passed parameter is either null or empty. Return");
			Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal()--");
			return;
		}

		if(solmeraNetworkUtils.checkInternetConnection(iContext) == false)
		{
			return;
		}

		checkPicpalStatus(aPicpalID, new solmeraPicpalEngineCallbacks.OnPicpalEnquireListener()
		{
			@Override
			public void onPicpalEnquireComplete(String aError, String aPicpalID, JSONObject lPicpalResponseInfo)
			{
				//Here we will be check for the new picpal and check if any of the member has sent the picture

				if(aError != null)
				{
					Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: Error: " + aError);
					return;
				}
				else if(lPicpalResponseInfo == null)
				{
					Logger.d("solmeraPicpalEngine","checkAndUpdatePicpal: lPicpalInfo is null ");

					return;
				}

				solmeraPicpal lPicpalToUpdate = solmeraPicpal.getMediaByMediaID(aPicpalID);

				if(lPicpalToUpdate == null)
				{
					Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lPicpalToUpdate is null. Return");
					return;
				}

				// optString and optBoolean give "" and false for absent keys, so a reply without
				// these fields takes the non-frozen path.
				String lAlreadyJoinedMembers = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_JOINED_MEMBERS);
				String lLeftMembers = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_ALREADY_LEFT_USERS);
				String lSentPicMembers = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_SENT_PICS_MEMBERS);
				ArrayList<String> lImageSentMembersUserIDsList = solmeraHuddleUtils.convertJSONArrayToArrayList(lSentPicMembers);
				boolean lAreMembersFrozen =  lPicpalResponseInfo.optBoolean(HuddleJSONInfo.KEY_MEMBERS_FROZEN);

				String lPicpalResponseString = lPicpalResponseInfo.toString();
				Logger.d("solmeraPicpalEngine","checkAndUpdatePicpal: aResponse: " + lPicpalResponseString + " Adjust");

				// Only convo picpals have members adjusted, and this happens before any frozen
				// handling.
				if(lPicpalToUpdate.isOfTypeConvo())
				{
					Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: Adjusting members");
					myThis.adjustMembers(lPicpalResponseString);
				}

				if (lAreMembersFrozen)
				{
					Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: iInviteesJSONString: " +  lAlreadyJoinedMembers);

					ArrayList<String> lAlreadyJoinedMembersUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lAlreadyJoinedMembers);
					LinkedHashMap<String, solmeraFacebookContact> lAlreadyJoinedMembersDataList = solmeraHuddleUtils.getOrderedInvitedMembersContactData(lAlreadyJoinedMembers);

					Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: iAlreadyLeftMembersString: " +  lLeftMembers);
					ArrayList<String> lAlreadyLeftMembersUserIDsList = solmeraHuddleUtils.getPicpalInvitedUserIDs(lLeftMembers);

					// Only when both the joined and sent lists have entries, each joined member
					// who sent no image and is not already listed as left is appended to the left
					// list as {mobile, name}. For example, joined [A,B,C], sent [A] and left [C]
					// adds only B.
					if (lAlreadyJoinedMembersUserIDsList != null && !lAlreadyJoinedMembersUserIDsList.isEmpty() && lImageSentMembersUserIDsList != null && !lImageSentMembersUserIDsList.isEmpty())
					{
						try
						{
							Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: Trying to insert not image sent users to left members");
							// new JSONArray throws JSONException when the left list is missing
							// (optString gives "") or is not an array; it is caught and nothing is
							// stored.
							JSONArray lLeftUsersArray = new JSONArray(lLeftMembers);

							//Here inserting users that didn't send me any image and also the ones that are not included in already left users list
							for (String lUserID : lAlreadyJoinedMembersUserIDsList)
							{

								if (lImageSentMembersUserIDsList.contains(lUserID) == false && lAlreadyLeftMembersUserIDsList.contains(lUserID) == false)
								{
									Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: User did not send image and not included in left users, adding");
									// A joined ID with no matching contact entry is skipped, so it
									// stays out of the left list.
									solmeraFacebookContact lContactToAdd = lAlreadyJoinedMembersDataList.get(lUserID);

									if (lContactToAdd != null)
									{
										Logger.d("solmeraPicpalEngine", "HuddleCommandHuddleResult: Adding user " + lContactToAdd.getiDisplayName() + " to left users list");
										JSONObject lObjectToAdd = new JSONObject();
										lObjectToAdd.put(HuddleJSONInfo.KEY_MOBILE, lContactToAdd.getUserID());
										lObjectToAdd.put(HuddleJSONInfo.KEY_NAME, lContactToAdd.getiDisplayName());
										lLeftUsersArray.put(lObjectToAdd);
									}
								}
							}

							//Store the updated left users list
							solmeraPicpal.setAlreadyLeftMembersList(lPicpalToUpdate.getmID(), lLeftUsersArray.toString());
						} catch (JSONException e)
						{
							e.printStackTrace();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				//If the convo is complete and we didn't get the payload. Change to convo done

				if (lAreMembersFrozen && lPicpalToUpdate.isOfTypeConvo() && lPicpalToUpdate.isConvoCompleted() == false)
				{
					lPicpalToUpdate.setmStatus("ConvoDone");
					lPicpalToUpdate.save();
					solmeraBroadcastUtils.broadcastRefresFromDatabase(iContext, lPicpalToUpdate.getmID());
				}

				//If members are frozen and this user sent no image to a convo owned by someone else, leave and remove the picpal
				if (lPicpalToUpdate.isOfTypeConvo() && lImageSentMembersUserIDsList != null )
				{
					//Get owner
					String lOwnerString = lPicpalToUpdate.getiOwner();
					Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerString: " + lOwnerString);

					// In a convo with a sent list, the preview info below is reached only when the
					// owner is known, is someone other than this user, and this user is not
					// removed.
					if (lOwnerString == null)
					{
						Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerString is null. Return");
						return;
					} else
					{
						String lOwnerID = solmeraHuddleUtils.getOwnerIDFromOwnerJSONString(lOwnerString);
						Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerID: " + lOwnerID);

						if (lOwnerID == null || lOwnerID.equals(iPicpalEngine.getProfileUser().getmUserID()))
						{
							Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lOwnerID is null or of this user. Return");
							return;
						} else
						{
							//Find the owner's contact to check for fb status both
							solmeraFacebookContact lContact = solmeraFacebookContact.getFBContact(lOwnerID);

							Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lContact: " + lContact);

							boolean lHasUserSentImage = lImageSentMembersUserIDsList.contains(iPicpalEngine.getProfileUser().getmUserID());

							Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: lHasUserSentImage: " + lHasUserSentImage + " lAreMembersFrozen: " + lAreMembersFrozen);

							// Removal needs all three: members frozen, owner contact unknown or
							// not "both", and this user's ID absent from the sent list.
							if (lAreMembersFrozen && (lContact == null || lContact.getUserStatus() == null || lContact.getUserStatus().equals("both") == false) && lHasUserSentImage == false)
							{

								Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal: User didn't send picture. Deleting");

								if (iHuddleEngine == null)
								{
									iHuddleEngine = HuddleEngine.getInstance(iContext);
								}

								// A huddle that is not in memory is rebuilt from the database so
								// that leaveHuddle can still run.
								IndividualHuddleEngine lIndividualEngine = iHuddleEngine.getHuddle(aPicpalID);

								if (lIndividualEngine == null)
								{
									lIndividualEngine = iHuddleEngine.createHuddleFromDatabase(aPicpalID);
								}

								if (lIndividualEngine != null)
								{
									lIndividualEngine.leaveHuddle();
								}


								// The huddle leaves the map even when no engine could be found or
								// built.
								iHuddleEngine.removeHuddleFromMap(aPicpalID);

								lPicpalToUpdate.setmStatus("HuddleDismissed");

								solmeraBroadcastUtils.broadcastRemoveShare(iContext, aPicpalID);
								return;
							}
						}
					}
				}

				String lPreviewInfoString = lPicpalResponseInfo.optString(HuddleJSONInfo.KEY_PREVIEWINFO);


				// A reply without preview info ends here, because optString returns "".
				if(lPreviewInfoString.isEmpty())
				{
					Logger.e("solmeraPicpalEngine", "checkAndUpdatePicpal: lPreviewInfoString is empty");

					return ;
				}

				// Connectivity is checked again, since this callback runs after the server round
				// trip.
				if(solmeraNetworkUtils.checkInternetConnection(iContext) == false)
				{
					return;
				}

				handlePreviewInfoFromServer(lPicpalToUpdate, lPicpalResponseInfo, lPreviewInfoString);
			}
		});

		Logger.d("solmeraPicpalEngine", "checkAndUpdatePicpal()--");
	}
}
