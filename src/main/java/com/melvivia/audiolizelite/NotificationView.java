package com.melvivia.audiolizelite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.melvivia.audiolizelite.model.Settings;

/**
 * Shows the name and path of the converted audio that Settings holds; opened by the menu's Jobs
 * item and at the end of each conversion.
 */
public class NotificationView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_view);

        Settings settings = Settings.getInstance();
        TextView title = findViewById(R.id.audio_title);
        TextView path = findViewById(R.id.audio_path);

        if (settings.getOutputFileDir() == null) {
            title.setText("No audio has been converted yet.");
        } else {
            title.setText(settings.getOutputFileTitle());
            path.setText(settings.getOutputFileDir());
        }
    }
}
