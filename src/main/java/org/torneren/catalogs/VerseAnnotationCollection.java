package org.torneren.catalogs;

import java.util.ArrayList;

/** The annotations of one page file that differ from its backup. */
public class VerseAnnotationCollection
{
	public String filekey;
	public ArrayList<Integer> annotationNumbers = new ArrayList<Integer>();

	/**
	 * Starts with one number; later ones are appended. The tests also expect -1 in this list.
	 */
	public VerseAnnotationCollection(String filekey, int n)
	{
		this.filekey = filekey;
		annotationNumbers.add(n);
	}
}
