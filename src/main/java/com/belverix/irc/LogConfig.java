/*
 * Holds five logging settings as an ordered list of strings that round-trips a comma-separated
 * spec: parse fills the list from text, format joins it back, and the typed accessors read and
 * write fixed slots, where "1" means enabled.
 */
package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.util.StrictTokenizer;

import java.util.Vector;

/**
 * LogConfig.
 */
public class LogConfig
{
  /**
   * Slot positions within values; COUNT is the number of slots defined.
   */
  public static final int LOG_TO_FILE   = 0;
  public static final int LOG_FILE_SIZE = 1;
  public static final int LOG_INFO      = 2;
  public static final int LOG_ERROR     = 3;
  public static final int LOG_DEBUG     = 4;

  public static final int COUNT         = 5;

  /**
   * A token equal to this is stored as "1" when parsed.
   */
  public static final String NULL_SPEC  = "(null)";

  Vector values = new Vector();

  /**
   * Defaults every slot to "1", so every flag reads as enabled and the file-size slot holds "1".
   */
  public LogConfig()
  {
    values.setSize(COUNT);
    for(int i = 0; i < COUNT; i++)
    {
      values.set(i,"1");
    }
  }

  /**
   * Starts from an empty list, so a spec shorter than COUNT leaves the missing slots out; their
   * flag getters then return false.
   */
  public LogConfig(String src)
  {
    parse(src);
  }

  public String toString()
  {
    return format();
  }

  public void parse(String src)
  {
    String item;

    values.clear();
    StrictTokenizer lex = new StrictTokenizer(src,",");

    while(lex.hasMoreTokens())
    {
      item = lex.nextToken();
      // Example: "1,(null),0" is stored as ["1","1","0"].
      if(NULL_SPEC.equals(item)) { item = "1"; }

      values.add(item);
    }
  }

  /**
   * A null slot produces an empty field, so later slots keep their positions; for example,
   * ["1",null," 0"] is formatted as "1,,0".
   */
  public String format()
  {
    StringBuffer buf = new StringBuffer();
    String item;

    for(int i = 0; i < values.size(); i++)
    {
      if(i > 0) { buf.append(','); }

      item = (String)values.get(i);

      if(item != null)
      {
        buf.append(item.trim());
      }
    }

    return buf.toString();
  }

  public String getItem(int i)
  {
    if(0 <= i && i < values.size())
    {
      return (String)values.get(i);
    }

    return null;
  }

  /**
   * Negative indexes are ignored, and a higher index pads the list with nulls; for example,
   * setItem(7,"x") on five slots leaves slots 5 and 6 null.
   */
  public void setItem(int i, String value)
  {
    if(0 <= i)
    {
      if(i >= values.size())
      {
        values.setSize(i+1);
      }

      values.set(i,value);
    }
  }

  public int getItemCount()
  {
    return values.size();
  }

  public boolean getLogToFile() { return "1".equals(getItem(LOG_TO_FILE)); }
  public void setLogToFile(boolean enabled) { setItem(LOG_TO_FILE,enabled?"1":"0"); }

  public int getLogFileSize() { return NumberUtils.parseInt(getItem(LOG_FILE_SIZE),0); }
  public void setLogFileSize(int size) { setItem(LOG_FILE_SIZE,""+size); }

  public boolean getLogInfo() { return "1".equals(getItem(LOG_INFO)); }
  public void setLogInfo(boolean enabled) { setItem(LOG_INFO,enabled?"1":"0"); }

  public boolean getLogError() { return "1".equals(getItem(LOG_ERROR)); }
  public void setLogError(boolean enabled) { setItem(LOG_ERROR,enabled?"1":"0"); }

  public boolean getLogDebug() { return "1".equals(getItem(LOG_DEBUG)); }
  public void setLogDebug(boolean enabled) { setItem(LOG_DEBUG,enabled?"1":"0"); }
}
