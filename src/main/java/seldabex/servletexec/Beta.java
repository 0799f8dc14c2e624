/*
 * Keeps a fixed expiry date and three ways to report expiry: a console banner with a flag check,
 * the date formatted on demand, and a ready-made HTML error reply. expired() returns only the
 * static flag. Neither the flag nor expiredDate is derived from the date constants. Only
 * getExpiredDate(int) reads those constants.
 */
package seldabex.servletexec;

import java.text.DateFormat;
import java.util.Calendar;

public class Beta {
     
     public static final boolean BETA = false;
              
     private static final int EXPIRY_YEAR = 1998;
     /**
      * Calendar.set takes zero-based months, so this value is one less than the usual month
      * number.
      */
     private static final int EXPIRY_MONTH = 9; // 0 = January
     private static final int EXPIRY_DAY = 31;
     
     private static boolean hasExpired = false;
     private static String expiredDate;
 
     /**
      * Prints the banner to standard output on every call while the flag is set, and then returns
      * the flag. A caller that polls repeatedly will therefore print the banner repeatedly.
      */
     public static boolean expired() {
          if (hasExpired) {
               System.out.println(" ");
               System.out.println("*******************************************************************");
               System.out.println("******                                                       ******");
               System.out.println("******      This ServletExec beta has expired.  Visit        ******");
               System.out.println("******  www.vendor.example to upgrade to the latest version. ******");
               System.out.println("******                                                       ******");
               System.out.println("*******************************************************************");
               System.out.println(" ");
          }
          return hasExpired;
     }
              
     public static String getExpiredDate() {
          return expiredDate;
     }
          
     /**
      * Builds the date afresh on each call. Calendar.getInstance starts from the current moment
      * and only the year, month and day are replaced. The style is a DateFormat constant such as
      * DateFormat.SHORT and is formatted in the default locale.
      */
     public static String getExpiredDate(int style) {
          Calendar cal = Calendar.getInstance();
          DateFormat dateFormatter = DateFormat.getDateInstance(style);
          cal.set(EXPIRY_YEAR, EXPIRY_MONTH, EXPIRY_DAY);
          return dateFormatter.format(cal.getTime());
     }
          
     /**
      * Returns a complete raw HTTP/1.0 response, status line and headers included, with status 200
      * rather than an error code. The body is turned into bytes with the platform default charset.
      */
     public static byte[] getExpiredReply() { 
          StringBuffer reply = new StringBuffer();
          
          reply.append("HTTP/1.0 200 OK\r\n");
          reply.append("Server: ");
          
          // Only server types 4 and 6 get a name; any other value leaves the Server header empty
          // but still present.
          switch (ServletExec.context.getServerType()) {
               case 4:
                    reply.append("Netscape WAI");
                    break;
               case 6:
                    reply.append("Apache");
                    break;
          }
     
          reply.append("\r\n");
          reply.append("MIME-Version 1.0\r\n");
          reply.append("Content-type: text/html\r\n\r\n");
          reply.append("<html><head><title>ServletExec Beta Has Expired</title></head><body bgcolor=#ffffff>");
          reply.append("<center><h2><font color=#FF0000>ServletExec Beta Has Expired</font></h2>");
          reply.append("<p>The request could not be processed because the ServletExec beta has expired.");
          reply.append("<p>Please contact the site administrator.</center></body></html>");
          return reply.toString().getBytes();
     }
}
