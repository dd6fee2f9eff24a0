/*
 * Turns any number of objects into one string, separated by a space or a given char.
 */
package bratania.android.simpleprovider.util;

/**
 * Join infinite objects into a big string.
 */
public final class TextJoiner {
  private static String join(CharSequence separator, Object... objects) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < objects.length; i++) {
      // The separator goes only before elements after the first, so three objects give two
      // separators and an empty array gives "".
      if (i > 0) builder.append(separator);
      builder.append(objects[i]);
    }
    return builder.toString();
  }

  /**
   * Uses a single space, so join(1, "a") gives "1 a".
   */
  public static String join(Object... objects) {
    return join(" ", objects);
  }

  public static String join(char separator, Object... objects) {
    return join(Character.toString(separator), objects);
  }
}
