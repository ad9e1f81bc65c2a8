package org.torneren.catalogs;

import java.util.ArrayList;

/** The annotations of a page file that a search found. */
public class VerseAnnotationEx extends VerseAnnotation
{
	public ArrayList<Integer> annotationNumbers = new ArrayList<Integer>();

	public VerseAnnotationEx(String manuscriptDirectory, String filename, int annotationNumber)
	{
		super(manuscriptDirectory, filename, annotationNumber);
		// The first number is in both annotationNumber and this list; later ones are in the list
		// only.
		annotationNumbers.add(annotationNumber);
	}
}
