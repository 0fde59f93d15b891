/*
 * Contract for fetching ads and sending tracking callbacks, implemented by Ads.
 */
package com.selmerix.handler;

import com.selmerix.common.CustomException;
import com.selmerix.dto.AdDto;

public interface IAdsHandler {
	AdDto[] getAds() throws CustomException;
	AdDto[] getInterstitialAd() throws CustomException;
	public void sendCallBack(String strURL) throws CustomException;
}
