/*
 * Drives ApplicationState through one full pass on the catalog's first entry. It wraps a fixed
 * Annotated window, then selects the first manuscript type, that type's first record and the
 * record's first page. It marks a box and a text range and saves them, then prints the state, an
 * annotations summary and the places where "purohitaM" is found.
 */
import java.util.ArrayList;

import org.torneren.CatalogRecord;
import org.torneren.catalogs.Annotated;
import org.torneren.catalogs.ApplicationState;
import org.torneren.catalogs.TextAnalyzer;
import org.torneren.catalogs.TextPoint;
import org.torneren.catalogs.VerseAnnotationEx;

/** Plays the window: annotates the first page of the catalog, then prints two reports. */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// The window stub fixes the display width at 800 and the comment being edited at "spelling
		// of purohitaM", the same word the search below looks for.
		ApplicationState state = new ApplicationState(new Annotated() {
			public int getDefaultDisplayWidth()
			{
				return 800;
			}

			public String getComment()
			{
				return "spelling of purohitaM";
			}
		});
		String type = state.getManuscriptTypes().get(0);
		CatalogRecord record = state.getDirectories(type).get(0);
		state.setCurrentCatalogRecord(record);
		state.setLastText(type);
		state.setLastManuscript(record.directory);
		state.setLastPage(record.getPages().get(0));
		state.updateLocalVersionsOfDefaults();
		state.getAnnotations();
		state.setReviewOnly(false);

		// The two corners of the box, (120,40) and (380,90), are given in displayed coordinates.
		state.setPoint1(120, 40);
		state.setPoint2(380, 90);
		state.setBoxExists(true);
		state.addTextMarker(type, new TextPoint(0, 10), new TextPoint(0, 18));
		// Both widths are 800, the same as the stub's default display width.
		state.saveAnnotations(800, 800);
		System.out.println(state);

		state.generateAnnotationsSummary(true);
		System.out.println("Comment, markers and highlight: " + state.annotationsSummary.get(TextAnalyzer.typeCommentMarkersHighlight));
		ArrayList<VerseAnnotationEx> found = new ArrayList<VerseAnnotationEx>();
		state.searchForText(true, "purohitaM", found);
		for (VerseAnnotationEx va : found)
			System.out.println("purohitaM: " + va.filename + ", annotations " + va.annotationNumbers);
	}
}
