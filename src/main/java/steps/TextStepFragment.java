/*
 * Builds each text step's view in code: a padded TextView whose text comes from the subclass's
 * getText.
 */
package steps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A step that shows one text.
 */
abstract class TextStepFragment extends Fragment implements StepFragment {
    abstract CharSequence getText(Context context);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        // The padding is in pixels, not dp, so it looks smaller on dense screens.
        text.setPadding(32, 32, 32, 32);
        text.setText(getText(inflater.getContext()));
        return text;
    }
}
