/*
 * Shows the tutorial's address step. A tap on the scan button trims the typed address and refuses
 * an empty one; otherwise it runs DeviceScanner.scan on a new thread. Found devices go to the
 * hosting activity, which must implement OnDevicesFoundListener; when none are found, the status
 * text says so on the UI thread. getStep reports this page as step 2.
 */
package com.pridatia.fpm.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridatia.fpm.R;

import discovery.DeviceScanner;
import steps.StepFragment;

/**
 * Step 2 of the tutorial: the user types the inverter's address, and a scan looks for it there.
 */
public class ConnectStepFragment extends Fragment implements StepFragment {
    public interface OnDevicesFoundListener {
        /**
         * Called on the scan's thread, with at least one device.
         */
        void onDevicesFound(DeviceScanner.Device[] devices);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_step, container, false);
        final EditText address = view.findViewById(R.id.et_inverter_address);
        final TextView status = view.findViewById(R.id.tv_scan_status);
        view.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, an address made only of spaces counts as empty.
                scan(address.getText().toString().trim(), status);
            }
        });
        return view;
    }

    private void scan(final String address, final TextView status) {
        if (address.isEmpty()) {
            status.setText(R.string.tut_address_empty);
            return;
        }
        status.setText(R.string.tut_scanning);
        // The cast runs on the UI thread before the scan starts, so an activity without the
        // listener fails at the tap, not later on the scan thread.
        final OnDevicesFoundListener listener = (OnDevicesFoundListener) requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceScanner.Device[] devices = DeviceScanner.scan(address);
                if (devices.length > 0) {
                    listener.onDevicesFound(devices);
                } else {
                    // setText must run on the UI thread, so the message is posted to the view; the
                    // found case is left to the listener, which runs on the scan thread.
                    status.post(new Runnable() {
                        @Override
                        public void run() {
                            status.setText(status.getContext().getString(R.string.tut_nothing_found, address));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public int getStep() {
        return 2;
    }
}
