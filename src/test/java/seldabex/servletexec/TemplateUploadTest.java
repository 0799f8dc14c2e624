/*
 * Tests TemplateServlet, which places a page's head and body into a default.template, reached by
 * alias and at the end of a chain, and UploadServlet, which saves multipart/form-data files under
 * the document root. multipart builds request bodies with the boundary XyZ and upload posts them.
 * Each test writes its files before engine.start().
 */
package seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TemplateServlet by alias and in a chain, and UploadServlet, through the running program. */
public class TemplateUploadTest {
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    private void rules(String rules) throws Exception {
        engine.write("ServletExecData/default/rules.properties", rules);
    }

    @Test
    public void templateByAlias() throws Exception {
        rules("/site/*=TemplateServlet\n");
        // Subst tags take HEAD and BODY from the page and title from default.definitions; the
        // unknown name none becomes an error comment.
        engine.write("docs/site/default.template", "<html><head><subst data=\"HEAD\"></subst></head>"
            + "<body><subst data=\"title\"/>|<subst data=\"BODY\"/>|<subst data=\"none\"/></body></html>");
        engine.write("docs/site/default.definitions", "title=Hello\n");
        engine.write("docs/site/sub/page.html", "<html><head><title>P</title></head><body>text</body></html>");
        engine.write("docs/site/sub/note.txt", "plain <body>");
        engine.start();
        Engine.Reply page = engine.get("/site/sub/page.html");
        assertEquals("text/html", page.header("Content-type"));
        assertEquals("<html><head><title>P</title></head><body>Hello|text|"
            + "<!-- ERROR: Couldn't find definition for element: none --></body></html>", page.body);
        // A missing page gives 404, and a non-HTML file is sent unchanged with its own type.
        assertEquals(404, engine.get("/site/sub/none.html").status);
        Engine.Reply note = engine.get("/site/sub/note.txt");
        assertEquals("text/plain", note.header("Content-type"));
        assertEquals("plain <body>", note.body);
    }

    @Test
    public void templateWithTagsNearTheEnd() throws Exception {
        rules("/site/*=TemplateServlet\n");
        engine.write("docs/site/default.template", "<p><subst data=\"BODY\"/></p>\n");
        // Attributes on the body tag are allowed; b has no body tag and c no closing one, and each
        // gets an error comment naming the page in place of BODY.
        engine.write("docs/site/a.html", "<html><body bgcolor=\"white\">text</body></html>");
        engine.write("docs/site/b.html", "<i>text</i>");
        engine.write("docs/site/c.html", "<body>text</i>");
        engine.start();
        assertEquals("<p>text</p>\n", engine.get("/site/a.html").body);
        assertTrue(engine.get("/site/b.html").body.startsWith("<p><!-- ERROR:  Couldn't find BODY tag in "));
        assertTrue(engine.get("/site/c.html").body.startsWith("<p><!-- ERROR:  Couldn't find closing BODY tag in "));
    }

    @Test(timeout = 60000)
    public void templateAtTheEndOfAChain() throws Exception {
        // an output larger than the pipe's first buffer (16 KB)
        engine.servlet("Gen", "public class Gen extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException {"
            + " r.setContentType(\"text/html\"); StringBuffer b = new StringBuffer(); for (int i = 0; i < 3000; i++) b.append(\"0123456789\");"
            + " r.getOutputStream().print(\"<html><body>\" + q.getRequestURI() + b + \"</body></html>\"); } }");
        // Any .tpl path runs Gen and passes its output to TemplateServlet, which uses the root's
        // default.template for /a/x.tpl.
        rules("*.tpl=Gen,TemplateServlet\n");
        engine.write("docs/default.template", "<html><subst data=\"BODY\"/></html>");
        engine.start();
        Engine.Reply r = engine.get("/a/x.tpl");
        assertEquals(200, r.status);
        assertEquals("<html>/a/x.tpl" + "0123456789".repeat(3000) + "</html>", r.body);
    }

    /**
     * Takes name, value pairs in an even count; a name with a dot becomes a file part named after
     * itself with type application/octet-stream, any other a plain field. Values are String or
     * byte[]; each part ends with CRLF, and --XyZ-- closes the body.
     */
    private static byte[] multipart(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 2) {
            String name = (String)parts[i];
            String file = name.contains(".") ? "; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream" : "";
            b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"" + file + "\r\n\r\n").getBytes());
            b.write(parts[i + 1] instanceof String ? ((String)parts[i + 1]).getBytes() : (byte[])parts[i + 1]);
            b.write("\r\n".getBytes());
        }
        b.write("--XyZ--\r\n".getBytes());
        return b.toByteArray();
    }

    /**
     * Posts to UploadServlet with the boundary multipart writes.
     */
    private Engine.Reply upload(byte[] body) throws Exception {
        return engine.request("POST", "/servlet/UploadServlet", body, "Content-Type: multipart/form-data; boundary=XyZ");
    }

    @Test
    public void uploadServlet() throws Exception {
        engine.write("docs/ok.html", "<p>ok</p>");
        engine.write("docs/err.html", "<p>err</p>");
        engine.start();
        // every byte value; the last line (after byte 10, '\n') is 8191 bytes long, so
        // that with the "\r\n" before the boundary it fills the 8 KB line buffer up to its "\r"
        byte[] a = new byte[11 + 8191];
        // Indexes 0 to 255 hold their own value, so every byte value appears once before the x
        // filler.
        for (int i = 0; i < a.length; i++)
            a[i] = (byte)(i < 256 ? i : 'x');
        // b ends in a blank line, bytes that look like the CRLF before a boundary.
        byte[] b = "line\r\n\r\n".getBytes();
        Engine.Reply r = upload(multipart("uploadDir", "/upload", "a.bin", a, "b.txt", b));
        assertTrue(r.body, r.body.contains("Upload Completed Successfully"));
        assertTrue(r.body.contains("<td>a.bin</td>") && r.body.contains("<td>b.txt</td>"));
        assertArrayEquals(a, Files.readAllBytes(new File(engine.docs, "upload/a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(engine.docs, "upload/b.txt").toPath()));
        // + and % in a file name are kept as sent.
        r = upload(multipart("uploadDir", "/upload", "a+b%.txt", "c"));
        assertTrue(r.body, r.body.contains("<td>a+b%.txt</td>"));
        assertEquals("c", new String(Files.readAllBytes(new File(engine.docs, "upload/a+b%.txt").toPath())));

        // successPage and errorPage replace the result page; an uploadDir below a file,
        // /ok.html/x, fails and gives the error page.
        assertEquals("<p>ok</p>", upload(multipart("successPage", "/ok.html", "c.txt", "c")).body);
        assertEquals("<p>err</p>", upload(multipart("errorPage", "/err.html", "uploadDir", "/ok.html/x", "d.txt", "d")).body);
        // A form-encoded body is not multipart and fails.
        assertTrue(engine.post("/servlet/UploadServlet", "uploadDir=/upload").body.contains("Upload Failed"));

        // These requests take the total past 100, so the engine is in Lite mode: the upload is
        // refused with LiteUploadMsg and nothing is saved.
        for (int i = 0; i < 100; i++)
            engine.get("/nothing");
        assertEquals(UploadServlet.LiteUploadMsg, upload(multipart("e.txt", "e")).body);
        assertFalse(new File(engine.docs, "upload/e.txt").exists());
    }
}
