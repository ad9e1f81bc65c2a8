/*
 * Feeds text through a TransformMap's machines in order, each output into the next.
 */
package org.torneren.webservice;

import org.torneren.FSM;

public class WebServices
{
	public static String transformString(String text, TransformMap map)
	{
		for (FSM fsm : map.fsms)
			text = fsm.transform(text);
		return text;
	}
}
