/*
 * Maps each field of a job detail page to its row label in three languages, so retrieveJobDetail
 * can identify a row by its exact label text. getTag picks the label for a given Lang.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

public enum JobDetailTag
{
    JobNumber("職位編號:", "Job Number:", "职位编号:"), 
    Department("部門:", "Department:", "部门:"),
    Division("組別/單位:", "Division/Section/Unit:", "组别/单位:"), 
    JobTitle("職位名稱:", "Job Title:", "职位名称:"), 
    Salary("薪酬:", "Salary:", "薪酬:"), 
    EntryRequirements("入職條件:", "Entry Requirements:", "入职条件:"), 
    Note("註:", "Note:", "注:"), 
    Duties("職責:", "Duties:", "职责:"), 
    TermsofAppointment("聘用條款:", "Terms of Appointment:", "聘用条款:"),
    GeneralNotes("附註:", "General Notes:", "附注:"), 
    Howtoapply("申請手續:", "How to apply:", "申请手续:"), 
    EnquiryAddress("查詢地址:", "Enquiry Address:", "查询地址:"), 
    EnquiryTelephone("查詢電話:", "Enquiry Telephone:", "查询电话:"), 
    /**
     * The traditional Chinese label has a space before its colon and the simplified one does not;
     * because matching is exact, each label must copy the page text character for character.
     */
    ClosingDate("截止申請日期(日/月/年) :", "Closing Date(dd/mm/yyyy):", "截止申请日期(日/月/年):"), 
    NewspaperAdvertisedandDate("刊登職位報章及日期:", "Newspaper(s) Advertised and Date(s):", "刊登职位报章及日期:"),
    WebSiteofDepartment("部門網址:", "Web Site of Department:", "部门网址:"), 
    ApplicationViaInternet("經互聯網遞交申請:", "Application via Internet:", "经互联网递交申请:"),
    /**
     * These labels have no trailing colon, unlike the other constants.
     */
    AdvertisingDate("發布日期", "Advertising Date", "发布日期");

    
    String EnglishTag;
    String TChineseTag;
    String SChineseTag;
    /**
     * Arguments come in traditional Chinese, English, simplified Chinese order, which differs from
     * the Lang enum order, so each new constant must list its labels in that order.
     */
    private JobDetailTag(String TChinese, String English, String SChinese)
    {
        this.EnglishTag = English;
        this.TChineseTag = TChinese;
        this.SChineseTag = SChinese;
    }
    
    /**
     * Covers every Lang constant, so a non-null lang always yields a label; a null lang throws
     * NullPointerException at the switch.
     */
    public String getTag (Lang lang)
    {
        String tag = null;
        switch (lang)
        {
        case English:
            tag = EnglishTag;
            break;
        case TChinese:
            tag = TChineseTag;
            break;
        case SChinese:
            tag = SChineseTag;
            break;
        }
        
        return tag;
    }
}
