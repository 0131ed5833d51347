/*
 * Holds a file's title, format and path, set once in the constructor, and Settings builds one for
 * its input file and one for its output file.
 */
package com.melvivia.audiolizelite.model;

public class FileModel 
{
	private String title, format, path;
	
	public FileModel(String _title, String _format, String _path)
	{
		this.title = _title;
		this.format = _format;
		this.path = _path;
	}

	public String getTitel() {
		return title;
	}

	public String getFormat() {
		return format;
	}

	public String getPath() {
		return path;
	}
}
