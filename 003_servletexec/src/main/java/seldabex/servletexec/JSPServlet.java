package seldabex.servletexec;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>JSPServlet</code> is a class that represents a JavaServer Pages file
 * that is run in the ServletExec environment.
 * This class is not part of the Servlet API, it is only used to
 * share functionality between the servlet API and generated Java code that
 * runs in the ServletExec environment.
 */

public final class JSPServlet extends javax.servlet.http.HttpServlet
{
public JSPServlet() {
	super();
}
public  void setProperties(Object bean, HttpServletRequest request) {}

public  void setProperty(Object bean, String propertyName, String requestParam) {}

public  void beanInit(Object bean) {}

public  void beanService(Object bean, HttpServletRequest req, HttpServletResponse resp) {}

public  byte[] getFileData(String fileName) { return null; }

public  byte[] getIncludeFileData(String fileName) { return null; }

public static String toString( Object bean ) { return null; }
public static String toString( char[] buff ) { return null; }
public static String toString( boolean data ) { return null; }
public static String toString( char data ) { return null; }
public static String toString( int data ) { return null; }
public static String toString( long data ) { return null; }
public static String toString( float data ) { return null; }
public static String toString( double data ) { return null; }
}
