/*
 * Inflates fragment_other_app into a fragment that getInstance creates lazily and then reuses.
 * onDestroy clears the static instance, so the next getInstance call builds a new fragment.
 */
package com.elteren.hkgovjob;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OtherAppFragment extends Fragment
{
	static OtherAppFragment instance = null;
	public static OtherAppFragment getInstance()
	{
		if(instance==null)
			instance = new OtherAppFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_other_app, container, false);
	}
	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
}
