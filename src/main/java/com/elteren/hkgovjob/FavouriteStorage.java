/*
 * Keeps the set of favourite job ids and a cache of JobInfo copies for them, each saved in its own
 * app-private file. init creates the single instance once. Its constructor loads the id list (one
 * id per line) and the serialized map, drops cached entries whose id is no longer a favourite, and
 * starts a DownloadFullJobInfoTask for each favourite with no entry. Those tasks report back
 * through onTaskCompleted, which copies the fetched JobInfo from DataManagerAdaptor into the cache
 * and rewrites the data file. Changes to the id set are written to the list file at once.
 */
package com.elteren.hkgovjob;

import android.content.Context;
import android.util.Log;

import com.elteren.common.OnTaskCompleted;
import com.elteren.csb.career.JobInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;

/**
 * FavouriteStorage is a singleton class servers mainly two things.
 * 1. It maintains a list of favourite job
 * 2. At the same time, it also store a set of JobInfo as a cache.
 *
 */
public class FavouriteStorage implements OnTaskCompleted {
    /**
     * Set only by init, which leaves an existing instance in place.
     */
    static FavouriteStorage instance = null;

    /**
     * Both names come from the class name, so renaming or moving the class makes previously saved
     * files unreachable.
     */
    static String FILENAME = FavouriteStorage.class.getName();
    static String FILENAME_DATA = FavouriteStorage.class.getName() + "_DATA";

    /**
     * Job id to cloned JobInfo. On load it is replaced wholesale by the deserialized map.
     */
    HashMap<String, JobInfo> mDataStore = new HashMap<String, JobInfo>();

    /**
     * A set, so duplicates collapse and the order in the file follows hash iteration.
     */
    HashSet<String> mFavouriteList = new HashSet<String>();
    Context context = null;

    /**
     * Get a singleton object of FavouriteStorage.
     *
     * @return the instance created by init, or null before init
     */
    public static FavouriteStorage getInstance() {
        return instance;
    }//getInstance

    public static void init(Context context) {
        if (instance == null)
            instance = new FavouriteStorage(context);
    }//init.

    public FavouriteStorage(Context context) {
        FileInputStream fis = null;
        BufferedReader br = null;
        FileInputStream fin = null;
        ObjectInputStream ois = null;

        this.context = context;
        // Read saved file.
        try {
            // Everything shares one try. If the list file is missing, the data file is not read
            // and no downloads start. If only the data file is missing, the ids stay loaded but
            // the map stays empty and no downloads start either.
            fis = context.openFileInput(FILENAME);
            br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null)
                mFavouriteList.add(line);
            br.close();
            fis.close();

            // Read content map.
            fin = context.openFileInput(FILENAME_DATA);
            ois = new ObjectInputStream(fin);
            // Reads back the map written by flushDataToFile.
            mDataStore = (HashMap<String, JobInfo>) ois.readObject();
            ois.close();
            fin.close();

            // Remove Job which is not in mFavouriteList.
            HashSet<String> tmpKeySet = new HashSet<String>();
            tmpKeySet.addAll(mDataStore.keySet());
            for (String jobId : tmpKeySet)
                if (!mFavouriteList.contains(jobId))
                    mDataStore.remove(jobId);

            // Downloads run asynchronously. Their results arrive later through onTaskCompleted.
            for (String jobId : mFavouriteList) {
                if (!mDataStore.containsKey(jobId)) {
                    DownloadFullJobInfoTask task = new DownloadFullJobInfoTask(this);
                    task.execute(jobId);
                }//if
            }//for
        } catch (Exception e) {
            Log.e("FavouriteStorage", "Init FavouriteStorage read list error", e);
        } finally {
            // Repeats the closes so streams left open by an early exception are still released.
            // Closing one already closed does nothing.
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                }
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                }
            if (fin != null)
                try {
                    fin.close();
                } catch (IOException e) {
                }
            if (ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                }
        }
    }//FavouriteStorage.

    // --------------------------------------------------------------------------------------------------
    public HashSet<String> getList() {
        return mFavouriteList;
    }

    // --------------------------------------------------------------------------------------------------
    public JobInfo[] getJobInfoList() {
        // Ids without a cached JobInfo are left out. Duplicates follow JobInfo's equals, and the
        // order is unspecified, so callers sort the result.
        HashSet<JobInfo> jobInfoList = new HashSet<JobInfo>();
        for (String jobId : mFavouriteList)
            if (mDataStore.containsKey(jobId))
                jobInfoList.add(mDataStore.get(jobId));
        return jobInfoList.toArray(new JobInfo[jobInfoList.size()]);
    }

    // --------------------------------------------------------------------------------------------------
    public boolean isFavourite(String id) {
        return mFavouriteList.contains(id);
    }

    // --------------------------------------------------------------------------------------------------
    public void add(String id, JobInfo jobInfo) {
        mFavouriteList.add(id);
        // The id is saved before any data exists. A clone is cached only if none is present, and
        // the download below replaces it when it completes.
        flushListToFile();
        if (!mDataStore.containsKey(id))
            mDataStore.put(id, jobInfo.clone());

        // Retrieve full job info
        DownloadFullJobInfoTask task = new DownloadFullJobInfoTask(this);
        // Started even when a copy was already cached, so the cached entry gets refreshed.
        task.execute(id);
    }//add

    // --------------------------------------------------------------------------------------------------
    public void flushListToFile() {
        try {
            // MODE_PRIVATE overwrites the file, so the whole current set is rewritten each time.
            // Errors are logged and swallowed.
            FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));
            for (String jobId : mFavouriteList)
                pw.println(jobId);
            pw.flush();
            pw.close();
        } catch (Exception e) {
            Log.e("FavouriteStorage", "Init FavouriteStorage", e);
        }//catch
    }//flushListToFile.

    // --------------------------------------------------------------------------------------------------
    public void flushDataToFile() {
        try {
            // The whole map is rewritten on every completed download.
            FileOutputStream fos = context.openFileOutput(FILENAME_DATA, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mDataStore);
            oos.flush();
            oos.close();
            fos.close();
            Log.d("DataManagerAdaptor", "Saved Data Manager");
        } catch (Exception e) {
            Log.e("DataManagerAdaptor", "Write DataManagerAdaptor from file error", e);
        }
    }//flushDataToFile.

    // --------------------------------------------------------------------------------------------------
    public void remove(String id) {
        // Only the id list changes. The cached JobInfo stays in mDataStore and in the data file
        // until the next construction prunes it.
        mFavouriteList.remove(id);
        flushListToFile();
    }

    // --------------------------------------------------------------------------------------------------
    public void clear() {
        mFavouriteList.clear();
        flushListToFile();
    }

    // --------------------------------------------------------------------------------------------------
    @Override
    public void onTaskCompleted(Object ... objects) {
        // Each argument is expected to be a job id String. Ids that DataManagerAdaptor has no info
        // for are skipped, and the data file is written even when nothing changed.
        for (Object jobId : objects) {
            JobInfo jobInfo = DataManagerAdaptor.getInstance().getJobInfo((String) jobId);
            if (jobInfo != null)
                mDataStore.put((String) jobId, jobInfo.clone());
        }//for
        flushDataToFile();
    }//onTaskCompleted.

    public JobInfo getJobInfo(String jobId) {
        // Can still return info for an id removed in this session, since remove keeps the cache
        // entry.
        return mDataStore.get(jobId);
    }//getJobInfo.

}//class.
