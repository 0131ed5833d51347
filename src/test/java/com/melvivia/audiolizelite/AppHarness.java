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
        if (!idle(done, 60_000)) {
            fail("timed out");
        }
    }

    /** Runs the main looper until done or the time is up, and says whether it was done. */
    static boolean idle(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() <= end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        boolean finished = done.getAsBoolean();
        shadowOf(Looper.getMainLooper()).idle();
        return finished;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
