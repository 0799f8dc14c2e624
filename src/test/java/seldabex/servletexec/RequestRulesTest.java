/*
 * Exercises request routing, chains, MIME filters, sessions, servlet loading and Lite mode end to
 * end. Each test writes properties files under the engine's home, starts the engine, sends HTTP
 * requests and checks bodies, statuses and headers. setUp registers Hello, Foo, Upper and Sess
 * from source text so any test can route to them, and tearDown stops the engine after each test.
 * The SAY servlet echoes a word with its servlet path and path info, so each reply shows which
 * servlet answered and how the URL was split.
 */
package seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Aliases, chains, filters, sessions and the servlet life cycle. */
public class RequestRulesTest {
    /**
     * The session restart test replaces this with a new Engine on the same home, so tearDown stops
     * whichever instance is current.
     */
    private Engine engine;

    private static final String SAY = "public class %s extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
        + " r.setContentType(\"%s\"); r.getOutputStream().print(\"%s \" + q.getServletPath() + \" \" + q.getPathInfo()); } }";
    /**
     * Reads the whole request body and echoes it in upper case; in a chain or as a MIME filter its
     * input is the previous servlet's output.
     */
    private static final String UPPER = "public class Upper extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
        + " InputStream in = q.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream(); for (int c; (c = in.read()) != -1; ) b.write(c);"
        + " r.setContentType(\"text/plain\"); r.getOutputStream().print(b.toString().toUpperCase()); } }";
    /**
     * Counts requests per session in attribute n, starting at 1 for a new session; with an end
     * parameter it invalidates the session after counting. It prints the count, then encodeUrl of
     * a fixed URL, so the URL-rewriting test can read the session id from the body.
     */
    private static final String SESS = "public class Sess extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
        + " HttpSession s = q.getSession(true); Integer n = (Integer) s.getValue(\"n\"); n = new Integer(n == null ? 1 : n.intValue() + 1); s.putValue(\"n\", n);"
        + " if (q.getParameter(\"end\") != null) s.invalidate();"
        + " r.getOutputStream().print(n + \" \" + r.encodeUrl(\"/servlet/Sess?x=1\")); } }";

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
        engine.servlet("Hello", String.format(SAY, "Hello", "text/plain", "hello"));
        engine.servlet("Foo", String.format(SAY, "Foo", "text/plain", "foo"));
        engine.servlet("Upper", UPPER);
        engine.servlet("Sess", SESS);
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    /**
     * Replaces the alias rules; every caller writes them before engine.start().
     */
    private void rules(String text) throws Exception {
        engine.write("ServletExecData/default/rules.properties", text);
    }

    /**
     * Turns a Set-Cookie reply header into a Cookie request header with only the text before the
     * first ';', so "sesessionid=abc; expires=..." gives "Cookie: sesessionid=abc". Returns null
     * when no cookie is set; the header must contain a ';'.
     */
    private static String cookie(Engine.Reply r) {
        String c = r.header("Set-Cookie");
        return c == null ? null : "Cookie: " + c.substring(0, c.indexOf(';'));
    }

    @Test
    public void prefixAndSuffixAliases() throws Exception {
        // The rules overlap: /hello/deeper/z matches both prefixes, and /hello/q.foo matches a
        // prefix and the suffix rule.
        rules("/hello/*=Hello\n/hello/deeper/*=Foo\n*.foo=Foo\n");
        engine.start();
        assertEquals("hello /hello /a/b", engine.get("/hello/a/b").body);
        assertEquals("foo /x/y.foo null", engine.get("/x/y.foo").body);
        assertEquals("longest alias wins", "foo /hello/deeper /z", engine.get("/hello/deeper/z").body);
        assertEquals("prefix before suffix", "hello /hello /q.foo", engine.get("/hello/q.foo").body);
        // /other.html matches no rule.
        assertEquals(404, engine.get("/other.html").status);
    }

    @Test
    public void chainPipesOutputIntoNextServlet() throws Exception {
        // A comma-separated list is a chain: Hello's output "hello /chain.html null" becomes
        // Upper's input, hence the capitals.
        rules("/chain.html=Hello,Upper\n");
        engine.start();
        assertEquals("HELLO /CHAIN.HTML NULL", engine.get("/chain.html").body);
    }

    @Test
    public void mimeFilterRewritesResponseOfItsType() throws Exception {
        engine.servlet("Plain", String.format(SAY, "Plain", "text/x-plain", "plain"));
        // Maps a content type to a filter servlet: responses of type text/x-plain pass through
        // Upper, while Hello's text/plain output is left alone.
        engine.write("ServletExecData/default/mimeservlets.properties", "text/x-plain=Upper\n");
        engine.start();
        assertEquals("PLAIN /SERVLET/PLAIN NULL", engine.get("/servlet/Plain").body);
        assertEquals("hello /servlet/Hello null", engine.get("/servlet/Hello").body);
    }

    @Test
    public void sessionByCookieSurvivesRestartUntilInvalidated() throws Exception {
        // A 600 second max age gives the cookie an expires date, and path /app replaces the
        // default; both are checked in the header below.
        engine.write("ServletExecData/default/session.properties", "session.cookie.maxage=600\nsession.cookie.path=/app\n");
        engine.start();
        Engine.Reply first = engine.get("/servlet/Sess");
        // The session id is 20 word characters.
        assertTrue(first.header("Set-Cookie"), first.header("Set-Cookie").matches("sesessionid=\\w{20}; expires=.*GMT; path=/app"));
        String cookie = cookie(first);
        Engine.Reply second = engine.get("/servlet/Sess", cookie);
        assertEquals("2 /servlet/Sess?x=1", second.body);
        // A request presenting a known session cookie gets no new Set-Cookie.
        assertNull(second.header("Set-Cookie"));
        // Shutting down through the admin servlet and starting a new Engine on the same home shows
        // the session is kept on disk: the count goes on at 3, and after end=1 invalidates it the
        // next request starts again at 1.
        assertEquals(200, engine.post("/servlet/admin?Shutdown", "").status);
        assertTrue(engine.waitFor(15000));
        engine = new Engine(engine.home).start();
        assertEquals("3 /servlet/Sess?x=1", engine.get("/servlet/Sess?end=1", cookie).body);
        assertTrue(engine.get("/servlet/Sess", cookie).body.startsWith("1 "));
    }

    @Test
    public void sessionByUrlRewriting() throws Exception {
        // With cookies off and URL rewriting on, the session id travels in the path as
        // ;$sessionid$ followed by the id.
        engine.write("ServletExecData/default/session.properties", "enable.cookies=false\nenable.urlrewriting=true\n");
        engine.start();
        Engine.Reply first = engine.get("/servlet/Sess");
        assertNull(first.header("Set-Cookie"));
        // The body is "1 " then the encoded URL, so dropping two characters leaves the URL;
        // requesting it reaches the same session and counts 2.
        String url = first.body.substring(2);
        assertTrue(url, url.matches("/servlet/Sess;\\$sessionid\\$\\w{20}\\?x=1"));
        assertTrue(engine.get(url).body.startsWith("2 "));
    }

    @Test
    public void sessionsSwappedOutAndExpired() throws Exception {
        // At most one session stays in memory and swapping is checked every 100, so a second
        // session pushes the first into sessionSwap; the 4 second sleep below outlasts the 3000
        // invalidation time.
        engine.write("ServletExecData/default/session.properties",
            "session.maxresidents=1\nsession.swapinterval=100\nsession.invalidationtime=3000\nsession.inavalidationinterval=100\n");
        engine.start();
        engine.post("/servlet/admin?SetSession", "sessiontracking=false");
        Thread.sleep(500);    // the session threads suspend, then resume when tracking is on again
        engine.post("/servlet/admin?SetSession", "sessiontracking=true");
        // Only the first session's cookie is kept; the second request only serves to create
        // another session beyond maxresidents.
        String a = cookie(engine.get("/servlet/Sess"));
        cookie(engine.get("/servlet/Sess"));
        File swap = new File(engine.home, "ServletExecData/default/sessionSwap");
        // Polls up to 50 times 100 ms, 5 seconds, for the swap thread to write a file.
        for (int i = 0; i < 50 && swap.list().length == 0; i++)
            Thread.sleep(100);
        assertEquals(1, swap.list().length);
        // A swapped-out session is read back on demand and its count goes on at 2.
        assertTrue(engine.get("/servlet/Sess", a).body.startsWith("2 "));
        Thread.sleep(4000);
        // Past the invalidation time the session is gone and a new one starts at 1.
        assertTrue(engine.get("/servlet/Sess", a).body.startsWith("1 "));
    }

    @Test
    public void servletLifeCycle() throws Exception {
        // Starter prints its init parameter k to standard output during init and writes to the
        // servlet log when serviced; its reply is the name of its thread group.
        engine.servlet("Starter", "public class Starter extends HttpServlet { public void init(ServletConfig c) throws ServletException { super.init(c); System.out.println(\"Starter up \" + c.getInitParameter(\"k\")); }"
            + " public void service(HttpServletRequest q, HttpServletResponse r) throws IOException { log(\"started by \" + getInitParameter(\"k\")); r.getOutputStream().print(Thread.currentThread().getThreadGroup().getName()); } }");
        // Remote is compiled into a temporary directory outside Servlets and reached through the
        // codebase URL below; it answers from the thread group untrusted-default.
        File remote = Files.createTempDirectory("remote").toFile();
        Engine.servlet(remote, "Remote", "public class Remote extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
            + " r.getOutputStream().print(Thread.currentThread().getThreadGroup().getName()); } }");
        File jarred = Files.createTempDirectory("jar").toFile();
        // Both classes are compiled into a temporary directory, then packed into
        // Servlets/Jarred.jar with the subclass entry ahead of its superclass.
        Engine.servlet(jarred, "Jarred", String.format(SAY, "Jarred", "text/plain", "jarred") + " class JarredSub extends Jarred { }");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(engine.home, "Servlets/Jarred.jar")))) {
            jar.putNextEntry(new ZipEntry("JarredSub.class"));
            jar.write(Files.readAllBytes(new File(jarred, "JarredSub.class").toPath()));
            jar.putNextEntry(new ZipEntry("Jarred.class"));
            jar.write(Files.readAllBytes(new File(jarred, "Jarred.class").toPath()));
        }
        // servlets.startup names the alias start, so Starter is loaded and initialized with k=v
        // during engine.start(); alias remote gets Remote with the temporary directory's file URI
        // as codebase.
        engine.write("ServletExecData/default/servlets.properties", "servlets.startup=start\nservlet.start.code=Starter\nservlet.start.initArgs=k=v\n"
            + "servlet.remote.code=Remote\nservlet.remote.codebase=" + remote.toURI() + "\n");
        engine.write("ServletExecData/default/logging.properties", "servlet.log.buffer=1\n");
        engine.start();
        // Starter's init ran during start, before any request.
        assertTrue(engine.output.indexOf("Starter up v") != -1);
        // A servlet from the Servlets directory runs in the thread group default.
        assertEquals("default", engine.get("/servlet/start").body);
        File log = new File(engine.home, "Servlet.log");
        for (int i = 0; i < 50 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("started by v")); i++)
            Thread.sleep(100);    // the logger's own thread writes the file
        // Each log entry starts with a 28 character bracketed time stamp and "(default)".
        assertTrue(new String(Files.readAllBytes(log.toPath())).matches("(?s)\\[.{28}\\] \\(default\\) .*started by v.*"));
        assertEquals("untrusted-default", engine.get("/servlet/remote").body);
        assertEquals("jarred /servlet/Jarred null", engine.get("/servlet/Jarred").body);

        assertEquals("hello /servlet/Hello null", engine.get("/servlet/Hello").body);
        // Recompiling Hello and setting its class file's time 5 seconds ahead gives a time that
        // surely differs from the one loaded before, so the next request reloads the class and
        // says changed.
        engine.servlet("Hello", String.format(SAY, "Hello", "text/plain", "changed"));
        new File(engine.home, "Servlets/Hello.class").setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("changed /servlet/Hello null", engine.get("/servlet/Hello").body);
    }

    @Test
    public void liteModeAfterDemoRequests() throws Exception {
        rules("/hello/*=Hello\n");
        engine.start();
        assertNotNull(engine.get("/servlet/Sess").header("Set-Cookie"));
        assertEquals(200, engine.get("/hello/a").status);
        // With these 98 requests the total reaches 100; the next request finds Lite mode, which
        // gives 404 for the alias, logs "Lite mode", still serves /servlet/ URLs and sets no
        // session cookie.
        for (int i = 0; i < 98; i++)
            engine.get("/servlet/Hello");
        assertEquals(404, engine.get("/hello/a").status);
        assertTrue(engine.log().contains("Lite mode"));
        assertEquals("hello /servlet/Hello null", engine.get("/servlet/Hello").body);
        assertNull(engine.get("/servlet/Sess").header("Set-Cookie"));
    }
}
