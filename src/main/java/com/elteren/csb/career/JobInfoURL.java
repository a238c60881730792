/*
 * Maps each language to the address of the text job list and of the text job detail page. There is
 * a primary set and a backup set (the maps ending in 2), and the two differ only in host. The
 * languageType query value is 1 for TChinese, 2 for English and 3 for SChinese, and the SChinese
 * entries go through a gateway path on a separate host. Detail addresses end with the TAG_JOB_ID
 * text in place of the job id.
 */
package com.elteren.csb.career;

import com.elteren.common.Lang;

import java.util.HashMap;

public class JobInfoURL {

    /**
     * Concatenated into the detail addresses once, when the class initializes. Later assignments
     * to this field do not change the stored addresses.
     */
    public static String TAG_JOB_ID = "<jobid>";
    
    static HashMap<Lang, String> mLang2SummeryURL = new HashMap<Lang, String>();
    static HashMap<Lang, String> mLang2DetailURL = new HashMap<Lang, String>();
    static HashMap<Lang, String> mLang2SummeryURL2 = new HashMap<Lang, String>();
    static HashMap<Lang, String> mLang2DetailURL2 = new HashMap<Lang, String>();
        
    static {
        // Summary URL (TXT)
        mLang2SummeryURL.put(Lang.TChinese, "https://csboa.csb.gov.hk/csboa/jve/JVE_001_text.action?languageType=1");
        mLang2SummeryURL.put(Lang.English, "https://csboa.csb.gov.hk/csboa/jve/JVE_001_text.action?languageType=2");
        mLang2SummeryURL.put(Lang.SChinese, "https://sc.csb.gov.hk/gate/gb/csboa.csb.gov.hk/csboa/jve/JVE_001_text.action?languageType=3");
        // Backup
        mLang2SummeryURL2.put(Lang.TChinese, "https://csboa2.csb.gov.hk/csboa/jve/JVE_001_text.action?languageType=1");
        mLang2SummeryURL2.put(Lang.English, "https://csboa2.csb.gov.hk/csboa/jve/JVE_001_text.action?languageType=2");
        mLang2SummeryURL2.put(Lang.SChinese, "https://sc.csb.gov.hk/gate/gb/csboa2.csb.gov.hk/csboa/jve/JVE_001_text.action?languageType=3");
        
        
        // Detail (TXT)
        mLang2DetailURL.put(Lang.TChinese, "https://csboa.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=1&jobid="+TAG_JOB_ID);
        mLang2DetailURL.put(Lang.English, "https://csboa.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=2&jobid="+TAG_JOB_ID);
        mLang2DetailURL.put(Lang.SChinese, "https://sc.csb.gov.hk/gate/gb/csboa.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=3&jobid="+TAG_JOB_ID);
        // Backup
        mLang2DetailURL2.put(Lang.TChinese, "https://csboa2.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=1&jobid="+TAG_JOB_ID);
        mLang2DetailURL2.put(Lang.English, "https://csboa2.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=2&jobid="+TAG_JOB_ID);
        mLang2DetailURL2.put(Lang.SChinese, "https://sc.csb.gov.hk/gate/gb/csboa2.csb.gov.hk/csboa/jve/JVE_003_text.action?languageType=3&jobid="+TAG_JOB_ID);

        
    }
}
