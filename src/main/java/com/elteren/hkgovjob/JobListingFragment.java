/*
 * Shows the list of job summaries for either civil-service or non-civil-service posts in the
 * language chosen in preferences. onCreateView starts a download task with this fragment as its
 * listener, and onTaskCompleted then rebuilds the rows from DataManagerAdaptor's data in the
 * current sort order, reusing row views cached by job number. A swipe starts a new download only
 * when none is pending, while picking a sort order only re-renders the loaded data. Favourite
 * stars are kept in step with FavouriteStorage, and a use counter in shared preferences shows an
 * intro dialog once and later starts the notification service.
 */
package com.elteren.hkgovjob;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.elteren.common.CommonInfo;
import com.elteren.common.Lang;
import com.elteren.common.OnTaskCompleted;
import com.elteren.csb.career.JobInfo;
import com.elteren.csb.career.JobInfoSummary;
import com.elteren.csb.career.JobInfoSummaryComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobListingFragment extends Fragment implements
        OnTaskCompleted, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    SwipeRefreshLayout swipeLayout = null;
    private static final String ARG_IS_CIVIL_SERVICE = "is_civil_service";
    boolean mIsCivilService = false;
    View rootView = null;
    /**
     * Formats the last-update time as day/month/year with 24-hour hours and minutes; it is static,
     * so every instance shares one formatter.
     */
    public static SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    Lang lang = Lang.English;
    /**
     * The sort dialog stores the clicked item's position here directly, so these constants are
     * compared against positions in R.array.jli_sort_by.
     */
    int sorting = SORT_BY_POSTING_DAY;
    public static final int SORT_BY_POSTING_DAY = 0;
    public static final int SORT_BY_CLOSING_DAY = 1;
    public static final int SORT_BY_DEPARTMENT = 2;
    public static final int SORT_BY_SALARY = 3;
    public static final int SORT_BY_JOB_NUMBER = 4;
    /**
     * Null once a download has reported back; onRefresh starts a new download only when this is
     * null or finished.
     */
    DownloadJobSummaryTask task = null;
    AlertDialog.Builder sortAlertDialog = null;
    /**
     * Row views cached by job number across reloads, so a job keeps one row whose listeners are
     * attached only once; onResume also walks this map to refresh stars.
     */
    HashMap<String, View> mId2View = new HashMap<String, View>();
    LayoutInflater inflater = null;

    /**
     * The flag goes into the argument bundle, which onCreateView reads back with getArguments.
     */
    public static JobListingFragment newInstance(boolean isCivilService) {
        JobListingFragment fragment = new JobListingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_CIVIL_SERVICE, isCivilService);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; use
     * newInstance to supply the flag.
     */
    public JobListingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The default is an empty string, so lang stays English unless the stored value equals the
        // traditional-Chinese option's string.
        String value = sharedPref.getString("pref_system_language", "");
        if(value.equals(getString(R.string.pref_job_detail_language_tw))) {
            lang = Lang.TChinese;
        }

        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_joblisting, container, false);
        this.mIsCivilService = getArguments().getBoolean(ARG_IS_CIVIL_SERVICE);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(
                R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The fragment is passed as the listener, so onTaskCompleted runs when this download
        // reports back; onRefresh starts the same task with the two flags swapped.
        task = new DownloadJobSummaryTask(getActivity(), this, true, false);
        task.execute(lang);

        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        ((TextView)rootView.findViewById(R.id.job_list_title))
                .setText(mIsCivilService ?
                        R.string.job_list_title_civil_service :
                        R.string.job_list_title_non_civil_service);

        rootView.findViewById(R.id.job_list_sort).setOnClickListener(this);
        sortAlertDialog = new AlertDialog.Builder(getActivity());
        sortAlertDialog.setItems(R.array.jli_sort_by, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the order already in use does nothing; a new order re-renders from the
                // loaded data through onTaskCompleted without downloading again.
                if(sorting!=which) {
                    sorting = which;
                    onTaskCompleted();
                }
            }
        });

        // The count defaults to 1; the intro shows only at exactly 2, and the count is then raised
        // to 3, so it shows once. The value 3 is what onTaskCompleted checks before starting the
        // notification service.
        int useCount = sharedPref.getInt(CommonInfo.MARK_USE_COUNT, 1);
        if(useCount == 2) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            View view = inflater.inflate(R.layout.fragment_intro,
                    null);
            dialogBuilder.setView(view);
            dialogBuilder.setTitle(R.string.intro_title);
            dialogBuilder.setPositiveButton(R.string.intro_start,
                    new DialogInterface.OnClickListener() {
                        // Empty handler: the button only closes the intro dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(CommonInfo.MARK_USE_COUNT, useCount + 1);
            editor.commit();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FavouriteStorage favInstance = FavouriteStorage.getInstance();
        // Re-syncs the star of every cached row, including rows not in the current list, so
        // favourite changes made while the fragment was paused are reflected.
        for(Map.Entry<String, View> jobEntry : mId2View.entrySet()) {
            if(favInstance.isFavourite(jobEntry.getKey())) {
                ((ImageView)jobEntry.getValue().findViewById(R.id.jli_job_favourite)).setImageResource(
                        R.drawable.ic_action_important_dark);
            } else {
                ((ImageView)jobEntry.getValue().findViewById(R.id.jli_job_favourite)).setImageResource(
                        R.drawable.ic_action_not_important_dark);
            }
        }
    }

    @Override
    public void onTaskCompleted(Object ... objects) {
        // Clearing the reference lets a later swipe start a new download.
        task = null;
        Date currentDate = new Date();
        JobInfo[] jobInfoList = DataManagerAdaptor.getInstance().getJobInfoList(
                mIsCivilService);
        // An empty list only shows a toast; the code carries on, clears the rows and shows a count
        // of 0.
        if(jobInfoList.length==0) {
            Toast.makeText(getActivity(),
                    R.string.job_list_toast_error_failed_to_load,
                    Toast.LENGTH_SHORT)
                    .show();
        }

        ArrayList<JobInfoSummary> jobInfoSummaryArrayList = new ArrayList<JobInfoSummary>();
        for(int i = 0 ; i< jobInfoList.length; i++) {
            // Jobs that have no summary in the current language are skipped, so the count shown
            // can be lower than jobInfoList.length.
            if(jobInfoList[i].mLanguage2JobInfo.containsKey(lang)) {
                jobInfoSummaryArrayList.add(jobInfoList[i].mLanguage2JobInfo.get(lang));
            }
        }

        JobInfoSummary[] jobInfoSummaryList =
                jobInfoSummaryArrayList.toArray(
                    new JobInfoSummary[jobInfoSummaryArrayList.size()]);
        jobInfoSummaryList = sortJobInfoSummaryList(jobInfoSummaryList, sorting);

        Date lastUpdate = DataManagerAdaptor.getInstance().getJobListLastUpdate(lang);
        Log.i("onTaskCompleted", "" +lastUpdate);
        // With no recorded update time the label reads NA.
        String lastUpdateStr = (lastUpdate == null)?
                "NA" : ddMMyyyyHHmm.format(lastUpdate);

        ((TextView)rootView.findViewById(R.id.job_list_last_update_value))
                .setText(lastUpdateStr);

        ((TextView)rootView.findViewById(R.id.job_list_no_item))
                .setText(Integer.toString(jobInfoSummaryList.length));

        LinearLayout listContainer =
                (LinearLayout) rootView.findViewById(R.id.job_list);
        // Cached rows must be detached before being added again, because addView throws if a view
        // still has a parent.
        listContainer.removeAllViews();

        FavouriteStorage favInstance = FavouriteStorage.getInstance();

        for(JobInfoSummary job : jobInfoSummaryList) {
            View vi;
            // A reused row keeps its listeners; only a newly inflated row gets them and is stored
            // under its job number.
            if(mId2View.containsKey(job.mJobNumber)) {
                vi = mId2View.get(job.mJobNumber);
            } else {
                vi = inflater.inflate(R.layout.fragment_joblisting_item, null);
                mId2View.put(job.mJobNumber, vi);

                vi.setOnClickListener(this);
                vi.findViewById(R.id.jli_job_favourite).setOnClickListener(this);
            }

            ((TextView)vi.findViewById(R.id.jli_job_number)).setText(job.mJobNumber);
            ((TextView)vi.findViewById(R.id.jli_job_posting_day_value)).setText(job.mPostingDate);
            ((TextView)vi.findViewById(R.id.jli_job_title)).setText(job.mJobTitle);
            ((TextView)vi.findViewById(R.id.jli_job_department)).setText(job.mDepartment);
            ((TextView)vi.findViewById(R.id.jli_salary)).setText(job.mSalary);

            String closingDate = job.mClosingDate;
            Date closeDate = job.mOClosingDate;
            if(closeDate != null) {
                // Milliseconds left until closing. For 2 days 5 hours left, days is 2 and the text
                // uses the day suffix; for 5 hours left, days is 0, so hours (5) is shown instead.
                long dateDiffTime = closeDate.getTime() - currentDate.getTime();
                if(dateDiffTime>0) {
                    long days = dateDiffTime / (1000 * 60 * 60 * 24);
                    long hours = (dateDiffTime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    closingDate += " "+getString(R.string.jli_to_closing_date_text) +
                            ((days>0) ? days + getString(R.string.jli_to_closing_date_day) :
                            hours + getString(R.string.jli_to_closing_date_hour)) +
                            getString(R.string.jli_to_closing_date_text_end);

                    // Days are rounded down, so the hurry tag also shows for jobs closing in under
                    // a day when days_to_hurry is 0 or more.
                    if(days<=JobCommonInfo.days_to_hurry) {
                        vi.findViewById(R.id.jli_tag_hurry).setVisibility(View.VISIBLE);
                    }
                } else {
                    // A closing time at or before now gets the expiry text.
                    closingDate += " "+getString(R.string.jli_to_closing_date_expiry);
                }
            }
            ((TextView)vi.findViewById(R.id.jli_closing_date)).setText(closingDate);

            Date postDate = job.mOPostingDate;
            if(postDate != null) {
                // Only a posting time in the past counts; whole days since posting at or below
                // days_to_new show the new tag, so a job posted 30 hours ago counts as 1 day.
                long dateDiffTime = currentDate.getTime() - postDate.getTime();
                if(dateDiffTime>0) {
                    long days = dateDiffTime / (1000 * 60 * 60 * 24);
                    if(days <= JobCommonInfo.days_to_new) {
                        vi.findViewById(R.id.jli_tag_new).setVisibility(View.VISIBLE);
                    }
                }
            }

            ((TextView)vi.findViewById(R.id.jli_academic_requirement)).
                    setText(job.mAcademicRequirement);

            // Only favourites have their star set here; rows are inflated with their layout's
            // default icon.
            if(favInstance.isFavourite(job.mJobNumber)) {
                ((ImageView)vi.findViewById(R.id.jli_job_favourite)).setImageResource(
                        R.drawable.ic_action_important_dark);
            }
            listContainer.addView(vi);
        }

        // Stops the swipe spinner, whether the reload came from a download or from a sort change.
        swipeLayout.setRefreshing(false);

        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        int useCount = sharedPref.getInt(CommonInfo.MARK_USE_COUNT, 1);
        // At a count of 3 the service is started every time this method runs, and the count is not
        // changed here.
        if(useCount == 3) {
            //---Enable notification service
            Intent intent = new Intent(getActivity(), NotificationService.class);
            intent.setAction(NotificationService.class.getName());
            getActivity().startService(intent);
        }
    }

    /**
     * Sorts the given array in place and returns it; an unknown sorting value leaves the order
     * unchanged.
     */
    public static JobInfoSummary[] sortJobInfoSummaryList(JobInfoSummary[] jobInfoSummaryList, int sorting){
        switch (sorting) {
            case SORT_BY_POSTING_DAY:
                Arrays.sort(jobInfoSummaryList,
                        JobInfoSummaryComparator.getJobPostingDateComparator());
                // Arrays.asList is backed by the array, so reversing the list reverses the array
                // itself and puts the comparator's order backwards; toArray then copies into the
                // same array because it is already big enough.
                List<JobInfoSummary> jis = Arrays.asList(jobInfoSummaryList);
                Collections.reverse(jis);
                jobInfoSummaryList = jis.toArray(jobInfoSummaryList);
                break;
            case SORT_BY_CLOSING_DAY:
                Arrays.sort(jobInfoSummaryList,
                        JobInfoSummaryComparator.getJobClosingDateComparator());
                break;
            case SORT_BY_DEPARTMENT:
                Arrays.sort(jobInfoSummaryList,
                        JobInfoSummaryComparator.getJobDepartmentComparator());
                break;
            case SORT_BY_SALARY:
                Arrays.sort(jobInfoSummaryList,
                        JobInfoSummaryComparator.getJobSalaryComparator());
                break;
            case SORT_BY_JOB_NUMBER:
                Arrays.sort(jobInfoSummaryList,
                        JobInfoSummaryComparator.getJobNumberComparator());
                break;
            default:
                break;
        }
        return jobInfoSummaryList;
    }

    @Override
    public void onRefresh() {
        // A swipe while a download is pending or running starts nothing; the spinner stays until
        // that download reports back.
        if(task==null ||
                task.getStatus().equals(AsyncTask.Status.FINISHED)) {
            task = new DownloadJobSummaryTask(getActivity(), this, false, true);
            task.execute(lang);
        }
    }

    @Override
    public void onClick(View v) {
        // Rows, their star icons and the sort label all use this fragment as their click listener,
        // so the click is dispatched by view id.
        switch (v.getId()) {
            case R.id.jli_container: {
                // The job number and title are read back from the row's text views, not from a
                // stored model.
                String jobId = ((TextView)v.findViewById(R.id.jli_job_number)).
                        getText().toString();
                String jobName = ((TextView)v.findViewById(R.id.jli_job_title)).
                        getText().toString();

                Toast.makeText(getActivity(), getString(R.string.job_list_selected_job) + " " +
                        jobName, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(getActivity(), JobInfoDetailActivity.class);
                // The detail activity gets the job number under the JOB_ID_TAG key.
                intent.putExtra("JOB_ID_TAG", jobId);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.jli_job_favourite: {
                // The star's direct parent must contain the job-number view, or the lookup below
                // fails.
                View parent = (View)v.getParent();
                String jobNumber = ((TextView)parent.findViewById(R.id.jli_job_number))
                        .getText().toString();
                FavouriteStorage favInstance = FavouriteStorage.getInstance();
                if(favInstance.isFavourite(jobNumber)) {
                    favInstance.remove(jobNumber);
                    ((ImageView)parent.findViewById(R.id.jli_job_favourite)).
                            setImageResource(R.drawable.ic_action_not_important_dark);
                } else {
                    // Adding stores the full JobInfo from DataManagerAdaptor under the job number;
                    // removing needs only the number.
                    JobInfo jobInfo = DataManagerAdaptor.getInstance().getJobInfo(jobNumber);
                    favInstance.add(jobNumber, jobInfo);
                    ((ImageView)parent.findViewById(R.id.jli_job_favourite)).
                            setImageResource(R.drawable.ic_action_important_dark);
                }

                break;
            }
            case R.id.job_list_sort: {
                sortAlertDialog.show();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // An unfinished download is cancelled, with interruption allowed, before the fragment is
        // torn down.
        if(task!=null) {
            task.cancel(true);
        }
        super.onDestroy();
    }
}
