/*
 * Tests picking a file: MainActivity's select button asks for storage permission and, once it is
 * granted, starts FileChooser for a result, whose video and audio grids are filled from media
 * store rows. setUp clears the app's singletons, registers a fresh MediaStoreProvider and inserts
 * two videos and two audio files whose sizes, durations and date_added values give known row texts
 * and order. A tapped row finishes the chooser with result 44, and handing that result back to
 * MainActivity fills its fields and Settings.
 */
package com.melvivia.audiolizelite;

import static com.melvivia.audiolizelite.AppHarness.start;
import static com.melvivia.audiolizelite.AppHarness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvivia.audiolizelite.model.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.freshProcess();
        MediaStoreProvider.register();
        // Both grids list rows newest first by date_added: "new" (200) before "old" (100), and
        // "first" (300) before "song" (50).
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/old.mp4", "old", "video/mp4", 5_000, 5_242_880, 100);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/new.mp4", "new", "video/mp4", 3_725_000, 524_288, 200);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/first.mp3", "first", "audio/mpeg", 61_000, 1_048_576, 300);
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.ogg", "song", "audio/ogg", 2_000, 2_097_152, 50);
    }

    /**
     * Sets each column a chooser row shows or sorts by; DATA keeps the path that a tapped row
     * returns.
     */
    private static void add(Uri uri, String path, String title, String type, long duration, long size, long added) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DATE_ADDED, added);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * expected holds title, size, duration and type in that order; the ids are passed in because
     * video and audio rows use different ones.
     */
    private static void assertRow(View row, int title, int size, int duration, int type, String... expected) {
        assertEquals(expected[0], ((TextView) row.findViewById(title)).getText().toString());
        assertEquals(expected[1], ((TextView) row.findViewById(size)).getText().toString());
        assertEquals(expected[2], ((TextView) row.findViewById(duration)).getText().toString());
        assertEquals(expected[3], ((TextView) row.findViewById(type)).getText().toString());
    }

    @Test
    public void pickedAudioRowFillsTheMainView() throws Exception {
        // Granted before the click, so the chooser opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.select_video_path).performClick();

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileChooser.class.getName(), request.intent.getComponent().getClassName());
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Every thumbnail lookup returns this one bitmap, which lets the test compare by identity.
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
        // Idles the main looper once so the grids get their rows.
        AppHarness.idleUntil(() -> true);

        // The fragment manager renumbers each fragment's root view, the grid: find it by fragment.
        GridView videos = (GridView) chooser.getSupportFragmentManager().findFragmentByTag("video_chooser").getView();
        assertEquals(2, videos.getChildCount());
        // 524288 bytes is 0.5 MiB, shown as "0.50 MB", and 3725000 ms is 1 h 2 min 5 s, shown as
        // "01:02:05".
        assertRow(videos.getChildAt(0), R.id.TextView, R.id.VideoTextViewSize, R.id.VideoTextViewDuration, R.id.VideoTextViewType,
                "new", "0.50 MB", "01:02:05", "video/mp4");
        assertEquals("old", ((TextView) videos.getChildAt(1).findViewById(R.id.TextView)).getText().toString());
        // The adapter renumbers the thumbnail's id by row; it is the row's first view.
        ImageView videoThumbnail = (ImageView) ((ViewGroup) videos.getChildAt(0)).getChildAt(0);
        // A thumbnail can arrive after its row is drawn, so the test waits for the stub to be set.
        AppHarness.idleUntil(() -> ((BitmapDrawable) videoThumbnail.getDrawable()).getBitmap() == thumbnail);
        GridView audio = (GridView) chooser.getSupportFragmentManager().findFragmentByTag("audio_chooser").getView();
        assertEquals(2, audio.getChildCount());
        // The row stored as "audio/mpeg" shows "audio/mp3", while "audio/ogg" below shows as
        // stored.
        assertRow(audio.getChildAt(0), R.id.AudioTextView, R.id.AudioTextViewSize, R.id.AudioTextViewDuration, R.id.AudioTextViewType,
                "first", "1.00 MB", "00:01:01", "audio/mp3");
        assertRow(audio.getChildAt(1), R.id.AudioTextView, R.id.AudioTextViewSize, R.id.AudioTextViewDuration, R.id.AudioTextViewType,
                "song", "2.00 MB", "00:00:02", "audio/ogg");
        assertTrue(((ImageView) ((ViewGroup) audio.getChildAt(1)).getChildAt(0)).getDrawable() != null);

        // Taps the second audio row, "song", whose path is the expected result.
        audio.performItemClick(audio.getChildAt(1), 1, audio.getItemIdAtPosition(1));
        assertTrue(chooser.isFinishing());
        assertEquals(44, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("/sdcard/Music/song.ogg", result.getStringExtra("filepath"));

        // Delivers the chooser's result as the system would to the activity that asked for it.
        shadowOf(main).receiveResult(request.intent, 44, result);
        assertEquals("song.ogg", text(main, R.id.video_text));
        assertEquals("song", text(main, R.id.audio_name_text));
        Settings settings = Settings.getInstance();
        assertEquals("/sdcard/Music/song.ogg", settings.getInputFileDir());
        assertEquals("ogg", settings.getInputFileFormat());
        // The output path is the folder shown in the main view plus the audio name and ".mp3".
        assertEquals(text(main, R.id.audio_text) + "song.mp3", settings.getOutputFileDir());
    }

    @Test
    public void permissionIsAskedForAndARefusalShowsTheToast() {
        // No permission is granted here, so the click must request it.
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.select_video_path).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The system's permission dialog opens, not the chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A refusal shows the toast and starts nothing.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission was not granted, cannot select files! Please go to Settings and activate Permission!",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The same request answered with a grant opens the chooser, as a click with the permission
        // already granted does.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(FileChooser.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
