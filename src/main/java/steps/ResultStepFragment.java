/*
 * Shows the outcome of a device scan as one tutorial text. newInstance stores the address, the
 * count and the validity flag in the fragment's arguments, so they survive the fragment being
 * recreated. getText formats them into the result string.
 */
package steps;

import android.content.Context;
import android.os.Bundle;

import com.pridatia.fpm.R;

import discovery.DeviceScanner;

/**
 * Step 3 of the tutorial: the device that the scan chose, how many it found, and whether it can be
 * used.
 */
public class ResultStepFragment extends TextStepFragment {
    public static ResultStepFragment newInstance(DeviceScanner.Device device, int count, boolean invalid) {
        Bundle args = new Bundle();
        // device must not be null, and only its address is kept.
        args.putString("address", device.getAddress());
        args.putInt("count", count);
        args.putBoolean("invalid", invalid);
        ResultStepFragment fragment = new ResultStepFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    CharSequence getText(Context context) {
        Bundle args = requireArguments();
        // requireArguments throws if the fragment was made without newInstance.
        return context.getString(R.string.tut_result_text, args.getInt("count"), args.getString("address"),
                context.getString(args.getBoolean("invalid") ? R.string.tut_result_invalid : R.string.tut_result_valid));
    }

    @Override
    public int getStep() {
        return 3;
    }
}
