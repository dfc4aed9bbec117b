/*
 * Lets the user pick a profile photo from the gallery or the camera, shows it in a square crop
 * view and returns the cropped circle image saved as a PNG in app-private storage. onCreate starts
 * the gallery (optionToLaunch 2), the camera (200) or a chooser dialog. Results return to
 * onActivityResult under the same request codes 2 and 200, which decode a downscaled bitmap and
 * rotate it by its EXIF orientation. The done button saves the crop and returns its path in the
 * "ProfilePic" extra with RESULT_OK, or RESULT_CANCELED if anything throws. LaunchCamera must set
 * cameraFile before the camera result is read.
 */
package com.solmera.picpal.activity;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraUtils.solmeraAdjustUtils;
import com.solmera.picpal.solmeraUtils.solmeraFlurryUtils;
import com.solmera.picpal.solmeraUtils.solmeraGenericUtils;
import com.solmera.picpal.solmeraUtils.solmeraImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Random;

public class PhotoCropActivity extends GroupieBaseActivity {

	private static final String TAG = "PhotoCropActivity";
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    private static final String CAPTURE_IMAGE_FILE_PROVIDER = "com.solmera.picpal.fileprovider";
    /**
     * Used for both axes, so the default ratio is 10:10, a square.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    /**
     * Holds this activity so that anonymous listeners and the event logs can reach it and its
     * class name.
     */
    PhotoCropActivity myThis;
	SharedPreferences profileFile;
	Bitmap croppedImage;
	/**
	 * Static, so every instance and every call of decodeSampledBitmapFromFile shares it; the
	 * decoder stores its result here and then returns it.
	 */
	static Bitmap selectedPic = null;
	Button doneButton;
	/**
	 * Set by LaunchCamera and read when request 200 returns; it is not saved in the instance
	 * state, so after recreation it is null and the error branch runs.
	 */
	File cameraFile;
	CropImageView cropImageView;
	/**
	 * Saved and restored across recreation, while onCreate sets the crop view to a 10:10 ratio on
	 * its own.
	 */
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	/**
	 * Set before the download thread starts and read inside that thread.
	 */
	private static URL imageLink = null;
	/**
	 * Given in dp and converted to pixels, then used as both the required width and the required
	 * height when decoding.
	 */
	private int IMAGE_SIZE = 500;
    Camera camera = null;
    Date mDate = new Date();
    
	@Override
	protected void onDestroy() {
	    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":ended");
		solmeraFlurryUtils.endSession(this);
		super.onDestroy();
		// cropImageView is assigned only near the end of onCreate, so the check covers an onCreate
		// that failed before that point.
		if (cropImageView != null){ 
			cropImageView.cleanUp();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
	    savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);

	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    // getInt returns 0 when a key is absent.
	    mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
	    mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myThis  = this;
		solmeraFlurryUtils.startSession(this);
	    solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":started");
		setContentView(R.layout.photo_crop_activity);

		profileFile = getSharedPreferences("UserProfile",
				MODE_PRIVATE);

		doneButton = (Button) findViewById(R.id.crop_act_done);

		doneButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    try {
			        // saveProfileImage recycles the cropped bitmap after writing it. Any
			        // exception, including the RuntimeException thrown on a failed write, ends in
			        // RESULT_CANCELED.
			        String savedPath = saveProfileImage(cropImageView.getCroppedCircleImage());
					Logger.d(TAG, "Saved image path is " + savedPath);
					Intent photoIntent = new Intent();
					photoIntent.putExtra("ProfilePic", savedPath);
					setResult(RESULT_OK, photoIntent);
					finish();
				}
				catch (Exception e)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

        // A missing extra gives 0, which leads to the chooser dialog.
        int optionSelectedInProfilePhotoActivity = (int)getIntent().getIntExtra("optionToLaunch", 0);
        // These codes match the request codes that onActivityResult handles, 2 for the gallery and
        // 200 for the camera.
        if (optionSelectedInProfilePhotoActivity  == 2) {
        	Logger.i(TAG, "Gallery option selected from profile photo activity");
        	launchGallery();
        }
        else if (optionSelectedInProfilePhotoActivity  == 200) {
        	Logger.i(TAG, "Camera option selected from profile photo activity");
        	LaunchCamera();
        }
        else {
        	Logger.i(TAG, "Not from profile photo activity");
		    selectImage();
		      
        }
		    
	

		// Assigned after a picker may already have been started; this works because picker results
		// reach onActivityResult only after onCreate returns.
		cropImageView = (CropImageView) findViewById(R.id.photo_edit_view);
		
		cropImageView.setFixedAspectRatio(true);
	    cropImageView.setAspectRatio(10, 10);
	    cropImageView.setGuidelines(1);


	}

	@Override
	protected void onStart()
	{
	    super.onStart();
	}
	@Override
	protected void onStop() {
        super.onStop();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_crop, menu);
		return true;
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG,"From activity result " + String.valueOf(resultCode));
		String[] filePath;
		Cursor cur;
        String profilePicPath;
        Bitmap image;
        
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
            
	            // solmeraFlurryUtils and solmeraAdjustUtils each get an event naming the gallery
	            // source.
	            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Profile photo selected from file");
                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Profile photo selected from file"), null );
						// The picked content URI is queried for its MediaStore DATA column to get
						// a file path that the decoder and ExifInterface can read.
						Uri selectedImage = Uri.parse(data.getData().toString());
						filePath = new String[] { MediaStore.Images.Media.DATA };
						cur = getContentResolver().query(selectedImage,
								filePath, null, null, null);
						if (cur != null) {
							cur.moveToFirst();
							int columnIndex = cur.getColumnIndex(filePath[0]);
							profilePicPath = cur.getString(columnIndex);
							// A null path closes the cursor, reopens the chooser and returns, so
							// the cancel check after the switch never runs.
							if (profilePicPath == null)
							{
								Logger.e(TAG, "ProfilePicPath from cursor is null");
								cur.close();
								Toast.makeText(getApplicationContext(),
										R.string.could_not_load_image, Toast.LENGTH_LONG).show();
								selectImage();
								return;
							}
							cur.close();
							image = decodeSampledBitmapFromFile(profilePicPath, (int)solmeraGenericUtils.convertDpToPixel(IMAGE_SIZE, getApplicationContext()),(int)solmeraGenericUtils.convertDpToPixel(IMAGE_SIZE, getApplicationContext()));
						
							if (image != null)
							{
								cropImageView.setImageBitmap(image);
								// The rotation comes from the source file's EXIF tag, because the
								// decoded bitmap does not carry it.
								cropImageView.rotateImage(getPhotoOrientation(profilePicPath));
								break;
							}
							else
							{
								// Decoding failed: no return here, but resultCode is RESULT_OK, so
								// the cancel block below is skipped as well.
								Toast.makeText(getApplicationContext(),
										R.string.could_not_load_image, Toast.LENGTH_LONG).show();
								selectImage();
							}
						} 
						else {
							Logger.e(TAG, "Cursor problem. Couldn't find the image");
							Toast.makeText(getApplicationContext(),
									R.string.could_not_load_image, Toast.LENGTH_LONG).show();
							selectImage();
							return;
						}
			}	
			break;
		case 200:
			if (resultCode == RESULT_OK) {
		            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Profile photo captured from camera");
	                solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Profile photo captured from camera"), null );
	                Logger.d(TAG,"Result OK for camera");
					if (cameraFile != null) {
						Logger.d(TAG,"cameraFile is not null. Getting bitmap" );
						// The camera wrote its image to cameraFile through EXTRA_OUTPUT, so the
						// result intent's data is not used.
						Bitmap cameraImage = decodeSampledBitmapFromFile(cameraFile.getAbsolutePath(), (int)solmeraGenericUtils.convertDpToPixel(IMAGE_SIZE, getApplicationContext()),(int)solmeraGenericUtils.convertDpToPixel(IMAGE_SIZE, getApplicationContext()));
						if (cameraImage != null)
						{
							cropImageView.setImageBitmap(cameraImage);
							cropImageView.rotateImage(getPhotoOrientation(cameraFile.getPath().toString()));
						}
						else
							Logger.d(TAG,"Camera image not able to read. Bad Memory. May Day ");
					}
					else {
						Logger.e(TAG, "cameraFile is null");
						Toast.makeText(getApplicationContext(),
								R.string.could_not_load_image, Toast.LENGTH_LONG).show();
						selectImage();
						return;
					}
			}
			break;
		
		}

		// Runs after the switch for any request code, so cancelling the gallery or the camera
		// reopens the chooser instead of leaving the activity.
		if (resultCode == RESULT_CANCELED) {
            solmeraFlurryUtils.logEvent(myThis.getClass().getSimpleName() + ":Photocrop cancelled");
		    solmeraAdjustUtils.addEvent(solmeraAdjustUtils.getEventToken(":Photocrop cancelled"), null );

			Toast.makeText(getApplicationContext(), R.string.no_images_selected,
					Toast.LENGTH_SHORT).show();
			selectImage();
		}
	}
	/**
	 * A path beginning with "http" is treated as a URL and downloaded on a new thread, but join
	 * makes the caller wait, so the call still blocks. Any other path is decoded and scaled from
	 * local storage. The result goes through the static selectedPic.
	 */
	public static Bitmap decodeSampledBitmapFromFile(final String path, final int reqWidth, final int reqHeight) {
       
		Uri selectedImage = Uri.parse(path);
		if (selectedImage.toString().startsWith("http")){
			try {
				imageLink = new URL(selectedImage.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			Thread downloadImageThread = new Thread( new Runnable() {

				public void run() {
					try {
						selectedPic = solmeraImageUtils.getScaledBitmap(imageLink.openConnection().getInputStream(), reqWidth, reqHeight);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
			});

			downloadImageThread.start();

			try {
				// Waits until the download thread has set selectedPic, so the return below sees
				// its value.
				downloadImageThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			selectedPic = solmeraImageUtils.getScaledBitmap(selectedImage.toString(), reqWidth, reqHeight);

		}

		return selectedPic;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {


		// The menu item reopens the chooser, and the super call still runs afterwards.
		case R.id.crop_act_photo:
			selectImage();

			break;

		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * With at least one camera the dialog offers camera, gallery and cancel, and both Cancel and a
	 * back-press finish the activity. With no camera only gallery and cancel appear, and Cancel
	 * just dismisses the dialog. Choices are matched by label text, so the labels and the checks
	 * must stay identical.
	 */
	private void selectImage() {
        if(Camera.getNumberOfCameras() > 0 )
        {
            final CharSequence[] options = { "Take Photo",
                                             "Choose from Gallery", "Cancel" };
            AlertDialog.Builder builder = new AlertDialog.Builder(
                      this);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Take Photo")) {
                        LaunchCamera();
                        dialog.dismiss();
                    } else if (options[item].equals("Choose from Gallery")) {
                        launchGallery();
                        dialog.dismiss();
                    } else if (options[item].equals("Cancel")) {
                        dialog.dismiss();
                        finish();
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
        else{
            final CharSequence[] options = {"Choose from Gallery", "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(
                  this);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Choose from Gallery")) {
                        // Starts the same pick request as launchGallery, using request code 2.
                        Intent pictureActionIntent = null;
                        pictureActionIntent = new Intent(
                              Intent.ACTION_PICK,
                              MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pictureActionIntent.setType("image/*");
                        startActivityForResult(pictureActionIntent, 2);
                    } else if (options[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
	}

	/**
	 * Places the capture file in the external pictures directory when storage is mounted, and
	 * otherwise in the path from solmeraGenericUtils.getDefaultFilePath. The fixed name
	 * my_profile.jpg means each capture overwrites the last one. The file URI is passed as
	 * EXTRA_OUTPUT, and request 200 reads the file back.
	 */
	public void LaunchCamera() {
		String lFilePath;
		String stateStorage = Environment.getExternalStorageState();
		Logger.d(TAG, "LaunchCamera Invoked : " + stateStorage);
		if (Environment.MEDIA_MOUNTED.equals(stateStorage)) 
		{
			File path = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "Picpal/Profile");
			if (!path.exists()) {
				// mkdirs returning false is only left unlogged; cameraFile is still created under
				// path.
				if (path.mkdirs()) {
					Logger.d(TAG ,"profile folder created at path " + path.getAbsolutePath());	

				}
			}
			else {
				Logger.d(TAG, "profile path already exists at " + path.getAbsolutePath());
			}
			cameraFile = new File(path, "my_profile.jpg");

		}
		else {
			lFilePath = solmeraGenericUtils.getDefaultFilePath(this, "Profiles");
			File directory = new File(lFilePath);
			cameraFile = new File(directory, "my_profile.jpg");
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, 200);

	}

	private String saveProfileImage(Bitmap bitmap) {

		return saveToInternalSorage(bitmap);
	}

	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees. ROTATE_90 gives 90, ROTATE_180 gives 180
	 * and ROTATE_270 gives 270. NORMAL, flips, a missing tag and any exception while reading all
	 * give 0.
	 */
	public int getPhotoOrientation(String imagePath){
		int rotate = 0;
		try {
			File imageFile = new File(imagePath);

			ExifInterface exif = new ExifInterface(
					imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			Logger.i(TAG, "Exif orientation: " + orientation);
			Logger.i(TAG, "Rotate value: " + rotate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rotate;

	}
	
	/**
	 * Writes the bitmap as a PNG into the app-private directory that getDir returns for "Profile",
	 * then recycles the bitmap, so callers must not use it afterwards. Failures are rethrown
	 * unchecked so that the done handler can cancel.
	 */
	private String saveToInternalSorage(Bitmap bitmapImage) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		Logger.d("Profile Pics Storage", "saveToInternalSorage Storage Directory: "  + cw.getFilesDir().getPath());
		File directory = cw.getDir("Profile", MODE_PRIVATE);
		Logger.d(TAG, "saveToInternalSorage Stored Directory: " + directory);
		Random rand = new Random();
		// nextInt may be negative, for example profile_pic-42.png. Each save makes a new file, and
		// earlier ones stay in place.
		File mypath=new File(directory,"profile_pic" + rand.nextInt() +".png");
		FileOutputStream fos = null;
		try {           
			fos = new FileOutputStream(mypath);

			// Use the compress method on the BitMap object to write image to the OutputStream
			if (!bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				throw new IOException("Bitmap could not be written to " + mypath);
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Closes the stream when an exception came before the explicit close.
			solmeraGenericUtils.closeQuietly(fos);
		}
		if (bitmapImage != null && !bitmapImage.isRecycled())
		{	
			try
			{
			bitmapImage.recycle();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
			}
		}
		// The path is built before writing and is returned only when the write succeeded.
		return mypath.getAbsolutePath().toString();
	}
    
	private void launchGallery() {
		Intent pictureActionIntent = null;
		pictureActionIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pictureActionIntent.setType("image/*");
		startActivityForResult(pictureActionIntent, 2);

	}
	
}
