package seldabex.servletexec;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Writes the servlet log of a virtual server.  Entries are kept in memory
 * until slogBufferLimit of them are waiting, then the logger thread appends
 * them to slogName.  When the file has reached slogRolloverLimit bytes it is
 * renamed to slogName.1 (an existing .1 becomes .2, and so on) and a new file
 * is started.
 */

public final class Logger implements Runnable
{
	public String	slogName;
	public boolean	slogEnabled = true;
	public int		slogBufferLimit = AdminServlet.MIN_LOG;		// log entries
	public int		slogRolloverLimit = 100 * 1024;				// bytes

	/**
	 * Entries wait here until slogBufferLimit of them are held. Access is synchronized on this
	 * logger.
	 */
	private Vector	buffer = new Vector();
	private Thread	thread = null;
	private boolean	running = false;


	public Logger( String path )
	{
		slogName = path;
	}

	public void Start()
	{
		running = true;
		thread = new Thread( this, "ServletExec Logger " + slogName );
		thread.setDaemon( true );
		thread.start();
	}

	/**
	 * Adds an entry; the caller gives the whole entry, starting with
	 * "[" + new Date() + "] (host) ".
	 */
	public void log( String entry )
	{
		if( slogEnabled == false )
			return;

		synchronized( this ) {
			buffer.addElement( entry );
			// Below the limit the entry just waits; nothing is written yet.
			if( buffer.size() < slogBufferLimit )
				return;
			// While the thread runs, it does the writing. Before Start or after Shutdown, the
			// caller writes the buffer itself.
			if( running ) {
				notify();
				return;
			}
		}
		FlushBuffer();
	}

	public void run()
	{
		while( true ) {
			synchronized( this ) {
				// The loop goes back to sleep on wakeups that find the buffer still below the
				// limit. Shutdown clears running to get out.
				while( running && buffer.size() < slogBufferLimit ) {
					try { wait(); }
					catch( InterruptedException e ) {}
				}
				// Shutdown writes whatever is left itself, so the thread can simply exit.
				if( running == false )
					return;
			}
			FlushBuffer();
		}
	}

	public synchronized void FlushBuffer()
	{
		if( buffer.isEmpty() )
			return;

		try {
			File file = new File( slogName );
			// The size is checked before writing, so a file can pass the limit by one batch of
			// entries.
			if( file.exists() && file.length() >= slogRolloverLimit )
				Rollover();

			PrintWriter out = new PrintWriter( new FileWriter( slogName, true ) );
			for( int i = 0; i < buffer.size(); i++ )
				out.println( (String)buffer.elementAt( i ) );
			out.close();
		} catch( Exception e ) {
			System.out.println( "ServletExec:  Logger couldn't write to " + slogName + ": " + e );
		}
		// The buffer is emptied even when the write failed, so those entries are dropped rather
		// than retried.
		buffer.removeAllElements();
	}

	// Servlet.log.n -> Servlet.log.n+1 ... Servlet.log -> Servlet.log.1
	private void Rollover()
	{
		// Finds the first suffix not in use. With .1 and .2 present, last is 3: .2 becomes .3, .1
		// becomes .2, and the log becomes .1.
		int last = 1;
		while( new File( slogName + "." + last ).exists() )
			last++;
		// Renames run from the highest suffix down, so no rename lands on a file that still
		// exists.
		for( int i = last - 1; i >= 1; i-- )
			new File( slogName + "." + i ).renameTo( new File( slogName + "." + (i + 1) ) );
		new File( slogName ).renameTo( new File( slogName + ".1" ) );
	}

	// the settings have changed: write what the new settings no longer keep
	public synchronized void PrefChanged()
	{
		// A lowered limit or a disabled log would otherwise leave entries waiting that the new
		// settings never write.
		if( slogEnabled == false || buffer.size() >= slogBufferLimit )
			FlushBuffer();
	}

	public void Shutdown()
	{
		synchronized( this ) {
			running = false;
			notify();
		}
		FlushBuffer();
	}
}
