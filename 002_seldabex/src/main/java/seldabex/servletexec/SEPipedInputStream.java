package seldabex.servletexec;

import java.io.IOException;
import java.io.PipedInputStream;

import javax.servlet.ServletInputStream;

public class SEPipedInputStream extends ServletInputStream {
  private PipedInputStream in;

  public SEPipedInputStream(PipedInputStream in) {
    this.in = in;
  }
  
  public int readLine(byte[] b, int off, int len) throws IOException {
    int i, total = 0;
    if (len <= 0)  return 0;
    while (total < len && (i = read()) != -1) {
      b[off++] = (byte)i;
      total++;
      if (i == '\n')
        break;
    }
    return ((total > 0) ? total : -1);
  }
  
  public int read() throws IOException {
    return in.read();
  }
  
  public int read(byte[] b) throws IOException {
    return in.read(b,0,b.length);
  }
  
  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b,off,len);
  }
  
  public int available() throws IOException {
    return in.available();
  }
  
  public void close() throws IOException {
    in.close();
  }
}
