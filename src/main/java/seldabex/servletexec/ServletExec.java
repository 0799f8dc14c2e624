/*
 * Drives the engine from static state. Init reads the properties files and builds one
 * ServerHostInfo per virtual server, plus an "internal" one for the admin servlet. It also copies
 * console output into ServletExec.log and loads the startup servlets. ProcessRequest maps each URI
 * to a chain of servlet names through the "/servlet/" invoker path, prefix aliases or suffix
 * aliases, runs the chain with RunServlet and passes the result through MIME filters. getServlet
 * caches servlets per host and reloads one through LoadServlet when its class, zip or jar file
 * time changes; settings go back to disk through the Write methods and Shutdown.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

/**
 * The ServletExec engine: its settings, its virtual servers and the
 * processing of one request into a complete response.
 */
public final class ServletExec {

    public static final String FS = System.getProperty("file.separator");
    public static final String OS = System.getProperty("os.name");
    public static final String NL = System.getProperty("line.separator");
    /**
     * WD ends with a separator, so file names can be appended directly.
     */
    public static final String WD = System.getProperty("user.dir") + FS;

    /**
     * Init replaces this with a context that carries the detected server type.
     */
    public static SEServletContext context = new SEServletContext(0);
    /**
     * Keyed by the lower-cased names from the servers property, by the keys of WAIRequest.root as
     * they stand, and by "internal".
     */
    public static Hashtable serverHosts = new Hashtable();

    public static String prefFolder;		// dataDir + FS
    public static String servletLogsDir;	// where Servlet.log files go
    public static String seLogPath;		// where ServletExec.log goes
    public static String defServletsDir;	// servlets folder of "default"

    public static int mode = 0;			// 0 = Demo, 1 = Lite, 2 = Registered
    public static String serial = "";
    public static SerialGen serialgen = new SerialGen();
    public static String username = "";
    public static String password = "";
    /**
     * Four ints per allowed address, -1 for a wildcard part, as built by DecodeAllow; null when
     * admin.allow is blank or missing.
     */
    public static int[] allow = null;
    public static boolean shutdown = false;
    /**
     * Set in Init, true only for server types 4, 6 and 7.
     */
    public static boolean bufferResponse = false;

    // VM settings, kept for the server's own start script
    public static boolean verbose = false;
    public static boolean enableVerboseGC = false;
    public static boolean enableJITC = true;
    public static int nativeStackSize = 0;
    public static int javaStackSize = 0;
    public static int minHeapSize = 0;
    public static int maxHeapSize = 0;
    public static Vector classpath = new Vector();

    /**
     * Requests allowed in Demo mode before ProcessRequest switches to Lite mode.
     */
    public static final int DEMO_REQUESTS = 100;

    /**
     * -1 until Init ends, then 0 on success or 1 if Init threw.
     */
    private static int initStatus = -1;
    private static int commandPB;
    /**
     * Counted under the class lock, and only while mode is 0, because the mode test comes first.
     */
    private static int requests = 0;
    /**
     * Semicolon-separated "type,extension" entries, searched by getMimeType.
     */
    private static String mimeTypes;
    private static Hashtable ports = new Hashtable();

    private static final String errorPage =
	"<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY>Error.  The server encountered an unexpected condition which prevented it from fulfilling the request. (Check ServletExec.log for error messages)</BODY></HTML>";

    public static void Init(String serverInfo, int pb, String mimeTypes,
			    int flags, String dataDir, String servletsDir) {
	try {
	    commandPB = pb;
	    ServletExec.mimeTypes = mimeTypes;
	    // The product is the text before the first '/', so "ServletExecApache/2.0" gives type 6,
	    // and an unknown product keeps type 0. Without a '/', substring throws and Init ends with
	    // status 1.
	    String product = serverInfo.substring(0, serverInfo.indexOf('/'));
	    int type = 0;
	    if (product.equals("ServletExecApache"))
		type = 6;
	    else if (product.equals("ServletExecWAI"))
		type = 4;
	    else if (product.equals("ServletExecOOP"))
		type = 7;
	    context = new SEServletContext(type);
	    context.setServerInfo(serverInfo);
	    bufferResponse = (type == 4 || type == 6 || type == 7);

	    prefFolder = dataDir + FS;
	    defServletsDir = servletsDir + FS;
	    // The main log goes in dataDir's parent folder: dataDir "/se/data" gives "/se/". Servlet
	    // logs start in the same folder.
	    seLogPath = new File(dataDir).getAbsoluteFile().getParent() + FS;
	    servletLogsDir = seLogPath;
	    new File(dataDir).mkdirs();
	    new File(servletsDir).mkdirs();
	    // Opened for append. The tee streams write each byte to the old console stream and to this
	    // file, so everything printed after this lands in both.
	    FileOutputStream log = new FileOutputStream(seLogPath + "ServletExec.log", true);
	    System.setOut(Tee(System.out, log));
	    System.setErr(Tee(System.err, log));
	    Log("internal", "Initializing " + serverInfo);

	    Properties props = new Properties();
	    // A missing file leaves props empty, so every setting below falls back to its default.
	    ReadProperties(props, prefFolder + "ServletExec.properties");
	    username = props.getProperty("admin.username", "");
	    password = props.getProperty("admin.password", "");
	    allow = DecodeAllow(props.getProperty("admin.allow"));
	    serial = props.getProperty("serial", "");
	    ReadVMSettingsPrefs();

	    // The internal host holds only the admin servlet. RunServlet runs its servlets on the
	    // calling thread, and WriteServerPrefs never saves it.
	    ServerHostInfo internal = new ServerHostInfo(null, defServletsDir, "internal", "", "", null);
	    internal.servletsPrefs.put("admin", new JSServletConfig(context, "seldabex.servletexec.AdminServlet", "", "no", new Vector(), new Vector()));
	    serverHosts.put("internal", internal);
	    // Each name in the comma-separated servers list becomes a host keyed in lower case.
	    // Without a server.<host>.allow entry, all four address parts are wildcards.
	    StringTokenizer st = new StringTokenizer(props.getProperty("servers", "default"), ",");
	    while (st.hasMoreTokens()) {
		String host = st.nextToken();
		int[] all = { -1, -1, -1, -1 };
		serverHosts.put(host.toLowerCase(), new ServerHostInfo(null,
		    props.getProperty("server." + host + ".servlets", defServletsDir), host,
		    props.getProperty("server." + host + ".username", ""),
		    props.getProperty("server." + host + ".password", ""),
		    props.containsKey("server." + host + ".allow") ? DecodeAllow(props.getProperty("server." + host + ".allow")) : all));
	    }
	    // Hosts that have a document root but are not in the servers list are added with default
	    // settings, so each root key has a host.
	    for (Enumeration e = WAIRequest.root.keys(); e.hasMoreElements(); ) {
		String host = (String)e.nextElement();
		if (!serverHosts.containsKey(host)) {
		    int[] all = { -1, -1, -1, -1 };
		    serverHosts.put(host, new ServerHostInfo(null, defServletsDir, host, "", "", all));
		}
	    }
	    // Writing right away saves the hosts just added from the roots.
	    WriteServerPrefs();

	    // Registered mode needs a 32-character serial that serialgen accepts; otherwise the engine
	    // starts in Demo mode.
	    if (serial.length() == 32 && serialgen.decode(serial, new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer()))
		mode = 2;
	    else
		mode = 0;

	    // A failure here is only logged, and Init goes on without the security manager.
	    try {
		System.setSecurityManager(new SESecurityManager());
	    } catch (Exception e) {
		Log("internal", "Could not install the security manager: " + e);
	    }

	    // Each host's startup servlets load through getServlet, which also caches them; a failure
	    // is logged and does not stop Init.
	    for (Enumeration e = serverHosts.elements(); e.hasMoreElements(); ) {
		ServerHostInfo shi = (ServerHostInfo)e.nextElement();
		for (int i = 0; i < shi.initOrder.size(); i++) {
		    String name = (String)shi.initOrder.elementAt(i);
		    if (getServlet(name, shi) == null)
			Log(shi.serverHost, "Could not load startup servlet " + name);
		}
	    }
	    initStatus = 0;
	    Log("internal", serverInfo + " initialized");
	} catch (Throwable t) {
	    // Any error, including a non-numeric VM setting, leaves initStatus at 1.
	    initStatus = 1;
	    Log("internal", "Initialization failed: " + t);
	    t.printStackTrace();
	}
    }

    /**
     * A stream that writes to the console and to ServletExec.log.
     */
    private static PrintStream Tee(final PrintStream console, final OutputStream log) {
	// Array writes go to the console and the log as whole blocks, not byte by byte; the
	// PrintStream is created with auto-flush.
	return new PrintStream(new OutputStream() {
	    public void write(int b) throws IOException {
		console.write(b);
		log.write(b);
	    }
	    public void write(byte[] b, int off, int len) throws IOException {
		console.write(b, off, len);
		log.write(b, off, len);
	    }
	}, true);
    }

    public static int getInitStatus() {
	return initStatus;
    }

    public static void setServerInfo(String info) {
	context.setServerInfo(info);
    }

    public static int getCommandPB() {
	return commandPB;
    }

    public static void RegisterPort(int port, Object socketImpl) {
	ports.put(new Integer(port), socketImpl);
    }

    public static void UnregisterPort(int port) {
	ports.remove(new Integer(port));
    }

    /**
     * Writes an entry to ServletExec.log.
     */
    public static void Log(String host, String msg) {
	// After Init, System.err is the tee, so the entry reaches ServletExec.log as well as the
	// console.
	System.err.println("[" + new Date() + "] (" + host + ") " + msg);
    }

    /**
     * Processes one request and returns the complete response: status line,
     * headers and body.
     */
    public static byte[] ProcessRequest(String firstLine, byte[] postArgs, Object sockObject) {
	// The 101st request counted in Demo mode makes requests 101, which is over DEMO_REQUESTS. That
	// switches the engine to Lite mode and turns off sessions of the "default" host; once mode
	// leaves 0, nothing is counted.
	synchronized (ServletExec.class) {
	    if (mode == 0 && ++requests > DEMO_REQUESTS) {
		mode = 1;
		((ServerHostInfo)serverHosts.get("default")).sessionContext.setSessionsEnabled(false);
		Log("default", "ServletExec has processed " + DEMO_REQUESTS + " requests in Demo mode and is now in Lite mode.");
	    }
	}
	WAIRequest req = null;
	try {
	    req = new WAIRequest(firstLine, postArgs, sockObject);
	    // In Lite mode every request is served as the "default" host, whatever host it named.
	    if (mode == 1) {
		req.info = (ServerHostInfo)serverHosts.get("default");
		req.docDir = (String)WAIRequest.root.get("default");
	    }
	    ServerHostInfo shi = req.info;
	    ServerHostInfo host = shi;
	    String uri = req.URI();
	    Vector chain = null;
	    // On the invoker path, the 8 characters of "/servlet" become the alias length and the
	    // servlet name follows. The name "admin" runs in the internal host.
	    if (uri.startsWith("/servlet/")) {
		req.setAliasLength(8);
		req.setInvoker(true);
		chain = new Vector();
		chain.addElement(req.getServletName());
		if ("admin".equals(req.getServletName()))
		    host = (ServerHostInfo)serverHosts.get("internal");
	    } else if (mode != 1) {
		for (int i = 0; chain == null && i < shi.prefixAliases.size(); i++) {
		    String alias = (String)shi.prefixAliases.elementAt(i);
		    boolean dir = alias.endsWith("/*");
		    String path = dir ? alias.substring(0, alias.length() - 2) : alias;
		    if (uri.equals(path) || (dir && uri.startsWith(path + "/"))) {
			chain = (Vector)shi.prefixServlets.elementAt(i);
			req.setAliasLength(path.length());
		    }
		}
		for (int i = 0; chain == null && i < shi.suffixAliases.size(); i++) {
		    // A suffix alias loses its first character before matching, so "*.shtml" matches any
		    // URI ending in ".shtml"; the whole URI then counts as the alias.
		    if (uri.endsWith(((String)shi.suffixAliases.elementAt(i)).substring(1))) {
			chain = (Vector)shi.suffixServlets.elementAt(i);
			req.setAliasLength(uri.length());
		    }
		}
	    }
	    // No matching alias, or a chain whose first entry is null, gives a 404.
	    if (chain == null || chain.elementAt(0) == null)
		return NotFound(req, uri);

	    Response res = null;
	    // Each servlet gets the previous response as input, and in Lite mode only the first
	    // servlet of the chain runs. A servlet that can't be found or run ends the request with a
	    // 404.
	    for (int i = 0; i < chain.size() && (i == 0 || mode != 1); i++) {
		res = RunServlet((String)chain.elementAt(i), host, req, res);
		if (res == null)
		    return NotFound(req, (String)chain.elementAt(i));
	    }

	    // MIME filters: a servlet that handles the response's content type
	    Vector filtered = new Vector();
	    // Runs the filter configured for the response's content type, with parameters after ';'
	    // removed, so "text/html; charset=x" looks up "text/html". Filters come from the request's
	    // host even when the chain ran in the internal host. The loop goes on while the type maps
	    // to a filter, and each filter runs at most once, so a filter that keeps its own type ends
	    // the loop.
	    while (mode != 1 && res.getContentType() != null) {
		String type = res.getContentType();
		if (type.indexOf(';') != -1)
		    type = type.substring(0, type.indexOf(';'));
		String filter = shi.servletFilters.getProperty(type.trim());
		if (filter == null || filtered.contains(filter))
		    break;
		filtered.addElement(filter);
		res = RunServlet(filter, shi, req, res);
		if (res == null)
		    return NotFound(req, filter);
	    }
	    return res.toBytes();
	} catch (Throwable t) {
	    Log(req != null && req.info != null ? req.info.serverHost : "default", "Error processing \"" + firstLine + "\": " + t);
	    t.printStackTrace();
	    return ("HTTP/1.0 500 Internal Server Error\r\nContent-type: text/html\r\n\r\n" + errorPage).getBytes();
	}
    }

    /**
     * Builds the complete 404 response bytes through Response.sendError.
     */
    private static byte[] NotFound(WAIRequest req, String name) throws IOException {
	Response res = new Response(req, req.info);
	res.sendError(Response.SC_NOT_FOUND, "Not Found");
	return res.toBytes();
    }

    /**
     * Runs a servlet on the request; the body of the previous response in a
     * chain becomes the request's input. Returns null if there is no such servlet.
     */
    private static Response RunServlet(String name, ServerHostInfo shi, Request req, Response prev) throws Exception {
	GenericServlet servlet = getServlet(name, shi);
	if (servlet == null)
	    return null;
	// Lite mode refuses SSI and template servlets, and the caller turns that refusal into a 404.
	if (mode == 1 && (servlet instanceof SSIServlet || servlet instanceof TemplateServlet))
	    return null;
	// The whole previous body is written and the pipe closed before the servlet runs, so the
	// servlet can read it from the request to the end of the stream.
	if (prev != null) {
	    PipedOutputStream pos = new PipedOutputStream();
	    GrowPipedInputStream pis = new GrowPipedInputStream(pos);
	    byte[] body = prev.getBody();
	    for (int j = 0; j < body.length; j++)
		pos.write(body[j]);	// byte by byte: GrowPipedInputStream grows in receive(int)
	    pos.close();
	    req.setInputStream(pis);
	}
	Response res = new Response(req, req.info);
	// The new response starts with the previous content type, so a servlet that sets none keeps
	// the chain's type for the MIME filters.
	if (prev != null && prev.getContentType() != null)
	    res.setContentType(prev.getContentType());
	// Internal servlets run on the calling thread. Others run in a ServletThread in their host's
	// thread group, or in the untrusted group if they came from a code base, and the caller waits
	// with join.
	if (shi.serverHost.equals("internal")) {
	    servlet.service(req, res);
	} else {
	    ThreadGroup group = shi.servletsUntrusted.containsKey(name) ? shi.untrustedThreadGroup : shi.threadGroup;
	    ServletThread t = new ServletThread(group, servlet, req, res);
	    t.start();
	    t.join();
	    // A failed servlet's output is thrown away and replaced by a 500 page, which the rest of
	    // the chain then receives.
	    if (t.failed()) {
		Log(shi.serverHost, "The servlet " + name + " (" + servlet.getClass().getName() + ") failed; request: " + req.getFirstLine());
		res.reset();
		res.setStatus(Response.SC_INTERNAL_SERVER_ERROR);
		res.setContentType("text/html");
		res.getOutputStream().print(errorPage);
	    }
	}
	return res;
    }

    private static long LastModified(String name, ServerHostInfo shi) {
	// The newest of the class, zip and jar file times. File.lastModified gives 0 for a missing
	// file, so a host with none of them yields 0.
	return Math.max(new File(shi.GetClassFileName(name)).lastModified(),
	       Math.max(new File(shi.GetZipJarFileName(name, ".zip")).lastModified(),
			new File(shi.GetZipJarFileName(name, ".jar")).lastModified()));
    }

    /**
     * Returns the servlet of that name in a virtual server, loading it (again,
     * if its class file changed) when needed; null if it can't be loaded.
     */
    public static GenericServlet getServlet(String name, ServerHostInfo shi) {
	Object lock;
	// One lock object per servlet name, created under servletsLock, lets different servlets load
	// in parallel while two requests for the same name wait for a single load.
	synchronized (shi.servletsLock) {
	    lock = shi.servletsLock.get(name);
	    if (lock == null)
		shi.servletsLock.put(name, lock = new Object());
	}
	synchronized (lock) {
	    GenericServlet servlet = (GenericServlet)shi.servlets.get(name);
	    Long lastMod = (Long)shi.servletsLastMod.get(name);
	    // A cached servlet is reused if no time was recorded for it, or if its files still show
	    // that time; otherwise it is reloaded.
	    if (servlet != null && (lastMod == null || lastMod.longValue() == LastModified(name, shi)))
		return servlet;
	    try {
		// The stale instance leaves the cache first, then goes to a two-argument ServletThread in
		// the host's group, which is awaited before the new instance loads.
		if (servlet != null) {
		    shi.servlets.remove(name);
		    ServletThread t = new ServletThread(shi.threadGroup, servlet);
		    t.start();
		    t.join();
		}
		// A class that isn't found comes back as null with no log entry; any other error is logged
		// below and also gives null.
		return context.loadConfiguredServlet(name, shi);
	    } catch (Exception e) {
		Log(shi.serverHost, "Could not load servlet " + name + ": " + e);
		return null;
	    }
	}
    }

    /**
     * Loads and initializes a servlet: a configured one, or a class of that
     * name from the servlets folder or the class path.
     */
    static GenericServlet LoadServlet(String name, ServerHostInfo shi) throws Exception {
	// A name with no configuration is taken as a class name with no code base and no arguments.
	JSServletConfig sc = (JSServletConfig)shi.servletsPrefs.get(name);
	if (sc == null)
	    sc = new JSServletConfig(context, name, "", "no", new Vector(), new Vector());
	// A non-empty code base marks the servlet untrusted: its class comes from a URLClassLoader on
	// that URL, it runs in the untrusted thread group, and Lite mode refuses it.
	boolean untrusted = sc.cBase.length() > 0;
	if (untrusted && mode == 1)
	    return null;
	// The file time is read before loading, so a file changed during the load shows as newer on
	// the next call and triggers another reload.
	long lastMod = LastModified(name, shi);
	Class c;
	try {
	    if (untrusted)
		c = new URLClassLoader(new URL[] { new URL(sc.cBase) }).loadClass(sc.cName);
	    else
		c = new ServletClassLoader(shi.getServletsFolder()).loadClass(sc.cName, true);
	} catch (ClassNotFoundException e) {
	    return null;
	}
	// newInstance needs a public no-argument constructor, and a class that is not a GenericServlet
	// fails the cast.
	GenericServlet servlet = (GenericServlet)c.newInstance();
	if (shi.serverHost.equals("internal")) {
	    servlet.init(sc);
	} else {
	    // init runs in a servlet thread of the right group and is awaited. A failed init throws
	    // before anything is cached, so the next request tries again.
	    ServletThread t = new ServletThread(untrusted ? shi.untrustedThreadGroup : shi.threadGroup, servlet, sc, name);
	    t.start();
	    t.join();
	    if (t.failed())
		throw new ServletException("the init method of " + sc.cName + " failed");
	}
	shi.servlets.put(name, servlet);
	// servletsUntrusted picks the thread group RunServlet uses, and a reload from the servlets
	// folder clears the old untrusted mark.
	if (untrusted)
	    shi.servletsUntrusted.put(name, servlet);
	else
	    shi.servletsUntrusted.remove(name);
	shi.servletsLastMod.put(name, new Long(lastMod));
	return servlet;
    }

    /**
     * Returns the MIME type of a file name, or null.
     */
    static String getMimeType(String file) {
	// The extension is the lower-cased text after the last '.', or the whole name if there is no
	// '.'. "a/b.GIF" checks the entries for "gif" before falling back to URLConnection's guess.
	String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
	if (mimeTypes != null) {
	    StringTokenizer st = new StringTokenizer(mimeTypes, ";");
	    while (st.hasMoreTokens()) {
		String entry = st.nextToken();
		int comma = entry.indexOf(',');
		// The first matching entry wins.
		if (comma != -1 && entry.substring(comma + 1).equalsIgnoreCase(ext))
		    return entry.substring(0, comma);
	    }
	}
	return java.net.URLConnection.guessContentTypeFromName(file);
    }

    /**
     * Destroys the servlets, writes sessions and prefs; the process ends
     * after the current response has been sent.
     */
    public static void Shutdown() {
	// Sets the flag first, then shuts down every host, internal included, and saves the server
	// prefs.
	shutdown = true;
	Log("internal", "Shutting down");
	for (Enumeration e = serverHosts.elements(); e.hasMoreElements(); )
	    ((ServerHostInfo)e.nextElement()).Shutdown();
	WriteServerPrefs();
    }

    /**
     * Returns the suffix alias whose chain starts with SSIServlet, or null.
     */
    public static String getSSISuffixAlias(ServerHostInfo shi) {
	for (int i = 0; i < shi.suffixAliases.size(); i++) {
	    // Only the first servlet of each chain is compared, and the first matching alias wins.
	    if (((Vector)shi.suffixServlets.elementAt(i)).elementAt(0).equals("SSIServlet"))
		return (String)shi.suffixAliases.elementAt(i);
	}
	return null;
    }

    /**
     * "10.0.*.1,127.0.0.1" -> { 10, 0, -1, 1, 127, 0, 0, 1 }
     */
    public static int[] DecodeAllow(String s) {
	// Null or blank input gives null, not an empty array.
	if (s == null || s.trim().length() == 0)
	    return null;
	StringTokenizer st = new StringTokenizer(s, ", ");
	// Addresses may be split by commas or spaces. Each takes four ints, and missing parts become
	// wildcards, so "10.0" decodes to 10, 0, -1, -1; a part that is neither a number nor '*' makes
	// parseInt throw.
	int[] a = new int[st.countTokens() * 4];
	for (int i = 0; st.hasMoreTokens(); i += 4) {
	    StringTokenizer ip = new StringTokenizer(st.nextToken(), ".");
	    for (int j = 0; j < 4; j++) {
		String part = ip.hasMoreTokens() ? ip.nextToken() : "*";
		a[i + j] = part.equals("*") ? -1 : Integer.parseInt(part);
	    }
	}
	return a;
    }

    public static String EncodeAllow(int[] a) {
	// Undoes DecodeAllow: '.' goes inside an address and ',' after every fourth value, so a null
	// array gives an empty string.
	StringBuffer sb = new StringBuffer();
	for (int i = 0; a != null && i < a.length; i++) {
	    if (i > 0)
		sb.append((i % 4 == 0) ? "," : ".");
	    sb.append(a[i] == -1 ? "*" : String.valueOf(a[i]));
	}
	return sb.toString();
    }

    public static String escapeSlash(String s) {
	// Doubles each backslash, so C:\dir becomes C:\\dir.
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    if (s.charAt(i) == '\\')
		sb.append('\\');
	    sb.append(s.charAt(i));
	}
	return sb.toString();
    }

    /**
     * Reads a properties file; false if it is missing or unreadable.
     */
    public static boolean ReadProperties(Properties props, String file) {
	// Only an IOException, such as a missing file, gives false.
	try {
	    FileInputStream fis = new FileInputStream(file);
	    props.load(fis);
	    fis.close();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Returns the text of a file, or null.
     */
    public static String ReadFile(String file) {
	try {
	    File f = new File(file);
	    // The buffer is sized from the file length and filled by repeated reads until it is full
	    // or the stream ends. The text is decoded from the bytes read with the platform charset.
	    byte[] buf = new byte[(int)f.length()];
	    FileInputStream fis = new FileInputStream(f);
	    int n = 0;
	    for (int c; n < buf.length && (c = fis.read(buf, n, buf.length - n)) != -1; n += c)
		;
	    fis.close();
	    return new String(buf, 0, n);
	} catch (IOException e) {
	    return null;
	}
    }

    public static void setToWebSTARCreator(File file) {
	// Does nothing unless os.name is "Mac OS"; a failure is printed, not thrown.
	if (!OS.equalsIgnoreCase("Mac OS"))
	    return;
	try {
	    MRJFileUtils.setFileCreator(file, new MRJOSType("WWW*"));
	} catch (IOException e) {
	    System.out.println("ServletExec: setToWebSTARCreator exception: " + e);
	}
    }

    private static void WriteProperties(Properties props, String file, String header) {
	// Overwrites the file. An IOException is printed and the stream closed, so callers never see
	// the failure.
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(file);
	    props.store(fos, header);
	    fos.close();
	    setToWebSTARCreator(new File(file));
	} catch (IOException e) {
	    System.out.println("ServletExec: could not write " + file + ": " + e);
	    try {
		if (fos != null)
		    fos.close();
	    } catch (IOException ce) {
	    }
	}
    }

    /**
     * Writes the server-wide prefs: virtual servers, admin user, serial.
     */
    public static void WriteServerPrefs() {
	Properties props = new Properties();
	StringBuffer servers = new StringBuffer();
	// The servers list is rebuilt from the hosts, skipping internal, so hosts added during Init
	// are saved under the names they were created with.
	for (Enumeration e = serverHosts.elements(); e.hasMoreElements(); ) {
	    ServerHostInfo shi = (ServerHostInfo)e.nextElement();
	    if (shi.serverHost.equals("internal"))
		continue;
	    String host = shi.serverHost;
	    servers.append(servers.length() > 0 ? "," : "").append(host);
	    props.put("server." + host + ".servlets", shi.getServletsFolder());
	    props.put("server." + host + ".username", shi.username);
	    props.put("server." + host + ".password", shi.password);
	    props.put("server." + host + ".allow", EncodeAllow(shi.allow));
	}
	props.put("servers", servers.toString());
	props.put("admin.username", username);
	props.put("admin.password", password);
	props.put("admin.allow", EncodeAllow(allow));
	props.put("serial", serial);
	WriteProperties(props, prefFolder + "ServletExec.properties", "ServletExec server settings");
    }

    private static void ReadVMSettingsPrefs() {
	Properties props = new Properties();
	// A missing file leaves the defaults in place. A non-numeric size makes parseInt throw, which
	// Init reports as a failed initialization.
	ReadProperties(props, prefFolder + "vmsettings.properties");
	verbose = props.getProperty("verbose", "false").equals("true");
	enableVerboseGC = props.getProperty("verbosegc", "false").equals("true");
	enableJITC = props.getProperty("jitc", "true").equals("true");
	nativeStackSize = Integer.parseInt(props.getProperty("nativestacksize", "0"));
	javaStackSize = Integer.parseInt(props.getProperty("javastacksize", "0"));
	minHeapSize = Integer.parseInt(props.getProperty("minheapsize", "0"));
	maxHeapSize = Integer.parseInt(props.getProperty("maxheapsize", "0"));
	props = new Properties();
	ReadProperties(props, prefFolder + "classpath.properties");
	// Class path entries are read from classpath.0 upward and stop at the first missing index;
	// they are added after any entries already in the vector.
	for (int i = 0; props.containsKey("classpath." + i); i++)
	    classpath.addElement(props.getProperty("classpath." + i));
    }

    public static void WriteVMSettingsPrefs() {
	Properties props = new Properties();
	props.put("verbose", String.valueOf(verbose));
	props.put("verbosegc", String.valueOf(enableVerboseGC));
	props.put("jitc", String.valueOf(enableJITC));
	props.put("nativestacksize", String.valueOf(nativeStackSize));
	props.put("javastacksize", String.valueOf(javaStackSize));
	props.put("minheapsize", String.valueOf(minHeapSize));
	props.put("maxheapsize", String.valueOf(maxHeapSize));
	WriteProperties(props, prefFolder + "vmsettings.properties", "ServletExec VM settings");
    }

    public static void WriteClasspathPrefs() {
	Properties props = new Properties();
	// Stored from index 0 up, so ReadVMSettingsPrefs reads them back in the same order.
	for (int i = 0; i < classpath.size(); i++)
	    props.put("classpath." + i, classpath.elementAt(i));
	WriteProperties(props, prefFolder + "classpath.properties", "ServletExec class path");
    }
}
