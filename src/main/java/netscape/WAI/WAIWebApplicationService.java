/*
 * Holds only a constructor that accepts a name and does nothing.
 */
package netscape.WAI;

public class WAIWebApplicationService {
  public WAIWebApplicationService(String name) {
  }
}
