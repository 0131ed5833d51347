/*
 * Makes sure the native ffmpeg files exist under the given directory and then loads settings from
 * their config. The constructor creates the ffmpeg subfolder and runs nativeFFMpegLibraryHandler.
 * If the ffmpeg binary is missing, or the bundled config's date is later than the stored one,
 * handleZipFiles writes a CPU-specific zip from the supplied stream and unpacks it. initSettings
 * then copies the directory and the config's codec option into the Settings singleton. Both steps
 * share the ConfigHandler singleton. Each step catches its checked exceptions by printing them, so
 * settings load even when extraction failed.
 */
package com.melvivia.audiolizelite.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Environment;
import android.util.Log;

import com.melvivia.audiolizelite.model.Constants;
import com.melvivia.audiolizelite.model.Settings;
import com.melvivia.audiolizelite.utils.AndroidCPUSelector;
import com.melvivia.audiolizelite.utils.ConfigHandler;
import com.melvivia.audiolizelite.utils.DateHandler;
import com.melvivia.audiolizelite.utils.DirectoryDecompressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@TargetApi(8)
public class AppHandler 
{
	private InputStream nativeFFMpegLibinStream;
	/**
	 * Read only when the binary already exists, to get the bundled config's date.
	 */
	private InputStream configinStream;
	private String ffmpegAppDirectory;
	private File outputDir;
	private String subfolder;
	private ConfigHandler cfg;
	
	
	public AppHandler(String ffmpegDir, InputStream inStreamFFMpeg, InputStream inStreamConfig)
	{
		nativeFFMpegLibinStream = inStreamFFMpeg;
		configinStream = inStreamConfig;
		ffmpegAppDirectory = ffmpegDir;
		// For a directory X, subfolder is "X/ffmpeg" and the binary checked below is
		// "X/ffmpeg/ffmpeg".
		subfolder = ffmpegAppDirectory + Constants.FFMPEG_DIR;
		
		outputDir = new File(subfolder);
		// The result is ignored, and an existing directory is left as it is.
		outputDir.mkdirs();
		
		try 
		{
			nativeFFMpegLibraryHandler();
		} 
		catch (ParserConfigurationException e1) 
		{
			e1.printStackTrace();
		} 
		catch (SAXException e1) 
		{
			e1.printStackTrace();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		
		try 
		{
			initSettings();
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void nativeFFMpegLibraryHandler() throws ParserConfigurationException, SAXException, IOException
	{	
		// The binary's presence marks an earlier extraction.
		File f = new File(subfolder + Constants.FFMPEG_NATIVE_LIB_FILE);
		if (!f.exists())
		{			
			handleZipFiles();
		}
		else
		{
			cfg = ConfigHandler.getInstance();
			// Each date is taken straight after its own read: the stored one from the config in
			// outputDir, and the new one from the bundled stream.
			cfg.readXML(outputDir);
			String lastDate = cfg.getDate();
			
			cfg.readXMLWithInputStream(configinStream);
			String nowDate = cfg.getDate();
			
			DateHandler date = new DateHandler();
			// Files are re-extracted only when the bundled date is later, so equal dates keep the
			// existing files.
			if(date.isAfter(nowDate, lastDate))
				handleZipFiles();
		}
	}
	
	@SuppressLint({ "NewApi", "SdCardPath" })
	private void handleZipFiles() throws ParserConfigurationException, SAXException, IOException
	{	
		try
		{
			File zip;
			
			// Only X86 picks the x86 zip. ARMV7, ARMV7_NEO and CPU_ERROR all fall through to the
			// ARM zip.
			if(new AndroidCPUSelector().getCpuArch() == Constants.X86)	
				zip = new File(subfolder + Constants.NATIVE_LIB_ZIP_FILE_X86);		
			else
				zip = new File(subfolder + Constants.NATIVE_LIB_ZIP_FILE_ARM);
			
			// Copying consumes nativeFFMpegLibinStream, so the zip can be written only once per
			// AppHandler.
			// A failed copy skips the unzip below, so a partial zip is never unpacked.
			FileOutputStream fileStream = new FileOutputStream(zip);
			try
			{
				int len;
				byte[] buffer = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while ((len = nativeFFMpegLibinStream.read(buffer)) > 0)
				{
					fileStream.write(buffer,0,len);
				}
			}
			finally
			{
				fileStream.close();
			}
			
			DirectoryDecompressor zd = new DirectoryDecompressor();
			zd.unzip(zip, outputDir);
		}
		catch (Exception e)
		{
			Log.d("control", "unzip error: " + e);
		}
		
		// Re-reads the config that is now in outputDir and saves it there with the external Music
		// folder path, keeping the codec option and date it just read.
		cfg = ConfigHandler.getInstance();
		cfg.readXML(outputDir);
		cfg.saveToXML(outputDir, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/", cfg.getCodecOption(),cfg.getDate());
	}
	
	
	/**
	 * Runs after extraction, so it reads whichever config ended up in outputDir.
	 */
	private void initSettings() throws ParserConfigurationException, SAXException, IOException
	{
		Settings settings = Settings.getInstance();
		settings.setFFMpegLibDir(outputDir);
		cfg = ConfigHandler.getInstance();
		cfg.readXML(outputDir);
		settings.setCodecOption(cfg.getCodecOption());
	}
}
