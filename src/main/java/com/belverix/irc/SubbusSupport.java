/*
 * Holds one flag per subbus index in a BitSet, filled from text such as "1 0 1", where each
 * token's position is the index. The flags can be written back as 0/1 text, shown as subbus names,
 * checked one by one or against another set, or turned into a list of device categories. SubbusID
 * supplies the index range, the names and the categories.
 */
package com.belverix.irc;

import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * Set of supported subbuses, parsed from a space separated list of 0/1 flags.
 */
public class SubbusSupport
  {
   /**
    * Bit i is set when token i of the parsed text was exactly "1".
    */
   BitSet bitset = new BitSet();
   
  /** Constructor.
    * @param spec Parsed input.
    */
  public SubbusSupport(String spec)
    {
     parse(spec);
    }
   
  
  public void parse(String spec) 
    {
     // A null spec leaves the bits as they are.
     if (spec==null) return;
     StringTokenizer lex = new StringTokenizer(spec);
     int i=0;
     while (lex.hasMoreTokens())
       {
        String bit = lex.nextToken();
        // Any token other than exactly "1" clears its bit, so "1 0 1" sets bits 0 and 2. Bits at
        // or beyond the token count keep earlier values when parse is called again.
        bitset.set(i, bit.equals("1"));
        i++;
       }  
    }
  
  public String format()
    {
     StringBuffer buf = new StringBuffer();
     // Always writes SubbusID.getMaxCount() flags whatever length the BitSet has. With a maximum
     // of 4 and bits 0 and 2 set, the result is "1 0 1 0".
     for (int i=0; i<SubbusID.getMaxCount(); i++)
       {
        if (bitset.get(i)) buf.append('1');
        else buf.append('0');
        if ((i+1)<SubbusID.getMaxCount()) buf.append(' ');
       }
     return buf.toString();
    }
  
  public boolean isSupported(int index)
    {
     return bitset.get(index);
    }
  
  public boolean isSupported(SubbusID sid)
    {
     return isSupported(sid.getIndex());
    }
  
  public boolean isSubsetOf(SubbusSupport mask)
    {
     // Only set bits are checked, so an empty set is a subset of any mask.
     for (int i=0; i<bitset.length(); i++)
       {
        if (bitset.get(i))
          {
           if (mask.bitset.get(i)==false) return false;
          }
       }  
     return true;
    }
  
  public String toString()
    {
     StringBuffer buf = new StringBuffer();
     for (int i=0; i<bitset.length(); i++)
       {
        if (bitset.get(i))
          {
           SubbusID sid = SubbusID.getID(i);
           // Indices with no SubbusID appear as "#" plus the index, so bit 7 with no ID gives
           // "#7". The trim removes the trailing space, and an empty set gives "".
           if (sid!=null) buf.append(sid.getName());
           else buf.append("#"+i);
           buf.append(' ');
          }
       }  
     return buf.toString().trim();  
    }

  /** @return List of device categories
    */
  public List getCategoryList()
    {
     Vector list = new Vector();
     // Categories from DALI_0's index upward are listed first, then those below it. There is one
     // entry per set bit, so a category can repeat, and indices without a SubbusID are skipped.
     for (int i=SubbusID.DALI_0.getIndex(); i<bitset.length(); i++)
       {
        if (bitset.get(i))
          {
           SubbusID sid = SubbusID.getID(i);
           if (sid!=null) list.add(sid.getCategory());
          }
       }
     for (int i=0; i<SubbusID.DALI_0.getIndex(); i++)
       {
        if (bitset.get(i))
          {
           SubbusID sid = SubbusID.getID(i);
           if (sid!=null) list.add(sid.getCategory());
          }
       }  
     return list;
    }  
   
  }
