/*
 * Hosts the main screen: a navigation drawer whose items swap fragments into one content area, a
 * toolbar that can be hidden, swipe-to-refresh, a banner ad and popups for inverter errors.
 * onCreate seeds default chart preferences, may send the user to the tutorial or to the consent
 * screen, moves an old stored inverter address into RequestService, and selects the first drawer
 * item. selectNavItem, showFragment and onBackPressed share currentNavItemId and the navHistory
 * stack, which Back pops to walk through earlier items unless a preference sends Back straight to
 * Overview. Errors reach errorReceiver from onResume until onStop and are passed to showMessage.
 */
package com.pridatia.fpm;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import util.ConnectionTask;
import util.ErrorDialogBuilder;

import com.pridatia.fpm.customview.DeactivatableScrollView;
import com.pridatia.fpm.requests.RequestService;
import com.pridatia.fpm.tutorial.Tutorial;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import strings.StringDecoder;

import inverters.Inverter;
import inverters.InverterBuilder;
import fragments.InverterFragment;
import fragments.LoggerFragment;
import fragments.MeterFragment;
import fragments.OverviewFragment;
import fragments.RefreshableFragment;
import fragments.DayChartFragment;
import fragments.StorageFragment;
import livechart.LiveChartFragment;
import settings.SettingsFragment;
import queue.EntryListener;
import queue.InverterEntry;
import events.IntRange;
import navigation.NavState;

public class StartPageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Preference keys, decoded once when the class loads.
     */
    private static final String prefKeyOne = StringDecoder.decode(-7047869307422890722L);
    private static final String prefKeyTwo = StringDecoder.decode(-7047869449156811490L);
    private static final String prefKeyThree = StringDecoder.decode(-7047869470631647970L);
    private static final String prefKeyFour = StringDecoder.decode(-7047869002480212706L);
    private static final String prefKeyFive = StringDecoder.decode(-7047869161394002658L);
    private static final String prefKeySix = StringDecoder.decode(-7047867692515187426L);

    /**
     * Error codes already shown once; an entry with a code in this list is shown again only when
     * its source inverter's options ask for repeated errors.
     */
    private final ArrayList<Integer> shownErrorCodes = new ArrayList<>();
    /**
     * Entries already handled, so the same entry delivered twice gives at most one message;
     * matching uses InverterEntry's equals.
     */
    private final ArrayList<InverterEntry<Inverter>> handledEntries = new ArrayList<>();
    private final EntryListener<Inverter> errorReceiver = new EntryListener<Inverter>() {
        @Override
        public void onEntry(InverterEntry<Inverter> inverterEntry) {
            // Example: entries A and B carry the same error code. A is new to both lists and is
            // shown. B is new to handledEntries but its code is already listed, so it is shown
            // only if showRepeatedErrors() is true for B's source.
            if (!handledEntries.contains(inverterEntry)) {
                handledEntries.add(inverterEntry);
                if (!shownErrorCodes.contains(inverterEntry.getErrorCode())) {
                    shownErrorCodes.add(inverterEntry.getErrorCode());
                    showMessage(inverterEntry.getMessage(getApplicationContext(), null), inverterEntry);
                } else if (inverterEntry.getSource().getOptions().showRepeatedErrors())
                    showMessage(inverterEntry.getMessage(getApplicationContext(), null), inverterEntry);
            }
        }
    };

    /**
     * Default shared preferences, assigned first thing in onCreate; every method below reads it,
     * so none of them may run before that assignment.
     */
    private SharedPreferences prefs;
    private DeactivatableScrollView scrollView;
    private ImageButton refreshButton;
    private ImageButton hideButton;
    private NavigationView navigationView;
    private AdView adView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Drawer item whose screen is showing; never set to nav_share, because Share opens a chooser
     * and leaves the current screen in place.
     */
    private int currentNavItemId;
    /**
     * Stack of earlier drawer items, saved across rotation; showFragment pushes onto it and
     * onBackPressed pops from it.
     */
    private NavState navHistory;

    private void showMessage(String message, InverterEntry<Inverter> responseEntry) {
        // The API-disabled error gets a dialog instead of a toast or snackbar, unless the
        // boolean preference read here is true. Its "don't show again" button calls
        // disableApiDisabledDialog.
        if (responseEntry.getErrorCode() == InverterEntry.ERROR_API_DISABLED && !prefs.getBoolean(StringDecoder.decode(-7047868907990932194L), false)) {
            new ErrorDialogBuilder(this).setTitle(R.string.error_message_api_disabled_dialog_t)
                    .setMessage(R.string.error_message_api_disabled).setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.dont_show_again, this::disableApiDisabledDialog).show();
        } else { // normal error toast/snackbar
            // A toast is the fallback when the layout has no coordinator view to hold a snackbar,
            // or when the disable-snackbar preference is on.
            boolean noSnackbar = false;
            View coordinatorLayout = findViewById(R.id.root_coordinator_layout);
            if (coordinatorLayout == null || prefs.getBoolean(getString(R.string.pref_key_disable_snackbar), false))
                noSnackbar = true;
            if (noSnackbar)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            else {
                // The duration is an explicit 5000 ms rather than a LENGTH constant, and the text
                // view may use up to 10 lines so long inverter messages are not cut short.
                Snackbar snackbar = Snackbar.make(coordinatorLayout, message, 5000);
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(10);
                snackbar.show();
            }
        }
    }

    /**
     * Switches to drawer item navItemId: sets the toolbar title, builds a new fragment for that
     * item, and passes the old and new ids to showFragment, which records history.
     * restoreToPreRotation keeps the fragment the system restored; backward marks a move driven by
     * Back, whose history entry has already been popped.
     */
    private void selectNavItem(int navItemId, boolean restoreToPreRotation, boolean backward) {
        // Share is not a screen, so the check mark stays on the current item instead of moving to
        // Share.
        navigationView.setCheckedItem(navItemId == R.id.nav_share ? currentNavItemId : navItemId);
        if (navItemId == R.id.nav_Overview) {
            getSupportActionBar().setTitle(R.string.Overview);
            showFragment(new OverviewFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_dayChart) {
            getSupportActionBar().setTitle(R.string.day_chart);
            showFragment(new DayChartFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_liveChart) {
            getSupportActionBar().setTitle(R.string.live_chart);
            showFragment(new LiveChartFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_settings) {
            getSupportActionBar().setTitle(R.string.settings);
            showFragment(new SettingsFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_inverter) {
            getSupportActionBar().setTitle(R.string.inverter);
            showFragment(new InverterFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_meter) {
            getSupportActionBar().setTitle(R.string.meter);
            showFragment(new MeterFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_logger) {
            getSupportActionBar().setTitle(R.string.logger);
            showFragment(new LoggerFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_storage) {
            getSupportActionBar().setTitle(R.string.storage);
            showFragment(new StorageFragment(), restoreToPreRotation, currentNavItemId, navItemId, backward);
        } else if (navItemId == R.id.nav_share) {
            Intent sendIntent = new Intent(StringDecoder.decode(-7047866133442058978L));
            sendIntent.setType(StringDecoder.decode(-7047865742600035042L));
            sendIntent.putExtra(StringDecoder.decode(-7047865781254740706L), getString(R.string.app_name));
            sendIntent.putExtra(StringDecoder.decode(-7047865914398726882L), getString(R.string.share_app_desc));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
        // Only real screens become current, so a later Back press or rotation acts on the screen
        // left under the chooser.
        if (navItemId != R.id.nav_share)
            currentNavItemId = navItemId;
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can be passed as a method reference; it
     * ignores both arguments and stores a true boolean preference.
     */
    private void disableApiDisabledDialog(DialogInterface dialog, int which) {
        prefs.edit().putBoolean(StringDecoder.decode(-7047868667472763618L), true).apply();
    }

    /**
     * Shows or hides the support action bar and swaps the drawer header buttons to match. While
     * the bar is hidden, the refresh menu item inflated into it is out of reach, so the header
     * refresh button is shown instead.
     */
    private void setToolbarVisible(boolean barVisible, boolean showToast) {
        if (barVisible) {   //toolbar visible
            // Both header buttons are checked for null because onCreate finds them only when the
            // navigation header and those views exist.
            if (hideButton != null)
                hideButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_white_24dp));
            if (refreshButton != null)
                refreshButton.setVisibility(View.GONE);
            getSupportActionBar().show();
        } else {    //toolbar hidden
            if (hideButton != null)
                hideButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_off_white_24dp));
            if (refreshButton != null)
                refreshButton.setVisibility(View.VISIBLE);
            getSupportActionBar().hide();

            // onCreate passes false when it restores the saved state, so this hint appears only
            // after a tap on the hide button.
            if (showToast)
                Toast.makeText(this, R.string.toolbar_hidden_toast, Toast.LENGTH_LONG).show();
        }
        // Stores the inverse of barVisible as the hidden flag, which onCreate reads on the next
        // start or rotation.
        prefs.edit().putBoolean(getString(R.string.hide_action_bar), !barVisible).apply();
    }

    /**
     * Works in two modes. After rotation the fragment manager has already put back the old
     * fragment, so the new object only decides the scroll and swipe settings and is never added.
     * Otherwise it replaces the content area, records history and commits.
     */
    private void showFragment(Fragment fragment, boolean restoreToPreRotation, int currentItemId, int targetNavItemId, boolean backward) {
        if (restoreToPreRotation) { //restore after rotation
            // Settings never allows swipe-to-refresh; other screens follow the swipe preference,
            // which defaults to true.
            swipeRefreshLayout.setEnabled(!(fragment instanceof SettingsFragment) &&
                    prefs.getBoolean(getString(R.string.pref_key_swipe_down_to_refresh), true));
            // The outer scroll view scrolls on every screen except Settings on API levels above
            // KitKat (19).
            scrollView.setScrollingEnabled(!(fragment instanceof SettingsFragment) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT);
        } else { // normal case
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment instanceof SettingsFragment) {
                scrollView.setScrollingEnabled(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT);
                swipeRefreshLayout.setEnabled(false);
                // Only the settings fragment is added with a tag, so it can be found again by tag
                // later.
                transaction.replace(R.id.content_for_fragment, fragment, StringDecoder.decode(-7047868774846946018L));
            } else {
                scrollView.setScrollingEnabled(true);
                transaction.replace(R.id.content_for_fragment, fragment);
                // Swipe is turned on again only after 250 ms on the current thread's looper. Until
                // then it keeps the state the previous screen left, for example off after
                // Settings.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setEnabled(prefs.getBoolean(getString(R.string.pref_key_swipe_down_to_refresh), true));
                    }
                }, 250);
            }

            // When moving to a new item, the previously selected item is added to the nav history.
            // When going backwards, the nav history has already been popped.
            if (!backward && currentItemId != targetNavItemId)
                navHistory.push(currentItemId);

            // commit only schedules the transaction, so the new fragment appears after this method
            // returns.
            transaction.commit();
        }
    }

    /**
     * Uses the default locale's country, not the consent SDK's location, and refuses ads when that
     * country equals any of six decoded codes.
     */
    private boolean isAdAllowedInCountry() {    //checking if the ads are allowed
        String country = Locale.getDefault().getCountry();
        return !country.equals(StringDecoder.decode(-7047868551508646626L)) &&
                !country.equals(StringDecoder.decode(-7047868590163352290L)) &&
                !country.equals(StringDecoder.decode(-7047868572983483106L)) &&
                !country.equals(StringDecoder.decode(-7047868628818057954L)) &&
                !country.equals(StringDecoder.decode(-7047868611638188770L)) &&
                !country.equals(StringDecoder.decode(-7047868615933156066L));
    }

    /**
     * Passes a new IntRange(1, 10) to each attached fragment that implements RefreshableFragment,
     * through setRange; other fragments are left alone. The menu item, the header button and the
     * swipe gesture all call this.
     */
    private void refreshFragments() {
        IntRange newRange = new IntRange(1, 10);
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment curFragment : fragments) {
            if (curFragment instanceof RefreshableFragment) {
                RefreshableFragment refreshableFragment = (RefreshableFragment) curFragment;
                refreshableFragment.setRange(newRange);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Returning true lets the drawer show the tapped item as selected; selectNavItem then keeps
     * the check on the current item for Share.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        selectNavItem(id, false, false);
        return true;
    }

    /**
     * Back is handled in order: close an open drawer, let the tagged settings fragment take it,
     * then either jump to Overview or pop the history, and finish the activity when there is
     * nowhere left to go.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(StringDecoder.decode(-7047866103377287906L));
            if (currentFragment != null) {
                // consumeBackPress returning true means the settings screen handled Back itself,
                // so no navigation happens; the cast expects a SettingsFragment under this tag.
                if (((SettingsFragment) currentFragment).consumeBackPress())
                    return;
            }
            // With the return-to-overview preference on (its default comes from resources), Back
            // from any other screen goes straight to Overview and Back from Overview finishes; the
            // history stack is ignored.
            if (prefs.getBoolean(getString(R.string.pref_key_return_to_overview), getResources().getBoolean(R.bool.pref_return_to_overview_default))) {
                if (currentNavItemId == R.id.nav_Overview) {
                    finish();
                } else {
                    selectNavItem(R.id.nav_Overview, false, true);
                }
            } else {
                if (navHistory.isEmpty()) {
                    finish();
                } else {
                    // Example: Overview, then Meter, then Logger leaves the stack [Overview,
                    // Meter]. Back pops Meter and shows it with backward true, so nothing is
                    // pushed. A second Back pops Overview, and a third finds the stack empty and
                    // finishes.
                    selectNavItem(navHistory.pop(), false, true);
                }
            }
        }
    }

    @Override   //initialising for the start of the app
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Default chart entry sets, seven for the bar chart and four for the live chart, are
        // written only when their keys are missing, so stored choices are never overwritten.
        if (!prefs.contains(getString(R.string.pref_key_bar_chart_entries))) {
            prefs.edit().putStringSet(getString(R.string.pref_key_bar_chart_entries), new HashSet<>(Arrays.asList(StringDecoder.decode(-7047866897946237666L), StringDecoder.decode(-7047866940895910626L), StringDecoder.decode(-7047866949485845218L), StringDecoder.decode(-7047866923716041442L), StringDecoder.decode(-7047866932305976034L), StringDecoder.decode(-7047866975255648994L), StringDecoder.decode(-7047866983845583586L)))).apply();
        }
        if (!prefs.contains(getString(R.string.pref_key_live_chart_entries))) {
            prefs.edit().putStringSet(getString(R.string.pref_key_live_chart_entries), new HashSet<>(Arrays.asList(StringDecoder.decode(-7047866958075779810L), StringDecoder.decode(-7047866966665714402L), StringDecoder.decode(-7047867009615387362L), StringDecoder.decode(-7047867018205321954L)))).apply();
        }

        // With no completed tutorial and no selected inverter, the tutorial opens instead. The
        // return skips the rest of setup, since no layout is set yet and the view lookups below
        // would find nothing.
        if (!prefs.getBoolean(getString(R.string.tut_completed), false) && RequestService.getSelectedInverter(this).equals(Inverter.NONE)) { // no inverter present, no tutorial completed
            startActivity(new Intent(this, Tutorial.class));
            finish();
            return;
        }

        // Ads are initialised here, but no ad is requested until one of the consent callbacks
        // below runs.
        MobileAds.initialize(getApplicationContext(), StringDecoder.decode(-7047866992435518178L));

        //check if personalised ads are allowed
        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {StringDecoder.decode(-7047865519261735650L)};
        // The layout is set before the consent request so adView is already assigned when the
        // callbacks read it.
        setContentView(R.layout.activity_start_page);
        adView = findViewById(R.id.adView);
        // The answer comes back later through one of two callbacks. Each of them loads the banner
        // only if the layout has an ad view and isAdAllowedInCountry agrees.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdateFailed(String consentStatus) {
                // When the update fails, a request located in the EEA or in an unknown place gets
                // an extra AdMob network-extras bundle; any other request loads without it.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    Bundle extras = new Bundle();
                    extras.putString(StringDecoder.decode(-7047866906536172258L), StringDecoder.decode(-7047866889356303074L));
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                if (adView != null && isAdAllowedInCountry())
                    adView.loadAd(adRequestBuilder.build());
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // An UNKNOWN status in the EEA or an unknown location sends the user to AdActivity
                // to choose and finishes here without an ad; AdActivity starts this screen again
                // afterwards. Outside the EEA, UNKNOWN falls through to a plain request.
                if (consentStatus == ConsentStatus.UNKNOWN) {
                    if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                        startActivity(new Intent(StartPageActivity.this, AdActivity.class));
                        finish();
                        return;
                    }
                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    Bundle extras = new Bundle();
                    extras.putString(StringDecoder.decode(-7047866880766368482L), StringDecoder.decode(-7047866863586499298L));
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                if (adView != null && isAdAllowedInCountry())
                    adView.loadAd(adRequestBuilder.build());
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState sets that icon to
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        scrollView = findViewById(R.id.startPage_scrollView);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A stored inverter address that differs from the default is turned into an Inverter, made
        // the selected inverter and checked in the background. The old keys are then removed, so
        // later starts skip this branch.
        String inverterHost = prefs.getString(getString(R.string.pref_key_ip_address), StringDecoder.decode(-7047865635225852642L));
        if (!inverterHost.equals(StringDecoder.decode(-7047865648110754530L))) {
            final Inverter inverter = InverterBuilder.create(getApplicationContext(), prefs.getString(getString(R.string.pref_key_ip_address), StringDecoder.decode(-7047865643815787234L)), getString(R.string.inverter).concat(StringDecoder.decode(-7047865622340950754L))).withContext(getApplicationContext()).useHttps(prefs.getBoolean(getString(R.string.pref_key_use_https), false)).build();
            RequestService.setSelectedInverter(inverter, this);
            // The connection check is started off the UI thread, and onCreate does not wait for
            // its outcome.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ConnectionTask(inverter, getApplicationContext()).execute();
                }
            }).start();
            prefs.edit().remove(getString(R.string.pref_key_ip_address)).remove(getString(R.string.pref_key_use_https)).apply();
        }

        View headerView = navigationView.getHeaderView(0);

        // The header buttons are optional; without them the fields stay null, which
        // setToolbarVisible allows for.
        if (headerView != null) {
            refreshButton = headerView.findViewById(R.id.btn_header_refresh);
            if (refreshButton != null)
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshFragments();
                        // The 360-degree spin over one second is only visual feedback;
                        // refreshFragments has already returned.
                        v.animate().rotationBy(360).setDuration(1000);
                    }
                });

            hideButton = headerView.findViewById(R.id.btn_header_hide);
            if (hideButton != null) {
                hideButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new state is read from the bar itself, and the hint toast is shown
                        // when the bar is being hidden.
                        setToolbarVisible(!getSupportActionBar().isShowing(), true);
                    }
                });
            }
        }

        // Runs after the header buttons are found so their icon and visibility match the restored
        // toolbar state.
        setToolbarVisible(!prefs.getBoolean(getString(R.string.hide_action_bar), false), false);

        // Each swipe calls refreshFragments and clears the spinner at once, without waiting on the
        // fragments.
        swipeRefreshLayout = findViewById(R.id.main_swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFragments();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // After rotation the saved item and history are restored, and selectNavItem runs in
        // restore mode, so no transaction replaces the fragment the fragment manager brought back.
        // A missing item key falls back to Overview.
        if (savedInstanceState != null) { //rotation happened
            currentNavItemId = savedInstanceState.getInt(StringDecoder.decode(-7047865626635918050L), R.id.nav_Overview);
            navHistory = (NavState) savedInstanceState.getSerializable(StringDecoder.decode(-7047865167074417378L));
            selectNavItem(currentNavItemId, true, false);
        } else {
            Intent startingIntent = getIntent();
            // The starting intent's action picks the first screen: one decoded action opens the
            // day chart, another the live chart, and any other action opens Overview.
            if (startingIntent != null && startingIntent.getAction() != null) {
                String action = startingIntent.getAction();
                if (action.equals(StringDecoder.decode(-7047865179959319266L)))
                    currentNavItemId = R.id.nav_dayChart;
                else if (action.equals(StringDecoder.decode(-7047865394707684066L)))
                    currentNavItemId = R.id.nav_liveChart;
                else
                    currentNavItemId = R.id.nav_Overview;

                // We currently do not have a nav history, so create a new one.
                // Navigation uses this stack to navigate backwards, so it is important that it is initialised.
                navHistory = new NavState();
            } else {
                currentNavItemId = R.id.nav_Overview;
            }
            // Both launch paths start with an empty history, so Back from the first screen
            // finishes the activity unless return-to-overview sends it to Overview.
            navHistory = new NavState();
            // The current and target ids are equal here, so showFragment pushes nothing and the
            // history stays empty.
            selectNavItem(currentNavItemId, false, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The refresh item does the same as the header button and the swipe; any other item gets
        // the default handling.
        if (id == R.id.action_refresh) {
            refreshFragments();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // adView stays null when the layout has no ad view, so both pause and resume check for it.
        if (adView != null)
            adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts with the decoded action reach errorReceiver through the local broadcast
        // manager, which delivers only inside this app's process; onStop unregisters it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(errorReceiver, new IntentFilter(StringDecoder.decode(-7047868804911717090L)));
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current item and the history are saved so onCreate can restore the same screen and
        // Back path after rotation.
        outState.putInt(StringDecoder.decode(-7047868448429431522L), currentNavItemId);
        outState.putSerializable(StringDecoder.decode(-7047868521443875554L), navHistory);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Below Android 8.0 (O) the request service is started here when it is not already
        // running; onStop stops it every time the activity leaves the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !RequestService.isRunning())
            startService(new Intent(this, RequestService.class));
    }

    @Override
    protected void onStop() {
        stopService(new Intent(this, RequestService.class));
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(errorReceiver);
        super.onStop();
    }
}
