/*
 * Runs each link action through a resumed LegroomMainActivity and the real LegRoomService threads,
 * with the controller's address stored in the preferences. socket() asks for a socket to the same
 * address each time and relies on Robolectric returning the one shared socket. So sent() drains
 * what the service wrote, and the input feeder reaches the service's ConnectedThread. Those
 * threads post to the main Handler, so waitForState polls from the test thread and then idles the
 * main looper.
 */
package ford.aspire_ambience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The actions that need a link, through LegroomMainActivity and the real LegRoomService. Robolectric's
 * shared Bluetooth socket plays the lights controller.
 */
@RunWith(RobolectricTestRunner.class)
public class LegRoomServiceTest {

	/**
	 * The controller's address, stored by launch() and also used by DeviceListActivityTest.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0);
	}

	static BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	// What the app has written to the controller since the last call.
	static String sent() throws IOException {
		// Reading drains the sink, so the next call returns only later writes. Tests call sent()
		// once after connecting to discard the bytes written on resume.
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	static LegRoomService service(Activity activity) {
		// Reads the activity's private service field by its name, so renaming that field breaks
		// every test that uses this helper.
		return ReflectionHelpers.getField(activity, "mChatService");
	}

	static void waitForState(Activity activity, int state) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds in all, because the state is set on a
		// service thread.
		for (int i = 0; i < 500 && service(activity).getState() != state; i++) {
			Thread.sleep(10);
		}
		// Runs the queued state-change and other Handler messages, so the views checked next show
		// the new state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(state, service(activity).getState());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ActivityController<LegroomMainActivity> launch() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter.getRemoteDevice(ADDRESS)).setName("Lights");
		// A stored address makes the resume connect by itself, and connect() depends on that.
		prefs().edit().putString("legroomid", ADDRESS).commit();
		return Robolectric.buildActivity(LegroomMainActivity.class).setup();
	}

	private static LegroomMainActivity connect() throws Exception {
		LegroomMainActivity activity = launch().get();
		waitForState(activity, LegRoomService.STATE_CONNECTED);
		return activity;
	}

	@Test
	public void resumeConnectsToStoredControllerAndReplaysColour() throws Exception {
		// The stored last colour and intensity are sent again once the link comes up, and sent()
		// reads them back below.
		prefs().edit().putInt("lastColor", 35).putString("lastintensity", "#c8").commit();
		LegroomMainActivity activity = connect();
		assertEquals("Connected", text(activity, R.id.connection));
		assertEquals("Power ON", text(activity, R.id.power_status));
		assertEquals("Connected to Lights", ShadowToast.getTextOfLatestToast());
		assertEquals("@#C800FF00,10$", sent());
	}

	@Test
	public void swatchTapSendsColourAndIsRemembered() throws Exception {
		LegroomMainActivity activity = connect();
		sent();
		activity.findViewById(R.id.blue).performClick();
		assertEquals("@#551BD5DB,10$", sent());
		ImageView car = (ImageView) activity.findViewById(R.id.imageView1);
		assertEquals(R.drawable.carblue, shadowOf(car.getDrawable()).getCreatedFromResId());
		assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.blue_text)).getCurrentTextColor());
		// Blue is remembered as 33 under lastColor.
		assertEquals(33, prefs().getInt("lastColor", 0));
	}

	@Test
	public void releasingSliderSendsClampedIntensity() throws Exception {
		LegroomMainActivity activity = connect();
		sent();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar1);
		// Each pair holds the slider progress and the value then stored under intensity. hex holds
		// that stored value as it is sent: 10 gives 32, written 20, while 1 and 200 pass through
		// as 01 and C8.
		int[][] cases = { { 10, 32 }, { 1, 1 }, { 200, 200 } };
		String[] hex = { "20", "01", "C8" };
		for (int i = 0; i < cases.length; i++) {
			seekBar.setProgress(cases[i][0]);
			// The message goes out on release, so the stop-tracking listener is called directly
			// after each setProgress.
			shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
			assertEquals("@#" + hex[i] + "FFC200,10$", sent());
			assertEquals(cases[i][1], prefs().getInt("intensity", -1));
		}
	}

	@Test
	public void powerButtonSwitchesOffThenOn() throws Exception {
		LegroomMainActivity activity = connect();
		sent();
		ImageView power = (ImageView) activity.findViewById(R.id.power);
		View block = activity.findViewById(R.id.layout_block);

		power.performClick();
		assertEquals("@#00FFC200,10$", sent());
		assertEquals("Power OFF", text(activity, R.id.power_status));
		assertEquals(View.VISIBLE, block.getVisibility());
		assertEquals(R.drawable.power_on, shadowOf(power.getDrawable()).getCreatedFromResId());

		power.performClick();
		assertEquals("@#F0FFC200,101$", sent());
		assertEquals("Power ON", text(activity, R.id.power_status));
		assertEquals(View.GONE, block.getVisibility());
		assertEquals(R.drawable.power_off, shadowOf(power.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lostLinkListensAgain() throws Exception {
		LegroomMainActivity activity = connect();
		// Closing the feeder ends the stream the ConnectedThread reads. Its loop stops, failed()
		// reports the loss and start() puts the service back to listening.
		shadowOf(socket()).getInputStreamFeeder().close();
		waitForState(activity, LegRoomService.STATE_LISTEN);
		assertEquals("Not connected", text(activity, R.id.connection));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_block).getVisibility());
	}

	@Test
	public void failedConnectListensAgain() throws Exception {
		// The connect is held so that STATE_CONNECTING can be observed, and it is set to fail once
		// released.
		shadowOf(socket()).blockConnect();
		shadowOf(socket()).setConnectException(new IOException("refused"));
		LegroomMainActivity activity = launch().get();
		assertEquals(LegRoomService.STATE_CONNECTING, service(activity).getState());
		// Closing the shared socket releases the blocked connect, which throws. ConnectThread then
		// calls failed(), and the service listens again.
		socket().close();
		waitForState(activity, LegRoomService.STATE_LISTEN);
		assertEquals("Not connected", text(activity, R.id.connection));
	}

	@Test
	public void controllerBytesAreReadAndExitStopsTheLink() throws Exception {
		ActivityController<LegroomMainActivity> controller = launch();
		LegroomMainActivity activity = controller.get();
		waitForState(activity, LegRoomService.STATE_CONNECTED);
		Handler handler = ReflectionHelpers.getField(activity, "mHandler");
		shadowOf(socket()).getInputStreamFeeder().write("ok".getBytes());
		// The main looper is never idled here, so the MESSAGE_READ posted by the ConnectedThread
		// stays queued and hasMessages can see it. The loop waits up to about five seconds.
		for (int i = 0; i < 500 && !handler.hasMessages(LegroomMainActivity.MESSAGE_READ); i++) {
			Thread.sleep(10);
		}
		assertTrue(handler.hasMessages(LegroomMainActivity.MESSAGE_READ));

		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
		// The state is checked only after the full pause, stop and destroy. NONE is the state that
		// stop() leaves.
		controller.pause().stop().destroy();
		assertEquals(LegRoomService.STATE_NONE, service(activity).getState());
	}
}
