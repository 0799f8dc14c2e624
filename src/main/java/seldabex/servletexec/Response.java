/*
 * Collects a servlet's response in memory (status, content type, headers, cookies and a body
 * buffered in a JSOutputStream) and turns it into raw bytes only when toBytes is called. Body text
 * arrives either through getOutputStream or through a PrintWriter built on first use, which
 * encodes with the charset named in the content type; getBody flushes that writer before reading
 * the buffer. toBytes first adds a session cookie for a new session, then writes an HTTP/1.0
 * status line, Server, Content-type, Content-length, the added headers and Set-Cookie lines, and
 * then the body. The buffer and commit methods do nothing, so the response is never reported as
 * committed.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Response implements HttpServletResponse
{
	private Request request;
	private ServerHostInfo info;
	/**
	 * Body buffer shared by getOutputStream and the writer, so bytes from both end up in one body.
	 */
	private JSOutputStream out = new JSOutputStream();
	/**
	 * Built on the first getWriter call and dropped by reset, so the next getWriter builds a fresh
	 * one.
	 */
	private PrintWriter writer = null;
	private int status = SC_OK;
	/**
	 * Goes into the status line as given; setStatus(int) fills it from statusMessage.
	 */
	private String message = "OK";
	/**
	 * When null, toBytes sends no Content-type line and getCharacterEncoding falls back to 8859_1.
	 */
	private String contentType = null;
	/**
	 * Kept in step with headerValues: the name at index i belongs to the value at index i, and
	 * addHeader, setHeader and reset change both together.
	 */
	private Vector headerNames = new Vector(7);
	private Vector headerValues = new Vector(7);
	/**
	 * Not cleared by reset, so cookies added before sendError still go out.
	 */
	private Vector cookies = new Vector(1);

	public Response(Request request, ServerHostInfo info)
	{
		this.request = request;
		this.info = info;
	}

/**
 * This method call another page
 *
 * @param target - location of the target JSP file
 */
public void callPage(String target, HttpServletRequest req) 
												throws java.io.IOException,
												       javax.servlet.ServletException {
	((JSPServlet)ServletExec.context.getServlet("JSPServlet")).serviceCallPage(target, req, this);
}
/**
 * Returns the same buffer on every call, so bytes written here and through getWriter land in one
 * body.
 */
public ServletOutputStream getOutputStream() throws java.io.IOException { return out; }
/**
 * Ignored, because toBytes sets Content-length from the real size of the body.
 */
public void setContentLength(int len) {}
public void setContentType(String type) { contentType = type; }

	public String getContentType() { return contentType; }

	/**
	 * The body written so far.
	 */
	public byte[] getBody()
	{
		// The OutputStreamWriter under the writer holds characters back, so without this flush
		// text written through getWriter could be missing from the returned bytes.
		if (writer != null)
			writer.flush();
		return out.toByteArray();
	}

	/**
	 * The complete response: status line, headers and body.
	 */
	public byte[] toBytes()
	{
		byte[] body = getBody();
		SEHttpSession session = request.getSEHttpSession();
		// A session cookie is added only when the session was just created and the session context
		// allows cookies; it is built from the context's cookie settings and the session id.
		if (session != null && session.isNew() && info.sessionContext.getCookiesEnabled())
		{
			SEHttpSessionContext sc = info.sessionContext;
			Cookie c = new Cookie(sc.getCookieName(), session.getId());
			c.setComment(sc.getCookieComment());
			// The domain is set only when the context has one configured.
			if (sc.getCookieDomain() != null)
				c.setDomain(sc.getCookieDomain());
			c.setMaxAge(sc.getCookieMaxAge());
			c.setPath(sc.getCookiePath());
			c.setSecure(sc.getCookieSecure());
			addCookie(c);
		}
		StringBuffer sb = new StringBuffer(256);
		// For example, after setStatus(404) this line reads "HTTP/1.0 404 Not Found".
		sb.append("HTTP/1.0 " + status + " " + message + "\r\n");
		sb.append("Server: " + ServletExec.context.getServerInfo() + "\r\n");
		if (contentType != null)
			sb.append("Content-type: " + contentType + "\r\n");
		// Counts bytes of the encoded body, not characters, so multi-byte charsets are measured
		// correctly.
		sb.append("Content-length: " + body.length + "\r\n");
		for (int i = 0; i < headerNames.size(); i++)
			sb.append(headerNames.elementAt(i) + ": " + headerValues.elementAt(i) + "\r\n");
		for (int i = 0; i < cookies.size(); i++)
			sb.append("Set-Cookie: " + cookieString((Cookie)cookies.elementAt(i)) + "\r\n");
		sb.append("\r\n");
		// The header text is encoded with the platform default charset, separately from the body.
		byte[] head = sb.toString().getBytes();
		byte[] all = new byte[head.length + body.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	/**
	 * Version 1 cookies get Version, a quoted Comment and Max-Age; other cookies get an expires
	 * date instead. A negative max age adds neither, and domain, path and secure are appended in
	 * both cases.
	 */
	private static String cookieString(Cookie c)
	{
		StringBuffer sb = new StringBuffer(c.getName() + "=" + c.getValue());
		if (c.getVersion() == 1)
		{
			sb.append("; Version=1");
			if (c.getComment() != null)
				sb.append("; Comment=\"" + c.getComment() + "\"");
			if (c.getMaxAge() >= 0)
				sb.append("; Max-Age=" + c.getMaxAge());
		}
		else if (c.getMaxAge() >= 0)
		{
			java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
			df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
			// The expiry is now plus max age in seconds; for example, a max age of 3600 gives a
			// time one hour ahead. The 1000L keeps the product in long so a large max age cannot
			// overflow int.
			sb.append("; expires=" + df.format(new Date(System.currentTimeMillis() + c.getMaxAge() * 1000L)));
		}
		if (c.getDomain() != null)
			sb.append("; domain=" + c.getDomain());
		if (c.getPath() != null)
			sb.append("; path=" + c.getPath());
		if (c.getSecure())
			sb.append("; secure");
		return sb.toString();
	}

	/**
	 * Returns the charset parameter of a content type, or null.
	 */
	public static String getCharSet(String contentType)
	{
		// For example, "text/html; charset=\"UTF-8\"; level=1" gives the text after "charset=",
		// which is cut at ';' to "\"UTF-8\"" and then unquoted to UTF-8. The search ignores case,
		// but the returned name keeps its original case.
		if (contentType == null)
			return null;
		int i = contentType.toLowerCase().indexOf("charset=");
		if (i == -1)
			return null;
		String cs = contentType.substring(i + 8).trim();
		int j = cs.indexOf(';');
		if (j != -1)
			cs = cs.substring(0, j).trim();
		// The length check keeps a lone quote character from being passed to substring(1, 0).
		if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1)
			cs = cs.substring(1, cs.length() - 1);
		return cs;
	}

	/**
	 * Returns the Java encoding name for a charset, or null when Java has none.
	 */
	public static String convertCharSetToCharEncoding(String charset)
	{
		if (charset == null)
			return null;
		// Decoding an empty array is used as a probe: it throws UnsupportedEncodingException when
		// Java has no encoding of that name.
		try {
			new String(new byte[0], charset);
			return charset;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

public boolean containsHeader(java.lang.String name) { return indexOfHeader(name) != -1; }
/**
 * The message is written into the status line without checking it.
 */
public void setStatus(int sc, String sm) { status = sc; message = sm; }

public void setStatus(int sc) { setStatus(sc, statusMessage(sc)); }

	/**
	 * Only the eight listed codes have reason phrases; any other code gets "Status".
	 */
	private static String statusMessage(int sc)
	{
		switch (sc) {
		case SC_OK: return "OK";
		case SC_MOVED_TEMPORARILY: return "Moved Temporarily";
		case SC_NOT_MODIFIED: return "Not Modified";
		case SC_BAD_REQUEST: return "Bad Request";
		case SC_UNAUTHORIZED: return "Unauthorized";
		case SC_FORBIDDEN: return "Forbidden";
		case SC_NOT_FOUND: return "Not Found";
		case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
		default: return "Status";
		}
	}

	/**
	 * Finds the first header whose name matches while ignoring case, or returns -1.
	 */
	private int indexOfHeader(String name)
	{
		for (int i = 0; i < headerNames.size(); i++)
			if (((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
				return i;
		return -1;
	}

public void setHeader(java.lang.String name, java.lang.String value) {
	// Content-type is routed into the contentType field so that toBytes writes it once and it sets
	// the writer's encoding.
	if (name.equalsIgnoreCase("Content-type")) { setContentType(value); return; }
	// Only the first matching header is replaced; further entries of that name added through
	// addHeader stay.
	int i = indexOfHeader(name);
	if (i == -1)
		addHeader(name, value);
	else
		headerValues.setElementAt(value, i);
}
public void setIntHeader(java.lang.String name, int value) { setHeader(name, String.valueOf(value)); }
public void setDateHeader(java.lang.String name, long value) { setHeader(name, dateString(value)); }
	/**
	 * Appends without looking for an existing name, so one header can be sent several times.
	 */
	public void addHeader(String name, String value) { headerNames.addElement(name); headerValues.addElement(value); }
	public void addIntHeader(String name, int value) { addHeader(name, String.valueOf(value)); }
	public void addDateHeader(String name, long value) { addHeader(name, dateString(value)); }

	private static String dateString(long value)
	{
		// Uses a fixed GMT zone and the US locale so day and month names are English whatever the
		// default locale is.
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return df.format(new Date(value));
	}

public void sendError(int sc, java.lang.String msg) throws java.io.IOException {
	// Clears any body and headers written so far, so the error page replaces them; status is then
	// overwritten and cookies are kept.
	reset();
	setStatus(sc, msg);
	setContentType("text/html");
	out.print("<HTML><HEAD><TITLE>" + sc + " " + msg + "</TITLE></HEAD><BODY><H1>" + sc + " " + msg + "</H1></BODY></HTML>");
}

public void sendError(int sc) throws java.io.IOException { sendError(sc, statusMessage(sc)); }

public void sendRedirect(java.lang.String location) throws java.io.IOException {
	// Sets status 302 and the Location header; the body is left as it is.
	setStatus(SC_MOVED_TEMPORARILY);
	setHeader("Location", location);
}

public java.io.PrintWriter getWriter() throws java.io.IOException {
	// The encoding is fixed when the writer is created, so changing the content type afterwards
	// does not change how the writer encodes.
	if (writer == null)
		writer = new PrintWriter(new OutputStreamWriter(out, getCharacterEncoding()));
	return writer;
}

public java.lang.String getCharacterEncoding() {
	String enc = convertCharSetToCharEncoding(getCharSet(contentType));
	// 8859_1 is Java's name for ISO-8859-1, used when the content type names no charset Java
	// knows.
	return (enc != null) ? enc : "8859_1";
}
public void addCookie(Cookie cookie) { cookies.addElement(cookie); }

public String encodeUrl( String url ) {
	SEHttpSession session = request.getSEHttpSession();
	// The URL is left unchanged when there is no URL or session, when URL rewriting is turned off,
	// or when the session already travels in a cookie.
	if (url == null || session == null || !info.sessionContext.getUrlrewriting() || session.isUsingCookies())
		return url;
	int i = url.indexOf('?');
	// The id goes before any query string; for example, "/a/b?x=1" with session id ABC becomes
	// "/a/b;$sessionid$ABC?x=1".
	if (i == -1)
		return url + ";$sessionid$" + session.getId();
	return url.substring(0, i) + ";$sessionid$" + session.getId() + url.substring(i);
}

public String encodeRedirectUrl( String url ) { return encodeUrl(url); }
	public String encodeURL(String url) { return encodeUrl(url); }
	public String encodeRedirectURL(String url) { return encodeUrl(url); }

	/**
	 * Buffering is not supported: the body is always kept whole in memory until toBytes.
	 */
	public void setBufferSize(int size) {}
	public int getBufferSize() { return 0; }
	public void flushBuffer() throws IOException {}
	public boolean isCommitted() { return false; }
	/**
	 * Status, content type and cookies survive a reset; only the body, the writer and the headers
	 * are cleared.
	 */
	public void reset() { out.reset(); writer = null; headerNames.removeAllElements(); headerValues.removeAllElements(); }
	public void setLocale(Locale loc) {}
	public Locale getLocale() { return Locale.getDefault(); }
}
