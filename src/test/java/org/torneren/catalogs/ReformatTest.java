/*
 * Tests reformat, which converts a manuscript's saved annotations from one encoding to another,
 * and the virtual files built from text segments. The helpers save a highlight on row 0 of page
 * 0001, then reload the page file through a new Annotations to read back its markers and
 * encodings.
 */
package org.torneren.catalogs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class ReformatTest
{
	static final String page = "data/annotations/rv/ms1/0001.xml";
	static final String encodingType = "data/annotations/rv/ms1/encodingType";

	@Before
	public void setUp()
	{
		Fixture.clean();
	}

	ApplicationState highlight(int startCol, int endCol) throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		state.addTextMarker("rv", new TextPoint(0, startCol), new TextPoint(0, endCol));
		state.saveAnnotations(800, 800);
		return state;
	}

	AnnotationInfo annotation(ApplicationState state, int n) throws Exception
	{
		// Loading from the file rather than from the state checks what reformat actually wrote to
		// disk.
		Annotations annotations = new Annotations(state);
		annotations.loadAnnotations("", page);
		return annotations.getAnnotation(n);
	}

	TextBlock marker(ApplicationState state, int n) throws Exception
	{
		return annotation(state, n).getTextMarkers().get(0);
	}

	@Test
	public void reformatMovesTheMarkersThereAndBack() throws Exception
	{
		ApplicationState state = highlight(0, 8);
		state.resetCurrentAnnotation();
		state.addTextMarker("rv", new TextPoint(0, 10), new TextPoint(0, 18));
		state.saveAnnotations(800, 800);
		StringBuilder result = new StringBuilder();
		// Converting to deva moves the markers from 0..8 to 0..10 and from 10..18 to 12..19. It
		// sets both annotations and the encodingType file to deva and leaves temp/rv empty.
		// Converting back restores the original columns.
		assertTrue(state.reformat("slp1", "deva", result));
		assertTrue(marker(state, 0).isEqualTo(new TextBlock("rv", 0, 0, 0, 10)));
		assertTrue(marker(state, 1).isEqualTo(new TextBlock("rv", 0, 12, 0, 19)));
		assertEquals("deva", Fixture.read(encodingType));
		assertEquals("deva", annotation(state, 0).getEncoding());
		assertEquals("deva", annotation(state, 1).getEncoding());
		assertEquals(0, new File("temp/rv").list().length);

		assertTrue(state.reformat("deva", "slp1", result));
		assertTrue(marker(state, 0).isEqualTo(new TextBlock("rv", 0, 0, 0, 8)));
		assertTrue(marker(state, 1).isEqualTo(new TextBlock("rv", 0, 10, 0, 18)));
		assertEquals("slp1", Fixture.read(encodingType));
	}

	@Test
	public void aMarkerThatDoesNotSurviveTheRoundTripChangesNothing() throws Exception
	{
		// A marker from column 17 to 18 does not return to its place after the slp1 to deva to
		// slp1 round trip. reformat returns false, reports the annotation and leaves the page file
		// and encoding as they were, and the log gives both positions.
		ApplicationState state = highlight(17, 18);
		String before = Fixture.read(page);
		StringBuilder result = new StringBuilder();
		assertFalse(state.reformat("slp1", "deva", result));
		assertTrue(result.toString().contains("0001.xml: annotation 1\naM\nadjusted to\n"));
		assertEquals(before, Fixture.read(page));
		assertEquals("slp1", Fixture.read(encodingType));
		assertTrue(Fixture.read("log.txt").endsWith("/rv/ms1/0001.xml, annotation 1 before=0.17, after roundtrip=0.18\n"));

		// a page file cut short stops it before the backup is made
		Files.writeString(new File("data/annotations/rv/ms1/0002.xml").toPath(), "<annotations resolvedWidth=\"800\">");
		// 0001.xml itself is sound, yet it stays unchanged as well.
		assertFalse(state.reformat("slp1", "deva", result));
		assertEquals(before, Fixture.read(page));
		assertEquals("slp1", Fixture.read(encodingType));
	}

	@Test
	public void virtualFiles() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		// The virtual file hymn1 is a heading line, the first two rows of rv and a note, written
		// once for each encoding.
		state.updateVirtualFiles();
		String[] slp1 = Fixture.read("data/texts/rv.slp1").split("\n");
		assertEquals("Hymn 1\n" + slp1[0] + "\n" + slp1[1] + "\na note\n", Fixture.read("data/texts/virtual/hymn1.slp1"));
		String[] deva = Fixture.read("data/texts/rv.deva").split("\n");
		assertEquals("Hymn 1\n" + deva[0] + "\n" + deva[1] + "\na note\n", Fixture.read("data/texts/virtual/hymn1.deva"));
		for (String encoding : new String[] { "roman", "telugu" })
			assertEquals(4, Fixture.read("data/texts/virtual/hymn1." + encoding).split("\n").length);
		ArrayList<OffsetInfo> offsets = state.getOffsets("hymn1");
		assertEquals(3, offsets.size());
		assertEquals(3, offsets.get(2).offsetInVirtualFile);
		assertEquals("rv", offsets.get(1).sourceFile);
		assertEquals(1, offsets.get(1).endLineInSourceFile);
		state.update();
		// The offsets survive update and a reopen.
		assertEquals(1, Fixture.open("0001").getOffsets("hymn1").get(1).endLineInSourceFile);

		SegmentInfo text = state.getVirtualFile("hymn1").get(1);
		// Starting the rv segment at 1.1.2 drops a line and moves the note from offset 3 to 2.
		// updateVirtualFiles logs both lists and throws.
		text.start = "1.1.2";
		try
		{
			state.updateVirtualFiles();
			fail();
		}
		catch (Exception ex)
		{
			assertEquals("Warnings generated. See log.txt.", ex.getMessage());
		}
		assertTrue(Fixture.read("log.txt").contains("Offsets before: 0, 1, 3\nOffsets after: 0, 1, 2\n"));

		// A source with no slp1 file makes the update fail, and afterwards hymn1.slp1 is gone
		// rather than left from the last run.
		text.source = "missing";
		try
		{
			state.updateVirtualFiles();
			fail();
		}
		catch (Exception ex)
		{
			assertTrue(ex.getMessage().contains("missing.slp1 does not exist"));
		}
		assertFalse(new File("data/texts/virtual/hymn1.slp1").exists());
	}
}
