package org.torneren.catalogs;

import java.awt.Point;
import java.util.ArrayList;

/**
 * One annotation of a page. The points are kept as displayed and normalized to the resolved
 * width of the page; -1 marks a point that is not set.
 */
public class AnnotationInfo
{
	int tabNumber = 0;
	String encoding = "";
	String comment = "";
	Point point1 = new Point(-1, -1);
	Point point2 = new Point(-1, -1);
	/**
	 * x1 to y2 are the normalized copies of point1 and point2. They are what gets written to the
	 * page file and what compare checks.
	 */
	int x1 = -1;
	int y1 = -1;
	int x2 = -1;
	int y2 = -1;
	boolean leftBracket = false;
	boolean rightBracket = false;
	boolean box = false;
	ArrayList<TextBlock> textMarkers = new ArrayList<TextBlock>();
	/**
	 * Neither compare nor Annotations.toString uses this.
	 */
	int sequenceNumber = 0;

	/** Clears what the annotation says; its tab and encoding stay. */
	public void clear()
	{
		comment = "";
		point1 = new Point(-1, -1);
		point2 = new Point(-1, -1);
		x1 = y1 = x2 = y2 = -1;
		leftBracket = rightBracket = box = false;
		textMarkers.clear();
	}

	public boolean isEmpty()
	{
		// Of the points, only point1.x counts. Brackets or a box alone leave an annotation empty,
		// so toString skips it.
		return comment.length() == 0 && point1.x == -1 && textMarkers.isEmpty();
	}

	public boolean hasManuscriptAnnotation()
	{
		return point1.x != -1;
	}

	/**
	 * -1 stays -1. Integer division rounds toward zero: 121 scaled from 800 to 1000 gives 151. v *
	 * numerator must fit in an int.
	 */
	private static int scale(int v, int numerator, int denominator)
	{
		return v == -1? -1 : v * numerator / denominator;
	}

	/** The normalized points from the displayed ones. */
	public void normalize(int resolutionWidth, int actualWidth)
	{
		// Both axes use the width ratio, so the aspect is kept. With resolution 1000 and actual
		// width 800, (120, 40) becomes (150, 50).
		x1 = scale(point1.x, resolutionWidth, actualWidth);
		y1 = scale(point1.y, resolutionWidth, actualWidth);
		x2 = scale(point2.x, resolutionWidth, actualWidth);
		y2 = scale(point2.y, resolutionWidth, actualWidth);
	}

	/** The displayed points from the normalized ones. */
	public void denormalize(int actualWidth, int resolvedWidth)
	{
		point1 = new Point(scale(x1, actualWidth, resolvedWidth), scale(y1, actualWidth, resolvedWidth));
		point2 = new Point(scale(x2, actualWidth, resolvedWidth), scale(y2, actualWidth, resolvedWidth));
	}

	/** Rescales the normalized points from oldWidth to newWidth, and the displayed ones from them. */
	public void adjustPoints(int actualWidth, int oldWidth, int newWidth)
	{
		// The displayed points are rebuilt from the rescaled normalized ones, so repeated
		// rescaling can lose a pixel to rounding.
		x1 = scale(x1, newWidth, oldWidth);
		y1 = scale(y1, newWidth, oldWidth);
		x2 = scale(x2, newWidth, oldWidth);
		y2 = scale(y2, newWidth, oldWidth);
		denormalize(actualWidth, newWidth);
	}

	/**
	 * Swaps the points when point2 comes first in reading order: higher, or as high and further
	 * left.
	 */
	public boolean swapBrackets()
	{
		// Nothing is swapped without point2. Screen y grows downward, so a smaller y is higher:
		// point1 (380, 90) with point2 (120, 40) swaps.
		if (point2.x == -1 || point2.y > point1.y || (point2.y == point1.y && point2.x >= point1.x))
			return false;
		Point p = point1;
		point1 = point2;
		point2 = p;
		// The normalized points swap along with the displayed ones, so each pair stays together.
		int x = x1, y = y1;
		x1 = x2;
		y1 = y2;
		x2 = x;
		y2 = y;
		return true;
	}

	/** Whether the two say the same: tab, comment, normalized points, brackets, box and text. */
	public boolean compare(AnnotationInfo ai)
	{
		// Checks the normalized points, not the displayed ones, and ignores encoding and sequence
		// number.
		if (tabNumber != ai.tabNumber || !comment.equals(ai.comment) || x1 != ai.x1 || y1 != ai.y1
				|| x2 != ai.x2 || y2 != ai.y2 || leftBracket != ai.leftBracket
				|| rightBracket != ai.rightBracket || box != ai.box
				|| textMarkers.size() != ai.textMarkers.size())
			return false;
		// Markers must match in the same order.
		for (int i = 0; i < textMarkers.size(); i++)
			if (!textMarkers.get(i).isEqualTo(ai.textMarkers.get(i)))
				return false;
		return true;
	}

	/** The row a text file's row has in the tab, through the text map entry of that file. */
	private int tabRow(ArrayList<TextMap> textmap, String filename, int row)
	{
		// With no map, or no entry for the file, the file row is the tab row. For example,
		// tabStartrow 12 and row 3 give 15.
		if (textmap != null)
			for (TextMap tm : textmap)
				if (filename.equals(tm.filename))
					return row + tm.tabStartrow;
		return row;
	}

	public TextPoint getTextStart(ArrayList<TextMap> textmap)
	{
		// (-1, -1) when nothing is highlighted, just as for unset points.
		if (textMarkers.isEmpty())
			return new TextPoint(-1, -1);
		// The start comes from the first marker added and the end from the last.
		TextBlock tb = textMarkers.get(0);
		return new TextPoint(tabRow(textmap, tb.filename, tb.startRow), tb.startCol);
	}

	public TextPoint getTextEnd(ArrayList<TextMap> textmap)
	{
		if (textMarkers.isEmpty())
			return new TextPoint(-1, -1);
		TextBlock tb = textMarkers.get(textMarkers.size() - 1);
		return new TextPoint(tabRow(textmap, tb.filename, tb.endRow), tb.endCol);
	}

	public void addTextMarker(String filename, TextPoint start, TextPoint end)
	{
		// Appends; earlier markers stay.
		textMarkers.add(new TextBlock(filename, start.row, start.col, end.row, end.col));
	}

	public void clearTextMarkers()
	{
		textMarkers.clear();
	}

	public boolean hasSelectedText()
	{
		return !textMarkers.isEmpty();
	}

	public ArrayList<TextBlock> getTextMarkers()
	{
		// Returns the list itself, so changes to it reach this annotation.
		return textMarkers;
	}

	public int getTabNumber()
	{
		return tabNumber;
	}

	public void setTabNumber(int tabNumber)
	{
		this.tabNumber = tabNumber;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		// null is stored as empty, because isEmpty and compare call methods on these strings.
		this.encoding = encoding == null? "" : encoding;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment == null? "" : comment;
	}

	public void setPoint1(Point p)
	{
		// The point is copied, so later changes to p do not move the annotation.
		point1 = new Point(p);
	}

	public void setPoint1(int x, int y)
	{
		point1 = new Point(x, y);
	}

	public Point getPoint1()
	{
		// Returns the stored Point itself, not a copy.
		return point1;
	}

	public void setPoint2(Point p)
	{
		point2 = new Point(p);
	}

	public void setPoint2(int x, int y)
	{
		point2 = new Point(x, y);
	}

	public Point getPoint2()
	{
		return point2;
	}

	public int getNormalizedX1()
	{
		return x1;
	}

	public int getNormalizedY1()
	{
		return y1;
	}

	public int getNormalizedX2()
	{
		return x2;
	}

	public int getNormalizedY2()
	{
		return y2;
	}

	public void setLeftBracketExists(boolean leftBracketExists)
	{
		leftBracket = leftBracketExists;
	}

	public boolean getLeftBracketExists()
	{
		return leftBracket;
	}

	public void setRightBracketExists(boolean rightBracketExists)
	{
		rightBracket = rightBracketExists;
	}

	public boolean getRightBracketExists()
	{
		return rightBracket;
	}

	public void setBoxExists(boolean boxExists)
	{
		box = boxExists;
	}

	public boolean getBoxExists()
	{
		return box;
	}

	public void setSequenceNumber(int n)
	{
		sequenceNumber = n;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}
}
