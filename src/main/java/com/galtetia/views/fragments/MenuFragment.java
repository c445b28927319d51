package com.galtetia.views.fragments;

import java.util.Arrays;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowSlidingMenuAdapter;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsCategoriesParserJSON;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.MenuList;
import com.galtetia.store.MenuSlider;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.listener.ABSSlidingMenuListener;
import com.galtetia.webservices.WSHttp;
import com.urbanairship.push.letitguide.NotificationsCounter;

/**
 * It manages MenuFragment.
 *
 */
public class MenuFragment extends SherlockFragment{
	
		private LinearLayout linRoot; //It manages the main layout of the activity.
		private AutoCompleteTextView actv; //It contains search results.
		private ArrayAdapter<String> adapter; //It manages data collection.
		private Preferences prefs; //It stores application preferences.
		private aGuideDatabase bd; //It manages data base.
		/**
		 * A non-null loader means a search is running. New search requests are ignored until it
		 * finishes or is cancelled.
		 */
		private GetDataTask loader = null; //It executes search process in backbroung.
		private AttractionsJSON datosAtts; //It contains data of AttractionJSON.
		/**
		 * Every search asks for page 1 with up to maxComments results; neither value changes in
		 * this class.
		 */
		private int pagina = 1; //Page number to be requested webservice.
		private int maxComments = 20; //Comments limit per page requested to webservice.
		
		/**
		 * Set in the constructor so onPrepareOptionsMenu is called for this fragment from the
		 * start.
		 */
		public MenuFragment(){
			setHasOptionsMenu(true);			
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			//It inflates the layout of the sliding menu.
			linRoot = (LinearLayout) inflater.inflate(R.layout.abs_sliding_menu_item, null);
			return linRoot;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			//It initializes the data.
			prefs = Preferences.getInstance(getActivity());
			bd =  aGuideDatabase.getInstance(getActivity());
			
			//It gets the menu options (ID, icon and name).
			MenuList mL = MenuSlider.getInstance(getActivity(), prefs.getDefaultLanguage()).getMenuList();
		    
		    //It creates the custom ARRAY_ADAPTER.
		    RowSlidingMenuAdapter rowSlidingMenu = new RowSlidingMenuAdapter(getActivity(),
		    		mL.getMenuItemTitulos(getSherlockActivity()),
		    		mL.getMenuItemIconos(getActivity()),
		    		mL.getMenuItemIDs());
		    
		    //It sets the array adapter.
		    ListView lv = (ListView) linRoot.findViewById(R.id.sliding_list_menu);
		    lv.setVerticalScrollBarEnabled(false);
		    lv.setVerticalFadingEdgeEnabled(false);   			    	 
		    lv.setCacheColorHint(0); //set optimization for scrolling items
			lv.setTextFilterEnabled(true);
		    lv.setAdapter(rowSlidingMenu);
		    
		    //Search bar of the sliding menu.
		    actv = (AutoCompleteTextView) linRoot.findViewById(R.id.search_bar_menu);
		    
		    //It sets the onItemListener for the menu.
		    ABSSlidingMenuListener l = new ABSSlidingMenuListener(getActivity(),bd, prefs, actv);
		    //It sets the listener menu option.
		    lv.setOnItemClickListener(l);
		    
		    //Clear results of the auto complete text view.
		    actv.clearListSelection(); 
		    actv.setText("");
			actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The progress indicator is shown here and hidden once the selection is handled.
					setProgressBarVisible();
					// The position is in the filtered dropdown: its name, read before the text (and the filter) is cleared, finds the attraction.
					Object nombre = parent.getItemAtPosition(position);
					if (datosAtts != null){
						//It hides the keyboard.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			            Context.INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
			            
			            if (actv != null){
							actv.setText("");
			            }
			            
			            if (position!=-1){
			            	loadAttraction(datosAtts.getAttractionItem(Arrays.asList(datosAtts.getAttractionItemNames()).indexOf(nombre)));
			            }
					}
					setProgressBarGone();
				}
			});
		    
		    actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Java precedence groups this as (event != null && key 66) || actionId == 3.
					// Key 66 is Enter and action 3 is the search IME action, so an action of 3
					// triggers even with a null event.
					if (event != null && (event.getKeyCode() == 66) || actionId == 3) {
						if (prefs.getStatus()) {
							//It gets the search results.
							//It checks if the search field is not empty.
							if (!actv.getText().toString().equals("") && !actv.getText().toString().equals(" ")) {
								//It closes keyboard.
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
					            imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
													
								// The search text is captured now, so later edits do not change
								// the running request.
								if (loader==null) {
									loader = new GetDataTask(actv.getText().toString());
									loader.execute();}}
								} else prefs.messageError();					
							}	
						// Returning false leaves the editor's default handling of the action in
						// place.
						return false;
					}		
				});
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Clears any leftover query and dropdown selection each time the screen returns.
			if (actv!=null){
			   actv.clearListSelection();
			   actv.setText("");
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			bd = null;
			prefs = null;
			linRoot=null;
			if (loader != null){
				// onCancelled resets loader and hides the progress indicator. The field is cleared
				// here as well because onDestroy does not wait for that callback.
				loader.cancel(true);
				loader = null;
			}
			if (datosAtts != null){
			   datosAtts.cleanList();
			   datosAtts = null;	
			}
			actv = null;
			adapter = null;
		}
		
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return super.onOptionsItemSelected(item);
		}
		
		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// Clearing first keeps repeated prepares from stacking duplicate items.
			menu.clear();
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_sliding_menu, menu);
			// The notification icon reflects the unread count only when C2DM is active; otherwise
			// the item is hidden.
			if (prefs.getC2DMActivated()){
				//It sets the notifications icon depending on the unread notifications.
				if (menu.findItem(R.id.notifications)!=null){
		           menu.findItem(R.id.notifications).setIcon(NotificationsCounter.loadNotificationsIcon());
				}
			}
			else if (menu.findItem(R.id.notifications)!=null){
				menu.findItem(R.id.notifications).setVisible(false);
			}
			//It sets the icon of the action bar for the application.
			getSherlockActivity().getSupportActionBar().setIcon(R.drawable.iconaguide);
		}
		
		 public void loadAttraction(AttractionJSON attraction){
			 //It loads the attraction detail selected.
			    Bundle bundle = new Bundle();				
				bundle.putInt("id",attraction.getId());
				bundle.putString("titulo", attraction.getName());
				Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
		 }
		 
		 /**
		  * Old results are released before being replaced. A null parse shows the list error, an
		  * empty result shows "no results", and either way the method returns true.
		  */
		 private boolean getSearchResultsResponse(String resp){
			AttractionsCategoriesParserJSON parser = new AttractionsCategoriesParserJSON(resp);
			
			//It parses the response or query
			parser.parseJSONAttractionsCategories();
			
			//It releases the memory.
			if (datosAtts != null){
				datosAtts.cleanList();
				datosAtts = null;
			}
			
			//It gets the attractions categories JSON.
			datosAtts = parser.getAttractionsCategoriesJSON();
			
			if (datosAtts==null){
				// The task can finish after the fragment is detached, so toasts are skipped when
				// there is no activity.
				if (getActivity()!=null){
					Toast.makeText(getActivity(), R.string.notification_list_error,Toast.LENGTH_LONG).show();
				}
			} else if (datosAtts.getCount()==0) {
				if (actv != null){
					actv.setAdapter((ArrayAdapter<String>) null);
				}
				if (getActivity()!=null){
				   Toast.makeText(getActivity(), R.string.no_results,Toast.LENGTH_LONG).show();
				}
			} else if (actv != null) {
				//It loads the adapter.
				adapter = new ArrayAdapter<String>(getActivity(),
		        android.R.layout.simple_dropdown_item_1line, datosAtts.getAttractionItemNames());
				actv.setAdapter(adapter);
				actv.showDropDown();
			}	
			return true;
		 }
		 
		 private void setProgressBarVisible(){
			 getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		 }
		 
		 private void setProgressBarGone(){
			 getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		 }
		 
		 /**
	     * It retrieves the data from the webservice in other thread.
	     */
	    private class GetDataTask extends AsyncTask<Void, Void, String> {
	    	private String search;
	    	
	    	public GetDataTask(String search){
	    		this.search = search;
	    	}
	    	@Override
	        protected void onPreExecute() {
	    		setProgressBarVisible();
	        }	    	
	        @Override
	        protected String doInBackground(Void... params) {
	        	// onDestroy may have nulled prefs while the task was queued, so it is fetched
	        	// again here.
	        	if (prefs == null){
	        		prefs = Preferences.getInstance(getActivity());
	        	}
	        	String resp = null;
	        	if (prefs.getStatus()) {
        			try {
        				// Any failure leaves resp null, which onPostExecute reports as an error
        				// only while status is true.
        				resp = WSHttp.searchItemsJSON(prefs.getIdGuide(),search,pagina,maxComments);
        			} catch (Exception e) {
						e.printStackTrace();
	    			}	        		
	        	}
	            return resp;
	        }
	        
	        @Override
	        protected void onPostExecute(String result) {
	        	// Cancelled tasks skip all result handling; onCancelled does the reset instead.
	        	if (!isCancelled()){
	        		if (result==null){
	        			if (prefs.getStatus()){
	                	   Toast.makeText(getActivity(), R.string.notification_list_error,Toast.LENGTH_LONG).show();
	        			}
	        		} else {
	        			//It parse the response.
	        			getSearchResultsResponse(result);	        			
	        		}	        		
	        		// Clearing loader lets the next Enter or search action start a new request.
	        		loader = null;
	        		setProgressBarGone();
	        		super.onPostExecute(result);
	        	}	        	
	        }
	        
	        @Override
	        protected void onCancelled(){
	            loader = null;
	            if (getSherlockActivity() != null){
	            	setProgressBarGone();
	            }
	        }
	}
	 
}
