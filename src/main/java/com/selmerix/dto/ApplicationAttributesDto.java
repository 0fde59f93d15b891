/*
 * Holds the display styling for ad text and banners and builds it from layout XML attributes. The
 * static setApplicationAttributes creates a fresh instance, fills the text colour, background
 * colour and text size from the attribute set, and publishes it as
 * ObjectMaintain.applicationAttribute. Font and banner size are not read there and stay 0 unless
 * set later.
 */
package com.selmerix.dto;

import android.util.AttributeSet;

import com.selmerix.common.Constants;
import com.selmerix.common.ObjectMaintain;

public class ApplicationAttributesDto {

	private int textColor=Constants.DEFAULT_TEXT_COLOR;
	private int backgroundColor=Constants.DEFAULT_BACKGROUND;
	/**
	 * 0 means unset; only setApplicationAttributes with a non-null attribute set replaces it with
	 * the layout value or DEFAULT_TEXT_SIZE.
	 */
	private int textSize=0;
	private int textfont=0;
	private int bannerWidth=0;
	private int bannerHeight=0;
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setTextfont(int textfont) {
		this.textfont = textfont;
	}

	public int getTextfont() {
		return textfont;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setBannerHeight(int bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public int getBannerHeight() {
		return bannerHeight;
	}

	public void setBannerWidth(int bannerWidth) {
		this.bannerWidth = bannerWidth;
	}

	public int getBannerWidth() {
		return bannerWidth;
	}
		
	

	/**
	 * Always replaces the global instance, even when attrs is null; the published object then
	 * keeps the default colours and a text size of 0.
	 */
	public static void setApplicationAttributes(AttributeSet attrs){
		ApplicationAttributesDto applicationAttributes=new ApplicationAttributesDto();
		if(attrs!=null){
			 // Custom attributes are looked up in the res-auto style namespace of the host app's
			 // own package, so ObjectMaintain.context must already be set.
			 String namespace="http://schemas.android.com/apk/res/"+ObjectMaintain.context.getApplicationContext().getPackageName();
			 applicationAttributes.setTextColor(attrs.getAttributeIntValue(namespace, Constants.META_TEXT_COLOR, Constants.DEFAULT_TEXT_COLOR));
			 applicationAttributes.setBackgroundColor(attrs.getAttributeIntValue(namespace, Constants.META_BACKGROUND, Constants.DEFAULT_BACKGROUND));
			 applicationAttributes.setTextSize(attrs.getAttributeIntValue(namespace, Constants.META_TEXT_SIZE, Constants.DEFAULT_TEXT_SIZE));
		}		  
		ObjectMaintain.applicationAttribute=applicationAttributes;
	}
}
