package com.f1j.spreadsheet;

/**
 * The passwords a book is saved with: password is needed to open the file (its records are
 * encrypted, encryptionOption choosing how), writePassword to save it again. null or "" for none.
 */
public class WriteParams
{
	public String password;
	public String writePassword;
	public int encryptionOption;
} // class WriteParams
