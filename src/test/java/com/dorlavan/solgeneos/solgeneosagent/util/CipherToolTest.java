package com.dorlavan.solgeneos.solgeneosagent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The password tool's output, turned back by the cipher tool that ApplianceService uses.
 */
public class CipherToolTest
{
	/** Runs the password tool with the arguments and returns what it printed on standard output. */
	public static String runPasswordTool(String... args)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			SolGeneosCmdLineCipherTool.main(args);
		}
		finally
		{
			// Restored in finally, so a tool that throws leaves later tests printing to the real
			// console.
			System.setOut(out);
		}
		// The trim drops the line separator that println adds.
		return bytes.toString().trim();
	}

	@Test
	public void passwordToolOutputDecryptsToThePassword() throws Exception
	{
		String encrypted = runPasswordTool("s3cret pass");
		assertTrue(encrypted.length() > 0 && !encrypted.contains("s3cret"));
		assertEquals("s3cret pass", new SolGeneosCipherTool().get_property(encrypted));
	}

	@Test
	public void passwordToolWithoutArgumentPrintsNoPassword()
	{
		assertEquals("", runPasswordTool());
	}
}
