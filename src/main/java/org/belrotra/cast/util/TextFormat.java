package org.belrotra.cast.util;

/**
 * Text formatting.
 */
public class TextFormat {

  /**
   * Groups the digits from the left, e.g. "12345678" by 4 gives "1234 5678".
   */
  public static String groupDigits(String digits, int groupSize) {
    StringBuilder grouped = new StringBuilder();
    for (int i = 0; i < digits.length(); i++) {
      // No space goes before the first digit; a groupSize of 0 throws ArithmeticException from the
      // second character on.
      if (i > 0 && i % groupSize == 0) {
        grouped.append(' ');
      }
      grouped.append(digits.charAt(i));
    }
    return grouped.toString();
  }
}
