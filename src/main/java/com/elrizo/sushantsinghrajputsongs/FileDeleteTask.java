/*
 * AsyncTask that deletes only the first path passed to execute in the background and hands
 * File.delete's result to the callback on the main thread; a missing file also gives false.
 */
package com.elrizo.sushantsinghrajputsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// execute needs at least one path; any further paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		this.callback.onComplete(success);
	}
}
