/*
 * Loads servlet classes from a servlets folder, ahead of the system class path for every name
 * outside java., sun. and javax. For each name, loadClass checks classCache, then
 * loadServletsFolderClass, then findSystemClass. loadServletsFolderClass reads bytes from a loose
 * .class file or from a .zip or .jar named after the class's last segment. Once loadZipFile
 * matches a simple class name against an archive name, it stores that archive in zipFile. All
 * later folder lookups then read only from that archive. Defined classes go into classCache so
 * that each name is defined only once.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Used to load servlets from the servlets folder into the JVM.
 */

public final class ServletClassLoader extends ClassLoader
{
	/**
	 * Starting size, and growth step, of the buffer used to read archive entries.
	 */
	private static final int FDATASIZE = 1024 * 32;

	private String servletsFolder;
	/**
	 * Null until loadZipFile matches a simple class name to an archive; after that,
	 * loadServletsFolderClass reads only from this archive.
	 */
	private String zipFile = null;
	/**
	 * Maps class name to defined Class; entries are filled by loadClass, loadServletsFolderClass
	 * and the eager defines in loadZipFile.
	 */
	private Hashtable classCache = new Hashtable();
	/**
	 * Holds the names already passed to resolveClass so that each is resolved only once.
	 */
	private Hashtable resolvedCache = new Hashtable(); // to speed up resolveClass() calls


	public ServletClassLoader(String folder)
	{
		servletsFolder = folder;
	}


	/**
	 * Scans every entry of the stored archive and returns a copy of the bytes of the class whose
	 * entry path, with '/' turned to '.' and the extension removed, equals className; otherwise it
	 * returns null.
	 */
	private byte[] loadZipFileClass(String className)
	{
		byte b[] = null;

		byte[] c = new byte[FDATASIZE];
		try
		{
			File zf = new File(zipFile);
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zf));

			ZipEntry ze;
			do
			{
				ze = zis.getNextEntry();
				if (ze != null && !ze.isDirectory())
				{
					String entryName = ze.getName().toLowerCase();
					if (entryName.endsWith(".class"))
					{
						int count = 0;
						int read;
						do
						{
							// Each .class entry is read in full before its name is compared. The
							// buffer grows by FDATASIZE whenever it fills: a 40000-byte entry
							// fills 32768 bytes, grows to 65536, and then takes the rest.
							read = zis.read(c, count, c.length - count);
							if (read != -1)
							{
								count += read;
								if (count == c.length)
								{
									byte[] newc = new byte[c.length + FDATASIZE];
									System.arraycopy(c, 0, newc, 0, c.length);
									c = newc;
								}
							}
						} while (read != -1); // reach end of zip entry

						String cname = ze.getName().replace('/', '.');
						cname = cname.substring(0, cname.lastIndexOf('.'));
						if (cname.equals(className))
						{
							b = new byte[count];
							System.arraycopy(c, 0, b, 0, count);
							// The break leaves the entry loop, and zis.close() below still runs.
							break; // do break out of do/while loop
						}
					}
				}
			} while (ze != null); // reach end of zip entries

			zis.close();
		}
		catch (Exception e)
		{
			System.out.println("ServletClassLoader.loadZipFileClass(): " + e);
			e.printStackTrace();
			return null;
		}
		return b;
	}


	/**
	 * Unlike loadZipFileClass, this walks the whole archive, defines every other
	 * non-java/sun/javax class it finds, and returns the bytes of the requested class.
	 */
	private byte[] loadZipFile(String className, File zf)
	{
		byte b[] = null;

		byte[] c = new byte[FDATASIZE];

		// A simple name must match the archive's canonical path minus its 4-character extension.
		// For example, Hello matches .../Hello.jar, and the archive is then stored in zipFile.
		if (className.indexOf('.') == -1) // if className isn't a FQN
		{
			try
			{
				String zName = zf.getCanonicalPath();
				if (zName != null)
				{
					if (zName.substring(0, zName.length() - 4).endsWith(className))
						zipFile = zName;
					else
						return null;
				}
				else
				{
					System.out.println("ServletExec: f.getCanonicalPath() failed for " + zf);
					return null;
				}
			}
			catch (IOException ioe)
			{
				System.out.println("ServletExec: f.getCanonicalPath() exception: " + ioe);
				ioe.printStackTrace();
				return null;
			}
		}

		try
		{
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zf));

			ZipEntry ze;
			do
			{
				ze = zis.getNextEntry();
				if (ze != null && !ze.isDirectory())
				{
					String entryName = ze.getName().toLowerCase();
					if (entryName.endsWith(".class"))
					{
						int count = 0;
						int read;
						do
						{
							read = zis.read(c, count, c.length - count);
							if (read != -1)
							{
								count += read;
								if (count == c.length)
								{
									byte[] newc = new byte[c.length + FDATASIZE];
									System.arraycopy(c, 0, newc, 0, c.length);
									c = newc;
								}
							}
						} while (read != -1); // reach end of zip entry

						String cname = ze.getName().replace('/', '.');
						cname = cname.substring(0, cname.lastIndexOf('.'));
						if (cname.equals(className))
						{
							b = new byte[count];
							System.arraycopy(c, 0, b, 0, count);
						}
						else if (!cname.startsWith("java.") && !cname.startsWith("sun.") && !cname.startsWith("javax."))
						{
							// A class is defined only if its name is not already cached, so
							// loading the same archive twice defines nothing twice.
							if (classCache.get(cname) == null)
							{
								Class c2 = defineClass(c, 0, count);
								classCache.put(cname, c2);
							}
						}
					}
				}
			} while (ze != null); // reach end of zip entries

			zis.close();
		}
		catch (Exception e)
		{
			System.out.println("ServletClassLoader.loadZipFile(): " + e);
			e.printStackTrace();
			return null;
		}
		return b;
	}


	/*
	* Loads a class file from disk.
	*/
	private byte[] loadClassFile(String className, File f)
	{
		// A simple name must match the file's canonical path without ".class"; qualified names
		// skip this check.
		byte b[] = null;
		if (className.indexOf('.') == -1) // if className isn't a FQN
		{
			try
			{
				String fName = f.getCanonicalPath();
				if (fName != null)
				{
					if (fName.substring(0, fName.length() - 6).endsWith(className)) // - 6 for .class
						;
					else
						return null;
				}
				else
				{
					System.out.println("ServletExec: f.getCanonicalPath() failed for " + f);
					return null;
				}
			}
			catch (IOException ioe)
			{
				System.out.println("ServletExec: f.getCanonicalPath() exception: " + ioe);
				ioe.printStackTrace();
				return null;
			}
		}

		if (f.canRead())
		{
			if (f.length() > 0)
			{
				try
				{
					// Reads until all f.length() bytes arrive or the stream ends; an empty or
					// unreadable file gives null with a message.
					int l = (int) f.length();
					FileInputStream fis = new FileInputStream(f);
					b = new byte[l];
					int remaining = l;
					while (remaining > 0)
					{
						int read = fis.read(b, l - remaining, remaining);
						if (read == -1)
							break; // reach end of file
						remaining -= read;
					}
					fis.close();
				}
				catch (IOException ioe)
				{
					System.out.println("ServletExec: ServletClassLoader caught IOException: " + ioe.getMessage());
					ioe.printStackTrace();
					b = null;
				}
			}
			else
				System.out.println("ServletExec: ServletClassLoader found empty file: " + className + ".class");
		}
		else
			System.out.println("ServletExec: ServletClassLoader can't read file: " + className + ".class");

		return b;
	}


	/**
	 * Returns the defined class, or null when nothing was found or the bytes were rejected, so
	 * that loadClass can fall back to the system class path.
	 */
	private Class loadServletsFolderClass(String className)
	{
		byte b[] = null;
		// For com.x.Foo with "/" as separator, this gives com/x/Foo. The loose file is then
		// servletsFolder + com/x/Foo.class, and the archives tried are Foo.zip, then Foo.jar.
		String fileName = className.replace('.', ServletExec.FS.charAt(0));
		if (zipFile != null)
			b = loadZipFileClass(className);
		else
		{
			File f = new File(servletsFolder + fileName + ".class");
			if (f.exists())
				b = loadClassFile(className, f);
			else
			{
				String zName;
				int lastSep = fileName.lastIndexOf(ServletExec.FS);
				if (lastSep < 0)
					zName = fileName;
				else
					zName = fileName.substring(lastSep + 1);
				File zf = new File(servletsFolder + ServletExec.FS + zName + ".zip");
				if (zf.exists())
					b = loadZipFile(className, zf);
				else
				{
					zf = new File(servletsFolder + ServletExec.FS + zName + ".jar");
					if (zf.exists())
						b = loadZipFile(className, zf);
				}
			}
		}
		// defining another class of the archive may have loaded this one already
		if (classCache.get(className) != null)
			return (Class) classCache.get(className);
		try
		{
			// defineClass takes the class name from the bytes themselves; a ClassFormatError is
			// logged and results in null.
			if (b != null)
			{
				Class c = defineClass(b, 0, b.length);
				classCache.put(className, c);
				return c;
			}
		}
		catch (ClassFormatError e)
		{
			System.out.println("ServletExec: ServletClassLoader error: " + e);
			e.printStackTrace();
		}
		return null;
	}


	/*
	* Loads a class, first from the servlets folder (except java., sun. and javax. classes),
	* then from the system class path. The class is resolved when requested.
	*/
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		Class c = null;

		// A cached hit skips both the folder and the system lookup, including for system classes
		// cached earlier.
		c = (Class) classCache.get(name);
		if (c == null)
		{
			if (!(name.startsWith("java.") || name.startsWith("sun.") || name.startsWith("javax.")))
				c = loadServletsFolderClass(name);
			if (c == null) // not found in the servlets folder? try system classpath
			{
				try
				{
					// Any failure is rethrown as ClassNotFoundException with the servlets folder
					// appended to the message.
					c = findSystemClass(name);
					if (c != null)
						classCache.put(name, c);
					else
						throw new ClassNotFoundException(name + ", Servlets folder=" + servletsFolder);
				}
				catch (ClassNotFoundException e)
				{
					throw new ClassNotFoundException(name + ", Servlets folder=" + servletsFolder);
				}
				catch (Exception e)
				{
					throw new ClassNotFoundException(name + ", " + e.toString() + ", Servlets folder=" + servletsFolder);
				}
			}
		}
		// A class is resolved only when requested, and only the first time for each name.
		if (resolve && !resolvedCache.containsKey(name))
		{
			resolveClass(c);
			resolvedCache.put(name, "true");
		}
		return c;
	}


	public URL getResource(String name)
	{
		File f = new File(servletsFolder + name);
		if (f.exists())
		{
			try
			{
				if (servletsFolder.charAt(0) == '/')
					return new URL("file://" + servletsFolder + name);
				else
					return new URL("file:///" + servletsFolder + name);
			}
			catch (MalformedURLException e)
			{
				System.out.println("ServletExec:  ServletClassLoader exception: " + e);
				e.printStackTrace();
			}
		}
		return getSystemResource(name);
	}


	public InputStream getResourceAsStream(String name)
	{
		InputStream is = null;
		File f = new File(servletsFolder + name);
		if (f.exists())
		{
			try
			{
				is = new FileInputStream(f);
			}
			catch (FileNotFoundException e)
			{
				// fall back to the system resource
			}
		}
		// Used both when no file exists in the folder and when opening it failed.
		if (is == null)
			is = getSystemResourceAsStream(name);
		return is;
	}
}
