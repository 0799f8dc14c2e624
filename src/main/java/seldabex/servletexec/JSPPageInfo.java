/*
 * Holds one cached JSP page: the servlet built from it, the file's modification time and bytes,
 * and the time when the page is next due to be checked.
 */
package seldabex.servletexec;

import javax.servlet.GenericServlet;

public final class JSPPageInfo {
     
     public GenericServlet servlet;
     public long lastModified;
     public long pageCheckTime;
     public byte[] filedata;
     
     public JSPPageInfo(GenericServlet servlet, long lastModified, int checkInterval, byte[] filedata) {
          this.servlet = servlet;
          this.lastModified = lastModified;
          // checkInterval is in seconds, so 30 puts the check time 30000 ms after now.
          pageCheckTime = System.currentTimeMillis() + (checkInterval * 1000);
          this.filedata = filedata;
     }

     // an include file: only its data is cached
     public JSPPageInfo(long lastModified, byte[] filedata) {
          this.lastModified = lastModified;
          pageCheckTime = System.currentTimeMillis();
          this.filedata = filedata;
     }

}
