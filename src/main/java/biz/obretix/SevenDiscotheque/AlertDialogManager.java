package biz.obretix.SevenDiscotheque;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {
	/**
	 * Shows a simple alert dialog with an OK button that closes it.
	 * 
	 * @param context application context
	 * @param title alert dialog title
	 * @param message alert message
	 * @param status success (true), failure (false) or no icon (null)
	 * */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		// create() rather than show() on the builder lets the title, message, icon and button be
		// set on the dialog itself; it is shown only at the end.
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		if (status != null)
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);

		// This is the only button, and it only dismisses, so the caller is never told which way
		// the dialog closed.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}
}
