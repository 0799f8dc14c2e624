package seldabex.servletexec;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Response implements HttpServletResponse
{
/**
 * This method call another page
 *
 * @param target - location of the target JSP file
 */
public void callPage(String target, HttpServletRequest req) 
												throws java.io.IOException,
												       javax.servlet.ServletException {}
public ServletOutputStream getOutputStream() throws java.io.IOException { return null; }
public void setContentLength(int len) {}
public void setContentType(String type) {}

public boolean containsHeader(java.lang.String name) { return false; }
public void setStatus(int sc, String sm) {}

public void setStatus(int sc) {}

public void setHeader(java.lang.String name, java.lang.String value) {}
public void setIntHeader(java.lang.String name, int value) {}
public void setDateHeader(java.lang.String name, long value) {}
public void sendError(int sc, java.lang.String msg) throws java.io.IOException {}

public void sendError(int sc) throws java.io.IOException {}

public void sendRedirect(java.lang.String location) throws java.io.IOException {}

public java.io.PrintWriter getWriter() throws java.io.IOException { return null; }

public java.lang.String getCharacterEncoding() { return null; }
public void addCookie(Cookie cookie) {}

public String encodeUrl( String url ) { return null; }

public String encodeRedirectUrl( String url ) { return null; }
}
