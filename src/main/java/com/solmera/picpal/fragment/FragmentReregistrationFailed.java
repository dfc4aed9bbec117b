/*
 * Inflates a full-screen, frameless dialog for a failed re-registration and sends taps on its
 * login button to onClick, which has no cases.
 */
package com.solmera.picpal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solmera.picpal.R;

public class FragmentReregistrationFailed extends DialogFragment implements View.OnClickListener {

    private Button     iFacebookRegister;
    private TextView   iSignUpEmailButton;
    private View       iMainView;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        iMainView = inflater.inflate(R.layout.fragment_dialog_reregister_fail, container, false);
        iFacebookRegister = (Button) iMainView.findViewById(R.id.reregister_fail_login_button);
        // The view with this id is only stored; no listener is attached to it.
        iSignUpEmailButton = (TextView) iMainView.findViewById(R.id.account_exists_back_button);
        iFacebookRegister.setOnClickListener(this);
        return iMainView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the dialog is created so that the frameless Holo Light style is used.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

        }

    }
}
