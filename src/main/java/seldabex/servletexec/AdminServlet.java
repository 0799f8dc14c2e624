/*
 * Serves a browser-based admin interface for the servlet engine. service authenticates each
 * request with HTTP Basic credentials and an IP allow list, then dispatches on the raw query
 * string. Page names ending in .html go to Return* methods that render HTML forms; bare verbs go
 * to Set* methods that parse the POSTed pairs, update ServletExec statics or the host's
 * ServerHostInfo, write prefs and redraw the same form. The static rootuser flag set during
 * authentication decides which pages a user may see or change. Several Set* methods read
 * consecutive Decoder pairs by position, so they depend on the field order their Return* form
 * emits.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every member except service is static, so the servlet instance holds no state of its own.
 * Request-to-request state lives in the static flags below and in ServletExec's statics.
 */
public final class AdminServlet extends HttpServlet
{

   /**
    * Log lines shown when the View Logs form first opens, or when the submitted entries count is
    * missing, non-numeric, zero or negative.
    */
   private static final int DEFAULT_ENTRIES = 25;

   /**
    * Inclusive bounds for the servlet log buffer limit, in entries. SetLogging clamps into this
    * range, e.g. 5 becomes 10 and 500 becomes 200. LoggingScript repeats 10 and 200 as literals,
    * so the two must change together.
    */
   public static final int MIN_LOG = 10;
   public static final int MAX_LOG = 200;
   /**
    * Inclusive bounds for the rollover limit in kilobytes. SetLogging clamps into this range and
    * then multiplies by 1024, so the logger stores bytes: 8 becomes 8192 and 5000 becomes 5120000.
    * LoggingScript repeats 8 and 5000 as literals.
    */
   public static final int MIN_ROLL = 8;
   public static final int MAX_ROLL = 5000;

   /**
    * Whether pages may emit client-side validation script. service resets it to true on every
    * request and clears it for user-agents containing the tested marker. Only ReturnLogging reads
    * it.
    */
   private static boolean javaScriptEnabled = true;

   /**
    * Set by service during authentication. It is true when no engine-wide admin credentials are
    * configured or they match, and false when a virtual server's own credentials match. Being
    * static, it is read by every helper instead of being passed in. service is synchronized, so on
    * this instance one request sets and reads it at a time.
    */
   private static boolean rootuser = false;
   
   /**
    * Closing markup paired with StandardHeader: ends the title cell, the table, the centered
    * block, the form and the document that the header opened.
    */
   public static final String StandardFooter =
      "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>";


   /**
    * Entry point for every admin request. The steps run in a fixed order: find the host's
    * ServerHostInfo, authenticate, check the client address against the allow list of the identity
    * just found, reset the script flag, then dispatch on the query string. Every failure writes a
    * short text message and returns before any page is rendered.
    */
   public synchronized void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      // The casts reach methods that plain servlet types lack: UsernamePassword, PostArgs and
      // getServerHost on the request, and the status constant on the response. They require the
      // container to pass the engine's own classes.
      Request     request  = (Request) req;
      Response    response = (Response) res;

      // All admin pages print through this stream; the cast requires getOutputStream to return a
      // JSOutputStream.
      JSOutputStream out = (JSOutputStream) res.getOutputStream();

      // In mode 1, which the pages call Lite and which has no virtual servers, every request
      // configures the "default" host. Otherwise the request's host name picks the entry.
      String hostname;
      if (ServletExec.mode == 1)
         hostname = "default";
      else
         hostname = request.getServerHost();
      // The configuration of the addressed virtual server. Its credentials are checked below, and
      // the host-scoped pages read and change it.
      ServerHostInfo shi =
         (ServerHostInfo) ServletExec.serverHosts.get(hostname);

      //
      // BASIC AUTHORIZATION...
      //
      StringBuffer inputUser = new StringBuffer();
      // UsernamePassword fills inputUser and inputPass; the branch below treats a false return as
      // no credentials sent.
      StringBuffer inputPass = new StringBuffer();
      // Outcomes are checked in order. With both engine-wide username and password empty, every
      // caller is the root admin and no credentials are needed. With none sent, a challenge is
      // returned. The engine-wide pair makes the root admin. The host's own pair, only when both
      // its parts are non-empty, makes a host admin. Anything else is refused with the tried
      // username shown.
      if (ServletExec.username.length() <= 0
         && ServletExec.password.length() <= 0)
         rootuser = true;
      else if (!request.UsernamePassword( inputUser, inputPass))
      {
         // A 401 status with this WWW-Authenticate header makes the browser ask for Basic
         // credentials for the realm and resend the request.
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (no username/password)");
         return;
      }
      else if (ServletExec.username.equals( inputUser.toString())
         && ServletExec.password.equals( inputPass.toString()))
      {
         // The root admin may use every page, including the engine-wide Advanced and Register
         // pages.
         rootuser = true;
      }
      else if (shi.username.length() > 0
               && shi.password.length() > 0
               && shi.username.equals( inputUser.toString())
               && shi.password.equals( inputPass.toString()))
      {
         // A host admin reaches only host-scoped pages. rootuser false makes the guarded handlers
         // refuse them and the menu and help hide their entries.
         rootuser = false;
      }
      else
      {
         // Wrong credentials get the same challenge, so the browser can prompt again.
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (username = "
            + inputUser+ ")");
         return;
      }

      if (rootuser)
      {
         if (!allowIP( req.getRemoteAddr(), ServletExec.allow))
         {
            // Address failures get only this text; no status or challenge header is set, unlike
            // the credential failures above.
            out.print( "ServletExec Admin Authorization Failed For Admin User. (ip="
               + req.getRemoteAddr()+ ")");
            return;
         }
      }
      else
      {
         if (!allowIP( req.getRemoteAddr(), shi.allow))
         {
            out.print( "ServletExec Admin Authorization Failed. (ip="
               + req.getRemoteAddr()+ ")");
            return;
         }
      }

      // Get the query string...
      String query = request.getQueryString();

      // Check the user-agent header for MSIE
      javaScriptEnabled = true;
      // The flag was just set to true, so it turns off only when the header exists and contains
      // the marker at an index above 0. A missing header, or the marker at index 0, leaves scripts
      // enabled.
      String agent = request.getHeader( "user-agent");
      if ( agent != null )
         if (agent.indexOf("MSIE") > 0)
            javaScriptEnabled = false;

      // Page names ending in .html render forms. Bare verbs such as Shutdown, SetServers or
      // SetLogging are form actions and receive request.PostArgs(). A null query or default.html
      // gives the frameset. vmsettings.html/classpath.html and SetVMSettings/SetClasspath are
      // pairs of names for the same handlers. Comparisons ignore case.
      if (query == null || query.equalsIgnoreCase("default.html"))
         ReturnDefault( response, out);
      else if (query.equalsIgnoreCase("contents.html"))
         ReturnContents( response, out, shi);
      else if (query.equalsIgnoreCase("shutdown.html"))
         ReturnShutdown( response, out, shi);
      else if (query.equalsIgnoreCase("Shutdown"))
         Shutdown( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("vmsettings.html")
               || query.equalsIgnoreCase("classpath.html"))
         ReturnVMSettings( response, out);
      else if (query.equalsIgnoreCase("SetVMSettings")
               || query.equalsIgnoreCase("SetClasspath"))
         SetVMSettings( response, out, request.PostArgs());
      else if (query.equalsIgnoreCase("servers.html"))
         ReturnServers( response, out);
      else if (query.equalsIgnoreCase("SetServers"))
         SetServers( response, out, request.PostArgs());
      else if (query.equalsIgnoreCase("security.html"))
         ReturnSecurity( response, out, shi);
      else if (query.equalsIgnoreCase("SetSecurity"))
         SetSecurity( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("servlets.html"))
         ReturnServlets( response, out, shi);
      else if (query.equalsIgnoreCase("SetServlets"))
         SetServlets( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("aliases.html"))
         ReturnAliases( response, out, shi);
      else if (query.equalsIgnoreCase("SetAliases"))
         SetAliases( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("filters.html"))
         ReturnFilters( response, out, shi);
      else if (query.equalsIgnoreCase("SetFilters"))
         SetFilters( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("logging.html"))
         ReturnLogging( response, out, shi);
      else if (query.equalsIgnoreCase("SetLogging"))
         SetLogging( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("help.html"))
         ReturnHelp( response, out, shi);
      else if (query.equalsIgnoreCase("register.html"))
         ReturnRegister( response, out, true, true, null);
      else if (query.equalsIgnoreCase("SetRegister"))
         SetRegister( response, out, request.PostArgs());
      else if (query.equalsIgnoreCase("about.html"))
         ReturnAbout( response, out);
      else if (query.equalsIgnoreCase("viewlogs.html"))
         ReturnViewLogs( response, out, shi);
      else if (query.equalsIgnoreCase("ViewLogEntries"))
         ViewLogEntries( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("session.html"))
         ReturnSession( response, out, shi);
      else if (query.equalsIgnoreCase("SetSession"))
         SetSession( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("groups.html"))
         ReturnGroups( response, out, shi);
      else if (query.equalsIgnoreCase("SetGroups"))
         SetGroups( response, out, request.PostArgs(), shi);
      else if (query.equalsIgnoreCase("resources.html"))
         ReturnResources( response, out, shi);
      else if (query.equalsIgnoreCase("SetResources"))
         SetResources( response, out, request.PostArgs(), shi);
      else
      {
         // An unknown query falls back to the frameset page and is logged with its text to
         // standard output.
         ReturnDefault( response, out);
         System.out.println( "ServletExec: Received bad admin. request: " + query);
      }

   }


   //-----------------------------------------------------------------------


   private static void ReturnDefault( Response response, JSOutputStream out)
      throws IOException
   {
      // The top-level page: a frameset whose 160-pixel contents frame loads the menu and whose
      // "main" frame shows the chosen page.
      response.setContentType( "text/html");

      out.print(
         "<html><head>"
         + "<title>ServletExec Admin</title>"
         + "</head>");
      // The main frame must keep the name "main", because ReturnContents sets base target="main"
      // so that menu links load into it.
      out.print(
         "<frameset cols=\"160, *\">"
         + "<frame src=\"/servlet/admin?contents.html\" name=\"contents\">");
      // The main frame's source is split across prints so that only the query part depends on the
      // user.
      out.print(
         "<frame src=\"/servlet/admin?");
      // The root admin starts on register.html unless mode is 2, which the register page shows as
      // Registered. Everyone else starts on servlets.html, which both admin kinds may use.
      if (rootuser && ServletExec.mode != 2)
         out.print( "register.html");
      else
         out.print( "servlets.html");
      // Closes the main frame tag and adds a NOFRAMES fallback body for browsers without frame
      // support.
      out.print(
         "\" name=\"main\"> MARGINWIDTH=0 MARGINHEIGHT=0 NORESIZE"
         + "<NOFRAMES>"
         + "<BODY BGCOLOR=#FFFFFF>"
         + "<CENTER><H2>ServletExec Admin</H2></CENTER>"
         + "The ServletExec Admin pages require a frames-capable browser. "
         + "We recommend one of the following:"
         + "<UL>"
         + "<A HREF=\"http://home.netscape.com/\">Netscape Navigator</A>"
         + " (version 3.0 or higher)<BR>"
         + "<A HREF=\"http://www.microsoft.com/\">Microsoft Internet Explorer</A>"
         + " (version 3.0 or higher)"
         + "</UL>"
         + "Please download and install one of these browsers now."
         + "</BODY>"
         + "</NOFRAMES>"
         + "</FRAMESET>"
         + "</HTML>");
   }

   /**
    * Renders the left-hand menu, listing only links the current user may use. Register, Logging
    * and the Advanced block need rootuser. The Server-Side Includes block needs the host to have
    * an SSI suffix alias. The Groups/Resources block needs server type 0. ReturnHelp applies the
    * same conditions, so menu and help stay in step.
    */
   private static void ReturnContents( Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      // This frame holds the menu, which is built from ServletExec statics and the current host.
      response.setContentType( "text/html");

      // Standard header...
      out.print(
         "<html><head>"
         + "<base target=\"main\">"
         + "</head>");
      // The base target set just above makes every link below open in the frameset's main frame
      // instead of replacing the menu.
      out.print(
         "<BODY BGCOLOR=#339966 LINK=#FFFFFF VLINK=#FFFFFF ALINK=#006600>"
         + "<CENTER><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=10>"
         // Servlet Exec section header...
         + "<TR>"
         + "<TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>ServletExec</FONT><BR>"
         + "<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
      // Help, About and View Logs are shown to both admin kinds.
      out.print(
         "&nbsp;<A HREF=\"/servlet/admin?help.html\">Help</A><BR>");
      // Register is root-only because SetRegister refuses host admins.
      if (rootuser)
         out.print(
         "&nbsp;<A HREF=\"/servlet/admin?register.html\">Register</A><BR>");
      // View Logs serves both admin kinds; ViewLogEntries limits host admins to the servlet and
      // engine logs and filters the engine log by host.
      out.print(
         "&nbsp;<A HREF=\"/servlet/admin?about.html\">About</A><BR>"
         + "&nbsp;<A HREF=\"/servlet/admin?viewlogs.html\">View&nbsp;Logs</A>"
         + "</FONT></B></TD>"
         + "</TR>");
      // Servlets section header...
      out.print(
         "<TR>"
         + "<TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>Servlets</FONT><BR>"
         + "<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
      // Configure, Aliases and Filters act on the current host only, and their handlers have no
      // rootuser guard, so host admins get them too.
      out.print(
         "&nbsp;<A HREF=\"/servlet/admin?servlets.html\">Configure</A><BR>"
         + "&nbsp;<A HREF=\"/servlet/admin?aliases.html\">Aliases</A><BR>"
         + "&nbsp;<A HREF=\"/servlet/admin?filters.html\">Filters</A><BR>");
      // Logging is listed only for the root admin, matching the rootuser guards in ReturnLogging
      // and SetLogging.
      if (rootuser)
         out.print(
         "&nbsp;<A HREF=\"/servlet/admin?logging.html\">Logging</A>");
      out.print(
         "</FONT></B></TD>"
         + "</TR>");
      // SSI section header
      String ssiAlias = ServletExec.getSSISuffixAlias( shi );
      // getSSISuffixAlias returning null drops the whole Server-Side Includes block.
      if( ssiAlias != null )
      {
         out.print(
            "<TR>"
            + "<TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>Server-Side<BR>Includes</FONT><BR>"
            + "<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>" );
         // substring(1) drops the alias's first character. For an alias "*.shtml" the link becomes
         // /ssiadmin.shtml?counters.html, a URL that the suffix alias itself matches.
         out.print(
            "&nbsp;<A HREF=\"/ssiadmin"
            + ssiAlias.substring( 1 )
            + "?counters.html\">Counters</A><BR>" );
         // File Cache is built the same way, with the filecache.html page name.
         out.print(
            "&nbsp;<A HREF=\"/ssiadmin"
            + ssiAlias.substring( 1 )
            + "?filecache.html\">File&nbsp;Cache</A>" );
         out.print(
            "</FONT></B></TD>"
            + "</TR>");
      }
      // Advanced section header...
      if (rootuser)
      {
         // The Advanced block is printed only for the root admin.
         out.print(
            "<TR>"
            + "<TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>Advanced</FONT><BR>"
            + "<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
         // Virtual Servers and Security are engine-wide or root-only; their handlers also check
         // rootuser.
         out.print(
            "&nbsp;<A HREF=\"/servlet/admin?servers.html\">Virtual&nbsp;Servers</A><BR>"
            + "&nbsp;<A HREF=\"/servlet/admin?security.html\">Security</A><BR>");
         // VM Settings or Classpath is offered only when the server type is none of 4, 6 and 7.
         // Among the rest, the colon-separator OS (the one compared against here) gets the
         // classpath-only page, and every other OS the full VM settings page. Both links reach the
         // same handler.
         if (ServletExec.context.getServerType() != 4
            && ServletExec.context.getServerType() != 6
            && ServletExec.context.getServerType() != 7 )
         {
            if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
            {
               out.print(
                  "&nbsp;<A HREF=\"/servlet/admin?vmsettings.html\">VM&nbsp;Settings</A><BR>");
            }
            else
            {
               out.print(
                  "&nbsp;<A HREF=\"/servlet/admin?classpath.html\">Classpath</A><BR>");
            }
         }
         // Session Tracking is root-only; ReturnSession and SetSession both check rootuser.
         out.print(
            "&nbsp;<A HREF=\"/servlet/admin?session.html\">Session&nbsp;Tracking</A>");
            // Shutdown is the converse of the VM settings condition: it appears only for server
            // types 4, 6 and 7.
            if (ServletExec.context.getServerType() == 4
               || ServletExec.context.getServerType() == 6
               || ServletExec.context.getServerType() == 7)
            {
               out.print( "<BR>&nbsp;<A HREF=\"/servlet/admin?shutdown.html\">Shutdown</A>");
            }
         out.print(
            "</FONT></B></TD>"
            + "</TR>");
      }
      // IIS Security section
      if (ServletExec.context.getServerType() == 0)
      {
         // The Groups/Resources block is printed for server type 0 whatever rootuser is; SetGroups
         // and SetResources have no rootuser guard.
         out.print(
            "<TR>"
            + "<TD><B><FONT FACE=\"GENEVA,ARIAL\" COLOR=#FFFF00>IIS&nbsp;Security</FONT><BR>"
            + "<FONT FACE=\"GENEVA,ARIAL\" SIZE=-1>");
         out.print(
            "&nbsp;<A HREF=\"/servlet/admin?groups.html\">Groups</A><BR>"
            + "&nbsp;<A HREF=\"/servlet/admin?resources.html\">Resources</A><BR>");
         out.print(
            "</FONT></B></TD>"
            + "</TR>");
      }
      // Standard footer...
      out.print(
         "</TABLE></CENTER>"
         + "</body></html>");
   }

   /**
    * Emits the client-side isValidNum(InString, RangeMin, RangeMax). It rejects null or empty
    * input and any character other than the ten digits, then compares the string with the
    * inclusive bounds using the script language's numeric coercion. For 10..200, "150" passes,
    * while "5", "-20" and "1.5" fail.
    */
   private static void ValidNumScript(JSOutputStream out) throws IOException
   {
      out.println("function isValidNum (InString, RangeMin, RangeMax)  {" );
      out.println("\tif ((InString == null) || (InString == \"\")) ");
      out.println("\t\treturn (false); ");
      // Only ASCII digits are allowed, so signs, spaces and decimal points fail the check before
      // any range test.
      out.println("\tRefString=\"1234567890\";" );
      out.println("\tfor (Count=0; Count < InString.length; Count++)  {" );
      out.println("\t\tTempChar= InString.substring (Count, Count+1);");
      out.println("\t\tif (RefString.indexOf (TempChar, 0)==-1)  ");
      out.println("\t\t\treturn (false);" );
      out.println("\t}" );
      // Both bounds are inclusive: with 10..200, "10" and "200" are valid.
      out.println("\tif((InString>=RangeMin) && (InString<=RangeMax))" );
      out.println("\t\treturn (true);" );
      out.println("\telse" );
      out.println("\t\treturn (false);" );
      out.println("}" );
   }

   /**
    * Help page whose sections follow the menu in ReturnContents. It uses the same rootuser, SSI
    * alias, server type and OS conditions, so each description appears exactly when the matching
    * menu link does.
    */
   private static void ReturnHelp(Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "", "ServletExec Admin Help", null));

      // Introductory paragraph, shown to both admin kinds.
      out.print(
         "The ServletExec Administration user interface gives you full control "
         + "over the operation of ServletExec. ServletExec Admin features are accessed "
         + "via the links at left. Each feature page contains Quick Help instructions. "
         + "Brief descriptions of the ServletExec Admin features are provided below.");

      out.print(
         "<P><HR>"
         + "<H2>ServletExec</H2>"
         + "<H3>Help</H3>"
         + "Returns this page.");
      // Register is described only to the root admin, as in the menu.
      if (rootuser)
      {
         out.print(
            "<H3>Register</H3>"
            + "Allows you to enter your serial number to register your copy of ServletExec "
            + "(until you register, ServletExec operates in time-limited demo mode). Also "
            + "allows you to set or change the admin username and password.<P>"
            + "Only the ServletExec admin user has access to this page. Admin users for "
            + "individual virtual servers cannot access this page.");
      }
      out.print(
         "<H3>About</H3>"
         + "Displays the current version of ServletExec. Also contains information "
         + "for signing up for the ServletExec mailing list (our technical support "
         + "forum).");
      out.print(
         "<H3>View&nbsp;Logs</H3>"
         + "Allows you to view the log files which are generated by ServletExec.");

      out.print(
         "<P><HR>"
         + "<H2>Servlets</H2>"
         + "<H3>Configure</H3>"
         + "Allows you to specify the names by which servlets are invoked; to define "
         + "the code base from which remote servlets are loaded; to specify servlet "
         + "initialization arguments; and to control the loading and unloading of individual "
         + "servlets.");
      out.print(
         "<H3>Aliases</H3>"
         + "Allows you to define prefix and suffix aliases for servlet names (servlets "
         + "can then be invoked using these aliases instead of the servlet name). Allows "
         + "you to define servlet chains that can be invoked using servlet aliases.");
      out.print(
         "<H3>Filters</H3>"
         + "Allows you to associate servlets with MIME types. All HTTP responses "
         + "with a specified MIME type are processed (filtered) by the specified servlet "
         + "before being sent to the client.");
      // Logging help is root-only, matching the menu and the handlers' guards.
      if (rootuser)
      {
         out.print(
            "<H3>Logging</H3>"
            + "Allows you to enable or disable servlet logging; to set the internal "
            + "log buffer size; and set the log file rollover size.");
      }


      // SSI admin page help for counters and file cache
      if( ServletExec.getSSISuffixAlias( shi ) != null )
      {
         out.print(
            "<P><HR>"
            + "<H2>Server-Side&nbsp;Includes (SSI)</H2>"
            + "<H3>Counters</H3>"
            + "Allows you to view, reset (to 0), and delete counters created by the "
            + "<TT>#counter</TT> SSI command.");
         // Both admin kinds see File Cache. Only the root admin's text mentions setting the cache
         // size, so the description differs by rootuser.
         if (rootuser)
         {
            out.print(
               "<H3>File&nbsp;Cache</H3>"
               + "Allows you to enable or disable caching of SSI pages; to set the size "
               + "of the SSI file cache; and flush the SSI file cache.");
         }
         else
         {
            out.print(
               "<H3>File&nbsp;Cache</H3>"
               + "Allows you to enable or disable caching of SSI pages; and flush the SSI file cache.");
         }
      }

      // Advanced help...
      if (rootuser)
      {
         // The Advanced help block is printed only for the root admin.
         out.print(
            "<P><HR>"
            + "<H2>Advanced</H2>"
            + "Only the ServletExec admin user has access to Advanced features. Admin users for "
            + "individual virtual servers cannot access these features.");
         out.print(
            "<H3>Virtual&nbsp;Servers</H3>"
            + "Allows you to configure virtual servers for multi-hosting applications.");
         out.print(
            "<H3>Security</H3>"
            + "Allows you to define privileges and restrictions for local servlets "
            + "(remote servlets are always untrusted and have limited privileges).");
         // Same server type and OS test as the menu's VM Settings/Classpath link.
         if (ServletExec.context.getServerType() != 4
            && ServletExec.context.getServerType() != 6
            && ServletExec.context.getServerType() != 7 )
         {
            if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
            {
               out.print(
                  "<H3>VM&nbsp;Settings</H3>"
                  + "Allows you to modify the default Java VM settings.");
            }
            else
            {
               out.print(
                  "<H3>Classpath</H3>"
                  + "Allows you to add directories to the Java VM classpath.");
            }
         }
         out.print(
            "<H3>Session&nbsp;Tracking</H3>"
            + "Allows you to configure the Session Tracking feature.");
            // At most one Shutdown description is printed, chosen by server type 4, 6 or 7. Other
            // types get none, matching the menu.
            if (ServletExec.context.getServerType() == 4)
            {
               out.print(
                  "<H3>Shutdown</H3>"
                  + "Allows you to shutdown the ServletExec WAI application.");
            }
            else if (ServletExec.context.getServerType() == 6)
            {
               out.print(
                  "<H3>Shutdown</H3>"
                  + "Allows you to shutdown the ServletExec Apache application.");
            }
            else if (ServletExec.context.getServerType() == 7)
            {
               out.print(
                  "<H3>Shutdown</H3>"
                  + "Allows you to shutdown the ServletExec application.");
            }
      }

      // IIS Security
      if (ServletExec.context.getServerType() == 0)
      {
         // The Groups and Resources help appears for server type 0, as in the menu.
         out.print(
            "<P><HR>"
            + "<H2>IIS&nbsp;Security</H2>"
            + "<H3>Groups</H3>"
            + "Allows you to assign Windows NT Users to a ServletExec Group.");
         out.print(
            "<H3>Resources</H3>"
            + "Allows you to restrict access to servlets or servlet URLs to "
            + "specific ServletExec Groups and/or Windows NT Users.");
      }

      // Standard footer...
      out.print(
         seldabex.servletexec.AdminServlet.StandardFooter);
   }

   //-----------------------------------------------------------------------
   //
   //    Generates Register Admin screen
   //
   //-----------------------------------------------------------------------



   private static void ReturnRegister( Response response, JSOutputStream out,
      boolean passwordsMatch, boolean serialValid, String serial) throws IOException
   {
      // Renders the register form posting to SetRegister: a serial half and an admin-credentials
      // half in one form. passwordsMatch or serialValid false add red error rows. A non-null
      // serial refills the serial field with the rejected input. Only the serial half has a submit
      // button named Register, which is how SetRegister tells the halves apart.
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetRegister", "Register ServletExec", null));

      // The first table holds the serial and mode rows. In mode 2 they are read-only text and the
      // table is closed inside that branch. In other modes an input field, a mode notice and the
      // Register button follow.
      out.print(
         "<CENTER>"
         + "<P><TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>");

      // UNIX Registered mode...
      if (ServletExec.mode == 2)
      {
         // Serial number...
         out.print(
            "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Serial Number:</b></TD>"
            + "<TD>"+ ServletExec.serial+ "</TD>"
            + "</TR>"
            + "<TR>"
            + "<TD ALIGN=RIGHT><b>Mode:</b></TD>"
            + "<TD>Registered</TD>"
            + "</TR>"
            + "</TABLE>");
      }

      // Lite mode or Demo mode...
      else
      {
         // serialValid is false only after SetRegister saw Register pressed and the serial failed
         // its checks.
         if( serialValid == false )
            out.print(
               "<TR>"
               + "<TD COLSPAN=2 ALIGN=CENTER><FONT COLOR=#FF0000><B>"
               + "INVALID SERIAL NUMBER -- PLEASE TRY AGAIN"
               + "</B></FONT></TD>"
               + "</TR>");

         // Serial number...
         out.print(
            "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Serial Number:</b></TD>");
         // A rejected serial is echoed back so it can be corrected instead of retyped.
         if( serial == null )
            out.print(
               "<TD><input type=text size=33 name=\"serial\"></TD>"
               + "</TR>");
         else
            out.print(
               "<TD><input type=text size=33 name=\"serial\" value=\""
               + serial + "\"></TD>"
               + "</TR>");

         // Mode...
         out.print(
            "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Mode:</b></TD>");
         // Mode 0 gets the Demo notice and every other non-2 mode the Lite list; each branch
         // closes the table opened above.
         if (ServletExec.mode == 0)
         {
            out.print(
               "<TD>Demo</TD>"
               + "</TR>"
               + "</TABLE>");
            out.print(
               "<FONT COLOR=#FF0000>"
               + "In Demo mode, ServletExec is fully functional for 100 requests."
               + "<BR>After processing 100 requests, ServletExec changes to Lite mode."
               + "</FONT>");
         }
         else // Lite mode
         {
            out.print(
               "<TD>Lite</TD>"
               + "</TR>"
               + "</TABLE>");
            // The Lite list sits in its own table so the bullet list lines up under the mode rows.
            out.print(
               "<TABLE BORDER=0>"
               + "<TR>"
               + "<TD>");
            out.print(
               "<FONT COLOR=#FF0000>"
               + "In Lite mode, ServletExec does not support:"
               + "<UL>"
               + "<LI>Servlet Aliases"
               + "<LI>Servlet Chains"
               + "<LI>Servlet Filters"
               + "<LI>Remote Servlets"
               + "<LI>Server-Side Includes (SSI)"
               + "<LI>Multiple Virtual Servers"
               + "<LI>Session Tracking"
               + "<LI>TemplateServlet"
               + "<LI>UploadServlet");
            // The group/resource item is listed only for server type 0, where those pages exist.
            if (ServletExec.context.getServerType() == 0)
            {
               out.print
                  ( "<LI>IIS Security");
            }
            out.print(
               "</UL>"
               + "</FONT>"
               + "</TD>"
               + "</TR>"
               + "</TABLE>");
         }
         // The button's name matters: SetRegister looks for a field named Register to know the
         // serial half was submitted. Browsers post a submit button's name only when it is the one
         // clicked.
         out.print(
            "<p><input type=\"Submit\" name=\"Register\" value=\"Register\">");
      }

      out.print(
         "<P><HR NOSHADE>");

      // In modes 0 and 1 the credential rows below are still printed, but SetRegister ignores them
      // in those modes.
      if (ServletExec.mode == 0)
      {
         out.print(
            "<P>"
            + "<FONT COLOR=#FF0000>"
            + "In Demo mode, ServletExec does not support admin username/password."
            + "</FONT>");
      }
      else if (ServletExec.mode == 1)
      {
         out.print(
            "<P>"
            + "<FONT COLOR=#FF0000>"
            + "In Lite mode, ServletExec does not support admin username/password."
            + "</FONT>");
      }

      out.print(
         "<P><TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>");

      // passwordsMatch is false only when SetRegister, in mode 2, found the two password fields
      // different and changed nothing.
      if( passwordsMatch == false )
         out.print(
            "<TR>"
            + "<TD COLSPAN=2 ALIGN=CENTER><FONT COLOR=#FF0000><B>"
            + "PASSWORDS DID NOT MATCH -- PLEASE TRY AGAIN"
            + "</B></FONT></TD>"
            + "</TR>");

      out.print(
         "<TR>"
         + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><b>Admin Username:</b></TD>");
      // The current engine-wide username is prefilled so an unchanged submit keeps it.
      out.print( "<TD><input type=text size=15 name=\"rootusername\""
         + " value=\""+ ServletExec.username+ "\"></TD>"
         + "</TR>"
         + "<TR>"
         + "<TD ALIGN=RIGHT NOWRAP><b>Admin Password:</b></TD>");
      // The current password fills both password fields, so an unchanged form submits a matching
      // pair.
      out.print(
         "<TD><input type=password size=15 name=\"rootpassword\""
         + " value=\""+ ServletExec.password+ "\"></TD>"
         + "</TR>"
         + "<TR>"
         + "<TD ALIGN=RIGHT NOWRAP>Confirm Password:</TD>");
      out.print(
         "<TD><input type=password size=15 name=\"confirmpassword\""
         + " value=\""+ ServletExec.password+ "\"></TD>"
         + "</TR>"
         + "<TR>"
         + "<TD ALIGN=RIGHT NOWRAP><b>Allowed IPs:</b></TD>");
      // EncodeAllow turns the stored int list back into the comma-separated text that DecodeAllow
      // parses when SetRegister receives it.
      out.print(
         "<TD><input type=text size=15 name=\"allow\""
         + " value=\""+ ServletExec.EncodeAllow( ServletExec.allow)+ "\"></TD>"
         + "</TR>"
         + "</TABLE>");

      // The Submit button has a different name from Register, so pressing it selects the
      // credentials branch of SetRegister.
      out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>");

      out.print( "<H3>Quick Help:</H3>"
         + "<UL>");
      // This hint is printed only when the OS name and server type 0 both match.
      if (ServletExec.OS.equalsIgnoreCase( "Windows NT")
         && ServletExec.context.getServerType() == 0)
      {
         out.print("<LI>the admin <U>username</U> and <U>password</U>"
            + " must match a Windows NT username and password");
      }
      // The Allowed IPs hint is printed for every mode and user.
      out.print("<LI>the <U>Allowed IPs</U> are comma-separated IP addresses which can contain '*' characters"
         + "</UL>");

      // Standard footer...
      out.print(
         seldabex.servletexec.AdminServlet.StandardFooter);
   }

   /**
    * Handles both halves of the register form. With a Register field present, only the serial is
    * checked; a valid one switches the engine to mode 2. Without it, and only in mode 2, the
    * username, password and allow list are replaced if the two passwords agree. Either way the
    * form is redrawn with the outcome flags.
    */
   private static void SetRegister(Response response, JSOutputStream out, String args)
         throws IOException
   {
      // Becomes 1 when the Register button was the one pressed.
      int           found = 0;
      // Both flags start false but are set on every path through a non-null post, so they only
      // show errors when a check actually failed.
      boolean       passwordsMatch = false;
      boolean       serialValid = false;
      // Declared outside the parsing block because the final ReturnRegister call echoes the
      // submitted serial.
      NVPair        serialPair = null;

      // Registration and the engine-wide credentials belong to the root admin; a host admin is
      // sent the Basic challenge again.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      if (args != null)
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair userPair = null;
         NVPair passPair = null;
         NVPair confirmPair = null;
         NVPair allowPair = null;
         NVPair pair = null;
         
         // Pairs may arrive in any order here. Each known name keeps its pair, a repeated name
         // keeps the last one, and unknown names such as Submit are skipped.
         while ((pair = decoder.getNVPair()) != null)
         {
            if (pair.name.equals( "serial"))
            {
               serialPair = pair;
            }
            else if (pair.name.equals( "Register"))
            {
               found = 1;
            }
            else if (pair.name.equals( "rootusername"))
            {
               userPair = pair;
            }
            else if (pair.name.equals( "rootpassword"))
            {
               passPair = pair;
            }
            else if (pair.name.equals( "confirmpassword"))
            {
               confirmPair = pair;
            }
            else if (pair.name.equals( "allow"))
            {
               allowPair = pair;
            }
         }
         
         if( found != 0 )
         {
            // A registration attempt never changes the credentials, so the mismatch row must not
            // appear.
            passwordsMatch = true;
            // Register the serial number
            StringBuffer name = new StringBuffer( "");
            StringBuffer company1 = new StringBuffer( "");
            StringBuffer company2 = new StringBuffer( "");
            StringBuffer mode = new StringBuffer( "");

            // A serial is accepted only if it is 32 characters long, serialgen.decode returns
            // true, and the mode text decode writes into its buffer equals the expected value
            // ignoring case. The && chain short-circuits, so decode runs only on 32-character
            // input.
            if( serialPair.value.length() == 32
               && ServletExec.serialgen.decode(
               serialPair.value, name, company1, company2, mode) == true
               && mode.toString().equalsIgnoreCase("UNIX") )
            {
               // Both statics are updated before WriteServerPrefs is called, and the redrawn page
               // then shows the Registered layout.
               ServletExec.mode = 2;
               ServletExec.serial = serialPair.value;
               serialValid = true;
               ServletExec.WriteServerPrefs();
            }
         }
         else
         {
            // Without Register the serial row was not submitted for checking, so it must not be
            // flagged invalid.
            serialValid = true; // not checked if not given

            // Admin credentials are accepted only in mode 2; the page says the other modes lack
            // them.
            if (ServletExec.mode == 2)
            {
               // Validate admin username and password
               if( passPair.value.equals( confirmPair.value ) )
               {
                  // Username, password and allow list change only when the password and
                  // confirmation are equal. Otherwise nothing is written and the redrawn form
                  // reports the mismatch.
                  passwordsMatch = true;

                  // The username is stored as typed, without any check against the confirmation.
                  ServletExec.username = userPair.value;
                  ServletExec.password = passPair.value;

                  // Store admin allow information
                  if( allowPair.value != null && allowPair.value.length() != 0 )
                     ServletExec.allow = ServletExec.DecodeAllow( allowPair.value );
                  else
                     ServletExec.allow = null;

                  ServletExec.WriteServerPrefs();
               }
            }
            else // Demo or Lite mode
            {
               // In modes 0 and 1 the posted credential fields are ignored, and no mismatch is
               // reported.
               passwordsMatch = true; // Demo and Lite modes don't support password
            }
         }
      }

      // Return the configuration register form...
      if (found != 0)
         ReturnRegister( response, out, passwordsMatch, serialValid, serialPair.value);
      else
         ReturnRegister( response, out, passwordsMatch, serialValid, null);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates the About page for AdminServlet
   //
   //-----------------------------------------------------------------------


   private static void ReturnAbout( Response response, JSOutputStream out)
      throws IOException
   {
      // Static about page with a version title, notice, mailing-list instructions and credits. It
      // reads no settings and has no fields, but StandardHeader still opens a form with an empty
      // action, which the literal footer closes.
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "", "ServletExec 2.0.2", null));

      // Copyright
      out.print( "<P>Copyright &copy; 1997-1999 Example Vendor Corp. All rights reserved.<BR>"
         + "<A HREF=\"http://www.vendor.example/\"><TT>http://www.vendor.example/</TT></A>");

      // ServletExec mailing list section...
      out.print( "<P><H3>ServletExec Mailing List</H3>"
         + "<P>The ServletExec mailing list is a discussion forum for servlet developers. "
         + "It's also where we provide technical support for ServletExec.</P>"
         + "<P>To sign up for the ServletExec mailing list, send email to:</P>"
         + "<UL><A HREF=\"mailto:list-requests@vendor.example\"><TT>list-requests@vendor.example</TT></A></UL>"
         + "<P>and include the following text in the message body:</P>"
         + "<UL><TT>subscribe servletexec</TT></UL>"
         + "<P>To unsubscribe from the ServletExec"
         + " mailing list, include the following "
         + "text in the message body:</P>"
         + "<UL><TT>unsubscribe servletexec</TT></UL>");

         // Credits section...
         out.print( "<H3>Credits</H3>"
         + "ServletExec was developed by: "
         + "<UL>"
         + "Alan Doe<BR>"
         + "Ben Doe<BR>"
         + "Carl Roe<BR>"
         + "Dana Poe"
         + "</UL>");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Shows the log viewer with DEFAULT_ENTRIES in the count field and no log text. The footer is
    * added here because DisplayViewLogsForm leaves the page open for ViewLogEntries to append to.
    */
   private static void ReturnViewLogs( Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      // The same form-drawing code serves the first view and each redraw after a submit.
      DisplayViewLogsForm( response, out, shi, DEFAULT_ENTRIES);

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Writes the header and the log-selection form without closing the page. The list holds only
    * files that exist: the host's servlet log and its numbered rollovers, the engine log and its
    * rollovers, and the native log for the root admin only.
    */
   private static void DisplayViewLogsForm( Response response, JSOutputStream out, ServerHostInfo shi,
      int entries) throws IOException
   {
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?ViewLogEntries", "View Logs", shi.serverHost));

      // The select is named logfile; ViewLogEntries reads that field, ignoring case.
      out.print( "<TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>"
         + "<TR>"
         + "<TD ALIGN=RIGHT WIDTH=\"40%\"><B>Log File:</B></TD>"
         + "<td><select name=\"logfile\">");

      // Records whether the host's current servlet log exists; only then is the Flush Log Buffer
      // button offered.
      int servletLog = 0;
      if( new File( shi.logger.slogName ).exists() == true )
      {
         servletLog = 1;
         // Options carry no value attribute, so the browser posts the option text, which
         // ViewLogEntries maps back to a path.
         out.print( "<option>Servlet.log" );
      }

      // Rollovers are probed as .1, .2 and so on, and the loop stops at the first missing number.
      // With .1 and .3 present, only .1 is listed.
      for( int i = 1;
         new File( shi.logger.slogName + "." + i ).exists() == true; i++ )
         out.print( "<option>Servlet.log." + i );

      // Engine logs are looked up only when seLogPath is set. The path is joined to the file name
      // directly, so it has to end with a separator already.
      if( ServletExec.seLogPath != null )
      {
         if( new File( ServletExec.seLogPath + "ServletExec.log" ).exists() == true )
            out.print( "<option>ServletExec.log" );

         for( int i = 1;
            new File( ServletExec.seLogPath + "ServletExec.log." + i ).exists() == true; i++ )
            out.print( "<option>ServletExec.log." + i );
      }

      // The native log is listed only for the root admin; ViewLogEntries refuses its name for host
      // admins.
      if( rootuser == true &&
         new File( ServletExec.seLogPath + "ServletExecNative.log" ).exists() == true )
            out.print( "<option>ServletExecNative.log" );


      // The entries field echoes the count actually used, so after a view it shows the defaulted
      // number instead of what was typed.
      out.print( "</select>"+
         "</tr>"+
         "<tr>"+
         "<td align=right><B>Display Last:</B></td>"+
         "<td><input type=text size=8 name=\"entries\" value=\""+ entries+ "\"> <B>Entries</B></td>"+
         "</tr>"+
         "<tr><td colspan=2 align=center>"+
         "<input type=\"Submit\" value=\"View Log File\"> <INPUT TYPE=\"reset\">"+
         "</td></tr>" );

      // The flush button's name, Flush Log Buffer, is the field ViewLogEntries checks to decide
      // that a flush was requested.
      if( servletLog != 0 )
      {
         out.print(
            "<tr><td colspan=2 align=center>"+
            "<input type=\"Submit\" name=\"Flush Log Buffer\" value=\"Flush Log Buffer\">"+
            "</td></tr>"+
            "<tr><td colspan=2 align=center>"+
            "<B>NOTE:</B>  the Servlet.log file may have entries cached in memory so you<br>"+
            "should flush the log buffer before viewing this log file."+
            "</td></tr>" );
      }

      out.print(
         "</table>" );
   }


   /**
    * Handles the viewer form. It reads the chosen file, the count and an optional flush request,
    * redraws the form, and then appends the last entries of the file unless a flush was requested.
    * A flush press therefore flushes and redisplays the form only.
    */
   private static void ViewLogEntries( Response response, JSOutputStream out, String args,
      ServerHostInfo shi) throws IOException
   {
      boolean flushLogBuffer = false;
      String logFile = null;
      // -1 marks "not sent", so a missing field takes the same default below as an explicit 0.
      int entries = -1;

      if( args != null )
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair pair = null;

         while ((pair = decoder.getNVPair()) != null)
         {
            if (pair.name.equalsIgnoreCase( "logfile"))
               logFile = pair.value;

            else if (pair.name.equalsIgnoreCase( "entries"))
            {
               // A non-numeric count becomes DEFAULT_ENTRIES, e.g. "abc" gives 25.
               try { entries = Integer.parseInt( pair.value); }
               catch (NumberFormatException nfe) { entries = DEFAULT_ENTRIES; }
            }

            else if (pair.name.equalsIgnoreCase( "Flush Log Buffer"))
            {
               // Browsers post the flush button's name only when it is clicked, so the buffer is
               // flushed only for that button and before the form is redrawn.
               shi.logger.FlushBuffer();
               flushLogBuffer = true;
            }
         }
      }

      // Zero and negative counts, and the unsent -1, fall back to 25.
      if( entries <= 0 )
         entries = DEFAULT_ENTRIES;

      DisplayViewLogsForm( response, out, shi, entries);

      // Log text is added only when a file was chosen and the submit was not a flush.
      if( logFile != null && flushLogBuffer == false )
      {
         out.print(
            "<HR NOSHADE>" );

         // Every failure in this block is caught at its end and reported on the page instead of
         // being thrown, including the name check below and a missing file.
         try
         {
            // Only the log files offered above, in their folders; the native
            // log is offered to the root admin only
            if( logFile.indexOf( '/' ) != -1 || logFile.indexOf( ServletExec.FS ) != -1 ||
               ( rootuser == false && logFile.startsWith( "Servlet.log" ) == false &&
                  logFile.startsWith( "ServletExec.log" ) == false ) )
               throw new IOException( logFile+ " is not a log file" );

            FileReader fr;
            // Only engine logs are filtered per host, because only they carry entries from several
            // virtual servers.
            boolean filterSELog = false;
            // Open the requested log file...
            if( logFile.startsWith("Servlet.log") == true )
            {
               // "Servlet.log" is 11 characters. Any rest, e.g. ".2" from "Servlet.log.2", is
               // appended to the host's slogName, which opens the matching rollover file.
               if( logFile.length() > 11 )
                  fr = new FileReader( shi.logger.slogName+ logFile.substring( 11) );
               else
                  fr = new FileReader( shi.logger.slogName );
            }
            // Open the requested log file...
            else
            {
               // Only the engine log and its rollovers are filtered; the native log is opened
               // unfiltered and only the root admin can pick it.
               if( logFile.startsWith("ServletExec.log") == true )
                  filterSELog = true;

               // Engine and native logs live under seLogPath and are opened by the name shown in
               // the list.
               fr = new FileReader( ServletExec.seLogPath+ logFile );
            }

            // Read all lines from the file
            BufferedReader br = new BufferedReader( fr );
            String line;
            // Holds at most entries lines: once full, the oldest line is dropped before each new
            // one is added, leaving the file's last lines.
            Vector logLines = new Vector();
            // Carries the keep-or-hide choice from the latest header line to the continuation
            // lines after it, so multi-line entries stay whole. Lines before the first header are
            // hidden because it starts false.
            boolean filterLine = false;
            while( (line = br.readLine()) != null )
            {
               // A non-empty line starting with '[' begins a new entry, and the choice is made
               // again.
               if( line.length() != 0 && line.charAt( 0 ) == '[' )
               {
                  // This is a log header; decide whether the entry is shown
                  if( filterSELog == true &&
                     rootuser == false &&
                     line.length() > 31 &&
                     line.charAt( 31 ) == '(' &&
                     line.indexOf( "("+ shi.serverHost+ ")" ) <=0 )
                  {
                     // For a host admin reading an engine log, an entry whose header has '(' at
                     // index 31 is hidden unless "(host)" for this host appears after index 0.
                     // Every other header is kept, including all headers for the root admin and
                     // headers too short to reach index 31. Despite its name, filterLine true
                     // means keep.
                     filterLine = false;
                  }
                  else
                     filterLine = true;
               }

               if( filterLine == true )
               {
                  // Lines are counted, not entries. With entries 25, a three-line entry uses three
                  // slots, and the oldest kept line can be the middle of an entry.
                  if( logLines.size() == entries )
                     logLines.removeElementAt( 0 );

                  logLines.addElement( line );
               }
            }
            // Reading is finished; the lines are now written out.
            br.close();

            // Display requested number of log lines
            out.print( "<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=4 CELLPADDING=2>"
               + "<tr><td>"
               + "<B>Displaying the last "+ entries+ " entries of "+ logFile+ ".</B>"
               + "</td></tr>" );
            // One table row per kept line, oldest first, each passed through SSIAdmin.htmlEncode
            // before it is placed in the cell.
            for( int i = 0; i < logLines.size(); i++ )
            {
               out.print(
                  "<tr><td>"
                  + SSIAdmin.htmlEncode( (String) logLines.elementAt( i ) )
                  + "</td></tr>" );
            }
            out.print(
               "</table>" );
         }
         catch( Exception e )
         {
            // The page gets the count, the file name and the exception's text; standard output
            // gets a log line and the stack trace.
            out.print(
               "<B>The last "+ entries+ " entries of "+ logFile+
               " could not be displayed.</B><P>" );
            out.print(
               "The following exception was caught: "+ e );
            System.out.println(
               "ServletExec: exception occurred in ViewLogEvents - "+ e );
            e.printStackTrace();
         }
      }

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Shutdown Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnShutdown(Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      // Root-only page with a single Shutdown button posting to the Shutdown verb. Server types 4
      // and 6 get their own title wording; every other type gets the generic one. Shutdown uses
      // the same three titles.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      response.setContentType( "text/html");

      // Standard header...
      if (ServletExec.context.getServerType() == 4)
      {
         out.print( seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?Shutdown", "Shutdown ServletExec WAI Application", shi.serverHost));
      }
      else if (ServletExec.context.getServerType() == 6)
      {
         out.print( seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?Shutdown", "Shutdown ServletExec Apache Application", shi.serverHost));
      }
      else
      {
         out.print( seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?Shutdown", "Shutdown ServletExec Application", shi.serverHost));
      }

      // The button alone makes up the form; Shutdown acts on any root-admin post to its verb.
      out.print( "<CENTER><p><input type=\"Submit\" name=\"Shutdown\" value=\"Shutdown\"></CENTER>");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Root-only. It calls ServletExec.Shutdown before writing any page and then reports completion
    * under the same type-dependent title as ReturnShutdown. Any root-admin post to this verb shuts
    * down, whatever fields it carries.
    */
   private static void Shutdown(Response response, JSOutputStream out,
      String args, ServerHostInfo shi) throws IOException
   {
      // The guard comes before the shutdown call, so a host admin gets the challenge and nothing
      // is stopped.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      // Shutdown the ServletExec Application...
      ServletExec.Shutdown();

      // The content type and page are set only after the shutdown call has returned.
      response.setContentType( "text/html");

      // Standard header...
      if (ServletExec.context.getServerType() == 4)
      {
         out.print( seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?Shutdown", "Shutdown ServletExec WAI Application", shi.serverHost));

         out.print( "<CENTER><p>The ServletExec WAI application has been shutdown.</CENTER>");
      }
      else if (ServletExec.context.getServerType() == 6)
      {
         out.print( seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?Shutdown", "Shutdown ServletExec Apache Application", shi.serverHost));

         out.print( "<CENTER><p>The ServletExec Apache application has been shutdown.</CENTER>");
      }
      else
      {
         out.print( seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?Shutdown", "Shutdown ServletExec Application", shi.serverHost));

         out.print( "<CENTER><p>The ServletExec application has been shutdown.</CENTER>");
      }

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   //-----------------------------------------------------------------------
   //
   //    Generates VM Settings Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnVMSettings(Response response, JSOutputStream out)
      throws IOException
   {
      // Root-only page. It shows the running VM's version, vendor, compiler and host OS from
      // system properties, then the editable VM settings (except on the colon-separator OS) and
      // the extra classpath list. Both title variants post to names that service routes to
      // SetVMSettings.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      response.setContentType( "text/html");

      // Standard header...
      if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
      {
         // The title and form action differ by OS, but both actions reach the same handler.
         out.print(
            seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?SetVMSettings", "VM Settings", null));
      }
      else
      {
         out.print(
            seldabex.servletexec.AdminServlet.StandardHeader(
            "/servlet/admin?SetClasspath", "Java Classpath", null));
      }

      out.print(
         "<CENTER>"
         + "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">"
         + "<TR>"
         + "<TD Align=right nowrap><b> Java VM:</b></td>"
         + "<td colspan=2>"+ System.getProperty("java.version")
         + " from "+ System.getProperty("java.vendor")+ " </td>"
         + "</tr><tr>"
);
      out.print( "<TD Align=right nowrap><b> JITC:</b></td>");
      // An unset or empty java.compiler property both show as none.
      String jitc = System.getProperty("java.compiler");
      if (jitc != null && jitc.length() > 0)
         out.print( "<td colspan=2>"+ jitc);
      else
         out.print( "<td colspan=2>none");
      out.print( " </td>"
         + "</tr><tr>"
         + "<TD Align=right nowrap><b> Host:</b></td>"
         + "<td colspan=2>"+ System.getProperty("os.name")+ " "
            + System.getProperty("os.version")+ " on "
            + System.getProperty("os.arch")+ " </td>"
         + "</tr>"
         + "</table></center>"
         );

      // The read-only VM facts end here; the editable settings follow.
      out.print( "<P><HR NOSHADE>");

      // VM Setting (native stack size, java stack size, heap size)...
      out.print( "<EM><B>Changes on this page take affect only after a server restart.</B></EM><p>");

      // Stack, heap and verbose fields exist only off the colon-separator OS; SetVMSettings also
      // skips writing them there.
      if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
      {
         out.print(
            "<CENTER>"
            + "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">"
            + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Native Stack Size:</B></td>"
            + "<TD COLSPAN=2><INPUT TYPE=text NAME=\"nativeStackSize\""
               + " VALUE=\"" + ServletExec.nativeStackSize+ "\" SIZE=10> K Bytes</TD>"
            + "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Java Stack Size:</B></td>"
            + "<TD COLSPAN=2><INPUT TYPE=text NAME=\"javaStackSize\""
               + " VALUE=\"" + ServletExec.javaStackSize+ "\" SIZE=10> K Bytes</TD>"
            + "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Minimum Heap Size:</B></td>"
            + "<TD COLSPAN=2><INPUT TYPE=text NAME=\"minHeapSize\""
               + " VALUE=\"" + ServletExec.minHeapSize+ "\" SIZE=10> K Bytes</TD>"
            + "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Maximum Heap Size:</B></td>"
            + "<TD COLSPAN=2><INPUT TYPE=text NAME=\"maxHeapSize\""
               + " VALUE=\"" + ServletExec.maxHeapSize+ "\" SIZE=10> K Bytes</TD>"
            + "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Verbose GC:</B></TD>");
         // Each on/off setting is a radio pair with the current state checked; SetVMSettings
         // treats only "true", ignoring case, as on.
         if (ServletExec.enableVerboseGC == true)
         {
            out.print(
               "<td><input type=radio name=\"enableVerboseGC\" value=\"true\" checked>Enabled "
               + "<input type=radio name=\"enableVerboseGC\" value=\"false\">Disabled</td>");
         }
         else
         {
            out.print(
               "<td><input type=radio name=\"enableVerboseGC\" value=\"true\">Enabled "
               + "<input type=radio name=\"enableVerboseGC\" value=\"false\" checked>Disabled</td>");
         }
         out.print(
            "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Verbose:</B></TD>");
         if (ServletExec.verbose == true)
         {
            out.print(
               "<td><input type=radio name=\"verbose\" value=\"true\" checked>Enabled "
               + "<input type=radio name=\"verbose\" value=\"false\">Disabled</td>");
         }
         else
         {
            out.print(
               "<td><input type=radio name=\"verbose\" value=\"true\">Enabled "
               + "<input type=radio name=\"verbose\" value=\"false\" checked>Disabled</td>");
         }
         out.print(
            "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>JITC:</B></TD>");
         if (ServletExec.enableJITC == true)
         {
            out.print(
               "<td><input type=radio name=\"enableJITC\" value=\"true\" checked>Enabled "
               + "<input type=radio name=\"enableJITC\" value=\"false\">Disabled</td>");
         }
         else
         {
            out.print(
               "<td><input type=radio name=\"enableJITC\" value=\"true\">Enabled "
               + "<input type=radio name=\"enableJITC\" value=\"false\" checked>Disabled</td>");
         }
         out.print( "</tr></table></center>");

         out.print( "<P><HR NOSHADE>");
      }

      // Classpath...
      out.print( "<P>Enter additional directories to add to the Java VM classpath, one per input field."
         + "<center>");

      // One prefilled field per stored directory, plus one blank field. SetVMSettings rebuilds the
      // list from every posted path field, so clearing a field deletes that entry and filling the
      // blank one appends a new one.
      for( int i = 0; i < ServletExec.classpath.size(); i++ )
      {
         out.print( "<P><input type=text size=65 name=\"path\" value=\""
            + (String) ServletExec.classpath.elementAt(i)+ "\">");
      }
      // The blank field is always posted; SetVMSettings skips empty values.
      out.print( "<P><input type=text size=65 name=\"path\">");

      out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>");

      // Quick help for VM Settings
      out.print( "<H3>Quick Help:</H3>"
         + "<UL>");

      // Help lines for the VM fields appear only where those fields are shown.
      if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
      {
         out.print(
            "<LI><U>Native Stack Size</U> - the maximum native stack size of Java created threads (default=128K)"
            + "<LI><U>Java Stack Size</U> - the maximum Java stack size (default=400K)"
            + "<LI><U>Minimum Heap Size</U> - the initial heap size (default=1024K)"
            + "<LI><U>Maximum Heap Size</U> - the maximum heap size (default=16384K or 16M)"
            + "<LI><U>Verbose GC</U> - whether garbage collection messages will appear (default=disabled)"
            + "<LI><U>Verbose</U> - whether Java VM messages will appear (default=disabled)");
         // The JITC line is added only when the OS name starts with "Windows".
         if (ServletExec.OS.startsWith( "Windows"))
            out.print( "<LI><U>JITC</U> - enables/disables JITC if one is present (default=enabled); "
            + "requires JDK/JRE 1.1.6");
      }

      out.print( "<LI>classpath directories are used by the Java VM to search for class files"
      + "<LI>directories required by ServletExec are automatically included in the classpath and cannot be modified"
      + "<LI>you may want to enter additional directories to the classpath if, for example, your "
      + "servlets share common class files (third-party libraries, perhaps)"
      + "<LI>classpath directories must be specified as absolute paths");

      if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
      {
         out.print(
            "<LI>use \":\" as the file separator in directory paths");
      }

      out.print( "</UL>");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Root-only. Replaces the extra classpath with the posted path fields, applies the numeric and
    * boolean VM settings, and then writes the prefs: the classpath always, the VM settings
    * everywhere but the colon-separator OS. Nothing is written when args is null; the page is just
    * redrawn.
    */
   private static void SetVMSettings(Response response, JSOutputStream out, String args)
      throws IOException
   {
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      if (args != null)
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair pair = null;

         // Clear out current classpath prefs
         ServletExec.classpath.removeAllElements();

         // The classpath was cleared just before this loop, so a post with no path fields leaves
         // it empty. Other settings keep their old values unless their field arrives.
         while ((pair = decoder.getNVPair()) != null)
         {
            // Shared by the four numeric branches for the parsed value.
            int i;
            if (pair.name.equalsIgnoreCase( "nativeStackSize"))
            {
               try
               {
                  // Values below 1 and non-numbers are logged and ignored, leaving the previous
                  // setting. "0" or "-5" keeps it, and "512" stores 512, which the form labels as
                  // kilobytes.
                  if( (i = Integer.parseInt(pair.value) ) >= 1 )
                     ServletExec.nativeStackSize = i;
                  else
                     System.out.println( "ServletExec: Illegal nativeStackSize value received: "+
                        i );
               }
               catch( NumberFormatException nfe )
               {
                  System.out.println( "ServletExec: Illegal nativeStackSize value received: "+
                     nfe.getMessage() );
                  nfe.printStackTrace();
               }
            }
            else if (pair.name.equalsIgnoreCase( "javaStackSize"))
            {
               try
               {
                  // Same rule as the native stack size.
                  if( (i = Integer.parseInt(pair.value) ) >= 1 )
                     ServletExec.javaStackSize = i;
                  else
                     System.out.println( "ServletExec: Illegal javaStackSize value received: "+
                        i );
               }
               catch( NumberFormatException nfe )
               {
                  System.out.println( "ServletExec: Illegal javaStackSize value received: "+
                     nfe.getMessage() );
                  nfe.printStackTrace();
               }
            }
            else if (pair.name.equalsIgnoreCase( "minHeapSize"))
            {
               try
               {
                  // Same rule; each heap size is checked only against 1.
                  if( (i = Integer.parseInt(pair.value) ) >= 1 )
                     ServletExec.minHeapSize = i;
                  else
                     System.out.println( "ServletExec: Illegal minHeapSize value received: "+ i );
               }
               catch( NumberFormatException nfe )
               {
                  System.out.println( "ServletExec: Illegal minHeapSize value received: "+
                     nfe.getMessage() );
                  nfe.printStackTrace();
               }
            }
            else if (pair.name.equalsIgnoreCase( "maxHeapSize"))
            {
               try
               {
                  // Same rule as the minimum heap size.
                  if( (i = Integer.parseInt(pair.value) ) >= 1 )
                     ServletExec.maxHeapSize = i;
                  else
                     System.out.println( "ServletExec: Illegal maxHeapSize value received: "+ i );
               }
               catch( NumberFormatException nfe )
               {
                  System.out.println( "ServletExec: Illegal maxHeapSize value received: "+
                     nfe.getMessage() );
                  nfe.printStackTrace();
               }
            }
            else if (pair.name.equalsIgnoreCase( "enableVerboseGC"))
            {
               // Any value other than "true", ignoring case, turns the flag off; a missing field
               // leaves it as it was.
               if( pair.value.equalsIgnoreCase( "true" ) )
                  ServletExec.enableVerboseGC = true;
               else
                  ServletExec.enableVerboseGC = false;
            }
            else if (pair.name.equalsIgnoreCase( "verbose"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  ServletExec.verbose = true;
               else
                  ServletExec.verbose = false;
            }
            else if (pair.name.equalsIgnoreCase( "enableJITC"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  ServletExec.enableJITC = true;
               else
                  ServletExec.enableJITC = false;
            }
            else if (pair.name.equalsIgnoreCase( "path"))
            {
               // Empty fields are skipped, including the blank field the form always sends;
               // entries are appended in posted order.
               if( pair.value.length() > 0 )
                  ServletExec.classpath.addElement( pair.value );
            }
         }

         // VM settings are not written on Mac OS
         if (!ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
            // Written after every pair has been applied, so the prefs hold the final values.
            ServletExec.WriteVMSettingsPrefs();
         }
         ServletExec.WriteClasspathPrefs();
      }

      // Redraws from the updated statics, so the page reflects what was stored.
      ReturnVMSettings( response, out);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Virtual Server Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnServers(Response response, JSOutputStream out)
      throws IOException
   {
      // Root-only list of virtual servers as repeated form blocks. A blank block for a new server
      // comes first, then one per configured host except "internal". SetServers reads the blocks
      // back in exactly this field order.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user).");
         return;
      }

      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetServers", "Configure Virtual Servers", null));

      // Deleting a server means blanking its fields; SetServers then leaves it out of the kept
      // list and removes it.
      out.print( "<P>Enter data into the top (blank) form to configure a new virtual server. "
         + "Scroll down to edit existing servers. To delete a server, edit its data so that "
         + "all text fields are blank. Quick Help is available at the bottom of the page.</P>"
         + "<CENTER>");

      // Mode 1 still shows the full form, only with a warning.
      if (ServletExec.mode == 1)
      {
         out.print( "<FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support virtual servers."
            + "<BR>Only the default virtual server should be configured."
            + "</B></FONT>"
            + "<HR NOSHADE SIZE=3>");
      }

      // New virtual server...
      out.print(
         "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=5 CELLPADDING=0>"
         + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Server Name:</B></TD>"
            + "<TD COLSPAN=4><INPUT TYPE=text NAME=\"serverHostName\" SIZE=30></TD>"
         + "</TR>");

      // The root directory field appears only on the colon-separator OS and only for server types
      // other than 4, 6 and 7. SetServers reads a rootFolder pair under the same condition, so
      // both places must change together.
      if (ServletExec.context.getServerType() != 4
         && ServletExec.context.getServerType() != 6
         && ServletExec.context.getServerType() != 7 )
      {
         if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
            out.print(
               "<TR>"
                  + "<TD ALIGN=RIGHT NOWRAP><B>Root Directory:</B></TD>"
                  + "<TD COLSPAN=4><INPUT TYPE=text NAME=\"rootFolder\" SIZE=50></TD>"
               + "</TR>");
         }
      }

      // Field order after the name: servletsFolder, username, password, allow. SetServers reads
      // them in this order.
      out.print(
         "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Servlets Directory:</B></TD>"
            + "<TD COLSPAN=4><INPUT TYPE=text NAME=\"servletsFolder\" SIZE=50></TD>"
         + "</TR>"
         + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Username:</B></TD>"
            + "<TD><INPUT TYPE=text NAME=\"username\" SIZE=15></TD>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Password:</B></TD>"
            + "<TD><INPUT TYPE=text NAME=\"password\" SIZE=15></TD>"
         + "</TR><TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Allowed IPs:</B></TD>"
            + "<TD COLSPAN=2><INPUT TYPE=text NAME=\"allow\" SIZE=25></TD>"
            + "<TD><INPUT TYPE=submit VALUE=\"Submit\">"
            + "&nbsp;<INPUT TYPE=reset></TD>"
         + "</TR>"
         + "</TABLE><HR NOSHADE SIZE=3>");

      // Loop through existing server info
      Enumeration hostNames = ServletExec.serverHosts.keys();
      // Hashtable keys come in no defined order, so the blocks appear in arbitrary order.
      if (hostNames != null)
      {
         ServerHostInfo shi;
         String hostName;
         while (hostNames.hasMoreElements() == true)
         {
            hostName = (String) hostNames.nextElement();
            // "internal" is never shown; SetServers keeps it whether or not it is posted.
            if (!hostName.equalsIgnoreCase("internal"))
            {
               shi = (ServerHostInfo) ServletExec.serverHosts.get( hostName );
               out.print(
                  "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=5 CELLPADDING=0>"
                  + "<TR>"
                     + "<TD ALIGN=RIGHT NOWRAP><B>Server Name:</B></TD>"
                     + "<TD COLSPAN=4><INPUT TYPE=text NAME=\"serverHostName\""
                        + " VALUE=\"" + hostName+ "\" SIZE=30></TD>"
                  + "</TR>");

               if( ServletExec.context.getServerType() != 4
                  && ServletExec.context.getServerType() != 6
                  && ServletExec.context.getServerType() != 7 )
               {
                  if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
                  {
                     // A stored root folder starts with '/', which DecodeDirString drops, so the
                     // ':' is put back here. Stored "/web/site/" shows as ":web:site:".
                     out.print(
                        "<TR>"
                           + "<TD ALIGN=RIGHT NOWRAP><B>Root Directory:</B></TD>"
                           + "<TD COLSPAN=4><INPUT TYPE=text NAME=\"rootFolder\""
                              + " VALUE=\":" + DecodeDirString(shi.getRootFolder())+ "\""
                              + " SIZE=50></TD>"
                        + "</TR>");
                  }
               }

               // The servlets directory shows through DecodeDirString, which changes it only on
               // the colon-separator OS.
               out.print(
                     "<TR>"
                     + "<TD ALIGN=RIGHT NOWRAP><B>Servlets Directory:</B></TD>"
                        + "<TD COLSPAN=4>"
                        + "<INPUT TYPE=text NAME=\"servletsFolder\""
                        + " VALUE=\"" + DecodeDirString(shi.getServletsFolder())+ "\""
                        + " SIZE=50>"
                        + "</TD>"
                     + "</TR>"
                     + "<TR>"
                        + "<TD ALIGN=RIGHT NOWRAP><B>User Name:</B></TD>"
                        + "<TD><INPUT TYPE=text NAME=\"username\""
                        + " VALUE=\"" + shi.username+ "\" SIZE=15></TD>"
                        + "<TD ALIGN=RIGHT NOWRAP><B>Password:</B></TD>"
                        + "<TD><INPUT TYPE=text NAME=\"password\""
                        + " VALUE=\"" + shi.password+ "\" SIZE=15></TD>"
                     + "</TR><TR>"
                        + "<TD ALIGN=RIGHT NOWRAP><B>Allowed IPs:</B></TD>"
                        + "<TD COLSPAN=2><INPUT TYPE=text NAME=\"allow\""
                        + " VALUE=\"" + ServletExec.EncodeAllow(shi.allow)+ "\""
                        + " SIZE=25></TD>"
                        + "<TD><INPUT TYPE=submit VALUE=\"Submit\">"
                        + "&nbsp;<INPUT TYPE=reset></TD>"
                     + "</TR>"
                     + "</TABLE>"
                     + "<HR NOSHADE SIZE=3>"
                 );
            }
         }
      }

      // Help text; the OS-dependent path rules follow.
      out.print( "</CENTER>"
         + "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI>the virtual <U>server name</U> must be the host name (for example: www.domain.com)"
         + " and not the IP address"
         + "<LI>the configuration for server name \"default\" is used for virtual servers that"
         + " aren't configured");

      // Same server type and OS condition as the root directory field.
      if (ServletExec.context.getServerType() != 4
         && ServletExec.context.getServerType() != 6
         && ServletExec.context.getServerType() != 7 )
      {
         if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
         {
            out.print(
               "<LI>use \":\" as the file separator in directory paths; "
               + "relative paths must begin with the file separator"
               + "<LI>the <U>root directory</U> must be specified as a relative path"
               + " from the web server's root directory"
               + "<LI>the <U>servlets directory</U> may be specified as an absolute "
               + "path, or a relative path from the web server's root directory");
         }
         else
         {
            out.print(
               "<LI>the <U>servlets directory</U> must be specified as an absolute path");
         }
      }
      else // server types 4, 6 and 7 always use absolute directories
      {
         out.print(
            "<LI>the <U>servlets directory</U> must be specified as an absolute path");
      }

      out.print(
         "<LI>the <U>username</U> and <U>password</U> for a virtual server provide "
         + "admin access to only that server");
      // This line is added only for the matching OS name with server type 0.
      if (ServletExec.OS.equalsIgnoreCase( "Windows NT")
         && ServletExec.context.getServerType() == 0)
      {
         out.print("<LI>the <U>username</U> and <U>password</U>"
            + " for a virtual server must match a Windows NT username and password");
      }
      out.print(
         "<LI>the <U>Allowed IPs</U> are comma-separated IP addresses which can contain '*' characters"
      + "</UL>"
      + "<A HREF=\"/servlet/servers-help.html\">More help</A> is available for configuring "
      + "virtual servers.");

      // Standard footer...
      out.print( seldabex.servletexec.AdminServlet.StandardFooter);
   }


   /**
    * Root-only. Rebuilds the virtual server table from the posted blocks: existing hosts are
    * updated, new ones added, then every host not in the post is shut down, removed and has its
    * preference folder deleted. If only one entry is left, a default host is recreated. Pairs are
    * read by position, so the order must match ReturnServers.
    */
   private static void SetServers(Response response, JSOutputStream out, String args)
      throws IOException
   {

      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      if (args != null)
      {
         // Used later by the deletion loop over preference files.
         int i = 0;
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair serverHostPair = null;
         NVPair usernamePair = null;
         NVPair passwordPair = null;
         NVPair servletsFolderPair = null;
         NVPair rootFolderPair = null;  // Only used on Mac OS

         // Process post arguments...
         Vector updatedServers = new Vector();
         // "internal" is listed first, so the removal pass never deletes it even though
         // ReturnServers never shows it.
         updatedServers.addElement( "internal" );
         // Reading stops at the end of input or the first pair not named serverHostName. Each
         // block then takes rootFolder (only on the colon-separator OS outside types 4, 6 and 7),
         // servletsFolder, username, password and allow, in that order.
         while ((serverHostPair = decoder.getNVPair()) != null
            && serverHostPair.name.equalsIgnoreCase( "serverHostName" ) )
         {
            // Root Folder pair only sent on Mac OS
            rootFolderPair = null;
            // This has to match the condition under which ReturnServers emitted the field, or
            // every following pair would shift.
            if( ServletExec.context.getServerType() != 4
               && ServletExec.context.getServerType() != 6
               && ServletExec.context.getServerType() != 7 )
            {
               if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
               {
                  rootFolderPair = decoder.getNVPair();
               }
            }

            // Read unconditionally; these pairs exist in every block.
            servletsFolderPair = decoder.getNVPair();
            usernamePair = decoder.getNVPair();
            passwordPair = decoder.getNVPair();

            NVPair allowPair = decoder.getNVPair();
            // A block is saved only with a non-empty name and servlets directory, plus a non-empty
            // root directory where that field exists. A blanked block is not added to
            // updatedServers, which is how a server gets deleted.
            if( serverHostPair.value.length() > 0 &&
               ( ( ServletExec.context.getServerType() == 4
               || ServletExec.context.getServerType() == 6
               || ServletExec.context.getServerType() == 7 )
                || !ServletExec.OS.equalsIgnoreCase("Mac OS")
                || rootFolderPair.value.length() > 0 ) &&
               servletsFolderPair.value.length() > 0 )
            {
               // Add : prefix on Mac OS if it's missing
               if( ServletExec.context.getServerType() != 4
                  && ServletExec.context.getServerType() != 6
                  && ServletExec.context.getServerType() != 7 )
               {
                  if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
                  {
                     // Root folders are kept relative. A missing leading ':' is added,
                     // EncodeDirString with appendLocal false converts the separators without
                     // adding the working directory, and FS is appended if missing. "web:site"
                     // becomes ":web:site", then "/web/site", then "/web/site" plus FS.
                     if( rootFolderPair.value.charAt( 0 ) != ':' )
                        rootFolderPair.value = ":" + rootFolderPair.value;
                     // Ensure the correct FS is used in the directory
                     // and that the folder ends with it
                     rootFolderPair.value = EncodeDirString( rootFolderPair.value, false );
                     if( rootFolderPair.value.endsWith( ServletExec.FS ) == false )
                        rootFolderPair.value += ServletExec.FS;
                  }
               }

               // Ensure that the correct FS is used in the directory
               // and that the folder ends with it
               servletsFolderPair.value = EncodeDirString( servletsFolderPair.value, true );
               if( servletsFolderPair.value.endsWith( ServletExec.FS ) == false )
                  servletsFolderPair.value += ServletExec.FS;

               ServerHostInfo shi = null;
               // Keys are lower-cased, so names that differ only in case update the same entry.
               if( ServletExec.serverHosts.containsKey(
                  serverHostPair.value.toLowerCase() ) == true )
               {
                  // Existing virtual server...
                  shi = (ServerHostInfo) ServletExec.serverHosts.get(
                     serverHostPair.value.toLowerCase() );

                  if( ServletExec.context.getServerType() != 4
                     && ServletExec.context.getServerType() != 6
                     && ServletExec.context.getServerType() != 7 )
                  {
                     if (ServletExec.OS.equalsIgnoreCase("Mac OS"))
                     {
                        // Only the colon-separator OS outside types 4, 6 and 7 keeps a root
                        // folder.
                        shi.setRootFolder( rootFolderPair.value );
                     }
                  }
                  // The existing object is updated in place, so the running host keeps its other
                  // state.
                  shi.setServletsFolder( servletsFolderPair.value );
                  shi.setUsername( usernamePair.value );
                  shi.setPassword( passwordPair.value );

                  // Set Allows information
                  if( allowPair.value != null && allowPair.value.length() != 0 )
                     shi.setAllow( allowPair.value );
                  else
                     shi.setAllow( null );
               }
               else
               {
                  // New virtual server...
                  String allows;
                  // An empty allow field becomes null, which DecodeAllow receives for the new
                  // host.
                  if( allowPair.value != null && allowPair.value.length() != 0 )
                     allows = allowPair.value;
                  else
                     allows = null;

                  // Outside the colon-separator OS, and for types 4, 6 and 7, a new host gets a
                  // null root folder.
                  if( ServletExec.context.getServerType() == 4
                     || ServletExec.context.getServerType() == 6
                     || ServletExec.context.getServerType() == 7
                     || !ServletExec.OS.equalsIgnoreCase("Mac OS"))
                  {
                     // Only Mac OS uses a root directory
                     shi = new ServerHostInfo( null, servletsFolderPair.value,
                        serverHostPair.value,
                        usernamePair.value,
                        passwordPair.value,
                        ServletExec.DecodeAllow( allows ) );
                  }
                  else
                  {
                     shi = new ServerHostInfo( rootFolderPair.value, servletsFolderPair.value,
                        serverHostPair.value,
                        usernamePair.value,
                        passwordPair.value,
                        ServletExec.DecodeAllow( allows ) );
                  }
                  // The key is lower-cased, while the ServerHostInfo keeps the name as typed.
                  ServletExec.serverHosts.put(
                     serverHostPair.value.toLowerCase(), shi );
               }

               // Recorded lower-cased so the comparison with table keys below matches.
               updatedServers.addElement( serverHostPair.value.toLowerCase() );
            }
         }

         // Delete any removed servers...
         Enumeration hostNames = ServletExec.serverHosts.keys();
         String serverHostName;
         while( hostNames.hasMoreElements() == true )
         {
            serverHostName = (String) hostNames.nextElement();
            // Every key missing from the post is removed, including "default" if its block was
            // blanked.
            if( updatedServers.contains( serverHostName ) == false )
            {
               // Server has been deleted
               ((ServerHostInfo) ServletExec.serverHosts.get(
                  serverHostName )).Shutdown();
                  ServletExec.serverHosts.remove( serverHostName );
               // Files are deleted one by one before the folder, because File.delete removes only
               // an empty directory. Single failures are logged and the loop goes on. If the
               // folder does not exist, list returns null, and the resulting exception is caught
               // and logged below.
               try
               {
                  // Delete any host specific preference files and directory
                  File file = new File( ServletExec.prefFolder + serverHostName );
                  String[] fileNames = file.list();
                  for( i = 0; i < fileNames.length; i++ )
                  {
                     file = new File( ServletExec.prefFolder + serverHostName+
                        ServletExec.FS + fileNames[ i ] );
                     if( file.delete() == false )
                        System.out.println( "ServletExec:  Failed to delete preference file: "+
                           ServletExec.prefFolder + serverHostName+
                           ServletExec.FS+ fileNames[ i ]);
                  }

                  // The folder itself is removed last, once emptied.
                  file = new File( ServletExec.prefFolder + serverHostName );
                  if( file.delete() == false )
                     System.out.println( "ServletExec:  Failed to delete preference directory: "+
                        ServletExec.prefFolder + serverHostName );
               }
               catch( Exception e )
               {
                  System.out.println( "ServletExec:  Exception occurred while deleting preference "+
                     "directory: "+ ServletExec.prefFolder + serverHostName );
                  e.printStackTrace();
               }
            }
         }

         // If only one server is left, recreate the "default" server
         if( ServletExec.serverHosts.size() == 1 )
         {
            // Size 1 means only "internal" is left. A default host is recreated with FS as root,
            // the default servlets directory, empty credentials and the allow entry -1,-1,-1,-1,
            // which allowIP treats as matching any address.
            int[] allows = { -1, -1, -1, -1 }; // everyone is allowed by default
            ServerHostInfo shi = new ServerHostInfo( ServletExec.FS,
               ServletExec.defServletsDir,
               "default", "", "",
               allows );
            ServletExec.serverHosts.put( "default", shi );
         }

         // Written after every addition and removal, so the prefs match the final table.
         ServletExec.WriteServerPrefs();
      }

      // Display the server list
      ReturnServers( response, out);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Security Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnSecurity(Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      // Root-only page for one host's permissions. It shows ten on/off radio pairs read from shi's
      // flags, then the read/write directory list with one blank field. The radio names are the
      // keys SetSecurity matches, ignoring case.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetSecurity", "Servlet Security", shi.serverHost));

      // display local servlet security settings section...
      out.print( "<P>These security settings apply only to local servlets. Remote servlets are always "
         + "untrusted and have limited privileges. Quick Help is available at the bottom of the page.</P>"
         + "<CENTER>"
         + "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">"
         + "<TR>"
         + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Networking (Listen):</B></TD>");
      // Each permission is a radio pair with the current state checked; SetSecurity treats only
      // "true", ignoring case, as on.
      if( shi.networkingListen == true )
      {
         out.print(
            "<td><input type=radio name=\"networkingListen\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"networkingListen\" value=\"false\">Disabled</td>");
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"networkingListen\" value=\"true\">Enabled "
            + "<input type=radio name=\"networkingListen\" value=\"false\" checked>Disabled</td>");
      }
      out.print(
         "</tr><tr>"
         + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Networking (Connect):</B></TD>");
      if( shi.networkingConnect == true )
      {
         out.print(
            "<td><input type=radio name=\"networkingConnect\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"networkingConnect\" value=\"false\">Disabled</td>");
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"networkingConnect\" value=\"true\">Enabled "
            + "<input type=radio name=\"networkingConnect\" value=\"false\" checked>Disabled</td>");
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>System Properties (Read):</B></td>" );
      if( shi.propertiesRead == true )
      {
         out.print(
            "<td><input type=radio name=\"propertiesRead\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"propertiesRead\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"propertiesRead\" value=\"true\">Enabled "
            + "<input type=radio name=\"propertiesRead\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>System Properties (Write):</B></td>" );
      if( shi.propertiesWrite == true )
      {
         out.print(
            "<td><input type=radio name=\"propertiesWrite\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"propertiesWrite\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"propertiesWrite\" value=\"true\">Enabled "
            + "<input type=radio name=\"propertiesWrite\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Start New Process:</B></td>" );
      if( shi.execute == true )
      {
         out.print(
            "<td><input type=radio name=\"execute\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"execute\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"execute\" value=\"true\">Enabled "
            + "<input type=radio name=\"execute\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Load Dynamic Library:</B></td>" );
      if( shi.link == true )
      {
         out.print(
            "<td><input type=radio name=\"link\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"link\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"link\" value=\"true\">Enabled "
            + "<input type=radio name=\"link\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Create Class Loader:</B></td>" );
      if( shi.classloader == true )
      {
         out.print(
            "<td><input type=radio name=\"classloader\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"classloader\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"classloader\" value=\"true\">Enabled "
            + "<input type=radio name=\"classloader\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Set Factory:</B></td>" );
      if( shi.setFactory == true )
      {
         out.print(
            "<td><input type=radio name=\"setfactory\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"setfactory\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"setfactory\" value=\"true\">Enabled "
            + "<input type=radio name=\"setfactory\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Print Job Access:</B></td>" );
      if( shi.printJobAccess == true )
      {
         out.print(
            "<td><input type=radio name=\"printjobaccess\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"printjobaccess\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"printjobaccess\" value=\"true\">Enabled "
            + "<input type=radio name=\"printjobaccess\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Clipboard Access:</B></td>" );
      if( shi.clipboardAccess == true )
      {
         out.print(
            "<td><input type=radio name=\"clipboardaccess\" value=\"true\" checked>Enabled "
            + "<input type=radio name=\"clipboardaccess\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"clipboardaccess\" value=\"true\">Enabled "
            + "<input type=radio name=\"clipboardaccess\" value=\"false\" checked>Disabled</td>" );
      }

      out.print( "</tr></table>" );

      // Read/Write directories & file settings section...
      out.print( "<HR NOSHADE>"
         + "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>"
         + "<TH>Read/Write Directories & Files</TH>" );
      // Stored directories are shown decoded; the keyword "all" is shown as stored.
      for( int i = 0; i < shi.dirs.size(); i++ )
      {
         out.print( "<tr>" );
         if( ((String) shi.dirs.elementAt( i )).equalsIgnoreCase( "all" ))
            out.print( "<td><input type=text size=65 name=\"dirs\" value=\""
            + (String) shi.dirs.elementAt( i )+ "\"></td>" );
         else
            out.print( "<td><input type=text size=65 name=\"dirs\" value=\""+
               DecodeDirString( (String) shi.dirs.elementAt( i ) )+
               "\"></td>" );
         out.print( "</tr>" );
      }
      // The blank field adds one entry; blank fields are skipped on submit.
      out.print( "<tr>"
         + "<td><input type=text size=65 name=\"dirs\"></td>"
         + "</tr>"
         + "</table>" );

      out.print( "<HR NOSHADE>"
         + "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>" );

      // display security Quick Help section...
      out.print( "<H3>Quick Help:</H3>" );
      out.print( "<UL>"
         + "<LI><U>networking (listen)</U> allows servlets to listen for network connections"
         + "<LI><U>networking (connect)</U> allows servlets to open network connections"
         + "<LI><U>system properties (read)</U> allows servlets to read Java VM system properties"
         + "<LI><U>system properties (write)</U> allows servlets to write Java VM system properties"
         + "<LI><U>start new process</U> allows servlets to invoke external (native) processes"
         + "<LI><U>load dynamic library</U> allows servlets to load native libraries"
         + "<LI><U>create class loader</U> allows servlets to create custom class loaders"
         + "<LI><U>set factory</U> allows servlets to set socket and stream handler factories"
         + "<LI><U>print job access</U> allows servlets to initiatie print job requests"
         + "<LI><U>clipboard access</U> allows servlets to access the system clipboard"
         + "<LI><U>read/write directories & files</U> specifies directories from which servlets may read and write files, "
            + "or the names of files to which servlets have read/write access; directories must be specified as absolute paths;"
            + " a value of &quot;all&quot; gives servlets unlimited access to directories and files" );
      // The separator hint is added for the colon-separator OS only.
      if( ServletExec.OS.equalsIgnoreCase("Mac OS") )
      {
         out.print(
            "; use \":\" as the file separator in directory paths" );
      }
      out.print( "</UL>" );

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Root-only. Clears the host's directory list, applies each posted radio and dirs field, then
    * calls WriteSecurityPrefs and redraws. A flag whose field is not posted keeps its value; the
    * directory list does not, since it was cleared first.
    */
   private static void SetSecurity(Response response, JSOutputStream out, String args, ServerHostInfo shi)
      throws IOException
   {
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      if (args != null)
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         // The list is emptied before parsing, so a post without dirs fields leaves no
         // directories.
         NVPair pair = null;

         // Clear out current security directory setting
         shi.dirs.removeAllElements();

         while ((pair = decoder.getNVPair()) != null)
         {
            if (pair.name.equalsIgnoreCase( "networkingListen"))
            {
               // Any value other than "true", ignoring case, turns the permission off.
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.networkingListen = true;
               else
                  shi.networkingListen = false;
            }
            else if (pair.name.equalsIgnoreCase( "networkingConnect"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.networkingConnect = true;
               else
                  shi.networkingConnect = false;
            }
            else if (pair.name.equalsIgnoreCase( "propertiesRead"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.propertiesRead = true;
               else
                  shi.propertiesRead = false;
            }
            else if (pair.name.equalsIgnoreCase( "propertiesWrite"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.propertiesWrite = true;
               else
                  shi.propertiesWrite = false;
            }
            else if (pair.name.equalsIgnoreCase( "execute"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.execute = true;
               else
                  shi.execute = false;
            }
            else if (pair.name.equalsIgnoreCase( "link"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.link = true;
               else
                  shi.link = false;
            }
            else if (pair.name.equalsIgnoreCase( "classloader"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.classloader = true;
               else
                  shi.classloader = false;
            }
            else if (pair.name.equalsIgnoreCase( "setfactory"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.setFactory = true;
               else
                  shi.setFactory = false;
            }
            else if (pair.name.equalsIgnoreCase( "printjobaccess"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.printJobAccess = true;
               else
                  shi.printJobAccess = false;
            }
            else if (pair.name.equalsIgnoreCase( "clipboardaccess"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.clipboardAccess = true;
               else
                  shi.clipboardAccess = false;
            }
            else if (pair.name.equalsIgnoreCase( "dirs"))
            {
               // Empty fields, including the blank one, are skipped.
               if( pair.value.length() > 0 )
               {
                  // "all" is stored as typed, because EncodeDirString would change it on the
                  // colon-separator OS: "all" would become "/all".
                  if( pair.value.equalsIgnoreCase( "all" ))
                     shi.dirs.addElement( pair.value );
                  else
                     shi.dirs.addElement( EncodeDirString( pair.value, true ) );
               }
            }
         }

         // Written after every pair is applied; a null args skips both the clear and the write.
         shi.WriteSecurityPrefs();
      }

      ReturnSecurity( response, out, shi);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Servlets Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnServlets(Response response, JSOutputStream out,
      ServerHostInfo shi) throws IOException
   {
      // Lists one host's servlet configurations as form blocks: a blank block first, then one per
      // name in sorted order. Each block ends with a load-order field and a "load<N>" checkbox
      // numbered by position. SetServlets relies on a checked box being posted and an unchecked
      // one being absent.
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetServlets", "Configure Servlets",
         shi.serverHost));

      out.print( "<P>Enter data into the top (blank) form to configure a new servlet. Scroll down "
         + "to edit existing servlets. To delete a servlet, edit its data so all text fields are "
         + "blank. Quick Help is available at the bottom of the page.</P>");

      // Mode 1 still shows the Code Base field, only with a warning.
      if (ServletExec.mode == 1)
      {
         out.print( "<CENTER><FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support Remote Servlets so Code Base should not be used."
            + "</B></FONT></CENTER><HR NOSHADE SIZE=3>");
      }

      // Starts at 1 for the blank block and grows per block, giving each checkbox its own name so
      // each one is posted separately.
      int displayOrder = 1; // the server-wide display order for loadatinit

      out.print( "<CENTER>"
         + "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>"
         + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Servlet Name:</B></TD>"
            + "<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletName\" SIZE=50></TD>"
         + "</TR>"
         + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Servlet Class:</B></TD>"
            + "<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletClass\" SIZE=50></TD>"
         + "</TR>"
         + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Code Base:</B></TD>"
            + "<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletCodeBase\" SIZE=50></TD>"
         + "</TR>"
         + "<TR>"
            + "<TD ALIGN=RIGHT><B>Initialization<BR>Arguments:</B></TD>"
            + "<TD COLSPAN=3><TEXTAREA NAME=\"initargs\" ROWS=3 COLS=48 WRAP></TEXTAREA></TD>"
         + "</TR>"
         + "<TR>"
            + "<TD ALIGN=RIGHT NOWRAP><B>Init Load Order:</B></TD>"
            + "<TD NOWRAP><input type=text name=\"loadatinit value=\"\" SIZE=5></td>"
            + "<TD ALIGN=CENTER NOWRAP><INPUT TYPE=checkbox NAME=\"load"+ displayOrder+ "\"");
      out.print("><B>Loaded</B></TD>"
            + "<TD ALIGN=RIGHT NOWRAP><INPUT TYPE=submit VALUE=\"Submit\">"
            + "&nbsp;<INPUT TYPE=reset></TD>"
         + "</TR>"
         + "</TABLE><HR NOSHADE SIZE=3>");

      displayOrder++;

      // Names come sorted by String.compareTo, so blocks appear in a stable order.
      Vector servletNames = HashKeysToVector( shi.servletsPrefs );
      String servletName;
      JSServletConfig servletConfig;
      for( int i = 0; i < servletNames.size(); i++ )
      {
         servletName = (String) servletNames.elementAt( i );
         servletConfig = (JSServletConfig) shi.servletsPrefs.get( servletName);

         // Each block emits servletName, servletClass, servletCodeBase, initargs, loadatinit and
         // the load checkbox, the order SetServlets reads.
         out.print( "<TABLE WIDTH=\"100%\" BORDER=0 CELLSPACING=4 CELLPADDING=0>"
            + "<TR>"
               + "<TD ALIGN=RIGHT NOWRAP><B>Servlet Name:</B></TD>"
               + "<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletName\" VALUE=\""
               + servletName+ "\" SIZE=50></TD>"
            + "</TR>");

         out.print( "<TR>"
               + "<TD ALIGN=RIGHT NOWRAP><B>Servlet Class:</B></TD>"
               + "<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletClass\" VALUE=\""
               + servletConfig.cName+ "\" SIZE=50></TD>"
            + "</TR>"
            + "<TR>"
               + "<TD ALIGN=RIGHT NOWRAP><B>Code Base:</B></TD>"
               + "<TD COLSPAN=3><INPUT TYPE=text NAME=\"servletCodeBase\" VALUE=\""
               + servletConfig.cBase+ "\" SIZE=50></TD>"
            + "</TR>"
            + "<TR>"
               + "<TD ALIGN=RIGHT><B>Initialization<BR>Arguments:</B></TD>"
               + "<TD COLSPAN=3><TEXTAREA NAME=\"initargs\" ROWS=3 COLS=48 WRAP>");


         // Arguments show as name=value joined by commas, the format SetServlets splits on '=' and
         // ','. argNames and argValues are parallel vectors.
         for( int j = 0; j < servletConfig.argNames.size(); j++ )
         {
            out.print( (String) servletConfig.argNames.elementAt( j )+ "="+
               (String) servletConfig.argValues.elementAt( j ) );
            if( (j+1) < servletConfig.argNames.size() )
               out.print( "," );
         }
         out.print( "</TEXTAREA></TD></TR>");
         out.print( "<TR><TD ALIGN=RIGHT NOWRAP><B>Init Load Order:</B></TD><TD NOWRAP>");

         // The shown order is the servlet's index in initOrder plus 1, so orders 3, 7 and 9
         // entered earlier come back as 1, 2 and 3.
         if( servletConfig.ldAtInit == true )
         {
            int order = shi.initOrder.indexOf( servletName ) + 1;
            out.print( "<input type=text name=\"loadatinit"+ displayOrder+
               "\" value=\""+ order+ "\" SIZE=5></td>" );
         }
         else
         {
            out.print( "<input type=text name=\"loadatinit"+ displayOrder+
               "\" value=\"\" SIZE=5></td>" );
         }

         out.print(
            "<TD ALIGN=CENTER NOWRAP><INPUT TYPE=checkbox NAME=\"load"+
               displayOrder+ "\"" );
         // Checked while the servlet has a live instance in shi.servlets.
         if( shi.servlets.containsKey( servletName) )
            out.print( " CHECKED" );
         out.print(
            "><B>Loaded</B></TD>"
            + "<TD ALIGN=RIGHT NOWRAP><INPUT TYPE=submit VALUE=\"Submit\">"
            + "&nbsp;<INPUT TYPE=reset></TD>"
            + "</TR>"
            + "</TABLE><HR NOSHADE SIZE=3>");

         displayOrder++;
      }

      // Help text.
      out.print( "</CENTER>"
         + "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI><U>servlet name</U> is the name that will be used to invoke the servlet"
         + "<LI><U>servlet class</U> is the name of the class that contains the servlet's "
         + "<TT>service()</TT> method; the class name must include full package information, and is case-sensitive"
         + "<LI><U>code base</U> specifies the directory or <TT>.zip</TT> file that contains the class files for "
         + "remote servlets; for example: "
         + "<UL><TT>http://www.vendor.example/coolservlets/<BR>"
         + "http://www.vendor.example/servlets/coolservlet.zip</TT></UL>"
         + "code base is not used for local servlets"
         + "<LI>specify <U>initialization arguments</U> as a comma-separated list of <TT>name=value</TT> "
         + "pairs in the form:"
         + "<UL><TT>name1=value1, name2=value2, name3=value3</TT></UL>"
         + "<LI><U>init load order</U> specifies whether to load the servlet when ServletExec initializes "
            + "and the order it should be loaded; if not, it's loaded the first time the servlet is invoked"
         + "<LI>the <U>loaded</U> checkbox indicates whether a servlet is currently loaded, and can be used "
         + "to manually load and unload servlets"
         + "</UL>"
         + "<A HREF=\"/servlet/configure-help.html\">More help</A> is available for configuring servlets.");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Rebuilds one host's servlet configuration from the posted blocks, loads or unloads instances
    * by each block's checkbox, then recomputes initOrder from the load numbers. Blocks are read by
    * position: servletName, servletClass, servletCodeBase, initargs, loadatinit, then either a
    * load checkbox or the next block's name. Prefs are written even when args is null.
    */
   private static void SetServlets(Response response, JSOutputStream out, String args,
      ServerHostInfo shi) throws IOException
   {
      if (args != null)
      {
         String servletArgs, loadAtInit;

         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair servletNamePair = null;
         NVPair servletClassPair = null;
         NVPair servletCodeBasePair = null;
         NVPair initArgsPair = null;
         NVPair loadAtInitPair = null;
         NVPair loadPair = null;
         StringTokenizer st;
         // True when the next block's servletName must still be read from the decoder. False when
         // the pair read in the checkbox slot already was that name.
         boolean nextpair = true;
         boolean endReached = false;
         boolean found;
         // Maps a servlet name to its positive load order; drained into shi.initOrder after every
         // block is read.
         Hashtable initialLoads = new Hashtable();

         // Clear servlet prefs
         shi.servletsPrefs.clear();
         // Both tables are rebuilt from scratch, so a blanked block drops the servlet's
         // configuration. A running instance is handled separately by the checkbox logic.
         shi.initOrder.removeAllElements();

         while( endReached == false )
         {
            if( nextpair )
               servletNamePair = decoder.getNVPair();
            // The loop ends at the end of input or the first pair not named servletName.
            if( servletNamePair == null ||
               !servletNamePair.name.equalsIgnoreCase( "servletName" ))
               {
                  endReached = true;
                  break;
               }

            // The next four pairs are taken by position, whatever their names.
            servletClassPair = decoder.getNVPair();
            servletCodeBasePair = decoder.getNVPair();
            initArgsPair = decoder.getNVPair();
            loadAtInitPair = decoder.getNVPair();

            // Process only if servletname, class, etc. is given
            if( servletNamePair.value.length() > 0 &&
               servletClassPair.value.length() > 0 )
            {
               // Arguments are split on '=' and ',' alike and taken two at a time, each trimmed.
               // "a=1, b=2" gives a to 1 and b to 2, and a trailing name without a value is
               // dropped.
               st = new StringTokenizer( initArgsPair.value, "=," );
               // Get/Set init args
               Vector initArgs = new Vector();
               Vector initValues = new Vector();
               while( st.hasMoreTokens() == true )
               {
                  servletArgs = st.nextToken().trim();
                  if( st.hasMoreTokens() == true )
                  {
                     initArgs.addElement( servletArgs );
                     servletArgs = st.nextToken().trim();
                     initValues.addElement( servletArgs );
                  }
                  else
                     break;
               }

               // Chop .class off if it's part of the class...
               if( servletClassPair.value.endsWith( ".class" ) == true )
                  servletClassPair.value = servletClassPair.value.substring( 0, servletClassPair.value.length() - 6 );

               // Get and handle the servlet load order
               try
               {
                  // A positive integer marks the servlet for loading at init. Zero, negatives,
                  // blanks and non-numbers all mean no, as any parse failure is caught. "2" gives
                  // yes with order 2. Just before this, a trailing ".class" (6 characters) was cut
                  // from the class name, e.g. "Hello.class" became "Hello".
                  Integer loadOrder = new Integer( loadAtInitPair.value );
                  if( loadOrder.intValue() > 0 )
                  {
                     loadAtInit = "yes";
                     // Add this servlet's loadAtInit to the Hashtable of
                     // load Orders
                     initialLoads.put( servletNamePair.value, loadOrder );
                  }
                  else
                     loadAtInit = "no";
               }
               catch( Exception e )
               {
                  loadAtInit = "no";
               }

               // Create the servlet config and save it in the hashtable
               JSServletConfig servletConfig = new JSServletConfig(
                  ServletExec.context, servletClassPair.value,
                  servletCodeBasePair.value, loadAtInit, initArgs, initValues );
               // Add the configured servlet to the hashtable
               shi.servletsPrefs.put( servletNamePair.value, servletConfig );
            }

            // Checked even for blanked blocks, so unchecking a deleted servlet still unloads a
            // running instance.
            found = shi.servlets.containsKey( servletNamePair.value );

            // Unload the requested servlet and reload if requested
            loadPair = decoder.getNVPair();
            // A posted checkbox means the servlet should be running: it is loaded through the
            // context for this host if it is not running yet. A failed load is logged and parsing
            // continues.
            if( loadPair != null && loadPair.name.startsWith ("load") == true )
            {
               if( found == false )
               {
                  // Load is requested for servlet that wasn't previously loaded
                  try
                  {
                     ServletExec.context.loadConfiguredServlet( servletNamePair.value,
                        shi );
                  }
                  catch( ServletException se )
                  {
                     System.out.println( "ServletExec: Caught ServletException when loading "+
                        servletNamePair.value+ ": "+ se.getMessage() );
                     se.printStackTrace();
                  }
               }
               // The checkbox pair has been used, so the next block's name still has to be read.
               servletNamePair = loadPair;
               nextpair = true;
            }
            else
            {
               // No checkbox means the servlet should not be running. A live instance is removed
               // from shi.servlets and given to a ServletThread in the untrusted or trusted group,
               // chosen by whether its name is in servletsUntrusted.
               if( found == true )
               {
                  GenericServlet servlet =
                     (GenericServlet) shi.servlets.remove( servletNamePair.value );
                  if( servlet != null )
                  {
                     Thread thread;
                     if( shi.servletsUntrusted.containsKey( servletNamePair.value ) == true )
                     {
                        // Untrusted servlet
                        thread = new ServletThread(
                           shi.untrustedThreadGroup, servlet );
                     }
                     else
                     {
                        // Trusted servlet
                        thread = new ServletThread(
                           shi.threadGroup, servlet );
                     }
                     // join blocks until the thread ends, so the page is redrawn only after that
                     // work finishes; an interrupt is only logged.
                     thread.start();
                     try
                     { thread.join(); }
                     catch( InterruptedException ie )
                     {
                        System.out.println( "AdminServlet.setServlets() InterruptedException: "+ ie );
                        ie.printStackTrace();
                     }
                  }
               }

               // The pair read here is the next block's name, or null at the end, so it is reused
               // instead of reading again.
               servletNamePair = loadPair;
               nextpair = false;
            }
         }

         // Apply the loadAtInit Order
         int order = 1;
         // Builds initOrder by stepping through orders 1, 2, 3 and so on and moving each servlet
         // with the current order into the list. Equal orders come out together in hashtable
         // order, and gaps are skipped: {a:3, b:1, c:3} gives b, then a and c in either order. The
         // loop also stops if order reaches Integer.MAX_VALUE.
         while( initialLoads.size() > 0  )
         {
            if( order == Integer.MAX_VALUE )
               break;

            // Several servlets may share the same load order
            while( initialLoads.contains( new Integer( order ) ) == true )
            {
               // contains checks values, not keys. Each pass moves one matching servlet and then
               // restarts the enumeration, because the table was just changed.
               Enumeration e = initialLoads.keys();
               String servletName;
               while( e.hasMoreElements() )
               {
                  servletName = (String) e.nextElement();
                  if( ((Integer) initialLoads.get( servletName)).intValue() == order )
                  {
                     shi.initOrder.addElement( servletName );
                     initialLoads.remove( servletName );
                     break;
                  }
               }
            }

            // Advances to the next order number once none with the current number remain.
            order++;
         }
      }

      // Runs even when args is null, so a bare request to SetServlets rewrites the current prefs
      // unchanged.
      shi.WriteServletsPrefs();

      // Display the servlets list
      ReturnServlets( response, out, shi);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Aliases Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnAliases(Response response, JSOutputStream out,
      ServerHostInfo shi) throws IOException
   {
      // Shows a host's aliases as alias and servlet-names rows: a blank row first, then prefix
      // aliases and then suffix aliases, each in stored order (longest first). Servlet chains are
      // shown comma-joined, the format SetAliases splits.
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetAliases", "Servlet Aliases",
         shi.serverHost));

      out.print( "<P>Enter data into the blank input fields at the top of the form to create a new "
         + "servlet alias. To delete a servlet alias, edit the alias and servlet name so that both fields are blank.</P>");

      // Mode 1 still shows the form, only with a warning.
      if (ServletExec.mode == 1)
      {
         out.print( "<CENTER><FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support Servlet Aliases."
            + "</B></FONT></CENTER>");
      }

      // The fields are named servletAlias and servletNames, and SetAliases reads them as pairs in
      // this order.
      out.print( "<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>"
         + "<th>Alias</th>"
         + "<th>Servlet Name(s)</th>"
         + "<tr>"
         + "<td align=center><input type=text size=30 name=\"servletAlias\"></td>"
         + "<td align=center><input type=text size=30 name=\"servletNames\"></td>"
         + "</tr>");

      // Loop through Prefix alias info
      for( int i = 0, size = shi.prefixAliases.size(); i < size; i++ )
      {
         // prefixServlets is parallel to prefixAliases, and each element is a Vector of names.
         String servletAlias = (String) shi.prefixAliases.elementAt( i );
         Vector servletNames = (Vector) shi.prefixServlets.elementAt( i );
         out.print( "<tr>"
            + "<td align=center><input type=text size=30 name=\"servletAlias\""
            + " value=\""+ servletAlias+ "\"></td>"
            + "<td align=center><input type=text size=30 name=\"servletNames\""
            + " value=\"");
         for( int j = 0; j < servletNames.size(); j++ )
         {
            out.print( (String) servletNames.elementAt( j ) );
            if( (j+1) < servletNames.size() )
               out.print( "," );
         }
         out.print( "\"></td>"
            + "</tr>" );
      }

      // Loop through suffix alias info
      for( int i = 0, size = shi.suffixAliases.size(); i < size; i++ )
      {
         // Same layout for suffix aliases and their parallel suffixServlets.
         String servletAlias = (String) shi.suffixAliases.elementAt( i );
         Vector servletNames = (Vector) shi.suffixServlets.elementAt( i );
         out.print( "<tr>"
            + "<td align=center><input type=text size=30 name=\"servletAlias\""
            + " value=\""+ servletAlias+ "\"></td>"
            + "<td align=center><input type=text size=30 name=\"servletNames\""
            + " value=\"");
         for( int j = 0; j < servletNames.size(); j++ )
         {
            out.print( (String) servletNames.elementAt( j ) );
            if( (j+1) < servletNames.size() )
               out.print( "," );
         }
         out.print( "\"></td>"
            + "</tr>" );
      }

      out.print( "</TABLE>"
         + "<P><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>" );

      // The server-type notes below only print text; this page changes no web server files.
      if( ServletExec.context.getServerType() == 4 )
      {
         out.print(
            "<P><B>Note:</B> after being configured on this page,  "
            + "a directive for each Servlet Alias must be added in <TT>obj.conf</TT> "
            + "for the default object, using the following format:"
            + "<UL>NameTrans fn=\"assign-name\" from=\"&lt;servlet alias&gt;\" name=\"servletexec\"</UL>"
            + "where &lt;servlet alias&gt; is the Alias defined on this page. For example:"
            + "<UL>NameTrans fn=\"assign-name\" from=\"*.shtml\" name=\"servletexec\"</UL>"
            + "The web server must then be restarted for the changes to take affect." );
      }

      if( ServletExec.context.getServerType() == 6 )
      {
         out.print(
            "<P><B>Note:</B> after being configured on this page,  "
            + "a command for each Servlet Alias must be added in <TT>httpd.conf</TT> "
            + "using the following format for prefix aliases:"
            + "<UL>&lt;Location &lt;prefix alias&gt;&gt;<UL>SetHandler servlet-exec</UL>&lt;/Location&gt;</UL>"
            + "where &lt;prefix alias&gt; is the Alias defined on this page. For example:"
            + "<UL>&lt;Location /date&gt;<UL>SetHandler servlet-exec</UL>&lt;/Location&gt;</UL>"
            + "and the following format for suffix aliases:"
            + "<UL>AddHandler servlet-exec &lt;suffix alias&gt;</UL>"
            + "where &lt;suffix alias&gt; is the Alias defined on this page. For example:"
            + "<UL>AddHandler servlet-exec shtml</UL>"
            + "The web server must then be restarted for the changes to take affect." );
      }

      if( ServletExec.context.getServerType() == 7 )
      {
         out.print(
            "<P><B>Note:</B> after being configured on this page,  "
            + "a directive for each Servlet Alias must be added to <TT>srm.conf</TT> "
			+ "for Apache, <TT>obj.conf</TT> for Netscape servers and "
            + "<TT>servletexec.properties</TT> for IIS."
            + "The web server must then be restarted for the changes to take affect." );
      }

      // Help text.
      out.print( "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI><U>servlet names</U> must be defined on the <A HREF=\"/servlet/admin?servlets.html\">Configure Servlets</A> page"
         + "<LI><U>servlet chains</U> can be created by entering multiple servlet names, "
         + "separated by commas"
         + "<LI>a <U>suffix alias</U> is one that begins with '*'; any URL that ends with the suffix invokes "
         + "the specified servlet or servlet chain"
         + "<LI>an alias which is not a suffix alias is a <U>prefix alias</U>; any URL that begins with "
         + "the prefix invokes the specified servlet or servlet chain"
         + "<LI>if a URL matches both a prefix and suffix alias, only the servlet or servlet chain specified by the "
         + "prefix alias is invoked (prefix aliases are checked before suffix aliases)"
         + "</UL>");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Clears all four alias vectors and rebuilds them from servletAlias/servletNames pairs read two
    * at a time until a pair with another name. Each alias list is kept sorted by length, longest
    * first, with its servlet-name vector parallel. Prefs are written only when args is non-null.
    */
   private static void SetAliases(Response response, JSOutputStream out, String args,
      ServerHostInfo shi) throws IOException
   {
      if (args != null)
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair servletAliasPair = null;
         NVPair servletNamesPair = null;
         StringTokenizer st;

         // Clear Alias prefs
         shi.prefixAliases.removeAllElements();
         shi.prefixServlets.removeAllElements();
         shi.suffixAliases.removeAllElements();
         shi.suffixServlets.removeAllElements();

         // The loop ends at the end of input or the first pair not named servletAlias.
         while ((servletAliasPair = decoder.getNVPair()) != null
            && servletAliasPair.name.equalsIgnoreCase( "servletAlias" ) )
         {
            // The names pair is taken by position, right after its alias.
            servletNamesPair = decoder.getNVPair();

            // Process only if alias and names are given
            if( servletAliasPair.value.length() > 0 &&
               servletNamesPair.value.length() > 0  )
            {
               // Get/Set servlet names
               st = new StringTokenizer( servletNamesPair.value, "," );
               // Names are split on commas and trimmed; several names form a chain, "a, b" gives
               // [a, b]. StringTokenizer skips empty tokens between adjacent commas.
               Vector servletNames = new Vector();
               while( st.hasMoreTokens() == true )
                  servletNames.addElement( st.nextToken().trim() );

               // Add the Alias and servlet names to the appropriate list
               int i, size;
               // A leading '*' marks a suffix alias; anything else is a prefix alias.
               if( servletAliasPair.value.charAt( 0 ) == '*')
               {
                  // Suffix alias
                  // Find correct insertion point
                  for( i = 0, size = shi.suffixAliases.size(); i < size; i++ )
                  {
                     // Inserted before the first shorter entry, so longer aliases come first and
                     // equal lengths keep posted order. Adding "*.html" to ["*.shtml", "*.sh"]
                     // gives ["*.shtml", "*.html", "*.sh"].
                     if( servletAliasPair.value.length() >
                        ((String) shi.suffixAliases.elementAt( i )).length() )
                     {
                        shi.suffixAliases.insertElementAt( servletAliasPair.value, i );
                        shi.suffixServlets.insertElementAt( servletNames, i );
                        break;
                     }
                  }

                  // Handle the case where the new Alias is smallest
                  if( i == size )
                  {
                     // Reached only when no shorter entry was found. size was taken before the
                     // loop and an insert exits with i below it, so a new alias is never both
                     // inserted and appended.
                     shi.suffixAliases.addElement( servletAliasPair.value );
                     shi.suffixServlets.addElement( servletNames );
                  }
               }
               else
               {
                  // Prefix alias
                  if( servletAliasPair.value.charAt( 0 ) != '/' )
                     servletAliasPair.value = '/'+ servletAliasPair.value ;

                  // Find correct insertion point
                  for( i = 0, size = shi.prefixAliases.size(); i < size; i++ )
                  {
                     // Same longest-first insertion as for suffixes. A missing leading '/' was
                     // added just before, so "date" is stored as "/date".
                     if( servletAliasPair.value.length() >
                        ((String) shi.prefixAliases.elementAt( i )).length() )
                     {
                        shi.prefixAliases.insertElementAt( servletAliasPair.value, i );
                        shi.prefixServlets.insertElementAt( servletNames, i );
                        break;
                     }
                  }

                  // Handle the case where the new Alias is smallest
                  if( i == size )
                  {
                     shi.prefixAliases.addElement( servletAliasPair.value );
                     shi.prefixServlets.addElement( servletNames );
                  }
               }
            }
         }

         // Written once all pairs are applied.
         shi.WriteAliasesPrefs();
      }

      // Display the aliases list
      ReturnAliases( response, out, shi);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Filters Admin screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnFilters(Response response, JSOutputStream out,
      ServerHostInfo shi) throws IOException
   {
      // Shows MIME type to servlet-name rows from shi.servletFilters: a blank row first, then the
      // rest in hashtable order. SetFilters reads them back as pairs.
      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetFilters", "Servlet Filters",
         shi.serverHost));

      out.print( "<P>Enter data into the blank input fields at the top of the form to create a new "
         + "servlet filter. To delete a servlet filter, edit the MIME type and servlet name so that both fields are blank.</P>");

      if (ServletExec.mode == 1)
      {
         out.print( "<CENTER><FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support Servlet Filters."
            + "</B></FONT></CENTER>");
      }

      out.print( "<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>"
         + "<th>Mime Type</th>"
         + "<th>Servlet Name</th>"
         + "<tr>"
         + "<td align=center><input type=text size=30 name=\"mimeType\"></td>"
         + "<td align=center><input type=text size=30 name=\"servletName\"></td>"
         + "</tr>");

      // Loop through servlet filter info
      String mimeType, servletName;
      // Hashtable order, so rows appear in no defined order.
      Enumeration mimeTypes = shi.servletFilters.keys();
      if( mimeTypes != null )
      {
         while( mimeTypes.hasMoreElements() == true )
         {
            mimeType = (String) mimeTypes.nextElement();
            servletName = (String) shi.servletFilters.get( mimeType );
            out.print( "<tr>"
               + "<td><input type=text size=30 name=\"mimeType\""
               + " value=\""+ mimeType+ "\"></td>"
               + "<td><input type=text size=30 name=\"servletName\""
               + " value=\""+ servletName+ "\"></td>"
               + "</tr>" );
         }
      }

      out.print( "</table>"
         + "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>" );

      out.print( "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI><U>servlet names</U> must be defined on the <A HREF=\"/servlet/admin?servlets.html\">Configure Servlets</A> page"
         + "<LI>a servlet can be mapped to a MIME type (for example: text/html) to allow it to "
         + "<U>filter</U> responses before they are sent to the client"
         + "<LI>only one servlet can be mapped to a specific MIME type"
         + "<LI>servlet chains cannot be mapped to MIME types"
         + "</UL>");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Rebuilds servletFilters from mimeType/servletName pairs read two at a time until a pair with
    * another name. Rows missing either value are dropped. A repeated MIME type keeps the last
    * servlet, since put replaces the value.
    */
   private static void SetFilters(Response response, JSOutputStream out, String args,
      ServerHostInfo shi) throws IOException
   {
      if (args != null)
      {

         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair mimeTypePair = null;
         NVPair servletNamePair = null;

         // Clear Filter prefs
         shi.servletFilters.clear();

         while ((mimeTypePair = decoder.getNVPair()) != null
            && mimeTypePair.name.equalsIgnoreCase( "mimeType" ))
         {
            servletNamePair = decoder.getNVPair();

            // Process only if mime type and servlet are given
            if( mimeTypePair.value.length() > 0 &&
               servletNamePair.value.length() > 0  )
            {
               // One servlet per MIME type; chains are not split here.
               shi.servletFilters.put( mimeTypePair.value, servletNamePair.value );
            }
         }

         shi.WriteFiltersPrefs();
      }

      // Display the filters list
      ReturnFilters( response, out, shi);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Logging Admin screen
   //
   //-----------------------------------------------------------------------


   private static void LoggingScript( JSOutputStream out ) throws IOException
   {
      // Writes a script block holding isValidNum and confirmSubmit; ReturnLogging's Submit button
      // calls confirmSubmit. The 10-200 and 8-5000 ranges are literals mirroring MIN_LOG/MAX_LOG
      // and MIN_ROLL/MAX_ROLL. The comment markers keep browsers without script support from
      // showing it.
      out.println( "<script language=\"JavaScript\">" );
      out.println( "<!-- begin to hide script contents from old browsers" );
      ValidNumScript( out );
      out.println( "function confirmSubmit( form )" );
      out.println( "{" );
      // isValidNum returns false for a bad value, and false == 0 holds in the script language, so
      // this branch alerts and cancels the submit.
      out.println( "    if ( isValidNum( form.slogbuf.value, 10, 200 ) == 0 )" );
      out.println( "    {" );
      out.println( "    \talert( 'Servlet Log Buffer Limit must be within the range 10 to 200.' );" );
      out.println( "    \treturn (false);" );
      out.println( "    }" );
      out.println( "    if ( isValidNum( form.slogroll.value, 8, 5000 ) == 0 )" );
      out.println( "    {" );
      out.println( "    \talert( 'Servlet Log Rollover Limit must be within the range 8 to 5000.' );" );
      out.println( "    \treturn (false);" );
      out.println( "    }" );
      out.println( "    return (true);" );
      out.println( "}" );
      out.println( "// end hiding script from old browsers -->" );
      out.println( "</script>" );
   } // LoggingScript


   /**
    * Root-only logging form for the host's logger. It builds its own header instead of
    * StandardHeader, so the script can go into a HEAD element when javaScriptEnabled. The Submit
    * button calls confirmSubmit only then.
    */
   private static void ReturnLogging(Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      response.setContentType( "text/html");

      // Standard header...
      out.print( "<HTML>" );
      // Without the flag no script is written, and the button below gets no onClick.
      if( javaScriptEnabled )
      {
         out.print( "<HEAD>" );
         LoggingScript( out );
         out.print( "</HEAD>" );
      }

      out.print( "<BODY BGCOLOR=#FFFFFF>"+
         "<form action=\"/servlet/admin?SetLogging\" method=\"POST\">"+
         "<CENTER><IMG SRC=\"/servlet/admin.gif\" ALT=\"ServletExec Admin\" WIDTH=333 HEIGHT=50>"+
         "<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=2 CELLPADDING=2>"+
         "<TR><TD><H2>Servlet Logging" );

      // Same subtitle rule as StandardHeader: more than two host entries and mode other than 1.
      if (ServletExec.serverHosts.size() > 2 &&
         ServletExec.mode != 1)
         out.print( "<BR>&nbsp;&nbsp;for Virtual Server: "+ shi.serverHost );

      out.print( "</H2>"+
         "<CENTER><TABLE BORDER=0 CELLSPACING=6 CELLPADDING=2>"+
         "<TR>"+
         "<TD ALIGN=RIGHT WIDTH=\"40%\"><B>Servlet Logging:</B></TD>" );
      // The radio pair shows the current state; SetLogging treats only "true", ignoring case, as
      // enabled.
      if( shi.logger.slogEnabled == true )
      {
         out.print(
            "<td><input type=radio name=\"slogenabled\" value=\"true\" checked>Enabled "+
            "<input type=radio name=\"slogenabled\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"slogenabled\" value=\"true\">Enabled "+
            "<input type=radio name=\"slogenabled\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr>"+
         "<tr>"+
         "<TD ALIGN=RIGHT><B>Servlet Log Buffer Limit:</B></td>" );
      out.print(
            "<td><input type=text size=8 name=\"slogbuf\" value=\""+
               shi.logger.slogBufferLimit+ "\"> Log Entries</td>"+
         "</tr>"+
         "<tr>"+
         "<TD ALIGN=RIGHT><B>Servlet Log Rollover Limit:</B></td>" );
      // Stored in bytes and shown in kilobytes by integer division: 5120000 shows as 5000.
      // SetLogging multiplies by 1024 again.
      out.print(
            "<td><input type=text size=8 name=\"slogroll\" value=\""+
               (shi.logger.slogRolloverLimit/1024)+ "\"> K Bytes</td>"+
         "</tr>"+
         "</table>" );

      // The onClick return value decides whether the form is submitted.
      if( javaScriptEnabled )
         out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\" onClick=\"return confirmSubmit( this.form )\">" );
      else
         out.print( "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">" );

      // The flush button's name is the field SetLogging matches. It also posts the other fields,
      // so pressing it applies them too.
      out.print(
         "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "<p><input type=\"Submit\" name=\"Flush Log Buffer\" value=\"Flush Log Buffer\">"
         + "</CENTER>" );

      out.print( "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI>when <U>logging</U> is enabled, a Servlet.log file is created in the Servlet Logs directory"
         + "<LI>the <U>log buffer limit</U> specifies the number of log entries to buffer in memory before "
         + "they are written to the Servlet.log file"
         + "<LI>the <U>log rollover limit</U> specifies the size in 1K bytes to which the Servlet.log file will "
         + "grow before it is rolled over to a file named Servlet.log.x, where x is incremented by 1 for each rollover"
         + "<LI>the <U>flush log buffer</U> button can be used to flush the log entries buffered in memory "
         + "and force them to be written to the Servlet.log file");

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Root-only. Applies the enabled flag, buffer limit and rollover limit, flushes if asked, then
    * calls logger.PrefChanged and WriteLoggingPrefs and redraws.
    */
   private static void SetLogging(Response response, JSOutputStream out,
      String args, ServerHostInfo shi) throws IOException
   {
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      if (args != null)
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args);
         NVPair pair = null;

         while ((pair = decoder.getNVPair()) != null)
         {
            if (pair.name.equalsIgnoreCase( "slogenabled"))
            {
               if( pair.value.equalsIgnoreCase( "true" ) )
                  shi.logger.slogEnabled = true;
               else
                  shi.logger.slogEnabled = false;
            }
            else if (pair.name.equalsIgnoreCase( "slogbuf"))
            {
               try {
                  // Out-of-range values are clamped, not rejected: "3" gives 10 and "999" gives
                  // 200. A non-number sets MIN_LOG instead of keeping the old value.
                  shi.logger.slogBufferLimit = (Integer.parseInt(pair.value) );
                  if( shi.logger.slogBufferLimit < MIN_LOG )
                     shi.logger.slogBufferLimit = MIN_LOG;
                  else if( shi.logger.slogBufferLimit > MAX_LOG )
                     shi.logger.slogBufferLimit = MAX_LOG;
               }
               catch( NumberFormatException nfe )
               {
                  System.out.println( "ServletExec: Illegal slogBufferLimit value received: "+
                     nfe.getMessage() );
                  nfe.printStackTrace();
                  shi.logger.slogBufferLimit = MIN_LOG;
               }
            }
            else if (pair.name.equalsIgnoreCase( "slogroll"))
            {
               try {
                  // Clamped in kilobytes before conversion: "4" gives 8 and then 8192 bytes. A
                  // non-number sets MIN_ROLL * 1024, which is 8192.
                  shi.logger.slogRolloverLimit = (Integer.parseInt(pair.value) );
                  if( shi.logger.slogRolloverLimit < MIN_ROLL )
                     shi.logger.slogRolloverLimit = MIN_ROLL;
                  else if( shi.logger.slogRolloverLimit > MAX_ROLL )
                     shi.logger.slogRolloverLimit = MAX_ROLL;
                  shi.logger.slogRolloverLimit = shi.logger.slogRolloverLimit * 1024; // convert to bytes
               }
               catch( NumberFormatException nfe )
               {
                  System.out.println( "ServletExec: Illegal slogRolloverLimit value received: "+
                     nfe.getMessage() );
                  nfe.printStackTrace();
                  shi.logger.slogRolloverLimit = MIN_ROLL * 1024;
               }
            }
            else if (pair.name.equalsIgnoreCase( "Flush Log Buffer"))
            {
               // Runs only when the Flush button was pressed; the other posted fields are still
               // applied in the same pass.
               shi.logger.FlushBuffer();
            }
         }

         // PrefChanged is called only after every field is applied, so it sees the final values,
         // and then the prefs are written.
         shi.logger.PrefChanged();
         shi.WriteLoggingPrefs();
      }

      ReturnLogging( response, out, shi);
   }


   //-----------------------------------------------------------------------
   //
   //    Generates Session Tracking screen
   //
   //-----------------------------------------------------------------------


   private static void ReturnSession( Response response, JSOutputStream out, ServerHostInfo shi)
      throws IOException
   {
      // Root-only page for the host's session settings, read through shi.sessionContext. Times are
      // stored in milliseconds and shown in seconds or minutes, and SetSession converts them back.
      if (!rootuser)
      {
         response.setStatus( response.SC_UNAUTHORIZED);
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"");
         out.print( "ServletExec Admin Authorization Failed. (not admin user)");
         return;
      }

      response.setContentType( "text/html");

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetSession", "Session Tracking", shi.serverHost));

      out.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>"
         + "<CENTER>");

      // Mode 1 still shows every field, only with a warning; SetSession forces tracking off in
      // that mode.
      if (ServletExec.mode == 1)
      {
         out.print( "<FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support Session Tracking."
            + "</B></FONT>"
            + "<HR NOSHADE>");
      }

      out.print(
         "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">"
         + "<TR>"
         + "<TD ALIGN=RIGHT NOWRAP WIDTH=\"40%\"><B>Session Tracking:</B></TD>" );
      // Radio pairs show the current state; SetSession treats only "true", ignoring case, as on.
      if( shi.sessionContext.getSessionsEnabled() == true )
      {
         out.print(
            "<td><input type=radio name=\"sessiontracking\" value=\"true\" checked>Enabled "+
            "<input type=radio name=\"sessiontracking\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"sessiontracking\" value=\"true\">Enabled "+
            "<input type=radio name=\"sessiontracking\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>URL Rewriting:</B></td>" );
      if( shi.sessionContext.getUrlrewriting() == true )
      {
         out.print(
            "<td><input type=radio name=\"urlrewriting\" value=\"true\" checked>Enabled "+
            "<input type=radio name=\"urlrewriting\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"urlrewriting\" value=\"true\">Enabled "+
            "<input type=radio name=\"urlrewriting\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Protocol Switch Rewriting:</B></td>" );
      if( shi.sessionContext.getProtocolswitchrewriting() == true )
      {
         out.print(
            "<td><input type=radio name=\"protswitchrewriting\" value=\"true\" checked>Enabled "+
            "<input type=radio name=\"protswitchrewriting\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"protswitchrewriting\" value=\"true\">Enabled "+
            "<input type=radio name=\"protswitchrewriting\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Cookies:</B></td>" );
      if( shi.sessionContext.getCookiesEnabled() == true )
      {
         out.print(
            "<td><input type=radio name=\"cookies\" value=\"true\" checked>Enabled "+
            "<input type=radio name=\"cookies\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"cookies\" value=\"true\">Enabled "+
            "<input type=radio name=\"cookies\" value=\"false\" checked>Disabled</td>" );
      }
      out.print(
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Persistence:</B></td>" );
      if( shi.sessionContext.getPersistence() == true )
      {
         out.print(
            "<td><input type=radio name=\"persistence\" value=\"true\" checked>Enabled "+
            "<input type=radio name=\"persistence\" value=\"false\">Disabled</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"persistence\" value=\"true\">Enabled "+
            "<input type=radio name=\"persistence\" value=\"false\" checked>Disabled</td>" );
      }
      // Swap and invalidation intervals show milliseconds / 1000 as seconds, and invalidation time
      // milliseconds / 60000 as minutes, so 1800000 shows as 30.
      out.print(
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Max Residents:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"maxresidents\""+
               " VALUE=\"" + shi.sessionContext.getMaxresidents()+ "\" SIZE=17></TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Swap Directory:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"swapdirectory\""+
               " VALUE=\"" + shi.sessionContext.getSwapdirectory()+ "\" SIZE=17></TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Swap Interval:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"swapinterval\""+
               " VALUE=\"" + (shi.sessionContext.getSwapinterval()/1000)+ "\" SIZE=10> Seconds</TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Invalidation Interval:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"inavalidationinterval\""+
               " VALUE=\"" + (shi.sessionContext.getInavalidationInterval()/1000)+ "\" SIZE=10> Seconds</TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Invalidation Time:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"invalidationtime\""+
               " VALUE=\"" + (shi.sessionContext.getInvalidationtime()/60000)+ "\" SIZE=10> Minutes</TD>"+
         "</tr></table></center>" );

      // Cookie settings are shown whether or not cookies are enabled.
      out.print( "<HR NOSHADE>" +
         "<P>If the use of cookies is enabled for Session Tracking then the following information will be used to generate the session cookie.</P>" +
         "<CENTER><TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2 WIDTH=\"100%\">"+
         "<TR>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Cookie Name:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiename\""+
               " VALUE=\"" + shi.sessionContext.getCookieName()+ "\" SIZE=35></TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Cookie Comment:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiecomment\""+
               " VALUE=\"" + shi.sessionContext.getCookieComment()+ "\" SIZE=35></TD>"+
         "</tr><tr>" +
         "<TD ALIGN=RIGHT NOWRAP><B>Cookie Domain:</B></td>" );
      // A null domain is shown as an empty field rather than the text "null"; SetSession turns an
      // empty domain back into null.
      if( shi.sessionContext.getCookieDomain() != null )
      {
         out.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiedomain\" VALUE=\""+
            shi.sessionContext.getCookieDomain()+ "\" SIZE=35></TD>");
      }
      else
      {
         out.print( "<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiedomain\" SIZE=35></TD>");
      }
      out.print( "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Cookie Max Age:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiemaxage\""+
               " VALUE=\"" + shi.sessionContext.getCookieMaxAge()+ "\" SIZE=35></TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Cookie Path:</B></td>"+
            "<TD COLSPAN=2><INPUT TYPE=text NAME=\"cookiepath\""+
               " VALUE=\"" + shi.sessionContext.getCookiePath()+ "\" SIZE=35></TD>"+
         "</tr><tr>"+
         "<TD ALIGN=RIGHT NOWRAP><B>Cookie Secure:</B></td>" );
      // True/False radio pair for the secure flag.
      if( shi.sessionContext.getCookieSecure() == true )
      {
         out.print(
            "<td><input type=radio name=\"cookiesecure\" value=\"true\" checked>True "+
            "<input type=radio name=\"cookiesecure\" value=\"false\">False</td>" );
      }
      else
      {
         out.print(
            "<td><input type=radio name=\"cookiesecure\" value=\"true\">True "+
            "<input type=radio name=\"cookiesecure\" value=\"false\" checked>False</td>" );
      }
      out.print( "</tr></table>" );

      out.print( "<HR NOSHADE>"
         + "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>" );

      // Help text, including the documented defaults.
      out.print( "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI><U>Session Tracking</U> enables/disables session tracking (default=enabled)"
         + "<LI><U>URL Rewriting</U> enables/disables URL Rewriting for sending session ID (default=disabled)"
         + "<LI><U>Protocol Switch Rewriting</U> enables/disables URL Rewriting on a protocol switch (default=disabled)"
         + "<LI><U>Cookies</U> enables/disables use of Cookies for sending session ID (default=enabled)"
         + "<LI><U>Persistence</U> enables/disables restoring of sessions after a server restart (default=enabled)"
         + "<LI><U>Max Residents</U> the number of sessions allowed to be in memory at one time (default=1024)"
         + "<LI><U>Swap Directory</U> directory where sessions are stored when they are swapped out (default=sessionSwap)"
         + "<LI><U>Swap Interval</U> interval in seconds for checking if too many sessions are in memory (default=10)"
         + "<LI><U>Invalidation Interval</U> interval in seconds for checking if sessions are invalid (default=10)"
         + "<LI><U>Invalidation Time</U> time in minutes a session can be unused before being invalidated (default=30)"
         + "<LI><U>Cookie Name</U> named used for session ID Cookie (default=sesessionid)"
         + "<LI><U>Cookie Comment</U> comment sent with session ID Cookie (default=ServletExec Session Tracking Cookie)"
         + "<LI><U>Cookie Domain</U> domain sent with session ID Cookie (default=&lt;blank&gt;)"
         + "<LI><U>Cookie Max Age</U> maximum age of the session ID Cookie (default=-1)"
         + "<LI><U>Cookie Path</U> path sent with session ID Cookie (default=/)"
         + "<LI><U>Cookie Secure</U> if true, secure field is sent with session ID Cookie (default=false)"
         + "</UL>" );

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>");
   }


   /**
    * Root-only. Applies each posted field to shi.sessionContext, then calls WriteSessionPrefs and
    * redraws. Blank text fields and non-positive or non-numeric numbers leave the current value,
    * except the cookie domain, which a blank clears, and max age, which takes any integer.
    */
   private static void SetSession( Response response, JSOutputStream out, String args,
      ServerHostInfo shi )
      throws IOException
   {
      if ( !rootuser )
      {
         response.setStatus( response.SC_UNAUTHORIZED ) ;
         response.setHeader( "WWW-Authenticate", "Basic realm=\"ServletExec Admin\"" );
         out.print( "ServletExec Admin Authorization Failed. (not admin user)" ) ;
         return ;
      }

      if ( args != null )
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args ) ;
         NVPair pair = null ;

         while ( (pair = decoder.getNVPair() ) != null )
         {
            if ( pair.name.equalsIgnoreCase( "sessiontracking" ) )
            {
               // In mode 1 session tracking is switched off whatever was posted.
               if ( ServletExec.mode == 1 )
               {
                  System.out.println( "ServletExec:  ServletExec Lite doesn't support Session Tracking." ) ;
                  shi.sessionContext.setSessionsEnabled( false ) ;
               }
               else
               {
                  if ( pair.value.equalsIgnoreCase( "true" ) )
                     shi.sessionContext.setSessionsEnabled( true );
                  else
                     shi.sessionContext.setSessionsEnabled( false );
               }
            }
            else if ( pair.name.equalsIgnoreCase( "urlrewriting" ) )
            {
               if ( pair.value.equalsIgnoreCase( "true" ) )
                  shi.sessionContext.setUrlrewriting( true ) ;
               else
                  shi.sessionContext.setUrlrewriting( false ) ;
            }
            else if ( pair.name.equalsIgnoreCase( "protswitchrewriting" ) )
            {
               if ( pair.value.equalsIgnoreCase( "true" ) )
                  shi.sessionContext.setProtocolswitchrewriting( true ) ;
               else
                  shi.sessionContext.setProtocolswitchrewriting( false ) ;
            }
            else if ( pair.name.equalsIgnoreCase( "cookies" ) )
            {
               if ( pair.value.equalsIgnoreCase( "true" ) )
                  shi.sessionContext.setCookiesEnabled( true ) ;
               else
                  shi.sessionContext.setCookiesEnabled( false ) ;
            }
            else if ( pair.name.equalsIgnoreCase( "persistence" ) )
            {
               if ( pair.value.equalsIgnoreCase( "true" ) )
                  shi.sessionContext.setPersistence( true ) ;
               else
                  shi.sessionContext.setPersistence( false ) ;
            }
            else if ( pair.name.equalsIgnoreCase( "swapdirectory" ) )
            {
               // A blank swap directory keeps the current one.
               if ( pair.value != null && pair.value.length() > 0 )
                  shi.sessionContext.setSwapdirectory( pair.value ) ;

            }
            else if ( pair.name.equalsIgnoreCase( "swapinterval" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
               {
                  try
                  {
                     // Seconds become milliseconds, so 10 becomes 10000; zero or a negative is
                     // ignored.
                     int interval = Integer.parseInt( pair.value ) ;
                     if ( interval > 0 )
                        shi.sessionContext.setSwapinterval( interval * 1000 ) ;
                  }
                  catch ( NumberFormatException nfe )
                  {
                     System.out.println( "ServletExec: error parsing Swap Interval: " + nfe ) ;
                     nfe.printStackTrace() ;
                  }
               }

            }
            else if ( pair.name.equalsIgnoreCase( "maxresidents" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
               {
                  try
                  {
                     // Only a positive count replaces the current value.
                     int maxres = Integer.parseInt( pair.value ) ;
                     if ( maxres > 0 )
                        shi.sessionContext.setMaxresidents( maxres ) ;
                  }
                  catch ( NumberFormatException nfe )
                  {
                     System.out.println( "ServletExec: error parsing Max Residents: " + nfe ) ;
                     nfe.printStackTrace() ;
                  }
               }

            }
            else if ( pair.name.equalsIgnoreCase( "inavalidationinterval" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
               {
                  try
                  {
                     // Seconds become milliseconds, as for the swap interval.
                     int interval = Integer.parseInt( pair.value ) ;
                     if ( interval > 0 )
                        shi.sessionContext.setInavalidationInterval( interval * 1000 ) ;
                  }
                  catch ( NumberFormatException nfe )
                  {
                     System.out.println( "ServletExec: error parsing Invalidation Interval: " + nfe ) ;
                     nfe.printStackTrace() ;
                  }
               }

            }
            else if ( pair.name.equalsIgnoreCase( "invalidationtime" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
               {
                  try
                  {
                     // Minutes become milliseconds, so 30 becomes 1800000; zero or a negative is
                     // ignored.
                     int invtime = Integer.parseInt( pair.value ) ;
                     if ( invtime > 0 )
                        shi.sessionContext.setInvalidationtime( invtime * 60000 ) ;
                  }
                  catch ( NumberFormatException nfe )
                  {
                     System.out.println( "ServletExec: error parsing Invalidation Time: " + nfe ) ;
                     nfe.printStackTrace() ;
                  }
               }

            }
            else if ( pair.name.equalsIgnoreCase( "cookiename" ) )
            {
               // Name, comment and path are replaced only by non-empty values.
               if ( pair.value != null && pair.value.length() > 0 )
                  shi.sessionContext.setCookieName( pair.value ) ;

            }
            else if ( pair.name.equalsIgnoreCase( "cookiecomment" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
                  shi.sessionContext.setCookieComment( pair.value ) ;

            }
            else if ( pair.name.equalsIgnoreCase( "cookiedomain" ) )
            {
               // The one text field where blank has an effect: it clears the domain to null.
               if ( pair.value != null && pair.value.length() > 0 )
                  shi.sessionContext.setCookieDomain( pair.value ) ;
               else
                  shi.sessionContext.setCookieDomain( null ) ;
            }
            else if ( pair.name.equalsIgnoreCase( "cookiemaxage" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
               {
                  try
                  {
                     // Any integer is accepted, including -1 and 0; only a non-number is logged
                     // and ignored.
                     shi.sessionContext.setCookieMaxAge( Integer.parseInt( pair.value ) ) ;
                  }
                  catch ( NumberFormatException nfe )
                  {
                     System.out.println( "ServletExec: error parsing Cookie Max Age: " + nfe ) ;
                     nfe.printStackTrace() ;
                  }
               }
            }
            else if ( pair.name.equalsIgnoreCase( "cookiepath" ) )
            {
               if ( pair.value != null && pair.value.length() > 0 )
                  shi.sessionContext.setCookiePath( pair.value ) ;

            }
            else if ( pair.name.equalsIgnoreCase( "cookiesecure" ) )
            {
               // Any value other than "true", ignoring case, sets the flag false.
               if ( pair.value.equalsIgnoreCase( "true" ) )
                  shi.sessionContext.setCookieSecure( true ) ;
               else
                  shi.sessionContext.setCookieSecure( false ) ;
               }
         }

         // Written after every field is applied, and only when args was sent.
         shi.sessionContext.WriteSessionPrefs() ;
      }

      ReturnSession( response, out, shi );
   }


   //-----------------------------------------------------------------------
   //
   //    Generates IIS Groups section
   //
   //-----------------------------------------------------------------------


   private static void ReturnGroups( Response response, JSOutputStream out, ServerHostInfo shi )
      throws IOException
   {
      // Shows group to users rows, groups sorted by name and each group's users sorted and
      // comma-joined by HashtableToString, after a blank row. Posts to SetGroups, which rebuilds
      // the table from these pairs.
      response.setContentType( "text/html" );

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetGroups", "Groups", shi.serverHost ) );

      out.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>"
         + "<CENTER>" );

      // Mode 1 still shows the form, only with a warning.
      if ( ServletExec.mode == 1 )
      {
         out.print( "<FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support IIS Security."
            + "</B></FONT>"
            + "<HR NOSHADE>" );
      }

      out.print( "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>"
         + "<th>ServletExec Group</th>"
         + "<th>Windows NT Users</th>"
         + "<tr>"
         + "<td align=center><input type=text size=30 name=\"group\"></td>"
         + "<td align=center><input type=text size=30 name=\"users\"></td>"
         + "</tr>" );

      // Loop through Groups info
      Vector keys = HashKeysToVector( shi.groups );

      String group;
      String users;
      Hashtable hashtable;

      // Each group maps to a Hashtable whose keys are the user names.
      for ( int i = 0; i < keys.size(); i++ )
      {
         group = (String) keys.elementAt( i );

         // Get the table of user names
         hashtable = (Hashtable) shi.groups.get( group );

         // Convert the user names to a comma delimited string
         users = HashtableToString( hashtable );

         out.print( "<tr>"
            + "<td align=center><input type=text size=30 name=\"group\""
            + " value=\"" + group + "\"></td>"
            + "<td align=center><input type=text size=30 name=\"users\""
            + " value=\"" + users + "\"></td>"
            + "</tr>" );
      }
      // Only the group rows sit in the table; the buttons follow.
      out.print( "</table>" );

      out.print( "<HR NOSHADE>"
         + "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>" );

      out.print( "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI><U>ServletExec Group</U> the name of the ServletExec group"
         + "<LI><U>Windows NT Users</U> list of comma separated Windows NT users"
         + "</UL>" );

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>" );
   }

   /**
    * Rebuilds shi.groups from group/users pairs read two at a time until a pair with another name.
    * Each group's users become keys of a Hashtable with empty-string values, so duplicates
    * collapse and order is not kept. A repeated group name keeps the last row. Prefs are written
    * only when args is non-null.
    */
   private static void SetGroups( Response response, JSOutputStream out, String args,
      ServerHostInfo shi )
      throws IOException
   {
      if ( args != null )
      {
         // Decode post arguments...
         Decoder decoder = new Decoder( args ) ;
         NVPair groupNamePair = null ;
         NVPair userNamePair = null ;
         StringTokenizer st ;

         // Clear Group prefs
         shi.groups.clear() ;

         // The loop ends at the end of input or the first pair not named group.
         while ( (groupNamePair = decoder.getNVPair() ) != null
            && groupNamePair.name.equalsIgnoreCase( "group" ) )
         {
            userNamePair = decoder.getNVPair() ;

            // Process only if group and user name are given
            if ( groupNamePair.value.length() > 0 &&
               userNamePair.value.length() > 0 )
            {
               // Get/Set user names
               st = new StringTokenizer( userNamePair.value, "," ) ;
               // Names are trimmed, and a name given twice is stored once.
               Hashtable userNames = new Hashtable() ;
               while ( st.hasMoreTokens() == true )
                  userNames.put( st.nextToken().trim(), "" ) ;

               shi.groups.put( groupNamePair.value, userNames ) ;
            }
         }

         // Written once all rows are applied.
         shi.WriteGroupPrefs() ;
      }

      // Display the groups list
      ReturnGroups( response, out, shi ) ;
   }


   //-----------------------------------------------------------------------
   //
   //    Generates IIS Resources section
   //
   //-----------------------------------------------------------------------


   private static void ReturnResources( Response response, JSOutputStream out, ServerHostInfo shi )
      throws IOException
   {
      // Shows resources with their groups and users: a blank row first, then URL resources in
      // stored order (longest first), then servlet resources sorted by name. Groups and users
      // appear as sorted comma lists; SetResources reads the rows back as triples.
      response.setContentType( "text/html" );

      // Standard header...
      out.print( seldabex.servletexec.AdminServlet.StandardHeader(
         "/servlet/admin?SetResources", "Resources", shi.serverHost ) );

      out.print( "<P>Quick Help, Submit and Reset buttons are at the bottom of the page.</P>"
         + "<CENTER>" );

      if ( ServletExec.mode == 1 )
      {
         out.print( "<FONT COLOR=#FF0000><B>"
            + "<P>ServletExec Lite does not support IIS Security."
            + "</B></FONT>"
            + "<HR NOSHADE>" );
      }

      out.print( "<TABLE BORDER=0 CELLSPACING=4 CELLPADDING=2>"
         + "<th>Resource</th>"
         + "<th>ServletExec Groups</th>"
         + "<th>Windows NT Users</th>"
         + "<tr>"
         + "<td align=center><input type=text size=30 name=\"resource\"></td>"
         + "<td align=center><input type=text size=30 name=\"groups\"></td>"
         + "<td align=center><input type=text size=30 name=\"users\"></td>"
         + "</tr>" );

      // Loop through URL Resources info
      String resource;
      Hashtable hashtableUser, hashtableGroup;
      String users, groups;
      // urlResources, urlResourceGroups and urlResourceUsers are parallel vectors indexed
      // together.
      for ( int i = 0; i < shi.urlResources.size(); i++ )
      {
         resource = (String) shi.urlResources.elementAt( i );

         // Get Group and User hashtables for the current resource
         hashtableGroup = (Hashtable) shi.urlResourceGroups.elementAt( i );
         hashtableUser = (Hashtable) shi.urlResourceUsers.elementAt( i );

         // Convert group and user names to comma delimited strings
         groups = HashtableToString( hashtableGroup );
         users = HashtableToString( hashtableUser );

         out.print( "<tr>"
            + "<td align=center><input type=text size=30 name=\"resource\""
            + " value=\"" + resource + "\"></td>"
            + "<td align=center><input type=text size=30 name=\"groups\""
            + " value=\"" + groups + "\"></td>"
            + "<td align=center><input type=text size=30 name=\"users\""
            + " value=\"" + users + "\"></td>"
            + "</tr>" );
      }

      // Loop through Servlet Resources info
      Vector keys = HashKeysToVector( shi.servletResourceGroups );
      // A servlet resource's groups and users are looked up by the same key in two tables.
      // HashtableToString returns "" if either table has no entry.
      for ( int i = 0; i < keys.size(); i++ )
      {
         resource = (String) keys.elementAt( i );

         // Get Group and User hashtables for the current resource
         hashtableGroup = (Hashtable) shi.servletResourceGroups.get( resource );
         hashtableUser = (Hashtable) shi.servletResourceUsers.get( resource );

         // Convert group and user names to comma delimited strings
         groups = HashtableToString( hashtableGroup );
         users = HashtableToString( hashtableUser );

         out.print( "<tr>"
            + "<td align=center><input type=text size=30 name=\"resource\""
            + " value=\"" + resource + "\"></td>"
            + "<td align=center><input type=text size=30 name=\"groups\""
            + " value=\"" + groups + "\"></td>"
            + "<td align=center><input type=text size=30 name=\"users\""
            + " value=\"" + users + "\"></td>"
            + "</tr>" );
      }
      out.print( "</table>" );

      out.print( "<HR NOSHADE>"
         + "<p><input type=\"Submit\" name=\"Submit\" value=\"Submit\">"
         + "&nbsp;<INPUT TYPE=\"reset\" VALUE=\"Reset\">"
         + "</CENTER>" );

      out.print( "<H3>Quick Help:</H3>"
         + "<UL>"
         + "<LI><U>Resource</U> a servlet name or a URL which invokes a servlet<br>"
         + "(NOTE:  for URLs, all URLs which begin with a configured URL are protected.)"
         + "<LI><U>ServletExec Groups</U> list of comma separated ServletExec groups"
         + "<LI><U>Windows NT Users</U> list of comma separated Windows NT users"
         + "</UL>" );

      // Standard footer...
      out.print( "</TD></TR></TABLE></CENTER></FORM></BODY></HTML>" );
   }

   /**
    * Clears the URL resource vectors and the servlet resource tables, then reads
    * resource/groups/users triples until a pair with another name. A row needs a resource and at
    * least one of groups or users. A resource starting with '/' is a URL resource in three
    * parallel vectors sorted longest first; any other is a servlet resource keyed by name in two
    * tables.
    */
   private static void SetResources( Response response, JSOutputStream out, String args,
      ServerHostInfo shi )
      throws IOException
   {
      if ( args != null )
      {
         int i;

         // Decode post arguments...
         Decoder decoder = new Decoder( args ) ;
         NVPair resourcePair = null ;
         NVPair groupPair = null ;
         NVPair userPair = null ;
         StringTokenizer st ;

         // Clear Resources prefs
         shi.urlResources.removeAllElements() ;
         shi.urlResourceUsers.removeAllElements() ;
         shi.urlResourceGroups.removeAllElements() ;
         shi.servletResourceUsers.clear() ;
         shi.servletResourceGroups.clear() ;

         while ( (resourcePair = decoder.getNVPair() ) != null
            && resourcePair.name.equalsIgnoreCase( "resource" ) )
         {
            // Groups and users are taken by position after their resource.
            groupPair = decoder.getNVPair() ;
            userPair = decoder.getNVPair() ;

            // Process only if affected user or group and resource are given
            if ( resourcePair.value.length() > 0 &&
               (groupPair.value.length() > 0 || userPair.value.length() > 0) )
            {
               // Get/Set group names
               st = new StringTokenizer( groupPair.value, "," ) ;
               // Names are split on commas and trimmed. An empty field gives an empty table, which
               // is stored as well.
               Hashtable groupNames = new Hashtable() ;
               while ( st.hasMoreTokens() == true )
                  groupNames.put( st.nextToken().trim(), "" ) ;

               // Get/Set user names
               st = new StringTokenizer( userPair.value, "," ) ;
               Hashtable userNames = new Hashtable() ;
               while ( st.hasMoreTokens() == true )
                  userNames.put( st.nextToken().trim(), "" ) ;

               // Add the Resource and User/Group names to the appropriate list
               if ( resourcePair.value.charAt( 0 ) == '/' )
               {
                  // URL Resource
                  // Find correct insertion point
                  for ( i = 0; i < shi.urlResources.size(); i++ )
                  {
                     // Longest first: adding "/app" to ["/app/admin", "/x"] inserts it at index 1.
                     // The check below compares with the current size, which an insert has just
                     // grown, so an inserted entry is not also appended.
                     if ( resourcePair.value.length() >
                        ((String) shi.urlResources.elementAt( i )).length() )
                     {
                        shi.urlResources.insertElementAt( resourcePair.value, i) ;
                        shi.urlResourceGroups.insertElementAt( groupNames, i) ;
                        shi.urlResourceUsers.insertElementAt( userNames, i) ;
                        break ;
                     }
                  }

                  // Handle the case where the new Resource is smallest
                  if ( i == shi.urlResources.size() )
                  {
                     // Reached only when no shorter entry exists; all three vectors grow together
                     // so indexes stay aligned.
                     shi.urlResources.addElement( resourcePair.value ) ;
                     shi.urlResourceGroups.addElement( groupNames ) ;
                     shi.urlResourceUsers.addElement( userNames ) ;
                  }
               }
               else
               {
                  // Servlet Resource
                  shi.servletResourceGroups.put( resourcePair.value, groupNames ) ;
                  // A repeated servlet name keeps the last row in both tables.
                  shi.servletResourceUsers.put( resourcePair.value, userNames ) ;
               }
            }
         }

         // Written once all rows are applied.
         shi.WriteResourcePrefs();
      }

      // Display the resources list
      ReturnResources( response, out, shi ) ;
   }


   //-----------------------------------------------------------------------
   //
   //    Converts a Hashtable's keys to a sorted, comma delimited String.
   //    Returns "" for a null table.
   //
   //-----------------------------------------------------------------------

   public static String HashtableToString( Hashtable hashtable )
   {
      // Keys are joined with "," and no spaces: keys {bob, al} give "al,bob". An empty table also
      // gives "". Keys must be Strings, because HashKeysToVector casts them.
      if ( hashtable == null )
         return ( "" ) ;

      // Convert Hashtable to Vector to correctly alpha sort users
      Vector keys = HashKeysToVector( hashtable ) ;

      // Convert Vector to Comma delimited string
      String s = "" ;
      boolean first = true ;
      for ( int i = 0; i < keys.size(); i++ )
      {
         if ( first )
         {
            // The first key starts the string; each later key is added after a comma.
            s = (String) keys.elementAt( i ) ;
            first = false ;
         }
         else
         {
            s += "," + keys.elementAt( i ) ;
         }
      }

     return( s );
   }


   //-----------------------------------------------------------------------
   //
   //    Returns a Vector of the (String) keys of a Hashtable, sorted
   //    alphabetically. Returns an empty Vector for a null table.
   //
   //-----------------------------------------------------------------------

   public static Vector HashKeysToVector( Hashtable inHashtable )
   {
      // Insertion sort: each key is placed before the first element it compares below with
      // String.compareTo, so order follows UTF-16 code units and uppercase comes before lowercase.
      // {b, A, a} gives [A, a, b]. A non-String key throws ClassCastException.
      Object key ;
      Vector vector = new Vector() ;

      if ( inHashtable == null )
         return( vector ) ;

      // Copy Hashtable keys to a vector
      Enumeration keys = inHashtable.keys() ;
      while ( keys.hasMoreElements() == true )
      {
         key = keys.nextElement() ;

         // Add key to vector in correct alphabetical position
         int i ;
         // Scans for the first element greater than the key; equal keys cannot occur, because
         // Hashtable keys are distinct.
         for ( i = 0; i < vector.size(); i++ )
         {
            if (((String) key).compareTo( (String) vector.elementAt( i )) < 0 )
            {
               vector.insertElementAt( key, i ) ;
               break ;
            }
         }

         // Add key at last position if needed
         if ( i == vector.size() )
         {
            // Reached when the key is at least as large as every element so far.
            vector.addElement( key ) ;
         }
      }

      return( vector ) ;
   }


   //-----------------------------------------------------------------------
   //
   //    On Mac OS, reformats a stored directory for display by decoding
   //    %xx escapes and changing '/' to ':'. Elsewhere returns dir unchanged.
   //
   //-----------------------------------------------------------------------

   public static String DecodeDirString( String dir )
   {

      // Trace for "/Disk%20One/dir/": the leading '/' is skipped, "Disk" is copied, %20 decodes to
      // a space, and each '/' becomes ':', giving "Disk One:dir:". A path not starting with '/'
      // gets a ':' in front instead. Inverse of EncodeDirString for what it escapes.
      if( ServletExec.OS.equalsIgnoreCase("Mac OS") == true )
      {
         StringBuffer decodedDir = new StringBuffer();
         char decodedChar;
         char fs = ':';
         int start = 0;

         // A path starting with '/' is treated as relative and loses that '/'; any other gets a
         // leading ':'.
         if( dir.charAt( 0 ) != '/' )
         decodedDir.append( fs );
         else
            start = 1;

         for( int i = start; i < dir.length(); i++ )
         {
            if( dir.charAt( i ) == '%' )
            {
               int val1, val2;
               // The two characters after '%' are read as hex digits in either case; every '%'
               // needs two characters after it.
               val1 = dir.charAt( i+1 );
               val2 = dir.charAt( i+2 );
               if( val1 >= 'A' && val1 <= 'F' )
                  val1 = val1 - 'A' + 10;
               else if( val1 >= 'a' && val1 <= 'f' )
                  val1 = val1 - 'a' + 10;
               else
                  val1 = val1 - '0';
               // High digit times 16 plus low digit: "%20" gives 2 * 16 + 0 = 32, a space.
               decodedChar = (char) (val1 * 16 );

               if( val2 >= 'A' && val2 <= 'F' )
                  decodedChar = (char) (decodedChar + (char) (val2 - 'A' + 10));
               else if( val2 >= 'a' && val2 <= 'f' )
                  decodedChar = (char) (decodedChar + (char) (val2 - 'a' + 10));
               else
                  decodedChar = (char) (decodedChar + (char) (val2 - '0'));

               decodedDir.append( decodedChar );
               // Skips the two hex digits, since the loop's own increment moves past the '%'.
               i += 2;
            }
            else if( dir.charAt( i ) == '/' )
               decodedDir.append( fs );
            else
               decodedDir.append( dir.charAt( i ) );
         }
         return( decodedDir.toString() );
      }
      else
         return( dir );

   }


   //-----------------------------------------------------------------------
   //
   //    On Mac OS, reformats a directory for storage by changing ':' to '/'
   //    and %xx-escaping special characters. If appendLocal is set, a
   //    relative path (leading ':') is prefixed with the working directory.
   //    Elsewhere returns dir unchanged.
   //
   //-----------------------------------------------------------------------

   private static String EncodeDirString( String dir, boolean appendLocal )
   {

      // Trace with appendLocal true for ":Disk One:dir": the leading ':' is replaced by
      // ServletExec.WD, the space becomes %20 and ':' becomes '/', giving WD + "Disk%20One/dir".
      // With appendLocal false the same input gives "/Disk%20One/dir". Input without a leading ':'
      // gets a '/' in front, e.g. "Disk:dir" gives "/Disk/dir".
      if( ServletExec.OS.equalsIgnoreCase("Mac OS") == true )
      {
         StringBuffer encodedDir = new StringBuffer();
         char fs = '/';
         int start = 0;

         // With appendLocal false, start stays 0, so the leading ':' itself is turned into '/' by
         // the loop.
         if( dir.charAt( 0 ) == ':' )
         {
            if( appendLocal == true )
            {
               encodedDir.append( ServletExec.WD );
               start = 1;
            }
         }
         else
            encodedDir.append( fs );

         for( int i = start; i < dir.length(); i++ )
         {
            // Escaped: space, '#', '%', '/', '<' through '@', '[' through '^', '`', '{' through
            // '~', and anything above 127. Escaping '%' and '/' keeps them from being read back as
            // escapes or separators by DecodeDirString. Letters, digits, ':' and the other
            // punctuation pass through.
            if(
               dir.charAt( i ) == ' ' ||
               dir.charAt( i ) == '#' ||
               dir.charAt( i ) == '%' ||
               dir.charAt( i ) == '/' ||
               ( dir.charAt( i ) >= '<' &&
               dir.charAt( i ) <= '@' ) ||
               ( dir.charAt( i ) >= '[' &&
               dir.charAt( i ) <= '^' ) ||
               dir.charAt( i ) == '`' ||
               ( dir.charAt( i ) >= '{' &&
               dir.charAt( i ) <= '~' ) ||
               dir.charAt( i ) > 127 )
            {
               encodedDir.append( '%' );
               // Character.forDigit gives lowercase hex from the low 8 bits only: a space (32)
               // becomes "%20" and '#' (35) "%23". DecodeDirString accepts either case.
               encodedDir.append( Character.forDigit( (dir.charAt( i ) >> 4) & 0xf, 16 ));
               encodedDir.append( Character.forDigit( dir.charAt( i ) & 0xf, 16 ));
            }
            else if( dir.charAt( i ) == ':' )
               encodedDir.append( fs );
            else
               encodedDir.append( dir.charAt( i ) );
         }
         return( encodedDir.toString() );
      }
      else
         return( dir );

   }


   //-----------------------------------------------------------------------
   //
   //    Returns the standard HTML header used for all admin screens.
   //
   // Input Parameters:
   //
   //    action            action for form post
   //    title             string for admin form header
   //    serverHost        server host name ( null for N/A )
   //
   //-----------------------------------------------------------------------


   public static String StandardHeader( String action, String title, String serverHost )
   {
      // The returned markup leaves the title's H2 inside an open cell, table, CENTER block and
      // FORM. Callers append their body and close with StandardFooter or the same literal footer.
      StringBuffer sb = new StringBuffer();

      sb.append( "<HTML><BODY BGCOLOR=#FFFFFF>" );
      // The action can be empty, as on the help and about pages, which have no fields to post.
      sb.append( "<FORM ACTION=\""+ action+ "\" METHOD=\"POST\">" );
      sb.append( "<CENTER><IMG SRC=\"/servlet/admin.gif\" ALT=\"ServletExec Admin\" WIDTH=333 HEIGHT=50>" );
      sb.append( "<TABLE WIDTH=\"94%\" BORDER=0 CELLSPACING=4 CELLPADDING=2>" );
      sb.append( "<TR><TD><H2>"+ title );

      // The subtitle is added only when serverHost is given, there are more than two host entries,
      // and mode is not 1.
      if( serverHost != null && ServletExec.serverHosts.size() > 2 &&
         ServletExec.mode != 1 )
         sb.append( "<BR>&nbsp;&nbsp;for Virtual Server: "+ serverHost );

      sb.append( "</H2>" );

      return( sb.toString() );
   }


   //-----------------------------------------------------------------------
   //
   //    Determines whether the passed in address should be allowed given
   //    the passed in allowIP list.
   //
   // Input Parameters:
   //
   //    allowIPList    an array of ints consisting of groups of four
   //                      representing wildcards to be used in the
   //                      IP check ( -1 for wildcard, 0-255 for static)
   //
   // Return Value
   //
   //    boolean - whether or not the IP is allowed
   //
   //-----------------------------------------------------------------------


   public static boolean allowIP(Socket socket, int[] allowIPList)
   {
      // Uses the connected peer's address and the same rules as the byte version.
      byte[]         rawaddr = socket.getInetAddress().getAddress();
      return (allowIP(rawaddr, allowIPList));
   }

   public static boolean allowIP(String ip, int[] allowIPList)
   {
      // A malformed address is never allowed
      byte[]         rawaddr = new byte[4];
      StringTokenizer octets = new StringTokenizer(ip, ".");
      for (int j = 0; j < 4; j++) {
         try {
            rawaddr[j] = (byte) Integer.parseInt(octets.nextToken());
         }
         catch (Exception e) {
            return false;
         }
      }
      return (allowIP(rawaddr, allowIPList));
   }

   /**
    * The list's length must be a multiple of four, one entry per address.
    */
   public static boolean allowIP(byte[] rawaddr, int[] allowIPList)
   {

      if ( allowIPList != null )
      {
         // cycle through the allowed IPs array.

         for ( int i = 0; i < allowIPList.length; i+=4 )
         {

            // see if we've got any wildcards in the current allowed IP.
            // if the associated allowed IP value is -1, it's a wildcard
            // and should be matched. if it's not -1 then it should match
            // the IP value being checked.

            if ( ((allowIPList[i] == -1) || (rawaddr[0] == (byte)allowIPList[i]))
               && ((allowIPList[i+1] == -1) || (rawaddr[1] == (byte)allowIPList[i+1]))
               && ((allowIPList[i+2] == -1) || (rawaddr[2] == (byte)allowIPList[i+2]))
               && ((allowIPList[i+3] == -1) || (rawaddr[3] == (byte)allowIPList[i+3])) )
            {
               return true;
            }
         }
      }

      //
      //  check for the localhost address
      //  (127.0.0.1)
      //

      if ( rawaddr[0] == 127
         && rawaddr[1] == 0
         && rawaddr[2] == 0
         && rawaddr[3] == 1 )
         return true;

      //
      //  check for the local host's own address
      //

      try
      {
         // Any failure to look up the local host is swallowed and just leaves that check
         // unmatched.
         byte[] localAddr = InetAddress.getLocalHost().getAddress();
         if ( rawaddr[0] == localAddr[0]
            && rawaddr[1] == localAddr[1]
            && rawaddr[2] == localAddr[2]
            && rawaddr[3] == localAddr[3] )
            return true;
      }
      catch ( Exception e )
      {
      }

      // Reached only when no entry, the loopback and the local address all failed to match.
      return false;
   } // end allowlist


}


/*
 * Emacs C++ mode variables
 * Local variables:
 * c-basic-offset:3
 * End:
 */
