/*
 * Serves HTML pages after expanding server-side include directives and embedded servlet tags in
 * them. service reads the page through a file cache, finds the earliest "<!--#" or "<servlet "
 * marker, copies the text before it, then either runs the directive through command or hands the
 * tag text to a ServletThread and waits for it to finish; text after the last complete marker is
 * copied unchanged. parseJHTMLServletTag finds or loads the tag's servlet, lays the tag's param
 * values over the request parameters while it runs, runs it into a private Response and copies
 * that body into the page. The virtual server is chosen by the name of the thread group that runs
 * init.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>SSIServlet</code> is a class that process Server Side Include
 * statements in an HTML Page. This class is not part of the Servlet API,
 * it is only used to share functionality between the servlet API and
 * generated Java code that runs in the ServletExec environment.
 */

public final class SSIServlet extends HttpServlet
{
    /**
     * Name of the thread group that ran init; it is the key into ServletExec.serverHosts, the
     * counters and the file cache, and it tags log messages.
     */
    public String serverHost;
    public ServerHostInfo info;
    public SSICounters counters;
    public SSIFileCache fileCache;

    /**
     * Written in place of any directive or servlet tag that cannot be processed.
     */
    private static final String ERROR = "[an error occurred while processing this directive]";

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // Depends on init running in a thread of the virtual server's own group, since the group
        // name is what selects info below.
        serverHost = Thread.currentThread().getThreadGroup().getName();
        info = (ServerHostInfo) ServletExec.serverHosts.get(serverHost);
        counters = new SSICounters(serverHost);
        fileCache = new SSIFileCache(serverHost);
    }

    public void destroy()
    {
        // Only the counters are released here; the file cache is left alone.
        counters.destroy();
    }

    /**
     * Sends the page with its SSI commands replaced; /ssiadmin plus the SSI
     * suffix is the SSI administration.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        String uri = ((Request) req).URI();
        String alias = ServletExec.getSSISuffixAlias(info);
        // The first character of the suffix alias is dropped before it is appended to "/ssiadmin"
        // to form the administration URI.
        if (alias != null && uri.equals("/ssiadmin" + alias.substring(1)))
        {
            SSIAdmin.admin(this, req, res);
            return;
        }
        String path = req.getRealPath(uri);
        byte[] page = ReadPage(path);
        if (page == null)
        {
            res.sendError(res.SC_NOT_FOUND, "Not Found");
            return;
        }
        res.setContentType("text/html");
        ServletOutputStream out = res.getOutputStream();
        // 8859_1 turns each byte into exactly one char, so positions found in data and lower are
        // also byte offsets into page, which out.write relies on.
        String data = new String(page, "8859_1");
        String lower = data.toLowerCase();
        int i = 0;
        while (true)
        {
            int ssi = lower.indexOf("<!--#", i);
            int tag = lower.indexOf("<servlet ", i);
            // Takes whichever marker comes first; when neither is found, next is -1.
            int next = (ssi == -1 || (tag != -1 && tag < ssi)) ? tag : ssi;
            // A directive ends at "-->" and a servlet tag ends at "</servlet>"; if the first
            // marker has no end, scanning stops and the rest of the page is copied literally.
            int end = (next == -1) ? -1 : (next == ssi) ? data.indexOf("-->", next) : lower.indexOf("</servlet>", next);
            if (end == -1)
                break;
            out.write(page, i, next - i);
            if (next == ssi)
            {
                command(req, out, data.substring(next + 5, end), path);
                // Skips the three characters of "-->"; for "<!--#echo var=\"X\" -->" command
                // receives "echo var=\"X\" ".
                i = end + 3;
            }
            else
            {
                // 10 is the length of "</servlet>", so the tag text handed on includes its closing
                // tag.
                i = end + 10;
                // each servlet tag runs in a thread of the virtual server's thread group
                ServletThread t = new ServletThread(info.threadGroup, this, req, res, data.substring(next, i));
                t.start();
                // Joining makes the servlet's output appear before the text that follows the tag;
                // an interruption just ends the wait.
                try { t.join(); } catch (InterruptedException e) { }
            }
        }
        // Copies whatever follows the last handled marker, or the whole page when it has none.
        out.write(page, i, page.length - i);
    }

    /**
     * The first word of the directive is its name and the rest is parsed into attributes with
     * lowercase names. include, echo with var, and counter with var are handled; any other
     * directive, or an include whose file cannot be read, is logged and replaced by ERROR.
     */
    private void command(HttpServletRequest req, ServletOutputStream out, String cmd, String path)
        throws IOException
    {
        cmd = cmd.trim();
        int sp = 0;
        while (sp < cmd.length() && !Character.isWhitespace(cmd.charAt(sp)))
            sp++;
        String name = cmd.substring(0, sp).toLowerCase();
        Hashtable attrs = parseAttributes(cmd.substring(sp), true);
        String var = (String) attrs.get("var");
        if (name.equals("include"))
        {
            String file = (String) attrs.get("virtual");
            // A virtual path beginning with "/" is mapped through the request; any other virtual
            // or file value is taken relative to the including page's folder, so file="b.html" in
            // /www/a/p.shtml reads /www/a/b.html.
            if (file != null && file.startsWith("/"))
                file = req.getRealPath(file);
            else
            {
                if (file == null)
                    file = (String) attrs.get("file");
                if (file != null)
                    file = new File(new File(path).getParent(), file).getPath();
            }
            // When nothing could be read, control falls through to the log line and the error text
            // at the end.
            byte[] b = (file == null) ? null : ReadFile(file);
            if (b != null)
            {
                out.write(b);
                return;
            }
        }
        else if (name.equals("echo") && var != null)
        {
            // Each known variable is printed directly; any other name prints "(none)".
            if (var.equals("DATE_LOCAL"))
                out.print(new Date().toString());
            else if (var.equals("DATE_GMT"))
                out.print(new Date().toGMTString());
            else if (var.equals("DOCUMENT_NAME"))
                out.print(new File(path).getName());
            else if (var.equals("DOCUMENT_URI"))
                out.print(((Request) req).URI());
            else if (var.equals("LAST_MODIFIED"))
                out.print(new Date(new File(path).lastModified()).toString());
            else
                out.print("(none)");
            return;
        }
        else if (name.equals("counter") && var != null)
        {
            // show="zero" prints getCounterZero; otherwise the counter value is printed and
            // incremented unless increment="no".
            if ("zero".equalsIgnoreCase((String) attrs.get("show")))
                out.print(String.valueOf(counters.getCounterZero(req, var)));
            else
                out.print(counters.getCounterValue(req, var, !"no".equalsIgnoreCase((String) attrs.get("increment"))));
            return;
        }
        ServletExec.Log(serverHost, "SSIServlet: couldn't process <!--#" + cmd + " --> in " + path);
        out.print(ERROR);
    }

    /**
     * The page's contents, from the file cache when it holds them.
     */
    private byte[] ReadPage(String path)
    {
        // The cache is asked only when caching is enabled; on a miss the file is read from disk
        // and offered to the cache.
        SSIFileCacheInfo fci = fileCache.fileCacheEnabled ? fileCache.cachedFileInfo(path) : null;
        if (fci != null)
            return fci.contents;
        byte[] b = ReadFile(path);
        if (b != null)
            fileCache.cacheFile(path, b);
        return b;
    }

    private static byte[] ReadFile(String path)
    {
        try
        {
            File f = new File(path);
            // Anything that is not a regular file yields null, which service answers with 404.
            if (!f.isFile())
                return null;
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int n = 0;
            // A single read may return fewer bytes than asked for, so reading repeats until the
            // buffer is full or the stream ends.
            for (int c; n < b.length && (c = in.read(b, n, b.length - n)) != -1; n += c)
                ;
            in.close();
            return b;
        }
        catch (IOException e)
        {
            // A read error is treated like a missing file.
            return null;
        }
    }

    /**
     * name=value, name="value" or name='value' pairs.
     */
    private static Hashtable parseAttributes(String s, boolean lowerNames)
    {
        // Each '=' starts a pair whose name is the text since the end of the previous value. A
        // quoted value runs to the matching quote, or to the end if the quote never closes; an
        // unquoted value ends at whitespace or '>'. For example, " virtual=\"/x.html\" var=DATE"
        // gives virtual to /x.html and var to DATE, and a repeated name keeps its last value.
        Hashtable h = new Hashtable();
        int i = 0, n = s.length();
        for (int eq; (eq = s.indexOf('=', i)) != -1; )
        {
            String name = s.substring(i, eq).trim();
            for (i = eq + 1; i < n && Character.isWhitespace(s.charAt(i)); i++)
                ;
            int end;
            String value;
            if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\''))
            {
                end = s.indexOf(s.charAt(i), i + 1);
                if (end == -1)
                    end = n;
                value = s.substring(i + 1, end);
                // Math.min keeps i within the string when the closing quote was missing.
                i = Math.min(end + 1, n);
            }
            else
            {
                for (end = i; end < n && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '>'; end++)
                    ;
                value = s.substring(i, end);
                i = end;
            }
            h.put(lowerNames ? name.toLowerCase() : name, value);
        }
        return h;
    }

    public void ssiTagHandler(HttpServletRequest request,
                              HttpServletResponse response,
                              String data)
        throws ServletException, IOException
    {
        parseJHTMLServletTag(request, response, data);
    }

    public void parseJHTMLServletTag(HttpServletRequest request,
                                     HttpServletResponse response,
                                     String servletTag)
        throws ServletException, IOException
    {
        // <servlet name=.. code=.. initArg=..> <param name=.. value=..> </servlet>
        String lower = servletTag.toLowerCase();
        // gt ends the opening tag, and substring(8) skips the eight characters of "<servlet" so
        // that only its attributes are parsed.
        int gt = servletTag.indexOf('>');
        // Names keep their case here; code and name are matched ignoring case below.
        Hashtable attrs = parseAttributes(servletTag.substring(8, gt), false);
        Hashtable initArgs = new Hashtable();
        String name = null, code = null;
        for (Enumeration e = attrs.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase("code"))
                code = (String) attrs.get(key);
            else if (key.equalsIgnoreCase("name"))
                initArgs.put("name", name = (String) attrs.get(key));
            else
                initArgs.put(key, attrs.get(key));
        }

        // the <param>s are request parameters while the servlet runs
        Request req = (Request) request;
        // Called before req.parameters is read and saved; its result is discarded.
        req.getParameterNames();
        Hashtable saved = req.parameters;
        // The tag works on a copy so its params do not stay in the page's request; the finally
        // block puts the saved table back.
        req.parameters = (Hashtable) saved.clone();
        // Scans every "<param" after the opening tag; p + 6 skips that word to reach the
        // attributes.
        for (int p = lower.indexOf("<param", gt); p != -1; p = lower.indexOf("<param", p + 6))
        {
            int end = servletTag.indexOf('>', p);
            Hashtable param = parseAttributes(servletTag.substring(p + 6, (end == -1) ? servletTag.length() : end), true);
            // Only params with both a name and a value count; each becomes a one-element array and
            // replaces any parameter of the same name.
            if (param.get("name") != null && param.get("value") != null)
                req.parameters.put(param.get("name"), new String[] { (String) param.get("value") });
        }
        try
        {
            // a configured servlet or a class in the servlets folder or class path,
            // else a new instance of code, kept under its name
            GenericServlet servlet = (name != null) ? ServletExec.getServlet(name, info) : null;
            if (servlet == null && code != null)
            {
                if (code.endsWith(".class"))
                    code = code.substring(0, code.length() - 6);
                try
                {
                    servlet = (GenericServlet) new ServletClassLoader(info.getServletsFolder()).loadClass(code, true).newInstance();
                }
                catch (Exception e)
                {
                    ServletExec.Log(serverHost, "SSIServlet: couldn't load " + code + ": " + e);
                }
                if (servlet != null)
                {
                    // The new servlet is initialized with the tag's other attributes as init args
                    // and, when named, stored in info.servlets under that name.
                    servlet.init(new SSIConfig(ServletExec.context, initArgs));
                    if (name != null)
                        info.servlets.put(name, servlet);
                }
            }
            if (servlet == null)
            {
                ServletExec.Log(serverHost, "SSIServlet: couldn't find the servlet of " + servletTag.substring(0, gt + 1));
                response.getOutputStream().print(ERROR);
                return;
            }
            Response res = new Response(req, info);
            // Servlets listed in servletsUntrusted run in the untrusted thread group, all others
            // in the server's normal group.
            ThreadGroup group = (name != null && info.servletsUntrusted.containsKey(name)) ? info.untrustedThreadGroup : info.threadGroup;
            ServletThread t = new ServletThread(group, servlet, req, res);
            t.start();
            try { t.join(); } catch (InterruptedException e) { }
            // Only the body is copied into the page; status, headers and cookies set by the
            // servlet are dropped.
            response.getOutputStream().write(res.getBody());
            if (name == null)
                servlet.destroy();
        }
        finally
        {
            // The page's own parameters are restored even when running the servlet throws.
            req.parameters = saved;
        }
    }
}
