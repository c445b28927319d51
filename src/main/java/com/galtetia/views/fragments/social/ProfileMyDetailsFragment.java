/*
 * Shows one user's profile details, lets the owner edit age, gender and location, and sends the
 * edits to the web service. onActivityCreated reads the social-network tokens and, if any are
 * present, starts GetDataTask, whose parsed ProfileJSON is stored in profileItem and bound to the
 * views by showAll. The options menu switches between view mode and edit mode; Save compares the
 * edited values with profileItem and, on a change, builds a JSON body that UpdateProfileDataTask
 * posts. The location button starts a UserLocation thread whose Handler message triggers
 * GetLocationDataTask, which turns the coordinates into location text. Tasks, views and dialogs
 * all share the fragment's fields, and cleanProfileDetailFragment cancels the tasks and drops
 * those references on destroy.
 */
package com.galtetia.views.fragments.social;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookInstance;
import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.maps.UserLocation;
import com.galtetia.memory.MemoryCache;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.social.model.LocationMapsParserJSON;
import com.galtetia.views.fragments.social.model.ProfileJSON;
import com.galtetia.views.fragments.social.model.ProfileParserJSON;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.twitter.android.TwitterInstance;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

public class ProfileMyDetailsFragment extends SherlockFragment{
	
	/**
	 * Facebook access token set by refreshSocialNetworksTokens; a non-null value alone counts as
	 * logged in for userLogged and updateUserProfile.
	 */
	private String accessToken;
	/**
	 * The Twitter token and secret are only used as a pair, so either one being null means no
	 * Twitter login; both may be replaced by the keys stored in prefs.
	 */
	private String accessTokenTwitter;
	
	private String accessTokenTwitterSecret;
	
	/**
	 * Set by onPrepareOptionsMenu; hideOption and showOption read it, so they need the menu to
	 * have been prepared first.
	 */
	private Menu menu;
	private String title;
	/**
	 * Profile being shown; compared as a decimal string with the stored user ids to decide whether
	 * the viewer owns it.
	 */
	private int idProfile;
	
	private ImageView userIconProfile;
	private EditText gameCenter;
	private TextView age;
	private ImageButton ageButton;
	private TextView gender;
	private ImageButton genderButton;
	private EditText location;
	private ImageButton locationButton;
	private TextView lastSeen;
	private TextView memberFor;
	private TextView userName;
	/**
	 * One reference per task kind is kept so the cleanup methods can cancel it; starting a new run
	 * replaces the reference without cancelling the old task.
	 */
	private GetDataTask loader;
	private GetLocationDataTask loaderLoc;
	private UpdateProfileDataTask loaderProfile;
	/**
	 * Profile from the last successful load or update; written on GetDataTask's worker thread and
	 * read on the UI thread.
	 */
	private ProfileJSON profileItem;
	private RelativeLayout linRoot;
	
	/**
	 * Created lazily by getUserLocation; receives the message that ends a location search, sent
	 * either by UserLocation or by DialogCancel.
	 */
	private Handler handlerUL;
	/**
	 * Latest device position; sent as latitude and longitude by createJSONProfile when non-null
	 * and required by GetLocationDataTask.
	 */
	private Location loc;
	private ProgressDialog dialog;
	private DialogCancel dialogCancel;
	private Dialog dialogLogin;
	private UserLocation ul;
	/**
	 * Thread running ul; a non-null value tells initThread that a search was already started.
	 */
	private Thread background;
	private boolean noShowMenu;
	
	private DatePickerDialog dpd;
	private Dialog dialogGender;
	/**
	 * Taken from the dialog by reflection in initDateDialog and stays null if that fails.
	 */
	private DatePicker datePicker;
	private RadioGroup radioGroup;
	
	private Button genderOk;
	
	/**
	 * Age in whole years as text, as produced by getAgeFromDate and shown in the age view.
	 */
	private String edad;
	/**
	 * Birth date as M/d/yyyy without a time; END_TIME_STAMP is appended when it is compared or
	 * sent. Null when the profile has no age.
	 */
	private String birthDate;
	private static final String END_TIME_STAMP = " 00:00:00";
	
	/**
	 * Placeholder that getProfileDetailResponse puts into absent fields; setAgeFromProfile treats
	 * it as no birth date.
	 */
	private static final String NO_DATA = "-";
	/**
	 * Seeded by initDateDialog and updated by the date listener; the picker's Done handler reads
	 * datePicker instead of this calendar.
	 */
	private Calendar myCalendar = Calendar.getInstance();
	
	private Preferences prefs;
	/**
	 * Request body built by updateUserProfile and read by UpdateProfileDataTask, so it must be set
	 * before that task executes.
	 */
	private String profileJSON;
	
	private aGuideDatabase bd;
	
    /**
     * Keeps myCalendar in step with a picked date; the month arrives zero-based, as Calendar
     * expects.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	myCalendar.set(Calendar.YEAR, year);
        	myCalendar.set(Calendar.MONTH, monthOfYear);
        	myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }

    };
	
	
	/**
	 * setRetainInstance keeps this object, its fields and its running tasks across activity
	 * re-creation; setHasOptionsMenu makes the host call onPrepareOptionsMenu for the profile
	 * menu.
	 */
	public ProfileMyDetailsFragment(){
		super();
		noShowMenu = true;
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param idProfile Parameter 1.
	 * @return A new instance of fragment ProfileMyDetailsFragment.
	 */
	public static ProfileMyDetailsFragment newInstance(int idProfile) {
		ProfileMyDetailsFragment f = new ProfileMyDetailsFragment();
	    Bundle args = new Bundle();
	    // Only idProfile is put into the arguments; onCreate also reads a "showMenu" key, which is
	    // absent here, so Bundle.getBoolean yields false.
	    args.putInt("idProfile", idProfile);
	    f.setArguments(args);

	    return f;
	}
	
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	/**
	 * Each branch toggles which of the four profile items are visible: view mode shows Edit and
	 * Logout, edit mode shows Save and Cancel. The null checks on views cover clicks before
	 * showAll has bound them or after cleanup has cleared them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
    	switch (item.getItemId()) {
		case R.id.logout_profile_option:
			hideOption(R.id.cancel_profile_option);
			hideOption(R.id.save_profile_option);
			showOption(R.id.edit_profile_option);
			showOption(R.id.logout_profile_option);
			// Social sessions are closed before restartActivity so the relaunched profile screen
			// starts without a login.
			closeSocialNetworks();
			restartActivity();
			break;
		case R.id.edit_profile_option:
			hideOption(R.id.edit_profile_option);
			hideOption(R.id.logout_profile_option);
			showOption(R.id.save_profile_option);
			showOption(R.id.cancel_profile_option);
		
			// Edit mode enables the fields and reveals the picker buttons; the age and gender
			// buttons only act while their text views are enabled.
			if (age != null){
				age.setEnabled(true);
			}
			if (gender != null){
				gender.setEnabled(true);
			}
			if (location != null){
				location.setEnabled(true);
			}
			if (ageButton != null){
				ageButton.setVisibility(View.VISIBLE);
			}
			if (genderButton != null){
				genderButton.setVisibility(View.VISIBLE);
			}
			if (locationButton != null){
				locationButton.setVisibility(View.VISIBLE);
			}
			
			break;
		case R.id.save_profile_option:
			if (profileItem != null){
				boolean dataChanged = false;
				// The stored age holds a date plus a time, so birthDate needs the suffix to
				// compare equal. When nothing was picked, birthDate was rebuilt from that same
				// string by setAgeFromProfile, so an unchanged date compares equal.
				if (!profileItem.getUserProfileAge().equals(birthDate+END_TIME_STAMP)) 
					dataChanged = true;
				if (!profileItem.getUserProfileGender().equals(gender.getText().toString()))
					dataChanged = true;
				if (!profileItem.getUserProfileLocation().equals(location.getText().toString()))
					dataChanged = true;
				
				if (dataChanged){
					// The upload only starts while prefs.getStatus() is true; otherwise prefs
					// reports its error and the edits stay in the views.
					if (prefs.getStatus())
						updateUserProfile();
					else
						prefs.messageError();
					age.setText(edad);
				}
			}
			
			// Save always returns to view mode, whether or not anything was sent.
			hideOption(R.id.cancel_profile_option);
			hideOption(R.id.save_profile_option);
			showOption(R.id.edit_profile_option);
			showOption(R.id.logout_profile_option);
			
			
			if (age != null){
				age.setEnabled(false);
			}
			
			if (gender != null){
				gender.setEnabled(false);
			}
			
			if (location != null){
				location.setEnabled(false);
			}
			
			if (ageButton != null){
				ageButton.setVisibility(View.INVISIBLE);
			}
			
			if (genderButton != null){
				genderButton.setVisibility(View.INVISIBLE);
			}
			
			if (locationButton != null){
				locationButton.setVisibility(View.INVISIBLE);
			}
			
			break;
		case R.id.cancel_profile_option:
			// Cancel returns to view mode without sending anything.
			hideOption(R.id.cancel_profile_option);
			hideOption(R.id.save_profile_option);
			showOption(R.id.edit_profile_option);
			showOption(R.id.logout_profile_option);
			
			
			if (age != null){
				age.setEnabled(false);
			}
			if (gender != null){
				gender.setEnabled(false);
			}
			if (location != null){
				location.setEnabled(false);
			}
			if (ageButton != null){
				ageButton.setVisibility(View.INVISIBLE);
			}
			if (genderButton != null){
				genderButton.setVisibility(View.INVISIBLE);
			}
			if (locationButton != null){
				locationButton.setVisibility(View.INVISIBLE);
			}
			
			// The edited fields are restored from the loaded profile; with none loaded there is
			// nothing to restore.
			if (profileItem != null){
				gender.setText(profileItem.getUserProfileGender());
				location.setText(profileItem.getUserProfileLocation());
				setAgeFromProfile();
			}
			
			break;
		default:
			// Items this fragment does not own go to the superclass, whose result is returned.
			retval = super.onOptionsItemSelected(item);
		}
    	
		return retval;
	}
	/**
	 * Does nothing without prefs or an attached activity. Otherwise it logs out the Facebook
	 * instance when one exists, clears the stored Twitter keys and both app user ids, and shuts
	 * the Twitter instance down.
	 */
	private void closeSocialNetworks(){
		if (prefs != null && getSherlockActivity()!=null){
			if (FacebookInstance.getInstance(getSherlockActivity())!= null)
				FacebookInstance.getInstance(getSherlockActivity()).logoutFacebook();
			
			prefs.resetTwitterAuth();
			prefs.setAppUserId(null);
			prefs.setAppUserTwitterId(null);
			TwitterInstance.getInstance(getSherlockActivity()).shutdown();
			
		}

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Runs each time the menu is prepared, so the menu is cleared and re-inflated rather than
	 * added to, and the title is set again. Save and Cancel always start hidden; Edit and Logout
	 * appear only when the stored app user id or Twitter user id equals idProfile as text, e.g.
	 * idProfile 42 matches "42". Keeping the menu here is what hideOption and showOption depend
	 * on.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		 menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.profile_menu_fragment_detail, menu);
		getSherlockActivity().setTitle(title);
		this.menu = menu;
		if (menu.findItem(R.id.save_profile_option) != null){
			menu.findItem(R.id.save_profile_option).setVisible(false);
		}
		if (menu.findItem(R.id.cancel_profile_option) != null){
			menu.findItem(R.id.cancel_profile_option).setVisible(false);
		}
		if (menu.findItem(R.id.edit_profile_option) != null){
			String idUser = Preferences.getInstance(getSherlockActivity()).getAppUserId();
			String idUserTwitter = Preferences.getInstance(getSherlockActivity()).getAppUserTwitterId();
			if (( idUser != null && idUser.equals(Integer.toString(idProfile)))
					|| (idUserTwitter != null && idUserTwitter.equals(Integer.toString(idProfile))))
				menu.findItem(R.id.edit_profile_option).setVisible(true);
			else
				menu.findItem(R.id.edit_profile_option).setVisible(false);
		}
		if (menu.findItem(R.id.logout_profile_option) != null){
			String idUser = Preferences.getInstance(getSherlockActivity()).getAppUserId();
			String idUserTwitter = Preferences.getInstance(getSherlockActivity()).getAppUserTwitterId();
			if (( idUser != null && idUser.equals(Integer.toString(idProfile)))
					|| (idUserTwitter != null && idUserTwitter.equals(Integer.toString(idProfile))))
				menu.findItem(R.id.logout_profile_option).setVisible(true);
			else
				menu.findItem(R.id.logout_profile_option).setVisible(false);
		}
	}
	
	/**
	 * An id that is not in the current menu is ignored.
	 */
	private void hideOption(int id) {
	    MenuItem item = menu.findItem(id);
	    if (item != null) {
	        item.setVisible(false);
	    }
	}

	private void showOption(int id) {
	    MenuItem item = menu.findItem(id);
	    if (item != null) {
	        item.setVisible(true);
	        
	    }
	}
	

	@Override
	public void onResume() {
	    super.onResume();
	}
	@Override
	public void onPause() {
	    super.onPause();
	}
    
	/**
	 * Without arguments idProfile defaults to 1 and noShowMenu to true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		idProfile = (getArguments() != null)? getArguments().getInt("idProfile") : 1;
		noShowMenu = (getArguments() != null)? getArguments().getBoolean("showMenu") : true;
		
	}
	
	
	/**
	 * Inflated without a parent and kept in linRoot, which showAll and the tasks search for their
	 * views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		linRoot = (RelativeLayout) inflater.inflate(R.layout.profile_table_my_detail_view, null);
	    
		return linRoot;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * prefs and bd are set first because refreshSocialNetworksTokens reads prefs and initData
	 * reads bd; the tokens must be read before initData decides whether to load.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        prefs = Preferences.getInstance(this.getActivity());
        
        bd = aGuideDatabase.getInstance(this.getActivity());
        
        refreshSocialNetworksTokens();
		
		initData(linRoot);
        
    }
    
    /**
     * The title comes from bd for the "profile" menu item in the default language, falling back to
     * a string resource when bd returns null. Both dialogs are built before the load so they exist
     * when showAll wires the buttons. With nobody logged in no request is made and the layout
     * stays unfilled.
     */
    private void initData(RelativeLayout linRoot){
		title = bd.getTitleFromMenuItem("profile",prefs.getDefaultLanguage());
		if (title == null)
			title = getResources().getString(R.string.menu_profile);
		
		getActivity().setTitle(title);
    	initDateDialog();
		initLoadDialog();
		if (userLogged()){
			loader = new GetDataTask(idProfile, linRoot);
	        loader.execute();
		}
    }
    
    /**
     * True with a Facebook token alone, or with both Twitter values; one Twitter value without the
     * other is not enough.
     */
    private boolean userLogged(){
		return ((accessToken != null) || ((accessTokenTwitter != null) && (accessTokenTwitterSecret != null)));
	}
	
    
    /**
     * The unread count serves as both the plural selector and the format argument, so a count of 3
     * picks the plural form and fills in 3. Needs profileItem to be set.
     */
    private void showCustomViewCrouton(){
    
    	View view = getLayoutInflater(null).inflate(R.layout.crouton_custom_view, null);
    	TextView tv =(TextView) view.findViewById(R.id.mentions);
    
    	int resId = R.plurals.new_mentions_plural;
    	String format = getResources().getQuantityString(resId, profileItem.getUserProfileUnreadMentions(), profileItem.getUserProfileUnreadMentions());
    	
    	tv.setText(format);
    	Crouton crouton = Crouton.make(getActivity(), view);
    	crouton.show();
    	
    }
	/**
	 * Binds each profile field into the views under linRoot and keeps the references so the menu
	 * handlers can enable, disable and restore them. The button listeners and the gender dialog
	 * are set up after the profileItem check, so they rely on the buttons found inside it. A
	 * profile with unread mentions also gets a Crouton banner.
	 */
	private void showAll(RelativeLayout linRoot){
		if (profileItem != null){
			userName = ((TextView)linRoot.findViewById(R.id.profile_user_name));
			userName.setText(profileItem.getUserProfileName());
			
			userIconProfile =(ImageView) linRoot.findViewById(R.id.profile_user_icon);
			// The icon is loaded through ExternalBitmapWorkerTask with the shared memory cache.
			ExternalBitmapWorkerTask.loadUserIcon(getSherlockActivity(), userIconProfile, profileItem.getUserProfileIconUrl(), 
					MemoryCache.getInstance(getSherlockActivity()).getMemoryCache());
			
			gameCenter = ((EditText)linRoot.findViewById(R.id.game_center_text));
			gameCenter.setText(profileItem.getUserProfileGameCenter());
			
			age = ((TextView)linRoot.findViewById(R.id.age_text));
			setAgeFromProfile();
			
			gender = ((TextView)linRoot.findViewById(R.id.gender_text));
			gender.setText(profileItem.getUserProfileGender());
			
			location = ((EditText)linRoot.findViewById(R.id.location_text));
			location.setText(profileItem.getUserProfileLocation());
			
			lastSeen = ((TextView)linRoot.findViewById(R.id.last_seen_text));
			lastSeen.setText(profileItem.getUserProfileLastSeen());
			
			memberFor = ((TextView)linRoot.findViewById(R.id.member_for_text));
			memberFor.setText(profileItem.getUserProfileMemberFor());
			
			ageButton = ((ImageButton)linRoot.findViewById(R.id.age_button));
			genderButton = ((ImageButton)linRoot.findViewById(R.id.gender_button));
			locationButton = ((ImageButton)linRoot.findViewById(R.id.location_button));
			
			if (profileItem.getUserProfileUnreadMentions() > 0)
				showCustomViewCrouton();
			
			
		}
		
		// The location search only starts while prefs.getStatus() is true; otherwise prefs shows
		// its error.
		locationButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (prefs.getStatus())
					getUserLocation();
				else
					prefs.messageError();
			}
		});
		
		ageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (age.isEnabled())
					dpd.show();
				
			}
		});
		
		genderButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (gender.isEnabled())
					dialogGender.show();
				
			}
		});
		
		// The gender dialog is built anew on each call of showAll.
		dialogGender = new Dialog(getSherlockActivity());

		dialogGender.setContentView(R.layout.profile_gender_selector);

		dialogGender.setTitle("Gender");
		dialogGender.setCancelable(true);
		
		radioGroup = (RadioGroup)dialogGender.findViewById(R.id.group1);
		genderOk=(Button)dialogGender.findViewById(R.id.gender_ok);
		
		genderOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// With no radio button checked the id matches neither case and the gender text is
				// left as it was; the dialog closes either way.
				int id = radioGroup.getCheckedRadioButtonId();
				switch(id){
				case R.id.rd_male:
					gender.setText(R.string.gender_male);
					break;
				case R.id.rd_female:
					gender.setText(R.string.gender_female);
					break;
				}
				dialogGender.dismiss();
			}
		});

		
		
		
		
	}
	
	/**
	 * Builds the birth-date picker seeded from a fixed default in myCalendar and replaces its
	 * buttons, so Done validates the chosen date itself.
	 */
	private void initDateDialog(){
		myCalendar.set(1991, 06, 15);
		dpd = new DatePickerDialog(this.getSherlockActivity(),date, myCalendar.get(Calendar.YEAR), 
				myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH));  
		dpd.setCancelable(true);
		
		try {
	        // DatePickerDialog keeps its DatePicker in a private field, read here by reflection;
	        // if that fails the trace is printed, datePicker stays null and Done does nothing.
	        Field mDatePickerField = dpd.getClass().getDeclaredField("mDatePicker");
	        mDatePickerField.setAccessible(true);
	        datePicker = (DatePicker) mDatePickerField.get(dpd);
	    } 
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	     
		
		// Cancel only dismisses, so edad, birthDate and the age text keep their previous values.
		dpd.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener(){
	           public void onClick(DialogInterface dialog, int which){
	               if(which == DialogInterface.BUTTON_NEGATIVE)
	               {
	                   
	                  dpd.dismiss();
	               }
	           }
	    });
	    
	    dpd.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.done), new DialogInterface.OnClickListener(){
	           public void onClick(DialogInterface dialog, int which){
	               if(which == DialogInterface.BUTTON_POSITIVE)
	               {
	            	   // A date is accepted only when it is today or earlier, comparing year, then
	            	   // month, then day. An accepted date sets edad, birthDate and the age view;
	            	   // a later one shows the wrong_date toast.
	            	   Calendar today = Calendar.getInstance();
	            	   if (datePicker != null){
	            		   if (datePicker.getYear() < today.get(Calendar.YEAR) 
	            				   || (datePicker.getYear() == today.get(Calendar.YEAR) && datePicker.getMonth() < today.get(Calendar.MONTH))
	            				   || (datePicker.getYear() == today.get(Calendar.YEAR) && datePicker.getMonth() == today.get(Calendar.MONTH) && datePicker.getDayOfMonth() <= today.get(Calendar.DAY_OF_MONTH))){
	            			   // DatePicker months are zero-based, so one is added before the age
	            			   // is computed and birthDate is built; month index 6 becomes 7.
	            			   int correctMonth = datePicker.getMonth()+1;
	            			   edad = getAgeFromDate(datePicker.getDayOfMonth(), correctMonth, datePicker.getYear());
	                    	   birthDate = correctMonth+"/"+ datePicker.getDayOfMonth()+"/"+datePicker.getYear(); 
	                    	   age.setText(edad);
	            		   }else{
	            			   Toast.makeText(getActivity(), R.string.wrong_date, Toast.LENGTH_SHORT).show();
	            		   }
	            	   
	            		   
	            	   }
	            	   
	                   
	               }
	           }
	    });

	}
	
	/**
	 * Rebuilds birthDate and edad from the stored age string, read as M/d/yyyy followed by a space
	 * and a time. For "7/15/yyyy 00:00:00" the date part splits into month 7, day 15 and the year,
	 * and birthDate becomes "7/15/yyyy". Called from showAll and from Cancel, so it also discards
	 * an unsaved pick; profileItem and age must be set.
	 */
	private void setAgeFromProfile(){
		
		// The age field holds NO_DATA when the server sent none, and in that case the age text is
		// emptied.
		if (!profileItem.getUserProfileAge().equals(NO_DATA)){
			String[] fecha = profileItem.getUserProfileAge().split(" ");
			if (fecha != null && fecha.length > 0){
				String[] fechaSeparada = fecha[0].split("/");
				if (fechaSeparada != null && fechaSeparada.length > 2){
					birthDate = fechaSeparada[0]+"/"+fechaSeparada[1]+"/"+fechaSeparada[2];
				}
				// getAgeFromDate takes day, month, year, so the second part of the date goes
				// first.
				edad = getAgeFromDate(Integer.valueOf(fechaSeparada[1]), Integer.valueOf(fechaSeparada[0]), Integer.valueOf(fechaSeparada[2]));
				age.setText(edad);
			}
		} else {
			// Without a stored date, a date picked and then cancelled is dropped.
			birthDate = null;
			edad = null;
			age.setText(edad);
		}
		
	}
	
	
	/**
	 * Age is the year difference, reduced by one when this year's birthday has not come yet; month
	 * is 1-based while Calendar's is 0-based, hence the +1. E.g. a difference of 30 with birth
	 * month 9 and current month 6 gives 29. A result below zero is clamped to 0.
	 */
	private String getAgeFromDate(int day, int month, int year){
		
		Calendar today = Calendar.getInstance();
		int myage = today.get(Calendar.YEAR) - year;
		if (today.get(Calendar.MONTH) + 1  < month)
			myage--;
		else{
			if (today.get(Calendar.MONTH) + 1 == month && today.get(Calendar.DAY_OF_MONTH) < day)
					myage--;
		}
		
		if (myage < 0)
			myage = 0;
		return Integer.toString(myage);
	}
	
	/**
	 * Shows the login dialog only when one has been set; otherwise nothing happens.
	 */
	public void showLoginDialog() {
		if (dialogLogin != null)
			dialogLogin.show();
	}
	
	public void hideLoginDialog(){
		if (dialogLogin != null && dialogLogin.isShowing())
			dialogLogin.dismiss();
	}
	


	/**
	 * Reads the Facebook token and then the Twitter pair. The Twitter values are cleared first, so
	 * an unauthorized instance leaves both null; an IllegalStateException also nulls them, while a
	 * TwitterException only prints its trace. A non-null token stored in prefs then overrides both
	 * Twitter values. prefs must already be set.
	 */
	public void refreshSocialNetworksTokens(){
		accessToken = FacebookInstance.getInstance(this.getActivity()).getAccessToken();
	
		accessTokenTwitter = null;
		accessTokenTwitterSecret = null;
		try {
			if (TwitterInstance.getInstance(this.getActivity()).isAuthorized()){
				accessTokenTwitter = TwitterInstance.getInstance(this.getActivity()).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(this.getActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (IllegalStateException e){
			 accessTokenTwitter = null;
			 accessTokenTwitterSecret = null;
		}
		
		if (prefs.getTwitterAuthKey() != null){
			accessTokenTwitter = prefs.getTwitterAuthKey();
			accessTokenTwitterSecret = prefs.getTwitterAuthSecretKey();
		}
		
		
	}
	/**
	 * Parses a web-service response into a ProfileJSON and prepares it for display: the last-seen
	 * and member-for times become relative text and absent fields become NO_DATA. Returns null for
	 * a null response or when the parser gives nothing. Runs on GetDataTask's worker thread and on
	 * the UI thread after an update.
	 */
	private ProfileJSON getProfileDetailResponse(String resp){
		
		ProfileJSON aItem = null;
		
		if (resp != null){
			ProfileParserJSON parser = new ProfileParserJSON(resp);
			
			parser.parseProfileJSON();
			aItem = parser.getProfileJSON();
			
			if (aItem != null){
				if (aItem.getUserProfileLastSeen() != null){
					String time = setLocalTime(aItem.getUserProfileLastSeen());
					if (time != null)
						aItem.setUserProfileLastSeen(time);
					else
						aItem.setUserProfileLastSeen(NO_DATA);
				}else
					aItem.setUserProfileLastSeen(NO_DATA);
				
				if (aItem.getUserProfileMemberFor() != null){
					String time = setLocalTimeMemberFor(aItem.getUserProfileMemberFor());
					if (time != null)
						aItem.setUserProfileMemberFor(time);
					else
						aItem.setUserProfileMemberFor(NO_DATA);
				}else
					aItem.setUserProfileMemberFor(NO_DATA);
				
				// Age and location count as absent when empty as well as when null; gender only
				// when null.
				if (aItem.getUserProfileAge() == null || aItem.getUserProfileAge().equals(""))
					aItem.setUserProfileAge(NO_DATA);
				
				if (aItem.getUserProfileGender() == null)
					aItem.setUserProfileGender(NO_DATA);
				
				if (aItem.getUserProfileLocation() == null || aItem.getUserProfileLocation().equals(""))
					aItem.setUserProfileLocation(NO_DATA);
				
				// A position of 0,0 is treated as none; any other pair is handed to
				// ARLocationManager.
				if (aItem.getLatitude() != 0 ||  aItem.getLongitude() != 0)
					ARLocationManager.getInstance(getSherlockActivity()).setLocation(aItem.getLatitude(),aItem.getLongitude() );
				
					
			}
			
			
		}
		
		return aItem;
	}
	/**
	 * Stamps the loaded profile with the id it was requested for; has no effect before a profile
	 * is loaded.
	 */
	public void loadProfile(int profileID){
		if (profileItem != null){
			profileItem.setUserProfileID(profileID);
		}
	}
	
	/**
	 * With a retained instance this runs when the fragment is finally destroyed, not on a
	 * configuration change.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		cleanProfileDetailFragment();
	}
	
	/**
	 * Cancels any running task, drops the view, dialog and data references and removes pending
	 * posts of ul. Cancelled tasks skip their onPostExecute work, so they do not touch the cleared
	 * views.
	 */
	public void cleanProfileDetailFragment(){
		
		if (loader != null && !loader.isCancelled()){
			loader.cancel(true);
			loader = null;
		}
		if (loaderLoc != null && !loaderLoc.isCancelled()){
			loaderLoc.cancel(true);
			loaderLoc = null;
		}
		
		if (loaderProfile != null && !loaderProfile.isCancelled()){
			loaderProfile.cancel(true);
			loaderProfile = null;
		}
		
		gameCenter = null;
		age = null;
		gender = null;
		location = null;
		lastSeen = null;
		memberFor = null;
		locationButton = null;
		ageButton = null;
		genderButton = null;
		
		
		
		if (dialogLogin != null){
			dialogLogin.dismiss();
			dialogLogin = null;
		}
		if (profileItem != null){
			profileItem.cleanJSON();
			profileItem = null;
		}
		
		
		linRoot =  null;
		prefs = null;
		bd = null;
		
		if (handlerUL != null){
			handlerUL.removeCallbacks(ul);
			handlerUL = null;
		}
		
		background = null;
		loc = null;
		
	}
	
	/**
	 * These helpers do nothing while detached, so tasks may call them after the activity is gone.
	 */
	private void setProgressBarVisible(){
		if (getSherlockActivity()!= null)
			
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}
	
	private void setProgressBarGone(){
		if (getSherlockActivity()!= null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Builds the request body from the current tokens and fields, then runs UpdateProfileDataTask.
	 * The string is parsed into a JSONObject and serialised again, so a malformed body fails here
	 * with JSONException, which hides the progress indicator, instead of being sent. With no token
	 * the login dialog is requested.
	 */
	public void updateUserProfile(){
		setProgressBarVisible();
		if (accessToken != null || (accessTokenTwitter != null && accessTokenTwitterSecret != null)){
			try {
				String formatProfile = createJSONProfile(accessToken, accessTokenTwitter, accessTokenTwitterSecret, prefs.getShareFacebookMessage(), prefs.getShareTwitterMessage());
				JSONObject profile = new JSONObject(formatProfile);
			
				profileJSON = profile.toString();
				loaderProfile = new UpdateProfileDataTask();
		        loaderProfile.execute();
				
				
			} catch (JSONException ex) {
				ex.printStackTrace();
				setProgressBarGone();
			}
		}else{
			showLoginDialog();
			setProgressBarGone();
		}
		
	}
	
	// Escapes user text so it can be placed inside a JSON string literal
	private static String escapeJson(CharSequence text){
		// JSONObject.quote adds surrounding quotes, which are cut off; a"b becomes a\"b, ready to
		// sit inside another string.
		String quoted = JSONObject.quote(text.toString());
		return quoted.substring(1, quoted.length() - 1);
	}
	
	/**
	 * Builds the body by concatenation. The token fields are complete pairs, each ending in a
	 * comma; from gameCenterId on, each segment opens a string value and the next segment starts
	 * with its closing quote, so the final quote and brace close appVersion. Latitude and
	 * longitude are sent as strings. E.g. a gameCenter of x and gender male yield
	 * "gameCenterId":"x", "gender":"male", "udid":...
	 */
	private String createJSONProfile(String accessToken, String oAuthToken, String oAuthSecret,
			boolean shareWithFacebook, boolean shareWithTwitter){
			String formatComment = "{";
			if (accessToken != null){
				formatComment += "\"facebookAccessToken\":\""+accessToken+"\", ";
				formatComment += "\"facebookShare\":"+shareWithFacebook+", ";
			}
			
			if (oAuthToken != null && oAuthSecret != null){
				formatComment += "\"twitterOAuthToken\":\""+oAuthToken+"\", ";
				formatComment += "\"twitterOAuthTokenSecret\":\""+oAuthSecret+"\", ";
				formatComment += "\"twitterShare\":"+shareWithTwitter+", ";
			}

			if (!gameCenter.getText().equals(""))
				formatComment += "\"gameCenterId\":\""+escapeJson(gameCenter.getText());
			if (birthDate != null){
				// The suffix goes into the message only, so birthDate keeps its M/d/yyyy form.
				formatComment += "\", \"birthDate\":\""+birthDate+END_TIME_STAMP;
			}
			if (!gender.getText().equals(""))
				formatComment += "\", \"gender\":\""+escapeJson(gender.getText());
			if (!location.getText().equals(""))
				formatComment += "\", \"location\":\""+escapeJson(location.getText());
			
			if (loc != null){
				formatComment += "\", \"latitude\":\""+loc.getLatitude();
				formatComment += "\", \"longitude\":\""+loc.getLongitude();
			}
			
			
			formatComment += "\", \"udid\":\""+Utils.getUniqueCode();
			formatComment += "\", \"device\":\"android";
			formatComment += "\", \"appVersion\":\""+Utils.getVersionCode(getActivity());
			
			formatComment += "\"}";

		return formatComment;
		
	}
	
	
	/**
	 * Parses the maps response and writes the resulting text into the location field while that
	 * view exists.
	 */
	private void getLocationResponse(String result){
		LocationMapsParserJSON parser = new LocationMapsParserJSON(result);
		parser.parseJSONLocationMaps();
		if (location != null){
			location.setText(parser.parseJSONLocationMaps());
		}
		
		
		
	}
	
	/**
	 * The handler is built once; its message stops the UserLocation timer, closes the progress
	 * dialog and, when GPS was on, stores the fix, passes it to ARLocationManager and starts
	 * GetLocationDataTask. With ul.WIFIEnabled() and prefs.getStatus() both true the search runs
	 * on a thread; otherwise loc is taken straight from ul and no lookup task starts.
	 */
	private void getUserLocation(){
		if (handlerUL == null){
			handlerUL = new Handler(){
	    		public void handleMessage(Message msg){
	    			if (ul != null){
	    				ul.removeTimer();
	    				
	    				if (dialog != null && dialog.isShowing())
	    			    	dialog.dismiss();
	    				
	    			  	if (ul.getGPSOn()){
	    			  		loc = ul.getUserLocation();
	    			  		
	    			  		if (getActivity()!= null)
	    			  			ARLocationManager.getInstance(getActivity()).setLocation(loc);
	    			  		
	    			  		loaderLoc = new GetLocationDataTask();
	    			  		loaderLoc.execute();
	    				}
	    			}
	    		}
	    	};
		}
		if (ul == null){
			ul = new UserLocation(this.getActivity(), handlerUL);
		}
		
		if (ul.WIFIEnabled() && prefs.getStatus()) 
			initThread(ul);
		else
			loc = ul.getUserLocation();
	}
	
	/**
	 * The first call starts a thread running ul and shows the GPS or WiFi message in the progress
	 * dialog, chosen by ul.getGPSOn(). Later calls, when GPS is on, close the dialog and start
	 * GetLocationDataTask at once with the current loc; otherwise they start a fresh thread with
	 * the same dialog choice.
	 */
	private void initThread(UserLocation ul) {
	   	//HANDLER CONFIG AND DIALOG   	
		if (background == null){
			background = new Thread (ul);
	     	background.start();
	     	if (ul.getGPSOn()){
	     		if (dialog != null){
	     			dialog.setTitle(R.string.gpsTitle);
	     			dialog.setMessage(getResources().getString(R.string.gpsContenido));
	     			dialog.show();
	     		}
	     	} else{
	     		if (dialog != null){
	     			dialog.setTitle(R.string.wifiTitle);
	     			dialog.setMessage(getResources().getString(R.string.wifiContenido));
	     			dialog.show();
	     		}
	     	}
    	}else{
    		if (ul.getGPSOn()){
     		
	     		if (dialog != null && dialog.isShowing())
	     			dialog.dismiss();	     		
	     		
	     		loaderLoc = new GetLocationDataTask();
		        loaderLoc.execute();
     		} else{
     			background = new Thread (ul);
         		background.start();
         		if (ul.getGPSOn()){
             		if (dialog != null){
             			dialog.setTitle(R.string.gpsTitle);
             			dialog.setMessage(getResources().getString(R.string.gpsContenido));
             			dialog.show();
             		}
         		} else{
         			if (dialog != null){
                 		dialog.setTitle(R.string.wifiTitle);
                 		dialog.setMessage(getResources().getString(R.string.wifiContenido));
                 		dialog.show();
         			}
         		}
     		}
     	}
	}
	
	/**
	 * Created once; cancelling the spinner goes through DialogCancel, which sends the handler the
	 * same message as a finished search.
	 */
	private void initLoadDialog(){
		if (dialogCancel == null)
			dialogCancel = new DialogCancel();
		if (dialog == null){
			dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setOnCancelListener(dialogCancel);
		}
	
	}
	
	
	/**
	 * Parses a MM/dd/yyyy HH:mm:ss timestamp as UTC, then switches the format's time zone to the
	 * device default so the calendar fields read back in local time, and copies them into a Time
	 * for getRelativeTimeString. Any failure returns the text "Time Parse Error" instead of null.
	 */
	public String setLocalTime(String timeStamp){
		Time time = new Time();
		time.setToNow();
		Time mCreatedAt = new Time();
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		 
		try {
			 format.parse(timeStamp);
			 format.setTimeZone(TimeZone.getDefault());
			 // Time.set takes seconds first and a zero-based month, the same order and range
			 // Calendar supplies here.
			 mCreatedAt.set(format.getCalendar().get(Calendar.SECOND),
					 format.getCalendar().get(Calendar.MINUTE),
					 format.getCalendar().get(Calendar.HOUR_OF_DAY),  //0-23 format
					 format.getCalendar().get(Calendar.DAY_OF_MONTH),
					 format.getCalendar().get(Calendar.MONTH),  //0-11 format
					 format.getCalendar().get(Calendar.YEAR));
			 mCreatedAt.normalize(true);
		}catch(ParseException ex){
			ex.printStackTrace();
			return "Time Parse Error";
		}catch(Exception ex){
			ex.printStackTrace();
			return "Time Parse Error";
		}
		return getRelativeTimeString(this.getResources(),mCreatedAt,time);
		 
	}
	
	/**
	 * Same conversion as setLocalTime, but the result goes through getRelativeTimeMemberForString.
	 */
	public String setLocalTimeMemberFor(String timeStamp){
		Time time = new Time();
		time.setToNow();
		Time mCreatedAt = new Time();
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		 
		try {
			 format.parse(timeStamp);
			 format.setTimeZone(TimeZone.getDefault());
			 mCreatedAt.set(format.getCalendar().get(Calendar.SECOND),
					 format.getCalendar().get(Calendar.MINUTE),
					 format.getCalendar().get(Calendar.HOUR_OF_DAY),  //0-23 format
					 format.getCalendar().get(Calendar.DAY_OF_MONTH),
					 format.getCalendar().get(Calendar.MONTH),  //0-11 format
					 format.getCalendar().get(Calendar.YEAR));
			 mCreatedAt.normalize(true);
		}catch(ParseException ex){
			ex.printStackTrace();
			return "Time Parse Error";
		}catch(Exception ex){
			ex.printStackTrace();
			return "Time Parse Error";
		}
		return getRelativeTimeMemberForString(this.getResources(),mCreatedAt,time);
		 
	}
	
	/**
	 * Picks the text from the Julian-day gap: a gap of one day is yesterday in the past and just
	 * now in the future, and a larger gap is "n days ago" in the past or just now in the future.
	 * On the same day an hour-of-day gap above one gives "n hours ago"; otherwise minutes are
	 * counted.
	 */
	private String getRelativeTimeString(Resources r, Time otro, Time hoy){
		String s;
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);
		
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);
		
		int days = Math.abs(currentDay - startDay);
		
		boolean past;
		
		if (today > day)
			past = true;
		else
			past = false;
		
		if (days == 1){
			if (past)
				s = r.getString(R.string.yesterday);
			else
				s = r.getString(R.string.justNow);
		}else{
			if (days == 0){
				int startHour = otro.hour;
				int currentHour = hoy.hour;
				
				int hours = Math.abs(currentHour - startHour);
				
				if (hours > 1){
					int resId = R.plurals.last_seen_numHoursAgo;
			    	String format = r.getQuantityString(resId, hours);
					s = String.format(format, hours);
				}else{
					int startMinute = otro.minute;
					int currentMinute = hoy.minute;
					int minutes;
					if (hours == 1){
						// With an hour gap of exactly one, the minutes left in the start hour are
						// added to the current minute: start 50 and now 10 give 10 + 10 = 20.
						// Sixty or more picks the one-hour text, two to fifty-nine gives "n
						// minutes ago", and zero or one gives just now.
						int ajuste = Math.abs(otro.minute - 60);
						minutes = Math.abs(currentMinute + ajuste);
					}else{
						minutes = Math.abs(currentMinute - startMinute);
					}
					if (minutes >= 60){
						int resId = R.plurals.last_seen_oneHourAgo;
				    	String format = r.getQuantityString(resId, hours);
						s = String.format(format, hours);
						
					}else{
						if (minutes < 60 && minutes > 1){
							int resId = R.plurals.last_seen_numMinutesAgo;
							String format = r.getQuantityString(resId, minutes);
							s = String.format(format, minutes);
							
						}else{
							s = r.getString(R.string.justNow);
						}
					}
				}
			}else{
				if (past){
					int resId = R.plurals.numDaysAgo;
			    	String format = r.getQuantityString(resId, days);
				    s = String.format(format, days);
				}else{
					s = r.getString(R.string.justNow);
				}
			}
		}
		
		
		return s;
	}
	
	/**
	 * Turns the day gap into years, months and days using 30-day months and 12 months per year.
	 * E.g. 400 days are 13 months and so 1 year; 45 days give one month " and " 15 days; 60 days
	 * give 2 months. One day gives the one-day text in the past and today in the future; zero days
	 * is today.
	 */
	private String getRelativeTimeMemberForString(Resources r, Time otro, Time hoy){
		String s;
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);
		
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);
		
		int days = Math.abs(currentDay - startDay);
		
		boolean past;
		
		if (today > day)
			past = true;
		else
			past = false;
		final int monthsYear = 12;
		final int month = 30;
		final int oneMonth = 1;
			
		if (days > 0 ){
			if (days/month >= monthsYear){
				int resId = R.plurals.member_for_year;
				s = r.getQuantityString(resId, days/month/monthsYear, days/month/monthsYear);
			}else{
				if (days/month >= oneMonth){
					if (days % month == 0){
						int resId = R.plurals.member_for_month;
						s = r.getQuantityString(resId, days/month, days/month);
					}else{
						int resId = R.plurals.member_for_month;
						s = r.getQuantityString(resId, days/month, days/month);
						resId = R.plurals.member_for_days;
						s += " and "+r.getQuantityString(resId, days % month, days % month);
					}
				}else{
					if (days > 1){
						int resId = R.plurals.member_for_days;
						s = r.getQuantityString(resId, days, days);
					}else{
						if (past){
							int resId = R.plurals.member_for_days;
							s = r.getQuantityString(resId, days, days);
						}else{
							s = r.getString(R.string.today);
						}
					}
				}
			}
		}else{
			s = r.getString(R.string.today);
		}
		
		return s;
	}
	
	/**
	 * Puts "-" into the views, restores the default icon, cancels the tasks and drops profileItem,
	 * so nothing from the old profile remains before restartActivity launches a new screen.
	 */
	public void resetFields(){
		if (userName != null)
			userName.setText("");
		if (userIconProfile != null)
			userIconProfile.setImageResource(R.drawable.usericon);
		if (age != null)
			age.setText("-");
		if (gender != null)
			gender.setText("-");
		if (location != null)
			location.setText("-");
		if (lastSeen != null)
			lastSeen.setText("-");
		if (memberFor != null)
			memberFor.setText("-");
		
		if (loader != null && !loader.isCancelled()){
			loader.cancel(true);
			loader = null;
		}
		if (loaderLoc != null && !loaderLoc.isCancelled()){
			loaderLoc.cancel(true);
			loaderLoc = null;
		}
		if (loaderProfile != null && !loaderProfile.isCancelled()){
			loaderProfile.cancel(true);
			loaderProfile = null;
		}
		if (profileItem != null){
			profileItem.cleanJSON();
			profileItem = null;
		}
	}
	
	/**
	 * Relaunches UserProfileActivity for the viewer's own profile with idProfile 0 and myProfile
	 * true; NEW_TASK with CLEAR_TOP clears activities above an existing instance. The fields are
	 * reset even when detached, but the launch is skipped.
	 */
	public void restartActivity(){
		resetFields();
		
		if (getSherlockActivity() != null){
	    	Bundle profileBundle = new Bundle();
			profileBundle.putInt("idProfile", 0);
			profileBundle.putBoolean("myProfile", true);
			Intent profileIntent =  com.galtetia.utils.Utils.createIntent(getSherlockActivity(), UserProfileActivity.class);
			profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			profileIntent.putExtras(profileBundle);
			
			getSherlockActivity().startActivity(profileIntent);
			
		}
		
	}
	//clase oyente
	public class DialogCancel implements DialogInterface.OnCancelListener {
        /**
         * Cancelling the progress dialog ends the location wait through the same handler message a
         * finished search sends; nothing happens before the handler exists.
         */
        public void onCancel(DialogInterface dialogInterface) {
        	if (handlerUL != null)
        		handlerUL.sendEmptyMessage(0);
        }
	}
	
	
	/**
	 * Loads the profile for idProfile, parses it off the UI thread and binds it with showAll.
	 * onPreExecute shows the action-bar and in-layout spinners and hides the content, and
	 * onPostExecute reverses that.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ProfileJSON> {
		private int idProfile;
		private RelativeLayout linRoot;
		private ProgressBar pBar;
		private RelativeLayout contentView;
		
		public GetDataTask(int idProfile, RelativeLayout linRoot){
			super();
			
			this.idProfile = idProfile;
			this.linRoot = linRoot;
		}
		
		@Override
	    protected void onPreExecute() {
			setProgressBarVisible();
			
			if (linRoot != null){
				pBar = ((ProgressBar)linRoot.findViewById(R.id.activity_circle_progress_profile_detail));
				
				if (pBar != null)
					pBar.setVisibility(View.VISIBLE);
				contentView = ((RelativeLayout)linRoot.findViewById(R.id.profile_detail_root));
				if (contentView != null)
					contentView.setVisibility(View.GONE);
			}
			 
	    }

	    protected ProfileJSON doInBackground(Void... params) {
	    	if (prefs == null)
				prefs = Preferences.getInstance(getActivity()); 
			// No request is made when prefs.getStatus() is false or the task was cancelled;
			// encoding and I/O failures are printed and also give null.
			if (prefs.getStatus() && !isCancelled()){
				try {
					String resp = WSHttp.getProfileDetailJSON(idProfile, bd.getGuideApiID());
					
					// profileItem is assigned here on the worker thread, before onPostExecute
					// reads it.
					profileItem = getProfileDetailResponse(resp);
					
					return profileItem;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(ProfileJSON result) {
	    	// A cancelled task skips all UI work; onCancelled only hides the action-bar spinner.
	    	if (!isCancelled()){
		    	if (result == null){
		    		if (getActivity() != null){
		    			// A null result with prefs.getStatus() false shows prefs' own message;
		    			// otherwise a generic load-error toast is shown.
		    			if (!prefs.getStatus()){
		    				prefs.messageError();
		    			}else{
		    				Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
		    			}	
		    		}
		    		if (contentView != null){
						contentView.setVisibility(View.VISIBLE);
						contentView = null;
					}
		    	}else{
		    		
					if (linRoot != null){
						// loadProfile runs before showAll so the bound profile carries the
						// requested id.
						loadProfile(this.idProfile);
						showAll(this.linRoot);
					}
					
					if (contentView != null){
						contentView.setVisibility(View.VISIBLE);
						contentView = null;
					}
			    	
		    	}
			    	
		    	if (pBar != null){
					pBar.setVisibility(View.GONE);
					pBar = null;	
				}
		    	
		    	setProgressBarGone();
			    super.onPostExecute(result);
	    	}
	    }
	    
	    @Override
	    protected void onCancelled(){
	    	setProgressBarGone();
	    }
	}
	
	/**
	 * Sends loc's latitude and longitude to WSHttp.getPositionMaps and writes the parsed answer
	 * into the location field. A null result, shown as the notFound toast, comes from a null loc,
	 * prefs.getStatus() being false, or a failed request.
	 */
	private class GetLocationDataTask extends AsyncTask<Void, Void, String> {

		@Override
	    protected void onPreExecute() {
			setProgressBarVisible();
			
	    }

	    protected String doInBackground(Void... params) {
	    	if (prefs == null)
				prefs = Preferences.getInstance(getActivity()); 
			if (prefs.getStatus() && !isCancelled() && loc != null){
				try {
					String resp = WSHttp.getPositionMaps(loc.getLatitude(), loc.getLongitude());
				
					return resp;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if (!isCancelled()){
	    	
		    	if (result == null){
		    		//error, show toast
		    		Toast.makeText(getActivity(), R.string.notFound, Toast.LENGTH_LONG).show();
		    	}else{
		    		getLocationResponse(result);
		    	}	
		    	setProgressBarGone();
			    super.onPostExecute(result);
	    	}
	    }
	    
	    @Override
	    protected void onCancelled(){
	    	setProgressBarGone();
	    }
	}
	
	/**
	 * Posts profileJSON with the current tokens, idProfile and bd.getGuideApiID(), hiding the
	 * content behind a spinner while it runs.
	 */
	private class UpdateProfileDataTask extends AsyncTask<Void, Void, String> {

		private RelativeLayout contentView;
		private ProgressBar pBar;
		@Override
	    protected void onPreExecute() {
			setProgressBarVisible();
			
			if (linRoot != null){
				pBar = ((ProgressBar)linRoot.findViewById(R.id.activity_circle_progress_profile_detail));
				
				if (pBar != null)
					pBar.setVisibility(View.VISIBLE);
				contentView = ((RelativeLayout)linRoot.findViewById(R.id.profile_detail_root));
				if (contentView != null)
					contentView.setVisibility(View.GONE);
			}
			
	    }

	    protected String doInBackground(Void... params) {
	    	
	    	if (prefs == null)
				prefs = Preferences.getInstance(getActivity()); 
			if (prefs.getStatus() && !isCancelled()){
				try {
					String resp = WSHttp.updateUserProfile(profileJSON,accessToken, accessTokenTwitter, accessTokenTwitterSecret, idProfile, bd.getGuideApiID());
					return resp;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if (!isCancelled()){
	    	
		    	if (result == null){
		    		//error, show toast
		    		Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
		    	}
		    	
		    	// With a Facebook token the reply is checked by Utils.checkIsFacebookSessionValid:
		    	// -1 leads to parsing it into profileItem; 10000 logs out of Facebook, clears the
		    	// app user id, re-reads the tokens, shows the expired message and restarts the
		    	// screen; any other code shows the generic error.
		    	if (accessToken != null){
					int errorCode = com.galtetia.utils.Utils.checkIsFacebookSessionValid(result);
					if (errorCode == -1){
								
						// profileItem is replaced but not bound again; the views already show the
						// saved edits.
						profileItem = getProfileDetailResponse(result);
						
					}else{
						if (errorCode == 10000){
							//clean login
							FacebookInstance.getInstance(getSherlockActivity()).logoutFacebook();
							if (prefs == null)
								prefs = Preferences.getInstance(getSherlockActivity());
							prefs.setAppUserId(null);
							refreshSocialNetworksTokens();
							Toast.makeText(getSherlockActivity(), R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
							restartActivity();

						}else{
							Toast.makeText(getSherlockActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
						}
					}
				}else if (result != null){
					// Without a Facebook token, the response is parsed directly. A failed request
					// keeps the profile loaded before.
					profileItem = getProfileDetailResponse(result);
				}
		    	// The spinner is hidden and the content shown again in every outcome that was not
		    	// cancelled.
		    	if (pBar != null){
					pBar.setVisibility(View.GONE);
				}
		    	if (contentView != null)
					contentView.setVisibility(View.VISIBLE);
		    	setProgressBarGone();
			    super.onPostExecute(result);
	    	}
	    }
	    
	    @Override
	    protected void onCancelled(){
	    	setProgressBarGone();
	    }
	}

}
