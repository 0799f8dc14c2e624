package seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** JSP pages (JSPServlet) and JHTML pages (JIServlet): compiled, loaded and run. */
public class PagesTest {
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    private String page(String path, String text) throws Exception {
        engine.write("docs/" + path, text);
        return text;
    }

    private String generated(String path) throws Exception {
        return new String(Files.readAllBytes(new File(engine.home, "Servlets/pagecompile/" + path).toPath()));
    }

    @Test
    public void jspPageRunsWithImportAndContentType() throws Exception {
        engine.start();
        page("a.jsp", "<%@ import=\"java.util.*\" %><%@ content_type=\"text/plain\" %><p><% Vector v = new Vector(); v.addElement(\"x\"); %>n=<%= v.size() %> s=<%= 2+3 %></p>");
        Engine.Reply r = engine.get("/a.jsp");
        assertEquals(200, r.status);
        assertEquals("text/plain", r.header("Content-type"));
        assertEquals("<p>n=1 s=5</p>", r.body);
        assertTrue(generated("_a_xjsp.java").contains("package pagecompile;"));
        assertTrue(new File(engine.home, "Servlets/pagecompile/_a_xjsp.class").exists());
    }

    @Test
    public void sessionBeanIsCreatedOnceAndKept() throws Exception {
        engine.start();
        page("bean.jsp", "<bean name=\"cart\" type=\"java.beans.FeatureDescriptor\" scope=\"session\"> <param name=\"displayName\" value=\"x\"> </bean>"
            + "<%= cart.getDisplayName() %>/<%= cart.getShortDescription() %>");
        Engine.Reply first = engine.get("/bean.jsp?shortDescription=hello");
        assertEquals("x/hello", first.body);
        String cookie = first.header("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("sesessionid="));
        assertEquals("x/hello", engine.get("/bean.jsp", "Cookie: " + cookie.substring(0, cookie.indexOf(';'))).body);
        assertEquals("x/x", engine.get("/bean.jsp").body);
    }

    @Test
    public void includesStaticFileJspPageAndServletTag() throws Exception {
        engine.servlet("Echo", "public class Echo extends HttpServlet { public void service(HttpServletRequest q, HttpServletResponse r) throws IOException { r.getOutputStream().print(\"echo\"); } }");
        engine.start();
        page("sub/footer.html", "FOOTER\n");
        page("sub/inner.jsp", "inner <%= 6*7 %>");
        page("sub/c.jsp", "top <%@ include=\"footer.html\" %> <%@ include=\"inner.jsp\" %> <servlet code=\"Echo\"></servlet>end");
        Engine.Reply r = engine.get("/sub/c.jsp");
        assertEquals(200, r.status);
        assertEquals("top FOOTER\n inner 42 echoend", r.body);
        assertTrue(generated("_sub/_c_xjsp.java").contains(
            "((seldabex.servletexec.SSIServlet)s).parseJHTMLServletTag( request, response, \"<servlet code=\\\"Echo\\\"></servlet>\" );"));
    }

    @Test
    public void jhtmlPageRunsJavaPrintBackquoteAndEncodesLinks() throws Exception {
        engine.write("ServletExecData/default/session.properties", "enable.urlrewriting=true\n");
        engine.start();
        page("d.jhtml", "<java type=import>java.util.Vector</java><java> Vector v = new Vector(); v.addElement(\"a\"); v.addElement(\"b\"); request.getSession(true); </java>"
            + "n=<java type=print>v.size()</java> <b id=`v.elementAt(1)`>x</b> <a href=\"next.jhtml?n=1\">next</a>");
        Engine.Reply r = engine.get("/d.jhtml");
        assertEquals(200, r.status);
        String id = r.header("Set-Cookie").substring(12, 32);
        assertEquals("n=2 <b id=b>x</b> <a href=\"next.jhtml;$sessionid$" + id + "?n=1\">next</a>", r.body);
        assertTrue(new File(engine.home, "Servlets/pagecompile/_d_xjhtml.class").exists());
        page("noinit.jhtml", "<java type=class> public void init(ServletConfig c) throws ServletException { throw new ServletException(\"no\"); } </java>page");
        assertEquals(500, engine.get("/noinit.jhtml").status);
    }

    @Test
    public void changedPageRecompilesAfterCheckTimeAndErrorsAreReported() throws Exception {
        engine.write("ServletExecData/default/servlets.properties",
            "servlet.JSPServlet.code=seldabex.servletexec.JSPServlet\nservlet.JSPServlet.initArgs=pageCheckSeconds=2\n");
        engine.start();
        page("f.jsp", "v<%= 1 %>");
        assertEquals("v1", engine.get("/f.jsp").body);
        page("f.jsp", "v<%= 2 %>");
        assertEquals("v1", engine.get("/f.jsp").body);
        Thread.sleep(2100);
        assertEquals("v2", engine.get("/f.jsp").body);

        page("err.jsp", "v<%= undefinedVar %>");
        Engine.Reply err = engine.get("/err.jsp");
        assertTrue(err.body, err.body.contains("<h1>Error getting compiled page</h1>"));
        assertTrue(err.body, err.body.contains("_err_xjsp.java:") && err.body.contains("undefinedVar"));

        page("open.jsp", "line1\nline2 <% int x = 1;\nline3\n");
        assertEquals(500, engine.get("/open.jsp").status);
        assertTrue(engine.log().contains("JSPServlet:  a %> tag is missing."));
        assertTrue(engine.log().contains("the problem occurred around line number 3:"));
    }
}
