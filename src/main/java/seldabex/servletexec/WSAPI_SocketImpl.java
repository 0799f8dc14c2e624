package seldabex.servletexec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * this class extends java.net.SocketImpl to open/close/read/write streams
 * through the web server's WSAPI interface
 *
 */
class WSAPI_SocketImpl extends SocketImpl
{
	/**
	 * the WSAPI stream is a token returned by the server C code
	 */
	private int stream;

	/**
	 * whether there is an input or output stream currently open
	 */
	private boolean inputOpen;
	private boolean outputOpen;

	/**
	 * client side sockets must not attempt to close themselves since they're
	 * actually instances of the server socket implementation
	 */
	private boolean clientStream;
	/**
	 * the last stream status read from WSAPI
	 */
	private WSAPI_StreamStatus streamStatus = new WSAPI_StreamStatus(WSAPI_StreamStatus.CLOSED);

	/**
	 * vector to hold accepted client sockets
	 */
	private Vector clientSockets;

	/**
	 * the listener token returned by the listenStream native method
	 */
	private int listener;

	/**
	 * the thread that is waiting in accept for client connections
	 */
	private Thread thread;

	/**
	 * the parameter block pointer to use on all WSAPI function calls
	 */
	private int pb = ServletExec.getCommandPB();

	public int getPb()
	{
		return pb;
	}


///////////////////////////////////////////////////////////////////////////////
///////////////////////////// constructor /////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////	

	/**
	 * Constructor - creates a new instance of the WSAPI_SocketImpl class
	 *
	 */
	public WSAPI_SocketImpl()
	{
		super();  // default constructor
	}


///////////////////////////////////////////////////////////////////////////////
///////////////////////////// methods /////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////	

	/**
	 * returns the number of bytes that can be read without blocking, at this
	 * point returns either one (1) byte if data is currently available on the
	 * input stream or zero (0) if data is not currently available
	 *
	 * @return 1 if data is available, 0 if not
	 *
	 * @exception   IOException     if a WSAPI error occurs
	 */
	protected int available() throws IOException
	{
		byte status;

		if (stream == 0)
		{
			throw new IOException("available: WSAPI stream is not open.");
		}

		status = WSNativeLib.statusStream(pb, stream);
		streamStatus.setStatus(status);

		if (status == WSAPI_StreamStatus.DATA)
		{
			return (1);
		}

		else if (status == WSAPI_StreamStatus.CLOSED)
		{
			throw new IOException("WSAPI_SocketImpl.available() received" +
								  " closed status");
		}

		else if (status == WSAPI_StreamStatus.UNKNOWN)
		{
			throw new IOException("WSAPI_SocketImpl.available() received" +
								  " unknown status");
		}

		return (0);
	}



	/**
	 * close this socket: closes the WSAPI stream (unless it is an accepted
	 * client stream) and cancels the listener, if any
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	protected void close() throws IOException
	{
		if (stream != 0)
		{
			if (WSNativeLib.statusStream(pb, stream)
				!= WSAPI_StreamStatus.CLOSED)
			{
				/*
				*  Client sockets are instances of the server socket
				*  implementation, so their streams are never closed here.
				*/
				if (clientStream != true)
				{
					WSNativeLib.closeStream(pb, stream);
					byte status = WSNativeLib.statusStream(pb, stream);

					if (status != WSAPI_StreamStatus.CLOSED)
					{
						throw new IOException("Error closing WSAPI stream" +
											  ", status = " + status);
					}
				}
			}

			stream = 0;
			inputOpen = outputOpen = false;
			streamStatus.setStatus(WSAPI_StreamStatus.CLOSED);
		}


		if (listener > 0)
		{
			ServletExec.UnregisterPort(localport);
			byte listenStatus = WSNativeLib.listenCancel(pb, listener);
			listener = 0;

			if (listenStatus != WSNativeLib.OK)
			{
				throw new IOException("Error cancelling WSAPI listener" +
									  ", status = " + listenStatus);
			}
		}
	}



	/**
	 * connects this socket to the specified port number on the named host
	 *
	 * @param   host            the name of the remote host
	 * @param   port            the port number
	 *
	 * @grammar connect(host, port)
	 * @grammar_end
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	protected void connect(String host, int port) throws IOException
	{
		connect( InetAddress.getByName(host), port);
	}



	/**
	 * connects this socket to the specified port number at the specified address
	 *
	 * @param   address         the IP address
	 * @param   port            the port number
	 *
	 * @grammar connect(address, port)
	 * @grammar_end
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	protected void connect(InetAddress address, int port) throws IOException
	{
		this.address = address;
		this.port = port;

		int wsAddress = WSNativeLib.ipNameToAddr(pb, (address.getHostAddress()));

		if (wsAddress == -1)
		{
			throw new IOException("Failed to create WSAPI IP address for " +
								  address.getHostAddress());
		}

		stream = WSNativeLib.openStream(pb, wsAddress, (short) port);

		if (stream == 0)
		{
			throw new IOException("Failed to open WSAPI stream, stream = 0");
		}

		byte status = WSNativeLib.statusStream(pb, stream);

		if (status != WSAPI_StreamStatus.OPEN && status != WSAPI_StreamStatus.DATA)
		{
			throw new IOException("Failed to open WSAPI stream, status = "
								  + status);
		}

		streamStatus.setStatus(WSNativeLib.statusStream(pb, stream));

		if ((streamStatus.status() != WSAPI_StreamStatus.OPEN) &&
			(streamStatus.status() != WSAPI_StreamStatus.DATA))
		{
			throw new IOException("Failed to open WSAPI stream, status = "
								  + streamStatus.status());
		}

		clientStream = false;
	}



	/**
	 * creates either a stream or a datagram socket
	 *
	 * @param   isStreamSocket  true if stream, false if not (datagram)
	 *
	 * @grammar create(isStreamSocket)
	 * @grammar_end
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	protected void create(boolean isStreamSocket) throws IOException
	{
		if (isStreamSocket != true)
		{
			throw new IOException
				("Datagram service not supported by WSAPI Sockets");
		}
	}



	/**
	 * gets an input stream for this socket
	 *
	 * @return  WSAPI_InputStream   the input stream
	 *
	 * @grammar getInputStream()
	 * @grammar_end
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	protected InputStream getInputStream() throws IOException
	{
		if (stream == 0)
		{
			throw new IOException("getInputStream: " +
								  "WSAPI stream is not open.");
		}

		if (WSNativeLib.statusStream(pb, stream) == WSAPI_StreamStatus.CLOSED)
		{
			throw new IOException("WSAPI input stream not open.");
		}

		streamStatus.setStatus(WSNativeLib.statusStream(pb, stream));

		if (streamStatus.status() == WSAPI_StreamStatus.CLOSED)
		{
			throw new IOException("WSAPI input stream not open.");
		}

		inputOpen = true;
		return (new WSAPI_InputStream(this, stream));
	}



	/**
	 * marks the input and output streams as closed
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	void closeInputStream() throws IOException
	{
		inputOpen = false;
		outputOpen = false;

		if (false != false)
		{
			close();
		}
	}



	/**
	 * gets an output stream for this socket
	 *
	 * @return  WSAPI_OutputStream  the output stream
	 *
	 * @grammar getOutputStream()
	 * @grammar_end
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	protected OutputStream getOutputStream() throws IOException
	{
		if (stream == 0)
		{
			throw new IOException("getOutputStream: " +
								  "WSAPI stream is not open.");
		}

		if (WSNativeLib.statusStream(pb, stream) == WSAPI_StreamStatus.CLOSED)
		{
			throw new IOException("WSAPI output stream not open.");
		}

		streamStatus.setStatus(WSNativeLib.statusStream(pb, stream));

		if (streamStatus.status() == WSAPI_StreamStatus.CLOSED)
		{
			throw new IOException("WSAPI output stream not open.");
		}

		outputOpen = true;
		return (new WSAPI_OutputStream(this, stream));
	}



	/**
	 * marks the output and input streams as closed
	 *
	 * @exception   IOException     if an I/O error occurs
	 */
	void closeOutputStream() throws IOException
	{
		outputOpen = false;
		inputOpen = false;

		if (false != false)
		{
			close();
		}
	}



	/**
	 * ensures that the socket is closed when garbage collected
	 *
	 * @grammar finalize()
	 * @grammar_end
	 *
	 * @exception   IOException     if closing the socket fails
	 */
	protected void finalize() throws IOException
	{
		close();
	}



	/**
	 * Binds the specified local IP address and port number to this socket.
	 *
	 * @param   address         the local IP address to bind
	 * @param   localport       the local port number to bind
	 *
	 * @exception   IOException if an I/O error occurs when binding this socket
	 */
	protected void bind(InetAddress address, int localport) throws IOException
	{
		if ((this.address != null)
			&& (!this.address.equals(address) || this.localport != localport))
		{
			close();
		}

		this.address = address;
		this.localport = localport;
		clientSockets = new Vector();
	}



	/**
	 * Listens for connections on this socket.
	 *
	 * @param   backlog the maximum number of pending connections
	 */
	protected void listen(int backlog) throws IOException
	{
		ServletExec.RegisterPort(localport, this);
		listener = WSNativeLib.listenStream(ServletExec.getCommandPB(), localport, backlog);

		if (listener < 0)
		{
			ServletExec.UnregisterPort(localport);
			throw new IOException("ServletExec failed to create WSAPI listener.");
		}
	}



	/**
	 * Accepts a connection on this socket.
	 *
	 * @param   impl            the socket implementation receiving the accepted connection
	 */
	protected void accept(SocketImpl impl) throws IOException
	{
		thread = Thread.currentThread();

		while (clientSockets.isEmpty())
		{
			synchronized (clientSockets)
			{
				// listenComplete may have added a client since the check above
				if (clientSockets.isEmpty())
				{
					try
					{
						clientSockets.wait();
					}
					catch (InterruptedException e)
					{
						throw new InterruptedIOException();
					}
				}
			}
		}

		WSAPI_SocketImpl client = (WSAPI_SocketImpl) clientSockets.firstElement();
		clientSockets.removeElement(client);
		(( WSAPI_SocketImpl ) impl).stream = client.stream;
		(( WSAPI_SocketImpl ) impl).port = client.port;
		(( WSAPI_SocketImpl ) impl).address = client.address;
		(( WSAPI_SocketImpl ) impl).streamStatus = client.streamStatus;
		(( WSAPI_SocketImpl ) impl).pb = client.pb;
		(( WSAPI_SocketImpl ) impl).clientStream = true;
		client.stream = 0;
		client.port = 0;
		client.address = null;
		client.streamStatus = null;
		client.pb = 0;
	}



	/**
	 * This is a callback for WSAPI to alert the server that a connection
	 * occurred on a listener of the server socket.
	 *
	 * @param   pb              the parameter block
	 * @param   stream          the client stream number
	 * @param   port            the client port number
	 * @param   ipAddr          the WSAPI address of the client
	 * @param   status          the status of the client's stream
	 */
	WSAPI_StreamStatus listenComplete(int pb, int stream, int port,
									  int ipAddr, int status)
	{
		WSAPI_SocketImpl client = new WSAPI_SocketImpl();
		client.pb = pb;
		client.stream = stream;
		client.port = port;
		client.clientStream = true;
		client.streamStatus.setStatus((byte) status);

		try
		{
			String ipAddress = WSNativeLib.ipAddrToName(pb, ipAddr);

			if (ipAddress == null)
			{
				throw new UnknownHostException("WSAPI address " + ipAddr);
			}

			client.address = InetAddress.getByName(ipAddress);
		}

		catch (UnknownHostException e)
		{
			System.out.println("WSAPI_SocketImpl unknown host: " + e);
		}

		clientSockets.addElement(client);
		synchronized (clientSockets)
		{
			clientSockets.notify();
		}
		return (client.streamStatus);
	}


	public void setOption(int optID, Object value)
	{
	}


	public Object getOption(int optID)
	{
		return null;
	}


	protected void connect(SocketAddress remoteAddr, int timeout)
	{
		throw(new AbstractMethodError());
	}


	protected void sendUrgentData(int data)
	{
		throw(new AbstractMethodError());
	}

}
