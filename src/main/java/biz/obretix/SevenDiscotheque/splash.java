/*
 * Shows a splash screen while fetching banner-ad settings, then hands control to WebKitShell. With
 * a connection, an AsyncTask issues a GET for this app's ad JSON and keeps its ADVERTSHOW and
 * ADVERTID strings. Its onPostExecute then starts WebKitShell with those strings as the AdYesNo
 * and adID extras and finishes. Without a connection it starts WebKitShell at once with AdYesNo
 * set to "NO". The splash therefore lasts as long as the request, not a fixed delay.
 */
package biz.obretix.SevenDiscotheque;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class splash extends Activity {
	private final int SPLASH_DISPLAY_LENGTH= 9000;
	String appuser;
	String sponsorTwo;
	String adID;
	AsyncTask<Void, Void, Void> mRegisterTask;
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		
		
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                
        setContentView(R.layout.splashscreen);
        if (isInternetConnectionAvailable() == true) {
        	appuser = getString(R.string.appname);
            // The request runs off the UI thread and the switch to WebKitShell runs on it, so the
            // hand-off waits until the request finishes or fails.
            mRegisterTask = new AsyncTask<Void, Void, Void>() {
            	@Override
                protected Void doInBackground(Void... params) {
            		try {
  					URL urlSetting = new URL("http://apps.example/app/plugins/bannerAds/json.php?id=" + appuser + "&os=android");
  					HttpURLConnection httpConnSetting = (HttpURLConnection) urlSetting.openConnection();
  					httpConnSetting.setAllowUserInteraction(false);
  					// HttpURLConnection follows redirects only within the same protocol, so an
  					// http-to-https redirect is not followed.
  					httpConnSetting.setInstanceFollowRedirects(true);
  					httpConnSetting.setRequestMethod("GET");
  					httpConnSetting.connect();
  					
  					InputStream isSetting = httpConnSetting.getInputStream();
  					
  					// Any failure lands in the catch: an error status from getInputStream,
  					// malformed JSON, or a missing key. If ADVERTSHOW was read but ADVERTID is
  					// missing, sponsorTwo is set and adID stays null.
  					String parsedString = convertinputStreamToString(isSetting);
  					JSONObject jsonObj = new JSONObject(parsedString);
  					
  					sponsorTwo = jsonObj.getString("ADVERTSHOW");
  					adID = jsonObj.getString("ADVERTID");
  					
  					Log.i("aOK", "aOK"+sponsorTwo);
  					
  				}  catch(Exception e) {
  					Log.i("OPPS", "OPPS" + e);
  					e.printStackTrace();
  				}  return null;
            	}
            	@Override
            	protected void onPostExecute(Void result) {
                    mRegisterTask = null;
                    
                    Intent mainIntent = new Intent(splash.this, WebKitShell.class);
                    
                    
                    // Either extra may be null here; WebKitShell replaces missing values with its
                    // defaults.
                    mainIntent.putExtra("AdYesNo",sponsorTwo);
                    mainIntent.putExtra("adID",adID);
                    Log.i("ad ID here", "app ID"+sponsorTwo);
                    Log.i("ad ID here", "app ID"+adID);
                    splash.this.startActivity(mainIntent);
                    splash.this.finish();
                } 
            };
            // execute AsyncTask
            mRegisterTask.execute(null, null, null); 
        } else {
        	 Intent mainIntent = new Intent(splash.this, WebKitShell.class);
        	 
        	 // With ads disabled, the adID value goes unused, because WebKitShell builds the
        	 // banner only for "YES".
        	 mainIntent.putExtra("AdYesNo","NO");
        	 mainIntent.putExtra("adID","121");
        	 splash.this.startActivity(mainIntent);
        	 splash.this.finish();
        }
	}
	
	/**
	 * Same connectivity test as in WebKitShell: an active network that reports connected.
	 */
	private boolean isInternetConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Works like WebKitShell.convertinputStreamToString: decodes UTF-8, appends "\n" after each
	 * line, returns an empty string for a null stream, and closes the stream.
	 */
	public static String convertinputStreamToString(InputStream inputStream) throws IOException{
		String jsonLine = "";
		
		if (inputStream != null) {
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line = null;
				
				while ((line = reader.readLine()) !=null) {
					sb.append(line).append("\n");
				}
			} finally {
				inputStream.close();
			}
			jsonLine = sb.toString();
		}
		return jsonLine;
	}

}
