/*
 * Answers the servlet context calls of all virtual servers from one object. Calls that depend on
 * the server find its ServerHostInfo from the current thread's group name, while attributes sit in
 * one table that all servers share. Paths map onto the document root kept in WAIRequest.root, and
 * log entries go to the host's Logger with a date and host prefix. Dispatchers, init parameters
 * and other contexts are not provided: those calls return null, an empty enumeration or this
 * object.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The engine's ServletContext. The virtual server of a call is the name of
 * the current thread group, as servlets run in their server's group.
 */
public final class SEServletContext implements ServletContext {

    private int serverType;
    private String serverInfo = "ServletExec/2.0";
    private Hashtable attributes = new Hashtable();

    public SEServletContext(int serverType) {
	this.serverType = serverType;
    }

    /**
     * 0 = IIS, 4 = Netscape WAI, 5 = WebSTAR, 6 = Apache, 7 = out of process
     */
    public int getServerType() {
	return serverType;
    }

    public String getServerInfo() {
	return serverInfo;
    }

    public void setServerInfo(String info) {
	serverInfo = info;
    }

    private ServerHostInfo currentHost() {
	// A host's servlets run in its thread group or in one named "untrusted-" plus the host name.
	// The 10-character prefix is cut, so "untrusted-www" resolves to "www". Any name not in
	// serverHosts falls back to the "default" host.
	String name = Thread.currentThread().getThreadGroup().getName();
	if (name.startsWith("untrusted-"))
	    name = name.substring(10);
	ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(name);
	return (shi != null) ? shi : (ServerHostInfo)ServletExec.serverHosts.get("default");
    }

    public javax.servlet.GenericServlet loadConfiguredServlet(String name, ServerHostInfo shi) throws ServletException {
	try {
	    return ServletExec.LoadServlet(name, shi);
	} catch (ServletException e) {
	    throw e;
	} catch (Exception e) {
	    throw new ServletException(name + ": " + e);
	}
    }

    public Servlet getServlet(String name) throws ServletException {
	Servlet servlet = ServletExec.getServlet(name, currentHost());
	// In Lite mode (mode 1) the SSIServlet is hidden from other servlets.
	return (ServletExec.mode == 1 && servlet instanceof SSIServlet) ? null : servlet;
    }

    public Enumeration getServlets() {
	return currentHost().servlets.elements();
    }

    public Enumeration getServletNames() {
	return currentHost().servlets.keys();
    }

    public String getMimeType(String file) {
	return ServletExec.getMimeType(file);
    }

    public String getRealPath(String path) {
	// Roots are keyed by host name; a host with no root of its own uses the "default" root.
	String root = (String)WAIRequest.root.get(currentHost().serverHost);
	if (root == null)
	    root = (String)WAIRequest.root.get("default");
	// Slashes become the platform separator and one leading separator is dropped. With FS "/" and
	// root "/web/", the path "/a/b.html" gives "/web/a/b.html".
	path = path.replace('/', ServletExec.FS.charAt(0));
	return path.startsWith(ServletExec.FS) ? root + path.substring(1) : root + path;
    }

    public void log(String msg) {
	ServerHostInfo shi = currentHost();
	shi.logger.log("[" + new Date() + "] (" + shi.serverHost + ") " + msg);
    }

    public void log(Exception e, String msg) {
	log(msg + ": " + e);
    }

    public void log(String msg, Throwable t) {
	log(msg + ": " + t);
    }

    public Object getAttribute(String name) {
	return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
	return attributes.keys();
    }

    public void setAttribute(String name, Object value) {
	attributes.put(name, value);
    }

    public void removeAttribute(String name) {
	attributes.remove(name);
    }

    public ServletContext getContext(String uri) {
	return this;
    }

    public String getInitParameter(String name) {
	return null;
    }

    public Enumeration getInitParameterNames() {
	return new Vector().elements();
    }

    public int getMajorVersion() {
	return 2;
    }

    public int getMinorVersion() {
	return 2;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
	return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
	return null;
    }

    public URL getResource(String path) throws MalformedURLException {
	File f = new File(getRealPath(path));
	// A path with no file behind it gives null rather than a URL.
	return f.exists() ? f.toURL() : null;
    }

    public InputStream getResourceAsStream(String path) {
	// Any failure to open, such as a missing file, gives null instead of an exception.
	try {
	    return new FileInputStream(getRealPath(path));
	} catch (Exception e) {
	    return null;
	}
    }
}
