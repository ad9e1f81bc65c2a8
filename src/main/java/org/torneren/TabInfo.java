/*
 * One tab of a catalog record: its name, default encoding, texts, and the encodings it may use.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class TabInfo
{
	public String name;
	public String defaultEncoding;
	public ArrayList<Text> texts = new ArrayList<Text>();
	public String[] legalEncodings = new String[0];

	public TabInfo(String name, String defaultEncoding)
	{
		this.name = name;
		this.defaultEncoding = defaultEncoding;
	}

	/**
	 * Only the keys are used, in String order; for example, keys "b" and "a" give ["a", "b"].
	 */
	public void setLegalEncodings(Hashtable<String,Integer> encodings)
	{
		ArrayList<String> a = new ArrayList<String>(encodings.keySet());
		Collections.sort(a);
		legalEncodings = a.toArray(new String[0]);
	}
}
