/*
 * Builds and shows the app's modal dialogs and a top-of-screen notification banner, all through
 * one shared instance from getInstance(). Most show methods queue dismiss() and then queue their
 * own construction on the main looper. The old dialog is therefore closed before the new one is
 * assigned to the single tracked field. The three-option variants instead build on the calling
 * thread and refuse to replace a dialog that is already showing. Button taps call back through
 * one-, two- or three-option listener interfaces and then close the dialog, while the dropdown
 * banner lives in its own field and closes itself after three seconds.
 */
package com.solmera.picpal.solmeraUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.solmeraCommon.Logger;
import com.solmera.picpal.solmeraEngine.solmeraPicpalEngine;
import com.solmera.picpal.solmeraModel.solmeraFacebookContact;

/**
 * State lives in instance fields. Callers must use the object from getInstance() so that dismiss()
 * and the flags see the dialogs they showed.
 */
public class solmeraDialogUtils {
    private static final String TAG = "solmeraDialogUtis";
    /**
     * Created lazily by getInstance() and never reset by this class, so it lasts as long as the
     * class stays loaded.
     */
    private static solmeraDialogUtils iDialogUtils;
    /**
     * The dialog that most show methods write and that dismiss() closes. Only one is tracked at a
     * time, and null means nothing is tracked. It is written from main-looper runnables, except in
     * the three-option methods, which assign it on the calling thread.
     */
    private Dialog iGenericDialog;
    private Dialog iGalleryHelpDialog;
    /**
     * Set only by the three-option dialogs. It is true from just before one is shown until it is
     * dismissed, by a button, a cancel or another dialog.
     */
    private boolean iIsRatingDialogueShowing = false ;
    /**
     * Stored by setOnDialogButtonClickListener. The show methods take their own listener argument
     * and do not read this field.
     */
    public OnDialogButtonsWithTwoOptionClickListener iListener;
    /**
     * Read only by showDialogWithoutTitleAndTwoOptions, at the moment its queued runnable runs, to
     * decide whether that dialog can be cancelled. Defaults to false.
     */
    private boolean iIsDialogCancellable = false;
    /**
     * Kept apart from iGenericDialog so a banner can be on screen together with a modal dialog.
     * Each of the three places in this class that dismiss the banner also set this field back to
     * null.
     */
    private Dialog iDropdownNotificationDialog;

    /**
     * Reports the flag kept by the three-option dialogs. The one- and two-option dialogs never
     * change it.
     */
    public boolean IsRatingDialogueShowing() {
        return iIsRatingDialogueShowing;
    }

    /**
     * Overrides the flag directly. The three-option dialogs overwrite it again on their next show,
     * button tap, dismissal or cancel.
     */
    public void setIsRatingDialogueShowing(boolean iIsRatingDialogueShowing) {
        this.iIsRatingDialogueShowing = iIsRatingDialogueShowing;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static solmeraDialogUtils getInstance() {
        if (iDialogUtils == null) {
            iDialogUtils = new solmeraDialogUtils();
        }
        return iDialogUtils;
    }

    /**
     * Only stores the listener. Each show method uses the listener passed to it instead.
     */
    public void setOnDialogButtonClickListener(OnDialogButtonsWithTwoOptionClickListener aListener) {
        iListener = aListener;
    }

    /**
     * Needs every argument to be non-null. Otherwise it logs and returns with nothing queued,
     * leaving the current dialog alone. The method returns before the dialog exists, because
     * construction happens in a runnable on the main looper. aCancellable decides whether the
     * dialog can be cancelled, for example with the back key.
     */
    public void showDialogWithTitleAndTwoOptions(final Context aContext, final String aTitleText, final String aBodyText, final String aYesButtonText, final String aNoButtonText, final boolean aCancellable, final OnDialogButtonsWithTwoOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()++ ");
        if (aContext == null || aTitleText == null || aBodyText == null || aYesButtonText == null || aNoButtonText == null || aListener == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
            return;
        }
        // Queued before the construction runnable, so on the main looper the previous dialog is
        // dismissed and the field cleared first. If the order were reversed, the queued dismiss()
        // would close and drop the newly built dialog instead.
        dismiss();
        // Because construction is posted to the main looper, this method can be called from a
        // worker thread. aContext and the strings are captured and used later, when the runnable
        // runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    //create the dialog with title
                    iGenericDialog = new Dialog(aContext);
                    // Must come before setContentView, because the platform rejects window feature
                    // requests once content has been added.
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.picpal_dialog_with_title_two_option);
                    iGenericDialog.setCancelable(aCancellable);

                    TextView lTitleText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_title);
                    lTitleText.setText(aTitleText);

                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aBodyText);

                    TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
                    btnNo.setText(aNoButtonText);
                    btnNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // No notifies the listener first and then queues the dismissal, so the
                            // dialog is still on screen while the callback runs.
                            if (aListener != null) {
                                aListener.onNoButtonClick();
                            }
                            dismiss();
                        }
                    });

                    TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aYesButtonText);
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Here the dismissal is queued before the callback, the reverse of the
                            // No button. A dialog that the callback opens through this class is
                            // therefore built after that dismissal runs, and it stays up.
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            dismiss();
                            if (aListener != null) {
                                aListener.onYesButtonClick();
                            }

                        }
                    });
                    // A ColorDrawable of 0 is fully transparent, so only the layout's own drawing
                    // shows around the content.
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
    }

    /**
     * Same two-button flow, but the content comes from a contact: the display name as title, and a
     * circular photo when the engine has one. Button labels are string resource ids, where 0
     * counts as missing. aListener must be non-null.
     */
    public void showUserProfileDialog(final Context aContext, final solmeraFacebookContact aContact, final int aYesButtonText, final int aNoButtonText, final boolean aCancellable, final OnDialogButtonsWithTwoOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()++ ");
        if (aContext == null || aContact == null || aYesButtonText == 0 || aNoButtonText == 0 || aListener == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
            return;
        }
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    //create the dialog with title
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.user_profile_dialog);
                    iGenericDialog.setCancelable(aCancellable);

                    // Looks up a stored profile image by the contact's image id. A null path means
                    // there is none, and the image view keeps whatever the layout gives it.
                    solmeraPicpalEngine lPicpalEngine = solmeraPicpalEngine.getInstance(aContext);
                    String lFilePath = lPicpalEngine.doesProfileImageExist(aContact.getUserImageID());
                    ImageView lUserImage = (ImageView) iGenericDialog.findViewById(R.id.user_image);

                    if (lFilePath != null) {
                        solmeraImageUtils.displayPicassoCircularThumbnail(aContext, lFilePath, 40, 40, lUserImage);
                    }

                    TextView lTitleText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_title);
                    lTitleText.setText(aContact.getiDisplayName());

                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    final String lUserID = aContact.getUserID();
                    // Only a contact whose user id equals the string "999" gets the extra body
                    // text. Every other id, including null, hides the body with GONE so it takes
                    // no space.
                    if (lUserID!=null&&lUserID.equals("999")){
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(R.string.team_picpal_unfriend_body);
                    }else {
                        contentText.setVisibility(View.GONE);
                    }

                    TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
                    // setText(int) resolves the id as a string resource, when this runnable runs.
                    btnNo.setText(aNoButtonText);
                    btnNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (aListener != null) {
                                aListener.onNoButtonClick();
                            }
                            dismiss();
                        }
                    });

                    TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aYesButtonText);
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            // Unlike the Yes button of the string-based two-option dialog, Yes
                            // here notifies first and queues the dismissal afterwards.
                            if (aListener != null) {
                                aListener.onYesButtonClick();
                            }
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
    }

    /**
     * Body and two buttons in the vertical layout, with no title. All strings and the listener
     * must be non-null. Both buttons notify first and then queue the dismissal.
     */
    public void showDialogWithoutTitleAndTwoVerticalOptions(final Context aContext, final String aBodyText, final String aYesButtonText, final String aNoButtonText, final boolean aCancellable, final OnDialogButtonsWithTwoOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()++ ");
        if (aContext == null || aBodyText == null || aYesButtonText == null || aNoButtonText == null || aListener == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
            return;
        }
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    //create the dialog
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.dialog_without_title_two_option_vertical);
                    iGenericDialog.setCancelable(aCancellable);

                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aBodyText);

                    TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
                    btnNo.setText(aNoButtonText);
                    btnNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (aListener != null) {
                                aListener.onNoButtonClick();
                            }
                            dismiss();
                        }
                    });

                    TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aYesButtonText);
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null) {
                                aListener.onYesButtonClick();
                            }
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
    }

    /**
     * Resource-id twin of the string two-option method, using the same layout. An id of 0 aborts.
     * aListener is not checked, and each button handler skips a null listener, so with null the
     * buttons only close the dialog. Ids are resolved against aContext's resources when the
     * runnable runs.
     */
    public void showDialogWithTitleAndTwoOptions(final Context aContext, final int aTitleResource, final int aBodyTextResource, final int aYesButtonTextResource, final int aNoButtonTextResource, final boolean aCancellable, final OnDialogButtonsWithTwoOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()++ ");
        if (aContext == null || aTitleResource == 0 || aBodyTextResource == 0 || aYesButtonTextResource == 0 || aNoButtonTextResource == 0) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
            return;
        }
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    //create the dialog with title
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.picpal_dialog_with_title_two_option);
                    iGenericDialog.setCancelable(aCancellable);

                    TextView titleText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_title);
                    titleText.setText(aContext.getResources().getString(aTitleResource));

                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aContext.getResources().getString(aBodyTextResource));

                    TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
                    btnNo.setText(aContext.getResources().getString(aNoButtonTextResource));
                    btnNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (aListener != null) {
                                aListener.onNoButtonClick();
                            }
                            dismiss();
                        }
                    });

                    TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aContext.getResources().getString(aYesButtonTextResource));
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null) {
                                aListener.onYesButtonClick();
                            }
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
    }


    /**
     * Builds on the calling thread and posts only the final show. It does not replace anything: if
     * the tracked dialog is showing, it logs and returns. No cancelable setting is made, so the
     * platform default applies. aContext must be an Activity, because it is cast in order to call
     * isFinishing().
     */
    public void showDialogWithTitleAndThreeOptions(Context aContext, String aTitleText, String aBodyText, String aYesButtonText, String aNoButtonText, String aNotNowButtonText, OnDialogButtonsWithThreeOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()++ ");

        if (aContext == null || aTitleText == null || aBodyText == null || aYesButtonText == null || aNoButtonText == null || aListener == null || aNotNowButtonText == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
            return;
        }
        // Only a dialog that is actually showing blocks this method. A tracked dialog that exists
        // but is not showing is simply overwritten.
        if (iGenericDialog != null && iGenericDialog.isShowing()) {
            Logger.w(TAG, "iSendPipalInvitationConfirmationDialog is not null");
            return;
        }
        //create the dialog with title
        iGenericDialog = new Dialog(aContext);
        // The field already holds the new dialog at this point. It stays there even when the
        // Activity turns out to be finishing and the dialog is never shown.
        iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iGenericDialog.setContentView(R.layout.dialog_with_title_three_options);

        TextView titleText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_title);
        titleText.setText(aTitleText);

        TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
        contentText.setText(aBodyText);

        TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
        btnNo.setText(aNoButtonText);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is cleared before the callback, so a listener that calls
                // IsRatingDialogueShowing() already sees false.
                iIsRatingDialogueShowing = false;
                if (aListener != null)
                    aListener.onNoButtonClick();
                dismiss();
            }
        });

        TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
        btnYes.setText(aYesButtonText);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iIsRatingDialogueShowing = false;
                Logger.d(TAG, "Confirmed to close huddle. Closing");
                if (aListener != null)
                    aListener.onYesButtonClick();
                dismiss();

            }
        });

        TextView btnNotNow = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_not_now);
        btnNotNow.setText(aNotNowButtonText);
        btnNotNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iIsRatingDialogueShowing = false;
                Logger.d(TAG, "Not now clicked");
                if (aListener != null)
                    aListener.onNotNowButtonClick();

                dismiss();

            }
        });
        iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // If the Activity is finishing, the dialog is built but never shown, and the flag keeps
        // its previous value.
        if (!((Activity) aContext).isFinishing()) {

            // Set before the posted show runs, so the flag is already true when this method
            // returns.
            iIsRatingDialogueShowing = true;
            // Both listeners also clear the flag when the dialog closes without a button, for
            // example through a system cancel.
            iGenericDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    iIsRatingDialogueShowing = false;
                }
            });
            iGenericDialog.setOnCancelListener(new Dialog.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    iIsRatingDialogueShowing = false;
                }
            });
            // Posts the show to the main looper. If another dialog took the field in the meantime,
            // showDialog() closes that one and restores this one.
            showDialog();
        }

        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");

    }

    /**
     * Same flow as the titled three-option method, but with the title-less layout. It has the same
     * refusal when a dialog is showing, the same Activity cast and the same flag handling.
     */
    public void showDialogWithoutTitleAndThreeOptions(Context aContext, String aBodyText, String aYesButtonText, String aNoButtonText, String aNotNowButtonText, OnDialogButtonsWithThreeOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()++ ");

        if (aContext == null || aBodyText == null || aYesButtonText == null || aNoButtonText == null || aListener == null || aNotNowButtonText == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");
            return;
        }
        // Leaves an already showing dialog in place and returns without building anything.
        if (iGenericDialog != null && iGenericDialog.isShowing()) {
            Logger.w(TAG, "iSendPipalInvitationConfirmationDialog is not null");
            return;
        }
        //create the dialog
        iGenericDialog = new Dialog(aContext);
        iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iGenericDialog.setContentView(R.layout.dialog_without_title_three_options);


        TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
        contentText.setText(aBodyText);

        TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
        btnNo.setText(aNoButtonText);
        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iIsRatingDialogueShowing = false;
                if (aListener != null)
                    aListener.onNoButtonClick();
                dismiss();
            }
        });

        TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
        btnYes.setText(aYesButtonText);
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iIsRatingDialogueShowing = false;
                Logger.d(TAG, "Confirmed to close huddle. Closing");
                if (aListener != null)
                    aListener.onYesButtonClick();
                dismiss();

            }
        });

        TextView btnNotNow = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_not_now);
        btnNotNow.setText(aNotNowButtonText);
        btnNotNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iIsRatingDialogueShowing = false;
                Logger.d(TAG, "Not now clicked");
                if (aListener != null)
                    aListener.onNotNowButtonClick();

                dismiss();

            }
        });
        iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // If the Activity is finishing, the dialog is built and stored but never shown, and the
        // flag is not set.
        if (!((Activity) aContext).isFinishing()) {

            iIsRatingDialogueShowing = true;
            iGenericDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    iIsRatingDialogueShowing = false;
                }
            });
            iGenericDialog.setOnCancelListener(new Dialog.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    iIsRatingDialogueShowing = false;
                }
            });
            showDialog();
        }

        Logger.d(TAG, "showDialogWithTitleAndTwoOptions()-- ");

    }

    /**
     * Body, both button texts and the listener must be non-null. Unlike the other two-option
     * dialogs, it dismisses before notifying the listener on both buttons.
     */
    public void showDialogWithoutTitleAndTwoOptions(final Context aContext, final String aBodyText, final String aYesButtonText, final String aNoButtonText, final OnDialogButtonsWithTwoOptionClickListener aListener) {
        // A null argument makes it return after the error log alone, with nothing queued.
        Logger.d(TAG, "showDialogWithoutTitleAndTwoOptions()++ ");

        if (aContext == null || aBodyText == null || aYesButtonText == null || aNoButtonText == null || aListener == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            return;
        }

        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.picpal_dialog_without_title_two_option);
                    // These listeners only log. Unlike the three-option dialogs, they change no
                    // state here.
                    iGenericDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Logger.d(TAG, "onDismiss called of dialog with two option");
                        }
                    });

                    iGenericDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Logger.d(TAG, "onCancel called of dialog with two option");
                        }
                    });
                    // Cancelability comes from the iIsDialogCancellable field as it reads when
                    // this runnable runs, not from an argument. Call setIsDialogCancellable()
                    // before showing to change it.
                    iGenericDialog.setCancelable(iIsDialogCancellable);


                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aBodyText);

                    TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
                    btnNo.setText(aNoButtonText);
                    btnNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The dismissal is queued before the callback, so a dialog the
                            // callback opens through this class is created after that dismissal
                            // and stays on screen.
                            dismiss();
                            if (aListener != null)
                                aListener.onNoButtonClick();
                        }
                    });

                    TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aYesButtonText);
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dismiss();
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null)
                                aListener.onYesButtonClick();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithoutTitleAndTwoOptions()-- ");

    }

    /**
     * Single-button dialog built from plain strings. The context, body and button text must be
     * non-null. aListener may be null, in which case the button only closes the dialog.
     */
    public void showDialogWithoutTitleAndOneOption(final Context aContext, final String aBodyText, final String aYesButtonText, final boolean aCancellable, final OnDialogButtonsWithOneOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()++ ");

        if (aContext == null || aBodyText == null || aYesButtonText == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            return;
        }

        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    // Any exception while building or showing is swallowed without a log. The
                    // field may then hold a dialog that never appeared. The next dismiss() clears
                    // it, and it checks isShowing() first, so it never calls dismiss on that
                    // dialog.
                    try {
                        iGenericDialog = new Dialog(aContext);
                        iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        iGenericDialog.setContentView(R.layout.picpal_dialog_without_title_single_option);
                        iGenericDialog.setCancelable(aCancellable);

                        TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                        contentText.setText(aBodyText);

                        Button btnYes = (Button) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                        btnYes.setText(aYesButtonText);
                        btnYes.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Logger.d(TAG, "Confirmed to close huddle. Closing");
                                if (aListener != null)
                                    aListener.onYesButtonClick();
                                dismiss();

                            }
                        });
                        iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        iGenericDialog.show();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });

        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()-- ");

    }

    /**
     * Only aContext is checked. Each of the three ids must name a string resource, because
     * Context.getString throws Resources.NotFoundException for an unknown id, and that would
     * happen inside the posted runnable on the main thread.
     */
    public void showDialogWithTitleAndOneOption(final Context aContext, final int aTitleResource, final int aBodyResource, final int aYesButtonResource, final boolean aCancellable, final OnDialogButtonsWithOneOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()++ ");
        if (aContext == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            return;
        }
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.picpal_dialog_with_title_single_option);
                    iGenericDialog.setCancelable(aCancellable);

                    TextView contentTitle = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_title);
                    contentTitle.setText(aContext.getString(aTitleResource));

                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aContext.getString(aBodyResource));

                    Button btnYes = (Button) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aContext.getString(aYesButtonResource));
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null)
                                aListener.onYesButtonClick();
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()-- ");

    }

    /**
     * String form of the titled single-option dialog. Only aContext is checked, so the title, body
     * and button text reach setText exactly as passed.
     */
    public void showDialogWithTitleAndOneOption(final Context aContext, final String aTitle, final String aBody, final String aYesButton, final boolean aCancellable, final OnDialogButtonsWithOneOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()++ ");

        if (aContext == null) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            return;
        }
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.picpal_dialog_with_title_single_option);
                    iGenericDialog.setCancelable(aCancellable);

                    TextView contentTitle = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_title);
                    contentTitle.setText(aTitle);

                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aBody);

                    Button btnYes = (Button) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aYesButton);
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null)
                                aListener.onYesButtonClick();
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()-- ");

    }

    /**
     * Two-button dialog built around a picture loaded from aImageUrl. The url and the message must
     * be non-empty. Button labels are string resource ids, and aListener may be null.
     */
    public void showThemeDialog(final Context aContext, final String aMessage, final String aImageUrl, final int aYesButtonResource, final int aNoButtonResource, final boolean aCancellable, final OnDialogButtonsWithTwoOptionClickListener aListener) {
        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()++ ");

        if (aContext == null || aImageUrl == null || aImageUrl.isEmpty() || aMessage == null || aMessage.isEmpty()) {
            Logger.e(TAG, "Any one of the passed parameter is null. Cannot proceed");
            return;
        }
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.picpal_dialog_with_picture_two_option);
                    iGenericDialog.setCancelable(aCancellable);


                    // The image view's size comes from two integer resources run through
                    // solmeraImageUtils.convertToPixels. Its layout params are cast to the
                    // RelativeLayout type, so the view must sit directly inside a RelativeLayout
                    // in this layout.
                    final ProgressBar lProgress = (ProgressBar) iGenericDialog.findViewById(R.id.url_image_display_progress);
                    ImageView lImageView = (ImageView) iGenericDialog.findViewById(R.id.url_image_display);
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) lImageView.getLayoutParams();
                    lParams.width = solmeraImageUtils.convertToPixels(aContext,aContext.getResources().getInteger(R.integer.theme_image_width));
                    lParams.height = solmeraImageUtils.convertToPixels(aContext,aContext.getResources().getInteger(R.integer.theme_image_height));
                    lImageView.setLayoutParams(lParams);

                    // The spinner is hidden when rendering completes, whether or not aError
                    // reports a failure. The hide is posted to the main looper, so the view is
                    // touched there whichever thread delivers the callback.
                    solmeraImageUtils.displayImage(aContext, -1, aImageUrl, lImageView, new solmeraImageUtils.OnImageRenderCompleteListener() {
                        @Override
                        public void onImageRenderComplete(String aError) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // findViewById returns null when the layout has no view with
                                    // that id, hence the check.
                                    if (lProgress != null) {
                                        lProgress.setVisibility(View.GONE);
                                    }
                                }
                            });

                        }
                    });


                    // The message is stored on the view, but the view is hidden, so only the
                    // picture and the two buttons are visible.
                    TextView contentText = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_body);
                    contentText.setText(aMessage);
                    contentText.setVisibility(View.GONE);


                    TextView btnYes = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_yes);
                    btnYes.setText(aYesButtonResource);
                    btnYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null)
                                aListener.onYesButtonClick();
                            dismiss();

                        }
                    });

                    TextView btnNo = (TextView) iGenericDialog.findViewById(R.id.generic_dialog_no);
                    btnNo.setText(aNoButtonResource);

                    btnNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null)
                                aListener.onNoButtonClick();
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();
                }
            }
        });

        Logger.d(TAG, "showDialogWithoutTitleAndOneOption()-- ");

    }

    /**
     * Called for the only button of the single-option dialogs, and for the action text of the
     * friend status dialog.
     */
    public interface OnDialogButtonsWithOneOptionClickListener {
        void onYesButtonClick();
    }

    /**
     * Each tap calls exactly one of these methods, when a listener is present. Whether the
     * dismissal is queued before or after the call depends on the show method.
     */
    public interface OnDialogButtonsWithTwoOptionClickListener {
        void onYesButtonClick();

        void onNoButtonClick();
    }

    /**
     * Used only by the two three-option dialogs. onNotNowButtonClick is fired by their third
     * button.
     */
    public interface OnDialogButtonsWithThreeOptionClickListener {
        void onYesButtonClick();

        void onNoButtonClick();

        void onNotNowButtonClick();
    }

    // dismiss the generic dialog
    public void dismiss() {
        Logger.d(TAG, "dismiss()++");

        // Always posts, even when already on the main thread. The close therefore happens after
        // the current callback returns, and in the order of other runnables this class has queued
        // on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                try {
                    // Null means nothing is tracked, for example because an earlier queued
                    // dismiss() already cleared the field. It only logs and returns.
                    if (iGenericDialog == null) {
                        Logger.e(TAG, "iGenericDialog is null");
                        return;
                    }

                    // Only a showing dialog is dismissed, but the reference is cleared either way.
                    if (iGenericDialog.isShowing()) {
                        iGenericDialog.dismiss();
                    }
                    iGenericDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        Logger.d(TAG, "dismiss()--");
    }

    /**
     * Reports the value that only showDialogWithoutTitleAndTwoOptions reads.
     */
    public boolean isIsDialogCancellable() {
        return iIsDialogCancellable;
    }

    /**
     * Takes effect on the next call to showDialogWithoutTitleAndTwoOptions, or on one whose
     * construction runnable has not yet run.
     */
    public void setIsDialogCancellable(boolean iIsDialogCancellable) {
        this.iIsDialogCancellable = iIsDialogCancellable;
    }

    /**
     * Called when the banner itself is tapped.
     */
    public interface OnDropdownClickListener {
        void onDialogClick();
    }

    /**
     * Shows a banner at the top of the screen in its own Dialog, separate from the modal dialogs.
     * It runs synchronously on the calling thread. A null or empty message aborts. aContext is
     * used without a null check, and aCategory decides whether a sound plays.
     */
    public void showDropdownNotification(Context aContext, String aNotificationMessage, boolean aIsCancellable, final String aCategory, final OnDropdownClickListener aListener) {
        Logger.d(TAG, "showDropdownNotification()++");
        if (aNotificationMessage == null || aNotificationMessage.isEmpty()) {
            Logger.e(TAG, "aNotificationMessage is null. Return");
            Logger.d(TAG, "showDropdownNotification()--");
            return;
        }
        // A banner already on screen is closed and replaced. One that exists but is no longer
        // showing is simply overwritten.
        if (iDropdownNotificationDialog != null && iDropdownNotificationDialog.isShowing()) {
            iDropdownNotificationDialog.dismiss();
            iDropdownNotificationDialog = null;
        }

        Logger.d(TAG, "aNotificationMessage: " + aNotificationMessage + " aIsCancellable: " + aIsCancellable);
        //create the dialog
        iDropdownNotificationDialog = new Dialog(aContext,R.style.DialogSlideDownAnimation);
        iDropdownNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iDropdownNotificationDialog.setContentView(R.layout.picpal_drop_down_notification);

        LinearLayout lRootLayout = (LinearLayout) iDropdownNotificationDialog.findViewById(R.id.drop_down_notification_root);
        lRootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs first. Closing is then posted and re-checks the field, because
                // the banner may already have been replaced or closed by then.
                if (aListener != null) {
                    aListener.onDialogClick();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (iDropdownNotificationDialog != null && iDropdownNotificationDialog.isShowing()) {
                            iDropdownNotificationDialog.dismiss();
                            iDropdownNotificationDialog = null;
                        }
                    }
                });
            }
        });

        TextView contentText = (TextView) iDropdownNotificationDialog.findViewById(R.id.drop_down_notification_message);
        contentText.setText(aNotificationMessage);
        iDropdownNotificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        iDropdownNotificationDialog.setCancelable(aIsCancellable);
        iDropdownNotificationDialog.show();


        // Window attributes are copied, changed and written back after show(). The result is a
        // banner pinned to the top, full width and only as tall as its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = iDropdownNotificationDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.gravity = Gravity.TOP;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        //Check if notification sound is enabled before playing it
        SharedPreferences lPrefs = aContext.getSharedPreferences(aContext.getString(R.string.preference_notification_sound), Context.MODE_PRIVATE);
        // The sound setting is read from a private preferences file whose name is a string
        // resource. When the key is absent, the sound counts as enabled.
        boolean isNotificationSoundEnabled = lPrefs.getBoolean("isNotificationEnabled", true);
        Logger.d(TAG, "showDropdownNotification: aCategory: " + aCategory + " isNotificationSoundEnabled: " + isNotificationSoundEnabled);
        // The sound plays only for the exact category "INVITE_CATEGORY" with sound enabled. A null
        // category never plays. Null is passed as the third argument to playAudio.
        if (aCategory != null && aCategory.equals("INVITE_CATEGORY") && isNotificationSoundEnabled) {
            //Play the notification sound
            solmeraMediaUtils.getInstance().playAudio(aContext, R.raw.picpal_complete_sound, null);
        }
        // Auto-closes after 3000 ms. The check compares the field with this particular dialog, so
        // it closes only the dropdown this timer was started for.
        final Dialog lDropdownDialog = iDropdownNotificationDialog;
        // The delayed close uses the copy taken just before it. A newer banner shown during the
        // delay is left alone and is closed by its own timer.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iDropdownNotificationDialog == lDropdownDialog && lDropdownDialog.isShowing()) {
                    iDropdownNotificationDialog.dismiss();
                    iDropdownNotificationDialog = null;
                }
            }
        }, 3000);

        Logger.d(TAG, "showDropdownNotification()--");
    }

    /**
     * Shows the dialog the field held at call time, on the main looper. If by then the field
     * points to a different dialog that is showing, that one is closed, and the field is set back
     * to the captured dialog before it is shown. Example: three-option dialog A is stored, an
     * earlier queued construction then sets the field to showing dialog B; when this runs, B is
     * dismissed and A is shown.
     */
    private void showDialog() {
        final Dialog lDialog = iGenericDialog;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (iGenericDialog != null && iGenericDialog != lDialog && iGenericDialog.isShowing()) {
                    iGenericDialog.dismiss();
                }
                iGenericDialog = lDialog;
                lDialog.show();
            }
        });
    }

    /**
     * Profile card showing the display name, the user name and an action labelled with
     * R.string.unfriend. Only aContact is checked; aContext is used inside the runnable without a
     * check. The action calls onYesButtonClick and then queues the dismissal.
     */
    public void showFriendStatusDialog(final Context aContext, final solmeraFacebookContact aContact, final String aImagePath, final boolean aCancellable, final OnDialogButtonsWithOneOptionClickListener aListener) {
        Logger.d(TAG, "showFriendStatusDialog()++");
        if (aContact == null) {
            Logger.e(TAG, "aContact is null");
            Logger.d(TAG, "showFriendStatusDialog()--");
            return;
        }
        Logger.d(TAG, "showFriendStatusDialog: Displaying dialog for user name: " + aContact.getiDisplayName());
        dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                {
                    //create the dialog
                    iGenericDialog = new Dialog(aContext);
                    iGenericDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    iGenericDialog.setContentView(R.layout.dialog_friends_manager_status);
                    iGenericDialog.setCancelable(aCancellable);

                    // This listener only logs and changes no state.
                    iGenericDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Logger.d(TAG, "showFriendStatusDialog: onDismiss()++");
                            Logger.d(TAG, "showFriendStatusDialog: onDismiss()--");
                        }
                    });

                    // A tap that reaches the root view closes the dialog without notifying
                    // aListener.
                    RelativeLayout lRoot = (RelativeLayout) iGenericDialog.findViewById(R.id.status_dialog_root);
                    lRoot.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dismiss();
                        }
                    });

                    ImageView lUserImage = (ImageView) iGenericDialog.findViewById(R.id.friend_profile_image);
                    // A null path leaves the image view as the layout defines it. Otherwise the
                    // file is drawn as a circular thumbnail through the image helper, with 40 and
                    // 40 passed as arguments.
                    if (aImagePath != null) {
                        solmeraImageUtils.displayPicassoCircularThumbnail(aContext, aImagePath, 40, 40, lUserImage);
                    }

                    TextView lDisplayNameText = (TextView) iGenericDialog.findViewById(R.id.friend_contact_name);
                    lDisplayNameText.setText(aContact.getiDisplayName());

                    TextView lUserNameText = (TextView) iGenericDialog.findViewById(R.id.friend_contact_username);
                    lUserNameText.setText(aContact.getUserName());

                    TextView lUserStatusText = (TextView) iGenericDialog.findViewById(R.id.friend_contact_status);
                    lUserStatusText.setText(R.string.unfriend);
                    lUserStatusText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.d(TAG, "Confirmed to close huddle. Closing");
                            if (aListener != null)
                                aListener.onYesButtonClick();
                            dismiss();

                        }
                    });
                    iGenericDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    iGenericDialog.show();

                    // Applied after show(). The window is centred and stretched to match its
                    // parent in both width and height, unlike the banner's top-and-wrap layout.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = iGenericDialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.gravity = Gravity.CENTER;
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);


                }

            }
        });


        Logger.d(TAG, "showFriendStatusDialog()--");
    }


}
