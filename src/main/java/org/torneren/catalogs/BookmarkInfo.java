/*
 * A bookmark's text and the row it points to.
 */
package org.torneren.catalogs;

public class BookmarkInfo
{
	public String text;
	public int row;

	public BookmarkInfo(String text, int row)
	{
		this.text = text;
		this.row = row;
	}
}
