import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;

import netscape.WAI.HttpServerRequest;

import seldabex.servletexec.ServletExec;
import seldabex.servletexec.ServletExecService;
import seldabex.servletexec.WAIRequest;

public final class ServletExecApache extends Thread
{
    // Static Values

    public static final int DEFAULT_BACKLOG = 50;
    public static final int DEFAULT_PORT = 8888;

    public static String CD;      // current directory
    public static String OS;      // operating system
    public static String FS;      // file separator
    public static String home;
    private static String mimetypes;
    private static int port = DEFAULT_PORT;
    private static int backlog = DEFAULT_BACKLOG ;

    private static ServerSocket listenSocket;


    // Constructor & Start
    public ServletExecApache()
    {
        try
        {
            // Assign the service to invocations
            HttpServerRequest.service = new ServletExecService("Apache");

            // Open up a socket to listen to
            listenSocket = new ServerSocket(port, backlog);

            // Start listening for socket connections
            start();
        }
        catch (Exception e)
        {
            System.out.println("Received an exception when starting server: " + e);
            System.exit(0);
        }
    }

    public void run()
    {
        while (true) {
            try {
                Socket resSocket = listenSocket.accept();
                new HttpServerRequest(resSocket);
            }
            catch (Exception e)
            {
                System.out.println("ServletExecApache.run() exception: " + e);
            }
            catch (Error e)
            {
                System.out.println("ServletExecApache.run() error: " + e);
            }
        }
    }



    // main()
    public static void main (String args[])
    {
	try
	{
	    // Set up server configuration defaults
	    CD = System.getProperty("user.dir");
	    OS = System.getProperty("os.name");
	    FS = System.getProperty("file.separator");
	    home = CD;
            mimetypes = null;

            if (!readArguments(args)) return ;

            displayInitMessage1();

            if (!initServletExec()) return;

            displayInitMessage2();

	    new ServletExecApache();
	}
	catch (Exception e)
	{
	    System.out.println("Exception occurred: " + e);
            e.printStackTrace();
	}
	catch (Error e)
	{
	    System.out.println("Error occurred: " + e);
            e.printStackTrace();
	}
    }

    private static boolean readArguments(String args[])
    {
	for (int i=0; i<args.length; i++)
	{
	    if (args[i].equalsIgnoreCase("-home"))
	    {
	        i++;
                if (i < args.length) home = args[i];
            }
	    else if (args[i].equalsIgnoreCase("-mimetypes"))
	    {
	        i++;
                if (i < args.length) mimetypes = args[i];
            }
                
            else if (args[i].equalsIgnoreCase("-port"))
	    {
	        i++;
                if (i < args.length) port = Integer.parseInt(args[i]);
            }

            else if (args[i].equalsIgnoreCase("-backlog"))
	    {
	        i++;
                if (i < args.length) backlog = Integer.parseInt(args[i]);
            }

            else if (args[i].equalsIgnoreCase("-root"))
	    {
	        i++;
                if (i < args.length)
                {
                    String virtualServer;
                    String docBase;
                    
                    docBase = args[i];
                    int index = docBase.indexOf((int)'=');
                    if (index == -1) {
                        virtualServer = "default";
                    }
                    else {
                        virtualServer = docBase.substring(0, index).toLowerCase();
                        docBase = docBase.substring(index+1);
                    }
                    if (!docBase.endsWith(FS)) docBase = docBase + FS;
                    WAIRequest.root.put(virtualServer, docBase);
                }
            }

            else if (args[i].equalsIgnoreCase("-allow"))
	    {
	        i++;
                if (i < args.length) HttpServerRequest.allow = ServletExec.DecodeAllow(args[i]);
            }
        }

        if (HttpServerRequest.allow == null)
        {
            HttpServerRequest.allow = new int[4];
            HttpServerRequest.allow[0] = 127;
            HttpServerRequest.allow[1] = 0;
            HttpServerRequest.allow[2] = 0;
            HttpServerRequest.allow[3] = 1;
        }

        if (args.length == 0 || WAIRequest.root.isEmpty())
        {
            if (args.length > 0)
            {
                System.out.println(" ");
                System.out.println("ERROR: the -root parameter must be specified.");
                System.out.println(" ");
            }

            System.out.println("usage: java [-options] ServletExecApache [-arguments]");
            System.out.println(" ");
            System.out.println("where options are the java interpreter options and arguments include:");
            System.out.println("    -port                             ServletExec port number");
            System.out.println("                                        (default=" + DEFAULT_PORT + ")");
            System.out.println("    -backlog                          ServletExec incoming connection queue length");
            System.out.println("                                        (default=" + DEFAULT_BACKLOG + ")");
            System.out.println("    -home <directory>                 ServletExec home directory");
            System.out.println("                                        (default=current directory)");
            System.out.println("    -root <directory>                 server's root document directory");
            System.out.println("                                        (mandatory)");
            System.out.println("    -root <virtual server=directory>  virtual server's root document directory");
            System.out.println("                                        (optional)");
            System.out.println("    -mimetypes < file>                 path to mime.types file");
            System.out.println("                                        (optional)");
            System.out.println("    -allow <ip1,ip2,etc.>             allowed IP addresses");
            System.out.println("                                        (default=127.0.0.1)");
            System.out.println(" ");

            return false;
        }

        if (!home.endsWith(FS)) home = home + FS;

        return true;
    }

    private static void displayInitMessage1()
    {
        System.out.println(" ");
        System.out.println("Initializing ServletExecApache 2.0.2 with the following settings:");
        System.out.println(" ");
        displaySettings();
        System.out.println(" ");
        System.out.println("If a failure occurs, check ServletExec.log for error messages.");
        System.out.println(" ");
    }

    private static void displayInitMessage2()
    {
        System.out.println("ServletExecApache 2.0.2 was initialized with the following settings:");
        displaySettings();
    }


    private static void displaySettings()
    {
        System.out.println("    port      = " + port);
        System.out.println("    backlog   = " + backlog);
        System.out.println("    home      = " + home);
        System.out.println("    mimetypes = " + mimetypes);

        for (Enumeration e = WAIRequest.root.keys(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            if (key.equals("default"))
                System.out.println("    root      = " + WAIRequest.root.get(key));
            else
                System.out.println("    root      = " + WAIRequest.root.get(key) + " (" + key + ")");
        }

	System.out.print  ("    allow     = ");
        for (int i=0; i<HttpServerRequest.allow.length; i+=4)
        {
            for (int j=0; j<4; j++)
            {
                if (HttpServerRequest.allow[i+j] == -1)
                    System.out.print("*");
                else
                    System.out.print(HttpServerRequest.allow[i+j]);
                if (j != 3) System.out.print(".");
            }
            if (i != HttpServerRequest.allow.length-4) System.out.print(",");
        }
	System.out.println("");
    }


    private static boolean initServletExec()
    {
        String dataDir;
        if (OS.startsWith("Windows") || OS.equalsIgnoreCase("Mac OS"))
            dataDir = home + "ServletExec Data";
        else
            dataDir = home + "ServletExecData";

        String sevletsDir = home + "Servlets";

        String mt = null;
        if (mimetypes != null) mt = ReadMimeTypes(mimetypes);
        ServletExec.Init("ServletExecApache/2.0.2", 0, mt, 0, dataDir, sevletsDir);
        if (ServletExec.getInitStatus() != 0) return false;

        return true;
    }

    private static String ReadMimeTypes(String filename)
    {
        try
        {
            File file = new File(filename);
            if (file.exists())
            {
                if (file.canRead())
                {
                    if (file.length() > 0)
                    {
                        StringBuffer mt = new StringBuffer();
                        FileReader freader = new FileReader(file);
                        BufferedReader breader = new BufferedReader(freader);
                        String line;

                        while ((line = breader.readLine()) != null)
                        {
                            line = line.trim();
                            if (line.length() > 0 && !line.startsWith("#"))
                            {
                                StringTokenizer st = new StringTokenizer(line, " \t");
                                if (st.hasMoreTokens())
                                {
                                    String cont = st.nextToken();
                                    while (st.hasMoreTokens())
                                    {
                                        mt.append(cont + "," + st.nextToken() + ";");
                                    }
                                }
                            }
                        }
                        return mt.toString();
                    }
                    else
                        System.out.println("ServletExec: The file is empty: " + filename);
                }
                else
                    System.out.println("ServletExec: Couldn't read file: " + filename);
            }
            else
                System.out.println("ServletExec: Couldn't find file: " + filename);
        }
        catch (Exception e)
        {
            System.out.println("ServletExec: ReadMimeTypes exception: " + e);
            e.printStackTrace();
        }
        catch (Error e)
        {
            System.out.println("ServletExec: ReadMimeTypes exception: " + e);
            e.printStackTrace();
        }

        return null;
    }

}
