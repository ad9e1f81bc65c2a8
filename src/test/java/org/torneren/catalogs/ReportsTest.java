/*
 * Tests the reports ApplicationState builds over saved annotations: a summary by kind of
 * annotation, a summary by comment tag, differences from a backup, text search and the verse
 * index. Each test fills page 0001 or 0002 through Fixture.annotate and saves. It then runs the
 * report and checks the tables the report leaves in the state's fields and, for some reports, the
 * file it writes.
 */
package org.torneren.catalogs;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class ReportsTest
{
	@Before
	public void setUp()
	{
		Fixture.clean();
	}

	@Test
	public void annotationsSummary() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		// Annotations 1 to 9 are built so that each summary kind gets its own numbers. 1 and 9
		// have only a comment. 2 to 5 each mix comment, point and marker differently. 8 has a lone
		// right bracket. The loop below expects each type index to map to the annotation numbered
		// one above it.
		Fixture.annotate(state, "a", -1, -1);
		Fixture.annotate(state, "", 10, -1);
		Fixture.annotate(state, "", -1, 2);
		Fixture.annotate(state, "b", 10, -1);
		Fixture.annotate(state, "c", -1, 2);
		// Annotation 6 sits lower on the page (y 300) than annotation 7 (y 100), but it marks an
		// earlier row (0 against 1), so the pair is reported out of order.
		Fixture.annotate(state, "", 300, 0);
		Fixture.annotate(state, "d", 100, 1);
		// annotate has already moved past d, so this bracket lands on annotation 8, which is e.
		state.setRightBracketExists(true);
		Fixture.annotate(state, "e", -1, -1);
		Fixture.annotate(state, "f", -1, -1);
		state.saveAnnotations(800, 800);

		state.generateAnnotationsSummary(true);
		ArrayList<Hashtable<String,String>> summary = state.annotationsSummary;
		assertEquals("see annotations 1, 9", summary.get(TextAnalyzer.typeCommentOnly).get("0001"));
		for (int type = TextAnalyzer.typeMarkersOnly; type <= TextAnalyzer.typeCommentMarkersHighlight; type++)
			assertEquals("see annotation " + (type + 1), summary.get(type).get("0001"));
		assertEquals("annotation 8. Right bracket with no left bracket", summary.get(TextAnalyzer.typeError).get("0001"));
		assertEquals("see annotations 6 & 7", summary.get(TextAnalyzer.typeOutOfOrder).get("0001"));
		String report = Fixture.read("data/annotations/rv/ms1/annotationSummary.txt");
		assertTrue(report.contains("0001.xml annotation 8. Right bracket"));
	}

	@Test
	public void commentsSummary() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		CommentInfo variant = new CommentInfo("sv");
		variant.description = "spelling variant";
		// The added tag sv ends up sorted after sp. Comments 2 and 4 count under sp, comment 1
		// counts under sv, and "none" counts under neither. commentsList ends with four entries.
		state.getCommentTags().add(variant);
		Fixture.annotate(state, "spelling variant of agnim", -1, -1);
		Fixture.annotate(state, "spelling", -1, -1);
		Fixture.annotate(state, "none", -1, -1);
		Fixture.annotate(state, "a spelling", -1, -1);
		state.saveAnnotations(800, 800);

		state.generateCommentsSummary(true);
		assertEquals("see annotations 2, 4", state.commentsSummary.get(0).get("0001"));
		assertEquals("see annotation 1", state.commentsSummary.get(1).get("0001"));
		assertEquals(Arrays.asList("sp", "sv"), Arrays.asList(state.getCommentTags().get(0).tag, state.getCommentTags().get(1).tag));
		assertEquals(4, state.commentsList.size());
	}

	@Test
	public void differencesFromTheBackup() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		Fixture.annotate(state, "a", -1, -1);
		Fixture.annotate(state, "b", -1, -1);
		Fixture.annotate(state, "c", -1, -1);
		state.saveAnnotations(800, 800);
		new File("data/backup").mkdirs();
		// The backup copy holds a, b and c. Afterwards b is changed and c removed on 0001, and
		// 0002 gains one annotation that has no backup. The expected lists are -1 and 1 for 0001,
		// and 0 for 0002.
		Files.copy(new File("data/annotations/rv/ms1/0001.xml").toPath(), new File("data/backup/0001.xml").toPath());
		state.getAnnotation(1).setComment("changed");
		state.setCurrentAnnotationInfo(state.getAnnotation(2));
		state.removeCurrentAnnotation();
		state.saveAnnotations(800, 800);
		state = Fixture.open("0002");
		Fixture.annotate(state, "new", -1, -1);
		state.saveAnnotations(800, 800);

		state.generateDifferencesSummary(true);
		assertEquals(2, state.differencesSummary.size());
		for (VerseAnnotationCollection vac : state.differencesSummary)
			assertEquals(vac.filekey.equals("0001")? Arrays.asList(-1, 1) : Arrays.asList(0), vac.annotationNumbers);

		// When the backup directory does not exist, the summary is null rather than an empty list.
		state.setAnnotationsBackupDirectory("data/nowhere");
		state.generateDifferencesSummary(true);
		assertNull(state.differencesSummary);
	}

	@Test
	public void searchFindsEachAnnotationOnce() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		// The first annotation spans rows 0 to 1 and the second marks row 2. The search for "agni"
		// yields a single entry for the page, listing 0 and 1 once each, while the comment-only
		// third is absent.
		state.addTextMarker("rv", new TextPoint(0, 0), new TextPoint(1, 4));
		state.resetCurrentAnnotation();
		Fixture.annotate(state, "", -1, 2);
		Fixture.annotate(state, "not highlighted", -1, -1);
		state.saveAnnotations(800, 800);
		ArrayList<VerseAnnotationEx> found = new ArrayList<VerseAnnotationEx>();
		state.searchForText(true, "agni", found);
		assertEquals(1, found.size());
		assertEquals(Arrays.asList(0, 1), found.get(0).annotationNumbers);

		// The search runs again with the tab in deva, and its first entry is checked again.
		state.setEncoding("deva");
		state.searchForText(true, "agni", found);
		assertEquals("ms1", found.get(0).manuscriptDirectory);
		assertEquals(Arrays.asList(0, 1), found.get(0).annotationNumbers);
	}

	@Test
	public void verseIndex() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		// 0001 marks from row 0 column 5 to row 1 column 4, and 0002 marks row 0. So verse 1.1.1
		// lists both pages, 1.1.2 lists only 0001 and 1.1.3 lists none.
		state.addTextMarker("rv", new TextPoint(0, 5), new TextPoint(1, 4));
		state.saveAnnotations(800, 800);
		state = Fixture.open("0002");
		Fixture.annotate(state, "", -1, 0);
		state.saveAnnotations(800, 800);

		state.createVerseIndex(true);
		assertEquals(2, state.verseIndex.get("1.1.1").size());
		assertEquals(1, state.verseIndex.get("1.1.2").size());
		assertNull(state.verseIndex.get("1.1.3"));
		String index = Fixture.read("verseIndexAll.txt");
		assertTrue(index.contains("1.1.1* ms1/000") && index.contains("ms1/0001.jpg") && index.contains("ms1/0002.jpg"));
		assertTrue(index.contains("1.1.2 ms1/0001.jpg \n"));

		// two spaces in a row are no line end
		new File("temp/texts").mkdirs();
		// Only the first space is doubled, in a copy under temp/texts, and 1.1.1 must still list
		// two pages.
		Files.writeString(new File("temp/texts/rv.slp1").toPath(), Fixture.read("data/texts/rv.slp1").replaceFirst(" ", "  "));
		state.setTextDirectory("temp/texts");
		state.createVerseIndex(true);
		assertEquals(2, state.verseIndex.get("1.1.1").size());
	}

	@Test
	public void searchAndVerseIndexReadTheEncodingOfTheCurrentTab() throws Exception
	{
		new File("temp").mkdirs();
		// The catalog copy adds a second tab, both, with deva as default encoding, over the same
		// rv text.
		Files.writeString(new File("temp/catalog.xml").toPath(), Fixture.read("data/catalogs/catalog.xml").replace("\t</record>",
				"\t\t<tab name=\"both\" defaultEncoding=\"deva\">\n\t\t\t<text ref=\"rv\"/>\n\t\t</tab>\n\t</record>"));
		Files.copy(new File("data/catalogs/pages.xml").toPath(), new File("temp/pages.xml").toPath());
		ApplicationState state = Fixture.open("0001");
		state.setCatalogDirectory("temp");
		state.update();
		// With the old page files removed, the encodingType written below holds one encoding per
		// tab, slp1,deva.
		Utils.deleteDirectory(new File("data/annotations"));
		state = Fixture.open("0001");
		state.setCurrentTabNumber(1);
		Fixture.annotate(state, "", -1, 0);
		state.saveAnnotations(800, 800);
		assertEquals("slp1,deva", Fixture.read("data/annotations/rv/ms1/encodingType"));

		ArrayList<VerseAnnotationEx> found = new ArrayList<VerseAnnotationEx>();
		state.searchForText(true, "agnim", found);
		assertEquals(Arrays.asList(0), found.get(0).annotationNumbers);
		state.createVerseIndex(true);
		// With tab 1 current, the index key is the deva form of 1.1.1.
		assertEquals(1, state.verseIndex.get("\u0967.\u0967.\u0967").size());

		// a manuscript whose record has one tab gives its first entry
		new File("data/annotations/rv/ms2").mkdirs();
		Files.writeString(new File("data/annotations/rv/ms2/encodingType").toPath(), "slp1");
		// ms2 gets its defaults and a one-encoding encodingType, so createVerseIndex(false) reads
		// it along with ms1. The count for the key stays one.
		state.basicConfig.saveDefaults("ms2", 400, 800, 800, Color.red, 1, 12);
		state.saveDefaults(400, 800, 800, Color.red, 1);
		state.createVerseIndex(false);
		assertEquals(1, state.verseIndex.get("\u0967.\u0967.\u0967").size());
	}

	@Test
	public void haveSelectedText() throws Exception
	{
		ApplicationState state = Fixture.open("0001");
		Fixture.annotate(state, "only a comment", -1, -1);
		state.saveAnnotations(800, 800);
		// An annotation with only a comment is not selected text, while one with a marker on row 0
		// is.
		assertFalse(state.haveSelectedText());
		Fixture.annotate(state, "", -1, 0);
		state.saveAnnotations(800, 800);
		assertTrue(state.haveSelectedText());
	}
}
