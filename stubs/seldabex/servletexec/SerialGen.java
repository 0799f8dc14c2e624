// Stand-in for ServletExec's serial-number decoder (ServletExec.serialgen).
// The decoder and its key are not available, and none is made here: every
// serial number is refused, so ServletExec never leaves Demo/Lite mode.

package seldabex.servletexec;

public final class SerialGen
{
	/**
	 * Would decode a 32 character serial number into the licensee's name,
	 * company and platform mode.  Refuses every serial number.
	 * @return false: the serial number is not valid
	 */
	public boolean decode( String serial, StringBuffer name, StringBuffer company1,
		StringBuffer company2, StringBuffer mode )
	{
		return false;
	}
}
