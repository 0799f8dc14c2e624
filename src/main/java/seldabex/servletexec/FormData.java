package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

/**
*** <CODE>FormData</CODE> is a class which provides access to the headers and
*** data contents of a field in a <CODE>multipart</CODE> form.
**/

class FormData {
     private static final int STRING_BUFFER_SIZE = 1024;
     private static final int STREAM_BUFFER_SIZE = 1024;
     
     /**
      * This stream is shared by all fields of the form. Each read method consumes this field up to
      * and including its boundary line, so only one of getData, writeData or flushData can be used
      * per field.
      */
     private BufferedInputStream input;
     private Hashtable headers;
     private String boundary;
     
     public FormData(BufferedInputStream input, String boundary, Hashtable headers) {
          this.input = input;
          this.headers = headers;
          this.boundary = boundary;
     }
     
     /**
     *** Get a header value for the specified header name.
     *** @return The header value, or <CODE>null</CODE> if a header with the
     *** specified name does not exist.
     **/
     public String getHeader(String name) {
          String result = null;
          
          if (headers != null) {
               // The lookup uses the lowercased name, so the table must hold lowercase keys. A
               // null name throws NullPointerException.
               result = (String) headers.get(name.toLowerCase());
          }
          return result;
     }
     
     /**
     *** Get the data from the field as a <CODE>String</CODE>.
     *** @return The data from the field as a <CODE>String</CODE>.
     **/
     public String getData() {
          StringBuffer fieldData = new StringBuffer(STRING_BUFFER_SIZE);
          if (readData(fieldData)) {
               return fieldData.toString();
          } else {
               // null means readData caught an exception.
               return null;
          }
     }
     
     /**
     *** Write the data from the field to the specified file name.  This method
     *** should be used instead of <CODE>getData()</CODE> to save the contents
     *** of files uploaded from a file input field.
     *** @return <CODE>true</CODE> if the data was successfully written to a file,
     *** <CODE>false</CODE> if an error occurred.
     **/
     public boolean writeData(String fileName) {
          try {
               FileOutputStream fio = new FileOutputStream(fileName);
               BufferedOutputStream bos = new BufferedOutputStream(fio, STREAM_BUFFER_SIZE);
               boolean result = readData(bos);

               // Closing flushes the buffered bytes. The file is kept even when readData returned
               // false.
               bos.close();
               return result;
          } catch (Exception e) {
               System.out.println("writeData() exception: " + e);
               e.printStackTrace();
          }
          return false;
     }
     
     /**
     *** Read the field data from the InputStream and discard.  This must
     *** be done to skip past fields which have not had their data
     *** accessed.
     *** @return <CODE>true</CODE> if the data was successfully flushed,
     *** <CODE>false</CODE> if an error oocurred.
     **/
     public boolean flushData() {
          return readData();
     }
     

     private boolean readData( BufferedOutputStream output ) {
      int  result = -55;
      byte bytes[];
      byte lastBytes[];
      
      try {
        bytes = new byte[8192];                // a BIG buffer
        lastBytes = new byte[2];               // always hold the last two
                        
        boolean hasLastBytes = false;
                
        // A line ends the field only if, without its last two bytes, it equals the boundary
        // exactly. A line that merely starts with the boundary is written as data.
        while ( ( ( result = MultiForm.readLine( input, bytes, 0, bytes.length ) ) != -1 ) &&
                ( ( result - 2 != boundary.length() ) || 
                  ( ! new String( bytes, 0, result - 2 ).equals( boundary ) ) ) ) {

            // The two bytes held back from the previous line were not the line break before the
            // boundary, so they belong to the data.
            if ( hasLastBytes ) {
                // put the buffered bytes into the output stream
                //
                output.write( lastBytes, 0, 2 );
            }
            // Example: data "abc" CRLF followed by the boundary line. "abc" is written, CRLF is
            // held, then the boundary stops the loop, so the CRLF is never written.
            if ( result > 1 ) {
                // set up to capture the last two bytes - if kept buffered
                //
                System.arraycopy( bytes, ( result - 2 ), lastBytes, 0, 2 );
                if ( result > 2 ) {
                    // input bigger than two bytes
                    //
                    output.write(bytes, 0, (result - 2)); // put what's left in the output stream
                }
                hasLastBytes = true;
            }
            else {
                // a tiny leftover
                //
                output.write( bytes, 0, result );
                // A line shorter than two bytes has no line break to hold back, so it is written
                // whole.
                hasLastBytes  = false;
            }
        }
        // Reaching end of stream without a boundary still counts as success.
        return true;
      } catch ( Exception e ) {
          System.out.println("readData( BufferedOutputStream ) exception: " + e );
          System.out.println( "result: " + result );
          e.printStackTrace();
      }
      return false;
     }

     private boolean readData( StringBuffer output ) {
          int result = -55;

          try {
               byte[] buf = new byte[8192];
               
               while( ( result = MultiForm.readLine( input, buf, 0, buf.length ) ) != -1 ) {
                    // Bytes are decoded with the platform default charset, so binary uploads
                    // belong in writeData.
                    String str = new String( buf, 0, result );
                    // Unlike the byte readers, any line that starts with the boundary ends the
                    // field.
                    if ( str.startsWith( boundary ) ) {
                         // remove the \r\n that belongs to the boundary
                         // from the output
                         //
                         output.setLength( output.length() - 2 );
                         return true;
                    } else {
                         output.append( str );
                    }
               }
               // End of stream without a boundary returns everything read so far.
               return true;
          } catch ( Exception e ) {
              System.out.println("readData( StringBuffer ) exception: " + e );
              System.out.println( "result: " + result );
              e.printStackTrace();
          }       
          return false;
     }

     private boolean readData() {
          int result = -55;
          
          try {
               byte[] buf = new byte[8192];
               // Same end test as the byte reader; every line before the boundary is discarded.
               while( ( ( result = MultiForm.readLine( input, buf, 0, buf.length ) ) != -1 ) 
                && ( ( result - 2 != boundary.length() ) || 
                     ( ! new String( buf, 0, result - 2 ).equals( boundary ) ) ) ) {
               }
               return true;
          } catch ( Exception e ) {
              System.out.println("readData() exception: " + e );
              System.out.println( "result: " + result );
              e.printStackTrace();
          }
          return false;
     }
     
     /**
     *** Get the file name associated with the field.
     *** @return The file name associated with the field, or <CODE>null</CODE> if no
     *** file name is found.
     **/
     public String getFileName() {
          String header;
          
          if ((header = getHeader("content-disposition")) != null) {
               int loc;
               int start;
               int end;
               String fileName;
               
               if ((loc = header.indexOf("filename=")) != -1) {
                    // 10 is the length of 'filename="', so the value is expected to be quoted.
                    start = loc + 10; // skip past filename="
                    if ((end = header.indexOf("\"", start)) != -1) {
                         // Example: 'filename="C:\dir\a.txt"' yields "a.txt".
                         fileName = urlDecode(header.substring(start, end));

                         int lastDirSep = fileName.lastIndexOf("/");
                         int lastDosDirSep = fileName.lastIndexOf("\\");
                         
                         // the file name may contain a full path with either
                         // separator; keep only the last component
                         if (lastDirSep > lastDosDirSep) {
                              return fileName.substring(lastDirSep + 1);
                         } else if (lastDosDirSep != -1) {
                              return fileName.substring(lastDosDirSep + 1);
                         } else {
                              return fileName;
                         }
                    }
               }
          }
          return null;
     }
     
     /**
     *** Get the name associated with the field.
     *** @return The name associated with the field, or <CODE>null</CODE> if no
     *** name is found.
     **/
     public String getName() {
          String header;
          
          if ((header = getHeader("content-disposition")) != null) {
               int loc;
               int start;
               int end;
               
               if ((loc = header.indexOf("name=")) != -1) {
                    // 6 is the length of 'name="'. indexOf returns the first match in the header.
                    start = loc + 6; // skip past name="
                    if ((end = header.indexOf("\"", start)) != -1) {
                         return header.substring(start, end);
                    }
               }
          }
          return null;
     }
     
     private static String urlDecode(String src) {
          StringBuffer result = new StringBuffer(src.length());

          for (int pos = 0; pos < src.length(); pos++) {
               char c = src.charAt(pos);
               
               switch (c) {
                    case '+':
                         // a file name is not form-encoded: a plus sign stays
                         result.append(c);
                         break;
                    case '%':
                         // a percent sign that starts no hex escape is part of the name
                         if (pos + 2 >= src.length() || Character.digit(src.charAt(pos + 1), 16) == -1 || Character.digit(src.charAt(pos + 2), 16) == -1) {
                              result.append(c);
                              break;
                         }
                         try {
                              result.append((char) Integer.parseInt(src.substring(pos + 1, pos + 3), 16));
                              pos += 2;
                         } catch (NumberFormatException e) {
                              throw new IllegalArgumentException();
                         }
                         break;
                    default:
                         result.append(c);
                         break;
               }
          }
          return result.toString();
     }
}
