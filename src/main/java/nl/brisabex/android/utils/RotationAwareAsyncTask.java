package nl.brisabex.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import nl.brisabex.android.MpApplication;

/**
 * Class to package the code response of a background task in.
 * This class enables background tasks to keep running when the screen rotates or any activity changes are happening.
 */
public class RotationAwareAsyncTask extends AsyncTask<Void, Void, Void> {
    /** whether or not the data is already loaded. */
    private boolean dataLoaded;

    /**
     * Written on the background thread. It stays null until doInBackground finishes, and also if
     * the listener was missing or threw.
     */
    private Object data;

    /**
     * Constructor for a background task whose result is made available through {@link #getData()}.
     *
     * @param listenerActivity Activity to call this yielded task for. Can be null.
     */
    public RotationAwareAsyncTask(final RotationAwareAsyncTaskListener listenerActivity) {
        onTaskCompleteListener = null;
        dataLoaded = false;
        data = null;
        attach(listenerActivity);
    }

    @Override
    protected Void doInBackground(final Void[] args) {
        try {
            // With no listener attached, the NullPointerException is caught and logged, and data
            // stays null.
            data = onTaskCompleteListener.onProcessInBackground();
        } catch (final Exception e) {
            if (MpApplication.LOGGING_WARN_LEVEL_ENABLED) {
                Log.w("TWH", RotationAwareAsyncTask.class.getSimpleName() + ": doInBackground(): something went wrong processing in background. Might be lost reference to activity, then should be all fine!", e);
            }
        }

        publishProgress();

        return null;
    }

    @Override
    protected void onPostExecute(final Void aVoid) {
        // Runs on the UI thread. If no listener is attached at this moment, onTaskCompleted is not
        // called and dataLoaded stays false.
        if (onTaskCompleteListener != null) {
            onTaskCompleteListener.onTaskCompleted();
            dataLoaded = true;
        }
    }

    private RotationAwareAsyncTaskListener onTaskCompleteListener = null;

    /**
     * Clears the reference to the callback, e.g. before a screen rotation.
     *
     * You must call {@link #attach(RotationAwareAsyncTaskListener)} after the screen has been reloaded.
     */
    public void detach() {
        onTaskCompleteListener = null;
    }

    /**
     * Sets the callback, e.g. to restore it after a screen rotation.
     *
     * @param listenerActivity The activity to be restored.
     */
    public void attach(final RotationAwareAsyncTaskListener listenerActivity) {
        onTaskCompleteListener = listenerActivity;
    }

    /**
     * Use this to see if the data is already loaded.
     * @return Returns True if data is loaded.
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Return Object which came from this AsyncTask.
     * If the AsyncTask isn't finished yet this method will return null.
     * @return Return Object.
     */
    public Object getData() {
        return data;
    }

}
