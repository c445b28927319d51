/*
 * Shows the user's past orders as a list read from the shopping database and opens a detail screen
 * when a row is tapped. The system calls onCreateView to inflate the layout into linRoot, then
 * onActivityCreated runs initData (which loads the title, the orders and the adapter) and then
 * show (which attaches the adapter or fills the empty-view text). A tap pushes a
 * HistoricalCarryDetailFragment through the hosting SlidingMenuFragmentActivity and turns on the
 * progress spinner, which onResume turns off again. onDestroy drops every held reference through
 * cleanHistoricalCarryFragment.
 */
package com.galtetia.prestashop.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.prestashop.adapters.RowHistoricoDePedidoAdapter;
import com.galtetia.prestashop.model.ItemPedidos;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;

import java.util.ArrayList;

public class HistoricalCarryFragment extends SherlockListFragment{
	/**
	 * Activity given by newInstance; addFragment falls back to it only when getActivity() returns
	 * null.
	 */
	private FragmentActivity fa=null;
	public static HistoricalCarryFragment newInstance(FragmentActivity fa) {
		
		HistoricalCarryFragment f = new HistoricalCarryFragment();
		f.setFragmentActivity(fa);
		return f;
	}
	
	public void setFragmentActivity(FragmentActivity fa){
		this.fa=fa; 
	}
	
	/**
	 * A retained instance keeps its fields when the activity is recreated, but onCreateView and
	 * onActivityCreated still run again and reload the data; the options-menu flag makes the
	 * system call onPrepareOptionsMenu.
	 */
	public HistoricalCarryFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
    
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	private AdapterView.OnItemClickListener listListener;
	private RowHistoricoDePedidoAdapter rowHistPed;
	private ArrayList<ItemPedidos> histPedidos;
	private aGuideDatabase bd;
	private ListView lv;
	private Preferences prefs;
	private String idioma;
	private String title;
	private LinearLayout linRoot;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field so show can find the empty-text view; getListView in show relies on this
		// layout holding the list view that ListFragment looks up.
		linRoot=(LinearLayout)inflater.inflate(R.layout.prestashop_historical_cart_list, null);
		return linRoot;	    
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	     
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {				
		// Clearing first stops items piling up each time the menu is prepared again.
		menu.clear();
		this.getSherlockActivity().getSupportMenuInflater().inflate(R.menu.prestashop_menu_historical_list, menu);
		getActivity().setTitle(title);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData must run before show, because show reads the adapter that initData builds.
		initData(linRoot);
		show(linRoot);
	}
    
    private void initData(LinearLayout linRoot){
    	
		bd = aGuideDatabase.getInstance(getActivity());
    	prefs=Preferences.getInstance(getActivity());
    	idioma = prefs.getDefaultLanguage();
		//RECUPERAR EL NOMBRE QUE TENEMOS QUE INDICAR DESPUES EN EL TITULO DE LA BARRA
    	title=bd.getTitleFromMenuItem("cart", idioma);
    	// Fallback when the database has no menu title for "cart" in the current language.
    	if(title==null)
    		title="Carrito";
		getActivity().setTitle(title);
		
		listListener=new ListHistoricalCarryListener();
		
		// Without a shopping database the adapter stays null, so show leaves the screen with
		// neither a list nor an empty message.
		if(bd.getShoppingDatabase()!=null){
			
			histPedidos=bd.getShoppingDatabase().selectHistoricalCarryData();
			
			rowHistPed = new RowHistoricoDePedidoAdapter(getActivity(), histPedidos);
		}
    }
    
    private void show(LinearLayout linRoot){
    	
    	if(rowHistPed!=null){
    	
    		// With zero orders the adapter is never attached; only the empty view's text is set to
    		// the no-results string.
    		if (rowHistPed.getCount() != 0) {
    		
	    		lv=getListView();
	    		lv.setVerticalScrollBarEnabled(false);
	    		lv.setVerticalFadingEdgeEnabled(false);
	    		lv.setCacheColorHint(0);
	    		lv.setTextFilterEnabled(true);
	    		lv.setAdapter(rowHistPed);
	    		lv.setOnItemClickListener(listListener);
	    		
    		}else{
    			if(linRoot!=null){
    				TextView tv=(TextView)linRoot.findViewById(android.R.id.empty);
    				tv.setText(R.string.no_results);
    			}
    		}
    	}
    }
    
	public class ListHistoricalCarryListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(histPedidos!=null){
				
				// The position indexes histPedidos directly, which works because the adapter was
				// built from this same list.
				int ID=histPedidos.get(position).getId();
				
				HistoricalCarryDetailFragment hcdf = HistoricalCarryDetailFragment.newInstance(ID, title);
				addFragment(hcdf);
			}
		}
		
	}
	
	private void addFragment(Fragment fragment){
		// The current activity is preferred; the stored one is used only while the fragment is
		// detached.
		if(getActivity()!=null)
			fa=getActivity();
		if(fa!=null){
			if(fa instanceof SlidingMenuFragmentActivity){
			
				SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity)fa;
				// The spinner shown here stays on until a fragment's onResume hides it, as this
				// class does in its own onResume.
				setProgressBarVisible();
				fca.addContent(fragment);
			}
		}
		
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	cleanHistoricalCarryFragment();
    }
    
    /**
     * Releases the adapter, each order's inner list and all view and database references; after
     * this call initData and show must run again before the list can be used.
     */
    public void cleanHistoricalCarryFragment(){
    	
    	listListener=null;
    	if(rowHistPed!=null){
    		rowHistPed.cleanAdapter();
    		rowHistPed=null;
    	}
    	if(histPedidos!=null){
    		for(ItemPedidos i: histPedidos){
    			i.cleanList();
    		}
    		histPedidos=null;
    	}
    	idioma=null;
    	if(lv!=null){
    		lv.setAdapter(null);
    		lv=null;
    	}
    	bd=null; // aGuideDatabase
    	prefs=null;
    	title=null;
    	linRoot=null;
    	fa=null;
    	
    	
    }
    
    private void setProgressBarVisible(){
		if(getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}
	private void setProgressBarGone(){
		if(getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Hides the spinner that addFragment turned on, for example when the user comes back from
		// the detail screen.
		setProgressBarGone();
	}
}
