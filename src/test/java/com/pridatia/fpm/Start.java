/*
 * Builds each activity that the launcher intent names and idles the main looper so posted work
 * runs. It follows the chain of activities that finish during setup to the one left on top, then
 * prints that activity's title and the text of every visible view.
 */
package com.pridatia.fpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints what the screen shows.
 * Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws ClassNotFoundException {
        // The service is bound before any activity is built, so activities that bind
        // RequestService get the binder registered here.
        TestSupport.bindService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pridatia.fpm", StartPageActivity.class.getName());
        Activity activity = null;
        // Each activity that finishes at once hands over to the one it started.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // An activity that stays open ends the chain. A finishing activity that started
            // nothing gives null and ends it too.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        System.out.println("On top: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the views depth first. A view that is not visible is skipped together with all of its
     * children, and empty text is never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
