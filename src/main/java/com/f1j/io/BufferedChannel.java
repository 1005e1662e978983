package com.f1j.io;

/**
 * A seekable channel that keeps everything written in memory and sends it on to another channel
 * when closed, so that a writer can go back over a stream that cannot seek.
 */
public class BufferedChannel implements OutputChannel
{
	private OutputChannel target;
	private byte[] data = new byte[4096];
	private int size;
	private int pos;

	public BufferedChannel(OutputChannel target)
	{
		this.target = target;
	}

	public boolean isSeekable()
	{
		return true;
	}

	public long position()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = (int) pos;
	}

	public void write(byte[] b, int off, int len)
	{
		if (pos + len > data.length)
			data = java.util.Arrays.copyOf(data, Math.max(pos + len, 2 * data.length));
		System.arraycopy(b, off, data, pos, len);
		pos += len;
		size = Math.max(size, pos);
	}

	/**
	* Send all that was written to the other channel.
	*/
	public void close() throws Exception
	{
		target.write(data, 0, size);
	}
} // class BufferedChannel
