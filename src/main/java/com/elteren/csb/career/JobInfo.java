/*
 * Holds one job, identified by its number, with a summary and a detail for each language, which
 * DataManager fills in.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

import java.io.Serializable;
import java.util.HashMap;

public class JobInfo implements Serializable, Cloneable
{
    public String mJobNumber;
    public boolean isCivilService;

    public HashMap<Lang, JobInfoSummary> mLanguage2JobInfo = new HashMap<Lang, JobInfoSummary>();
    public HashMap<Lang, JobInfoDetail> mLanguage2JobInfoDetail = new HashMap<Lang, JobInfoDetail>();
    
    /**
     * Copies both maps into new ones, so adding or removing languages on the clone leaves this
     * object unchanged. The JobInfoSummary and JobInfoDetail objects inside are shared between the
     * two.
     */
    @Override
    public JobInfo clone() 
    {
        JobInfo jobInfo = new JobInfo();
        jobInfo.isCivilService = isCivilService;
        jobInfo.mJobNumber = mJobNumber;
        jobInfo.mLanguage2JobInfo.putAll(mLanguage2JobInfo);
        jobInfo.mLanguage2JobInfoDetail.putAll(mLanguage2JobInfoDetail);
        return jobInfo;
    }
}
