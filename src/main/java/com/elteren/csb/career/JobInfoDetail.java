/*
 * Holds the full text of one job advertisement in one language as public string fields, with Date
 * fields beside the closing and advertising date strings. The detail comparators sort on those
 * Date fields and treat null as missing. It is Serializable, so it can be written to an object
 * stream.
 */
package com.elteren.csb.career;

import java.io.Serializable;
import java.util.Date;

public class JobInfoDetail implements Serializable {

    public String mJobNumber;
    public String mDepartment;
    public String mDivision;
    public String mJobTitle;
    public String mSalary;
    public String mEntryRequirements;
    public String mNote;
    public String mDuties;
    public String mTermsofAppointment;
    public String mGeneralNotes;
    public String mHowtoapply;
    public String mEnquiryAddress;
    public String mEnquiryTelephone;
    public String mClosingDate;
    /**
     * Date form of mClosingDate. JobClosingDateComparator reads only this field, so a null here
     * sorts the job last.
     */
    public Date mOClosingDate;
    public String mNewspaperAdvertisedandDate;
    public String mWebSiteofDepartment;
    public String mApplicationViaInternet;
    public String mAdvertisingDate;
    public Date mOAdvertisingDate;
    public String mURL; 
    
    @Override
    public String toString() {
        // Joins the fields with commas and prints any null field as "null". mURL is left out.
        return "JobInfoDetail: " +
            this.mJobNumber + "," +
            this.mDepartment + "," + 
            this.mDivision + "," + 
            this.mJobTitle + "," +
            this.mSalary + "," + 
            this.mEntryRequirements + "," + 
            this.mNote + "," + 
            this.mDuties + "," + 
            this.mTermsofAppointment + "," + 
            this.mGeneralNotes + "," + 
            this.mHowtoapply + "," + 
            this.mEnquiryAddress + "," + 
            this.mEnquiryTelephone + "," + 
            this.mClosingDate + "," + 
            this.mOClosingDate + "," + 
            this.mNewspaperAdvertisedandDate + "," + 
            this.mWebSiteofDepartment + "," + 
            this.mApplicationViaInternet + "," + 
            this.mAdvertisingDate + "," + 
            this.mOAdvertisingDate;
    }

}
