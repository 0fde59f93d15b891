/*
 * Requests ads from a server and prepares them for tracking. getAds builds a request URL from the
 * shared ObjectMaintain.urlAttribute values and fetches it through NetworkHelper. ResponseHandler
 * turns the reply into AdDto objects, and each ad then gets a tracking URL built on the
 * notification URL, plus a close-tracking URL if it is fullscreen. Parsing a successful reply
 * rewrites urlAttribute's base and notification URLs, so each reply shapes later requests.
 * sendCallBack sends a GET to such a URL.
 */
package com.selmerix.handler;

import android.content.Context;
import android.util.Log;

import com.selmerix.common.Constants;
import com.selmerix.common.CustomException;
import com.selmerix.common.Logger;
import com.selmerix.common.NetworkHelper;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.dto.AdDto;

import java.net.URLEncoder;
import java.util.Calendar;

public class Ads implements IAdsHandler{
	/**
	 * Set in the constructor; every network call in this class goes through it.
	 */
	protected NetworkHelper helper=null;
	
	public Ads(Context cntxt){
		helper=NetworkHelper.getInstance(cntxt);
	}
	
	/**
	 * Delegates to getAds; any exception it throws is rethrown as a new CustomException.
	 */
	public AdDto[] getInterstitialAd() throws CustomException {
		AdDto[] responseDto = null;
		try {
			responseDto = getAds();
		} catch (Exception exp) {
			throw new CustomException(null, null);
		}
		return responseDto;
	}
	
	public AdDto[] getAds() throws CustomException {
		try {
			String strURL=getURL();
			Logger.logMessage(null, Log.INFO, "Ad Geting url " + strURL);
			// Serializes fetch, parse and URL stamping per Ads instance; the parse writes to the
			// shared urlAttribute, while the request URL is built before the lock is taken.
			synchronized (this) {

				String response=helper.doGet(strURL);
				ResponseHandler responseHandler = new ResponseHandler();
				AdDto[] ads=responseHandler.getAds(response);
				// A reply with failure status or no ad nodes gives null, which is passed on
				// unchanged.
				if(ads==null)return null;
				int length=ads.length;
				if(length>0){
					for(int i=0;i<length;i++)ads[i]=getCallBackURL(ads[i]);
				}
				return ads;
			}
		}catch(CustomException ce){
			throw ce;
		}
		
	}
	
	/**
	 * The reply is only logged; a CustomException from the request reaches the caller.
	 */
	public void sendCallBack(String strURL) throws CustomException{
		try{
			
			// calling the server for Callback with GET request without doing anything with response 
			String response=helper.doGet(strURL);
			Logger.logMessage(null, Log.ERROR, "CallBack Response String "+response);
		}catch(CustomException ce){
			throw ce;
		}
		
	
	}
	/**
	 * Appends the urlAttribute values to the base URL in fixed order, each URL-encoded and
	 * followed by a slash except the last. No separator goes between base URL and version, so the
	 * base is used exactly as stored. Encoding keeps a slash inside a value from splitting a
	 * segment: "a b/c" becomes "a+b%2Fc".
	 */
	private String getURL()
	{
		String baseURL=ObjectMaintain.urlAttribute.getBaseUrl();
		String strURL=baseURL;
		try {
			strURL += URLEncoder.encode(ObjectMaintain.urlAttribute.getVersion(), "utf-8");
			strURL+="/";
			
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getSdkName(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getClientId(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getNetworkIp(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getUa(), "utf-8");
			strURL+="/";
			strURL += URLEncoder.encode(ObjectMaintain.urlAttribute.getMode(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getResponseType(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getAdTypeString(), "utf-8");
			strURL+="/";
			// The no-ad value is appended as returned, without encoding.
			strURL +=ObjectMaintain.urlAttribute.getNoAd();
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getUniqueDeviceIdKey(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getUniqueDeviceId(), "utf-8");
			strURL+="/";
			strURL += URLEncoder.encode(ObjectMaintain.urlAttribute.getAdSize(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getRmaSupport(), "utf-8");
			strURL+="/";
			strURL +=URLEncoder.encode(ObjectMaintain.urlAttribute.getDateTime(), "utf-8");
		
		}catch (Exception e) {
			// on failure only the base URL is used
			strURL=baseURL;
		}
		return strURL;
	}
	
	/**
	 * Builds the tracking URL from the notification URL, version, SDK name, ad id, client id,
	 * network IP, user agent, device id, impression id, current time and duration. Between the
	 * time and the duration it inserts a label chosen by the ad's action, and for web actions by
	 * whether the ad is fullscreen. An action matching none of the four constants adds no label.
	 */
	private AdDto getCallBackURL(AdDto objAdDto){

		String strURL=ObjectMaintain.urlAttribute.getNotificationUrl();
		try {
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getVersion(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getSdkName(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(objAdDto.getAdId(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getClientId(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getNetworkIp(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getUa(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getUniqueDeviceId(), "utf-8");
			strURL+="/";
			strURL+=URLEncoder.encode(objAdDto.getImpression_id(), "utf-8");
			strURL+="/";
			// Current time milliseconds
			strURL+=URLEncoder.encode(Calendar.getInstance().getTimeInMillis()+"", "utf-8");
			strURL+="/";
			
			if(objAdDto.getAction()==Constants.ACTION_TYPE_CALL){strURL+=URLEncoder.encode(Constants.BANNER2CALL, "utf-8");strURL+="/";}
			else if(objAdDto.getAction()==Constants.ACTION_TYPE_WEB){
				if(objAdDto.getType()==Constants.FULLSCREEN_TYPE_AD){strURL+=URLEncoder.encode(Constants.FULLSCREEN2WEB, "utf-8");strURL+="/";}
				else {strURL+=URLEncoder.encode(Constants.BANNER2WEB, "utf-8");strURL+="/";}
			}
			else if(objAdDto.getAction()==Constants.ACTION_TYPE_VIDEO){strURL+=URLEncoder.encode(Constants.CLICK2VIDEO, "utf-8");strURL+="/";}
			else if(objAdDto.getAction()==Constants.ACTION_TYPE_APPSTORE){strURL+=URLEncoder.encode(Constants.CLICK2APP, "utf-8");strURL+="/";}
			strURL+=URLEncoder.encode(ObjectMaintain.urlAttribute.getDuration()+"", "utf-8");
		} catch (Exception e) {
		}
		objAdDto.setTrackingUrl(strURL);
		
		// for interstitial ads we need an URL which can be called after the ads closing 
		if(objAdDto.getType()==Constants.FULLSCREEN_TYPE_AD){
			// Every occurrence of the fullscreen-to-web label is swapped for the close label; for
			// a fullscreen ad whose action is not web nothing matches, so both URLs are equal.
			strURL = strURL.replace(Constants.FULLSCREEN2WEB, Constants.FULLSCREEN2CLOSE);
			objAdDto.setCloseTrackingURl(strURL);
		}
		return objAdDto;
		
	}

	
}
