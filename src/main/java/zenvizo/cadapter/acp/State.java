/*
 * Encodes a conversation step as Properties with up to three string entries, type, next and flag,
 * and decodes them back to int constants whose values are the indexes of their names in typeNames,
 * nextNames and flagNames.
 */
package zenvizo.cadapter.acp;

import java.util.Properties;

public class State {
  /**
   * Each value must equal its name's index in nextNames; the same holds for the DATA and FLAG
   * groups below.
   */
  public static final int NEXT_VALUES = 0;
  public static final int NEXT_ARGS = 1;
  public static final int NEXT_END = 2;
  public static final int NEXT_UNKNOWN = 3;

  public static final String nextNames[] = { "values", "args", "end", "unknown" };

  public static final int DATA_VALUES = 0;
  public static final int DATA_INFO = 1;
  public static final int DATA_ERROR = 2;
  public static final int DATA_CONTROL = 3;

  public static final String typeNames[] = { "values", "info", "error", "control" };

  public static final int FLAG_NONE = 0;
  public static final int FLAG_CONFIRM_REQUEST = 1;
  public static final int FLAG_CONFIRM_OK = 2;
  public static final int FLAG_CONFIRM_ERR = 3;
  public static final int FLAG_INPUT = 4;
  public static final int FLAG_END = 5;

  public static final String flagNames[] = { "none", "confirm-request", "confirm-ok", "confirm-err",
    "input", "end" };

  /**
   * An out-of-range index, including a negative one, fails inside the try and is rethrown as
   * IllegalArgumentException naming the bad value.
   */
  public static Properties create(int type) {
    try {
      Properties stat = new Properties();
      stat.put("type", typeNames[type]);
      return stat;
    } catch (Exception x) { throw new IllegalArgumentException("type :" + Integer.toString(type)); }
  }

  public static Properties create(int type, int next) {
    Properties stat = create(type);
    try {
      stat.put("next", nextNames[next]);
      return stat;
    } catch (Exception x) { throw new IllegalArgumentException("next :" + Integer.toString(next)); }
  }

  /**
   * Builds on the shorter overloads, so type is checked first, then next, then flag.
   */
  public static Properties create(int type, int next, int flag) {
    Properties stat = create(type, next);
    try {
      stat.put("flag", flagNames[flag]);
      return stat;
    } catch (Exception x) { throw new IllegalArgumentException("flag :" + Integer.toString(flag)); }
  }

  /**
   * Null properties or a missing key give the default, e.g. a map holding only type=values decodes
   * to NEXT_VALUES; an unknown name throws IllegalArgumentException carrying it.
   */
  public static int getNext(Properties p) {
    if (p == null) return NEXT_VALUES;
    String next = p.getProperty("next");
    if (next == null) return NEXT_VALUES;
    for (int i = 0; i < nextNames.length; i++)
      if (next.equals(nextNames[i])) return i;
    throw new IllegalArgumentException(next);
  }

  public static int getFlag(Properties p) {
    if (p == null) return FLAG_NONE;
    String flag = p.getProperty("flag");
    if (flag == null) return FLAG_NONE;
    for (int i = 0; i < flagNames.length; i++)
      if (flag.equals(flagNames[i])) return i;
    throw new IllegalArgumentException(flag);
  }

  public static int getDataType(Properties p) {
    if (p == null) return DATA_VALUES;
    String type = p.getProperty("type");
    if (type == null) return DATA_VALUES;
    for (int i = 0; i < typeNames.length; i++)
      if (type.equals(typeNames[i])) return i;
    throw new IllegalArgumentException(type);
  }
}
