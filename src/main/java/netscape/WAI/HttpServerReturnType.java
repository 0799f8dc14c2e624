/*
 * Two-valued result returned by request lookups; callers compare against the shared Failure and
 * Success instances, since the constructor is private.
 */
package netscape.WAI;

public final class HttpServerReturnType
{
    private final static int INT_FAILURE = 0;
    private final static int INT_SUCCESS = 1;


    public final static HttpServerReturnType Failure
	= new HttpServerReturnType(INT_FAILURE);

    public final static HttpServerReturnType Success
	= new HttpServerReturnType(INT_SUCCESS);


    private int value;

    private HttpServerReturnType(int value)
    {
	this.value = value;
    }
}
