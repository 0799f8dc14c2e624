package netscape.WAI;

public final class HttpServerContext
{
    private String host;
    private int port;
    private String serverSoftware;
    private boolean secure;

    public HttpServerContext(String host, int port, String serverSoftware, boolean secure)
    {
	this.host = host;
	this.port = port;
	this.serverSoftware = serverSoftware;
	this.secure = secure;
    }


    public String getHost()
    {
	return host;
    }

    public int getPort()
    {
	return port;
    }

    public String getServerSoftware()
    {
	return serverSoftware;
    }

    public boolean isSecure()
    {
	return secure;
    }

}
