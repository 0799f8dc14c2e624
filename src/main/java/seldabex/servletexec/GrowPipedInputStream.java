/*
 * A piped input stream that starts with a larger buffer and enlarges it as bytes arrive.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class GrowPipedInputStream extends PipedInputStream {
     
     private static final int BUFFER_SIZE = 16384;

     public GrowPipedInputStream(PipedOutputStream source) throws IOException {
          super(source);
          // Replaces the buffer allocated by the superclass constructor before any byte can be
          // received.
          buffer = new byte[BUFFER_SIZE];
     }
     
     public GrowPipedInputStream() {
          buffer = new byte[BUFFER_SIZE];
     }
     
     /**
      * When in+1 reaches the buffer length, the buffer grows by BUFFER_SIZE and old bytes are
      * copied to the same offsets, keeping in and out valid. For example, at in = 16383 it grows
      * to 32768.
      */
     protected synchronized void receive(int b) throws IOException {
          // check for available space, if none then expand
          if (in + 1 == buffer.length) {
               byte[] temp = new byte[buffer.length + BUFFER_SIZE];
               System.arraycopy(buffer, 0, temp, 0, buffer.length);
               buffer = temp;
          }
          super.receive(b);
     }
     
}
