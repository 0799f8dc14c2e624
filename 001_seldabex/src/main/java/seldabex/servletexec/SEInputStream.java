package seldabex.servletexec;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class SEInputStream
    extends ServletInputStream   {

  private int clientId;
  private Request request;
  private int bytesRead = 0;

  public SEInputStream(int id, Request r)  {
    clientId = id;
    request  = r;
  }

  public int readLine(byte[] b, int off, int len)
      throws IOException {
    int total = 0;
    if (len <= 0) {
      return 0;
    }
    int i;
    while ( (total < len) && ((i = read()) != -1) ) {
      b[off++] = (byte) i;
      total++;
      if (i == '\n') {
        break;
      }
    }

    return ( (total > 0) ? total : -1);
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    if (read(b, 0, 1) == 1) {
      return (b[0] & 255);
    }
    return -1;
  }


  public int read(byte b[]) throws IOException {
    try {
      if ( (!ServletExec.bufferResponse) && ServletExec.OS.equalsIgnoreCase("Mac OS")) {
        // poll 20 times a second until data is available
        while ( available() == 0 )
          try {
            Thread.sleep(50);
          }
          catch (InterruptedException e) {
          }
      }
      byte[] temp = readPostData(b.length);
      if (temp != null) {
        System.arraycopy(temp, 0, b, 0, temp.length);
        return temp.length;
      }
      return -1;
    }
    catch (IOException e) {
      return -1;
    }
  }

  private byte[] readPostData(int length)
      throws IOException {
    // read from the buffered post args and the client, unless the readPostGet
    // flag says the server does not support reading the post data this way
    if ( (request.readPostGet == false) &&
         (request.getContentLength() != -1) &&
         (request.getContentLength() - bytesRead > 0) ) {
      byte[] buf = null;
      int    more = 0;
      int    destOffset = 0;
      int    readAmount = 0;
      if (request.getContentLength() - bytesRead < length) { //return the min
        readAmount = request.getContentLength() - bytesRead;
      } else {
        readAmount = length;
      }
      buf = new byte[readAmount];
      if (bytesRead + readAmount <= request.PostArgsBytes().length) {
        System.arraycopy(request.PostArgsBytes(), bytesRead, buf, 0, readAmount);
      } else {
        more = readAmount;                     // the total amount to be read
        if (bytesRead < request.PostArgsBytes().length) {
          destOffset = request.PostArgsBytes().length - bytesRead;
          System.arraycopy(request.PostArgsBytes(), bytesRead, buf, 0, destOffset);
          more -= destOffset;
        }
        while (more > 0) {
          byte[] temp = ISAPINativeLib.readClient(clientId, more);
          System.arraycopy(temp, 0, buf, destOffset, temp.length);
          more -= temp.length;
          destOffset += temp.length;
        }
      }
      bytesRead += buf.length;
      request.readPostInput = true;
      return buf;
    } else if (ServletExec.bufferResponse == true) {
      throw new IOException("This server can't read data after the post args.");
    } else if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
      return WSNativeLib.readHTTPData(clientId, length);
    } else if (ServletExec.context.getServerType() == 0) {
      throw new IOException("This server can't read data after the post args.");
    } else  {
      throw new IOException("Unrecognized OS/Server: " + ServletExec.OS + " / " +
                            ServletExec.context.getServerInfo());
    }
  }

  public int read(byte b[], int off, int len) throws IOException {
    byte temp[] = new byte[len];
    int amtRead = read(temp);
    if ( (amtRead > 0) && (b != null) ) {
      System.arraycopy(temp, 0, b, off, amtRead);
    }
    return amtRead;
  }

  public int available() throws IOException  {
    // remaining post data, unless the readPostGet flag says the server does
    // not support reading the post data this way
    if ( (request.readPostGet == false) &&
         (request.getContentLength() != -1) &&
         (request.getContentLength() - bytesRead > 0) ) {
      return request.getContentLength() - bytesRead;
    } else if (ServletExec.bufferResponse) {
      return 0;
    } else if (ServletExec.OS.equalsIgnoreCase("Mac OS")) {
      byte status = WSNativeLib.connectionStatus(clientId);
      switch ( status ) {
        case 2:
          return 1;
        case 0:
          throw new IOException("available received closed status");
        case 3:
          throw new IOException("available received unknown status");
        default:
          return 0;
      }
    }
    if (ServletExec.context.getServerType() == 0) {
      return 0;
    } else  {
      throw new IOException("Unrecognized OS/Server: " + ServletExec.OS + " / " +
                                ServletExec.context.getServerInfo());
    }
  }

  public void close() throws IOException {
  }

}
