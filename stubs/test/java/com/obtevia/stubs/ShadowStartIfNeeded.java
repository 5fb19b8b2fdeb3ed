/*
 * STAND-IN for the system's activity start under Robolectric: Activity.startActivityIfNeeded
 * goes straight to the activity task service, which Robolectric neither runs nor records, so the
 * intent the app started (and its extras) would be lost. Here it starts the screen as
 * startActivityForResult does, unless the screen asked for is the caller itself (then nothing is
 * needed and it answers false); a test takes the intent with getNextStartedActivity().
 */
package com.obtevia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowStartIfNeeded extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		if (activity.getClass().getName().equals(intent.getComponent().getClassName()))
			return false;
		activity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}
