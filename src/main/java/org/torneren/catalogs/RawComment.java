/*
 * A comment's text, the key of its file and the number of its annotation.
 */
package org.torneren.catalogs;

public class RawComment
{
	public String comment;
	public String filekey;
	public int annotationNumber;

	public RawComment(String comment, String filekey, int annotationNumber)
	{
		this.comment = comment;
		this.filekey = filekey;
		this.annotationNumber = annotationNumber;
	}
}
