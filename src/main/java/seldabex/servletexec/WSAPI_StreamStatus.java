package seldabex.servletexec;

/**
 * this class defines the static status's available for WSAPI streams
 *
 *
 */
class WSAPI_StreamStatus
{
    /**
     * WSAPI stream status's
     */
    public final static byte CLOSED = 0;
    /**
     * CLOSED through UNKNOWN are consecutive byte values 0 to 3, the same type statusStream
     * returns.
     */
    public final static byte OPEN = 1;
    public final static byte DATA = 2;
    public final static byte UNKNOWN = 3;

    /**
     * store the WSAPI stream status value
     */
    private byte status;
    
    /**
     * returns the WSAPI stream status
     */
    byte status()
    {
	return(status);
    }

    /**
     * sets the WSAPI stream status
     */
    void setStatus(byte status)
    {
	// Any byte is stored unchecked, including values outside 0 to 3.
	this.status = status;
    }
    
    /**
     * creates a holder with the given WSAPI stream status
     */
    WSAPI_StreamStatus(byte status)
    {
	this.status = status;
    }
    
}
