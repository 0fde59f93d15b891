package com.selmerix.handler;

import com.selmerix.common.CustomException;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.common.XmlParser;
import com.selmerix.dto.AdDto;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the XML ad response. On success it also updates the shared URL settings.
 */
public class ResponseHandler {
	
	private String FAILURE_STATUS_STRING="failure";
	public AdDto[] getAds(String response) throws CustomException{
	
		return getXmlResponseAds(response);
		
	}
	private AdDto[] getXmlResponseAds(String response) throws CustomException {
	
		AdDto[] ads=null;
		String errorString = "Internal Error: Not able to parse the response";
		XmlParser xmlParser = null;
		String errorCode =null ;
	// Any parse error or missing node, including a null response_status, ends up as the single
	// internal parse error.
	try {
			xmlParser=new XmlParser(response);
			String responseStatus = xmlParser.getNodeValue("response_status");
			
			NodeList adItems=xmlParser.getNodeList("ad");
			// Any status other than "failure", in any case, counts as success, and the base URLs
			// and uuid are refreshed from the response.
			if(responseStatus.toLowerCase().compareTo(this.FAILURE_STATUS_STRING)!=0){
				ObjectMaintain.urlAttribute.setBaseUrl(xmlParser.getNodeValue("base_request_url"));
				ObjectMaintain.urlAttribute.setNotificationUrl(xmlParser.getNodeValue("base_notification_url"));
				ObjectMaintain.urlAttribute.setUniuqueDeveiceIdKey(xmlParser.getNodeValue("uuid_key"));
				ObjectMaintain.urlAttribute.setUniquDeviceId(xmlParser.getNodeValue("uuid_val"));
				
				
				if(adItems!=null)	{	
					int length=adItems.getLength();
					if(length>0){
						if(length>0)	{
							ads=new AdDto[length];
							for(int i=0;i<length;i++){
								ads[i]=new AdDto();
								Element adNode=(Element)adItems.item(i);
								ads[i].setAdId(xmlParser.getNodeValue(adNode, "ad_id"));
								ads[i].setImpression_id(xmlParser.getNodeValue(adNode, "impression_id"));
								ads[i].setType(xmlParser.getNodeValue(adNode, "creative_type"));
								ads[i].setAction(xmlParser.getNodeValue(adNode, "action"));
								ads[i].setAction_item(xmlParser.getNodeValue(adNode, "action_item"));
								ads[i].setImageOrText(xmlParser.getNodeValue(adNode, "creative"));
								ads[i].setExpandable_creative(xmlParser.getNodeValue(adNode, "expandable_creative"));
								
							}
						}
					}	
				}
			}else{
				// The server's own error text is shown only in test mode; otherwise a generic
				// message is stored. The ad array stays null.
				if(adItems!=null&&adItems.getLength()>0&&ObjectMaintain.urlAttribute.getMode().compareTo("test")==0)	{
					Element errorNode=(Element)adItems.item(0);
					ObjectMaintain.urlAttribute.setErrorString(xmlParser.getNodeValue(errorNode, "error"));
				}else{
					ObjectMaintain.urlAttribute.setErrorString("NO ADS TO DISPLAY");
				}
			}
			
		} catch (Exception e) {
			throw new CustomException(errorString, errorCode);
		}finally
		{
			// The parser is released on every path, including after an exception.
			if(xmlParser!=null)xmlParser.deInitialize();	
		}
		return ads;
	
	}
	
}
