package seldabex.servletexec;

/**
 * The first and last index of a run of HTML in a JSP page.
 */

public final class JSPHTMLInfo {
     
     /**
      * Both indexes are inclusive, so the run is end - begin + 1 characters long.
      */
     public int begin;
     public int end;
     
     public JSPHTMLInfo(int begin, int end) {
          this.begin = begin;
          this.end = end;
     }

}
