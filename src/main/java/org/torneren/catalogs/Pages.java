/*
 * Maps each manuscript directory to its page names from pages.xml, in file order and trimmed; a
 * repeated directory keeps its last list.
 */
package org.torneren.catalogs;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;

/** The pages of each manuscript directory, from pages.xml. */
public class Pages
{
	Hashtable<String,ArrayList<String>> pages = new Hashtable<String,ArrayList<String>>();

	public Pages(String path) throws Exception
	{
		for (Element m : Utils.children(Utils.readXml(path)))
		{
			ArrayList<String> a = new ArrayList<String>();
			for (Element p : Utils.children(m))
				a.add(p.getTextContent().trim());
			pages.put(m.getAttribute("directory"), a);
		}
	}

	public ArrayList<String> getPages(String directory)
	{
		// Null for a directory not listed.
		return pages.get(directory);
	}
}
