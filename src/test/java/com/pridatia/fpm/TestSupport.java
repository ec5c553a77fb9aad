package com.pridatia.fpm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pridatia.fpm.requests.RequestService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import device.InverterStandIn;
import inverters.Inverter;
import inverters.InverterRepository;

/** Stands in for the system: binds RequestService, and runs the main looper while waiting. */
final class TestSupport {
    static RequestService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a static singleton: earlier tests' activities stay registered.
        try {
            // Setting the private mInstance field to null makes the next getInstance build a new
            // manager, so receivers left by earlier tests no longer get this test's broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Static caches in RequestService would otherwise serve today's and history data from an
        // earlier test.
        RequestService.clearTodayCache();
        RequestService.clearHistoryCache();
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        // From here on, every bindService call on the application for this component connects to
        // this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RequestService.class), service.onBind(null));
        return service;
    }

    static Inverter select(InverterStandIn standIn) {
        Application app = RuntimeEnvironment.getApplication();
        Inverter inverter = InverterRepository.create(app, "127.0.0.1:" + standIn.getPort(), "Test");
        RequestService.setSelectedInverter(inverter, app);
        return inverter;
    }

    /** A later start: tutorial done, consent given, service bound. */
    static StartPageActivity startPage() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.tut_completed), true).apply();
        // Consent is written to the consent store that the app reads back on start, so the start
        // page does not open AdActivity.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        bindService();
        return Robolectric.buildActivity(StartPageActivity.class).setup().get();
    }

    /** How many requests for the path below /api/ the stand-in answered. */
    static long count(InverterStandIn standIn, String request) {
        return new ArrayList<>(standIn.requests).stream().filter(r -> r.startsWith("/api/" + request)).count();
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Gives an empty string when no snackbar is shown, so callers can compare with equals
        // without a null check.
        return text == null ? "" : text.getText().toString();
    }

    /** Lets requests still on their way arrive before the test's application goes. */
    static void settle() {
        // Done once no live thread has a network.RequestExecutor frame on its stack, meaning no
        // request is still running. After that the looper runs whatever those requests posted.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().startsWith("network.RequestExecutor")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition before each round and fails the test once more than 10 seconds have
     * passed.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Advancing the paused main looper by 20 ms runs callbacks that are due, and the real
            // sleep gives background threads time to do their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
