/*
 * Checks how DataManager reads the job site. Two tests run it against a CsbStandIn whose rows come
 * from job(), so any field not set there reads as tag, number and language type and can be rebuilt
 * with CsbStandIn.value. A third test feeds extractJobSummary a hand-written table directly.
 * Language type 2 maps to Lang.English and 1 to Lang.TChinese, as the detail test's loop shows.
 */
package com.elteren.csb.career;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elteren.common.Lang;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.junit.Test;

public class DataManagerTest {

    /**
     * The detail test parses this with DataManager.ddMMyyyyHHmmss and POSTING with ddMMyyyy, so
     * each must keep that layout.
     */
    static final String CLOSING = "31/12/2030 17:00:00";
    static final String POSTING = "01/12/2030";

    /**
     * Fixes title, salary and both dates so the assertions know them; other fields default, e.g.
     * Department becomes "Department 1001 2" for job 1001 in language 2.
     */
    static String job(int languageType, String table, String number, String title) {
        return CsbStandIn.job(languageType, table, number, JobDetailTag.JobTitle, title, JobDetailTag.Salary, "$20,000",
                JobDetailTag.ClosingDate, CLOSING, JobDetailTag.AdvertisingDate, POSTING);
    }

    @Test
    public void summaryFillsBothStoresAndDropsJobsThatLeaveThePage() throws Exception {
        DataManager dm = new DataManager();
        try (CsbStandIn standIn = new CsbStandIn(
                job(2, "cs", "1001", "Clerk"),
                job(2, "cs", "1002", "Officer"),
                job(2, "ncs", "2001", "Assistant"))) {
            dm.retrieveJobSummary(Lang.English);
            // true asks for the civil service list, filled from the two "cs" rows; false gives the
            // one "ncs" row.
            assertEquals(2, dm.getJobInfoList(true).length);
            assertEquals(1, dm.getJobInfoList(false).length);
            JobInfoSummary summary = dm.getJobInfo("1001").mLanguage2JobInfo.get(Lang.English);
            assertEquals("Department 1001 2,Clerk,$20,000,Academic 1001,01/12/2030," + CLOSING + ",ApplicationViaInternet 1001 2",
                    summary.mDepartment + "," + summary.mJobTitle + "," + summary.mSalary + "," + summary.mAcademicRequirement
                    + "," + summary.mPostingDate + "," + summary.mClosingDate + "," + summary.mApplicationViaInternet);
            // mIJobNumber is the numeric form of the job number text "1001".
            assertEquals(1001, summary.mIJobNumber);
            assertNotNull(summary.mOClosingDate);
            assertNotNull(dm.getJobListLastUpdate(Lang.English));
            assertEquals(false, dm.getJobInfo("2001").isCivilService);

            // 1002 leaves the page; the empty non-civil service table keeps what it had.
            standIn.write(job(2, "cs", "1001", "Clerk"));
            // The second retrieval reuses the same DataManager, so it works on the stores the
            // first call filled.
            dm.retrieveJobSummary(Lang.English);
            assertNull(dm.getJobInfo("1002"));
            assertNotNull(dm.getJobInfo("1001"));
            assertNotNull(dm.getJobInfo("2001"));
        }
    }

    @Test
    public void detailReadsEveryFieldInEnglishAndTraditionalChinese() throws Exception {
        DataManager dm = new DataManager();
        try (CsbStandIn standIn = new CsbStandIn(
                job(2, "cs", "1001", "Clerk"),
                job(1, "cs", "1001", "書記"))) {
            JobInfo job = new JobInfo();
            job.mJobNumber = "1001";
            // The same JobInfo is fetched in both languages, so each pass adds one entry to
            // mLanguage2JobInfoDetail.
            for (int type = 1; type <= 2; type++) {
                Lang lang = type == 1 ? Lang.TChinese : Lang.English;
                dm.retrieveJobDetail(job, lang);
                JobInfoDetail d = job.mLanguage2JobInfoDetail.get(lang);
                assertEquals("1001", d.mJobNumber);
                assertEquals(type == 1 ? "書記" : "Clerk", d.mJobTitle);
                assertEquals("$20,000", d.mSalary);
                assertEquals(CsbStandIn.value(JobDetailTag.Duties, "1001", type) + "\nsecond line", d.mDuties);
                assertEquals(CLOSING, d.mClosingDate);
                assertEquals(DataManager.ddMMyyyyHHmmss.parse(CLOSING), d.mOClosingDate);
                assertEquals(POSTING, d.mAdvertisingDate);
                assertEquals(DataManager.ddMMyyyy.parse(POSTING), d.mOAdvertisingDate);
                // others and tags are paired by index, so each field must equal the default value
                // of the tag in the same position.
                String[] others = { d.mDepartment, d.mDivision, d.mEntryRequirements, d.mNote, d.mTermsofAppointment,
                        d.mGeneralNotes, d.mHowtoapply, d.mEnquiryAddress, d.mEnquiryTelephone,
                        d.mNewspaperAdvertisedandDate, d.mWebSiteofDepartment, d.mApplicationViaInternet };
                JobDetailTag[] tags = { JobDetailTag.Department, JobDetailTag.Division, JobDetailTag.EntryRequirements,
                        JobDetailTag.Note, JobDetailTag.TermsofAppointment, JobDetailTag.GeneralNotes,
                        JobDetailTag.Howtoapply, JobDetailTag.EnquiryAddress, JobDetailTag.EnquiryTelephone,
                        JobDetailTag.NewspaperAdvertisedandDate, JobDetailTag.WebSiteofDepartment,
                        JobDetailTag.ApplicationViaInternet };
                for (int i = 0; i < tags.length; i++)
                    assertEquals(CsbStandIn.value(tags[i], "1001", type), others[i]);
                // The detail URL is built from the language type and the job id.
                assertEquals("https://csboa.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=" + type + "&jobid=1001", d.mURL);
            }
        }
    }

    @Test
    public void salaryIsTheFirstNumberOfTheText() {
        HashMap<String, JobInfo> store = new HashMap<String, JobInfo>();
        // Each row's cells are read as department, title, job number (the store key) and salary
        // text, and the last argument marks the rows as civil service.
        new DataManager().extractJobSummary(Jsoup.parse("<table><tbody>"
                + "<tr><td>D</td><td>T</td><td>1</td><td>$35,000 - $50,000 per month</td></tr>"
                + "<tr><td>D</td><td>T</td><td>2</td><td>Master Pay Scale Point 14</td></tr>"
                + "<tr><td>D</td><td>T</td><td>3</td><td>14 - 22</td></tr>"
                + "<tr><td>D</td><td>T</td><td>4</td><td>$75.5 per hour</td></tr>"
                + "</tbody></table>").select("table"), store, Lang.English, true);
        // mISalary is the first run of digits with commas dropped: "$35,000 - $50,000" gives
        // 35000, "Point 14" and "14 - 22" give 14, and "$75.5" stops at the point, giving 75.
        assertEquals(35000, store.get("1").mLanguage2JobInfo.get(Lang.English).mISalary);
        assertEquals(14, store.get("2").mLanguage2JobInfo.get(Lang.English).mISalary);
        assertEquals(14, store.get("3").mLanguage2JobInfo.get(Lang.English).mISalary);
        assertEquals(75, store.get("4").mLanguage2JobInfo.get(Lang.English).mISalary);
    }
}
