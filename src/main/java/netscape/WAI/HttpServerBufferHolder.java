package netscape.WAI;

/**
*
* This is a generic holder for bytes.  It is used where the body of an HTTP
* request is received or sent.
*
**/

public final class HttpServerBufferHolder
{
	/**
	 * Public and reassignable, so a callee can swap in a different array.
	 */
	public byte[] value;

	public HttpServerBufferHolder(byte[] value)
	{
		this.value = value;
	}
}
