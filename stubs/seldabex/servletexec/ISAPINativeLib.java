// Stand-in for ISAPINativeLib, ServletExec's bridge to the native ISAPI
// library of Microsoft IIS (server type 0; not part of this build).  Under
// Apache it is never asked for request data (there is no IIS client to read
// from); the security calls made when the Groups and Resources admin pages
// save their settings do nothing.

package seldabex.servletexec;

public final class ISAPINativeLib
{
	public static byte[] readClient( int cmdPB, int length )
	{
		throw new IllegalStateException( "ServletExec: no ISAPI client to read from" );
	}

	public static String getRealPath( int cmdPB, String path )
	{
		return null;
	}

	public static void enableIISSecurity()
	{
	}

	public static void disableIISSecurity()
	{
	}
}
