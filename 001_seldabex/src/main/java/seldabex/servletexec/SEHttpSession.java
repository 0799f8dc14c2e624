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
  private        transient Hashtable valuesU = new Hashtable();
  private        transient Hashtable valuesS = new Hashtable();

  private        String id;
  private        long creationTime;
  private        long lastaccessedtime;
  private              boolean isNew = true;
  private              boolean cookieSupportDetermined = false;
  private              boolean usingCookies   = false;
  private              boolean usingUrlRewriting = false;

  public Hashtable getValuesSer()  { return valuesS;  }

  public void setContext(HttpSessionContext ctx) { context = ctx;              }
  public void setValuesUnSer(Hashtable ht)     { valuesU = ht;  }
  public void setValuesSer(Hashtable ht)    { valuesS = ht;  }
  public void setNewSession(boolean b)                    {
    isNew = b;
  }
  public void setCookieSupportDetermined(boolean b)       { cookieSupportDetermined = b;              }
  public void setUsingCookies(boolean b)                  { usingCookies = b;                         }
  public void setUsingURL(boolean b)                      { usingUrlRewriting = b;                    }
  public void setLastAccessedTime(long l)                 { lastaccessedtime = l;                     }



  public SEHttpSession(HttpSessionContext ctx, String sessionId) {
    creationTime = System.currentTimeMillis();
    lastaccessedtime  = creationTime;
    context = ctx;
    id      = sessionId;
    if ( ( (SEHttpSessionContext)context).getCookiesEnabled() == false ) {
      cookieSupportDetermined = true;
      if ( ( (SEHttpSessionContext)context).getUrlrewriting() == true ) {
        usingUrlRewriting = true;
      }

    }
  }

  public String getId()                   { return id; }
  public HttpSessionContext getSessionContext() { return context;            }
  public SEHttpSessionContext getSESessionContext() { return (SEHttpSessionContext)context;            }
  public long getCreationTime()  { return creationTime;     }
  public long getLastAccessedTime() {
    return lastaccessedtime;
  }

  public void invalidate()       {
    removeValuesSer();
    removeValuesUnser();
    ( (SEHttpSessionContext)context).removeSession(id);
  }

  public void removeValuesSer() {
    Enumeration e = valuesS.keys();
    while (e.hasMoreElements()) {
      removeValue( (String)e.nextElement() );
    }
  }

  public void removeValuesUnser() {
    Enumeration e = valuesU.keys();
    while (e.hasMoreElements()) {
      removeValue( (String)e.nextElement() );
    }
  }


  public void putValue(String key, Object value) {
    // choose the correct hashtable
    if ( (value instanceof Serializable) || (value instanceof Externalizable) ) {
      valuesS.put(key, value);
      valuesU.remove(key);
    } else {
      valuesU.put(key, value);
      valuesS.remove(key);
    }
    if (value instanceof HttpSessionBindingListener) {
      HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, key);
      ( (HttpSessionBindingListener)value).valueBound(event);
    }
  }

  public Object getValue(String key) {
    Object o = valuesS.get(key);
    if (o != null) {
      return o;
    } else {
      return valuesU.get(key);
    }
  }

  public void removeValue(String key) {
    Object o = valuesS.remove(key);
    if (o == null) {
      o = valuesU.remove(key);
    }
    if (o instanceof HttpSessionBindingListener) {
      HttpSessionBindingEvent event = new HttpSessionBindingEvent(this, key);
      ( (HttpSessionBindingListener)o).valueUnbound(event);
    }
  }

  public String[] getValueNames() {
    if ( (valuesS.size() == 0) && (valuesU.size() == 0) ) {
      return null;
    }
    String[] arry = new String[valuesS.size() + valuesU.size()];
    int cntr = 0;
    Enumeration e = valuesS.keys();
    while (e.hasMoreElements()) {
      arry[cntr] = (String) e.nextElement();
      cntr++;
    }
    e = valuesU.keys();
    while (e.hasMoreElements()) {
      arry[cntr] = (String) e.nextElement();
      cntr++;
    }
    return arry;
  }

  public boolean  isNew() {
    return ( isNew );
  }
  public boolean  isCookieSupportDetermined()   {
    return (cookieSupportDetermined);
  }
  public boolean  isUsingCookies()   {
    return (usingCookies);
  }
  public boolean  isUsingUrlRewriting()   {
    return (usingUrlRewriting);
  }
}
