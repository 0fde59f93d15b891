/*
 * Collects the parameters used to compose ad-server request URLs, and stores some of them in the
 * private SharedPreferences file "selmerix" so they survive restarts. setUrlAttributes builds an
 * instance in a fixed order. It first reads the screen size, then reloads stored values through
 * setValue. Next it fills in the device id, network IP and client id, applies the layout
 * attributes, and finally publishes the result as ObjectMaintain.urlAttribute. The setters for the
 * server hosts, device id and client id write to storage as well as to the field, and the URL and
 * device id setters write only when the value changes. Every storage call reads
 * ObjectMaintain.context, so that must be set first.
 */
package com.selmerix.dto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selmerix.common.Constants;
import com.selmerix.common.SelmeRixUtil;
import com.selmerix.common.Logger;
import com.selmerix.common.ObjectMaintain;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 *         Dto to maintain value for url composition.
 *         clientId;Client ID read from the application meta data.
 *         sdkName;SDKName android. Default value has been set up.
 *         noAd;Default 1. 1 means one ad. getter only
 *         version;Default version of sdk. getter only
 *         adType;Add Type.if pass any value setter else default value.
 */
public class UrlAttributeDto {
    /**
     * Starting value only; setValue replaces it with the stored URL, or with the same string when
     * nothing is stored.
     */
    private String baseUrl = "http://a.adserver.example/apphandler/request/";
    private String notificationUrl = "http://ck.adserver.example/apphandler/request/";
    private String version = "0.2.0";
    private String sdkName = "Android";
    private String clientId = null;
    private String networkIp = null;
    private String mode = "live";
    private String responseType = "xml";
    private byte adType = 0;
    private String adTypeString = null;
    private int noAd = 1;
    private String uniqueDeviceIdKey = null;
    private String ua = null;
    private String uniqueDeviceIdValue = null;
    private String adSize = null;
    private String rmaSupport = "A";
    /**
     * Ad refresh interval; setUrlAttributes overwrites it from the layout attribute, falling back
     * to DEFAULT_AD_REFRESH.
     */
    private int duration = Constants.DEFAULT_AD_REFRESH;
    private String dateTime = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private String errorString = null;
    /**
     * File name and keys of the private preference store shared by storeValue and setValue.
     */
    final protected String SHARED_PREFRENCE_FILE_NAME = "selmerix";
    final protected String SHARED_PREFRENCE_UUID_KEY = "uuid_key";
    final protected String SHARED_PREFRENCE_UUID_VALUE = "uuid_value";
    final protected String SHARED_PREFRENCE_USER_ID = "user_id";
    final protected String SHARED_PREFRENCE_INSTALLED_DATE = "started_date";
    final protected String SHARED_PREFRENCE_BASE_URL = "base_url";
    final protected String SHARED_PREFRENCE_NOTIFICATION_URL = "notification_url";

    public UrlAttributeDto() {
    }

    public int getScreenHeight() {
	return screenHeight;
    }

    public int getScreenWidth() {
	return screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
	this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
	this.screenWidth = screenWidth;
    }

    /**
     * Builds a new timestamp on each call in the device's local time zone, using a 24-hour clock,
     * and keeps the last result in dateTime.
     */
    public String getDateTime() {
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Date date = new Date();
	dateTime = dateFormat.format(date);
	return dateTime;
    }

    public String getErrorString() {
	return errorString;
    }

    public void setErrorString(String errorString) {
	this.errorString = errorString;
    }

    public String getBaseUrl() {
	return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
	if (this.baseUrl.indexOf("/" + baseUrl + "/") == -1) {
	    this.baseUrl = "http://" + baseUrl + "/apphandler/request/";
	    storeValue(SHARED_PREFRENCE_BASE_URL, this.baseUrl);
	}
    }

    public String getNotificationUrl() {
	return notificationUrl;
    }

    /**
     * Same host check as setBaseUrl, but the rebuilt URL uses the /apphandler/notify/ path; when
     * the current URL already contains the host segment, it is kept with whatever path it has.
     */
    public void setNotificationUrl(String notificationUrl) {
	if (this.notificationUrl == null || this.notificationUrl.indexOf("/" + notificationUrl + "/") == -1) {
	    this.notificationUrl = "http://" + notificationUrl + "/apphandler/notify/";
	    storeValue(SHARED_PREFRENCE_NOTIFICATION_URL, this.notificationUrl);
	}
    }

    public int getDuration() {
	return duration;
    }

    public void setDuration(int duration) {
	this.duration = duration;
    }

    public String getUa() {
	return ua;
    }

    public void setUa(String ua) {
	this.ua = ua;
    }

    public String getUniqueDeviceIdKey() {
	return uniqueDeviceIdKey;
    }

    public void setUniqueDeviceIdKey(String uniqueDeviceIdKey) {
	// Writes to storage only when the key differs from the current one, so repeating the same key
	// costs no disk write.
	if (this.uniqueDeviceIdKey == null || (this.uniqueDeviceIdKey.compareTo(uniqueDeviceIdKey) != 0)) {
	    this.uniqueDeviceIdKey = uniqueDeviceIdKey;
	    storeValue(SHARED_PREFRENCE_UUID_KEY, uniqueDeviceIdKey);
	}
    }

    public String getAdSize() {
	return adSize;
    }

    /**
     * A null size is logged and the previous size is kept.
     */
    public void setAdSize(String adSize) {
	// adSize=ad size means width*height
	if (adSize == null) {
	    Logger.logMessage(null, Log.ERROR, "UrlAttrubute AddSize null");
	} else {
	    this.adSize = adSize;
	}

    }

    public byte getAdType() {
	return adType;
    }

    /**
     * The raw text is kept for any non-null value, but the numeric code changes only for three
     * exact labels: "text+picture" gives 1, "text" gives 2 and "picture" gives 3; any other label
     * leaves the old code, 0 by default.
     */
    public void setAdType(String adType) {
	if (adType == null) {
	    Logger.logMessage(null, Log.ERROR, "UrlAttribute AddType Null");
	} else {
	    adTypeString = adType;
	    if (adType.compareTo("text+picture") == 0) {
		this.adType = 1;
	    } else if (adType.compareTo("text") == 0) {
		this.adType = 2;
	    } else if (adType.compareTo("picture") == 0) {
		this.adType = 3;
	    }
	}
    }

    public String getAdTypeString() {
	return adTypeString;
    }

    public String getClientId() {
	return clientId;
    }

    /**
     * Each call also stores the current time in epoch milliseconds under the install-date key;
     * setValue later parses that time back whenever a client id is stored.
     */
    public void setClientId(String clientId) {
	this.clientId = clientId;
	storeValue(SHARED_PREFRENCE_USER_ID, clientId);
	storeValue(SHARED_PREFRENCE_INSTALLED_DATE, (new Date().getTime() + ""));
    }

    public String getNetworkIp() {
	return networkIp;
    }

    public void setNetworkIp(String networkIp) {
	this.networkIp = networkIp;
    }

    public int getNoAd() {
	return noAd;
    }

    public String getSdkName() {
	return sdkName;
    }

    public String getUniqueDeviceId() {
	return uniqueDeviceIdValue;
    }

    public void setUniqueDeviceId(String uniqueDeviceId) {
	// As with the key, storage is written only when the id actually changes.
	if (uniqueDeviceIdValue == null || (uniqueDeviceIdValue.compareTo(uniqueDeviceId) != 0)) {
	    this.uniqueDeviceIdValue = uniqueDeviceId;
	    storeValue(SHARED_PREFRENCE_UUID_VALUE, uniqueDeviceId);
	}
    }

    public String getVersion() {
	return version;
    }

    public String getMode() {
	return mode;
    }

    // true when mode is "test"
    public boolean isTestMode() {
	// Exact, case-sensitive comparison; setMode trims the value before storing it, so " test "
	// also counts as test mode.
	return (this.mode.compareTo("test") == 0);
    }

    public String getResponseType() {
	return responseType;
    }

    public String getRmaSupport() {
	return rmaSupport;
    }

    public void setMode(String mode) {
	if (mode == null) {
	    Logger.logMessage(null, Log.ERROR, "UrlAttrubute mode null");
	} else {
	    this.mode = mode.trim();
	}

    }

    public void setResponseType(String responseType) {
	if (responseType == null) {
	    Logger.logMessage(null, Log.ERROR, "UrlAttrubute ResponseType null");
	} else {
	    this.responseType = responseType.trim();
	}
    }

    public void setRmaSupport(String rmaSupport) {
	if (rmaSupport == null) {
	    Logger.logMessage(null, Log.ERROR, "UrlAttrubute RmaSupport null");
	} else {
	    this.rmaSupport = rmaSupport;
	}

    }

    /**
     * commit writes synchronously and its boolean result is not checked.
     */
    private void storeValue(String key, String value) {
	SharedPreferences prefsPrivate = ObjectMaintain.context.getSharedPreferences(SHARED_PREFRENCE_FILE_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
	prefsPrivateEditor.putString(key, value);
	prefsPrivateEditor.commit();
    }

    /**
     * Reloads persisted values, overwriting the fields; the device id and client id come back null
     * when nothing has been stored yet.
     */
    public void setValue() {
	SharedPreferences prefsPrivate = ObjectMaintain.context.getSharedPreferences(SHARED_PREFRENCE_FILE_NAME, Context.MODE_PRIVATE);
	this.notificationUrl = prefsPrivate.getString(SHARED_PREFRENCE_NOTIFICATION_URL, "http://ck.adserver.example/apphandler/request/");
	this.baseUrl = prefsPrivate.getString(SHARED_PREFRENCE_BASE_URL, "http://a.adserver.example/apphandler/request/");
	this.uniqueDeviceIdKey = prefsPrivate.getString(SHARED_PREFRENCE_UUID_KEY, null);
	this.uniqueDeviceIdValue = prefsPrivate.getString(SHARED_PREFRENCE_UUID_VALUE, null);
	this.clientId = prefsPrivate.getString(SHARED_PREFRENCE_USER_ID, null);
	// A stored client id always comes with an install time written by setClientId, so the parse
	// has a value; dividing by 86400000 milliseconds per day gives whole elapsed days, for example
	// 172800000 ms gives 2.
	if (this.clientId != null) {
	    long currentDate = (new Date()).getTime();
	    long expiredDay = 0l;
	    String installed_date = prefsPrivate.getString(SHARED_PREFRENCE_INSTALLED_DATE, null);
	    long value = Long.parseLong(installed_date);
	    expiredDay = (currentDate - value) / 86400000;
	}
    }

    /**
     * The order matters: setValue runs before the device id and client id checks, so stored values
     * are reused and not fetched or overwritten again.
     */
    public static void setUrlAttributes(AttributeSet attrs) {
	UrlAttributeDto urlAttribute = new UrlAttributeDto();
	DisplayMetrics displayMetrics = ObjectMaintain.context.getApplicationContext().getResources().getDisplayMetrics();
	urlAttribute.setScreenWidth(displayMetrics.widthPixels);
	urlAttribute.setScreenHeight(displayMetrics.heightPixels);
	urlAttribute.setValue();
	urlAttribute.setUa(SelmeRixUtil.getUserAgent());
	// Device id fallback order: stored value, then IMEI, then ANDROID_ID, with the key recording
	// which source supplied it; if all are null, both stay unset.
	if (urlAttribute.getUniqueDeviceId() == null) {
	    urlAttribute.setUniqueDeviceId(SelmeRixUtil.getIMEIId());
	    if (urlAttribute.getUniqueDeviceId() == null) {
		urlAttribute.setUniqueDeviceId(SelmeRixUtil.getUuidVal());
		if (urlAttribute.getUniqueDeviceId() != null) {
		    urlAttribute.setUniqueDeviceIdKey("ANDROID_ID");
		}
	    } else {
		urlAttribute.setUniqueDeviceIdKey("IMEI");
	    }
	}
	urlAttribute.setNetworkIp(SelmeRixUtil.getIPAddress());
	// Falls back to the local interface address when the first lookup returns null or an empty
	// string.
	if (urlAttribute.getNetworkIp() == null || urlAttribute.getNetworkIp().length() == 0) {
	    urlAttribute.setNetworkIp(SelmeRixUtil.getLocalIPAddress());
	}
	try {
	    // The client id is read from the manifest meta-data only when none was stored; a stored
	    // empty string is reset to null instead.
	    if (urlAttribute.getClientId() == null) {
		PackageManager manager = ObjectMaintain.context.getPackageManager();
		ApplicationInfo info = manager.getApplicationInfo(ObjectMaintain.context.getPackageName(), PackageManager.GET_META_DATA);
		if (info != null && info.metaData != null) {
		    urlAttribute.setClientId(info.metaData.getString(Constants.META_CLIENT_ID));
		}
	    } else if (urlAttribute.getClientId().length() == 0) {
		urlAttribute.setClientId(null);
	    }
	    // Layout attributes override the defaults; getAttributeValue returns null for a missing
	    // attribute, which the setters log and ignore, keeping the earlier value.
	    if (attrs != null) {
		String namespace = "http://schemas.android.com/apk/res/" + ObjectMaintain.context.getApplicationContext().getPackageName();
		urlAttribute.setMode(attrs.getAttributeValue(namespace, Constants.META_MODE));
		urlAttribute.setDuration(attrs.getAttributeIntValue(namespace, Constants.META_AD_REFRESH, Constants.DEFAULT_AD_REFRESH));
		urlAttribute.setAdType(attrs.getAttributeValue(namespace, Constants.META_AD_TYPE));// text+picture
		urlAttribute.setAdSize(attrs.getAttributeValue(namespace, Constants.META_AD_SIZE));
		urlAttribute.setRmaSupport(attrs.getAttributeValue(namespace, Constants.META_RMA_SUPPORT));
	    }
	} catch (Exception error) {
	    Logger.logMessage(null, Log.ERROR, "User Application Attribute Retrieve Erro " + error.getMessage());
	}
	// Publishing last means readers such as AdDto.setType see the fully built instance only.
	ObjectMaintain.urlAttribute = urlAttribute;
    }

}
