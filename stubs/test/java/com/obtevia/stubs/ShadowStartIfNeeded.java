/*
 * STAND-IN for the platform's activity start under Robolectric: Activity.startActivityIfNeeded
 * goes straight to the system service, which Robolectric leaves unanswered, so the screens the
 * app starts that way would never be recorded. Here it starts them as startActivityForResult
 * does (and as the platform does for any screen other than the caller), so a test takes them
 * from shadowOf(activity).getNextStartedActivity().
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
		activity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}
