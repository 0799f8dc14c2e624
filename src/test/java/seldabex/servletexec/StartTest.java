/*
 * Tests the start of ServletExecApache and requests that reach servlets. run launches the main
 * class in a separate java process to check its usage messages; the other tests start an Engine,
 * send requests and read its captured output and log, and tearDown stops it.
 */
package seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start of ServletExecApache and a servlet through the front end's protocol. */
public class StartTest {
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    /**
     * Runs ServletExecApache in a new java process with Engine's class path and the given
     * arguments, merges error output into standard output and returns all it printed once it
     * exits.
     */
    private static String run(String... args) throws Exception {
        // Four fixed entries come before the arguments: java, -cp, the class path and the main
        // class.
        String[] cmd = new String[args.length + 4];
        cmd[0] = "java"; cmd[1] = "-cp"; cmd[2] = Engine.classpath(); cmd[3] = "ServletExecApache";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void usageWithoutRoot() throws Exception {
        // With no arguments only the usage is printed; a port without -root adds an error line.
        String none = run();
        assertTrue(none, none.contains("usage: java [-options] ServletExecApache"));
        assertFalse(none.contains("ERROR"));
        String portOnly = run("-port", "9000");
        assertTrue(portOnly.contains("ERROR: the -root parameter must be specified."));
        assertTrue(portOnly.contains("usage:"));
    }

    @Test
    public void startPrintsSettingsAndWritesPrefs() throws Exception {
        engine.start();
        // Start prints its settings with the port Engine picked, and writes default properties
        // files, including the *.shtml rule for SSIServlet.
        assertTrue(engine.output.indexOf("Initializing ServletExecApache 2.0") != -1);
        assertTrue(engine.output.indexOf("port      = " + engine.port) != -1);
        File data = new File(engine.home, "ServletExecData/default");
        for (String f : new String[] { "servlets.properties", "rules.properties", "session.properties", "mimeservlets.properties" })
            assertTrue(f, new File(data, f).exists());
        assertTrue(new String(Files.readAllBytes(new File(data, "rules.properties").toPath())).contains("*.shtml=SSIServlet"));
        // waitFor returns false while the server is still running after 500 ms.
        assertFalse(engine.waitFor(500));
    }

    @Test
    public void servletGetsPathInfoAndParameters() throws Exception {
        engine.servlet("Echo", "public class Echo extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
            + " r.setContentType(\"text/plain\"); r.getOutputStream().print(q.getPathInfo() + \" \" + q.getParameter(\"a\")); } }");
        engine.start();
        // Path info is the part after /servlet/Echo; parameter a comes from the query here and
        // from the form body in the POSTs.
        Engine.Reply get = engine.get("/servlet/Echo/x/y?a=1");
        assertEquals(200, get.status);
        assertEquals("text/plain", get.header("Content-type"));
        assertEquals("/x/y 1", get.body);
        assertEquals("/p 2", engine.post("/servlet/Echo/p", "a=2").body);
        // A charset on the form content type still lets the body be parsed.
        assertEquals("/p 3", engine.request("POST", "/servlet/Echo/p", "a=3".getBytes(), "Content-Type: application/x-www-form-urlencoded; charset=UTF-8").body);
    }

    @Test
    public void unknownServletIs404AndThrowingServletIs500() throws Exception {
        engine.servlet("Boom", "public class Boom extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) { throw new IllegalStateException(\"boom\"); } }");
        engine.servlet("Quit", "public class Quit extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) { System.exit(0); } }");
        engine.start();
        assertEquals(404, engine.get("/servlet/NoSuchServlet").status);
        // An exception thrown from service gives 500 and its message goes to the log.
        assertEquals(500, engine.get("/servlet/Boom").status);
        assertTrue(engine.log().contains("IllegalStateException: boom"));
        // System.exit in a servlet gives 500 and the server keeps running.
        assertEquals(500, engine.get("/servlet/Quit").status);
        assertFalse(engine.waitFor(500));
    }

    @Test
    public void oldServletsPrefsAreMigrated() throws Exception {
        engine.servlet("Greeter", "public class Greeter extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
            + " r.getOutputStream().print(getInitParameter(\"greeting\")); } }");
        // The old Servlets.pref format: an alias=class line and three more lines per servlet,
        // optionally an arguments ... endarguments block of init parameters. After start, one has
        // no greeting and two has greeting=hello.
        engine.write("ServletExecData/default/Servlets.pref", "one=Greeter.class\nlocal\nnone\nno\n"
            + "two=Greeter.class\nlocal\nnone\nno\narguments\ngreeting=hello\nendarguments\n");
        engine.start();
        assertEquals("null", engine.get("/servlet/one").body);
        assertEquals("hello", engine.get("/servlet/two").body);
    }

    @Test
    public void addressOutsideAllowIsForbidden() throws Exception {
        engine.start();
        Engine.Reply r = engine.request(InetAddress.getByName("127.0.0.2"), "GET", "/servlet/admin", null);
        assertEquals(403, r.status);
        assertTrue(r.body.contains("Requests from 127.0.0.2 are not allowed."));
    }
}
