package ford.aspire_ambience;

import android.app.AlertDialog;
import android.content.Context;

public class Utility {

	/**
	 * Tells the user that the lights are not connected and that a connection comes first.
	 */
	public static void Alert(Context context) {
		new AlertDialog.Builder(context).setMessage(R.string.not_connected_alert).setPositiveButton(R.string.ok, null)
				.show();
	}
}
