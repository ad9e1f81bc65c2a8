package org.torneren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * A finite-state machine read from a transcoder file, one transition a line:
 * state, input, output and next state, separated by tabs. It starts in state 0.
 */
public class FSM
{
	Hashtable<String,Hashtable<String,String[]>> states = new Hashtable<String,Hashtable<String,String[]>>();
	int longestInput = 0;

	public FSM(InputStream is) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = br.readLine()) != null)
		{
			// With limit -1, trailing empty fields are kept, so an empty output or next state is
			// still read. A blank line, or one with fewer than three tabs, throws.
			String[] f = line.split("\t", -1);
			Hashtable<String,String[]> transitions = states.get(f[0]);
			if (transitions == null)
				states.put(f[0], transitions = new Hashtable<String,String[]>());
			// A later line for the same state and input replaces the earlier one.
			transitions.put(f[1], new String[] { f[2], f[3] });
			// Bounds the lengths that transform tries.
			longestInput = Math.max(longestInput, f[1].length());
		}
		br.close();
	}

	/**
	 * Takes the longest input of the current state that matches; where none matches, and at the
	 * end of the text, the state's default (the empty input) without reading a character. A
	 * character that matches nothing in a state without a default is copied unchanged.
	 */
	public String transform(String text)
	{
		StringBuilder sb = new StringBuilder();
		String state = "0";
		int i = 0;
		while (true)
		{
			Hashtable<String,String[]> transitions = states.get(state);
			String[] t = null;
			// For example, with longestInput 3 and two characters left, the lengths tried are 2
			// and then 1.
			int len = Math.min(longestInput, text.length() - i);
			while (len > 0 && (t = transitions.get(text.substring(i, i + len))) == null)
				len--;
			// If nothing matched, len is 0 here, so the default reads no character.
			if (t == null)
				t = transitions.get("");
			if (t == null)
			{
				// The loop ends only at the end of the text in a state that has no default. Any
				// default taken there still appends its output and changes state.
				if (i == text.length())
					break;
				sb.append(text.charAt(i++));
				continue;
			}
			sb.append(t[0]);
			state = t[1];
			i += len;
		}
		return sb.toString();
	}
}
