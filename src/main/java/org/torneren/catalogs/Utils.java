/*
 * Static helpers for the catalog code: stripping brackets, timestamps, recursive directory copy
 * and delete, reading XML into DOM elements and escaping XML text. Each method stands alone, and
 * none keeps state.
 */
package org.torneren.catalogs;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Utils
{
	/** Removes the bracket character open and its closing partner from s. */
	public static String removeBraces(String s, char open)
	{
		// The position of open in "([{<" picks its partner, so '[' gives ']'; a character outside
		// those four makes indexOf return -1, and charAt then throws.
		char close = ")]}>".charAt("([{<".indexOf(open));
		return s.replace(String.valueOf(open), "").replace(String.valueOf(close), "");
	}

	/** A timestamp such as 20261212_083000. */
	public static String getDateTime()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	public static boolean copyDirectory(File from, File to)
	{
		try
		{
			to.mkdirs();
			// listFiles gives null when from is not a readable directory, so the loop throws and
			// the catch returns false; an existing target file also makes Files.copy fail.
			for (File f : from.listFiles())
			{
				File t = new File(to, f.getName());
				if (f.isDirectory())
				{
					if (!copyDirectory(f, t))
						return false;
				}
				else
					Files.copy(f.toPath(), t.toPath());
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public static boolean deleteDirectory(File dir)
	{
		File[] ff = dir.listFiles();
		if (ff != null)
			for (File f : ff)
				deleteDirectory(f);
		// Children are deleted first because delete fails on a non-empty directory; a plain file
		// has null listFiles. The result reports only dir itself.
		return dir.delete();
	}

	/** This code has no window: errors go to standard error. */
	public static void displayError(String message)
	{
		System.err.println(message);
	}

	static Element readXml(String filename) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename)).getDocumentElement();
	}

	static ArrayList<Element> children(Element e)
	{
		ArrayList<Element> a = new ArrayList<Element>();
		// Only element nodes are kept, so text, comments and whitespace between tags are skipped.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				a.add((Element)n);
		return a;
	}

	static String escape(String s)
	{
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
