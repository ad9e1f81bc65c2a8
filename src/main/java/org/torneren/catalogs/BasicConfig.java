/*
 * Loads two XML files and keeps their values. From config.xml it reads the comment tags, the
 * virtual file definitions, and plain settings keyed by tag name. From the machine-generated file,
 * which may be absent, it reads the display defaults, the virtual file offsets, and any other
 * element as a directory. Directories from the machine file go through setDirectory, so they
 * replace config.xml settings of the same name. toXML writes the directories, defaults and offsets
 * back, and the getters read the settings table.
 */
package org.torneren.catalogs;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.w3c.dom.Element;

/**
 * The settings of config.xml, and what the program keeps in the machine-generated file: the
 * directories set while it ran, the display defaults of each manuscript and the offsets of the
 * virtual files.
 */
public class BasicConfig
{
	String machineGeneratedFile;
	Hashtable<String,String> settings = new Hashtable<String,String>();
	/** The directories set through a setter, which win over config.xml. */
	Hashtable<String,String> directories = new Hashtable<String,String>();
	Hashtable<String,DefaultInfo> defaults = new Hashtable<String,DefaultInfo>();
	/**
	 * Comment tags in config.xml order.
	 */
	ArrayList<CommentInfo> commentInfo = new ArrayList<CommentInfo>();
	/**
	 * Segment lists by virtual file name, from config.xml.
	 */
	Hashtable<String,ArrayList<SegmentInfo>> virtualFiles = new Hashtable<String,ArrayList<SegmentInfo>>();
	/**
	 * Offset lists by virtual file name, from the machine-generated file or setVirtualFileOffset.
	 */
	Hashtable<String,ArrayList<OffsetInfo>> virtualFileOffsets = new Hashtable<String,ArrayList<OffsetInfo>>();

	public BasicConfig(String configFile, String machineGeneratedFile) throws Exception
	{
		this.machineGeneratedFile = machineGeneratedFile;
		for (Element e : Utils.children(Utils.readXml(configFile)))
		{
			if (e.getTagName().equals("comment"))
			{
				CommentInfo ci = new CommentInfo(e.getAttribute("tag"));
				ci.description = e.getAttribute("description");
				commentInfo.add(ci);
			}
			else if (e.getTagName().equals("virtualFile"))
			{
				ArrayList<SegmentInfo> sis = new ArrayList<SegmentInfo>();
				for (Element s : Utils.children(e))
				{
					SegmentInfo si = new SegmentInfo();
					si.type = s.getAttribute("type");
					si.source = s.getAttribute("source");
					// The hasAttribute check keeps null for an absent matcher, which getAttribute
					// alone would turn into an empty string.
					si.matcher = s.hasAttribute("matcher")? s.getAttribute("matcher") : null;
					si.start = s.getAttribute("start");
					si.end = s.getAttribute("end");
					// getTextContent joins the text of all descendants, so content includes the
					// text of the segment's map children.
					si.content = s.getTextContent();
					for (Element m : Utils.children(s))
						si.mapspecs.put(m.getAttribute("encoding"), m.getTextContent());
					sis.add(si);
				}
				// A repeated virtual file name replaces the earlier segments.
				virtualFiles.put(e.getAttribute("name"), sis);
			}
			else
				settings.put(e.getTagName(), e.getTextContent());
		}
		// Without a machine-generated file, the settings come from config.xml alone and there are
		// no defaults or offsets.
		if (!new File(machineGeneratedFile).exists())
			return;
		for (Element e : Utils.children(Utils.readXml(machineGeneratedFile)))
		{
			if (e.getTagName().equals("default"))
			{
				DefaultInfo di = new DefaultInfo();
				di.dirname = e.getAttribute("dirname");
				di.resolvedWidth = Integer.parseInt(e.getAttribute("resolvedWidth"));
				di.pointColor = Color.decode(e.getAttribute("pointColor"));
				di.divider = Double.parseDouble(e.getAttribute("divider"));
				// Only the first character is kept; an empty orientation attribute throws
				// StringIndexOutOfBoundsException.
				di.orientation = e.getAttribute("orientation").charAt(0);
				di.fontsize = Integer.parseInt(e.getAttribute("fontsize"));
				// Keyed by dirname, so a later entry for the same directory wins.
				defaults.put(di.dirname, di);
			}
			else if (e.getTagName().equals("virtualFileOffsets"))
			{
				ArrayList<OffsetInfo> offsets = new ArrayList<OffsetInfo>();
				for (Element o : Utils.children(e))
				{
					OffsetInfo oi = new OffsetInfo(Integer.parseInt(o.getAttribute("offsetInVirtualFile")));
					oi.sourceFile = o.getAttribute("sourceFile");
					oi.startLineInSourceFile = Integer.parseInt(o.getAttribute("startLine"));
					oi.endLineInSourceFile = Integer.parseInt(o.getAttribute("endLine"));
					offsets.add(oi);
				}
				virtualFileOffsets.put(e.getAttribute("name"), offsets);
			}
			else
				setDirectory(e.getTagName(), e.getTextContent());
		}
	}

	/** Writes the machine-generated file. */
	public void toXML() throws Exception
	{
		StringBuilder sb = new StringBuilder("<machineGenerated>\n");
		// Only directories set through setDirectory are written, so settings that came only from
		// config.xml stay out of this file.
		Enumeration<String> en = directories.keys();
		while (en.hasMoreElements())
		{
			String name = en.nextElement();
			// The key is written as the element name unescaped; only the value is escaped.
			sb.append(String.format("\t<%s>%s</%s>\n", name, Utils.escape(directories.get(name)), name));
		}
		for (DefaultInfo di : defaults.values())
			sb.append(String.format("\t<default dirname=\"%s\" resolvedWidth=\"%d\" pointColor=\"#%06x\" divider=\"%s\" orientation=\"%c\" fontsize=\"%d\"/>\n",
					Utils.escape(di.dirname), di.resolvedWidth, di.pointColor.getRGB() & 0xffffff, di.divider, di.orientation, di.fontsize));
		en = virtualFileOffsets.keys();
		while (en.hasMoreElements())
		{
			String name = en.nextElement();
			sb.append(String.format("\t<virtualFileOffsets name=\"%s\">\n", Utils.escape(name)));
			for (OffsetInfo oi : virtualFileOffsets.get(name))
				sb.append(String.format("\t\t<offset offsetInVirtualFile=\"%d\" sourceFile=\"%s\" startLine=\"%d\" endLine=\"%d\"/>\n",
						oi.offsetInVirtualFile, Utils.escape(oi.sourceFile), oi.startLineInSourceFile, oi.endLineInSourceFile));
			sb.append("\t</virtualFileOffsets>\n");
		}
		sb.append("</machineGenerated>\n");
		// Overwrites the whole machine-generated file.
		BufferedWriter bw = IOAssistance.openWriter(machineGeneratedFile);
		bw.write(sb.toString());
		bw.close();
	}

	public void saveDefaults(String dirname, int dividerLocation, int frameWidth, int resolvedWidth,
			Color pointColor, int orientation, int fontsize)
	{
		DefaultInfo di = new DefaultInfo();
		di.dirname = dirname;
		// The cast comes before the division so the fraction is not cut to 0; e.g. 300 / 1200
		// gives 0.25, and a frameWidth of 0 gives Infinity or NaN instead of an exception.
		di.divider = (double)dividerLocation / frameWidth;
		di.resolvedWidth = resolvedWidth;
		di.pointColor = pointColor;
		// 1 maps to '|' and any other value to '-'.
		di.orientation = orientation == 1? '|' : '-';
		di.fontsize = fontsize;
		// Replaces any earlier defaults for the directory in memory; only toXML saves them.
		defaults.put(dirname, di);
	}

	private void setDirectory(String name, String dir)
	{
		// Written to both tables: settings so the getters see the value at once, and directories
		// so toXML saves it.
		directories.put(name, dir);
		settings.put(name, dir);
	}

	/**
	 * The live table, not a copy.
	 */
	public Hashtable<String,DefaultInfo> getDefaults()
	{
		return defaults;
	}

	public DefaultInfo getDefaultInfo(String dirname)
	{
		return defaults.get(dirname);
	}

	public ArrayList<CommentInfo> getCommentInfo()
	{
		return commentInfo;
	}

	public ArrayList<SegmentInfo> getVirtualFile(String name)
	{
		return virtualFiles.get(name);
	}

	public Hashtable<String,ArrayList<SegmentInfo>> getVirtualFiles()
	{
		return virtualFiles;
	}

	public ArrayList<OffsetInfo> getOffsets(String name)
	{
		return virtualFileOffsets.get(name);
	}

	public Hashtable<String,ArrayList<OffsetInfo>> getVirtualFileOffsets()
	{
		return virtualFileOffsets;
	}

	/**
	 * Replaces the table with the caller's object, which later changes by the caller will show.
	 */
	public void setVirtualFileOffset(Hashtable<String,ArrayList<OffsetInfo>> virtualFileOffsets)
	{
		this.virtualFileOffsets = virtualFileOffsets;
	}

	public ArrayList<String> getSupportedEncodings()
	{
		// Splits on commas without trimming, so "slp1, iast" yields "slp1" and " iast".
		return new ArrayList<String>(Arrays.asList(settings.get("supportedEncodings").split(",")));
	}

	public String getDefaultEncoding()
	{
		return settings.get("defaultEncoding");
	}

	public String getCatalogDirectory()
	{
		return settings.get("catalogDirectory");
	}

	public void setCatalogDirectory(String dir)
	{
		setDirectory("catalogDirectory", dir);
	}

	public String getTextDirectory()
	{
		return settings.get("textDirectory");
	}

	public void setTextDirectory(String dir)
	{
		setDirectory("textDirectory", dir);
	}

	public String getManuscriptRootDirectory()
	{
		return settings.get("manuscriptRootDirectory");
	}

	public void setManuscriptRootDirectory(String dir)
	{
		setDirectory("manuscriptRootDirectory", dir);
	}

	public String getAnnotationsBackupDirectory()
	{
		return settings.get("annotationsBackupDirectory");
	}

	public void setAnnotationsBackupDirectory(String dir)
	{
		setDirectory("annotationsBackupDirectory", dir);
	}

	/**
	 * No setter here; the value comes from config.xml or from a same-named element of the
	 * machine-generated file.
	 */
	public String getAnnotationsRootDirectory()
	{
		return settings.get("annotationsRootDirectory");
	}

	public boolean getShowReviewOnly()
	{
		// Boolean.parseBoolean is true only for "true" in any case; an absent setting reads as
		// false, as do the flags below.
		return Boolean.parseBoolean(settings.get("showReviewOnly"));
	}

	public boolean getUseDefaultWidth()
	{
		return Boolean.parseBoolean(settings.get("useDefaultWidth"));
	}

	public boolean getCanCloseWindow()
	{
		return Boolean.parseBoolean(settings.get("canCloseWindow"));
	}

	public boolean getSearchWithSLP1()
	{
		return Boolean.parseBoolean(settings.get("searchWithSLP1"));
	}

	public boolean getUseCDATA()
	{
		return Boolean.parseBoolean(settings.get("useCDATA"));
	}
}
