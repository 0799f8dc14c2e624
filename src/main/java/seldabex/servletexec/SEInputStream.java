/*
 * Supplies a request body as a ServletInputStream. Body bytes come first from the request's
 * buffered POST arguments and then from ISAPINativeLib.readClient until the content length is
 * reached. argsRead counts the bytes handed out so far. Past the body, reading depends on the
 * ServletExec settings: on Mac OS with an unbuffered response, WSNativeLib reads further
 * connection data, and every other case throws. read(byte[]) does the work, and read(), the
 * three-argument read and readLine all go through it.
 */
package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class SEInputStream extends ServletInputStream {

  /**
   * Handle passed to every native read or status call for this request.
   */
  private int cmdPB;
  private Request req;
  /**
   * Number of body bytes delivered so far; compared with getContentLength to tell whether body
   * data remains.
   */
  private int argsRead = 0;

  public SEInputStream(int cmdPB,
                       Request req) {
    this.cmdPB = cmdPB;
    this.req = req;
  }

  /**
   * Copies bytes until length is reached or a newline has been stored, and the newline is kept.
   * For input "ab\ncd" and a length of 10 it returns 3. It returns 0 when length is not positive,
   * and -1 when no byte could be read.
   */
  public int readLine(byte[] buffer,
                      int offset,
                      int length) throws IOException {
    int total = 0;
    if (length <= 0)  return 0;
    int c;
    while (total < length && (c = read()) != -1) {
      buffer[offset++] = (byte) c;
      total++;
      if (c == '\n')
        break;
    }
    return ((total > 0) ? total : -1);
  }

  /**
   * Masks the byte to 0..255 so that a 0xFF byte is not mistaken for the -1 end marker.
   */
  public int read() throws IOException {
    byte[] buffer = new byte[1];
    if (read(buffer,0,1) == 1)  return (buffer[0] & 0xff);
	return -1;
  }

  /**
   * Always fills from the start of buffer and returns the count, which is at most buffer.length.
   * On Mac OS without response buffering it polls every 50 ms until available reports data;
   * interrupts are ignored and polling goes on.
   */
  public int read(byte[] buffer) throws IOException {
    byte[] ret;

    try {
	  if(!ServletExec.bufferResponse && ServletExec.OS.equalsIgnoreCase("Mac OS")) {
		// Wait until data is available before reading.
		while(available() == 0) {
		  try {
		    Thread.sleep(50);
		  } catch(InterruptedException e) {
		  }
		}
	  }
	
      ret = nativeRead(buffer.length);
    } catch (IOException e) {
      // past the POST data an IOException means no more data; before its end, a failed read
      if (req.readPostGet == false && req.getContentLength() - argsRead > 0)  throw e;
      return -1;
    }
    // A null result from the native read is reported as end of stream.
    if (ret != null) {
      System.arraycopy(ret, 0, buffer, 0, ret.length);
      return ret.length;
    }else
      return -1;
  }

  /**
   * Returns up to _length body bytes, limited to what remains. With a content length of 100,
   * argsRead at 80 and _length at 50, it returns 20 bytes. When the buffered POST arguments run
   * out partway, the buffered tail is copied and the rest comes from the client.
   */
  private byte[] nativeRead(int _length) throws IOException {
  
    if(req.readPostGet == false &&
       req.getContentLength() != -1 &&
       (req.getContentLength() - argsRead) > 0) {

      int remaining = req.getContentLength() - argsRead;
      if (_length > remaining)
        _length = remaining;
      byte[] postData = new byte[_length];
      // With 60 buffered bytes, argsRead at 40 and _length at 50, 20 bytes are copied from the
      // buffer and 30 are read from the client.
      if (argsRead + _length > req.PostArgsBytes().length) {
        // Take what is left of the buffered POST args, then read the rest from the client.
        int toRead = _length;
        int copied = 0;
        if (argsRead < req.PostArgsBytes().length) {
          copied = req.PostArgsBytes().length - argsRead;
          System.arraycopy(req.PostArgsBytes(), argsRead, postData, 0, copied);
          toRead -= copied;
        }
        // Loops because readClient may return fewer bytes than asked for; each chunk is placed
        // after the bytes already copied.
        while (toRead > 0) {
          byte[] input = ISAPINativeLib.readClient(cmdPB, toRead);
          System.arraycopy(input, 0, postData, copied, input.length);
          toRead -= input.length;
          copied += input.length;
        }
      } else {
        System.arraycopy(req.PostArgsBytes(), argsRead, postData, 0, _length);
      }
      // Both the counter and the readPostInput flag are updated only once the whole chunk is
      // filled.
      argsRead += _length;
      req.readPostInput = true;
      return postData;
    }
    // No POST data is left to read from this point on.
    if (ServletExec.bufferResponse) {
      throw new IOException("This server can't read data after the post args.");
    }

    byte[] data = null;

    // Only Mac OS reads past the body, directly from the connection; server type 0 and unknown
    // servers throw instead.
    if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {

      data = WSNativeLib.readHTTPData(cmdPB, _length);

    } else if (ServletExec.context.getServerType() == 0) {

      throw new IOException("This server can't read data after the post args.");

    } else {
      throw new IOException("Unrecognized OS/Server: " + ServletExec.OS + " / " + ServletExec.context.getServerInfo());
    }

    return data;
  }

  /**
   * Reads into a temporary array of the requested length, then copies the result to offset. With a
   * null buffer the bytes are still consumed from the stream but are not stored anywhere.
   */
  public int read(byte[] buffer,
                  int offset,
                  int length) throws IOException {
    int dataRead = 0;
    byte[] data = new byte[length];

    dataRead = read(data);
    if(dataRead > 0 && buffer != null) {
      System.arraycopy(data, 0, buffer, offset, dataRead);
    }
    return dataRead;
  }


  /**
   * While body bytes remain, returns how many are left. With a content length of 100 and argsRead
   * at 30, that is 70. Past the body it returns 0 with a buffered response or on server type 0. On
   * Mac OS it returns 1 when the connection status is DATA, and it throws on CLOSED or UNKNOWN.
   */
  public int available() throws IOException {
	int available = 0;
	
	if(req.readPostGet == true || 
       req.getContentLength() == -1 || 
       (req.getContentLength() - argsRead)  <= 0) {
       
       
  	    if (ServletExec.bufferResponse) {
	      available = 0;
	    } else  if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
	      // Ask the native library for the connection status flag
	      // instead of the stream's available count.
	      byte streamStatus = WSNativeLib.connectionStatus(cmdPB);
	      
	      if(streamStatus == WSAPI_StreamStatus.DATA) {

	      	available = 1;
	      } else if(streamStatus == WSAPI_StreamStatus.CLOSED) {
	      	// something is wrong here.
	      	throw new IOException("available received closed status");
	      } else if(streamStatus == WSAPI_StreamStatus.UNKNOWN) {
	      	// something is even worse if we are here.
	      	throw new IOException("available received unknown status");
	      } else {
	      	// all other status indicate that we should return 0.
	        available = 0;
	      }
		} else if(ServletExec.context.getServerType() == 0) {
	        available = 0;
		} else {
		  throw new IOException("Unrecognized OS/Server: " + ServletExec.OS + " / " + ServletExec.context.getServerInfo());
		}
    
     } else {
        available = req.getContentLength() - argsRead;
     }
    
    return available;
  }

  /**
   * Does nothing; the connection stays open after close.
   */
  public void close() throws IOException {
  }

}
