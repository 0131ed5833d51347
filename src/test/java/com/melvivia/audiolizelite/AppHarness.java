package com.melvivia.audiolizelite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvivia.audiolizelite.model.Settings;
import com.melvivia.audiolizelite.utils.ConfigHandler;
import com.melvivia.audiolizelite.utils.FFMpegWorker;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh start of the app, waiting for its own thread, reading a view. */
final class AppHarness {

    private AppHarness() {
    }

    /** The app's singletons outlive a test in Robolectric's sandbox; a new process has none. */
    static void freshProcess() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {Settings.class, ConfigHandler.class, FFMpegWorker.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
