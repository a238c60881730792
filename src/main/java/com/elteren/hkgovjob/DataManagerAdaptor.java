/*
 * Keeps one process-wide DataManager that survives restarts by being serialized to a private app
 * file, and forwards the DataManager calls to it. The constructor reads the file and falls back to
 * DataManager.getInstance() when reading fails. Every detail fetch, and every summary fetch that
 * actually runs, then rewrites the file. Summary fetches are skipped while the last one for that
 * language is under an hour old. init(Context) must run before getInstance() returns anything but
 * null.
 */
package com.elteren.hkgovjob;

import android.content.Context;
import android.util.Log;

import com.elteren.common.Lang;
import com.elteren.csb.career.DataManager;
import com.elteren.csb.career.JobInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class DataManagerAdaptor extends DataManager {

    public static long EXPIRY_PERIOD = 1 * 60 * 60 * 1000; // 1 hour
    static String FILENAME = DataManagerAdaptor.class.getName();
    
    static DataManagerAdaptor instance = null;
    
    /**
     * The manager that does the work. The overridden methods read only this field, not inherited
     * state.
     */
    DataManager dm = null;
    
    Context context = null;
    
    public static DataManagerAdaptor getInstance() {
        return instance;
    }

    /**
     * Creates the instance on the first call only, and later calls keep the first Context.
     */
    public static void init(Context context) {
        if (instance == null)
            instance = new DataManagerAdaptor(context);
    }

    public DataManagerAdaptor(Context context) {
        this.context = context;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        
        // Read from disk 
        try {
            fis = context.openFileInput(FILENAME);
            ois = new ObjectInputStream(fis);
            // Any failure to open or deserialize, including a missing file, leaves dm null and
            // lands in the catch below.
            dm = (DataManager) ois.readObject();
            try {
                if (DataManager.version_num == 1) {
                    Log.e("DataManagerAdaptor", "adapter version up to date");
                }
            } catch (Exception ce) {
                // If the version check throws, the loaded manager is discarded and a fresh one
                // replaces it below.
                dm = null;
                Log.e("DataManagerAdaptor", "Updated adapter", ce);
            }
        } catch (Exception e) {
            Log.e("DataManagerAdaptor", "Read DataManagerAdaptor from file error", e);
        } finally {
            if (ois != null)
                try { ois.close(); } catch (IOException ce) {}
            if (fis != null)
                try { fis.close(); } catch (IOException e) {}
        }
        
        if (dm == null) {
            dm = DataManager.getInstance();
        }
    }

    protected void saveData() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE overwrites the whole file with the current manager. Write errors are
            // only logged, so the in-memory data can be newer than the file.
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(dm);
            oos.flush();
            Log.d("DataManagerAdaptor","Saved Data Manager");
        } catch (Exception e) {
            Log.e("DataManagerAdaptor", "Write DataManagerAdaptor from file error", e);
        } finally {
            if (oos != null)
                try { oos.close(); } catch (IOException ce) {}
            if (fos != null)
                try { fos.close(); } catch (IOException e) {}
        }
    }
    
    public void retrieveJobSummaryUnchecked(Lang language) throws Exception {
        dm.retrieveJobSummary(language);
        // Runs only when the fetch returns normally, so a fetch that throws leaves the file
        // unchanged.
        saveData();
    }
    
    @Override
    public Date getJobListLastUpdate(Lang language) {
        return dm.getJobListLastUpdate(language);
    }
    
    @Override
    public void retrieveJobSummary(Lang language) throws Exception {
        // Check expiry
        Date lastUpdate = dm.getJobListLastUpdate(language);
        // EXPIRY_PERIOD is 3,600,000 ms. An update 40 minutes ago gives 2,400,000, which is within
        // the period, so no fetch happens. A null date always fetches.
        if (lastUpdate != null && (System.currentTimeMillis() - lastUpdate.getTime()) <= EXPIRY_PERIOD)
            return;
        
        Log.i("DataManagerAdapter","retrieveJobSummary");
        retrieveJobSummaryUnchecked(language);
    }
    
    @Override
    public void retrieveJobDetail(JobInfo jobInfo, Lang language) throws Exception {
        dm.retrieveJobDetail(jobInfo, language);
        saveData();
    }
    
    @Override
    public JobInfo[] getJobInfoList(boolean isCivilService) {
        return dm.getJobInfoList(isCivilService);
    }
    
    @Override
    public JobInfo getJobInfo(String jobNumber) {
        return dm.getJobInfo(jobNumber);
    }

}
