/*
 * Adapts a PipedInputStream to the servlet input API, so a servlet reads whatever is written into
 * the connected pipe; each read, availability query and close is forwarded to the pipe.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;

import javax.servlet.ServletInputStream;

public class SEPipedInputStream
   extends ServletInputStream   {

    private PipedInputStream pipe;

    public SEPipedInputStream(PipedInputStream p)  {
        pipe = p;
    }

    /**
     * Copies bytes until len are stored, the pipe ends, or a newline is copied into b; returns the
     * count, or -1 when none was read, so "ab\nc" with len 10 gives 3.
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
        int total = 0;
        // A non-positive len returns 0, not -1, without touching the pipe.
        if (len <= 0)
            return 0;
        int i;
        while ((total < len) && ((i = read()) != -1)) {
            b[off++] = (byte)i;
            total++;
            if (i == '\n')
                break;
        }

        return (total > 0) ? total : -1;
    }

    public int read() throws IOException {
        return pipe.read();
    }



	public int read(byte b[]) throws IOException {
        return pipe.read(b, 0, b.length);
    }

	public int read(byte b[], int off, int len) throws IOException {
        return pipe.read(b, off, len);
	}

	public int available() throws IOException  {
        return pipe.available();
    }

    public void close() throws IOException {
        pipe.close();
    }

}
