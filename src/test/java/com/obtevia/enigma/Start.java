/*
 * Launches the app the way the platform does: the launch intent that the package manager reports
 * for this package names the activity, which is built and set up with the app's own application
 * object. Before the launch an EngineUnit is paired. After setup the main looper is idled, the
 * whole window is drawn into a bitmap and written to target/start.png, and then the application
 * class and the action bar subtitle are checked.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as Android would (the manifest's application and launcher activity),
 * with the stand-in engine unit paired, and saves a screenshot of the first screen to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		ShadowUnitBluetoothDevice.pair(new EngineUnit());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is looked up by the name in the intent's component, so whichever activity the
		// manifest marks as launcher is the one built.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of the first screen: " + png.getAbsolutePath());

		assertEquals(EnigmaLCApplication.class, activity.getApplication().getClass());
		// Nothing here connects to the unit or marks a purchase owned, and the subtitle shows both
		// states.
		assertEquals("disconnected - FREE TRIAL",
				((SherlockActivity) activity).getSupportActionBar().getSubtitle());
	}
}
