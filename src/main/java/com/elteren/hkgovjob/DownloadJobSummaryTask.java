/*
 * Downloads job summaries on a background thread, one call per language passed to execute, then
 * calls the listener on the UI thread. When isShowProgress is set, a dialog is shown for the whole
 * run. isRefresh chooses retrieveJobSummaryUnchecked over retrieveJobSummary.
 */
package com.elteren.hkgovjob;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.elteren.common.Lang;
import com.elteren.common.OnTaskCompleted;

class DownloadJobSummaryTask extends AsyncTask<Lang, Void, Void> {
	
	private Activity activity;
    private OnTaskCompleted listener;
    private boolean isShowProgress;
    private boolean isRefresh;

    boolean running = true;
    /**
     * Created only when isShowProgress is true, so onPostExecute checks the same flag before
     * dismissing it.
     */
    ProgressDialog progressDialog;

    public DownloadJobSummaryTask(
            Activity activity,
            OnTaskCompleted listener,
            boolean isShowProgress,
            boolean isRefresh) {
        this.activity = activity;
        this.listener = listener;
        this.isShowProgress = isShowProgress;
        this.isRefresh = isRefresh;
    }

    @Override
    protected Void doInBackground(Lang... params) {
        for (Lang lang : params) {
            // Each language has its own try, so a failure is printed and the loop moves on to the
            // next language.
            try {
            	if (isRefresh) {
            		Log.i("DownloadTask", "RefreshUnchecked");
                    DataManagerAdaptor.getInstance().retrieveJobSummaryUnchecked(lang);
            	}//if
            	else {
            		Log.i("DownloadTask", "Refresh");
                    DataManagerAdaptor.getInstance().retrieveJobSummary(lang);
            	}//else
            }//try
            catch (Exception e) {
                e.printStackTrace();
            }//catch.
        }
        Log.i("DownloadTask", "Finished");
        return null;
    }

    @Override
    protected void onCancelled() {
        running = false;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. It shows an indeterminate dialog with no
        // title and the refreshing text as its message.
        if (isShowProgress)
            progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.refreshing), true);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (isShowProgress)
            progressDialog.dismiss();
        // Called even if every retrieval threw, because doInBackground swallows the exceptions.
        listener.onTaskCompleted();
    }
}//class.
