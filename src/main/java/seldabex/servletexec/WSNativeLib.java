package seldabex.servletexec;

/**
 * This class defines the native methods to access the WSAPI
 *
 */
public class WSNativeLib
{
	/**
	 * success return value
	 */
	public final static byte OK = 0x00;


	/**
	 * constructor
	 */
	protected WSNativeLib()
	{
	}



	/**
	 * Initializes the parameter block
	 *
	 * @param   pb              the parameter block
	 */
	public static native void init(int pb);


	/**
	 * Sends HTTP data back to the client browser
	 *
	 * @param   pb              the parameter block
	 * @param   data            the byte array of data to send
	 * @param   length          the length of data to send
	 * @return  The status of the send operation
	 */
	public static native byte sendHTTPData(int pb, byte[] data, int length);


	/**
	 * Reads HTTP data from the client browser into a byte array
	 *
	 * @param   pb              the parameter block
	 * @param   length          the length of the byte array to read data into
	 * @return  The byte array of read data
	 */
	public static native byte[] readHTTPData(int pb, int length);


	/**
	 * Returns the status of the client's HTTP connection
	 *
	 * @param   pb              the parameter block
	 * @return  The status of the HTTP connection
	 */
	public static native byte connectionStatus(int pb);


	/**
	 * Opens a stream to an IP/port
	 *
	 * @param   pb              the parameter block
	 * @param   ipAddress       the IP address to open a WSAPI stream to
	 * @param   port            the port to open a WSAPI stream to
	 * @return                  the WSAPI stream token to open a WSAPI
	 stream to the specified IP/port
	 */
	public static native int openStream(int pb, int ipAddress, short port);


	/**
	 * Closes a WSAPI stream
	 *
	 * @param   pb              the parameter block
	 * @param   stream          the WSAPI stream to close
	 *
	 * @return                  the status of the closed WSAPI stream
	 */
	public static native byte closeStream(int pb, int stream);


	/**
	 * Reads a length of data from a WSAPI stream into a byte array
	 *
	 * @param   pb              the parameter block
	 * @param   stream          the stream to read data from
	 * @param   length          the length of the data to read
	 * @return                  the byte array of read data
	 */
	public static native byte[] readStream(int pb, int stream, int length);


	/**
	 * Writes a length of data to a WSAPI stream
	 *
	 * @param   pb              the parameter block
	 * @param   stream          the stream to write data to
	 * @param   data            the byte array of data to write
	 * @param   length          the length of the data to write
	 * @return                  the status of the write
	 */
	public static native byte writeStream(int pb, int stream, byte[] data,
										  int length);


	/**
	 * Returns the status of a stream
	 *
	 * @param   pb              the parameter block
	 * @param   stream          the stream to get status of
	 * @return                  the status of the stream
	 */
	public static native byte statusStream(int pb, int stream);


	/**
	 * Returns a listen WSAPI token upon successful listen on a port
	 *
	 * @param   pb              the parameter block
	 * @param   port            the port to listen for incoming connections on
	 * @param   maxQueueSize    the maximum number of pending connections
	 * @return                  the WSAPI token to use for listen operations
	 */
	public static native int listenStream(int pb, int port, int maxQueueSize);


	/**
	 * Cancels a listen
	 *
	 * @param   pb              the parameter block
	 * @param   listener        the listen token to cancel
	 *
	 * @return                  the status of the canceled listen operation
	 */
	public static native byte listenCancel(int pb, int listener);


	/**
	 * Translates a WSAPI IP address to a human-readable IP address
	 *
	 * @param   pb              the parameter block
	 * @param   ipAddress       the WSAPI IP address to translate
	 * @return                  the human-readable IP address
	 */
	public static native String ipAddrToName(int pb, int ipAddress);


	/**
	 * Translates a human-readable IP address to a WSAPI IP address
	 *
	 * @param   pb              the parameter block
	 * @param   ipAddress       the human-readable IP address to translate
	 * @return                  the WSAPI IP address
	 */
	public static native int ipNameToAddr(int pb, String ipAddress);


	/**
	 * sends a message to the Webserver log
	 *
	 * @param pb        the parameter block
	 * @param msg       the message
	 */
	public static native byte displayMessage(int pb, String msg);

}
