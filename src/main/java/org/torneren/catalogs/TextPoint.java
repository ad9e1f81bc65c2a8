/*
 * A row and column in text, equal to any other point whose row and column both match.
 */
package org.torneren.catalogs;

public class TextPoint
{
	public int row;
	public int col;

	public TextPoint(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof TextPoint) && ((TextPoint)o).row == row && ((TextPoint)o).col == col;
	}
}
