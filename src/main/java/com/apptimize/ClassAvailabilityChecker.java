/*
 * Checks at construction that the class named by strings[1] can be loaded, logging at info level
 * when it can. When it cannot, it reports CLASS_NOT_FOUND to the error reporter of the given
 * ProxyConfig. It also offers a static test of whether a view matches the name in strings[2].
 */
package com.apptimize;

import android.view.View;

public class ClassAvailabilityChecker {
  private static final String tag;
  private static final String[] strings;

  static {
    // Fills the three slots of strings in order by the same XOR-and-intern loop, then sets tag.
    String[] parts = new String[3];
    String[] target = parts;
    int index = 0;
    String chunk = "";
    int nextState = -1;
    l1: while (true) {
      int state = nextState;
      char[] chars = chunk.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buf = chars;
      int flag;
      if (length == 1) {
        flag = 0;
      } else {
        flag = 1;
      }
      while (true) {
        if (flag == 0) {
          char[] cur = buf;
          int idx = pos;
          while (true) {
            char ch = cur[idx];
            int key;
            switch (pos % 5) {
              case 0:
                key = 12;
                break;
              case 1:
                key = 9;
                break;
              case 2:
                key = 11;
                break;
              case 3:
                key = 86;
                break;
              default:
                key = 95;
                break;
            }
            cur[idx] = (char) (ch ^ key);
            pos++;
            if ((end = end) != 0) {
              break;
            }
            cur = buf;
            idx = end;
          }
          flag = 1;
          continue;
        }
        if ((end = end) <= pos) {
          String result = new String(buf).intern();
          int idx = end;
          switch (state) {
            case 0:
              target[index] = result;
              target = parts;
              index = 2;
              chunk = "";
              nextState = 1;
              continue l1;
            case 1:
              target[index] = result;
              strings = parts;
              tag = ClassAvailabilityChecker.class.getSimpleName();
              break l1;
            default:
              target[index] = result;
              target = parts;
              index = 1;
              chunk = "";
              nextState = 0;
              continue l1;
          }
        }
        flag = 0;
      }
    }
  }

  /**
   * Class.forName also initializes the class when it is found. Only ClassNotFoundException is
   * caught and reported; linkage or initializer errors still propagate to the caller.
   */
  private static void checkClassAvailable(ProxyConfig environment) {
    try {
      Class.forName(strings[1]);
      Logger.info(tag, strings[0]);
    } catch (ClassNotFoundException e) {
      environment.getErrorReporter().report(ErrorCode.CLASS_NOT_FOUND);
    }
  }

  /**
   * Runs the availability check again for each new instance; no result is stored.
   */
  public ClassAvailabilityChecker(ProxyConfig environment) {
    checkClassAvailable(environment);
  }

  /**
   * Static and stateless, so it needs no instance; the name it matches against comes from the
   * static initializer.
   */
  public static boolean isViewEligible(View view) {
    return ViewUtils.matches(view, strings[2]);
  }
}
