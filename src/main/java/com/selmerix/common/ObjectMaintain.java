package com.selmerix.common;

import android.content.Context;

import com.selmerix.dto.ApplicationAttributesDto;
import com.selmerix.dto.UrlAttributeDto;

/**
 * Process-wide state shared across the SDK; context must be set before any SelmeRixUtil call
 * that uses it.
 */
public class ObjectMaintain
{
	public static UrlAttributeDto urlAttribute = null;
	public static Context context = null;
	public static ApplicationAttributesDto applicationAttribute = null;
}
