/*
 * Shows the lines of one past order, chosen by the id given to newInstance. On activity creation
 * it loads every order through the shopping database, keeps the one whose id matches and shows its
 * lines with LinesAdapter, or a no-results text when the order is missing or has no lines. The
 * instance is retained, so the loaded order survives a configuration change and is not queried
 * again; onDestroy empties the order and drops the views.
 */
package com.galtetia.prestashop.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.prestashop.model.ItemPedido;
import com.galtetia.prestashop.model.ItemPedidos;
import com.galtetia.prestashop.utils.Utils;

import java.util.Vector;

/**
 * The lines of one past order: product, quantity and unit price, and the line's total.
 */
public class HistoricalCarryDetailFragment extends SherlockListFragment {

	private int idPedido;
	private String title;
	private ItemPedidos pedido;
	private LinesAdapter rowLines;
	private LinearLayout linRoot;

	public static HistoricalCarryDetailFragment newInstance(int idPedido, String title) {
		HistoricalCarryDetailFragment f = new HistoricalCarryDetailFragment();
		Bundle args = new Bundle();
		args.putInt("id", idPedido);
		args.putString("title", title);
		f.setArguments(args);
		return f;
	}

	public HistoricalCarryDetailFragment() {
		// Retention keeps this object and its pedido field across activity recreation, which lets
		// the null check in onActivityCreated skip reloading.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments fall back to id 0 and an empty title.
		idPedido = getArguments() != null ? getArguments().getInt("id") : 0;
		title = getArguments() != null ? getArguments().getString("title") : "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linRoot = (LinearLayout) inflater.inflate(R.layout.prestashop_historical_cart_list, null);
		return linRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(title);
		aGuideDatabase bd = aGuideDatabase.getInstance(getActivity());
		// Queries only when nothing is loaded yet and the shopping database is available;
		// otherwise pedido stays as it was.
		if (pedido == null && bd.getShoppingDatabase() != null) {
			for (ItemPedidos p : bd.getShoppingDatabase().selectHistoricalCarryData()) {
				// The whole history is read and filtered here; an id that matches no order leaves
				// pedido null and the empty text is shown.
				if (p.getId() == idPedido)
					pedido = p;
			}
		}
		if (pedido != null && pedido.getCount() != 0) {
			rowLines = new LinesAdapter(LayoutInflater.from(getActivity()), pedido.getPedidoList());
			setListAdapter(rowLines);
		} else {
			((TextView) linRoot.findViewById(android.R.id.empty)).setText(R.string.no_results);
		}
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Replaces whatever menu items were there with this screen's items and sets the title
		// again each time the menu is prepared.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.prestashop_menu_historical_list, menu);
		getActivity().setTitle(title);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the action bar's indeterminate progress spinner once this screen is showing.
		if (getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanHistoricalCarryDetailDetailFragment();
	}

	public void cleanHistoricalCarryDetailDetailFragment() {
		if (pedido != null) {
			// Empties the order's line vector in place; the adapter holds that same vector, so it
			// shows no lines after this.
			pedido.cleanList();
			pedido = null;
		}
		rowLines = null;
		linRoot = null;
		title = null;
	}

	/**
	 * Row adapter over the order's own line vector, not a copy, so changes to that vector show in
	 * the list.
	 */
	private static class LinesAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Vector<ItemPedido> lines;

		LinesAdapter(LayoutInflater inflater, Vector<ItemPedido> lines) {
			this.inflater = inflater;
			this.lines = lines;
		}

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {
			return lines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return lines.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.prestashop_row_historical_cart, parent, false);
			// Each row shows the product name, then the quantity, the unit label, " x " and the
			// formatted unit price, and on the right the line total from
			// Utils.calculateTotalPrice.
			ItemPedido item = lines.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getCantidad() + Utils.UNIDAD + " x "
					+ Utils.setPrice(item.getPrecio(), item.getMoneda()));
			((TextView) convertView.findViewById(R.id.lbl_unit)).setText(Utils.calculateTotalPrice(item.getCantidad(),
					item.getPrecio(), item.getMoneda()));
			return convertView;
		}
	}
}
