/*
 * Handles one front-end connection on its own thread. It checks the peer against an allow list,
 * then reads two blocks from the socket, each ending in a blank line: the HTTP request line with
 * its headers, and a connection-info block. It stores the parsed values and hands itself to the
 * shared service. The service reads request data through getRequestHeader, getRequestInfo and
 * getContext, and moves body bytes through ReadClient and WriteClient, which share the streams
 * opened in run. Both blocks must be consumed first, since any body follows them on the same input
 * stream.
 */
package netscape.WAI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import seldabex.servletexec.AdminServlet;
import seldabex.servletexec.ServletExecService;

import org.omg.CORBA.StringHolder;

public final class HttpServerRequest extends Thread
{
    private final static String ForbiddenHdr = "HTTP/1.0 403 Forbidden\r\nServer: ServletExecApache\r\nContent-type: text/html\r\n\r\n";
    private final static int FIRST_POST_ARGS = 0xC000;
    private final static byte GET_POST_ARGS = 0x00;
    private final static byte SEND_CLIENT_DATA = 0x01;

    // Static Values
    public static ServletExecService service;
    /**
     * Address allow list passed to AdminServlet.allowIP; it and service must be set before any
     * request is constructed, because run starts at once.
     */
    public static int[] allow;

    // Local Values
    private HttpServerContext context;
    private String host;
    private int port;
    private String software;
    private boolean secure;

    private Socket resSocket;

    private InputStream  input;
    private OutputStream output;

    private String method;
    private String url;
    private String uri;
    private String queryString;
    private String protocol;
    /**
     * Parallel to headerValues: the name at index i belongs to the value at the same index.
     */
    private Vector headerNames = new Vector(7);
    private Vector headerValues = new Vector(7);
    private String remoteAddr;
    private String remoteHost;

    private int bytesRead = 0;


    // Constructor & Start
    public HttpServerRequest(Socket resSocket)
    {
	this.resSocket = resSocket;
	// The thread starts inside the constructor, so resSocket has to be assigned before this call.
	start();
    }


    // Run thread
    public void run()
    {
	try
	{
            input  = resSocket.getInputStream();
            output = resSocket.getOutputStream();

            // check if client is allowed to connect
            if (! AdminServlet.allowIP(resSocket, allow))
            {
                // The refusal is written before the socket is closed, so the peer receives a 403
                // page naming its own address.
                WriteClient((ForbiddenHdr + "Requests from " + resSocket.getInetAddress().getHostAddress() + " are not allowed.").getBytes());
                resSocket.close();
                return;
            }

            // the front end may close the connection before a whole request
            String header = getHeader(input);
            if (header == null) return;
            // Request line and headers come first on the stream, and the info block follows, so
            // these reads cannot be reordered.
            ParseHeader(header);
            String info = getHeader(input);
            if (info == null) return;
            ParseInfo(info);

	    // invoke service to handle request
            service.Run(this);

	    // close socket
	    resSocket.close();
	}
	catch (Exception e)
	{
	    System.out.println("HttpServerRequest.run() exception: " + e);
            e.printStackTrace();
	}
	catch (Error e)
	{
	    System.out.println("HttpServerRequest.run() error: " + e);
            e.printStackTrace();
	}
	finally
	{
	    try
	    {
		// Runs after both success and failure; a second close after the one above is harmless, and
		// its IOException is ignored.
		resSocket.close();
	    }
	    catch (IOException e)
	    {
	    }
	}
    }

    // Helpers
    // Reads up to and including an empty line; '\r' does not reset the end-of-line state
    private String getHeader(InputStream is)
    throws IOException
    {
        boolean prev_is_end = false;

        int c;
        StringBuffer sb = new StringBuffer(1024);    // Reserve 1K for Header

        while ((c = is.read()) != -1)
        {
	    switch (c)
            {
                case (int)'\r':
		    break;
		case (int)'\n':
		    if (prev_is_end)
                    {
                        // The terminating '\n' is appended here because the return skips the
                        // append below.
                        sb.append((char)c);
                        return sb.toString();
                    }
		    prev_is_end = true;
		    break;
		default:
		    if (c != '\n') prev_is_end = false;
            }

            sb.append((char)c);
        }
        return null;
    }

    private void ParseHeader(String headerString)
    {
        // Treating '\r' and '\n' as delimiters drops empty tokens, so the blank terminating line
        // yields no header line.
        StringTokenizer st = new StringTokenizer(headerString, "\r\n");

        // First line is command line
        String commandLine = st.nextToken();

    	// Process Header lines
        while (st.hasMoreTokens())
    	{
	    String headerLine = st.nextToken();
	    int index = headerLine.indexOf((int)':');

	    // Lines without a colon, or starting with one, are skipped. The value starts two
	    // characters after the colon, assuming a single space: "Host: a" gives "Host" and "a".
	    if (index > 0)
	    {
	        headerNames.addElement(headerLine.substring(0, index));
	        headerValues.addElement(headerLine.substring(index+2));
	    }
        }

    	// First line should now be the request string
        int i = commandLine.indexOf((int)' ');
        int j = commandLine.indexOf((int)' ', i+1);
        method = commandLine.substring(0, i);
        url = commandLine.substring(i+1, j);
        // For "GET /a?b=1 HTTP/1.0": method "GET", url "/a?b=1", k=2, uri "/a", query "b=1",
        // protocol "HTTP/1.0". A '?' at index 0 counts as no query.
        int k = url.indexOf((int)'?');
        if (k > 0)
    	{
	    uri = url.substring(0, k);
	    queryString = url.substring(k+1);
        }
    	else
        {
	    uri = url;
	    queryString = null;
        }
        protocol = commandLine.substring(j+1);
    }

    private void ParseInfo(String infoString)
    {
        // Fields are taken by position, one per line: remote address, remote host, host, port,
        // software, secure flag. A missing field gets a default and marks the block bad.
        StringTokenizer st = new StringTokenizer(infoString, "\r\n");

        boolean error = false;

        if (st.hasMoreTokens())
            remoteAddr = st.nextToken();
        else
        {
            remoteAddr = "UNKNOWN";
            System.out.println("ERROR - no remoteAddr field in info header.");
            error = true;
        }

        if (st.hasMoreTokens())
            remoteHost = st.nextToken();
        else
        {
            remoteHost = "UNKNOWN";
            System.out.println("ERROR - no remoteHost field in info header.");
            error = true;
        }

        if (st.hasMoreTokens())
            host = st.nextToken();
        else
        {
            host = "UNKNOWN";
            System.out.println("ERROR - no host field in info header.");
            error = true;
        }

        if (st.hasMoreTokens())
        {
            String p = st.nextToken();
            try
            {
                port = Integer.parseInt(p);
            }
            catch (Exception e)
            {
                // An unparsable port falls back to 80 without setting error, so only a missing
                // port is logged.
                port = 80;
            }
        }
        else
        {
            port = 80;
            System.out.println("ERROR - no port field in info header.");
            error = true;
        }

        if (st.hasMoreTokens())
            software = st.nextToken();
        else
        {
            software = "UNKNOWN";
            System.out.println("ERROR - no software field in info header.");
            error = true;
        }

        if (st.hasMoreTokens())
        {
            String str = st.nextToken();
            // Any text other than "true", in any case, means not secure.
            if (str.equalsIgnoreCase("true"))
                secure = true;
            else
                secure = false;
        }
        else
        {
            secure = false;
            System.out.println("ERROR - no secure field in info header.");
            error = true;
        }


	if (error) System.out.println("ERROR - bad info header: [" + infoString + "]");

	// Built even when fields were missing, so getContext returns a context holding the defaults.
	context = new HttpServerContext(host, port, software, secure);
    }


    public HttpServerContext getContext()
    {
	return context;
    }


    public HttpServerReturnType getRequestHeader(String name,
						 StringHolder value)
    {
	// handle the WAI "all" header request
	if (name.equals("all"))
	{
	    value.value = headerNames.toString();
	    return HttpServerReturnType.Success;
	}

        // Case-insensitive; with duplicate names, the first one received wins.
        for (int i=0; i<headerNames.size(); i++)
        {
	    if (((String)(headerNames.elementAt(i))).equalsIgnoreCase(name))
            {
		value.value = (String)headerValues.elementAt(i);
		return HttpServerReturnType.Success;
            }
        }

        return HttpServerReturnType.Failure;
    }

    public HttpServerReturnType getRequestInfo(String infoname,
					       StringHolder infovalue)
    {
	if (infoname.equalsIgnoreCase("REQUEST_METHOD"))
        {
	    infovalue.value = method;
	    return HttpServerReturnType.Success;
        }
	else if (infoname.equalsIgnoreCase("URI"))
        {
	    infovalue.value = uri;
	    return HttpServerReturnType.Success;
        }
	else if (infoname.equalsIgnoreCase("QUERY"))
        {
            // No '?' in the URL, or '?' as its first character, leaves queryString null, so QUERY
            // reports Failure.
            if (queryString != null)
            {
	        infovalue.value = queryString;
	        return HttpServerReturnType.Success;
            }
            else
            {
	        return HttpServerReturnType.Failure;
            }
        }
	else if (infoname.equalsIgnoreCase("SERVER_PROTOCOL"))
        {
	    infovalue.value = protocol;
	    return HttpServerReturnType.Success;
        }
	else if (infoname.equalsIgnoreCase("REMOTE_ADDR"))
        {
	    infovalue.value = remoteAddr;
	    return HttpServerReturnType.Success;
        }
	else if (infoname.equalsIgnoreCase("REMOTE_HOST"))
        {
	    infovalue.value = remoteHost;
	    return HttpServerReturnType.Success;
        }

        return HttpServerReturnType.Failure;
    }

    /**
     * Blocks until the buffer is full or the stream ends. With an 8-byte buffer and 5 bytes before
     * end of stream, it returns 5. Any exception returns 0, even if some bytes were already read.
     */
    public int ReadClient(HttpServerBufferHolder holder)
    {
	try
        {
            int bytesRemaining = holder.value.length;

            while (bytesRemaining > 0)
            {
                int br = input.read(holder.value, holder.value.length - bytesRemaining, bytesRemaining);
                if (br == -1) break;
                bytesRemaining -= br;
            }

            return holder.value.length - bytesRemaining;
	}
	catch (Exception e)
        {
        }
	catch (Error e)
        {
        }

        return 0;
    }



    /**
     * Returns 1 on success and -1 if writing throws.
     */
    public int WriteClient(byte[] buffer)
    {
	try
	{
	    output.write(buffer);

            return 1;
	}
	catch (Exception e)
        {
        }
	catch (Error e)
        {
        }

        return -1;
    }


    /**
     * Always returns Failure; the code and reason are not used.
     */
    public HttpServerReturnType setResponseStatus(int statuscode,
						  String reason)
    {
	return
	    HttpServerReturnType.Failure;
    }

    public HttpServerReturnType setResponseContentLength(int length)
    {
	return
	    HttpServerReturnType.Failure;
    }
}
