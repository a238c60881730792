/*
 * Shows a support page with a banner ad and a button that opens an app store listing. A click
 * first records in the default SharedPreferences that the user gave support. It then opens the
 * store address with the package name appended, falls back to a second address, and ends with a
 * toast if neither can be opened. One static instance is handed out until the fragment is
 * destroyed.
 */
package com.elteren.hkgovjob;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elteren.common.CommonInfo;

public class SupportUsFragment extends Fragment implements View.OnClickListener 
{
	/**
	 * Created lazily and cleared in onDestroy, so the next getInstance call builds a fresh
	 * fragment.
	 */
	static SupportUsFragment instance = null;
	public static SupportUsFragment getInstance()
	{
		if(instance==null)
			instance = new SupportUsFragment();
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_common_support_us, container, false);
		
		rootView.findViewById(R.id.support_us).setOnClickListener(this);
		
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// A default ad request is built and loaded each time the view is created.
		mAdView.loadAd(adRequest);
		
		return rootView;
	}

	@Override
	public void onClick(View vi) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = sharedPref.edit();
		// The flag is saved before any store is tried, so it is set even when no store app opens.
		editor.putBoolean(CommonInfo.MARK_SUPPORTED, true);
		editor.commit();

		Context context = vi.getContext();
		
		String store_url = getString(R.string.store_url);
		// The resource holds only an address prefix, and the package name is appended to form the
		// listing address; an empty prefix goes straight to the toast.
		if(store_url!=null && store_url.length()>0)
		{
			Uri uri = Uri.parse(store_url + context.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try
			{ 
			    startActivity(goToMarket);
			}
			catch (ActivityNotFoundException e) {
				// fall back to the alternative store address
				store_url = getString(R.string.store_url2);
				// The second address is tried only when no activity handles the first, and a
				// second failure ends in the toast.
				try
				{
				    startActivity(new Intent(Intent.ACTION_VIEW, 
				    		Uri.parse(store_url + context.getPackageName())));
				}
				catch (ActivityNotFoundException e2) {
					Toast.makeText(vi.getContext(), getString(R.string.support_us_rating_not_supported), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			Toast.makeText(vi.getContext(), getString(R.string.support_us_rating_not_supported), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
}
