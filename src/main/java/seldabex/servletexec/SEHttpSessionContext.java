/*
 * Manages the HTTP sessions of one server host: it creates sessions with random ids, expires idle
 * ones on its own low-priority thread, and swaps session values to disk and back. Every live
 * session stays in the sessions table, and a marker in swappedSessions shows that its values
 * currently live in a ".data" file under swapFolder. Settings come from session.properties, or are
 * migrated from an older Session.pref, in the constructor before the swap folder is computed. At
 * startup, swap files left behind are either reloaded as swapped sessions or deleted. Shutdown
 * stops both threads and either writes resident sessions to disk or discards every session's
 * values.
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public final class SEHttpSessionContext
		extends Thread
		implements HttpSessionContext
{
	/**
	 * Maps a session id to its SEHttpSession for every live session, resident or swapped, so
	 * getNumMemSessions subtracts the swapped count to get the resident count.
	 */
	private Hashtable          sessions          = new Hashtable();
	/**
	 * Maps a session id to an empty-string marker; a key present means that session's serialized
	 * values sit in swapFolder+id+".data" and not in memory.
	 */
	private Hashtable          swappedSessions   = new Hashtable();
	/**
	 * Counter encoded into the tail of each new id; nextSessionId wraps it back to 1 after
	 * Integer.MAX_VALUE so it never turns negative.
	 */
	private int                nextId            = 0;

    /**
     * Milliseconds the expiry thread sleeps between scans.
     */
    private int                inavalidationinterval= 10000;
    private int                swapinterval         = 10000;
    private boolean            persistence          = true;
    private String             swapdirectory        = "sessionSwap";
    /**
     * Resident-session limit, read from and written to the preferences with the other settings.
     */
    private int                maxresidents         = 1024;
    /**
     * Idle time in milliseconds before expiry; the default 1800000 is 30 minutes.
     */
    private int                invalidationtime     = 1800000;

    private boolean            cookies              = true;
    private boolean            urlrewriting         = false;
    private boolean            protocolswitchrewriting= false;
    private boolean            sessionsEnabled      = true;

    private String             cookieName           = "sesessionid";
    private String             cookieComment        = "ServletExec Session Tracking Cookie";
    private String             cookieDomain         = null;
    /**
     * Written to the preferences as-is; -1 is the default.
     */
    private int                cookieMaxAge         = -1;
    private String             cookiePath           = "/";
    private boolean            cookieSecure         = false;
    
    private String             serverHost;
    /**
     * Full swap path ending in the file separator, so callers just append id+".data"; it is set in
     * the constructor and again in setSwapdirectory.
     */
    private String             swapFolder;
    
    public String getCookieName() { return cookieName; }
    public String getCookieComment() { return cookieComment; }
    public String getCookieDomain() { return cookieDomain; }
    public int getCookieMaxAge() { return cookieMaxAge; }
    public String getCookiePath() { return cookiePath; }
    public boolean getCookieSecure() { return cookieSecure; }

    public void setCookieName(String s) { cookieName=s; }
    public void setCookieComment(String s) { cookieComment=s; }
    public void setCookieDomain(String s) { cookieDomain=s; }
    public void setCookieMaxAge(int n) { cookieMaxAge=n; }
    public void setCookiePath(String s) { cookiePath=s; }
    public void setCookieSecure(boolean b) { cookieSecure=b; }

    public int getInavalidationInterval() { return inavalidationinterval; }
    public int getSwapinterval() { return swapinterval; }
    public boolean getPersistence() { return persistence; }
    public String getSwapdirectory() { return swapdirectory; }
    public int getMaxresidents() { return maxresidents; }
    public int getInvalidationtime() { return invalidationtime; }
    
    public boolean getCookiesEnabled() { return cookies; }
    public boolean getUrlrewriting() { return urlrewriting; }
    public boolean getProtocolswitchrewriting() { return protocolswitchrewriting; }
    public boolean getSessionsEnabled() { return sessionsEnabled; }

    public void setInavalidationInterval(int n) { inavalidationinterval=n; }
    public void setSwapinterval(int n) { swapinterval=n; }
    public void setPersistence(boolean b) { persistence=b; }
    /**
     * Recomputes swapFolder under the host's preference folder and creates it, only logging if
     * that fails. Swap files of the sessions marked as swapped are then renamed into the new
     * folder; the loop condition skips the moves when the path has not changed.
     */
    public void setSwapdirectory(String s)
    {
        String oldFolder = swapFolder;
        swapdirectory=s;
        swapFolder =ServletExec.prefFolder+serverHost+ServletExec.FS+swapdirectory+ServletExec.FS;
        File directory = new File(swapFolder);
        directory.mkdirs();
        if(!directory.exists()) {
                System.out.println("ServletExec:  Failed to create \""+swapFolder+"\"");
        } else if(!directory.canWrite()) {
                System.out.println("ServletExec:  Need write access to \""+swapFolder+"\"");
        }
        // move the swapped out sessions along, else their lookups find no file
        Enumeration e = swappedSessions.keys();
        while(e.hasMoreElements() && !swapFolder.equals(oldFolder)) {
            String id = (String)e.nextElement();
            (new File(oldFolder+id+".data")).renameTo(new File(swapFolder+id+".data"));
        }
    }
    public void setMaxresidents(int n) { maxresidents=n; }
    public void setInvalidationtime(int n) { invalidationtime=n; }
    public void setCookiesEnabled(boolean b) { cookies=b; }
    public void setUrlrewriting(boolean b) { urlrewriting=b; }
    public void setProtocolswitchrewriting(boolean b) { protocolswitchrewriting=b; }

    /**
     * Enabling resumes both this expiry thread and the swapper, which suspend themselves while
     * sessions are off. The flag is set before resume() so the run loop does not see the old false
     * value and suspend again; disabling only clears the flag and the thread suspends on its next
     * pass.
     */
    public void setSessionsEnabled(boolean b)
    {
        if(sessionsEnabled!=b) {
            if(b) {
                sessionsEnabled=b;
                resume();
                swapper.resume();
            }
        }
        sessionsEnabled=b;
    }
    
   /**
    * Number of characters in the session id.
    */
   public final static int SESSIONIDLEN = 20;

   /**
    * Shared by every context; nextSessionId draws one index per character of the random prefix
    * from it.
    */
   private static final SecureRandom idRandom = new SecureRandom();
   /**
    * 62 letters and digits; each prefix character is picked uniformly from this set.
    */
   private static final String ID_CHARS =
       "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

   /**
    * Constructor.
    */
   public SEHttpSessionContext(String host)
   {
       // Must be set before ReadSessionPrefs and the swapFolder path, since both build file paths
       // from the host name.
       serverHost=host;
       
       ReadSessionPrefs(serverHost);

       // Computed after the preferences are read because session.swapdirectory may replace the
       // default directory name.
       swapFolder =ServletExec.prefFolder+serverHost+ServletExec.FS+swapdirectory+ServletExec.FS;
       File dir = new File(swapFolder);
       dir.mkdirs();
       if(!dir.exists()) {
            System.out.println("ServletExec:  Failed to create \""+swapFolder+"\"");
       } else if(!dir.canWrite() && ServletExec.context.getServerType()!=5) {
            System.out.println("ServletExec:  Need write access to \""+swapFolder+"\"");
       }
       // Swapped sessions from an earlier run are reloaded before the expiry thread starts, so its
       // first scan already sees them.
       InitSwappedSessions();
       // The swapper must exist before start() and before any call to setSessionsEnabled or
       // Shutdown, which call methods on it.
       swapper = new SessionSwapper(this);
       setPriority(Thread.MIN_PRIORITY);
       start();
   }

   /**
    * Thread run method.
    */
   public void run()
   {
      while (true) {
         try {
            // With sessions off the thread suspends itself; setSessionsEnabled(true) resumes it
            // and the loop continues with a fresh sleep.
            if(!sessionsEnabled) {
                suspend();
                continue;
            }
            Thread.sleep(inavalidationinterval);
            // Scans every session, swapped ones included, since they remain in the sessions table.
            Enumeration e = getIds();
            long now = System.currentTimeMillis();
            while(e.hasMoreElements()) {
               String id = (String)e.nextElement();
               HttpSession session =
               		(HttpSession)sessions.get(id);
               // Example: with invalidationtime 1800000 and a last access at 1000000, the session
               // is invalidated on the first scan at or after 2800000.
               if (now >= session.getLastAccessedTime()+invalidationtime) {
                  session.invalidate();
               }
            }
         }
         catch(ThreadDeath e) {
            return;
         }
         catch(Exception e) {
            System.out.println("ServletExec: SEHttpSessionContext.run() exception: "+e);
            e.printStackTrace();
         }
         catch(Error e) {
            System.out.println("ServletExec: SEHttpSessionContext.run() error: "+e);
            e.printStackTrace();
         }
      }
   }

   public int getNumMemSessions()
   {
       return sessions.size()-swappedSessions.size();
   }
   
   /**
    * Finds the resident session with the smallest last-access time and writes it to its swap file
    * as two objects, the session and then its serialized values. Its in-memory values are then
    * replaced by an empty table and the id is marked as swapped. An IOException during either
    * write leaves the values and the marker unchanged, so the session stays resident. With no
    * resident sessions nothing is written.
    */
   public void swapOldestSession()
   {
       String oldestId=null;
       // Starting at Long.MAX_VALUE makes the first resident session examined the initial
       // candidate.
       long oldestAccess=Long.MAX_VALUE;
       Enumeration e = getIds();
       while(e.hasMoreElements()) {
               String id = (String)e.nextElement();
               if(swappedSessions.get(id)==null) {
                   HttpSession session =
               		(HttpSession)sessions.get(id);
                   long access=session.getLastAccessedTime();
                   if(access<oldestAccess) {
                       oldestId=id;
                       oldestAccess=access;
                   }
               }
        }
        if(oldestId!=null) {
            File f = new File(swapFolder+oldestId+".data");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f); 
                ObjectOutputStream os = new ObjectOutputStream(fos);
                SEHttpSession session = (SEHttpSession) getSession(oldestId);
                os.writeObject(session);
                os.writeObject(session.getValuesSer());
                session.setValuesSer(new Hashtable());
                swappedSessions.put(oldestId,"");
                os.close();
                fos.close();
            }
            catch(IOException ioe) {
                System.out.println("ServletExec:  exception writing session "+
                                    oldestId+" : "+ioe);
                ioe.printStackTrace();
                try {
                    if(fos!=null) {
                        fos.close();
                    }
                } catch(IOException ce) { }
            }
        }
   }
   
   public Enumeration getIds()
   {
           return sessions.keys();
   }

    /**
     * Synchronized so a swapped session is read back by one caller at a time; reading it in
     * removes the marker and the file, so later calls get the resident object. Returns null for an
     * unknown id.
     */
    public synchronized HttpSession getSession(String id)
    {
        if(swappedSessions.get(id)==null) {
            return (HttpSession)sessions.get(id);
        } else {
            return getSwappedSession(id);
        }
    }
    
    /**
     * Restores the values of a swapped session from its file into the session object already held
     * in the sessions table. A missing file drops the session from both tables and returns null. A
     * read failure invalidates the session and returns null. In every case that reaches the end,
     * the marker is removed and the file deleted.
     */
    private HttpSession getSwappedSession(String id)
    {
            File f = new File(swapFolder+id+".data");
            if(!f.exists()) {
                sessions.remove(id);
                swappedSessions.remove(id);
                return null;
            }
            SEHttpSession session = (SEHttpSession)sessions.get(id);
            FileInputStream fis = null;
            ObjectInputStream is = null;
            try {
                fis = new FileInputStream(f);
                is = new ObjectInputStream(fis); 
                // The stored session object is skipped; only its values are restored
                is.readObject();
                session.setValuesSer((Hashtable) is.readObject());
                is.close();
                fis.close();
            }
            catch(Exception ioe) {
                try {
                    if(is!=null) {
                        is.close();
                    }
                    if(fis!=null) {
                        fis.close();
                    }
                    is=null;
                    fis=null;
                } catch(Exception e) { }
                session.invalidate();
                session=null;
            }
            swappedSessions.remove(id);
            f.delete();
            return session;
    }

    /**
     * Returns null while sessions are disabled; otherwise registers a new session under a fresh id
     * and appends that id to the caller's buffer as a second result.
     */
    public HttpSession createSession(StringBuffer id)
    {
        if(!sessionsEnabled) {
            return null;
        }
        String newId=nextSessionId();
        SEHttpSession session = new SEHttpSession(this, newId);
        sessions.put(newId, session);
        id.append(newId);
        return session;
    }

    /**
     * For a swapped session the values are first read back from disk, which also deletes the swap
     * file, and then removed through removeValuesSer before the session leaves the table.
     */
    public void removeSession(String id)
    {
        if( (swappedSessions.remove(id))!=null) {
            SEHttpSession session = (SEHttpSession) getSwappedSession(id);
            if(session!=null) {
                session.removeValuesSer();
            }
        }
        sessions.remove(id);
    }

   /**
    * Builds an id of 10 random characters followed by the encoded counter, with '/' in the encoded
    * part replaced by '-'.
    */
   private String nextSessionId()
   {
      StringBuffer sb = new StringBuffer( SESSIONIDLEN );
      StringBuffer encodeBuffer = new StringBuffer( 10 );
      // The id is a random prefix followed by the encoded counter value.
      if (nextId < Integer.MAX_VALUE) {
         nextId++;
      }
      else {
         nextId = 1;
      }
      // Build a random prefix of 10 characters.
      for (int i=0; i<10; i++) {
         sb.append(ID_CHARS.charAt(idRandom.nextInt(ID_CHARS.length())));
      }
      String id = String.valueOf( nextId );
      int idLen = id.length();
      // Left-pads the counter with zeros to 10 digits: for nextId 42, idLen is 2, the loop adds 8
      // zeros, and "0000000042" is encoded.
      for (int i=10; i>idLen; i--) {
         encodeBuffer.append('0');
      }
         encodeBuffer.append(id);
         sb.append( Encrypt.encode(
           encodeBuffer.toString()).replace('/','-') );
      return sb.toString();
   }

    /**
     * Header comments written at the top of session.properties; the keys listed match those parsed
     * by UpdateSessionPrefs and written by WriteSessionPrefs.
     */
    private static final String sessionHdr = 
	"# \n" + 
	"\n" +
	"# This file contains the Session Tracking settings.\n" +
	"# \n" +
	"# session.inavalidationinterval  - interval in msecs for checking if sessions are invalid\n" +
	"# session.swapinterval           - interval in msecs for checking if too many sessions are in memory\n" +
	"# session.persistence            - enables/disables restoring of sessions after a server restart\n" +
	"# session.swapdirectory          - directory where sessions are stored when they are swapped out\n" +
	"# session.maxresidents           - the number of sessions allowed to be in memory at one time\n" +
	"# session.invalidationtime       - time in msecs a session can be unused before being invalidated\n" +
	"# enable.sessions                - enables/disables session tracking\n" +
	"# enable.cookies                 - enables/disables use of Cookies for sending session ID\n" +
	"# enable.urlrewriting            - enables/disables URL Rewriting for sending session ID\n" +
	"# enable.protocolswitchrewriting - enables/disables URL Rewriting on a protocol switch\n" +
	"# session.cookie.name            - named used for session ID Cookie\n" +
	"# session.cookie.comment         - comment sent with session ID Cookie\n" +
	"# session.cookie.domain          - domain sent with session ID Cookie\n" +
	"# session.cookie.maxage          - maximum age of the session ID Cookie\n" +
	"# session.cookie.path            - path sent with session ID Cookie\n" +
        "# session.cookie.secure          - if true, secure field is sent with session ID Cookie\n";
        
    /**
     * Applies each known key of a session.properties file and ignores unknown keys. A boolean
     * setting is true only for a value equal to "true" ignoring case and false for any other
     * value. An integer that fails to parse is logged and the field keeps its previous value.
     */
    private void UpdateSessionPrefs(Properties props)
    {
	    Enumeration keys = props.keys();
	    
	    while(keys.hasMoreElements()) {
	        String key = (String)keys.nextElement();
		String v = (String)props.get(key);
		if(key.equals("session.inavalidationinterval")) {
		    try
		    {
			inavalidationinterval=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.inavalidationinterval"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(key.equals("session.swapinterval")) {
		    try
		    {
			swapinterval=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.swapinterval"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(key.equals("session.persistence")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			persistence=true;
		    }
		    else
		    {
			persistence=false;
		    }
		}
		else if(key.equals("session.swapdirectory")) {
		    swapdirectory=v;
		}
		else if(key.equals("session.maxresidents")) {
		    try
		    {
			maxresidents=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.maxresidents"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(key.equals("session.invalidationtime")) {
		    try
		    {
			invalidationtime=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.invalidationtime"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(key.equals("enable.sessions")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			sessionsEnabled=true;
		    }
		    else
		    {
			sessionsEnabled=false;
		    }
		}
		else if(key.equals("enable.cookies")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			cookies=true;
		    }
		    else
		    {
			cookies=false;
		    }
		}
		else if(key.equals("enable.urlrewriting")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			urlrewriting=true;
		    }
		    else
		    {
			urlrewriting=false;
		    }
		}
		else if(key.equals("enable.protocolswitchrewriting")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			protocolswitchrewriting=true;
		    }
		    else
		    {
			protocolswitchrewriting=false;
		    }
		}
		else if(key.equals("session.cookie.name")) {
		    cookieName=v;
		}
		else if(key.equals("session.cookie.comment")) {
		    cookieComment=v;
		}
		else if(key.equals("session.cookie.domain")) {
		    // The literal "null" leaves the domain unchanged; WriteSessionPrefs writes a null
		    // domain as that same text, so a saved null reads back as null.
		    if(!v.equals("null")) {
			cookieDomain=v;
		    }
		}
		else if(key.equals("session.cookie.maxage")) {
		    try
		    {
			cookieMaxAge=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.cookie.maxage"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(key.equals("session.cookie.path")) {
		    cookiePath=v;
		}
		else if(key.equals("session.cookie.secure")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			cookieSecure=true;
		    }
		    else
		    {
			cookieSecure=false;
		    }
		}
	    } // end while
	return;
    }
    
    /**
     * Prefers the new-style properties file; if it cannot be read, parses the old Session.pref,
     * deletes it and rewrites the settings in the new format. If neither file exists, the defaults
     * are written out as a new session.properties.
     */
    private void ReadSessionPrefs( String host )
    {
        String oldStyleFile=ServletExec.prefFolder+host+ServletExec.FS+"Session.pref";
        String newStyleFile=ServletExec.prefFolder+host+ServletExec.FS+"session.properties";
        Properties props = new Properties();
        if(ServletExec.ReadProperties(props, newStyleFile)) {
            UpdateSessionPrefs( props );
            return;
        }
        
	String configText = ServletExec.ReadFile(oldStyleFile);
	if(configText == null) {
		// No old-style file either, so write
		// one with the default prefs.
		WriteSessionPrefs();
		return;
	}
	// Splits on '=', CR and LF and reads tokens in key/value pairs; the tokenizer drops empty
	// tokens, so every key needs a non-empty value or the pairs shift.
	StringTokenizer st = new StringTokenizer(configText,"=\r\n");
	while(st.hasMoreTokens()) {
		String k = st.nextToken();
		if(!st.hasMoreTokens()) {
			// A key with no value stops parsing early, which also skips deleting the old file and
			// writing the new one.
			return;
		}
		String v = st.nextToken();
		if(k.equals("session.inavalidationinterval")) {
		    try
		    {
			inavalidationinterval=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.inavalidationinterval"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(k.equals("session.swapinterval")) {
		    try
		    {
			swapinterval=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.swapinterval"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(k.equals("session.persistence")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			persistence=true;
		    }
		    else
		    {
			persistence=false;
		    }
		}
		else if(k.equals("session.swapdirectory")) {
		    swapdirectory=v;
		}
		else if(k.equals("session.maxresidents")) {
		    try
		    {
			maxresidents=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.maxresidents"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(k.equals("session.invalidationtime")) {
		    try
		    {
			invalidationtime=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.invalidationtime"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(k.equals("enable.sessions")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			sessionsEnabled=true;
		    }
		    else
		    {
			sessionsEnabled=false;
		    }
		}
		else if(k.equals("enable.cookies")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			cookies=true;
		    }
		    else
		    {
			cookies=false;
		    }
		}
		else if(k.equals("enable.urlrewriting")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			urlrewriting=true;
		    }
		    else
		    {
			urlrewriting=false;
		    }
		}
		else if(k.equals("enable.protocolswitchrewriting")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			protocolswitchrewriting=true;
		    }
		    else
		    {
			protocolswitchrewriting=false;
		    }
		}
		else if(k.equals("session.cookie.name")) {
		    cookieName=v;
		}
		else if(k.equals("session.cookie.comment")) {
		    cookieComment=v;
		}
		else if(k.equals("session.cookie.domain")) {
		    if(!v.equals("null")) {
			cookieDomain=v;
		    }
		}
		else if(k.equals("session.cookie.maxage")) {
		    try
		    {
			cookieMaxAge=Integer.parseInt(v);
		    }
		    catch(NumberFormatException e)
		    {
			System.out.println("ServletExec: Illegal session.cookie.maxage"+
					    " value in preferences: "+e.getMessage());
			e.printStackTrace();
		    }
		}
		else if(k.equals("session.cookie.path")) {
		    cookiePath=v;
		}
		else if(k.equals("session.cookie.secure")) {
		    if(v.equalsIgnoreCase("true"))
		    {
			cookieSecure=true;
		    }
		    else
		    {
			cookieSecure=false;
		    }
		}
	    }
            (new File(oldStyleFile)).delete();
       // Migration step: the settings just read, plus defaults for any keys not found, are saved
       // as session.properties so the next start takes the first branch.
       WriteSessionPrefs();
    }

    /**
     * Writes every setting as key=value after the header, overwriting session.properties; an
     * existing read-only file is left alone and only reported.
     */
    public void WriteSessionPrefs()
    {
	try
	{
		// write new style session.properties file
                String pf=ServletExec.prefFolder+serverHost+ServletExec.FS+"session.properties";
                File file = new File(pf);
		if(file.exists() && file.canWrite()==false) {
                    System.out.println("ServletExec: Couldn't write to existing file: "+pf);
		    return;
		}
            	FileOutputStream fos = new FileOutputStream(file);
            	PrintStream strm = new PrintStream(fos);
		strm.print(sessionHdr);
		strm.print("session.inavalidationinterval="+inavalidationinterval+"\n");
		strm.print("session.swapinterval="+swapinterval+"\n");
		strm.print("session.persistence="+persistence+"\n");
		strm.print("session.swapdirectory="+swapdirectory+"\n");
		strm.print("session.maxresidents="+maxresidents+"\n");
		strm.print("session.invalidationtime="+invalidationtime+"\n");
		strm.print("enable.sessions="+sessionsEnabled+"\n");
		strm.print("enable.cookies="+cookies+"\n");
		strm.print("enable.urlrewriting="+urlrewriting+"\n");
		strm.print("enable.protocolswitchrewriting="+protocolswitchrewriting+"\n");
		strm.print("session.cookie.name="+cookieName+"\n");
		strm.print("session.cookie.comment="+cookieComment+"\n");
		strm.print("session.cookie.domain="+cookieDomain+"\n");
		strm.print("session.cookie.maxage="+cookieMaxAge+"\n");
		strm.print("session.cookie.path="+cookiePath+"\n");
		strm.print("session.cookie.secure="+cookieSecure+"\n");
		strm.close();
		fos.close();
		// The finished file is passed to a ServletExec helper only after both streams are closed.
		ServletExec.setToWebSTARCreator(file);
	}
	catch(Exception e)
	{
		System.out.println("ServletExec: WriteSessionPrefs exception: "+e);
		e.printStackTrace();
	}
    }
    
    /**
     * Scans swapFolder for ".data" files; with sessions or persistence disabled they are deleted,
     * otherwise each one is registered as a swapped session. A folder that cannot be listed is
     * skipped.
     */
    private void InitSwappedSessions()
    {
        File dir=new File(swapFolder);
        String list[]=dir.list();
        if(list==null) {
            return;
        }
        for(int i=0;i<list.length;i++) {
            if(list[i].endsWith(".data")) {
                if(!sessionsEnabled || !persistence) {
                    (new File(swapFolder+list[i])).delete();
                } else {
                    // Strips the 5-character ".data" suffix, so "abc.data" yields the id "abc".
                    getSwappedSessionInfo(list[i].substring(0,list[i].length()-5));
                }
            }
        }
    }
    
    /**
     * Reads only the first object, the session, from the swap file; it is rebound to this context,
     * given empty value tables and marked as swapped, and its values stay on disk until getSession
     * reads them back. An unreadable file is deleted and no session is registered.
     */
    private void getSwappedSessionInfo(String id)
    {
            File f = new File(swapFolder+id+".data");
            if(!f.exists()) {
                return;
            }
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                ObjectInputStream is = new ObjectInputStream(fis); 
                SEHttpSession session = (SEHttpSession) is.readObject();
                session.setContext(this);
                session.setValuesUnSer(new Hashtable());
                session.setValuesSer(new Hashtable());
                sessions.put(id,session);
                swappedSessions.put(id,"");
                is.close();
                fis.close();
            }
            catch(Exception ioe) {
                System.out.println("ServletExec:  exception reading session "+id+" : "+ioe);
                try {
                    if(fis!=null) {
                        fis.close();
                    }
                } catch(IOException e) { }
                f.delete();
            }
    }
    
    private SessionSwapper swapper;
    
    /**
     * Stops the expiry thread and the swapper first, so neither touches the tables while they are
     * saved or cleared.
     */
    public void Shutdown()
    {
        stop();
        swapper.stop();
        if(!sessionsEnabled) {
            return;
        }
        // With persistence on, unserializable values are dropped and each resident session is
        // written in the same two-object format swapOldestSession uses; swapped sessions already
        // have their file, which InitSwappedSessions reloads at the next start.
        if(persistence) {       
            Enumeration e = getIds();
            while(e.hasMoreElements()) {
               String id = (String)e.nextElement();
               SEHttpSession session = (SEHttpSession)sessions.get(id);
               session.removeValuesUnser();
               if(swappedSessions.get(id)==null) {
                    File f = new File(swapFolder+id+".data");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(f); 
                        ObjectOutputStream os = new ObjectOutputStream(fos);
                        os.writeObject(session);
                        os.writeObject(session.getValuesSer());
                        os.close();
                        fos.close();
                    }
                    catch(IOException ioe) {
                        System.out.println("ServletExec:  exception writing session "+id+" : "+ioe);
                        ioe.printStackTrace();
                        try {
                            if(fos!=null) {
                                fos.close();
                            }
                        } catch(IOException ce) { }
                    }
                } 
            }
        } else {
            // Without persistence, getSession reads each swapped session back in, which deletes
            // its file, and then both kinds of values are removed so no session survives the
            // restart.
            Enumeration e = getIds();
            while(e.hasMoreElements()) {
               String id = (String)e.nextElement();
               SEHttpSession session = (SEHttpSession)getSession(id);
               session.removeValuesUnser();
               session.removeValuesSer();
            }
        }
    }
}
