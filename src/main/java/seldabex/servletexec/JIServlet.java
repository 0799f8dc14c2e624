/*
 * Compiles page files that mix HTML with embedded Java tags into servlet classes, and runs each
 * request through its page's servlet. The request URI is mapped to a real path. A cached servlet
 * is reused unless the file changed; otherwise the page is parsed into parallel vectors of tag
 * types and values, written out as Java source, compiled in-process, loaded, initialised and
 * cached. createFile hands those vectors to writePackages, getInterfaces and writeServiceMethod.
 * pageInfo holds cached servlets by path, and pageLock holds one monitor per path so that one
 * thread at a time builds a given page. init must run first, as it fixes the working directory and
 * compiler options.
 */
package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.tools.javac.Main;

/**
 * Fields configured in init are only read afterwards; pageInfo and pageLock are the only state
 * that changes while requests are served.
 */
public final class JIServlet extends HttpServlet 
{
	// the various states used by the parser
	private static final int lookingForBeginTag   = 0;
	/**
	 * Set after a <java ...> opening tag and kept until </java>; another <java or <servlet opening
	 * in between is reported as an error.
	 */
	private static final int lookingForEndJavaTag = 1;
	/**
	 * Set after a <servlet ...> opening tag until </servlet>; apart from <java, which is an error,
	 * tags in between are not split out.
	 */
	private static final int lookingForEndServletTag = 2;

    // different tag types
    private static final String HTML       = "html";
    /**
     * Kinds stored in the tags vector: a <java> block is CODE unless its attribute value names
     * IMPORT, EXTENDS, PRINT, IMPLEMENTS or CLASS. PRINT also comes from backquoted expressions in
     * tags, and the parser adds HTML for plain text, SERVLETTAG for servlet blocks and LINK for
     * href values.
     */
    private static final String CODE       = "code";
    private static final String IMPORT     = "import";
    private static final String EXTENDS    = "extends";
    private static final String PRINT      = "print";
    private static final String IMPLEMENTS = "implements";
    private static final String CLASS      = "class";
    private static final String SERVLETTAG = "servlettag";
    private static final String LINK       = "link";

	// various HTML tag values
	private static final String JavaBegin      = "<java";
	/**
	 * Matched case-insensitively. JavaBegin has no '>', so attributes may follow it; ServletBegin
	 * and LinkBegin end with a space, so they only match when the name is followed by one.
	 */
	private static final String JavaEnd        = "</java>";
	private static final String ServletBegin   = "<servlet ";
	private static final String ServletEnd     = "</servlet>";
	private static final String LinkBegin      = "<a ";
	private static final String LinkEnd        = "</a>";

	// servlet properties
	private String   workingDir;
	private String   defaultEncoding;
	private boolean  verbose;
	/**
	 * Passed to each JIPageInfo; getCachedServlet only replaces a changed page once the current
	 * time reaches that entry's pageCheckTime.
	 */
	private int      pageCheckSeconds;
	private String   defaultPageClassName;
	/**
	 * Root package and folder for generated classes; null, set from an empty init value, puts them
	 * directly under workingDir with the package taken from the request folders alone.
	 */
	private String   packagePrefix;
	/**
	 * Compiler arguments placed before -d, the working directory and the source file in
	 * compileFile.
	 */
	private Vector   compileOptions;
	/**
	 * When true, getNewServlet always regenerates and recompiles a page it builds rather than
	 * loading an existing class file; servlets already cached are still reused.
	 */
	private boolean  compileAfterRestart;

	// mapping between file names and file page info objects
	private Hashtable pageInfo = new Hashtable();
    /**
     * Maps each real path to a separate String copy of it that serves only as that page's monitor;
     * entries are added and never removed, so a path always yields the same monitor object.
     */
    private Hashtable pageLock = new Hashtable();

	////////////////////////////////////////////////////////////
	// overrides

	// Init properties.  Default values for the properties are set up, and then
	// the init parameters specified in the servlet configuration are read in.
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );

		// The default working directory comes from the ServerHostInfo registered under the calling
		// thread's group name, so init relies on running in that group.
		workingDir            = ((ServerHostInfo)ServletExec.serverHosts.get( Thread.currentThread().getThreadGroup().getName() )).getServletsFolder();
		verbose               = false;
		pageCheckSeconds      = 0;
		defaultPageClassName  = "HttpServlet";
		packagePrefix         = "pagecompile";
		compileOptions        = new Vector();
		compileAfterRestart   = false;

		// loop through the init params, and save important values
		// null is acceptible return value
		Enumeration e = config.getInitParameterNames();
		if ( e != null )
		{
			while ( e.hasMoreElements() )
			{
				String param = (String)e.nextElement();
				String value = config.getInitParameter( param );

				// Parameter names match case-insensitively and unknown names are ignored; verbose
				// and compileAfterRestart only turn on for the value true, so any other value
				// keeps the false default.
				if ( param.equalsIgnoreCase( "verbose" ) )
				{
					if ( value.equalsIgnoreCase("true") )
						verbose = true;
				}
				else
				{
					if ( param.equalsIgnoreCase( "defaultPageClassName" ) )
					{
						if ( value.length() > 0 )
							defaultPageClassName = value;
					}
					else
					{
						// The value is split into separate arguments by initCompileOptions and
						// appended to compileOptions.
						if ( param.equalsIgnoreCase( "compileCommand" ) )
						{
							// basic validation
							if ( value.length() > 0 )
								initCompileOptions( value );
						}
						else
						{
							if ( param.equalsIgnoreCase( "workingDir" ) )
							{
								// basic validation
								if ( value.length() > 0 )
									workingDir = value;
							}
							else
							{
								// An empty value sets the prefix to null instead of keeping the
								// default, which changes both the output folder in getNewServlet
								// and the package in writePackages.
								if ( param.equalsIgnoreCase( "packagePrefix" ) )
								{
									// basic validation
									if ( value.length() > 0 )
										packagePrefix = value;
									else
										packagePrefix = null;
								}
					
								else
								{
									if (param.equalsIgnoreCase("pageCheckSeconds"))
									{
										try
										{
											// A non-numeric value is ignored, leaving the default
											// of zero.
											pageCheckSeconds = Integer.parseInt(value);
										}
										catch (NumberFormatException ne)
										{
										}
									}
									else
									{
										if ( param.equalsIgnoreCase("compileAfterRestart"))
										{
											if ( value.equalsIgnoreCase("true") )
												compileAfterRestart = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// add the file separator to the dir name, if needed
		if ( !workingDir.endsWith( ServletExec.FS ) )
			workingDir += ServletExec.FS;
			
		// pass the class path to the compiler unless running JDK 1.1 or Mac OS, or one was already given
		if ( (!System.getProperty("java.version").startsWith("1.1")) && (!ServletExec.OS.equalsIgnoreCase("Mac OS")) )
		{
			// Only the exact tokens -classpath or -cp count, so a class path given through
			// compileCommand keeps java.class.path from being appended.
			if ( (!compileOptions.contains("-classpath")) && (!compileOptions.contains("-cp")) )
			{
				compileOptions.addElement("-classpath");
				compileOptions.addElement(System.getProperty("java.class.path"));
			}
		}
	}

	// Initialize compile options
	private void initCompileOptions( String options )
	{
		// Splits the string on spaces into arguments. A token starting with a double or single
		// quote runs to the matching quote, and the quotes are dropped; an unmatched quote takes
		// the rest of the string. For -g "-O x" 'a b' the loop yields -g, then -O x (start moves
		// past the quote at index 3, and j stops at the closing quote at index 8), then a b.
		int i, j, start;
		String option;

		i = j = start = 0;
		while ( i < options.length() )
		{
			while ( i < options.length() )
			{
				// Only the space character separates arguments; tabs stay inside a token.
				if ( options.charAt(i) == ' ' )
					i++;
				else
					break;
			}
			if ( i < options.length() )
			{
				start = i;
				j = i + 1;
				char quote = ' ';
				if ( options.charAt(i) == '\"' )
				{
					j = i + 1;
					quote = '\"';
					start++;
				}
				else if ( options.charAt(i) == '\'' )
				{
					j = i + 1;
					quote = '\'';
					start++;
				}
				while ( j < options.length() )
				{
					if ( options.charAt(j) == quote )
						break;
					else
						j++;
				}
				if ( j < options.length() )
					option = options.substring(start,j);
				else
					option = options.substring(start);
				compileOptions.addElement( option );
				// Skips the delimiter that ended the token, either the space or the closing quote.
				i = j + 1;
			}
		}
	}

	// This is called for each HTTP client request for the servlet.
	public void service( HttpServletRequest req, HttpServletResponse rsp ) throws ServletException, IOException
	{
		// A null servlet means an error page or status was already written to the response, so
		// nothing more is sent.
		GenericServlet servlet = getServlet( req, rsp );
		if ( servlet != null )
			servlet.service( req, rsp );
	}

	// get the cached page servlet, or create a new one
	private GenericServlet getServlet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		GenericServlet servlet = null;

		// get the current request
		String reqFile  = request.getRequestURI();
		// The real path keys both tables and locates the page file; the URI is kept for deriving
		// the package.
		String fullPath = request.getRealPath( reqFile );

		// get the existing servlet
		servlet = getCachedServlet( request, fullPath );

		// if successful, return
		if ( servlet != null )
			return servlet;

        // The first cache lookup takes no page lock, so an already built page does not block. The
        // lock object for the path is created under the pageLock monitor, so two threads cannot
        // install different monitors for one path.
        synchronized (pageLock)
        {
        if (!pageLock.containsKey(fullPath))
        {
            pageLock.put(fullPath, new String(fullPath));
        }
        }
		// Threads asking for the same page queue here. Each rechecks the cache, because an earlier
		// holder may have built and cached the servlet while it waited.
		synchronized (pageLock.get(fullPath))
		{
			servlet = getCachedServlet( request, fullPath );
			if ( servlet == null )
				servlet = getNewServlet( request, response, fullPath, reqFile );
		}
		return servlet;
	}
	
	/**
	 * Derives a class name and package from the file name and request folders, rebuilds the class
	 * when needed, then loads and caches it. Returns null after a compile error page or a 500
	 * response.
	 */
	private GenericServlet getNewServlet( HttpServletRequest request, HttpServletResponse response, 
			String fullPath, String reqFile ) throws IOException 
	{
		GenericServlet servlet = null;
		int    index;
		String javaPath;
		String classPath;
		String subFolder;
		String subPackage;
		String className;
		
		// get the class name
		index     = fullPath.lastIndexOf('.');
		int start = fullPath.lastIndexOf(ServletExec.FS) + 1;
		// The class name is the file's base name between _ and _xjhtml, so view.jhtml gives
		// _view_xjhtml.
		className = "_" + fullPath.substring( start, index ) + "_xjhtml";
		
		// create the subfolder name and subpackage name
		index   = reqFile.lastIndexOf( '/' );
		subFolder = "";
		if ( index != -1 )
			subFolder = reqFile.substring( 0, index );
		StringBuffer buf1 = new StringBuffer( subFolder.length() );
		StringBuffer buf2 = new StringBuffer( subFolder.length() );
		// Each URL folder becomes a path segment and a package segment prefixed with an
		// underscore. For the URI /shop/cart/view.jhtml, subFolder is /shop/cart; buf1 becomes
		// FS_shopFS_cart, with FS the file separator, and buf2 becomes ._shop._cart.
		for ( int i=0; i < subFolder.length(); i++ )
		{
			// Reading reqFile instead of subFolder gives the same character, because subFolder is
			// a prefix of reqFile.
			char c = reqFile.charAt( i );

			// map the url folder to a java package
			if ( c == '/' )
			{
				// append the file separator for folders
				buf1.append( ServletExec.FS );

				// append an underscore for folders
				buf1.append( '_' );

				// append a period and an underscore for packages
				buf2.append( '.' );
				buf2.append( '_' );
			}
			else
			{
				buf1.append( c );
				buf2.append( c );
			}
		}
		subFolder  = buf1.toString();
		subPackage = buf2.toString();

		// choose the output directory
		if ( packagePrefix != null )
			subFolder = workingDir + packagePrefix + subFolder;
		else
		{
			// Without a prefix the leading separator is dropped, and root pages (buf1 empty) go
			// straight into workingDir. With prefix pagecompile, the example above lands in
			// workingDir/pagecompile/_shop/_cart, matching package pagecompile._shop._cart. The
			// folder must mirror the package, because compileFile passes -d workingDir and
			// loadFile reads classPath.
			if ( buf1.length() > 1 )
				subFolder = workingDir + subFolder.substring( 1 );
			else
				subFolder = workingDir;
		}

		// create the directories
		new File( subFolder ).mkdirs();

		// set up the java and class file paths
		javaPath = subFolder + ServletExec.FS + className + ".java";
		classPath = subFolder + ServletExec.FS + className + ".class";
		
		// regenerate and recompile unless an up-to-date class file exists
		File inFile = new File( fullPath );
		File outFile = new File( classPath );
		// A rebuild happens when forced by compileAfterRestart, when no class file exists, when
		// the source is missing, or when the class file is not newer than the source. A missing
		// source makes readFile return null, so the request ends with the 500 response below.
		if ( compileAfterRestart || !outFile.exists() || !inFile.exists() 
				|| outFile.lastModified() <= inFile.lastModified() )
		{
			// read in the entire jhtml file
			String contents = readFile( fullPath );	
			// A null read or a false result from createFile leaves servlet null, which falls
			// through to the 500 response. A compile failure returns null at once, because
			// compileFile has already written the compiler output as the response body.
			if ( contents != null )
			{
				// create a java file for the jhtml file
				if ( createFile( subPackage, className, javaPath, contents ) )	
				{
					// compile the java file
					if ( compileFile( request, response, javaPath ) )
					{
						// load the compiled file
						servlet = loadFile( classPath );
						if ( servlet != null )
							cacheServlet( request, fullPath, servlet );
					}
					else
						return null;
				}
			}
		}
		else
		{
			// load the compiled file
			servlet = loadFile( classPath );
			if ( servlet != null )
				cacheServlet( request, fullPath, servlet );
		}
		
		// Reached with null after read, parse, write or load failures.
		if (servlet == null)
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getOutputStream().print("Error.  The server encountered an unexpected condition which prevented it from fulfilling the request. (Check ServletExec.log for error messages)");
		}
		
		return servlet;
	}
	
	// Look for an existing servlet.  If found but the file has changed and
	// the page check time has passed, destroy the old servlet and drop it
	// from the cache.
	private synchronized GenericServlet getCachedServlet( HttpServletRequest request, String fullPath )
	{
		// Runs under the JIServlet instance's monitor. An entry whose file was deleted keeps
		// serving the old servlet. An entry whose file timestamp differs from the stored one is
		// dropped only once pageCheckTime has passed; returning null then makes getServlet rebuild
		// the page.
		GenericServlet servlet = null;
		if ( pageInfo.containsKey( fullPath ) )
		{
			JIPageInfo jhtmlFile = (JIPageInfo)pageInfo.get( fullPath );
			File file = new File( fullPath );
			if (file.exists())
			{
				if ( (file.lastModified() != jhtmlFile.lastModified) && (System.currentTimeMillis() >= jhtmlFile.pageCheckTime) )
				{
					try
					{
						// Failures from the old servlet's destroy are logged and swallowed, so the
						// entry is still removed and the page can be rebuilt.
						jhtmlFile.servlet.destroy();
					}
					catch ( Exception e )
					{
						System.out.println( "ServletExec:  JIServlet caught an exception when destroying " + fullPath + ": " + e );
						e.printStackTrace();
					}
					catch ( Error err )
					{
						System.out.println( "ServletExec:  JIServlet caught an error when destroying " + fullPath + ": " + err );
						err.printStackTrace();
					}
					pageInfo.remove( fullPath );	
				}
				else
					servlet = jhtmlFile.servlet;
			}
			else
				servlet = jhtmlFile.servlet;
		}
		
		return servlet;
	}

	/**
	 * Stores the servlet with the source file's current modification time, which getCachedServlet
	 * later compares. If the file no longer exists nothing is cached, so the next request rebuilds
	 * the page.
	 */
	private void cacheServlet( HttpServletRequest request, String fullPath, GenericServlet servlet )
	{
		File file = new File( fullPath );
		if ( file.exists() )
		{
			JIPageInfo jfp = new JIPageInfo( servlet, file.lastModified(), pageCheckSeconds );
			pageInfo.put( fullPath, jfp );
		}
	}
	
	private void parseError( String contents, int cursor )
	{
		int lineNo = 1;
		int i = 0;
		while ( i < cursor )
		{
			if ( contents.charAt(i) == '\r' )
			{
				lineNo++;
				if ( contents.charAt(i+1) == '\n' )
					i++;
			}
			else if ( contents.charAt(i) == '\n' )
				lineNo++;
			i++;
		}
		int start = cursor;
		// Walks back to the character after the previous line break, or to the start of contents.
		while ( start > 0 )
		{
			if ( contents.charAt(start-1) == '\r' || contents.charAt(start-1) == '\n' )
				break;
			start--;	
		}
		int end;
		// Near the end of contents the span end is clamped to the last index instead of scanning
		// forward.
		if ( cursor >= contents.length() - 1 )
			end = contents.length() - 1;
		else
		{
			end = cursor + 1;
			while ( end < contents.length() )
			{
				if ( contents.charAt(end) == '\r' || contents.charAt(end) == '\n' )
					break;
				end++;
			}
		}
		System.out.println( "JIServlet:  the problem occurred around line number " + lineNo + ":" );
		System.out.println( "JIServlet:  [" + contents.substring(start,end) + "]" );
	}

	// Parse the jhtml file into a list of tag types and their values.
	// This routine does not correctly handle the following:
	//   - java tags inside of HTML comments
	private boolean parseFile( String contents, Vector tags, Vector values )
	{
		// Walks from one '<' to the next. beginIndex marks where text not yet assigned to a tag
		// starts, and each branch that emits a value moves it past what it consumed. tags and
		// values always grow together, so the type at any index describes the value at the same
		// index. On false an error has been printed and the vectors may hold a partial result.
		int    state = lookingForBeginTag;
		int    beginIndex = 0;
		// Holds the kind of the open <java> block so it can be recorded when </java> closes it.
		String type  = CODE;
		int    i = 0;
		final char ltChar  = '<';
		final char gtChar  = '>';
		final char bqChar  = '`';

		while ( beginIndex < contents.length() )
		{
			i = contents.indexOf( ltChar, i );
			
			// Running out of '<' is normal only when no block is open; an open java or servlet
			// block is reported against the last character.
			if ( i == -1 )
			{
				switch ( state )
				{
					case lookingForBeginTag:
						break;
			
					case lookingForEndJavaTag:
						System.out.println( "JIServlet:  a </java> tag is missing." );
						parseError( contents, contents.length() - 1 );
						return false;
						
					case lookingForEndServletTag:
						System.out.println( "JIServlet:  a </servlet> tag is missing." );
						parseError( contents, contents.length() - 1 );
						return false;
				}
				break;
			}
			
			else if ( contents.regionMatches(true,i,JavaBegin,0,JavaBegin.length()) )
			{
				// java beginning tag was found, so read until we find the ending greater-than symbol
		
				if ( state != lookingForBeginTag )
				{
					switch ( state )
					{
						case lookingForBeginTag:
							break;

						case lookingForEndJavaTag:
							System.out.println( "JIServlet:  a </java> tag is missing." );
							break;
								
						case lookingForEndServletTag:
							System.out.println( "JIServlet:  a </servlet> tag is missing." );
							break;
					}
					parseError( contents, i );
					return false;
				}
		
				int j = contents.indexOf( gtChar, i );
		
				// handle the error condition when there is no ending tag
				if ( j == -1 )
				{
					System.out.println( "JIServlet:  a <java ...> tag is missing a closing '>'." );
					parseError( contents, i );
					return false;
				}

				// Each block defaults to CODE; only an attribute value naming one of the other
				// kinds changes it.
				type = CODE;

				// process parameters to the tag
				if ( j - i > JavaBegin.length() + 1 )
				{
					// Scans from just past <java, plus one more character, for the first '='.
					// Whatever follows it up to '>' is trimmed, lowercased and unquoted; the
					// attribute name itself is never checked. For <java type="import"> the value
					// "import" becomes import and the block is an IMPORT; an unknown value leaves
					// CODE.
					for ( int k = i + JavaBegin.length() + 1; k < j; k++ )
					{
						if ( contents.charAt(k) == '=' )
						{
							String param = contents.substring(k+1,j).trim().toLowerCase();
							if ( param.length() > 1 && param.charAt(0) == '\"' && param.charAt(param.length()-1) == '\"' )
								param = param.substring(1,param.length()-1);
							if ( param.equals(IMPORT) )
								type = IMPORT;
							else if ( param.equals(EXTENDS) )
								type = EXTENDS;
							else if ( param.equals(PRINT) )
								type = PRINT;
							else if ( param.equals(IMPLEMENTS) )
								type = IMPLEMENTS;
							else if ( param.equals(CLASS) )
								type = CLASS;
							break;
						}
					}
				}
		
				// save the html text
				if ( beginIndex != i && contents.substring(beginIndex,i).trim().length() > 0 )
				{
					// Whitespace-only text between tags is dropped here.
					tags.addElement( HTML );
					values.addElement( contents.substring(beginIndex,i) );
				}
		
				// update indices
				i = j + 1;
				// The body starts after the '>', so the opening tag is not part of the saved code.
				beginIndex = i;

				// wait for the ending tag
				state = lookingForEndJavaTag;
				continue;
			}
		
			else if ( contents.regionMatches(true,i,JavaEnd,0,JavaEnd.length()) )
			{
				if ( state != lookingForEndJavaTag )
				{
					System.out.println( "JIServlet:  a <java ...> tag is missing." );
					parseError( contents, i );
					return false;
				}
		
				// save text from last index to the closing java tag
				tags.addElement( type );
				// The raw body between the tags is stored under the block's kind, leading and
				// trailing line breaks included.
				values.addElement( contents.substring(beginIndex,i) );
		
				// update indices
				i += JavaEnd.length();
				beginIndex = i;
		
				// wait for another java beginning tag
				state = lookingForBeginTag;
				continue;
			}
			
			else if ( contents.regionMatches(true,i,ServletBegin,0,ServletBegin.length()) )
			{
				// servlet beginning tag was found, so read until we find the ending greater-than symbol
		
				if ( state != lookingForBeginTag )
				{
					switch ( state )
					{
						case lookingForBeginTag:
							break;

						case lookingForEndJavaTag:
							System.out.println( "JIServlet:  a </java> tag is missing." );
							break;
							
						case lookingForEndServletTag:
							System.out.println( "JIServlet:  a </servlet> tag is missing." );
							break;
					}
					parseError( contents, i );
					return false;
				}
		
				int j = contents.indexOf( gtChar, i );
		
				// handle the error condition when there is no ending tag
				if ( j == -1 )
				{
					System.out.println( "JIServlet:  a <servlet ...> tag is missing a closing '>'." );
					parseError( contents, i );
					return false;
				}
		
				// save the html text
				if ( beginIndex != i && contents.substring(beginIndex,i).trim().length() > 0 )
				{
					tags.addElement( HTML );
					values.addElement( contents.substring(beginIndex,i) );
				}
		
				// update indices
				beginIndex = i;
				// Unlike <java, beginIndex stays on the '<', so the saved value is the whole
				// <servlet ...>...</servlet> markup, which the generated page passes to
				// SSIServlet.
				i = j + 1;
				
				// wait for the ending tag
				state = lookingForEndServletTag;
				continue;
			}
		
			else if ( contents.regionMatches(true,i,ServletEnd,0,ServletEnd.length()) )
			{
				if ( state != lookingForEndServletTag )
				{
					System.out.println( "JIServlet:  a <servlet ...> tag is missing." );
					parseError( contents, i );
					return false;
				}
		
				// save text from the servlet beginning tag through the closing servlet tag
				i += ServletEnd.length();
				// i is moved past </servlet> first, so the substring includes the closing tag.
				tags.addElement( SERVLETTAG );
				values.addElement( contents.substring(beginIndex,i) );
		
				// update indices
				beginIndex = i;
		
				// wait for another beginning tag
				state = lookingForBeginTag;
				continue;
			}
			else if ( contents.regionMatches(true,i,LinkBegin,0,LinkBegin.length()) )
			{
				if ( state != lookingForBeginTag )
				{
					// Inside an open java or servlet block an <a tag is not a link and is passed
					// over as body text.
					i += 2;
					continue;
				}
				int j = contents.indexOf( gtChar, i );
		
				// handle the error condition when there is no ending tag
				if ( j == -1 )
				{
					System.out.println( "JIServlet:  a <a ...> tag is missing a closing '>'." );
					parseError( contents, i );
					return false;
				}
				// Searches the tag for href in any case, starting just after '<a ' and needing
				// room for four characters before '>'.
				int k = i + 3;
				do 
				{
					if ( contents.regionMatches(true,k,"href",0,4) )
					{
						int l = k + 4;
						while ( contents.charAt(l) != '=' )
						{
							if ( l > j )
							{
								System.out.println( "JIServlet:  a <a ...> tag is missing a href value." );
								parseError( contents, l );
								return false;
							}
							l++;
						}
						// Text up to and including '=' is emitted as HTML, so the generated code
						// prints the tag's start and then the encoded URL.
						l++;
						// save the html text
						if ( beginIndex != l && contents.substring(beginIndex,l).trim().length() > 0 )
						{
							tags.addElement( HTML );
							values.addElement( contents.substring(beginIndex,l) );
						}
						while ( contents.charAt(l) == ' ' )
						{
							if ( l > j )
							{
								System.out.println( "JIServlet:  a <a ...> tag is missing a href value." );
								parseError( contents, l );
								return false;
							}
							l++;
						}
						// The value may be double quoted, single quoted or bare; a bare value,
						// with quote left as a space, ends at a space or at the tag's '>'.
						char quote = ' ';
						if ( contents.charAt(l) == '\"' )
						{
							l++;
							quote = '\"';
						}
						else if ( contents.charAt(l) == '\'' )
						{
							l++;
							quote = '\'';
						}
						int m = l;
						// For <a href="x.jhtml">go</a>, the HTML part ends with <a href=, the LINK
						// value is x.jhtml, and beginIndex moves past the closing quote, so
						// >go</a> is later output as HTML. For <a href=x> the scan stops at '>'
						// and beginIndex stays on it.
						while ( (contents.charAt(m) != quote) && (m != j || quote != ' ')  )
						{
							if ( m > j )
							{
								System.out.println( "JIServlet:  a <a ...> tag has a bad href value." );
								parseError( contents, j );
								return false;
							}
							m++;
						}
						String tagValue = contents.substring(l,m).trim();
						tags.addElement( LINK );
						values.addElement( tagValue );
						if ( quote == ' ' )
						{
							// A bare value keeps its terminating space or '>' in the following
							// HTML text. A quoted one skips the closing quote, since the generated
							// code supplies its own quotes.
							beginIndex = m;
						}
						else
						{
							beginIndex = m + 1;
						}
						i = j + 1;
						break;
					}
				} while ( ++k + 4 <= j );
				// Reaching here with k + 4 past '>' means the loop ended without finding href.
				if ( k + 4 > j )
				{									
					System.out.println( "JIServlet:  a <a ...> tag is missing a href parameter." );
					parseError( contents, i );
					return false;
				}
				state = lookingForBeginTag;
				continue;
			}
			
			// Any other '<' outside a block may start an ordinary tag holding a backquoted
			// expression. If another '<' comes before the next '>', scanning moves on one
			// character. Otherwise the first backquote pair inside the tag splits it: for <img
			// src=`pic`> the HTML part ends with <img src=, pic becomes a PRINT, and i lands on
			// the '>'.
			if ( state == lookingForBeginTag )
			{
				int j = contents.indexOf( gtChar, i );
				if ( j != -1 )
				{
					int x = contents.indexOf( ltChar, i + 1 );
					if ( x <= j )
					{
						i++;
						continue;
					}
					String tagValue = contents.substring(i,j);
					int k = tagValue.indexOf( bqChar );
					if ( k != -1 )
					{
						int l = tagValue.indexOf( bqChar, k+1 );
						if ( l != -1 )
						{
							tags.addElement( HTML );
							values.addElement( contents.substring(beginIndex, i+k) );
					
							tags.addElement( PRINT );
							values.addElement( tagValue.substring(k+1,l) );
							
							i += l+1;
							beginIndex = i;
						}
						else
							i = j+1;
					}
					else
						i = j + 1;
				}
				else
					i++;
			}
			else
				i++;
		}

		// get the final html text, if any
		if ( beginIndex < contents.length() )
		{
			// Trailing text is kept even when it is only whitespace, unlike text between tags.
			tags.addElement( HTML );
			values.addElement( contents.substring(beginIndex) );
		}
		
		return true;
	}

	/**
	 * Writes the package statement, four fixed imports, and one import per line of every IMPORT
	 * block. The value java.sql.*\r\nimport java.net.URL; yields import java.sql.*; and import
	 * java.net.URL;, since missing import keywords and semicolons are added. Blank lines are
	 * skipped, because StringTokenizer returns no empty tokens.
	 */
	private void writePackages( String subPackage, Vector tags, Vector values, PrintStream fo )
	{
		String tokens;
		StringTokenizer st;

		if ( packagePrefix != null )
		{
			// print out the package
			fo.println( "package " + packagePrefix + subPackage + ";" );
		}
		else
		{
			// Without a prefix the leading '.' is dropped to match the folder chosen in
			// getNewServlet; root pages get no package statement.
			if ( subPackage.length() > 1 )
				fo.println( "package " + subPackage.substring(1) + ";" );
		}
	    fo.print( ServletExec.NL );
		fo.print( "import java.io.*;" + ServletExec.NL );
		fo.print( "import java.util.*;" + ServletExec.NL );
		fo.print( "import javax.servlet.*;" + ServletExec.NL );
		fo.print( "import javax.servlet.http.*;" + ServletExec.NL );

		// print out the import statements
		for ( int j=0; j < tags.size(); j++ )
		{
			if ( ((String)tags.elementAt(j)).equals(IMPORT) )
			{
				st = new StringTokenizer( (String)values.elementAt(j), "\r\n" );
				while ( st.hasMoreTokens() )
				{
					tokens = st.nextToken(); 
					if ( !tokens.startsWith("import ") )
						fo.print( "import " );
					fo.print( tokens );
					if ( !tokens.endsWith(";") )
						fo.print( ";" );
					fo.print( ServletExec.NL );
				}
			}
		}

		fo.print( ServletExec.NL );
	}

	/**
	 * Emits a service method whose statements follow the tag order, so CODE bodies are pasted
	 * verbatim between the output calls and can use request, response and out. HTML text is
	 * escaped into a string literal, and PRINT wraps its trimmed expression in String.valueOf.
	 * IMPORT, EXTENDS, IMPLEMENTS and CLASS entries produce nothing here.
	 */
	private void writeServiceMethod( Vector tags, Vector values, PrintStream fo )
	{
		// set up the service method
		fo.print( "\tpublic void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException" + ServletExec.NL );
		fo.print( "\t{ " + ServletExec.NL );
		fo.print( "\t\tServletOutputStream out = response.getOutputStream();" + ServletExec.NL );
	
		// print out the tags
		for ( int j=0; j < tags.size(); j++ )
		{
			// handle java tags
			if ( ((String)tags.elementAt(j)).equals(CODE) )
				fo.print( (String)values.elementAt(j) );
			else if ( ((String)tags.elementAt(j)).equals(HTML) )
				fo.print( "\t\tout.print( \"" + escapeString( (String)values.elementAt(j) ) + "\" );" + ServletExec.NL );
			else if ( ((String)tags.elementAt(j)).equals(PRINT) )
				fo.print( "\t\tout.print( String.valueOf( " + ((String)values.elementAt(j)).trim() + " ) );" + ServletExec.NL );
			else if ( ((String)tags.elementAt(j)).equals(LINK) )
			{
				String link = (String)values.elementAt(j);
				int k;
				// A link without a backquote pair is encoded as a fixed string. The generated code
				// wraps the encoded URL in double quotes, which is why the parser dropped the
				// source quotes.
				if ( ( k = link.indexOf( '`' ) ) == -1 )
					fo.print( "\t\tout.print( '\"' + response.encodeUrl( \"" + escapeString(link) + "\" ) + '\"' );" + ServletExec.NL );
				else
				{
					int l = link.indexOf( '`', k+1 );
					if ( l == -1 )
						fo.print( "\t\tout.print( '\"' + response.encodeUrl( \"" + escapeString(link) + "\" ) + '\"' );" + ServletExec.NL );
					else
					{
						fo.print( "\t\t{" + ServletExec.NL );
						fo.print( "\t\t\tString selink;" + ServletExec.NL );
						// With a backquote pair, the URL is built at run time from the literal
						// prefix, the expression and the literal suffix. For item.jhtml?id=`id`
						// this writes selink = "item.jhtml?id=" + String.valueOf( id ); with no
						// suffix line, since nothing follows the second backquote.
						if ( k > 0 )
							fo.print( "\t\t\tselink = \"" + escapeString(link.substring(0,k)) + "\" + String.valueOf( " + link.substring(k+1,l) + " );" + ServletExec.NL );
						else
							fo.print( "\t\t\tselink = String.valueOf( " + link.substring(k+1,l) + " );" + ServletExec.NL );
						if ( l + 1 != link.length() )
							fo.print( "\t\t\tselink = selink + \"" + escapeString(link.substring(l+1)) + "\";" + ServletExec.NL );
						fo.print( "\t\t\tout.print( '\"' + response.encodeUrl( selink ) + '\"' );" + ServletExec.NL );
						fo.print( "\t\t}" + ServletExec.NL );	
					}
				}
			}
			else if ( ((String)tags.elementAt(j)).equals(SERVLETTAG) )
			{
				fo.print( "\t\t{" + ServletExec.NL );
				// The generated page looks up a servlet named SSIServlet in the context and, when
				// present, hands it the raw servlet tag markup; when it is absent the tag produces
				// no output.
				fo.print( "\t\t\tServlet s = getServletContext().getServlet( \"SSIServlet\" );" + ServletExec.NL );
				fo.print( "\t\t\tif ( s != null )" + ServletExec.NL );
				fo.print( "\t\t\t\t((seldabex.servletexec.SSIServlet)s).parseJHTMLServletTag( request, response, \"" + escapeString((String)values.elementAt(j)) + "\" );" + ServletExec.NL );
				fo.print( "\t\t}" + ServletExec.NL );
			}
		}
	
		// close the method
		fo.print( "\t}" + ServletExec.NL );
	}

	/**
	 * Joins every line of every IMPLEMENTS block with commas, so Runnable\r\nSerializable gives
	 * Runnable, Serializable. Returns null when there are none, which tells createFile to omit the
	 * implements clause.
	 */
	private String getInterfaces( Vector tags, Vector values )
	{
		StringBuffer buf = new StringBuffer();
		for ( int i=0; i < tags.size(); i++ )
		{
			if ( ((String)tags.elementAt(i)).equals(IMPLEMENTS) )
			{
				StringTokenizer st = new StringTokenizer( (String)values.elementAt(i), "\r\n" );
				while ( st.hasMoreTokens() )
				{
					if ( buf.length() > 0 )
						buf.append( ", " );
					buf.append( st.nextToken() );
				}
			}
		}
		if ( buf.length() > 0 )
			return buf.toString();
		return null;
	}
	
	// Create a new java file.
	private boolean createFile( String subPackage, String className, String javaPath, String contents )
	{
		// Parsing happens before the output file is opened, so a page with a tag error writes no
		// Java file and returns false.
		Vector  tags;
		Vector  values;

		tags   = new Vector();
		values = new Vector();

		// See if we can get the superclass name
		String superclassName = defaultPageClassName;
	
		if ( !parseFile( contents, tags, values ) )
			return false;
	
		try
		{
			// open a file to write the java file
			File java = new File(javaPath);
			FileOutputStream fi = new FileOutputStream(java);
			PrintStream fo = new PrintStream( fi );
			
			writePackages( subPackage, tags, values, fo );

			// if a different superclass is specified, then use that instead of the default
			for ( int i=0; i < tags.size(); i++ )
				if ( ((String)tags.elementAt(i)).equals(EXTENDS) )
					superclassName = ((String)values.elementAt(i)).trim();

			// print out the class declarations + superclass
			String interfaces = getInterfaces( tags, values );
			// The loop above lets the last EXTENDS block win; its value is trimmed and used as
			// written, so it has to be a name the generated package and imports can resolve.
			if ( interfaces == null )
				fo.print( "public final class " + className + " extends " + superclassName + ServletExec.NL );
			else
				fo.print( "public final class " + className + " extends " + superclassName + " implements " + interfaces + ServletExec.NL );
			fo.print( "{\t" + ServletExec.NL );
			
			// print out class variables and methods
			int i = 0;
			// CLASS blocks that come before the first block producing output are written above the
			// service method. The second loop after it writes the remaining CLASS blocks, so each
			// appears once, in page order.
			while ( i < tags.size() )
			{
				if ( ((String)tags.elementAt(i)).equals(CODE) || 
					 ((String)tags.elementAt(i)).equals(HTML) || 
					 ((String)tags.elementAt(i)).equals(PRINT) || 
					 ((String)tags.elementAt(i)).equals(LINK) || 
					 ((String)tags.elementAt(i)).equals(SERVLETTAG)  )
					break;
				if ( ((String)tags.elementAt(i)).equals(CLASS) )
					fo.print( (String)values.elementAt(i) );
				i++;
			}

			// print out the service method
			writeServiceMethod( tags, values, fo );
			
			// print out class variables and methods
			while ( i < tags.size() )
			{
				if ( ((String)tags.elementAt(i)).equals(CLASS) )
					fo.print( (String)values.elementAt(i) );
				i++;
			}
			fo.print( "}" + ServletExec.NL );
			
			fo.close();
			fi.close();

			return true;
		}
		catch ( FileNotFoundException e )
		{
			System.out.println( "ServletExec: JIServlet createFile received FileNotFoundException: " + e.getMessage() );
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			System.out.println( "ServletExec: JIServlet createFile received IOException: " + e.getMessage() );
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Turns text into the body of a Java string literal by escaping carriage return, line feed,
	 * double quote and backslash; other characters, tabs included, are copied unchanged. Text say
	 * "hi" becomes say \"hi\". The buffer is sized at twice the length, since each character
	 * expands to at most two.
	 */
	private String escapeString( String s )
	{
		StringBuffer buf = new StringBuffer( s.length() * 2 );
		for ( int i=0; i < s.length(); i++ )
		{
			char c = s.charAt(i);
			if ( c == '\r' )
				buf.append( "\\r" );
			else if ( c == '\n' )
				buf.append( "\\n" );
			else if ( c == '\"' )
				buf.append( "\\\"" );
			else if ( c == '\\' )
				buf.append( "\\\\" );
			else
				buf.append( c );
		}
		return buf.toString();
	}

	/**
	 * Runs the in-process javac Main with the configured options followed by -d workingDir and the
	 * source path. -d makes the compiler place the class in package folders under workingDir,
	 * where getNewServlet expects it. With options -classpath cp, the array is -classpath, cp, -d,
	 * workingDir, javaPath.
	 */
	private boolean compileFile( HttpServletRequest request, HttpServletResponse response, String javaPath ) throws IOException 
	{
		if ( verbose )
			System.out.println( "ServletExec:  compiling the file " + javaPath );

		// default case
		String[] options;
		if ( compileOptions.size() > 0 )
		{
			int size = compileOptions.size();
			options = new String[size + 3];
			for ( int i=0; i < size; i++ )
				options[i] = (String)compileOptions.elementAt(i);
			options[size] = "-d";
			options[size+1] = workingDir;
			options[size+2] = javaPath;
		}
		else
		{
			options = new String[3];
			options[0] = "-d";
			options[1] = workingDir;
			options[2] = javaPath;
		}

		if ( new File( javaPath ).exists() )
		{
			// Compiler messages are captured. On failure they are sent to the client as an HTML
			// page and false is returned; on success any warnings go to standard output.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Main m = new Main( baos, "ServletExec JIServlet Compiler" );
			if ( !m.compile( options ) )
			{
				ServletOutputStream out = response.getOutputStream();
				out.println( "<html><head><title>Error getting compiled page</title></head>" );
				out.println( "<body><h1>Error getting compiled page</h1><pre>" );
				out.println( baos.toString() );
				out.println( "</pre></body></html>" );
				return false;
			}
			if ( baos.size() > 0 )
				System.out.print( baos.toString() );
			return true;
		}
		else
			System.out.println( "ServletExec: JIServlet failed to find " + javaPath );
		return false;
	}

	/**
	 * Defines the class through a new JIClassLoader created for this call, given the class file
	 * path, then instantiates it and calls init with a JSServletConfig on the shared context.
	 */
	private GenericServlet loadFile( String classPath )
	{
		GenericServlet servlet = null;
		File file;

		file = new File( classPath );
		if ( !file.exists() )
		{
			System.out.println( "ServletExec: JIServlet couldn't find file: " + classPath );
			return null;
		}

		try
		{
			JIClassLoader jiClassLoader = new JIClassLoader();
			Class servletClass = jiClassLoader.loadClass( classPath, true );
			servlet = (GenericServlet)servletClass.newInstance();
      		ServletThread.setServletName( servlet, classPath );
			servlet.init( new JSServletConfig( ServletExec.context ) );
		}
		catch ( InstantiationException e )
		{
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		}
		catch ( IllegalAccessException e )
		{
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		}
		catch ( ClassNotFoundException e )
		{
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
		}
		catch ( ServletException e )
		{
			System.out.println( "ServletExec: JIServlet loadFile exception: " + e );
			e.printStackTrace();
			// Only this case needs the reset, because init fails after servlet was already
			// assigned; in the other cases no instance exists yet.
			servlet = null;
		}

		return servlet;
	}

	// read a whole file into a string
	private static String readFile( String fullPath )
	{
		// Returns the whole file, an empty string for an empty file, or null when the file is
		// missing, unreadable or fails to read. The loop repeats reads, since one read may return
		// fewer bytes than asked.
		try
		{
			File file = new File( fullPath );
			if ( file.exists() )
			{
				if ( file.canRead() )
				{
					if ( file.length() > 0 )
					{
						int    bytesLeft = (int)file.length();
						int    bytesRead;
						int    offset = 0;
						byte[] bytes  = new byte[bytesLeft];
						InputStream fis = new FileInputStream(file);
						
						try
						{
						while ( bytesLeft > 0 )
						{
							bytesRead = fis.read( bytes, offset, bytesLeft ); 
							if ( bytesRead == -1 )
								break;
							offset += bytesRead;
							bytesLeft -= bytesRead;
						}
						}
						finally
						{
						fis.close();
						}
						// The hibyte constructor maps each byte to the char with the same value in
						// 0 to 255, so multi-byte encodings end up as one char per byte.
						return new String( bytes, 0 );
					}
					else
						return new String( "" );
				}
				else
					System.out.println( "ServletExec: JIServlet couldn't read file: " + fullPath );
			}
			else
				System.out.println( "ServletExec: JIServlet couldn't find file: " + fullPath );
		}
		catch ( FileNotFoundException e )
		{
			System.out.println( "ServletExec: JIServlet readFile received FileNotFoundException: " + e.getMessage() );
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			System.out.println( "ServletExec: JIServlet readFile received IOException: " + e.getMessage() );
			e.printStackTrace();
		}
		return null;
	}
	
	// destroy
	public void destroy()
	{
		// Destroys each cached page servlet, logging failures so that one bad page does not stop
		// the rest; the entries stay in pageInfo.
		super.destroy();
		JIPageInfo jhtmlFile;
		Enumeration e = pageInfo.keys();
		while ( e != null && e.hasMoreElements() )
		{
			String fullPath = (String)e.nextElement();
			if ( fullPath != null )
			{
				// destroy the cached page servlet
				jhtmlFile = (JIPageInfo)pageInfo.get( fullPath );
				if ( jhtmlFile != null && jhtmlFile.servlet != null )
				{
					try
					{
						jhtmlFile.servlet.destroy();
					}
					catch ( Exception err )
					{
						System.out.println( "ServletExec:  Caught an exception when destroying " + fullPath + ": " + err );
						err.printStackTrace();
					}
					catch ( Error err )
					{
						System.out.println( "ServletExec:  Caught an error when destroying " + fullPath + ": " + err );
						err.printStackTrace();
					}
				}
			}
		}
	}

	// getServletInfo
	public String getServletInfo() 
	{
		return "JIServlet";
	}
}
