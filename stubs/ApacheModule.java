// Stand-in for the Apache web server (1.3.6) with its ServletExec module,
// which are not part of this product.  Usage:
//     java ApacheModule <httpPort> <servletExecPort>
// It takes HTTP requests on httpPort and passes each one to ServletExecApache
// on 127.0.0.1:servletExecPort: block 1 (request line and headers, then an
// empty line), block 2 (client address, client host, server name, server
// port, server software, secure, then an empty line) and the body; then it
// relays ServletExec's response to the client.

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ApacheModule extends Thread
{
	private static int httpPort;
	private static int sePort;
	private Socket client;

	public static void main( String[] args ) throws Exception
	{
		httpPort = Integer.parseInt( args[0] );
		sePort = Integer.parseInt( args[1] );
		ServerSocket server = new ServerSocket( httpPort );
		while( true )
			new ApacheModule( server.accept() ).start();
	}

	public ApacheModule( Socket client )
	{
		this.client = client;
	}

	public void run()
	{
		try {
			DataInputStream in = new DataInputStream( new BufferedInputStream( client.getInputStream() ) );
			String line = readLine( in );
			if( line == null || line.length() == 0 )
				throw new Exception( "no request line" );
			StringBuffer block1 = new StringBuffer( line + "\r\n" );
			String serverName = "localhost";
			int contentLength = 0;
			while( (line = readLine( in )) != null && line.length() > 0 ) {
				int i = line.indexOf( ':' );
				if( i <= 0 )
					continue;
				String name = line.substring( 0, i ).trim();
				String value = line.substring( i + 1 ).trim();
				if( name.equalsIgnoreCase( "Host" ) && value.length() > 0 )
					serverName = (value.indexOf( ':' ) > 0) ? value.substring( 0, value.indexOf( ':' ) ) : value;
				else if( name.equalsIgnoreCase( "Content-Length" ) )
					contentLength = Integer.parseInt( value );
				block1.append( name + ": " + value + "\r\n" );
			}
			byte[] body = new byte[contentLength];
			in.readFully( body );

			// HostnameLookups Off: the client host is its address
			String address = client.getInetAddress().getHostAddress();
			String block2 = address + "\r\n" + address + "\r\n" + serverName + "\r\n" + httpPort
				+ "\r\nApache/1.3.6\r\nfalse\r\n\r\n";

			Socket se = new Socket( "127.0.0.1", sePort );
			OutputStream seOut = se.getOutputStream();
			seOut.write( (block1 + "\r\n" + block2).getBytes( "ISO-8859-1" ) );
			seOut.write( body );
			seOut.flush();

			InputStream seIn = se.getInputStream();
			OutputStream out = client.getOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while( (n = seIn.read( buf )) != -1 )
				out.write( buf, 0, n );
			out.flush();
			se.close();
		}
		catch( Exception e ) {
			System.out.println( "ApacheModule: " + e );
		}
		try { client.close(); } catch( Exception e ) {}
	}

	// a line of ISO-8859-1 text without its "\r\n"; null at the end of the input
	private static String readLine( InputStream in ) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while( (c = in.read()) != -1 && c != '\n' )
			if( c != '\r' )
				sb.append( (char)c );
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}
}
