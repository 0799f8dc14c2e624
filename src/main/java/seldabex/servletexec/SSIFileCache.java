/*
 * Keeps parsed SSI output in memory as a list of entries and limits their total charged size to a
 * configured maximum. The constructor loads two settings: whether caching is on, and the maximum
 * size. It reads them from ssifilecache.properties, or else from SSIFileCache.pref, which it then
 * deletes before writing the properties file. cachedFileInfo looks up an entry by path and
 * cacheFile adds one. Both work on the public fileCache and fileCacheSize fields, which cacheFile
 * and the size-trimming loops keep in step.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Creates a File cache vector for parsed SSI output
 *
 */

public final class SSIFileCache
{
	/**
	 * Written at the top of every properties file by WriteFileCachePrefs, ahead of the two
	 * key=value lines it describes.
	 */
	private static final String filecacheHdr =
	"# \n" +
	"\n" +
	"# This file contains the settings for the SSI File Cache.\n" + 
	"# \n" +
	"# ssi.filecache.enabled - set to true or false to enable/disable file caching\n" + 
	"# ssi.filecache.maxsize - the maximum size of the file cache in K bytes\n";


	/**
	 * Both bounds are in K and clamp the configured value before it is multiplied by 1024.
	 */
	public static final int MIN_CACHE = 10;		// minimum file cache size - in k bytes
	public static final int MAX_CACHE = 25000;	// maximum file cache size - in k bytes

	public boolean fileCacheEnabled = true;
	/**
	 * Held in bytes, not K; the default is 100 * 1024 = 102400.
	 */
	public int fileCacheMaxSize = 100 * 1024;
	public Vector fileCache = new Vector();
	/**
	 * Running total of what each entry is charged: contents length plus path length plus 4.
	 */
	public int fileCacheSize;

	private String serverHost;
			

	public SSIFileCache(String serverHost)
	{
		this.serverHost = serverHost;
		ReadFileCachePrefs();
	}

	
	/**
	 * Linear, case-insensitive scan that returns the first matching entry or null.
	 */
	public SSIFileCacheInfo cachedFileInfo(String fileName)
	{
		for (int i = 0; i < fileCache.size(); i++)
		{
			SSIFileCacheInfo info = (SSIFileCacheInfo) fileCache.elementAt(i);
			if (fileName.equalsIgnoreCase(info.filename))
				return info;
		}
		return null;
	}

	/*
	* Cache the file contents
	*/
	public SSIFileCacheInfo cacheFile(String filePath, byte[] contents)
	{
		SSIFileCacheInfo fci = null;

		// check if size is exceeded and cache is enabled
		if (fileCacheEnabled && (fileCacheSize + contents.length + filePath.length() + 4) < fileCacheMaxSize)
		{
			// ok to cache
			fci = new SSIFileCacheInfo(filePath, contents, new Date());

			// Added only when the total after adding stays strictly below the maximum. For
			// example, a 1000-byte file at a 20-character path is charged 1024.
			fileCache.addElement(fci);
			fileCacheSize += (contents.length + filePath.length() + 4);
		}
		// Null when caching is off or the entry would not fit; nothing is evicted to make room
		// here.
		return fci;
	}


	/**
	 * Keys match case-insensitively and unknown keys are ignored; any enabled value other than
	 * "true" disables caching.
	 */
	private void UpdateFileCachePrefs(Properties p)
	{
		String key = null;
		String value = null;
		for (Enumeration e = p.keys(); e.hasMoreElements(); key = null, value = null)
		{
			key = (String) e.nextElement();
			value = (String) p.get(key);

			if (key.equalsIgnoreCase("ssi.filecache.enabled"))
			{
				if (value.equalsIgnoreCase("true"))
					fileCacheEnabled = true;
				else
					fileCacheEnabled = false;
			}
			else if (key.equalsIgnoreCase("ssi.filecache.maxsize"))
			{
				try
				{
					fileCacheMaxSize = Integer.parseInt(value);
					// Clamped in K before conversion: 5 becomes 10 (10240 bytes) and 30000 becomes
					// 25000 (25600000 bytes).
					if (fileCacheMaxSize < MIN_CACHE)
						fileCacheMaxSize = MIN_CACHE;
					else if (fileCacheMaxSize > MAX_CACHE)
						fileCacheMaxSize = MAX_CACHE;
					fileCacheMaxSize *= 1024;
					// Drops entries from the end, newest first, until the charged total fits or
					// the list is empty.
					while (fileCacheMaxSize < fileCacheSize)
					{
						if (fileCache.isEmpty())
							break;
						SSIFileCacheInfo fci = (SSIFileCacheInfo) fileCache.lastElement();
						fileCacheSize -= (fci.contents.length + fci.filename.length() + 4);
						fileCache.removeElement(fileCache.lastElement());
					}
				}
				catch (NumberFormatException nfe)
				{
					System.out.println("ServletExec: Illegal File Cache Max Size in preferences: " + nfe);
					System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
					nfe.printStackTrace();
					// This fallback is set directly in bytes and skips the clamping.
					fileCacheMaxSize = 100 * 1024;
				}
			}
		}
	}


	/**
	 * Tries the properties file first and falls back to SSIFileCache.pref only when ReadProperties
	 * returns false.
	 */
	private void ReadFileCachePrefs()
	{
		try
		{
			String filename = ServletExec.prefFolder + serverHost + ServletExec.FS + "ssifilecache.properties";
			Properties p = new Properties();
			if (ServletExec.ReadProperties(p, filename))
			{
				UpdateFileCachePrefs(p);
			}
			else
			{
				filename = ServletExec.prefFolder + serverHost + ServletExec.FS + "SSIFileCache.pref";
				String file = ServletExec.ReadFile(filename);
				if (file != null)
				{
					// Both '=' and line breaks split tokens, so the tokens must alternate name,
					// value; empty lines produce no tokens.
					StringTokenizer parser = new StringTokenizer(file, "=\r\n");

					for (String name = null, value = null; parser.hasMoreTokens(); name = null, value = null)
					{
						name = parser.nextToken();					
						// A name with no value ends the method at once, so the .pref file is not
						// deleted and no properties file is written.
						if (parser.hasMoreTokens())
							value = parser.nextToken();
						else
							return;
					
						if (name.equalsIgnoreCase("filecacheenabled"))
						{
							if (value.equalsIgnoreCase("true"))
								fileCacheEnabled = true;
							else
								fileCacheEnabled = false;
						}
						else if (name.equalsIgnoreCase("filecachemaxsize"))
						{
							try
							{
								fileCacheMaxSize = Integer.parseInt(value);
								if (fileCacheMaxSize < MIN_CACHE)
									fileCacheMaxSize = MIN_CACHE;
								else if (fileCacheMaxSize > MAX_CACHE)
									fileCacheMaxSize = MAX_CACHE;
								fileCacheMaxSize *= 1024;
								while (fileCacheMaxSize < fileCacheSize)
								{
									if (fileCache.isEmpty())
										break;
									SSIFileCacheInfo fci = (SSIFileCacheInfo) fileCache.lastElement();
									fileCacheSize -= (fci.contents.length + fci.filename.length() + 4);
									fileCache.removeElement(fileCache.lastElement());
								}
							}
							catch (NumberFormatException nfe)
							{
								System.out.println("ServletExec: Illegal File Cache Max Size in preferences: " + nfe);
								System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
								nfe.printStackTrace();
								fileCacheMaxSize = 100 * 1024;
							}
						}
					} // while parser

					// Reached only after the whole .pref file has been parsed; WriteFileCachePrefs
					// below runs even when no .pref file existed, saving the current values.
					File oldFile = new File(filename);
					oldFile.delete();
				}
				// update preferences to new format
				WriteFileCachePrefs();
			}
		}
		catch (SecurityException se)
		{
			// The message names the file that must be made readable and writable.
			System.out.println("ServletExec:  ReadFileCachePrefs() exception: " + se);
			System.out.println("ServletExec:  Add ssifilecache.properties to read/write directories and files.");
			se.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("ServletExec:  ReadFileCachePrefs() exception: " + e);
			e.printStackTrace();
		}
	}


	/**
	 * Writes the current settings in the format ReadFileCachePrefs reads back.
	 */
	public void WriteFileCachePrefs()
	{
		try
		{
			File fc = null;
			String prefsTrigger = "ssifilecache.properties";
			fc = new File(ServletExec.prefFolder + serverHost + ServletExec.FS + prefsTrigger);
			// An existing read-only file is left untouched and nothing is written.
			if (fc.exists() && !fc.canWrite())
			{
				System.out.println("ServletExec: Couldn't write to existing file: " + ServletExec.prefFolder + serverHost + ServletExec.FS + prefsTrigger);
				return;
			}
			FileOutputStream out = new FileOutputStream(fc); 
			PrintStream ps = new PrintStream(out);
			ps.print(filecacheHdr);
			ps.print("ssi.filecache.enabled=" + fileCacheEnabled + "\n");
			// Converted back to K so that the value round-trips; 102400 bytes is written as 100.
			ps.print("ssi.filecache.maxsize=" + (fileCacheMaxSize/1024) + "\n");
			ps.close();
			out.close();

			ServletExec.setToWebSTARCreator(fc);
		}
		catch (Exception e)
		{
			System.out.println("ServletExec: WriteFileCachePrefs exception: " + e);
			e.printStackTrace();
		}
	}


}
