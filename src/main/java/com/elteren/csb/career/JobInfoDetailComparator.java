/*
 * Supplies four orderings of JobInfoDetail: by numeric job number, by department, by closing date
 * and by advertising date. Each comparator keeps no state, so one static instance of each is
 * created once and shared through its getter for callers to pass to a sort. Null department and
 * date fields get a fixed place in the order, and comparing them does not throw.
 */
package com.elteren.csb.career;

import java.util.Comparator;

public class JobInfoDetailComparator {
    static JobNumberComparator jnc = new JobNumberComparator(); 
    static JobDepartmentComparator jdc = new JobDepartmentComparator();
    static JobClosingDateComparator jcdc = new JobClosingDateComparator();
    static JobPostingDateComparator jpdc = new JobPostingDateComparator();
    
    public static Comparator<JobInfoDetail> getJobNumberComparator() {
        return jnc;
    }

    public static Comparator<JobInfoDetail> getJobDepartmentComparator() {
        return jdc;
    }

    public static Comparator<JobInfoDetail> getJobClosingDateComparator() {
        return jcdc;
    }

    public static Comparator<JobInfoDetail> getJobPostingDateComparator() {
        return jpdc;
    }
    
    
    public static class JobNumberComparator implements Comparator<JobInfoDetail> {
        @Override
        public int compare(JobInfoDetail a, JobInfoDetail b) {
            int ia = 0;
            int ib = 0;
            // A null or non-numeric job number parses as 0. So "123" against "abc" gives 123 - 0 =
            // 123, and the unparsable one sorts first.
            try { ia = Integer.parseInt(a.mJobNumber); } catch (Exception e) {}
            try { ib = Integer.parseInt(b.mJobNumber); } catch (Exception e) {}
            return ia - ib;
        }
    }
    
    public static class JobDepartmentComparator implements Comparator<JobInfoDetail> {
        @Override
        public int compare(JobInfoDetail a, JobInfoDetail b) {
            // A missing department sorts after every present one.
            if (a.mDepartment != null && b.mDepartment != null)
                return a.mDepartment.compareTo(b.mDepartment);
            // If both are null this gives 0. Otherwise exactly one is null, and a null in a
            // returns 1, which moves a after b.
            return a.mDepartment == b.mDepartment ? 0 : a.mDepartment == null ? 1 : -1;
        }   
    }
    
    public static class JobClosingDateComparator implements Comparator<JobInfoDetail> {
        @Override
        public int compare(JobInfoDetail a, JobInfoDetail b) {
            if (a.mOClosingDate != null && b.mOClosingDate != null) {
                return a.mOClosingDate.compareTo(b.mOClosingDate);
            } else if (a.mOClosingDate == null && b.mOClosingDate == null) {
                return 0;
            } else if (a.mOClosingDate == null) { 
                return 1;
            } else {
                return -1;
            }
        }   
    }
    
    public static class JobPostingDateComparator implements Comparator<JobInfoDetail> {
        @Override
        public int compare(JobInfoDetail a, JobInfoDetail b) {
            // A missing advertising date sorts before every present one, so it ends up last once
            // the list is reversed to show the newest first.
            if (a.mOAdvertisingDate != null && b.mOAdvertisingDate != null) {
                return a.mOAdvertisingDate.compareTo(b.mOAdvertisingDate);
            } else if (a.mOAdvertisingDate != null || b.mOAdvertisingDate != null) {
                // With a missing and b present this gives -1, so a sorts first before the
                // reversal.
                return a.mOAdvertisingDate == null ? -1 : 1;
            }
            return 0;
        }   
    }
    
}
