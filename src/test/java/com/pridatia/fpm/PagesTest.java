/*
 * Drives the start page activity under Robolectric against an InverterStandIn: each drawer page,
 * refresh, back navigation, the settings page, and the reactions to error and API-disabled
 * answers. start selects the inverter and writes the request rate and chart series to the default
 * shared preferences before the activity starts, so its first requests already use them.
 * Conditions are polled with TestSupport.await, and every test ends with TestSupport.settle before
 * the inverter is stopped.
 */
package com.pridatia.fpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import device.InverterStandIn;
import settings.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private InverterStandIn standIn;
    private StartPageActivity activity;
    private NavigationView nav;

    @Before
    public void start() throws Exception {
        // Every test begins in mode "ok"; some tests later set the public mode field to change the
        // answers.
        standIn = new InverterStandIn(0, "ok");
        TestSupport.select(standIn);
        // A minute divided by 600 spaces requests 100 ms apart. Only production and consumption
        // are chosen for the bar chart, which is why the day chart page must not show feed_in.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_max_request_per_minute), "600")
                .putStringSet(app.getString(R.string.pref_key_bar_chart_entries), new HashSet<>(Arrays.asList("production", "consumption")))
                .putStringSet(app.getString(R.string.pref_key_live_chart_entries), new HashSet<>(Arrays.asList("power", "load"))).apply();
        activity = TestSupport.startPage();
        nav = activity.findViewById(R.id.nav_view);
    }

    @After
    public void stopStandIn() {
        TestSupport.settle();
        standIn.stop();
    }

    private String values() {
        TextView values = activity.findViewById(R.id.tv_page_values);
        // Returns an empty string, not null, while the current page has no values view, so await
        // conditions can call contains at any time.
        return values == null ? "" : values.getText().toString();
    }

    private void refresh() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
    }

    private void open(int item) {
        nav.getMenu().performIdentifierAction(item, 0);
        // Idling the main looper runs the work queued by the selection before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDrawerItemShowsItsPageWithTheStandInsValues() {
        // Each row holds the drawer item, the expected title resource, and a text its page must
        // show once the values arrive.
        Object[][] pages = {{R.id.nav_Overview, R.string.Overview, "Power (W): "}, {R.id.nav_dayChart, R.string.day_chart, "production: "},
                {R.id.nav_liveChart, R.string.live_chart, "load: "}, {R.id.nav_inverter, R.string.inverter, "Frequency (Hz): 50"},
                {R.id.nav_meter, R.string.meter, "Grid power (W): "}, {R.id.nav_logger, R.string.logger, "Uptime (s): "},
                {R.id.nav_storage, R.string.storage, "State of charge (%): "}};
        for (Object[] page : pages) {
            open((int) page[0]);
            TestSupport.await(() -> values().contains((String) page[2]));
            assertEquals(app.getString((int) page[1]), activity.getSupportActionBar().getTitle().toString());
            assertEquals(page[0], nav.getCheckedItem().getItemId());
            if (page[0].equals(R.id.nav_dayChart))
                assertTrue(!values().contains("feed_in") && activity.findViewById(R.id.chart).getVisibility() == View.VISIBLE);
            if (page[0].equals(R.id.nav_liveChart)) {
                // Advancing the paused clock by 5 seconds lets the live chart ask again, so the
                // inverter must then have seen exactly 2 livechart requests.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                TestSupport.await(() -> TestSupport.count(standIn, "livechart") == 2);
            }
        }

        // Share opens a chooser but is not a page, so the checked item and the title stay on the
        // last page, storage.
        open(R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(R.id.nav_storage, nav.getCheckedItem().getItemId());
        assertEquals(app.getString(R.string.storage), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refreshAsksAgainAndShowsTheNewValues() {
        open(R.id.nav_logger);
        TestSupport.await(() -> values().contains("Requests answered: "));
        String first = values();
        refresh();
        // The refresh must reach the inverter a second time and change the shown text, so an
        // unchanged cached text would fail here.
        TestSupport.await(() -> TestSupport.count(standIn, "logger") == 2 && !values().equals(first));
        // The refresh button in the drawer header also asks again, which brings the count to 3.
        nav.getHeaderView(0).findViewById(R.id.btn_header_refresh).performClick();
        TestSupport.await(() -> TestSupport.count(standIn, "logger") == 3);
    }

    @Test
    public void backGoesThroughTheHistoryThenCloses() {
        open(R.id.nav_meter);
        open(R.id.nav_logger);
        // Each back press returns to the previous page until Overview, the first page; a third
        // press finishes the activity.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.meter), activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        assertEquals(app.getString(R.string.Overview), activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPageTakesEffect() {
        open(R.id.nav_settings);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_for_fragment);
        assertEquals(app.getString(R.string.settings), activity.getSupportActionBar().getTitle().toString());
        // While settings are shown, the swipe refresh is disabled and the scroll view is not
        // activated.
        assertFalse(activity.findViewById(R.id.main_swipeRefreshLayout).isEnabled() || activity.findViewById(R.id.startPage_scrollView).isActivated());
        PreferenceScreen screen = settings.getPreferenceScreen();
        screen.getPreference(screen.getPreferenceCount() - 1).performClick();
        assertEquals(LicenseViewer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        settings.findPreference(app.getString(R.string.pref_key_return_to_overview)).performClick();
        // Opening the charts sub-screen by hand means the first back press only leaves it, so the
        // title stays settings.
        settings.onNavigateToScreen(settings.findPreference("charts"));
        activity.onBackPressed();
        assertEquals(app.getString(R.string.settings), activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the second press and one simulated second, the page is Overview and both refresh
        // controls are live again.
        assertEquals(app.getString(R.string.Overview), activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.main_swipeRefreshLayout).isEnabled() && activity.findViewById(R.id.startPage_scrollView).isActivated());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestsPerMinuteSpacesTheRequests() {
        TestSupport.await(() -> TestSupport.count(standIn, "overview") == 1);
        open(R.id.nav_settings);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_for_fragment);
        EditTextPreference perMinute = settings.findPreference(app.getString(R.string.pref_key_max_request_per_minute));
        // callChangeListener only asks the listener and stores nothing, so setText writes the
        // accepted rate.
        assertFalse(perMinute.callChangeListener("0"));
        assertTrue(perMinute.callChangeListener("20"));
        perMinute.setText("20");
        open(R.id.nav_Overview);
        TestSupport.await(() -> TestSupport.count(standIn, "overview") == 2);
        long first = System.currentTimeMillis();
        refresh();
        TestSupport.await(() -> TestSupport.count(standIn, "overview") == 3);
        // A minute divided by 20 is 3000 ms, and the third request must come at least 2500 ms
        // after the second was seen.
        assertTrue(System.currentTimeMillis() - first >= 2500);
    }

    @Test
    public void errorStatusShowsOneSnackbarPerCode() {
        TestSupport.await(() -> values().contains("Power (W)"));
        standIn.mode = "error";
        refresh();
        // The error code and message from the inverter show as one snackbar reading "Error 12:
        // Inverter busy".
        TestSupport.await(() -> TestSupport.snackbar(activity).equals("Error 12: Inverter busy"));
        // With snackbars turned off, the error text must appear among the page values instead, and
        // no toast may show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_disable_snackbar), true).apply();
        refresh();
        TestSupport.await(() -> TestSupport.count(standIn, "overview") == 3 && values().contains("Inverter busy"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void apiDisabledShowsDialogUntilDontShowAgain() {
        TestSupport.await(() -> values().contains("Power (W)"));
        // In this mode the inverter reports code 8, ERROR_API_DISABLED, which opens a dialog
        // instead of a snackbar.
        standIn.mode = "disabled";
        refresh();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_message_api_disabled_dialog_t), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // After the negative button, a new activity shows only a snackbar for code 8 and opens no
        // new dialog, which assertSame checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        StartPageActivity again = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        TestSupport.await(() -> TestSupport.snackbar(again).startsWith("Error 8: "));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
