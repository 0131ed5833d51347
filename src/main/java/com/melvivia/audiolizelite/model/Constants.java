/*
 * Shared file names and codes: the zip and binary names used by AppHandler, CPU codes compared
 * with getCpuArch, and view states kept in Settings.
 */
package com.melvivia.audiolizelite.model;

public class Constants 
{
	public static final String NATIVE_LIB_ZIP_FILE_X86 = "/ffmpeg_x86.zip";
	public static final String NATIVE_LIB_ZIP_FILE_ARM = "/ffmpeg_v7a.zip";
	/**
	 * Joined after FFMPEG_DIR, this gives the binary path ".../ffmpeg/ffmpeg".
	 */
	public static final String FFMPEG_NATIVE_LIB_FILE = "/ffmpeg";
	public static final String FFMPEG_DIR = "/ffmpeg";
	public static final String CONFIG_FILE = "/config.xml";
	/**
	 * CPU codes reuse the same numbers as the view states below, so the two sets must not be
	 * mixed.
	 */
	public static final int ARMV7 = 1;
	public static final int X86 = 0;
	public static final int CPU_ERROR = 3;
	public static final int ARMV7_NEO = 2;
	public static final int MAIN_ACTIVITY = 0;
	public static final int SETTINGS_ACTIVITY = 1;
	public static final int INFO_ACTIVITY = 2;
}
