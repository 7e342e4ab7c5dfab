/*
 * Holds a title, null by default, and a value string.
 */
package unnamed;

final class TextEntry {
  public String title = null;
  public String value;

}
