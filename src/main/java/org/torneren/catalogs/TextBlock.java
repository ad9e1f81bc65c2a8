/*
 * The copy constructor makes a separate block with the same values, and isEqualTo compares the
 * filename and all four positions.
 */
package org.torneren.catalogs;

/** Highlighted text: rows and columns of a text file, the end column included. */
public class TextBlock
{
	public String filename;
	public int startRow;
	public int startCol;
	public int endRow;
	public int endCol;

	public TextBlock(String filename, int startRow, int startCol, int endRow, int endCol)
	{
		this.filename = filename;
		this.startRow = startRow;
		this.startCol = startCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public TextBlock(TextBlock tb)
	{
		this(tb.filename, tb.startRow, tb.startCol, tb.endRow, tb.endCol);
	}

	public boolean isEqualTo(TextBlock tb)
	{
		// Compares names with equals, so two equal names held in different String objects still
		// match.
		return filename.equals(tb.filename) && startRow == tb.startRow && startCol == tb.startCol
				&& endRow == tb.endRow && endCol == tb.endCol;
	}
}
