/*
 * Drives the controller-picking flow across LegroomMainActivity and DeviceListActivity on a
 * shadowed Bluetooth adapter. One test follows the connect button to the device list, backs out,
 * picks the paired controller and hands RESULT_OK back until the real service connects. The other
 * covers the connect button when Bluetooth has been switched off after launch.
 */
package ford.aspire_ambience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	/**
	 * A second paired device, added ahead of the controller so the list has two rows and the
	 * controller is not the first one.
	 */
	private static final String OTHER = "66:77:88:99:AA:BB";

	@Test
	public void connectButtonPicksPairedControllerAndConnects() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// LinkedHashSet keeps insertion order, so the controller's row sits at position 1, as the
		// later asserts expect.
		Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
		paired.add(adapter.getRemoteDevice(OTHER));
		paired.add(adapter.getRemoteDevice(LegRoomServiceTest.ADDRESS));
		shadowOf(adapter.getRemoteDevice(LegRoomServiceTest.ADDRESS)).setName("Lights");
		shadowOf(adapter).setBondedDevices(paired);
		ActivityController<LegroomMainActivity> main = Robolectric.buildActivity(LegroomMainActivity.class).setup();

		main.get().findViewById(R.id.connect).performClick();
		Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

		DeviceListActivity back = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		// Backing out keeps the RESULT_CANCELED that onCreate sets before anything else, and
		// leaves no address stored.
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertFalse(LegRoomServiceTest.prefs().contains("legroomid"));

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		// onCreate sets a bare ListView as the whole content view, so it is the first child of the
		// content frame.
		ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, devices.getCount());
		assertEquals("Lights\n" + LegRoomServiceTest.ADDRESS, devices.getItemAtPosition(1));
		shadowOf(devices).performItemClick(1);
		assertEquals(LegRoomServiceTest.ADDRESS, LegRoomServiceTest.prefs().getString("legroomid", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());

		// The result arrives between pause and resume, as Android delivers it. The resume then
		// connects to the stored address, and waitForState allows about five seconds for that.
		main.pause();
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, null);
		main.resume();
		LegRoomServiceTest.waitForState(main.get(), LegRoomService.STATE_CONNECTED);
		assertEquals("Connected to Lights", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectButtonWithBluetoothOffAsksToEnableFirst() {
		// Bluetooth is on during setup, so launch asks for nothing. It is then switched off so
		// that only the connect button's check sees it off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LegroomMainActivity main = Robolectric.setupActivity(LegroomMainActivity.class);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		main.findViewById(R.id.connect).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// Turning the adapter on before RESULT_OK arrives lets the main screen go straight on to
		// the device list.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
