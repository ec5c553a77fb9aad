/*
 * Drives StartPageActivity through Robolectric and checks where it routes and what it stores. A
 * first start goes to Tutorial, and a finished tutorial with unknown consent goes to AdActivity.
 * The consent buttons, the header toggle, the selected inverter and the old host preferences are
 * all written to storage, and a newly built activity must see them. The tests rely on Robolectric
 * giving each test a fresh application, so preferences such as tut_completed start unset.
 */
package com.pridatia.fpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.pridatia.fpm.requests.RequestService;
import com.pridatia.fpm.tutorial.Tutorial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import inverters.Inverter;
import inverters.InverterRepository;

@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstStartOpensTutorial() {
        // With no tut_completed preference stored, the activity finishes during setup and hands
        // over to Tutorial.
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Tutorial.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentButtonsStoreStatusAndAdsFollowIt() {
        TestSupport.bindService();
        // Only the tutorial is marked done. Consent is still UNKNOWN in the consent store, so the
        // start page sends the user to AdActivity.
        prefs.edit().putBoolean(app.getString(R.string.tut_completed), true).apply();
        StartPageActivity unknown = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        assertEquals(AdActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        // Runs once per consent button, personalized first and then non-personalized. Each pass
        // checks that the stored choice carries over into a new start page.
        for (int button : new int[]{R.id.btn_pers, R.id.btn_non_pers}) {
            // A fresh AdActivity on each pass, so the second click overwrites the status that the
            // first click stored.
            AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
            ad.findViewById(button).performClick();
            assertEquals(StartPageActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
            StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().get();
            AdView adView = start.findViewById(R.id.adView);
            // The stored choice comes back: no second consent screen, and the banner is loaded.
            assertNull(shadowOf(start).getNextStartedActivity());
            assertNotNull(adView.getRequest());
            // Only the non-personalized choice adds an AdMob extras bundle. For btn_pers this
            // gives false == false, and for btn_non_pers it gives true == true.
            assertEquals(button == R.id.btn_non_pers, adView.getRequest().getNetworkExtrasBundle(AdMobAdapter.class) != null);
        }
    }

    @Test
    public void headerButtonHidesAndShowsToolbar() {
        StartPageActivity activity = TestSupport.startPage();
        // Header view 0 of the navigation drawer holds the hide and refresh buttons.
        View header = ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        header.findViewById(R.id.btn_header_hide).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        // While the toolbar is hidden, the refresh button shows in the header in its place.
        assertEquals(View.VISIBLE, header.findViewById(R.id.btn_header_refresh).getVisibility());
        assertEquals(app.getString(R.string.toolbar_hidden_toast), ShadowToast.getTextOfLatestToast());

        // A new activity reads the stored hide_action_bar flag, so it starts with the toolbar
        // hidden. Its click then toggles the toolbar back on.
        StartPageActivity again = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        assertFalse(again.getSupportActionBar().isShowing());
        View againHeader = ((com.google.android.material.navigation.NavigationView) again.findViewById(R.id.nav_view)).getHeaderView(0);
        againHeader.findViewById(R.id.btn_header_hide).performClick();
        assertTrue(again.getSupportActionBar().isShowing());
        assertEquals(View.GONE, againHeader.findViewById(R.id.btn_header_refresh).getVisibility());
        // The default of true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean(app.getString(R.string.hide_action_bar), true));
    }

    @Test
    public void selectedInverterIsStoredForGood() throws Exception {
        // The inverter is stored and selected through static RequestService calls with the
        // application as context. It is then read back with a different activity as context, which
        // shows the selection is not bound to one activity.
        Inverter inverter = InverterRepository.create(app, "127.0.0.1:8080", "Roof");
        RequestService.setSelectedInverter(inverter, app);
        AdActivity other = Robolectric.buildActivity(AdActivity.class).setup().get();
        Inverter selected = RequestService.getSelectedInverter(other);
        assertEquals(inverter, selected);
        assertEquals("127.0.0.1:8080", selected.getHost());
        assertFalse(selected.isFlagged());

        // The edit goes through the copy that was read back, and the check reloads from
        // InverterRepository by id, so the change must have been stored and not only held in that
        // object.
        selected.edit(other).setFlags(true, false).apply();
        assertTrue(InverterRepository.load(inverter.getId(), app).isFlagged());
    }

    @Test
    public void storedHostBecomesSelectedInverterOnce() {
        // A host and an HTTPS flag stored as plain preferences. The start page must turn them into
        // the selected inverter, named with the default inverter string, and remove both keys so
        // this happens only once.
        prefs.edit().putString(app.getString(R.string.pref_key_ip_address), "127.0.0.1:9").putBoolean(app.getString(R.string.pref_key_use_https), true).apply();
        StartPageActivity activity = TestSupport.startPage();
        Inverter selected = RequestService.getSelectedInverter(activity);
        assertEquals("127.0.0.1:9", selected.getHost());
        assertTrue(selected.useHttps());
        assertEquals(app.getString(R.string.inverter), selected.getName());
        assertFalse(prefs.contains(app.getString(R.string.pref_key_ip_address)));
        assertFalse(prefs.contains(app.getString(R.string.pref_key_use_https)));
        // ConnectionTask finds nothing answering there and says so.
        String unreachable = app.getString(R.string.error_message_format, 1, app.getString(R.string.error_message_unreachable));
        TestSupport.await(() -> TestSupport.snackbar(activity).equals(unreachable));
        // Waits for the request thread to end before this test's application is torn down.
        TestSupport.settle();
    }
}
