package org.torneren.catalogs;

/** Where a segment starts in a virtual file, and the lines of its source it holds. */
public class OffsetInfo
{
	public int offsetInVirtualFile;
	public String sourceFile = "";
	/**
	 * -1 until read from the machine-generated file. sourceFile starts empty.
	 */
	public int startLineInSourceFile = -1;
	public int endLineInSourceFile = -1;

	public OffsetInfo(int offsetInVirtualFile)
	{
		this.offsetInVirtualFile = offsetInVirtualFile;
	}
}
