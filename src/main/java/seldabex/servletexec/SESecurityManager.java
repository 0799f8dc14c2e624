/*
 * Implements a SecurityManager that bases each decision on a thread-group name found by
 * getThreadGroupName. Names ending in "main" may do nearly everything. "RMI runtime" and "system"
 * get certain exceptions. Any other name is looked up in ServletExec.serverHosts, and the flags
 * and directory list of its ServerHostInfo grant each action; a name with no entry gets only what
 * needs no entry. The checks that take an Object context expect the String that getSecurityContext
 * returns. Thread, AWT, package access, member access, file descriptor and top-level window checks
 * grant every request.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;

public final class SESecurityManager extends SecurityManager {

  /**
   * Finds the name the checks key on. For a hierarchy system > main > host > worker, a thread in
   * worker gets "host". A thread in host also gets "host", because its great-grandparent is null.
   * A thread in main gets "main", because main has no grandparent.
   */
  private String
  getThreadGroupName(){
  	ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
  	ThreadGroup tmp;
  	ThreadGroup grandparent;
    ThreadGroup pgrandparent;
	
	tmp = threadGroup.getParent();
		
	if (tmp == null) { 
	  return threadGroup.getName();
	}
		
	grandparent = tmp.getParent();
		
	if (grandparent == null) {
	  return threadGroup.getName(); 
	}
		
	pgrandparent = grandparent.getParent();

	// On Mac OS under these server types, the MRJ AWT context group counts as "main".
	if (!ServletExec.OS.equalsIgnoreCase("Mac OS") || 
		(ServletExec.context.getServerType() != 4 && 
		 ServletExec.context.getServerType() != 6 &&
		 ServletExec.context.getServerType() != 7 &&
		 ServletExec.context.getServerType() != 5 )) {
	   if (pgrandparent == null) {
	     return threadGroup.getName();
	   }
	} else {
	  if (pgrandparent == null) {
	    if (threadGroup.getName().startsWith("com.apple.mrj.JManager.JMAWTContextImpl")) {
	      return "main";
		} else {
	      return threadGroup.getName();
		}	
	  }
	}
	
    // Walk up to the group just below the top two levels of the hierarchy.
    ThreadGroup prev;
    // Climbs until the group above tmp is the top of the tree. Starting from worker, tmp goes from
    // host to main, whose parent system has no parent, so prev, which is host, is returned.
    do{
      prev=tmp;
      tmp = tmp.getParent();
    } while(tmp.getParent().getParent() != null);
    return prev.getName();
  }

  /**
   * A null name and the main group pass, and a group without a ServerHostInfo fails. A relative
   * path is made absolute by prefixing ServletExec.WD. The path then passes if it falls under one
   * of the group's dirs, compared without regard to case, or if one of the dirs is "all". A dir
   * whose canonical path throws is skipped, not matched.
   */
  private boolean
  haveFileAccess(String f, String str){
    if(f == null) { return true; }
    if(str.endsWith("main")) { return true; }

    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);

    if(shi == null) { return false; }

    // "C:\x" and "\\host\share" keep their form, while "logs\a.txt" or a one-character name
    // becomes WD plus the name.
    if(ServletExec.OS.startsWith("Windows")) {
      // Windows: prefix the working directory unless the path is bound to a drive or is UNC
      if (f.length() < 2 || (f.charAt(1) != ':' && !f.startsWith("\\\\"))) {
        f = ServletExec.WD + f;
      }
    } else if (!f.startsWith(ServletExec.FS)) {
      // *nix
      f = ServletExec.WD + f;
    }
  
    int i;
    for(i=0; i < shi.dirs.size(); i++) {
      String dir = ((String)shi.dirs.elementAt(i)).replace('\\', '/');
      String path = f.replace('\\', '/');
      // Paths are compared in their canonical form, without "." or ".." and
      // with links resolved, and a directory holds only the paths below it.
      if(!dir.equalsIgnoreCase("all")) {
        try {
          dir = new File(dir).getCanonicalPath().replace('\\', '/');
          path = new File(f).getCanonicalPath().replace('\\', '/');
        } catch (IOException e) {
          continue;
        }
        // The trailing slash stops "/web/a/" from matching "/web/ab/x/". Adding a slash to the
        // path as well lets the directory itself, "/web/a", match as "/web/a/".
        if(!dir.endsWith("/")) { dir = dir + "/"; }
        if(!path.endsWith("/")) { path = path + "/"; }
      }

      if(dir.equalsIgnoreCase("all") ||
         path.regionMatches(true,0,dir,0,dir.length())) {
        return true;
      }
    }
    return false;
  }

  // A class loader reading a class file for the VM: the JDK 1.1 VM loaded
  // classes from the class path without calling checkRead.
  private boolean
  loadingClass(){
    // Returns true when a frame anywhere on the stack belongs to a ClassLoader subclass.
    Class[] stack = getClassContext();
    for(int i = 0; i < stack.length; i++) {
      if(ClassLoader.class.isAssignableFrom(stack[i])) { return true; }
    }
    return false;
  }

  // Code that may reach any thread group: this manager, finding a thread's
  // group name, and the JDK's own code acting for itself (in doPrivileged)
  // before any other code on the stack.
  private boolean
  systemCode(){
    // Index 0 is this method and index 1 its caller inside this class, so the scan starts at 2.
    // The first class outside a named module ends the scan with false; reaching this manager or
    // AccessController first, or reaching no such class at all, gives true.
    Class[] stack = getClassContext();
    for(int i = 2; i < stack.length; i++) {
      if(stack[i] == SESecurityManager.class || stack[i] == java.security.AccessController.class) { return true; }
      if(!stack[i].getModule().isNamed()) { return false; }
    }
    return true;
  }

  // The files of the MRJ Libraries folder (Mac OS) may be read by all; the
  // path is taken in its canonical form, so a ".." after the name leaves it.
  private boolean
  mrjLibrary(String f){
    try {
      return f.indexOf("MRJ%20Libraries") != -1 && new File(f).getCanonicalPath().indexOf("MRJ%20Libraries") != -1;
    } catch (IOException e) {
      return false;
    }
  }

  private boolean
  haveFileDescriptorAccess(FileDescriptor fd, String str){
	return true;
  }

  /**
   * Shared by checkAccept, checkListen and both checkMulticast methods; the networkingListen flag
   * grants all of them at once.
   */
  private boolean
  haveNetworkingListenAccess(String str) {
    if(str.endsWith("main")) { return true; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi != null && shi.networkingListen) { return true; }
    return false;
  }

  private boolean
  haveNetworkingConnectAccess(String str) {
    if(str.endsWith("main")) { return true; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi != null && shi.networkingConnect) { return true; }
    return false;

  }

  /**
   * Besides the listen flag, accepting is also open to the "RMI runtime" and "system" groups.
   */
  public void
  checkAccept(String host, int port) {
    String str = getThreadGroupName();
    if(!haveNetworkingListenAccess(str) && !str.equals("RMI runtime") && !str.equals("system")) {
      throw new SecurityException("security violation: can't accept socket connection from host " + host + ", port " + port + " : " + getThreadGroupName());
    }
  }

  public void
  checkAccess(Thread t) {}


  // Rights follow group names: outside the main group, code other than the
  // JDK's own may not reach the groups above its virtual server's group, where
  // a new group or thread could take any name.
  public void
  checkAccess(ThreadGroup g) {
    if(systemCode()) { return; }
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    // Climbs from the current group to the ancestor whose name getThreadGroupName reported. g is
    // refused only when it is a proper ancestor of that group; that group itself, its descendants
    // and unrelated groups pass.
    ThreadGroup own = Thread.currentThread().getThreadGroup();
    while(!own.getName().equals(str)) { own = own.getParent(); }
    if(g != own && g.parentOf(own)) {
      throw new SecurityException("security violation: can't access thread group " + g.getName() + " : " + str);
    }
  }


  public void
  checkAwtEventQueueAccess() {}

  public void
  checkConnect(String host, int port) {
    String str = getThreadGroupName();
    if(!haveNetworkingConnectAccess(str) && !str.equals("RMI runtime")) {
      throw new SecurityException("security violation: can't open connection to host " + host + ", port " + port + " : " + str);
    }
  }

  /**
   * context must be a String from getSecurityContext, otherwise the cast throws
   * ClassCastException. The connect flag and the "RMI runtime" exception are checked as in the
   * two-argument form.
   */
  public void
  checkConnect(String host, int port, Object context) {
    if(!haveNetworkingConnectAccess((String)context) && !((String)context).equals("RMI runtime")) {
      throw new SecurityException("security violation: can't open connection to host " + host + ", port " + port + " : " + context);
    }
  }

  /**
   * A group needs its classloader flag; an unknown group is refused.
   */
  public void
  checkCreateClassLoader(){
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.classloader == false) {
      throw new SecurityException("security violation: can't create a class loader : " + str);
    }
  }

  /**
   * Uses the same directory grants as reading and writing, so a group that may write a file may
   * also delete it.
   */
  public void
  checkDelete(String file) {
    if(file == null) { return; }
    if(!haveFileAccess(file, getThreadGroupName())) {
      throw new SecurityException("security violation: can't delete file " + file + " : " + getThreadGroupName());
    }
  }

  /**
   * A null command passes before the group is even looked up.
   */
  public void
  checkExec(String cmd) {
    if(cmd == null) { return; }
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.execute == false) {
      throw new SecurityException("security violation: can't create a subprocess for cmd " + cmd + " : " + str);
    }
  }

  // Only the main group (the server's own shutdown) may end the VM.
  public void
  checkExit(int i) {
    String str = getThreadGroupName();
    if(!str.endsWith("main")) {
      throw new SecurityException("security violation: can't exit the VM with status " + i + " : " + str);
    }
  }

  /**
   * "RMI runtime" may load any library without a ServerHostInfo entry; other groups outside main
   * need the link flag.
   */
  public void
  checkLink(String lib) {
    if(lib == null) { return; }
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    if(str.equals("RMI runtime")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.link == false) {
      throw new SecurityException("security violation: can't link library " + lib + " : " + str);
    }
  }

  public void
  checkListen(int port) {
    String str = getThreadGroupName();
    if(!haveNetworkingListenAccess(str)) {
      throw new SecurityException("security violation: can't listen on port " + port + " : " + getThreadGroupName());
    }
  }

  public void
  checkMemberAccess(Class clazz, int which){}


  public void
  checkMulticast(InetAddress maddr) {
    if(!haveNetworkingListenAccess(getThreadGroupName())) {
      throw new SecurityException("security violation: can't use IP multicast with " + maddr + " : " + getThreadGroupName());
    }
  }

  public void
  checkMulticast(InetAddress maddr, byte ttl) {
    if(!haveNetworkingListenAccess(getThreadGroupName())) {
      throw new SecurityException("security violation: can't use IP multicast with " + maddr + ", " + ttl + " : " + getThreadGroupName());
    }
  }

  public void
  checkPackageAccess(String pkg){
  }

  /**
   * Applies to every group, main included, since no group name is checked before the prefix test.
   */
  public void
  checkPackageDefinition(String pkg){
    if(pkg.startsWith("java.") || pkg.startsWith("sun.")) {
      throw new SecurityException("security violation: can't define classes in package " + pkg + " : " + getThreadGroupName());
    }
  }

  public void
  checkPrintJobAccess() {
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.printJobAccess == false) {
      throw new SecurityException("security violation: can't initiate a print job request : " + getThreadGroupName());
    }
  }

  /**
   * Access to the whole property set requires propertiesWrite, while single-key reads in
   * checkPropertyAccess use propertiesRead.
   */
  public void
  checkPropertiesAccess() {
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.propertiesWrite == false) {
      throw new SecurityException("security violation: can't access system properties : " + str);
    }
  }

  /**
   * The main, "RMI runtime" and "system" groups may read any key. Other groups may read the listed
   * keys, or any key when their ServerHostInfo sets propertiesRead. A group with no entry gets
   * only the listed keys.
   */
  public void
  checkPropertyAccess(String key) {
    if(key == null) { return; }
    String str = getThreadGroupName();
    if(str.endsWith("main") ||
       str.equals("RMI runtime") ||
       str.equals("system")) {
      return;
    }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(key.equals("java.version") ||
       key.equals("java.vendor")  ||
       key.equals("java.vendor.url") ||
       key.equals("java.class.version") ||
       key.equals("os.name") ||
       key.equals("os.arch") ||
       key.equals("os.version")  ||
       key.equals("file.separator") ||
       key.equals("path.separator") ||
       key.equals("line.separator") ||
       key.equals("user.language")  ||
       key.equals("user.region") ||
       key.equals("user.timezone") ||
       key.equals("file.encoding") ||
       key.equals("file.encoding.pkg") ||
      (shi != null && shi.propertiesRead)) {
      return;
    }
    throw new SecurityException("security violation: can't access system property " + key + " : " + str);
  }

  public void
  checkRead(FileDescriptor fd) {
    if(!haveFileDescriptorAccess(fd, getThreadGroupName())) {
       throw new SecurityException("security violation: can't read file descriptor " + fd + " : " + getThreadGroupName());
     }
  }

  /**
   * The "system" group and reads made while a class loader is on the stack pass first. After that,
   * the file must fall under the group's dirs or be an MRJ library file.
   */
  public void
  checkRead(String fileName) {
    if(fileName == null) { return; }
    String str = getThreadGroupName();
    if(str.equals("system")) { return; }
    if(loadingClass()) { return; }
    if(!haveFileAccess(fileName, str) && !mrjLibrary(fileName)) {
       throw new SecurityException("security violation: can't read file " + fileName + " : " + getThreadGroupName());
     }
  }

  /**
   * Same rules as the one-argument form, except that the class-loader exemption is not applied,
   * since the stack belongs to another thread's context.
   */
  public void
  checkRead(String fileName, Object context) {
    if(fileName == null) { return; }
    String str = (String)context;
    if(str.equals("system")) { return; }
    if(!haveFileAccess(fileName, str) && !mrjLibrary(fileName)) {
       throw new SecurityException("security violation: can't read file " + fileName + " : " + getThreadGroupName());
     }
  }

  public void
  checkSecurityAccess(String thing) {}

  public void
  checkSetFactory(){
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.setFactory == false) {
      throw new SecurityException("security violation: can't set factory : " + getThreadGroupName());
    }
  }

  public void
  checkSystemClipboardAccess() {
    String str = getThreadGroupName();
    if(str.endsWith("main")) { return; }
    ServerHostInfo shi = (ServerHostInfo)ServletExec.serverHosts.get(str);
    if(shi == null || shi.clipboardAccess == false) {
      throw new SecurityException("security violation: can't access system clipboard : " + getThreadGroupName());
    }
  }

  public boolean
  checkTopLevelWindow(Object window) {
    return true;
  }

  public void
  checkWrite(FileDescriptor fd) {
    if(!haveFileDescriptorAccess(fd, getThreadGroupName())) {
       throw new SecurityException("security violation: can't write to file descriptor " + fd + " : " + getThreadGroupName());
     }
  }

  /**
   * Has no MRJ library exemption, so those files can be read by every group but not written.
   */
  public void
  checkWrite(String fileName) {
    if(fileName == null) { return; }
    if(!haveFileAccess(fileName, getThreadGroupName())) {
      throw new SecurityException("security violation: can't write to file " + fileName + " : " + getThreadGroupName());
    }
  }

  /**
   * Always reports that no check is in progress.
   */
  public boolean
  getInCheck() {
    return false;
  }

  // The security context is the thread group name used by the checks above.
  public Object
  getSecurityContext() {
    return getThreadGroupName();
  }

  // The JDK's own permission checks are allowed: the checks above are the policy.
  // But outside the main group no code may replace this manager, nor code
  // other than the JDK's own suppress the access checks of reflection.
  public void
  checkPermission(java.security.Permission perm) {
    // suppressAccessChecks requested from JDK code, as systemCode judges it, passes for every
    // group. setSecurityManager passes only in main.
    if(perm.getName().equals("setSecurityManager") ||
       (perm.getName().equals("suppressAccessChecks") && !systemCode())) {
      String str = getThreadGroupName();
      if(!str.endsWith("main")) {
        throw new SecurityException("security violation: can't " + perm + " : " + str);
      }
    }
  }

  /**
   * Refuses both permission names to any non-main context, with no systemCode exemption. The
   * context must be a String, or the cast throws.
   */
  public void
  checkPermission(java.security.Permission perm, Object context) {
    if((perm.getName().equals("setSecurityManager") || perm.getName().equals("suppressAccessChecks")) &&
       !((String)context).endsWith("main")) {
      throw new SecurityException("security violation: can't " + perm + " : " + context);
    }
  }
}
