package org.torneren.catalogs;

/** The window that shows a page and its text; the caller hands it to ApplicationState. */
public interface Annotated
{
	/**
	 * A width in pixels. Example returns 800.
	 */
	int getDefaultDisplayWidth();

	/** The comment being edited. */
	String getComment();
}
