package org.torneren.catalogs;

import java.awt.Color;

/** The display defaults of one manuscript directory. */
public class DefaultInfo
{
	public String dirname;
	/**
	 * BasicConfig writes and reads one default element for each dirname.
	 */
	public int resolvedWidth;
	public Color pointColor;
	/** The divider location as a fraction of the frame width. */
	public double divider;
	/** '|' or '-'. */
	public char orientation;
	public int fontsize;
}
