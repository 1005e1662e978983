package com.f1j.se;

import com.seldelor.util.Group;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The RC4 record encryption of the BIFF8 workbook format (the format's public "RC4 encryption"
 * with an MD5 key). The key is made from the password and a random salt; the key stream starts
 * again with a new key every 1024 bytes of the stream, keyed by the block number, so a byte is
 * encrypted by its position in the stream. Record headers are never encrypted, but their
 * positions count. The file pass record holds the salt and a random verifier, encrypted, with
 * the encrypted MD5 hash of the verifier, by which a reader checks a password.
 * The BIFF5 format has the public XOR obfuscation instead (method 1): a 16-byte array made from
 * the password and a key is XORed over the record data, each byte rotated left by 5 first, by
 * stream position and record size; the file pass record holds the key and the password verifier.
 */
public class BiffEncryptor
{
	private static final int BLOCK_SIZE = 1024;

	private byte[] keyBase = new byte[5];
	private byte[] salt = new byte[16];
	private byte[] verifier = new byte[16];
	private MessageDigest md5;
	/** The stream position of the next byte, and the position the key stream has reached in its block. */
	private int position;
	private int keyPosition;
	private int block = -1;
	private int[] state = new int[256];
	private int i, j;
	private byte[] xorArray;
	private int xorKey, xorVerifier, recordSize;
	private static final int[] INITIAL_CODE = { 0xE1F0, 0x1D0F, 0xCC9C, 0x84C0, 0x110C, 0x0E10, 0xF1CE, 0x313E, 0x1872, 0xE139, 0xD40F, 0x84F9, 0x280C, 0xA96A, 0x4EC3 };
	/** The first of each row of 7 of the key matrix; the others follow by a CRC-CCITT step. */
	private static final int[] MATRIX_ROWS = { 0xAEFC, 0x7B61, 0x4563, 0x0375, 0xD849, 0x6F45, 0xEB23, 0x47D3, 0xB861, 0x45A0, 0xAA51, 0x76B4, 0x3730, 0x3331, 0x1021 };
	private static final int[] PAD = { 0xBB, 0xFF, 0xFF, 0xBA, 0xFF, 0xFF, 0xB9, 0x80, 0x00, 0xBE, 0x0F, 0x00, 0xBF, 0x0F, 0x00 };

	/**
	* @param kind 1 for BIFF5 (XOR obfuscation), 2 for BIFF8
	* @param encryptionOption not read: BIFF8 is written with RC4
	* @param startPos the stream position of the first byte encrypted
	*/
	public BiffEncryptor(Group group, short kind, int encryptionOption, int startPos, String password) throws Exception
	{
		position = startPos;
		if (kind == 1)
		{
			// the password as bytes: each character's low byte, or its high byte when that is 0
			byte[] pw = new byte[Math.min(password.length(), 15)];
			for (int n = 0; n < pw.length; n++)
			{
				char c = password.charAt(n);
				pw[n] = (byte) ((c & 0xFF) != 0 ? c : c >> 8);
			}
			xorVerifier = PasswordHasher.hash(pw, pw.length, true);
			xorKey = INITIAL_CODE[pw.length - 1];
			for (int n = 0; n < pw.length; n++)
			{
				int v = MATRIX_ROWS[15 - pw.length + n];
				for (int bit = 0; bit < 7; bit++)
				{
					if ((pw[n] >> bit & 1) != 0)
						xorKey ^= v;
					v = (v << 1 ^ ((v & 0x8000) != 0 ? 0x1021 : 0)) & 0xFFFF;
				}
			}
			xorArray = new byte[16];
			for (int n = 0; n < 16; n++)
			{
				int b = ((n < pw.length ? pw[n] : PAD[n - pw.length]) ^ (n % 2 == 0 ? xorKey : xorKey >> 8)) & 0xFF;
				xorArray[n] = (byte) (b >> 1 | b << 7);
			}
			return;
		}
		md5 = MessageDigest.getInstance("MD5");
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(verifier);
		byte[] hash = md5.digest(password.getBytes("UTF-16LE"));
		for (int n = 0; n < 16; n++)
		{
			md5.update(hash, 0, 5);
			md5.update(salt);
		}
		System.arraycopy(md5.digest(), 0, keyBase, 0, 5);
	}

	public int getHeaderSize()
	{
		return xorArray != null ? 4 : 54;
	}

	/**
	* Write the data of the file pass record into rec at pos: the encryption type (1, RC4), the
	* version 1.1, the salt, the encrypted verifier and its encrypted hash; for BIFF5 the XOR key
	* and the password verifier. Returns the byte count.
	*/
	public int writeHeader(byte[] rec, int pos) throws Exception
	{
		if (xorArray != null)
		{
			rec[pos] = (byte) xorKey;
			rec[pos + 1] = (byte) (xorKey >> 8);
			rec[pos + 2] = (byte) xorVerifier;
			rec[pos + 3] = (byte) (xorVerifier >> 8);
			return 4;
		}
		rec[pos] = 1;
		rec[pos + 1] = 0;
		rec[pos + 2] = 1;
		rec[pos + 3] = 0;
		rec[pos + 4] = 1;
		rec[pos + 5] = 0;
		System.arraycopy(salt, 0, rec, pos + 6, 16);
		System.arraycopy(verifier, 0, rec, pos + 22, 16);
		System.arraycopy(md5.digest(verifier), 0, rec, pos + 38, 16);
		int saved = position;
		position = 0;
		block = -1;
		encrypt(rec, pos + 22, pos + 54);
		position = saved;
		block = -1;
		return 54;
	}

	/**
	* Start a record whose header is at streamPos: its data begins 4 bytes on.
	*/
	public void startRecord(int streamPos, int dataSize)
	{
		position = streamPos + 4;
		recordSize = dataSize;
	}

	/**
	* Pass over n bytes that stay plain.
	*/
	public void skip(int n) throws Exception
	{
		while (n-- > 0)
			nextByte();
	}

	/**
	* Encrypt b[from] to b[to - 1] in place.
	*/
	public void encrypt(byte[] b, int from, int to) throws Exception
	{
		for (int p = from; p < to; p++)
		{
			if (xorArray != null)
				b[p] = (byte) ((b[p] & 0xFF) << 5 | (b[p] & 0xFF) >> 3);
			b[p] ^= nextByte();
		}
	}

	private byte nextByte() throws Exception
	{
		if (xorArray != null)
			return xorArray[(position++ + recordSize) & 15];
		if (position / BLOCK_SIZE != block || position < keyPosition)
		{
			block = position / BLOCK_SIZE;
			md5.update(keyBase);
			md5.update(new byte[] { (byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24) });
			byte[] key = md5.digest();
			for (int n = 0; n < 256; n++)
				state[n] = n;
			for (int n = 0, k = 0; n < 256; n++)
			{
				k = (k + state[n] + (key[n % key.length] & 0xFF)) & 0xFF;
				int t = state[n];
				state[n] = state[k];
				state[k] = t;
			}
			i = j = 0;
			keyPosition = block * BLOCK_SIZE;
		}
		for (; keyPosition < position; keyPosition++)
			keyStream();
		position++;
		keyPosition++;
		return keyStream();
	}

	private byte keyStream()
	{
		i = (i + 1) & 0xFF;
		j = (j + state[i]) & 0xFF;
		int t = state[i];
		state[i] = state[j];
		state[j] = t;
		return (byte) state[(state[i] + state[j]) & 0xFF];
	}
} // class BiffEncryptor
