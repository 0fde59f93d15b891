package com.selmerix.common;

/**
 * 
 * Class Name		:	CustomException
 * Description		:	For An Exception Of The Application
 *
 */
public class CustomException extends Exception 
{	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the message returned by getMessage; the errorCode argument is not stored.
	 */
	String exception = null;
	/**
	 * Callers throughout pass null as errorCode.
	 */
	public CustomException(String message, String errorCode) 
	{
		
		exception = message;
	}
	/**
	 * 
	 * Method Name			: getMessage
	 * Discription			: Gets the Exception Message
	 * @return				: exception
	 *
	 */
	@Override
	public String getMessage()
	{
		return this.exception;
	}
}
