/*
 * Dialog that asks for a new quantity for one order line and hands it back to the hosting
 * activity. The activity must implement ModifyCarryDialogListener; when the user presses Done or
 * Enter, onEditorAction parses the text as an integer, calls onFinishEditDialog with the line, the
 * quantity and the list position, and dismisses the dialog. The line and the position are saved in
 * the instance state so that a dialog recreated by the system shows the same line.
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

import com.galtetia.makeapp.R;
import com.galtetia.prestashop.model.ItemPedido;
import com.galtetia.prestashop.utils.Utils;

public class ModifyCarryDialog extends DialogFragment implements TextView.OnEditorActionListener{

	private EditText mEditText;
	private ItemPedido item;
	private TextView label;
	private TextView unit;
	private int position;
    
	
	/**
	 * Used by newInstance and by the system when it recreates the dialog; the blank item and
	 * position 0 are overwritten from the saved state in onCreateView.
	 */
	public ModifyCarryDialog() {
		this.item=new ItemPedido();
		this.position=0;
	}
	
	/**
	 * The system does not call this constructor on recreation, so the values set here survive only
	 * through onSaveInstanceState.
	 */
	public ModifyCarryDialog(ItemPedido item, int position) {
		this.item = item;
		this.position = position;
	}



	public interface ModifyCarryDialogListener{
		/**
		 * Receives the original line, the typed quantity and the row position, so the caller can
		 * update that row.
		 */
		void onFinishEditDialog(ItemPedido inputText, int cantidad, int position);
	}
	
    public static ModifyCarryDialog newInstance() {
    	ModifyCarryDialog frag = new ModifyCarryDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view=inflater.inflate(R.layout.prestashop_fragment_dialog_modify_cart, container);
      // Recreated by the system, the dialog gets back the line it was opened for
      if (savedInstanceState != null) {
    	  item = (ItemPedido) savedInstanceState.getSerializable("item");
    	  position = savedInstanceState.getInt("position");
      }
              
      mEditText = (EditText)view.findViewById(R.id.lbl_edit);
      getDialog().setTitle("Modificar cantidad");
      

	  label =(TextView)view.findViewById(R.id.lbl_description);
	  label.setText(item.getName());

	  unit =(TextView)view.findViewById(R.id.lbl_unit);
	  unit.setText(Utils.UNIDAD);
      // Show soft keyboard automatically
	  mEditText.requestFocus();
	  getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      mEditText.setOnEditorActionListener(this);
      return view;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("item", item);
		outState.putInt("position", position);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		// IME_NULL covers the Enter key of a hardware keyboard, which sends no Done action.
		if (EditorInfo.IME_ACTION_DONE == actionId || actionId==EditorInfo.IME_NULL ) {
            // Return input text to activity
            try{
	            // Integer.valueOf throws on empty or decimal text such as "" or "3.5", while "-2"
	            // is accepted as -2; a host activity that does not implement the listener also
	            // ends up in the catch block, with the same toast.
	            int cantidad=Integer.valueOf(mEditText.getText().toString());
	            ModifyCarryDialogListener activity = (ModifyCarryDialogListener) getActivity();
	            
	            activity.onFinishEditDialog(item,cantidad, position);
	            this.dismiss();
	            return true;
            }catch(Exception e){
            	Toast.makeText(getActivity(), "Error en cantidad", Toast.LENGTH_SHORT).show();
            	
            	mEditText.setText("");
            }
		}
		// Returning false leaves the key event to the editor's default handling.
		return false;
	}
}
