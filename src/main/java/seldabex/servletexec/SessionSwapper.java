/*
 * A background thread, started at minimum priority by its constructor, that trims in-memory
 * sessions. Each pass sleeps for the swap interval and then swaps out the oldest session until the
 * count no longer exceeds maxresidents. While sessions are disabled, it suspends itself until
 * another thread resumes it, then checks again. ThreadDeath ends the loop, and any other Exception
 * or Error is logged before the next pass.
 */
package seldabex.servletexec;

public final class SessionSwapper extends Thread {

    SEHttpSessionContext sessionContext;

    public SessionSwapper(SEHttpSessionContext sessionContext) {
	this.sessionContext = sessionContext;
	setPriority(Thread.MIN_PRIORITY);
	start();
    }

    public void run() {
	while (true) {
	    try {
		while (!sessionContext.getSessionsEnabled()) {
		    suspend();
		}
		sleep(sessionContext.getSwapinterval());
		while (sessionContext.getNumMemSessions() >
		       sessionContext.getMaxresidents()) {
		    sessionContext.swapOldestSession();
		}
	    }
	    catch (ThreadDeath d) {
		return;
	    }
	    catch (Exception e) {
		System.out.println(new StringBuffer("ServletExec: SessionSwapper.run() exception: ").append(e).toString());
		e.printStackTrace();
	    }
	    catch (Error e) {
		System.out.println(new StringBuffer("ServletExec: SessionSwapper.run() error: ").append(e).toString());
		e.printStackTrace();
	    }
	}
    }
}
