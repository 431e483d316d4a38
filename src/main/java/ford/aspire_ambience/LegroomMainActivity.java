/*
 * Drives a Bluetooth-controlled ambient light from one screen of colour swatches, an intensity
 * slider and a floating button menu. Each user action builds a text command of the form "@" + "#"
 * + two hex intensity digits + six hex colour digits + "," + the timing_packet string resource +
 * "$", which sendMessage uppercases and writes through LegRoomService only while it reports
 * STATE_CONNECTED. The service reports back through mHandler, which updates the connection and
 * power labels and, on connect, replays the saved colour and intensity. SharedPreferences hold the
 * last intensity, colour and device address so they survive restarts.
 */
package ford.aspire_ambience;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class LegroomMainActivity extends FragmentActivity implements OnClickListener {

	// Debugging
	private static final String TAG = "BluetoothChat";
	/**
	 * When true, lifecycle callbacks, handler state changes and editor actions are logged.
	 */
	private static final boolean D = true;
	/**
	 * fabMain toggles the menu; the other three slide out from and back under it through showMenu
	 * and hideMenu.
	 */
	private FloatingActionButton fabConnect, fabMain, fabPower, fabHelp;

	// Message types sent from the LegRoomService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * Codes saved under the "lastColor" preference and matched in setLastColor; they only need to
	 * differ from one another.
	 */
	private static final int COLOR_WHITE = 31;
	private static final int COLOR_RED = 32;
	private static final int COLOR_BLUE = 33;
	private static final int COLOR_AMBER = 34;
	private static final int COLOR_GREEN = 35;

	/**
	 * Colour swatches; clicks on these go to this activity's onClick, not to the anonymous
	 * listener used by the buttons.
	 */
	private View red, blue, green, white, amber;

	private ImageView carImageView, imgExit;
	private TextView connectionView, ambertext, greentext, whitetext, bluetext, redtext, powerView;
	// Key names received from the LegRoomService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SWICH_ON_BT = 3;

	// Layout Views
	private TextView mTitle;
	private ListView mConversationView;
	private EditText mOutEditText;
	private Button mSendButton;
	private LinearLayout layoutBlock;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;
	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private LegRoomService mChatService = null;
	private SeekBar seekBar;
	private SharedPreferences myPrefs;
	private SharedPreferences.Editor prefsEditor;
	private Animation rotate;
	/**
	 * Resting Y positions of the menu buttons, recorded by hideMenu and reused by showMenu; they
	 * stay 0 until hideMenu has run once.
	 */
	private float topY, middleY, bottomY, centerY;
	private int bottomPadding;
	/**
	 * Tracks what the power button will do next; it is also forced to true whenever the service
	 * reports a connection.
	 */
	private boolean powerOn;
	/**
	 * Intensity part of a command, "#" plus two hex digits; the power button overwrites it with
	 * "#F0" or "#00".
	 */
	String lastIntensity = "#FB";
	/**
	 * items and colorValues are parallel by index: index 0 is red "FF0000", 1 blue, 2 green, 3
	 * amber, 4 white, and onClick uses the same indexes.
	 */
	private String[] items = { "Red", "Blue", "Green", "Amber", "White" };
	private String[] colorValues = { "FF0000", "1BD5DB", "00FF00", "FFC200", "FFFFFF" };
	/**
	 * Colour part of the most recent command, reused by the slider and power button so they resend
	 * the current colour.
	 */
	String lastSelect = "FF0000";

	boolean connectDevice;
	/**
	 * Starts true, so the first tap on fabMain hides the menu; the hide listeners read it when
	 * their animation ends.
	 */
	private boolean menuVisible = true;

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Loads the font from assets on each call and applies it to one label.
	 */
	private void initFont(TextView textView) {
		Typeface type = Typeface.createFromAsset(getAssets(), "fonts/helveticaneueltstdlt.otf");
		textView.setTypeface(type);
	}

	/**
	 * Disables all four buttons while the rotate animation runs so a second tap cannot start an
	 * overlapping move; they are enabled again in onAnimationEnd.
	 */
	private void showMenu() {
		menuVisible = true;
		fabMain.setEnabled(false);
		fabConnect.setEnabled(false);
		fabPower.setEnabled(false);
		fabHelp.setEnabled(false);

		fabConnect.setVisibility(View.VISIBLE);
		fabPower.setVisibility(View.VISIBLE);
		fabHelp.setVisibility(View.VISIBLE);

		// Moves the buttons back to the positions hideMenu saved, so hideMenu must have run at
		// least once or they slide to Y = 0.
		fabConnect.animate().y(topY);
		fabPower.animate().y(middleY);
		fabHelp.animate().y(bottomY);
		fabMain.startAnimation(rotate);

		rotate.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fabMain.setEnabled(true);
				fabConnect.setEnabled(true);
				fabPower.setEnabled(true);
				fabHelp.setEnabled(true);
			}
		});

	}

	/**
	 * Saves each button's current Y, then slides all three onto fabMain's Y and hides them when
	 * the slide ends.
	 */
	private void hideMenu() {
		menuVisible = false;
		fabMain.setEnabled(false);

		// Recording positions before the move matters: after the slide all three sit at centerY
		// and their real positions would be lost.
		centerY = fabMain.getY();
		topY = fabConnect.getY();
		middleY = fabPower.getY();
		bottomY = fabHelp.getY();
		fabConnect.animate().y(centerY).setListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// If showMenu ran before this slide finished, menuVisible is true again and the
				// button is left visible instead of vanishing under fabMain.
				if (!menuVisible) {
					fabConnect.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		fabPower.animate().y(centerY).setListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!menuVisible) {
					fabPower.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		fabHelp.animate().y(centerY).setListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!menuVisible) {
					fabHelp.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		// Stops the rotation that showMenu started, then lets the main button take taps again.
		fabMain.clearAnimation();
		fabMain.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.e(TAG, "+++ ON CREATE +++");
		// requestWindowFeature must come before setContentView or the window feature cannot be
		// applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.colorlayout);
		// One editor is kept for the whole activity; every write below ends with commit() so
		// values are stored at once.
		myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		prefsEditor = myPrefs.edit();

		rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);

		connectDevice = false;

		// Paired by index with items and colorValues; only the first five entries are read by the
		// loop below.
		final int[] values = { -167837696, -182725157, -184484096, -167785217, -167788032, -167772161 };

		final ArrayList<ColorRecord> colorRecords = new ArrayList<ColorRecord>();
		for (int i = 0; i < items.length; i++) {
			ColorRecord colorRecord = new ColorRecord(items[i], values[i], colorValues[i]);
			colorRecords.add(colorRecord);
		}

		// User Interface
		blue = findViewById(R.id.blue);
		red = findViewById(R.id.red);
		green = findViewById(R.id.green);
		white = findViewById(R.id.white);
		amber = findViewById(R.id.amber);
		blue.setOnClickListener(this);
		red.setOnClickListener(this);
		green.setOnClickListener(this);
		white.setOnClickListener(this);
		amber.setOnClickListener(this);

		carImageView = (ImageView) findViewById(R.id.imageView1);

		connectionView = (TextView) findViewById(R.id.connection);
		powerView = (TextView) findViewById(R.id.power_status);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// Without an adapter nothing else can work, so the activity closes before looking up
			// the remaining views.
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			fabMain = (FloatingActionButton) findViewById(R.id.view);
			fabConnect = (FloatingActionButton) findViewById(R.id.connect);
			fabPower = (FloatingActionButton) findViewById(R.id.power);
			fabHelp = (FloatingActionButton) findViewById(R.id.help);

			layoutBlock = (LinearLayout) findViewById(R.id.layout_block);

			seekBar = (SeekBar) findViewById(R.id.seekBar1);

			// Progress runs 0 to 251, and 251 is 0xFB, so the intensity always fits in two hex
			// digits.
			seekBar.setMax(251);
			// Restores the last saved slider position; 0 when nothing was saved yet.
			seekBar.setProgress(myPrefs.getInt("intensity", 0));
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				String hex;

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					// The command is sent only when the user lifts a finger, so dragging sends
					// nothing until release.
					int progress = seekBar.getProgress();
					// Values 2 to 30 are raised to 32, so, for example, progress 10 becomes 32,
					// which is hex "20" and is sent as "#20"; 0 and 1 pass through unchanged.
					if (progress >= 2 && progress <= 30) {
						progress = 32;
					}
					// Pads single hex digits: after the clamp only 0 and 1 reach here, giving "00"
					// and "01"; 200 gives "c8", uppercased later to "C8".
					if (progress <= 15) {
						hex = "0" + Integer.toHexString(progress);
					} else {
						hex = Integer.toHexString(progress);
					}
					prefsEditor.putInt("intensity", progress);
					prefsEditor.putString("lastintensity", "#" + hex);
					prefsEditor.commit();
					// Re-reads the value just committed, uppercases it, and sends it with the
					// current lastSelect colour, for example "@#FBFF0000," + timing_packet + "$"
					// at full intensity on red.
					String lastIntensity = myPrefs.getString("lastintensity", "#55").toUpperCase();
					sendMessage("@" + lastIntensity + lastSelect + "," + getResources().getString(R.string.timing_packet)
							+ "$");

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}
			});

			// Shared by the four floating buttons and the exit image; colour swatches use the
			// activity's own onClick instead.
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View view) {

					switch (view.getId()) {

					case R.id.exit:
						finish();
						break;
					case R.id.connect:

						// If Bluetooth is off, the enable request returns to onActivityResult with
						// REQUEST_SWICH_ON_BT, which clicks this button again.
						if (!mBluetoothAdapter.isEnabled()) {
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, REQUEST_SWICH_ON_BT);

						} else {

							// Stops any running session before a new device is chosen; when this
							// activity resumes, onResume starts it again only if its state reads
							// STATE_NONE.
							if (mChatService != null) {
								mChatService.stop();
							}

							hideMenu();
							menuVisible = false;
							Intent serverIntent = new Intent(LegroomMainActivity.this, DeviceListActivity.class);
							startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);

						}

						break;

					case R.id.view:

						// Toggles between the two menu animations; the flag is also set inside
						// each method, so these assignments only repeat it.
						if (menuVisible) {

							hideMenu();
							menuVisible = false;

						} else {
							showMenu();
							menuVisible = true;
						}

						break;

					case R.id.power:

						hideMenu();
						menuVisible = false;

						String timing_packet = getResources().getString(R.string.timing_packet);

						// connectionStatus is set only by mHandler, so the power button acts only
						// after the service has reported STATE_CONNECTED.
						if (!connectionStatus) {
							Utility.Alert(LegroomMainActivity.this);

						} else {

							// Turning on sends intensity "#F0" with "1" appended after the timing
							// packet; turning off sends "#00" with no extra digit.
							if (!powerOn) {

								fabPower.setImageResource(R.drawable.power_off);
								lastIntensity = "#F0";

								sendMessage("@" + lastIntensity + lastSelect + "," + timing_packet + "1$");

								// Saves the slider position as 251 so the slider shows full when
								// restored, while the command just sent used "#F0".
								prefsEditor.putInt("intensity", 251);
								prefsEditor.commit();
								powerOn = true;

								powerView.setText(R.string.poweron);
								layoutBlock.setVisibility(View.GONE);
								powerView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

							} else {

								// Off state: intensity "#00" with the current colour, the slider
								// saved as 0, and the layout block shown again.
								lastIntensity = "#00";

								sendMessage("@" + lastIntensity + lastSelect + "," + timing_packet + "$");
								fabPower.setImageResource(R.drawable.power_on);

								prefsEditor.putInt("intensity", 0);
								prefsEditor.commit();
								powerOn = false;

								powerView.setText(R.string.powerff);
								layoutBlock.setVisibility(View.VISIBLE);

								powerView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

							}
						}

						break;

					case R.id.help:

						hideMenu();

						menuVisible = false;

						// Opens the help dialog through the support fragment manager, which is why
						// this activity extends FragmentActivity.
						FragmentManager fm = getSupportFragmentManager();
						new DFragment().show(fm, "Dialog Fragment");

						break;

					}
				}
			};

			fabMain.setOnClickListener(listener);
			fabConnect.setOnClickListener(listener);
			fabHelp.setOnClickListener(listener);
			fabPower.setOnClickListener(listener);

			TextView intensity = (TextView) findViewById(R.id.textView1);
			TextView color = (TextView) findViewById(R.id.textView2);
			ambertext = (TextView) findViewById(R.id.amber_text);
			greentext = (TextView) findViewById(R.id.green_text);
			bluetext = (TextView) findViewById(R.id.blue_text);
			redtext = (TextView) findViewById(R.id.red_text);
			whitetext = (TextView) findViewById(R.id.white_text);

			imgExit = (ImageView) findViewById(R.id.exit);
			imgExit.setOnClickListener(listener);
			// Set Font
			initFont(connectionView);
			initFont(intensity);
			initFont(color);
			initFont(ambertext);
			initFont(greentext);
			initFont(bluetext);
			initFont(redtext);
			initFont(whitetext);

			// Starts hidden; mHandler shows it again when the service reports it is not connected.
			layoutBlock.setVisibility(View.GONE);

			// Plays the rotation once on launch; no listener is attached yet, so nothing happens
			// when it ends.
			fabMain.startAnimation(rotate);
		}

	}

	/**
	 * Makes sure Bluetooth is on before creating the session: either sets it up at once or defers
	 * setupChat to onActivityResult with REQUEST_ENABLE_BT.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (D)
			Log.e(TAG, "++ ON START ++");
		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the session
		} else {
			// Guarded so returning from another activity does not replace a running service and
			// its handler.
			if (mChatService == null)
				setupChat();
		}

	}

	/**
	 * Restarts the service and reconnects to a saved device each time the screen returns, unless
	 * the launching intent carries a "connectVar" extra.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.

		if (mChatService != null) {
			// getExtras() may return null, so it is checked before containsKey.
			if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("connectVar")) {
				// Only if the state is 0 (none), do we know that we
				// haven't started already
				if (mChatService.getState() == LegRoomService.STATE_NONE) {
					// Start the Bluetooth chat services
					mChatService.start();
				}

				// Reconnects only when a device address was saved under "legroomid"; an empty
				// string skips the attempt.
				if (myPrefs.getString("legroomid", "").length() > 0) {

					String macId = myPrefs.getString("legroomid", "");

					Log.i("MACI123D", macId);

					// getRemoteDevice throws IllegalArgumentException if the saved string is not a
					// valid Bluetooth address.
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macId);
					mChatService.connect(device);

				}

			}
		}
	}

	/**
	 * Replays the saved state after a connection: intensity from preferences and a performClick on
	 * the saved swatch, which sends the colour command through onClick.
	 */
	private void setLastColor() {
		lastIntensity = myPrefs.getString("lastintensity", "#55").toUpperCase();
		// Defaults here are "#55" and 85; 85 is hex 0x55, so an unsaved slider and an unsaved
		// intensity string agree.
		seekBar.setProgress(myPrefs.getInt("intensity", 85));
		int color = myPrefs.getInt("lastColor", COLOR_AMBER);

		// An unknown saved code matches no case, so nothing is clicked and no command is sent.
		switch (color) {

		case COLOR_AMBER:
			amber.performClick();
			break;
		case COLOR_BLUE:
			blue.performClick();
			break;
		case COLOR_GREEN:
			green.performClick();
			break;
		case COLOR_WHITE:
			white.performClick();
			break;
		case COLOR_RED:
			red.performClick();
			break;
		}

	}

	/**
	 * Creates the service bound to mHandler, so all state and data reports arrive on the main
	 * thread through that handler.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");

		// Initialize the array adapter for the conversation thread
		mConversationArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);

		connectionView = (TextView) findViewById(R.id.connection);

		// Initialize the LegRoomService to perform bluetooth connections
		mChatService = new LegRoomService(this, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (D)
			Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (D)
			Log.e(TAG, "-- ON STOP --");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}

	/**
	 * Asks the user to make this device discoverable for 300 seconds, unless it already is.
	 */
	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	/**
	 * Silently drops the command when there is no service, it is not connected, or the string is
	 * empty.
	 */
	private void sendMessage(String message) {

		Log.i("NEW COLOR", message);

		// Check that we're actually connected before trying anything
		if (mChatService != null)
			if (mChatService.getState() == LegRoomService.STATE_CONNECTED) {

				// Get the message bytes and tell the LegRoomService to write
				if (message.length() > 0) {
					// Uppercasing the whole command makes the hex digits match whatever case
					// Integer.toHexString produced; getBytes uses the platform default charset.
					byte[] send = message.toUpperCase().getBytes();
					mChatService.write(send);
					// Reset out string buffer to zero
					mOutStringBuffer.setLength(0);
				}

			}
	}

	/**
	 * Sends an edited line when the return key is released; returning true marks every editor
	 * action as handled.
	 */
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, send the message
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
			}
			if (D)
				Log.i(TAG, "END onEditorAction");
			return true;
		}
	};

	/**
	 * Mirrors the service's last reported state: true only after STATE_CONNECTED, false after
	 * connecting, listen or none.
	 */
	private boolean connectionStatus = false;

	// The Handler that gets information back from the LegRoomService
	private final Handler mHandler = new Handler() {
		// Runs on the main thread, so it can update views directly from service reports.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				// Connected: labels turn green, power is shown as on and the layout block is
				// hidden before setLastColor replays the saved colour.
				case LegRoomService.STATE_CONNECTED:

					connectionView.setText(R.string.title_connected_to);
					connectionView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

					powerOn = true;
					powerView.setText(R.string.poweron);
					layoutBlock.setVisibility(View.GONE);
					powerView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

					fabPower.setImageResource(R.drawable.power_off);
					connectionStatus = true;
					// Called after connectionStatus is set so the replayed colour command goes out
					// on the new connection.
					setLastColor();

					break;
				// While connecting, the power label reads off and the connection label is white,
				// but the layout block keeps its previous visibility.
				case LegRoomService.STATE_CONNECTING:
					connectionView.setText(R.string.title_connecting);
					powerView.setText(R.string.powerff);
					powerView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
					connectionView.setTextColor(getResources().getColor(android.R.color.white));
					connectionStatus = false;
					break;
				// Listen and none are treated the same: not connected, power off, layout block
				// shown.
				case LegRoomService.STATE_LISTEN:
				case LegRoomService.STATE_NONE:
					connectionView.setText(R.string.title_not_connected);
					powerView.setText(R.string.powerff);
					layoutBlock.setVisibility(View.VISIBLE);
					connectionStatus = false;
					powerView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
					connectionView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
					break;
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);

				break;
			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				break;
			// The device name comes in the message bundle under DEVICE_NAME and is shown in a
			// short toast.
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};

	/**
	 * Handles the three request codes; declining either Bluetooth enable request closes the
	 * activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		// The chosen device is not read from data here; the connection in onResume uses the
		// address saved under "legroomid".
		case REQUEST_CONNECT_DEVICE:

			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "onActivityResult REQUEST_CONNECT_DEVICE");
			}
			break;
		// Bluetooth is now on, so the session that onStart deferred is created here.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;

		case REQUEST_SWICH_ON_BT:

			if (resultCode == Activity.RESULT_OK) {

				// Repeats the connect tap now that Bluetooth is on, which stops the service and
				// opens the device list.
				fabConnect.performClick();

			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "Please, Enable Bluetooth", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	private void checkForConnection() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;

	}

	/**
	 * Handles the five colour swatches: saves the choice, sends it with the saved intensity, swaps
	 * the car image and highlights the chosen label.
	 */
	@Override
	public void onClick(View view) {
		// Uses the service state directly rather than connectionStatus; when not connected only
		// the alert is shown.
		if (mChatService.getState() != LegRoomService.STATE_CONNECTED) {

			Utility.Alert(LegroomMainActivity.this);

		} else {

			String timing_packet = getResources().getString(R.string.timing_packet);
			// Intensity comes from preferences, so a colour change keeps the brightness last set
			// by the slider.
			String lastIntensity = myPrefs.getString("lastintensity", "#55").toUpperCase();

			switch (view.getId()) {
			// Each case sets lastSelect so later slider and power commands reuse this colour; the
			// indexes match items and colorValues.
			case R.id.red:

				lastSelect = colorValues[0];
				prefsEditor.putInt("lastColor", COLOR_RED);
				prefsEditor.commit();

				sendMessage("@" + lastIntensity + colorValues[0] + "," + timing_packet + "$");
				// The car image is swapped after sending, whether or not the write succeeded.
				carImageView.setImageResource(R.drawable.carred);

				// Only the chosen colour's label is white; the other four are set back to black.
				whitetext.setTextColor(getResources().getColor(android.R.color.black));
				greentext.setTextColor(getResources().getColor(android.R.color.black));
				ambertext.setTextColor(getResources().getColor(android.R.color.black));
				redtext.setTextColor(getResources().getColor(android.R.color.white));
				bluetext.setTextColor(getResources().getColor(android.R.color.black));

				break;

			case R.id.green:

				lastSelect = colorValues[2];

				prefsEditor.putInt("lastColor", COLOR_GREEN);
				prefsEditor.commit();

				sendMessage("@" + lastIntensity + colorValues[2] + "," + timing_packet + "$");
				carImageView.setImageResource(R.drawable.cargreen);

				whitetext.setTextColor(getResources().getColor(android.R.color.black));
				greentext.setTextColor(getResources().getColor(android.R.color.white));
				ambertext.setTextColor(getResources().getColor(android.R.color.black));
				redtext.setTextColor(getResources().getColor(android.R.color.black));
				bluetext.setTextColor(getResources().getColor(android.R.color.black));

				break;

			case R.id.amber:

				lastSelect = colorValues[3];

				prefsEditor.putInt("lastColor", COLOR_AMBER);
				prefsEditor.commit();

				sendMessage("@" + lastIntensity + colorValues[3] + "," + timing_packet + "$");
				carImageView.setImageResource(R.drawable.caryellow);

				whitetext.setTextColor(getResources().getColor(android.R.color.black));
				greentext.setTextColor(getResources().getColor(android.R.color.black));
				ambertext.setTextColor(getResources().getColor(android.R.color.white));
				redtext.setTextColor(getResources().getColor(android.R.color.black));
				bluetext.setTextColor(getResources().getColor(android.R.color.black));

				break;

			case R.id.blue:

				lastSelect = colorValues[1];

				prefsEditor.putInt("lastColor", COLOR_BLUE);
				prefsEditor.commit();

				sendMessage("@" + lastIntensity + colorValues[1] + "," + timing_packet + "$");
				carImageView.setImageResource(R.drawable.carblue);

				whitetext.setTextColor(getResources().getColor(android.R.color.black));
				greentext.setTextColor(getResources().getColor(android.R.color.black));
				ambertext.setTextColor(getResources().getColor(android.R.color.black));
				redtext.setTextColor(getResources().getColor(android.R.color.black));
				bluetext.setTextColor(getResources().getColor(android.R.color.white));

				break;

			case R.id.white:

				lastSelect = colorValues[4];

				prefsEditor.putInt("lastColor", COLOR_WHITE);
				prefsEditor.commit();

				sendMessage("@" + lastIntensity + colorValues[4] + "," + timing_packet + "$");
				carImageView.setImageResource(R.drawable.carwhite);

				whitetext.setTextColor(getResources().getColor(android.R.color.white));
				greentext.setTextColor(getResources().getColor(android.R.color.black));
				ambertext.setTextColor(getResources().getColor(android.R.color.black));
				redtext.setTextColor(getResources().getColor(android.R.color.black));
				bluetext.setTextColor(getResources().getColor(android.R.color.black));

				break;

			}

		}

	}
}
