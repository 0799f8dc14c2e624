/*
 * Holds the configuration and runtime state of one server host: servlet definitions, the mime-type
 * filter map, alias rules, logging and security flags, and access-control groups and resources.
 * The constructor creates the host's preference and log folders, its thread groups, logger and
 * session context, then calls the Read*Prefs methods in turn. Each of the servlet, filter, alias,
 * logging and security readers loads its .properties file. If that file is absent, it converts an
 * older .pref file, deleting it, or falls back to defaults, then rewrites the .properties file
 * through the matching Write*Prefs. The public Write* methods let other classes persist later
 * edits to the public fields. Shutdown releases the running servlets, the session context and the
 * logger.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;

/**
 * One instance per server host; WriteResourcePrefs walks ServletExec.serverHosts and casts every
 * value to this class, so that table holds these objects keyed by host name.
 */
public final class ServerHostInfo {

	/**
	 * Comment block printed at the top of rules.properties by WriteAliasesPrefs before the alias
	 * lines.
	 */
	private static final String aliasHdr = 
	"# \n" +
	"\n" +
	"# Servlet rules properties\n" +
	"#\n" +
	"# This file specifies the translation rules for invoking servlets.\n" +
	"# The syntax is:\n" +
	"#\n" +
	"#   <virtual-path>=<servlet-name>\n" +
	"#\n" +
	"# where <virtual-path> is the virtual path used to invoke the servlet,\n" +
	"# and <servlet-name> is the name of the servlet.  Surrounding white space\n" +
	"# is ignored.  The ordering of the rules is not important, as the longest\n" +
	"# match will always be used first.\n" +
	"#\n" +
	"# Filtering can be triggered by\n" +
	"#   <virtual-path>=<servlet-name1>,<servlet-name2>\n" +
	"#\n" +
	"# for example,\n" +
	"# /simple.html=SimpleServlet,UpperCaseFilter\n" +
	"#\n" + 
	"\n";


	/**
	 * Comment block printed at the top of mimeservlets.properties by WriteFiltersPrefs.
	 */
	private static final String filterHdr = 
	"# \n" + 
	"\n" +
	"# This file maps mime-types to the servlets which process them.\n" +
	"# This is used by the filter manager to set up chains of servlets\n" + 
	"# where the output of one servlet gets piped to the input of\n" +
	"# another servlet based on the mime-type that the servlet specifies\n" + 
	"# with setContentType( \"mime-type\" ).\n" + 
	"# \n" + 
	"# Entries in this file should be of the form:\n" + 
	"# mime-type=servletname\n" + 
	"# ie.\n" + 
	"# foo/bar=fooServlet\n" +
	"# where fooServlet is defined in servlets.properties.\n";


	/**
	 * Comment block for logging.properties; the rollover value it describes in 1K units is why the
	 * readers multiply by 1024 and WriteLoggingPrefs divides by 1024.
	 */
	private static final String loggerHdr = 
	"# \n" +
	"\n" +
	"# This file contains the settings for servlet logging.\n" +
	"# \n" +
	"# servlet.log.enabled  - set to true or false to enable/disable logging\n" +
	"# servlet.log.buffer   - the number of log entries to buffer\n" +
	"# servlet.log.rollover - rollover size limit specified in 1K bytes\n";


	/**
	 * Comment block for security.properties, naming the same keys that UpdateSecurityPrefs reads
	 * and WriteSecurityPrefs writes.
	 */
	private static final String securityHdr =
	"# \n" +
	"\n" +
	"# This file contains the security settings for servlets.\n" +
	"# \n" +
	"# security.networking.listen  - allows servlets to listen for network connections\n" +
	"# security.networking.connect - allows servlets to open network connections\n" +
	"# security.properties.read    - allows servlets to read Java VM system properties\n" +
	"# security.properties.write   - allows servlets to write Java VM system properties\n" +
	"# security.execute            - allows servlets to invoke external (native) processes\n" +
	"# security.link               - allows servlets to load native libraries\n" +
	"# security.classloader        - allows servlets to create custom class loaders\n" + 
	"# security.setfactory         - allows servlets to set socket and stream handler factories\n" +
	"# security.printjobaccess     - allows servlets to initiate a print job request\n" + 
	"# security.clipboardaccess    - allows servlets to access the system clipboard\n" +
	"# security.directories        - specifies directories from which servlets may read and write files\n";


	/**
	 * Comment block printed at the top of servlets.properties by WriteServletsPrefs.
	 */
	private static final String servletsHdr =	
	"# \n" +
	"\n" +
	"# This file contains the Servlets Properties.\n" +
	"# \n" +
	"# <servlet name>.codebase=URL where the code is located\n" +
	"# <servlet name>.code=class name (foo or foo.class)\n" +
	"# <servlet name>.initArgs=list of {name, value} pairs which can be accessed\n" +
	"#                         by the servlet using the servlet API calls\n" +
	"#\n" +
	"# For example:\n" +
	"# rcounter.codebase=http://www.foo.net/export/classes/\n" +
	"# rcounter.code=rcounter.class\n";


	/**
	 * Comment block printed at the top of group.properties by WriteGroupPrefs.
	 */
	private static final String groupsHdr =
	"# \n" +
	"\n" +
	"# IIS Security groups properties\n" +
	"#\n" +
	"# This file specifies the groups for IIS Security.  The syntax is:\n" +
	"#\n" +
	"#   <groupname>.users=<username1>,<username2>\n" +
	"#\n" +
	"# where <groupname> is the name of the group, and <username> is the name\n" +
	"# of a user in the group.\n" +
	"#\n" + 
	"\n";


	/**
	 * Comment block printed at the top of resource.properties by WriteResourcePrefs.
	 */
	private static final String resHdr =
	"# \n" +
	"\n" +
	"# IIS Security resource properties\n" +
	"#\n" +
	"# This file specifies the resources for IIS Security.  The syntax is:\n" +
	"#\n" +
	"#   <resource>.groups=<group1>,<group2>\n" +
	"#   <resource>.users=<username1>,<username2>\n" +
	"#\n" +
	"# where <resource> is either a servlet name or URL.\n" +
	"#\n" + 
	"\n";

/* --------------------------------------------------------- */
/* 			Install specific information                     */
/* --------------------------------------------------------- */

	private String rootFolder; 		// home of the servletexec install
	/**
	 * Prefix for the paths built by GetClassFileName and GetZipJarFileName; those methods append
	 * to it with no separator, so it must end in one.
	 */
	private String servletsFolder; 	// home of where the servlets are to be stored


/* --------------------------------------------------------- */
/* 			ServerHost specific variables                    */
/* --------------------------------------------------------- */

	// Kids of ServletExec are allowed to know about these if they so choose
	public 	String			serverHost;
	
	public 	String 			username;
	public 	String 			password;
	/**
	 * Stored as given by the constructor; setAllow instead decodes a string through
	 * ServletExec.DecodeAllow.
	 */
	public	int[]			allow;
	/**
	 * Servlet name to JSServletConfig, filled by ReadServletsPrefs and written by
	 * WriteServletsPrefs in Hashtable enumeration order, not insertion order.
	 */
	public  Hashtable		servletsPrefs;		// java servlet configuration

	// maps mime-types to servlet names
	public	Properties		servletFilters;
	
	/**
	 * prefixAliases and prefixServlets are parallel: the alias at index i maps to the Vector of
	 * servlet names at index i. Both are kept longest alias first.
	 */
	public	Vector			prefixAliases;		// Aliases and servlet name Vectors
	public	Vector			prefixServlets;
	/**
	 * Suffix aliases start with '*' and pair by index with suffixServlets; isJSPPage strips that
	 * first character to get the suffix to match.
	 */
	public	Vector			suffixAliases;
	public	Vector			suffixServlets;

	/**
	 * Servlet names to load at startup, in the order read. Tokens are appended as they come, with
	 * no check for repeats.
	 */
	public	Vector			initOrder;			// loadOnStartup

	/**
	 * Maps a servlet name to its running GenericServlet; Shutdown walks it to release each one.
	 */
	public  Hashtable		servlets;			// trusted servlets
	/**
	 * Shutdown only tests containsKey here to pick untrustedThreadGroup over threadGroup.
	 */
	public  Hashtable		servletsUntrusted;	// untrusted servlets
	public  Hashtable		servletsLastMod; 	// trusted servlets last modified
	public  Hashtable		servletsLock;		// trusted servlets locks
	/**
	 * Both thread groups stay null for the "internal" host, which returns from the constructor
	 * before creating them.
	 */
	public	ThreadGroup		threadGroup;		// servlet thread group
	public	ThreadGroup		untrustedThreadGroup;	// untrusted servlets thread group

	/**
	 * Created in the constructor before the readers, because ReadLoggingPrefs sets its slog fields
	 * directly.
	 */
	public  Logger 			logger;

	// each serverhost has its own session context
	public	SEHttpSessionContext sessionContext;

	/**
	 * Every permission flag starts true and keeps that value unless a security file sets it;
	 * WriteSecurityPrefs prints them all back.
	 */
	public			boolean		networkingListen = true;
	public			boolean		networkingConnect = true;
	public			boolean		execute = true;
	public			boolean		link = true;
	public			boolean		propertiesRead = true;
	public			boolean		propertiesWrite = true;
	public			boolean		classloader = true;
	public			boolean		setFactory = true;
	public			boolean		printJobAccess = true;
	public			boolean		clipboardAccess = true;
	/**
	 * Directory strings from security.directories, appended as read; the default branch of
	 * ReadSecurityPrefs adds the single entry "all".
	 */
	public  		Vector		dirs = new Vector();

	/**
	 * Group name to a Hashtable of user names; the values are empty strings, so each inner table
	 * works as a set.
	 */
	public			Hashtable	groups = new Hashtable();
	/**
	 * urlResources, urlResourceUsers and urlResourceGroups are parallel: index i of each belongs
	 * to the same URL resource. ReadResourcePrefs always adds to all three together so the indexes
	 * stay aligned.
	 */
	public			Vector		urlResources = new Vector();
	public			Vector		urlResourceUsers = new Vector();
	public			Vector		urlResourceGroups = new Vector();
	/**
	 * Servlet-name resources. WriteResourcePrefs enumerates only servletResourceGroups, which is
	 * why ReadResourcePrefs adds an empty groups entry for every users entry.
	 */
	public			Hashtable	servletResourceUsers = new Hashtable();
	public			Hashtable	servletResourceGroups = new Hashtable();


	/**
	 * The order of steps matters: collections first, then thread groups and folders, then the
	 * logger, because ReadLoggingPrefs writes into it. The readers come next, and logger.Start
	 * runs last, after slogEnabled and the limits are set.
	 */
	public ServerHostInfo (String rootFolder, String servletsFolder, String serverHost, String username, String password, int[] allow) {

		this.servletsPrefs = new Hashtable();
		this.servletFilters = new Properties();

		this.prefixAliases = new Vector();
		this.suffixAliases = new Vector();
		this.prefixServlets = new Vector();
		this.suffixServlets = new Vector();
		
		this.initOrder = new Vector();
		this.servlets = new Hashtable();			// tracks servlets that are up/running
		this.servletsUntrusted = new Hashtable();
		this.servletsLastMod = new Hashtable();
		this.servletsLock = new Hashtable();

		this.rootFolder = rootFolder;
		this.servletsFolder = servletsFolder;
	
		this.serverHost = serverHost;
		this.username = username;
		this.password = password;
		this.allow = allow;
	
		// don't bother going any further if this is the internal ServerHostInfo object
		if( serverHost.equalsIgnoreCase( "internal" ) ) return;
			
		// For server types 4, 6 or 7 on "Mac OS", both groups become siblings of the current
		// thread's group under its parent. Otherwise the one-argument ThreadGroup constructor
		// makes them children of the current thread's group. For host "www" the groups are named
		// "www" and "untrusted-www".
		if( ((ServletExec.context.getServerType( )==4) ||
			(ServletExec.context.getServerType( )==6) ||
			(ServletExec.context.getServerType( )==7) ) &&
			( ServletExec.OS.equalsIgnoreCase( "Mac OS" ) ) ) {
			
			// attach our thread groups to the parent of the current thread group
			ThreadGroup parentThreadGroup = Thread.currentThread().getThreadGroup().getParent();
			threadGroup = new ThreadGroup( parentThreadGroup, serverHost );
			untrustedThreadGroup = new ThreadGroup( parentThreadGroup, "untrusted-"+serverHost );
		}
		else {
			threadGroup = new ThreadGroup( serverHost );
			untrustedThreadGroup = new ThreadGroup( "untrusted-"+serverHost );
		}
	
		// prefFolder is joined to the host name with no separator, so it must already end in one;
		// for host "www" the folder is prefFolder + "www".
		File preferencesFolderServerHost = new File( ServletExec.prefFolder + serverHost );
		preferencesFolderServerHost.mkdirs();
		// A failed mkdirs is only reported, and construction continues; the readers then find no
		// files and the writers report their own failures.
		if( preferencesFolderServerHost.exists() == false)
			System.out.println( "ServletExec:  Failed to create \"" + ServletExec.prefFolder + serverHost + "\"" );
		else {
			// The write-access warning is not printed for server type 5.
			if( (preferencesFolderServerHost.canWrite() == false) && (ServletExec.context.getServerType()!=5) )
				System.out.println( "ServletExec:  Need write access to \"" + ServletExec.prefFolder + serverHost + "\"" );
		}
	
		String delayServletLogDir;
		// The default host logs straight into servletLogsDir; any other host gets its own
		// subfolder, so "www" logs to servletLogsDir + "www" + FS + "Servlet.log".
		if( serverHost.equalsIgnoreCase( "default" ) )
			delayServletLogDir = ServletExec.servletLogsDir;
		else {
			delayServletLogDir = ServletExec.servletLogsDir + serverHost + ServletExec.FS;
		}

		File delayServletLogDirFile = new File( delayServletLogDir );
		delayServletLogDirFile.mkdirs();
		if( delayServletLogDirFile.exists() == false)
			System.out.println( "ServletExec:  Failed to create \"" + delayServletLogDir + "\"" );
		else {
			if( (delayServletLogDirFile.canWrite() == false) && (ServletExec.context.getServerType()!=5) )
				System.out.println( "ServletExec:  Need write access to \"" + delayServletLogDir + "\"" );
		}
	
		this.logger = new Logger( delayServletLogDir + "Servlet.log" );

		this.sessionContext = new SEHttpSessionContext( serverHost );

		// Group and resource settings are read only for server type 0, and neither of those
		// readers writes its file back.
		ReadServletsPrefs();
		ReadFiltersPrefs();
		ReadAliasesPrefs();
		ReadLoggingPrefs();
		ReadSecurityPrefs();

		if (ServletExec.context.getServerType() == 0 ) {
			ReadGroupPrefs();
			ReadResourcePrefs();
		}

		this.logger.Start();
	}

	public String getRootFolder()
	{
		return rootFolder;		
	}

	public String getServletsFolder()
	{
		return servletsFolder;		
	}

	public void setServletsFolder( String folder )
	{
		servletsFolder = folder;		
	}

	public void setRootFolder( String folder )
	{
		rootFolder = folder;		
	}

	public void setUsername( String username )
	{
		this.username = username;		
	}

	public void setPassword( String password )
	{
		this.password = password;		
	}

	/**
	 * Only updates memory; nothing here rewrites a preference file.
	 */
	public void setAllow( String allow )
	{
		this.allow = ServletExec.DecodeAllow( allow );		
	}

	/**
	 * Fills initOrder from the space-separated servlets.startup list, then builds one
	 * JSServletConfig per key of the form servlet.<name>.code. Because initOrder is filled first,
	 * the startup status of each servlet can be found by lookup.
	 */
	private void UpdateServletsPrefs( Properties props ) {

		String startup = (String)props.get( "servlets.startup" );
		// A missing startup key becomes an empty string, so the tokenizer yields no names and
		// initOrder stays as it was.
		if( startup == null ) startup = new String( "" );
		StringTokenizer st1 = new StringTokenizer( startup, " " );
		while( st1.hasMoreTokens( ) )
			initOrder.addElement( st1.nextToken( ) );

		Enumeration keys = props.keys();
		while( keys.hasMoreElements() ) {

			String key = (String)keys.nextElement( );
			String value = (String)props.get( key );

			if( key.startsWith( "servlet." ) && key.endsWith( ".code" ) ) {

				// Strips "servlet." (8 chars) and ".code" (5 chars): "servlet.rcounter.code" gives
				// "rcounter".
				String name = key.substring( 8, key.length( ) - 5 );

				String cName = value;
				// A value of "rcounter.class" is stored as "rcounter"; a value without the suffix
				// is kept whole.
				if( cName.endsWith( ".class" ) )
					cName = cName.substring( 0, cName.length( ) - 6 );

				String cBase = (String)props.get( "servlet." + name + ".codebase" );
				if( cBase == null ) cBase = new String( "" );
					
				String startupStatus = "no";
				// The startup status is "yes" only when the name appeared in servlets.startup, so
				// it is derived rather than read from its own key.
				if( initOrder.contains( name ) )
					startupStatus = "yes";

				// the names and arguments for a servlet are stored in a string 
				// in the format of "argName1=argValue1,argName2=argValue2,...."
				Vector argNames = new Vector();
				Vector argValues = new Vector();

				String initArgs = (String)props.get( "servlet." + name + ".initArgs" );
				if( initArgs != null ) {
					
					// '=' and ',' are both delimiters, so "a=1,b=2" yields names [a, b] and values
					// [1, 2]; a name or value that itself contains '=' or ',' splits into extra
					// tokens.
					StringTokenizer st = new StringTokenizer( initArgs, "=," );
					while( st.hasMoreTokens( ) ) {

						String argName = st.nextToken( ).trim( );
						// An odd token at the end, such as the "c" in "a=1,c", has no value and is
						// dropped.
						if( st.hasMoreTokens( ) == false )
							break;
					
						argNames.addElement( argName );
						argValues.addElement( st.nextToken( ).trim( ) );
					}	
				}

				JSServletConfig sc = new JSServletConfig( ServletExec.context, cName, cBase, startupStatus, argNames, argValues );
				servletsPrefs.put( name, sc );
			}
		}
	}

	/**
	 * Has three outcomes. If servlets.properties loads, it is parsed and returns without
	 * rewriting. If not, Servlets.pref is converted and then deleted. If neither exists, five
	 * built-in servlets are registered. The last two cases then write servlets.properties.
	 */
	private void ReadServletsPrefs( ) {
		String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "servlets.properties";
		Properties props = new Properties( );
		if( ServletExec.ReadProperties( props, propFile ) ) {
			UpdateServletsPrefs( props );
			return;
		} else {
			// if not found, check for old preference file
			String preHashPropFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "Servlets.pref";
			String text = ServletExec.ReadFile( preHashPropFile );
			if( text != null ) {
				// Old format, with tokens split on '=', CR and LF. For each servlet the tokens are
				// name, class, codebase ("local" means none), a URL that is discarded, startup
				// status, and an optional block from "arguments" to "endarguments" of alternating
				// argument names and values.
				StringTokenizer st = new StringTokenizer( text, "=\r\n" );
				String next = null;		// the next servlet's name, read when looking for arguments
				while( st.hasMoreTokens( ) ) {
					// next holds a token read while looking for "arguments" that turned out to be
					// the following servlet's name, so it is reused here instead of reading a new
					// token.
					String servletName = ( next != null ) ? next : st.nextToken( );
					next = null;
					if( st.hasMoreTokens( ) == false ) return;
					String cName = st.nextToken( );
					if( cName.endsWith( ".class" ) )
						cName = cName.substring( 0, cName.length( ) - 6 );
					if( st.hasMoreTokens( ) == false ) return;
					String cBase = st.nextToken( );
					if( st.hasMoreTokens( ) == false ) return;
					if( cBase.equalsIgnoreCase( "local" ) )
						cBase = new String( "" );
					if( st.hasMoreTokens( ) == false ) return;
					st.nextToken( );	// throw away Url
					if( st.hasMoreTokens( ) == false ) return;
					String startupStatus = st.nextToken( );
					// Only "yes" in any case adds the servlet to initOrder; the status string is
					// still stored in the config as read.
					if( startupStatus.equalsIgnoreCase( "yes" ) )
						initOrder.addElement( servletName );

					// the names and arguments for a servlet are stored in a string 
					// in the format of "argName1=argValue1,argName2=argValue2,...."
					Vector argNames = new Vector();
					Vector argValues = new Vector();
					// Reads one token ahead. If it is "arguments", it is consumed; otherwise it
					// stays in next as the next servlet's name.
					if( ( st.hasMoreTokens( ) ==true ) && ((next = st.nextToken()).equalsIgnoreCase("arguments")) ) {
						next = null;
					
						boolean loop = true;
						while (loop) {
							String argName;
							String argValue;
						
							if( st.hasMoreTokens( ) == false )
								break;
						
							argName = st.nextToken( );
							if (argName.equalsIgnoreCase("endarguments"))
								break;
						
							argNames.addElement( argName );
							argValue = st.nextToken( );
							argValues.addElement( argValue );
						}
					}
				
					JSServletConfig sc = new JSServletConfig( ServletExec.context, cName, cBase, startupStatus, argNames, argValues );
					servletsPrefs.put( servletName, sc );
				}
				// The old file is deleted only after the whole loop ends; the early returns above
				// leave it in place.
				File file = new File( preHashPropFile );
				file.delete( );
			} else {
				// No codebase, a startup status of "no" and empty argument lists for each built-in
				// servlet.
				JSServletConfig sc = new JSServletConfig( ServletExec.context, "seldabex.servletexec.SSIServlet", 
														  "", "no", new Vector(), new Vector() );
				servletsPrefs.put( "SSIServlet", sc );
				sc = new JSServletConfig( ServletExec.context, "seldabex.servletexec.JIServlet", 
										  "", "no", new Vector(), new Vector() );
				servletsPrefs.put( "JIServlet", sc );
				sc = new JSServletConfig( ServletExec.context, "seldabex.servletexec.TemplateServlet", 
										  "", "no", new Vector( ), new Vector( ) );
				servletsPrefs.put( "TemplateServlet", sc );
				sc = new JSServletConfig( ServletExec.context, "seldabex.servletexec.UploadServlet", 
										  "", "no", new Vector( ), new Vector( ) );
				servletsPrefs.put( "UploadServlet", sc );
				sc = new JSServletConfig( ServletExec.context, "seldabex.servletexec.JSPServlet", 
										  "", "no", new Vector( ), new Vector( ) );
				servletsPrefs.put( "JSPServlet", sc );
			}
		}
		WriteServletsPrefs();
	}

	/**
	 * If the file exists and cannot be written, the method reports it and leaves the file alone.
	 * Otherwise FileOutputStream truncates it and the whole file is rebuilt from initOrder and
	 * servletsPrefs.
	 */
	public void WriteServletsPrefs( ) {
		try {
			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "servlets.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );
			out.print( servletsHdr );
			out.print( "\n# servlets to be loaded at startup\n" );
			// Names are each followed by a space, so initOrder [A, B] gives "servlets.startup= A B
			// "; the space tokenizer in UpdateServletsPrefs ignores the extra spaces.
			out.print ("servlets.startup= ");
			for( int i=0;i<initOrder.size();i++)
				out.print( initOrder.elementAt( i ) + " " );
			out.print( "\n" );
	
			Enumeration keys = servletsPrefs.keys( );				
			while( keys.hasMoreElements( ) ) {
				String servletName = (String)keys.nextElement( );
				JSServletConfig sc = (JSServletConfig)servletsPrefs.get( servletName );
			
				out.print( "\n# " + servletName + " servlet\n" );
				// cName is stored without ".class", so the value written here reads back
				// unchanged.
				out.print( "servlet." + servletName + ".code=" + sc.cName + "\n" );
				// An empty codebase writes no line, and the reader turns the missing key back into
				// "".
				if( sc.cBase.length( ) > 0 )
					out.print( "servlet." + servletName + ".codebase=" + sc.cBase + "\n" );
				if( sc.argNames.size( ) > 0 ) {
			
					out.print( "servlet." + servletName + ".initArgs=" );
					for( int i=0;i<sc.argNames.size( );i++) {
						// Pairs are joined with ',' and the last one ends the line, with each name
						// and value passed through ServletExec.escapeSlash.
						if( (i+1) < sc.argNames.size( ) )
							out.print( ServletExec.escapeSlash( (String)sc.argNames.elementAt( i ) ) + "=" + 
									   ServletExec.escapeSlash( (String)sc.argValues.elementAt( i ) ) + "," );
						else
							out.print( ServletExec.escapeSlash( (String)sc.argNames.elementAt( i ) ) + "=" +
									   ServletExec.escapeSlash( (String)sc.argValues.elementAt( i ) ) + "\n" );
					}
				}
			}
			out.close( );
		 	fos.close( );
		    
		    ServletExec.setToWebSTARCreator( propFile );
		} catch (Exception e) { 
			System.out.println( "ServletExec: WriteServletsPrefs exception: " + e );
			e.printStackTrace();
		}
	}

	/**
	 * Loads straight into servletFilters and returns if mimeservlets.properties exists. Otherwise
	 * it converts Filters.pref lines of the form mimetype=servlet and deletes that file. With no
	 * file at all the map stays empty, and a header-only file is written.
	 */
	private void ReadFiltersPrefs( ) {
		String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "mimeservlets.properties";
		if( ServletExec.ReadProperties( servletFilters, propFile ) ) return;

		// Check for old preferences file 1st, if not found, create one
		String preHashPropFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "Filters.pref";
		String text = ServletExec.ReadFile( preHashPropFile );
		if( text != null ) {

			StringTokenizer st = new StringTokenizer( text, "=\r\n" );
			while( st.hasMoreTokens( ) ) {
				String mimetype = st.nextToken( );
				if( st.hasMoreTokens( ) == false ) break;
				String servletName = st.nextToken( );
				servletFilters.put( mimetype, servletName );
			}
			File file = new File( preHashPropFile );
			file.delete( );
		}
		WriteFiltersPrefs();
	}

	/* Write the in-memory copy of the filter preferences to the filter 
	   preferences file.
	 */
	public void WriteFiltersPrefs() {
		// Unlike the servlets file, mime types and servlet names are written raw, with no
		// escaping.
		try
		{
			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "mimeservlets.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );
			out.print( filterHdr );
			Enumeration keys = servletFilters.keys( );				
			while( keys.hasMoreElements( ) ) {
				String mimetype = (String)keys.nextElement( );
				String servletName = (String)servletFilters.get( mimetype );
				out.print( mimetype + "=" + servletName + "\n" );
			}
			out.close( );
		 	fos.close( );
		    
		    ServletExec.setToWebSTARCreator( propFile );
		} catch (Exception e) { 
			System.out.println( "ServletExec: WriteFiltersPrefs exception: " + e );
			e.printStackTrace();
		}
	}

	/**
	 * Keys with an empty alias or an empty value are skipped. The value is split on ',' and
	 * trimmed into the chain of servlet names. Each alias is inserted before the first existing
	 * alias that is strictly shorter, keeping both lists longest first.
	 */
	private void UpdateAliasesPrefs( Properties props ) {
		Enumeration keys = props.keys();
		while( keys.hasMoreElements( ) ) {
			String alias = (String)keys.nextElement( );
			String text = (String)props.get( alias );
	
			if( (alias.length( ) > 0) && (text.length( ) > 0) ) {
				
				StringTokenizer st = new StringTokenizer( text, "," );
				Vector descriptor = new Vector( );
				while( st.hasMoreTokens( ) )
					descriptor.addElement( st.nextToken( ).trim( ) );

				// The algorithm for longest match servlet dispatching is fairly easy.
				// There is a vector for prefix aliases and a vector for the suffix aliases
				// The vectors are ordered such that the longest alias is first in the list,
				// whereas the shortest alias is last.  Thus, to figure out which alias 
				// happens to match and be the longest, we just have the walk the vector.
				// The first alias that matches will be the longest alias.
	
				// PrefixAliases always begin with /, example: "/seldabex/*". 
				// SuffixAliases always begin with *, example: "*.jsp"
	
				if( alias.charAt( 0 ) == '*' ) {

					// add servlet to a suffix servlet vector	
					int size = suffixAliases.size( ), i;
					// With ["*.shtml", "*.jsp"] and a new "*.jhtml" (7 chars), index 0 is not
					// shorter, so the loop stops at index 1 and gives ["*.shtml", "*.jhtml",
					// "*.jsp"]. Equal lengths keep arrival order, which follows the Properties
					// enumeration.
					for(i=0; i<size; i++) {
						String existingAlias = (String)suffixAliases.elementAt( i );
						if( alias.length( ) > existingAlias.length( ) ) {
							suffixAliases.insertElementAt( alias, i );
							suffixServlets.insertElementAt( descriptor, i );
							break;
						}
					}
					// The loop ran to the end without finding a shorter alias, so the new one is
					// the shortest and goes last.
					if (i == size) {
						suffixAliases.addElement( alias );
						suffixServlets.addElement( descriptor );
					}
				
				} else {
			
					// add the servlet to a prefix servlet vector
					int size = prefixAliases.size( ), i;
					// Same longest-first insertion as the suffix branch, kept separately for
					// aliases that do not start with '*'.
					for (i=0; i<size; i++) {
						String existingAlias = (String)prefixAliases.elementAt( i );
						if( alias.length( ) > existingAlias.length( ) ) {
							prefixAliases.insertElementAt( alias, i );
							prefixServlets.insertElementAt( descriptor, i );
							break;
						}
					}
					if (i == size) {
						prefixAliases.addElement( alias );
						prefixServlets.addElement( descriptor );
					}
				}
			}
		}
	}

	/**
	 * Reads rules.properties through UpdateAliasesPrefs and returns without rewriting. Otherwise
	 * it converts Aliases.pref or installs three suffix defaults, then writes rules.properties.
	 */
	private void ReadAliasesPrefs( ) {

		String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "rules.properties";
		Properties props = new Properties( );
		if( ServletExec.ReadProperties( props, propFile ) ) {
			UpdateAliasesPrefs( props );
			return;
		} else {
			// if not found, check for old preference file
			String preHashPropFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "Aliases.pref";
			String text = ServletExec.ReadFile( preHashPropFile );
			if( text != null ) {
			
				StringTokenizer st = new StringTokenizer( text, "=\r\n" );
				while( st.hasMoreTokens( ) ) {
					String alias = st.nextToken( );
					if( st.hasMoreTokens( ) == false ) return;
					String servletName = st.nextToken( );
					Vector servletNames = new Vector( );
					StringTokenizer svt = new StringTokenizer( servletName, "," );
					while( svt.hasMoreTokens( ) )
						servletNames.addElement( svt.nextToken( ).trim( ) );
					// PrefixAliases always begin with /, example: "/seldabex/*". 
					// SuffixAliases always begin with *, example: "*.jsp"
					// Each list keeps the longest alias first, as UpdateAliasesPrefs does.
					Vector aliases = ( alias.charAt( 0 ) == '*' ) ? suffixAliases : prefixAliases;
					// Skips every alias at least as long as the new one. Inserting "*.jhtml" into
					// ["*.shtml", "*.jsp"] gives at = 1, the same place UpdateAliasesPrefs would
					// choose.
					int at = 0;
					while( at < aliases.size( ) && ((String)aliases.elementAt( at )).length( ) >= alias.length( ) )
						at++;
					if( alias.charAt( 0 ) == '*' ) {
						suffixAliases.insertElementAt( alias, at );
						suffixServlets.insertElementAt( servletNames, at );
					} else {
						prefixAliases.insertElementAt( alias, at );
						prefixServlets.insertElementAt( servletNames, at );
					}
				}
				File file = new File( preHashPropFile );
				file.delete( );
			} else {	
				// default aliases for the SSIServlet, JIServlet and JSPServlet
				Vector v1 = new Vector( );
				// The defaults are appended in the order 7, 7, 5 characters, which already
				// satisfies the longest-first rule without sorting.
				v1.addElement( "SSIServlet" );
				suffixAliases.addElement( "*.shtml" );
				suffixServlets.addElement( v1 );
			
				Vector v2 = new Vector( );
				v2.addElement( "JIServlet" );
				suffixAliases.addElement( "*.jhtml" );
				suffixServlets.addElement( v2 );
			
				Vector v3 = new Vector( );
				v3.addElement( "JSPServlet" );
				suffixAliases.addElement( "*.jsp" );
				suffixServlets.addElement( v3 );
			}
		}
		WriteAliasesPrefs();
	}

	/**
	 * Prints prefix aliases and then suffix aliases in list order, so the file is longest first
	 * within each group. An empty chain produces a bare "alias=" line, which UpdateAliasesPrefs
	 * skips on the next read.
	 */
	public	void WriteAliasesPrefs( ) {
		try {
			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "rules.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );
	
			out.print( aliasHdr );
			
			// Chains are joined with ',' and no trailing comma, matching the ',' split in the
			// readers.
			int size = prefixAliases.size( );
			for( int i=0;i<size;i++) {
	
				String alias = (String)prefixAliases.elementAt( i );
				Vector descriptor = (Vector)prefixServlets.elementAt( i );
				out.print( alias + "=" );
				if( descriptor.size( ) > 0 ) {
					for( int j=0;j<descriptor.size( );j++) {
						out.print( descriptor.elementAt( j ) );
						if( (j+1) < descriptor.size( ) )
							out.print( "," );
					}
				}
				out.print( "\n" );
			}	
			
			size = suffixAliases.size( );
			for( int i=0;i<size;i++) {
			
				String alias = (String)suffixAliases.elementAt( i );
				Vector descriptor = (Vector)suffixServlets.elementAt( i );
				out.print( alias + "=" );
				if( descriptor.size( ) > 0 ) {
				
					for( int j=0;j<descriptor.size( );j++) {
						out.print( descriptor.elementAt( j ) );
						if( (j+1) < descriptor.size( ) )
							out.print( "," );
					}
				}
				out.print( "\n" );
			}
			out.close( );
			fos.close( );
		
			ServletExec.setToWebSTARCreator( propFile );
		} catch ( FileNotFoundException e ) {
			System.out.println( "ServletExec: WriteAliasesPrefs Received FileNotFoundException: " + e.getMessage( ) );
			e.printStackTrace();
		} catch ( IOException e ) {
			System.out.println( "ServletExec: WriteAliasesPrefs Received IOException: " + e.getMessage( ) );
			e.printStackTrace();
		}
	}

	/**
	 * Key names match case-insensitively and unknown keys are ignored. A bad number is reported
	 * and the logger keeps its earlier limit.
	 */
	private void UpdateLoggingPrefs( Properties props ) {
		Enumeration keys = props.keys( );
		while( keys.hasMoreElements( ) ) {
			String key = (String)keys.nextElement( );
			String value = (String)props.get( key );
			
			if( key.equalsIgnoreCase( "servlet.log.enabled" ) ) {
				// Only "true" in any case enables logging; any other value, including "yes",
				// disables it.
				if( value.equalsIgnoreCase( "true" ) )
					logger.slogEnabled = true;
				else
					logger.slogEnabled = false;
			} else if( key.equalsIgnoreCase( "servlet.log.buffer" ) ) {
				try {
					logger.slogBufferLimit = Integer.parseInt( value );
				} catch ( NumberFormatException e ) {
					System.out.println( "ServletExec: Illegal servlet.log.buffer value in preferences: " + e.getMessage( ) );
					e.printStackTrace();
				}
			} else if( key.equalsIgnoreCase( "servlet.log.rollover" ) ) {
				try {
					// The file holds kilobytes, so "512" becomes 524288 bytes.
					logger.slogRolloverLimit = Integer.parseInt( value ) * 1024;
				} catch ( NumberFormatException e ) {
					System.out.println( "ServletExec: Illegal servlet.log.rollover value in preferences: " + e.getMessage( ) );
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads logging.properties, or converts Logging.pref with keys slogenabled, slogbuf and
	 * slogroll. With neither file the logger keeps its own initial values, and those are written
	 * out as the new file.
	 */
	private void ReadLoggingPrefs( ) {
		String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "logging.properties";
		Properties props = new Properties( );
		if( ServletExec.ReadProperties( props, propFile ) ) {
			UpdateLoggingPrefs( props );
			return;
		} else {
			// if not found, check for old preference file
			String preHashPropFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "Logging.pref";
			String text = ServletExec.ReadFile( preHashPropFile );
			if( text != null ) {
			
				StringTokenizer st = new StringTokenizer( text, "=\r\n" );
				while( st.hasMoreTokens( ) ) {
					String key = st.nextToken( );
					if( st.hasMoreTokens( ) == false ) return;
					String value = st.nextToken( );
					if( key.equalsIgnoreCase( "slogenabled" ) ) {
						if( value.equalsIgnoreCase( "true" ) )
							logger.slogEnabled = true;
						else
							logger.slogEnabled = false;
					} else if( key.equalsIgnoreCase( "slogbuf" ) ) {
						try {
							logger.slogBufferLimit = Integer.parseInt( value );
						} catch ( NumberFormatException e ) {
							System.out.println( "ServletExec: Illegal slogBufferLimit value in preferences: " + e.getMessage( ) );
							e.printStackTrace();
						}
					} else if( key.equalsIgnoreCase( "slogroll" ) ) {
						try {
							logger.slogRolloverLimit = Integer.parseInt( value ) * 1024;
						} catch ( NumberFormatException e ) {
							System.out.println( "ServletExec: Illegal slogRolloverLimit value in preferences: " + e.getMessage( ) );
							e.printStackTrace();
						}
					}
				}
				File file = new File( preHashPropFile );
				file.delete( );
			}
		}
		WriteLoggingPrefs( );
	}

	public void WriteLoggingPrefs( ) {
		try
		{

			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "logging.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );
		
			out.print( loggerHdr );
			out.print( "servlet.log.enabled=" + logger.slogEnabled + "\n" );
			out.print( "servlet.log.buffer=" + logger.slogBufferLimit + "\n" );
			// Integer division turns bytes back into kilobytes: 524288 gives 512. A limit that is
			// not a multiple of 1024 is rounded down in the file.
			out.print( "servlet.log.rollover=" + logger.slogRolloverLimit/1024 + "\n" );

			out.close( );
		 	fos.close( );
		    	
		    ServletExec.setToWebSTARCreator( propFile );
		} catch (Exception e) { 
			System.out.println( "ServletExec: WriteLoggingPrefs exception: " + e );
			e.printStackTrace();
		}
	}

	/**
	 * Each flag becomes true only for "true" in any case, and any other value sets it false. Keys
	 * that are absent leave the flag at its current value, true by default.
	 */
	private void UpdateSecurityPrefs( Properties props ) {
		Enumeration keys = props.keys( );
		while( keys.hasMoreElements( ) ) {
			String key = (String)keys.nextElement( );
			String value = (String)props.get( key );
			
			if( key.equalsIgnoreCase( "security.networking.listen" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
	 				networkingListen = true;
				else	
	 				networkingListen = false;
			} else if( key.equalsIgnoreCase( "security.networking.connect" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
	 				networkingConnect = true;
				else	
	 				networkingConnect = false;
			} else if( key.equalsIgnoreCase( "security.execute" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
	 				execute = true;
				else	
	 				execute = false;
			} else if( key.equalsIgnoreCase( "security.link" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					link = true;
				else	
 					link = false;
			} else if( key.equalsIgnoreCase( "security.properties.read" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					propertiesRead = true;
				else	
 					propertiesRead = false;
			} else if( key.equalsIgnoreCase( "security.properties.write" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					propertiesWrite = true;
				else	
 					propertiesWrite = false;
			} else if( key.equalsIgnoreCase( "security.classloader" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					classloader = true;
				else	
 					classloader = false;
			} else if( key.equalsIgnoreCase( "security.setfactory" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					setFactory = true;
				else
 					setFactory = false;
			} else if( key.equalsIgnoreCase( "security.printjobaccess" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					printJobAccess = true;
				else
 					printJobAccess = false;
			} else if( key.equalsIgnoreCase( "security.clipboardaccess" ) ) {
				if( value.equalsIgnoreCase( "true" ) )
 					clipboardAccess = true;
				else
 					clipboardAccess = false;
			} else if( key.equalsIgnoreCase( "security.directories" ) ) {
				// Directory tokens are split on ',' without trimming and appended to any entries
				// already in dirs.
				StringTokenizer st = new StringTokenizer( value, "," );
				while( st.hasMoreTokens( ) )
					dirs.addElement( st.nextToken( ) );
			}
		}
	}

	/**
	 * Loads security.properties, or converts Security.pref, or sets every flag true with dirs
	 * ["all"], then writes the new file. In the old format "networking" and "properties" each set
	 * two flags at once.
	 */
	private void ReadSecurityPrefs( ) {
	
			String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "security.properties";
			Properties props = new Properties( );
			if( ServletExec.ReadProperties( props, propFile ) ) {
				UpdateSecurityPrefs( props );
				return;
			} else {
			
	 		// Check for old preferences file 1st, if not found, create one
			String preHashPropFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "Security.pref";
			String text = ServletExec.ReadFile( preHashPropFile );
			if( text != null ) {
			
	 			StringTokenizer st = new StringTokenizer( text, "=\r\n" );
	 			while( st.hasMoreTokens( ) ) {
	 				String key = st.nextToken( );
	 				if( st.hasMoreTokens( ) == false ) return;
	 				String value = st.nextToken( );
	 				// setFactory, printJobAccess and clipboardAccess have no old-format keys, so
	 				// conversion leaves them at their field defaults.
	 				if( key.equalsIgnoreCase( "networking" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) ) {
	 						networkingListen = true;
	 						networkingConnect = true;
	 					} else	{
	 						networkingListen = false;
	 						networkingConnect = false;
	 					}
	 				} else if( key.equalsIgnoreCase( "networkingListen" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						networkingListen = true;
	 					else	
	 						networkingListen = false;
	 				} else if( key.equalsIgnoreCase( "networkingConnect" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						networkingConnect = true;
	 					else	
	 						networkingConnect = false;
	 				} else if( key.equalsIgnoreCase( "execute" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						execute = true;
	 					else	
	 						execute = false;
	 				} else if( key.equalsIgnoreCase( "link" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						link = true;
	 					else	
	 						link = false;
	 				} else if( key.equalsIgnoreCase( "properties" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) ) {
	 						propertiesRead = true;
	 						propertiesWrite = true;
	 					} else	{
	 						propertiesRead = false;
	 						propertiesWrite = false;
	 					}
	 				} else if( key.equalsIgnoreCase( "propertiesRead" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						propertiesRead = true;
	 					else	
	 						propertiesRead = false;
	 				} else if( key.equalsIgnoreCase( "propertiesWrite" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						propertiesWrite = true;
	 					else	
	 						propertiesWrite = false;
	 				} else if( key.equalsIgnoreCase( "classloader" ) ) {
	 					if( value.equalsIgnoreCase( "true" ) )
	 						classloader = true;
	 					else	
	 						classloader = false;
	 				} else if( key.equalsIgnoreCase( "dirs" ) ) {
	 					StringTokenizer st2 = new StringTokenizer( value, "," );
	 					while( st2.hasMoreTokens( ) )
	 						dirs.addElement( st2.nextToken( ) );
	 				}
	 			}
	 			File file = new File( preHashPropFile );
	 			file.delete( );
	 		} else { 
	 			networkingListen = true;
	 			networkingConnect = true;
	 			execute = true;
	 			link = true;
	 			propertiesRead = true;
	 			propertiesWrite = true;
	 			classloader = true;
	 			setFactory = true;
	 			printJobAccess = true;
	 			clipboardAccess = true;
	 			dirs.addElement( "all" );
	 		}
	 	}
	 	WriteSecurityPrefs( );
	}
	
	/**
	 * Writes every flag as "true" or "false", then the directory list joined with ',' and no
	 * trailing comma.
	 */
	public void WriteSecurityPrefs( ) {
		try
		{

			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "security.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );

			out.print( securityHdr );
			out.print( "security.networking.listen=" + networkingListen + "\n" );
			out.print( "security.networking.connect=" + networkingConnect + "\n" );
			out.print( "security.execute=" + execute + "\n" );
			out.print( "security.link=" + link + "\n" );
			out.print( "security.properties.read=" + propertiesRead + "\n" );
			out.print( "security.properties.write=" + propertiesWrite + "\n" );
			out.print( "security.classloader=" + classloader + "\n" );
			out.print( "security.setfactory=" + setFactory+ "\n" );
			out.print( "security.printjobaccess=" + printJobAccess + "\n" );
			out.print( "security.clipboardaccess=" + clipboardAccess + "\n" );
			
			// write out the security directories.  On Windows every backslash
			// is doubled, since the properties file treats \ as an escape character.
			out.print( "security.directories=" );	
			for (int i=0; i<dirs.size(); i++ )
			{
				// On Windows each backslash is doubled, so C:\data is written as C:\\data, which
				// Properties loading reads back as C:\data. On other systems entries are written
				// unchanged.
				if( ServletExec.OS.startsWith( "Windows" ) )
				{	
					String data = (String)dirs.elementAt(i);
					for(int j=0;j<data.length();j++) {
						out.print( data.charAt(j) );
						if( data.charAt(j) == '\\' )
							out.print( '\\' );
					}
				}
				else
					out.print( (String)dirs.elementAt(i) );
					
				if( (i+1) != (dirs.size()) )
					out.print( "," );
			}
			out.print( "\n" );
	
			out.close( );
		 	fos.close( );
	
			ServletExec.setToWebSTARCreator( propFile );
		} catch (Exception e) { 
			System.out.println( "ServletExec: WriteSecurityPrefs exception: " + e );
			e.printStackTrace();
		}
	}

	/**
	 * Only keys ending in ".users" count. For "staff.users=u1, u2" the group "staff" maps to the
	 * set {u1, u2}, since comma and space are both delimiters. Groups are added to what is already
	 * in the table, and a missing file leaves it unchanged.
	 */
	private void ReadGroupPrefs( ) {
	
			String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "group.properties";
			Properties props = new Properties( );

			if( ServletExec.ReadProperties( props, propFile ) ) {

				Enumeration keys = props.keys( );
				while( keys.hasMoreElements( ) ) {

					String key = (String)keys.nextElement( );
					if( key.endsWith( ".users" ) == false ) continue;

					String groupName = key.substring( 0, key.length( ) - 6 );
					String users = (String)props.get( key );
					Hashtable userHash = new Hashtable( );

					StringTokenizer st = new StringTokenizer( users, ", " );
					while( st.hasMoreTokens( ) )
						userHash.put( st.nextToken( ), "" );
					groups.put( groupName, userHash );
				}	
			}
	}

	/**
	 * Rebuilds group.properties from groups, one "<group>.users=" line each, with the user set
	 * formatted by AdminServlet.HashtableToString.
	 */
	public void WriteGroupPrefs( ) {
		try {
			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "group.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );
	
			out.print( groupsHdr );


			Enumeration keys = groups.keys( );				
			while( keys.hasMoreElements( ) ) {
				String groupName = (String)keys.nextElement( );
				Hashtable userHash = (Hashtable)groups.get( groupName );
				String users = AdminServlet.HashtableToString( userHash );
				out.print( groupName + ".users=" + users + "\n" );
			}		
			out.close( );
		 	fos.close( );
		    
		    ServletExec.setToWebSTARCreator( propFile );
		} catch ( FileNotFoundException e ) {
			System.out.println( "ServletExec: WriteGroupPrefs Received FileNotFoundException: " + e.getMessage( ) );
			e.printStackTrace();
		} catch ( IOException e ) {
			System.out.println( "ServletExec: WriteGroupPrefs Received IOException: " + e.getMessage( ) );
			e.printStackTrace();
		}	
	}

	/**
	 * Splits each ".users" or ".groups" key into a resource name and a set of names. Resources
	 * starting with '/' go to the parallel URL vectors; others go to the servlet-name tables.
	 */
	private void ReadResourcePrefs( ) {
		String propFile = ServletExec.prefFolder + serverHost + ServletExec.FS + "resource.properties";
		Properties props = new Properties( );

		if( ServletExec.ReadProperties( props, propFile ) ) {

			Enumeration keys = props.keys( );
				
			while( keys.hasMoreElements( ) ) {

				String key = (String)keys.nextElement( );
				if( key.endsWith( ".users" ) ) {

					// ".users" is 6 characters, so "/admin.users" gives the resource "/admin".
					String resourceName = key.substring( 0, key.length( ) - 6 );
					String users = (String)props.get( key );
					Hashtable userHash = new Hashtable( );

					StringTokenizer st = new StringTokenizer( users, ", " );
					while( st.hasMoreTokens( ) )
						userHash.put( st.nextToken( ), "" );

					// every resource gets a users and a groups entry, at the same place
					if( resourceName.charAt( 0 ) == '/' ) {
						if (urlResources.contains(resourceName) == false) {
							urlResources.addElement( resourceName );
							urlResourceUsers.addElement( new Hashtable( ) );
							urlResourceGroups.addElement( new Hashtable( ) );
						}
						urlResourceUsers.setElementAt( userHash, urlResources.indexOf( resourceName ) );
					} else {
						servletResourceUsers.put( resourceName, userHash );
						if( servletResourceGroups.containsKey( resourceName ) == false )
							servletResourceGroups.put( resourceName, new Hashtable( ) );
					}
				} else if( key.endsWith( ".groups" ) ) {

					// ".groups" is 7 characters, so "/admin.groups" gives "/admin".
					String resourceName = key.substring( 0, key.length( ) - 7 );
					String groups = (String)props.get( key );
					Hashtable groupHash = new Hashtable( );

					StringTokenizer st = new StringTokenizer( groups, ", " );
					while( st.hasMoreTokens( ) )
						groupHash.put( st.nextToken( ), "" );

					if( resourceName.charAt( 0 ) == '/' ) {
						// we cannot assume that users will precede groups in the input vectors
						if (urlResources.contains(resourceName) == false) {
							urlResources.addElement( resourceName );
							urlResourceUsers.addElement( new Hashtable( ) );
							urlResourceGroups.addElement( new Hashtable( ) );
						}
						urlResourceGroups.setElementAt( groupHash, urlResources.indexOf( resourceName ) );
					} else 
						servletResourceGroups.put( resourceName, groupHash );
				}
			}
		
			// The native library's security is switched on as soon as this host has any URL
			// resource or any servlet resource with a groups entry.
			if( (urlResources.size( )>0) || (servletResourceGroups.size( )>0) )
				ISAPINativeLib.enableIISSecurity( );
		}
	}

	/**
	 * Writes URL resources in vector order and then servlet resources, each as a groups line
	 * followed by a users line.
	 */
	public void WriteResourcePrefs( ) {
		try {
			// open the preferences file for writing
			String propFileName = ServletExec.prefFolder + serverHost + ServletExec.FS + "resource.properties";
			File propFile = new File( propFileName );
			if ((propFile.exists()) && !(propFile.canWrite())) {
				System.out.println("ServletExec: Couldn't write to existing file: " + propFileName);
				return;
			}                                                   

			FileOutputStream fos = new FileOutputStream( propFile );
			PrintStream out = new PrintStream( fos );

			out.print( resHdr );
			
			// first, write out all of the URL resources (which must be preceded by a slash)
			for( int i=0;i<urlResources.size( );i++) {
				String resourceName = (String)urlResources.elementAt( i );
				String groups = AdminServlet.HashtableToString( (Hashtable)urlResourceGroups.elementAt( i ) );
				String users = AdminServlet.HashtableToString( (Hashtable)urlResourceUsers.elementAt( i ) );
				out.print( resourceName + ".groups=" + groups + "\n" );
				out.print( resourceName + ".users=" + users + "\n" );
			}

			Enumeration keys = servletResourceGroups.keys( );				
			while( keys.hasMoreElements( ) ) {
				String resourceName = (String)keys.nextElement( );
				String groups = AdminServlet.HashtableToString( (Hashtable)servletResourceGroups.get( resourceName ) );
				String users = AdminServlet.HashtableToString( (Hashtable)servletResourceUsers.get( resourceName ) );
				out.print( resourceName + ".groups=" + groups + "\n" );
				out.print( resourceName + ".users=" + users + "\n" );
			}		
			out.close( );
		 	fos.close( );
		    
		    ServletExec.setToWebSTARCreator( propFile );

		    // IIS security stays enabled while any server host has protected resources
			boolean found = false;

		    // Native security is global, so every host in ServletExec.serverHosts is checked. It
		    // is enabled if any host has resources and disabled only when none does, even when
		    // this host has just emptied its own.
		    Enumeration e = ServletExec.serverHosts.keys( );
	 		while( e!= null && e.hasMoreElements( ) ) {
	 			String hostName = (String)e.nextElement( );
				ServerHostInfo pref = (ServerHostInfo)ServletExec.serverHosts.get( hostName );
				if( (pref.urlResources.size( ) > 0) || (pref.servletResourceGroups.size( ) > 0) ) {
					found = true;
					break;
				}
			}

			if( found )
				ISAPINativeLib.enableIISSecurity( );
			else
				ISAPINativeLib.disableIISSecurity( );
		
		} catch ( FileNotFoundException e ) {
			System.out.println( "ServletExec: WriteResourcePrefs Received FileNotFoundException: " + e.getMessage( ) );
			e.printStackTrace();
		} catch ( IOException e ) {
			System.out.println( "ServletExec: WriteResourcePrefs Received IOException: " + e.getMessage( ) );
			e.printStackTrace();
		}	
	}

	/**
	 * Releases each running servlet, then the session context, then the logger. The internal host
	 * calls destroy directly and skips the other two, since it never created them.
	 */
	public void Shutdown( ) {
		try {

			Enumeration e = servlets.keys( );
			while( e != null && e.hasMoreElements( ) ) {
			
				String servletName = (String)e.nextElement( );

				if( servletName != null ) {
				
					GenericServlet servlet = (GenericServlet)servlets.get( servletName );
				
					if( servlet != null ) {
					
						if( serverHost.equalsIgnoreCase( "internal" ) ) {

							servlet.destroy( );
						
						} else {
				
							ServletThread t;
				
							// if the servlet is untrusted, then we're in an untrustedthreadgroup
							if( servletsUntrusted.containsKey( servletName ) )
								t = new ServletThread( untrustedThreadGroup, servlet );
							else
								t = new ServletThread( threadGroup, servlet );
				
							t.start( );
							t.join();
						}
					}
				}
			}
		} catch ( InterruptedException e ) {
			System.out.println( "ServletExec:  ServerHostInfo.Shutdown() InterruptedException: " + e );
			e.printStackTrace();
		} catch (Exception e) { 
			System.out.println( "ServletExec:  ServerHostInfo.Shutdown() exception: " + e );
			e.printStackTrace();
		} catch (Error er) { 
			System.out.println( "ServletExec:  ServerHostInfo.Shutdown() error: " + er );
			er.printStackTrace();
		}
	
    	// A separate try block, so the session context is still shut down after the servlet loop
    	// has caught an exception or error.
    	try {
    		if( serverHost.equalsIgnoreCase( "internal" ) == false )
    			sessionContext.Shutdown( );		
    	} catch (Exception e) { 
    		System.out.println( "ServletExec:  sessionContext.Shutdown() exception: " + e );
    		e.printStackTrace();
    	} catch (Error er) { 
    		System.out.println( "ServletExec:  sessionContext.Shutdown() error: " + er );
    		er.printStackTrace();
    	} 
	
    	if( serverHost.equalsIgnoreCase( "internal" ) == false )
    		logger.Shutdown( );
	}

	/**
	 * Uses the configured class name, or the servlet name itself if none is configured, with dots
	 * turned into the first character of FS. With "a.b.Foo" and FS "/" the result is
	 * servletsFolder + "a/b/Foo.class".
	 */
	public String GetClassFileName( String servletName ) {
		JSServletConfig sc = (JSServletConfig)servletsPrefs.get( servletName );
		if( sc != null )
			return servletsFolder + sc.cName.replace( '.', ServletExec.FS.charAt( 0 ) ) + ".class";
		else
			return servletsFolder + servletName.replace( '.', ServletExec.FS.charAt( 0 ) ) + ".class";
	}

	/**
	 * Keeps only the part of the class name after the last dot and appends extension as given.
	 * "a.b.Foo" with ".jar" gives servletsFolder + "Foo.jar". A name with no dot is used whole,
	 * and an unknown servlet uses its own name.
	 */
	public String GetZipJarFileName( String servletName, String extension) {
		JSServletConfig sc = (JSServletConfig)servletsPrefs.get(servletName);
		if (sc != null) {
			int lastDot = sc.cName.lastIndexOf('.');
			if (lastDot < 0)
				lastDot = 0;
			else
				lastDot++;
			return servletsFolder + sc.cName.substring(lastDot) + extension;
		} else
			return servletsFolder + servletName + extension;
	}
	
	/**
	 * Returns the host name, so lists and messages show hosts by name.
	 */
	public String toString()
	{
		return serverHost;		
	}

	/**
	 * Walks suffix aliases longest first, dropping the leading '*', so "*.jsp" tests
	 * endsWith(".jsp"). It returns true at the first matching alias whose chain starts with
	 * JSPServlet. A match that names another servlet does not stop the search, so shorter aliases
	 * are still tried.
	 */
	public boolean isJSPPage( String pageSpec ) {
		int size = suffixAliases.size( );
		for( int j=0;j<size;j++) {
			String alias = (String)suffixAliases.elementAt( j );
			String suffix = alias.substring( 1 );
			if( pageSpec.endsWith( suffix ) ) {
				Vector descriptor = (Vector)suffixServlets.elementAt( j );
				// only the first servlet in the chain is checked
				String servletName = (String)descriptor.elementAt(0);
				if (servletName.equals("JSPServlet"))
					return true;
			}
		}
		return false;
	}

} // end of ServerHostInfo
