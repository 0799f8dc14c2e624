/*
 * Starts itself on construction, sleeps the given milliseconds while ignoring any exception or
 * error, then exits the JVM.
 */
package seldabex.servletexec;

public final class ShutdownThread extends Thread {

    private long sleepTime;

    public ShutdownThread(long sleepTime) {
	this.sleepTime = sleepTime;
	start();
    }

    public void run() {
	try {
	    this.sleep(sleepTime);
	} catch (Exception e) {
	} catch (Error e) {
	}
	System.exit(0);
    }
}
