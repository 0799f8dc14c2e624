package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.ServletException;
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
    public String serverHost;
    public ServerHostInfo info;
    public SSICounters counters;
    public SSIFileCache fileCache;

    public void ssiTagHandler(HttpServletRequest request,
                              HttpServletResponse response,
                              String data)
        throws ServletException, IOException { }

    public void parseJHTMLServletTag(HttpServletRequest request,
                                     HttpServletResponse response,
                                     String servletTag)
        throws ServletException, IOException { }
}
