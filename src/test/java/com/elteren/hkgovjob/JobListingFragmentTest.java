/*
 * Drives the job list screen and checks what its rows, tags, counts and sort orders show. Tests
 * write extra jobs with standIn before launching or refreshing, open MainActivity with launch, and
 * read the current JobListingFragment back with list. rows then gives the job numbers in display
 * order. The last test calls the two static sort methods directly, with no screen.
 */
package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.elteren.common.Lang;
import com.elteren.csb.career.CsbStandIn;
import com.elteren.csb.career.DataManager;
import com.elteren.csb.career.JobInfoDetail;
import com.elteren.csb.career.JobInfoSummary;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JobListingFragmentTest extends AppTest {

    @Test
    public void listsShowTheirTablesRowsWithTagsCountAndUpdateTime() throws Exception {
        // Adds civil-service jobs 1004 and 1005, which differ only in the sixth argument, 0
        // against -1; the closing-date checks below read these as "(0 hours left)" and "(closed)".
        standIn.write(jobs(job(2, "cs", "1004", "Lands", "$10,000", 0, 9), job(2, "cs", "1005", "Lands", "$10,000", -1, 9)));
        MainActivity activity = launch();
        JobListingFragment list = list(activity);
        View row = row(list.rootView, "1001");
        // Title, department, salary, academic requirement and posting day of row 1001 are joined
        // with | so that one assertion covers all five fields. The posting day is expected one DAY
        // before now, in DataManager's ddMMyyyy form.
        assertEquals("JobTitle 1001 2|Water 2|$30,000|Academic 1001|"
                + DataManager.ddMMyyyy.format(new Date(System.currentTimeMillis() - DAY)),
                text(row, R.id.jli_job_title) + "|" + text(row, R.id.jli_job_department) + "|" + text(row, R.id.jli_salary)
                + "|" + text(row, R.id.jli_academic_requirement) + "|" + text(row, R.id.jli_job_posting_day_value));
        assertTrue(text(row, R.id.jli_closing_date).endsWith(" (10 days left)"));
        assertTrue(text(row(list.rootView, "1004"), R.id.jli_closing_date).endsWith(" (0 hours left)"));
        assertTrue(text(row(list.rootView, "1005"), R.id.jli_closing_date).endsWith(" (closed)"));
        // Row 1001 shows the new tag but not the hurry tag, and row 1003 shows the reverse, so
        // each tag is checked both shown and gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.jli_tag_new).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.jli_tag_hurry).getVisibility());
        assertEquals(View.GONE, row(list.rootView, "1003").findViewById(R.id.jli_tag_new).getVisibility());
        assertEquals(View.VISIBLE, row(list.rootView, "1003").findViewById(R.id.jli_tag_hurry).getVisibility());
        // Five is the three civil-service jobs listed at launch plus 1004 and 1005, so the closed
        // job 1005 still counts.
        assertEquals("5", text(list.rootView, R.id.job_list_no_item));
        // The last-update label must show the time DataManagerAdaptor records for the English
        // list, in the fragment's ddMMyyyyHHmm format.
        assertEquals(JobListingFragment.ddMMyyyyHHmm.format(DataManagerAdaptor.getInstance().getJobListLastUpdate(Lang.English)),
                text(list.rootView, R.id.job_list_last_update_value));

        // The drawer fragment's view is the ListView. Clicking its item 1 replaces the fragment,
        // so list is called again to get the non-civil list, whose only row is 2001.
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        shadowOf(drawer).performItemClick(1);
        JobListingFragment nonCivil = list(activity);
        assertEquals(Arrays.asList("2001"), rows(nonCivil.rootView));
        assertEquals("Non-Civil Service Vacancies", text(nonCivil.rootView, R.id.job_list_title));
    }

    @Test
    public void aListThatCannotLoadSaysSoAndCountsNothing() throws Exception {
        // The site is stopped before launch, so the download fails: a toast says so and the item
        // count reads 0.
        stopSite();
        JobListingFragment list = list(launch());
        assertEquals("Failed to load the job list", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(list.rootView, R.id.job_list_no_item));
    }

    @Test
    public void summariesAreSavedAndNotDownloadedAgainWithinTheHour() throws Exception {
        list(launch());
        // Stopping the site, emptying CsbStandIn and dropping the adaptor singleton leave only
        // what the first launch saved as a source for the summaries.
        stopSite();
        CsbStandIn.clearJobs();
        DataManagerAdaptor.instance = null;
        DataManagerAdaptor.init(RuntimeEnvironment.getApplication());
        DataManagerAdaptor.getInstance().retrieveJobSummary(Lang.English);
        // Three matches the civil-service jobs shown at launch, so the saved copy was read back.
        assertEquals(3, DataManagerAdaptor.getInstance().getJobInfoList(true).length);
    }

    @Test
    public void pullToRefreshDownloadsAtOnce() throws Exception {
        JobListingFragment list = list(launch());
        standIn.write(jobs(job(2, "cs", "1004", "Lands", "$10,000", 3, 0)));
        // onRefresh downloads at once even within the hour. waitFor polls because the new row
        // appears only after the download ends.
        list.onRefresh();
        waitFor(() -> rows(list.rootView).contains("1004"));
    }

    @Test
    public void theSortDialogGivesEachOrder() throws Exception {
        JobListingFragment list = list(launch());
        // orders is indexed by dialog item, and each entry lists the job numbers in display order
        // for that sort.
        String[][] orders = { { "1001", "1003", "1002" }, { "1003", "1001", "1002" }, { "1002", "1003", "1001" },
                { "1002", "1001", "1003" }, { "1001", "1002", "1003" } };
        // Item 0 is clicked last. Its order, 1001, 1002, 1003, differs from both the launch order,
        // 1001, 1003, 1002, and the order of item 4.
        for (int sorting : new int[] { 1, 2, 3, 4, 0 }) {
            list.rootView.findViewById(R.id.job_list_sort).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sorting);
            assertEquals(Arrays.asList(orders[sorting]), rows(list.rootView));
        }
    }

    @Test
    public void sortsPutJobsWithoutDepartmentOrPostingDateLast() {
        String[] departments = { "B", null, "A" };
        JobInfoSummary[] summaries = new JobInfoSummary[3];
        JobInfoDetail[] details = new JobInfoDetail[3];
        for (int i = 0; i < 3; i++) {
            summaries[i] = new JobInfoSummary();
            summaries[i].mDepartment = departments[i];
            details[i] = new JobInfoDetail();
            details[i].mDepartment = departments[i];
        }
        // Both sort methods get departments B, null, A and must give A, B, null: ascending, with
        // the missing department last.
        JobListingFragment.sortJobInfoSummaryList(summaries, JobListingFragment.SORT_BY_DEPARTMENT);
        FavouriteJobListingFragment.sortJobInfoDetailList(details, FavouriteJobListingFragment.SORT_BY_DEPARTMENT);
        String[] sorted = { "A", "B", null };
        for (int i = 0; i < 3; i++) {
            assertEquals(sorted[i], summaries[i].mDepartment);
            assertEquals(sorted[i], details[i].mDepartment);
        }

        // After the department sort the array runs A, B, null. So A gets date 2000, the
        // null-department entry gets 1000, and B gets none. The posting-day order must then be
        // 2000, 1000, null: newest first, with the missing date last.
        details[0].mOAdvertisingDate = new Date(2000);
        details[2].mOAdvertisingDate = new Date(1000);
        FavouriteJobListingFragment.sortJobInfoDetailList(details, FavouriteJobListingFragment.SORT_BY_POSTING_DAY);
        assertEquals(Arrays.asList(new Date(2000), new Date(1000), null),
                Arrays.asList(details[0].mOAdvertisingDate, details[1].mOAdvertisingDate, details[2].mOAdvertisingDate));
    }
}
