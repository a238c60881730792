/*
 * Background task that fetches one job's detail in one language through the DataManagerAdaptor,
 * then reports the job id and language to the listener.
 */
package com.elteren.hkgovjob;

import android.os.AsyncTask;
import android.util.Log;

import com.elteren.common.Lang;
import com.elteren.common.OnTaskCompleted;
import com.elteren.csb.career.JobInfo;

class DownloadJobInfoTask extends AsyncTask<Object, Void, Void> {
        private OnTaskCompleted listener;
        String jobId = null;
        Lang lang =null;
        boolean running = true;
        
        public DownloadJobInfoTask(OnTaskCompleted listener){
            this.listener = listener;
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            // params must hold the job id string followed by the name of a Lang constant. An
            // unknown name makes Lang.valueOf throw IllegalArgumentException.
            jobId = (String)params[0];
            lang = Lang.valueOf((String)params[1]);
            DataManagerAdaptor dm = DataManagerAdaptor.getInstance();
            JobInfo jobInfo = dm.getJobInfo(jobId);
            try {
                // Fetches even if the detail is already held. A failure is printed, and the
                // listener is still called.
                dm.retrieveJobDetail(jobInfo, lang);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("DownloadJobInfoTask","Finished");
            return null;
        }
        
        @Override
        protected void onCancelled() {
            running = false;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (listener != null)
                listener.onTaskCompleted(jobId, lang);
            super.onPostExecute(result);
        }
    }
