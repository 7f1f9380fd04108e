// Replacement for the maker's utility library: the command-line side of ApplicationCipherTool, which encrypts a value.
package com.dorlavan.common.util;

import java.security.GeneralSecurityException;

/** Prints the encrypted form of a value, for pasting into a properties file. */
public class CmdLineCipherTool extends ApplicationCipherTool {
	public CmdLineCipherTool(byte[] iv16, byte[] key32) throws GeneralSecurityException {
		super(iv16, key32);
	}

	/**
	 * With exactly one argument, prints its encrypted form on one line of System.out; otherwise
	 * prints a usage line (named after the running class) on System.err.
	 */
	public void encrypt_string(String[] args) throws GeneralSecurityException {
		if (args == null || args.length != 1) {
			System.err.println("Usage: " + getClass().getSimpleName() + " <password>");
			return;
		}
		System.out.println(encrypt(args[0]));
	}
}
