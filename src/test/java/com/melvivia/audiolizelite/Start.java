package com.melvivia.audiolizelite;

import static com.melvivia.audiolizelite.AppHarness.idle;
import static com.melvivia.audiolizelite.AppHarness.start;
import static com.melvivia.audiolizelite.AppHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvivia.audiolizelite.model.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start on this machine, where Robolectric is its host: it does the host's part and no
 * more. It builds MainActivity and prints the main view. Given -Dshare=FILE, it first hands that
 * file to the app as Android does when a user shares it (ACTION_SEND, EXTRA_STREAM, the file's
 * MIME type), then presses Start, waits until the conversion has posted its notification, or
 * the app a message, and prints the MP3 written, which stays in target/sdcard/Music.
 * Run: mvn -q test-compile exec:exec [-Dshare=FILE]
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {

        @Test
        public void run() throws Exception {
            // The phone's external storage, where the app writes its Music folder, outlives the run.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
            MediaStoreProvider.register();
            String share = System.getProperty("share", "");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (!share.isEmpty()) {
                File file = new File(share).getAbsoluteFile();
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(Files.probeContentType(file.toPath()));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            MainActivity activity = start(intent);

            if (!share.isEmpty()) {
                activity.findViewById(R.id.start_encoding).performClick();
                NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                idle(() -> shadowOf(notifications).size() > 0 || ShadowToast.shownToastCount() > 0, 600_000);
            }

            System.out.println("Title:         " + activity.getSupportActionBar().getTitle());
            System.out.println("File:          " + text(activity, R.id.video_text));
            System.out.println("Audio name:    " + text(activity, R.id.audio_name_text));
            System.out.println("Output folder: " + text(activity, R.id.audio_text));
            System.out.println("Bitrate:       " + text(activity, R.id.option_value_text));
            if (!share.isEmpty()) {
                File mp3 = new File(String.valueOf(Settings.getInstance().getOutputFileDir()));
                System.out.println("MP3:           " + mp3 + (mp3.isFile() ? " (" + mp3.length() + " bytes)" : " (not written)"));
                if (ShadowToast.shownToastCount() > 0) {
                    System.out.println("Message:       " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }
}
