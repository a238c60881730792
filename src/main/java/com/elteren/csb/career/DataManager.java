/*
 * Scrapes job listings with Jsoup and keeps them in two maps keyed by job number, one for
 * civil-service rows and one for the rest. retrieveJobSummary fetches one language's summary page,
 * falling back to a second URL, and passes each of its two tables to extractJobSummary. That
 * method builds a JobInfoSummary per row, merges it into the map under that language, and prunes
 * job numbers missing from a non-empty table. retrieveJobDetail fetches one job's detail page and
 * matches row labels against JobDetailTag to fill a JobInfoDetail. One shared static instance
 * serves all callers.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DataManager implements Serializable
{
    public static int version_num = 1;
    /**
     * Used for closing dates, which carry a time of day; posting and advertising dates use the
     * day-only format below. Both formatters are shared static objects, and SimpleDateFormat keeps
     * internal state, so parses must not overlap across threads.
     */
    public static SimpleDateFormat ddMMyyyyHHmmss = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Singleton returned by getInstance; DataManagerForTest keeps its own separate instance in a
     * field of the same name.
     */
    static DataManager dm = new DataManager();

    /**
     * Civil-service jobs keyed by job number; each entry gathers per-language summaries and
     * details.
     */
    protected HashMap<String, JobInfo> csDataStore = new HashMap<String, JobInfo>();
    /**
     * Non-civil-service jobs, filled from the ncsTable with the same layout.
     */
    protected HashMap<String, JobInfo> ncsDataStore = new HashMap<String, JobInfo>();
    /**
     * Time of the last completed summary load for each language; get returns null for a language
     * that has never loaded.
     */
    protected HashMap<Lang, Date> lang2JobListLastUpdate = new HashMap<Lang, Date>();

    public static DataManager getInstance()
    {
        return dm;
    }

    public Date getJobListLastUpdate(Lang lang)
    {
        return lang2JobListLastUpdate.get(lang);
    }

    /**
     * Loads one language's summary page and refreshes both maps. On failure the exception is
     * printed and rethrown, and the last-update time is left unchanged.
     */
    public void retrieveJobSummary(Lang lang) throws Exception
    {

        try
        {
            long start = System.currentTimeMillis();

            // Fetch the HTML content from website
            String url = JobInfoURL.mLang2SummeryURL.get(lang);
            Document doc = null;

            try
            {
                doc = getDocument(url);
            }
            catch (Exception e)
            {
                // The first URL failed for any reason, so the alternate URL for the same language
                // is tried once; if that also fails, the exception propagates.
                url = JobInfoURL.mLang2SummeryURL2.get(lang);
                doc = getDocument(url);
            }

            long middle = System.currentTimeMillis();

            // Rows from the table with id csTable go into csDataStore with isCivilService true;
            // the ncsTable below feeds ncsDataStore with false.
            Elements tableElements = doc.select("table[id=csTable]");
            extractJobSummary(tableElements, csDataStore, lang, true);

            tableElements = doc.select("table[id=ncsTable]");
            extractJobSummary(tableElements, ncsDataStore, lang, false);

            // Stamped only after both tables were extracted, so a throw from either extraction
            // keeps the previous time.
            lang2JobListLastUpdate.put(lang, new Date());

            // Logs the total time and the time spent after the download, both in milliseconds.
            System.out.println("Process time: " + (System.currentTimeMillis() - start) + "," + (System.currentTimeMillis() - middle));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Turns each data row of the given tables into a JobInfoSummary by cell position, then merges
     * the summaries into dataStore under the given language.
     */
    public void extractJobSummary(Elements tableElements, HashMap<String, JobInfo> dataStore, Lang lang, boolean isCivilService)
    {

        // Rows whose class attribute is exactly thread are skipped; every other body row counts as
        // one job, even if it has fewer than eight cells.
        Elements tableRowElements = tableElements.select("tbody tr:not([class=thread])");
        LinkedList<JobInfoSummary> summaryList = new LinkedList<JobInfoSummary>();
        for (int i = 0; i < tableRowElements.size(); i++)
        {
            JobInfoSummary jobInfoSummary = new JobInfoSummary();
            Element row = tableRowElements.get(i);
            Elements rowItems = row.select("td");
            for (int j = 0; j < rowItems.size(); j++)
            {
                String value = rowItems.get(j).text();
                value.trim();

                // Strip a trailing non-breaking space (and a space before it)
                if (value.length() > 0 && value.charAt(value.length() - 1) == 160)
                {
                    if (value.length() > 1 && value.charAt(value.length() - 2) == 32)
                    {
                        value = value.substring(0, value.length() - 2);
                    }
                    else
                    {
                        value = value.substring(0, value.length() - 1);
                    }
                }
                value.trim();

                // Cell position decides the field: 0 department, 1 title, 2 job number, 3 salary,
                // 4 academic requirement, 5 posting date, 6 closing date, 7 internet application.
                // Extra cells are ignored.
                switch (j)
                {
                case 0:
                    jobInfoSummary.mDepartment = value;
                    break;

                case 1:
                    jobInfoSummary.mJobTitle = value;
                    break;

                case 2:
                    jobInfoSummary.mJobNumber = value;

                    // A non-numeric job number leaves mIJobNumber untouched; the text form is
                    // still kept.
                    try
                    {
                        jobInfoSummary.mIJobNumber = Integer.parseInt(value);
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case 3:
                    jobInfoSummary.mSalary = value;
                    try
                    {
                        // Parse the first number in the salary text, skipping its thousands separators
                        int start = -1;
                        int end = -1;
                        // The scan runs one position past the end and treats it as a space, so a
                        // number at the very end is still closed off. Example: for "$12,345 -
                        // $20,000" digits start at index 1 and stop at the space at index 7, so
                        // "12,345" is parsed as 12345.
                        for (int index = 0; index <= value.length(); index++)
                        {
                            char c = index < value.length() ? value.charAt(index) : ' ';
                            // A comma counts only after digits have started, so a leading comma is
                            // not taken as the start of a number.
                            if ((c >= '0' && c <= '9') || (start >= 0 && c == ','))
                            {
                                if (start < 0)
                                {
                                    start = index;
                                    end = index;
                                }
                                else
                                {
                                    end = index;
                                }
                            }
                            else
                            {
                                if (start >= 0)
                                {
                                    // Only the first number is kept. Text with no digits, or a
                                    // number too large for int, leaves mISalary untouched because
                                    // the exception is swallowed.
                                    jobInfoSummary.mISalary = Integer.parseInt(value.substring(start, end + 1).replace(",", ""));
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case 4:
                    jobInfoSummary.mAcademicRequirement = value;
                    break;

                case 5:
                    jobInfoSummary.mPostingDate = value;

                    // An unparseable date leaves the Date field unset, while the text field is
                    // still kept.
                    try
                    {
                        jobInfoSummary.mOPostingDate = ddMMyyyy.parse(value);
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case 6:
                    jobInfoSummary.mClosingDate = value;

                    try
                    {
                        // This format needs the time part, so closing-date text holding only
                        // day/month/year fails here and leaves mOClosingDate unset.
                        jobInfoSummary.mOClosingDate = ddMMyyyyHHmmss.parse(value);
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case 7:
                    jobInfoSummary.mApplicationViaInternet = value;
                    break;

                default:
                    break;
                }
            }

            summaryList.add(jobInfoSummary);
        }

        // Records every job number seen on this page so stale entries can be pruned afterwards.
        HashSet<String> jobNumList = new HashSet<String>();
        // Format the data into the data class
        for (JobInfoSummary job : summaryList)
        {
            job.mLanguage = lang;
            jobNumList.add(job.mJobNumber);
            JobInfo jobInfo;

            // An existing entry keeps its other languages' summaries and any fetched details. A
            // new entry takes its civil-service flag from the table it first appeared in.
            if (dataStore.containsKey(job.mJobNumber))
            {
                jobInfo = dataStore.get(job.mJobNumber);
            }
            else
            {
                jobInfo = new JobInfo();
                dataStore.put(job.mJobNumber, jobInfo);
                jobInfo.isCivilService = isCivilService;
                jobInfo.mJobNumber = job.mJobNumber;
            }

            // If two rows share a job number, the later row's summary replaces the earlier one for
            // this language.
            jobInfo.mLanguage2JobInfo.put(lang, job);
        }

        // An empty table prunes nothing, so the previous list survives a blank page; otherwise
        // every job not on this page is removed.
        if (jobNumList.size() > 0)
        {
            // Iterates over a copy of the keys, because removing from the map while iterating its
            // own key set would throw ConcurrentModificationException.
            HashSet<String> fullSet = new HashSet<String>();
            fullSet.addAll(dataStore.keySet());
            for (String jobNumber : fullSet)
            {
                if (!jobNumList.contains(jobNumber))
                {
                    dataStore.remove(jobNumber);
                }
            }
        }
    }

    /**
     * Fetches the detail page for one job in one language and stores the parsed JobInfoDetail on
     * that job, replacing any earlier detail for the language.
     */
    public void retrieveJobDetail(JobInfo job, Lang lang) throws Exception
    {
        try
        {
            String url = JobInfoURL.mLang2DetailURL.get(lang);
            // replaceAll treats TAG_JOB_ID as a regular expression and the job number as
            // replacement text.
            url = url.replaceAll(JobInfoURL.TAG_JOB_ID, job.mJobNumber);

            Document doc = null;
            try
            {
                doc = getDocument(url);
            }
            catch (Exception e)
            {
                // Try again!
                url = JobInfoURL.mLang2DetailURL.get(lang);
                url = url.replaceAll(JobInfoURL.TAG_JOB_ID, job.mJobNumber);
                doc = getDocument(url);
            }

            // Each row is expected to hold a label cell and a value cell; a row with fewer than
            // two cells throws IndexOutOfBoundsException, which propagates to the caller.
            Elements tableRowElements = doc.select("table[id=deltab]").select("tbody tr");

            JobInfoDetail jobInfoDetail = new JobInfoDetail();
            jobInfoDetail.mURL = url;

            for (int j = 0; j < tableRowElements.size(); j++)
            {
                Elements rowItem = tableRowElements.get(j).select("td");
                String tag = rowItem.get(0).text();
                // The value is taken from the cell's inner HTML rather than its plain text.
                String value = rowItem.get(1).html().replaceAll("<br />", "\n").trim();

                JobDetailTag detailTag = null;
                // Labels must match this language's tag text exactly, so a label that differs by
                // even a space or colon is not recognised.
                for (JobDetailTag tmpDetailTag : JobDetailTag.values())
                {
                    if (tag.equals(tmpDetailTag.getTag(lang)))
                    {
                        detailTag = tmpDetailTag;
                        break;
                    }
                }

                // Unrecognised labels are skipped rather than failing the whole page.
                if (detailTag == null)
                    continue;

                switch (detailTag)
                {
                case JobNumber:
                    jobInfoDetail.mJobNumber = value;
                    break;
                case Department:
                    jobInfoDetail.mDepartment = value;
                    break;
                case Division:
                    jobInfoDetail.mDivision = value;
                    break;
                case JobTitle:
                    jobInfoDetail.mJobTitle = value;
                    break;
                case Salary:
                    jobInfoDetail.mSalary = value;
                    break;
                case EntryRequirements:
                    jobInfoDetail.mEntryRequirements = value;
                    break;
                case Note:
                    jobInfoDetail.mNote = value;
                    break;
                case Duties:
                    jobInfoDetail.mDuties = value;
                    break;
                case TermsofAppointment:
                    jobInfoDetail.mTermsofAppointment = value;
                    break;
                case GeneralNotes:
                    jobInfoDetail.mGeneralNotes = value;
                    break;
                case Howtoapply:
                    jobInfoDetail.mHowtoapply = value;
                    break;
                case EnquiryAddress:
                    jobInfoDetail.mEnquiryAddress = value;
                    break;
                case EnquiryTelephone:
                    jobInfoDetail.mEnquiryTelephone = value;
                    break;
                case ClosingDate:
                    jobInfoDetail.mClosingDate = value;
                    // Uses the same formats as the summary: the closing date includes a time and
                    // the advertising date does not; a parse failure keeps only the text.
                    try
                    {
                        jobInfoDetail.mOClosingDate = ddMMyyyyHHmmss.parse(value);
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                case NewspaperAdvertisedandDate:
                    jobInfoDetail.mNewspaperAdvertisedandDate = value;
                    break;
                case WebSiteofDepartment:
                    jobInfoDetail.mWebSiteofDepartment = value;
                    break;
                case ApplicationViaInternet:
                    jobInfoDetail.mApplicationViaInternet = value;
                    break;
                case AdvertisingDate:
                    jobInfoDetail.mAdvertisingDate = value;
                    try
                    {
                        jobInfoDetail.mOAdvertisingDate = ddMMyyyy.parse(value);
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                }

            }

            // Stored only after every row has parsed, so a failure keeps the job's previous detail
            // for this language.
            job.mLanguage2JobInfoDetail.put(lang, jobInfoDetail);

        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Returns a new array of one map's values in HashMap order, unsorted; the elements are the
     * same JobInfo objects held in the map.
     */
    public JobInfo[] getJobInfoList(boolean isCivilService)
    {
        HashMap<String, JobInfo> dataStore = isCivilService ? csDataStore : ncsDataStore;
        return dataStore.values().toArray(new JobInfo[0]);
    }

    /**
     * Checks the civil-service map first, then the other one; returns null for a null id or an id
     * found in neither map.
     */
    public JobInfo getJobInfo(String jobId)
    {
        JobInfo data = null;
        if (jobId != null)
        {
            if (csDataStore.containsKey(jobId))
            {
                data = csDataStore.get(jobId);
            }
            else
            {
                data = ncsDataStore.get(jobId);
            }
        }

        return data;
    }

    /**
     * Fetches over HttpsURLConnection, reads the body as UTF-8 lines joined without separators,
     * and parses the result. Any error is printed and null is returned instead of an exception.
     */
    private Document getDocument1(String url) throws IOException
    {
        Document doc = null;
        try
        {
            System.setProperty("https.protocols", "TLSv1.2");
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

            doc = Jsoup.parse(sb.toString());

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Fetches and parses a page with Jsoup, waiting up to 60 seconds. When the csb.server system
     * property is set, its value replaces the scheme, host and port, and the URL's path and query
     * are kept.
     */
    private Document getDocument(String url) throws IOException
    {
        if (System.getProperty("csb.server") != null)
            url = System.getProperty("csb.server") + new URL(url).getFile();
        // This JDK system property limits HttpsURLConnection-based requests to TLS 1.2.
        System.setProperty("https.protocols", "TLSv1.2");
        Connection conn = Jsoup.connect(url);
        conn.timeout(60000);
        Document doc = conn.get();
        return doc;
    }

    /**
     * Builds a TLSv1.2 context with the default key and trust managers and installs its socket
     * factory as the default for later HttpsURLConnection instances. It returns the context, or
     * null if setup fails.
     */
    public SSLContext init()
    {

        SSLContext sc;
        try
        {
            sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
            {
                @Override
                public boolean verify (String hostname , SSLSession session)
                {
                    return false;
                }
            });
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            sc = null;
        }

        return sc;
    }

}
