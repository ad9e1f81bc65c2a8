/*
 * Reads annotation XML files from manuscript directories and turns them into reports: per-file
 * lists of annotation numbers grouped by kind or by comment tag, lists of annotations added since
 * a backup, text-search hits and a verse-to-annotation index. Annotations with selected text are
 * tied to rows of a text file named after the current text and an encoding, and searchRange and
 * processRange read those rows. reformat changes that encoding for the last manuscript: it backs
 * the directory up, then adjustAnnotationOffsets moves every start and end column through a
 * transcoder map and back, refusing any block that does not survive the round trip. The instance
 * fields hold the encodings, maps, cached line arrays and verse index that the private helpers
 * share, so each public method sets them before its helpers run.
 */
package org.torneren.catalogs;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.ResourceInputStreamImpPath;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

public class TextAnalyzer {
	/**
	 * Kinds of annotation, used as indexes into the list of per-kind maps that
	 * generateAnnotationsSummary returns and into types; the first seven follow from which of
	 * comment, markers and highlight exist.
	 */
	public static final int typeCommentOnly = 0;
	public static final int typeMarkersOnly = 1;
	public static final int typeHighlightOnly = 2;
	public static final int typeCommentMarkers = 3;
	public static final int typeCommentHighlight = 4;
	public static final int typeMarkersHighlight = 5;
	public static final int typeCommentMarkersHighlight = 6;
	public static final int typeError = 7;
	public static final int typeOutOfOrder = 8;
	public static final int typeLast = typeOutOfOrder;

	/**
	 * Display names in the same order as the type constants, so types[typeError] is "Error".
	 */
	public static String[] types = {
		"Comment only",
		"Markers only",
		"Highlight only",
		"Comment and markers",
		"Comment and highlight",
		"Markers and highlight",
		"Comment, markers and highlight",
		"Error",
		"Out of order"
	};

	/**
	 * Table of FSM arrays handed to every TransformMap built here, together with ris, which reads
	 * from the transcoders path.
	 */
	Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
	ResourceInputStream ris = new ResourceInputStreamImpPath("transcoders");

	ApplicationState appstate;
	/**
	 * Set by getEolLength for each text read; getEolLength lets only a value of 1 through.
	 */
	private int eolLength = 0;
	private String oldText;
	private String[] oldLines;
	private String newText;
	private String[] newLines;
	/**
	 * Line arrays per text file name, [0] in the old encoding and [1] in the new, filled by
	 * getTexts so that each file is read and split once per instance.
	 */
	private Hashtable<String, String[][]> textLines = new Hashtable<String, String[][]>();
	private String oldEncoding;
	private String newEncoding;
	private StringBuilder sb = new StringBuilder();
	private TransformMap tmOldNew;
	private TransformMap tmNewSLP1;
	private TransformMap tmSLP1Old;
	private TransformMap tmNewOld;
	private TransformMap tmOldSLP1;
	private TransformMap tmSLP1New;
	private TransformMap tm;
	/**
	 * Built by setupContexts: forwardContext converts old to new, and returnContext maps new back
	 * to old for the round-trip check.
	 */
	ConversionContext forwardContext;
	ConversionContext returnContext;
	/**
	 * Set by createVerseIndex before processRange adds to it; keys are verse numbers such as
	 * "1.2.3".
	 */
	private Hashtable<String, ArrayList<VerseAnnotation>> verseIndex;

	public TextAnalyzer(ApplicationState appstate) {
		this.appstate = appstate;
	}

	/**
	 * Checks and classifies every annotation of each XML file in the application's current
	 * annotations directory, writing problems to annotationSummary.txt under dirname. The result
	 * holds typeLast+1 maps, indexed by type constant, from file key to text like "see annotations
	 * 3, 5".
	 */
	public ArrayList<Hashtable<String,String>> generateAnnotationsSummary(String dirname, boolean useCurrentManuscript) throws Exception {
		Annotations annotations = new Annotations(appstate);
		ArrayList<Hashtable<String, String>> summary = new ArrayList<Hashtable<String, String>>();
		int commentOnly = 0;
		int markersOnly = 0;
		int highlightOnly = 0;
		int commentMarkers = 0;
		int commentHighlight = 0;
		int markersHighlight = 0;
		int commentMarkersHighlight = 0;
		String relativeDirname=null;

		for (int i = 0; i <= typeLast; i++)
			summary.add(new Hashtable<String, String>());
        // The part of dirname after the annotations root, passed to loadAnnotations; it stays null
        // when dirname is not under the root.
        Regex re = new Regex(dirname, String.format("%s/(.+)$", appstate.getAnnotationsRootDirectory()));
        if (re.find()) {
            relativeDirname = re.getGroup(1);
        }
		String outfile = dirname + "/annotationSummary.txt";
		BufferedWriter bw = IOAssistance.openWriter(outfile);
		File dir = new File(appstate.getAnnotationsCurrentDirectory());
		File[] ff = dir.listFiles();
		boolean errorReported = false;
		String filekey = null;
		ArrayList<AnnotationInfo> sortList = new ArrayList<AnnotationInfo>();

		for (File f : ff) {
			String filename = f.getAbsolutePath();
			String lastpart = f.getName();
			int n = 0;

			// Only names ending in .xml in any letter case pass, and hidden names starting with a
			// dot are skipped; the same filter recurs in every scan below.
			if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
				continue;

			// Sorting and the order check work per file, so the list starts empty for each.
			sortList.clear();

            // The file key is the name without directory and .xml, so "/a/b/012.xml" gives "012";
            // without a match the whole path is used.
            Regex rex = new Regex(filename, "[\\\\/]([^\\\\/]+)\\.xml$");

            if (rex.find())
                filekey = rex.getGroup(1);
            else
                filekey = filename;

			try {
				annotations.loadAnnotations(relativeDirname, f.getAbsolutePath());
			} catch (Exception ex) {
				// The writer is closed before the load failure is passed on.
				bw.close();
				throw ex;
			}
			ArrayList<AnnotationInfo> ais = annotations.getAnnotations();
			for (AnnotationInfo ai : ais) {
				String msg = null;
				// Numbers are one-based in file order and are saved on the annotation for the
				// out-of-order report.
				n++;
				ai.setSequenceNumber(n);

				// Checks run in order and only the first failing one is reported; -1 marks an
				// undefined coordinate or row.
				errorReported = false;
				if (!ai.getLeftBracketExists() && ai.getRightBracketExists()) {
					msg = String.format("annotation %d. Right bracket with no left bracket", n);
				}
				// A point is partial when exactly one coordinate is -1: X1=-1 with Y1=40 fails,
				// while both at -1 passes.
				if (msg == null && ((ai.getNormalizedX1() == -1 || ai.getNormalizedY1() == -1) && (ai.getNormalizedX1() != ai.getNormalizedY1()))) {
					msg = String.format("annotation %d. Partially defined start point.", n);
				}
				if (msg == null && ((ai.getNormalizedX2() == -1 || ai.getNormalizedY2() == -1) && (ai.getNormalizedX2() != ai.getNormalizedY2()))) {
					msg = String.format("annotation %d. Partially defined end point.", n);
				}
				if (msg == null && (ai.getNormalizedX2() != -1 && ai.getNormalizedX1() == -1)) {
					msg = String.format("annotation %d. End point exists without a start point.", n);
				}
				if (msg == null && (ai.getTextStart(appstate.getTextMap()).row != -1) && (ai.getTextEnd(appstate.getTextMap()).row == -1)) {
					msg = String.format("annotation %d. Start text offset exists without an end text offset.", n);
				}
				if (msg == null && (ai.getTextEnd(appstate.getTextMap()).row != -1) && (ai.getTextStart(appstate.getTextMap()).row == -1)) {
					msg = String.format("annotation %d. End text offset exists without a start text offset.", n);
				}

				if (msg != null) {
					errorReported = true;
					bw.write(filename);
					bw.write(" ");
					bw.write(msg);
					bw.write("\n");
					// The error map keeps only the last message of a file, while the report file
					// gets every one.
					summary.get(typeError).put(filekey, msg);
				}
				if (!errorReported) {
					int type = -1;
					// Markers exist when the start x is set; a highlight exists when the text
					// start is not (-1, -1).
					boolean commentExists = ai.getComment() != null && ai.getComment().length() != 0;
					boolean markersExist = ai.getNormalizedX1() != -1;
					boolean highlightExists = !ai.getTextStart(appstate.getTextMap()).equals(new TextPoint(-1, -1));
					if (commentExists) {
						if (markersExist && highlightExists) {
							commentMarkersHighlight++;
							type = typeCommentMarkersHighlight;
						} else if (markersExist) {
							commentMarkers++;
							type = typeCommentMarkers;
						} else if (highlightExists) {
							commentHighlight++;
							type = typeCommentHighlight;
						} else {
							commentOnly++;
							type = typeCommentOnly;
						}
					} else {
						if (markersExist && highlightExists) {
							markersHighlight++;
							type = typeMarkersHighlight;
						} else if (markersExist) {
							markersOnly++;
							type = typeMarkersOnly;
						} else if (highlightExists) {
							highlightOnly++;
							type = typeHighlightOnly;
						}
					}
					// Reached only when there is no comment, no markers and no highlight.
					if (type == -1) {
						bw.close();
						throw new Exception("Why is type -1");
					}
					// Only annotations with both markers and highlight take part in the order
					// check.
					if (type == typeMarkersHighlight || type == typeCommentMarkersHighlight) {
						sortList.add(ai);
					}
					// The first number gives "see annotation 3"; at the second, index 14 is the
					// space after "annotation", so the text becomes "see annotations 3" and then
					// "see annotations 3, 5"; later numbers find 's' at index 14 and only append.
					String s = summary.get(type).get(filekey);
					String delim = ", ";
					if (s == null) {
						s = "see annotation";
						delim = " ";
					} else {
						// switch to the plural once a second number is listed
						if (s.charAt(14) == ' ')
							s = "see annotations " + s.substring(15);
					}
					summary.get(type).put(filekey, String.format("%s%s%d", s, delim, n));
				}
			}
			// With two or more such annotations the list is sorted by text start, and each
			// neighbour pair is then checked, stopping at the first pair out of order.
			int len = sortList.size();
			if (len > 1) {
				sortAnnotations(sortList);
				boolean okay = true;
				for (int i = 0; i < len - 1 && okay; i++) {
					AnnotationInfo ai1 = sortList.get(i);
					AnnotationInfo ai2= sortList.get(i+1);
					// A pair passes when the next Y1 exceeds the previous Y1 by over 50, e.g. 100
					// then 180, or when the next Y1 is at most 50 past the previous Y2 and the
					// previous X1 is less than the next X2.
					okay = (ai2.getNormalizedY1() - ai1.getNormalizedY1()) > 50 || ((ai2.getNormalizedY1() - ai1.getNormalizedY2()) <= 50 && (ai1.getNormalizedX1() < ai2.getNormalizedX2()));
					if (!okay) {
						Hashtable<String,String> h = summary.get(typeOutOfOrder);
						String s = h.get(filekey);
						if (s == null)
							s = "see annotations";
						// Failing pairs are listed by their sequence numbers, as "see annotations
						// 4 & 5".
						s = String.format("%s %d & %d", s, ai1.getSequenceNumber(), ai2.getSequenceNumber());
						h.put(filekey, s);
					}
				}
			}
		}
		bw.close();
		return summary;
	}


	/**
	 * Files each annotation comment of the chosen manuscripts under the first comment tag whose
	 * description it contains, and records every comment, lowercased with file key and zero-based
	 * position, in appstate.commentsList. The result has one map per tag, indexed by the tag's
	 * position before sorting, from file key to one-based annotation numbers.
	 */
	public ArrayList<Hashtable<String,String>> generateCommentsSummary(String dirname, boolean useCurrentManuscript) throws Exception {
		String relativeDirname=null;
		Annotations annotations = new Annotations(appstate);
		appstate.commentsList = new ArrayList<RawComment>();
		ArrayList<Hashtable<String, String>> summary = new ArrayList<Hashtable<String, String>>();
        Regex re = new Regex(dirname, String.format("%s/(.+)$", appstate.getAnnotationsRootDirectory()));
        if (re.find()) {
            relativeDirname = re.getGroup(1);
        }
		String outfile = dirname + "/commentSummary.txt";
		BufferedWriter bw = IOAssistance.openWriter(outfile);
		ArrayList<String> allManuscriptDirectories=null;
		// Either the last manuscript only or all manuscript directories; directories missing under
		// the text's annotation folder are skipped.
		if (useCurrentManuscript) {
			allManuscriptDirectories = new ArrayList<String>();
			allManuscriptDirectories.add(appstate.getLastManuscript());
		} else
			allManuscriptDirectories = appstate.getAllManuscriptDirectories();
		ArrayList<CommentInfo> tags = appstate.getCommentTags();
		// Sequence numbers are taken before sorting, so result indexes follow the tags' original
		// order while matching follows the sorted order.
		for (int i = 0; i < tags.size(); i++) {
			tags.get(i).sequenceNumber = i;
			summary.add(new Hashtable<String, String>());
		}
		Collections.sort(tags);
		String archetypeDirectory = String.format("%s/%s", appstate.getAnnotationsRootDirectory(), appstate.getLastText());
		for (String dn : allManuscriptDirectories) {
			File df = new File(String.format("%s/%s", archetypeDirectory, dn));
			if (!df.exists())
				continue;
			File[] ff = df.listFiles();
			String filekey = null;
			for (File f : ff) {
				String filename = f.getAbsolutePath();
				int n = 0;
				String lastpart = f.getName();
				if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
					continue;
                Regex rex = new Regex(filename, "[\\\\/]([^\\\\/]+)\\.xml$");
                rex.find();
                filekey = rex.getGroup(1);
				try {
					annotations.loadAnnotations(relativeDirname, f.getAbsolutePath());
				} catch (Exception ex) {
					bw.close();
					throw ex;
				}
				ArrayList<AnnotationInfo> ais = annotations.getAnnotations();
				n = 0;
				for (AnnotationInfo ai : ais) {
					if (ai.getComment() != null && ai.getComment().length() > 0) {
						String comment = ai.getComment();
						appstate.commentsList.add(new RawComment(comment.toLowerCase(), filekey, n));
						// The break keeps each comment under a single tag, the first in sorted
						// order whose description is a substring; matching is case-sensitive on
						// the original comment.
						for (CommentInfo ci : tags) {
							if (comment.indexOf(ci.description) != -1) {
								String s = summary.get(ci.sequenceNumber).get(filekey);
								String delim = ", ";
								if (s == null) {
									s = "see annotation";
									delim = " ";
								} else {
									if (s.charAt(14) == ' ')
										s = "see annotations " + s.substring(15);
								}
								// Numbers in the summary are one-based (n+1), while RawComment
								// gets the zero-based n.
								summary.get(ci.sequenceNumber).put(filekey, String.format("%s%s%d", s, delim, n+1));
								break;
							}
						}
					}
					n++;
				}
			}
		}
		Collections.sort(tags, new CommentInfo(""));
		bw.close();
		return summary;
	}

	/**
	 * Lists, per XML file in currentDirectory, the zero-based positions of annotations that have
	 * no equal in the backup file of the same name, plus a negative entry when the backup had
	 * more. Returns null when backupDirectory does not exist; files present only in the backup are
	 * not looked at.
	 */
	public ArrayList<VerseAnnotationCollection> generateDifferencesSummary(String currentDirectory, String backupDirectory, boolean useCurrentManuscript) throws Exception {
		if (!(new File(backupDirectory)).exists())
			return null;
		Annotations annotations = new Annotations(appstate);
		File dir = new File(currentDirectory);
		File[] ff = dir.listFiles();
		String backedUpFileName = null;
		ArrayList<VerseAnnotationCollection> summary = new ArrayList<VerseAnnotationCollection>();

		Annotations backupAnnotations = new Annotations(appstate);
		for (File f : ff) {
			VerseAnnotationCollection vac = null;
			String filename = f.getAbsolutePath();
			String lastpart = f.getName();
			if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
				continue;

			Regex rex = new Regex(filename, "[\\\\/]([^\\\\/]+)\\.xml$");
			rex.find();
			String backupKey = rex.getGroup(1);
			// The backup file is found by the same file key, e.g. "012" gives
			// backupDirectory/012.xml.
			backedUpFileName =String.format("%s/%s.xml", backupDirectory, backupKey);

			annotations.loadAnnotations(currentDirectory, f.getAbsolutePath());
			ArrayList<AnnotationInfo> ais = annotations.getAnnotations();
			File bfn = new File(backedUpFileName);
			if (bfn.exists()) {
				backupAnnotations.loadAnnotations(backupDirectory, bfn.getAbsolutePath());
				ArrayList<AnnotationInfo> bais = backupAnnotations.getAnnotations();
				// a negative number records how many annotations were removed
				if (bais.size() > ais.size())
					vac = updatevac(vac, backupKey, -(bais.size() - ais.size()), summary);
				// Each current annotation is compared with every backup one, so a match anywhere
				// in the backup counts; e.g. 5 backup and 3 current annotations first record -2.
				int n = 0;
				for (AnnotationInfo ai : ais) {
					boolean found = false;
					for (AnnotationInfo bai :bais) {
						if (ai.compare(bai)) {
							found = true;
							break;
						}
					}
					if (!found) {
						vac = updatevac(vac, backupKey, n, summary);
					}
					n++;
				}
			} else {
				// With no backup file, every annotation counts as new: positions 0 to size-1.
				int len = ais.size();
				for (int i = 0; i < len; i++) {
					vac = updatevac(vac, backupKey, i, summary);
				}
			}
		}
		return summary;
	}

	/**
	 * Creates the file's collection on the first number and adds it to summary, so a file appears
	 * at most once and only when something was recorded; later numbers are appended.
	 */
	private VerseAnnotationCollection updatevac(VerseAnnotationCollection vac, String backupKey, int n, ArrayList<VerseAnnotationCollection>summary) {
		if (vac == null) {
			vac = new VerseAnnotationCollection(backupKey, n);
			summary.add(vac);
		} else
			vac.annotationNumbers.add(n);
		return vac;
	}

	// The encodingType file holds one entry for each tab. A manuscript whose record has no entry
	// at the current tab gives its first entry.
	private String readEncodingEntry(String manuscriptDirectory) throws Exception {
		String[] entries = appstate.readEncodingFile(manuscriptDirectory);
		int tab = appstate.getCurrentTabNumber();
		return entries[tab < entries.length ? tab : 0];
	}

	/**
	 * Fills foundImages with annotations whose selected rows contain a match for the regex query,
	 * grouped by manuscript directory and file.
	 */
	public void searchForText(boolean useCurrentManuscript, String query, ArrayList<VerseAnnotationEx> foundImages) throws Exception {
		useCurrentManuscript = true;
		Annotations annotations = new Annotations(appstate);

		foundImages.clear();
		String textFilename = appstate.getLastText();
		String textDirectory = appstate.basicConfig.getTextDirectory();
		ArrayList<String> allManuscriptDirectories = null;
		if (useCurrentManuscript) {
			allManuscriptDirectories = new ArrayList<String>();
			allManuscriptDirectories.add(appstate.getLastManuscript());
		} else
			allManuscriptDirectories = appstate.getAllManuscriptDirectories();
		String archetypeDirectory = String.format("%s/%s", appstate.getAnnotationsRootDirectory(), appstate.getLastText());

		for (String dn : allManuscriptDirectories) {
			File df = new File(String.format("%s/%s", archetypeDirectory, dn));
			if (!df.exists())
				continue;

			String encodingTypeFile = df.getAbsolutePath() + "/encodingType";
			String encodingType = null;

			// The manuscript's encodingType file picks the encoding, else the application default;
			// the text path is then the text directory plus name.encoding.
			if ((new File(encodingTypeFile)).exists())
				encodingType = readEncodingEntry(df.getAbsolutePath());
			else
				encodingType = appstate.getDefaultEncoding();
			String textPath = String.format("%s/%s.%s", textDirectory, textFilename, encodingType);
			String text = IOAssistance.readEntireFile(textPath);

			String map = String.format("*:slp1->%s", encodingType);
			tm = new TransformMap(map, ris, fsmh);

			String encoding = appstate.getEncoding();
			if (appstate.getSearchWithSLP1() && !encoding.equals("slp1")) {
				// shield regex metacharacters from the transcoder with control characters
				query = query.replaceAll("\\\\", "\1");
				query = query.replaceAll("\\[", "\2");
				query = query.replaceAll("\\]", "\3");
				// After transcoding from SLP1, a backslash placeholder that comes back as [\1]
				// becomes a backslash again, and the bracket placeholders are restored after
				// removeBraces has run, so the query's own character classes survive.
				query = WebServices.transformString(query, tm);
				query = query.replaceAll("\\[\1\\]", "\\\\");
				query = Utils.removeBraces(query, '[');
				query = query.replaceAll("\2", "[");
				query = query.replaceAll("\3", "]");
			}
			// getEolLength throws unless the text's first whitespace or control character is a
			// one-character line end, so rows split on "\n" line up with the annotations' rows.
			String[] lines = text.split("\n");
			eolLength = getEolLength(text);
			String path = String.format("%s/%s/%s", appstate.basicConfig.getAnnotationsRootDirectory(), appstate.getLastText(), dn);
			File dir = new File(path);
			File[] ff = dir.listFiles();

			for (File f : ff) {
				String filename = f.getAbsolutePath();
				String lastpart = f.getName();
				int n;

				if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
					continue;
				try {
					annotations.loadAnnotations(path, f.getAbsolutePath());
					ArrayList<AnnotationInfo> ais = annotations.getAnnotations();
					n = 0;

					for (AnnotationInfo ai : ais) {
						// Only annotations with selected text are searched, with their start and
						// end resolved through the application's text map.
						if (ai.hasSelectedText())
							searchRange(dn, n, filename, ai.getTextStart(appstate.getTextMap()), ai.getTextEnd(appstate.getTextMap()), lines, query, foundImages);
						n++;
					}
				} catch (Exception ex) {
					// Any failure while loading or searching a file is reported as bad XML in that
					// file.
					throw new Exception(String.format("%s probably has bad XML in it. Please fix, change extension to something other than .xml or remove from directory.", filename));
				}
			}
		}
	}

	/**
	 * Bubble sort by text start row, then column; each pass shrinks the range by one because the
	 * largest so far has settled at the end, and sorting stops after a pass with no swap.
	 */
	private void sortAnnotations(ArrayList<AnnotationInfo> list) {
		int len = list.size();
		int j = len-1;
		boolean sorted = false;
		while (!sorted) {
			sorted = true;
			for (int i = 0; i < j; i++) {
				AnnotationInfo ai1 = list.get(i);
				AnnotationInfo ai2= list.get(i+1);
				if (ai1.getTextStart(appstate.getTextMap()).row > ai2.getTextStart(appstate.getTextMap()).row || (ai1.getTextStart(appstate.getTextMap()).row == ai2.getTextStart(appstate.getTextMap()).row) && (ai1.getTextStart(appstate.getTextMap()).col > ai2.getTextStart(appstate.getTextMap()).col)) {
					sorted = false;
					list.set(i, ai2);
					list.set(i+1, ai1);
				}
			}
			j--;
		}
	}

	/**
	 * True as soon as one annotation in any XML file of dirname has selected text; later files are
	 * not loaded.
	 */
	public boolean haveSelectedText(String dirname) throws Exception {
		Annotations annotations = new Annotations(appstate);
		boolean rc = false;
		File dir = new File(dirname);
		File[] ff = dir.listFiles();
		for (File f : ff) {
			String lastpart = f.getName();
			if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
				continue;
			annotations.loadAnnotations(dirname, f.getAbsolutePath());
			ArrayList<AnnotationInfo> ais = annotations.getAnnotations();
			for (AnnotationInfo ai : ais) {
				if (ai.hasSelectedText()) {
					rc = true;
					break;
				}
			}
			if (rc)
				break;
		}
		return rc;
	}

	/**
	 * Backs up the manuscript's annotation directory to a temp directory before any offsets are
	 * rewritten. If an exception occurs after that, the directory is deleted and restored from
	 * that copy. It returns true only when the offsets and the encoding file were both written.
	 */
	public boolean reformat(String oldEncoding, String newEncoding, StringBuilder result) {
		String path = null;
		File tempDirectory = null;
		boolean modified = false;

		try {
			this.oldEncoding = oldEncoding;
			this.newEncoding = newEncoding;
			String lastManuscript = appstate.getLastManuscript();
			path = String.format("%s/%s/%s", appstate.basicConfig.getAnnotationsRootDirectory(), appstate.getManuscriptType(), lastManuscript);

			// The backup goes to temp/type/manuscript_oldEncoding_dateTime, relative to the
			// working directory.
			tempDirectory = new File(String.format("temp/%s/%s_%s_%s", appstate.getManuscriptType(), lastManuscript, oldEncoding, Utils.getDateTime()));
			tempDirectory.mkdirs();
			// Offsets are rewritten, and a backup taken, only when the directory has selected
			// text; otherwise only the encoding file changes.
			if (appstate.haveSelectedText(path)) {
				modified = true;

				if (!Utils.copyDirectory(new File(path), tempDirectory))
				{
					Utils.displayError("Attempt to backup directory failed. Nothing converted.");
					return false;
				}
				adjustAnnotationOffsets(path, lastManuscript, result);
			}
			// The encoding file is written after the offsets, so a failed conversion leaves the
			// old encoding recorded.
			appstate.saveEncodingFile(path, newEncoding);
			if (modified)
				Utils.deleteDirectory(tempDirectory);
			return true;
		} catch (Exception ex) {
			try {
				// The message goes to log.txt in the working directory before any restore is
				// tried.
				BufferedWriter log = IOAssistance.openWriter("log.txt");
				log.write(ex.getMessage() + "\n");
				log.close();
			} catch (Exception e) {}
			// Without a finished backup nothing was changed, and nothing is to be restored.
			boolean success = !modified;
			// Restoring deletes the live directory and copies the backup over it; the backup is
			// kept when either step fails.
			if (modified && Utils.deleteDirectory(new File(path))) {
				if (Utils.copyDirectory(tempDirectory, new File(path))) {
					Utils.deleteDirectory(tempDirectory);
					success = true;
					Utils.displayError("Something went wrong. However, your annotation directory was successfully restored. See log.txt for details.");
				}
			}
			if (!success)
				Utils.displayError("Something went wrong and attempt to restore original annotation directory also failed. Hope you have a backup.");
		}
		return false;
	}

	/**
	 * Rebuilds the given map from verse number to the annotations whose selected rows fall in that
	 * verse, for the chosen manuscripts, then writes it sorted to verseIndexAll.txt. The map is
	 * also kept in verseIndex because processRange fills it.
	 */
	public void createVerseIndex(Hashtable<String, ArrayList<VerseAnnotation>> verseIndex, boolean useCurrentManuscript) throws Exception {
		Annotations annotations = new Annotations(appstate);
		this.verseIndex = verseIndex;

		verseIndex.clear();
		String textFilename = appstate.getLastText();
		String textDirectory = appstate.basicConfig.getTextDirectory();

		ArrayList<String> allManuscriptDirectories = null;
		if (useCurrentManuscript) {
			allManuscriptDirectories = new ArrayList<String>();
			allManuscriptDirectories.add(appstate.getLastManuscript());
		} else
			allManuscriptDirectories = appstate.getAllManuscriptDirectories();
		String archetypeDirectory = String.format("%s/%s", appstate.getAnnotationsRootDirectory(), appstate.getLastText());
		for (String dn : allManuscriptDirectories) {
			File df = new File(String.format("%s/%s", archetypeDirectory, dn));
			if (!df.exists())
				continue;
			String encodingTypeFile = df.getAbsolutePath() + "/encodingType";
			String encodingType = null;

			if ((new File(encodingTypeFile)).exists())
				encodingType = readEncodingEntry(df.getAbsolutePath());
			else
				encodingType = appstate.getDefaultEncoding();

			String textPath = String.format("%s/%s.%s", textDirectory, textFilename, encodingType);
			String text = IOAssistance.readEntireFile(textPath);
			String[] lines = text.split("\n");
			eolLength = getEolLength(text);

			String path = String.format("%s/%s/%s", appstate.basicConfig.getAnnotationsRootDirectory(), appstate.getLastText(), dn);
			File dir = new File(path);
			File[] ff = dir.listFiles();
			for (File f : ff) {
				String filename = f.getAbsolutePath();
				String lastpart = f.getName();
				int n;
				if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
					continue;
				try {
					annotations.loadAnnotations(path, f.getAbsolutePath());
					ArrayList<AnnotationInfo> ais = annotations.getAnnotations();
					n = 0;
					for (AnnotationInfo ai : ais) {
						if (ai.hasSelectedText())
							processRange(dn, n, filename, ai.getTextStart(appstate.getTextMap()), ai.getTextEnd(appstate.getTextMap()), lines, text);
						n++;
					}
				} catch (Exception ex) {
					throw new Exception(String.format("%s probably has bad XML in it. Please fix, change extension to something other than .xml or remove from directory.", filename));
				}
			}
		}
		// Keys sort as strings, so "10" comes before "2".
		Enumeration<String> en = verseIndex.keys();
		ArrayList<String> a = new ArrayList<String>();
		while(en.hasMoreElements())
			a.add(en.nextElement());
		Collections.sort(a);
		try {
			BufferedWriter bw = IOAssistance.openWriter("verseIndexAll.txt");
			for (String s: a) {
				bw.write(s);
				ArrayList<VerseAnnotation> aa = verseIndex.get(s);
				// A star marks verses with more than one annotation; each annotation is printed as
				// directory/ then the digits before .xml plus .jpg, so ".../012.xml" gives
				// "012.jpg".
				if (aa.size() > 1)
					bw.write("*");
				bw.write(" ");
				for (VerseAnnotation f : aa) {
					if (f.manuscriptDirectory != null)
						bw.write(String.format("%s/", f.manuscriptDirectory));
					Regex re = new Regex(f.filename, "(\\d*)\\.xml$");
					if (re.find())
						bw.write(re.getGroup(1) + ".jpg");
					else
						bw.write(f.filename);
					bw.write(" ");
				}
				bw.write("\n");
			}
			bw.close();
		} catch(Exception ex) {}
	}

	/**
	 * Rewrites the columns of every current-tab annotation in the old encoding under
	 * annotationsPath, saving each changed file, and appends a before/after description to result
	 * when a block fails the round trip.
	 */
	private void adjustAnnotationOffsets(String annotationsPath, String manuscriptDirectory, StringBuilder result) throws Exception {
		String map = String.format("*:%s->%s", oldEncoding, newEncoding);
		tmOldNew = new TransformMap(map, ris, fsmh);
		map = String.format("*:%s->%s", newEncoding, oldEncoding);
		tmNewOld = new TransformMap(map, ris, fsmh);
		// Contexts are built here, before any text is read; their line arrays are set again for
		// each block below.
		setupContexts();
		File dir = new File(annotationsPath);
		File[] ff = dir.listFiles();
		for (File f : ff) {
			String filename = f.getAbsolutePath();
			String lastpart = f.getName();
			if ((!lastpart.toLowerCase().endsWith(".xml")) || lastpart.charAt(0) == '.')
				continue;
			appstate.annotations.loadAnnotations(annotationsPath, f.getAbsolutePath());
			ArrayList<AnnotationInfo> ais = appstate.annotations.getAnnotations();
			boolean selectedText = false;
			int n = 0;
			for (AnnotationInfo ai : ais) {
				n++;
				// hasOldEncoding is read before setEncoding, so an annotation switched here still
				// has its blocks converted.
				boolean isCurrentTab = ai.getTabNumber() == appstate.getCurrentTabNumber();
				boolean hasOldEncoding = ai.getEncoding().equals(oldEncoding);
				if (isCurrentTab && hasOldEncoding)
					ai.setEncoding(newEncoding);
				// Annotations without selected text or in another encoding are left as they are;
				// old-encoding annotations on other tabs pass this test but are skipped below.
				if (!ai.hasSelectedText() || !hasOldEncoding)
					continue;
				if (isCurrentTab) {
					selectedText = true;
					ArrayList<TextBlock> textBlocks = ai.getTextMarkers();
					int len = textBlocks.size();
					for (int i = 0; i < len; i++) {
						TextBlock textBlock = textBlocks.get(i);
						// Loads or reuses both line arrays for the block's text file; the return
						// context takes them swapped.
						getTexts(textBlock.filename);

						forwardContext.oldLines = oldLines;
						forwardContext.newLines = newLines;
						returnContext.oldLines = newLines;
						returnContext.newLines = oldLines;
						TextBlock newtb = adjustColumns(textBlock.filename, textBlock, forwardContext);

						// convert back to verify the round trip yields the original block
						TextBlock oldtb = adjustColumns(textBlock.filename, newtb, returnContext);

						// A block must come back to its exact start and end after old to new to
						// old; otherwise the texts are reported and the exception ends the whole
						// conversion, which reformat answers by restoring the backup.
						if (!textBlock.isEqualTo(oldtb)) {
							result.append(String.format("%s: annotation %d\n", filename, n));
							result.append(getAnnotationText(textBlock, oldLines));
							result.append("\nadjusted to\n");
							result.append(getAnnotationText(newtb, newLines));
							result.append("\n\n");
							throw new Exception(String.format("%s, annotation %d before=%d.%d, after roundtrip=%d.%d", filename, n, textBlock.startRow, textBlock.startCol, oldtb.startRow, oldtb.startCol));
						}
						textBlocks.set(i, newtb);
					}
					ai.setEncoding(newEncoding);
				}
			}
			// A file is written back only when one of its annotations was converted.
			if (selectedText)
				appstate.annotations.toXml(appstate.annotations.getResolvedWidth());
		}
	}

	/**
	 * Joins the block's text with start and end columns inclusive: rows 2 to 3 with startCol 4 and
	 * endCol 1 take row 2 from index 4 and the first two characters of row 3, with no line break
	 * between rows.
	 */
	private String getAnnotationText(TextBlock tb, String[] lines) {
		StringBuilder sbb = new StringBuilder();
		for (int i = tb.startRow; i <= tb.endRow; i++) {
			String line = lines[i];
			if (i == tb.startRow)
				line = line.substring(tb.startCol, i == tb.endRow ? tb.endCol+1 : line.length());
			else if (i == tb.endRow)
				line = line.substring(0, tb.endCol+1);
			sbb.append(line);
			}
		return sbb.toString();
	}
	/**
	 * Both files must have the same number of lines, since rows carry over unchanged and only
	 * columns move. Two lines of two spaces are appended to each text before splitting, so "ab\n"
	 * becomes "ab", "  ", "  ".
	 */
	private void getTexts(String textFilename) throws Exception {
		if (textLines.get(textFilename) != null) {
			oldLines = textLines.get(textFilename)[0];
			newLines = textLines.get(textFilename)[1];
		} else {
			String textDirectory = appstate.basicConfig.getTextDirectory();
			String oldFilename = String.format("%s/%s.%s", textDirectory, textFilename, oldEncoding);
			oldText = IOAssistance.readEntireFile(oldFilename);
			oldText += "  \n  \n";
			String newFilename = String.format("%s/%s.%s", textDirectory, textFilename, newEncoding);
			newText = IOAssistance.readEntireFile(newFilename);
			newText += "  \n  \n";
			oldLines = oldText.split("\n");
			newLines = newText.split("\n");
			if (oldLines.length != newLines.length)
				throw new Exception(String.format("%s has %d lines but %s has %d lines. They should be the same!", oldFilename, oldLines.length, newFilename, newLines.length));
			textLines.put(textFilename, new String[][]{oldLines, newLines});
		}
	}

	/**
	 * The return context swaps every old and new field, so the same adjustColumns serves both
	 * directions.
	 */
	private void setupContexts() {
		forwardContext = new ConversionContext();
		forwardContext.oldEncoding = oldEncoding;
		forwardContext.newEncoding = newEncoding;
		forwardContext.oldText = oldText;
		forwardContext.oldLines = oldLines;
		forwardContext.newText = newText;
		forwardContext.newLines = newLines;
		forwardContext.tmOldNew = tmOldNew;
		forwardContext.tmNewSLP1 = tmNewSLP1;
		forwardContext.tmSLP1Old = tmSLP1Old;

		returnContext = new ConversionContext();
		returnContext.oldEncoding = newEncoding;
		returnContext.newEncoding = oldEncoding;
		returnContext.oldText = newText;
		returnContext.oldLines = newLines;
		returnContext.newText = oldText;
		returnContext.newLines = oldLines;
		returnContext.tmOldNew = tmNewOld;
		returnContext.tmNewSLP1 = tmOldSLP1;
		returnContext.tmSLP1Old = tmSLP1New;
	}

	/**
	 * Rows are kept; each column is found by marking its character with char 4, transcoding the
	 * whole line and taking the marker's new index. E.g. "abc" with col 1 becomes "a", marker,
	 * "bc"; if the map turns 'a' into two characters, the new column is 2.
	 */
	private TextBlock adjustColumns(String filename, TextBlock tb, ConversionContext cc) throws Exception {
		String oldLine = insertMarker(cc.oldLines[tb.startRow], tb.startCol);
		TextBlock newtb = new TextBlock(tb);
		newtb.startCol = findMarker(WebServices.transformString(oldLine, cc.tmOldNew));
		oldLine = insertMarker(cc.oldLines[tb.endRow], tb.endCol);
		newtb.endCol = findMarker(WebServices.transformString(oldLine, cc.tmOldNew));
		return newtb;
	}

	/**
	 * The marker goes before the character at col; a col at or past the line end adds no marker.
	 */
	private String insertMarker(String line, int col) {
		sb.setLength(0);
		int len = line.length();
		for (int i = 0; i < len; i++) {
			if (i == col)
				sb.append((char) 4);
			sb.append(line.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Returns the index of the first char 4, or -1 when the transform dropped it or none was
	 * inserted.
	 */
	private int findMarker(String line) {
		int len = line.length();
		for (int i = 0; i < len; i++) {
			if (line.charAt(i) == 4)
				return i;
		}
		return -1;
	}

	/**
	 * Files the annotation under the verse of each row of the range: the verse number that the row
	 * holds or, for a row with none, that of the next row that has one. Each verse once.
	 */
	private void processRange(String manuscriptDirectory, int annotationNumber, String filename, TextPoint textStart, TextPoint textEnd, String[] lines, String text) {
		ArrayList<String> verses = new ArrayList<String>();
		// Verse numbers are digit runs with optional dotted parts, e.g. "12" or "1.2.3"; only the
		// first match in a row counts.
		Regex re = new Regex("", "\\p{Nd}+(\\.\\p{Nd}+)*");
		for (int i = textStart.row; i <= textEnd.row; i++) {
			// A row without a number takes that of the first later row with one; a row with none
			// from there to the end adds nothing.
			for (int j = i; j < lines.length; j++) {
				re.reset(lines[j]);
				if (re.find()) {
					if (!verses.contains(re.getGroup(0)))
						verses.add(re.getGroup(0));
					break;
				}
			}
		}
		for (String verse : verses) {
			if (verseIndex.get(verse) == null)
				verseIndex.put(verse, new ArrayList<VerseAnnotation>());
			verseIndex.get(verse).add(new VerseAnnotation(manuscriptDirectory, filename, annotationNumber));
		}
	}


	/**
	 * Adds the annotation once, on its first row matching the query; an existing entry for the
	 * same directory and file gets the number appended, else a new entry is created.
	 */
	private void searchRange(String manuscriptDirectory, int annotationNumber, String filename, TextPoint textStart, TextPoint textEnd, String[] text, String query, ArrayList<VerseAnnotationEx> foundImages) throws Exception {
		for (int i = textStart.row; i <= textEnd.row; i++) {
			Regex re = new Regex(text[i], query);
			if (re.find()) {
				for (VerseAnnotationEx va : foundImages) {
					if (va.manuscriptDirectory.equals(manuscriptDirectory) && va.filename.equals(filename)) {
						va.annotationNumbers.add(annotationNumber);
						return;
					}
				}
				foundImages.add(new VerseAnnotationEx(manuscriptDirectory, filename, annotationNumber));
				return;
			}
		}
	}
	/**
	 * Looks only at the first character at or below a space: '\r' gives 2, anything else 1, and
	 * text with none gives 0. Any result other than 1 throws, so "a b\r\n" passes because the
	 * space comes first.
	 */
	int getEolLength(String text) throws Exception {
		int len = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) <= ' ') {
				// A carriage return starts a two-character line end ("\r\n").
				if (text.charAt(i) == '\r')
					len = 2;
				else
					len = 1;
				break;
			}
		}
		if (len != 1)
			throw new Exception("eolLength != 1");
		return len;
	}

	public void fixupShift() {
	}

	// difference between an offset counting each ';' as three characters and the raw offset
	private int computeAdjustment(String text, int offset) {
		int oldOffset = 0;
		int newOffset = 0;
		while (oldOffset != offset) {
			char ch = text.charAt(newOffset);
			if (ch == ';')
				oldOffset += 2;
			oldOffset++;
			newOffset++;
		}
		return oldOffset - newOffset;
	}
}
