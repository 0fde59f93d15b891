/*
 * Holds the SDK's shared constants: numeric codes for ad actions, creative types, messages and
 * placements, plus string keys, size strings, defaults and the error messages that NetworkHelper
 * puts into CustomException. Every field is static final with a constant value, including
 * Color.WHITE, so the values are copied into the classes that use them, and changing one means
 * rebuilding those classes.
 */
package com.selmerix.common;

import android.graphics.Color;

public class Constants 
{
	public static final String NO_OF_ADS = "no_of_ads";
		
	/**
	 * Action types run from 1 to 9, while the creative types below run from 1 to 6 as bytes, so
	 * the same number means different things in each group and the two groups must not be
	 * compared.
	 */
	public static final int ACTION_TYPE_WEB = 1;
	public static final int ACTION_TYPE_CALL = 2;
	public static final int ACTION_TYPE_VIDEO = 3;
	public static final int ACTION_TYPE_APPSTORE = 4;
	public static final int ACTION_TYPE_EXPANDABLE = 5;
	public static final int ACTION_TYPE_HTML5 = 6;
	public static final int ACTION_TYPE_IFRAME = 7;
	public static final int ACTION_TYPE_JAVASCRIPT = 8;
	public static final int ACTION_TYPE_FULLSCREEN = 9;
	
	public static final String CLICK2VIDEO = "click2video";
	public static final String CLICK2APP = "click2app";
	public static final String BANNER2WEB = "banner2web";
	public static final String BANNER2CALL = "banner2call";
	public static final String BANNER2FULLSCREEN = "banner2fullscreen";
	public static final String INTERESTIAL2WEB = "interestial2web";
	public static final String FULLSCREEN2WEB = "fullscreen2web";
	public static final String BANNER2INTERESTIAL = "banner2interestial";
	public static final String FULLSCREEN2CLOSE = "fullscreen2close";
		
	/**
	 * Text size 8 and white text are the defaults; DEFAULT_BACKGROUND is 0, which as an Android
	 * color int is fully transparent.
	 */
	public static final int DEFAULT_TEXT_SIZE 	= 8;
	public static final int DEFAULT_TEXT_COLOR 	= Color.WHITE;
	public static final int DEFAULT_BACKGROUND 	= 0;
	
	/**
	 * Sizes are kept as strings in number-x-number form, so code that needs the numbers has to
	 * split them on the x.
	 */
	public static final String MEDIUMSCREEN_SIZE = "300x250";
	public static final String FULLSCREEN_SIZE = "320x480";
	
	public static final String UUID_VALUE = "uuid_val";
	public static final String UUID_KEY = "uuid_key";
		
	/**
	 * Keys are matched as exact text, and META_VERSION is "Version" with a capital letter while
	 * the others start lower case.
	 */
	public static final String META_CLIENT_ID 		= "client_ID";
	public static final String META_FONT_FACE 		= "fontFace";
	public static final String META_RESPONSE_TYPE 	= "responseType";
	public static final String META_AD_TYPE 		= "adType";
	public static final String META_AD_SIZE 		= "adSize";
	public static final String META_AD_REFRESH 		= "adRefresh";
	public static final String META_MODE 			= "mode";
	public static final String META_RMA_SUPPORT 	= "rmaSupport";
	public static final String META_VERSION 		= "Version";
	public static final String META_TEXT_SIZE 		= "textSize";
	public static final String META_TEXT_COLOR 		= "textColor";
	public static final String META_BACKGROUND 		= "background";

	
	public static final String LOG = "SelmeRixLogger";
	
	/**
	 * Every CustomException that NetworkHelper throws carries one of these messages as its only
	 * text.
	 */
	public static final String ERR_CONNECTION = "Not able to establish network connection.";
	public static final String ERR_CONNECTION_SERVERDATA = "Server connection could not be established!";
	public static final String ERR_PARSER = "Internal Error: Not able to parse the response";
	public static final String ERR_TIME_OUT = "Connection Timed Out.";
	public static final String ERR_CONNECTION_UNAVAIL = "Connection not available. Please check your wifi/gprs.";

	public static final String RESPONSE_STATUS 		= "response_status";
	public static final String AD_ID 				= "ad_id";
	public static final String ADS 					= "ads";
	public static final String ACTION_ITEM 			= "action_item";
	public static final String IMPRESSION_ID 		= "impression_id";
	public static final String ACTION 				= "action";
	/**
	 * The field is named TYPE but holds the key "creative_type".
	 */
	public static final String TYPE 				= "creative_type";
	public static final String CREATIVE 			= "creative";
	public static final String EXPANDABLE_CREATIVE 	= "expandable_creative";
	public static final String AD 					= "ad";
	public static final String ERROR 				= "error";

	public static final byte PICTURE_TYPE_AD 		 = 1;
	public static final byte TEXT_TYPE_AD 			 = 2;
	public static final byte HTML5_TYPE_AD 			 = 3;
	public static final byte IFRAME_TYPE_AD 		 = 4;
	public static final byte JAVASCRIPT_TYPE_AD 	 = 5;
	public static final byte FULLSCREEN_TYPE_AD 	 = 6;

	/**
	 * Message codes form one block from 1000 to 1009, above every other numeric constant here, so
	 * they cannot clash with action, creative or placement values.
	 */
	public static final int ON_CLICK 				= 1000;
	public static final int DISPLAY_AD 				= 1001;
	public static final int	NO_AD_TO_DISPLAY 		= 1002;
	public static final int ON_CLOSE_CLICK 			= 1003;
	public static final int ON_AD_LOADED 			= 1004;
	public static final int ON_AD_LOAD_FAILED 		= 1005;
	public static final int ENABLE_REFRESH 			= 1006;
	public static final int DISABLE_REFRESH 		= 1007;
	public static final int SEND_AD_CLICK_TRACKING 	= 1008;
	public static final int SEND_AD_CLOSE_TRACKING 	= 1009;
	
	public static final int DEFAULT_AD_REFRESH 	= 10;
	
	public static final String BASE_REQUEST_URL			= "base_request_url";
	public static final String BASE_NOTIFICATION_URL	= "base_notification_url";
	public static final String COPY_RIGHTS				= "copyrights";

	public static final int PLACEMENT_TYPE_INLINE 		= 0;
	public static final int PLACEMENT_TYPE_INTERSTITIAL = 1;
}
