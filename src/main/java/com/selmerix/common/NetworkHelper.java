/*
 * Runs HTTP requests for the SDK through Apache HttpClient: one form POST and three GETs that
 * return the body as text, as bytes, or as an in-memory stream. Each request builds its own client
 * with its own timeouts, checks connectivity through isOnline first, treats only status 200 as
 * success, and shuts the client down in finally. Failures become CustomException with a Constants
 * message: a read timeout gives ERR_TIME_OUT, other I/O errors give ERR_CONNECTION, a non-200
 * status gives ERR_CONNECTION_SERVERDATA, and no network gives ERR_CONNECTION_UNAVAIL. getInstance
 * keeps one shared instance that holds the first Context it is given.
 */
package com.selmerix.common;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkHelper
{
	/**
	 * Created on the first getInstance call; the Context passed then serves all later callers, and
	 * contexts passed afterwards are ignored.
	 */
	static NetworkHelper instance = null;
	Context context = null;
	
	/**
	 * The constructor is public, so separate instances can still be made beside the shared one.
	 */
	public NetworkHelper(Context context)
	{
		this.context = context;
	}
	
	public static NetworkHelper getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new NetworkHelper(context);
		}
		return instance;
	}
	
	/**
	 * Sends kvPairs as a URL-encoded form body and returns the 200 body as one string; a null or
	 * empty map sends no body. When the device is offline no request is made and null is returned,
	 * whereas the GET helpers throw ERR_CONNECTION_UNAVAIL.
	 */
	public String doPost(String urlString,Map<String, String> kvPairs) throws CustomException
	{
		String result = null;
		// Create a new HttpClient and Post Header
	    HttpParams httpParameters = new BasicHttpParams();
	    // The connection must open within 7000 ms; the 15000 ms socket timeout below limits each
	    // wait for data, not the whole request, and both are shorter than the 30000 ms used by the
	    // GETs.
	    int timeoutConnection = 7000 ;               
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    /**
	     * Set the socket timeout in milliseconds.
	     */
	    int timeoutSocket = 15000 ;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpPost httppost = new HttpPost(urlString);
	    // CustomException is not an IOException, so one thrown here passes through both catches
	    // unchanged; SocketTimeoutException is an IOException subclass, so its catch has to come
	    // first.
	    try
	    {
	    	if(kvPairs != null && !kvPairs.isEmpty())
	    	{
			    // Each map entry becomes one form field in the map's iteration order; for example,
			    // {a=1, b=x y} is sent as a=1&b=x+y.
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(kvPairs.size());
			    Iterator<String> itKeys = kvPairs.keySet().iterator();
			    String k,v;
			    while(itKeys.hasNext())
			    {
			    	k = itKeys.next();
			    	v = kvPairs.get(k);
		            nameValuePairs.add(new BasicNameValuePair(k, v));
			    }
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	}
	        if(isOnline())
	        {
		        HttpResponse response = httpclient.execute(httppost);
		        if(response == null)
		        {
		        	throw new CustomException(Constants.ERR_CONNECTION_UNAVAIL,null);
		        }
		        int statusCode = response.getStatusLine().getStatusCode();
		        // Only exactly 200 counts as success; any other status, including other 2xx codes,
		        // becomes ERR_CONNECTION_SERVERDATA.
		        if(statusCode == 200)
		        {
			        //confirmation of successful or unsuccessful transmission of the message
		        	InputStream inStream = response.getEntity().getContent();
		        	result = convertStreamToString(inStream);
		        }
		        else
		        {
		        	throw new CustomException(Constants.ERR_CONNECTION_SERVERDATA,null);
		        }        	
	        }
	    }
	    catch (SocketTimeoutException e) 
	    {
	    	throw new CustomException(Constants.ERR_TIME_OUT,null);
	    }
	    catch (IOException e)
	    {
	    	throw new CustomException(Constants.ERR_CONNECTION,null);
	    }
	    finally
	    {
	        // Runs on every exit path and releases this call's connections; no client is reused
	        // between requests.
	        httpclient.getConnectionManager().shutdown();
	    }
	    return result;
	    
	}
	
	/**
	 * The body is read into memory before the client is shut down in finally, so the returned
	 * stream stays readable.
	 */
	public InputStream doGetInputStream(String urlString) throws CustomException //returns InputStream Object
	{
		InputStream inputStream =  null;
		// Only spaces are escaped, so "a b" becomes "a%20b" and other characters are sent as
		// given; a null urlString fails here with NullPointerException before any request is made.
		urlString = urlString.replaceAll(" ", "%20");
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000 ;                
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    /**
	     * Set the socket timeout in milliseconds.
	     */
	    int timeoutSocket = 30000 ;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpGet httpget = new HttpGet(urlString);
		try
	    {
	        //check connectivity before requesting the server
			if(isOnline())
			{
		        HttpResponse response = httpclient.execute(httpget);
		        // A null response raises no exception, and the method then returns null.
		        if(response != null)
		        {
		        	int statusCode = response.getStatusLine().getStatusCode();
		        	if(statusCode == 200)
		        	{
			        	inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		        	}
		        	else
			        {
			        	throw new CustomException(Constants.ERR_CONNECTION_SERVERDATA,null);
			        }
		        }
			}
			else	       
	        {
	        	throw new CustomException(Constants.ERR_CONNECTION_UNAVAIL,null);
	        }    		
	    }
	    catch (SocketTimeoutException e) 
	    {
	    	throw new CustomException(Constants.ERR_TIME_OUT,null);
	    }
	    catch (IOException e)
	    {
	    	throw new CustomException(Constants.ERR_CONNECTION,null);
	    }
	    finally
	    {
	        httpclient.getConnectionManager().shutdown();
	    }
	    return inputStream;
	}
	
	/**
	 * Follows the same flow as doGet but returns the raw body bytes, copied in 1024-byte chunks; a
	 * 2500-byte body is read as 1024, 1024 and 452 bytes.
	 */
	public byte[] doGetByte(String urlString) throws CustomException //returns byte array object
	{
		byte[] result = null;
		urlString = urlString.replaceAll(" ", "%20");
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000 ;                
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    /**
	     * Set the socket timeout in milliseconds.
	     */
	    int timeoutSocket = 30000 ;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpGet httpget = new HttpGet(urlString);
		try
	    {
	        //check connectivity before requesting the server
			if(isOnline())
			{
		        HttpResponse response = httpclient.execute(httpget);
		        if(response != null)
		        {
		        	int statusCode = response.getStatusLine().getStatusCode();
		        	if(statusCode != 200)
		        	{
		        		throw new CustomException(Constants.ERR_CONNECTION_SERVERDATA,null);
		        	}
		        	else
		        	{	
				        InputStream inStream = response.getEntity().getContent();	  
		        		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				        int bufferSize = 1024;
				        byte[] buffer = new byte[bufferSize];
		
				        // we need to know how may bytes were read to write them to the byteBuffer
				        int len = 0;
				        // read returns -1 only at end of stream, and len can be smaller than the
				        // buffer, so only the first len bytes are written.
				        while ((len = inStream.read(buffer)) != -1)
				        {
				            byteBuffer.write(buffer, 0, len);
				        }
				        result = byteBuffer.toByteArray();	
				        inStream.close();
		        	}
		        }
			}
			else	       
	        {
	        	throw new CustomException(Constants.ERR_CONNECTION_UNAVAIL,null);
	        }    		
	    }
	    catch (SocketTimeoutException e) 
	    {
	    	throw new CustomException(Constants.ERR_TIME_OUT,null);
	    }
	    catch (IOException e)
	    {
	    	throw new CustomException(Constants.ERR_CONNECTION,null);
	    }
	    finally
	    {
	        httpclient.getConnectionManager().shutdown();
	    }
	    return result;
	}	
		
	/**
	 * Returns the 200 body as text with its line breaks removed by convertStreamToString; offline
	 * throws ERR_CONNECTION_UNAVAIL and a null response returns null.
	 */
	public String doGet(String urlString) throws CustomException // returns String object
	{
		String result = null;
		urlString = urlString.replaceAll(" ", "%20");
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000 ;                
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    /**
	     * Set the socket timeout in milliseconds.
	     */
	    int timeoutSocket = 30000 ;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpGet httpget = new HttpGet(urlString);
		try
	    {
	        //check connectivity before requesting the server
			if(isOnline())
			{
		        HttpResponse response = httpclient.execute(httpget);
		        if(response != null)
		        {
		        	int statusCode = response.getStatusLine().getStatusCode();
		        	if(statusCode == 200)
		        	{
			        	InputStream inStream = response.getEntity().getContent();
			        	result = convertStreamToString(inStream);
		        	}
		        	else
			        {
			        	throw new CustomException(Constants.ERR_CONNECTION_SERVERDATA,null);
			        }
		        }
			}
			else	       
	        {
	        	throw new CustomException(Constants.ERR_CONNECTION_UNAVAIL,null);
	        }    		
	    }
	    catch (SocketTimeoutException e) 
	    {
	    	throw new CustomException(Constants.ERR_TIME_OUT,null);
	    }
	    catch (IOException e)
	    {
	    	throw new CustomException(Constants.ERR_CONNECTION,null);
	    }
	    finally
	    {
	        httpclient.getConnectionManager().shutdown();
	    }
	    return result;
	}
		
		//convert stream to String
	    private String convertStreamToString(InputStream is) throws IOException
	    {
	        // Lines are joined with no separator, so "a\nb" comes back as "ab". This differs from
	        // SelmeRixUtil.convertStreamToString.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 10240);
	        // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
	        StringBuilder sb = new StringBuilder();
	        String line;
	        try 
	        {
	            while ((line = reader.readLine()) != null) 
	            {
	                sb.append(line);
	            }
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	            // The error is rethrown so that doGet and doPost map it to ERR_CONNECTION; the
	            // finally below still closes the stream.
	            throw e;
	        } 
	        finally 
	        {
	            try 
	            {
	                // The stream is closed before returning, so callers must not read it again.
	                is.close();
	            } 
	            catch (IOException e) 
	            {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	    }
		
		//check for network connectivity
		private boolean isOnline() 
		{
	        // Any exception during the lookup, such as one caused by a null context, is printed
	        // and reported as offline.
	        boolean valid = false;
	        try
	        {
		        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        // Both no active network (null) and a network that is not yet connected count as
		        // offline.
		        if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) 
		        {
		        	return true;
		        }
		        else
		        {
		        	valid = false;
		        }
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        return valid;
	    }
		
		/**
		 * Static check that needs no instance; unlike isOnline, a failure here is thrown as
		 * CustomException with ERR_CONNECTION instead of being read as offline.
		 */
		public static boolean isNetworkOnline(Context context) throws CustomException 
		{	        
			try
			{	        	
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		        
		        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
			}
			catch(Exception e)
			{
				throw new CustomException(Constants.ERR_CONNECTION,null);
	        }
	    }

}
