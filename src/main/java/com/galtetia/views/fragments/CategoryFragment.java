/*
 * Shows the attraction categories stored in the guide database, in the user's default language. A
 * tapped row opens either one attraction's detail activity or a category detail fragment.
 * onCreateView inflates the root layout, then onActivityCreated runs initData followed by show,
 * and both of those use that root and the database handle. Category detail fragments are pushed
 * only through the activity given to newInstance, and only when it is a
 * SlidingMenuFragmentActivity. onDestroy releases the adapter, the category list and every held
 * reference.
 */
package com.galtetia.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowCategoryAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.CategoryList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;

public class CategoryFragment extends SherlockFragment {

	private AdapterView.OnItemClickListener listListener;
	private ListView lv;
	private RowCategoryAdapter rowCat;
	private CategoryList datosCategory;
	private String idioma;
	private LinearLayout linRoot;
	private Preferences prefs;
	private aGuideDatabase bd;
	private String title;
	private FragmentActivity fa = null;

	
	/**
	 * Stores the host activity so that addFragment can push fragments into it later; an instance
	 * built with the plain constructor keeps fa null.
	 */
	public static CategoryFragment newInstance(FragmentActivity fa) {
		CategoryFragment f = new CategoryFragment();
		f.setFragmentActivity(fa);
		
		return f;
	}
	
	public void setFragmentActivity(FragmentActivity fa) {
		this.fa = fa;
	}
	
	/**
	 * Retaining the instance keeps these fields across configuration changes, and
	 * setHasOptionsMenu is what makes the menu callbacks below get called.
	 */
	public CategoryFragment() {
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root is kept in linRoot because initData and show look up
        // the list inside it.
        linRoot = (LinearLayout) inflater.inflate(R.layout.new_category_activity_view, null);
        return linRoot;
    }
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	CategoryDetailFragment cdf;
    	
        switch (item.getItemId()) {
            case R.id.all_categories:
            	// Passes -1 in place of a category id, together with the attraction list title.
            	cdf = CategoryDetailFragment.newInstance(-1, getResources().getString(R.string.atractionListTitle));
		       	addFragment(cdf);
            	result = true;
        		break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first means every prepare starts from this fragment's own menu resource only.
        menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_category, menu);	
        
        // bd is null until onActivityCreated and again after cleanup, so in those windows the
        // all-categories item stays visible.
        if ((bd!=null) && (!bd.getShowAllAttractions()) && (menu.findItem(R.id.all_categories)!=null)) {
        	menu.findItem(R.id.all_categories).setVisible(false);
        }
        
        getActivity().setTitle(title);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Swaps a stored activity for the one now attached; when newInstance received null, fa
		// stays null and addFragment does nothing.
		if (fa != null) fa = getActivity();
		
		initData(linRoot);
		show(linRoot);
	}
	
	private void initData(LinearLayout linRoot) {
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		idioma = prefs.getDefaultLanguage();
		
		// The database title for the "attractions" menu entry wins, and the string resource is
		// used only when the database returns null.
		title = bd.getTitleFromMenuItem("attractions", idioma);
		if (title==null) title = getResources().getString(R.string.menu3); 
		getActivity().setTitle(title);
		
		listListener = new ListCategoryListener();
		datosCategory = bd.getDatosCategoryAttractionList(idioma);
		
		// The adapter gets parallel arrays in the same order as datosCategory, so a row position
		// also indexes datosCategory in startCategoryDetailOrAttractionDetail.
		rowCat = new RowCategoryAdapter(getActivity(), datosCategory.getCategoryItemTitulos(),
				datosCategory.getCategoryItemDescripciones(),
				formatearContadores(datosCategory.getCategoryItemCounts()),
				datosCategory.getCategoryItemIconos());
	}
	
	
	
	private void show(LinearLayout linRoot) {
		lv = (ListView) linRoot.findViewById(R.id.listview_category);
        lv.setVerticalScrollBarEnabled(false);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setCacheColorHint(0);
        lv.setTextFilterEnabled(true);
        lv.setAdapter(rowCat);
        lv.setOnItemClickListener(listListener);	
	}

	
	/**
	 * Converts each count with Utils.formatearContador, keeping the index order; an empty array
	 * yields an empty array.
	 */
	private String[] formatearContadores(int[] contadores) {
		String[] contadoresString = new String[contadores.length];
		for (int i=0; i<contadores.length; i++) {
			contadoresString[i] = Utils.formatearContador(contadores[i]);
		}
		return contadoresString;	
	}

	
	/**
	 * The fragment is dropped silently when fa is null or is not a SlidingMenuFragmentActivity.
	 */
	private void addFragment(Fragment fragment) {
		if (fa != null) {
			if (fa instanceof SlidingMenuFragmentActivity) {
				SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity)fa;
				fca.addContent(fragment);
			}
	    }
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanCategoryFragment();
	}

	/**
	 * Each release is guarded, so fields that were never initialised are simply skipped.
	 */
	public void cleanCategoryFragment() {
		listListener = null;
		
		if (rowCat!=null) {
			rowCat.cleanAdapter();
			rowCat = null;
		}
			
		if (datosCategory!=null) {
			datosCategory.cleanList();
			datosCategory = null;
		}
		
		idioma = null;
		
		if (lv!=null) {
			lv.setAdapter(null);
			lv = null;
		}
		
		bd = null;
		prefs = null;
		title = null;
		linRoot = null;
		fa = null;
	}
	
	
	private void setProgressBarVisible() {
		if (getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}

	
	private void setProgressBarGone() {
		if (getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Hides the spinner that the row click turned on, for example after returning from the
	 * attraction detail activity.
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	setProgressBarGone();
    }
	
	/**
	 * If onlyOneCategoryDetailItem returns an attraction for the tapped category, its detail
	 * activity opens with "id" and "titulo" extras and the method returns. Otherwise a
	 * CategoryDetailFragment opens for the category id and title. Nothing happens once
	 * datosCategory has been cleared.
	 */
	private void startCategoryDetailOrAttractionDetail(int position) { 
		if (datosCategory!=null) {
	        int ID = datosCategory.getCategoryItem(position).getId();
	        
	        if (bd!=null && prefs!=null) {
	        	// Rereads the language from prefs; this local shadows the idioma field.
	        	String idioma = prefs.getDefaultLanguage();
	        	AttractionItem att = bd.onlyOneCategoryDetailItem(ID, idioma);
	        	if (att!=null) {
	        		Bundle bundle = new Bundle();
	    			bundle.putInt("id", att.getId());
	    			bundle.putString("titulo", att.getTitulo());
	    			
	    			Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
	    			intent.putExtras(bundle);
	    			
	    			startActivity(intent);	        		
	        		return;
	        	}
	        }
	        
			String title = datosCategory.getCategoryItem(position).getTitulo();
	        
			CategoryDetailFragment cdf = CategoryDetailFragment.newInstance(ID, title);
	    	addFragment(cdf);
		}
	}
	
	

	
	public class ListCategoryListener implements AdapterView.OnItemClickListener {   
		@Override    
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The spinner goes on before navigation starts; onResume turns it off again.
			setProgressBarVisible();
			
			startCategoryDetailOrAttractionDetail(position);
		}
	}	
}
