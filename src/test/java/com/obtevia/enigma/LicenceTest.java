/*
 * Opens Settings > licence on the meter and checks that the dialog shown has the title Licence and
 * a message equal to the bundled licence asset read as UTF-8.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void settingsLicenceShowsTheLicenceText() throws Exception {
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		UiSupport.tapMenu(meter, R.id.action_settings, R.id.action_licence);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is read from the asset itself, so the test holds no copy of it that
		// could drift from the file.
		try (InputStream in = meter.getAssets().open("licence/actionbarsherlock.txt")) {
			assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shadowOf(dialog).getMessage().toString());
		}
		assertEquals("Licence", shadowOf(dialog).getTitle().toString());
	}
}
