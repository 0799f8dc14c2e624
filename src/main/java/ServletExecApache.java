/*
 * Starts a standalone servlet service: main reads system properties, parses command-line options
 * into static fields and WAIRequest.root, prints the settings, initializes ServletExec and then
 * constructs the thread. The constructor installs a ServletExecService as
 * HttpServerRequest.service, opens the listening socket and starts run, which accepts connections
 * forever and hands each socket to a new HttpServerRequest. All configuration lives in static
 * fields, so main's order matters: FS and OS must be set before parsing and initialization read
 * them, and parseArguments must fill the allow list before printSettings walks it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;

import netscape.WAI.HttpServerRequest;

import seldabex.servletexec.ServletExec;
import seldabex.servletexec.ServletExecService;
import seldabex.servletexec.WAIRequest;

/**
*
* A proxy class that starts the ServletExec service and implements
* the WAI interface.
*
**/
public final class ServletExecApache extends Thread
{

// static variables

	public static final int DEFAULT_PORT = 8888;
	public static final int DEFAULT_BACKLOG = 50;

	/**
	 * Set in main from user.dir, os.name and file.separator before anything else runs, because
	 * parseArguments appends FS to paths and initServletExec tests OS.
	 */
	public static String CD;
	public static String OS;
	public static String FS;
	public static String home;
     
	private static String mimeTypesFile;
	/**
	 * Hold the defaults until -port or -backlog overrides them; both are passed unchanged to the
	 * ServerSocket constructor.
	 */
	private static int    port           = DEFAULT_PORT;
	private static int    backlog        = DEFAULT_BACKLOG;
	/**
	 * Shared between the constructor and run; it is opened before start(), so run never sees it
	 * unset.
	 */
	private static ServerSocket serverSocket;

/**
*
* Creates the ServletExec service, opens the listening socket and
* starts accepting connections.
*
**/

	public ServletExecApache()
	{
		// Any startup failure, such as a port already in use, is printed and the whole process
		// exits with status 0.
		try
		{
			// initialize the WAI layer
			HttpServerRequest.service = new ServletExecService("Apache");
			
			// open up an incoming socket connection
			serverSocket = new ServerSocket(port, backlog);

			// start running
			start();
		}
		catch(Exception e)
		{
			System.out.println("Received an exception when starting server: "+e);
			System.exit(0);
		}
	} // ServletExecApache()

/**
*
* Accepts incoming connections and dispatches them to be handled.
*
**/

	public void run()
	{
		// The loop never ends; an exception or error from one accept or request is printed and the
		// next connection is accepted.
		while(true)
		{
			try
			{
				// accept an incoming connection
				Socket s = serverSocket.accept();

				// spawn a thread to process the request
				new HttpServerRequest(s);
			}
			catch(Exception e)
			{
				System.out.println("ServletExecApache.run() exception: "+e);
			}
			catch(Error e)
			{
				System.out.println("ServletExecApache.run() error: "+e);
			}
		} // while
	} // run()
	
/**
*
* Main method.
*
**/

	public static void main(String[] args)
	{
		try
		{
			// the home dir defaults to the current directory
			CD = System.getProperty("user.dir");
			OS = System.getProperty("os.name");
			FS = System.getProperty("file.separator");
		
			// Used as the home directory unless -home replaces it during parsing.
			home = CD;
			mimeTypesFile = null;
			
			// A false result means usage was already printed, so main returns without initializing
			// or listening.
			if(!parseArguments(args))
				return;
			
			printInitialSettings();
			
			// False when ServletExec reports a nonzero init status; the service is then not
			// started.
			if(!initServletExec())
				return;
				
			printFinalSettings();
			
			// start the service
			new ServletExecApache();
		}
		catch(Exception e)
		{
			System.out.println("Exception occurred: "+e);
			e.printStackTrace();
		}
		catch(Error e)
		{
			System.out.println("Error occurred: "+e);
			e.printStackTrace();
		}
	} // main()
	
/**
*
* Parses argument list.
*
**/

	private static boolean parseArguments(String[] args)
	{
		// An option that takes a value advances i to consume it; if the option is the last
		// argument its value is skipped. Unrecognized arguments are ignored, and a non-numeric
		// -port or -backlog makes parseInt throw into main's catch.
		for(int i=0; i < args.length; i++)
		{
			if(args[i].equalsIgnoreCase("-home"))
			{
				if(++i < args.length)
					home = args[i];
			}
			else if(args[i].equalsIgnoreCase("-mimetypes"))
			{
				if(++i < args.length)
					mimeTypesFile = args[i];
			}
			else if(args[i].equalsIgnoreCase("-port"))
			{
				if(++i < args.length)
					port = Integer.parseInt(args[i]);
			}
			else if(args[i].equalsIgnoreCase("-backlog"))
			{
				if(++i < args.length)
					backlog = Integer.parseInt(args[i]);
			}
			else if(args[i].equalsIgnoreCase("-root"))
			{
				if(++i < args.length)
				{
					String s = args[i];
					// Without '=' the directory becomes the "default" root; with '=' the part
					// before it is lowercased as the virtual server key, so "-root Site=/www"
					// stores "site" -> "/www/" when FS is "/".
					int eq = s.indexOf('=');

					if(eq == -1)
					{
						if(!s.endsWith(FS))
							s += FS;
				
						WAIRequest.root.put("default", s);
					}
					else
					{
						String vs = s.substring(0, eq).toLowerCase();
						String r = s.substring(eq+1);
	
						if(!r.endsWith(FS))
							r += FS;
				
						WAIRequest.root.put(vs, r);
					}
				}
			}
			else if(args[i].equalsIgnoreCase("-allow"))
			{
					if(++i < args.length)
						HttpServerRequest.allow = ServletExec.DecodeAllow(args[i]);
			}
			
			if(HttpServerRequest.allow == null)
			{
				HttpServerRequest.allow = new int[4];
				HttpServerRequest.allow[0] = 127;
				HttpServerRequest.allow[1] = 0;
				HttpServerRequest.allow[2] = 0;
				HttpServerRequest.allow[3] = 1;
			}
		}
		
		// Usage is shown when there are no arguments or no -root was given; the error line appears
		// only in the second case.
		if(args.length == 0 || WAIRequest.root.isEmpty())
		{
			if(args.length > 0)
			{
				System.out.println(" ");
				System.out.println("ERROR: the -root parameter must be specified.");
				System.out.println(" ");
			}
			System.out.println("usage: java [-options] ServletExecApache [-arguments]");
			System.out.println(" ");
			System.out.println("where options are the java interpreter options and arguments include:");
			System.out.println("    -port                             ServletExec port number");
			System.out.println("                                        (default="+DEFAULT_PORT+")");
			System.out.println("    -backlog                          ServletExec incoming connection queue length");
			System.out.println("                                        (default="+DEFAULT_BACKLOG+")");
			System.out.println("    -home <directory>                 ServletExec home directory");
			System.out.println("                                        (default=current directory)");
			System.out.println("    -root <directory>                 server's root document directory");
			System.out.println("                                        (mandatory)");
			System.out.println("    -root <virtual server=directory>  virtual server's root document directory");
			System.out.println("                                        (optional)");
			System.out.println("    -mimetypes < file>                 path to mime.types file");
			System.out.println("                                        (optional)");
			System.out.println("    -allow <ip1,ip2,etc.>             allowed IP addresses");
			System.out.println("                                        (default=127.0.0.1)");
			System.out.println(" ");

			return false;
		}

		// make sure our home dir ends in the correct file separator
		if(!home.endsWith(FS))
			home += FS;
		
		return true;
	} // parseArguments()
	
/**
*
* Prints the values of various parameters set prior to initiallizing
* the ServletExec object.
*
**/

	private static void printInitialSettings()
	{
		System.out.println(" ");
		System.out.println("Initializing ServletExecApache 2.0 with the following settings:");
		System.out.println(" ");
		printSettings();
		System.out.println(" ");
		System.out.println("If a failure occurs, check ServletExec.log for error messages.");
		System.out.println(" ");
	} // printInitialSettings()

/**
	
*
* Prints the values of various parameters set after the ServletExec object
* has been initiallized.
*
**/

	private static void printFinalSettings()
	{
		System.out.println("ServletExecApache 2.0 was initialized with the following settings:");
		printSettings();
	} // printFinalSettings()

/**
	
*
* Prints the values of various parameters set to initiallize the
* ServletExec object.
*
**/

	private static void printSettings()
	{
		System.out.println("    port      = "+port);
		System.out.println("    backlog   = "+backlog);
		System.out.println("    home      = "+home);
		System.out.println("    mimetypes = "+mimeTypesFile);

		String s;
		Enumeration e = WAIRequest.root.keys();

		while(e.hasMoreElements())
		{
			s = (String)e.nextElement();
			
			if(s.equals("default"))
				System.out.println("    root      = "+WAIRequest.root.get(s));
			else
				System.out.println("    root      = "+WAIRequest.root.get(s)+" ("+s+")");
		}
		
		System.out.print("    allow     = ");
		for(int i = 0; i < HttpServerRequest.allow.length; i = i + 4)
		{
			for(int j = 0; j < 4; j++)
			{
				if(HttpServerRequest.allow[i + j] == -1)
					System.out.print("*");
				else
					System.out.print(HttpServerRequest.allow[i + j]);
				
				if(j != 3)
					System.out.print(".");
			}
			
			if(i != (HttpServerRequest.allow.length - 4))
				System.out.print(",");
		}

		System.out.println("");
		
	} // printSettings()

/**
*
* Initializes the ServletExec object.
*
**/

	private static boolean initServletExec()
	{
		String dataDir;
		
		// Windows and Mac OS get a data directory name with a space; other systems get none, so
		// home "/opt/se/" gives "/opt/se/ServletExecData".
		if(OS.startsWith("Windows") || OS.equalsIgnoreCase("Mac OS"))	
			dataDir = home+"ServletExec Data";
		else
			dataDir = home+"ServletExecData";
		
		String servletsDir = home+"Servlets";

		String mimeTypes = null;
		
		if(mimeTypesFile != null)
			mimeTypes = readMimeTypes(mimeTypesFile);
			
		// mimeTypes stays null when no -mimetypes was given or the file could not be read.
		ServletExec.Init("ServletExecApache/2.0", 0, mimeTypes, 0, dataDir, servletsDir);
		
		if(ServletExec.getInitStatus() != 0)
			return false;

		return true;
	} // initServletExec()

/**
*
* Reads a mime.types file and packs its contents into a string of
* "type,extension;" entries for later use.
*
**/

	private static String readMimeTypes(String path)
	{
		try
		{
			File f = new File(path);

			if (f.exists())
			{
				if (f.canRead())
				{
					// An empty file is reported and treated like a missing one, falling through to
					// return null.
					if (f.length() > 0)
					{
						StringBuffer sb = new StringBuffer();
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);
						try {
						String line, type;
						StringTokenizer st;
						
                  		// Blank lines and lines starting with "#" are skipped; otherwise the first
                  		// token is the type and each further token yields one entry, so "text/html
                  		// html htm" appends "text/html,html;text/html,htm;". A line with only a
                  		// type adds nothing.
                  		while((line = br.readLine()) != null)
						{
                    		line = line.trim();

							if(line.length() == 0 || line.startsWith("#"))
								continue;
							
							st = new StringTokenizer(line, " \t");
							
							if(st.hasMoreTokens())
							{
								type = st.nextToken();	

								while(st.hasMoreTokens())
								{
									sb.append(type+","+st.nextToken()+";");
								}
							}
						}
						} finally {
						// The finally closes the reader even when readLine throws; that exception
						// then reaches the catch below and the method returns null.
						br.close();
						}

						return sb.toString();
					}
					else
					{
						System.out.println("ServletExec: The file is empty: "+path);
					}
				}
				else
				{
					System.out.println("ServletExec: Couldn't read file: "+path);
				}
			}
			else
			{
				System.out.println("ServletExec: Couldn't find file: "+path);
			}
		}	
		catch(Exception e)
		{
			System.out.println("ServletExec: ReadMimeTypes exception: "+e);
			e.printStackTrace();
		}
		catch(Error e)
		{
			System.out.println("ServletExec: ReadMimeTypes exception: "+e);
			e.printStackTrace();
		}

		// Reached by every failure path, including caught exceptions, so callers only ever get the
		// packed string or null.
		return null;
	} // readMimeTypes()
	
} // ServletExecApache
