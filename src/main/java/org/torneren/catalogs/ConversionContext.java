package org.torneren.catalogs;

import org.torneren.webservice.TransformMap;

/** The texts and maps of one direction of a conversion between encodings. */
public class ConversionContext
{
	/**
	 * All fields are public and start as null. Nothing here keeps the texts and their lines in
	 * step.
	 */
	public String oldEncoding;
	public String newEncoding;
	public String oldText;
	public String[] oldLines;
	public String newText;
	public String[] newLines;
	public TransformMap tmOldNew;
	public TransformMap tmNewSLP1;
	public TransformMap tmSLP1Old;
}
