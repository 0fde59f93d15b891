package com.selmerix.sdk;

import android.app.Activity;

/**
 * The activity an app must declare in its manifest to show SelmeRix ads
 * (SelmeRixUtil.checkForBrowserDeclaration checks for it).
 */
public class SelmeRixActivity extends Activity {
}
