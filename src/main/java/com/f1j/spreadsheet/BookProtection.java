package com.f1j.spreadsheet;

import com.f1j.se.PasswordHasher;
import com.seldelor.util.Locale;
import com.seldelor.util.TextBuffer;

/**
 * The passwords of a book: the open password the book was last saved with (and its encryption
 * option), and the password that a reader needs to save the book again, kept as its 16-bit hash
 * with the name of the user who set it.
 */
public class BookProtection
{
	public String password;
	public int encryptionOption;
	public short writePasswordHash;
	public String writePasswordUser;
	private BookImpl book;

	BookProtection(BookImpl book)
	{
		this.book = book;
	}

	/**
	* Whether a password is the one whose hash is kept. The hash is taken of the password in the
	* code page of the book's user interface locale.
	*/
	public boolean testSavePassword(String writePassword)
	{
		TextBuffer text = new TextBuffer(writePassword);
		byte[] bytes = new byte[2 * text.length];
		int count = Locale.s_localeInfoFactory.getTextConverter(Locale.getCodePage(book.getGroup().getUILocaleId())).fromUnicode(bytes, text, 0, text.length);
		return writePasswordHash == PasswordHasher.hash(bytes, count, true);
	}

	public String getSavePasswordUser()
	{
		return writePasswordUser != null ? writePasswordUser : "";
	}
} // class BookProtection
