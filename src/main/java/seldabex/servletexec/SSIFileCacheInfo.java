package seldabex.servletexec;

import java.util.Date;

/**
 * A file held in the SSI File Cache.
 */

public final class SSIFileCacheInfo
{
	public String filename;
	public byte[] contents;
	public Date date;

	/**
	 * The contents array is stored as passed, not copied.
	 */
	public SSIFileCacheInfo(String filename, byte[] contents, Date date)
	{
		this.filename = filename;
		this.contents = contents;
		this.date = date;
	}
}
