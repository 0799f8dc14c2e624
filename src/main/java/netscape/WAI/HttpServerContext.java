package netscape.WAI;

/**
*
* This class encapsulates several pieces of information pertaining to the
* current application.
*
**/

public final class HttpServerContext
{
	/**
	 * Fields are set only in the constructor and have no setters, so an instance never changes.
	 */
	private String host;
	private int  port;
	private String serverSoftware;
	private boolean secure;

	/**
	 * Values are kept as given, without checks: a null host or out-of-range port stays.
	 */
	public HttpServerContext(String host, int port, String serverSoftware, boolean secure)
	{
		this.host = host;
		this.port = port;
		this.serverSoftware = serverSoftware;
		this.secure = secure;
	}

/**
*
* Return the host name for this application.
*
**/

	public String getHost()
	{
		return host;
	}

/**
*
* Return the port number this application is listening on.
*
**/

	public int  getPort()
	{
		return port;
	}

/**
*
* Return the name of the web server software this application is running under.
*
**/

	public String getServerSoftware()
	{
		return serverSoftware;
	}

/**
*
* Returns true if the connection to the client is secure.
*
**/

	public boolean isSecure()
	{
		return secure;
	} 
}
