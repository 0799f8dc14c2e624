package seldabex.servletexec;

import java.util.StringTokenizer;

/**
*** Decodes an <CODE>x-www-form-urlencoded</CODE> search argument list.
**/

public final class Decoder {
     private String input;
     /**
      * The tokenizer returns = and & as tokens of their own, so getNVPair can tell where a value
      * is missing.
      */
     private StringTokenizer tokenizer;

     public Decoder(String s) {
          input = s;
          tokenizer = new StringTokenizer(input, "=&", true);
     }

     /**
     *** Reset to the beginning of the search argument list.
     **/
     public void reset() {
          tokenizer = new StringTokenizer(input, "=&", true);
     }

     /**
     *** Get the next Name-Value pair in the search argument list.  If there are
     *** no more name-value pairs then <CODE>null</CODE> is returned.
     *** @return The next Name-Value pair in the search argument list.
     *** @see NVPair
     **/
     public NVPair getNVPair() {
          String name = null;
          String value = null;
                    
          // get name
          if (tokenizer.hasMoreTokens()) {
               name = decode(tokenizer.nextToken());
          
               // if next token is =, then there will be another token containing the value
               if (tokenizer.hasMoreTokens() && tokenizer.nextToken().equals("=") && tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();

                    // if next token isn't &, then the value was included
                    if (! token.equals("&")) {
                         value = decode(token);

                         // eat the & which follows the value
                         if (tokenizer.hasMoreTokens()) {
                              // The token after a value is consumed as the separator before the
                              // next name.
                              tokenizer.nextToken();
                         }
                    } else {
                         value = null;
                    }
               }
          }
               
          // A name with no value, as in "a", "a=" or "a=&b=2", gets an empty string rather than
          // null.
          if (name != null) {
               if (value != null) {
                    return new NVPair(name, value);
               } else {
                    return new NVPair(name, "");
               }
          } else {
               return null;
          }
     }

     /**
     *** Decodes an <CODE>x-www-form-urlencoded</CODE> value.
     **/
     public static String decode(String s) {
          // s must not be null. Each %XX becomes one char from 0 to 255, so the bytes of a
          // multi-byte encoding come out as separate chars.
          StringBuffer sb = new StringBuffer(s.length());
          int iPos, len;
          char code, codeA, codeB;

          len = s.length();
          for(iPos = 0; iPos < len; iPos++) {
               switch(s.charAt(iPos)) {
                    case '+':
                         sb.append(' ');
                         break;
                    case '%':
                         // a trailing % without two following characters is kept as is
                         if (iPos + 2 >= len) {
                              sb.append(s.charAt(iPos));
                              break;
                         }

                         // decode first hex digit
                         codeA = s.charAt(iPos + 1);
                         // For example, "%41" gives 4 * 16 + 1 = 65 and "%2b" gives 2 * 16 + 11 =
                         // 43.
                         if (codeA >= 'A' && codeA <= 'F') {
                              code = (char) (codeA - 'A' + 10);
                         } else if (codeA >= 'a' && codeA <= 'f') {
                              code = (char) (codeA - 'a' + 10);
                         } else {
                              code = (char) (codeA - '0');
                         }
                         code *= 16;
                        
                         // decode second hex digit
                         codeB = s.charAt(iPos + 2);
                         if (codeB >= 'A' && codeB <= 'F') {
                              code += (char) (codeB - 'A' + 10);
                         } else if (codeB >= 'a' && codeB <= 'f') {
                              code += (char) (codeB - 'a' + 10);
                         } else {
                              code += (char) (codeB - '0');
                         }

                         // A result of 256 or more, as from "%G0" (23 * 16 = 368), keeps the % as
                         // a literal, and the next two characters are then read normally.
                         if (code >= 0 && code < 256) {
                              sb.append(code);
                              iPos += 2;
                         } else {
                              sb.append(s.charAt(iPos));
                         }

                         break;
                    default:
                         sb.append(s.charAt(iPos));
                         break;
               }
          }
          return sb.toString();
     }
}
