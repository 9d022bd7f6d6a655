/*
 * Fetches a URL with GET, reads the whole body as UTF-8 text, decompresses it when it lacks the
 * plain-text markers, and parses it as a JSON array. The array is converted with JsonHelper.toList
 * and handed over as a map under the key data. URL and I/O failures yield a map with an error
 * entry. A body that is not a JSON array is parsed again as a Map. A non-cancelable Loading dialog
 * is always shown, and the listener set through onGetResultsData always receives the result.
 */
package com.teltalor.striam.asyncs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.teltalor.striam.utils.JsonHelper;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetArrayAsyncTask extends AsyncTask<String, Void, Map> {
		
		private Context context;
		ProgressDialog progressDialog;
		
public GetArrayAsyncTask(Context context) {
			super();
			this.context = context;
			}
		
		OnGetResultsListener listener;
		public interface OnGetResultsListener {
			public void onGetResultsData(Map response);
		} 
		

		public void onGetResultsData(OnGetResultsListener listener) {
			 this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		protected Map doInBackground(String... params) {
			Map mp;
			 // readLine drops line terminators, so the buffer holds all lines joined with no
			 // separators.
			 StringBuffer	buffer 		= new StringBuffer();
			  String res=null;
				URL url;
				HttpURLConnection httpUrlConn = null;
				try {
					url = new URL(params[0]);
					httpUrlConn = (HttpURLConnection) url.openConnection();
					httpUrlConn.setRequestMethod("GET");
					httpUrlConn.connect();
					
					InputStream 				inputStream 		= httpUrlConn.getInputStream();
					InputStreamReader 	inputStreamReader 	= new InputStreamReader(inputStream, "utf-8");
					BufferedReader 		bufferedReader 		= new BufferedReader(inputStreamReader);
					String 				str 				= null;
					while ((str = bufferedReader.readLine()) != null) {
						buffer.append(str);
					}
					bufferedReader.close();
					inputStreamReader.close();
					inputStream.close();
					httpUrlConn.disconnect();
					res=buffer.toString();
					Log.e("result",res);
					String dec_str=res;
					// Responses without these plain-text markers are compressed
					if (!res.contains("host")&&!res.contains("version")&&!res.contains("http:")&&!res.contains("message")){
					 dec_str = Utils.decompressString(res);
					}
					
					JSONArray item;
					// When decompression yields null, the raw text is parsed instead. res is never
					// null here because it comes from toString.
					if (res!=null&&dec_str==null)
					{
						item=new JSONArray(res);
					}
					else
					item= new JSONArray(dec_str);
					List maps = JsonHelper.toList(item);
					mp = new HashMap();
					// For example, a body of [{"a":1}] reaches the listener as a map whose data
					// entry holds a one-element list.
					mp.put("data", maps);
										
				} catch (MalformedURLException e) {
					mp = new HashMap();
			        mp.put("error", "error");
				} catch (ProtocolException e) {
					mp = new HashMap();
			        mp.put("error", "error");
					
				} catch (IOException e) {
					mp = new HashMap();
			        mp.put("error", "error");
				} catch (JSONException e1) {
					// A JSONException means the text was not an array. The raw res, not the
					// decompressed text, is then reparsed as a Map, so an object response still
					// reaches the listener.
					mp = JsonUtils.stringObject(res, Map.class);
				} finally {
					if (httpUrlConn != null)
						httpUrlConn.disconnect();
				}						
				
			return mp;
			
			}

		@Override
		protected void onPostExecute(Map response) {
			progressDialog.dismiss();
			// Both branches notify the listener. An empty or null result only adds a toast first.
			if( response!=null&& response.size() > 0) {
	            listener.onGetResultsData(response);
	        } else {
	            Toast.makeText(context , "Data format error!", Toast.LENGTH_LONG).show();
	            listener.onGetResultsData(response);
	        }
	    }
	}
