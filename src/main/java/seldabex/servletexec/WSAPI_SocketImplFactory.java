package seldabex.servletexec;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * This class is used to create SocketImpl objects for WSAPI sockets
 *
 */
public class WSAPI_SocketImplFactory implements SocketImplFactory
{

	/**
	 * Instantiates and returns a SocketImpl implementation for WSAPI sockets
	 *
	 * @return  SocketImpl              The SocketImpl implementation for WSAPI sockets
	 *
	 * @grammar createSocketImpl()
	 * @grammar_end
	 */
	public SocketImpl createSocketImpl()
	{
		// Every call returns a fresh WSAPI_SocketImpl; the factory holds no state and never reuses
		// an instance.
		return (new WSAPI_SocketImpl());
	}

}
