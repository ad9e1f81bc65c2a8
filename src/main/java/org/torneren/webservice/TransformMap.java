package org.torneren.webservice;

import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.ResourceInputStream;

/** The chain of machines that transforms one encoding into another, by way of slp1. */
public class TransformMap
{
	FSM[] fsms;

	/**
	 * @param mapspec such as "*:roman->deva"; the text before ':' is not used
	 * @param fsmh the chains already read, by "FROM->TO"
	 */
	public TransformMap(String mapspec, ResourceInputStream ris, Hashtable<String,FSM[]> fsmh) throws Exception
	{
		// Without a ':', indexOf gives -1 and the whole spec is the key.
		String key = mapspec.substring(mapspec.indexOf(':') + 1);
		fsms = fsmh.get(key);
		if (fsms != null)
			return;
		String[] e = key.split("->");
		// A key without "->" throws here. Equal ends give an empty chain, which returns the text
		// unchanged.
		if (e[0].equals(e[1]))
			fsms = new FSM[0];
		else if (e[0].equals("slp1") || e[1].equals("slp1"))
			fsms = new FSM[] { new FSM(ris.open(e[0] + "_" + e[1] + ".txt")) };
		else
			fsms = new FSM[] { new FSM(ris.open(e[0] + "_slp1.txt")), new FSM(ris.open("slp1_" + e[1] + ".txt")) };
		// Cached only after every file opened, so a failed open leaves no entry.
		fsmh.put(key, fsms);
	}
}
