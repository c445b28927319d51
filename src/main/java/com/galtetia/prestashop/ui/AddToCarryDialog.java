/*
 * Dialog with one number field: on the keyboard's done or enter action it parses the text as the
 * quantity, hands the item and quantity to the host activity through AddToCarryDialogListener and
 * closes. The host activity must implement that interface. Text that is not a whole number keeps
 * the dialog open, shows a toast and empties the field.
 */
package com.galtetia.prestashop.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.makeapp.R;
import com.galtetia.prestashop.utils.Utils;

/**
 * Asks how many units of an attraction's product to add to the cart and hands the quantity to the
 * activity, like ModifyCarryDialog does for a line already in the cart.
 */
public class AddToCarryDialog extends DialogFragment implements TextView.OnEditorActionListener {

	private EditText mEditText;
	private AttractionJSON item;

	public interface AddToCarryDialogListener {
		void onFinishAddDialog(AttractionJSON item, int cantidad);
	}

	public AddToCarryDialog() {
		// Gives the no-argument form a blank item, so item is never null when onCreateView reads
		// its name.
		this.item = new AttractionJSON();
	}

	public AddToCarryDialog(AttractionJSON item) {
		this.item = item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.prestashop_fragment_dialog_modify_cart, container);
		mEditText = (EditText) view.findViewById(R.id.lbl_edit);
		getDialog().setTitle("Añadir al carrito");
		((TextView) view.findViewById(R.id.lbl_description)).setText(item.getName());
		((TextView) view.findViewById(R.id.lbl_unit)).setText(Utils.UNIDAD);
		mEditText.requestFocus();
		// Opens the soft keyboard with the dialog so the number can be typed at once.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mEditText.setOnEditorActionListener(this);
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL covers the Enter key of a hardware keyboard, which reports no editor action.
		if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) {
			try {
				// The cast to the listener sits inside the same try, so a host without the
				// interface also ends in the error toast.
				int cantidad = Integer.valueOf(mEditText.getText().toString());
				((AddToCarryDialogListener) getActivity()).onFinishAddDialog(item, cantidad);
				this.dismiss();
				return true;
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error en cantidad", Toast.LENGTH_SHORT).show();
				mEditText.setText("");
			}
		}
		// False leaves other actions to the field's default handling.
		return false;
	}
}
