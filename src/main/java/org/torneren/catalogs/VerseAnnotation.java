/*
 * Names one annotation by its manuscript directory, page file and number; VerseAnnotationEx
 * extends it to gather several numbers.
 */
package org.torneren.catalogs;

/** An annotation of a page file. */
public class VerseAnnotation
{
	public String manuscriptDirectory;
	public String filename;
	public int annotationNumber;

	public VerseAnnotation(String manuscriptDirectory, String filename, int annotationNumber)
	{
		this.manuscriptDirectory = manuscriptDirectory;
		this.filename = filename;
		this.annotationNumber = annotationNumber;
	}
}
