/*
 * Reads catalog.xml into records in file order. Each record element gives a type and a directory,
 * the directory's pages come from Pages, and each tab child lists text references.
 */
package org.torneren.catalogs;

import java.util.ArrayList;

import org.torneren.CatalogRecord;
import org.torneren.TabInfo;
import org.torneren.Text;
import org.w3c.dom.Element;

/** The records of catalog.xml, one a manuscript, in catalog order. */
public class Catalog
{
	ArrayList<CatalogRecord> records = new ArrayList<CatalogRecord>();

	public Catalog(String path, Pages pages, String defaultEncoding) throws Exception
	{
		for (Element r : Utils.children(Utils.readXml(path)))
		{
			String directory = r.getAttribute("directory");
			// Pages returns null for a directory missing from pages.xml, and the record keeps that
			// null.
			CatalogRecord cr = new CatalogRecord(r.getAttribute("type"), directory, pages.getPages(directory));
			for (Element t : Utils.children(r))
			{
				TabInfo tab = new TabInfo(t.getAttribute("name"),
						t.hasAttribute("defaultEncoding")? t.getAttribute("defaultEncoding") : defaultEncoding);
				for (Element x : Utils.children(t))
					tab.texts.add(new Text(Text.Type.TextRef, x.getAttribute("ref")));
				cr.tabs.add(tab);
			}
			records.add(cr);
		}
	}

	public ArrayList<String> getManuscriptTypes()
	{
		ArrayList<String> a = new ArrayList<String>();
		// Types in order of first appearance without repeats; e.g. records typed A, B, A give [A,
		// B].
		for (CatalogRecord cr : records)
			if (!a.contains(cr.manuscriptType))
				a.add(cr.manuscriptType);
		return a;
	}

	public ArrayList<CatalogRecord> getDirectories(String type)
	{
		ArrayList<CatalogRecord> a = new ArrayList<CatalogRecord>();
		// Matching records in catalog order; an unknown type gives an empty list.
		for (CatalogRecord cr : records)
			if (cr.manuscriptType.equals(type))
				a.add(cr);
		return a;
	}
}
