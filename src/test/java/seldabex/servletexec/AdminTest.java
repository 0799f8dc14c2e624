package seldabex.servletexec;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The admin pages at /servlet/admin: each page answers, and what it saves takes effect and survives a restart. */
public class AdminTest {
    private static final String SESS = "r.getOutputStream().print(\"max=\" + q.getSession(true).getMaxInactiveInterval());";
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        engine = new Engine();
    }

    @After
    public void tearDown() {
        engine.stop();
    }

    private static String service(String body) {
        return "public void service(HttpServletRequest q, HttpServletResponse r) throws IOException { " + body + " }";
    }

    private void servlet(String name, String members) throws IOException {
        engine.servlet(name, "public class " + name + " extends HttpServlet { " + members + " }");
    }

    private String page(String query) throws IOException {
        return engine.get("/servlet/admin?" + query).body;
    }

    private String set(String query, String form) throws IOException {
        return engine.post("/servlet/admin?" + query, form).body;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(engine.home, path).toPath()), "ISO-8859-1");
    }

    private String prefs(String file) throws IOException {
        return read("ServletExecData/default/" + file);
    }

    private static void has(String text, String part) {
        assertTrue(text, text.contains(part));
    }

    private void restart(String... args) throws Exception {
        engine.stop();
        engine = new Engine(engine.home).start(args);
    }

    private static String server(String name, String dir, String user, String pass, String allow) {
        return "serverHostName=" + name + "&servletsFolder=" + dir + "&username=" + user + "&password=" + pass + "&allow=" + allow + "&";
    }

    @Test
    public void pagesAndResourcesAnswer() throws Exception {
        engine.start();
        has(page("default.html"), "<frame src=\"/servlet/admin?register.html\" name=\"main\">");
        has(page("contents.html"), "/servlet/admin?servers.html");
        has(page("help.html"), "ServletExec Admin Help");
        has(page("about.html"), "ServletExec 2.0.2");
        assertEquals("image/gif", engine.get("/servlet/admin.gif").header("Content-type"));
        String[][] resources = { { "admin.gif", "servletexec_admin.gif" }, { "servers-help.html", "servers_help.html" }, { "configure-help.html", "configure_help.html" } };
        for (String[] res : resources)
            assertEquals(new String(Files.readAllBytes(new File("src/main/resources/" + res[1]).toPath()), "ISO-8859-1"), engine.get("/servlet/" + res[0]).body);
    }

    @Test
    public void serialIsRefusedAndDemoBecomesLite() throws Exception {
        engine.start();
        String reg = set("SetRegister", "serial=ABCDEFGHABCDEFGHABCDEFGHABCDEFGH&Register=Register");
        has(reg, "INVALID SERIAL NUMBER -- PLEASE TRY AGAIN");
        has(reg, "<TD>Demo</TD>");
        has(read("ServletExecData/ServletExec.properties"), "serial=\n");
        for (int i = 0; i < 100; i++)
            page("about.html");
        has(page("register.html"), "<TD>Lite</TD>");
        has(engine.log(), "(default) ServletExec has processed 100 requests in Demo mode and is now in Lite mode.");
    }

    @Test
    public void virtualServersAreAddedKeptAndDeleted() throws Exception {
        File vs1docs = new File(engine.home, "vs1docs"), dir = new File(engine.home, "vsServlets");
        String where = service("r.getOutputStream().print(getServletInfo() + getServletContext().getRealPath(\"/a.txt\"));");
        Engine.servlet(dir, "Where", "public class Where extends HttpServlet { " + where + " public String getServletInfo() { return \"vs \"; } }");
        servlet("Where", where);
        engine.start("-root", "vs1.example=" + vs1docs);
        String def = server("default", engine.home + "/Servlets", "", "", "*.*.*.*"), vs1 = server("vs1.example", dir.getPath(), "", "", "");
        set("SetServers", server("vs2.test", dir.getPath(), "u", "p", "10.0.*.1") + def + vs1);
        assertEquals("vs " + vs1docs + "/a.txt", engine.get("/servlet/Where", "Host: VS1.example:8080").body);
        assertEquals("vs " + engine.docs + "/a.txt", engine.get("/servlet/Where", "Host: vs2.test").body);
        assertEquals(engine.docs + "/a.txt", engine.get("/servlet/Where").body);
        restart("-root", "vs1.example=" + vs1docs);
        assertTrue(page("servers.html").matches("(?s).*VALUE=\"vs2.test\".*VALUE=\"u\".*VALUE=\"p\".*VALUE=\"10.0.\\*.1\".*"));
        assertEquals("vs " + engine.docs + "/a.txt", engine.get("/servlet/Where", "Host: vs2.test").body);
        set("SetServers", server("", "", "", "", "") + def + server("vs2.test", "", "", "", "") + vs1);
        assertFalse(page("servers.html").contains("vs2.test"));
        assertFalse(read("ServletExecData/ServletExec.properties").contains("vs2.test"));
        assertEquals(engine.docs + "/a.txt", engine.get("/servlet/Where", "Host: vs2.test").body);
    }

    @Test
    public void securityDirectoriesAreEnforced() throws Exception {
        servlet("Reader", service("q.getSession(true);"
            + " r.getOutputStream().print(new BufferedReader(new FileReader(q.getParameter(\"f\"))).readLine());"));
        File inside = engine.write("allowed/in.txt", "inside"), outside = engine.write("out.txt", "outside");
        File sibling = engine.write("allowed2/in.txt", "sibling");
        engine.start();
        String dirs = inside.getParent() + "/";
        has(set("SetSecurity", "dirs=" + dirs + "&dirs="), "name=\"dirs\" value=\"" + dirs + "\"");
        has(prefs("security.properties"), "security.directories=" + dirs + "\n");
        assertEquals("inside", engine.get("/servlet/Reader?f=" + inside).body);
        assertEquals(500, engine.get("/servlet/Reader?f=" + outside).status);
        has(engine.log(), "SecurityException: security violation: can't read file " + outside + " : default");
        set("SetSecurity", "dirs=" + inside.getParent() + "&dirs=");
        assertEquals("inside", engine.get("/servlet/Reader?f=" + inside).body);
        assertEquals(500, engine.get("/servlet/Reader?f=" + sibling).status);
    }

    @Test
    public void configuredServletLoadsUnloadsAndLoadsAtStart() throws Exception {
        servlet("Greeter", "public void init() { System.out.println(\"Greeter init\"); }"
            + " public void destroy() { System.out.println(\"Greeter destroyed\"); }" + service("r.getOutputStream().print(getInitParameter(\"greeting\"));"));
        engine.start();
        String hi = "servletName=hi&servletClass=Greeter.class&servletCodeBase=&initargs=greeting%3Dhello%2C+to%3Dall&loadatinit=";
        has(set("SetServlets", hi + "&load1=on"), "NAME=\"load2\" CHECKED");
        has(engine.output.toString(), "Greeter init");
        assertEquals("hello", engine.get("/servlet/hi").body);
        assertFalse(set("SetServlets", hi + "1").contains("CHECKED"));
        has(engine.output.toString(), "Greeter destroyed");
        has(prefs("servlets.properties"), "servlets.startup= hi \n");
        restart();
        has(engine.output.toString(), "Greeter init");
        has(page("servlets.html"), "greeting=hello,to=all</TEXTAREA>");
    }

    @Test
    public void aliasesAndFiltersAreSavedAndShownAgain() throws Exception {
        servlet("Echo", service("r.getOutputStream().print(\"echo\");"));
        engine.start();
        set("SetAliases", "servletAlias=hi&servletNames=Echo&servletAlias=*.jsp&servletNames=JSPServlet");
        set("SetFilters", "mimeType=text/x-up&servletName=Echo");
        assertEquals("echo", engine.get("/hi").body);
        has(prefs("rules.properties"), "/hi=Echo\n*.jsp=JSPServlet\n");
        has(prefs("mimeservlets.properties"), "text/x-up=Echo\n");
        restart();
        has(page("aliases.html"), "value=\"/hi\"></td><td align=center><input type=text size=30 name=\"servletNames\" value=\"Echo\">");
        has(page("filters.html"), "value=\"text/x-up\"></td><td><input type=text size=30 name=\"servletName\" value=\"Echo\">");
    }

    @Test
    public void servletLogIsFlushedViewedAndRolledOver() throws Exception {
        servlet("Chatty", service("for (int i = 0; i < Integer.parseInt(q.getParameter(\"n\")); i++)"
            + " log(\"line \" + i + \" ..............................................................................\");"));
        engine.start();
        has(set("SetLogging", "slogenabled=true&slogbuf=10&slogroll=8"), "name=\"slogroll\" value=\"8\"");
        has(prefs("logging.properties"), "servlet.log.buffer=10\nservlet.log.rollover=8\n");
        engine.get("/servlet/Chatty?n=2");
        File log = new File(engine.home, "Servlet.log"), rolled = new File(engine.home, "Servlet.log.1");
        assertFalse(log.exists());
        set("SetLogging", "Flush+Log+Buffer=Flush+Log+Buffer");
        String view = set("ViewLogEntries", "logfile=Servlet.log&entries=1");
        assertTrue(view, view.matches("(?s).*<tr><td>\\[[^\\]]*\\] \\(default\\) Chatty: line 1 \\.+</td></tr></table>.*"));
        servlet("Note", service("log(\"sorted a List<String> & more\");"));
        engine.get("/servlet/Note");
        set("SetLogging", "Flush+Log+Buffer=Flush+Log+Buffer");
        has(set("ViewLogEntries", "logfile=Servlet.log&entries=1"), "Note: sorted a List&lt;String&gt; &amp; more</td>");
        engine.get("/servlet/Chatty?n=80");
        for (int i = 0; i < 50 && log.length() < 8 * 1024 && !rolled.exists(); i++)
            Thread.sleep(100);
        assertTrue("a full buffer is written", log.length() >= 8 * 1024 || rolled.exists());
        engine.get("/servlet/Chatty?n=1");
        set("SetLogging", "Flush+Log+Buffer=Flush+Log+Buffer");
        assertTrue(rolled.length() >= 8 * 1024);
        has(page("viewlogs.html"), "<option>Servlet.log<option>Servlet.log.1<option>ServletExec.log");
    }

    @Test
    public void sessionSettingsAreUsedAndKept() throws Exception {
        servlet("Sess", service(SESS));
        engine.start();
        set("SetSession", "sessiontracking=true&cookies=true&invalidationtime=45&cookiename=mysess&cookiedomain=");
        has(prefs("session.properties"), "session.invalidationtime=2700000\n");
        Engine.Reply r = engine.get("/servlet/Sess");
        assertTrue(r.head, r.head.matches("(?s).*\r\nSet-Cookie: mysess=\\w{20}; path=/(\r\n.*|$)"));
        assertEquals("max=2700", r.body);
        restart();
        has(page("session.html"), "NAME=\"cookiename\" VALUE=\"mysess\"");
    }

    @Test
    public void vmSettingsAreWrittenAndReadBack() throws Exception {
        engine.start();
        set("SetVMSettings", "nativeStackSize=256&maxHeapSize=65536&verbose=true&path=/opt/classes&path=");
        has(read("ServletExecData/vmsettings.properties"), "maxheapsize=65536");
        has(read("ServletExecData/classpath.properties"), "classpath.0=/opt/classes");
        restart();
        String vm = page("vmsettings.html");
        has(vm, "NAME=\"nativeStackSize\" VALUE=\"256\"");
        has(vm, "name=\"verbose\" value=\"true\" checked");
        has(vm, "name=\"path\" value=\"/opt/classes\"");
    }

    @Test
    public void shutdownDestroysServletsWritesSessionsAndExits() throws Exception {
        servlet("Bye", "public void destroy() { System.out.println(\"Bye destroyed\"); }");
        servlet("Sess", service(SESS));
        engine.start();
        engine.get("/servlet/Bye");
        engine.get("/servlet/Sess");
        has(page("shutdown.html"), "Shutdown ServletExec Apache Application");
        has(set("Shutdown", "Shutdown=Shutdown"), "The ServletExec Apache application has been shutdown.");
        assertTrue(engine.waitFor(15000));
        has(engine.output.toString(), "Bye destroyed");
        assertEquals(1, new File(engine.home, "ServletExecData/default/sessionSwap").list().length);
    }

    @Test
    public void groupsAndResourcesAreSaved() throws Exception {
        engine.start();
        has(set("SetGroups", "group=staff&users=bob,+ann"), "value=\"ann,bob\"");
        has(prefs("group.properties"), "staff.users=ann,bob\n");
        set("SetResources", "resource=/secret&groups=staff&users=carl&resource=Echo&groups=&users=dan");
        has(prefs("resource.properties"), "/secret.groups=staff\n/secret.users=carl\nEcho.groups=\nEcho.users=dan\n");
    }

    private String from(String address) throws IOException {
        try (Socket s = new Socket("127.0.0.1", engine.port)) {
            s.getOutputStream().write(("GET /servlet/admin?servers.html HTTP/1.0\r\nHost: localhost\r\n\r\n"
                + address + "\r\n" + address + "\r\nlocalhost\r\n80\r\nApache/1.3.6\r\nfalse\r\n\r\n").getBytes());
            return new Engine.Reply(s.getInputStream().readAllBytes()).body;
        }
    }

    @Test
    public void adminOnlyAnswersAllowedAddresses() throws Exception {
        engine.start();
        assertEquals("ServletExec Admin Authorization Failed For Admin User. (ip=10.1.2.3)", from("10.1.2.3"));
        engine.write("ServletExecData/ServletExec.properties", "admin.allow=10.1.2.*\n");
        restart();
        has(from("10.1.2.3"), "Configure Virtual Servers");
        assertEquals("ServletExec Admin Authorization Failed For Admin User. (ip=10.1.3.3)", from("10.1.3.3"));
    }
}
