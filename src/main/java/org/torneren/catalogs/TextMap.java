package org.torneren.catalogs;

import org.torneren.Text;

/** The rows of a tab that a text file or a bookmark fills. */
public class TextMap
{
	public Text.Type type;
	public String filename;
	/**
	 * Both rows are inclusive: a bookmark on row 5 alone has start and end 5.
	 */
	public int tabStartrow;
	public int tabEndrow;

	public TextMap(Text.Type type, String filename, int tabStartrow, int tabEndrow)
	{
		this.type = type;
		this.filename = filename;
		this.tabStartrow = tabStartrow;
		this.tabEndrow = tabEndrow;
	}
}
