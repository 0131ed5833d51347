/*
 * Process-wide singleton that holds shared app state. AppHandler sets the native library directory
 * and the codec option, and other code can store the current view state and the input and output
 * files. Only getInstance is synchronized, and the setters are not.
 */
package com.melvivia.audiolizelite.model;

import java.io.File;

public class Settings 
{
	private int viewState;
	private File ffmpegLibDir;
	private FileModel inputFile, outputFile;
	private String option;
	private static Settings instance;
	
	private Settings()
	{
		// A new instance starts in the MAIN_ACTIVITY view state.
		viewState = Constants.MAIN_ACTIVITY;
	}
	
	/**
	 * Creates the instance on first call, and the lock makes concurrent first calls share one
	 * instance.
	 */
	public static synchronized Settings getInstance()
    {
        if (instance == null)
            instance = new Settings();
        return instance;
    }
	
	public void setViewState(int _viewState)
	{
		viewState = _viewState;
	}
	
	public int getViewState()
	{
		return viewState;
	}
	
	public void setFFMpegLibDir(File dir)
	{
		ffmpegLibDir = dir;
	}
	
	/**
	 * Each call replaces the previous input file with a new FileModel.
	 */
	public void setInputFile(String _title, String  _format, String _path)
	{
		inputFile = new FileModel(_title, _format, _path);
	}
	
	public void setOutputFile(String _title, String _format, String _path)
	{
		outputFile = new FileModel(_title, _format, _path);
	}
	
	public void setCodecOption(String _option)
	{
		option = _option;
	}
	
	public File getFFMpegLibDir()
	{
		return ffmpegLibDir;
	}
	
	public String getOutputFileTitle()
	{
		return (outputFile != null ? outputFile.getTitel() : null);
	}
	
	public String getInputFileTitle()
	{
		return (inputFile != null ? inputFile.getTitel() : null);
	}
	
	public String getOutputFileFormat()
	{
		// Requires setOutputFile first. Unlike the title and directory getters, it does not return
		// null when no file is set.
		return outputFile.getFormat();
	}
	
	public String getInputFileFormat()
	{
		// Requires setInputFile first, and the same holds for getInputFileDir.
		return inputFile.getFormat();
	}
	
	public String getInputFileDir()
	{
		return inputFile.getPath();
	}
	
	public String getOutputFileDir()
	{
		return (outputFile != null ? outputFile.getPath() : null);
	}
	
	public String getCodecOption()
	{
		return option;
	}
}
