/*
 * Declares string key-value access: lookup with or without a default, a setter that returns a
 * String, and enumeration of all keys.
 */
package com.belverix.irc;

import java.util.Enumeration;

public interface GuiConfigInterface 
    {
        public String getProperty(String key);
        public String getProperty(String key, String def);
        public String setProperty(String key, String val);
        
        public Enumeration propertyNames();
        }
//----------------------------------------------------------------------------
// End of File
