package unnamed;

import java.util.Comparator;

/**
 * Compares strings the way humans expect it: runs of digits are compared by their
 * numeric value, so "a9" comes before "a10".
 * <p>
 * Zeros and spaces are skipped while comparing. If two strings differ only in those
 * zeros, the one with more zeros comes later, so "a09" comes after "a9".
 */
public final class NaturalComparator implements Comparator {

  private static int compareDigitRuns(String s1, String s2) {

    int retVal = 0, n1 = 0, n2 = 0;
    char c1, c2;

    do {

      c1 = charAtOrNul(s1, n1);
      c2 = charAtOrNul(s2, n2);
      boolean digit1 = Character.isDigit(c1);
      boolean digit2 = Character.isDigit(c2);

      if (!digit1 && !digit2) return retVal;
      if (!digit1) return -1;
      if (!digit2) return 1;

      if (c1 < c2) {
        if (retVal == 0) retVal = -1;
      } else if (c1 > c2) {
        if (retVal == 0) retVal = 1;
      } else if (c1 == '\u0000') {
        return retVal;
      }

      n1++;
      n2++;

    } while (true);

  }

  public static int compareNatural(String str1, String str2) {

    char c1, c2;

    int n1 = 0, n2 = 0, zeroCount1, zeroCount2, compare;
    do {

      zeroCount1 = 0;
      zeroCount2 = 0;

      c1 = charAtOrNul(str1, n1);
      c2 = charAtOrNul(str2, n2);

      while (c1 == ' ' || c1 == '0') {
        if (c1 == '0') zeroCount1++;
        else zeroCount1 = 0;
        c1 = charAtOrNul(str1, ++n1);
      }

      while (c2 == ' ' || c2 == '0') {
        if (c2 == '0') zeroCount2++;
        else zeroCount2 = 0;
        c2 = charAtOrNul(str2, ++n2);
      }

      if (Character.isDigit(c1) && Character.isDigit(c2)) {
        if ((compare = compareDigitRuns(str1.substring(n1), str2.substring(n2))) != 0)
          return compare;
      }

      if (c1 == '\u0000' && c2 == '\u0000')
        return zeroCount1 - zeroCount2;

      if (c1 < c2) return -1;
      else if (c1 > c2) return 1;

      n1++;
      n2++;

    } while (true);

  }

  private static char charAtOrNul(String s, int i) {
    return i >= s.length() ? '\u0000' : s.charAt(i);
  }

  public final int compare(Object lhs, Object rhs) {
    return compareNatural((String) lhs, (String) rhs);
  }
}
