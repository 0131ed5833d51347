/*
 * Robolectric tests of app start-up: each starts MainActivity by an ACTION_MAIN intent, then
 * checks the ffmpeg binary and config XML installed under the app's files dir "ffmpeg", the values
 * ConfigHandler reads back from it, and what the main view shows. ConfigHandler is one shared
 * instance that readXML fills from a directory and saveToXML writes to one, so tests rewrite the
 * installed config between starts to steer the next start.
 */
package com.melvivia.audiolizelite;

import static com.melvivia.audiolizelite.AppHarness.start;
import static com.melvivia.audiolizelite.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.google.android.gms.ads.AdView;
import com.melvivia.audiolizelite.model.Settings;
import com.melvivia.audiolizelite.utils.ConfigHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private File ffmpegDir;
    private String music;

    @Before
    public void setUp() throws Exception {
        AppHarness.freshProcess();
        ffmpegDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ffmpeg");
        // Trailing slash kept, since the config and the output folder text are compared with this
        // exact string.
        music = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
    }

    @Test
    public void firstStartInstallsFfmpegAndShowsTheMainView() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertTrue(new File(ffmpegDir, "ffmpeg").isFile());
        ConfigHandler cfg = ConfigHandler.getInstance();
        cfg.readXML(ffmpegDir);
        assertEquals(music, cfg.getSDCardDir());
        // Codec option "2" is the bundled default; the view shows it as "192".
        assertEquals("2", cfg.getCodecOption());
        assertEquals("2", Settings.getInstance().getCodecOption());
        assertEquals(ffmpegDir, Settings.getInstance().getFFMpegLibDir());

        assertEquals("Audio Video MP3 Converter", activity.getSupportActionBar().getTitle());
        assertEquals(music, text(activity, R.id.audio_text));
        assertEquals("192", text(activity, R.id.option_value_text));
        assertTrue(new File(music).isDirectory());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void laterStartUnzipsAgainOnlyWhenTheBundledConfigIsNewer() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        ConfigHandler cfg = ConfigHandler.getInstance();
        cfg.readXML(ffmpegDir);
        String bundledDate = cfg.getDate();

        // Same date as the bundled config: the installed one, option 8 ("64"), stays.
        cfg.saveToXML(ffmpegDir, music, "8", bundledDate);
        // An equal date means no reinstall, so the written option 8 reaches the view as "64".
        assertEquals("64", text(start(new Intent(Intent.ACTION_MAIN)), R.id.option_value_text));

        // Installed before the bundled date: unzipped again, the bundled option comes back.
        cfg.saveToXML(ffmpegDir, music, "8", "01.01.2000");
        assertEquals("192", text(start(new Intent(Intent.ACTION_MAIN)), R.id.option_value_text));
        cfg.readXML(ffmpegDir);
        assertEquals(bundledDate, cfg.getDate());
        assertEquals(music, cfg.getSDCardDir());
    }

    @Test
    public void configRoundTripAndMissingValues() throws Exception {
        ConfigHandler cfg = ConfigHandler.getInstance();
        // A cache subfolder keeps this round trip away from the installed config in ffmpegDir.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cfg");
        dir.mkdirs();
        cfg.saveToXML(dir, "/sdcard/Music/", "4", "03.05.2024");
        cfg.readXML(dir);
        assertEquals("/sdcard/Music/", cfg.getSDCardDir());
        assertEquals("4", cfg.getCodecOption());
        assertEquals("03.05.2024", cfg.getDate());

        // Null values are written so that they read back as null rather than as text.
        cfg.saveToXML(dir, null, null, "03.05.2024");
        cfg.readXML(dir);
        assertNull(cfg.getSDCardDir());
        assertNull(cfg.getCodecOption());

        // An installed config without an option leaves the main view at 192.
        start(new Intent(Intent.ACTION_MAIN));
        cfg.readXML(ffmpegDir);
        // The installed date is kept so the next start does not unzip again; "192" then comes from
        // the missing option alone.
        cfg.saveToXML(ffmpegDir, music, null, cfg.getDate());
        assertEquals("192", text(start(new Intent(Intent.ACTION_MAIN)), R.id.option_value_text));
    }
}
