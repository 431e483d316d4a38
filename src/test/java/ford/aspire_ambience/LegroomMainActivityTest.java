/*
 * Checks the main screen with no controller address stored by its helper: what launch shows, how
 * it reacts to a missing or switched-off Bluetooth adapter, and the main, help, colour, power and
 * menu controls. launch() turns the adapter on before setup so no enable request is made. It then
 * idles the main looper so that work posted during setup has already run.
 */
package ford.aspire_ambience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LegroomMainActivityTest {

	private static LegroomMainActivity launch() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LegroomMainActivity activity = Robolectric.setupActivity(LegroomMainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void launchShowsMainScreen() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Only create has run at this point, so the main button's animation is already set by
		// create.
		ActivityController<LegroomMainActivity> controller = Robolectric.buildActivity(LegroomMainActivity.class).create();
		assertNotNull(controller.get().findViewById(R.id.view).getAnimation());
		LegroomMainActivity activity = controller.start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.imageView1, R.id.red, R.id.blue, R.id.green, R.id.amber, R.id.white,
				R.id.seekBar1, R.id.exit, R.id.view, R.id.connect, R.id.power, R.id.help }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals("Amber", LegRoomServiceTest.text(activity, R.id.amber_text));
		assertEquals("Not connected", LegRoomServiceTest.text(activity, R.id.connection));
		assertEquals("Power OFF", LegRoomServiceTest.text(activity, R.id.power_status));
	}

	@Test
	public void noBluetoothAdapterToastsAndCloses() {
		// With Bluetooth unsupported the default adapter is absent, and create alone is enough to
		// show the toast and finish.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		LegroomMainActivity activity = Robolectric.buildActivity(LegroomMainActivity.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAtLaunchAsksToEnableIt() {
		// The adapter is left off here, so setup itself starts the enable request.
		ActivityController<LegroomMainActivity> yes = Robolectric.buildActivity(LegroomMainActivity.class).setup();
		Intent request = shadowOf(yes.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(yes.get()).receiveResult(request, Activity.RESULT_OK, null);
		// After RESULT_OK the activity holds a service.
		assertNotNull(ReflectionHelpers.getField(yes.get(), "mChatService"));

		// A second launch, again with Bluetooth off, answers the same request with
		// RESULT_CANCELED.
		LegroomMainActivity no = Robolectric.setupActivity(LegroomMainActivity.class);
		shadowOf(no).receiveResult(shadowOf(no).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
				null);
		assertEquals(no.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(no.isFinishing());
	}

	@Test
	public void mainButtonHidesAndShowsTheOthers() {
		LegroomMainActivity activity = launch();
		activity.findViewById(R.id.view).performClick();
		// Advances the main looper's clock by two seconds, so work that the click posts with a
		// delay has run before visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (int id : new int[] { R.id.connect, R.id.power, R.id.help }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		activity.findViewById(R.id.view).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (int id : new int[] { R.id.connect, R.id.power, R.id.help }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			// Once shown again, the buttons must also be enabled, not only visible.
			assertTrue(activity.findViewById(id).isEnabled());
		}
	}

	@Test
	public void helpShowsTheHelpDialog() {
		LegroomMainActivity activity = launch();
		activity.findViewById(R.id.help).performClick();
		// Pending main-looper work from the click runs before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.help_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void colourAndPowerAlertWhileNotConnected() {
		LegroomMainActivity activity = launch();
		for (int id : new int[] { R.id.red, R.id.power }) {
			// Clearing the shadow's record makes each iteration see only its own dialog, not the
			// red swatch's.
			ShadowAlertDialog.reset();
			activity.findViewById(id).performClick();
			assertEquals(activity.getString(R.string.not_connected_alert),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void optionsMenuInflates() {
		// A Robolectric menu object is enough for the menu to inflate and for the method to return
		// true.
		assertTrue(launch().onCreateOptionsMenu(new RoboMenu()));
	}
}
