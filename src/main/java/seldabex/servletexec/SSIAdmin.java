/*
 * Serves the SSI administration pages: a frameset with a contents menu, a counters table whose
 * Zero and Remove buttons post back to zero or delete counters, and a file cache form that
 * switches caching on or off, sets its size limit and flushes it. admin checks the caller's
 * credentials, copies the servlet's host, counters, file cache and suffix alias into static
 * fields, then picks one page writer by the query string. Every page writer reads those static
 * fields, so they only hold meaning inside admin, which is static synchronized so one request at a
 * time fills and uses them. The two set handlers change state first and then draw their page
 * again.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final public class SSIAdmin {

	private static boolean javaScriptEnabled = true;
	/**
	 * Per-request copies taken from the servlet at the top of admin; each call overwrites them
	 * instead of passing them to the page writers.
	 */
	private static String serverHost;
	private static Hashtable cntValues;
	private static Hashtable cntZeros;
	private static SSICounters counters;
	private static SSIFileCache ssiFileCache;
	private static String alias;
	/**
	 * True when no global admin credentials are set or the caller gave them; only then is the file
	 * cache size shown as an editable field.
	 */
	private static boolean rootuser;
	

	/**
	 * Handles the SSI administration pages (counters and file cache)
	 *
	 * @param	servlet	SSIServlet
	 * @param	req	HttpServletRequest
	 * @param	res	HttpServletResponse
	 * @exception ServletException	The default Servlet exception
	 * @exception IOException		The default I/O exception
	 */

    public static synchronized void admin(SSIServlet servlet, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	
		ServletOutputStream out = res.getOutputStream();
		String queryString = req.getQueryString();
		StringBuffer user = new StringBuffer();
		StringBuffer pw = new StringBuffer();

		// Get set up
		serverHost = servlet.serverHost;
		cntValues = servlet.counters.cntValues;
		cntZeros = servlet.counters.cntZeros;
		counters = servlet.counters;
		ssiFileCache = servlet.fileCache;
		// The alias is used with its first character dropped; every link and form action built
		// here is /ssiadmin followed by it and a query.
		alias = ServletExec.getSSISuffixAlias(servlet.info).substring(1);
		String agent = req.getHeader("user-agent");
		
		// Without a user-agent header the static flag keeps whatever the previous request set.
		if (agent != null) {
			if (agent.indexOf("MSIE") > 0)
				javaScriptEnabled = false;
			else
				javaScriptEnabled = true;
		}

		// With both global credentials empty, every caller is treated as root and no authorization
		// header is read.
		if ((ServletExec.username.length() <= 0) && (ServletExec.password.length() <= 0))
			rootuser = true;
		else {
			// UsernamePassword fills user and pw from the request; a false result gets the same
			// 401 challenge as wrong credentials.
			if (((Request) req).UsernamePassword(user, pw)) {
				// The global pair grants root access, while the servlet's own pair grants access
				// without root, so such users see the cache size read-only.
				if ((ServletExec.username.equals(user.toString()) && ServletExec.password.equals(pw.toString())) || (servlet.info.username.equals(user.toString()) && servlet.info.password.equals(pw.toString()))) {
					if (ServletExec.username.equals(user.toString()) && ServletExec.password.equals(pw.toString()))
						rootuser = true;
					else
						rootuser = false;
				} else {
					// The 401 status with a Basic challenge makes the browser ask for a name and
					// password and resend the request.
					res.setStatus(res.SC_UNAUTHORIZED);
					res.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
					out.print("ServletExec Admin Authorization Failed.");
					return;
				}
			} else {
				res.setStatus(res.SC_UNAUTHORIZED);
				res.setHeader("WWW-Authenticate","Basic realm=\"ServletExec Admin\"");
				out.print("ServletExec Admin Authorization Failed.");
				return;
			}
		}

		// Page names match ignoring case; a missing query string or default.html gets the
		// frameset.
		if (queryString != null && !queryString.equalsIgnoreCase("default.html")) {
			if (queryString.equalsIgnoreCase("contents.html"))
				ReturnContents(res, out);
			else if (queryString.equalsIgnoreCase("counters.html"))
				ReturnCounters(res, out);
			else if (queryString.equalsIgnoreCase("SetCounters"))
				SetCounters(req, res, out);
			else if (queryString.equalsIgnoreCase("filecache.html"))
				ReturnFileCache(res, out);
			else if (queryString.equalsIgnoreCase("SetFileCache"))
				SetFileCache(res, out, ((Request) req).PostArgs());
			else{
				// An unknown query still gets the frameset and is logged to standard output.
				ReturnDefault(res, out);
				System.out.println("ServletExec: Received bad SSI admin. request: " + queryString);
			}
		} else
			ReturnDefault(res, out);
    }

	/**
	 * The frameset puts the menu in a 145-pixel left frame named contents and the counters page in
	 * the frame named main.
	 */
	private static void ReturnDefault(HttpServletResponse res, ServletOutputStream out) throws IOException {
		
		res.setContentType("text/html");
		out.print("<html><head><title>SSIServlet Administration</title></head>");
		out.print("<frameset cols=\"145, *\">");
		out.print("<frame src=\"/ssiadmin" + alias + "?contents.html\"	name=\"contents\">");
		out.print("<frame src=\"/ssiadmin" + alias + "?counters.html\"	name=\"main\">");
		out.print("</frameset>");
		out.print("</html>");
	}

	private static void ReturnContents(HttpServletResponse res, ServletOutputStream out) throws IOException {
		
		res.setContentType("text/html");
		// The base target sends each menu link into the main frame.
		out.print("<html><head><base target=\"main\"></head>");
		out.print("<h1>Contents</h1>");
		out.print("<p><a href=\"/ssiadmin" + alias + "?counters.html\">" + "	Counters" + "</a>");
		out.print("<p><a href=\"/ssiadmin" + alias + "?filecache.html\">" + "	File Cache" + "</a>");
		out.print("</html>");
	}

	private static void ReturnCounters(HttpServletResponse res, ServletOutputStream out) throws IOException {
		
		res.setContentType("text/html");
		// The header is built with the SetCounters URL; each Zero or Remove button below submits
		// the counter's name as the parameter name and Zero or Remove as its value, which
		// SetCounters reads.
		out.print(AdminServlet.StandardHeader("/ssiadmin" + alias + "?SetCounters", "SSI Counters", serverHost));
		out.print("<CENTER><TABLE WIDTH=\"100%\" BORDER=1 CELLSPACING=4 CELLPADDING=2>");
		out.print("<th>Name</th>");
		out.print("<th>Value</th>");
		out.print("<th>Last Zeroed</th>");
		out.print("<th>Commands</th>");
		
		// Rows follow Hashtable key order, which is not sorted. A missing zero date prints as
		// null.
		Enumeration e = cntValues.keys();
		if (cntValues.size() > 0 && e != null) {
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				String value = (String) cntValues.get(name);
				Date zero = (Date) cntZeros.get(name);

				out.print("<tr>");
				// The name is escaped for both the cell and the button's name attribute; the
				// browser unescapes the attribute on submit, so a counter a&b written as a&amp;b
				// comes back as a&b and matches its key.
				String htmlName = htmlEncode(name);
				out.print("<td>" + htmlName + "</td>");
				out.print("<td>" + htmlEncode(value) + "</td>");
				out.print("<td>" + zero + "</td>");
				out.print("<td><input type=\"Submit\" name=\"" + htmlName + "\" value=\"Zero\">");
				out.print("&nbsp;<input type=\"Submit\" name=\"" + htmlName + "\" value=\"Remove\"></td>");
				out.print("</tr>");
			}
			out.print("</table>");
		} else {
			// The table is closed in both branches; with no counters it holds only the header row.
			out.print("</table>");
			out.print("---- no SSI counters exist ----");
		}
		out.print("</CENTER><H3>Quick Help:</H3>");
		out.print("<UL><LI>counters are created by the <TT>#counter</TT> SSI command");
		out.print("<LI>counters can be reset to 0 (zero) or removed using the commands on this page</UL>");
		out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
	}

	/**
	 * Replaces the five HTML-special characters with entities so text can sit inside element
	 * content or a quoted attribute without ending it; a null argument becomes the text null
	 * through String.valueOf. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	static String htmlEncode(String s) {
		
		String str = String.valueOf(s);
		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Acts on each parameter whose value is zero or remove in any case: zero stores 0 with the
	 * current time as its zero date, remove deletes both entries. Other values, such as a Submit
	 * button's, are ignored. A zero for a name not present adds it as a new counter at 0; removing
	 * an absent name changes nothing. The counters page is then drawn from the updated tables.
	 */
	private static void SetCounters(HttpServletRequest req, HttpServletResponse res, ServletOutputStream out) throws IOException {
		
		Enumeration e = req.getParameterNames();
		String key, val;
		
		if (e != null) {
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				val = req.getParameter(key);
				if (val != null && val.length() > 0) {
					// getCounterValue and getCounterZero are synchronized on this same object, so
					// a value and its zero date are never updated halfway while a page counts.
					synchronized (counters) {	// the lock the pages take to count
					if (val.equalsIgnoreCase("zero")) {
						cntValues.put(key, "0");
						cntZeros.put(key, new Date());
					} else if (val.equalsIgnoreCase("remove")) {
						cntValues.remove(key);
						cntZeros.remove(key);
					}
					}
				}
			}
		}
		
		ReturnCounters(res, out);
	}

	/**
	 * Writes a JavaScript isValidNum that accepts only a non-empty string of digits and then
	 * checks it against the range; the comparison relies on JavaScript turning the digit string
	 * into a number, so isValidNum("25", 10, 100) is true and isValidNum("5", 10, 100) is false.
	 */
	private static void ValidNumScript(ServletOutputStream out) throws IOException {
		
		out.println("function isValidNum (InString, RangeMin, RangeMax)  {");
		out.println("	if ((InString == null) || (InString == \"\")) ");
		out.println("		return (false); ");
		out.println("	RefString=\"1234567890\";");
		out.println("	for (Count=0; Count < InString.length; Count++)  {");
		out.println("		TempChar= InString.substring (Count, Count+1);");
		out.println("		if (RefString.indexOf (TempChar, 0)==-1)  ");
		out.println("			return (false);");
		out.println("	}");
		out.println("	if((InString>=RangeMin) && (InString<=RangeMax))");
		out.println("		return (true);");
		out.println("	else");
		out.println("		return (false);");
		out.println("}");
	}

	/**
	 * The radio pair is preselected from fileCacheEnabled, and the byte limit is shown in K by
	 * integer division, so 102400 bytes shows as 100.
	 */
	private static void ReturnFileCache(HttpServletResponse res, ServletOutputStream out) throws IOException {
		
		res.setContentType("text/html");
		out.print(AdminServlet.StandardHeader("/ssiadmin" + alias + "?SetFileCache", "SSI File Cache", serverHost));
		out.print("<CENTER><TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>");
		out.print("<TR>");
		out.print("<TD ALIGN=RIGHT WIDTH=\"40%\"><B>File Cache:</B></TD>");
		if (ssiFileCache.fileCacheEnabled) {
			out.print("<td><input type=radio name=\"filecacheenabled\" value=\"true\" checked>Enabled ");
			out.print("<input type=radio name=\"filecacheenabled\" value=\"false\">Disabled</td>");
		} else {
			out.print("<td><input type=radio name=\"filecacheenabled\" value=\"true\">Enabled ");
			out.print("<input type=radio name=\"filecacheenabled\" value=\"false\" checked>Disabled</td>");
		}
		out.print("</tr>");
		out.print("<tr>");
		out.print("<TD ALIGN=RIGHT><B>File Cache Size:</B></td>");
		// Only a root user gets a size input; others see the number as plain text, so their form
		// sends no filecachemaxsize.
		if (rootuser)
			out.print("<td><input type=text size=8 name=\"filecachemaxsize\" value=\"" + (ssiFileCache.fileCacheMaxSize / 1024) + "\"> K Bytes</td>");
		else
			out.print("<td>" + (ssiFileCache.fileCacheMaxSize / 1024) + " K Bytes</td>");
		out.print("</tr>");
		out.print("</table>");
		out.print("<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\"> ");
		out.print("<INPUT TYPE=reset>");
		// Flush Cache is a second submit button; its name is what SetFileCache looks for to empty
		// the cache.
		out.print("<p><input type=\"Submit\" name=\"Flush Cache\" value=\"Flush Cache\"></CENTER>");
		out.print("<H3>Quick Help:</H3>");
		out.print("<UL><LI>when SSI file caching is enabled, SSI pages are retained in memory");
		out.print("<LI>when an SSI page is modified, the file cache should be flushed so the modified page will be read</UL>");
		out.print("</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
	}

	/**
	 * str is the raw request body, decoded into name/value pairs that are handled in order; a null
	 * body changes nothing and only redraws the page. After any non-null body the settings are
	 * saved with WriteFileCachePrefs.
	 */
	private static void SetFileCache(HttpServletResponse res, ServletOutputStream out, String str) throws IOException {
		
		NVPair nvp;
		
		if (str != null) {
			Decoder decoder = new Decoder(str);
			
			while ((nvp = decoder.getNVPair()) != null) {
				if (nvp.name.equalsIgnoreCase("filecacheenabled")) {
					// Any value other than true, in any case, disables; disabling also drops every
					// cached file and zeroes the byte count, so enabling again starts from an
					// empty cache.
					if (nvp.value.equalsIgnoreCase("true"))
						ssiFileCache.fileCacheEnabled = true;
					else {
						ssiFileCache.fileCacheEnabled = false;
						ssiFileCache.fileCache.removeAllElements();
						ssiFileCache.fileCacheSize = 0;
					}
				} else if (nvp.name.equalsIgnoreCase("filecachemaxsize")) {
					try {
						// size is entered in K bytes, limited to 10..25000
						ssiFileCache.fileCacheMaxSize = Integer.parseInt(nvp.value);
						if (ssiFileCache.fileCacheMaxSize < SSIFileCache.MIN_CACHE)
							ssiFileCache.fileCacheMaxSize = SSIFileCache.MIN_CACHE;
						else if (ssiFileCache.fileCacheMaxSize > SSIFileCache.MAX_CACHE)
							ssiFileCache.fileCacheMaxSize = SSIFileCache.MAX_CACHE;
						// The clamped K value becomes bytes, e.g. 50 gives 51200. The loop then
						// drops entries from the end of the vector, taking each one's contents
						// length plus filename length plus 4 off fileCacheSize, until the total
						// fits the limit or the cache is empty.
						ssiFileCache.fileCacheMaxSize = ssiFileCache.fileCacheMaxSize * 1024;
						while (ssiFileCache.fileCacheMaxSize < ssiFileCache.fileCacheSize  &&  !ssiFileCache.fileCache.isEmpty()) {
							SSIFileCacheInfo fci = (SSIFileCacheInfo) ssiFileCache.fileCache.lastElement();
							ssiFileCache.fileCacheSize -= (fci.contents.length + fci.filename.length() + 4);
							ssiFileCache.fileCache.removeElement(ssiFileCache.fileCache.lastElement());
						}
					} catch (NumberFormatException e) {
						System.out.println("ServletExec: Illegal File Cache Max Size in preferences: " + e);
						System.out.println("ServletExec: The File Cache Max Size has been set to 100K.");
						e.printStackTrace();
						// A size that is not a number sets the 100K limit the log lines announce,
						// in bytes, with no clamping or trimming of the cache.
						ssiFileCache.fileCacheMaxSize = 102400;
					}
				} else if (nvp.name.equalsIgnoreCase("Flush Cache")) {
					ssiFileCache.fileCache.removeAllElements();
					ssiFileCache.fileCacheSize = 0;
					System.out.println("ServletExec:  Flushed SSIServlet File Cache.");
				} else if (!nvp.name.equalsIgnoreCase("Submit"))
					System.out.println("ServletExec: Received an unknown Server Setting: " + nvp.name + "=" + nvp.value);
			}
			
			ssiFileCache.WriteFileCachePrefs();
		}
		
		ReturnFileCache(res, out);
	}
}
