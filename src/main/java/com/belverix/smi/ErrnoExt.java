/*
 * Reads `#define NAME VALUE comment` lines from a classpath resource and turns each into a
 * Definition. Definitions are kept twice: in a hashtable keyed by name and in a list in load
 * order. Lookup by name uses the table, while lookup by value and `getLowBound` scan the list.
 * When a name repeats, the later definition replaces the earlier one in both. While a line is
 * parsed, Definition asks the enclosing instance for the value already stored under the same name
 * (0 if none).
 */
package com.belverix.smi;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ErrnoExt
{
    public static final String DEF_PREFIX = "#define";

    //---Attribute
    Hashtable table = new Hashtable();
    Vector    list  = new Vector();

    //==========================================================CONSTRUCTORS
    public ErrnoExt()
    {
    }

    public ErrnoExt(String resourcePath)
    {
        // An IOException is only reported through Debug, so a missing resource leaves an empty
        // object: loadHeader clears both collections before it throws.
        try { loadHeader(resourcePath); } catch (IOException ioe) { Debug.error(ioe); }
    }

    //=================================================================LOGIC
    /**Load resource header file */
    public void loadHeader(String resourcePath) throws IOException
    {
        // Clearing first means a second load replaces the earlier definitions rather than merging
        // with them.
        table.clear();
        list.clear();
        // getResourceAsStream resolves a path without a leading slash relative to this class's
        // package.
        InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in == null)
        {
            throw new IOException("Resource not found: " + resourcePath);
        }
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The prefix test also accepts lines such as "#defineX" and skips indented lines.
                // Definition rejects the former because its first token must equal the prefix
                // exactly.
                if (line.startsWith(DEF_PREFIX))
                {
                    try
                    {
                        Definition def = new Definition(line);
                        //Eliminate doubles
                        Object old = table.get(def.name);
                        // The old entry is removed from the list so each name appears there once,
                        // moved to the end. The removal matches by identity, since Definition does
                        // not override equals.
                        if (old != null)
                        {
                            list.remove(old);
                        }
                        table.put(def.name, def);
                        list.add(def);
                    }
                    catch (NumberFormatException nfe)
                    {
                        // A malformed line is logged and skipped, and loading goes on with the
                        // next line.
                        Debug.error(nfe);
                    }
                }
            }
        }
        finally
        {
            in.close();
        }
    }

    //=================================================================LOGIC
    public int getDefinitionCount()
    {
        return list.size();
    }

    /**
     * Returns the earliest loaded definition with that value, or null if none matches.
     */
    public Definition getDefinition(int value)
    {
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            Definition def = (Definition)i.next();
            if (def.value == value)
            {
                return def;
            }
        }
        return null;
    }

    public Definition getDefinition(String name)
    {
        return (Definition)table.get(name);
    }

    public int getDefinitionValue(String name)
    {
        Definition def = getDefinition(name);
        if (def == null)
        {
            // An unknown name gives 0, which cannot be told apart from a name defined as 0.
            return 0;
        }
        return def.value;
    }

    /**Search in known definitions for the given value.
     * The algorithm compares the given value against all known values and selects the one
     * with largest value that does not exceed the given value.
     * In case no suitable definition can be found (too small), null will be answered
     * @param value the upper bound (inclusive) */
    public Definition getLowBound(int value)
    {
        Definition bound = null;
        Iterator i = list.iterator();
        while (i.hasNext())
        {
            Definition def = (Definition)i.next();
            if (def.value <= value)
            {
                //In range
                if (bound == null)
                {
                    //No bound; use this
                    bound = def;
                }
                else
                {
                    // Because `<=` is used, the later of two equal values wins. Example: with A=2,
                    // B=5, C=5, D=9, a call with 6 returns C, and a call with 1 returns null.
                    if (bound.value <= def.value)
                    {
                        //Closer to given value; replace
                        bound = def;
                    }
                }
            }
        }
        return bound;
    }

    //========================================================Definition
    public class Definition
    {
        public String name;
        public String comment;
        public int    value;

        public Definition(String line) throws NumberFormatException
        {
            StringTokenizer lex = new StringTokenizer(line);
            if (lex.countTokens() >= 3)
            {
                String def = lex.nextToken();
                if (def.equals(DEF_PREFIX))
                {
                    name  = lex.nextToken();
                    // getDefinitionValue reads the outer table, which during loadHeader holds the
                    // definitions loaded so far. It therefore passes the value stored under the
                    // same name, or 0 if none, as the second argument.
                    value = NumberUtils.parseInt(lex.nextToken(), getDefinitionValue(name));
                    StringBuffer buf = new StringBuffer();
                    while (lex.hasMoreTokens())
                    {
                        buf.append(lex.nextToken());
                        if (lex.hasMoreTokens())
                        {
                            buf.append(' ');
                        }
                    }
                    comment = buf.toString();
                }
                else
                {
                    throw new NumberFormatException("No definition: " + def);
                }
            }
            else
            {
                throw new NumberFormatException("Not enough tokens: " + line);
            }
        }

        public String toString()
        {
            return name + "\t" + value + "\t" + comment;
        }
    }

    //=================================================================MAIN
    public static void main(String[] args) throws IOException
    {
        // Without an argument nothing is printed. Otherwise each definition is printed in load
        // order as name, value and comment separated by tabs.
        if (args.length > 0)
        {
            System.out.println("Definition list from " + args[0]);
            ErrnoExt defs = new ErrnoExt();
            defs.loadHeader(args[0]);
            Iterator i = defs.list.iterator();
            while (i.hasNext())
            {
                System.out.println(i.next());
            }
        }
    }
}
