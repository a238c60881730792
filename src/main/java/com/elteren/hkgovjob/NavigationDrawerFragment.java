/*
 * Shows a white, single-choice ListView of the navigation_drawer_items strings as the drawer's
 * content. Row clicks, and position 0 once the activity is created, all go through selectItem,
 * which checks the row, closes the drawer and then notifies the host activity. The host must
 * implement NavigationDrawerCallbacks. It must also call setUp before onActivityCreated, because
 * the initial selectItem(0) calls closeDrawer on the layout that setUp stores.
 */
package com.elteren.hkgovjob;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer's list of sections; picking one closes the drawer and hands the position to the
 * activity.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.WHITE);
        // Single choice with the activated row layout keeps the checked section highlighted.
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.navigation_drawer_items)));
        mDrawerListView.setOnItemClickListener(this);
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectItem(0);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // fragmentId names the view that holds this fragment; that view is the drawer opened and
        // closed on mDrawerLayout.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        // The row is checked before the callback runs, so the list already shows the section the
        // activity is switching to.
        mDrawerListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
