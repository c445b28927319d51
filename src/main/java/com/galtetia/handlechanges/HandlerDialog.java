package com.galtetia.handlechanges;

import android.app.Dialog;
import android.os.Handler;
import android.widget.ListView;

/**
 * Handler of a location search: keeps the progress dialog to close and the list to fill when the
 * search ends (the caller overrides handleMessage).
 */
public class HandlerDialog extends Handler {

	private Dialog dialog;
	private ListView listView;

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}
}
