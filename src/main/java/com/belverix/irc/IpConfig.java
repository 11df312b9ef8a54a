/*
 * Holds an ordered list of string fields that is parsed from and formatted to a comma-separated
 * record, with fixed indices from DHCP at 0 to COMM_PORT at 13 naming each position. parse
 * replaces the list with the tokens, turning the literal "(null)" into an empty string, and format
 * joins trimmed items back with commas. Typed accessors go through getItem and setItem, which
 * tolerate out-of-range indices by returning null or growing the list.
 */
package com.belverix.irc;

import com.belverix.util.NumberUtils;
import com.belverix.util.StrictTokenizer;

import java.util.Vector;

/**  Utility for unpacking the String database content. */

public class IpConfig 
    {
        public static final int DHCP            = 0;
        public static final int IP_ADDR         = 1;
        public static final int MASK            = 2;
        public static final int GATEWAY         = 3;
        public static final int HOSTNAME        = 4;
        public static final int DOMAINNAME      = 5;
        public static final int SYSLOG_SERVER   = 6;
        public static final int DNS_ADDR_1      = 7;
        public static final int DNS_ADDR_2      = 8;
        public static final int DNS_ADDR_3      = 9;
        public static final int NTP_ADDR_1      = 10;
        public static final int NTP_ADDR_2      = 11;
        public static final int NTP_ADDR_3      = 12;
        public static final int COMM_PORT       = 13;
        /**
         * COUNT is one past the last index constant, so a no-arg IpConfig has exactly one slot per
         * named field.
         */
        public static final int COUNT           = 14;
        /**
         * parse turns this literal token into an empty string, and format never writes it back, so
         * such a field comes out empty.
         */
        public static final String NULL_SPEC    = "(null)";
        
        /**
         * getPort returns this when the COMM_PORT slot is missing, and passes it to
         * NumberUtils.parseInt as its default.
         */
        public static final int DEFAULT_PORT = 27111;
        public static final String DEFAULT_IP = "192.168.1.111";
        
 /*--------*/
 /* Fields */
 /*--------*/
        
        Vector values = new Vector();

 /*--------------*/
 /* Constructors */
 /*--------------*/
        
        public IpConfig()
            {
                // Fills all 14 slots with null, so format on a fresh instance returns 13 commas
                // and nothing else.
                values.setSize(IpConfig.COUNT);
                }
        public IpConfig(String src)
            {
                // The list starts from the empty field initializer, so it holds only the parsed
                // tokens and is not padded to COUNT. getItem returns null for any missing trailing
                // indices.
                this.parse(src);
                }
        public String toString()
            {
                return this.format();
                }

 /*-----------------*/
 /* Serialization   */
 /*-----------------*/
        
        public void parse(String src)
            {
                // Clearing first makes parse replace the whole record rather than append to it.
                values.clear();
                
                // Only the whole source is trimmed; each token keeps its own spaces until format
                // trims it.
                for( StrictTokenizer lex=new StrictTokenizer(src.trim(),","); lex.hasMoreTokens(); )
                    {
                        String item = lex.nextToken();
                        if( NULL_SPEC.equals(item) )
                            item = "";
                        values.add(item);
                        }
                }

        public String format()
            {
                StringBuffer buf = new StringBuffer();
                for( int i=0; i < values.size(); i++ )
                    {
                        // A separator goes before every item except the first, so null or empty
                        // items still keep their position: the values 1, an empty string and null
                        // give "1,,".
                        if( i > 0 )
                            buf.append(',');
                        String item = (String)values.get(i);
                        if( item != null )
                            buf.append( item.trim() );
                        }
                return buf.toString();
                }

        public String getItem( int i )
            {
                // Out-of-range indices, negative ones included, give null instead of throwing.
                return ( 0 <= i && i < values.size() ? (String)values.get(i) : null );
                }
        public void setItem( int i, String value )
            {
                // Negative indices are ignored. An index past the end grows the list with null
                // slots, so setItem(13, "x") on an empty list leaves slots 0 to 12 null.
                if( 0 <= i )
                    {
                        if( i >= values.size() )
                            values.setSize( i+1 );
                        values.set( i, value );
                        }
                }

        public int getItemCount()
            {
                return values.size();
                }
        
 /*-----------------*/
 /* Specific fields */
 /*-----------------*/
        
        public boolean isValid()
            {
                // Validity depends on the IP_ADDR slot alone; DHCP and every other field are
                // ignored.
                return isIpValid( this.getIpAddr() );
                }
        
        public boolean getDhcp()
            {
                // Only the exact string "1" is true. null, "0", or "1" with surrounding spaces
                // (which parse leaves in place) are all false.
                return "1".equals( this.getItem(IpConfig.DHCP) );
                }
        public void setDhcp(boolean enabled)
            {
                this.setItem(IpConfig.DHCP, (enabled? "1" : "0") );
                }
        
        public String getIpAddr()
            {
                return this.getItem(IpConfig.IP_ADDR) ;
                }
        public void setIpAddr(String addr)
            {
                this.setItem(IpConfig.IP_ADDR, addr);
                }
        
        public int getPort()
            {
                // Trims the slot before parsing; a missing slot returns DEFAULT_PORT without
                // calling NumberUtils.
                String port = this.getItem( IpConfig.COMM_PORT );
                if( port != null )
                    return NumberUtils.parseInt( port.trim(), DEFAULT_PORT );
                else
                    return DEFAULT_PORT;
                }
        public void setPort(int port)
            {
                this.setItem( IpConfig.COMM_PORT, Integer.toString(port) );
                }

 /*-------*/
 /* Utils */
 /*-------*/

        public static boolean isIpValid(String addr)
            {
                // After trimming, any non-empty string without a space passes, so " a " is valid
                // and "a b" is not; null is invalid.
                if( addr == null )
                    return false;
                addr = addr.trim();
                return ( addr.length() > 0 && addr.indexOf(' ') < 0 );
                }

        }
//----------------------------------------------------------------------------
// End of File
