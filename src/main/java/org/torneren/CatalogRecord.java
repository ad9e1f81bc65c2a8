package org.torneren;

import java.util.ArrayList;

/** A manuscript of the catalog: its type (the text), its directory, its tabs and its pages. */
public class CatalogRecord
{
	public String manuscriptType;
	public String directory;
	public ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	/**
	 * This is null when pages.xml lists no such directory, because Pages.getPages returns null for
	 * it.
	 */
	ArrayList<String> pages;

	public CatalogRecord(String manuscriptType, String directory, ArrayList<String> pages)
	{
		this.manuscriptType = manuscriptType;
		this.directory = directory;
		this.pages = pages;
	}

	public ArrayList<String> getPages()
	{
		return pages;
	}
}
