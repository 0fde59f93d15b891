/*
 * Holds the parsed fields of one served ad and turns the server's text labels into byte codes from
 * Constants. setType and setAction match labels against fixed words and leave the current code
 * unchanged when nothing matches. setType also reads the ad size from the global
 * ObjectMaintain.urlAttribute, so UrlAttributeDto.setUrlAttributes must have published that object
 * before any type is set. The class is Serializable, so instances can be passed or stored as a
 * whole.
 */
package com.selmerix.dto;

import com.selmerix.common.Constants;
import com.selmerix.common.ObjectMaintain;

import java.io.Serializable;

public class AdDto implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Type code; stays 0 until setType receives a recognised label.
	 */
	private byte type=0;
	private String imageOrText=null;
	private String adId=null;
	private String impression_id=null;
	private String action_item=null;
	//0--> none else added later by set action. 1.web, 2.call, 3.video, 4.appstore, 5.expandable js, 6.html5, 7.iframe, 8.js
	private byte action=0;
	
	private String expandable_creative=null;
	private String trackingUrl=null;
	private String closeTrackingURl=null;
	
	public String getCloseTrackingURl() {
		return closeTrackingURl;
	}
	public void setCloseTrackingURl(String closeTrackingURl) {
		this.closeTrackingURl = closeTrackingURl;
	}
	public String getTrackingUrl() {
		return trackingUrl;
	}
	public void setTrackingUrl(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}
	public String getExpandable_creative() {
		return expandable_creative;
	}
	public void setExpandable_creative(String expandableCreative) {
		expandable_creative = expandableCreative;
	}
	public String getAction_item() {
		return action_item;
	}
	public void setAction_item(String actionItem) {
		action_item = actionItem;
	}
	public byte getAction() {
		return action;
	}
	/**
	 * The action must be non-null; it is trimmed, then matched exactly and case-sensitively, so "
	 * web " maps to ACTION_TYPE_WEB but "Web" leaves the previous code in place.
	 */
	public void setAction(String action) {
		if(action.trim().compareTo("web")==0){
			this.action=Constants.ACTION_TYPE_WEB;
		}else if(action.trim().compareTo("call")==0){
			this.action=Constants.ACTION_TYPE_CALL;
		}else if(action.trim().compareTo("video")==0){
			this.action=Constants.ACTION_TYPE_VIDEO;
		}else if(action.trim().compareTo("appstore")==0){
			this.action=Constants.ACTION_TYPE_APPSTORE;
		}else if(action.trim().compareTo("expandable")==0){
			this.action=Constants.ACTION_TYPE_EXPANDABLE;
		}else if(action.trim().compareTo("html5")==0){
			this.action=Constants.ACTION_TYPE_HTML5;
		}else if(action.trim().compareTo("iframe")==0){
			this.action=Constants.ACTION_TYPE_IFRAME;
		}else if(action.trim().compareTo("javascript")==0){
			this.action=Constants.ACTION_TYPE_JAVASCRIPT;
		}
	}
	public String getImpression_id() {
		return impression_id;
	}
	public void setImpression_id(String impressionId) {
		impression_id = impressionId;
	}
	public String getAdId() {
		return adId;
	}
	public void setAdId(String adId) {
		this.adId = adId;
	}
	public String getImageOrText() {
		return imageOrText;
	}
	public void setImageOrText(String imageurl) {
		this.imageOrText = imageurl;
	}
	public byte getType() {
		return type;
	}
	public void setType(String type) {
		// Lowercasing makes the type match case-insensitive, so "Banner" and "BANNER" both reach
		// the banner branch.
		String s=type.trim().toLowerCase();
		if(s.compareTo("banner")==0){
			// A banner becomes the fullscreen type when the requested ad size equals either the
			// fullscreen or the medium-screen size; any other size, including null, gives the
			// picture type.
			if(
					Constants.FULLSCREEN_SIZE.equals(ObjectMaintain.urlAttribute.getAdSize())
						||
					Constants.MEDIUMSCREEN_SIZE.equals(ObjectMaintain.urlAttribute.getAdSize())				
			){
				this.type=Constants.FULLSCREEN_TYPE_AD;
			}else{
				this.type=Constants.PICTURE_TYPE_AD;
			}
		}else if(s.compareTo("text")==0){
			this.type=Constants.TEXT_TYPE_AD;
		}else if(s.compareTo("rma")==0){
			this.type=Constants.HTML5_TYPE_AD;
		}else if(s.compareTo("iframe")==0){
			this.type=Constants.IFRAME_TYPE_AD;
		}else if(s.compareTo("javascript")==0){
			this.type=Constants.JAVASCRIPT_TYPE_AD;
		}
	}
}
