/*
 * Drives favourites from MainActivity's list, the favourites list and JobInfoDetailActivity. A
 * star click must toggle FavouriteStorage and swap the star's drawable. The storage must persist
 * favourites with their downloaded details, so that a new FavouriteStorage on the same context
 * reads them back and fetches details for saved numbers that lack them. Opening a favourite must
 * pass JOB_IS_FROM_FAVOURITE, and the detail must then come from the stored copy even with the
 * site stopped.
 */
package com.elteren.hkgovjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.elteren.common.Lang;
import com.elteren.csb.career.JobInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavouriteTest extends AppTest {

    /**
     * True only when every number has a JobInfo with details in exactly two languages; with no
     * numbers it is true.
     */
    static boolean downloaded(FavouriteStorage favourites, String... numbers) {
        for (String number : numbers) {
            JobInfo job = favourites.getJobInfo(number);
            if (job == null || job.mLanguage2JobInfoDetail.size() != 2)
                return false;
        }
        return true;
    }

    @Test
    public void theStarAddsAndRemovesAFavouriteThatStorageSavesAndReadsBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Context context = activity.getApplicationContext();
        ImageView star = (ImageView) row(list(activity).getView(), "1001").findViewById(R.id.jli_job_favourite);
        // The favourite flag and drawable change at once, but the detail download runs on the
        // background thread and is awaited.
        star.performClick();
        FavouriteStorage favourites = FavouriteStorage.getInstance();
        assertTrue(favourites.isFavourite("1001"));
        assertEquals(R.drawable.ic_action_important_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
        waitFor(() -> downloaded(favourites, "1001"));

        // A new FavouriteStorage reads only what was written, so this proves the list and the
        // details were saved.
        FavouriteStorage reread = new FavouriteStorage(context);
        assertTrue(reread.isFavourite("1001"));
        assertEquals("JobTitle 1001 1", reread.getJobInfo("1001").mLanguage2JobInfoDetail.get(Lang.TChinese).mJobTitle);
        // 1002 is saved with no details, and the next FavouriteStorage must download both
        // languages for it.
        reread.mFavouriteList.add("1002");
        reread.flushListToFile();
        FavouriteStorage missing = new FavouriteStorage(context);
        waitFor(() -> downloaded(missing, "1001", "1002"));

        // A second click on the same star removes the favourite, and a freshly read storage no
        // longer has it.
        star.performClick();
        assertFalse(favourites.isFavourite("1001"));
        assertEquals(R.drawable.ic_action_not_important_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertFalse(new FavouriteStorage(context).isFavourite("1001"));

        // The detail activity is built from the intent the row click started.
        row(list(activity).getView(), "1001").performClick();
        JobInfoDetailActivity detail = Robolectric.buildActivity(JobInfoDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_add_favourite);
        // Pausing and resuming MainActivity runs its list through resume before the star is
        // checked.
        controller.pause().resume();
        assertEquals(R.drawable.ic_action_important_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouritesListSortsRemovesAndOpensItsOwnCopy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        JobListingFragment list = list(activity);
        // Stars the three civil service jobs in the order 1001, 1002, 1003.
        for (String number : new String[] { "1001", "1002", "1003" })
            row(list.rootView, number).findViewById(R.id.jli_job_favourite).performClick();
        FavouriteStorage favourites = FavouriteStorage.getInstance();
        waitFor(() -> downloaded(favourites, "1001", "1002", "1003"));

        shadowOf(activity).clickMenuItem(R.id.action_favourite);
        shadowOf(Looper.getMainLooper()).idle();
        FavouriteJobListingFragment favouriteList =
                (FavouriteJobListingFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // The first order agrees with newest posting first (1, 4 and 5 days ago in AppTest). Index
        // 1 agrees with soonest closing (1, 10, 20 days), index 2 with oldest posting first, and
        // index 3 gives 1001, 1002, 1003.
        assertEquals(Arrays.asList("1001", "1003", "1002"), rows(favouriteList.rootView));
        String[][] orders = { { "1001", "1003", "1002" }, { "1003", "1001", "1002" }, { "1002", "1003", "1001" },
                { "1001", "1002", "1003" } };
        // Index 0 is chosen last, so the loop ends back at the list's first order.
        for (int sorting : new int[] { 1, 2, 3, 0 }) {
            favouriteList.rootView.findViewById(R.id.job_list_sort).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sorting);
            assertEquals(Arrays.asList(orders[sorting]), rows(favouriteList.rootView));
        }

        row(favouriteList.rootView, "1002").findViewById(R.id.jli_job_favourite).performClick();
        assertFalse(favourites.isFavourite("1002"));

        row(favouriteList.rootView, "1001").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("1001", intent.getStringExtra(JobInfoDetailActivity.JOB_ID_TAG));
        assertTrue(intent.getBooleanExtra(JobInfoDetailActivity.JOB_IS_FROM_FAVOURITE, false));
        // With the main store's details cleared and the site stopped, the detail's title can only
        // come from the favourite's saved copy.
        DataManagerAdaptor.getInstance().getJobInfo("1001").mLanguage2JobInfoDetail.clear();
        stopSite();
        JobInfoDetailActivity detail = Robolectric.buildActivity(JobInfoDetailActivity.class, intent).setup().get();
        assertEquals("JobTitle 1001 1", text(detail.getWindow().getDecorView(), R.id.jid_job_title_tw));
        // 1001 is still a favourite here, so this click removes it, and after resume its row in
        // the favourites list shows the not-important star.
        shadowOf(detail).clickMenuItem(R.id.action_add_favourite);
        controller.pause().resume();
        assertEquals(R.drawable.ic_action_not_important_dark, shadowOf(((ImageView) row(favouriteList.rootView, "1001")
                .findViewById(R.id.jli_job_favourite)).getDrawable()).getCreatedFromResId());
    }
}
