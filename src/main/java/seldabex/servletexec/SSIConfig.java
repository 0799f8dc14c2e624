/*
 * Supplies a servlet's configuration from a context and a Hashtable of init parameters, reading
 * each parameter as a String and taking the servlet name from the entry under name.
 */
package seldabex.servletexec;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public final class SSIConfig implements ServletConfig {
    private ServletContext context;
    private Hashtable initParms;

    public SSIConfig(ServletContext context, Hashtable initParms) {
		this.context = context;
		this.initParms = initParms;
    }

    public ServletContext getServletContext () {
		return context;
    }

    public String getInitParameter(String name) {
		return (String) initParms.get(name);
    }

    public Enumeration getInitParameterNames() {
		return initParms.keys();
    }

    public String getServletName() {
		return (String) initParms.get("name");
    }
}
