/*
 * Runs the fetch path from the command line. It loads the job list in Traditional Chinese, then,
 * for the list for true and then the list for false, fetches each job's detail and prints its
 * number, summary and detail.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

public class Main {
    
    
    public static void main(String[] args) throws Exception {
        
        Lang lang = Lang.TChinese;
        DataManager dm = new DataManager();
        dm.retrieveJobSummary(lang);
        
        JobInfo[] jobInfoList = dm.getJobInfoList(true);
        for (JobInfo job : jobInfoList) {
            System.out.println(job.mJobNumber);
            // The detail must be fetched before the next lines read the detail map for the same
            // language.
            dm.retrieveJobDetail(job, lang);
            System.out.println(job.mLanguage2JobInfo.get(lang).toString());
            System.out.println(job.mLanguage2JobInfoDetail.get(lang).toString()); 
        }
        
        jobInfoList = dm.getJobInfoList(false);   
        for (JobInfo job : jobInfoList) {
            System.out.println(job.mJobNumber);
            dm.retrieveJobDetail(job, lang);
            System.out.println(job.mLanguage2JobInfo.get(lang).toString());
            System.out.println(job.mLanguage2JobInfoDetail.get(lang).toString()); 
        }
    }
}
