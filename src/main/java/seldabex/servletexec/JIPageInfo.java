/*
 * Pairs a servlet instance with a last-modified time and the absolute millisecond time of its next
 * check.
 */
package seldabex.servletexec;

import javax.servlet.GenericServlet;

public final class JIPageInfo {
     
     public GenericServlet servlet;
     public long lastModified;
     public long pageCheckTime;
     
     public JIPageInfo(GenericServlet servlet, long lastModified, int checkInterval) {
          this.servlet = servlet;
          this.lastModified = lastModified;
          // checkInterval is in seconds. For example, 30 gives the current time plus 30000 ms.
          pageCheckTime = System.currentTimeMillis() + (checkInterval * 1000);
     }

}
