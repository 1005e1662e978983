package com.f1j.se;

import com.seldelor.util.F1Exception;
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

	/**
	* @param kind 2 for BIFF8; the BIFF5 obfuscation (kind 1) is not written
	* @param encryptionOption not read: the one encryption written is RC4
	* @param startPos the stream position of the first byte encrypted
	*/
	public BiffEncryptor(Group group, short kind, int encryptionOption, int startPos, String password) throws Exception
	{
		if (kind != 2)
			throw new F1Exception((short) 65);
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
		position = startPos;
	}

	public int getHeaderSize()
	{
		return 54;
	}

	/**
	* Write the data of the file pass record into rec at pos: the encryption type (1, RC4), the
	* version 1.1, the salt, the encrypted verifier and its encrypted hash. Returns the byte count.
	*/
	public int writeHeader(byte[] rec, int pos) throws Exception
	{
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
			b[p] ^= nextByte();
	}

	private byte nextByte() throws Exception
	{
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
