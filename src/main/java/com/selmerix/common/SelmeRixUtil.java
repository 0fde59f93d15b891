package com.selmerix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.selmerix.sdk.SelmeRixActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * 
 * Class Name 		: 	SelmeRixUtil
 * Description 		: 	For Getting Details Of The Device
 *
 */
public class SelmeRixUtil 
{
	/**
	 * 
	 * Method Name		:convertStreamToString
	 * Description		:Returns the Stream Object as The Required Format String
	 * @return			:The stream content, one line per read line, or null on a read error
	 *
	 */
	public static String convertStreamToString(InputStream iStream)
	{
		// Uses the platform default charset; each line gets a trailing "\n", so non-empty input
		// always ends with a newline.
		BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
		StringBuilder sb = new StringBuilder();
		try 
		{
			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e) 
		{
			// A read error is printed and null is returned, not the text read before it.
			e.printStackTrace();
			return null;
		} 
		finally
		{
			try 
			{
				// Closes the caller's stream in every case.
				iStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * Method Name		:getUuidVal
	 * Description		: Builds A Device Id From The IMEI Id, SIM Serial Number And Android Id
	 * @return			: Uuid String, or null on error
	 *
	 */
	public static String getUuidVal()
	{
		String uuid = null;
		try
		{
			 // Needs ObjectMaintain.context to be set first; otherwise the exception is logged and
			 // null is returned.
			 final TelephonyManager tm = (TelephonyManager) ObjectMaintain.context.getSystemService(Context.TELEPHONY_SERVICE);

			 final String tmDevice,tmSerial,androidId;
			 // Concatenating with "" turns a null id into the text "null", so a missing value
			 // still hashes.
			 tmDevice = "" + tm.getDeviceId();
			 tmSerial = "" + tm.getSimSerialNumber();
			 androidId = "" + android.provider.Settings.Secure.getString(ObjectMaintain.context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

			 // The high 64 bits come from the android id hash. The low 64 bits hold the device id
			 // hash above the serial hash, taken unsigned so that it fills only the low 32 bits.
			 UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			 uuid = deviceUuid.toString();
		}
		catch(Exception e)
		{
			Logger.logMessage(null, Log.ERROR, "Device Unique Id Retrieve Error "+e.getMessage());
		}
		return uuid;
	}
	
	public static String getLocalIPAddress()
  	 {
          // Returns "" when no non-loopback address is found.
          String ipaddress = "";
          try
          {	        	  
        	  Enumeration<NetworkInterface> enumnet = NetworkInterface.getNetworkInterfaces();
        	  while (enumnet.hasMoreElements())
        	  {
        		  NetworkInterface netinterface = enumnet.nextElement();

        		  Enumeration<InetAddress> enumip = netinterface.getInetAddresses();

        		  while (enumip.hasMoreElements())
        		  {
        			  InetAddress inetAddress = enumip.nextElement();

        			  if (!inetAddress.isLoopbackAddress())
        			  {
        				  ipaddress = inetAddress.getHostAddress();
        				  // The break only leaves the inner loop, so the address kept is the last
        				  // interface's first non-loopback address.
        				  break;
        			  }
        		  }
        	  }
          }
          catch (Exception e)
          {
              Logger.logMessage(null, Log.ERROR, "Local IP Address Retrieve Error "+e.getMessage());
          }
          return ipaddress;
  	 }
	
	public static String getIPAddress()
	{
		String IpAddress = null;
		HttpURLConnection conn = null;
		try
		{
			// Blocking network call, so it must not run on the main thread. Only the read timeout
			// is set, and null is returned on failure.
			URL url = new URL("http://www.icanhazip.com/");
			conn= (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(2000);
			InputStream InStream = conn.getInputStream();
			InputStreamReader isr= new InputStreamReader(InStream);
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the reply is kept.
			IpAddress = br.readLine();
		}
		catch(Exception e)
		{
			Logger.logMessage(null, Log.ERROR, "IP Address Retrieve Error "+e.getMessage());
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		return IpAddress;
	}
	
	public static String getIMEIId()
	{
		String IMEIId = null;
		try
		{
			TelephonyManager tm = (TelephonyManager) ObjectMaintain.context.getSystemService(Context.TELEPHONY_SERVICE);
		    
			if(tm != null)
			{
				IMEIId = tm.getDeviceId();
			}
		}
		catch(Exception e)
		{
			Logger.logMessage(null, Log.ERROR, "Phone IMEI ID geting error "+e.getMessage());
		}
		return IMEIId;
	}
	
	/**
	 * 
	 * Method Name		: getUserAgent
	 * Description		: For Getting The User Agent Of The Device
	 * @return			: Returns The Device useragent
	 *
	 */
	public static String getUserAgent()
	{
		// Building a WebView has to happen on the UI thread.
		WebView mwebView = new WebView(ObjectMaintain.context);
		String userAgent = 	mwebView.getSettings().getUserAgentString();
		mwebView.destroy();
		return userAgent;
	}
	
	/**
	 * 
	 * Method Name		: checkPermissionGranted
	 * Description		: For Checking Whether The Given Permission Is Granted To The Application
	 * @param permission
	 * @return			: true/false
	 *
	 */
	public static boolean checkPermissionGranted(String permission)
	{
        if (ObjectMaintain.context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED) 
        {
            return true;
        } 
        else
        {
            return false;
        }
    }
	
	/**
	 * 
	 * Method Name		: checkForBrowserDeclaration
	 * Description		: For Checking The Mandatory Activities of The SelmeRix Is Declared In The AndroidManifest.xml
	 * 						SelmeRixActivity
	 * @return			: true/false
	 *
	 */
	public static boolean checkForBrowserDeclaration()
	{
		PackageManager pm = ObjectMaintain.context.getPackageManager();
		
		boolean declared = false; 
		
		Intent mainIntent = new Intent(ObjectMaintain.context, SelmeRixActivity.class);
		// Returns a non-empty list only when the manifest declares SelmeRixActivity.
		List<ResolveInfo> returnList = pm.queryIntentActivities(mainIntent, 0);

		if (returnList.size() > 0)
		{
			declared = true;
		}
		else
		{
			declared = false;
		}
		return declared;
	}
	
}
