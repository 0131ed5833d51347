package com.melvivia.audiolizelite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the phone's videos and audio files in two lists (VideoChooserFragment and
 * AudioChooserFragment); a tapped row returns result 44 with the file's path in "filepath".
 */
public class FileChooser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
    }
}
