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

// constants

	private static final String FORBIDDEN_RESPONSE = 
		"HTTP/1.0 403 Forbidden\r\n"+
		"Server: ServletExecApache\r\n"+
		"Content-type: text/html\r\n"+
		"\r\n";
		
	private static final int BUFFER_LIMIT = 49152;
	
	private static final byte BYTE_ZERO = 0;
	private static final byte BYTE_ONE  = 1;
	
// static varibles

	public static ServletExecService service;
	public static int[] allow;
	
// instance variables

	private HttpServerContext context;
	private String host;
	private int    port;
	private String serverSoftware;
	private boolean secure;

	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private String  requestMethod;
	private String  requestUriRaw;
	private String  uri;
	private String  query;
	private String  serverProtocol;
	private Vector  headerNames = new Vector(7);
	private Vector  headerValues = new Vector(7);
	private String  remoteAddr;
	private String  remoteHost;
	private int     pendingCount = 0;

/**
*
* Constructor used only when called directly from the main service.
*
**/

	public HttpServerRequest(Socket s)
	{
		socket = s;
		
		start();
	}

/**
*
* Handles communications with the client, creates the ServletRequest
* object, and passes the object to the service class.
*
**/

	public void run()
	{
		try
		{
			inputStream  = socket.getInputStream();
			outputStream = socket.getOutputStream();

			// check IP address
			if(AdminServlet.allowIP(socket, allow))
			{
				// read the header block
				parseRequestLine(readHeaderBlock(inputStream));

				// read the ServletExec specific stuff
				parseRequestFields(readHeaderBlock(inputStream));
				
				service.Run(this);
			}
			else
				WriteClient((FORBIDDEN_RESPONSE+"Requests from "+socket.getInetAddress().getHostAddress()+" are not allowed.").getBytes());
			
			socket.close();
		}
		catch(Exception e)
		{
			System.out.println("HttpServerRequest.run() exception: "+e);
		}
		catch(Error e)
		{
			System.out.println("HttpServerRequest.run() error: "+e);
		}
	} // run()

/**
*
* Reads a header block terminated by an empty line.
*
**/

	private String readHeaderBlock(InputStream in)
	throws IOException
	{
		int b;
		boolean lf = false;

		StringBuffer sb = new StringBuffer(1024);

		while((b = in.read()) != -1)
		{
			switch(b)
			{
				case '\n':
					if (lf)
					{
						sb.append((char)b);
						return sb.toString();
					}
					lf = true;
					break;

				case '\r':
					sb.append((char) b);
					continue;

			} // switch

			if (b != '\n')
			{
				lf = false;
			}

			sb.append((char) b);
		} // while

		return null;
	} // readHeaderBlock()

/**
*
* Parses the first line of the request:
*    request_method uri protocol_version
* followed by the request headers.
*
**/

	private void parseRequestLine(String requestBlock)
	{
		StringTokenizer st = new StringTokenizer(requestBlock, "\r\n");
		String requestLine = st.nextToken();
		String element;
		int colon;

		while(st.hasMoreTokens())
		{
			element = st.nextToken();
			colon = element.indexOf(':');
			
			if(colon > 0)
			{
				headerNames.addElement(element.substring(0, colon));
				headerValues.addElement(element.substring(colon+2));
			}
		} // while
			
		int spaceOne   = requestLine.indexOf(' ');
		int spaceTwo   = requestLine.indexOf(' ', spaceOne + 1);
			
		requestMethod  = requestLine.substring(0, spaceOne);
		requestUriRaw  = requestLine.substring(spaceOne + 1, spaceTwo);
		 
		int questionPlace = requestUriRaw.indexOf('?');
		
		if(questionPlace > 0)
		{
			uri   = requestUriRaw.substring(0, questionPlace);
			query = requestUriRaw.substring(questionPlace + 1);
		}
		else
		{
			uri   = requestUriRaw;
			query = null;
		}
		
		serverProtocol = requestLine.substring(spaceTwo+1);
	} // parseRequestLine
		
/**
*
* Parses some request data specific to ServletExec that is sent
* by the SEApache proxy driver.
*
**/

	private void parseRequestFields(String requestFields)
	{
		StringTokenizer st = new StringTokenizer(requestFields,"\r\n");
		
		remoteAddr = st.nextToken();
		remoteHost = st.nextToken();
		host = st.nextToken();
		
		String portText = st.nextToken();
		
		try
		{
			port = Integer.parseInt(portText);
		}
		catch(Exception e)
		{
			port = 80;
		}
		
		serverSoftware = st.nextToken();
	
		if(st.nextToken().equalsIgnoreCase("true"))
			secure = true;
		else
			secure = false;

		context = new HttpServerContext(host, port, serverSoftware, secure);
	} // parseRequestFields

/**
*
* Returns the context associated with this HTTP request.
*
**/

	public HttpServerContext getContext()
	{
		return context;
	}

/**
*
* Returns the value of an http request header denoted by the
* specified string.
*
**/

	public HttpServerReturnType getRequestHeader(String name, StringHolder value)
	{
		if(name.equals("all"))
		{
			// dump the list of header names
			value.value = headerNames.toString();
			return HttpServerReturnType.Success;
		}
		else
		{
			for(int i=0; i < headerNames.size(); i++)
			{
				if(((String)headerNames.elementAt(i)).equalsIgnoreCase(name))
				{
					value.value = (String)headerValues.elementAt(i);
					return HttpServerReturnType.Success;
				}
			} // for
			
			return HttpServerReturnType.Failure;
		}
	} // getRequestHeader()

/**
*
* Returns extra information about this HTTP request.
*
**/

	public HttpServerReturnType getRequestInfo(String name, StringHolder value)
	{
		if(name.equalsIgnoreCase("REQUEST_METHOD"))
		{
			value.value = requestMethod;
			return HttpServerReturnType.Success;
		}
		else if(name.equalsIgnoreCase("URI"))
		{
			value.value = uri;
			return HttpServerReturnType.Success;
		}
		else if(name.equalsIgnoreCase("QUERY"))
		{
			if(query != null)
			{
				value.value = query;
				return HttpServerReturnType.Success;
			}
			else
				return HttpServerReturnType.Failure;
		}
		else if(name.equalsIgnoreCase("SERVER_PROTOCOL"))
		{
			value.value = serverProtocol;
			return HttpServerReturnType.Success;
		}
		else if(name.equalsIgnoreCase("REMOTE_ADDR"))
		{
			value.value = remoteAddr;
			return HttpServerReturnType.Success;
		}
		else if(name.equalsIgnoreCase("REMOTE_HOST"))
		{
			value.value = remoteHost;
			return HttpServerReturnType.Success;
		}
		else
		{
			return HttpServerReturnType.Failure;
		}
	} // getRequestInfo()

/**
*
* Reads an incoming request body from the client.
*
**/

	public int ReadClient(HttpServerBufferHolder requestBuffer)
	{
		try
		{
			int remainingSize = requestBuffer.value.length;
			int bytes = 0;
			
			while(remainingSize > 0)
			{
				// read the data
				bytes = inputStream.read(requestBuffer.value, (requestBuffer.value.length - remainingSize), remainingSize);
				
				if(bytes != -1)
					remainingSize -= bytes;			
				else
					break;
			}
			
			return (requestBuffer.value.length - remainingSize);
		}
		catch(Exception e)
		{
			return 0;
		}
		catch(Error e)
		{	
			return 0;
		}
	} // ReadClient()

/**
*
* Writes a response to the client.
*
**/

	public int WriteClient(byte[] responseBuffer)
	{		
		try
		{		
			outputStream.write(responseBuffer);
			
			return 1;
		}
		catch(Exception e)
		{
			return -1;
		}
		catch(Error e)
		{
			return -1;
		}
	} // WriteClient()

/**
*
* ServletExec does not use these methods.
*
**/

    public HttpServerReturnType setResponseStatus(int statusCode, String statusMessage)
    {
    	return HttpServerReturnType.Failure;
    } // setResponseStatus
    
    public HttpServerReturnType setResponseContentLength(int responseLength)
    {
    	return HttpServerReturnType.Failure;
    } // setResponseContentLength

} // HttpServerRequest
