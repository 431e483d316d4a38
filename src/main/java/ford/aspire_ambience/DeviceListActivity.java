package ford.aspire_ambience;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired devices. A tap stores the device's address under "legroomid", where
 * LegroomMainActivity looks for the controller to connect to, and returns RESULT_OK. Backing out
 * stores nothing and returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements OnItemClickListener {

	private final ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> devices = new ArrayAdapter<String>(this, R.layout.message);
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			devices.add(device.getName() + "\n" + device.getAddress());
			addresses.add(device.getAddress());
		}

		ListView list = new ListView(this);
		list.setAdapter(devices);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getSharedPreferences("myPrefs", MODE_PRIVATE).edit().putString("legroomid", addresses.get(position))
				.commit();
		setResult(Activity.RESULT_OK);
		finish();
	}
}
