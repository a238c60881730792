/*
 * Replaces DataManager's network work with fixed data. retrieveJobSummary only logs and stamps the
 * update time, extraction and detail retrieval do nothing, and the list and lookup calls build
 * fresh JobInfo objects on every call.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

import java.util.Date;
import java.util.HashMap;

import org.jsoup.select.Elements;

public class DataManagerForTest extends DataManager
{

    /**
     * Hides DataManager.dm. DataManager.getInstance still returns the base singleton, so callers
     * must call DataManagerForTest.getInstance to get this object.
     */
    static DataManager dm = new DataManagerForTest();
    
    public static DataManager getInstance ()
    {
        return dm;
    }

    @Override
    public void retrieveJobSummary (Lang lang) throws Exception
    {
        System.out.println("DataManagerForTest retrieveJobSummary" + lang);
        // Stamping the time lets getJobListLastUpdate report a load even though no page was
        // fetched.
        lang2JobListLastUpdate.put(lang, new Date());
    }

    @Override
    public void extractJobSummary (Elements tableElements, HashMap<String, JobInfo> dataStore, Lang lang, boolean isCivilService)
    {
    }

    @Override
    public void retrieveJobDetail (JobInfo job, Lang lang) throws Exception
    {
    }

    @Override
    public JobInfo[] getJobInfoList (boolean isCivilService)
    {
        // Ignores isCivilService and builds ten civil-service jobs numbered 35000 to 35009, each
        // with a summary for every Lang value. Nothing is stored in the maps, so every call
        // returns new objects.
        JobInfo[] jobInfoList =  new JobInfo[10];
        for (int i =0 ;i < jobInfoList.length ; i++)
        {
            JobInfo job = new JobInfo();
            job.isCivilService = true;
            job.mJobNumber = String.valueOf(i+35000);
            for (Lang lang : Lang.values())
            {
                JobInfoSummary js = new JobInfoSummary();
                js.mAcademicRequirement = "mAcademicRequirement " + lang;
                js.mApplicationViaInternet = "mApplicationViaInternet " + lang;
                js.mClosingDate = "mClosingDate " + lang;
                js.mDepartment = "mDepartment " + lang;
                js.mJobNumber = job.mJobNumber;
                js.mJobTitle = "mJobTitle " + lang;
                js.mLanguage = lang;
                js.mPostingDate = "DD/MM/YYYY hh:mm";
                js.mSalary = "mSalary " + lang;
                js.mIJobNumber = i+35000;
                js.mISalary = i+35000;
                js.mOClosingDate = new Date();
                js.mOPostingDate = new Date();
                job.mLanguage2JobInfo.put(lang, js);
            }
            
            jobInfoList[i] = job;
        }
        return jobInfoList;
    }

    /**
     * Returns an otherwise empty JobInfo carrying only the requested id, even when that id is
     * null.
     */
    @Override
    public JobInfo getJobInfo (String jobId)
    {
        JobInfo ji = new JobInfo();
        ji.mJobNumber = jobId;
        return ji;
    }

}
