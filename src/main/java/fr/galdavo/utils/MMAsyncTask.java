package fr.galdavo.utils;

import android.os.AsyncTask;

/**
 * Base of the screens' background tasks: doInBackground runs on a worker thread, then
 * onPostExecute on the main thread, unless the task was cancelled first.
 */
public abstract class MMAsyncTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Runs on the shared thread pool, so several tasks of a screen load at the same time. A task
	 * can be started only once.
	 */
	public void startTask() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
