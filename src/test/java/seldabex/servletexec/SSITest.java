/*
 * Tests server-side includes in .shtml pages under the docs directory: include and echo
 * directives, counters, servlet tags, the file cache and the /ssiadmin.shtml pages. Each test
 * writes its pages, starts the engine and checks the replies; the file cache test rewrites pages
 * after start to show what still comes from memory. The counter test restarts on the same home to
 * show counts are saved.
 */
package seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server-side includes: SSIServlet, its counters, file cache and admin pages. */
public class SSITest {
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    @Test
    public void includesAndEchoAreReplaced() throws Exception {
        engine.write("docs/part.html", "PART");
        // A virtual include resolves against the document root and a file include against the
        // page's directory, so both reach docs/part.html; DOCUMENT_NAME is the file name,
        // DOCUMENT_URI the request path.
        engine.write("docs/sub/page.shtml", "a<!--#include virtual=\"/part.html\" -->b<!--#include file=\"../part.html\" -->c"
            + "<!--#echo var=\"DOCUMENT_NAME\" -->|<!--#echo var=\"DOCUMENT_URI\" -->|<!--#echo var=\"DATE_GMT\" -->");
        engine.start();
        Engine.Reply r = engine.get("/sub/page.shtml");
        assertEquals(200, r.status);
        assertEquals("text/html", r.header("Content-type"));
        assertTrue(r.body, r.body.startsWith("aPARTbPARTcpage.shtml|/sub/page.shtml|"));
        // DATE_GMT ends the body, so only its GMT suffix is checked.
        assertTrue(r.body.endsWith("GMT"));
    }

    @Test
    public void countersCountAndSurviveRestart() throws Exception {
        // hits and totalcnt count separately, increment="no" shows hits without adding, and
        // show="zero" prints text of the form "Xxx Xxx ..." instead of a count.
        engine.write("docs/c.shtml", "<!--#counter var=\"hits\" -->,<!--#counter var=\"totalcnt\" -->,"
            + "<!--#counter var=\"hits\" increment=\"no\" -->,<!--#counter var=\"hits\" show=\"zero\" -->");
        engine.start();
        // Both counters start at 1, and the non-incrementing read shows the value just counted.
        assertTrue(engine.get("/c.shtml").body.startsWith("1,1,1,"));
        String second = engine.get("/c.shtml").body;
        assertTrue(second, second.matches("2,2,2,\\w{3} \\w{3} .*"));
        // After shutdown and a restart on the same home the counts go on at 3.
        engine.post("/servlet/admin?Shutdown", "x=y");
        assertTrue(engine.waitFor(10000));
        engine = new Engine(engine.home).start();
        assertTrue(engine.get("/c.shtml").body.startsWith("3,3,3,"));
    }

    @Test
    public void servletTagRunsServletAndInsertsItsOutput() throws Exception {
        engine.servlet("Greet", "public class Greet extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
            + " r.setContentType(\"text/plain\"); r.getWriter().print(getInitParameter(\"greeting\") + \" \" + q.getParameter(\"who\") + \" \" + getServletName()"
            + " + \" \" + Thread.currentThread().getThreadGroup().getName()); } }");
        // The first tag names the servlet g, sets its code to Greet and its init parameter
        // greeting to hi, and passes who=world; the capitalized second tag uses the name Greet
        // without a greeting, so that init parameter is null. Tag parameters win over the page's
        // who=page.
        engine.write("docs/s.shtml", "A<servlet name=\"g\" code=\"Greet\" greeting=\"hi\"> <param name=\"who\" value=\"world\"> </servlet>B"
            + "<SERVLET NAME=\"Greet\"><PARAM NAME=\"who\" VALUE=\"you\"></SERVLET>C");
        engine.start();
        Engine.Reply r = engine.get("/s.shtml?who=page");
        // Each servlet's output replaces its tag, and both run in the thread group default.
        assertEquals("Ahi world g defaultBnull you Greet defaultC", r.body);
    }

    @Test
    public void fileCacheServesFromMemoryUntilFlushed() throws Exception {
        engine.write("docs/f.shtml", "one");
        engine.start();
        // The first request caches the page; the rewritten file is not seen until the cache is
        // flushed.
        assertEquals("one", engine.get("/f.shtml").body);
        engine.write("docs/f.shtml", "two");
        assertEquals("one", engine.get("/f.shtml").body);
        engine.post("/ssiadmin.shtml?SetFileCache", "Flush+Cache=Flush+Cache");
        assertEquals("two", engine.get("/f.shtml").body);

        // under a 10 K maximum a 6,000 byte page is cached again after every flush
        engine.post("/ssiadmin.shtml?SetFileCache", "filecachemaxsize=10&Flush+Cache=Flush+Cache");
        // Each round writes a 6,000 byte page, which a flush just before guarantees is read from
        // disk, then flushes again.
        for (String text : new String[] {"A", "B", "C"}) {
            engine.write("docs/b.shtml", text.repeat(6000));
            assertEquals(text.repeat(6000), engine.get("/b.shtml").body);
            engine.post("/ssiadmin.shtml?SetFileCache", "Flush+Cache=Flush+Cache");
        }
        // This re-caches the C page, so after the file becomes D the reply is still C.
        engine.get("/b.shtml");
        engine.write("docs/b.shtml", "D");
        assertEquals("C".repeat(6000), engine.get("/b.shtml").body);

        // raising the maximum keeps what is cached; lowering it drops the last pages until the rest fits
        engine.post("/ssiadmin.shtml?SetFileCache", "filecachemaxsize=100");
        // Under 100 K the E page is cached beside C, 12,000 bytes in all.
        engine.write("docs/d.shtml", "E".repeat(6000));
        engine.get("/d.shtml");
        engine.write("docs/d.shtml", "F");
        // 12,000 bytes exceed 10 K (10,240), so the last cached page, d.shtml, is dropped: b.shtml
        // still gives C from memory and d.shtml is read again as F.
        engine.post("/ssiadmin.shtml?SetFileCache", "filecachemaxsize=10");
        assertEquals("C".repeat(6000), engine.get("/b.shtml").body);
        assertEquals("F", engine.get("/d.shtml").body);
    }

    @Test
    public void ssiAdminListsAndChangesCountersAndCacheSettings() throws Exception {
        engine.write("docs/c.shtml", "<!--#counter var=\"hits\" -->");
        engine.start();
        engine.get("/c.shtml");
        engine.get("/c.shtml");
        // The index page links the counters page.
        assertTrue(engine.get("/ssiadmin.shtml").body.contains("/ssiadmin.shtml?counters.html"));
        assertTrue(engine.get("/ssiadmin.shtml?counters.html").body.contains("<td>hits</td><td>2</td>"));
        // Each SetCounters post returns the counters table: Zero sets hits to 0 and Remove drops
        // its row.
        assertTrue(engine.post("/ssiadmin.shtml?SetCounters", "hits=Zero").body.contains("<td>hits</td><td>0</td>"));
        assertFalse(engine.post("/ssiadmin.shtml?SetCounters", "hits=Remove").body.contains("<td>hits</td>"));
        // Submit saves the settings: the page shows them as selected values and
        // ssifilecache.properties stores them.
        String page = engine.post("/ssiadmin.shtml?SetFileCache", "filecacheenabled=false&filecachemaxsize=200&Submit=Submit").body;
        assertTrue(page, page.contains("value=\"false\" checked") && page.contains("value=\"200\""));
        File prefs = new File(engine.home, "ServletExecData/default/ssifilecache.properties");
        String saved = new String(Files.readAllBytes(prefs.toPath()));
        assertTrue(saved, saved.contains("ssi.filecache.enabled=false") && saved.contains("ssi.filecache.maxsize=200"));
    }

    @Test
    public void missingIncludeInsertsErrorNoteAndSendsTheRest() throws Exception {
        engine.write("docs/m.shtml", "before<!--#include file=\"nope.html\" -->after");
        engine.start();
        Engine.Reply r = engine.get("/m.shtml");
        assertEquals(200, r.status);
        // A failed include is replaced by the error note, the rest of the page still goes out with
        // 200, and the missing name is logged.
        assertEquals("before[an error occurred while processing this directive]after", r.body);
        assertTrue(engine.log().contains("nope.html"));
    }
}
