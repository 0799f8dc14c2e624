package seldabex.servletexec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream subclass for use with WSAPI_SocketImpl class
 *
 * @see     seldabex.servletexec.WSAPI_SocketImpl
 */

public class WSAPI_OutputStream extends OutputStream
{
	private WSAPI_SocketImpl	socket;
        private int stream;

	/**
	 * Constructs WSAPI_OutputStream object
	 * @param		sockImpl   WSAPI_SocketImpl for this stream
	 */

	WSAPI_OutputStream (WSAPI_SocketImpl sockImpl, int stream)
	{
		socket = sockImpl;
                this.stream = stream;
	}

	/**
	 * Writes the specified byte to the output stream.
	 *
	 * @param   b   the byte.
	 */

	public void write (int b) throws IOException
	{
            // Keeps only the low eight bits, and each single byte costs one native write.
            byte buf[] = new byte[1];
            buf[0] = (byte)(b & 0xff);
            write(buf);
	}

	/**
	 * Writes the specified bytes to the output stream.
	 *
	 * @param   b   the bytes.
	 */

        public void write(byte b[]) throws IOException
        {
            byte ret;
            ret = WSNativeLib.writeStream(socket.getPb(), stream,
               b, b.length);
            // Any native status other than OK becomes an IOException carrying that status.
            if (ret != WSNativeLib.OK)
               throw new IOException("Error writing WSAPI_OutputStream: " + ret);
	}

	/**
	 * Writes count bytes starting at offset to the output stream.
	 *
	 * @param   b   the bytes.
	 */

        public void write(byte b[], int offset, int count) throws IOException
        {
            // Copied into an exact-size array because write(byte[]) sends the whole array length.
            byte buf[] = new byte[count];
            System.arraycopy(b, offset, buf, 0, count);
            write(buf);
	}


	/**
	 * Closes the output stream.
	 */

	public void close () throws IOException
	{
	    socket.closeOutputStream();
	}
}
