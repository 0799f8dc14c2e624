/*
 * Scrambles strings by replacing characters through a fixed substitution table. Each character
 * position is pushed through the table a different number of times, and decoding walks the inverse
 * table the same number of times to restore it. Both tables stay empty until init() runs. Until
 * then, every call returns its input unchanged. Characters outside the table's 64 letters, digits,
 * '+' and '/' are never altered.
 */
package seldabex.servletexec;

import java.util.Hashtable;

/**
*** This class provides serial number scrambling services.
**/
public final class Encrypt {
   /**
    * Both maps hold one-character strings as keys and values. decodeTable mirrors encodeTable
    * entry for entry.
    */
   private static Hashtable encodeTable = new Hashtable(64);
   private static Hashtable decodeTable = new Hashtable(64);

   /**
    * Must run before any encode or decode call. Running it again only re-puts identical entries.
    */
   public static void init() {
      encodeTable.put("A", "X");
      encodeTable.put("B", "F");
      encodeTable.put("C", "W");
      encodeTable.put("D", "0");
      encodeTable.put("E", "d");
      encodeTable.put("F", "H");
      encodeTable.put("G", "V");
      encodeTable.put("H", "5");
      encodeTable.put("I", "e");
      encodeTable.put("J", "1");
      encodeTable.put("K", "L");
      encodeTable.put("L", "g");
      encodeTable.put("M", "Y");
      encodeTable.put("N", "h");
      encodeTable.put("O", "k");
      encodeTable.put("P", "f");
      encodeTable.put("Q", "K");
      encodeTable.put("R", "l");
      encodeTable.put("S", "c");
      encodeTable.put("T", "Z");                       
      encodeTable.put("U", "D");
      encodeTable.put("V", "I");
      encodeTable.put("W", "b");
      encodeTable.put("X", "Q");
      encodeTable.put("Y", "G");
      encodeTable.put("Z", "4");
      encodeTable.put("a", "+");
      encodeTable.put("b", "i");
      encodeTable.put("c", "J");
      encodeTable.put("d", "n");
      encodeTable.put("e", "j");
      encodeTable.put("f", "P");
      encodeTable.put("g", "o");
      encodeTable.put("h", "m");
      encodeTable.put("i", "B");
      encodeTable.put("j", "/");
      encodeTable.put("k", "2");
      encodeTable.put("l", "3");
      encodeTable.put("m", "t");
      encodeTable.put("n", "C");     
      encodeTable.put("o", "9");      
      encodeTable.put("p", "s");
      encodeTable.put("q", "R");
      encodeTable.put("r", "r");
      encodeTable.put("s", "x");
      encodeTable.put("t", "u");
      encodeTable.put("u", "E");
      encodeTable.put("v", "y");
      encodeTable.put("w", "N");
      encodeTable.put("x", "q");
      encodeTable.put("y", "6");
      encodeTable.put("z", "S");
      encodeTable.put("0", "z");
      encodeTable.put("1", "v");
      encodeTable.put("2", "M");
      encodeTable.put("3", "w");
      encodeTable.put("4", "7");                         
      encodeTable.put("5", "T");
      encodeTable.put("6", "A");                  
      encodeTable.put("7", "p");
      encodeTable.put("8", "a");
      encodeTable.put("9", "8");
      encodeTable.put("+", "U");
      encodeTable.put("/", "O");

      decodeTable.put("X", "A");
      decodeTable.put("F", "B");
      decodeTable.put("W", "C");
      decodeTable.put("0", "D");
      decodeTable.put("d", "E");
      decodeTable.put("H", "F");
      decodeTable.put("V", "G");
      decodeTable.put("5", "H");
      decodeTable.put("e", "I");
      decodeTable.put("1", "J");
      decodeTable.put("L", "K");
      decodeTable.put("g", "L");
      decodeTable.put("Y", "M");
      decodeTable.put("h", "N");
      decodeTable.put("k", "O");
      decodeTable.put("f", "P");
      decodeTable.put("K", "Q");
      decodeTable.put("l", "R");
      decodeTable.put("c", "S");
      decodeTable.put("Z", "T");                       
      decodeTable.put("D", "U");
      decodeTable.put("I", "V");
      decodeTable.put("b", "W");
      decodeTable.put("Q", "X");
      decodeTable.put("G", "Y");
      decodeTable.put("4", "Z");
      decodeTable.put("+", "a");
      decodeTable.put("i", "b");
      decodeTable.put("J", "c");
      decodeTable.put("n", "d");
      decodeTable.put("j", "e");
      decodeTable.put("P", "f");
      decodeTable.put("o", "g");
      decodeTable.put("m", "h");
      decodeTable.put("B", "i");
      decodeTable.put("/", "j");
      decodeTable.put("2", "k");
      decodeTable.put("3", "l");
      decodeTable.put("t", "m");
      decodeTable.put("C", "n");     
      decodeTable.put("9", "o");      
      decodeTable.put("s", "p");
      decodeTable.put("R", "q");
      decodeTable.put("r", "r");
      decodeTable.put("x", "s");
      decodeTable.put("u", "t");
      decodeTable.put("E", "u");
      decodeTable.put("y", "v");
      decodeTable.put("N", "w");
      decodeTable.put("q", "x");
      decodeTable.put("6", "y");
      decodeTable.put("S", "z");
      decodeTable.put("z", "0");
      decodeTable.put("v", "1");
      decodeTable.put("M", "2");
      decodeTable.put("w", "3");
      decodeTable.put("7", "4");                         
      decodeTable.put("T", "5");
      decodeTable.put("A", "6");                  
      decodeTable.put("p", "7");
      decodeTable.put("a", "8");
      decodeTable.put("8", "9");
      decodeTable.put("U", "+");
      decodeTable.put("O", "/");
   }
   
   /**
    * Scrambles only the first ten characters, each with its own pass count: 2, 4, 3, 5, 7, 6, 9,
    * 8, 11, 10. A 12-character input has positions 0–9 scrambled and positions 10–11 copied. An
    * empty input yields an empty string.
    */
   public static String encode(String src) {
      int x;
      StringBuffer result = new StringBuffer("");
           
      if (src.length() > 0) {
         result.append(encodeChar(src.charAt(0), 2));
      }
      if (src.length() > 1) {
         result.append(encodeChar(src.charAt(1), 4));
      }
      if (src.length() > 2) {
         result.append(encodeChar(src.charAt(2), 3));
      }
      if (src.length() > 3) {
         result.append(encodeChar(src.charAt(3), 5));
      }
      if (src.length() > 4) {
         result.append(encodeChar(src.charAt(4), 7));
      }
      if (src.length() > 5) {
         result.append(encodeChar(src.charAt(5), 6));
      }
      if (src.length() > 6) {
         result.append(encodeChar(src.charAt(6), 9));
      }
      if (src.length() > 7) {
         result.append(encodeChar(src.charAt(7), 8));
      }
      if (src.length() > 8) {
         result.append(encodeChar(src.charAt(8), 11));
      }
      if (src.length() > 9) {
         result.append(encodeChar(src.charAt(9), 10));
      }
      // x counts from 1, so index x-1 starts at position 10. For inputs of ten characters or fewer
      // the loop body never runs.
      for (x = 11; x <= src.length(); x++) {
         result.append(src.charAt(x - 1));
      }
           
      return result.toString();
   }
   
   /**
    * Accepts only exactly 32 characters. Any other length returns the four-letter text "null", not
    * a null reference, so callers must compare the string's content.
    */
   public static String encodeSerial(String src) {
      StringBuffer result = new StringBuffer("");
      
      if (src.length() != 32) {
         return new String("null");
      }
      
      // The first 20 characters pass through untouched. Positions 20–31 get pass counts 8, 11, 3,
      // 12, 7, 13, 9, 6, 4, 5, 10, 2, which decodeSerial repeats exactly.
      result.append(src.substring(0, 20));      
      result.append(encodeChar(src.charAt(20), 8));
      result.append(encodeChar(src.charAt(21), 11));
      result.append(encodeChar(src.charAt(22), 3));
      result.append(encodeChar(src.charAt(23), 12));
      result.append(encodeChar(src.charAt(24), 7));
      result.append(encodeChar(src.charAt(25), 13));
      result.append(encodeChar(src.charAt(26), 9));
      result.append(encodeChar(src.charAt(27), 6));
      result.append(encodeChar(src.charAt(28), 4));
      result.append(encodeChar(src.charAt(29), 5));
      result.append(encodeChar(src.charAt(30), 10));
      result.append(encodeChar(src.charAt(31), 2));
           
      return result.toString();
   }
   
   /**
    * Applies the table `iterations` times by feeding each result back in as the next key. That
    * works only because every value is also a key: the 64 values are the same 64 characters. The
    * containsKey check is made once, so a character outside the table comes back unchanged. Zero
    * iterations also return the input.
    */
   private static char encodeChar(char src, int iterations) {
      int x;
      String result = String.valueOf(src);
      
      if (encodeTable.containsKey(result)) {
         for (x=0; x < iterations; x++) {
            result = (String) encodeTable.get(result);
         }
      }
      return result.charAt(0);
   }
   
   /**
    * Uses the same pass counts per position as encode. Since decodeTable reverses each encodeTable
    * step, k reverse steps undo k forward steps and decode(encode(s)) gives back s. The two count
    * lists must be changed together.
    */
   public static String decode(String src) {
      int x;
      StringBuffer result = new StringBuffer("");
           
      if (src.length() > 0) {
         result.append(decodeChar(src.charAt(0), 2));
      }
      if (src.length() > 1) {
         result.append(decodeChar(src.charAt(1), 4));
      }
      if (src.length() > 2) {
         result.append(decodeChar(src.charAt(2), 3));
      }
      if (src.length() > 3) {
         result.append(decodeChar(src.charAt(3), 5));
      }
      if (src.length() > 4) {
         result.append(decodeChar(src.charAt(4), 7));
      }
      if (src.length() > 5) {
         result.append(decodeChar(src.charAt(5), 6));
      }
      if (src.length() > 6) {
         result.append(decodeChar(src.charAt(6), 9));
      }
      if (src.length() > 7) {
         result.append(decodeChar(src.charAt(7), 8));
      }
      if (src.length() > 8) {
         result.append(decodeChar(src.charAt(8), 11));
      }
      if (src.length() > 9) {
         result.append(decodeChar(src.charAt(9), 10));
      }
      for (x = 11; x <= src.length(); x++) {
         result.append(src.charAt(x - 1));
      }
           
      return result.toString();
   }
   
   /**
    * Same 32-character rule and "null" text as encodeSerial. The pass counts must stay identical
    * to encodeSerial's for a round trip to restore the serial.
    */
   public static String decodeSerial(String src) {
      StringBuffer result = new StringBuffer("");
      
      if (src.length() != 32) {
         return new String("null");
      }
           
      result.append(src.substring(0, 20));
      result.append(decodeChar(src.charAt(20), 8));
      result.append(decodeChar(src.charAt(21), 11));
      result.append(decodeChar(src.charAt(22), 3));
      result.append(decodeChar(src.charAt(23), 12));
      result.append(decodeChar(src.charAt(24), 7));
      result.append(decodeChar(src.charAt(25), 13));
      result.append(decodeChar(src.charAt(26), 9));
      result.append(decodeChar(src.charAt(27), 6));
      result.append(decodeChar(src.charAt(28), 4));
      result.append(decodeChar(src.charAt(29), 5));
      result.append(decodeChar(src.charAt(30), 10));
      result.append(decodeChar(src.charAt(31), 2));
           
      return result.toString();
   }
   
   /**
    * The mirror of encodeChar, stepping through decodeTable instead. Unknown characters and zero
    * iterations leave the character as it is.
    */
   private static char decodeChar(char src, int iterations) {
      int x;
      String result = String.valueOf(src);
           
      if (decodeTable.containsKey(result)) {
         for (x=0; x < iterations; x++) {
            result = (String) decodeTable.get(result);
         }
      }
      return result.charAt(0);
   }
}
