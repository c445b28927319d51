/*
 * Shows a user's profile as action-bar tabs, placing one lazily created, cached fragment per tab
 * into detail_content_frame. For the user's own profile (myProfile), content appears only when
 * refreshSocialNetworksTokens finds a Facebook token or a full Twitter token and secret pair. When
 * neither is present, onResume shows a login dialog, and cancelling that dialog closes the
 * activity. The Facebook and Twitter singletons share this activity, the dialog's buttons and one
 * Handler that answers login messages. Tab fragments are released when their tab is left, and all
 * state is dropped in onDestroy.
 */
package com.galtetia.views.fragments.social;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.galtetia.makeapp.R;
import com.galtetia.utils.AssetsUtils;
import com.twitter.android.ShareOnTwitterButton;
import com.twitter.android.TwitterInstance;

import twitter4j.TwitterException;

public class UserProfileActivity extends ProfileBaseDetailActivity implements ActionBar.TabListener {

    /**
     * Guards onTabReselected so its body runs once; onResume sets it back to false while the login
     * dialog is shown, so the next reselection rebuilds the details.
     */
    private boolean login = false;
    private Dialog dialogLogin;
    private String accessToken;
    private String accessTokenTwitter;
    private String accessTokenTwitterSecret;

    /**
     * Compared with Message.arg1 in the handler; any other arg1 value is ignored.
     */
    private final int LOGIN_OK = 0;
    private final int LOGIN_ERROR = 1;

    private Handler handler;

    // Cache
    private Fragment mContent;
    /**
     * Cached per-tab fragments; each stays null until its tab is first selected and is set back to
     * null when that tab is left.
     */
    private ProfileMyDetailsFragment myProfileDetails;
    private ProfileUserDetailsFragment userProfileDetails;
    private ProfileActivityFragment profileActivity;
    private ProfileMentionsFragment profileMentions;
    private ProfileWallFragment profileWall;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the fragment saved under the same "mContent" key in onSaveInstanceState.
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        // Login
       this.initLoginDialog();
       // The handler is created here, on the UI thread, and handed to both social singletons after
       // the dialog has given them their buttons.
       this.initHandler();
       // Tokens must be loaded before the tabs are added, because tab selection checks them.
       this.refreshSocialNetworksTokens();


        // Page navigation
        setContentView(R.layout.abs_profile_tabs_detail_content_frame);

        // Tab positions 0 to 3 map to details, activity, mentions and wall in onTabSelected; tab3
        // and tab4 are added only in that order, so those positions hold.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ActionBar.Tab tab1 = getSupportActionBar().newTab();
        tab1.setText(R.string.profile_tab_details);

        ActionBar.Tab tab2 = getSupportActionBar().newTab();
        tab2.setText(R.string.profile_tab_activity);

        ActionBar.Tab tab3 = getSupportActionBar().newTab();
        tab3.setText(R.string.profile_tab_mentions);

        tab1.setTabListener(this);
        tab2.setTabListener(this);
        tab3.setTabListener(this);

        ActionBar.Tab tab4 = getSupportActionBar().newTab();
        tab4.setText(R.string.profile_tab_wall);

        tab4.setTabListener(this);


        // Preparem les tabs
        getSupportActionBar().addTab(tab1);
        getSupportActionBar().addTab(tab2);

        // Mentions and wall only for the logged-in user's own profile
        if(myProfile) {
            // The profile id is compared as a decimal string, so idProfile 42 matches a stored app
            // or Twitter user id of "42".
            if((prefs.getAppUserId() !=null && prefs.getAppUserId().equals(Integer.toString(idProfile)))
                    || (prefs.getAppUserTwitterId() !=null && prefs.getAppUserTwitterId().equals(Integer.toString(idProfile)))) {
                getSupportActionBar().addTab(tab3);
                getSupportActionBar().addTab(tab4);
            }
        }
        // If position 0 is already the current tab, this goes to onTabReselected instead of
        // onTabSelected.
        getSupportActionBar().setSelectedNavigationItem(0);
        getSupportActionBar().setTitle(R.string.profile_title);

        // FONS
        this.loadBackground(R.id.detail_content_frame_view_root);

        // Ads
        prepareAds();
    }

    private void loadBackground(int resFrameLayoutId) {
        // The root view must be a LinearLayout, or this cast throws ClassCastException.
        final LinearLayout linRoot = (LinearLayout) findViewById(resFrameLayoutId);
        AssetsUtils.loadSecondaryBackground(linRoot, this);
    }


    /**
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        this.loadNewAd();

        // Tokens are read again because a login finished in another activity (Facebook or Twitter)
        // only becomes visible here on return.
        this.refreshSocialNetworksTokens();
        // The dialog is hidden first and shown again below only if credentials are still missing,
        // so a successful login closes it.
        this.hideLoginDialog();

        if(myProfile) {
            // Credentials count as present with a Facebook token alone, or with both Twitter
            // values; a Twitter token without its secret counts as none.
            if(accessToken == null && (accessTokenTwitter == null || accessTokenTwitterSecret == null)) {
                showLoginDialog();
                login = false;
            } else {
                setProgressBarVisible();

                if(dialogLogin != null && dialogLogin.isShowing()) {
                    dialogLogin.dismiss();
                }

                // Only two tabs means onCreate skipped mentions and wall, for example when the
                // stored user id did not yet match; the count check keeps repeated resumes from
                // adding them twice.
                if(!login && getSupportActionBar().getNavigationItemCount() == 2) {
                    // Preparem les tabs
                    ActionBar.Tab tab3 = getSupportActionBar().newTab();
                    tab3.setText(R.string.profile_tab_mentions);
                    tab3.setTabListener(this);
                    getSupportActionBar().addTab(tab3);

                    ActionBar.Tab tab4 = getSupportActionBar().newTab();
                    tab4.setText(R.string.profile_tab_wall);
                    tab4.setTabListener(this);
                    getSupportActionBar().addTab(tab4);

                }

            }
        }
    }

    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Any exception thrown while storing the fragment is printed, and the rest of the
            // state is still saved.
            getSupportFragmentManager().putFragment(outState, "mContent", mContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cache
    public void switchContent(final Fragment fragment) {
        // Replaces without a back-stack entry, so Back leaves the activity rather than returning
        // to the previous fragment.
        mContent = fragment;

        getSupportFragmentManager().beginTransaction()
        .replace(R.id.detail_content_frame, fragment, "detail")
        .commit();

        this.loadNewAd();
    }

    public void addContent(final Fragment fragment) {
        // Unlike switchContent, the replacement is put on the back stack, so Back restores the
        // previous fragment; the menu is rebuilt for the new content.
        mContent = fragment;
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.detail_content_frame, fragment)
        .addToBackStack("detail")
        .commit();
        invalidateOptionsMenu();

        this.loadNewAd();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook
        final Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }

        // Child activity asked this one to close as well
        if(requestCode == 3 && resultCode == 10) {
            finish();
        }
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cached fragments, the dialog and tokens are released before the view tree is taken
        // apart.
        this.cleanAttractionDetailFragmentActivity();

        // Clean draws
        this.unbindDrawables(findViewById(R.id.detail_content_frame_view_root));
        // findViewById returns null when a view is not in the layout, which unbindDrawables skips.
        this.unbindDrawables(findViewById(R.id.menu_frame));
    }

    /**
     * Netejar el que cal
     */
    private void cleanAttractionDetailFragmentActivity() {
        //Cache
        if (mContent != null) {
            // Dropping the reference lets the last shown fragment be collected.
            mContent = null;
        }

        if(myProfileDetails != null) {
            myProfileDetails.cleanProfileDetailFragment();
            myProfileDetails = null;
        }

        if(userProfileDetails != null) {
            userProfileDetails.cleanProfileDetailFragment();
            userProfileDetails = null;
        }

        if(profileActivity != null) {
            profileActivity.cleanProfileActivityFragment();
            profileActivity = null;
        }

        if(profileMentions != null) {
            profileMentions.cleanProfileMentionsFragment();
            profileMentions = null;
        }

        if(profileWall != null) {
            profileWall.cleanProfileWallFragment();
            profileWall = null;
        }

        // Dismissing before nulling keeps the dialog window from outliving the activity.
        if(dialogLogin != null) {
            dialogLogin.dismiss();
            dialogLogin = null;
        }

        // All three are cleared so no credentials stay on the destroyed activity.
        accessToken = null;
        accessTokenTwitter = null;
        accessTokenTwitterSecret = null;
    }

    /**
     * Funcio per a alliberar de memoria les vistes definida al layout en cas de que no estiguin inflades, etc...
     *
     * @param view
     */
    private void unbindDrawables(final View view) {
        // Walks the tree depth first: it clears the background drawable's callback on each view,
        // recurses into the children, then empties the group.
        if( view != null) {
            if(view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            // The children are visited before removeAllViews; removing first would leave nothing
            // to recurse into.
            if(view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    this.unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * @see com.actionbarsherlock.app.ActionBar$TabListener#onTabSelected(com.actionbarsherlock.app.ActionBar.Tab,
     *      android.support.v4.app.FragmentTransaction)
     */
    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {

        // Another user's profile is always shown; the own profile needs credentials, otherwise
        // nothing is replaced and the frame keeps what it had.
        if (!myProfile || (accessToken != null || (accessTokenTwitter != null && accessTokenTwitterSecret != null))) {

            if (myProfile) {
                // A Facebook token wins over Twitter when picking the id; the stored id must be a
                // decimal integer string, since parseInt throws NumberFormatException otherwise.
                if (accessToken != null && prefs.getAppUserId() != null) {
                    idProfile = Integer.parseInt(prefs.getAppUserId());
                } else {
                    if (accessTokenTwitter != null && accessTokenTwitterSecret != null && prefs.getAppUserTwitterId() != null) {
                        idProfile = Integer.parseInt(prefs.getAppUserTwitterId());
                    }
                }
            }

            // An existing cached fragment is reused; a new one is built with the current idProfile
            // only when the cache is empty.
            if (tab.getPosition() == 0) {
                // Detail
                if (myProfile) {

                    if(myProfileDetails == null) {
                        myProfileDetails = ProfileMyDetailsFragment.newInstance(idProfile);
                    }
                    // Every tab uses the tag "detail", the same as switchContent, so only one
                    // detail fragment is tagged at a time.
                    ft.replace(R.id.detail_content_frame, myProfileDetails,"detail");
                    mContent = myProfileDetails;

                } else {

                    if(userProfileDetails == null) {
                        userProfileDetails = ProfileUserDetailsFragment.newInstance(idProfile);
                    }
                    ft.replace(R.id.detail_content_frame, userProfileDetails,"detail");
                    mContent = userProfileDetails;
                }

            } else if (tab.getPosition() == 1) {
                // Activity

                if(profileActivity == null) {
                    profileActivity = ProfileActivityFragment.newInstance(idProfile);
                }

                ft.replace(R.id.detail_content_frame, profileActivity,"detail");
                mContent = profileActivity;

            } else if (tab.getPosition() == 2) {
                // Mentions
                if(profileMentions == null) {
                    profileMentions = ProfileMentionsFragment.newInstance(idProfile);
                }

                ft.replace(R.id.detail_content_frame, profileMentions,"detail");
                mContent = profileMentions;

            } else if (tab.getPosition() == 3) {
                // Wall

                if(profileWall == null) {
                    profileWall = ProfileWallFragment.newInstance(idProfile);
                }

                ft.replace(R.id.detail_content_frame, profileWall,"detail");
                mContent = profileWall;
            }
        }
    }

    /**
     * @see com.actionbarsherlock.app.ActionBar$TabListener#onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab, android.support.v4.app.FragmentTransaction)
     */
    @Override
    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {

        // Releasing the leaving tab's fragment means the next selection builds a fresh one,
        // picking up any idProfile set after login.
        if (tab.getPosition() == 0) {
            // Detail
            if(myProfileDetails != null) {
                // Position 0 clears both detail fragments, because the tab may have shown either
                // the own or another user's details.
                myProfileDetails.cleanProfileDetailFragment();
                myProfileDetails = null;
            }

            if(userProfileDetails != null) {
                userProfileDetails.cleanProfileDetailFragment();
                userProfileDetails = null;
            }

        } else if (tab.getPosition() == 1) {
            // Activity

            if(profileActivity != null) {
                profileActivity.cleanProfileActivityFragment();
                profileActivity = null;
            }

        } else if (tab.getPosition() == 2) {
            // Mentions

            if(profileMentions != null) {
                profileMentions.cleanProfileMentionsFragment();
                profileMentions = null;
            }

        } else if (tab.getPosition() == 3) {
            // Wall

            if(profileWall != null) {
                profileWall.cleanProfileWallFragment();
                profileWall = null;
            }
        }
    }

    /**
     * @see com.actionbarsherlock.app.ActionBar$TabListener#onTabReselected(com.actionbarsherlock.app.ActionBar.Tab,
     *      android.support.v4.app.FragmentTransaction)
     */
    @Override
    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        // Only the first reselection after creation, or after onResume showed the login dialog,
        // does anything; later ones are ignored.
        if(!login) {
            login = true;

            if (myProfile) {
                if (accessToken != null && prefs.getAppUserId() != null) {
                    idProfile = Integer.parseInt(prefs.getAppUserId());
                } else {
                    if (accessTokenTwitter != null && accessTokenTwitterSecret != null && prefs.getAppUserTwitterId() != null) {
                        idProfile = Integer.parseInt(prefs.getAppUserTwitterId());
                    }
                }
            }

            if(tab.getPosition() == 0) {
                // Detail
                if(myProfile) {

                    // The own details are always rebuilt, so a profile opened before login is
                    // replaced by one for the newly logged-in id.
                    if(myProfileDetails != null) {
                        myProfileDetails.cleanProfileDetailFragment();
                    }

                    myProfileDetails = ProfileMyDetailsFragment.newInstance(idProfile);
                    ft.replace(R.id.detail_content_frame, myProfileDetails,"detail");
                    mContent = myProfileDetails;
                } else {
                    // Replacing the shown fragment with itself would remove it, so it is only
                    // put in when it is new.
                    if(userProfileDetails == null) {
                        userProfileDetails = ProfileUserDetailsFragment.newInstance(idProfile);
                        ft.replace(R.id.detail_content_frame, userProfileDetails,"detail");
                        mContent = userProfileDetails;
                    }
                }
            }

            // Start
            this.setProgressBarGone();
        }
    }

    private void initLoginDialog() {
        // Built once in onCreate and reused by showLoginDialog and hideLoginDialog until
        // onDestroy.
        dialogLogin = new Dialog(this);
        dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLogin.setContentView(R.layout.customized_login_comment);
        // Back and touches outside both cancel, and cancelling finishes the activity, because the
        // own profile cannot be shown without a login.
        dialogLogin.setCancelable(true);
        dialogLogin.setCanceledOnTouchOutside(true);
        dialogLogin.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Login de facebook obligatori per a guardar el perfil
        final TextView txtWhy = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
        txtWhy.setText(R.string.facebook_auth_profile);

        final LoginButton loginFb = (LoginButton) dialogLogin.findViewById(R.id.login_facebook_dialog_comment);
        // Both singletons keep this activity, the prefs and the dialog's button, so the login
        // flows can report back through the handler set in initHandler.
        FacebookInstance.getInstance(this).setActivity(this);
        FacebookInstance.getInstance(this).setPrefs(prefs);
        FacebookInstance.getInstance(this).setLoginButton(loginFb);

        ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
        TwitterInstance.getInstance(this).setActivity(this);
        TwitterInstance.getInstance(this).setPrefs(prefs);
        TwitterInstance.getInstance(this).setOnlyAuth(true);
        TwitterInstance.getInstance(this).setShareOnTwitterButton(loginTw);
    }

    public void showLoginDialog() {
        if(dialogLogin != null) {
            dialogLogin.show();
        }
    }

    public void hideLoginDialog() {
        if(dialogLogin != null && dialogLogin.isShowing()) {
            dialogLogin.dismiss();
        }
    }

    public void refreshSocialNetworksTokens() {
        // Social Network tokens
        accessToken = FacebookInstance.getInstance(this).getAccessToken();
        // The Twitter fields are cleared first so values from an earlier call cannot remain if
        // Twitter is no longer authorised.
        this.accessTokenTwitter = null;
        this.accessTokenTwitterSecret = null;
        try {
            if (TwitterInstance.getInstance(this).isAuthorized()) {
               // If getting the secret throws TwitterException, the token stays set while the
               // secret stays null, which the checks elsewhere treat as no Twitter credentials.
               accessTokenTwitter = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getToken();
               accessTokenTwitterSecret =  TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getTokenSecret();
            }


        } catch (TwitterException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // An IllegalStateException from the Twitter client leaves no Twitter credentials.
            accessTokenTwitter = null;
            accessTokenTwitterSecret = null;
        }

        // Stored Twitter keys take precedence
        if(prefs.getTwitterAuthKey() != null) {
            // The secret is copied even when null, so a stored key without a secret still fails
            // the token-and-secret checks.
            accessTokenTwitter = prefs.getTwitterAuthKey();
            accessTokenTwitterSecret = prefs.getTwitterAuthSecretKey();
        }
    }

    private void initHandler() {
        // The no-argument Handler binds to the Looper of the creating thread, here the UI thread,
        // so the toast and tab change run on it.
        handler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {

                // Messages that arrive while no fragment is shown are dropped.
                if (mContent != null) {
                    switch (msg.arg1) {
                        case LOGIN_OK:
                            // Selecting position 0 again, already current after login, reaches
                            // onTabReselected and rebuilds the details for the logged-in id.
                            getSupportActionBar().setSelectedNavigationItem(0);
                            break;
                        case LOGIN_ERROR:
                            Toast.makeText(UserProfileActivity.this, R.string.notification_list_error, Toast.LENGTH_LONG).show();
                            break;
                    }

                }

            }
        };
        // The same handler serves both networks, so either login reports the same two outcomes.
        FacebookInstance.getInstance(this).setHandler(handler);
        TwitterInstance.getInstance(this).setHandler(handler);
    }

}
