package org.torneren;

import java.io.IOException;
import java.io.InputStream;

/** What a transcoder file is opened through. */
public interface ResourceInputStream
{
	/**
	 * Throws IOException when the name cannot be opened. The returned stream is the caller's to
	 * close.
	 */
	InputStream open(String name) throws IOException;
}
