/*
 * Gives TextStepFragment the text of the tutorial's first steps, read from resources with the
 * context passed to getText.
 */
package steps;

import android.content.Context;

import com.pridatia.fpm.R;

/**
 * Step 1 of the tutorial.
 */
public class FirstStepsFragment extends TextStepFragment {
    @Override
    CharSequence getText(Context context) {
        return context.getText(R.string.tut_first_steps_text);
    }

    @Override
    public int getStep() {
        return 1;
    }
}
