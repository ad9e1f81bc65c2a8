package org.torneren.catalogs;

import java.util.Hashtable;

/** One piece of a virtual file: a bookmark, a comment, or lines of a text. */
public class SegmentInfo
{
	public String type;
	public String source;
	/** Finds a line's verse number; null copies the whole source. */
	public String matcher;
	public String start;
	public String end;
	public String content;
	/** The mapspec that turns the verse numbers of an encoding into slp1, by encoding. */
	public Hashtable<String,String> mapspecs = new Hashtable<String,String>();

	public boolean isBookmark()
	{
		// Exact, case-sensitive match. A type read as empty from config matches none of the three.
		return type.equals("bookmark");
	}

	public boolean isComment()
	{
		return type.equals("comment");
	}

	public boolean isText()
	{
		return type.equals("text");
	}
}
