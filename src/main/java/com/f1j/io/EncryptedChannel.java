package com.f1j.io;

import com.f1j.se.BiffEncryptor;

/**
 * A channel that encrypts every byte with a cipher, by its position from where the channel
 * started, and sends it on to another channel.
 */
public class EncryptedChannel implements OutputChannel
{
	private OutputChannel target;
	private BiffEncryptor cipher;
	private byte[] buffer = new byte[512];

	public EncryptedChannel(OutputChannel target, BiffEncryptor cipher)
	{
		this.target = target;
		this.cipher = cipher;
	}

	public boolean isSeekable()
	{
		return false;
	}

	public long position() throws Exception
	{
		return target.position();
	}

	public void seek(long pos)
	{
		throw new UnsupportedOperationException();
	}

	public void write(byte[] b, int off, int len) throws Exception
	{
		if (len > buffer.length)
			buffer = new byte[len];
		System.arraycopy(b, off, buffer, 0, len);
		cipher.encrypt(buffer, 0, len);
		target.write(buffer, 0, len);
	}
} // class EncryptedChannel
