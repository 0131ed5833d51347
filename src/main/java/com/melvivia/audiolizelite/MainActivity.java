/*
 * Lets the user pick a video or audio file, either through the chooser button or a share intent,
 * and derives an MP3 output name and path from it. It stores the input and output in the Settings
 * singleton and starts the FFMpegWorker conversion. The output directory and the bitrate index
 * come from the ConfigHandler singleton, which is read again each time the main or settings view
 * is built. handleMainView hands the worker this activity and builds an AppHandler from the
 * CPU-specific ffmpeg resource before initView reads the config. Each selection then runs the same
 * chain: set path and names, fill the fields, store input, store output.
 */
package com.melvivia.audiolizelite;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melvivia.audiolizelite.controller.AppHandler;
import com.melvivia.audiolizelite.model.Constants;
import com.melvivia.audiolizelite.model.Settings;
import com.melvivia.audiolizelite.utils.AndroidCPUSelector;
import com.melvivia.audiolizelite.utils.ConfigHandler;
import com.melvivia.audiolizelite.utils.FFMpegWorker;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This one activity switches between three layouts (main, settings, about) by calling
 * setContentView. The current view is stored in the Settings singleton as viewState (one of
 * Constants.MAIN_ACTIVITY, SETTINGS_ACTIVITY and INFO_ACTIVITY), and onCreate uses it to pick the view.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the file chooser. Its results arrive as RESULT_OK with a data URI, as 44
     * with a "filepath" extra, or as 55 with a "dir" extra.
     */
    private static final int REQ_SELECT_VIDEO = 1;
    /**
     * Stays null until a file has been selected, which is how the convert button tells whether any
     * input exists.
     */
    private EditText video_path_text;
    private EditText audio_path_text;
    private EditText audio_name_text;
    private Button btnStartProgress;
    private ConfigHandler cfg;

    /**
     * The selected path split on "/"; its last element is the file name shown to the user.
     */
    private String[] videoName;
    /**
     * Empty until a file is chosen. initView checks it so that rebuilding the main view after
     * Settings or About refills the fields.
     */
    private String videoPath = "";

    /**
     * The file name up to its first dot: "my.clip.mp4" gives "my". This default output name can be
     * edited in the audio name field.
     */
    private String audioName;
    private Intent fileChooserIntent;
    private FFMpegWorker ffmpegWorker;

    private Settings settings;
    /**
     * Lets the anonymous click listeners pass the activity to ActivityCompat, since inside them
     * "this" is the listener.
     */
    private MainActivity mainActivity;
    private int viewState = 0;

    /**
     * The config's codec option is an index into this list, so it must be a decimal from 0 to 9.
     * With no option, index 2 gives "192".
     */
    private String[] bitrates= {"256", "224", "192", "160", "128", "112", "96", "80", "64", "48"};
    private Spinner bitrateSpinner;

    /**
     * Used both for the storage permission request and for opening the app settings screen.
     * onActivityResult has no case for it, so returning from the settings screen changes nothing.
     */
    private final int PERMISSION_REQUEST = 186;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mainActivity = this;

        settings = Settings.getInstance();
        // The state lives in the Settings singleton, so a recreated activity reopens the view it
        // last showed as long as that object is kept.
        viewState = settings.getViewState();

        // Any other viewState leaves no layout set.
        if(viewState == Constants.MAIN_ACTIVITY){
            handleMainView();
        }else if(viewState == Constants.SETTINGS_ACTIVITY){
            handleSettingsView();
        }else if(viewState == Constants.INFO_ACTIVITY){
            handleInfoView();
        }
    }

    public void initView() {

        /**
         * get intents from other apps
         */
        Intent intent = getIntent();
        // getIntent returns the launching intent, so a shared file is applied again whenever
        // initView runs, including each return to the main view.
        String action = intent.getAction();
        String type = intent.getType();

        // Plain text goes to handleSendText; video and audio shares both go through
        // handleSendFile, which reads EXTRA_STREAM.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("video/")) {
                handleSendFile(intent);
            } else if (type.startsWith("audio/")) {
                handleSendFile(intent);
            }
        }

        Button selectFileButton = findViewById(R.id.select_video_path);

        fileChooserIntent = new Intent(MainActivity.this, FileChooser.class);

        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 the storage permission is granted at install, so the chooser opens
                // at once. From API 23 on, an ungranted permission is requested first, and
                // onRequestPermissionsResult opens the chooser once it is granted.
                if (Build.VERSION.SDK_INT < 23) {
                    startActivityForResult(fileChooserIntent, REQ_SELECT_VIDEO);
                } else {
                    int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                        } else {
                            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                        }

                    }else{
                        startActivityForResult(fileChooserIntent, REQ_SELECT_VIDEO);
                    }
                }
            }
        });


        cfg = ConfigHandler.getInstance();
        try {
            // A failed read is only logged, and the view is built from whatever the config getters
            // then return.
            cfg.readXML(new File(getFilesDir().getAbsolutePath()+"/ffmpeg"));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        audio_path_text = findViewById(R.id.audio_text);
        audio_path_text.setText(cfg.getSDCardDir());
        audio_path_text.setSelection(audio_path_text.length());
        audio_path_text.setClickable(false);

        File folder;
        // new File(null) throws NullPointerException, so a missing configured directory falls back
        // to the Music folder.
        try {
            folder = new File(cfg.getSDCardDir());
        } catch (NullPointerException e) {
            folder = new File(musicFolder());
        }

        // mkdirs also creates missing parents. The chmod runs in a shell, and waitFor blocks the
        // UI thread until it finishes.
        if (!folder.exists()) {
            folder.mkdirs();
            try {
                Runtime.getRuntime().exec("chmod -R 0755 " + folder.getAbsolutePath()).waitFor();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }

        // Refills the name fields when a path is already set, either from a share handled above or
        // from an earlier selection.
        if (!videoPath.isEmpty()) {
            initTextFields();
        }

        int pos;

        if(cfg.getCodecOption() == null){
            pos = 2;
        }else{
            // A non-numeric option throws NumberFormatException, and an index above 9 fails on the
            // array access below.
            pos = Integer.parseInt(cfg.getCodecOption());
        }

        EditText option_text = findViewById(R.id.option_value_text);
        option_text.setText(bitrates[pos]);
        option_text.setClickable(false);

        // The listener is attached again on each main-view build, because setContentView replaces
        // the button.
        addListenerConverterButton();

        useAd();
    }

    protected void useAd(){
        // Only the main and settings views load an ad, so both layouts must contain R.id.adView;
        // the About view has none.
        AdView adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    protected void handleMainView(){

        // The worker is a shared instance that keeps this activity for the conversion that the
        // convert button starts.
        ffmpegWorker = FFMpegWorker.getInstance();
        ffmpegWorker.setMainActifity(this);

        AndroidCPUSelector cpu = new AndroidCPUSelector();

        // The X86 CPU architecture selects the x86 ffmpeg resource, and any other value selects the
        // v7 NEON one. Both are passed to AppHandler with the config resource and the files
        // directory.
        if(cpu.getCpuArch() == Constants.X86){
            // A new AppHandler is built, and its raw resources are opened, on every switch back to
            // the main view, not just on first launch.
            new AppHandler(getFilesDir().getAbsolutePath(),getResources().openRawResource(R.raw.ffmpeg_x86),getResources().openRawResource(R.raw.config));
        }else{
            new AppHandler(getFilesDir().getAbsolutePath(),getResources().openRawResource(R.raw.ffmpeg_v7_neon),getResources().openRawResource(R.raw.config));
        }

        // The state is stored before the layout is set, so recreation returns to this view.
        this.settings.setViewState(Constants.MAIN_ACTIVITY);
        setContentView(R.layout.activity_main);
        this.initView();
        // The main view shows no up arrow. Its title contains "Audio", which onKeyDown uses to
        // recognise the main view.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher_a);
        getSupportActionBar().setTitle("Audio Video MP3 Converter");
    }

    /*Settings view*/
    protected void handleSettingsView(){
        this.settings.setViewState(Constants.SETTINGS_ACTIVITY);
        setContentView(R.layout.activity_settings);
        TextView versionFull = findViewById(R.id.url_to_full_version);
        // Html.fromHtml turns the string into spans, and LinkMovementMethod makes its links
        // tappable.
        versionFull.setText(Html.fromHtml(getString(R.string.link_full)));
        versionFull.setMovementMethod(LinkMovementMethod.getInstance());


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle("Settings");

        bitrateSpinner = findViewById(R.id.option_spinner);

        // The same bitrates list backs the spinner, so the spinner position matches the config
        // index used in initView.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bitrates);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(dataAdapter);
        cfg = ConfigHandler.getInstance();

        try {
            cfg.readXML(new File(getFilesDir().getAbsolutePath()+"/ffmpeg"));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int pos;

        if(cfg.getCodecOption() == null){
            pos = 2;
        }else{
            pos = Integer.parseInt(cfg.getCodecOption());
        }

        bitrateSpinner.setSelection(pos);
        // The spinner only shows the configured bitrate; it cannot be changed here.
        bitrateSpinner.setEnabled(false);

        // This points audio_path_text at the settings layout's view, so a 55 result received now
        // writes the chosen directory there.
        this.audio_path_text = findViewById(R.id.audio_text_view);
        this.audio_path_text.setText(cfg.getSDCardDir());
        this.audio_path_text.setSelection(audio_path_text.length());

        this.audio_path_text.setClickable(false);

            // In this view both the directory chooser and the save button only show a toast.
            Button audioDirChooserButton = findViewById(R.id.select_audio_path);
            audioDirChooserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MainActivity.this, "This is the Audio Video MP3 Converter Lite version, to use this function please get the full version!", Toast.LENGTH_LONG).show();
                }
            });

            Button saveSettingsButton = findViewById(R.id.save_settings);
            saveSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(MainActivity.this, "This is the Audio Video MP3 Converter Lite version, to use this function please get the full version!", Toast.LENGTH_LONG).show();
                }
            });

        // Shows the button that opens the system settings page for this app.
        setPermissionButton();

        useAd();
    }

    /**
     * A static About view with four linked HTML texts. Its title "About" lacks "Audio", so back
     * returns to the main view.
     */
    protected void handleInfoView(){
        this.settings.setViewState(Constants.INFO_ACTIVITY);
        setContentView(R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle("About");

        TextView policy = findViewById(R.id.privacy_policy);
        policy.setText(Html.fromHtml(getString(R.string.link_privacy_policy)));
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView ffmpegText = findViewById(R.id.ffmpeg);
        ffmpegText.setText(Html.fromHtml(getString(R.string.text_ffmpeg)));
        ffmpegText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView lameText = findViewById(R.id.lame);
        lameText.setText(Html.fromHtml(getString(R.string.text_lame)));
        lameText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView ndkText = findViewById(R.id.ndk);
        ndkText.setText(Html.fromHtml(getString(R.string.text_ndk)));
        ndkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu comes from R.menu.main and holds the settings, jobs, version and info
        // entries handled below.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean retVal = true;

        // Settings and About swap the layout in place, while jobs and version start other
        // activities. Home is only enabled in Settings and About, and it rebuilds the main view
        // through handleMainView.
        if (id == R.id.action_settings) {
            this.handleSettingsView();

        } else if (id == R.id.action_jobs) {
            Intent resultIntent = new Intent(this, NotificationView.class);
            // Start the new activity
            startActivity(resultIntent);
        } else if (id == R.id.action_version) {
            String url = "https://play.google.com/store/apps/details?id=com.melvivia.audiolize";
            // ACTION_VIEW lets whichever app handles the URL open it.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }else if (id == R.id.action_info) {
            this.handleInfoView();

        }else if (id == android.R.id.home) {
            this.handleMainView();
        }else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {

            case REQ_SELECT_VIDEO:
                // Cancelled or other result codes fall through, so intent is only read when one of
                // these codes arrives.
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    handleIntent(uri);
                }else if(resultCode == 44){
                    handleIntentFromBrowser(intent.getStringExtra("filepath"));
                }
                else if(resultCode == 55){
                    // A "/" is appended because setOutputFileSettings joins the directory and name
                    // without a separator.
                    this.audio_path_text.setText(intent.getStringExtra("dir")+"/");
                }
                break;
        }
    }

    /**
     * Same chain as handleIntent, but the chooser has already supplied a plain path.
     */
    private void handleIntentFromBrowser(String path){
        this.initVideoPath(path);
        this.initTextFields();
        this.setInputFileSettings();
        this.setOutputFileSettings();
    }

    private void handleIntent(Uri uri){
        // A content URI is resolved to a filesystem path through its DATA column, and a file URI
        // gives its decoded path. Any other URI string is used directly as the path.
        if (uri.toString().contains("content://")) {
            this.initFileNames(uri);
        }else{
            this.initVideoPath("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        }

        this.initTextFields();
        this.setInputFileSettings();
        this.setOutputFileSettings();
    }

    /**
     * "/sdcard/Movies/my.clip.mp4" gives the shown name "my.clip.mp4" and the output name "my".
     */
    private void initVideoPath(String path){

        this.videoPath = path;
        this.videoName = videoPath.split("/");
        this.audioName = videoName[videoName.length - 1].split("\\.")[0] ;
    }

    private void initFileNames(Uri uri){

        // An unresolvable URI yields "", which splits into [""], so both fields end up empty. The
        // convert button then asks for an audio name, because that check comes first.
        this.videoPath = getRealPathFromUri(this, uri);
        this.videoName = videoPath.split("/");
        this.audioName = videoName[videoName.length - 1].split("\\.")[0] ;
    }

    private void initTextFields(){

        this.video_path_text = findViewById(R.id.video_text);
        // Shows only the file name, while videoPath keeps the full path for the input settings.
        this.video_path_text.setText(videoName[videoName.length - 1]);

        this.audio_name_text = findViewById(R.id.audio_name_text);
        this.audio_name_text.setText(audioName);
    }

    private void setInputFileSettings(){

        settings = Settings.getInstance();
        // The extension is the part of the file name after its last dot: "my.clip.mp4" gives "mp4".
        // A name without a dot has none.
        String fileName = videoName[videoName.length - 1];
        // The kind is always passed as "video", also for audio files.
        settings.setInputFile("video",fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "",videoPath);
    }

    private void setOutputFileSettings(){

        // This runs at selection time and again on each convert click, so edits to the name field
        // reach Settings before conversion starts.
        cfg = ConfigHandler.getInstance();
        settings = Settings.getInstance();
        this.audio_name_text = findViewById(R.id.audio_name_text);

        // The output path is the directory, then the name, then ".mp3", with no separator added.
        // The configured directory must therefore end in "/", which is why the "dir" result
        // appends one. With no directory configured, the Music folder that initView creates is used.
        String sdCardDir = cfg.getSDCardDir() != null ? cfg.getSDCardDir() : musicFolder();
        settings.setOutputFile(audio_name_text.getText().toString(), ".mp3", sdCardDir + audio_name_text.getText().toString() + ".mp3");
    }

    /**
     * The Music folder on external storage, used when no SD card dir is configured.
     */
    private String musicFolder() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void handleSendFile(Intent intent) {
        // A share without an EXTRA_STREAM URI leaves the current selection as it was.
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (fileUri != null) {
            this.handleIntent(fileUri);
        }
    }

    /**
     * Returns the DATA column of the first row the content URI resolves to, or "" (no file) when
     * the provider gives no such column or row. The cursor is closed on every path.
     */
    private String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // MediaStore.Video.Media.DATA is the shared MediaColumns.DATA column, so audio URIs
            // resolve through it too.
            String[] proj = {MediaStore.Video.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Video.Media.DATA) : -1;
            String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            return path != null ? path : "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void addListenerConverterButton(){

        this.btnStartProgress = findViewById(R.id.start_encoding);

        this.btnStartProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // video_path_text is assigned only in initTextFields, so null here means no file
                // has been picked since this activity was created.
                if(video_path_text != null){

                    // Output settings are refreshed first, so the worker starts with the name as
                    // currently typed. streamHandler receives the tapped button view.
                    if(!video_path_text.getText().toString().isEmpty() && !audio_name_text.getText().toString().isEmpty()){
                        setOutputFileSettings();
                        ffmpegWorker.initFFMPegWorker();
                        ffmpegWorker.streamHandler(v);
                    }else if(audio_name_text.getText().toString().isEmpty()){
                        Toast.makeText(MainActivity.this, "Please create a audioname!", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(MainActivity.this, "Please select a video or audio file!", Toast.LENGTH_LONG).show();
                    }

                }
                else{
                    Toast.makeText(MainActivity.this, "Please select a video or audio file!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Main view titles contain "Audio" while "Settings" and "About" do not, so back from
            // those views rebuilds the main view instead of closing.
            if(!getSupportActionBar().getTitle().toString().contains("Audio")){
                this.handleMainView();
            }else{
                finish();
            }



        }

        // false is returned for every key, including a back press already handled above.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startActivityForResult(fileChooserIntent, REQ_SELECT_VIDEO);
                } else {
                    Toast.makeText(getBaseContext(),"Permission was not granted, cannot select files! Please go to Settings and activate Permission!", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    private void setPermissionButton(){

        Button permissionButton = findViewById(R.id.permissions_button);
        // The button is made visible only in the settings view, where it opens the system page to
        // grant the storage permission by hand.
        permissionButton.setVisibility(View.VISIBLE);
        permissionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "package:" URI points the details screen at this app. FLAG_ACTIVITY_NEW_TASK
                // opens it in its own task.
                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(myAppSettings, PERMISSION_REQUEST);
            }
        });
    }
}
