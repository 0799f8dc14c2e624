/*
 * Holds one HTTP request for the servlet engine and answers the servlet and HTTP request
 * interfaces from it. The constructor takes the raw header block, any body bytes already received
 * and the connection facts. It splits the headers into parallel name and value vectors, looks up
 * the settings for the target host and extracts cookies. It then strips a session id embedded in
 * the URL, splits the request line into method, URL, URI, query string and protocol, and picks the
 * requested session id. Parameters, content length, the server host and the reader are built on
 * first use and cached in fields. When the server type is 0, header names carry an "HTTP_" prefix
 * and the rest of the body is read through the native library, so several lookups branch on that
 * type.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *
 * This object implements the ServletRequest interface, and contains all
 * the information about a servlet request.
 *
 */

public class Request implements HttpServletRequest {

    /**
     * Version of the cookie that carried the session id, set by SetSessionInfo; it stays 0 when no
     * cookie with the session cookie name was found.
     */
    public int getCookieVersion() {
        return cookieVersion;
    }

    /**
     * Returns the session cached by getSession; it is null until getSession has found or created
     * one.
     */
    public SEHttpSession getSEHttpSession() {
        return session;
    }

    /**
     * Stream handed out by getInputStream; the constructor builds it from the command handle and
     * this request, and setInputStream replaces it with a piped stream.
     */
    protected ServletInputStream sinput;

    /**
     * Built once by getReader; while it is non-null, getInputStream refuses to hand out the raw
     * stream.
     */
    private BufferedReader reader = null;

    private Socket resSocket;

    private InputStream input;

    protected String firstLine;

    /**
     * Body bytes that arrived with the headers; for server type 0 these may be only the first part
     * of the body, and PostArgs reads the remainder natively.
     */
    protected byte [] postArgs;

    /**
     * Maps each parameter name to a String array in arrival order, query string values first and
     * then form body values; null until the first parameter lookup.
     */
    public Hashtable parameters = null;

    /**
     * Parallel to headerValues: entry i of one belongs to entry i of the other, duplicates are
     * kept, and lookups return the first case-insensitive match.
     */
    private Vector headerNames = new Vector( 7 );

    private Vector headerValues = new Vector( 7 );

    protected String remoteUser = null;

    protected String remoteAddr = null;

    protected String remoteHost = null;

    protected String serverName = null;

    protected int serverPort = -1;

    protected String docDir;

    /**
     * Used by getServletName, getPathInfo and getServletPath as the split point inside the URI.
     */
    private int aliasLength = 0; // Length of host alias name; URL = alias + other

    private boolean invoker = false; // true if we are using the servlet invoker

    public boolean readPostGet = false; // Have we done a getParameters() where
                                   // PostArgs was used, but only done it once?

    public boolean readPostInput = false;           // servlet read input directly

    /**
     * Looked up with the key from getServerHost; the constructor only chooses a session id when
     * this is non-null, and the session methods read its session context.
     */
    protected ServerHostInfo info; // info about where this request is going

    // Entries for preserving session information related to browser cookies.
    private Cookie[] cookies = null;
    private int cookieVersion = 0;

    private SEHttpSession session = null;
    private String sessionId = null;
    /**
     * Id text found after the ";$sessionid$" marker in the request URL or rewrite header;
     * SetSessionInfo adopts it only when no session cookie matched and URL rewriting is on.
     */
    protected String urlSessionId = null;
    /**
     * These two flags record where sessionId came from and are read by UpdateSessionInfo when a
     * new session is seen again.
     */
    private boolean idFromCookie = false;
    private boolean idFromURL = false;

    /**
     * Handle passed to the native library calls and to the input stream for this request.
     */
    protected int cmdPB;

    /**
     * Cache for getServerHost, so the Host header is parsed only once.
     */
    private String serverHost = null;

    // Cached versions of URL information
    protected String uri, url, method, queryString, protocol;

    protected boolean https = false; // True if connection was secured by SSL

    /**
     * -2 means not read yet; -1 means the header is missing, unparsable or not positive.
     */
    private int contentLength = -2;

    /**
     * Backs the attribute methods; being a Hashtable, it throws NullPointerException on a null key
     * or value.
     */
    private Hashtable jspAttributes = new Hashtable();

    /**
     * Leaves every parsed field at its default, including a null input stream, so a request built
     * this way has nothing to answer from.
     */
    public Request() {
    }

    /**
     * The order of steps matters: headers must be parsed before getServerHost and ExtractCookies
     * read them, cookies must be extracted before SetSessionInfo scans them, and the request line
     * must lose any session id before it is split.
     */
    public Request( int cmdPB, String rawHeaders, byte [] postArgs, String remoteAddr,
                    String remoteHost, String serverName, int serverPort, String docDir,
                    boolean https, String remoteUser ) {
        sinput = new SEInputStream( cmdPB, this );
        this.cmdPB = cmdPB;
        this.postArgs = postArgs;

        this.remoteAddr = remoteAddr;
        this.remoteHost = remoteHost;
        this.remoteUser = remoteUser;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.docDir = docDir;
        this.https = https;
        // Fills firstLine and the header vectors that every later step reads.
        ParseHeader( rawHeaders );

        // Keyed by the lower-cased, port-free host name, or by "default" when the host is unknown.
        info = ( ServerHostInfo )ServletExec.serverHosts.get( getServerHost() );

        ExtractCookies();

        // When this header is present, its value replaces the URL part of the request line, after
        // any session id has been cut out of it.
        String seHdr = this.getHeader( "X-ServletExec-Request" );
        int index;

        if( seHdr != null ) {
            // index2 and index3 are the first and second spaces, so only the text between method
            // and protocol is swapped.
            int index2 = this.firstLine.indexOf( ' ' );
            int index3 = this.firstLine.indexOf( ' ', index2 + 1 );
            int index4;

            // The marker is 12 characters long, hence index + 12. With a query after the id, the
            // id ends at '?' and the query is kept: "/b;$sessionid$XYZ?x=1" gives id "XYZ" and URL
            // "/b?x=1".
            if( ( index = seHdr.indexOf( ";$sessionid$" ) ) != -1 ) {
                if( ( index4 = seHdr.indexOf( '?', index + 12 ) ) == -1 ) {
                    this.urlSessionId = seHdr.substring( index + 12 );
                    seHdr = seHdr.substring( 0, index );
                } else {
                    this.urlSessionId = seHdr.substring( index + 12, index4 );
                    seHdr = seHdr.substring( 0, index ) + seHdr.substring( index4 );
                }
            }

            // Example: "GET /a HTTP/1.0" with a header value of "/b?x=1" becomes "GET /b?x=1
            // HTTP/1.0".
            this.firstLine =
                   this.firstLine.substring( 0, index2 + 1 ) +
                   seHdr +
                   this.firstLine.substring( index3 );
        }
        else if( ( index = this.firstLine.indexOf( ";$sessionid$" ) ) != -1 ) {
                // session id embedded in the URL is a fixed 20 characters
                this.urlSessionId =
                 firstLine.substring( index + 12, index + 12 + SEHttpSessionContext.SESSIONIDLEN );
                // Cuts out the marker and the fixed-length id, keeping what follows, so "GET
                // /x;$sessionid$<id>?q HTTP/1.0" becomes "GET /x?q HTTP/1.0".
                this.firstLine =
                 this.firstLine.substring( 0, index ) +
                 this.firstLine.substring( index + 12 + SEHttpSessionContext.SESSIONIDLEN );
        }


        // The request line must hold at least two spaces (method, URL, protocol); with fewer, d2
        // is -1 and the substring calls below throw.
        int d1 = firstLine.indexOf( ' ' ); // Position of first space
        int d2 = firstLine.indexOf( ' ', d1 + 1 ); // Position of second space
        method = firstLine.substring( 0, d1 );
        url = firstLine.substring( d1 + 1, d2 );
        int d3 = url.indexOf( '?' ); // Position of question mark (if there is one) in URL
        // A '?' at position 0 is not taken as a query separator. "/a?b=1" gives uri "/a" and
        // queryString "b=1"; "/a" gives a null queryString.
        if( d3 > 0 ) {
            uri = url.substring( 0, d3 ); // Everything up to question mark
            queryString = url.substring( d3 + 1 ); // Everything after question mark
        } else {
            uri = url;
            queryString = null;
        }
        // Everything after the second space, such as "HTTP/1.0".
        protocol = firstLine.substring( d2 + 1 );

        // Without host settings there is no session context, so no session id is chosen.
        if( info != null ) {
            SetSessionInfo();
        }
    }

    /**
     * Switches the body source to a pipe. Any existing reader is closed and cleared, so
     * getInputStream works again and getReader builds a new reader over the new stream. A failure
     * while closing is only logged.
     */
    public void setInputStream( PipedInputStream input ) {
        sinput = new SEPipedInputStream( input );
        if( reader != null ) {
            try {
                reader.close();
            } catch( IOException e ) {
                System.out.println(
                 "ServletExec:  Request.setInputStream: " + e );
                e.printStackTrace();
            }
            reader = null;
        }
    }

    /**
     * Length of the URI prefix that maps to the servlet, such as 8 for "/servlet".
     */
    public void setAliasLength( int nLength ) {
        aliasLength = nLength;
    }

    /**
     * When true, the segment after the alias names the servlet and becomes part of the servlet
     * path instead of the path info.
     */
    public void setInvoker( boolean yes ) {
        invoker = yes;
    }

    /**
     * Splits the raw header block into the request line and name/value pairs, using one of two
     * parsers depending on the operating system.
     */
    private void ParseHeader( String str ) {
        if( ServletExec.OS.equalsIgnoreCase( "Mac OS" ) ) {
            // The Mac OS parser walks the block by hand: the request line ends one character
            // before the first '\n', dropping the carriage return.
            int i = str.indexOf( '\n' ); // Location of first newline
            String s = str.substring( i + 1 ); // Rest of string after first newline
            firstLine = str.substring( 0, i - 1 ); // Should remove carriage return
            int pos = 0;
            while( true ) {
                int colon;
                // Stops when no colon remains or the line starts with a colon. Each value starts
                // two characters after the colon, skipping ": ", and ends at the next carriage
                // return.
                if( ( ( colon = s.indexOf( ':', pos ) ) <= 0 ) ) {
                    break;
                }
                headerNames.addElement( s.substring( pos, colon ) );
                int ret = s.indexOf( 0x0D, colon );
                headerValues.addElement( s.substring( colon + 2, ret ) );
                pos = ret + 2;
                // A CR LF right after a header line is the blank line that ends the headers.
                if( s.substring( pos, pos + 2 ).equals( "\r\n" ) ) {
                    break;
                }
            }
        } else {
            // The tokenizer treats each CR and each LF as a delimiter and drops empty tokens.
            // Every later line with a colon past position 0 is stored, and its value is all the
            // text after the first colon, untrimmed.
            StringTokenizer st = new StringTokenizer( str, "\r\n" );
            firstLine = st.nextToken();
            while( st.hasMoreTokens() ) {
                String s = st.nextToken();
                int colon = s.indexOf( ':' );
                if( colon > 0 ) {
                    headerNames.addElement( s.substring( 0, colon ) );
                    headerValues.addElement( s.substring( colon + 1 ) );
                }
            }
        }
    }

    public Socket getSocket() {
        return resSocket;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String URL() {
        return url;
    }

    /**
     * Replaces only the cached URL; uri and queryString keep their parsed values.
     */
    public void setURL( String s ) {
        url = s;
    }

    public String URI() {
        return uri;
    }

    /**
     * Replaces only the cached URI, which the path methods and getServletName read.
     */
    public void setURI( String s ) {
        uri = s;
    }

    public byte [] PostArgsBytes() {
        return postArgs;
    }


    /**
     * Returns the request body as text, decoded with the platform default charset.
     */
    public String PostArgs() {
        // server type 0 is ISAPI: the remaining body is read from the native client
        if( ServletExec.context.getServerType() != 0 ) {
            if( postArgs != null ) {
                return new String( postArgs );
            }
        } else {
            // A missing or non-positive Content-Length makes len -1, so null is returned without
            // reading anything.
            int len = getContentLength();
            if( len > 0 ) {
                if( postArgs != null ) {
                    String s = new String( postArgs );
                    // Reads only what was not preloaded. With Content-Length 100 and 60 bytes in
                    // postArgs, 40 more bytes are read natively and appended.
                    int remainLen = len - postArgs.length;
                    if( remainLen > 0 ) {
                        return s + new String(
                         ISAPINativeLib.readClient( cmdPB, remainLen ) );
                    }
                    return s;
                } else {
                    return new String( ISAPINativeLib.readClient( cmdPB, len ) );
                }
            }
        }
        return null;
    }

    /**
     * Builds the parameter table: query string pairs first, then form pairs from the body. The
     * body is used only when the content type is URL-encoded and the servlet has not already read
     * the input itself.
     */
    private void getParameters() {
        parameters = new Hashtable();
        String s = getQueryString();
        if( s != null ) {
            addParameters( new Decoder( s ) );
        }
        s = getContentType();
        if( ( s != null ) && ( s.startsWith( "application/x-www-form-urlencoded" ) ) ) {
            if( !readPostInput ) {
                s = PostArgs();
                if( s != null ) {
                    addParameters( new Decoder( s ) );
                }
                // Marks that the body was consumed for parameters.
                readPostGet = true;
            }
        }
    }

    /**
     * Pulls pairs from the decoder until it returns null, growing a name's array by one per
     * repeat, so "a=1&a=2" stores {"1", "2"} under "a".
     */
    private void addParameters( Decoder d ) {
        NVPair nvp;

        while( ( nvp = d.getNVPair() ) != null ) {
            if( parameters.containsKey( nvp.name ) ) {
                String[] oldValues = ( String [] )parameters.get( nvp.name );
                String [] newValues = new String[ oldValues.length + 1 ];

                for( int i = 0; i < oldValues.length; i++ ) {
                    newValues[ i ] = oldValues[ i ];
                }
                newValues[ oldValues.length ] = nvp.value;
                parameters.put( nvp.name, newValues );
            } else {
                String [] newValues = new String[ 1 ];
                newValues[ 0 ] = nvp.value;
                parameters.put( nvp.name, newValues );
            }
        }
    }

    /**
     * Parses the If-Modified-Since header with the lenient Date(String) parser, which throws
     * IllegalArgumentException on text it cannot read; returns null when the header is absent.
     */
    public Date IfModifiedSince() {
        String s = getHeader( "if-modified-since" );

        // Sometimes header is "Wednesday, 03-Sep-97 20:51:01; lenght= 4130"

        if( s != null ) {
            // Text after the last ';', such as a length suffix, is dropped before parsing.
            int i = s.lastIndexOf( ';' );
            if( i == -1 ) {
                return new Date( s );
            } else {
                return new Date( s.substring( 0, i ) );
            }
        } else {
            return null;
        }
    }
    /**
     * Decodes the Base64 credentials after the first space of the Authorization header and splits
     * them at the first colon into the two buffers. Returns false with no header, no space, or no
     * colon past position 0.
     */
    public boolean UsernamePassword( StringBuffer username, StringBuffer password ) {
        String auth = getHeader( "authorization" );
        if( auth == null ) {
            return false;
        }
        int i = auth.indexOf( ' ' );
        if( i == -1 ) {
            return false;
        }
        auth = auth.substring( i + 1 );
        StringBuffer sbin = new StringBuffer( auth );
        StringBuffer sbout = new StringBuffer();

        // Replaces each Base64 character in place with its 6-bit value: 'A'-'Z' minus 65 gives
        // 0-25, 'a'-'z' minus 71 gives 26-51, '0'-'9' plus 4 gives 52-61, '+' becomes 62 ('>') and
        // '/' becomes 63 ('?'); '=' is left as is.
        for( i = 0; i < sbin.length(); i++ ) {
            if( ( sbin.charAt( i ) >= 'A' ) && ( sbin.charAt( i ) <= 'Z' ) ) {
                sbin.setCharAt( i, ( char )( sbin.charAt( i ) - 65 ) );
            } else if( ( sbin.charAt( i ) >= 'a' ) && ( sbin.charAt( i ) <= 'z' ) ) {
                sbin.setCharAt( i, ( char )( sbin.charAt( i ) - 71 ) );
            } else if( ( sbin.charAt( i ) >= '0' ) && ( sbin.charAt( i ) <= '9' ) ) {
                sbin.setCharAt( i, ( char )( sbin.charAt( i ) + 4 ) );
            } else if( sbin.charAt( i ) == '+' ) {
                sbin.setCharAt( i, '>' );
            } else if( sbin.charAt( i ) == '/' ) {
                sbin.setCharAt( i, '?' );
            }
        }

        // Each group of four values yields up to three bytes, and the loop expects the text length
        // to be a multiple of four. The second or third byte is skipped only in the last group,
        // when the original text has '=' there. Example: "QQ==" maps to 16,16,'=','=', and the
        // first byte is (16<<2 & 0xff) + (16>>>4) = 64 + 1 = 65, which is 'A'.
        for( i = 0; i < sbin.length(); i += 4 ) {

            for( int a = 0; a < 3; a++ ) {
                if( a == 0 ) {
                    sbout.append(
                     ( char )( ( char )( sbin.charAt( i ) << 2 & 0xff ) +
                     ( char )( sbin.charAt( i + 1 ) >>> 4 ) ) );
                } else if( ( a == 1 ) && ( ( i < sbin.length() - 4 ) ||
                                     ( auth.charAt( i + 2 ) != '=' ) ) ) {
                    sbout.append(
                     ( char )( ( char )( sbin.charAt( i + 1 ) << 4 & 0xff ) +
                     ( char )( sbin.charAt( i + 2 ) >>> 2 ) ) );
                } else if( a == 2 && ( ( i < sbin.length() - 4 ) ||
                                 ( auth.charAt( i + 3 ) != '=' ) ) ) {
                    sbout.append(
                     ( char )( ( char )( sbin.charAt( i + 2 ) << 6 & 0xff ) +
                     (         sbin.charAt( i + 3 )                        ) ) );
                }
            }
        }
        auth = sbout.toString();
        i = auth.indexOf( ':' );
        if( i > 0 ) {
            username.append( auth.substring( 0, i ) );
            password.append( auth.substring( i + 1 ) );

            // A user name already supplied to the constructor takes precedence over the decoded
            // one.
            if( remoteUser == null ) remoteUser = username.toString();

            return true;
        }
        return false;
    }

    /**
     * Lower-cases the Host header and drops a port after the last ':', so "Site.Test:8080" becomes
     * "site.test". The result falls back to "default" when the header is missing or the host is
     * not registered, and it is cached after the first call.
     */
    public String getServerHost() {
        if( serverHost == null ) {
            serverHost = getHeader( "HOST" );
            if( serverHost == null ) {
                serverHost = "default";
            } else {
                serverHost = serverHost.toLowerCase();
                int index = serverHost.lastIndexOf( ':' );
                if( index != -1 ) {
                    serverHost = serverHost.substring( 0, index );
                }
                if( !ServletExec.serverHosts.containsKey( serverHost ) ) {
                    serverHost = "default";
                }
            }
        }
        return serverHost;
    }

    /**
     * Returns the URI segment after the alias and its slash, without a ".class" suffix. With
     * aliasLength 8, "/servlet/Hello.class/x" gives "Hello". Returns null when nothing follows the
     * alias.
     */
    public String getServletName() {
        String u = URI();
        int index = aliasLength + 1;
        if( index >= u.length() ) {
            return null;
        }
        u = u.substring( index );
        int index2 = u.indexOf( '/' );
        if( index2 != -1 ) {
            u = u.substring( 0, index2 );
        }
        if( u.endsWith( ".class" ) ) {
            u = u.substring( 0, u.length() - 6 );
        }
        return u;
    }

    /**
     * For server type 0, headers are stored as "HTTP_" plus the name upper-cased with '-' turned
     * to '_', so "content-length" is looked up as "HTTP_CONTENT_LENGTH". The loop starts at 5 to
     * leave the prefix alone.
     */
    private String serverHeaderName( String headerName ) {

        if( ServletExec.context.getServerType() == 0 ) {
            StringBuffer temp = new StringBuffer( "HTTP_" + headerName );
            for( int i = 5; i < temp.length(); i++ ) {
                if( temp.charAt( i ) == '-' ) {
                    temp.setCharAt( i, '_' );
                }
            }
            return temp.toString().toUpperCase();
        } else {
            return headerName;
        }
    }

    ////////// ServletRequest interface implementation //////////

    public Object getAttribute( String key ) {
        return jspAttributes.get( key );
    }

    public void setAttribute( String key, Object value ) {
        jspAttributes.put( key, value );
    }

    /**
     * Computed once from the header. A value of "0" is not positive, so it is cached as -1, the
     * same as a missing header.
     */
    public int getContentLength() {
        if( contentLength == -2 ) {
            int i = getIntHeader( "content-length" );
            if( i > 0 ) {
                contentLength = i;
            } else {
                contentLength = -1;
            }
        }
        return contentLength;
    }

    public String getContentType() {
        return getHeader( "content-type" );
    }

    /**
     * The raw stream and the reader exclude each other, so the stream is refused once getReader
     * has run.
     */
    public ServletInputStream getInputStream() {
        if( reader == null ) {
            return sinput;
        } else {
            throw new IllegalStateException( "getReader() was already called" );
        }
    }

    public String getParameter( String name ) {
        // Parameters are built on the first lookup by any of the three parameter methods, and only
        // the first value is returned here.
        if( parameters == null ) getParameters();
        if( parameters != null ) {
            String [] values = ( String [] )parameters.get( name );
            if( values == null )
                return null;
            return values[ 0 ];
        } else {
            return null;
        }
    }

    public Enumeration getParameterNames() {
        if( parameters == null ) getParameters();
        if( parameters != null ) {
            return parameters.keys();
        } else {
            return new Vector().elements();
        }
    }

    public String[] getParameterValues( String name ) {
        if( parameters == null ) getParameters();
        if( parameters != null ) {
            // Returns the stored array itself, so changes made by the caller are seen by later
            // lookups.
            return ( String [] )parameters.get( name );
        } else {
            return null;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Maps a URL path to a file path. Outside Mac OS the path is URL-decoded first. For server
     * type 0 the native library resolves it; otherwise it is joined onto docDir.
     */
    public String getRealPath( String path ) {
        if( !ServletExec.OS.equalsIgnoreCase( "Mac OS" ) ) {
            path = Decoder.decode( path );
        }

        if( ServletExec.context.getServerType() == 0 ) {
            if( path.startsWith( "/" ) ) {
                return ISAPINativeLib.getRealPath( cmdPB, path );
            } else {
                return ISAPINativeLib.getRealPath( cmdPB, "/" + path );
            }
        } else {
            // Turns '/' into the file separator, then counts directory depth. '.' segments are
            // ignored, and a '..' that drops the depth below zero gives null, so "/a/../../b" goes
            // 1, 0, -1 and returns null.
            path = path.replace( '/', ServletExec.FS.charAt( 0 ) );
            // a path that climbs above the document root has no real path
            int depth = 0;
            StringTokenizer st = new StringTokenizer( path, ServletExec.FS );
            while( st.hasMoreTokens() ) {
                String segment = st.nextToken();
                if( segment.equals( ".." ) ) {
                    if( --depth < 0 ) {
                        return null;
                    }
                } else if( !segment.equals( "." ) ) {
                    depth++;
                }
            }
            // The joins add no separator, so docDir must end with one: with docDir "/web/", "/a/b"
            // gives "/web/a/b".
            if( path.equals( ServletExec.FS ) ) {
                return docDir;
            } else if( path.startsWith( ServletExec.FS ) ) {
                return docDir + path.substring( 1 );
            } else {
                return docDir + path;
            }
        }
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getScheme() {
        if( https ) {
            return "https";
        } else {
            return "http";
        }
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    ////////// HttpServletRequest interface implementation //////////

    public String getAuthType() {
        // The scheme word before the first space, such as "Basic"; null when there is no header or
        // no space.
        String auth = getHeader( "authorization" );
        if( auth != null ) {
            int i = auth.indexOf( ' ' );
            if( i != -1 ) {
                return auth.substring( 0, i );
            }
        }
        return null;
    }

    /**
     * Returns the first matching header as milliseconds from Date.parse, or -1 when the header is
     * missing or unparsable. For If-Modified-Since, text from the first ';' on is dropped before
     * parsing.
     */
    public long getDateHeader( String name ) {

        String headerName = serverHeaderName( name );

        for( int i = 0; i < headerNames.size(); i++ ) {
            if( ( ( String )headerNames.elementAt( i ) ).equalsIgnoreCase( headerName ) ) {
                String s = ( String )headerValues.elementAt( i );

                if( name.equalsIgnoreCase( "If-Modified-Since" ) ) {
                    int len = s.indexOf( ';' );

                    if( len > 0 ) {
                        s = s.substring( 0, len );
                    }
                }

                try {
                    return Date.parse( s );
                } catch( java.lang.IllegalArgumentException iae ) {
                    System.out.println(
                     "ServletExec error: getDateHeader() " + iae +
                     ", argument = " + s );
                    iae.printStackTrace();
                }
                return -1;
            }
        }
        return -1;
    }
    /**
     * Linear, case-insensitive scan that returns the first match, so a repeated header shows only
     * its first value.
     */
    public String getHeader( String headerName ) {

        headerName = serverHeaderName( headerName );

        for( int i = 0; i < headerNames.size(); i++ ) {
            if( ( ( String )headerNames.elementAt( i ) ).equalsIgnoreCase( headerName ) ) {
                return( String )headerValues.elementAt( i );
            }
        }

        return null;
    }

    /**
     * For server type 0, the first five characters are stripped and '_' becomes '-', so
     * "HTTP_USER_AGENT" is listed as "USER-AGENT". This expects every stored name to be at least
     * five characters long.
     */
    public Enumeration getHeaderNames() {
        if( ServletExec.context.getServerType() != 0 ) {
            return headerNames.elements();
        } else {
            Vector cleanNames = new Vector( headerNames.size() );
            Enumeration enm = headerNames.elements();
            StringBuffer temp;

            while( enm.hasMoreElements() ) {
                temp = new StringBuffer(
                 ( ( String )enm.nextElement() ).substring( 5 ) );
                for( int j = 0; j < temp.length(); j++ ) {
                    if( temp.charAt( j ) == '_' ) {
                        temp.setCharAt( j, '-' );
                    }
                }
                cleanNames.addElement( temp.toString() );
            }

            return cleanNames.elements();
        }
    }

    /**
     * Returns -1 both when the header is missing and when its value is not an integer, so a stored
     * -1 cannot be told apart from either case.
     */
    public int getIntHeader( String name ) {

        try {
            name = serverHeaderName( name );

            for( int i = 0; i < headerNames.size(); i++ ) {
                if( ( ( String )headerNames.elementAt( i ) ).equalsIgnoreCase( name ) ) {
                    return Integer.parseInt( ( String )headerValues.elementAt( i ) );
                }
            }
        } catch( NumberFormatException nfe ) {
            System.out.println( "ServletExec: getIntHeader() caught NumberFormatException: "
             + nfe );
            nfe.printStackTrace();
        }

        return -1;
    }

    public String getMethod() {
        return method;
    }

    /**
     * With the invoker, path info starts at the slash after the servlet name: aliasLength 8 and
     * "/servlet/Hello/x/y" give "/x/y". Otherwise it is everything after the alias, so "/app/x"
     * with aliasLength 4 gives "/x". Null when nothing remains.
     */
    public String getPathInfo() {
        String u = URI();
        if( invoker ) {
            int index = u.indexOf( '/', aliasLength + 1 );
            if( index != -1 ) {
                return u.substring( index );
            } else {
                return null;
            }
        }
        if( aliasLength < u.length() ) {
            return u.substring( aliasLength );
        } else {
            return null;
        }
    }

    /**
     * Runs the path info through getRealPath, so it is null when there is no path info or the path
     * climbs above the document root.
     */
    public String getPathTranslated() {
        String pathinfo = getPathInfo();
        if( pathinfo != null ) {
            return getRealPath( pathinfo );
        } else {
            return null;
        }
    }

    public String getQueryString() {
        return queryString;
    }

    public String getRemoteUser() {
        // Falls back to decoding the Authorization header, which fills remoteUser as a side
        // effect; the buffers are thrown away.
        if( remoteUser == null ) {
            UsernamePassword( new StringBuffer(), new StringBuffer() );
        }
        return remoteUser;
    }

    public String getRequestURI() {
        return URI();
    }

    /**
     * Null when aliasLength is 0. With the invoker, the path runs up to the slash after the
     * servlet name, so "/servlet/Hello/x" gives "/servlet/Hello", or the whole URI when no slash
     * follows.
     */
    public String getServletPath() {
        String u = URI();
        if( aliasLength > 0 ) {
            if( !invoker ) {
                return u.substring( 0, aliasLength );
            } else {
                int index = u.indexOf( '/', aliasLength + 1 );
                if( index != -1 ) {
                    return u.substring( 0, index );
                } else {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Takes the charset from the Content-Type header through the Response helpers and falls back
     * to 8859_1 when none is converted.
     */
    public String getCharacterEncoding() {
        // Get type from the Content-Type
        String charset = Response.getCharSet( this.getHeader( "content-type" ) );
        String convertedEncoding = Response.convertCharSetToCharEncoding( charset );
        if( convertedEncoding != null ) {
            return convertedEncoding;
        }
        // Default: ISO-8859-1 (or 8859_1 as the Java Reader API calls it)
        return "8859_1";
    }

    /**
     * Built once and reused. getInputStream does not throw here because reader is still null. An
     * unknown encoding name makes the InputStreamReader constructor throw
     * UnsupportedEncodingException, which is an IOException.
     */
    public BufferedReader getReader() throws IOException  {
        if( reader == null ) {
            String ec = getCharacterEncoding();

       		InputStreamReader r = new InputStreamReader( getInputStream(),
              ec );
    		reader = new BufferedReader(r);
        }
        return reader;

    }

    /**
     * Parses the Cookie header into the cookies array. Version 0 pairs are split on '=' and ';';
     * version 1 headers are walked by hand with quoted values and $Path/$Domain attributes. The
     * array stays null when nothing is parsed.
     */
    protected void ExtractCookies() {
        String cookieHdr = getHeader( "Cookie" );

        int pos;
        String bar;

        if( cookieHdr == null ) {
            return;
        }

        Vector cookieVector = new Vector();

        int version = 0;
        int len = 0;

        // The version is the value after the first '=' up to the first ';' or ',', whichever comes
        // first, with surrounding quotes removed: "$Version=\"1\"; a=b" gives 1. An unparsable
        // version leaves 0 and the header is parsed the version 0 way.
        if( cookieHdr.startsWith( "$Version" ) ) {

            int equals = cookieHdr.indexOf( '=' );
            len = cookieHdr.indexOf( ';' );
            int c = cookieHdr.indexOf( ',' );

            if( len == -1 || ( c != -1 && c < len ) ) {
                len = c;
            }
            bar = cookieHdr.substring( equals + 1, len ).trim();
            if( bar.charAt( 0 ) == '"' &&
             bar.charAt( bar.length() - 1 ) == '"' ) {
                bar = bar.substring( 1, bar.length() - 1 );
            }
            try {
                version = Integer.parseInt( bar );
            } catch( NumberFormatException e ) {
                System.out.println(
                 "ServletExec: bad cookie version exception: " + e );
                e.printStackTrace();
            }
        }

        // Example: "a=1; b=2" gives cookies a=1 and b=2, names and values trimmed. Commas are not
        // separators here, and a name that Cookie rejects is skipped with a warning.
        if( version == 0 ) {
            pos = 0;
            while( true ) {
                // get name of cookie (up to '=')
                len = cookieHdr.indexOf( '=', pos );
                if( len == -1 ) {
                    break;
                }

                String name = cookieHdr.substring( pos, len ).trim();

                // get value of cookie (up to ';' or end of string)
                pos = len + 1;
                len = cookieHdr.indexOf( ';', pos );
                if( len == -1 ) {
                    bar = cookieHdr.substring( pos ).trim();
                    try {
                        cookieVector.addElement( new Cookie( name, bar ) );
                    } catch( IllegalArgumentException iae ) {
                        System.out.println( "WARNING: received an illegal cookie name: " + name );
                    }
                    break;
                }

                String value = cookieHdr.substring( pos, len ).trim();
                try {
                    cookieVector.addElement( new Cookie( name, value ) );
                } catch( IllegalArgumentException iae ) {
                    System.out.println( "WARNING: received an illegal cookie name: " + name );
                }
                pos = len + 1;
            }

        } else if( version == 1 ) {
            String name = null;
            String value = null;
            Cookie cookie = null;

            // Starts just past the separator that ended the $Version attribute.
            pos = len + 1;

            while( pos < cookieHdr.length() ) {
                while( pos < cookieHdr.length() && cookieHdr.charAt( pos ) == ' ' ) {
                    pos++;
                }

                if( pos == cookieHdr.length() ) {
                    System.out.println(
                     "ServletExec: bad cookie header (no name): " + cookieHdr );
                    break;
                }

                int equal;
                for( equal = pos; equal < cookieHdr.length() && cookieHdr.charAt( equal ) != '='; equal++ )
                   /* nothing */ ;
                if( equal == cookieHdr.length() ) {
                    System.out.println(
                     "ServletExec: bad cookie header (no equal): " + cookieHdr );
                    break;
                }

                // The name runs from the first non-space character to the next '='; reaching the
                // end without a name, an '=' or a value stops the parse, keeping cookies already
                // collected.
                name = cookieHdr.substring( pos, equal ).trim();
                pos = equal + 1; // first character after '='
                while( pos < cookieHdr.length() && cookieHdr.charAt( pos ) == ' ' ) {
                    pos++;
                }

                if( pos == cookieHdr.length() ) {
                    System.out.println( "ServletExec: bad cookie header (no value): " + cookieHdr );
                    break;

                }

                // quoted-string
                if( cookieHdr.charAt( pos ) == '"' ) {

                    // The value is the text between the quotes, without them; the scan then skips
                    // to just past the next ';' or ','.
                    pos++;
                    for( equal = pos; equal < cookieHdr.length() && cookieHdr.charAt( equal ) != '"'; equal++ )
                       /* nothing */ ;
                    if( equal == cookieHdr.length() ) {
                        System.out.println( "ServletExec: bad cookie header (missing quote): " + cookieHdr );
                        break;
                    }

                    value = cookieHdr.substring( pos, equal );
                    for( pos = equal + 1; pos < cookieHdr.length() && cookieHdr.charAt( pos ) != ';' && cookieHdr.charAt( pos ) != ','; pos++ )
                       /* nothing */ ;
                    pos++; // eat separator

                    // token
                } else {

                    // An unquoted value runs to the next ';' or ',' or to the end, trimmed.
                    for( equal = pos; equal < cookieHdr.length() && cookieHdr.charAt( equal ) != ';' && cookieHdr.charAt( equal ) != ','; equal++ )
                       /* nothing */ ;
                    if( equal < cookieHdr.length() ) {
                        value = cookieHdr.substring( pos, equal ).trim();
                    } else {
                        value = cookieHdr.substring( pos ).trim();
                    }
                    pos = equal + 1;
                }

                // $Path and $Domain apply to the cookie before them. Any other name stores the
                // pending cookie and starts a new one, so "$Version=1; a=\"x\"; $Path=\"/p\"; b=y"
                // gives a with path /p, then b.
                if( name.startsWith( "$Path" ) ) {
                    if( cookie != null ) {
                        cookie.setPath( value );
                    }
                } else if( name.startsWith( "$Domain" ) ) {
                    if( cookie != null ) {
                        cookie.setDomain( value );
                    }
                } else {
                    if( cookie != null ) {
                        cookieVector.addElement( cookie );
                    }
                    try {
                        cookie = new Cookie( name, value );
                        cookie.setVersion( 1 );
                    } catch( IllegalArgumentException iae ) {
                        cookie = null;
                        System.out.println( "WARNING: received an illegal cookie name: " + name );
                    }
                }
            }

            // The last cookie is still pending when the loop ends.
            if( cookie != null ) {
                cookieVector.addElement( cookie );
            }

        } else {
            System.out.println( "ServletExec: bad cookie version: " + version );
        }

        // Fill the cookies array from the cookies vector
        if( cookieVector.size() > 0 ) {
            cookies = new Cookie[ cookieVector.size() ];
            for( int j = 0; j < cookieVector.size(); j++ ) {
                cookies[ j ] = ( Cookie )cookieVector.elementAt( j );
            }
        } else {
            return;
        }
    }

    public Cookie[] getCookies() {
        return cookies;
    }

    /**
     * Returns null when sessions are disabled. Otherwise it returns the cached session, looks up
     * the requested id and refreshes it, or, if create is set and nothing was found, creates a
     * session whose id is written back through the buffer into sessionId.
     */
    public HttpSession getSession( boolean create ) {

        if( !info.sessionContext.getSessionsEnabled() ) {
            return null;
        }

        if( session != null ) {
            return session;
        }

        if( sessionId != null ) {
            session = ( SEHttpSession )
             info.sessionContext.getSession( sessionId );
            if( session != null ) {
                UpdateSessionInfo( session );
            }
        }

        if( session == null && create ) {
            StringBuffer sb = new StringBuffer( SEHttpSessionContext.SESSIONIDLEN );
            session = ( SEHttpSession )info.sessionContext.createSession( sb );
            sessionId = sb.toString();
        }

        return session;
    }

    /**
     * A session cookie takes precedence over a URL id; the first cookie whose name equals the
     * configured session cookie name is used.
     */
    protected void SetSessionInfo() {
        if( !info.sessionContext.getSessionsEnabled() ) {
            return;
        }

        if( cookies != null && info.sessionContext.getCookiesEnabled() ) {
            for( int i = 0; i < cookies.length; i++ ) {
                if( cookies[ i ].getName().equals(
                 info.sessionContext.getCookieName() ) ) {
                    sessionId = cookies[ i ].getValue();
                    cookieVersion = cookies[ i ].getVersion();
                    idFromCookie = true;
                    break;
                }
            }
        }

        if( sessionId == null && info.sessionContext.getUrlrewriting() && urlSessionId != null ) {
            sessionId = urlSessionId;
            idFromURL = true;
        }
    }

    /**
     * Always stamps the access time. The first time a new session comes back, it is marked as not
     * new and records whether its id arrived by cookie, by URL, or neither.
     */
    private void UpdateSessionInfo( SEHttpSession session ) {
        session.setLastAccessedTime( System.currentTimeMillis() );
        if( session.isNew() ) {
            session.setNewSession( false );
            session.setCookieSupportDetermined( true );
            if( idFromCookie ) {
                session.setUsingCookies( true );
                session.setUsingURL( false );
            } else if( idFromURL ) {
                session.setUsingCookies( false );
                session.setUsingURL( true );
            } else {
                session.setUsingCookies( false );
                session.setUsingURL( false );
            }
        }
    }

    public String getRequestedSessionId() {
        return sessionId;
    }

    /**
     * Calls getSession(false), which can look up and cache the session as a side effect.
     */
    public boolean isRequestedSessionIdValid() {
        if( getSession( false ) == null ) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isRequestedSessionIdFromCookie() {
        return idFromCookie;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return idFromURL;
    }

    ////////// javax.servlet 2.2 methods //////////

    public Enumeration getAttributeNames() { return jspAttributes.keys(); }
    public void removeAttribute( String key ) { jspAttributes.remove( key ); }
    public java.util.Locale getLocale() { return java.util.Locale.getDefault(); }
    /**
     * Contains just the single locale from getLocale, which is the JVM default rather than
     * anything from the request.
     */
    public Enumeration getLocales() { Vector v = new Vector(); v.addElement( getLocale() ); return v.elements(); }
    public javax.servlet.RequestDispatcher getRequestDispatcher( String path ) { return null; }
    public boolean isSecure() { return https; }
    public String getContextPath() { return ""; }
    /**
     * Yields at most one value, the first matching header, since getHeader stops at the first
     * match.
     */
    public Enumeration getHeaders( String name ) { Vector v = new Vector(); if( getHeader( name ) != null ) v.addElement( getHeader( name ) ); return v.elements(); }
    public HttpSession getSession() { return getSession( true ); }
    public java.security.Principal getUserPrincipal() { return null; }
    public boolean isUserInRole( String role ) { return false; }
    public boolean isRequestedSessionIdFromURL() { return isRequestedSessionIdFromUrl(); }
}
