/*
 * Runs real conversions end to end in Robolectric, using the host's ffmpeg to build input clips
 * and ffprobe to check the output. Each test clears the app's singletons and registers an empty
 * media store, shares a file to MainActivity by intent, presses start and idles the main looper
 * until the one notification that ends a conversion is posted. The output is then checked on disk,
 * in the notification, in the NotificationView that the end of a conversion starts, and in the
 * media store row the app records. Progress parsing is checked apart from ffmpeg by feeding
 * FFMpegWorker text through its reader field.
 */
package com.melvivia.audiolizelite;

import static com.melvivia.audiolizelite.AppHarness.idleUntil;
import static com.melvivia.audiolizelite.AppHarness.start;
import static com.melvivia.audiolizelite.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.melvivia.audiolizelite.model.Settings;
import com.melvivia.audiolizelite.utils.FFMpegWorker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    /**
     * Holds the generated clips and deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NotificationManager notifications;
    private String music;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshProcess();
        MediaStoreProvider.register();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Converted files are expected in this folder; the trailing slash lets a file name be
        // appended directly.
        music = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
    }

    /** A short clip with sound, or only sound, made by Debian's ffmpeg. */
    private File media(String name, String... lavfiInputs) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // "-y" overwrites an existing file and "-v error" limits the log to errors; each lavfi
        // input is a generated source, and the output format follows the file's extension.
        ProcessBuilder ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y");
        for (String input : lavfiInputs) {
            ffmpeg.command().add("-f");
            ffmpeg.command().add("lavfi");
            ffmpeg.command().add("-i");
            ffmpeg.command().add(input);
        }
        ffmpeg.command().add(file.getPath());
        // inheritIO puts ffmpeg's errors in the test log; a non-zero exit fails the test before
        // any app code runs.
        assertEquals(0, ffmpeg.inheritIO().start().waitFor());
        return file;
    }

    private static Intent share(String type, Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
    }

    private void pressStartAndWait(MainActivity main) throws Exception {
        main.findViewById(R.id.start_encoding).performClick();
        // A conversion ends with exactly one notification, so the count reaching one is the
        // signal; AppHarness fails after 60 seconds.
        idleUntil(() -> shadowOf(notifications).size() == 1);
    }

    private NotificationView openedNotificationView(MainActivity main) {
        // getNextStartedActivity takes the intent off the queue, so a later call sees only
        // activities started after it.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationView.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationView.class, opened).setup().get();
    }

    private static String permissions(File file) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    private static String ffprobe(File file, String entry) throws Exception {
        // Only the first audio stream is probed, and "nw=1:nk=1" prints bare values one per line,
        // so several entries come back as separate lines.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", entry,
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        probe.waitFor();
        return out;
    }

    @Test
    public void sharedVideoIsConvertedToMp3() throws Exception {
        // A two-second test pattern with a 440 Hz tone, so the video has one audio stream to
        // extract.
        File clip = media("clip.mp4", "testsrc=duration=2:size=160x120:rate=10", "sine=frequency=440:duration=2");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, clip.getPath());
        // The row's _data is the clip's real path, which is how the shared content URI leads the
        // app to the file.
        Uri shared = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);

        MainActivity main = start(share("video/mp4", shared));
        assertEquals("clip.mp4", text(main, R.id.video_text));
        assertEquals("clip", text(main, R.id.audio_name_text));

        main.findViewById(R.id.start_encoding).performClick();
        // The progress dialog is up while ffmpeg runs and is closed at the end with its progress
        // at 100.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> shadowOf(notifications).size() == 1);
        assertFalse(progress.isShowing());
        assertEquals(100, progress.getProgress());

        File mp3 = new File(music + "clip.mp3");
        // Codec, channel count and bit rate: two channels at 192000 bit/s, matching the "192"
        // shown as selected in the settings spinner.
        assertEquals("mp3\n2\n192000", ffprobe(mp3, "stream=codec_name,channels,bit_rate"));
        // No other app may write the binary that this app runs, nor the user's file.
        assertEquals("rwxr-xr-x", permissions(new File(main.getFilesDir(), "ffmpeg/ffmpeg")));
        assertEquals("rwxr-xr-x", permissions(clip));

        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your audio is ready!", shadowOf(posted).getContentText());

        NotificationView view = openedNotificationView(main);
        assertEquals("clip", text(view, R.id.audio_title));
        assertEquals(mp3.getPath(), text(view, R.id.audio_path));

        // The mp3 must be registered exactly once in the audio collection, with its name as title.
        try (Cursor recorded = main.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(mp3.getPath()),
                new String[] {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE},
                MediaStore.MediaColumns.DATA + "=?", new String[] {mp3.getPath()}, null)) {
            assertTrue(recorded.moveToFirst());
            assertEquals("clip", recorded.getString(0));
            assertEquals("audio/mp3", recorded.getString(1));
            assertFalse(recorded.moveToNext());
        }
    }

    @Test
    public void secondConversionOfTheSameNameGetsACounter() throws Exception {
        File song = media("song.wav", "sine=frequency=660:duration=1");
        // A file URI needs no media store row.
        MainActivity main = start(share("audio/wav", Uri.fromFile(song)));
        assertEquals("song", text(main, R.id.audio_name_text));

        pressStartAndWait(main);
        assertTrue(new File(music + "song.mp3").isFile());
        // Takes the first NotificationView intent off the queue so the next one belongs to the
        // second conversion.
        openedNotificationView(main);

        pressStartAndWait(main);
        // The first mp3 still exists, so the same name gets "(1)" before the extension.
        File second = new File(music + "song(1).mp3");
        assertEquals("mp3", ffprobe(second, "stream=codec_name"));
        NotificationView view = openedNotificationView(main);
        assertEquals("song(1)", text(view, R.id.audio_title));
        assertEquals(second.getPath(), text(view, R.id.audio_path));
    }

    @Test
    public void startWithoutAFileOrANameShowsItsToast() {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.start_encoding).performClick();
        assertEquals("Please select a video or audio file!", ShadowToast.getTextOfLatestToast());

        // A shared content URI whose row is gone gives no file.
        main = start(share("video/mp4", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 7)));
        assertEquals("", text(main, R.id.video_text));

        main = start(share("video/mp4", Uri.parse("file:///sdcard/Movies/summer.holiday.mp4")));
        // The format is the text after the last dot, so "summer.holiday.mp4" gives "mp4".
        assertEquals("mp4", Settings.getInstance().getInputFileFormat());
        ((EditText) main.findViewById(R.id.audio_name_text)).setText("");
        main.findViewById(R.id.start_encoding).performClick();
        assertEquals("Please create a audioname!", ShadowToast.getTextOfLatestToast());
        // Neither refusal started a conversion.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFailedConversionIsNotShownAsReady() throws Exception {
        // Only a video stream, so ffmpeg has no audio to write.
        File silent = media("silent.mp4", "testsrc=duration=1:size=160x120:rate=10");

        // ffmpeg can't be started.
        MainActivity main = start(share("video/mp4", Uri.fromFile(silent)));
        // Deleting the extracted binary makes the start of ffmpeg fail.
        assertTrue(new File(main.getFilesDir(), "ffmpeg/ffmpeg").delete());
        main.findViewById(R.id.start_encoding).performClick();
        // A condition that is already true still idles the main looper once, letting the failure
        // toast appear.
        idleUntil(() -> true);
        assertEquals("It's something went wrong, you probably use an unofficial Android version!", ShadowToast.getTextOfLatestToast());
        // Either no dialog was created or it was closed again.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // ffmpeg finds no sound to convert.
        main = start(share("video/mp4", Uri.fromFile(silent)));
        main.findViewById(R.id.start_encoding).performClick();
        idleUntil(() -> "The conversion failed, no audio was written!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Replaces the worker's reader so doTasks parses the given text instead of a running ffmpeg
     * and returns the progress it reaches.
     */
    private static int progressOf(String ffmpegOutput) throws Exception {
        FFMpegWorker worker = FFMpegWorker.getInstance();
        Field reader = FFMpegWorker.class.getDeclaredField("reader");
        reader.setAccessible(true);
        reader.set(worker, new BufferedReader(new StringReader(ffmpegOutput)));
        return worker.doTasks();
    }

    @Test
    public void progressFollowsFfmpegsDurationAndTimeLines() throws Exception {
        // 00:02:44.67 is 164.67 s of 00:05:59.30, or 359.30 s; 164.67 / 359.30 is about 45.8
        // percent, and 45 is expected, so the fraction is cut off.
        assertEquals(45, progressOf("  Duration: 00:05:59.30, start: 0.000000, bitrate: 128 kb/s\n"
                + "size=    7825kB time=00:02:44.67 bitrate= 389.2kbits/s\r"));
        // The end of ffmpeg's output ends the conversion.
        assertEquals(100, progressOf("video:0kB audio:940kB\n"));
        // An unknown duration ends it too.
        assertEquals(100, progressOf("  Duration: N/A, start: 0.000000, bitrate: N/A\n"));

        // A time= line with no Duration before it ends the loop as well.
        AppHarness.freshProcess();
        // freshProcess makes getInstance return a new worker, so this call does not run on the one
        // that read the lines above.
        assertTrue(progressOf("size=      10kB time=00:00:01.00 bitrate= 82.0kbits/s\r") >= 100);
    }
}
