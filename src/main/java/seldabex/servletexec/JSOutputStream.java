package seldabex.servletexec;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The ServletOutputStream a Response hands out: the body is kept in memory
 * until the whole response is sent.
 */
public final class JSOutputStream extends ServletOutputStream
{
	/**
	 * Starts at 4096 bytes and grows as needed. The whole body stays here until toByteArray is
	 * read.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

	public void write(int b) { buffer.write(b); }

	public void write(byte[] b, int off, int len) { buffer.write(b, off, len); }

	public byte[] toByteArray() { return buffer.toByteArray(); }

	/**
	 * Drops the bytes written so far but keeps the capacity already allocated.
	 */
	public void reset() { buffer.reset(); }
}
