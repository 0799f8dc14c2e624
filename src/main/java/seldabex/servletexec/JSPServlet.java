/*
 * Turns page files that mix HTML with embedded Java, directives and bean, script and servlet tags
 * into servlet classes, compiles them in-process, and hands each request to the matching generated
 * servlet. A request goes from service to getServlet, which returns a cached instance or, under a
 * per-path lock, calls getNewServlet. That method either loads an up-to-date class file or runs
 * parseFile, createFile (writePackages, writeMethod, writeBeanTag), compileFile and loadFile, then
 * caches the result in pageInfo under the page's real path. Generated code calls back into this
 * servlet through getFileData, getIncludeFileData, the bean helpers and toString. init must run
 * first, since it sets workingDir and the compiler options.
 */
package seldabex.servletexec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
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
 * A single instance holds the page cache and lock tables shared by all request threads, and
 * generated pages look it up by the servlet name "JSPServlet" to reach its public helpers.
 */
public final class JSPServlet extends HttpServlet {
    /**
     * Parser states for parseFile: only lookingForBeginTag accepts a new opening tag, and each
     * other state waits for its own closing tag.
     */
    private static final int lookingForBeginTag = 0;
    private static final int lookingForEndJSPTag = 1;
    private static final int lookingForEndBeanTag = 2;
    private static final int lookingForEndScriptTag = 3;
    private static final int lookingForEndServletTag = 4;

    //parameters to the page tag
    private static final String LANG = "lang";
    /**
     * Type tags that parseJSPDirective stores for page directive attributes; each sits in the
     * types vector at the same index as its value in the contents vector.
     */
    private static final String METHOD = "method";
    private static final String IMPORT = "import";
    private static final String CONTENT = "content";
    private static final String IMPLEMENTS = "implements";
    private static final String EXTENDS = "extends";
    private static final String INCLUDE = "include";

    //types of blocks within page
    private static final String BEAN = "bean";
    /**
     * Block tags produced by parseFile; an HTML entry's content is a JSPHTMLInfo byte range, while
     * every other entry's content is a String.
     */
    private static final String EXPR = "expr";
    private static final String SCRIPTLET = "scriptlet";
    private static final String SCRIPT = "script";
    private static final String HTML = "html";
    private static final String SERVLETTAG = "servlettag";

    /**
     * parseFile matches these delimiters case-insensitively; the bean, script and servlet openers
     * include a trailing space, so a tag must be followed by a space to count.
     */
    private static final String JSPBegin = "<%";
    private static final String JSPEnd = "%>";
    private static final String BeanBegin = "<bean ";
    private static final String BeanEnd = "</bean>";
    private static final String ScriptBegin = "<script ";
    private static final String ScriptEnd = "</script>";
    private static final String ServletBegin = "<servlet ";
    private static final String ServletEnd = "</servlet>";


    //Configuration, mostly set when the JSPServlet is initialized.
    private String language = "java";
    /**
     * Name of the generated request method unless a method directive in the page overrides it.
     */
    private String method = "service";
    /**
     * Root for generated sources and compiler output; after init it always ends with the file
     * separator.
     */
    private String workingDir;
    private String defaultEncoding;
    private boolean verbose;
    /**
     * Passed to each JSPPageInfo; getCachedServlet will not replace a changed page before that
     * entry's pageCheckTime is reached.
     */
    private int pageCheckSeconds;
    /**
     * Parent class of generated pages when the page has no extends directive.
     */
    private String defaultPageClassName;
    /**
     * Leading package segment for generated classes; null means the package comes from the request
     * URI alone.
     */
    private String packagePrefix;
    /**
     * Compiler arguments split from the compileCommand init parameter, placed before "-d
     * workingDir filename" in compileFile.
     */
    private Vector compileOptions;
    /**
     * When true, getNewServlet always regenerates and recompiles, even if a class file newer than
     * the page exists.
     */
    private boolean compileAfterRestart;

    /**
     * Keyed by real path; compiled pages carry a servlet, while include files cached by
     * getIncludeFileData carry only their bytes and modification time.
     */
    private Hashtable pageInfo = new Hashtable(); //contains String/JSPPageInfo key/value pairs
    /**
     * One monitor object per page path, created on demand and never removed, so compiles of
     * different pages can run at the same time.
     */
    private Hashtable pageLock = new Hashtable(); //contains String/String key/value pairs

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Default working directory is the servlets folder of the ServerHostInfo registered under
        // the current thread group's name; the workingDir init parameter can replace it below.
        workingDir = ((ServerHostInfo) ServletExec.serverHosts.get(Thread.currentThread().getThreadGroup().getName())).getServletsFolder();

        // Defaults are set before the init parameters are read; parameter keys match
        // case-insensitively, and unknown keys are ignored.
        verbose = false;
        pageCheckSeconds = 0;
        defaultPageClassName = "HttpServlet";
        packagePrefix = "pagecompile";
        compileOptions = new Vector();
        compileAfterRestart = false;

        Enumeration e = config.getInitParameterNames();
        if (e != null) {
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = config.getInitParameter(key);
                if (key.equalsIgnoreCase("verbose")) {
                    // Only the exact value "true" (any case) turns verbose output on; any other
                    // value leaves it off.
                    if (value.equalsIgnoreCase("true"))
                        verbose = true;
                }
                else if (key.equalsIgnoreCase("defaultPageClassName")) {
                    // An empty value keeps the default, here and for compileCommand and workingDir
                    // below.
                    if (value.length() > 0)
                        defaultPageClassName = value;
                }
                else if (key.equalsIgnoreCase("compileCommand")) {
                    // Each compileCommand parameter appends its tokens to compileOptions instead
                    // of replacing them.
                    if (value.length() > 0)
                        initCompileOptions(value);
                }
                else if (key.equalsIgnoreCase("workingDir")) {
                    if (value.length() > 0)
                        workingDir = value;
                }
                else if (key.equalsIgnoreCase("packagePrefix")) {
                    // An empty packagePrefix clears the prefix entirely, so generated packages
                    // start with the first URI directory.
                    if (value.length() > 0)
                        packagePrefix = value;
                    else
                        packagePrefix = null;
                }
                else if (key.equalsIgnoreCase("pageCheckSeconds")) {
                    // A value that is not an integer is ignored, and pageCheckSeconds stays 0.
                    try { pageCheckSeconds = Integer.parseInt(value); }
                    catch (NumberFormatException nfe) { }
                }
                else if (key.equalsIgnoreCase("compileAfterRestart")) {
                    if (value.equalsIgnoreCase("true"))
                        compileAfterRestart = true;
                }
            }
        }

        // Later code builds paths by plain concatenation, so the trailing separator is required;
        // for example "/srv/work" becomes "/srv/work/" on Unix.
        if (!workingDir.endsWith(ServletExec.FS))
            workingDir = workingDir + ServletExec.FS;

        //add a classpath option unless on JDK 1.1 or Mac OS, or a classpath option is specified already
        if (!System.getProperty("java.version").startsWith("1.1") && !ServletExec.OS.equalsIgnoreCase("Mac OS")) {
            // contains compares whole tokens, so only a separate "-classpath" or "-cp" token
            // suppresses this; the value added is the running JVM's java.class.path, so pages
            // compile against the server's own classes.
            if (!compileOptions.contains("-classpath") && !compileOptions.contains("-cp")) {
                compileOptions.addElement("-classpath");
                compileOptions.addElement(System.getProperty("java.class.path"));
            }
        }
    }

    //break up the compile command into a Vector of Strings
    //handle spaces, quoted substrings, etc.
    private void initCompileOptions(String options) {
        // Tokens are split on spaces only, and a token that starts with a double or single quote
        // runs to the matching quote. For example, -g "C:\my dir" x gives the tokens -g, C:\my dir
        // and x, and an unclosed quote takes the rest of the string.
        int i = 0; //index into compile command
        int start;
        int end;
        int endChar;
        String token;

        while (i < options.length()) {
            //skip white space
            while (i < options.length() && options.charAt(i) == ' ') i++;
            if (i < options.length()) {
                // For an unquoted token the scan starts one past its first character; for a quoted
                // one, i is bumped past the quote, so end starts equal to start and "" yields an
                // empty token.
                end = i + 1;
                endChar = ' ';
                if (options.charAt(i) == '"') {
                    endChar = '"';
                    i++;
                }
                else if (options.charAt(i) == '\'') {
                    endChar = '\'';
                    i++;
                }
                // start skips the opening quote, and end stops on the closing quote or space, so
                // neither delimiter ends up in the token.
                start = i;
                while (end < options.length() && options.charAt(end) != endChar) end++;
                //store token here
                if (end < options.length())
                    token = options.substring(start, end);
                else
                    token = options.substring(start);
                // i = end + 1 then skips the closing delimiter; after a quoted token, the space
                // that follows is removed by the whitespace skip.
                compileOptions.addElement(token);
                //i is start of next token
                i = end + 1;
            }
        }
    }

    /**
     * When no servlet is found, getServlet or compileFile has already written an error response,
     * so nothing more is sent here.
     */
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        GenericServlet servlet = getServlet( request, response );
        if ( servlet != null )
            servlet.service( request, response );
    }

    /**
     * Runs another page for this request. A pageName without a leading slash is resolved against
     * the current URI's directory: URI "/shop/cart.jsp" and "total.jsp" give "/shop/total.jsp".
     * When the last slash sits at index 0 or 1, pageName is used unchanged.
     */
    public void serviceCallPage( String pageName, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String URI = ((Request)request).URI();
        String URL = ((Request)request).URL();
        //make it a relative URL
        if ( pageName.charAt(0) != '/' ) {
            // lastSlash > 1 leaves root-level URIs such as "/cart.jsp" (slash at 0) without a
            // directory prefix.
            int lastSlash = URI.lastIndexOf( '/' );
            if ( lastSlash > 1 ) {
                pageName = URI.substring(0,lastSlash+1) + pageName;
            }
        }

        ((Request)request).setURI(pageName);
        ((Request)request).setURL( pageName + "?" + request.getQueryString() );
        // The Request's URI and URL point at pageName only for this lookup and are restored before
        // the target servlet runs.
        GenericServlet servlet = getServlet( request, response );
        ((Request)request).setURI(URI);
        ((Request)request).setURL(URL);

        if ( servlet != null )
            servlet.service( request, response );
    }

    /**
     * Double-checked lookup: a quick cache probe without the per-path lock, then a second probe
     * and, if needed, a compile while holding that path's lock, so concurrent first requests
     * compile a page only once.
     */
    private GenericServlet getServlet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        GenericServlet servlet = null;
        //get fullpath to jsp and javac files
        String requestPath  = request.getRequestURI();
        String realPath     = request.getRealPath(requestPath);

        // getCachedServlet is synchronized on this servlet, so the fast path still serializes
        // briefly against other cache checks.
        servlet = getCachedServlet( request, realPath );
        if ( servlet != null )
            return servlet;

        //only one thread per requestPath should access this method at a time
        //otherwise, more than one thread would compile the same page.
        synchronized( pageLock ) {
        // Creating the lock object under the pageLock monitor keeps two threads from installing
        // different lock objects for the same path.
        if ( !pageLock.containsKey(realPath) )
            pageLock.put( realPath, new String(realPath) );
        }
        // Locking the per-path object instead of pageLock lets different pages compile in parallel
        // while requests for the same page wait here.
        synchronized( pageLock.get(realPath) ) {
            //check an second time... things may have changed while we were waiting
            servlet = getCachedServlet( request, realPath );
            // A null result means getNewServlet already wrote an error response.
            if ( servlet == null )
                servlet = getNewServlet( request, response, realPath, requestPath );
            //If the servlet is still null, it's an error
            return servlet;
        } //synchronized
    }

    /**
     * Builds the class name, package and output directory from the page and URI. For real path
     * ".../cart.jsp" and URI "/shop/sub/cart.jsp", the class is "_cart_xjsp", subdir is
     * FS+"_shop"+FS+"_sub", and packagename is "._shop._sub". With prefix "pagecompile" the
     * sources go to workingDir+"pagecompile/_shop/_sub", matching package pagecompile._shop._sub.
     */
    private GenericServlet getNewServlet( HttpServletRequest request, HttpServletResponse response, String realPath, String requestURI ) throws IOException {
        GenericServlet servlet = null;

        //get directory and filename portions of the page path, minus the extension
        int fileExtensionIndex = realPath.lastIndexOf('.');
        int fileStartIndex = realPath.lastIndexOf( ServletExec.FS )+1;
        // The base name is cut between the last separator and the last '.', then wrapped in "_"
        // and "_xjsp".
        String classname = new StringBuffer("_").append(realPath.substring( fileStartIndex, fileExtensionIndex)).append("_xjsp").toString();
        //convert requestURI for use by CreateFile method
        int lastSlash = requestURI.lastIndexOf('/');
        // dirs is the URI up to, but not including, its last slash; "/cart.jsp" gives "" and
        // therefore no package directories.
        String dirs = "";
        if (lastSlash != -1)
            dirs = requestURI.substring( 0, lastSlash );
        //This is the directory structure that will be placed under the pagecompile directory
        StringBuffer subdir = new StringBuffer(dirs.length());
        //This is the package structure that goes into the java source file
        StringBuffer packagename = new StringBuffer(dirs.length());
        char c;
        //convert slashes to appropriate characters
        for (int i=0; i<dirs.length(); i++) {
            c = requestURI.charAt(i);
            // Each URI slash opens a new directory and package segment with a leading underscore,
            // so a directory name that starts with a digit still forms a valid Java identifier.
            if (c == '/') {
                subdir.append(ServletExec.FS);
                subdir.append('_'); //each directory and package name gets a leading underscore
                packagename.append("._");
            }
            else {
                subdir.append(c);
                packagename.append(c);
            }
        }

        // Without a prefix, substring(1) drops the leading separator of subdir; a root-level page
        // (empty subdir) goes straight into workingDir.
        String packagedir;
        if (packagePrefix != null)
            packagedir = workingDir + packagePrefix + subdir.toString();
        else if (subdir.length() > 1) //more than just a slash in the subdirectory name
            packagedir = workingDir + subdir.toString().substring(1); //chop off the leading slash
        else
            packagedir = workingDir;

        //make the directory
        (new File(packagedir)).mkdirs();

        //here's the path and file of the Java file...
        String generatedJavaFilename = packagedir + ServletExec.FS + classname + ".java";
        //...and here's the path and file of the compiled class
        String classPathAndFile = packagedir + ServletExec.FS + classname + ".class";

        // The class file is reused only if compileAfterRestart is off, both files exist, and the
        // class is strictly newer than the page.
        File jspFile = new File(realPath);
        File classFile = new File(classPathAndFile);

        //two possible cases:
        //1.  load the servlet from class file (skips compile step)
        //2.  get the byte array from the file system & compile the servlet

        if (!compileAfterRestart && classFile.exists() && jspFile.exists() && (classFile.lastModified() > jspFile.lastModified())) {
            //case 1
            servlet = loadFile(classPathAndFile);
            // The page bytes are read again even though nothing is compiled, because generated
            // code writes its HTML as ranges of these cached bytes via getFileData.
            if (servlet != null)
                cacheServlet( request, realPath, servlet, readFile(realPath) );
        }
        else {
            // readFile returns null for a missing, unreadable or empty page, which leads to the
            // 500 response below.
            byte[] filedata = readFile(realPath);
            // The deprecated String(byte[], hibyte) constructor maps each byte to one char, so
            // every char index equals a byte offset and parseFile's JSPHTMLInfo ranges can index
            // filedata directly.
            if ((filedata != null) && createFile(request, packagename.toString(), realPath, classname, generatedJavaFilename, new String(filedata,0)) ) {
                // On failure compileFile has already sent the compiler's messages, so returning
                // early avoids appending the generic error text.
                if (!compileFile(request, response, generatedJavaFilename))
                    return null;

                servlet = loadFile(classPathAndFile);

                if (servlet != null)
                    cacheServlet( request, realPath, servlet, filedata );
            }
        }

        // Covers load failures, parse failures and unreadable pages; the response gets status 500
        // and a short message.
        if ( servlet == null ) {
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            response.getOutputStream().print("Error.  The server encountered an unexpected condition "
                           + "which prevented it from fulfilling the request. (Check ServletExec.log for error messages)");
        }
        return servlet;
    }

    /**
     * An entry is dropped only when the page's modification time differs from the cached one and
     * the check time has passed. The old servlet is then destroyed and null is returned, so the
     * caller compiles again. If the page file has been deleted, the cached servlet keeps serving.
     */
    private synchronized GenericServlet getCachedServlet( HttpServletRequest request, String realPath ) {
        GenericServlet servlet = null;
        if ( pageInfo.containsKey(realPath) ) {
            JSPPageInfo page = (JSPPageInfo)pageInfo.get(realPath);
            File jspFile = new File(realPath);
            // With the page file gone, the stale comparison is skipped and the cached instance is
            // returned.
            if ( jspFile.exists() ) {
                //check the last modified time if checkTime has expired
                if ( ( jspFile.lastModified() != page.lastModified ) && ( System.currentTimeMillis() >= page.pageCheckTime ) ) {
                    // Exceptions and Errors from destroy are logged so that the entry is still
                    // removed and the page can be rebuilt.
                    try    { page.servlet.destroy(); }
                    catch( Exception e ) {
                        System.out.println( "ServletExec:  JSPServlet caught an exception when destroying " + realPath + ": " + e );
                        e.printStackTrace();
                    }
                    catch( Error e ) {
                        System.out.println( "ServletExec:  JSPServlet caught an error when destroying " + realPath + ": " + e );
                        e.printStackTrace();
                    }
                    // Removing the entry also makes getFileData return null until the page is
                    // cached again.
                    pageInfo.remove(realPath);
                }
                else
                    servlet = page.servlet;
            }
            else
                servlet = page.servlet;
        }
        return servlet;
    }

    /**
     * Records the servlet together with the page's modification time and bytes, so later
     * getCachedServlet calls can detect edits; the bytes serve the HTML ranges.
     */
    private void cacheServlet( HttpServletRequest request, String realPath, GenericServlet servlet, byte[] filedata ) {
        File jspFile = new File(realPath);
        // If the page vanished between compiling and caching, nothing is stored, and the next
        // request builds the servlet again.
        if ( jspFile.exists() ) {
            JSPPageInfo page = new JSPPageInfo( servlet, jspFile.lastModified(), pageCheckSeconds, filedata );
            pageInfo.put( realPath, page );
        }
    }

    /**
     * Reads name=value pairs from a "<%@ ... %>" directive, with the leading '@' already removed.
     * For example, import="java.util.*" content_type=text/html records IMPORT with java.util.* and
     * CONTENT with text/html. Names match case-insensitively; unknown names are consumed and
     * ignored.
     */
    private void parseJSPDirective( String directive, Vector types, Vector contents ) {
        int x       = 0;
        int start   = 0;
        int end     = 0;
        String     parameterName;
        String    parameterValue;

        // The name is everything from x up to the next '=', trimmed, so spaces before the name or
        // around '=' do no harm.
        while ( x < directive.length() && ((start=directive.indexOf('=',x)) != -1) ) {
                    parameterName = directive.substring(x,start).trim();
                    start++;
                    // Only one space after '=' is skipped; a second space makes the value start
                    // with a space, so it ends immediately as an empty unquoted value.
                    if ( start<directive.length() && directive.charAt(start) == ' ')
                        start++;
                    if ( start >= directive.length() )
                        break;
                    // A quoted value runs to the matching quote, and a missing closing quote stops
                    // the whole parse at the break below.
                    if ( directive.charAt(start) == '\'' ) {
                        start++;
                        end = directive.indexOf('\'',start);
                    }
                    else if ( directive.charAt(start) == '"' ) {
                        start++;
                        end = directive.indexOf('"',start);
                    }
                    else {
                        // An unquoted value ends at the next space or, for the last pair, at the
                        // end of the directive.
                        end = directive.indexOf( ' ', start );
                        if ( end == -1 ) //the last value may end the directive
                            end = directive.length();
                    }
                    if ( end != -1 ) {
                        parameterValue = directive.substring(start,end);
                        //record the parameter names & values
                        if (parameterName.equalsIgnoreCase( "language" )) {
                            types.addElement(LANG);
                            contents.addElement(parameterValue);
                        }
                        else if (parameterName.equalsIgnoreCase( "method" )) {
                            types.addElement(METHOD);
                            contents.addElement(parameterValue);
                        }
                        else if (parameterName.equalsIgnoreCase( "import" )) {
                            types.addElement(IMPORT);
                            contents.addElement(parameterValue);
                        }
                        else if (parameterName.equalsIgnoreCase( "content_type" )) {
                            types.addElement(CONTENT);
                            contents.addElement(parameterValue);
                        }
                        else if (parameterName.equalsIgnoreCase( "implements" )) {
                            types.addElement(IMPLEMENTS);
                            contents.addElement(parameterValue);
                        }
                        else if (parameterName.equalsIgnoreCase( "extends" )) {
                            types.addElement(EXTENDS);
                            contents.addElement(parameterValue);
                        }
                        else if (parameterName.equalsIgnoreCase( "include" )) {
                            types.addElement(INCLUDE);
                            contents.addElement(parameterValue);
                        }
                    }
                    else
                        break;
            // Parsing resumes just past the closing quote or space, and the next name is taken
            // from there up to the following '='.
            x = end + 1;
        }
    }

    /**
     * Reports a parse error by counting line breaks before pos, treating "\r\n" as one break, and
     * printing the line that contains pos. For "ab\r\ncd" with pos 4 ('c'), line becomes 2, begin
     * is 4 and end is 6, so "[cd]" is printed.
     */
    private void parseError( String source, int pos ) {
        int x = 0;
        int line = 1;
        // A '\r' followed by '\n' advances x twice, so a Windows line ending counts once.
        while ( x < pos ) {
            if (source.charAt(x) == '\r') {
                line++;
                if (source.charAt(x+1) == '\n')
                    x++;
            }
            else if (source.charAt(x) == '\n')
                line++;
            x++;
        }

        //find the start of the line containing the offending character...
        x = pos;
        // Walks back to the character just after the previous line break, or to 0.
        while ( (x > 0) && (source.charAt(x-1) != '\r') && (source.charAt(x-1) != '\n') )
            x--;
        int begin = x;

        //find the end of that line...
        if ( pos >= (source.length()-1) )
            x = source.length()-1;
        else {
            // Scans forward from the character after pos to the next line break, which bounds the
            // substring printed below.
            x = pos+1;
            while ( (x < source.length()) && (source.charAt(x) != '\r') && (source.charAt(x) != '\n') )
                x++;
        }
        int end = x;

        //print this line
        System.out.println( "JSPServlet:  the problem occurred around line number " + line + ":" );
        // Lines go to standard output, prefixed so they can be told apart from other server
        // output.
        System.out.println( "JSPServlet:  [" + source.substring( begin, end ) + "]" );
    }

    /**
     * A single-pass state machine that splits the page into parallel types/contents vectors in
     * document order. For "Hi <%= name %>!" it records HTML(0,2), EXPR " name " and HTML(14,14).
     * It returns false and prints the location on any unbalanced or unclosed tag, and the caller
     * then writes no source file.
     */
    private boolean parseFile( String filedata, Vector types, Vector contents ) {
        int state           = lookingForBeginTag;
        int currentIndex    = 0;
        int startIndex      = 0;
        int endDirectiveIndex;
        int equalsIndex;
        String tagData;

        // Inside "<% ... %>" only the next "%>" is searched, so a '<' inside Java code is never
        // taken as a tag; every other state jumps from '<' to '<'.
        while ( currentIndex < filedata.length() ) {
            //get next index of target
            if (state != lookingForEndJSPTag)
                currentIndex = filedata.indexOf( '<', currentIndex );
            else
                currentIndex = filedata.indexOf( JSPEnd, currentIndex );
            //if the target wasn't found, everything left will be html
            if ( currentIndex == -1 ) {
                //check to make sure we found all required tags
                if ( state == lookingForEndJSPTag ) {
                    System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
                    parseError( filedata, (filedata.length()-1) );
                    return false;
                }
                else if ( state == lookingForEndBeanTag ) {
                    System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
                    parseError( filedata, (filedata.length()-1) );
                    return false;
                }
                else if ( state == lookingForEndScriptTag ) {
                    System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
                    parseError( filedata, (filedata.length()-1) );
                    return false;
                }
                else if ( state == lookingForEndServletTag ) {
                    System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
                    parseError( filedata, (filedata.length()-1) );
                    return false;
                }
                break;
            }
            // "<%" is accepted only in the begin state; any earlier HTML since startIndex is saved
            // as an inclusive range ending just before the tag.
            if ( filedata.regionMatches( true, currentIndex, JSPBegin, 0, JSPBegin.length() ) ) {
                if ( state != lookingForBeginTag ) {
                    if ( state == lookingForEndJSPTag )
                        System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
                    else if ( state == lookingForEndBeanTag )
                        System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
                    else if ( state == lookingForEndScriptTag )
                        System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
                    else if ( state == lookingForEndServletTag )
                        System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //save the html
                if ( startIndex != currentIndex ) {
                    // JSPHTMLInfo ranges are inclusive at both ends, which is why writeMethod
                    // computes the length as end - begin + 1.
                    types.addElement( HTML );
                    contents.addElement( new JSPHTMLInfo( startIndex, currentIndex - 1 ) );
                }
                // startIndex now marks the first character after "<%", so the first character
                // decides between a directive ('@'), an expression ('=') and a scriptlet.
                currentIndex += JSPBegin.length();
                startIndex = currentIndex;
                state = lookingForEndJSPTag;
            }
            else if ( filedata.regionMatches( true, currentIndex, JSPEnd, 0, JSPEnd.length() ) ) {
                if ( state != lookingForEndJSPTag ) {
                    System.out.println( "JSPServlet:  a " + JSPBegin + " tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                // Directive attributes expand into their own type entries; an expression drops the
                // '=' and a scriptlet keeps its full text.
                if ( filedata.charAt(startIndex) == '@' )
                    parseJSPDirective( filedata.substring( startIndex+1, currentIndex ), types, contents );
                else if ( filedata.charAt(startIndex) == '=' ) {
                    types.addElement( EXPR );
                    contents.addElement( filedata.substring( startIndex+1, currentIndex ) );
                }
                else {
                    types.addElement( SCRIPTLET );
                    contents.addElement( filedata.substring( startIndex, currentIndex ) );
                }
                currentIndex += JSPEnd.length();
                startIndex = currentIndex;
                state = lookingForBeginTag;
            }
            else if ( filedata.regionMatches( true, currentIndex, BeanBegin, 0, BeanBegin.length() ) ) {
                if ( state != lookingForBeginTag ) {
                    if ( state == lookingForEndJSPTag )
                        System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
                    else if ( state == lookingForEndBeanTag )
                        System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
                    else if ( state == lookingForEndScriptTag )
                        System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
                    else if ( state == lookingForEndServletTag )
                        System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //find index of end of tag '>'
                endDirectiveIndex = filedata.indexOf( '>', currentIndex );
                // The bean tag must have a '>' somewhere after it; the first '>' found is taken as
                // the end of the opening tag.
                if ( endDirectiveIndex == -1 ) {
                    System.out.println( "JSPServlet:  a <bean ...> tag is missing a closing '>'." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //save the html (up to the bean tag)
                if ( startIndex != currentIndex ) {
                    types.addElement( HTML );
                    contents.addElement( new JSPHTMLInfo( startIndex, currentIndex - 1 ) );
                }
                // The BEAN content keeps the whole tag from "<bean " through "</bean>", which
                // writeBeanTag relies on when it slices the tag.
                startIndex = currentIndex;
                currentIndex = endDirectiveIndex + 1;
                state = lookingForEndBeanTag;
            }
            else if ( filedata.regionMatches( true, currentIndex, BeanEnd, 0, BeanEnd.length() ) ) {
                if ( state != lookingForEndBeanTag ) {
                    System.out.println( "JSPServlet:  a <bean ...> tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                // currentIndex moves past "</bean>" before the substring is taken, so the closing
                // tag is part of the content.
                currentIndex += BeanEnd.length();
                types.addElement( BEAN );
                contents.addElement( filedata.substring( startIndex, currentIndex ) );
                startIndex = currentIndex;
                state = lookingForBeginTag;
            }
            else if ( filedata.regionMatches( true, currentIndex, ScriptBegin, 0, ScriptBegin.length() ) ) {
                if ( state != lookingForBeginTag ) {
                    if ( state == lookingForEndJSPTag )
                        System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
                    else if ( state == lookingForEndBeanTag )
                        System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
                    else if ( state == lookingForEndScriptTag )
                        System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
                    else if ( state == lookingForEndServletTag )
                        System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //find index of end of tag '>'
                endDirectiveIndex = filedata.indexOf( '>', currentIndex );
                if ( endDirectiveIndex == -1 ) {
                    System.out.println( "JSPServlet:  a <script ...> tag is missing a closing '>'." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //check whether the first attribute value in the tag is "server" (server tag)
                if ( (equalsIndex=filedata.indexOf('=',currentIndex)) != -1 && equalsIndex <= endDirectiveIndex ) {
                    // Only when the text between the first '=' and the '>' is exactly server, bare
                    // or quoted, is the tag treated as code. For "<script runat=server>" that text
                    // is "server"; for "<script language=java runat=server>" it is "java
                    // runat=server", so the tag stays HTML.
                    tagData = filedata.substring(equalsIndex+1,endDirectiveIndex).trim();
                    if ( tagData.equalsIgnoreCase("server") || tagData.equalsIgnoreCase("\"server\"") || tagData.equalsIgnoreCase("\'server\'") ) {
                        //save the html (up to the script tag)
                        if ( startIndex != currentIndex ) {
                            types.addElement( HTML );
                            contents.addElement( new JSPHTMLInfo( startIndex, currentIndex - 1 ) );
                        }
                        // SCRIPT content excludes both the opening and closing script tags, so it
                        // is pure Java for the class body.
                        currentIndex = endDirectiveIndex + 1;
                        startIndex = currentIndex;
                        state = lookingForEndScriptTag;
                    }
                    else
                        currentIndex += 1;
                }
                else
                    currentIndex += 1;
            }
            else if ( filedata.regionMatches( true, currentIndex, ScriptEnd, 0, ScriptEnd.length() ) ) {
                // A "</script>" outside a server script is ordinary HTML and is stepped over.
                if ( state != lookingForEndScriptTag )
                    currentIndex += 1;
                else {
                    types.addElement( SCRIPT );
                    contents.addElement( filedata.substring( startIndex, currentIndex ) );
                    currentIndex += ScriptEnd.length();
                    startIndex = currentIndex;
                    state = lookingForBeginTag;
                }
            }
            else if ( filedata.regionMatches( true, currentIndex, ServletBegin, 0, ServletBegin.length() ) ) {
                if ( state != lookingForBeginTag ) {
                    if ( state == lookingForEndJSPTag )
                        System.out.println( "JSPServlet:  a " + JSPEnd + " tag is missing." );
                    else if ( state == lookingForEndBeanTag )
                        System.out.println( "JSPServlet:  a " + BeanEnd + " tag is missing." );
                    else if ( state == lookingForEndScriptTag )
                        System.out.println( "JSPServlet:  a " + ScriptEnd + " tag is missing." );
                    else if ( state == lookingForEndServletTag )
                        System.out.println( "JSPServlet:  a " + ServletEnd + " tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //find index of end of tag '>'
                endDirectiveIndex = filedata.indexOf( '>', currentIndex );
                if ( endDirectiveIndex == -1 ) {
                    System.out.println( "JSPServlet:  a <servlet ...> tag is missing a closing '>'." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                //save the html (up to the servlet tag)
                if ( startIndex != currentIndex ) {
                    types.addElement( HTML );
                    contents.addElement( new JSPHTMLInfo( startIndex, currentIndex - 1 ) );
                }
                // Like a bean tag, the SERVLETTAG content covers the opening tag through
                // "</servlet>", and writeMethod passes that whole text on.
                startIndex = currentIndex;
                currentIndex = endDirectiveIndex + 1;
                state = lookingForEndServletTag;
            }
            else if ( filedata.regionMatches( true, currentIndex, ServletEnd, 0, ServletEnd.length() ) ) {
                if ( state != lookingForEndServletTag ) {
                    System.out.println( "JSPServlet:  a <servlet ...> tag is missing." );
                    parseError( filedata, currentIndex );
                    return false;
                }
                // The content includes "</servlet>" because currentIndex is advanced before the
                // substring is taken.
                currentIndex += ServletEnd.length();
                types.addElement( SERVLETTAG );
                contents.addElement( filedata.substring( startIndex, currentIndex ) );
                startIndex = currentIndex;
                state = lookingForBeginTag;
            }
            else
                currentIndex += 1;
        }
        // Trailing text after the last tag becomes a final HTML range; a page ending exactly on a
        // tag adds nothing.
        if (startIndex < filedata.length()) {
            types.addElement(HTML);
            contents.addElement( new JSPHTMLInfo( startIndex, filedata.length() - 1 ) );
        }
        return true;
    }

    /**
     * Writes the package line, the standard imports and any import directives. packagename begins
     * with "._" for each directory, so the prefix "pagecompile" with "._shop" gives
     * pagecompile._shop. Without a prefix the leading dot is dropped, and a root-level page gets
     * no package line.
     */
    private void writePackages( String packagename, Vector types, Vector contents, PrintStream out ) {
        if (packagePrefix != null) {
            // This package must match packagedir in getNewServlet, because compileFile's -d
            // workingDir places the class by its package.
            out.println("package " + packagePrefix + packagename + ";");
        }
        else if (packagename.length()>1) {
            out.println("package " + packagename.substring(1) + ";");
         }
        out.print(ServletExec.NL);
        // These fixed imports give scriptlets and generated code unqualified access to servlet,
        // IO, util and bean types.
        out.println("import java.io.*;");
        out.println("import java.util.*;");
        out.println("import javax.servlet.*;");
        out.println("import javax.servlet.http.*;");
        out.println("import java.beans.Beans;");
        out.println("import seldabex.servletexec.JSPServlet;");
        out.print(ServletExec.NL);

        StringTokenizer st;
        boolean noImports = true; //signals no import statement found
        // Every import directive counts, and each may list several comma-separated names;
        // "java.sql.*, java.text.*" gives two import lines.
        for (int x = 0; x < types.size(); x++)
            if ( ((String)types.elementAt(x)).equals(IMPORT) ) {
                // The blank line after user imports is written only if at least one was emitted.
                st = new StringTokenizer( (String)contents.elementAt(x), "," );
                while ( st.hasMoreTokens() ) {
                    out.println( "import " + st.nextToken().trim() + ";" );
                    noImports = false;
                }
            }
        if (!noImports) out.print(ServletExec.NL);
    }

    /**
     * Emits the single request method. It declares out, jspServlet and filedata, reads non-page
     * include files into includeN byte arrays, sets the content type, and then replays the entries
     * in document order. HTML becomes out.write ranges, expressions go through
     * jspServlet.toString, scriptlets are copied as written, and beans, servlet tags and includes
     * become calls. SCRIPT entries are written by createFile, not here.
     */
    private void writeMethod( HttpServletRequest request, String realPath, Vector types, Vector contents, PrintStream out ) {
        // The ServerHostInfo for the request's host decides, through isJSPPage, whether an include
        // is another page or a plain file.
        ServerHostInfo serverHost = (ServerHostInfo) ServletExec.serverHosts.get(((Request) request).getServerHost());
        //find out which method to use to write HTML
        String method_name = method;
        // No break: if several method directives exist, the last one wins.
        for ( int x = 0; x < types.size(); x++ )
            if ( ((String)types.elementAt(x)).equals(METHOD) )
                method_name = (String)contents.elementAt(x);

        //start the method
        out.println("    public void " + method_name + "( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException");
        out.println("    { ");
        //get output stream
        out.println("        ServletOutputStream out        = response.getOutputStream();");
        //get the jspServlet which reads the page files into memory
        out.println("        JSPServlet          jspServlet = (JSPServlet)getServletContext().getServlet( \"JSPServlet\" );");
        //filedata holds the data of this page file
        out.println("        byte[]              filedata   = jspServlet.getFileData( \"" + escapeString(realPath) + "\" );");
        //include files require a little more work
        int index = 1;
        // index counts every include directive, page or not, so the includeN variables declared
        // here line up with the numbering in the emitting loop below.
        for ( int i = 0; i < types.size(); i++ ) {
            if ( ((String)types.elementAt(i)).equals(INCLUDE) ) {
                // A plain-file include is resolved to a real path now, at generation time; its
                // bytes are fetched and revalidated on each request through getIncludeFileData.
                String includeFile = (String)contents.elementAt(i);
                if (!serverHost.isJSPPage( includeFile )) {
                    // An absolute include loses its leading slash. A relative one is prefixed with
                    // the page's URI directory without its leading slash, so URI "/shop/cart.jsp"
                    // and "footer.txt" give "shop/footer.txt" before getRealPath.
                    if ( includeFile.charAt(0) == '/' )  //absolute url
                        includeFile = includeFile.substring(1);
                    else {  //relative url
                        String uri = ((Request)request).URI();
                        int lastSlash = uri.lastIndexOf('/');
                        if (lastSlash > 1)
                            includeFile = new String( uri.substring(1,lastSlash+1) + includeFile );
                    }
                    includeFile = request.getRealPath(includeFile);
                    //includeX holds the data of the included text file
                    out.println("        byte[]              include" + index + "   = jspServlet.getIncludeFileData( \"" + escapeString(includeFile) + "\" );");
                }
                index++;
            }
        }
        out.print(ServletExec.NL);
        //set content type of response
        for (int x = 0; x < types.size(); x++) {
            if ( ((String)types.elementAt(x)).equals(CONTENT) ) {
                out.println("        response.setContentType( \"" + ((String)contents.elementAt(x)).trim() + "\" );");
                break;
            }
        }
        out.print(ServletExec.NL);
        //send the html
        index = 1;
        boolean firstTime = true;
        // A StringBuffer is used as a mutable flag shared across writeBeanTag calls, so the
        // HttpSession variable is declared only once per method.
        StringBuffer getsession = new StringBuffer("true");
        // An expr entry prints jspServlet.toString of the trimmed expression; the overloads handle
        // primitives, and a null object prints as "".
        for ( int x = 0; x < types.size(); x++ ) {
            String x_type = (String)types.elementAt(x);
            if ( x_type.equals(SCRIPTLET) )
                out.println((String)contents.elementAt(x));
            else if ( x_type.equals(HTML)  ) {
                JSPHTMLInfo htmlInfo = (JSPHTMLInfo)contents.elementAt(x);
                // An HTML range (0,2) becomes out.write( filedata, 0, 3 ), using the page bytes
                // cached for this realPath.
                out.println("        out.write( filedata, " + htmlInfo.begin + ", " + (htmlInfo.end-htmlInfo.begin+1) + " );");
            }
            else if ( x_type.equals(BEAN) ) {
                // firstTime makes the first bean declare "boolean init", while later beans only
                // reassign it.
                writeBeanTag((String)contents.elementAt(x), out, firstTime, getsession);
                firstTime = false;
            }
            else if ( x_type.equals(EXPR) )
                out.println( "        out.print( jspServlet.toString( " + ((String)contents.elementAt(x)).trim() + " ) );" );
            else if ( ((String)types.elementAt(x)).equals(SERVLETTAG) ) {
                // The braces scope the local variable s, so several servlet tags in one page do
                // not declare it twice.
                out.println("        {");
                out.println("            Servlet s = getServletContext().getServlet( \"SSIServlet\" );");
                out.println("            if ( s != null )");
                out.println("                ((seldabex.servletexec.SSIServlet)s).parseJHTMLServletTag( request, response, \"" + escapeString((String)contents.elementAt(x)) + "\" );");
                out.println("        }");
            }
            else if ( x_type.equals(INCLUDE) ) {
                // A page include runs through Response.callPage at request time; a plain file
                // writes its cached bytes, or logs when they could not be read.
                String includeFile = (String)contents.elementAt(x);
                if (!serverHost.isJSPPage( includeFile )) {
                    out.println( "        if ( include" + index + " != null )");
                    out.println( "            out.write( include" + index + ", " + 0 + ", include" + index + ".length );");
                    out.println( "        else");
                    out.println( "            System.out.println( \"JSPServlet: couldn't find data for include file.\" );");
                }
                else
                    out.println( "        ((seldabex.servletexec.Response)response).callPage( \"" + includeFile + "\", request );");
                // Incremented for both kinds of include, matching the first loop's numbering.
                index++;
            }
        }
        //end method
        out.println("    }");
    }

    /**
     * Generates code for one "<bean ...>...</bean>" block. For <bean name=cart type=Cart
     * scope=session>, it declares the session once, reads "cart" from it, and creates the bean
     * with Beans.instantiate(null, "Cart") if absent, then stores it. It applies the <param>
     * values only to a new bean, copies request parameters unless introspect=no, calls beanInit
     * when the bean is new, and always calls beanService.
     */
    private void writeBeanTag( String tag, PrintStream out, boolean firstTime, StringBuffer getsession ) {
        //grab up out the body of the bean tag
        int x = tag.indexOf('>');
        if (x == -1) { //no greater than sign was found, error
            System.out.println( "JSPServlet:  bean tag is missing a '>'." );
            return;
        }
        // The body lies between the first '>' and the trailing "</bean>", whose length is stripped
        // from the end.
        String beanBody       = tag.substring(x+1, tag.length()-BeanEnd.length() );
        // This relies on parseFile's guarantee that the tag starts with the six characters of
        // "<bean ".
        String beanParameters = tag.substring(BeanBegin.length(), x);

        //Collect the parameters in a hashtable
        Hashtable params = new Hashtable(7);
        int start = 0;
        int end = 0;
        String parameterName;
        String parameterValue;
        // Parameter names are trimmed and lower-cased, so "Name" and "name" are the same key, and
        // a repeated name keeps its last value.
        while ( start < beanParameters.length() ) {
            end = beanParameters.indexOf('=',start);
            if (end != -1) {
                parameterName = beanParameters.substring(start,end).trim().toLowerCase();
                start = end+1;
                while ( (start < beanParameters.length()) && (beanParameters.charAt(start) == ' ') ) start++;
                // A name with no value abandons the whole tag before any code is written, so the
                // bean then produces no generated lines.
                if (start == beanParameters.length()) {
                    System.out.println( "JSPServlet:  no value for bean parameter: " + parameterName );
                    return;
                }
                // Unquoted values end at the next space; quoted values end at the matching quote,
                // or at the end if it is unclosed.
                int endchar = ' ';
                if ( beanParameters.charAt(start) == '\"' ) {
                    endchar = '\"';
                    start++;
                }
                else if ( beanParameters.charAt(start) == '\'' ) {
                    endchar = '\'';
                    start++;
                }
                end = beanParameters.indexOf(endchar,start);
                if (end == -1) {
                    parameterValue = beanParameters.substring(start);
                    start = beanParameters.length();
                }
                else {
                    parameterValue = beanParameters.substring(start,end);
                    start = end+1;
                }
                //put two strings in hashtable
                params.put( parameterName, parameterValue );
            }
            else
                break;
        }

        // name is the attribute or session key and also the default variable name, so it is
        // required.
        String name = (String)params.get("name");
        if (name == null) {
            System.out.println( "JSPServlet:  bean tag is missing name parameter." );
            return;
        }
        String varname    = (String)params.get("varname");
        String type       = (String)params.get("type");
        String introspect = (String)params.get("introspect");
        String beanname   = (String)params.get("beanname");
        String create     = (String)params.get("create");
        String scope      = (String)params.get("scope");
        // Without a type, the variable is declared as Object, and Beans.instantiate is asked for
        // class "Object" unless beanname is given.
        if (type == null)
            type = "Object"; //assume java.lang.Object
        if (varname == null)
            varname = name; //on error, use bean's name as variable name
        //check for scope of "session".  If scope isn't set, assume "request"
        if (scope!=null && scope.equalsIgnoreCase("session")) {
            // Only the first session-scoped bean emits the getSession(true) declaration, and the
            // flag is then flipped to "false".
            if (getsession.toString().equals("true")) {
                out.println("        HttpSession session = request.getSession( true );");
                getsession.setLength(0);
                getsession.append("false");
            }
            // The stored object is cast to the declared type. Any scope other than "session" uses
            // request attributes.
            out.println("        " + type + " " + varname + " = (" + type + ")session.getValue( \"" + name + "\" );");
        }
        else
            out.println("        " + type + " " + varname + " = (" + type + ")(((seldabex.servletexec.Request)request).getAttribute( \"" + name + "\" ));");
        // init records whether the bean was created on this request, which gates the param setting
        // and beanInit below.
        if (firstTime)
            out.println("        boolean init = false;");
        else
            out.println("        init = false;");
        // With create=no a missing bean fails the request; otherwise the generated code
        // instantiates it and stores it in the chosen scope.
        if ( (create != null) && create.equalsIgnoreCase("no") ) {
            out.println("        if ( " + varname + " == null )");
            out.println("            throw new ServletException( \"Failed to get BEAN: \" + " + varname + " );");
        }
        else {
            out.println("        if ( " + varname + " == null ) {");
            out.println("            try {");
            // beanname, when present, names the class or serialized bean to instantiate instead of
            // the declared type.
            if (beanname == null)
                out.println("                " + varname + " = (" + type + ")Beans.instantiate( null, \"" + type + "\" );");
            else
                out.println("                " + varname + " = (" + type + ")Beans.instantiate( null, \"" + beanname + "\" );");
            out.println("                init = true;");
            out.println("            } catch ( Exception e ) {");
            out.println("                throw new ServletException( \"Failed to create BEAN: \" + e );");
            out.println("            }");
            // A new bean is stored under name in the same scope it was looked up from, so the next
            // request finds it.
            if (scope!=null && scope.equalsIgnoreCase("session"))
                out.println("            session.putValue( \"" + name + "\", " + varname + " );");
            else
                out.println("            ((seldabex.servletexec.Request)request).setAttribute( \"" + name + "\", " + varname + " );");
            out.println("        }");
        }

        //set properties according to parameters
        Vector parameterNames   = new Vector();
        Vector parameterValues  = new Vector();
        // Reads <param name=... value=...> tags from the bean body into two parallel vectors.
        extractParameters( beanBody, parameterNames, parameterValues );

        //set the bean-specific properties
        if (parameterNames.size() > 0) {
            // Body parameters are applied only to a newly created bean; they become literal string
            // arguments to setProperty.
            out.println("        if ( init )");
            out.println("        {");
            for ( int y = 0; y < parameterNames.size(); y++ )
                out.println("            jspServlet.setProperty( " + varname + ", \"" + parameterNames.elementAt(y) + "\", \"" + parameterValues.elementAt(y) + "\" );");
            out.println("        }");
        }

        //unless turned off, set the properties based on this HTTP request
        if ( (introspect == null) || !introspect.equalsIgnoreCase("no") ) {
            // Runs on every request, so request parameters can change an existing bean's
            // properties.
            out.println("        jspServlet.setProperties( " + varname + ", request );");
        }

        //for a bean, init the bean
        out.println("        if ( init )");
        // beanInit runs only when the bean was just created, and always after the body parameters
        // and request properties are set.
        out.println("        {");
        out.println("            jspServlet.beanInit( " + varname + " );");
        out.println("        }");
        // beanService receives the current request and response each time the page runs.
        out.println("        jspServlet.beanService( " + varname + ", request, response );");
    }

    /**
     * Collects name/value pairs from <param name=X value=Y> tags. For <param name="color"
     * value="red">, the text between the two '=' signs is "color" value: the quoted name ends at
     * index 6, the rest is "value", and the pair color/red is added. Non-param tags are skipped,
     * but a malformed param tag ends the scan.
     */
    private void extractParameters( String code, Vector parameterNames, Vector parameterValues ) {
        if ((code == null) || (code.length() == 0))
            return;

        // start is the search position for the next '<'; -1 ends the loop.
        int start = 0;
        while (start >= 0) {
            int tagStart = code.indexOf( '<', start );
            // "<param" is matched case-insensitively over six characters.
            if ( tagStart >= 0 && code.regionMatches( true, tagStart, "<param", 0, 6 ) ) {
                int nameEquals = code.indexOf( '=', tagStart+6 );
                // The text between "<param" and the first '=' must be the word name, ignoring case
                // and spaces.
                if ( nameEquals > 0 && code.substring(tagStart+6,nameEquals).trim().equalsIgnoreCase("name") ) { //does it contain name keyword?
                    int valueEquals = code.indexOf( '=', nameEquals+1 );
                    if (valueEquals > 0) {
                        String x = code.substring(nameEquals+1,valueEquals).trim();
                        int end;
                        // x holds the name followed by "value"; end is the closing quote for a
                        // quoted name, or the first space for an unquoted one.
                        if (x.charAt(0) == '"')
                            end = x.indexOf('"',1);
                        else if (x.charAt(0) == '\'')
                            end = x.indexOf('\'',1);
                        else
                            end = x.indexOf(' ');
                        // After the name, only the word value may remain before the second '=';
                        // anything else counts as malformed.
                        if ( end > 0 && x.substring(end+1).trim().equalsIgnoreCase("value") ) { //does it contain value keyword too?
                            int single_quote=0;
                            int double_quote=0;
                            int close;
                            //find the ending greater than sign (but ignore quoted strings)
                            for (close=valueEquals+1;close<code.length();close++) {
                                // The 0/1 flags toggle on quotes, so a '>' inside a quoted value
                                // does not end the tag; each quote kind is ignored while the other
                                // is open.
                                if (( code.charAt(close) == '\'' ) && (double_quote==0))
                                    single_quote = 1 - single_quote;
                                else if (( code.charAt(close) == '"' ) && (single_quote==0))
                                    double_quote = 1 - double_quote;
                                else if ( ( single_quote == 0 ) && ( double_quote == 0) ) {
                                    if ( code.charAt(close) == '>' )
                                        break;
                                }
                            }
                            // Reaching the end of the body without an unquoted '>' falls through
                            // to the malformed case.
                            if ( close < code.length() ) {
                                //get the parameter name
                                String parameter;
                                // A quoted name drops its opening quote; end already excludes the
                                // closing one.
                                if (x.charAt(0) != '"' && x.charAt(0) != '\'')
                                    parameter = x.substring(0,end);
                                else
                                    parameter = x.substring(1,end);
                                // Surrounding quotes are stripped only when both ends match, so
                                // value='a"b' gives a"b.
                                String variable = code.substring(valueEquals+1,close).trim();
                                //get the parameter string, ignoring leading and trailing quotes
                                if ( ( variable.startsWith("\"") && variable.endsWith("\"") ) ||
                                     ( variable.startsWith("\'") && variable.endsWith("\'") ) ) {
                                    variable = variable.substring(1,variable.length()-1);
                                }
                                // The two vectors always grow together, so index y pairs a name
                                // with its value.
                                parameterNames.addElement( parameter );
                                parameterValues.addElement( variable );
                                //get next parameter
                                start = close + 1;
                                continue;
                            }
                        }
                    }
                }
                //malformed param tag, parse is finished
                start = -1;
            }
            else if (tagStart == -1)
                start = -1;
            else
                start = tagStart + 1; //not a param tag, look at the next tag
        } //while
    }

    /**
     * Joins all implements directives into one comma-separated list. For example, "Runnable" and
     * "java.io.Serializable, Cloneable" give "Runnable, java.io.Serializable, Cloneable".
     */
    private String getInterfaces( Vector types, Vector contents ) {
        StringBuffer interfaces = new StringBuffer();
        for ( int x = 0; x < types.size(); x++ ) {
            if ( ((String)types.elementAt(x)).equals(IMPLEMENTS) ) {
                StringTokenizer st = new StringTokenizer( (String)contents.elementAt(x), "," );
                while ( st.hasMoreTokens() ) {
                    if ( interfaces.length() > 0 )
                        interfaces.append(", ");
                    interfaces.append(st.nextToken().trim());
                }
            }
        }

        // null, not an empty string, tells createFile to omit the implements clause.
        return ( interfaces.length() > 0 ) ? interfaces.toString() : null;
    }

    /**
     * Parses the page and writes the complete Java source. Returns false on a parse failure, which
     * writes no file, or on an IO error. SCRIPT blocks that come before the first body entry
     * (scriptlet, HTML, bean, servlet tag or expression) are written before the generated method,
     * and the rest after it, so both end up as class members.
     */
    private boolean createFile( HttpServletRequest request, String packagename, String realPath, String classname, String generatedJavaFilename, String filedata ) {
        Vector types    = new Vector();
        Vector contents = new Vector();
        String parentClassName = defaultPageClassName;

        // A parse failure happens before the output file is opened, so an earlier generated source
        // stays untouched.
        if ( !parseFile( filedata, types, contents ) )
            return false;

        try {
            //get the file stream for the java file
            File javaFile = new File(generatedJavaFilename);
            // Opening the stream truncates any existing source for this class.
            FileOutputStream outFile = new FileOutputStream(javaFile);
            PrintStream out = new PrintStream(outFile);

            try {
            writePackages( packagename, types, contents, out );
            //find class to extend, if specified
            for (int x = 0; x < types.size(); x++) {
                // The first extends directive wins, whereas writeMethod takes the last method
                // directive.
                if ( ((String)types.elementAt(x)).equals(EXTENDS) ) {
                    parentClassName = ((String)contents.elementAt(x)).trim();
                    break;
                }
            }

            //check for implements
            String interfaces = getInterfaces(types, contents);
            if (interfaces == null)
                out.println("public final class " + classname + " extends " + parentClassName );
            else
                out.println("public final class " + classname + " extends " + parentClassName + " implements " + interfaces );
            out.println("{\t");
            //write all of the class declaration material
            int x;
            // Directive entries such as import or content do not stop this loop; only body entries
            // do, and x then marks where the generated method goes.
            for ( x = 0; x < types.size(); x++ ) {
                if ( ((String)types.elementAt(x)).equals(SCRIPTLET) )
                    break;
                if ( ((String)types.elementAt(x)).equals(HTML) )
                    break;
                if  ( ((String)types.elementAt(x)).equals(BEAN) )
                    break;
                if  ( ((String)types.elementAt(x)).equals(SERVLETTAG) )
                    break;
                if  ( ((String)types.elementAt(x)).equals(EXPR) )
                    break;
                // Script text is written as written, with no indentation or newline added.
                if ( ((String)types.elementAt(x)).equals(SCRIPT) )
                    out.print((String)contents.elementAt(x));
            }
            //write the method
            writeMethod( request, realPath, types, contents, out );
            //now continue writing the class (methods, etc)
            for ( ; x < types.size(); x++ )
                if ( ((String)types.elementAt(x)).equals(SCRIPT) )
                    out.print((String)contents.elementAt(x));
            //end the class definition
            out.println("}");
            //close the stream to the java file
            out.close();
            }
            finally {
            // Closes the file even if writing throws; after out.close has already closed it, this
            // second close has no effect. PrintStream reports write errors through checkError, not
            // exceptions, so the catches below mainly cover opening and closing.
            outFile.close();
            }
        }
        catch(FileNotFoundException e) {
            System.out.println("ServletExec: JSPServlet createFile received FileNotFoundException: "+e.getMessage());
            e.printStackTrace();
            return false;
        }
        catch(IOException e) {
            System.out.println("ServletExec: JSPServlet createFile received IOException: "+e.getMessage());
            e.printStackTrace();
            return false;
        }
        // true only means the source was written; compiling is a separate step.
        return true;
    }

    /**
     * Escapes a value for a double-quoted Java string literal in generated source. C:\a "b"
     * becomes C:\\a \"b\", and CR/LF become \r and \n. All other characters pass through
     * unchanged.
     */
    private String escapeString(String str) {
        // The buffer capacity is twice the input length, the worst case when every character is
        // escaped.
        StringBuffer sb = new StringBuffer(str.length()*2);
        for (int x=0;x<str.length();x++) {
            switch (str.charAt(x)) {
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    sb.append(str.charAt(x));
                    break;
            }
        }
        return sb.toString();
    }

    //returns true if compile successful, false if not
    private boolean compileFile (HttpServletRequest request, HttpServletResponse response, String filename) throws IOException {
        //invoke the compiler
        if (verbose) System.out.println("ServletExec:  compiling the file "+filename);
        // The arguments are the configured options followed by -d workingDir and the source path.
        // With options {-classpath, cp} the array is {-classpath, cp, -d, workingDir, file}. -d
        // lays out the class by package under workingDir, which matches packagedir.
        String[] options;
        //Set the compiler path & options if specified, otherwise use default compile
        if (compileOptions.size() > 0) {
            int size = compileOptions.size();
            options = new String[size+3];
            for (int j=0; j<size; j++) {
                options[j] = (String)compileOptions.elementAt(j);
            }
            options[size] = "-d";
            options[size+1] = workingDir;
            options[size+2] = filename;
        }
        else {
            options = new String[3];
            options[0] = "-d";
            options[1] = workingDir;
            options[2] = filename;
        }
        // The source must exist; a missing file is only logged, and no response is written here.
        if ( (new File(filename)).exists() ) {
            ByteArrayOutputStream errOut = new ByteArrayOutputStream();
            // The compiler's diagnostics go into errOut instead of the console, so they can be
            // shown either as warnings or on the error page.
            Main compile = new Main(errOut, "ServletExec JSPServlet Compiler");
            // Warnings from a successful compile are printed to the server console only.
            if ( compile.compile(options) ) {
                //print any output from a successful compilation
                if (errOut.size() > 0) {

                    System.out.print(errOut.toString());
                }
            } else {
                //the compiler didn't like what we gave it, so output compiler's message
                ServletOutputStream sos = response.getOutputStream();
                // On failure the client gets an HTML page with the compiler output in a pre block;
                // the status is left as it is.
                sos.println("<html><head><title>Error getting compiled page</title></head>");
                sos.println("<body><h1>Error getting compiled page</h1><pre>");
                sos.println(errOut.toString());
                sos.println("</pre></body></html>");
                // getNewServlet returns null right away on false, so this page is the whole
                // response.
                return false;
            }
        }
        else {
            System.out.println("ServletExec: JSPServlet failed to find " + filename);
            return false;
        }
        return true;
    }

    /**
     * Loads the compiled class through a new JIClassLoader, instantiates it as a GenericServlet,
     * names it and runs init with a JSServletConfig over ServletExec.context. Each failure listed
     * is logged and returns null.
     */
    private GenericServlet loadFile( String classPathAndFile ) {
        //classPathAndFile is the name by which we will look for the compiled servlet
        if (!(new File(classPathAndFile)).exists()) {
            System.out.println("ServletExec: JSPServlet couldn't find file: " + classPathAndFile);
            return null;
        }
        Class cl;
        try {
            // The class file path, not a class name, is passed to loadClass.
            cl = (new JIClassLoader()).loadClass(classPathAndFile,true);
                    GenericServlet s = (GenericServlet)cl.newInstance();
                    ServletThread.setServletName( s, classPathAndFile );
                    // init runs before the servlet is returned and cached, so no request reaches
                    // an uninitialized page.
                    s.init(new JSServletConfig(ServletExec.context));
                    return s;
        }
        catch ( InstantiationException ie ) {
            System.out.println("ServletExec: JSPServlet loadFile exception: " + ie);
            ie.printStackTrace();
        }
        catch ( IllegalAccessException ilae ) {
            System.out.println("ServletExec: JSPServlet loadFile exception: " + ilae);
            ilae.printStackTrace();
        }
        catch ( ClassNotFoundException cnfe ) {
            System.out.println("ServletExec: JSPServlet loadFile exception: " + cnfe);
            cnfe.printStackTrace();
        }
        catch (ServletException se) {
            System.out.println("ServletExec: JSPServlet loadFile exception: " + se);
            se.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * Reads a whole file into a byte array. Returns null if the file is missing, unreadable, empty
     * or fails with an IO error, and logs which case occurred.
     */
    private static byte[] readFile(String filename) {
        try {
            File inputFile = new File(filename);
            if (inputFile.exists()) {
                if (inputFile.canRead()) {
                    // An empty file returns null, so an empty page ends in the 500 response in
                    // getNewServlet.
                    if (inputFile.length() > 0) {
                        // The length is cast to int, so the array size is limited to what an int
                        // can hold.
                        int fileLength = (int)inputFile.length();
                        FileInputStream inFile = new FileInputStream(inputFile);
                        byte[] filedata = new byte[fileLength];
                        int bytes_read = 0;
                        int bytes_left = fileLength;
                        int nBytes;

                        try {
                        // read can return fewer bytes than asked, so the loop continues until all
                        // bytes are in or EOF is reached.
                        while (bytes_left > 0) {
                            nBytes = inFile.read(filedata, bytes_read, bytes_left);
                            if (nBytes == -1)
                                break;
                            bytes_read += nBytes;
                            bytes_left -= nBytes;
                        }
                        }
                        finally {
                        inFile.close();
                        }
                        // If EOF arrives early, the unread tail of the array stays zero.
                        return filedata;
                    }
                    else
                        System.out.println("ServletExec: JSPServlet found empty file: "+ filename);
                }
                else
                    System.out.println("ServletExec: JSPServlet couldn't read file: " + filename);
            }
            else
                System.out.println("ServletExec: JSPServlet couldn't find file: " + filename);
        }
        catch(FileNotFoundException e) {
            System.out.println("ServletExec: JSPServlet readFile received FileNotFoundException: "+e.getMessage());
            e.printStackTrace();
        }
        catch(IOException e) {
            System.out.println("ServletExec: JSPServlet readFile received IOException: "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /*****	Used by the JSP bean code.	*****/

    public void setProperties( Object target, HttpServletRequest request ) {
        // For each request parameter, the first public method named "set"+name (any case) is
        // invoked with the parameter's value. For example, color=red calls setColor("red"). A
        // failure for one key is logged and the loop moves on to the next key.
        Method methods[] = target.getClass().getMethods();
        //get the enumeration of parameter names
        Enumeration e = request.getParameterNames();
        String key;
        //loop through each key
        while ( e.hasMoreElements() ) {
            key = (String)e.nextElement();
            try {
                //see if it's for this object
                for ( int x = 0; x < methods.length; x++ ) {
                    // getMethods returns methods in no fixed order, so with overloaded setters the
                    // one chosen can vary; a setter that does not take one String makes invoke
                    // throw.
                    if ( methods[x].getName().equalsIgnoreCase( "set" + key ) ) {
                        //invoke the property setting method
                        methods[x].invoke( target, new Object[] { request.getParameter( key ) } );
                        break;
                    }
                }
            }
            catch( Exception exc ) {
                System.out.println("JSPServlet: setProperties exception(set" + key + "): " + exc );
                exc.printStackTrace();
            }
        }
    }

    /**
     * Same lookup as setProperties for a single name and value taken from a bean's param tags;
     * only the first matching method is tried.
     */
    public void setProperty( Object target, String propertyName, String value ) {
        Method methods[] = target.getClass().getMethods();
        try {
            for ( int x = 0; x < methods.length; x++ ) {
                // The match ignores case, so a param named color reaches setColor.
                if ( methods[x].getName().equalsIgnoreCase( "set" + propertyName ) ) {
                    methods[x].invoke( target, new Object[] { value } );
                    break;
                }
            }
        }
        catch( Exception exc ) {
            System.out.println("JSPServlet: setProperty exception(set" + propertyName + "): " + exc );
            exc.printStackTrace();
        }
    }

    /**
     * Calls the first public method named init (any case) with no arguments; one that takes
     * arguments makes invoke throw, and the exception is logged.
     */
    public void beanInit( Object target ) {
        Method methods[] = target.getClass().getMethods();
        try {
            for ( int x = 0; x < methods.length; x++ ) {
                // If no method matches, nothing happens and no message is logged.
                if ( methods[x].getName().equalsIgnoreCase( "init" ) ) {
                    methods[x].invoke( target, new Object[] { } );
                    break;
                }
            }
        }
        catch( Exception exc ) {
            System.out.println("JSPServlet: beanInit exception: " + exc );
            exc.printStackTrace();
        }
    }

    /**
     * Calls the first public method named service with the request and response; a signature
     * mismatch or a thrown exception is logged and does not reach the page.
     */
    public void beanService( Object target, HttpServletRequest request, HttpServletResponse response ) {
        Method methods[] = target.getClass().getMethods();
        try {
            for ( int x = 0; x < methods.length; x++ ) {
                // invoke wraps exceptions thrown by the bean in InvocationTargetException, which
                // the catch below logs.
                if ( methods[x].getName().equalsIgnoreCase( "service" ) ) {
                    methods[x].invoke( target, new Object[] { request, response } );
                    break;
                }
            }
        }
        catch( Exception exc ) {
            System.out.println("JSPServlet: beanService exception: " + exc );
            exc.printStackTrace();
        }
    }

    /*****	End used by the JSP bean code.	*****/

    /*****	Used by the JSP page code.	*****/

    public byte[] getFileData( String realPath ) {
        // Returns the page bytes cached with the compiled servlet. It returns null when no entry
        // exists, for example after getCachedServlet has removed a changed page.
        JSPPageInfo page = (JSPPageInfo)pageInfo.get(realPath);
        if (page!=null)
            return page.filedata;
        return null;
    }

    /**
     * Serves an include file's bytes, revalidating against the file's modification time on every
     * call. When the file changes, the entry is replaced by a fresh read using JSPPageInfo's
     * two-argument constructor.
     */
    public byte[] getIncludeFileData( String realPath ) {
        JSPPageInfo page = (JSPPageInfo)pageInfo.get(realPath);
        File file = new File(realPath);
        // A missing cache entry, a deleted file or a changed timestamp all invalidate it; a
        // deleted file ends up returning null.
        if ((page==null) || (!file.exists()) || (page.lastModified!=file.lastModified())) {
            //cache not valid, do it again
            pageInfo.remove(realPath);
            // The new entry is stored even if readFile returned null, for example for an empty
            // file.
            if (file.exists()) {
                byte[] filedata = readFile(realPath);
                JSPPageInfo newPage = new JSPPageInfo( file.lastModified(), filedata );
                pageInfo.put( realPath, newPage );
                return filedata;
            }
        }
        else
            return page.filedata;
        return null;
    }

    /**
     * Generated expressions are passed here; overload resolution picks the matching version when
     * the page is compiled, and a null object or char array prints as "".
     */
    public static String toString( Object obj ) { return ( obj != null ) ? String.valueOf( obj ) : ""; }
    public static String toString( char[] c ) { return ( c != null ) ? String.valueOf( c ) : ""; }
    public static String toString( boolean b ) { return String.valueOf( b ); }
    public static String toString( char c ) { return String.valueOf( c ); }
    public static String toString( int i ) { return String.valueOf( i ); }
    public static String toString( long l ) { return String.valueOf( l ); }
    public static String toString( float f ) { return String.valueOf( f ); }
    public static String toString( double d ) { return String.valueOf( d ); }

    /*****	End used by the JSP page code.	*****/

    public void destroy() {
        // Every cached page servlet is destroyed, and any exception or Error is logged so the rest
        // are still destroyed.
        super.destroy();
        //Destroy anything in our pageInfo hashtable
        Enumeration e = pageInfo.keys();
        // The loop walks pageInfo's keys while reading entries, and leaves the entries in the
        // table.
        while ( (e != null) && e.hasMoreElements() ) {
            String realPath = (String) e.nextElement();
            if ( realPath != null ) {
                JSPPageInfo page = (JSPPageInfo) pageInfo.get( realPath );
                // Include-file entries have no servlet and are skipped.
                if ( page != null && page.servlet != null ) {
                    try { page.servlet.destroy(); }
                    catch ( Exception exc ) {
                        System.out.println( "ServletExec:  Caught an exception when destroying " + realPath + ": " + exc );
                        exc.printStackTrace();
                    }
                    catch ( Error err ) {
                        System.out.println( "ServletExec:  Caught an error when destroying " + realPath + ": " + err );
                        err.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fixed description text returned to the container.
     */
    public String getServletInfo() {
        return "JSPServlet";
    }
}
