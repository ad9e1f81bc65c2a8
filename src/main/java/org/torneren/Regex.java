/*
 * Keeps one compiled pattern and a matcher over a text; reset swaps in a new text with the same
 * pattern, so find starts again from its beginning.
 */
package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex
{
	Pattern pattern;
	Matcher matcher;

	public Regex(String text, String pattern)
	{
		this.pattern = Pattern.compile(pattern);
		matcher = this.pattern.matcher(text);
	}

	public void reset(String text)
	{
		matcher = pattern.matcher(text);
	}

	public boolean find()
	{
		return matcher.find();
	}

	public String getGroup(int n)
	{
		return matcher.group(n);
	}
}
