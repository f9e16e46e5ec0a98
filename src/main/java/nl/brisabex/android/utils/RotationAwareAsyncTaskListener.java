package nl.brisabex.android.utils;

/**
 * Callback interface for {@link RotationAwareAsyncTask}.
 * This callback is used to provide an interface for a class to implement and execute actions on.
 * Use to callback the onTaskCompleted method after your background task has finished.
 */
public interface RotationAwareAsyncTaskListener {
    /**
     * Does what needs to be done in the actual yielded background task.
     *
     * @return Object to give back when this method has been completed.
     */
    Object onProcessInBackground();

    /**
     * Callback. This will be called when the background task and all the handling of the data has been completed.
     * When this method is called, data loading has been completed, reflect this state in your UI state.
     */
    void onTaskCompleted();
}
