package org.torneren.catalogs;

import java.io.File;

import org.torneren.CatalogRecord;
import org.torneren.IOAssistance;

/** Opens a page as the window does, in the tests' working directory. */
class Fixture
{
	/** The comment in the window. */
	static String comment = "";

	/** Removes what the program and the tests wrote into the working directory. */
	static void clean()
	{
		// The comment is static, so it has to be reset between tests.
		comment = "";
		// Paths are relative to the working directory; deleteDirectory removes plain files too.
		for (String s : new String[] { "data/annotations", "data/backup", "data/texts/virtual", "temp",
				"state.txt", "machineGenerated.xml", "log.txt", "verseIndexAll.txt" })
			Utils.deleteDirectory(new File(s));
	}

	static ApplicationState open(String page) throws Exception
	{
		// A window of fixed width 800 whose comment is the static field.
		ApplicationState state = new ApplicationState(new Annotated() {
			public int getDefaultDisplayWidth()
			{
				return 800;
			}

			public String getComment()
			{
				return comment;
			}
		});
		// Opens the first record of the first manuscript type.
		CatalogRecord cr = state.getDirectories(state.getManuscriptTypes().get(0)).get(0);
		state.setCurrentCatalogRecord(cr);
		state.setLastText(cr.manuscriptType);
		state.setLastManuscript(cr.directory);
		state.setLastPage(page);
		// Defaults and annotations are loaded only after the text, manuscript and page are set.
		state.updateLocalVersionsOfDefaults();
		state.getAnnotations();
		state.setReviewOnly(false);
		return state;
	}

	/** Fills the current annotation, then moves on to a new one. */
	static void annotate(ApplicationState state, String comment, int y, int row)
	{
		state.setComment(comment);
		// -1 leaves out the point or the text marker. A marker covers columns 0 to 4 of its row.
		if (y != -1)
			state.setPoint1(100, y);
		if (row != -1)
			state.addTextMarker("rv", new TextPoint(row, 0), new TextPoint(row, 4));
		state.resetCurrentAnnotation();
	}

	static String read(String filename) throws Exception
	{
		return IOAssistance.readEntireFile(filename);
	}
}
