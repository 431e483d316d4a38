package ford.aspire_ambience;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth serial (RFCOMM, serial-port profile) link to the lights controller. It listens for
 * an incoming connection, connects to a device, then reads and writes the connected stream. Every
 * change of state, each read and write, the connected device's name and any failure are sent to
 * the given Handler with LegroomMainActivity's message codes.
 */
public class LegRoomService {

	private static final String TAG = "LegRoomService";
	private static final String NAME = "LegRoom";
	// The serial-port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// The states, as LegroomMainActivity reads them
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context context;
	private final Handler handler;
	private final BluetoothAdapter adapter;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private int state;

	public LegRoomService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		adapter = BluetoothAdapter.getDefaultAdapter();
		state = STATE_NONE;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState() " + this.state + " -> " + state);
		this.state = state;
		handler.obtainMessage(LegroomMainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return state;
	}

	private void cancelLink() {
		if (connectThread != null) {
			close(connectThread.socket);
			connectThread = null;
		}
		if (connectedThread != null) {
			close(connectedThread.socket);
			connectedThread = null;
		}
	}

	private void stopListening() {
		if (acceptThread != null) {
			close(acceptThread.serverSocket);
			acceptThread = null;
		}
	}

	private void send(int what, String key, String value) {
		Message msg = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Ends any connect or connected work and listens for an incoming connection.
	 */
	public synchronized void start() {
		cancelLink();
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Ends any connect or connected work and connects to the given device.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelLink();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelLink();
		stopListening();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		send(LegroomMainActivity.MESSAGE_DEVICE_NAME, LegroomMainActivity.DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
	}

	/**
	 * Closes everything.
	 */
	public synchronized void stop() {
		cancelLink();
		stopListening();
		setState(STATE_NONE);
	}

	/**
	 * Writes to the connected stream; nothing is written when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			thread = connectedThread;
		}
		thread.write(out);
	}

	/**
	 * A connect that failed or a link that was lost: tells the user, then listens again. Nothing
	 * is done for a thread that start, connect or stop has already ended.
	 */
	private synchronized void failed(Thread thread, int text) {
		if (thread != connectThread && thread != connectedThread)
			return;
		send(LegroomMainActivity.MESSAGE_TOAST, LegroomMainActivity.TOAST, context.getString(text));
		start();
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			Log.e(TAG, "close() failed", e);
		}
	}

	// Waits for an incoming connection until one is made or the server socket is closed.
	private class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket;

		AcceptThread() {
			try {
				serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen() failed", e);
			}
		}

		public void run() {
			try {
				while (serverSocket != null) {
					BluetoothSocket socket = serverSocket.accept();
					synchronized (LegRoomService.this) {
						if (acceptThread == this && (state == STATE_LISTEN || state == STATE_CONNECTING)) {
							connected(socket, socket.getRemoteDevice());
							return;
						}
						close(socket);
						if (acceptThread != this)
							return;
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "accept() failed", e);
			}
		}
	}

	// Makes an outgoing connection to a device.
	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (IOException e) {
				close(socket);
				failed(this, R.string.connect_failed);
				return;
			}
			synchronized (LegRoomService.this) {
				if (connectThread != this) {
					close(socket);
					return;
				}
				connectThread = null;
				connected(socket, device);
			}
		}
	}

	// Reads the connected stream and writes to it.
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				InputStream in = socket.getInputStream();
				int bytes;
				while ((bytes = in.read(buffer)) >= 0) {
					handler.obtainMessage(LegroomMainActivity.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes))
							.sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			close(socket);
			failed(this, R.string.connection_lost);
		}

		void write(byte[] out) {
			try {
				OutputStream stream = socket.getOutputStream();
				stream.write(out);
				handler.obtainMessage(LegroomMainActivity.MESSAGE_WRITE, -1, -1, out).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}
	}
}
