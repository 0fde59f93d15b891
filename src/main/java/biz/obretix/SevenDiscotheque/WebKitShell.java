/*
 * Hosts the app's web interface in a full-screen, portrait WebView and connects it to device
 * features. onCreate loads a bundled index.html when no network is up. Otherwise it reads the last
 * network location, adds a banner ad if the extras from splash ask for one, configures the
 * WebView, loads the remote app page with location and device id, and registers for push messages.
 * The WebViewClient sends tel links to the dialer, YouTube links to another app, and a QR
 * pseudo-URL to the scanner, and loads every other link back into the WebView. A broadcast
 * receiver shows pushed messages as toasts, and onDestroy cancels pending registration and
 * unregisters that receiver.
 */
package biz.obretix.SevenDiscotheque;

import static biz.obretix.SevenDiscotheque.CommonUtilities.DISPLAY_MESSAGE_ACTION;
import static biz.obretix.SevenDiscotheque.CommonUtilities.EXTRA_MESSAGE;
import static biz.obretix.SevenDiscotheque.CommonUtilities.SENDER_ID;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Location and ad-layout callbacks are implemented with empty bodies; location is read once from
 * the last known fix in onCreate rather than by listening.
 */
public class WebKitShell extends Activity implements LocationListener, AdWhirlLayout.AdWhirlInterface {
	
	/**
	 * The single WebView; every page load, remote URL or bundled HTML, goes through it.
	 */
	WebView engine;
	
	AlertDialogManager alert = new AlertDialogManager();

	ConnectionDetector cd;
	
	final Activity activity = this;
	/**
	 * App id from the appname string resource, sent as the id query parameter of every app page
	 * URL.
	 */
	String appuser;
	public static String name;
	public static String email;
	/**
	 * Pending server registration task; it is set back to null when it finishes, so onDestroy only
	 * cancels a task that may still be running.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	TextView lblMessage;
	private AdView adView;
	String sponsorTwo;
	String adID;
	/**
	 * Both coordinates stay 0.0 unless the network provider is enabled and has a cached fix; they
	 * are concatenated into URLs as-is, giving for example lng=0.0&lat=0.0.
	 */
	double longitude;
	double latitude;
	
	
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, otherwise the platform throws when
		// the feature is requested.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		String stringAds= getString(R.string.sponsored);
		
		engine = (WebView) findViewById(R.id.web_engine);
		// A color value of 0 is fully transparent, so the layout behind the WebView shows through
		// until the page draws.
		engine.setBackgroundColor(0);
		// Offline branch: the bundled page is shown and the rest of onCreate is skipped, including
		// the push receiver registration that onDestroy later tries to undo.
		if (isInternetConnectionAvailable() == false) {
			try {
				InputStream fin = getAssets().open("index.html");
				// The buffer is sized from available() and filled by a single read call.
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				fin.close();
				engine.loadData(new String(buffer), "text/html", "UTF-8");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
		
		// Takes a one-time last known fix from the network provider; no updates are requested, so
		// the coordinates are whatever fix the system had cached.
		LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Location location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            }
        }
                    	 Log.i("clicked" + longitude + " here" + latitude, "Clicked the button Phone");

		Log.i("aOK", "aOK" + sponsorTwo);
		
		// Extras come from splash. A missing AdYesNo becomes "NO" and a missing adID becomes a
		// placeholder unit id, so only an explicit "YES" shows the banner.
		Bundle extras = this.getIntent().getExtras();
		String sponsorTwoOne = null;
		String advertID = null;
		if(extras != null){
			sponsorTwoOne = extras.getString("AdYesNo");
			advertID = extras.getString("adID");
		}
		if (sponsorTwoOne == null) {
			sponsorTwoOne = "NO";
		}
		if (advertID == null) {
			advertID = "YOUR_ADMOB_UNIT_ID";
		}
		Log.i("here is the app ID", "here is the app ID "+ advertID);
		if (sponsorTwoOne.equals("YES")) {
			Log.i("ads ar now showing1", "ads are now showing12");
			// The banner is built in code with the unit id from the extras. It is inserted at
			// index 0 of the root LinearLayout, above the WebView.
			adView = new AdView(this, AdSize.SMART_BANNER, advertID);
			LinearLayout rootView = (LinearLayout) findViewById(R.id.linearLayout);
	        // Adding the view is posted to the layout's message queue, so it runs on a later pass
	        // of the UI thread, while the ad request is issued immediately below.
	        rootView.post(new Runnable() {
	            public void run() {
	            	final LinearLayout rootView = (LinearLayout) findViewById(R.id.linearLayout);
	            	rootView.addView(adView, 0);
	            }
	        });
	        AdRequest adRequest = new AdRequest();
	        adView.loadAd(adRequest);
		} 



		// JavaScript, DOM storage, app cache, file access and geolocation are all enabled for the
		// hosted web app.
		final WebSettings webSettings = engine.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Only the last setWebChromeClient call takes effect, and that is the one installed by
		// showLoadingProgressBar, which also grants geolocation.
		engine.setWebChromeClient(new WebChromeClient());
		webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setPluginsEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		appuser = getString(R.string.appname); //holding app id
		
		final TelephonyManager tManager = (TelephonyManager) getSystemService(
		        Context.TELEPHONY_SERVICE);
		// Device id from TelephonyManager, appended as the uuid parameter of the first page load.
		final String uuid = tManager.getDeviceId();
		
		engine.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		        callback.invoke(origin, true, false);
		    }});
		
		engine.setWebViewClient(new WebViewClient() {
			boolean bReceivedError = false;

			// Returns true in every branch, so the WebView never navigates on its own; each URL is
			// either handed to another activity or reloaded explicitly through engine.loadUrl.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				Log.i(url, "URL");
				// Call using TEL protocol.


				if (url.startsWith("tel:")) {
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(callIntent);
				} 
				
				else if (  url.startsWith("http://apps.example/") 
						|| url.startsWith("http://www.apps.example/") 
						|| url.startsWith("http://www.notify.example/") 
						|| url.startsWith("http://notify.example/")
							) {
					Log.i("URL", "URL");
					// Has the same effect as the final else branch: the URL is loaded in place.
					engine.loadUrl(url);
				} // Calling browser. 
				else if (  url.startsWith("http://youtube") 
						|| url.startsWith("http://www.youtube") 
						|| url.startsWith("https://www.youtube") 
						|| url.startsWith("https://youtube") 
							) {
					
					// YouTube links go to whatever activity handles ACTION_VIEW for that URL
					// instead of the WebView.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} 
				else if (url.startsWith("http://qrcoderreader")) {
					Log.i("test", "test");
					// The scanner opens as a separate activity while the WebView reloads the app
					// page without the uuid and ver parameters; no scan result is read back here.
					scanQR();
					engine.loadUrl("http://apps.example/fb/app.php?id=" + appuser+ "&lng=" + longitude  + "&lat=" + latitude); 
				
				} else {
					Log.i("URL", "URL");
					
					// Any other URL, whatever its host or scheme, is loaded in the WebView.
					engine.loadUrl(url);
				}		
				return true;
				
			}

			// Falls back to the bundled offline page
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				try {
					// Reads the asset the same way as the offline path in onCreate, replacing
					// whatever page failed.
					InputStream fin = getAssets().open("index.html");
					byte[] buffer = new byte[fin.available()];
					fin.read(buffer);
					fin.close();
					engine.loadData(new String(buffer), "text/html", "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		});
		
		

		showLoadingProgressBar(engine);
		
		
		// Initial page URL with id, lng, lat, uuid and ver=Android; with no location fix it
		// carries lng=0.0&lat=0.0.
		engine.loadUrl("http://apps.example/fb/app.php?id=" + appuser + "&lng=" + longitude  + "&lat=" + latitude + "&uuid=" + uuid + "&ver=" + "Android"); 


		// A second connectivity check, through ConnectionDetector. When it reports no connection,
		// an alert is shown and push setup, including the receiver registration, is skipped.
		cd = new ConnectionDetector(getApplicationContext());
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			alert.showAlertDialog(WebKitShell.this, "Internet Connection Error", "Please connect to working Internet connection", false);
		} else {
		

		 

        //  Make sure the device has the proper dependencies.      
        GCMRegistrar.checkDevice(this);
 
        // Make sure the manifest was properly set - comment out this line 
        // while developing the app, then uncomment it when it's ready.
        GCMRegistrar.checkManifest(this);
 
        // Registered before the registration id is checked, so any broadcast with
        // DISPLAY_MESSAGE_ACTION reaches mHandleMessageReceiver while this activity lives.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                DISPLAY_MESSAGE_ACTION));

        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);
 
        /// Check if regid already presents
        if (regId.equals("")) {
            // Register with GCM            
            GCMRegistrar.register(this, SENDER_ID);
            
        } else {
            // Device is already registered on GCM Server
        	
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // Skips registration.              
                Toast.makeText(getApplicationContext(), "Already registered with ExampleCloud", Toast.LENGTH_LONG).show();
            } else {
                // Try to register again, but not in the UI thread.
                // It's also necessary to cancel the thread onDestroy(),
                // hence the use of AsyncTask instead of a raw thread.

            	final String appuserTwo = getString(R.string.appname);
                final Context shell = this;
                // Runs only when the device already has a GCM id but the server has not recorded
                // it. The device id, app name and registration id are sent from a background
                // thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
 
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Register on our server
                        // On server creates a new user
                    	final TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    	final String uuid = tManager.getDeviceId();
                        ServerUtilities.register(shell, uuid, appuserTwo, regId);
                        return null;
                    }
 
                    @Override
                    protected void onPostExecute(Void result) {
                        // Clearing the field marks completion, so onDestroy does not cancel a
                        // finished task.
                        mRegisterTask = null;
                    }
 
                };
 
                // execute AsyncTask
                mRegisterTask.execute(null, null, null);
               
            }
        }			
		}

	}
	}

	/**
	 * Back handling depends on the current URL. The app's home page closes the activity, and the
	 * contact map returns to the app page. Otherwise the WebView history is used, and with no
	 * history the activity finishes. Every back press is consumed, and other keys go to the
	 * default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// getUrl can return null before anything has loaded, hence the null checks in the branches
		// below.
		String webUrl = engine.getUrl();
		Log.i("test", "back url" + webUrl);
		if (event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			switch (keyCode) 
			{
				//Check for the Back Button
				case KeyEvent.KEYCODE_BACK:
					if (webUrl != null && (webUrl.startsWith("http://apps.example/app/?id=") || webUrl.startsWith("http://www.apps.example/app/?id="))) {
						finish();
						return true;
					} else if (webUrl != null && (webUrl.startsWith("http://apps.example/app/plugins/contactList/map.php") || webUrl.startsWith("http://www.apps.example/app/plugins/contactList/map.php"))) {
						// This reload URL carries only id and a trailing "&", without location,
						// uuid or ver.
						engine.loadUrl("http://apps.example/fb/app.php?id=" + appuser + "&");
						return true;
					} 
					else if (engine.canGoBack()) 
					{
						engine.goBack();
						return true;
					}
					else 
					{
						finish();
						return true;
					}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Empty callback required by AdWhirlInterface.
	 */
	@Override
	public void adWhirlGeneric() {
		
	}
	
	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // WakeLocker.acquire and release bracket the handling. The try/catch around the toast
	        // lets release be reached even if showing the message throws.
	        String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
	        // Waking up mobile if it is sleeping
	        
	       WakeLocker.acquire(getApplicationContext());
	         
	        /** Take appropriate action on this message
	         * depending upon your app requirement
	         * For now i am just displaying it on the screen
	         * */
	         
	        // Showing received message
	        try {
	        	// Empty messages and texts starting with the listed status prefixes are not shown.
	        	// A null message throws inside the try and is only logged.
	        	if (!newMessage.equals("") && !newMessage.startsWith("From Demo") && !newMessage.startsWith("Trying (attempt") && !newMessage.startsWith("Your device registred"))
	        		Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        // Releasing wake lock
	        WakeLocker.release();
	    }
	};
	 
	@Override
	protected void onDestroy() {
	     
	    if (mRegisterTask != null) {
	        // Passing true allows the running background thread to be interrupted.
	        mRegisterTask.cancel(true);
	    }
	     
	     try {
	     
	    	 // unregisterReceiver throws when the receiver was never registered, as on the offline
	    	 // path or when ConnectionDetector saw no connection. The catch logs it, and
	    	 // GCMRegistrar.onDestroy is then not reached.
	    	 unregisterReceiver(mHandleMessageReceiver);
	         GCMRegistrar.onDestroy(this);
	     
	      } catch (Exception e) {
	     
	      Log.e("UnRegister Receiver Error", "> " + e.getMessage());
	      
	      
	     }
	      
	    super.onDestroy();
	}

	 /**
	  * Replaces the WebView's chrome client with one that drives both the window progress bar and
	  * a non-cancelable spinner dialog, and grants geolocation like the earlier clients.
	  */
	 private void showLoadingProgressBar(WebView engine) 
	    {
	        final Activity shell = this;
	        getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
	                    Window.PROGRESS_VISIBILITY_ON);
	        
	        final ProgressDialog progressDialog = new ProgressDialog( 
	        this);
	        progressDialog.setProgressStyle
				(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable
				(false);
	                 engine.setWebChromeClient(new WebChromeClient() {
	                   public void onProgressChanged(
	                           final WebView view, final 
						int progress)
	                   {
						// The dialog is shown and reset on every progress callback. It is
						// dismissed only when progress is exactly 100, so it stays up through
						// intermediate values.
						progressDialog.show();
						progressDialog.setProgress
							(0);
	                       shell.setProgress
						(progress * 1000);
						progressDialog.incrementProgressBy
							(progress);
		                    if (progress == 100 && progressDialog.isShowing())
			            {
							progressDialog.dismiss();
	                       }
	                   }


	                      @Override
	                      public void onGeolocationPermissionsShowPrompt(
	                              String origin,
	                              GeolocationPermissions.Callback callback) {
	                          callback.invoke(origin, true, false);
	                      }
	                 });
	           }
	
		/**
		 * True only when an active network exists and reports connected; onCreate uses it once at
		 * the start to choose offline or online setup.
		 */
		private boolean isInternetConnectionAvailable() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
			return false;
		}
		//END OF INTERNET Connection check
		
		

		@Override
		public void onLocationChanged(Location location) {
			
		}

		/**
		 * These callbacks do nothing, as onLocationChanged above does not; onCreate never requests
		 * location updates, so it does not trigger them.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		/**
		 * Starts CameraTestActivity without asking for a result, so the caller continues
		 * immediately.
		 */
		public void scanQR() {
            Intent intent = new Intent(this, 
				      CameraTestActivity.class);
            startActivity(intent);
            Log.i("Debug", "This is ScanQR");
		}

		public void advertShow(String sponsorTwo, String adID) {

		}

		// Reads the whole stream as UTF-8 text, one "\n" after each line
		public static String convertinputStreamToString(InputStream inputStream) throws IOException{
			// A null stream yields this empty string.
			String jsonLine = "";
			
			if (inputStream != null) {
				StringBuilder sb = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					String line = null;
					
					while ((line = reader.readLine()) !=null) {
						// Every line, including the last, gets a trailing "\n"; readLine strips
						// "\r\n", so "a\r\nb" becomes "a\nb\n".
						sb.append(line).append("\n");
					}
				} finally {
					// The stream is closed in finally whether or not readLine throws.
					inputStream.close();
				}
				jsonLine = sb.toString();
			}
			return jsonLine;
		}
}
