/*
 * Performs a GET on a background thread and parses the UTF-8 body, decompressed when it lacks the
 * plain-text markers, into a Map with JsonUtils. It returns that Map to the listener together with
 * the caller's request code, so one listener can tell several requests apart. A non-cancelable
 * Loading dialog appears only for request codes below 1000 or exactly 2000. Any exception,
 * including parse or decompression failures, produces a map with a single error entry. The
 * listener must be registered through onGetResultsData before execute.
 */
package com.teltalor.striam.asyncs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.teltalor.striam.apps.Constants;
import com.teltalor.striam.utils.Utils;

import converter.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GetAsyncTask extends AsyncTask<String, Void, Map> {
		
		private Context context;
		ProgressDialog progressDialog;
		/**
		 * When non-empty, this is sent as the client-match-APP request header.
		 */
		String addr;
		int request_code;

		public GetAsyncTask(Context context, int request_code, String addr) {
			super();
			this.context = context;
			this.request_code = request_code;
			this.addr =addr;
			}
		
		OnGetResultsListener listener;
		public interface OnGetResultsListener {
			public void onGetResultsData(Map response, int requestCode);
		} 
		

		public void onGetResultsData(OnGetResultsListener listener) {
			 this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			// For example, codes 500 and 2000 show the dialog, while 1500 runs silently.
			if (request_code < 1000 || request_code == 2000) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		protected Map doInBackground(String... params) {
			Map mp;
			 StringBuffer	buffer 		= new StringBuffer();
				URL url;
				HttpURLConnection httpUrlConn = null;
				try {
					url = new URL(params[0]);
				    Log.e("URL", "URL======"+params[0]);
					httpUrlConn = (HttpURLConnection) url.openConnection();
					// Both headers are added only together, and only when addr is non-null and
					// non-empty. Otherwise the connection's default User-Agent is used.
					if (addr != null&&!addr.isEmpty()) {
						httpUrlConn.setRequestProperty("User-Agent", Constants.USER_AGENT);
						httpUrlConn.setRequestProperty("client-match-APP", addr);
					}
					httpUrlConn.setRequestMethod("GET");
					httpUrlConn.setDoInput(true);
					httpUrlConn.setDoOutput(false);
					httpUrlConn.connect();
					// The status code is only logged. An error status makes getInputStream throw
					// an IOException, which falls into the error map below.
					int responseCode = httpUrlConn.getResponseCode();
					Log.e("ResponseCode", "ResponseCode ==="+responseCode );
					InputStream 				inputStream 		= httpUrlConn.getInputStream();
					InputStreamReader 	    inputStreamReader 	= new InputStreamReader(inputStream, "utf-8");
					BufferedReader 		    bufferedReader 		= new BufferedReader(inputStreamReader);
					String 				    str 				= null;
					while ((str = bufferedReader.readLine()) != null) {
						buffer.append(str);
					}
					bufferedReader.close();
					inputStreamReader.close();
					inputStream.close();
					httpUrlConn.disconnect();
					String res=buffer.toString();
					Log.e("result",res);
					String dec_str=res;
					// Responses without these plain-text markers are compressed
					if (!res.contains("host")&&!res.contains("version")&&!res.contains("http:")&&!res.contains("message")){
					 dec_str = Utils.decompressString(res);
					}
					// A null from decompression makes the raw response text be parsed instead.
					if (res!=null&&dec_str==null)
					mp = JsonUtils.stringObject(res, Map.class);
					else
					mp = JsonUtils.stringObject(dec_str, Map.class);
				} catch (MalformedURLException e) {
					mp = new HashMap();
			        mp.put("error", "error");
				} catch (ProtocolException e) {
					mp = new HashMap();
			        mp.put("error", "error");
					
				} catch (IOException e) {
					mp = new HashMap();
			        mp.put("error", "error");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("decrypt error", "decrypt error");
					mp = new HashMap();
			        mp.put("error", "error");
				} finally {
					if (httpUrlConn != null)
						httpUrlConn.disconnect();
				}						
				
			return mp;
			
			}

		@Override
		protected void onPostExecute(Map response) {
			// This mirrors the onPreExecute condition, so dismiss is called only on a dialog that
			// was created.
			if (request_code < 1000 || request_code == 2000) {
				progressDialog.dismiss();
			}
			// The listener always receives the response and request code, even when the map is
			// null or empty. In that case a short toast is shown first.
			if( response!=null&& response.size() > 0) {
	            listener.onGetResultsData(response, request_code);
	        } else {
	            Toast.makeText(context , "Data format error!", Toast.LENGTH_SHORT).show();
	            listener.onGetResultsData(response, request_code);
	        }
	    }

}
