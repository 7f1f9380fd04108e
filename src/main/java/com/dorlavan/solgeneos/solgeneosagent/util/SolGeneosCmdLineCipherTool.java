/*
 * Command-line entry point that builds the cipher tool from two fixed byte arrays and hands it the
 * program arguments.
 */
package com.dorlavan.solgeneos.solgeneosagent.util;

import com.dorlavan.common.util.CmdLineCipherTool;

import java.security.GeneralSecurityException;

public class SolGeneosCmdLineCipherTool extends CmdLineCipherTool
{
	public SolGeneosCmdLineCipherTool() throws GeneralSecurityException
	{
		 // Passes a 16-byte array and a 32-byte array to the base constructor, which may throw
		 // GeneralSecurityException.
		 super(new byte[] {
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
				},
				new byte[] {
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
				});
	}

	public static void main(String[] args)
	{
		try
		{
			SolGeneosCmdLineCipherTool cipher = new SolGeneosCmdLineCipherTool();
			// All arguments go unchanged to the inherited encrypt_string. A setup or security
			// failure is only printed, and main returns without rethrowing.
			cipher.encrypt_string(args);
		} catch (GeneralSecurityException e)
		{
			e.printStackTrace();
		}
	}
}
