package seldabex.servletexec;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.WAI.HttpServerRequest;
import netscape.WAI.HttpServerReturnType;

import org.omg.CORBA.StringHolder;

/**
 * Extends Request for use with Netscape's WAI server plug-in API
 *
 */

public final class WAIRequest extends Request
{
  /**
   * Maps a server host to its document directory, with the key "default" as the fallback.
   */
  public static Hashtable	root = new Hashtable (1);

  private HttpServerRequest waiRequest;
  private String serverProtocol;
  private Hashtable cachedHeaders;
  private boolean calledIsSecure = false;

  /**
   * Constructs a WAIRequest object and initializes its environment
   */

  public WAIRequest (String firstLine, byte[] postArgs, Object sockObject)
  {
    // sockObject must be the WAI HttpServerRequest, or the cast throws ClassCastException.
    waiRequest = (HttpServerRequest)sockObject;

    // Null, or -1 for the port, marks a value not yet fetched; the getters query WAI on first use.
    remoteAddr = null;
    remoteHost = null;
    serverName = null;
    serverPort = -1;
    serverProtocol = null;
    cachedHeaders = new Hashtable();
    sinput = new SEInputStream(0, this);

    this.postArgs = postArgs;

    info = (ServerHostInfo)ServletExec.serverHosts.get (getServerHost());

    /* Get the docDir right away - this is either obtained from the
       Host header or the default docDir. */

    docDir = null ;
    String serverHost = getServerHost() ;
    if (serverHost != null)
      docDir = (String) root.get(serverHost) ;
    if (docDir == null)
      docDir = (String) root.get("default") ;

    this.firstLine = firstLine ;

    ExtractCookies();

    /* Obtain session ID information from first line */
    
    int sessionIdOffset = this.firstLine.indexOf(";$sessionid$");

    // ";$sessionid$" is 12 characters, hence the +12. The ID is the next SESSIONIDLEN characters,
    // and both the marker and the ID are cut from the first line before it is parsed.
    if (sessionIdOffset != -1)
    {
      int sessionIdEndOffset = sessionIdOffset + 12 + SEHttpSessionContext.SESSIONIDLEN;
      urlSessionId = this.firstLine.substring
        (sessionIdOffset + 12, sessionIdEndOffset);
      this.firstLine = this.firstLine.substring(0, sessionIdOffset) +
        this.firstLine.substring(sessionIdEndOffset);
    }

    // The first line must be "METHOD URL PROTOCOL" separated by single spaces; the protocol is
    // everything after the second space.
    int method_end = this.firstLine.indexOf(' ');
    int url_end = this.firstLine.indexOf(' ', method_end + 1);
    method = this.firstLine.substring(0, method_end);
    url = this.firstLine.substring(method_end+1, url_end);

    int queryPos = url.indexOf('?');
    // For example, "/a?b=1" gives uri "/a" and query "b=1". A '?' at position 0 leaves the whole
    // url as the uri.
    if (queryPos > 0)
    {
      uri = url.substring(0, queryPos);
      queryString = url.substring(queryPos + 1);
    }
    else
    {
      uri = url;
      queryString = null;
    }
    
    protocol = this.firstLine.substring(url_end+1);

    SetSessionInfo();
  }


  /**
   * Returns the remote IP address
   */

  public String getRemoteAddr()
  {
    // A failed lookup is cached as "unknown" and returned as is, unlike getRemoteUser.
    if (remoteAddr == null)
    {
      StringHolder value = new StringHolder();
      if (waiRequest.getRequestInfo("REMOTE_ADDR", value) ==
          HttpServerReturnType.Success)
        remoteAddr = value.value;
      else
        remoteAddr = "unknown";
    }
    return remoteAddr;
  }


  /**
   * Returns the remote host
   */

  public String getRemoteHost()
  {
    if (remoteHost == null)
    {
      StringHolder value = new StringHolder();
      if (waiRequest.getRequestInfo("REMOTE_HOST", value) ==
          HttpServerReturnType.Success)
        remoteHost = value.value;
      else
        remoteHost = "unknown";
    }
    return remoteHost;
  }


  /**
   * Returns the remote user (may return null - must be compatible
   * with HttpServletRequest.getRemoteUser). A missing user is stored
   * as "unknown" for the instance and returned as null.
   */

  public String getRemoteUser ()
  {
    if (remoteUser == null)
    {
      // get from WAI
      StringHolder value = new StringHolder();
      if (waiRequest.getRequestInfo("REMOTE_USER", value) == HttpServerReturnType.Success)
        remoteUser = value.value;
      else
      {
	// We didn't get it from WAI - check the Authorization header
        // directly before setting it to "unknown"

	if (getHeader("authorization") != null) return super.getRemoteUser ();
 
        remoteUser = "unknown";
      }
    }
    
    // "unknown" is the stored marker for a missing user.
    if (remoteUser.equals("unknown")) return null;
    return remoteUser;   
  }
  

  /**
   * Returns the HTTP scheme
   */

  public String getScheme ()
  {
    // A separate flag marks the cache because false is a valid value of https.
    if (!calledIsSecure)
    {
      https = waiRequest.getContext().isSecure();
      calledIsSecure = true;
    }
    if (https)
      return "https";
    else
      return "http";
  }
    
  /**
   * Returns the server name
   */

  public String getServerName()
  {
    if (serverName == null)
    {
      String serverHost = getHeader ("host");
      int colonPos;

      if (serverHost != null)
      {
        // Any port is dropped from the Host header: "host:8080" gives "host".
        if ((colonPos = serverHost.indexOf (':')) != -1)
          serverName = serverHost.substring (0, colonPos);
        else
	  serverName = serverHost;
      }
      else
        serverName = waiRequest.getContext().getHost();
    }
    return serverName;
  }


  /**
   * Returns the server port
   */

  public int getServerPort()
  {
    if (serverPort == -1)
      serverPort = waiRequest.getContext().getPort();
    return serverPort;
  }

  /**
   * Returns the  protocol information
   */

  public String getProtocol ()
  {
    if (serverProtocol == null)
    {
      StringHolder value = new StringHolder();
      if (waiRequest.getRequestInfo("SERVER_PROTOCOL", value) ==
          HttpServerReturnType.Success)
        serverProtocol = value.value;
      else
        serverProtocol = "unknown";
    }
    return serverProtocol;
  }



  /**
   * Retrieves the time stamp of the specified header. For If-Modified-Since,
   * any attribute after ';' is stripped before parsing.
   */

  public long getDateHeader (String headerName)
  {
    String headerData = getHeader (headerName);
    int offset;

    if (headerData != null)
    {
      // For example, "value; length=1234" is cut to "value" before parsing.
      if (headerName.equalsIgnoreCase ("If-Modified-Since"))
      {
        // Strip off Attribute
        if ((offset = headerData.indexOf(';')) > 0)
          headerData = headerData.substring(0, offset);
      }

      try
      {
        // Milliseconds since the epoch; -1 for a missing or unparsable header.
        return Date.parse (headerData);
      }
      catch (IllegalArgumentException e)
      {
	System.out.println ("ServletExec error: getDateHeader() " + e +
                            ", argument = " + headerData);
      }
    }
    return -1;
  }


  /**
   * Returns the specified header value
   */

  public String getHeader (String headerName)
  {
    // Header names are looked up and cached in lower case
    
    headerName = headerName.toLowerCase();
    // Only found headers are cached, so a missing header is asked of WAI on every call.
    String headerValue = (String)cachedHeaders.get(headerName);
    if (headerValue == null)
    {
      StringHolder value = new StringHolder();
      if (waiRequest.getRequestHeader(headerName, value) ==
          HttpServerReturnType.Success)
      {
        headerValue = value.value;
        cachedHeaders.put (headerName, headerValue);
      }
    }
    return headerValue;
  }


  /**
   * Returns the list of header names, taken from the "all" header.
   * Only supported for server types 6 and 7; returns null otherwise.
   */

  public Enumeration getHeaderNames ()
  {
    if (ServletExec.context.getServerType() == 6 ||
        ServletExec.context.getServerType() == 7)
    {
      // the "all" header is split on spaces, commas and brackets

      String all = getHeader ("all");
      if (all != null)
      {
	// For example, "[host, accept]" yields "host" and "accept".
	StringTokenizer tokenizer = new StringTokenizer (all, " ,[]");
	
	Vector names = new Vector (tokenizer.countTokens());
	while (tokenizer.hasMoreTokens())
	  names.addElement (tokenizer.nextToken());

	return names.elements();
      }
      return null;
    }
    return null;
  }
 
  	
  /**
   * Retrieves the specified header as a integer. Converts the string 
   * returned into an integer and returns it.
   */

  public int getIntHeader (String headerName)
  {
    String headerData;
   
    try
    {
      if ((headerData = getHeader(headerName)) != null)
      {
	// -1 for a missing or non-numeric header.
	return Integer.parseInt (headerData);
      }
    }
    catch (NumberFormatException e)
    {
      System.out.println ("ServletExec: getIntHeader() caught NumberFormatException: " + e);
    }
    return -1;
  }
}
