/*
 * Splits a whitespace-separated button message of type, id and click count into the raw token
 * fields, then derives the numeric index and click count from them; a copy constructor duplicates
 * all five fields, and toString joins the three tokens back together.
 */
package com.belverix.ircplugin;

import com.belverix.util.NumberUtils;

import java.util.StringTokenizer;

/**
 * Button event container.
 */
public class ButtonEvent
{
    public String type= "unknown";
    public String id= "";
    public String clicks= "";

    // Parsed data
    public int index;
    public int clickCount;


    /**
     * Complete constructor.
     */
    public ButtonEvent( String eventMsg )
    {
        // Tokens fill the fields in order, and any missing ones keep their defaults.
        StringTokenizer lex= new StringTokenizer( eventMsg );
        if( lex.hasMoreTokens() ) {
            type= lex.nextToken();
        }
        if( lex.hasMoreTokens() ) {
            id= lex.nextToken();
        }
        if( lex.hasMoreTokens() ) {
            clicks= lex.nextToken();
        }
        // Set parsed data
        index= NumberUtils.parseInt( id, -1 );
        // The fallback for clicks is 1, for id -1.
        clickCount= NumberUtils.parseInt( clicks, 1 );
    }

    public ButtonEvent( ButtonEvent pattern )
    {
        this.type= pattern.type;
        this.id= pattern.id;
        this.clicks= pattern.clicks;
        this.index= pattern.index;
        this.clickCount= pattern.clickCount;
    }

    /**
     * @return Complete message of type, id, and click count.
     */
    public String toString()
    {
        // Empty tokens keep their separators, so an empty message yields "unknown  ".
        return type + " " + id + " " + clicks;
    }
    
}

/* end of file */
