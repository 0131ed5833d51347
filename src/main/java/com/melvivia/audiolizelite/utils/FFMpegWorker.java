/*
 * Converts the input file named in Settings to a stereo MP3 with an external ffmpeg binary, and
 * reports progress and the result to the user. initFFMPegWorker reads the paths and the bitrate
 * option, marks the files executable and starts the process. setMainActifity must be called before
 * streamHandler. streamHandler reads ffmpeg's merged output on a background thread and feeds the
 * percentages from doTasks into a ProgressDialog. When doTasks returns 100 the process is ended,
 * and if the output file exists, handleNotification registers it in MediaStore and notifies the
 * user. All state lives in fields of the one shared instance.
 */
package com.melvivia.audiolizelite.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melvivia.audiolizelite.MainActivity;
import com.melvivia.audiolizelite.NotificationView;
import com.melvivia.audiolizelite.R;
import com.melvivia.audiolizelite.model.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class FFMpegWorker {

	private static FFMpegWorker instance = null;

	private FFMpegWorker(){

	}
	/**
	 * Creates the single instance on the first call and returns the same object afterwards, so
	 * fields such as process and outputFile carry over between conversions.
	 */
	public static FFMpegWorker getInstance(){

			if(instance == null){
				instance = new FFMpegWorker();
			}
		return instance;
	}


	private String ffmpegPath;
	private String inputFile;
	private String outputFile;
	private String option;
	private File ffmpegLibDirectory;
	private Process process = null;
	private BufferedReader reader;
	private String line;
	private File file;
	private ProgressDialog progressBar;
	private int progressBarStatus = 0;
	private Handler progressBarHandler = new Handler();
	private Double duration_time=0.0;
	private MainActivity mActifity=null;
	private Settings settings;
	private NotificationManager mNotificationManager;

	/**
	 * Indexed by the codec option from Settings: option "0" gives 256k and "2" gives 192k. An
	 * option outside 0 to 9 makes processHandler throw ArrayIndexOutOfBoundsException while
	 * building the command.
	 */
	private  String[] bitrates = { "256","224" ,"192", "160", "128", "112", "96", "80", "64", "48",};


	/**
	 * Must run before streamHandler, since it ends in processHandler, which sets process and file.
	 */
	public void initFFMPegWorker(){

		settings=Settings.getInstance();

		ffmpegLibDirectory=settings.getFFMpegLibDir();
		inputFile=settings.getInputFileDir();
		outputFile=settings.getOutputFileDir();
		option=settings.getCodecOption();
		ffmpegPath = ffmpegLibDirectory.getPath() + "/ffmpeg";
		startFFMpeg();

	}

	public void startFFMpeg() {

		try {
			// Makes the bundled ffmpeg binary executable, and writable by this app alone, before
			// launch. Failures are only logged.
			Process chmod = Runtime.getRuntime().exec("chmod -R 0755 " + ffmpegLibDirectory.getAbsolutePath());
			chmod.waitFor();

		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}

		processHandler();

	}



	public void processHandler() {
		file = new File(outputFile);
		if (file.exists()) // check output file exist and rename it if confirmed
		{

			// Picks the first free numbered name: with song.mp3 taken, the loop tries song(1).mp3,
			// then song(2).mp3. Each pass strips .mp3 and every parenthesised number in the path
			// before appending the new one, so numbers never stack.
			int i = 0;
			while (file.exists()) {
				i++;
				outputFile = outputFile.replace(".mp3", "");
				outputFile = outputFile.replaceAll("\\(([0-9.]+)\\)", "");
				outputFile = outputFile + "(" + i + ")" + ".mp3";
				file = new File(outputFile);
			}
			// Passes the bare file name, e.g. song(1) from /x/song(1).mp3, as the title that
			// handleNotification later stores in MediaStore.
			String[] title=outputFile.replace(".mp3","").split("/");
			settings.setOutputFile(title[title.length-1],".mp3",outputFile) ;
		}

		try {
			Process chmod_new = Runtime.getRuntime().exec("chmod -R 0755 " + file.getAbsolutePath());
			chmod_new.waitFor();
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}
		try {
			Process chmod_new = Runtime.getRuntime().exec("chmod -R 0755 " + new File(inputFile).getAbsolutePath());
			chmod_new.waitFor();
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}

		// Stderr is merged into stdout below, so the Duration and progress lines that doTasks
		// parses arrive on one stream.
		final String[] command =  {
				this.ffmpegPath,
				"-i",
				inputFile,
				"-acodec",
				"libmp3lame",
				"-ac",
				"2",
				"-ab",
				bitrates[Integer.parseInt(this.option)]+"k",
				outputFile };

		final ProcessBuilder pb = new ProcessBuilder(command);
		Map<String, String> envs = pb.environment();
		// Lets ffmpeg find the shared libraries shipped next to it, before any already on the path.
		String libraryPath = envs.get("LD_LIBRARY_PATH");
		envs.put("LD_LIBRARY_PATH", this.ffmpegLibDirectory.getPath() + (libraryPath != null ? ":" + libraryPath : ""));


		// Stays null if start fails, and streamHandler detects that through the
		// NullPointerException from process.getInputStream().
		process = null;

		try {
			process = pb.redirectErrorStream(true).start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	public void streamHandler(View view) {


		// Clears any earlier completion notification before a new conversion starts.
		mNotificationManager = (NotificationManager) mActifity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();


		try {
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
		} catch (java.lang.NullPointerException e) {
			Toast.makeText(mActifity,
							"It's something went wrong, you probably use an unofficial Android version!",
							Toast.LENGTH_LONG).show();
			return;
		}

		String mProgressbarTitle =mActifity.getResources().getString(R.string.file_converting);
		SpannableString mPBtitle = new SpannableString(mProgressbarTitle);
		mPBtitle.setSpan(new ForegroundColorSpan(mActifity.getResources()
				.getColor(R.color.audiolize_blue)), 0, mProgressbarTitle.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		progressBar = new ProgressDialog(mActifity);
		progressBar.setCancelable(false);
		progressBar.setMessage(mPBtitle);
		progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressBar.setProgressDrawable(mActifity.getResources().getDrawable(
				R.drawable.my_progress_bar));
		progressBar.show();


		// Resets the state shared with doTasks, so a second conversion starts from zero.
		progressBarStatus = 0; 
		line = "";
		duration_time=0.0;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each doTasks call blocks until the next progress line, so the loop advances once
				// per ffmpeg progress report. The posted Runnable reads the field when it runs on
				// the UI thread, so it shows the latest value.
				while (progressBarStatus < 100) {
					progressBarStatus = doTasks();
					progressBarHandler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(progressBarStatus);
						}
					});
				}
				 if (progressBarStatus >= 100) {
					 progressBar.dismiss();
					 // ffmpeg writes no MP3 when it fails, e.g. for a video without sound.
					 if (file.exists()) {
						 handleNotification();
					 } else {
						 progressBarHandler.post(new Runnable() {
							 @Override
							 public void run() {
								 Toast.makeText(mActifity, "The conversion failed, no audio was written!", Toast.LENGTH_LONG).show();
							 }
						 });
					 }
				  }
			}
		}).start();
	}


	public void handleNotification(){

		// Asks the media scanner to index the new file, then deletes and reinserts its MediaStore
		// row with the title from Settings and all four audio kind flags set, so the file shows up
		// as music, ringtone, notification and alarm sound.
		mActifity.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file:///"
				+ file.getAbsolutePath())));
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, settings.getOutputFileTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "Unknown");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// Replaces any MediaStore row already recorded for this output path with the new one.
		mActifity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		mActifity.getContentResolver().insert(uri, values);



		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mActifity);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle("Audio Video MP3 Converter");
		mBuilder.setContentText("Your audio is ready!");
		mBuilder.setTicker("Your audio is ready!");
		mBuilder.setSmallIcon(R.drawable.ic_launcher_a);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);

		// Pattern in milliseconds: no delay, vibrate 500, pause 250, vibrate 500.
		mBuilder.setVibrate(new long[]{0L, 500L, 250L, 500L});

		// The same intent opens NotificationView at once and, through the back stack built below,
		// also serves as the notification's tap action.
		Intent resultIntent = new Intent(mActifity, NotificationView.class);

		mActifity.startActivity(resultIntent);


		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mActifity);
		stackBuilder.addParentStack(NotificationView.class);
		stackBuilder.addNextIntent(resultIntent);

		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);


		mBuilder.setContentIntent(resultPendingIntent);
		try {
			mNotificationManager = (NotificationManager) mActifity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Uses the fixed id 100, so each finished conversion replaces the previous
			// notification.
			mNotificationManager.notify(100, mBuilder.build());
		}catch(SecurityException se){
			se.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}


	}


	

	/**
	 * Reads ffmpeg output until the next progress line and returns the elapsed share of the
	 * duration as a percentage, e.g. time=00:02:44.67 over Duration 00:05:59.30 gives 164 / 359 *
	 * 100 = 45; fractional seconds are dropped. The Duration line must come before the first size=
	 * line: with duration_time at 0.0, a nonzero time yields Infinity, which casts to
	 * Integer.MAX_VALUE and ends the caller's loop.
	 */
	public int doTasks() {
		String[] durationArray;
		String[] currentArray;
		double percentValue;
		try
		{
			while ((line = reader.readLine()) != null)
			{

				if (line.contains("Duration:"))
				{
					//Duration: 00:05:59.30, start: 0.000000, bitrate: 128 kb/s
					durationArray=line.split("\\,")[0].split("Duration: ")[1].split("\\.")[0].split("\\:");

					duration_time=convertClock2Secounds(durationArray[0],durationArray[1],durationArray[2]);
				}



				if (line.contains("size="))
				{

					// size=    7825kB time=00:02:44.67 bitrate= 389.2kbits/s
					currentArray=line.split("time=")[1].split("\\.")[0].split("\\:");

					percentValue=convertClock2Secounds(currentArray[0],currentArray[1],currentArray[2]);
					percentValue = (percentValue / duration_time) * 100;
					return (int) percentValue;
				}

			}
		}
		catch (IOException e)
		{
			Log.d("control", "BufferReader ERROR" + e);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
		// End of stream, a read error and a line that does not split as expected all lead here:
		// the process is stopped, the reader is closed and 100 is returned, so the loop in
		// streamHandler ends.
		if (process != null)
		{

			process.destroy();
		}
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return 100;
	}

	/**
	 * Sums h*3600 + m*60 + s, e.g. 00, 05, 59 gives 359.0 seconds.
	 */
	private double convertClock2Secounds(String h,String m,String s){
		double h_in_sec;
		double min_in_sec;
		double sec;

		h_in_sec=Double.parseDouble(h)*3600;
		min_in_sec=Double.parseDouble(m)*60;
		sec=Double.parseDouble(s);

	return (h_in_sec+min_in_sec+sec);
	}

	/**
	 * Must be set before streamHandler or handleNotification, which use it for system services,
	 * dialogs and content access.
	 */
	public void setMainActifity(MainActivity mA){mActifity=mA;}
}
