package com.solmera.picpal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmera.picpal.R;

/**
 * One page of the splash pager. It only inflates its layout; the base class logs its pause and
 * resume under iChildName.
 */
public class SplashTwoFragment extends GroupieBaseFragment {
	private static final String TAG = "SplashTwoFragment";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names this page in the base class's pause and resume log lines.
		iChildName = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash_two, container, false);
	}
}
