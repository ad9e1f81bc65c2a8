/*
 * Opens files for text reading and writing in UTF-8 whatever the platform's default charset is, so
 * the files it writes read back the same on any machine.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Opens text files as UTF-8. */
public class IOAssistance
{
	public static BufferedReader openReader(String filename) throws IOException
	{
		return new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
	}

	/**
	 * FileOutputStream without append truncates an existing file; the caller must close the writer
	 * so that the buffer is flushed.
	 */
	public static BufferedWriter openWriter(String filename) throws IOException
	{
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8));
	}

	/**
	 * Unbuffered, so each write goes to the file at once.
	 */
	public static FileWriter openUncachedWriter(String filename) throws IOException
	{
		return new FileWriter(filename, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the whole file into memory; a missing file throws an IOException.
	 */
	public static String readEntireFile(String filename) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
	}
}
