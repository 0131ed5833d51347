/*
 * Tests MainActivity's options menu. Settings and About swap the main view inside the same
 * activity, setting the action bar title and the up arrow, while Full version and Jobs start other
 * activities. Up and back return to the main view, back on the main view finishes the activity,
 * and a recreated activity reopens the view it showed. Each test starts with the app's singletons
 * cleared, so no stored conversion or setting carries over.
 */
package com.melvivia.audiolizelite;

import static com.melvivia.audiolizelite.AppHarness.start;
import static com.melvivia.audiolizelite.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndNavigationTest {

    /**
     * The full version's store page, expected both as the link in Settings and as the data of the
     * Full version intent.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.melvivia.audiolize";
    private static final String LITE_NOTICE =
            "This is the Audio Video MP3 Converter Lite version, to use this function please get the full version!";

    @Before
    public void setUp() throws Exception {
        AppHarness.freshProcess();
    }

    /**
     * Collects the URL of each link span in the view's text; the tests read only the first.
     */
    private static String[] links(MainActivity activity, int id) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        String[] urls = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            urls[i] = spans[i].getURL();
        }
        return urls;
    }

    /**
     * Up is shown when the DISPLAY_HOME_AS_UP bit is set among the bar's display options.
     */
    private static boolean hasUpArrow(MainActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void settingsShowsTheStoredOptionAndTheLiteNotices() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Kept to check that the settings view shows the same output folder as the main view.
        String folder = text(activity, R.id.audio_text);
        shadowOf(activity).clickMenuItem(R.id.action_settings);

        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertTrue(hasUpArrow(activity));
        Spinner bitrate = activity.findViewById(R.id.option_spinner);
        // Ten bitrate choices with "192" selected, and the spinner is disabled in this version.
        assertEquals(10, bitrate.getCount());
        assertEquals("192", bitrate.getSelectedItem());
        assertFalse(bitrate.isEnabled());
        assertEquals(folder, text(activity, R.id.audio_text_view));

        activity.findViewById(R.id.select_audio_path).performClick();
        assertEquals(LITE_NOTICE, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only pass on the save button's own toast.
        ShadowToast.reset();
        activity.findViewById(R.id.save_settings).performClick();
        assertEquals(LITE_NOTICE, ShadowToast.getTextOfLatestToast());

        View permissions = activity.findViewById(R.id.permissions_button);
        assertEquals(View.VISIBLE, permissions.getVisibility());
        permissions.performClick();
        Intent appSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // Opens the system's details page for this app's package.
        assertEquals(Uri.parse("package:com.melvivia.audiolizelite"), appSettings.getData());

        assertEquals(STORE, links(activity, R.id.url_to_full_version)[0]);
    }

    @Test
    public void aboutShowsThePolicyAndTheCredits() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_info);

        assertEquals("About", activity.getSupportActionBar().getTitle());
        assertTrue(hasUpArrow(activity));
        assertTrue(text(activity, R.id.privacy_policy).startsWith("Privacy policy"));
        assertTrue(text(activity, R.id.ffmpeg).startsWith("FFmpeg"));
        assertEquals("https://ffmpeg.org/", links(activity, R.id.ffmpeg)[0]);
        assertEquals("https://lame.sourceforge.io/", links(activity, R.id.lame)[0]);
        assertEquals("https://developer.android.com/ndk", links(activity, R.id.ndk)[0]);
    }

    @Test
    public void fullVersionOpensTheStoreAndJobsOpensNotificationView() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_version);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE), store.getData());

        shadowOf(activity).clickMenuItem(R.id.action_jobs);
        Intent jobs = shadowOf(activity).getNextStartedActivity();
        // freshProcess cleared Settings and nothing was converted, so no output path is known.
        NotificationView view = Robolectric.buildActivity(NotificationView.class, jobs).setup().get();
        assertEquals("No audio has been converted yet.", ((TextView) view.findViewById(R.id.audio_title)).getText().toString());
    }

    @Test
    public void upAndBackReturnToTheMainViewWhichBackFinishes() {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // android.R.id.home is the item the up arrow sends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("Audio Video MP3 Converter", activity.getSupportActionBar().getTitle());
        assertFalse(hasUpArrow(activity));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        // Back on About returns to the main view instead of finishing.
        activity.dispatchKeyEvent(back);
        assertEquals("Audio Video MP3 Converter", activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());

        // A recreated activity opens on the view that viewState holds.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // recreate builds a new instance from the saved state.
        activity = controller.recreate().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals("192", ((Spinner) activity.findViewById(R.id.option_spinner)).getSelectedItem());

        activity.dispatchKeyEvent(back);
        assertEquals("Audio Video MP3 Converter", activity.getSupportActionBar().getTitle());
        // On the main view, back finishes the activity.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
