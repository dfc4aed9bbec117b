/*
 * A full-screen, frameless dialog for a failed mail registration because the account already
 * exists. Tapping the account-exists text asks the host MailLoginActivity to launch
 * re-registration and then dismisses; the back button only dismisses.
 */
package com.solmera.picpal.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solmera.picpal.R;
import com.solmera.picpal.activity.MailLoginActivity;

public class FragmentMailRegistrationFailed extends DialogFragment implements View.OnClickListener {

    private View iMainView;

    private TextView iAccountExistsText;
    private Button iBackButton;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        iMainView = inflater.inflate(R.layout.fragment_dialog_account_exists, container, false);
        iBackButton = (Button) iMainView.findViewById(R.id.account_exists_back_button);
        iAccountExistsText = (TextView) iMainView.findViewById(R.id.login_failed_account_exists);

        iBackButton.setOnClickListener(this);
        iAccountExistsText.setOnClickListener(this);
        return iMainView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // The posted runnable casts getActivity to MailLoginActivity when it runs, so this
            // dialog must be hosted by that activity. The launch call comes before dismiss.
            case R.id.login_failed_account_exists:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((MailLoginActivity)getActivity()).launchReregisterActivity();
                        dismiss();
                    }
                });
                break;

            case R.id.account_exists_back_button:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                break;
        }
    }

    /**
     * setStyle must be called before the dialog is created, which makes onCreate the place for it.
     * It removes the frame and applies the Holo Light theme.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }
}
