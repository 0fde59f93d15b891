/*
 * A disabled grey attribution label, built on the shared ObjectMaintain.context and sized to its
 * text at the bottom-right of a FrameLayout parent.
 */
package com.selmerix.sdk;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selmerix.common.ObjectMaintain;

public class CopyRightsTextView extends TextView{
	public CopyRightsTextView(){
		super(ObjectMaintain.context);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.RIGHT);
		this.setText("ads by Example Ads");
		this.setTextColor(Color.parseColor("#808080"));
		this.setGravity(Gravity.LEFT);
		this.setLayoutParams(params);
		this.setEnabled(false);

	}
	
}
