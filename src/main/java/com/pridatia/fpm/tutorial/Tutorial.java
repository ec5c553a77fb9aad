/*
 * Runs the app's first-run setup as a sequence of step fragments swapped into one container, with
 * a header text, a scroll view and next and back buttons in the activity. The next button reads
 * the shown step from the first StepFragment and advances through goToStep; leaving step 2 asks
 * for confirmation and then jumps to step 4. A device scan reports through onDevicesFound, which
 * creates inverters, selects one through RequestService, shows the result step and starts a
 * connection attempt. Reaching step 6, or pressing back twice, stores the completed flag in
 * default preferences and finishes the activity.
 */
package com.pridatia.fpm.tutorial;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import util.ConnectionTask;
import util.ErrorDialogBuilder;

import com.pridatia.fpm.R;
import com.pridatia.fpm.StartPageActivity;
import com.pridatia.fpm.requests.RequestService;

import discovery.DeviceScanner;

import inverters.Inverter;
import inverters.InverterRepository;

import steps.CompleteStepFragment;
import steps.FirstStepsFragment;
import steps.ResultStepFragment;
import steps.SettingsStepFragment;
import steps.StepFragment;

import strings.StringDecoder;

/**
 * The setup process of the app.
 */
public class Tutorial extends AppCompatActivity implements View.OnClickListener, ConnectStepFragment.OnDevicesFoundListener {


    /////////////////////////////////////////////////////////
    //** Variables */
    /////////////////////////////////////////////////////////
    private boolean backPressedOnce = false;

    /**
     * Set in onCreate. goToStep and onDevicesFound use these views, so neither may run before
     * onCreate.
     */
    Button nextButton;
    Button backButton;

    TextView headerText;

    ScrollView scrollView;


    /**
     * @return the current step of the tutorial is one shown, -1 otherwise.
     */
    public int getCurrentStep() {
        // Only the first StepFragment in the fragment manager's list is read.
        int step = -1;

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StepFragment) {
                step = ((StepFragment) fragment).getStep();
                break;
            }
        }

        return step;
    }

    /**
     * @param stepId the id of the step to go to.
     */
    public void goToStep(int stepId) {
        // Ids with no case here, such as 3 or 7, change nothing. Each shown step resets the scroll
        // to the top and replaces the container's fragment. Only step 1 touches the back button,
        // and it hides it.
        switch (stepId) {
            case 1:
                headerText.setText(R.string.tut_header_first_steps);
                scrollView.scrollTo(0, 0);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tutorial_fragment_container, new FirstStepsFragment())
                        .commit();
                backButton.setVisibility(View.INVISIBLE);

                nextButton.setText(R.string.tut_next);
                break;
            case 2:
                headerText.setText(R.string.tut_connect);
                scrollView.scrollTo(0, 0);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tutorial_fragment_container, new ConnectStepFragment())
                        .commit();

                // On the connect step the next button reads as skip, and onClick turns a press
                // into a confirmation dialog.
                nextButton.setText(R.string.tut_skip);
                break;
            case 4:
                headerText.setText(R.string.tut_some_settings);
                scrollView.scrollTo(0, 0);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tutorial_fragment_container, new SettingsStepFragment())
                        .commit();

                nextButton.setText(R.string.tut_next);
                break;
            case 5:
                headerText.setText(R.string.tut_set_up_complete);
                scrollView.scrollTo(0, 0);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tutorial_fragment_container, new CompleteStepFragment())
                        .commit();

                nextButton.setText(R.string.tut_next);
                break;
            case 6:
                // Step 6 has no fragment. It records completion, opens StartPageActivity and
                // finishes this activity.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                preferences.edit().putBoolean(getString(R.string.tut_completed), true).apply();

                startActivity(new Intent(this, StartPageActivity.class));
                this.finish();

                break;
        }
    }

    @Override
    public void onDevicesFound(final DeviceScanner.Device[] devices) {
        // An empty array throws, so the scanner may report only when it found at least one device.
        if (devices.length == 0)
            throw new IllegalStateException(StringDecoder.decode(-7047906291386276578L));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceScanner.Device firstDevice = null;
                Inverter firstInverter = null;

                DeviceScanner.Device selectedDevice = null;
                Inverter apiInverter = null;

                for (DeviceScanner.Device device : devices) {
                    // Every reported device gets an inverter made from its address, which is
                    // passed twice.
                    Inverter inv = InverterRepository.create(getApplicationContext(), device.getAddress(), device.getAddress());

                    // The first device is kept as the fallback for when no qualifying API device
                    // is found.
                    if (firstInverter == null) {
                        firstInverter = inv;
                        firstDevice = device;
                    }

                    // Only an ApiDevice whose status is 0 qualifies. It is selected through
                    // RequestService, which also notifies its listeners.
                    if (selectedDevice == null && device instanceof DeviceScanner.ApiDevice && ((DeviceScanner.ApiDevice) device).getStatus() == 0) {
                        apiInverter = inv;
                        // selectedDevice is set right after this, so only one device is selected
                        // here.
                        RequestService.setSelectedInverter(inv, getApplicationContext());
                        selectedDevice = device;
                    }
                }

                boolean invalidInverter = false;
                Inverter selectedInverter;

                // With no qualifying device, the first device is selected instead and the result
                // step is told the inverter is invalid. For example, a non-API device followed by
                // an ApiDevice with status 0 selects the second device, while two non-API devices
                // select the first.
                if (selectedDevice == null) {
                    RequestService.setSelectedInverter(firstInverter, getApplicationContext());
                    selectedInverter = firstInverter;
                    selectedDevice = firstDevice;

                    invalidInverter = true;
                } else {
                    selectedInverter = apiInverter;
                }

                // The header depends on the chosen device's type. In the fallback case that is the
                // first device, which may be an ApiDisabledDevice.
                if (selectedDevice instanceof DeviceScanner.ApiDisabledDevice) {
                    headerText.setText(R.string.error_message_api_disabled_dialog_t);
                } else {
                    headerText.setText(R.string.tut_looks_good);
                }

                scrollView.scrollTo(0, 0);

                // commitAllowingStateLoss lets the swap go through even if the activity state was
                // already saved when the scan finished, where commit would throw.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.tutorial_fragment_container, ResultStepFragment.newInstance(selectedDevice, devices.length, invalidInverter))
                        .commitAllowingStateLoss();

                nextButton.setText(R.string.tut_next);

                // The connection task for the chosen inverter is started from a new thread.
                // selectedInverter is assigned once in each branch, so the inner class can capture
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new ConnectionTask(selectedInverter, getApplicationContext()).execute();
                    }
                }).start();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The first press only warns. A second within two seconds, while the warning shows, marks
        // the tutorial completed and finishes without opening StartPageActivity.
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, R.string.press_again_to_skipe, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean(getString(R.string.tut_completed), true).apply();

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            if (getCurrentStep() == 2) {
                ErrorDialogBuilder builder = new ErrorDialogBuilder(Tutorial.this);
                builder.setTitle(R.string.tut_do_you_want_to_skip)
                        .setMessage(R.string.tut_ip_address_is_required)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming jumps to the settings step, passing over any step 3.
                                // Cancelling keeps the connect step.
                                goToStep(4);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing to do
                            }
                        })
                        .show();
            } else if (getCurrentStep() > 0) {
                // From a known step, next moves to the following id. goToStep ignores an id that
                // has no case.
                goToStep(getCurrentStep() + 1);
            } else {
                // With no step fragment shown, next starts at step 1.
                goToStep(1);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        nextButton = findViewById(R.id.btn_tutorial_next);
        backButton = findViewById(R.id.btn_tutorial_back);

        headerText = findViewById(R.id.tv_tutorial_header);

        scrollView = findViewById(R.id.sv_tut);

        // Only the next button gets a click listener here.
        nextButton.setOnClickListener(this);

        // After a rotation the restored step stays, with the texts that the views kept.
        if (savedInstanceState == null)
            goToStep(1);
    }

}
