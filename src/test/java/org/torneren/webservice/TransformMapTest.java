/*
 * Tests TransformMap with WebServices.transformString, reading the machines from the transcoders
 * directory. The shared fsmh table caches each chain under "FROM->TO", and later maps reuse it.
 * The tests cover round trips of the sample text, known lines, the \4 marker and chains through
 * slp1.
 */
package org.torneren.webservice;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.ResourceInputStreamImpPath;

public class TransformMapTest
{
	/**
	 * JUnit makes a new instance for each test, so cached chains do not carry over between tests.
	 */
	Hashtable<String,FSM[]> fsmh = new Hashtable<String,FSM[]>();

	String transform(String text, String from, String to) throws Exception
	{
		return WebServices.transformString(text, new TransformMap(String.format("*:%s->%s", from, to),
				new ResourceInputStreamImpPath("transcoders"), fsmh));
	}

	@Test
	public void sampleTextGoesThereAndBack() throws Exception
	{
		String slp1 = IOAssistance.readEntireFile("data/texts/rv.slp1");
		for (String encoding : new String[] { "deva", "roman", "telugu" })
		{
			String text = transform(slp1, "slp1", encoding);
			assertEquals(IOAssistance.readEntireFile("data/texts/rv." + encoding), text);
			assertEquals(slp1, transform(text, encoding, "slp1"));
		}
	}

	@Test
	public void knownLines() throws Exception
	{
		String slp1 = "agnim ILe purohitaM | 1.1.1";
		String deva = "अग्निम् ईळे पुरोहितं | १.१.१";
		String roman = "agnim īḻe purohitaṃ | 1.1.1";
		assertEquals(deva, transform(slp1, "slp1", "deva"));
		assertEquals(slp1, transform(deva, "deva", "slp1"));
		assertEquals(roman, transform(slp1, "slp1", "roman"));
		assertEquals(slp1, transform(roman, "roman", "slp1"));
		assertEquals("తే\4ఽపి", transform("te\4'pi", "slp1", "telugu"));
		assertEquals("ड्\4ख", transform("q\4Ka", "slp1", "deva"));
		// the marker before a consonant's vowel, its inherent a or what follows that a
		String[][] marked = { { "IL\4e", "ईळ\4े", "ఈళ\4ే" }, { "cEv\4a ", "चैव\4 ", "చైవ\4 " },
				{ "ta\4M", "त\4ं", "త\4ం" }, { "qa\4va", "ड\4व", "డ\4వ" } };
		for (String[] m : marked)
			for (int i = 1; i <= 2; i++)
			{
				String encoding = i == 1 ? "deva" : "telugu";
				assertEquals(m[i], transform(m[0], "slp1", encoding));
				assertEquals(m[0], transform(m[i], encoding, "slp1"));
			}
		// From deva, the marker written before the virama comes out after the n.
		assertEquals("agnin\4", transform("अग्निन\4्", "deva", "slp1"));
	}

	@Test
	public void otherEncodingsGoThroughSlp1() throws Exception
	{
		assertEquals("अग्निम् ईळे", transform("agnim īḻe", "roman", "deva"));
		// The roman->deva chain holds two machines, roman to slp1 and then slp1 to deva.
		assertEquals(2, fsmh.get("roman->deva").length);
		// Identical source and target give an empty chain, which returns the text unchanged.
		assertEquals("agnim ILe", transform("agnim ILe", "slp1", "slp1"));
		try
		{
			// Opening slp1_greek.txt fails, and the exception message names that file.
			transform("a", "slp1", "greek");
			fail();
		}
		catch (Exception ex)
		{
			assertTrue(ex.getMessage().contains("slp1_greek.txt"));
		}
	}
}
