/*
 * Keeps at most one non-cancelable spinner dialog on screen; show() does nothing while one is
 * open, and hide() dismisses it.
 */
package jp.belnevan.box;

import android.app.ProgressDialog;
import android.content.Context;

public final class Indicator {
	private static ProgressDialog dialog;

	public static final void show(Context context) {
		if (dialog != null) {
			return;
		}
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
		dialog.show();
	}

	public static final void hide() {
		if (dialog == null)
			return;
		dialog.dismiss();
		// Clearing the field lets the next show() create a fresh dialog.
		dialog = null;
	}
}
