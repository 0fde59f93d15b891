package com.selmerix.common;

import android.util.Log;

/**
 * 
 * Class Name		:	Logger
 * Description		:	Writes The SDK's Messages To The Device Log
 *
 */
public class Logger 
{
	/**
	 * 
	 * Method Name			: logMessage
	 * Discription			: Logs The Message At The Given android.util.Log Priority
	 * @param tag			: The log tag; null means Constants.LOG
	 *
	 */
	public static void logMessage(String tag, int priority, String message)
	{
		// A null message is logged as the text "null". The priority is passed to Log as given.
		Log.println(priority, tag == null ? Constants.LOG : tag, String.valueOf(message));
	}
}
