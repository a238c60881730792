/*
 * Supplies five orderings of JobInfoSummary: job number, salary, department, closing date and
 * posting date. Each comparator keeps no state, so one static instance of each is shared through
 * its getter. Number and salary compare the precomputed int fields, and the others deal with null
 * fields themselves.
 */
package com.elteren.csb.career;

import java.util.Comparator;

public class JobInfoSummaryComparator {
    static JobNumberComparator jnc = new JobNumberComparator(); 
    static JobSalaryComparator jsc = new JobSalaryComparator(); 
    static JobDepartmentComparator jdc = new JobDepartmentComparator();
    static JobClosingDateComparator jcdc = new JobClosingDateComparator();
    static JobPostingDateComparator jpdc = new JobPostingDateComparator();
    
    public static Comparator<JobInfoSummary> getJobNumberComparator() {
        return jnc;
    }

    public static Comparator<JobInfoSummary> getJobSalaryComparator() {
        return jsc;
    }

    public static Comparator<JobInfoSummary> getJobDepartmentComparator() {
        return jdc;
    }

    public static Comparator<JobInfoSummary> getJobClosingDateComparator() {
        return jcdc;
    }

    public static Comparator<JobInfoSummary> getJobPostingDateComparator() {
        return jpdc;
    }
    
    
    public static class JobNumberComparator implements Comparator<JobInfoSummary> {
        @Override
        public int compare(JobInfoSummary a, JobInfoSummary b) {
            return a.mIJobNumber - b.mIJobNumber;
        }
    }
    
    public static class JobSalaryComparator implements Comparator<JobInfoSummary> {
        @Override
        public int compare(JobInfoSummary a, JobInfoSummary b) {
            // The operands are swapped so the highest salary sorts first. For example, a = 20000
            // and b = 30000 gives 10000, so b comes before a.
            return b.mISalary - a.mISalary;
        }
    }
    
    public static class JobDepartmentComparator implements Comparator<JobInfoSummary> {
        @Override
        public int compare(JobInfoSummary a, JobInfoSummary b) {
            // A missing department sorts after every present one.
            if (a.mDepartment != null && b.mDepartment != null)
                return a.mDepartment.compareTo(b.mDepartment);
            return a.mDepartment == b.mDepartment ? 0 : a.mDepartment == null ? 1 : -1;
        }   
    }
    
    public static class JobClosingDateComparator implements Comparator<JobInfoSummary> {
        @Override
        public int compare(JobInfoSummary a, JobInfoSummary b) {
            if (a.mOClosingDate != null && b.mOClosingDate != null) {
                return a.mOClosingDate.compareTo(b.mOClosingDate);
            } else if (a.mOClosingDate == null && b.mOClosingDate == null) {
                return 0;
            } else if (a.mOClosingDate == null) { 
                // Only a has no closing date, so a is placed after b, and missing dates sort last.
                return 1;
            } else {
                return -1;
            }
        }   
    }
    
    public static class JobPostingDateComparator implements Comparator<JobInfoSummary> {
        @Override
        public int compare(JobInfoSummary a, JobInfoSummary b) {
            if (a.mOPostingDate != null && b.mOPostingDate != null) {
                return a.mOPostingDate.compareTo(b.mOPostingDate);
            } else if (a.mPostingDate != null && b.mPostingDate != null) {
                return a.mPostingDate.compareTo(b.mPostingDate);
            }
            // When neither the Dates nor the strings are both present, the pair counts as equal
            // and keeps its relative order in a stable sort.
            return 0;
        }   
    }
    
}
