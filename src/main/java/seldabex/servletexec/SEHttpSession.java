/*
 * Implements a servlet session that keeps its attributes in two Hashtables, split by whether each
 * value is Serializable or Externalizable. The constructor records the creation time and the first
 * access time, and it decides on URL rewriting at once when the context has cookies turned off.
 * The context and both tables are transient, so only the id, the times and the tracking flags are
 * serialized; setContext, setValuesSer and setValuesUnSer put the rest back afterwards. putValue,
 * removeValue and invalidate send HttpSessionBindingListener events, and the javax.servlet 2.2
 * attribute methods pass through to the value methods.
 */
package seldabex.servletexec;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public final class SEHttpSession implements HttpSession, Serializable {

  private transient HttpSessionContext context = null;
  /**
   * Holds values that are neither Serializable nor Externalizable. A name lives in at most one of
   * the two tables, because putValue first removes the name and then clears it from the other
   * table.
   */
  private transient Hashtable valuesUnSer = new Hashtable();
  /**
   * Holds the Serializable or Externalizable values; getValue looks here before it looks in
   * valuesUnSer.
   */
  private transient Hashtable valuesSer = new Hashtable();
  private String sessionId;
  private long creationTime;
  private long accessedTime;
  /**
   * Starts true and changes only through setNewSession.
   */
  private boolean newSession = true;
  private boolean cookieSupportDetermined = false;
  private boolean usingCookies = false;
  private boolean usingURL = false;

  /**
   * Returns the table itself, so entries added or removed through it send no binding events.
   */
  public Hashtable getValuesSer() {
    return valuesSer;
  }

  public void setContext(HttpSessionContext v) {
    this.context = v;
  }

  public void setValuesUnSer(Hashtable v) {
    this.valuesUnSer = v;
  }

  public void setValuesSer(Hashtable v) {
    this.valuesSer = v;
  }

  public void setNewSession(boolean v) {
    newSession = v;
  }

  public void setCookieSupportDetermined( boolean v) {
    this.cookieSupportDetermined = v;
  }

  public void setUsingCookies(boolean v) {
    this.usingCookies = v;
  }

  public void setUsingURL(boolean v) {
    usingURL = v;
  }

  public void setLastAccessedTime(long newValue) {
    accessedTime = newValue;
  }

  /**
   * The context must be an SEHttpSessionContext, or the casts below throw ClassCastException. When
   * cookies are off, tracking is settled here: URL rewriting if the context allows it, otherwise
   * neither. When cookies are on, all three flags stay false until the setters change them.
   */
  public SEHttpSession( HttpSessionContext context,
                        String id) {
    creationTime = System.currentTimeMillis();
    accessedTime = creationTime;
    this.context = context;
    sessionId = id;

    // If there is no cookie support then we will just assume the URL rewriting
    // is the way to either deal with or not deal with session tracking.
    if( ((SEHttpSessionContext)context).getCookiesEnabled() == false ) {
      cookieSupportDetermined = true;
      if( ((SEHttpSessionContext)context).getUrlrewriting() == true )
        usingURL = true;
    }
  }

  public String getId() {
    return sessionId;
  }

  public HttpSessionContext getSessionContext() {
    return context;
  }

  public SEHttpSessionContext getSESessionContext() {
    return (SEHttpSessionContext)context;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public long getLastAccessedTime() {
    return accessedTime;
  }

  /**
   * Unbinds every value, so each listener gets valueUnbound, before the context drops the session
   * by its id.
   */
  public void invalidate() {
    removeValuesSer();
    removeValuesUnser();
    ((SEHttpSessionContext)context).removeSession(sessionId);
  }

  /**
   * Goes through removeValue for each key so that listeners are notified; removing keys directly
   * from the table would skip those events.
   */
  public void removeValuesSer() {
    Enumeration e = valuesSer.keys();
    String name;
    while( e.hasMoreElements() ) {
      name = (String)e.nextElement();
      removeValue(name);
    }
  }

  public void removeValuesUnser() {
    Enumeration e = valuesUnSer.keys();
    String name;
    while( e.hasMoreElements() ) {
      name = (String)e.nextElement();
      removeValue( name );
    }
  }

  /**
   * When a listener replaces another value under the same name, the old value gets valueUnbound
   * before the new one gets valueBound. Passing null removes the name and binds nothing.
   */
  public void putValue(String name,
                       Object obj) {
    // Unbind the value this one replaces; a null value only removes it.
    removeValue( name );
    if( obj == null )
      return;
    if( obj instanceof Serializable ||
        obj instanceof Externalizable ) {
      valuesSer.put( name, obj );
      valuesUnSer.remove( name );
    }
    else {
      valuesUnSer.put( name, obj );
      valuesSer.remove( name );
    }
    // Notify the value if it is an HttpSessionBindingListener.
    if( obj instanceof HttpSessionBindingListener ) {
      HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name);
      ((HttpSessionBindingListener) obj).valueBound(event);
    }
  }

  /**
   * Returns null when the name is in neither table.
   */
  public Object getValue(String name) {
    Object obj = valuesSer.get(name);
    if( obj != null )
      return obj;
    return valuesUnSer.get(name);
  }

  /**
   * No event is sent when the name is absent, because obj stays null and fails the instanceof
   * test.
   */
  public void removeValue(String name) {
    // Notify the removed value if it is an HttpSessionBindingListener.
    Object obj = valuesSer.remove(name);
    if( obj == null )
      obj = valuesUnSer.remove(name);
    if( obj instanceof HttpSessionBindingListener ) {
      HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, name);
      ((HttpSessionBindingListener) obj).valueUnbound(event);
    }
  }

  /**
   * Returns null, not an empty array, when there are no values. Serializable names come first:
   * with two in valuesSer and one in valuesUnSer, the array has length 3 and the unserializable
   * name sits at index 2.
   */
  public String[] getValueNames() {
    if( valuesSer.size() == 0 && valuesUnSer.size() == 0 )
      return null;
    String[] valueNames = new String[valuesSer.size() + valuesUnSer.size()];
    int cntr = 0;
    Enumeration e = valuesSer.keys();
    while( e.hasMoreElements() ) {
      valueNames[cntr] = (String)e.nextElement();
      cntr++;
    }
    e = valuesUnSer.keys();
    while( e.hasMoreElements() ) {
      valueNames[cntr] = (String)e.nextElement();
      cntr++;
    }
    return valueNames;
  }

  public boolean isNew() {
    return newSession;
  }

  public boolean isCookieSupportDetermined() {
    return cookieSupportDetermined;
  }

  public boolean isUsingCookies() {
    return usingCookies;
  }

  public boolean isUsingUrlRewriting() {
    return usingURL;
  }

  // javax.servlet 2.2 names of the value methods
  public Object getAttribute(String name) { return getValue(name); }
  /**
   * Unlike getValueNames, returns an empty enumeration rather than null when there are no values.
   */
  public Enumeration getAttributeNames() { java.util.Vector v = new java.util.Vector(valuesSer.keySet()); v.addAll(valuesUnSer.keySet()); return v.elements(); }
  public void setAttribute(String name, Object obj) { putValue(name, obj); }
  public void removeAttribute(String name) { removeValue(name); }
  /**
   * Treats the context's invalidation time as milliseconds and converts it to the seconds this
   * method reports, so 1800000 gives 1800.
   */
  public int getMaxInactiveInterval() { return ((SEHttpSessionContext)context).getInvalidationtime() / 1000; }
  public void setMaxInactiveInterval(int interval) {}
}
