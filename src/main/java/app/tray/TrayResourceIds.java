/*
 * Holds one int id that is assigned during class initialization.
 */
package app.tray;

public final class TrayResourceIds {
  /**
   * A blank final, so readers fetch it at run time rather than inlining it.
   */
  public static final int tray__authority;

  static {
    tray__authority = 2131755631;
  }
}
