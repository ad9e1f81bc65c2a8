/*
 * Tests ApplicationState against the sample catalog in the working directory. Each test starts
 * from Fixture.clean and opens page 0001 of the first manuscript through Fixture.open. The tests
 * cover the saved state file, catalog lookups, display defaults, tab encodings, saving and
 * reloading annotations with their scaling, bookmarks and directory settings. Because the state is
 * written to disk, a test checks what was saved by opening the page again.
 */
package org.torneren.catalogs;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.torneren.CatalogRecord;
import org.torneren.Text;

public class ApplicationStateTest
{
	@Before
	public void setUp()
	{
		// Removing files left by earlier tests keeps each test independent of run order.
		Fixture.clean();
	}

	@Test
	public void savedStateIsReadBack() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		state.setLastTextIdx(0);
		state.setLastManuscriptIdx(2);
		state.setLastPageIdx(1);
		state.saveState();
		// A fresh open reads the three saved indexes back from disk.
		state = Fixture.open("0001");
		assertEquals(Arrays.asList(0, 2, 1), Arrays.asList(state.getLastTextIdx(), state.getLastManuscriptIdx(), state.getLastPageIdx()));

		// If one field of state.txt is not a number, all three indexes read as -1, not just the
		// bad one.
		FileWriter fw = new FileWriter("state.txt");
		fw.write("0,x,1");
		fw.close();
		state = Fixture.open("0001");
		assertEquals(Arrays.asList(-1, -1, -1), Arrays.asList(state.getLastTextIdx(), state.getLastManuscriptIdx(), state.getLastPageIdx()));
	}

	@Test
	public void catalogListsTypesRecordsTabsAndPages() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		assertEquals(Arrays.asList("rv"), state.getManuscriptTypes());
		ArrayList<CatalogRecord> records = state.getDirectories("rv");
		assertEquals(1, records.size());
		assertEquals("ms1", records.get(0).directory);
		assertEquals("text", state.getTabName(0));
		assertEquals("rv", records.get(0).tabs.get(0).texts.get(0).ref);
		assertEquals(Arrays.asList("0001", "0002"), records.get(0).getPages());
		// The lookup gives the page file for "02" and null for "07", which matches no page here.
		assertEquals("0002", state.getImageFilename(null, "02"));
		assertNull(state.getImageFilename(null, "07"));
	}

	@Test
	public void displayDefaultsAreSavedPerManuscript() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		assertEquals(0.5, state.getDefaultDivider(), 0);
		assertEquals(1, state.getDefaultOrientation());
		assertEquals(12, state.getDefaultFontsize());
		assertEquals(Color.red, state.getDefaultPointColor());
		// The divider reads back below as 0.25, which is 300/1200. Orientation 0, width 900 and
		// blue are also read back after a reopen.
		state.saveDefaults(300, 1200, 900, Color.blue, 0);

		state = Fixture.open("0001");
		assertEquals(0.25, state.getDefaultDivider(), 0);
		assertEquals(0, state.getDefaultOrientation());
		assertEquals(900, state.getDefaultWidth());
		assertEquals(Color.blue, state.getDefaultPointColor());
		assertEquals(Arrays.asList("ms1"), state.getAllManuscriptDirectories());
	}

	@Test
	public void encodingsOfTheTabs() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		// The encodingType file starts as slp1. setEncoding writes deva to it, and a fresh open
		// reads deva back.
		assertEquals("slp1", Fixture.read("data/annotations/rv/ms1/encodingType"));
		assertArrayEquals(new String[] { "deva", "roman", "slp1", "telugu" }, state.getCurrentTabInfo().legalEncodings);
		state.setEncoding("deva");
		assertEquals("deva", Fixture.read("data/annotations/rv/ms1/encodingType"));
		assertArrayEquals(new String[] { "deva" }, state.getTabEncodings());
		assertEquals("deva", Fixture.open("0001").getEncoding());

		// A text ref "none" in the current tab, with ms2 as manuscript, makes the defaults update
		// throw with the message checked below.
		state.getCurrentTabInfo().texts.add(new Text(Text.Type.TextRef, "none"));
		state.setLastManuscript("ms2");
		try
		{
			state.updateLocalVersionsOfDefaults();
			fail();
		}
		catch (Exception ex)
		{
			assertTrue(ex.getMessage().contains("does not have an encoding shared by all its files"));
		}
	}

	@Test
	public void annotationsAreSavedAndLoaded() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		state.setPoint1(300, 80);
		state.setPoint2(100, 40);
		// Point1 was set to the right of point2, so swapBrackets returns true and exchanges them,
		// leaving (100, 40) as point1.
		assertTrue(state.swapBrackets());
		assertEquals(new Point(100, 40), state.getPoint1());
		state.setLeftBracketExists(true);
		state.setRightBracketExists(true);
		state.addTextMarker("rv", new TextPoint(0, 10), new TextPoint(0, 18));
		Fixture.comment = "spelling";
		// In review-only mode saveAnnotations writes nothing, so the page file does not exist yet.
		state.setReviewOnly(true);
		state.saveAnnotations(800, 400);
		assertFalse(new File("data/annotations/rv/ms1/0001.xml").exists());
		state.setReviewOnly(false);
		state.saveAnnotations(800, 400);

		Fixture.comment = "";
		state = Fixture.open("0001");
		assertEquals(1, state.getNumAnnotations());
		// The asserted numbers fit scaling by 800/400 on saving and by 200/800 on denormalizing.
		// Point1 x is 100, stored as 200 and shown as 50. Point2 (300, 80) is shown as (150, 40).
		state.denormalizeAnnotations(200);
		AnnotationInfo ai = state.getAnnotation(0);
		assertEquals(new Point(50, 20), ai.getPoint1());
		assertEquals(new Point(150, 40), ai.getPoint2());
		assertEquals(200, ai.getNormalizedX1());
		assertEquals("spelling", ai.getComment());
		assertTrue(ai.getLeftBracketExists() && ai.getRightBracketExists() && !ai.getBoxExists());
		assertEquals(new TextPoint(0, 18), ai.getTextEnd(null));
		state.setCurrentTabNumber(0);
		state.setTextMap(new ArrayList<TextMap>(Arrays.asList(new TextMap(Text.Type.TextRef, "rv", 2, 4))));
		// With the text ref mapped to rows 2 to 4, the marker's row 0 start maps to row 2 and
		// keeps column 10. getTextEnd(null) gives the raw point.
		assertEquals(new TextPoint(2, 10), ai.getTextStart(state.getTextMap()));
		// After this call the normalized x doubles from 200 to 400, and point1 doubles from (50,
		// 20) to (100, 40).
		state.adjustAnnotations(400, 800, 1600);
		assertEquals(400, ai.getNormalizedX1());
		assertEquals(new Point(100, 40), ai.getPoint1());

		// The number reads 0 before ai, the first saved annotation, becomes current, and 1 after.
		assertEquals(0, state.getNumberOfCurrentAnnotation());
		state.setCurrentAnnotationInfo(ai);
		assertEquals(1, state.getNumberOfCurrentAnnotation());
		state.removeCurrentAnnotation();
		assertEquals(0, state.getNumAnnotations());
		assertTrue(state.getCurrentAnnotation().isEmpty());

		state = Fixture.open("0001");
		state.setComment("new");
		// After a reopen, setting a comment and resetting leaves a size of 3. clearAnnotations
		// cuts that to one entry, which is the current annotation.
		state.resetCurrentAnnotation();
		assertEquals(3, state.annotations.getSize());
		state.clearAnnotations();
		assertEquals(1, state.annotations.getSize());
		assertSame(state.getCurrentAnnotation(), state.getAnnotation(0));
	}

	@Test
	public void bookmarksOfATextMap() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		ArrayList<TextMap> textMap = new ArrayList<TextMap>();
		textMap.add(new TextMap(Text.Type.Bookmark, null, 0, 1));
		textMap.add(new TextMap(Text.Type.TextRef, "rv", 2, 4));
		textMap.add(new TextMap(Text.Type.Bookmark, null, 5, 5));
		ArrayList<BookmarkInfo> bookmarks = new ArrayList<BookmarkInfo>();
		// Bookmark rows 0 and 1 are joined into "Hymn 1". Rows 2 to 4 belong to the text ref and
		// give no bookmark. Row 5 gives the second bookmark.
		state.getBookmarks(bookmarks, textMap, new ArrayList<String>(Arrays.asList("Hymn", " 1", "a", "b", "c", "End")));
		assertEquals(2, bookmarks.size());
		assertEquals("Hymn 1", bookmarks.get(0).text);
		assertEquals(5, bookmarks.get(1).row);
	}

	@Test
	public void directorySettingsAreSaved() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		state.setBackupManuscriptRootDirectory("other/backup");
		// The changed backup directory survives update and a reopen, while the text directory
		// keeps its default.
		state.update();
		state = Fixture.open("0001");
		assertEquals("other/backup", state.getAnnotationsBackupDirectory());
		assertEquals("data/texts", state.getTextDirectory());
	}
}
