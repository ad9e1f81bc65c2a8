/*
 * Holds the annotations of one page and moves them between memory and an XML file: loadAnnotations
 * sets the file path and fills the list, and toXml writes the list back through toString. The path
 * is set only by loading, so a page must be loaded before it is saved. The file holds normalized
 * coordinates, and loading copies them into the displayed points unchanged.
 */
package org.torneren.catalogs;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;

import org.torneren.IOAssistance;
import org.w3c.dom.Element;

/** The annotations of one page, read from and written to its XML file. */
public class Annotations
{
	ApplicationState appstate;
	ArrayList<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
	String path;
	/**
	 * Stays 0 after a load that found no file.
	 */
	int resolvedWidth = 0;
	Color pointColor = Color.red;

	public Annotations(ApplicationState appstate)
	{
		this.appstate = appstate;
	}

	public void loadAnnotations(String root, String subdir, String filename) throws Exception
	{
		// Joins with '/', e.g. root "a", subdir "b" and filename "p.xml" give dirname "a/b" and
		// path "a/b/p.xml".
		loadAnnotations(String.format("%s/%s", root, subdir), String.format("%s/%s/%s", root, subdir, filename));
	}

	/** Reads the page file at path; one that does not exist yet is an empty page. */
	public void loadAnnotations(String dirname, String path) throws Exception
	{
		this.path = path;
		annotations.clear();
		// Reset before the existence check, so a page without a file starts with no annotations
		// and width 0; pointColor keeps the colour it already had.
		resolvedWidth = 0;
		if (!new File(path).exists())
			return;
		Element root = Utils.readXml(path);
		// DOM getAttribute returns an empty string for an absent attribute, so a missing
		// resolvedWidth makes parseInt throw NumberFormatException.
		resolvedWidth = Integer.parseInt(root.getAttribute("resolvedWidth"));
		if (root.hasAttribute("pointColor"))
			pointColor = Color.decode(root.getAttribute("pointColor"));
		for (Element e : Utils.children(root))
		{
			AnnotationInfo ai = new AnnotationInfo();
			ai.tabNumber = Integer.parseInt(e.getAttribute("tab"));
			ai.encoding = e.getAttribute("encoding");
			ai.x1 = Integer.parseInt(e.getAttribute("x1"));
			ai.y1 = Integer.parseInt(e.getAttribute("y1"));
			ai.x2 = Integer.parseInt(e.getAttribute("x2"));
			ai.y2 = Integer.parseInt(e.getAttribute("y2"));
			// shown at the resolved width until the caller denormalizes
			ai.point1 = new Point(ai.x1, ai.y1);
			ai.point2 = new Point(ai.x2, ai.y2);
			ai.leftBracket = Boolean.parseBoolean(e.getAttribute("leftBracket"));
			ai.rightBracket = Boolean.parseBoolean(e.getAttribute("rightBracket"));
			ai.box = Boolean.parseBoolean(e.getAttribute("box"));
			for (Element c : Utils.children(e))
			{
				// Every child not named comment is read as a text marker with a file and four
				// positions.
				if (c.getTagName().equals("comment"))
					ai.comment = c.getTextContent();
				else
					ai.textMarkers.add(new TextBlock(c.getAttribute("file"),
							Integer.parseInt(c.getAttribute("startRow")), Integer.parseInt(c.getAttribute("startCol")),
							Integer.parseInt(c.getAttribute("endRow")), Integer.parseInt(c.getAttribute("endCol"))));
			}
			annotations.add(ai);
		}
	}

	/** Writes every annotation that is not empty to the page file. */
	public void toXml(int resolvedWidth) throws Exception
	{
		// The width passed in is stored and becomes the file's resolvedWidth attribute.
		this.resolvedWidth = resolvedWidth;
		// Creates any missing directories of the page path before the file is opened.
		new File(path).getParentFile().mkdirs();
		BufferedWriter bw = IOAssistance.openWriter(path);
		bw.write(toString());
		bw.close();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Masking with 0xffffff drops the alpha byte so the colour prints as six hex digits, e.g.
		// red gives #ff0000.
		sb.append(String.format("<annotations resolvedWidth=\"%d\" pointColor=\"#%06x\">\n", resolvedWidth, pointColor.getRGB() & 0xffffff));
		for (AnnotationInfo ai : annotations)
		{
			// An annotation with no comment, no first point and no text marker is left out, so it
			// is gone after a save and reload.
			if (ai.isEmpty())
				continue;
			sb.append(String.format("\t<annotation tab=\"%d\" encoding=\"%s\" x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" leftBracket=\"%b\" rightBracket=\"%b\" box=\"%b\">\n",
					ai.tabNumber, Utils.escape(ai.encoding), ai.x1, ai.y1, ai.x2, ai.y2, ai.leftBracket, ai.rightBracket, ai.box));
			// With CDATA on, the comment is written without escaping; otherwise its special
			// characters are escaped.
			if (ai.comment.length() != 0)
				sb.append(appstate.getUseCDATA()? String.format("\t\t<comment><![CDATA[%s]]></comment>\n", ai.comment)
						: String.format("\t\t<comment>%s</comment>\n", Utils.escape(ai.comment)));
			for (TextBlock tb : ai.textMarkers)
				sb.append(String.format("\t\t<text file=\"%s\" startRow=\"%d\" startCol=\"%d\" endRow=\"%d\" endCol=\"%d\"/>\n",
						Utils.escape(tb.filename), tb.startRow, tb.startCol, tb.endRow, tb.endCol));
			sb.append("\t</annotation>\n");
		}
		sb.append("</annotations>\n");
		return sb.toString();
	}

	/** A new list, so that a caller may remove annotations while it goes through it. */
	public ArrayList<AnnotationInfo> getAnnotations()
	{
		return new ArrayList<AnnotationInfo>(annotations);
	}

	public AnnotationInfo getAnnotation(int n)
	{
		return annotations.get(n);
	}

	public int getSize()
	{
		return annotations.size();
	}

	public void add(AnnotationInfo ai)
	{
		annotations.add(ai);
	}

	public void removeAnnotation(AnnotationInfo ai)
	{
		annotations.remove(ai);
	}

	public int getResolvedWidth()
	{
		return resolvedWidth;
	}

	public void setResolvedWidth(int resolvedWidth)
	{
		this.resolvedWidth = resolvedWidth;
	}

	public Color getPointColor()
	{
		return pointColor;
	}

	public void setPointColor(Color pointColor)
	{
		this.pointColor = pointColor;
	}

	public int getPointSize()
	{
		return 6;
	}
}
