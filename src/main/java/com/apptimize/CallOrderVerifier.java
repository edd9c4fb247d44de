/*
 * Walks the current thread's stack to warn, with a stack trace, when a frame belongs to one of an
 * InvocationRecord's methods but does not come through the expected method. Frames are matched
 * only by class name and method name, so overloads count as the same method. A matching frame is
 * also rejected when the record lists two methods with the same class and name, or when the listed
 * method appears twice on the stack at the same line.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallOrderVerifier {
  private static final String tag;
  private static final String[] strings;

  static {
    // Fills the two slots of strings in order by the same XOR-and-intern loop, then sets tag.
    String[] parts = new String[2];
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
                key = 41;
                break;
              case 1:
                key = 83;
                break;
              case 2:
                key = 41;
                break;
              case 3:
                key = 33;
                break;
              default:
                key = 32;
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
              strings = parts;
              tag = CallOrderVerifier.class.getSimpleName();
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
   * Compares class and method names only, with no parameter types, so every overload of a name
   * matches the same frame.
   */
  private static boolean matchesFrame(StackTraceElement element, Method method) {
    return element.getClassName().equals(method.getDeclaringClass().getName())
      && element.getMethodName().equals(method.getName());
  }

  /**
   * With flag 0, identical entries are skipped, and the method returns true once two distinct
   * entries share a declaring class and a name. For example, foo(int) and foo(String) in one class
   * give true.
   */
  private static boolean hasDuplicateMethods(List<Method> list) {
    int featureFlag = FeatureFlags.flag;
    for (Method method : list) {
      for (Method other : list) {
        if (method.equals(other) && featureFlag == 0) {
          continue;
        }
        if (method.getDeclaringClass().equals(other.getDeclaringClass())
          && method.getName().equals(other.getName())) {
          return true;
        }
        if (featureFlag != 0) {
          break;
        }
      }
      if (featureFlag != 0) {
        return false;
      }
    }
    return false;
  }

  private static boolean isCalledRepeatedly(StackTraceElement[] elements, Method method) {
    int featureFlag = FeatureFlags.flag;
    Set lineNumbers = new HashSet<>();
    int length = elements.length;
    int i = 0;
    while (i < length) {
      StackTraceElement element = elements[i];
      if (matchesFrame(element, method)) {
        if (lineNumbers.contains(element.getLineNumber())) {
          return true;
        }
        lineNumbers.add(element.getLineNumber());
      }
      i++;
      if (featureFlag != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * For each stack frame and each method in the record, a frame that matches a listed method but
   * not the target method gives a warning. So does a target-method frame when the list has
   * duplicates or the method is repeated on the stack. With a nonzero FeatureFlags.flag, only the
   * first frame and first listed method are checked.
   */
  public static void checkCallerMethod(InvocationRecord invocationRecord, Method method) {
    int featureFlag = FeatureFlags.flag;
    List list = invocationRecord.getMethods();
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    int length = stackTrace.length;
    int i = 0;
    while (i < length) {
      StackTraceElement element = stackTrace[i];
      for (Method setter : (List<Method>) list) {
        if (matchesFrame(element, setter)) {
          int matched = 0;
          if (matchesFrame(element, method)) {
            matched = 1;
            if (hasDuplicateMethods(list)) {
              matched = 0;
            }
            // Takes a fresh stack trace rather than reusing stackTrace, so the frames of this call
            // count as well.
            if (isCalledRepeatedly(Thread.currentThread().getStackTrace(), setter)) {
              matched = 0;
            }
          }
          if (matched == 0) {
            Logger.warn(tag, strings[1] + invocationRecord.describe() + strings[0], new Exception());
          }
        }
        if (featureFlag != 0) {
          break;
        }
      }
      i++;
      if (featureFlag != 0) {
        return;
      }
    }
  }
}
