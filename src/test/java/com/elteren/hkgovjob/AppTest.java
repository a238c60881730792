package com.elteren.hkgovjob;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elteren.csb.career.CsbStandIn;
import com.elteren.csb.career.DataManager;
import com.elteren.csb.career.JobDetailTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's tests start from cleared singletons and the job-site stand-in serving, in English (2)
 * and Traditional Chinese (1), civil service jobs 1001 (posted 1 day ago, closing in 10 days),
 * 1002 (5 days ago, 20 days) and 1003 (4 days ago, 1 day), and non-civil service job 2001.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final long DAY = 24 * 60 * 60 * 1000L;
    CsbStandIn standIn;
    /**
     * A single thread runs the downloads one at a time and off the main looper, whose posted
     * results the tests then idle through.
     */
    ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void startSite() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Static singletons live on between tests in the same JVM; without clearing them, a test
        // would reuse the fragments, storage or adaptor of the one before.
        DataManagerAdaptor.instance = null;
        FavouriteStorage.instance = null;
        SupportUsFragment.instance = null;
        OtherAppFragment.instance = null;
        AboutUsFragment.instance = null;
        CsbStandIn.clearJobs();
        standIn = new CsbStandIn(jobs());
    }

    /** Lets the test's downloads finish and deliver, so that none outlives it. */
    @After
    public void closeSite() throws InterruptedException {
        // The order matters: let queued downloads finish, then idle so their results reach the UI,
        // and only then stop the server they were reading.
        background.shutdown();
        background.awaitTermination(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        standIn.close();
    }

    /**
     * Each of the four base jobs is listed in language 1 and 2, and any extra rows follow them.
     */
    static String[] jobs(String... more) {
        List<String> jobs = new ArrayList<String>();
        for (int languageType = 1; languageType <= 2; languageType++) {
            jobs.add(job(languageType, "cs", "1001", "Water", "$30,000", 10, 1));
            jobs.add(job(languageType, "cs", "1002", "Audit", "$50,000", 20, 5));
            jobs.add(job(languageType, "cs", "1003", "Police", "$20,000", 1, 4));
            jobs.add(job(languageType, "ncs", "2001", "Lands", "$15,000", 30, 2));
        }
        for (String job : more)
            jobs.add(job);
        return jobs.toArray(new String[0]);
    }

    static String job(int languageType, String table, String number, String department, String salary,
            int closingInDays, int postedDaysAgo) {
        // Closing is now plus the given days plus one hour (DAY / 24), so 10 gives 10 days and 1
        // hour ahead; posting is that many days back, date only.
        long now = System.currentTimeMillis();
        return CsbStandIn.job(languageType, table, number,
                JobDetailTag.Department, department + " " + languageType, JobDetailTag.Salary, salary,
                JobDetailTag.ClosingDate, DataManager.ddMMyyyyHHmmss.format(new Date(now + closingInDays * DAY + DAY / 24)),
                JobDetailTag.AdvertisingDate, DataManager.ddMMyyyy.format(new Date(now - postedDaysAgo * DAY)));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, which is about 10 seconds, idling the main looper
        // each round so background results are delivered; it then asserts once more so a timeout
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The fragment in the activity's container, once a job list's download has finished. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T list(MainActivity activity) throws InterruptedException {
        // Idling first runs any pending fragment transaction before the container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.container);
        // Done at once for any fragment other than a JobListingFragment; otherwise it waits until
        // its task field is null.
        waitFor(() -> !(fragment instanceof JobListingFragment) || ((JobListingFragment) fragment).task == null);
        return (T) fragment;
    }

    /** The row of a job in a list. */
    static View row(View list, String number) {
        // A row matches when its jli_job_number text equals the number; a missing row fails the
        // test with AssertionError.
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.job_list);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i), R.id.jli_job_number).equals(number))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + number);
    }

    /** Stops the stand-in, leaving csb.server pointed at its closed port. */
    void stopSite() {
        // close clears csb.server, so it is put back afterwards and later downloads go to a port
        // nothing listens on.
        String server = System.getProperty("csb.server");
        standIn.close();
        System.setProperty("csb.server", server);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The job numbers of a list's rows, in their order. */
    static List<String> rows(View list) {
        // Numbers are read in child order, which is the list's display order.
        List<String> numbers = new ArrayList<String>();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.job_list);
        for (int i = 0; i < rows.getChildCount(); i++)
            numbers.add(text(rows.getChildAt(i), R.id.jli_job_number));
        return numbers;
    }
}
