/*
 * Inflates fragment_about_us into a fragment that getInstance creates lazily and then reuses.
 * onDestroy clears the static instance, so the next getInstance call builds a new fragment.
 */
package com.elteren.hkgovjob;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutUsFragment extends Fragment
{
	static AboutUsFragment instance = null;
	public static AboutUsFragment getInstance()
	{
		if(instance==null)
			instance = new AboutUsFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about_us, container, false);
	}
	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
}
