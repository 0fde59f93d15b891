/*
 * Turns an XML ad-server reply into AdDto objects and stores server-supplied settings in the
 * shared ObjectMaintain.urlAttribute. A non-failure status updates the base and notification URLs
 * and device id fields, then yields one AdDto per ad node. A failure status only sets an error
 * string and returns null.
 */
package com.selmerix.handler;

import com.selmerix.common.Constants;
import com.selmerix.common.CustomException;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.common.XmlParser;
import com.selmerix.dto.AdDto;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResponseHandler {
	
	/**
	 * Compared against the lowercased status, so "FAILURE" also counts as failure.
	 */
	private String FAILURE_STATUS_STRING="failure";
	public AdDto[] getAds(String response) throws CustomException{
	
		return getXmlResponseAds(response);
		
	}
	private AdDto[] getXmlResponseAds(String response) throws CustomException {
	
		AdDto[] ads=null;
		XmlParser xmlParser = null;
	try {
			xmlParser=new XmlParser(response);
			String responseStatus = xmlParser.getNodeValue(Constants.RESPONSE_STATUS);
			
			NodeList adItems=xmlParser.getNodeList(Constants.AD);
			if(responseStatus.toLowerCase().compareTo(this.FAILURE_STATUS_STRING)!=0){
				// These writes change the URLs that Ads builds for later requests and callbacks.
				ObjectMaintain.urlAttribute.setBaseUrl(xmlParser.getNodeValue(Constants.BASE_REQUEST_URL));
				ObjectMaintain.urlAttribute.setNotificationUrl(xmlParser.getNodeValue(Constants.BASE_NOTIFICATION_URL));
				ObjectMaintain.urlAttribute.setUniqueDeviceIdKey(xmlParser.getNodeValue(Constants.UUID_KEY));
				ObjectMaintain.urlAttribute.setUniqueDeviceId(xmlParser.getNodeValue(Constants.UUID_VALUE));
				
				
				if(adItems!=null)	{	
					int length=adItems.getLength();
					if(length>0){
						// One AdDto per ad node, in document order.
						ads=new AdDto[length];
						for(int i=0;i<length;i++){
							ads[i]=new AdDto();
							Element adNode=(Element)adItems.item(i);
							ads[i].setAdId(xmlParser.getNodeValue(adNode, Constants.AD_ID));
							ads[i].setImpression_id(xmlParser.getNodeValue(adNode, Constants.IMPRESSION_ID));
							ads[i].setType(xmlParser.getNodeValue(adNode, Constants.TYPE));
							ads[i].setAction(xmlParser.getNodeValue(adNode, Constants.ACTION));
							ads[i].setAction_item(xmlParser.getNodeValue(adNode, Constants.ACTION_ITEM));
							ads[i].setImageOrText(xmlParser.getNodeValue(adNode, Constants.CREATIVE));
							ads[i].setExpandable_creative(xmlParser.getNodeValue(adNode, Constants.EXPANDABLE_CREATIVE));
							
						}
					}	
				}
			}else{
				// The server's error text is kept only in test mode and only from the first ad
				// node; otherwise a fixed message is stored.
				if(adItems!=null&&adItems.getLength()>0&&ObjectMaintain.urlAttribute.getMode().compareTo("test")==0)	{
					Element errorNode=(Element)adItems.item(0);
					ObjectMaintain.urlAttribute.setErrorString(xmlParser.getNodeValue(errorNode, Constants.ERROR));
				}else{
					ObjectMaintain.urlAttribute.setErrorString("NO ADS TO DISPLAY");
				}
			}
			
		} catch (Exception e) {
			// Any failure in parsing or reading values surfaces as a parser-error CustomException.
			throw new CustomException(Constants.ERR_PARSER, null);
		}finally
		{
			// Runs on success and failure alike, so the parser is deinitialized either way.
			if(xmlParser!=null)xmlParser.deInitialize();	
		}
		return ads;
	
	}
	
}
