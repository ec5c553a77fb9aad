/*
 * Gives TextStepFragment the completion text to show, read from resources through the context it
 * is passed.
 */
package steps;

import android.content.Context;

import com.pridatia.fpm.R;

/**
 * Step 5 of the tutorial.
 */
public class CompleteStepFragment extends TextStepFragment {
    @Override
    CharSequence getText(Context context) {
        return context.getText(R.string.tut_complete_text);
    }

    @Override
    public int getStep() {
        return 5;
    }
}
