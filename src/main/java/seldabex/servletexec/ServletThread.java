/*
 * Runs one servlet lifecycle call on its own thread inside a thread group given by the caller. The
 * constructor chosen fixes the command (init, service, the SSI tag handler or destroy) and keeps
 * only the arguments that call needs. run makes that call once and then sets done. failed is set
 * when the call throws any Exception other than IOException, or any Error. Callers start the
 * thread and can poll done and failed() for the outcome.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletThread extends Thread {

    /**
     * Command codes set by the constructors and switched on in run.
     */
    private static final int INIT = 0;
    private static final int SERVICE = 1;
    private static final int SSI_TAG_HANDLER = 2;
    private static final int DESTROY = 3;
    private int command;

    private boolean failed = false;
    /**
     * Set by run after the call on every path that completes its handler, so a caller polling it
     * knows the work has ended.
     */
    public boolean done = false;
    private GenericServlet servlet;
    private ServletConfig config;
    private String name;
    private ServletRequest request;
    private ServletResponse response;
    private String ssidata;

    /**
     * Init command, which keeps the config and name used by setServletName and init.
     */
    public ServletThread(ThreadGroup threadGroup, GenericServlet servlet,
			 ServletConfig config, String name) {
	super(threadGroup, "ServletThread");
	this.servlet = servlet;
	this.config = config;
	this.name = name;
	this.command = INIT;
    }

    public ServletThread(ThreadGroup threadGroup, GenericServlet servlet,
			 ServletRequest request, ServletResponse response) {
	super(threadGroup, "ServletThread");
	this.servlet = servlet;
	this.request = request;
	this.response = response;
	this.command = SERVICE;
    }

    /**
     * SSI command: data becomes the third argument of ssiTagHandler. The servlet must be an
     * SSIServlet and the request and response HTTP ones, or run fails with a ClassCastException
     * and sets failed.
     */
    public ServletThread(ThreadGroup threadGroup, GenericServlet servlet,
			 ServletRequest request, ServletResponse response,
			 String data) {
	super(threadGroup, "ServletThread");
	this.servlet = servlet;
	this.request = request;
	this.response = response;
	this.ssidata = data;
	this.command = SSI_TAG_HANDLER;
    }

    /**
     * Destroy command, which needs only the servlet.
     */
    public ServletThread(ThreadGroup threadGroup, GenericServlet servlet) {
	super(threadGroup, "ServletThread");
	this.servlet = servlet;
	this.command = DESTROY;
    }

    public boolean failed() {
	return this.failed;
    }

    /**
     * Calls a public setServletName(String) on the servlet's class through reflection. getMethod
     * throws when no such method exists, and that, a null name, or any failure inside the call is
     * swallowed, so init still goes ahead.
     */
    public static void setServletName(GenericServlet servlet, String name) {
	try {
	    Method method =
		servlet.getClass().getMethod("setServletName",name.getClass());
	    if (method != null)
		method.invoke(servlet, name);
	} catch (Exception e) {}
    }

    public void run() {
	try {
	    switch (command) {
	    case INIT:
		setServletName(servlet, name);
		servlet.init(config);
		break;
	    case SERVICE:
		servlet.service(request, response);
		break;
	    case SSI_TAG_HANDLER:
		((SSIServlet)servlet).ssiTagHandler(
			    (HttpServletRequest)request,
			    (HttpServletResponse)response, ssidata);
		break;
	    case DESTROY:
		servlet.destroy();
		break;
	    default:
		System.out.println(new StringBuffer("ServletExec:  ServletThread received bad command: ").append(command).toString());
	    }
	    done = true;
	} catch (IOException e) {
	    // An IOException whose message ends in 35, 69 or 70 is neither logged nor traced. Other
	    // IOExceptions are logged by command, but failed stays false for every IOException.
	    boolean ignore = false;
	    String msg = e.getMessage();
	    if (msg != null) {
		ignore = msg.endsWith("35") || msg.endsWith("69") ||
			 msg.endsWith("70");
	    }
	    if (!ignore) {
		switch (command) {
		case INIT:
		    System.out.println(new StringBuffer("ServletExec: the init method of ").append(servlet.getClass().getName()).append(" threw an exception: ").append(e).toString());
		    break;
		case SERVICE:
		    System.out.println(new StringBuffer("ServletExec: the service method of ").append(servlet.getClass().getName()).append(" threw an exception: ").append(e).toString());
		    break;
		case SSI_TAG_HANDLER:
		    System.out.println(new StringBuffer("ServletExec: the tag handler method of SSIServlet threw an exception: ").append(e).toString());
		    break;
		case DESTROY:
		    System.out.println(new StringBuffer("ServletExec: the destroy method of ").append(servlet.getClass().getName()).append(" threw an exception: ").append(e).toString());
		    break;
		default:
		    System.out.println(new StringBuffer("ServletExec: ServletThread.run() exception: ").append(e).toString());
		}
		e.printStackTrace();
	    }
	    done = true;
	} catch (Exception e) {
	    switch (command) {
	    case INIT:
		System.out.println(new StringBuffer("ServletExec: the init method of ").append(servlet.getClass().getName()).append(" threw an exception: ").append(e).toString());
		break;
	    case SERVICE:
		System.out.println(new StringBuffer("ServletExec: the service method of ").append(servlet.getClass().getName()).append(" threw an exception: ").append(e).toString());
		break;
	    case SSI_TAG_HANDLER:
		System.out.println(new StringBuffer("ServletExec: the tag handler method of SSIServlet threw an exception: ").append(e).toString());
		break;
	    case DESTROY:
		System.out.println(new StringBuffer("ServletExec: the destroy method of ").append(servlet.getClass().getName()).append(" threw an exception: ").append(e).toString());
		break;
	    default:
		System.out.println(new StringBuffer("ServletExec: ServletThread.run() exception: ").append(e).toString());
	    }
	    e.printStackTrace();
	    failed = true;
	    done = true;
	} catch (Error e) {
	    switch (command) {
	    case INIT:
		System.out.println(new StringBuffer("ServletExec: the init method of ").append(servlet.getClass().getName()).append(" threw an error: ").append(e).toString());
		break;
	    case SERVICE:
		System.out.println(new StringBuffer("ServletExec: the service method of ").append(servlet.getClass().getName()).append(" threw an error: ").append(e).toString());
		break;
	    case SSI_TAG_HANDLER:
		System.out.println(new StringBuffer("ServletExec: the tag handler method of SSIServlet threw an exception: ").append(e).toString());
		break;
	    case DESTROY:
		System.out.println(new StringBuffer("ServletExec: the destroy method of ").append(servlet.getClass().getName()).append(" threw an error: ").append(e).toString());
		break;
	    default:
		System.out.println(new StringBuffer("ServletExec: ServletThread.run() error: ").append(e).toString());
	    }
	    e.printStackTrace();
	    failed = true;
	    done = true;
	}
    }
}
