package com.elteren.hkgovjob;

/**
 * Some common settings for job.
 *
 */
public class JobCommonInfo {

    /**
     * Day limits for the new and hurry tags, compared with whole days rounded down.
     */
    static int days_to_new = 3;
    static int days_to_hurry = 2;

    // No. of Notification entry.
    static int notification_job_list_count = 50;
}//JobCommonInfo.
