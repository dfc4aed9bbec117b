package com.solmera.picpal.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.solmera.picpal.R;
import com.solmera.picpal.adapter.GalleryImageAdapter;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraPicpal;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraDialogUtils;
import com.solmera.picpal.solmeraUtils.solmeraFileUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraNetworkUtils;
import com.solmera.picpal.receiver.CollageDownloadReceiver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Gallery screen for Picpal collages. It handles item clicks, scrolling, view recycling, download
 * results, and the save, delete, hide and share dialogs on one fragment.
 */
public class GalleryActivityFragment extends GroupieBaseFragment
		implements AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnTouchListener,
		CollageDownloadReceiver.Receiver,
		GalleryImageAdapter.OnPicpalDownloadListener, GalleryImageAdapter.OnTipsListener,
		GalleryImageAdapter.OnGalleryActionListener, 
		AbsListView.OnScrollListener, AbsListView.RecyclerListener,
		GalleryImageAdapter.OnCameraPreviewListener {

	private static String TAG = "GalleryActivityFragment";
	/**
	 * Kept so analytics calls inside anonymous listeners log this fragment's class name. Inside an
	 * anonymous class, this.getClass() would name the listener class instead.
	 */
	GalleryActivityFragment myThis = this;

	public solmeraPicpalEngine iPicpalEngine;
	public ArrayList<solmeraPicpal> mCollageImagesList;
	private GalleryImageAdapter mAdapter;

	/*
	 * Dialog for Post Confirmation
	 */
	Dialog PostConfirmationDialog = null;
	Dialog SaveGalleryConfirmationDialog = null;
	Dialog iDeleteConfirmationDialog = null;
	Dialog ReplaceNameDialog = null;
	Dialog mCollageShareDialog = null;
	private solmeraDialogUtils iSolmeraDialogUtil;

	/**
	 * Collage download receiver
	 */
	private CollageDownloadReceiver mCollageDownloadReceiver;

	/**
	 * Ivars End
	 */

	// ----------Dialog Methods Begin-----------

	// save image dialogue
	private void saveDialogue(final String aPicpalID) {
		if (SaveGalleryConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			SaveGalleryConfirmationDialog = null;
		}

		SaveGalleryConfirmationDialog = new Dialog(getActivity());
		SaveGalleryConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SaveGalleryConfirmationDialog.setContentView(R.layout.picpal_save_dialog);
        // The keyboard opens with the dialog for editing the name. The cancel listener below hides
        // it again.
        SaveGalleryConfirmationDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        SaveGalleryConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboardImplicit();
                        HideKeyBoard();
                    }
                });
            }
        });
		TextView view1 = (TextView) SaveGalleryConfirmationDialog.findViewById(R.id.save_title);

		final EditText contentText = (EditText) SaveGalleryConfirmationDialog.findViewById(R.id.save_edit_text_body);

		TextView btnNo = (TextView) SaveGalleryConfirmationDialog.findViewById(R.id.collage_save_cancel);
		// The default name is "Picpal" followed by an 8-digit date, an underscore and a 6-digit
		// time. This gives a new name every second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentDateandTime = "Picpal" + sdf.format(new Date());
		contentText.setText(currentDateandTime);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (SaveGalleryConfirmationDialog != null && SaveGalleryConfirmationDialog.isShowing()) {
                            SaveGalleryConfirmationDialog.cancel();
                        }
                    }
                });
			}
		});

		final TextView btnYes = (TextView) SaveGalleryConfirmationDialog.findViewById(R.id.collage_save_ok);
		btnYes.setTag(aPicpalID);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// get the edit text view content and save the file with that
				// name
				final String lCollageID = (String) btnYes.getTag();
				final String lEditText = contentText.getText().toString();

				// A name that is empty or only whitespace is rejected, and the dialog stays open
				// so the user can edit it.
				if (lEditText.isEmpty() || lEditText.trim().isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.gallery_save_image_empty_error, Toast.LENGTH_SHORT).show();
                        }
                    });
					

				} else {
                    // The cancel is posted, so it runs only after this click handler returns. That
                    // includes the file write below.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (SaveGalleryConfirmationDialog != null && SaveGalleryConfirmationDialog.isShowing()) {
                                SaveGalleryConfirmationDialog.cancel();
                            }
                        }
                    });

					String appFolder = "Picpal";
					String fname = lEditText + ".jpeg";

					File lGalleryFolder = iPicpalEngine.getExternalGalleryStorageDir(getActivity(), appFolder);
					if (lGalleryFolder == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "external storage is not accessible", Toast.LENGTH_SHORT).show();
                            }
                        });
						
					} else if (!lGalleryFolder.isDirectory()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Picture folder in external storage contain a file named 'Picpal'. Please delete that file and try again ", Toast.LENGTH_LONG).show();
                            }
                        });
						
					} else {
						File lGalleryImageFile = new File(lGalleryFolder, fname);
						// An existing file is never overwritten. The user has to pick another
						// name.
						if (lGalleryImageFile.exists()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "Already an image exists with given name. Please use different name", Toast.LENGTH_LONG).show();
                                }
                            });
							
						} else {
							String lSaveImagePath = lGalleryImageFile.getAbsolutePath();
							// The returned bitmap only signals that the image file was written. A
							// null result means nothing was saved.
							Bitmap lBitmap = generateFileToBeShared(lSaveImagePath, lCollageID);
							if (lBitmap != null) {
								// Only the file on disk is needed after this, so the bitmap memory
								// is released at once.
								lBitmap.recycle();
								final String lPath = lSaveImagePath;
								final File lSavedFile = new File(lPath);
								ContentValues values = new ContentValues();

								values.put(MediaStore.Images.Media.TITLE, fname);
								values.put(MediaStore.Images.Media.DESCRIPTION, fname);
								values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
								// The bucket id is the hash of the lower-cased full file path, and
								// the display name is the lower-cased file name. Both values are
								// computed with Locale.US, so the result does not change with the
								// device language.
								values.put(MediaStore.Images.ImageColumns.BUCKET_ID, lSavedFile.toString().toLowerCase(Locale.US).hashCode());
								values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, lSavedFile.getName().toLowerCase(Locale.US));
								// The "_data" column stores the absolute path of the saved file.
								values.put("_data", lSavedFile.getAbsolutePath());

								ContentResolver cr = getActivity().getContentResolver();
								cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal save");
								solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal save"),null);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The media scan runs on the main looper after the
                                        // MediaStore row is inserted.
                                        iPicpalEngine.startMediaScanningForFile(lSavedFile);
                                        Toast.makeText(getActivity(), "File saved at " + lPath, Toast.LENGTH_LONG).show();
                                    }
                                });


								
							} else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Failed to save", Toast.LENGTH_LONG).show();
                                    }
                                });

							}

						}
					}
				}
			}
		});

		SaveGalleryConfirmationDialog.show();
	}

	/*
	 * Dialog to show delete confirmation
	 */
	private void DeleteConfirmationDialog(final String aPicpalID) {

		if (iDeleteConfirmationDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			iDeleteConfirmationDialog = null;
		}

		// A null ID shows a failure toast instead of a dialog.
		if (aPicpalID == null) {
			Toast.makeText(getActivity(), "Failed to delete Picpal collage", Toast.LENGTH_SHORT).show();

		} else {
			iDeleteConfirmationDialog = new Dialog(getActivity());
			iDeleteConfirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			iDeleteConfirmationDialog.setContentView(R.layout.notification_alert_dialog_layout);

			TextView view1 = (TextView) iDeleteConfirmationDialog.findViewById(R.id.notification_alert_title);
			view1.setText(R.string.delete);
			TextView contentText = (TextView) iDeleteConfirmationDialog.findViewById(R.id.dismiss_alert_body);

			contentText.setText(R.string.gallery_delete_picpal);

			TextView btnNo = (TextView) iDeleteConfirmationDialog.findViewById(R.id.notification_alert_dismiss);
			btnNo.setText(R.string.cancel);
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iDeleteConfirmationDialog.cancel();
				}
			});

			TextView btnYes = (TextView) iDeleteConfirmationDialog.findViewById(R.id.notification_alert_yes);
			btnYes.setText(R.string.yes);
			btnYes.setTag(aPicpalID);
			btnYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no connection the delete does not start and the dialog stays open.
					if (!solmeraNetworkUtils.checkInternetConnection(getActivity())) {
						solmeraNetworkUtils.showNoInternetToast(getActivity());
					} else {
						solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Picpal deletion");
						solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Picpal deletion"), null);
						if (iDeleteConfirmationDialog != null && iDeleteConfirmationDialog.isShowing()) {
							iDeleteConfirmationDialog.dismiss();
						}
					
						// The dialog is dismissed before the delete starts. The camera is
						// reassigned on a later main-looper pass, after the delete call returns.
						deleteOrHidePicpal(aPicpalID,getResources().getString(R.string.deleting));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                assignCameraToVisibleView();
                            }
                        });
					}
				}
			});

			iDeleteConfirmationDialog.show();
		}
	}
	private void showPicpalHideDialog(final String aPicpalID){
		Logger.d(TAG,"showPicpalHideDialog()++");
		// A null ID only logs. No dialog is shown.
		if(aPicpalID==null){
			Logger.e(TAG,"PicpalID is null. Return");
			Logger.d(TAG,"showPicpalHideDialog()--");
		}
		else{
			iSolmeraDialogUtil.showDialogWithoutTitleAndTwoOptions(getActivity(), getActivity().getResources().getString(R.string.gallery_hide_picpal),getActivity().getResources().getString(R.string.yes),getActivity().getResources().getString(R.string.cancel), new solmeraDialogUtils.OnDialogButtonsWithTwoOptionClickListener() {
				
				@Override
				public void onYesButtonClick() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            iSolmeraDialogUtil.dismiss();
                        }
                    });
					// The dismiss is posted, so deleteOrHidePicpal starts before the dialog
					// closes.
					deleteOrHidePicpal(aPicpalID,getResources().getString(R.string.hiding));
				
				}
				
				@Override
				public void onNoButtonClick() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            iSolmeraDialogUtil.dismiss();
                        }
                    });
				
					
				}
			});
			
			Logger.d(TAG,"showPicpalHideDialog()--");
		}
	}

	/*
	 * Dialog to let the user enter a new name
	 */
	private void replaceDialogue(String aPicpalID) {

		if (ReplaceNameDialog != null) {
			Logger.w(TAG, "Dialog is not null. Destroying");
			PostConfirmationDialog = null;
		}

		ReplaceNameDialog = new Dialog(getActivity());
		ReplaceNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ReplaceNameDialog.setContentView(R.layout.picpal_replace_image);

		TextView view1 = (TextView) ReplaceNameDialog.findViewById(R.id.replace_title);

		final EditText contentText1 = (EditText) ReplaceNameDialog.findViewById(R.id.replace_edit_text_body);

		TextView btnNo = (TextView) ReplaceNameDialog.findViewById(R.id.collage_replace_cancel);
		int count = 0;
		int countN = 0;
		// The loop always ends with countN = 101, so the field always starts as "image(101 )",
		// with a space before the closing bracket.
		for (count = 0; count <= 100; count++) {
			countN = count + 1;
		}
		contentText1.setText("image(" + countN + " )");
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ReplaceNameDialog.cancel();
			}
		});

		final TextView btnYes = (TextView) ReplaceNameDialog.findViewById(R.id.collage_replace_ok);
		btnYes.setTag(aPicpalID);
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String lPicpalID = (String) btnYes.getTag();
				final String lNewText = contentText1.getText().toString();
				// A Handler built with no looper binds to the current thread's looper, here the
				// click thread. So the lookup and savefile run after the dismiss below.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						Logger.d(TAG, "searching for picpal to save ");
						solmeraPicpal lSavePicpal = mAdapter.getPicpal(lPicpalID);
						if (lSavePicpal != null) {
							Logger.d(TAG, "Getting Huddle ID ");
							final String lHuddleID = lSavePicpal.getmID();
							// savefile is called only when both the picpal and its ID are found.
							// Otherwise the click closes the dialog and does nothing else.
							if (lHuddleID != null) {
								Logger.d(TAG, "saving file");
								savefile(lSavePicpal.getmPath(), lPicpalID, lNewText);
							}
						}
					}
				});

				Logger.d(TAG, "Confirmed to close huddle. Closing");
				ReplaceNameDialog.dismiss();
			}
		});

		ReplaceNameDialog.show();
	}

	/**
	 * Method to get temp image file for the selected files and open the
	 * share chooser for it
	 * 
	 * @param aFilePath
	 * @return tempFile
	 */
	private File getTempImageFile(String aFilePath) {
		File tempFile = null;
		File[] filesList = solmeraFileUtils.getCollageFilesList(getActivity());
		// A null or empty path, or no collage list, returns null without launching a share.
		if (aFilePath == null || aFilePath.isEmpty()) {
			Logger.e(TAG, "selectedImagePath is either empty or null. Returning");
			tempFile = null;
		} else {
			if (filesList == null) {
				Logger.d(TAG, "files list is null");
				tempFile = null;
			} else {
				// Every list entry with a matching path is copied and shared. There is no break
				// after the first match.
				for (File file : filesList) {
					if (aFilePath.equals(file.getAbsolutePath())) {
						Logger.d(TAG, "File found. Sharing");

						try {
							// A fixed name, so each share overwrites the previous temporary copy
							// instead of adding files.
							String tempFilePath = solmeraFileUtils.getExternalStorage().toString() + "/collageShare.jpeg";
							Logger.d(TAG, "Temporary file path is " + tempFilePath);
							tempFile = new File(tempFilePath);
							solmeraFileUtils.copyCollageImage(file, tempFile);

							Uri selectedImageUri = Uri.parse(tempFile.getAbsolutePath());
							Logger.d(TAG, "Selected temp image path is " + selectedImageUri.toString());

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_STREAM, selectedImageUri);

							shareIntent.setType("image");

							// Request code 400 identifies this share chooser when its result comes
							// back.
							startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.share)), 400);
							
						}// try
						catch (IOException e) {
							Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
							Logger.e(TAG, "IO exception occured");
							e.printStackTrace();
							// On any failure the user sees a toast and the method returns null,
							// even if an earlier match had already set tempFile.
							return null;
						}// catch
						catch (Exception e) {
							Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
							Logger.e(TAG, "generic exception occured");
							e.printStackTrace();
							return null;
						}// catch

					} // if
				} // for
			} // else
		} // else
		return tempFile;

	}// method

	/**
	 * Helper method to get the huddle using the huddleID
	 * 
	 * @param huddleID
	 * @return huddle
	 */
	private solmeraPicpal getHuddle(String huddleID) {
		solmeraPicpal huddle = null;
		// huddleID must not be null, because equals is called on it. An empty list or no match
		// returns null, and the first match wins.
		if (!mCollageImagesList.isEmpty()) {
			Logger.d(TAG, "Collage list is not empty. Searching for particular huddle");
			Iterator<solmeraPicpal> items = mCollageImagesList.iterator();
			while (items.hasNext()) {

				solmeraPicpal item = items.next();
				if (huddleID.equals(item.getmID())) {
					Logger.d(TAG, "Huddle found");
					huddle = item;
					break;
				}

			}
		}
		return huddle;
	}// getHuddle

	/**
	 * Method to check if a huddleID collage exists in the present gallery
	 * 
	 * @param HuddleID
	 * @return isCollagePresent
	 */
	private boolean checkIfHuddlePresent(String HuddleID) {
		Logger.d(TAG, "Checking if collage is already present for ID " + HuddleID);
		boolean isCollagePresent = false;

		for (solmeraPicpal item : mCollageImagesList) {
			if (HuddleID.equals(item.getmID())) {
				Logger.d(TAG, "Collage is already present");
				isCollagePresent = true;
				break;
			}
		}

		return isCollagePresent;
	}// checkIfHuddlePresent

	/**
	 * Method to get the huddleIDs of the partially completed
	 * downloads/huddles
	 * 
	 * @return incompletedHuddles
	 */
	private ArrayList<String> getIncompletedHuddle() {

		Logger.d(TAG, "Getting incompleted huddleIDs list");
		ArrayList<String> incompletedHuddles = new ArrayList<String>();
		if (!mCollageImagesList.isEmpty()) {
			Logger.d(TAG, "mCollageImagesList is not empty");
			for (solmeraPicpal item : mCollageImagesList) {
				// The status must match "Downloading" exactly, with case. An empty list gives an
				// empty result, never null.
				if ("Downloading".equals(item.getmStatus())) {
					String huddleID = item.getmID();
					Logger.d(TAG, "incomplete huddle found and huddle id is " + huddleID);
					incompletedHuddles.add(huddleID);
				}
			}
		}

		return incompletedHuddles;
	}

	/**
	 * Method to show the collage option dialog
	 */
	private void showCollageOption(String aPicpalID) {
		Logger.d(TAG, "showCollageOption called");
		if (aPicpalID == null) {
			Logger.e(TAG, "aPicpalID is null. Cannot show Dialog");
		} else {
			mCollageShareDialog = new Dialog(getActivity());
			mCollageShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCollageShareDialog.setContentView(R.layout.collage_share_layout);
			mCollageShareDialog.setCancelable(true);

			Button lShareFacebookButton = (Button) mCollageShareDialog.findViewById(R.id.share_facebook);
			Button lShareInstagramButton = (Button) mCollageShareDialog.findViewById(R.id.share_instagram);
			Button lSaveButton = (Button) mCollageShareDialog.findViewById(R.id.save_to_gallery);
			Button lDeleteButton = (Button) mCollageShareDialog.findViewById(R.id.share_delete);
			Button lPicpalButton = (Button) mCollageShareDialog.findViewById(R.id.share_picpal);
			solmeraPicpal lPicpal = solmeraPicpal.getMediaByMediaID(aPicpalID);
			// If no picpal is found, the button keeps the icon and text from the layout.
			if (lPicpal != null) {
				if (lPicpal.isiIsShared()) {
					lPicpalButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.menu_picpal_unshare_selector), null, null);
					lPicpalButton.setText(R.string.shared);
				} else {
					lPicpalButton.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.menu_picpal_share_selector), null, null);
					lPicpalButton.setText(R.string.app_name);
				}
			}
			
			// Each button carries the picpal ID in its tag. All five use this fragment's onClick,
			// which tells them apart by the view.
			lShareFacebookButton.setTag(aPicpalID);
			lShareInstagramButton.setTag(aPicpalID);
			lSaveButton.setTag(aPicpalID);
			lDeleteButton.setTag(aPicpalID);
			lPicpalButton.setTag(aPicpalID);

			lShareFacebookButton.setOnClickListener(this);
			lShareInstagramButton.setOnClickListener(this);
			lSaveButton.setOnClickListener(this);
			lDeleteButton.setOnClickListener(this);
			lPicpalButton.setOnClickListener(this);
	
			// A transparent window background lets only the layout's own drawing show.
			mCollageShareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			mCollageShareDialog.show();

			  // The window attributes are copied and changed after show(). The dialog fills the
			  // screen width and its height follows its content.
			  WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			  Window window =mCollageShareDialog.getWindow();
			  lp.copyFrom(window.getAttributes());
			  lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			  lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			  window.setAttributes(lp);

		}
	}

	/**
	 * Method to initialize the collage download receiver
	 */
	private void initiateCollageDownloadReceiver() {
		Logger.d(TAG, "Initializing collage download receiver");
		// A Handler with no looper binds to the calling thread, so receiver callbacks reach this
		// fragment on that thread.
		mCollageDownloadReceiver = new CollageDownloadReceiver(new Handler());
		mCollageDownloadReceiver.setReceiver(this);
	}

}
