package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
*** <CODE>MultiForm</CODE> reads a <CODE>multipart/form-data</CODE> body and
*** returns its fields one at a time as <CODE>FormData</CODE> objects.
*** @see FormData
**/

public class MultiForm {
     /**
      * A line longer than this comes back from readLine in pieces.
      */
     private static final int BUFFER_SIZE = 8192;

     private FormInputStream input;
     private String boundary;
     private boolean initPassed = false;

     /**
     *** Reads the first boundary line of the body.
     *** @see #getInitPassed
     **/
     public MultiForm(InputStream in) throws IOException {
          byte[] buf = new byte[BUFFER_SIZE];
          int result;

          input = new FormInputStream(in);

          // skip any preamble up to the first boundary
          while ((result = readLine(input, buf, 0, buf.length)) != -1) {
               String line = trimLine(new String(buf, 0, result));
               // Preamble lines are skipped. The boundary is kept with its leading "--". With no
               // such line, initPassed stays false and no field is returned.
               if (line.startsWith("--") && line.length() > 2) {
                    boundary = line;
                    // The stream needs the boundary to recognise the closing "--boundary--" line.
                    input.boundary = boundary;
                    initPassed = true;
                    break;
               }
          }
     }

     /**
     *** @return <CODE>true</CODE> if the body starts with a boundary line.
     **/
     public boolean getInitPassed() {
          return initPassed;
     }

     /**
     *** Reads the headers of the next field.  The data of the previous field
     *** must have been read or flushed.
     *** @return The next field, positioned at its data, or <CODE>null</CODE>
     *** after the closing boundary.
     **/
     public FormData getNextFormData() throws IOException {
          if (!initPassed || input.finished) {
               return null;
          }

          Hashtable headers = new Hashtable();
          byte[] buf = new byte[BUFFER_SIZE];
          int result;

          while ((result = readLine(input, buf, 0, buf.length)) != -1) {
               String line = trimLine(new String(buf, 0, result));
               // The blank line ends the headers, so the returned field starts at its data.
               if (line.length() == 0) {
                    return new FormData(input, boundary, headers);
               }

               int colon = line.indexOf(':');
               if (colon > 0) {
                    // Header names are lower-cased, and a repeated name keeps its last value.
                    // Lines with no colon, or starting with one, are ignored.
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
               }
          }
          // Input that ends inside a header block gives null.
          return null;
     }

     /**
     *** Reads a line, up to and including the '\n', or <CODE>len</CODE> bytes.
     *** The closing boundary of a <CODE>MultiForm</CODE> is returned as a plain
     *** boundary line, so that the data of the last field ends like the others.
     *** @return The number of bytes read, or -1 at the end of the input.
     **/
     public static int readLine(BufferedInputStream in, byte[] b, int off, int len) throws IOException {
          int count = 0;
          int c;

          while (count < len && (c = in.read()) != -1) {
               b[off + count++] = (byte) c;
               if (c == '\n') {
                    break;
               }
          }
          if (count == 0) {
               return -1;
          }
          if (in instanceof FormInputStream) {
               // This may rewrite the closing boundary inside b and shorten count.
               count = ((FormInputStream) in).checkClosingBoundary(b, off, count);
               // a full buffer ending in '\r' leaves it to the next line, so that
               // the "\r\n" before a boundary is never split (FormData drops it)
               if (count == len && count > 1 && b[off + count - 1] == '\r') {
                    ((FormInputStream) in).unread();
                    count--;
               }
          }
          return count;
     }

     private static String trimLine(String line) {
          int end = line.length();
          if (end > 0 && line.charAt(end - 1) == '\n') {
               end--;
          }
          if (end > 0 && line.charAt(end - 1) == '\r') {
               end--;
          }
          return line.substring(0, end);
     }

     private static class FormInputStream extends BufferedInputStream {
          String boundary;
          boolean finished = false;

          FormInputStream(InputStream in) {
               super(in);
          }

          // gives back the last byte read
          void unread() {
               // Only valid right after read(), while the byte just read is still in the buffer.
               pos--;
          }

          // "--boundary--" ends the body: report it as "--boundary\r\n"
          int checkClosingBoundary(byte[] b, int off, int count) {
               if (boundary == null || finished) {
                    return count;
               }
               int n = boundary.length();
               // The closing line is "--" plus line end, so 2 to 4 bytes longer than the boundary.
               // For the boundary "--AB" (n = 4), "--AB--\r\n" is 8 bytes.
               if (count < n + 2 || count > n + 4) {
                    return count;
               }
               if (!trimLine(new String(b, off, count)).equals(boundary + "--")) {
                    return count;
               }
               // Once set, getNextFormData returns null and no later line is checked.
               finished = true;
               // This is n + 2 bytes. Since count is at least n + 2, the copy stays inside the
               // bytes already read.
               byte[] line = (boundary + "\r\n").getBytes();
               System.arraycopy(line, 0, b, off, line.length);
               return line.length;
          }
     }
}
