/*
 * Shows the user's favourite jobs as a sortable list of rows, built from the JobInfo copies kept
 * in FavouriteStorage. onCreateView reads the language preference, builds the sort dialog, and
 * calls onTaskCompleted to fill the list; choosing a different sort order calls it again. Row
 * views are cached by job number in mId2View so each rebuild reuses them. onResume refreshes only
 * the favourite star on cached rows. Clicking a row opens JobInfoDetailActivity, and clicking its
 * star adds or removes the job in FavouriteStorage.
 */
package com.elteren.hkgovjob;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elteren.common.Lang;
import com.elteren.csb.career.JobInfo;
import com.elteren.csb.career.JobInfoDetail;
import com.elteren.csb.career.JobInfoDetailComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouriteJobListingFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * The dialog's `which` index is stored straight into sorting, so the items of
	 * R.array.jli_favourite_sort_by are expected in this 0 to 3 order.
	 */
	public static final int SORT_BY_POSTING_DAY = 0;
	public static final int SORT_BY_CLOSING_DAY = 1;
	public static final int SORT_BY_DEPARTMENT = 2;
	public static final int SORT_BY_JOB_NUMBER = 3;
	
	View rootView = null;
	/**
	 * Day/month/year with 24-hour time, used for the last update label.
	 */
	public static SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Stays English unless the stored language preference matches the tw value.
	 */
	Lang lang = Lang.English;
    int sorting = SORT_BY_POSTING_DAY;
    AlertDialog.Builder sortAlertDialog = null;

    /**
     * Keyed by job number; each row is inflated once and reused on later rebuilds.
     */
    HashMap<String, View> mId2View = new HashMap<String, View>();

    /**
     * Returns a new instance of this fragment.
     */
    public static FavouriteJobListingFragment newInstance() {
    	FavouriteJobListingFragment fragment = new FavouriteJobListingFragment();
        return fragment;
    }

    public FavouriteJobListingFragment() {
    }
    
    /**
     * Kept so onTaskCompleted can inflate new rows after onCreateView has returned.
     */
    LayoutInflater inflater = null;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

    	// Get language
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String value = prefs.getString("pref_system_language", "");
        // Any other value leaves English, including the empty default when the preference was
        // never set.
        if (value.equals(getString(R.string.pref_job_detail_language_tw)))
            lang = Lang.TChinese;

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_favourite_joblisting, container, false);

        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        rootView.findViewById(R.id.job_list_sort).setOnClickListener(this);
        // Built once here and shown on each click of job_list_sort.
        sortAlertDialog = new AlertDialog.Builder(getActivity());
        sortAlertDialog.setItems(R.array.jli_favourite_sort_by, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The list is rebuilt only when a different order is picked. Picking the current
                // one does nothing.
                if (sorting != which) {
                    sorting = which;
                    onTaskCompleted();
                }//if
            }
        });

        // rootView must already be set, because onTaskCompleted looks up its labels and container
        // in it.
        onTaskCompleted();
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the shared FavouriteStorage singleton so stars on already-inflated rows match the
        // current favourite set. Rows not yet inflated are handled by the next rebuild.
        FavouriteStorage storage = FavouriteStorage.getInstance();
        for (Map.Entry<String, View> jobEntry : mId2View.entrySet()) {
            if (storage.isFavourite(jobEntry.getKey()))
        	    ((ImageView)jobEntry.getValue().findViewById(R.id.jli_job_favourite)).setImageResource(R.drawable.ic_action_important_dark);
            else
            	((ImageView)jobEntry.getValue().findViewById(R.id.jli_job_favourite)).setImageResource(R.drawable.ic_action_not_important_dark);
        }
    }

	/**
	 * Rebuilds the whole list: it picks one detail per favourite, sorts them, updates the header
	 * labels, then fills or reuses a row per job. Any arguments are ignored.
	 */
	public void onTaskCompleted(Object ... objects) {
		// Taken once so every row's countdown and new tag compare against the same instant.
		Date today = new Date();
		// Sort the job info list.
        FavouriteStorage storage = FavouriteStorage.getInstance();
        JobInfo[] unsortedList = storage.getJobInfoList();
        // Convert JobInfo list to JobInfoDetail list
        ArrayList<JobInfoDetail> tmpList = new ArrayList<>();
        for (int i = 0; i < unsortedList.length; i++) {
            // The detail in the current language is preferred, then the first one in the map. Jobs
            // with no details are skipped, so the count can be lower than the number of
            // favourites.
            if (unsortedList[i].mLanguage2JobInfoDetail.containsKey(lang))
                tmpList.add(unsortedList[i].mLanguage2JobInfoDetail.get(lang));
            else if (unsortedList[i].mLanguage2JobInfoDetail.size() > 0)
                tmpList.add(unsortedList[i].mLanguage2JobInfoDetail.values().iterator().next());
        }//for.
        JobInfoDetail[] unsortedDetailList = tmpList.toArray(new JobInfoDetail[tmpList.size()]);
        // The result can be the same array, sorted in place.
        final JobInfoDetail[] list = sortJobInfoDetailList(unsortedDetailList, sorting);
        // Update last update
        Date lastUpdated = DataManagerAdaptor.getInstance().getJobListLastUpdate(lang);
        Log.i("onTaskCompleted", lastUpdated + "");
        // Shows "NA" when no last update time is recorded for this language.
        String date = (lastUpdated == null) ? "NA" : ddMMyyyyHHmm.format(lastUpdated);
        ((TextView) rootView.findViewById(R.id.job_list_last_update_value)).setText(date);
        ((TextView) rootView.findViewById(R.id.job_list_no_item)).setText(Integer.toString(list.length));
        // Remove all previous.
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.job_list);
        // Cached rows are re-added below. A view that still has a parent cannot be added again
        // (addView throws IllegalStateException), so every child is detached first.
        container.removeAllViews();
        // Create Job list.
        for (JobInfoDetail job : list) {
        	View vi;
        	if (mId2View.containsKey(job.mJobNumber))
        		vi = mId2View.get(job.mJobNumber);
        	else {
        		// Inflated without a parent because addView attaches it at the end of the loop.
        		vi = inflater.inflate(R.layout.fragment_joblisting_item, null);
        		mId2View.put(job.mJobNumber, vi);
        		// Add listener
        		vi.setOnClickListener(this);
        		vi.findViewById(R.id.jli_job_favourite).setOnClickListener(this);
        	}
        	
        	((TextView) vi.findViewById(R.id.jli_job_number)).setText(job.mJobNumber);
        	((TextView) vi.findViewById(R.id.jli_job_posting_day_value)).setText(job.mAdvertisingDate);
        	((TextView) vi.findViewById(R.id.jli_job_title)).setText(job.mJobTitle);
        	((TextView) vi.findViewById(R.id.jli_job_department)).setText(job.mDepartment);
        	((TextView) vi.findViewById(R.id.jli_salary)).setText(job.mSalary);
            String closingDate = job.mClosingDate;
            Date closeDate = job.mOClosingDate;
            // Without a parsed closing date, the raw closing text is shown unchanged.
            if (closeDate != null) {
                long closingDateDiff = closeDate.getTime() - today.getTime();
                // A positive difference adds a countdown. Otherwise, once the closing time is
                // reached or passed, the expiry text is appended instead.
                if (closingDateDiff > 0) {
                    long days = closingDateDiff / (24 * 60 * 60 * 1000);
                    // Example: 2 days 5 hours left is 190,800,000 ms. That gives days = 2 and
                    // hours = 5, and the day form is shown. With 7 hours left, days = 0, so "7"
                    // plus the hour text is shown.
                    long hours = (closingDateDiff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                    closingDate = new StringBuilder()
                            .append(closingDate)
                            .append(" ")
                            .append(getString(R.string.jli_to_closing_date_text))
                            .append(days > 0 ?
                                    days + getString(R.string.jli_to_closing_date_day) :
                                    hours + getString(R.string.jli_to_closing_date_hour))
                            .append(getString(R.string.jli_to_closing_date_text_end)).toString();
                    // Whole days are truncated. With days_to_hurry at 2, the tag appears when
                    // fewer than 3 full days remain.
                    if (days <= JobCommonInfo.days_to_hurry)
                        vi.findViewById(R.id.jli_tag_hurry).setVisibility(View.VISIBLE);
                } else
                    closingDate = new StringBuilder()
                            .append(closingDate)
                            .append(" ")
                            .append(getString(R.string.jli_to_closing_date_expiry)).toString();

            }
            ((TextView) vi.findViewById(R.id.jli_closing_date)).setText(closingDate);
            Date postDate = job.mOAdvertisingDate;
            if (postDate != null) {
                long postingDateDiff = today.getTime() - postDate.getTime();
                // A posting time in the future gives no tag. With days_to_new at 3, a job posted 3
                // days 20 hours ago still counts as 3 days and is tagged.
                if (postingDateDiff > 0) {
                    long days = postingDateDiff / (24 * 60 * 60 * 1000);
                    if (days <= JobCommonInfo.days_to_new)
                        vi.findViewById(R.id.jli_tag_new).setVisibility(View.VISIBLE);
                }
            }
        	// Academic requirement is hidden in this list.
        	vi.findViewById(R.id.jli_academic_requirement).setVisibility(View.GONE);
        	// Only the favourite star is set here; other rows keep the star they already show.
        	if (storage.isFavourite(job.mJobNumber))
        		((ImageView) vi.findViewById(R.id.jli_job_favourite)).setImageResource(R.drawable.ic_action_important_dark);
        	// Rows are added in the sorted order, so on-screen order follows the chosen sort.
        	container.addView(vi);
        }//for
	}//onTaskCompleted.
	
	/**
	 * Sorts infoList in place and returns that same array in every case. Posting-day order is the
	 * posting-date comparator's order reversed, and an unknown sorting value leaves the input as
	 * it is.
	 */
	public static JobInfoDetail[] sortJobInfoDetailList(JobInfoDetail[] infoList, int sorting) {
        final JobInfoDetail[] list;
        switch (sorting) {
            case SORT_BY_CLOSING_DAY:
                Arrays.sort(infoList, JobInfoDetailComparator.getJobClosingDateComparator());
                list = infoList;
                break;
            case SORT_BY_DEPARTMENT:
                Arrays.sort(infoList, JobInfoDetailComparator.getJobDepartmentComparator());
                list = infoList;
                break;
            case SORT_BY_JOB_NUMBER:
                Arrays.sort(infoList, JobInfoDetailComparator.getJobNumberComparator());
                list = infoList;
                break;
            case SORT_BY_POSTING_DAY:
                Arrays.sort(infoList, JobInfoDetailComparator.getJobPostingDateComparator());
                // asList is backed by infoList, so reverse reorders infoList itself. toArray with
                // an array of exactly the list's size writes into it and returns it.
                List<JobInfoDetail> jis = Arrays.asList(infoList);
                Collections.reverse(jis);
                list = jis.toArray(infoList);
                break;
            default:
                list = infoList;
                break;
        }//switch
        return list;
    }//sortJobInfoDetailList.
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.job_list_sort:
			sortAlertDialog.show();
			break;
		case R.id.jli_container:
			// The job id is read back from the row's number label, not from a stored field.
			String jobId = ((TextView) v.findViewById(R.id.jli_job_number)).getText().toString();
			CharSequence text = "Job selected " + jobId;
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(getActivity(), text, duration);
			toast.show();
			
			Intent intent = new Intent(getActivity(), JobInfoDetailActivity.class);
			// The activity receives the job number and the favourite flag set to true.
			intent.putExtra("JOB_ID_TAG", jobId);
            intent.putExtra("JOB_IS_FROM_FAVOURITE", true);
			getActivity().startActivity(intent);
			break;
		case R.id.jli_job_favourite:
			// Assumes the star's direct parent holds the jli_job_number label.
			View parent = (View) v.getParent();
			String jn = ((TextView) parent.findViewById(R.id.jli_job_number)).getText().toString();
			FavouriteStorage storage = FavouriteStorage.getInstance();
			if (storage.isFavourite(jn)) {
				// The row stays on screen, with its star cleared, until the list is next rebuilt.
				storage.remove(jn);
				((ImageView) parent.findViewById(R.id.jli_job_favourite)).setImageResource(R.drawable.ic_action_not_important_dark);
			}//if
			else {
				// The current JobInfo comes from DataManagerAdaptor. FavouriteStorage.add keeps a
				// clone and then starts a full download for it.
				JobInfo ji = DataManagerAdaptor.getInstance().getJobInfo(jn);
				storage.add(jn, ji);
				((ImageView) parent.findViewById(R.id.jli_job_favourite)).setImageResource(R.drawable.ic_action_important_dark);
			}//else
			break;
		default:
			break;
		}
	}//onClick.


}//class.
