package com.pridatia.fpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridatia.fpm.requests.RequestService;
import com.pridatia.fpm.tutorial.Tutorial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import device.InverterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
    private InverterStandIn standIn;

    @After
    public void stopStandIn() {
        TestSupport.settle();
        if (standIn != null)
            standIn.stop();
    }

    /**
     * A click may only post work, so the looper is idled before the new step is read.
     */
    private void next() {
        tutorial.findViewById(R.id.btn_tutorial_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) tutorial.findViewById(id)).getText().toString();
    }

    /**
     * Moves from the opening step to step 2, enters the address and starts a scan. The scan result
     * arrives asynchronously, so callers must wait for it.
     */
    private void scan(String address) {
        next();
        ((EditText) tutorial.findViewById(R.id.et_inverter_address)).setText(address);
        tutorial.findViewById(R.id.btn_scan).performClick();
    }

    private boolean completed() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.tut_completed), false);
    }

    @Test
    public void scanFindsInverterThenStepsEndInStartPage() throws Exception {
        // Port 0 lets the server choose a free port, which getPort then reads back.
        standIn = new InverterStandIn(0, "ok");
        String address = "127.0.0.1:" + standIn.getPort();
        scan(address);
        TestSupport.await(() -> tutorial.getCurrentStep() == 3);
        assertEquals(app.getString(R.string.tut_looks_good), text(R.id.tv_tutorial_header));
        assertEquals(address, RequestService.getSelectedInverter(tutorial).getHost());
        TestSupport.await(() -> TestSupport.count(standIn, "info") == 2);

        next();
        assertEquals(4, tutorial.getCurrentStep());
        next();
        assertEquals(5, tutorial.getCurrentStep());
        next();
        // The click on step 5 stores tut_completed and starts the start page.
        assertTrue(completed());
        assertEquals(StartPageActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void apiDisabledDeviceIsShownAsSuch() throws Exception {
        // In disabled mode every /api/ path answers 404 with an HTML page. The tutorial shows that
        // at step 3 as the API-disabled header.
        standIn = new InverterStandIn(0, "disabled");
        scan("127.0.0.1:" + standIn.getPort());
        TestSupport.await(() -> tutorial.getCurrentStep() == 3);
        assertEquals(app.getString(R.string.error_message_api_disabled_dialog_t), text(R.id.tv_tutorial_header));
    }

    @Test
    public void emptyOrSilentAddressFindsNothing() throws Exception {
        // An empty address is reported at once, so this check needs no waiting.
        scan("");
        assertEquals(app.getString(R.string.tut_address_empty), text(R.id.tv_scan_status));
        InverterStandIn stopped = new InverterStandIn(0, "ok");
        stopped.stop();
        ((EditText) tutorial.findViewById(R.id.et_inverter_address)).setText("127.0.0.1:" + stopped.getPort());
        tutorial.findViewById(R.id.btn_scan).performClick();
        TestSupport.await(() -> text(R.id.tv_scan_status).startsWith("No inverter found"));
        // A failed scan leaves the tutorial on step 2.
        assertEquals(2, tutorial.getCurrentStep());
    }

    @Test
    public void skippingConnectAsksThenGoesToSettings() {
        // Two clicks without a scan. On the address step the button reads skip, and its click
        // opens a confirmation dialog whose positive button moves the tutorial on to step 4.
        next();
        next();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tutorial.getCurrentStep());
    }

    @Test
    public void recreatingKeepsTheStep() {
        ActivityController<Tutorial> controller = Robolectric.buildActivity(Tutorial.class).setup();
        // Jumps straight to step 2 through goToStep instead of clicking.
        controller.get().goToStep(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated instance must come back on step 2 with the button label set for that step.
        Tutorial recreated = controller.recreate().get();
        assertEquals(2, recreated.getCurrentStep());
        assertEquals(app.getString(R.string.tut_skip), ((TextView) recreated.findViewById(R.id.btn_tutorial_next)).getText().toString());
    }

    @Test
    public void twoBackPressesSkipTheTutorial() {
        // The first back press neither finishes the tutorial nor marks it done. The second press
        // does both, so a later start goes to the start page instead of the tutorial.
        tutorial.onBackPressed();
        assertTrue(!tutorial.isFinishing() && !completed());
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing() && completed());
    }
}
