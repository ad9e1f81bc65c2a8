/*
 * Resolves each name against one fixed directory and opens it as a byte stream; the caller closes
 * it, and a missing file throws FileNotFoundException.
 */
package org.torneren;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Opens the files of one directory. */
public class ResourceInputStreamImpPath implements ResourceInputStream
{
	String directory;

	public ResourceInputStreamImpPath(String directory)
	{
		this.directory = directory;
	}

	public InputStream open(String name) throws IOException
	{
		return new FileInputStream(new File(directory, name));
	}
}
