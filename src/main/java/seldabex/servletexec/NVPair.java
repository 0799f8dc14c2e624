package seldabex.servletexec;

/**
*** A name-value pair from an <CODE>x-www-form-urlencoded</CODE> search
*** argument list.
*** @see Decoder
**/

public final class NVPair {
     /**
      * Request keeps every value given for a repeated name, in arrival order.
      */
     public String name;
     public String value;

     public NVPair(String name, String value) {
          this.name = name;
          this.value = value;
     }
}
