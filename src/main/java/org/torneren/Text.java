package org.torneren;

/** An entry of a tab: a reference to a text file, or a bookmark. */
public class Text
{
	/**
	 * Catalog creates only TextRef entries.
	 */
	public enum Type { TextRef, Bookmark }

	public Type type;
	public String ref;

	public Text(Type type, String ref)
	{
		this.type = type;
		this.ref = ref;
	}
}
