/*
 * Sets static configuration for the library when the activity is created, then on each resume
 * hands control to the library's main screen through the application context.
 */
package com.solvara.android;

import android.app.Activity;
import android.os.Bundle;

import com.weldenix.android.magicviewcontroller.MagicApplication;
import com.weldenix.android.magicviewcontroller.MagicConstants;
import com.weldenix.android.magicviewcontroller.MagicLogin;

public class MainActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// UIFetcher reads this static field when it runs and reports an error if it is still null,
		// so it is assigned before any screen is started.
		MagicConstants.UI_URL = "https://203.0.113.10/MagicViewEditor/frmUiJson.aspx?ProjectID=63&hideFor=Android";
		
		MagicLogin.loginScreenName = "";
		MagicLogin.registerScreenName = "";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume runs each time the activity returns to the foreground, so the main screen is
		// started again on every resume, not only once.
		MagicApplication.startMainScreen(this.getApplicationContext());
    }
}
