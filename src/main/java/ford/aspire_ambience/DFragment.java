package ford.aspire_ambience;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The help dialog: what each button of the main screen does.
 */
public class DFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.help_title).setMessage(R.string.help_text)
				.setPositiveButton(R.string.ok, null).create();
	}
}
