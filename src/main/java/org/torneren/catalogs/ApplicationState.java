/*
 * Keeps the session state of a manuscript annotation tool: which text, manuscript and page are
 * selected, the current catalog record and its tabs, one encoding per tab, and the set of
 * annotations for the shown page. The constructor first reads saved selection indices from
 * state.txt, then the configuration, pages and catalog. Directory paths are built from lastText
 * and lastManuscript, so those must be set before getAnnotations, updateLocalVersionsOfDefaults or
 * the encoding file methods run. setCurrentCatalogRecord must come before any tab-indexed call,
 * because it sizes the per-tab arrays. Most other members pass straight through to basicConfig, to
 * the Annotations set, or to currentAnnotation, the blank-or-edited entry kept inside that set.
 */
package org.torneren.catalogs;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.CatalogRecord;
import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.ResourceInputStreamImpPath;
import org.torneren.TabInfo;
import org.torneren.Text;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

public class ApplicationState
{
	static String[] encodingTypes = { "deva", "roman", "slp1", "telugu"};
	/**
	 * Subdirectory of the text directory that receives assembled virtual files. Its entries are
	 * also searched when the legal encodings are worked out.
	 */
	static String virtualDirectoryName = "virtual";

	ArrayList<String> textNames;
	 
	Hashtable<String,ArrayList<String>> manuscripts = new Hashtable<String,ArrayList<String>>();	
	
	public Hashtable<String,ArrayList<String>> texts;
	public BasicConfig basicConfig;
	public Catalog catalog;
	public Pages pages;
	
	String  currentTextType;
	/** The catalog record of the text being displayed. */
	CatalogRecord currentCatalogRecord;

	/** The name of the current file. */
    String currentFileName;

	/**
	 * Only changed through setDisplaySuccessful; nothing in this class reads it except
	 * isDisplaySuccessful.
	 */
	private boolean displaySuccessful = false;
	/**
	 * When true, getResolvedWidth returns the configured default width instead of the width stored
	 * with the annotations. getAnnotations resets it from the configuration on each call.
	 */
	private boolean useDefaultWidth = false;
    /**
     * These three selection indices are persisted as one comma-separated line by saveState and
     * restored by loadState. A value of -1 means nothing was restored.
     */
    int lastTextIdx = -1;
    int lastManuscriptIdx = -1;
    int lastPageIdx = -1;
    /**
     * Divider position as a fraction of frame width. 0.0 means unset, so getDefaultDivider falls
     * back to the configured default.
     */
    double splitDivider = 0.0;
    /**
     * 1 for the '|' orientation, 0 otherwise, and -1 while unset.
     */
    int orientation = -1;
    /**
     * 0 means unset; getDefaultFontsize then uses the configured or built-in size.
     */
    int fontsize = 0;
  int currentTabNumber = 0;
	/**
	 * One encoding name per tab, in tab order, loaded from the encodingType file of the current
	 * annotations directory. It stays null until updateLocalVersionsOfDefaults runs, so encoding
	 * getters fail before that.
	 */
	String[] currentEncodings = null;
	/**
	 * Reset to 0 each time getAnnotations is called.
	 */
	int nextAnnotationNumber = 0;
	StringBuilder sb = new StringBuilder();
    String lastText;
    String lastManuscript;
    /**
     * Starts true so that the first updateLocalVersionsOfDefaults call loads defaults even before
     * any manuscript is set.
     */
    boolean manuscriptChanged = true;
    String lastPage;
    /**
     * Together with currentAnnotationPage this is the cache key for the loaded annotations.
     * getAnnotations reloads only when either differs, and forceReloadOfAnnotations clears this
     * one to force a reload.
     */
    String currentAnnotationDirectory;
    String currentAnnotationPage;
    String imageFilename;
    boolean allowModification = false;
    private int moveToAnnotationNumber = -1;
    /**
     * While true, saveAnnotations writes nothing. It is initialised from the configuration in the
     * constructor.
     */
    private boolean reviewOnly = true;
    public Annotations annotations = new Annotations(this);
    /**
     * The annotation being edited. It is kept as a member of annotations, and while empty it
     * serves as the blank slot for new input.
     */
    private AnnotationInfo currentAnnotation;
    
    public Annotated annotater;
	/**
	 * Filled by createVerseIndex through a TextAnalyzer.
	 */
	public Hashtable<String,ArrayList<VerseAnnotation>> verseIndex = new Hashtable<String,ArrayList<VerseAnnotation>>();
 	/** A summary of the annotations of the current annotations directory. */
	public ArrayList<Hashtable<String,String>> annotationsSummary;
	/** A summary of the comments of the current annotations directory. */
	public ArrayList<Hashtable<String,String>> commentsSummary;
	public ArrayList<RawComment> commentsList;
	
	public ArrayList<VerseAnnotationCollection> differencesSummary;
    Hashtable<String,Boolean> fileExists = new Hashtable<String,Boolean>();
	/**
	 * Per-tab caches, indexed by tab number. setCurrentCatalogRecord replaces both with new arrays
	 * of nulls sized to the record's tabs.
	 */
	private ArrayList<TextMap>[] textmaps = null;
	private ArrayList<String>[] tablines = null;
	/**
	 * Built on the first updateVirtualFiles call and then reused. Each entry maps a non-slp
	 * encoding name to a transform into slp1.
	 */
	private Hashtable<String,TransformMap> transformMaps = null;
	
	
	/**
	 * Loads the saved state, the configuration, the pages and the catalog.
	 * @throws Exception 
	 */
	public ApplicationState(Annotated annotater) throws Exception
	{	
 		this.annotater = annotater;
		// Runs before the configuration exists and swallows its own errors, so a missing or bad
		// state.txt only leaves the indices at -1.
		loadState();
		basicConfig = new BasicConfig("config.xml", "machineGenerated.xml");
		// The pages and catalog files both live in the configured catalog directory. The catalog
		// needs the pages and the default encoding, so it is built last.
		pages = new Pages(String.format("%s/pages.xml",
				basicConfig.getCatalogDirectory()));
		catalog = new Catalog(String.format("%s/catalog.xml",
				basicConfig.getCatalogDirectory()),
				pages, basicConfig.getDefaultEncoding());

		currentAnnotation = new AnnotationInfo();
		reviewOnly = basicConfig.getShowReviewOnly();
	}

	public void setReviewOnly(boolean b)
	{
		reviewOnly = b;
	}
	
	public boolean getReviewOnly()
	{
		return reviewOnly;
	}
	
	public boolean getShowReviewOnly()
	{
		return basicConfig.getShowReviewOnly();
	}
	
	public int getCurrentAnnotationTabNumber()
	{
		return currentAnnotation.getTabNumber();
	}
	
	public void setTextMap(ArrayList<TextMap> textmap)
	{
		// Needs setCurrentCatalogRecord to have run; until then textmaps is null.
		textmaps[getCurrentTabNumber()] = textmap;
	}
	
	public TabInfo getCurrentTabInfo()
	{
		// Picks the TabInfo at the current tab number from the current record's tab list.
		return getCurrentCatalogRecord().tabs.get(currentTabNumber);
	}
	
	public ArrayList<TextMap> getTextMap()
	{
		return textmaps[getCurrentTabNumber()];
	}
	
	public void setTextLines(ArrayList<String> lines)
	{
		tablines[getCurrentTabNumber()] = lines;
	}
	
	public ArrayList<String> getTextLines()
	{
		return tablines[getCurrentTabNumber()];
	}
	
	public int getNumTabs()
	{
		return currentCatalogRecord.tabs.size();
	}
	
	public String getTabName(int tabnum)
	{
		return currentCatalogRecord.tabs.get(tabnum).name;
	}
	
	public void setCurrentTabNumber(int tabNumber)
	{
		currentTabNumber = tabNumber;
	}
	
	public int getCurrentTabNumber()
	{
		return currentTabNumber;
	}
	
	public void setDisplaySuccessful(boolean b)
	{
		displaySuccessful = b;
	}
	
	public boolean isMacOSX()
	{
		// Exact match on the os.name system property, so any other spelling returns false.
		return System.getProperty("os.name").equals("Mac OS X");	
	}
	

	public ArrayList<String> getAllManuscriptDirectories()
	{
		// Collects the dirname of every configured default entry and sorts the result. Duplicate
		// dirnames are kept.
		ArrayList<String> a = new ArrayList<String>();
		Hashtable<String,DefaultInfo> defaults = basicConfig.getDefaults();
		Enumeration<String> en = defaults.keys();
		while (en.hasMoreElements())
		{
			DefaultInfo di = defaults.get(en.nextElement());
			a.add(di.dirname);
		}
		Collections.sort(a);
		return a;
	}
	
	public int getDefaultWidth()
	{
		// The per-manuscript default resolution width. When lastManuscript has no entry, the
		// annotater's display width is used.
		DefaultInfo di = basicConfig.getDefaultInfo(lastManuscript);
		if (di == null)
			return annotater.getDefaultDisplayWidth();
		return di.resolvedWidth;
	}
	
	public Color getDefaultPointColor()
	{
		DefaultInfo di = basicConfig.getDefaultInfo(lastManuscript);
		if (di == null)
			return Color.red;
		return di.pointColor;
	}
	
	public double getDefaultDivider()
	{
		// Precedence is the local value when set, then the manuscript's configured divider, then
		// 0.5.
		if (splitDivider != 0.0)
			return splitDivider;
		DefaultInfo di = basicConfig.getDefaultInfo(lastManuscript);
		if (di == null)
			return 0.5;
		return di.divider;
	}
	
	public int getDefaultOrientation()
	{
		if (orientation != -1)
			return orientation;
		DefaultInfo di = basicConfig.getDefaultInfo(lastManuscript);
		if (di == null)
			return 1;
		// Only the '|' character maps to 1. Any other stored orientation maps to 0, and a missing
		// entry also gives 1.
		if (di.orientation == '|')
			return 1;
		return 0;
	}
	
	public int getDefaultFontsize()
	{
		// Precedence is the local size when nonzero, then the configured size, then 12.
		if (fontsize != 0)
			return fontsize;
		DefaultInfo di = basicConfig.getDefaultInfo(lastManuscript);
		if (di == null)
			return 12;
		return di.fontsize;
	}
	
	public void setEncoding(String encoding) throws Exception
	{
		// Changes only the current tab's entry, then rewrites the whole encodingType file with
		// every tab's encoding.
		currentEncodings[currentTabNumber] = encoding;
		saveEncodingFile(getAnnotationsCurrentDirectory(),
				currentEncodings);
	}
	
	public int getNumberOfEncodings()
	{
		// Size of the legal encoding list that setPossibleEncodings stored on the current tab.
		return currentCatalogRecord.tabs.get(currentTabNumber).legalEncodings.length;
	}
	
	public String getEncoding()
	{
		return currentEncodings[currentTabNumber];
	}
	
	public boolean isDisplaySuccessful()
	{
		return displaySuccessful;
	}
	
	public ArrayList<CommentInfo> getCommentTags()
	{
		return basicConfig.getCommentInfo();
	}
	
	public CommentInfo getCommentTag(String tag)
	{
		// Linear scan in configured order. The first entry whose tag matches wins, and null means
		// no match.
		for (CommentInfo ci : basicConfig.getCommentInfo())
		{
			if (ci.tag.equals(tag))
				return ci;
		}
		return null;
	}
	
	/**
	 * Initialize some local state variables containing the defaults saved
	 * in the machine-generated configuration XML for the current manuscript.
	 * @return whether the manuscript had changed
	 */
	public boolean updateLocalVersionsOfDefaults() throws Exception
	{
		// The prior flag is returned, so callers learn whether a reload happened. The body runs
		// only once per manuscript change.
		boolean rc = manuscriptChanged;
		if (manuscriptChanged)
		{
			DefaultInfo di = basicConfig.getDefaultInfo(lastManuscript);
			if (di == null)
			{
				// These built-in fallbacks match the ones the getDefault methods use when no
				// configuration entry exists.
				orientation = 1;
				splitDivider = 0.5;
				fontsize = 12;
			}
			else
			{
				orientation = di.orientation == '|'? 1 : 0;
				splitDivider = di.divider;
				fontsize = di.fontsize;
			}
			
	  // Needs currentCatalogRecord, because a missing encoding file is created from each tab's
	  // default encoding.
	  currentEncodings = readEncodingFile(getAnnotationsCurrentDirectory());
			
			// If this throws, manuscriptChanged is still true, so the next call repeats the whole
			// reload.
			setPossibleEncodings();
			currentAnnotation.setEncoding(getEncoding());
			// Cleared only after all steps succeed.
			manuscriptChanged = false;
		}
		return rc;
	}
	
	/**
	 * Packs the legal encodings array of each {@link TabInfo} association with the CatalogRecord for the current selection.
	 * @throws Exception
	 */
	private void setPossibleEncodings() throws Exception
	{
		// Candidate names are every entry of the text directory plus every entry of its virtual
		// subdirectory.
		String[] physicalFiles = new File(basicConfig.getTextDirectory()).list();
		String vd = String.format("%s/%s",
				basicConfig.getTextDirectory(),
				virtualDirectoryName);
		File vdf = new File(vd);
		// Created if absent so that listing it yields an array rather than failing on a missing
		// directory.
		if (!vdf.exists())
			vdf.mkdirs();
		
		String[] virtualFiles = vdf.list();
		
		ArrayList<String> files = new ArrayList<String>();
	    for (String s : physicalFiles)
	    	files.add(s);
	    for (String s : virtualFiles)
	    	files.add(s);
	    	
		// For each tab, an extension is legal only if every TextRef text of that tab has a file
		// named ref.extension. Example: refs "a" and "b" with files a.deva, a.roman and b.deva
		// give deva=2 and roman=1 against numfiles=2, so only deva is kept.
		for (TabInfo tab : currentCatalogRecord.tabs)
		{
			Hashtable<String,Integer> encodings = new Hashtable<String,Integer>();
			int numfiles = 0;
			for (Text text : tab.texts)
			{
				if (text.type == Text.Type.TextRef)
				{
					try
					{
						// Incremented before the matching, so a ref whose matching throws still
						// counts toward numfiles but adds no extension counts.
						numfiles++;
						String filename = text.ref;
						// The ref is put into the pattern as is, so its characters are read as
						// regex syntax. Everything after the first dot following the ref becomes
						// the extension: "a.b.deva" gives "b.deva".
						String pattern = String.format("^%s\\.(.*)", filename);
						Regex re = new Regex("", pattern);
						for (String file : files)
						{
							re.reset(file);
							if (re.find())
							{
								String ext = re.getGroup(1);
								Integer count = encodings.get(ext);
								if (count == null)
									count = 1;
								else
									count = count + 1;
								encodings.put(ext, count);
							}
						}
					}
					catch (Exception ex)
					{
						System.err.println(ex.getMessage());
					}
				}
			}
			Enumeration<String> en = encodings.keys();
			while (en.hasMoreElements())
			{
				String key = en.nextElement();
				// Integer is unboxed against numfiles, so only extensions seen exactly numfiles
				// times survive.
				if (encodings.get(key) != numfiles)
					encodings.remove(key);
			}
			// This also fires for a tab with no TextRef texts, since no counts are made for it.
			if (encodings.size() == 0)
				throw new Exception(String.format("Tab %s of %s does not have an encoding shared by all its files.",
						tab.name,
						currentFileName));
			tab.setLegalEncodings(encodings);
		}	   
	}
	
	public boolean getEncodingExists(String enc)
	{
		// Linear scan of the current tab's legal encodings, using exact string equality.
		TabInfo ti = currentCatalogRecord.tabs.get(currentTabNumber);
		for (String le : ti.legalEncodings)
			if (le.equals(enc))
				return true;
		return false;		
	}
	
	/**
	 *  Look in the pages of currentCatalogRecord for the page ending with abbreviation abbrev.
	 * @param manuscriptDirectory the name of the manuscript directory in the catalogs
	 * @param abbrev the name assigned to the page, e.g. "st2"
	 * @return the matching page, or null if there is none
	 */
	public String getImageFilename(String manuscriptDirectory, String abbrev)
	{
		// Only abbrev is trimmed. The match is a plain suffix test in page order, so "st2" matches
		// both "p_st2" and "xst2", and the first listed page wins.
		abbrev = abbrev.trim();
		if (manuscriptDirectory == null)
			manuscriptDirectory = lastManuscript;
 		ArrayList<String> ps = currentCatalogRecord.getPages();
 		for (String p : ps)
 		{
 			if (p.endsWith(abbrev))
 				return p;
 		}
 		return null;		
	}
	
	public void clearAnnotations()
	{
		// Removes every annotation except the editing slot, which keeps the slot available.
		for (AnnotationInfo ai : annotations.getAnnotations())
		{
			if (ai != currentAnnotation)
				annotations.removeAnnotation(ai);
		}
	}
	
	public String getComment()
	{
		return currentAnnotation.getComment();
	}
	
	public void setComment(String comment)
	{
		currentAnnotation.setComment(comment);
	}
	
	public void setUseDefaultWidth(boolean b)
	{
		useDefaultWidth = b;
	}
	
	public boolean getUseDefaultWidth()
	{
		return basicConfig.getUseDefaultWidth();
	}
	
	public int getResolvedWidth()
	{
		// The stored width is replaced by the configured default only while useDefaultWidth is
		// set.
		if (useDefaultWidth)
			return getDefaultWidth();
		return annotations.getResolvedWidth();
	}
		
	public int getResolvedWidth(boolean b)
	{
		// Passing true bypasses useDefaultWidth and always returns the width stored with the
		// annotations.
		if (!b)
			return getResolvedWidth();
		return annotations.getResolvedWidth();
	}
	
	public void setResolvedWidth(int resolvedWidth)
	{
		annotations.setResolvedWidth(resolvedWidth);
	}

	public void forceReloadOfAnnotations()
	{
		currentAnnotationDirectory = null;
	}
	
	public Annotations getAnnotations() throws Exception
	{
		// Refreshed on every call, which overrides any earlier setUseDefaultWidth.
		useDefaultWidth = basicConfig.getUseDefaultWidth();
		nextAnnotationNumber = 0;
		// Needs lastPage to be non-null. Reloads when either the text/manuscript directory or the
		// page differs from the cached pair.
		if (!getAnnotationsCurrentDirectory().equals(currentAnnotationDirectory) ||
				!lastPage.equals(currentAnnotationPage))
		{
			String subdir = String.format("%s/%s", lastText, lastManuscript);
			annotations.loadAnnotations(basicConfig.getAnnotationsRootDirectory(),
	    			subdir, lastPage + ".xml");    
	    	// A stored width of 0 is treated as no width, and the annotater's display width is
	    	// used instead.
	    	if (annotations.getResolvedWidth() == 0)
				annotations.setResolvedWidth(annotater.getDefaultDisplayWidth());
	    	
	    	currentAnnotationDirectory = getAnnotationsCurrentDirectory();
	    	currentAnnotationPage = lastPage;
	    	// The editing slot is cleared and tagged with the current tab, then appended after the
	    	// loaded annotations so it is part of the set.
	    	if (currentAnnotation == null)
	    		currentAnnotation = new AnnotationInfo();
	    	else
	    	{
	    		currentAnnotation.clear();
	    		currentAnnotation.setTabNumber(getCurrentTabNumber());
	    	}
	    	annotations.add(currentAnnotation);
		}
		return annotations;
	}
	
	public String getAnnotationsRootDirectory()
	{
		return basicConfig.getAnnotationsRootDirectory();
	}
	
	public String getAnnotationsCurrentDirectory()
	{
		// Laid out as root/text/manuscript. The encodingType file and annotation loading both use
		// this path.
		return String.format("%s/%s/%s",
				basicConfig.getAnnotationsRootDirectory(),
				lastText,
				lastManuscript);
	}
	
	public String getAnnotationsBackupDirectory()
	{
		return basicConfig.getAnnotationsBackupDirectory();
	}
	
	
	public boolean haveSelectedText() throws Exception
	{
		return haveSelectedText(getAnnotationsCurrentDirectory());
	}
	
	public boolean haveSelectedText(String dirname) throws Exception
	{
		// A new TextAnalyzer is made per call and given this state. The summary and search methods
		// below do the same.
		TextAnalyzer ta = new TextAnalyzer(this);
		return ta.haveSelectedText(dirname);
	}
	
	public AnnotationInfo getAnnotation(int n)
	{
		return annotations.getAnnotation(n);
	}
		
	/**
	 * Each tab reports its own current encoding.
	 */
	public String[] getTabEncodings()
	{
		// Copies the first getNumTabs entries, so currentEncodings must hold at least one entry
		// per tab.
		String[] a = new String[getNumTabs()];
		for (int i = 0; i < a.length; i++)
			a[i] = currentEncodings[i];
		return a;
	}

	public void denormalizeAnnotations(int actualWidth)
	{
		// Converts stored points to screen coordinates using the width the annotations were saved
		// at. Empty entries, such as the blank slot, are skipped.
		int size = annotations.getSize();
		for (int i = 0; i < size; i++)
	    {
	    	AnnotationInfo ai = annotations.getAnnotation(i);
	    	if (!ai.isEmpty())
	    		ai.denormalize(actualWidth, annotations.getResolvedWidth());
	    }				
	}

	public void normalizeAnnotations(int resolutionWidth, int actualWidth)
	{
		// The reverse of denormalizeAnnotations. saveAnnotations runs it just before writing.
		int size = annotations.getSize();
		for (int i = 0; i < size; i++)
	    {
	    	AnnotationInfo ai = annotations.getAnnotation(i);
	    	if (!ai.isEmpty())
	    		ai.normalize(resolutionWidth, actualWidth);
	    }				
	}

	public void adjustAnnotations(int actualWidth, int oldWidth, int newWidth)
	{
		// Rescales the points of non-empty annotations when the resolution width changes from
		// oldWidth to newWidth.
		int size = annotations.getSize();
		for (int i = 0; i < size; i++)
	    {
	    	AnnotationInfo ai = annotations.getAnnotation(i);
	    	if (!ai.isEmpty())
	    		ai.adjustPoints(actualWidth, oldWidth, newWidth);
	    }				
	}
	
	public int getNumAnnotations()
	{
		// Counts only non-empty entries, so the blank editing slot is excluded.
		int num = 0;
    	if (annotations != null)
    	{
    		int size = annotations.getSize();
    		for (int i = 0; i < size; i++)
    		{
		    	AnnotationInfo ai = annotations.getAnnotation(i);
		    	if (!ai.isEmpty())
		    		num++;
    		}
    	}
		return num;
	}
    
    private void loadState()
    {
		try
		{
			// Only the first line is read. It must be "text,manuscript,page", for example
			// "3,0,12", and any other field count leaves the indices unchanged.
			BufferedReader br = IOAssistance.openReader("state.txt");
			String s = br.readLine();
			String[] f = s.split(",");
			if (f.length == 3)
			{
				lastTextIdx = Integer.parseInt(f[0]);
				lastManuscriptIdx = Integer.parseInt(f[1]);
				lastPageIdx = Integer.parseInt(f[2]);
			}
			br.close();
		}
		catch (Exception ex)
		{
			// A missing file, a missing line or a non-numeric field all reset the indices to -1.
			lastTextIdx = -1;
			lastManuscriptIdx = -1;
			lastPageIdx = -1;
		}
    }
    
    public boolean getCanCloseWindow()
    {
    	return basicConfig.getCanCloseWindow();
    }
    
    public boolean getSearchWithSLP1()
    {
    	return basicConfig.getSearchWithSLP1();
    }
    
	public void saveState() throws Exception
	{
		FileWriter fw = IOAssistance.openUncachedWriter("state.txt");
		// Writes the same three-field line that loadState parses.
		fw.write(String.format("%d,%d,%d", lastTextIdx, lastManuscriptIdx,
				lastPageIdx));		
		fw.close();
	}
	
	public void saveDefaults(int dividerLocation,
			int frameWidth,
			int resolvedWidth,
			Color pointColor,
			int orientation
		)
			throws Exception
	{
		// Stored under lastManuscript together with the effective font size, after which the whole
		// configuration is written back as XML.
		basicConfig.saveDefaults(lastManuscript,
				dividerLocation,
				frameWidth,
				resolvedWidth,
				pointColor,
				orientation,
				getDefaultFontsize());
		basicConfig.toXML();
	}

/**
 * Reformats from oldEncoding to newEncoding by way of a {@link TextAnalyzer}.
 * @param oldEncoding
 * @param newEncoding
 * @param result
 * @return
 */
	public boolean reformat(String oldEncoding, String newEncoding, StringBuilder result)
	{
		TextAnalyzer ta = new TextAnalyzer(this);
		return ta.reformat(oldEncoding, newEncoding, result);
	}
	
	public void createVerseIndex(boolean useCurrentManuscript) throws Exception
	{
		TextAnalyzer ta = new TextAnalyzer(this);
		// Fills the shared verseIndex in place rather than returning a new table.
		ta.createVerseIndex(verseIndex, useCurrentManuscript);
	}
	
	public void generateAnnotationsSummary(boolean currentManuscriptOnly)
		throws Exception
	{
		TextAnalyzer ta = new TextAnalyzer(this);
		annotationsSummary = ta.generateAnnotationsSummary(
				getAnnotationsCurrentDirectory(), currentManuscriptOnly);
	}
	
	public void generateCommentsSummary(boolean currentManuscriptOnly)
		throws Exception
	{
		TextAnalyzer ta = new TextAnalyzer(this);
		commentsSummary = ta.generateCommentsSummary(
				getAnnotationsCurrentDirectory(), currentManuscriptOnly);
	}
	
	public void generateDifferencesSummary(boolean currentManuscriptOnly)
		throws Exception
	{
		TextAnalyzer ta = new TextAnalyzer(this);
		// Compares the current annotations directory with the backup directory.
		differencesSummary = ta.generateDifferencesSummary(
				getAnnotationsCurrentDirectory(),
				getAnnotationsBackupDirectory(),
				currentManuscriptOnly);
	}
	
	public void searchForText(boolean useCurrentManuscript, String text,
			ArrayList<VerseAnnotationEx> foundImages) throws Exception
	{
		TextAnalyzer ta = new TextAnalyzer(this);
		ta.searchForText(useCurrentManuscript, text, foundImages);
	}
	
	public void saveEncodingFile(String path,
			String newEncoding) throws Exception
	{
		// Replaces only the current tab's entry before the full rewrite.
		currentEncodings[currentTabNumber] = newEncoding;
		saveEncodingFile(path, currentEncodings);
	}
	
	public void saveEncodingFile(String path,
			String[] newEncodings) throws Exception
	{
		StringBuilder bfr = new StringBuilder();
		String delim = "";
		// Joins the encodings with commas and no trailing delimiter: ["deva","roman"] becomes
		// "deva,roman".
		for (String e : newEncodings)
		{
			bfr.append(String.format("%s%s",delim,e));
			delim = ",";
		}
		FileWriter fw = IOAssistance.openUncachedWriter(path + "/encodingType");
		fw.write(bfr.toString());
		fw.close();
	}

	public String[] readEncodingFile(String path) throws Exception
	{
		String[] encodings = null;
		String fn = path + "/encodingType";
		
		File f = new File(fn);
		if (f.exists())
		{
			// Only the first line is read, and its comma-separated fields are taken in tab order.
			BufferedReader br = IOAssistance.openReader(fn);
			String encoding = br.readLine();
			encodings = encoding.split(",");
			br.close();
		}
		else
		{
			// On a missing file, the annotations directory is created, each tab's default encoding
			// is used, and the file is written so later reads find it.
			File p = new File(path);
			p.mkdirs();
			encodings = new String[getNumTabs()];
			int i = 0;
			for (TabInfo ti : currentCatalogRecord.tabs) // init to default encoding
				encodings[i++] = ti.defaultEncoding;
			saveEncodingFile(path, encodings);
		}
		return encodings;
	}

	public String getDefaultEncoding()
	{
		return basicConfig.getDefaultEncoding();
	}
	
	public void setCurrentTextType(String name)
	{
		currentTextType = name;
	}
	
	public String getCurrentTextType()
	{
		return currentTextType;
	}

	public void setCurrentCatalogRecord(CatalogRecord cr)
	{
		currentCatalogRecord = cr;
		// New arrays are filled with nulls, so text maps and lines cached for the previous record
		// are discarded.
		textmaps = new ArrayList[cr.tabs.size()];
		tablines = new ArrayList[cr.tabs.size()];
	}
	
	public CatalogRecord getCurrentCatalogRecord()
	{
		return currentCatalogRecord;		
	}
	
	public void setCurrentFileName(String name)
	{
		currentFileName = name;
	}
	
	public String getCurrentFileName()
	{
		return currentFileName;		
	}
	
	public void setLastTextIdx(int idx)
	{
		lastTextIdx = idx;
	}
	
	public int getLastTextIdx()
	{
		return lastTextIdx;
	}
	
	public void setLastText(String name)
	{
		lastText = name;
	}
	
	public String getLastText()
	{
		return lastText;
	}

	public void setLastManuscriptIdx(int idx)
	{
		lastManuscriptIdx = idx;
	}
	
	public int getLastManuscriptIdx()
	{
		return lastManuscriptIdx;
	}
	
	public void setLastManuscript(String name)
	{
		// Sets the flag only when the name differs. name must not be null, and the flag is never
		// cleared here.
		if (!name.equals(lastManuscript))
			manuscriptChanged = true;
		lastManuscript = name;
	} 
	
	public String getLastManuscript()
	{
		return lastManuscript;
	}
	
	public void setLastPageIdx(int idx)
	{
		lastPageIdx = idx;
	}
	
	public int getLastPageIdx()
	{
		return lastPageIdx;
	}
	
	public void setLastPage(String name)
	{
		lastPage = name;
	}
	
	public String getLastPage()
	{
		return lastPage;
	}

	/**
	 * Flush any changes to the basicConfig.
	 */
	public void update() throws Exception
	{
		// Writes the configuration back as XML, saving any setter changes made through this class.
		basicConfig.toXML();
	}
	
	public String getManuscriptRootDirectory()
	{
		return basicConfig.getManuscriptRootDirectory();
	}
	
	public void setManuscriptRootDirectory(String dir) throws Exception
	{
		basicConfig.setManuscriptRootDirectory(dir);
	}
	
	public String getBackupManuscriptRootDirectory()
	{
		// Returns the same configured annotations backup directory as
		// getAnnotationsBackupDirectory.
		return basicConfig.getAnnotationsBackupDirectory();
	}
	
	public void setBackupManuscriptRootDirectory(String dir) throws Exception
	{
		basicConfig.setAnnotationsBackupDirectory(dir);
	}
	
	public String getCatalogDirectory()
	{
		return basicConfig.getCatalogDirectory();
	}
	
	public void setCatalogDirectory(String dir) throws Exception
	{
		basicConfig.setCatalogDirectory(dir);
	}
	
	public String getTextDirectory()
	{
		return basicConfig.getTextDirectory();
	}
	
	public void setTextDirectory(String dir) throws Exception
	{
		basicConfig.setTextDirectory(dir);
	}
	
	public void setAnnotationsBackupDirectory(String dir) throws Exception
	{
		basicConfig.setAnnotationsBackupDirectory(dir);
	}
	
		
	public ArrayList<String> getManuscriptTypes()
	{
		// Fetched from the catalog once and then cached for the lifetime of this object.
		if (textNames == null)
			textNames = catalog.getManuscriptTypes();
		return textNames;
	}
	
	public String getManuscriptType()
	{
		return currentCatalogRecord.manuscriptType;
	}
	
	public ArrayList<CatalogRecord> getDirectories(String textName)
	{
		return catalog.getDirectories(textName);
	}
	
	public void setMoveToAnnotationNumber(int n)
	{
		moveToAnnotationNumber = n;
	}
	
	public int getMoveToAnnotationNumber()
	{
		return moveToAnnotationNumber;
	}
	
	public AnnotationInfo getCurrentAnnotation()
	{
		return currentAnnotation;
	}
	
	public int getNumberOfCurrentAnnotation()
	{
		// Gives the 1-based position of the editing slot, found by identity. 0 means the slot is
		// empty or not in the set.
		if (!currentAnnotation.isEmpty())
		{
			int cnt = annotations.getAnnotations().size();
			for (int i = 0; i < cnt; i++)
			{
				if (annotations.getAnnotation(i) == currentAnnotation)
					return i+1;
			}
		}
		return 0;
	}
	
	public boolean hasManuscriptAnnotation()
	{
		return currentAnnotation.hasManuscriptAnnotation();
	}
	
	public void setPoint1(Point p)
	{
		currentAnnotation.setPoint1(p);
	}
	
	public void setPoint1(int x, int y)
	{
		currentAnnotation.setPoint1(x, y);
	}
	
	public Point getPoint1()
	{
		return currentAnnotation.getPoint1();
	}

	public void setPoint2(Point p)
	{
		currentAnnotation.setPoint2(p);
	}
	
	public void setPoint2(int x, int y)
	{
		currentAnnotation.setPoint2(x, y);
	}
	
	public Point getPoint2()
	{
		return currentAnnotation.getPoint2();
	}
	
	public TextPoint getTextStart(ArrayList<TextMap> textmap)
	{
		return currentAnnotation.getTextStart(textmap);
	}
	
	public void clearTextMarkers()
	{
		currentAnnotation.clearTextMarkers();
	}
	
	public void addTextMarker(String filename,
			TextPoint start,
			TextPoint end)
	{
		currentAnnotation.addTextMarker(filename,
				start,
				end);
	}
	
	public TextPoint getTextEnd(ArrayList<TextMap> textmap)
	{
		return currentAnnotation.getTextEnd(textmap);
	}
	
	public void setLeftBracketExists(boolean leftBracketExists)
	{
		currentAnnotation.setLeftBracketExists(leftBracketExists);
	}
	
	public boolean getLeftBracketExists()
	{
		return currentAnnotation.getLeftBracketExists();
	}
		
	public void setRightBracketExists(boolean rightBracketExists)
	{
		currentAnnotation.setRightBracketExists(rightBracketExists);
	}

	public boolean getRightBracketExists()
	{
		return currentAnnotation.getRightBracketExists();
	}
	
	public boolean swapBrackets()
	{
		return currentAnnotation.swapBrackets();
	}
		
	public void setBoxExists(boolean boxExists)
	{
		currentAnnotation.setBoxExists(boxExists);
	}
	
	public boolean getBoxExists()
	{
		return currentAnnotation.getBoxExists();
	}
	
	public int getPointSize()
	{
		return annotations.getPointSize();
	}
	
	public void setPointColor(Color pointColor)
	{
		annotations.setPointColor(pointColor);
	}
	
	public Color getPointColor()
	{
		return annotations.getPointColor();
	}
	
	public void clearCurrentConfiguration()
	{
		currentAnnotation.clear();
	}
	
	public void setCurrentAnnotationInfo(AnnotationInfo ai)
	{
		currentAnnotation = ai;
	}
	
	public boolean isCurrentAnnotationEmpty()
	{
		// The annotater's comment text is copied in first, so a comment typed but not yet stored
		// makes the annotation non-empty.
		setComment(annotater.getComment());
		return currentAnnotation.isEmpty();
	}
	
	public void removeCurrentAnnotation()
	{
		// An empty slot is kept, so there is always an editing slot.
		if (currentAnnotation.isEmpty())
			return;
		annotations.removeAnnotation(currentAnnotation);
		resetCurrentAnnotation();
	}
	
	public void resetCurrentAnnotation()
	{
		// Reuses the first empty annotation as the new editing slot. Otherwise it appends a fresh
		// one tagged with the current tab and encoding, which needs currentEncodings to be loaded.
		currentAnnotation = null;
		int size = annotations.getSize();
		for (int i = 0; i < size; i++)
		{
			AnnotationInfo ai = annotations.getAnnotation(i);
			if (ai.isEmpty())
			{
				currentAnnotation = ai;
				break;
			}
		}

		if (currentAnnotation == null)
		{
			currentAnnotation = new AnnotationInfo();
			currentAnnotation.setTabNumber(getCurrentTabNumber());
			currentAnnotation.setEncoding(getEncoding());
			annotations.add(currentAnnotation);
		}
	}
	
	public void saveAnnotations(int resolvedWidth,
			int actualWidth) throws Exception
	{
		// In review-only mode, nothing is normalised or written.
		if (!reviewOnly)
		{
			setComment(annotater.getComment());
			// Normalising changes the in-memory points, so a caller that keeps displaying must
			// denormalise again afterwards.
			normalizeAnnotations(resolvedWidth, actualWidth);
			annotations.toXml(resolvedWidth);
		}
	}
	
	public void setNextAnnotationNumber(int n)
	{
		nextAnnotationNumber = n;
	}
	
	public int getNextAnnotationNumber()
	{
		return nextAnnotationNumber;
	}
	
	public Annotated getAnnotater()
	{
		return annotater;
	}
	
	public void setImageFilename(String imageFilename)
	{
		this.imageFilename = imageFilename;
	}
	
	public String getImageFilename()
	{
		return imageFilename;
	}
	
	public void setAllowModification(boolean b)
	{
		allowModification = b;
	}
	
	public boolean getAllowModification()
	{
		return allowModification;
	}
	
	public void setSplitDivider(int dividerLocation, int frameWidth)
	{
		// Stored as a fraction: a divider at 300 in a 1200-wide frame gives 0.25.
		splitDivider = (double)dividerLocation / frameWidth;		
	}
	
	public double getSplitDivider()
	{
		return splitDivider;
	}
	
	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}
	
	public int getOrientation()
	{
		return orientation;
	}
	
	public void setFontSize(int fontsize)
	{
		this.fontsize = fontsize;		
	}
	
	public boolean getUseCDATA()
	{
		return basicConfig.getUseCDATA();
	}
	
	public ArrayList<SegmentInfo> getVirtualFile(String name)
	{
		return basicConfig.getVirtualFile(name);
	}
	
	public ArrayList<OffsetInfo> getOffsets(String name)
	{
		return basicConfig.getOffsets(name);
	}
	
	/**
	 * Writes every configured virtual file in each supported encoding, assembling it from
	 * its segments, and records the resulting offsets in the configuration.
	 * @throws Exception if a source file is missing or the layout of a virtual file changed
	 */
	public void updateVirtualFiles() throws Exception
	{
		Hashtable<String,FSM[]> fsmh= null;
		ResourceInputStream ris = null;
		
		String key, encodingName;
		ArrayList<SegmentInfo> sis;
		StringBuilder errors = new StringBuilder();
		// Maps each virtual file name to its ordered segments. The old offsets are kept for
		// comparison with the new layout.
		Hashtable<String,ArrayList<SegmentInfo>> virtualFiles = basicConfig.getVirtualFiles();
		Hashtable<String,ArrayList<OffsetInfo>> oldVirtualFileOffsets = basicConfig.getVirtualFileOffsets();
		Hashtable<String,ArrayList<OffsetInfo>> virtualFileOffsets = new Hashtable<String,ArrayList<OffsetInfo>>();
 		ArrayList<OffsetInfo> offsets = null;		
 		File virtualDirectory = new File(String.format("%s/%s", getTextDirectory(), virtualDirectoryName));
		if (!virtualDirectory.exists())
			virtualDirectory.mkdirs();
		ArrayList<String> supportedEncodings = basicConfig.getSupportedEncodings();
		int numEncodings = supportedEncodings.size();
		Enumeration<String> en;
		
		if (transformMaps == null)
		{
			transformMaps = new Hashtable<String,TransformMap>();
			fsmh = new Hashtable<String, FSM[]>();
			ris = new ResourceInputStreamImpPath("transcoders");
			
			for (String supportedEncoding : supportedEncodings)
			{
				// Encodings whose names start with "slp" get no transform.
				if (!supportedEncoding.startsWith("slp")) // slp encodings need no transform
					transformMaps.put(supportedEncoding,
							new TransformMap(String.format("*:%s->slp1", supportedEncoding), ris, fsmh));		
			}
		}		
		
		// Writes one file per virtual name and supported encoding, named
		// text/virtual/name.encoding.
		en = virtualFiles.keys();
		while (en.hasMoreElements())
		{
			key = en.nextElement();
			for (int i = 0; i < numEncodings; i++)
			{
				encodingName = supportedEncodings.get(i);
				offsets = new ArrayList<OffsetInfo>();
				// Only the offsets built for the first supported encoding are stored and compared.
				// The lists for the other encodings are built but then dropped.
				if (i == 0)
					virtualFileOffsets.put(key, offsets);
				sis = virtualFiles.get(key);			
				String vf = String.format("%s/%s.%s", virtualDirectory.getAbsolutePath(), key, encodingName);
				BufferedWriter bw = IOAssistance.openWriter(vf);
				int lineno = 0;
				for (SegmentInfo si : sis)
				{
					// Each segment's OffsetInfo is created with the count of lines written to the
					// virtual file so far.
					OffsetInfo oi = new OffsetInfo(lineno);
					offsets.add(oi);
					if (si.isBookmark() || si.isComment())
					{
						// Bookmark and comment content is written line by line, and each line
						// advances lineno.
						String[] lines = si.content.split("\n");
						for (String line : lines)
						{
							lineno++;
							bw.write(line);
							bw.write("\n");
						}
					}
					else if (si.isText())
					{
						String tf = String.format("%s/%s.%s", getTextDirectory(), si.source, encodingName);
						// A missing source file deletes the partial virtual file and aborts. Files
						// already written for earlier names or encodings stay, and no offsets are
						// saved.
						if (!new File(tf).exists())
						{
							bw.close();
							new File(vf).delete();							
							throw(new Exception(String.format("%s does not exist. Virtual file %s.%s not created", tf, key, encodingName)));
						}
						BufferedReader br = IOAssistance.openReader(tf);
						String line;
						
						Regex re = null;
						// With no matcher, every source line is written and firstLine stays -1.
						if (si.matcher != null)
							re = new Regex("", si.matcher);
						boolean firstLineFound = false;
						boolean lastLineFound = false;
						boolean writeLine = false;
						int firstLine = -1;
						int lastLine = -1;
						int nextLine = 0;
						// The next line is read before lastLineFound is checked, so the loop stops
						// right after writing the line whose number matched si.end.
						while (((line = br.readLine()) != null) && (!lastLineFound))
						{
							if (re != null)
							{
								re.reset(line);
								if (re.find())
								{
									// The whole regex match is the verse number. It is transformed
									// only when the segment has a map spec for this encoding.
									String verseNumber = re.getGroup(0);
									if ((si.mapspecs != null) && (si.mapspecs.get(encodingName) != null))
										verseNumber = WebServices.transformString(verseNumber, transformMaps.get(encodingName));										
									if (!firstLineFound)
									{
										firstLineFound = verseNumber.equals(si.start);
										if (firstLineFound)
										{
										 	firstLine = nextLine;
										 	writeLine = true;
										}
									}
									// Checked even before the start is found, so if the end number
									// comes first, the loop stops with nothing written.
									lastLineFound = verseNumber.equals(si.end);
								}
							}
							else
								writeLine = true;
							// Source lines are numbered from 0. lastLine ends as the end line's
							// index, or as the file's last line when the end never matches.
							lastLine = nextLine++;
							if (writeLine)
							{							
								bw.write(line);
								bw.write("\n");
								lineno++;
							}
						}
						br.close();
						oi.sourceFile = si.source;
						oi.startLineInSourceFile = firstLine;
						oi.endLineInSourceFile = lastLine;
					}
				}
				bw.close();			
				// A name with no old offsets counts as unchanged, so new virtual files raise no
				// warning.
				if ((i == 0) && !compare(oldVirtualFileOffsets.get(key), offsets))
				{
				 	if (errors.length() == 0)
				 		errors.append("Warnings reported during creation of virtual files\n");
				 	
				 	errors.append(String.format("New virtual file %s has different layout than old one\n", key));
				 	errors.append("Offsets before: ");
				 	String delim = "";
				 	for (OffsetInfo oinfo : oldVirtualFileOffsets.get(key))
				 	{				 		
				 		errors.append(String.format("%s%d", delim, oinfo.offsetInVirtualFile));
				 		delim = ", ";
				 	}
				 	errors.append("\nOffsets after: ");
				 	delim = "";
				 	for (OffsetInfo oinfo : offsets)
				 	{				 		
				 		errors.append(String.format("%s%d", delim, oinfo.offsetInVirtualFile));
				 		delim = ", ";
				 	}
				 	errors.append("\n");
				}
			}
		}
		if (errors.length() != 0)
		{
			// The collected warnings go to log.txt; the exception points there.
			BufferedWriter log = IOAssistance.openWriter("log.txt");
			log.write(errors.toString());
			log.close();
			// Thrown before the new offsets are stored. The virtual files are already rewritten,
			// but the configuration keeps the old offsets.
			throw(new Exception("Warnings generated. See log.txt."));			
		}
		// Replaces the stored offsets with those of the first supported encoding for every virtual
		// file.
		basicConfig.setVirtualFileOffset(virtualFileOffsets);
	}
	
	private boolean compare(ArrayList<OffsetInfo> oldOffsets,
			ArrayList<OffsetInfo> newOffsets)
	{
		OffsetInfo oldoi;
		OffsetInfo newoi;
		
		// No old layout means there is nothing to differ from.
		if (oldOffsets == null)
			return true;
		
		if (newOffsets.size() != oldOffsets.size())
			return false;
		
		int len = newOffsets.size();
		for (int i = 0; i < len; i++)
		{
			newoi = newOffsets.get(i);
			oldoi = oldOffsets.get(i);
			// Only the source start and end lines are compared; the virtual-file offsets and
			// source names are not.
			if ((newoi.startLineInSourceFile != oldoi.startLineInSourceFile) ||
					(newoi.endLineInSourceFile != oldoi.endLineInSourceFile))
				return false;
		}		
		return true;
	}
	
	/**
	 * Collects the bookmarks of a text map.
	 * @param bookmarks the list the bookmarks are added to
	 * @param textMap the text map to search for bookmarks
	 * @param lines the lines corresponding to the textMap
	 */
	public void getBookmarks(ArrayList<BookmarkInfo> bookmarks, ArrayList<TextMap> textMap,
			ArrayList<String> lines)
	{
		// For each bookmark entry, rows tabStartrow through tabEndrow inclusive are joined with no
		// separator and keyed by the start row. Rows 4 and 5 holding "A" and "B" give "AB" at row
		// 4.
		StringBuilder sbb = new StringBuilder();
		for (TextMap tm : textMap)
		{
			if (tm.type == Text.Type.Bookmark)
			{
				sbb.setLength(0);
				for (int i = tm.tabStartrow; i <= tm.tabEndrow; i++)
					sbb.append(lines.get(i));
				bookmarks.add(new BookmarkInfo(sbb.toString(), tm.tabStartrow));
			}
		}
	}
	
	@Override
	public String toString()
	{
		// Delegates to the annotation set.
		return annotations.toString();
	}
}
