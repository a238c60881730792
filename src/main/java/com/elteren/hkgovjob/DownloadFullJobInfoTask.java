/*
 * Background task that fills in missing job details. For each job id it fetches the detail in
 * every supported language not yet held, through the DataManagerAdaptor, which saves after each
 * fetch. Unknown ids are skipped, and a failed language is printed and passed over, so one failure
 * does not stop the rest. The listener gets the id array unless the task was cancelled.
 */
package com.elteren.hkgovjob;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.common.Lang;
import com.elteren.common.OnTaskCompleted;
import com.elteren.csb.career.JobInfo;

class DownloadFullJobInfoTask extends AsyncTask<String, Void, Void> {
    private OnTaskCompleted listener;
    private String[] jobIdList = null;
    boolean running = true;
    
    public DownloadFullJobInfoTask(OnTaskCompleted listener){
        this.listener = listener;
    }
    
    @Override
    protected void onCancelled() {
        running = false;
        return;
    }

    @Override
    protected Void doInBackground(String... jobIdListIn) {
        jobIdList = jobIdListIn;
        // DataManagerAdaptor.init must have run first, since getInstance returns null until then.
        DataManagerAdaptor dm = DataManagerAdaptor.getInstance();
        for (String jobId : jobIdList) {
            JobInfo jobInfo = dm.getJobInfo(jobId);
            if (jobInfo == null)
                continue;
            for (Lang lang : Lang.values()) {
                if (!lang.isSupported())
                    continue;
                if (!jobInfo.mLanguage2JobInfoDetail.containsKey(lang)) {
                    try {
                        dm.retrieveJobDetail(jobInfo, lang);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } 
        }
        Log.i("DownloadJobInfoTask","Finished");
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (running) {
            listener.onTaskCompleted(jobIdList);
        }
    }
}
