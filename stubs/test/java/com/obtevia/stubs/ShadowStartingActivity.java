/*
 * STAND-IN joining: under Robolectric, Activity.startActivityIfNeeded goes to a system task
 * manager that starts nothing and records nothing. This passes it on to startActivityForResult,
 * as Android starts the screen, so that a test can take the intent the app started
 * (getNextStartedActivity) and open that screen.
 */
package com.obtevia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowStartingActivity extends ShadowActivity {

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		realActivity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}
