/*
 * Implements ServletConfig over two parallel vectors, argNames and argValues, in which a value
 * sits at the same index as its name; the context is fixed when the object is built.
 */
package seldabex.servletexec;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a servlet: its class, code base, init arguments
 * and whether it is loaded at startup.
 */
public final class JSServletConfig implements ServletConfig {
    private ServletContext context;
    public String cName = "";
    public String cBase = "";
    public Vector argNames = new Vector();
    public Vector argValues = new Vector();
    public boolean ldAtInit = false;

    public JSServletConfig(ServletContext context) {
	this.context = context;
    }

    public JSServletConfig(ServletContext context, String cName, String cBase,
			   String loadAtInit, Vector argNames, Vector argValues) {
	this.context = context;
	this.cName = cName;
	// A null code base becomes empty, so callers can test its length; LoadServlet treats a
	// non-empty base as untrusted.
	this.cBase = (cBase != null) ? cBase : "";
	// Only "yes", in any letter case, sets load-at-startup; loadAtInit must not be null.
	this.ldAtInit = loadAtInit.equalsIgnoreCase("yes");
	this.argNames = argNames;
	this.argValues = argValues;
    }

    public ServletContext getServletContext() {
	return context;
    }

    public String getInitParameter(String name) {
	// indexOf compares with equals, so if a name repeats, the first one wins.
	int i = argNames.indexOf(name);
	return (i != -1) ? (String)argValues.elementAt(i) : null;
    }

    public Enumeration getInitParameterNames() {
	return argNames.elements();
    }

    public String getServletName() {
	return cName;
    }
}
