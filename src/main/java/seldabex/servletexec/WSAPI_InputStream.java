/*
 * Reads request data from a native stream through WSNativeLib, identified by the socket's
 * parameter block and a stream number. The single-byte and ranged reads both funnel into
 * read(byte[]), which polls available() every 50 ms until data is reported, then copies whatever
 * array the native read returns; an IOException from the native read comes back as -1.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream subclass for use with WSAPI_SocketImpl class
 *
 * @see     seldabex.servletexec.WSAPI_SocketImpl
 */

public class WSAPI_InputStream extends InputStream
{
	private WSAPI_SocketImpl  socket = null;
        /**
         * Stream number passed to WSNativeLib to pick which native stream this object reads.
         */
        private int stream;

	/**
	 * Constructs WSAPI_InputStream object
	 * @param		sockImpl	WSAPI_SocketImpl for this stream
	 */

	WSAPI_InputStream (WSAPI_SocketImpl  sockImpl, int stream)
	{
		socket = sockImpl;
                this.stream = stream;
	}

        public int read() throws IOException
        {
           byte b[] = new byte[1];
           int i = read(b, 0, 1);

          // Masking keeps the range 0..255, so a 0xFF byte returns 255 rather than the end marker
          // -1.
          if (i == 1)
             return b[0] & 0xff;
          else
          {
             return -1;
          }
        }

        public int read(byte b[]) throws IOException
        {
           byte data[];
           try
           {
              // wait until content is available before reading
              while (available()==0)
              {
                 try
                 {
                    // Interrupts are ignored, and the loop keeps waiting until available() reports
                    // data.
                    Thread.sleep(50);
                 }
                 catch (InterruptedException ex)
                 {
                 }
              }

              // Asks for up to b.length bytes; the length of the returned array is reported as the
              // count read.
              data = WSNativeLib.readStream(socket.getPb(), stream, b.length);
           }
           catch (IOException ex)
           {
              return -1;
           }
           if (data != null)
           {
              System.arraycopy(data, 0, b, 0, data.length);
              return data.length;
           }
           else
           {
              return -1;
           }
        }

        public int read
             (byte b[], int off, int len) throws IOException
        {
           // Reads into a temporary buffer of len bytes, then copies the count read into b
           // starting at off.
           byte buf[] = new byte[len];
           int count = read(buf);

           if (count > 0 && b != null)
           {
               System.arraycopy(buf, 0, b, off, count);
           }
           return count;

        }

	/**
	 * Returns the number of bytes available for reading.
	 */

	public int available () throws IOException
	{
            return socket.available();
	}

	/**
	 * Closes the input stream.
	 */

	public void close () throws IOException
	{
            socket.closeInputStream();
	}
}
