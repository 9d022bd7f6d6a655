/*
 * Downloads one URL on a background thread into the public DCIM directory, naming the file after
 * the URL's last path segment. It then passes the resulting File to the registered listener on the
 * UI thread, or null if the download failed. The request code selects the mode: below 1000 it
 * shows a non-cancelable horizontal progress dialog fed by publishProgress, and 1000 or more runs
 * with no UI. The listener must be set through onDownResultsData before execute, because
 * onPostExecute calls it without a null check.
 */
package com.teltalor.striam.asyncs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.teltalor.striam.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Map> {
	
	private Context context;
	private int request_code;
	/**
	 * The download's result travels in this field rather than in the Map result. doInBackground
	 * sets it and clears it on failure, and onPostExecute reads it.
	 */
	private File file;
	private ProgressDialog progressDialog;

	public DownloadAsyncTask(Context context, int request_code) {
		super();
		this.context = context;
		this.request_code = request_code;
	}
	
	OnDownResultsListener listener;
	public interface OnDownResultsListener {
		public void onDownResultsData(File response);
	} 

	/**
	 * Despite its name, this only stores the callback that onPostExecute will invoke.
	 */
	public void onDownResultsData(OnDownResultsListener listener) {
		 this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		// Request codes of 1000 and above download silently
		if (request_code < 1000){
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.progress_msg));
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();		
		}																
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected Map doInBackground(String... params) {
		String url_path = params[0];
		String[] paths = url_path.split("/");
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

		HttpURLConnection con = null;
		InputStream input = null;
		OutputStream out = null;
		try {
			URL url = new URL(url_path);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.connect();
			// The server-reported length is the denominator of the percentage below.
			final long lenghtOfFile 		= con.getContentLength();
			input 							= con.getInputStream();
			final BufferedInputStream bfi 	= new BufferedInputStream(input);
			final File rootDir				= new File(path);
			file 							= new File(rootDir, paths[paths.length - 1]);
			// Passing false truncates any existing file with the same name instead of appending to
			// it.
			out 							= new FileOutputStream(file, false);
			final BufferedOutputStream bfo 	= new BufferedOutputStream(out);
			final byte data[] 				= new byte[1024*1024*4]; // 4MB buffer
			long total = 0;
			int count = 0;
			while ((count = bfi.read(data)) != -1  ) { 
				total += count;			
				// The multiplication happens in long before the division, so small chunks still
				// register. For example, after 1048576 of 4194304 bytes this publishes
				// 100*1048576/4194304 = 25.
				publishProgress((int) ((100 * total) / lenghtOfFile));
				bfo.write(data, 0, count);
			}

			bfo.flush();
			bfo.close();
			input.close();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
			// Deleting the partial file and nulling the field means the listener gets null, never
			// a truncated file.
			if (file != null) file.delete();
			file = null;
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
			if (file != null) file.delete();
			file = null;
		} finally {
			try {
				if (out != null)
					out.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}
			if (con != null)
				con.disconnect();
		}
		
		// This always returns null. Callers get the outcome only through the listener and the file
		// field.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Silent downloads (request code 1000 or more) never create a dialog, so their progress
		// updates are ignored.
		if (progressDialog == null) {
			return;
		}
		progressDialog.setProgress(progress[0]);
		progressDialog.setMessage(context.getString(R.string.progress_download)+"("+ progress[0] + "%)");
	}

	@Override
	protected void onPostExecute(Map response) {
		// This uses the same threshold as onPreExecute, so dismiss runs only when a dialog was
		// shown.
		if (request_code < 1000){
			progressDialog.dismiss();
		}
		listener.onDownResultsData(file);
    }
}
