/*
 * Holds one row of the job list in one language. The string fields are as shown to the user, and
 * Date and int forms of some of them exist for JobInfoSummaryComparator to sort on.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

import java.io.Serializable;
import java.util.Date;

public class JobInfoSummary implements Serializable {
    
    public Lang mLanguage; 
    public String mJobNumber;
    public String mDepartment;
    public String mJobTitle;
    public String mSalary;
    public String mAcademicRequirement;
    public String mPostingDate;
    public Date mOPostingDate;
    public String mClosingDate;
    public Date mOClosingDate;
    public String mApplicationViaInternet;
    
    /**
     * Numeric forms of mJobNumber and mSalary. The number and salary comparators read only these,
     * never the strings.
     */
    public int mIJobNumber;
    public int mISalary;
    
    /**
     * Copies the language and every string field from jis but leaves the two Date and two int
     * fields as they were. Those must be set separately when they change.
     */
    public void update(JobInfoSummary jis) {
        this.mLanguage = jis.mLanguage;
        this.mJobNumber = jis.mJobNumber;
        this.mDepartment = jis.mDepartment;
        this.mJobTitle = jis.mJobTitle;
        this.mSalary = jis.mSalary;
        this.mAcademicRequirement = jis.mAcademicRequirement;
        this.mPostingDate = jis.mPostingDate;
        this.mClosingDate = jis.mClosingDate;
        this.mApplicationViaInternet = jis.mApplicationViaInternet;
    }
    
    @Override
    public String toString() {
        return this.mLanguage + "," + 
               this.mJobNumber + "," +
               this.mDepartment + "," + 
               this.mJobTitle + "," +
               this.mSalary + "," +
               this.mAcademicRequirement + "," +
               this.mPostingDate + "," + 
               this.mClosingDate + "," + 
               this.mApplicationViaInternet; 
    }
}
