/*
 * Handles each WAI request given to Run. Three fixed admin URIs are answered from classpath
 * resources behind a hard-coded HTTP header. Every other URI is rebuilt into a request line, with
 * a body for non-GET methods, and passed to ServletExec.ProcessRequest. The reply bytes begin with
 * a raw status line and headers and are written back in 4096-byte chunks; for server type 4, the
 * status code and body length are first read out of those bytes and set on the request. A null or
 * empty reply is replaced by the canned 500 page, and ServletExec.shutdown is checked after every
 * request.
 */
package seldabex.servletexec;

import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import netscape.WAI.HttpServerBufferHolder;
import netscape.WAI.HttpServerRequest;
import netscape.WAI.HttpServerReturnType;
import netscape.WAI.WAIWebApplicationService;

import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;

public final class ServletExecService extends WAIWebApplicationService {

    /**
     * A complete raw response, from status line through body, sent when no reply bytes were
     * produced; for type 4, Run takes the content length from the text after its blank line.
     */
    private static final String IEMsg =
	"HTTP/1.0 500 Internal Error\r\n" +
	"Server: Netscape WAI\r\n" +
	"Content-type: text/html\r\n" +
	"\r\n" +
	"Error.  The ServletExec application encountered an unexpected condition which prevented it from fulfilling the request.";


    /**
     * The blank line closes the header, so the GIF bytes copied after it start the body directly.
     */
    private static final String GIFHdr =
	"HTTP/1.0 200 Ok\r\n" +
	"Server: Netscape WAI\r\n" +
	"Content-type: image/gif\r\n" +
	"\r\n";

    /**
     * The same kind of header, put in front of the two help pages.
     */
    private static final String HTMLHdr =
	"HTTP/1.0 200 Ok\r\n" +
	"Server: Netscape WAI\r\n" +
	"Content-type: text/html\r\n" +
	"\r\n";

    private String serverProtocol = null;

    /**
     * Used as the prefix of log lines for this instance.
     */
    private String instanceName;

    public ServletExecService(String instanceName)
	throws CannotProceed,InvalidName,AlreadyBound,SystemException {
	super(instanceName);
	this.instanceName = instanceName;
    }

    public String getServiceInfo() {
	return new String("ServletExec WAI 2.0.2");
    }
    
    /**
     * Builds "METHOD uri?query " or "METHOD uri ", keeping a trailing space in both cases; for
     * example, GET with uri /servlet/x and query a=1 gives "GET /servlet/x?a=1 ". Returns null
     * after logging when the method can't be read, which makes processServletRequest give up.
     */
    private String getFirstLine(HttpServerRequest req, String uri) {
	StringHolder holder = new StringHolder();
	StringBuffer firstLine = new StringBuffer(1024);

	if (req.getRequestInfo("REQUEST_METHOD", holder)==
	    HttpServerReturnType.Success) {
	    firstLine.append(holder.value);
	    firstLine.append(new StringBuffer(" ").append(uri).toString());
	    if (req.getRequestInfo("QUERY", holder)==
		HttpServerReturnType.Success) {
		firstLine.append(new StringBuffer("?").append(holder.value).append(" ").toString());
	    }
	    else {
		firstLine.append(" ");
	    }
	}
	else {
	    System.out.println(new StringBuffer(String.valueOf(this.instanceName)).append(": Failed to get request method.").toString());
	    return null;
	}

	return firstLine.toString();
    }

    /**
     * Reads the body using the content-length header, at most 4096 bytes per ReadClient call, and
     * copies each chunk at offset contentLength - totalRead, the count already received. The array
     * grows to min(length, 2*size + bytesRead) when a chunk wouldn't fit: for length 10000 it
     * starts at 4096, and the second full read needs 8192, so it grows to min(10000, 12288) =
     * 10000. Returns null if the header is absent or anything throws, for example a non-numeric
     * length.
     */
    private byte[] getPostArgs (HttpServerRequest req) {
	try {
	    StringHolder holder = new StringHolder();
	    if (req.getRequestHeader("content-length", holder)==
		HttpServerReturnType.Success) {
		int contentLength = Integer.parseInt(holder.value);
		byte[] postArgs = new byte[Math.min(contentLength, 4096)];	// grown as the body arrives
		byte[] buf = new byte[4096];
		int bytesRead = 0;
		for (int totalRead=contentLength; totalRead>0; totalRead-=bytesRead){
		    // The final read gets a buffer sized to the bytes still due rather than 4096.
		    if (totalRead < 4096) {
			buf = new byte[totalRead];
		    }
		
		    HttpServerBufferHolder bufholder = new HttpServerBufferHolder(buf);
		    bytesRead = req.ReadClient(bufholder);
		    if (postArgs.length < contentLength-totalRead+bytesRead) {
			byte[] newArgs = new byte[(int)Math.min((long)contentLength, 2L*postArgs.length+bytesRead)];
			System.arraycopy(postArgs, 0, newArgs, 0, contentLength-totalRead);
			postArgs = newArgs;
		    }
		    // A read of 0 ends the loop early, and any bytes not yet received stay zero.
		    if (bytesRead == 0)
			totalRead = 0;
		    else if (bytesRead > totalRead) {
			System.arraycopy(bufholder.value, 0, postArgs, (contentLength-totalRead), totalRead); 
		    }
		    else {
			System.arraycopy(bufholder.value, 0, postArgs, (contentLength-totalRead), bytesRead); 
		    }
		}
		return postArgs;
	    }
	}
	catch (Exception e) {
	    System.out.println(new StringBuffer("ServletExec: getPostArgs() exception: ").append(e).toString());
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Any URI other than the two help pages maps to the admin GIF. The result is the header
     * followed by the resource bytes in one array. The buffer starts at 4096 bytes, doubles each
     * time a read fills it, and is then trimmed to the bytes used. Returns null when the resource
     * is missing or a read fails.
     */
    private byte[] processAdminRsrcRequest(String uri) {
	String resource = "servletexec_admin.gif";
	if (uri.equalsIgnoreCase("/servlet/servers-help.html"))
	    resource = "servers_help.html";
	else if (uri.equalsIgnoreCase("/servlet/configure-help.html"))
	    resource = "configure_help.html";

	DataInputStream resourceStream = null;
	byte[] buf = null;
	try {
            InputStream is =
                ClassLoader.getSystemResourceAsStream(resource);
            if (is == null) {
                System.out.println("ServletExec could not get resource: "+
                    resource);
                return null;
            }

            resourceStream = new DataInputStream(is);
	    int c, i=0;
	    buf = new byte[4096];
	    if (resource.equals("servletexec_admin.gif")) {
		System.arraycopy(GIFHdr.getBytes(), 0, buf, 0, GIFHdr.length());
		i = GIFHdr.length();
	    }
	    else {
		System.arraycopy(HTMLHdr.getBytes(), 0, buf, 0, HTMLHdr.length());
		i = HTMLHdr.length();
	    }
	    while ((c = resourceStream.read(buf, i, buf.length-i)) > 0) {
		if ((i += c) == buf.length) {
		    byte[] newBuf = new byte[buf.length*2];
		    System.arraycopy(buf, 0, newBuf, 0, buf.length);
		    buf = newBuf;
		}
	    }
	    resourceStream.close();
	    byte[] data = new byte[i];	// only the bytes read, not the rest of the buffer
	    System.arraycopy(buf, 0, data, 0, i);
	    buf = data;

	}
	catch (IOException e) {
	    System.out.println(new StringBuffer("Responder.getResource() exception:").append(e.getMessage()).toString());
	    System.out.println(new StringBuffer("  resource = ").append(resource).toString());
	    buf = null;
	}
	return buf;
    }

    /**
     * Returns the raw response from ServletExec.ProcessRequest, or null when no request line can
     * be built; a body is read for every method whose line doesn't start with GET.
     */
    private byte[] processServletRequest(HttpServerRequest req, String uri) {
	/* get the request context */
	req.getContext();

	String sReq = getFirstLine(req, uri);
	if (sReq == null) {
	    return null;
	}

	byte postArgs[] = null;
	if (!sReq.startsWith("GET"))
	    postArgs = getPostArgs(req);

	return ServletExec.ProcessRequest(sReq,postArgs,req);
    }

    /**
     * Cleared after the first Run, so the server info string is built once per instance.
     */
    private boolean setServerInfo = true;

    public int Run(HttpServerRequest req) {
	// When Beta.expired() is true, only Beta's reply is written and the request goes no further.
	if (Beta.expired()) {
	    req.WriteClient(Beta.getExpiredReply());
	    return (0);
	}

	StringHolder holder = new StringHolder();
	byte[] resourceBuf = null;

	if (setServerInfo) {
	    // Types 4 and 6 get their own suffix after the server software name; any other type gets
	    // the OOP suffix.
	    if (ServletExec.context.getServerType()==4) {
		ServletExec.setServerInfo(new StringBuffer(req.getContext().getServerSoftware()+" ServletExecWAI/").append("2.0.2").toString());
	    }
	    else if (ServletExec.context.getServerType()==6){
	  ServletExec.setServerInfo(new StringBuffer(req.getContext().getServerSoftware()+" ServletExecApache/").append("2.0.2").toString());
	    }
	    else {
		ServletExec.setServerInfo(new StringBuffer(req.getContext().getServerSoftware()+" ServletExecOOP/").append("2.0.2").toString());
	    }
	    setServerInfo = false;
	}
	    
	// Only the three exact URIs, ignoring case, are served from resources. If the URI can't be
	// read, resourceBuf stays null and the 500 page goes out.
	if (req.getRequestInfo("URI", holder)==HttpServerReturnType.Success) {
	    if (holder.value.equalsIgnoreCase("/servlet/admin.gif") ||
		holder.value.equalsIgnoreCase("/servlet/servers-help.html") ||
		holder.value.equalsIgnoreCase("/servlet/configure-help.html"))
		resourceBuf = processAdminRsrcRequest(holder.value);
	    else
		resourceBuf = processServletRequest(req, holder.value);
	}
	else {
	    System.out.println(new StringBuffer(String.valueOf(this.instanceName)).append(": Failed to get uri.").toString());
	}

	if (resourceBuf != null && resourceBuf.length != 0) {


	    if (ServletExec.context.getServerType()==4) {

		/*
		 * Formulate the NSAPI status and content-length values.
		 */
		StringBuffer statusString = new StringBuffer(3);
		// The status code is the text between the first and second spaces of the reply, so
		// "HTTP/1.0 200 Ok" yields 200.
		int i=0;
		for(;resourceBuf[i]!=' ';i++); // skip to status value
		for(i++;resourceBuf[i]!=' ';i++)
		    statusString.append((char)resourceBuf[i]);
		// A non-numeric status is dropped, and no status is set here.
		try {
		    req.setResponseStatus(
			Integer.parseInt(statusString.toString()), null);
		}
		catch (Exception e) {
		    // just ignore
		}

		// The body length is everything after the first CRLFCRLF; a 50-byte reply whose separator
		// starts at index 30 gives 50 - 34 = 16.
		for (;i<resourceBuf.length;i++) {
		    if (resourceBuf[i]=='\r' &&
			resourceBuf[i+1]=='\n' &&
			resourceBuf[i+2]=='\r' &&
			resourceBuf[i+3]=='\n') {
			req.setResponseContentLength(resourceBuf.length-(i+4));
			break;
		    }
		}
	    }

	    // Full 4096-byte pieces go through the reused buffer, and the last shorter piece is copied
	    // into an exact-size array that holds only the remaining bytes. A -1 from WriteClient
	    // stops further writes.
	    byte buf[] = new byte[4096];
	    for (int c, i=0; i!=resourceBuf.length; i+=c) {
		c = resourceBuf.length-i;
		if (c > 4096) {
		    c = 4096;
		    System.arraycopy(resourceBuf, i, buf, 0, c);
		    if (req.WriteClient(buf) == -1) {
			break;
		    }
		}
		else {
		    byte[] tmpBuf = new byte[c];
		    System.arraycopy(resourceBuf, i, tmpBuf, 0, c);
		    if (req.WriteClient(tmpBuf) == -1)
			break;
		}
	    }
	}
	else {
	    // For type 4, status 500 and the length of the message body after its blank line are set
	    // before the raw text is written.
	    if (ServletExec.context.getServerType() == 4) {
		req.setResponseStatus(500, null);
		int i;
		if ((i = IEMsg.indexOf("\r\n\r\n")) != -1)
		    req.setResponseContentLength(IEMsg.length()-(i+4));
	    }
	    req.WriteClient(IEMsg.getBytes());
	}

	// Started after the reply is written, so the process exits 5000 ms after this request.
	if (ServletExec.shutdown) {
	    new ShutdownThread(5000);
	}

	return (0);
    }

    /**
     * Reads a whole file into an array sized from file.length(), looping until it is full or the
     * stream ends. Returns null for an empty file, because no read happens, and on I/O errors.
     */
    private byte[] readFile(File file) {
	InputStream is = null;
	byte [] buf = null;
	try {
	    if (file.length()>0) {
		int len = (int)file.length();
		is = new FileInputStream(file);
		int c, i=0;
		buf = new byte[len];
		while ((c = is.read(buf, i, buf.length-i)) != -1) {
		    if ((i += c) == buf.length)
			break;
		}
		is.close();
	    }
	}
	catch (FileNotFoundException e) {
	    System.out.println(new StringBuffer("readFile received FileNotFoundException: ").append(e.getMessage()).toString());
	    return null;
	}
	catch (IOException e) {
	    System.out.println(new StringBuffer("readFile received IOException: ").append(e.getMessage()).toString());
	    return null;
	}
	return buf;
    }
}
