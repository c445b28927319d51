/*
 * Shows one user's profile, loaded from a web service when the host activity is created.
 * GetDataTask fetches and parses the profile off the UI thread, fills placeholder "-" values into
 * empty fields, and stores the result in profileItem. showAll then binds that result to the
 * inflated layout. When the preferences hold an app or Twitter user id, a like button starts
 * LikeUserDataTask, which posts a subscription and flips the button icon from the server's answer.
 * The age and gender fields open a date picker and a radio dialog that change only the displayed
 * text. prefs and bd must be set in onActivityCreated before the load starts, and onDestroy
 * cancels the load and drops the view references.
 */
package com.galtetia.views.fragments.social;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.social.model.ProfileJSON;
import com.galtetia.views.fragments.social.model.ProfileParserJSON;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileUserDetailsFragment extends SherlockFragment {

	//Profile
	private ProfileJSON profileItem;
	
	//Load profile
	private int idProfile;
	
	/**
	 * Set true by the constructor, then overwritten in onCreate from the "showMenu" argument,
	 * which newInstance never stores, so the value becomes false whenever arguments exist.
	 */
	private boolean noShowMenu;
	
	//Preferences
	private Preferences prefs;
	
	//GuideApiID
	private aGuideDatabase bd;

	//Layout
	private RelativeLayout linRoot;
	
	//GUI
	private TextView userName;
	/**
	 * Typed as EditText, unlike the other detail fields; it only receives the loaded game-center
	 * text here.
	 */
	private EditText gameCenter;
	private TextView age;
	private TextView gender;
	private TextView location;
	private TextView lastSeen;
	private TextView memberFor;
	/**
	 * Avatar view; its image is loaded asynchronously by ExternalBitmapWorkerTask through the
	 * shared memory cache.
	 */
	private ImageView userIconProfile;
	private ImageView userIconModerator;
	/**
	 * Only shown and wired when a local user id exists; it stays null otherwise, which
	 * profileLikedButtonState tolerates.
	 */
	private ImageButton likeUser;
	
	
	//Dialogs
	private Calendar myCalendar = Calendar.getInstance();
	/**
	 * Built in initDateDialog before showAll runs, because the age click listener calls dpd.show()
	 * without a null check.
	 */
	private DatePickerDialog dpd;
	/**
	 * Created in showAll, after the gender click listener that shows it; the click can only fire
	 * once showAll has returned, so the dialog exists by then.
	 */
	private Dialog dialogGender;
	private RadioGroup radioGroup;
	private Button genderOk;
	
	//AsyncTasks
	private GetDataTask loader;
	/**
	 * Non-null while a like request is in flight; the like button ignores clicks until
	 * onPostExecute sets it back to null.
	 */
	private LikeUserDataTask subscriptionLoader;
	
	/**
	 * Copies the picked date into myCalendar only; the age text is recomputed separately by the
	 * positive button in initDateDialog.
	 */
	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear,
	            int dayOfMonth) {
	        myCalendar.set(Calendar.YEAR, year);
	        myCalendar.set(Calendar.MONTH, monthOfYear);
	        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    }

	};
	
	public ProfileUserDetailsFragment() {
		super();
		noShowMenu = true;
		// Needed so that onPrepareOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		
	    // Retain this fragment across configuration changes
	    setRetainInstance(true);
	}
	
	/**
	 * Factory that stores the profile id under "idProfile", which onCreate reads back; without
	 * arguments onCreate falls back to id 1.
	 */
	public static ProfileUserDetailsFragment newInstance(int idProfile) {
		ProfileUserDetailsFragment f = new ProfileUserDetailsFragment();
        // Supply the profile id as an argument.
        Bundle args = new Bundle();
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears the menu and inflates it again on each prepare, so items from an earlier screen
		// don't pile up, and then hides every profile action, leaving this view read-only.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.profile_menu_fragment_detail, menu);
		if (menu.findItem(R.id.save_profile_option) != null) {
			menu.findItem(R.id.save_profile_option).setVisible(false);
		}
		if (menu.findItem(R.id.edit_profile_option) != null) {
			menu.findItem(R.id.edit_profile_option).setVisible(false);
		}
		if (menu.findItem(R.id.cancel_profile_option) != null) {
			menu.findItem(R.id.cancel_profile_option).setVisible(false);
		}
		if (menu.findItem(R.id.logout_profile_option) != null) {
			menu.findItem(R.id.logout_profile_option).setVisible(false);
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments the fragment loads profile 1 and keeps noShowMenu true; a Bundle
		// lacking "showMenu" yields false from getBoolean.
		idProfile = getArguments() != null ? getArguments().getInt("idProfile") : 1;
		noShowMenu = getArguments() != null ? getArguments().getBoolean("showMenu") : true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // Inflated without a parent, so layout params from the container are not applied; the
		 // root is kept because GetDataTask and showAll look up child views through it.
		 linRoot = (RelativeLayout) inflater.inflate(R.layout.profile_table_user_detail_view, null);
		 return linRoot;
		 
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// prefs and bd are fetched before initData because GetDataTask reads both; bd supplies the
		// guide API id for the request.
		super.onActivityCreated(savedInstanceState);
		//Preferences
		this.prefs = Preferences.getInstance(getActivity());
		
		//Database
		this.bd = aGuideDatabase.getInstance(getActivity());
		
		initData(linRoot);
	}
	
	private void initData(RelativeLayout linRoot) {
		// The date dialog is built first so that it exists before showAll attaches the age click
		// listener that shows it.
		initDateDialog();
		//Load table
		loader = new GetDataTask(idProfile, linRoot);
		loader.execute();
	}
	
	private void showAll(RelativeLayout linRoot) {
		// Every field binding depends on a loaded profile; the listeners after this block use age
		// and gender, which are only found inside it.
		if (profileItem != null) {
			
			userName = (TextView) linRoot.findViewById(R.id.profile_user_name);
			userName.setText(profileItem.getUserProfileName());
			
			//Colorear usuario si es moderador
			if (profileItem.isModeratorUser()) {
				userName.setTextColor(getSherlockActivity().getResources().getColor(R.color.moderator));
				userIconModerator = (ImageView) linRoot.findViewById(R.id.moderator);
				userIconModerator.setVisibility(View.VISIBLE);
			}
			
			userIconProfile = (ImageView) linRoot.findViewById(R.id.profile_user_icon);
			ExternalBitmapWorkerTask.loadUserIcon(getSherlockActivity(),
					userIconProfile, 
					profileItem.getUserProfileIconUrl(), 
					MemoryCache.getInstance(getSherlockActivity()).getMemoryCache());
			
			gameCenter = (EditText) linRoot.findViewById(R.id.game_center_text);
			gameCenter.setText(profileItem.getUserProfileGameCenter());
			
			age = (TextView) linRoot.findViewById(R.id.age_text);
			// "-" is the placeholder set by getProfileDetailResponse for a missing or zero age, so
			// no age is computed in that case.
			if (! profileItem.getUserProfileAge().equals("-")) {
				// The raw value is split on a space to drop a time part, then on "/" into day,
				// month and year, in that order, for getAgeFromDate. For example, "20/5/1990
				// 00:00:00" becomes day 20, month 5, year 1990.
				String[] fecha = profileItem.getUserProfileAge().split(" "); //split fecha y hora
				if (fecha != null && fecha.length > 0) {
					String[] fechaSeparada = fecha[0].split("/"); //split dia, mes, año
					if (fechaSeparada != null && fechaSeparada.length > 2) {
						String edad = getAgeFromDate(Integer.valueOf(fechaSeparada[0]), 
								Integer.valueOf(fechaSeparada[1]),
								Integer.valueOf(fechaSeparada[2]));
						age.setText(edad);
					}
				}
			}
			
			gender = (TextView) linRoot.findViewById(R.id.gender_text);
			gender.setText(profileItem.getUserProfileGender());
			
			location = (TextView) linRoot.findViewById(R.id.location_text);
			location.setText(profileItem.getUserProfileLocation());
			
			lastSeen = (TextView) linRoot.findViewById(R.id.last_seen_text);
			lastSeen.setText(profileItem.getUserProfileLastSeen());
			
			memberFor = (TextView) linRoot.findViewById(R.id.member_for_text);
			memberFor.setText(profileItem.getUserProfileMemberFor());
			
			// The like button only appears for a local user with either an app id or a Twitter id;
			// the app id wins when both exist.
			if (prefs != null && (prefs.getAppUserId() != null 
					|| prefs.getAppUserTwitterId() != null)) {
				likeUser = (ImageButton) linRoot.findViewById(R.id.profile_like_user);
				likeUser.setVisibility(View.VISIBLE);
				// The starting icon reflects the subscription state that the profile request
				// returned.
				profileLikedButtonState(likeUser, profileItem.isSubscribedUser());
				likeUser.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Guards against overlapping like requests: a click while a request is
						// running does nothing.
						if (subscriptionLoader == null) {
							
							if (prefs != null && (prefs.getAppUserId() != null 
									|| prefs.getAppUserTwitterId() != null)) {
								// The local user's id and the shown profile's id are baked into
								// the task's JSON at construction time.
								subscriptionLoader = new LikeUserDataTask((prefs.getAppUserId() != null) 
										? prefs.getAppUserId() 
										: prefs.getAppUserTwitterId(),
										idProfile);
								subscriptionLoader.execute();
							} else {
								subscriptionLoader = null;
							}
						}
						
					}
				});
			}
		}
		
		age.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click opens the picker only while the field is enabled; nothing in this
				// class disables it.
				if (age.isEnabled()) {
					dpd.show();
				}
			}
		});
		
		gender.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (gender.isEnabled()) {
					dialogGender.show();
				}
			}
		});
		
		dialogGender = new Dialog(getSherlockActivity());

		dialogGender.setContentView(R.layout.profile_gender_selector);
		dialogGender.setTitle("Gender");
		dialogGender.setCancelable(true);
		radioGroup = (RadioGroup) dialogGender.findViewById(R.id.group1);
		genderOk = (Button) dialogGender.findViewById(R.id.gender_ok);

		genderOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no radio button checked the id matches neither case, so the text is left
				// unchanged and the dialog still closes.
				int id = radioGroup.getCheckedRadioButtonId();
		        switch (id) {
		        
		        case R.id.rd_male:
		        	gender.setText("male");
		            break;
		        case R.id.rd_female:
		        	gender.setText("female");
		            break;
		        }
				dialogGender.dismiss();
			}
		});
	}
	
	/**
	 * Chooses the "liked" drawable or the plain like drawable; a null button is skipped, so
	 * callers need not check whether it was shown.
	 */
	private void profileLikedButtonState(ImageView likeButton, boolean userLiked) {
		if (likeButton != null) {
			if (userLiked) {
				likeButton.setImageResource(R.drawable.rating_good);
			} else {
				likeButton.setImageResource(R.drawable.like_button);
			}
		}
	}
	
	/**
	 * Shows a toast naming the user with the added or removed message; it is skipped when the
	 * fragment is detached or the name is null.
	 */
	private void subscriptionActionDone(boolean userLiked, String userName) {
		if (getActivity() != null && userName != null) {
			if (userLiked) {
				Toast.makeText(getActivity(),getActivity().getString(R.string.user_subscription_added, userName), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(),getActivity().getString(R.string.user_subscription_removed, userName), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Expects a 1-based month, hence the +1 on Calendar.MONTH. Example: for day 20, month 5, on
	 * the 10th of May the month matches and 10 < 20, so one year is subtracted. A birth date in
	 * the future is clamped to "0".
	 */
	private String getAgeFromDate(int day, int month, int year) {
		Calendar today = Calendar.getInstance();
				
		int myage = today.get(Calendar.YEAR) - year;
		if ((today.get(Calendar.MONTH) + 1) < month) {
			myage--;
		} else if (today.get(Calendar.MONTH) + 1 == month) {
			if (today.get(Calendar.DAY_OF_MONTH) < day) {
				myage--;
			}
		}
		if (myage < 0) {
			myage = 0;
		}
		return Integer.toString(myage);
	}
	
	private void initDateDialog() {
		// Calendar months are 0-based, so 6 preselects the 15th of July in 1991 as the picker's
		// starting date.
		myCalendar.set(1991, 6, 15);
		dpd = new DatePickerDialog(getSherlockActivity(), date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH));
		dpd.setCancelable(true);
		// Replaces the dialog's default buttons; the negative one only dismisses, so a cancelled
		// pick leaves the age text as it was.
		dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	            switch (which){  
	            case DialogInterface.BUTTON_NEGATIVE:  
	            	dpd.dismiss();  
	                break;  
	            }  
	        }  

	    });  
		
		dpd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done), new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int which) {  
	            switch (which){  
	            case DialogInterface.BUTTON_POSITIVE:  
	            	Calendar today = Calendar.getInstance();
	            			
	      			// Reads the picker directly, where months are 0-based like Calendar.MONTH, so
	      			// no +1 is needed, unlike getAgeFromDate. A birthday later in the current
	      			// month or year subtracts one; a future date is not clamped here and can show
	      			// a negative age.
	      			int myage = today.get(Calendar.YEAR) - dpd.getDatePicker().getYear();
	      			if ((today.get(Calendar.MONTH)) < dpd.getDatePicker().getMonth()) {
	      				myage--;
	      			} else if (today.get(Calendar.MONTH) == dpd.getDatePicker().getMonth()) {
	      				if ((today.get(Calendar.DAY_OF_MONTH)) < dpd.getDatePicker().getDayOfMonth()) {
	      					myage--;
	      				}
	      			}
	      			age.setText(Integer.toString(myage));
	                break;  
	            }  
	        }  

	    });
	           
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The in-flight profile load is cancelled after the superclass teardown so that its result
		// is never bound to released views.
		cleanProfileDetailFragment();
	}
	
	public void cleanProfileDetailFragment() {
		// A cancelled task skips onPostExecute, so showAll never runs on the fields nulled below.
		if (loader != null && ! loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}
		gameCenter = null;
		age = null;
		gender = null;
		location = null;
		lastSeen = null;
		memberFor = null;
		if (profileItem != null) {
			// The parsed profile is released through its own cleanJSON before the reference is
			// dropped.
			profileItem.cleanJSON();
			profileItem = null;
		}
		linRoot = null;
		prefs = null;
		bd = null;
	}
	
	private void setProgressBarVisible() {
		// Both progress helpers check the activity because async tasks can finish after the
		// fragment has been detached.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void setProgressBarGone() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}	
	}
	
	//return the parsed profile detail
	private ProfileJSON getProfileDetailResponse(String resp) {
		// Parses the response and normalises it for display. A missing or unparsable last-seen or
		// member-for time becomes "-", as does a null or "0" age and a null or empty location. A
		// parse failure inside setLocalTime returns "Time Parse Error" rather than null, so that
		// text is shown as is. Returns null for a null response or when the parser yields no
		// profile.
		ProfileJSON aItem = null;
		if (resp != null) {
			ProfileParserJSON parser = new ProfileParserJSON(resp);
			parser.parseProfileJSON();
			aItem = parser.getProfileJSON();
			if (aItem != null) {
				String time;
				if (aItem.getUserProfileLastSeen() != null) {
					time = setLocalTime(aItem.getUserProfileLastSeen());
					
					if (time != null) {
						aItem.setUserProfileLastSeen(time);
					} else {
						aItem.setUserProfileLastSeen("-");
					}
				} else {
					aItem.setUserProfileLastSeen("-");
				}
				
				if (aItem.getUserProfileMemberFor() != null) {
					time = setLocalTimeMemberFor(aItem.getUserProfileMemberFor());
					if (time != null) {
						aItem.setUserProfileMemberFor(time);
					} else {
						aItem.setUserProfileMemberFor("-");
					}
				} else {
					aItem.setUserProfileMemberFor("-");
				}
				
				if (aItem.getUserProfileAge() == null) {
					aItem.setUserProfileAge("-");
				} else if (aItem.getUserProfileAge().equals("0")) {
					aItem.setUserProfileAge("-");
				}
				
				if (aItem.getUserProfileGender() == null) {
					aItem.setUserProfileGender("-");
				}
				
				if (aItem.getUserProfileLocation() == null) {
					aItem.setUserProfileLocation("-");
				} else if (aItem.getUserProfileLocation().equals("")) {
					aItem.setUserProfileLocation("-");
				}
				
			}
		}
		
		return aItem;
		
	}
	
	private Boolean getProfileSubscriptionResponse(String resp) {
		// Stays null when there is no response, which LikeUserDataTask treats as a failure;
		// otherwise it holds the parser's verdict on the new subscription state.
		Boolean b = null;
		if (resp != null) {
			ProfileParserJSON parser = new ProfileParserJSON(resp);
			b = parser.parseProfileSubscriptionJSON();
		}
		
		return b;	
	}
	
	public void loadProfile(int profileID) {
		// Only stamps the id onto an already loaded profile; before the load completes it does
		// nothing.
		if (profileItem != null) {
			profileItem.setUserProfileID(profileID);
		}	
	}
	
	public String setLocalTime(String timeStamp) {
		Time time = new Time();
		time.setToNow();
		Time after = new Time();
		
		// The timestamp is read as UTC in "MM/dd/yyyy HH:mm:ss". Switching the formatter to the
		// default zone makes its calendar report the same instant in local fields, which are
		// copied into a Time. Calendar and Time both use 0-based months, so no adjustment is
		// needed.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", 
				Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			formatter.parse(timeStamp);
			formatter.setTimeZone(TimeZone.getDefault());
			after.set(formatter.getCalendar().get(Calendar.SECOND), 
					formatter.getCalendar().get(Calendar.MINUTE), 
					formatter.getCalendar().get(Calendar.HOUR_OF_DAY), 
					formatter.getCalendar().get(Calendar.DAY_OF_MONTH), 
					formatter.getCalendar().get(Calendar.MONTH), 
					formatter.getCalendar().get(Calendar.YEAR));
			after.normalize(true);
		} catch (ParseException e) {
			e.printStackTrace();
			// Any parse or other failure returns this literal instead of null, so the caller's "-"
			// fallback does not apply to it.
			return "Time Parse Error";
		} catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}
		return getRelativeTimeString(this.getResources(), after, time);
	}
	
	public String setLocalTimeMemberFor(String timeStamp) {
		Time time = new Time();
		time.setToNow();
		Time after = new Time();
		
		// Same UTC-to-local conversion as setLocalTime, but the result is phrased as a membership
		// length by getRelativeTimeMemberForString.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", 
				Locale.getDefault());
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			formatter.parse(timeStamp);
			formatter.setTimeZone(TimeZone.getDefault());
			after.set(formatter.getCalendar().get(Calendar.SECOND), 
					formatter.getCalendar().get(Calendar.MINUTE), 
					formatter.getCalendar().get(Calendar.HOUR_OF_DAY), 
					formatter.getCalendar().get(Calendar.DAY_OF_MONTH), 
					formatter.getCalendar().get(Calendar.MONTH), 
					formatter.getCalendar().get(Calendar.YEAR));
			after.normalize(true);
		} catch (ParseException e) {
			e.printStackTrace();
			return "Time Parse Error";
		} catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}
		return getRelativeTimeMemberForString(this.getResources(), after, time);
	}
	
	
	/**
	 * Day distance comes from Julian day numbers in each Time's own offset, so it counts calendar
	 * days rather than 24-hour spans. One day back reads "yesterday", and more days back use the
	 * days-ago plural. Any future date reads "just now".
	 */
	private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);
		
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);
		
		int days = Math.abs(currentDay - startDay);
		
		boolean past = (today > day);
		
		 // Calculate the string to use.
		String s;
		
		if (days == 1) {
			if (past) {
				s = r.getString(R.string.yesterday);
			} else {
				s = r.getString(R.string.justNow);
			}
		} else if (days == 0) {
			// Within the same day only hour and minute fields are compared, ignoring which of the
			// two is later.
			int startHour = otro.hour;
			int currentHour = hoy.hour;
			int hours = Math.abs(currentHour - startHour);
			
			if (hours > 1) {
				int resId = R.plurals.last_seen_numHoursAgo;
				String format = r.getQuantityString(resId, hours);
				s = String.format(format, hours);
			} else {
				int startMinute = otro.minute;
				int currentMinute = hoy.minute;
				int minutes;
				
				if (hours == 1) {
					// With exactly one hour between them, the minutes are counted across the hour
					// boundary. Example: 9:40 to 10:15 gives 15 + |40 - 60| = 35 minutes ago. From
					// 9:10 to 10:30 it gives 30 + 50 = 80, which takes the one-hour branch below.
					minutes = (currentMinute + Math.abs(otro.minute - 60));
					minutes = Math.abs(minutes);
				} else {
				
					minutes = Math.abs(currentMinute - startMinute);
				}
				if (minutes >= 60) {
					int resId = R.plurals.last_seen_oneHourAgo;
					String format = r.getQuantityString(resId, hours);
					s = String.format(format, hours);
				} else if (minutes < 60 && minutes > 1) {
					int resId = R.plurals.last_seen_numMinutesAgo;
					String format = r.getQuantityString(resId, minutes);
					s = String.format(format, minutes);
				} else
					s = r.getString(R.string.justNow);
			}
		} else {
			if (past) {
				int resId = R.plurals.numDaysAgo;
				String format = r.getQuantityString(resId, days);
				s = String.format(format, days);
				
			} else {
				s = r.getString(R.string.justNow);
			}
		}
		
		return s;
	}
	
	/**
	 * Turns the day count into years, months or days using 30-day months. Examples: 400 days gives
	 * 13 months, so 13 / 12 = 1 year. 75 days gives 2 months plus 15 days, joined by
	 * member_for_month_and_days. 60 days gives exactly 2 months. 20 days stays as 20 days.
	 */
	private String getRelativeTimeMemberForString(Resources r, Time otro, Time hoy) {
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);
		
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);
		
		int days = Math.abs(currentDay - startDay);
		
		boolean past = (today > day);
		
		// Zero days, or a single day lying in the future, skip every branch and read as "today".
		if (days > 0) {
			int oneMonth = 1;
			int monthsYear = 12;
			int month = 30;
			int meses = days / month;
			if (meses >= monthsYear) {
				// Years are whole 12-month groups of 30-day months, so 360 days already counts as
				// one year and the remainder is dropped.
				int anyos = meses;
				int resId = R.plurals.member_for_year;
				int anyosFinales = anyos / monthsYear;
				return r.getQuantityString(resId, anyosFinales, anyosFinales);
			} else {
				if (meses >= oneMonth) {
					if ((days % month) == 0) {
						int resId = R.plurals.member_for_month;
						return r.getQuantityString(resId, meses,meses);
					} else {
						String totalMonths;
						String totalDays;
						int resId = R.plurals.member_for_month;
						totalMonths = r.getQuantityString(resId, meses, meses);
						resId = R.plurals.member_for_days;
						totalDays = r.getQuantityString(resId, (days % month), (days % month));
						return String.format(r.getString(R.string.member_for_month_and_days), totalMonths, totalDays);
					}
					
				} else {
					if (days > 1) {
						int resId = R.plurals.member_for_days;
						return r.getQuantityString(resId, days, days);
					} else {
						// A one-day gap is shown as one day only when the start lies in the past.
						if (past) {
							int resId = R.plurals.member_for_days;
							return r.getQuantityString(resId, days, days);
						}
					}
				}
			}
		}
		
		return r.getString(R.string.today);
	}
	
	
	private String createSubscriptionJSON(String idMyProfile, int idSubscriptionProfile) {
		// Builds the request body by plain concatenation; the local id is inserted without quotes,
		// so it must already be a valid JSON value. For example "42" and 7 give {"appUserId": 42,
		// "appUserSubscribedId": 7}. A null id returns null.
		String resp = null;
		if (idMyProfile != null) {
			resp = "{\"appUserId\": " + idMyProfile + ", \"appUserSubscribedId\": " + idSubscriptionProfile + "}";
		}
		
		return resp;
	}
	
	 /**
	  * Loads the profile once: the view is hidden behind a spinner, fetched and parsed in the
	  * background, then bound through showAll or replaced by an error message.
	  */
	 private class GetDataTask extends AsyncTask<Void, Void, ProfileJSON> {

		 private int idProfile;
		 private RelativeLayout contentView;
		 private ProgressBar pBar;
		 private RelativeLayout linRoot;
		 
		 /**
		  * The root is passed in rather than read from the fragment, so the task keeps its own
		  * reference even after cleanProfileDetailFragment nulls the field.
		  */
		 public GetDataTask(int idProfile, RelativeLayout linRoot) {
			 this.idProfile = idProfile;
			 this.linRoot = linRoot;
		 }
		 
		 @Override
		 protected void onPreExecute() {
			 // The content layout is hidden while loading and shown again in onPostExecute on both
			 // success and failure.
			 setProgressBarVisible();
			 if (linRoot != null) {
				 pBar = (ProgressBar) linRoot.findViewById(R.id.activity_circle_progress_profile_detail);
				 if (pBar != null) {
					 pBar.setVisibility(View.VISIBLE);
				 }
				 contentView = (RelativeLayout) linRoot.findViewById(R.id.profile_detail_root);
				 if (contentView != null) {
					 contentView.setVisibility(View.GONE);
				 }
			 }
		   }
	
		 @Override
		 protected ProfileJSON doInBackground(Void... params) {
			    // prefs can be null if cleanProfileDetailFragment ran first, so it is fetched
			    // again here.
			    if (prefs == null) {
					prefs = Preferences.getInstance(getActivity());
				}
			    
			    // No request is made when prefs.getStatus() is false; returning null then lets
			    // onPostExecute show prefs.messageError().
			    if (prefs.getStatus() && ! isCancelled()) {
			    	 try {
			    		String resp = WSHttp.getProfileDetailWithSubscriptionsJSON(this.idProfile, bd.getGuideApiID(),
			    				(prefs.getAppUserId() != null) ? prefs.getAppUserId() : prefs.getAppUserTwitterId());
						// profileItem is written from the background thread, and onPostExecute,
						// showAll and LikeUserDataTask read it later on the UI thread.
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
			 // Skipped after cancel(true), when onCancelled runs instead and only the action-bar
			 // spinner is hidden.
			 if (! isCancelled()) {
				 if (result == null) {
		   				 //Mensaje de error
					 if (getActivity() != null) {
						 
						 // A false status gets the preferences' own error message; a true status
						 // means the request or its parsing failed, so a generic toast is shown.
						 if (! prefs.getStatus()) {
							 prefs.messageError();
						 } else {
							 Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();	 
						 }
					 }
					 if (contentView != null) {
						 contentView.setVisibility(View.VISIBLE);
						 contentView = null;
					 }
			   } else {
				   if (linRoot != null) {
					   // Writes the requested id into the freshly parsed profile before the views
					   // are bound.
					   loadProfile(idProfile);
					   showAll(linRoot);	   
				   }
				   
				   //Muestro los resultados
				   if (contentView != null) {
					   contentView.setVisibility(View.VISIBLE);
					   contentView = null;
				   }
			   }
			   if (pBar != null) {
				   pBar.setVisibility(View.GONE);
				   pBar = null;
			   }   
			   //Quito progressbar
			   setProgressBarGone();
			   super.onPostExecute(result);	
			 }
		 }
		 
		 @Override
		 protected void onCancelled() {
			 setProgressBarGone();
	   }
    }
	 
	 /**
	  * Sends one subscription toggle for the shown profile and applies the returned state to
	  * profileItem, the like button and a toast.
	  */
	 private class LikeUserDataTask extends AsyncTask<Void, Void, Boolean> {
		 //JSON de la suscripción
		 private String jsonSubscription;
		 
		 public LikeUserDataTask(String idProfile, int idProfileUserLiked) {
			 this.jsonSubscription = createSubscriptionJSON(idProfile, idProfileUserLiked);
		 }
		 
		 @Override
		 protected void onPreExecute() {
			 setProgressBarVisible();
		 }

		 @Override
		 protected Boolean doInBackground(Void... params) {
			if (prefs == null) {
			 	prefs = Preferences.getInstance(getActivity());
			}
		    
			// As in GetDataTask, nothing is sent unless prefs.getStatus() is true, and a null
			// result signals failure.
			if (prefs.getStatus() && ! isCancelled()) {
				try {
			    	String resp = WSHttp.sendUserSubscription(jsonSubscription);
					return getProfileSubscriptionResponse(resp);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		 }
	 
		 @Override
		 protected void onPostExecute(Boolean result) {
			 if (! isCancelled()) {
				 if (result == null) {
		   				 //Mensaje de error
					 if (getActivity() != null) {
						 if (! prefs.getStatus()) {
							 prefs.messageError();
						 } else {
							 Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();	 
						 }
					 }
					 // Allow the like button to retry after a failure
					 subscriptionLoader = null;
				 } else {
					 // The returned Boolean becomes the new subscribed flag and picks the button
					 // icon and the toast text. If the profile has been released by then, nothing
					 // is updated and subscriptionLoader keeps its value.
					 if (profileItem != null) {
						 profileItem.setSubscribedUser(result);
						 profileLikedButtonState(likeUser, result);
						 subscriptionActionDone(result, profileItem.getUserProfileName());
						 subscriptionLoader = null;
					 }
			   }    
			   //Quito progressbar
			   setProgressBarGone();
			   super.onPostExecute(result);
			 }
	   }
	   
	   @Override
	   protected void onCancelled() {
		   // Only the action-bar spinner is cleared on cancellation; subscriptionLoader is left
		   // unchanged here.
		   setProgressBarGone();
	   }
 }
	 
}
