package seldabex.servletexec;

import java.io.FileDescriptor;
import java.net.InetAddress;

public final class SESecurityManager extends SecurityManager {

  private String getCallerGroupName() {
    ThreadGroup tg = Thread.currentThread().getThreadGroup();
    ThreadGroup tgp = tg.getParent();
    if (tgp == null)
      return tg.getName();
    ThreadGroup tgpp = tgp.getParent();
    if (tgpp == null)
      return tg.getName();
    ThreadGroup tgppp = tgpp.getParent();
    if ( (!ServletExec.OS.equalsIgnoreCase("Mac OS")) || ( (ServletExec.context.getServerType() != 4) &&
       (ServletExec.context.getServerType() != 6) &&
       (ServletExec.context.getServerType() != 5) ) ) {
      if (tgppp == null) {
        return tg.getName();
      }
    } else if (tgppp == null) {

      /* treat the Mac OS AWT context thread group as main */
      if (tg.getName().startsWith("com.apple.mrj.JManager.JMAWTContextImpl")) {
        return "main";
      } else {
        return tg.getName();
      }

    }

    // walk up to the group two levels below the root
    while (tgppp != null) {
      tg = tgp;
      tgp = tgpp;
      tgpp = tgppp;
      tgppp = tgpp.getParent();
    }

    return tg.getName();
  }

  private boolean isFileAllowed(String file, String threadgroupname) {
    if (file == null) {
      return true;
    }
    if (threadgroupname.endsWith("main")) {
      return true;
    }
    // check list of directories on servlet engine
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      return false;
    }
    if (ServletExec.OS.startsWith("Windows")) {
      if ( (file.length() < 2) || ( (file.charAt(1) != ':') && !file.startsWith("\\\\"))) {
        file = ServletExec.WD + file;
      }
    } else if (!file.startsWith(ServletExec.FS)) {
      file = ServletExec.WD + file;

    }
    // compare with \ changed to / in both the directory and the file
    for (int i = 0; i < hostinfo.dirs.size(); i++) {
    String dir = ( (String) hostinfo.dirs.elementAt(i)).replace('\\','/');
    String fileop = file.replace('\\','/');

      if (dir.equalsIgnoreCase("all") ||
          fileop.regionMatches(true, 0, dir, 0, dir.length())) {
        return true;
      }
    }
    return false;
  }

  private boolean isDescriptorAllowed(FileDescriptor file, String threadgroupname) {
    return true;
  }


  private boolean isListenAllowed(String threadgroupname) {

    if (threadgroupname.endsWith("main")) {
      return true;
    }

    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      return false;
    } else if (hostinfo.networkingListen) {
      return true;
    } else {
      return false;
    }
  }



  private boolean isConnectAllowed(String threadgroupname) {
    if (threadgroupname.endsWith("main")) {
      return true;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      return false;
    } else if (hostinfo.networkingConnect) {
      return true;
    } else {
      return false;
    }
  }

  public void checkAccept(String host, int port) {
    if (isListenAllowed(getCallerGroupName()) == false) {
      throw new SecurityException("security violation: can't accept socket connection from host " + host + ", port " + port + " : " + getCallerGroupName());
    }
  }

  public void checkAccess(Thread t) {
  }

  public void checkAccess(ThreadGroup g) {
  }

  public void checkAwtEventQueueAccess() {
  }

  public void checkConnect(String host, int port) {
    String tgname = getCallerGroupName();

    // the RMI runtime thread group is always allowed to connect
    if (isConnectAllowed(tgname) == false) {
      if (!tgname.equals("RMI runtime"))
        throw new SecurityException("security violation: can't open connection to host " + host + ", port " + port + " : " + tgname);
    }
  }

  public void checkConnect(String host, int port, Object context) {
    String tgname = (String) context;

    if (isConnectAllowed(tgname) == false) {
      if (!tgname.equals("RMI runtime"))
        throw new SecurityException("security violation: can't open connection to host " + host + ", port " + port + " : " + (String) context);
    }
  }

  public void checkCreateClassLoader() {
    String threadgroupname = getCallerGroupName();

    if (threadgroupname.endsWith("main")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't create a class loader : " + threadgroupname);
    } else if (hostinfo.classloader) {
      return;
    } else {
      throw new SecurityException("security violation: can't create a class loader : " + threadgroupname);
    }
  }

  public void checkDelete(String file) {
    if (file == null) {
      return;
    }
    if (isFileAllowed(file, getCallerGroupName()) == false) {
      throw new SecurityException("security violation: can't delete file " + file + " : " + getCallerGroupName());
    }
  }

  public void checkExec(String cmd) {
    if (cmd == null) {
      return;
    }
    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't create a subprocess for cmd " + cmd + " : " + threadgroupname);
    } else if (hostinfo.execute) {
      return;
    } else {
      throw new SecurityException("security violation: can't create a subprocess for cmd " + cmd + " : " + threadgroupname);
    }
  }

  public void checkExit(int status) {
    if ( (ServletExec.context.getServerType() == 5)
         ||
        (ServletExec.context.getServerType() == 4)
        ||
        (ServletExec.context.getServerType() == 6) ) {
      return;
    } else {
      throw new SecurityException("security violation: can't exit with status " + status + " : " + getCallerGroupName());
    }
  }

  public void checkLink(String lib) {
    if (lib == null) {
      return;
    }
    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    if (threadgroupname.equals("RMI runtime")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't link library " + lib + " : " + threadgroupname);
    } else if (hostinfo.link) {
      return;
    } else {
      throw new SecurityException("security violation: can't link library " + lib + " : " + threadgroupname);
    }
  }

  public void checkListen(int port) {
    String tgname = getCallerGroupName();
    if (isListenAllowed(tgname) == false) {
      throw new SecurityException("security violation: can't listen on port " + port + " : " + getCallerGroupName());
    }
  }

  public void checkMemberAccess(Class clazz, int which) {
  }

  public void checkMulticast(InetAddress maddr) {
    String tgname = getCallerGroupName();
    if (isListenAllowed(tgname) == false) {
      throw new SecurityException("security violation: can't use IP multicast with " + maddr + " : " + getCallerGroupName());
    }
  }

  public void checkMulticast(InetAddress maddr, byte ttl) {
    if (isListenAllowed(getCallerGroupName()) == false) {
      throw new SecurityException("security violation: can't use IP multicast with " + maddr + ", " + ttl + " : " + getCallerGroupName());
    }
  }

  public void checkPackageAccess(String packagename) {
  }

  public void checkPackageDefinition(String packagename) {
    if (packagename.startsWith("java.") || packagename.startsWith("sun.")) {
      throw new SecurityException("security violation: can't define classes in package " + packagename + " : " + getCallerGroupName());
    }
  }

  public void checkPrintJobAccess() {

    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't initiate a print job request : " + getCallerGroupName());
    } else if (hostinfo.printJobAccess == true) {
      return;
    } else {
      throw new SecurityException("security violation: can't initiate a print job request : " + getCallerGroupName());
    }
  }

  public void checkPropertiesAccess() {
    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't access system properties : " + threadgroupname);
    } else if (hostinfo.propertiesWrite == true) {
      return;
    } else {
      throw new SecurityException("security violation: can't access system properties : " + threadgroupname);
    }

  }

  public void checkPropertyAccess(String key) {
    if (key == null) {
      return;
    }
    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    if (threadgroupname.equals("RMI runtime")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (key.equals("java.version") || key.equals("java.vendor") ||
        key.equals("java.vendor.url") || key.equals("java.class.version")) {
      return;
    } else if (key.equals("os.name") ||
               key.equals("os.arch") || key.equals("os.version") ||
               key.equals("file.separator") || key.equals("path.separator") ||
               key.equals("line.separator")) {
      return;
    } else if (key.equals("user.language") || key.equals("user.region") ||
               key.equals("user.timezone") || key.equals("file.encoding") ||
               key.equals("file.encoding.pkg")) {
      return;
    } else if ( (hostinfo != null) && (hostinfo.propertiesRead == true)) {
      return;
    } else {
      throw new SecurityException("security violation: can't access system property " + key + " : " + threadgroupname);
    }

  }

  public void checkRead(FileDescriptor file) {
    if (isDescriptorAllowed(file, getCallerGroupName()) == false) {
      throw new SecurityException("security violation: can't read file descriptor " + file + " : " + getCallerGroupName());
    }
  }

  public void checkRead(String file) {
    if (file == null) {
      return;
    }
    // paths inside MRJ Libraries are always readable
    if (isFileAllowed(file, getCallerGroupName()) == false && file.indexOf("MRJ%20Libraries") == -1) {
      throw new SecurityException("security violation: can't read file " + file + " : " + getCallerGroupName());
    }
  }


  public void checkRead(String file, Object context) {
    if (file == null) {
      return;
    }
    if (isFileAllowed(file, (String) context) == false && file.indexOf("MRJ%20Libraries") == -1) {
      throw new SecurityException("security violation: can't read file " + file + " : " + getCallerGroupName());
    }
  }

  public void checkSecurityAccess(String target) {
  }

  public void checkSetFactory() {
    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't set factory : " + getCallerGroupName());
    } else if (hostinfo.setFactory == true) {
      return;
    } else {
      throw new SecurityException("security violation: can't set factory : " + getCallerGroupName());
    }
  }

  public void checkSystemClipboardAccess() {
    String threadgroupname = getCallerGroupName();
    if (threadgroupname.endsWith("main")) {
      return;
    }
    ServerHostInfo hostinfo;
    hostinfo = (ServerHostInfo)  ServletExec.serverHosts.get(threadgroupname);
    if (hostinfo == null) {
      throw new SecurityException("security violation: can't access system clipboard : " + getCallerGroupName());
    } else if (hostinfo.clipboardAccess == true) {
      return;
    } else {
      throw new SecurityException("security violation: can't access system clipboard : " + getCallerGroupName());
    }
  }

  // top-level windows are always allowed
  public boolean checkTopLevelWindow(Object window) {
    return true;
  }

  public void checkWrite(FileDescriptor file) {
    if (isDescriptorAllowed(file, getCallerGroupName()) == false) {
      throw new SecurityException("security violation: can't write to file descriptor " + file + " : " + getCallerGroupName());
    }
  }

  public void checkWrite(String file) {
    if (file == null) {
      return;
    }

    if (isFileAllowed(file, getCallerGroupName()) == false) {
      throw new SecurityException("security violation: can't write to file " + file + " : " + getCallerGroupName());
    }
  }


  public boolean getInCheck() {
    return inCheck;
  }

  public Object getSecurityContext() {
    return getCallerGroupName();
  }
}
