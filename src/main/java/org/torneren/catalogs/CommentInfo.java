package org.torneren.catalogs;

import java.util.Comparator;

/**
 * A comment tag. Sorted by itself, the longer description comes first; as a Comparator it puts
 * tags back in the order of their sequence numbers.
 */
public class CommentInfo implements Comparable<CommentInfo>, Comparator<CommentInfo>
{
	public String tag;
	public String description;
	public int sequenceNumber;

	public CommentInfo(String tag)
	{
		this.tag = tag;
	}

	public int compareTo(CommentInfo ci)
	{
		// Longest description first: lengths 10 and 4 put the 10 first. Both descriptions must be
		// set.
		return ci.description.length() - description.length();
	}

	public int compare(CommentInfo ci1, CommentInfo ci2)
	{
		// Works by subtraction, so the sequence numbers must differ by less than the int range.
		return ci1.sequenceNumber - ci2.sequenceNumber;
	}
}
