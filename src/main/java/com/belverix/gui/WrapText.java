package com.belverix.gui;

import java.util.StringTokenizer;
import java.util.Vector;

/**
* This class contains utility methods for text wrapping.
*/
public class WrapText
{
  /**
  * Wraps the given text into lines. Each line is terminated when the given
  * margin (number of characters) is reached. Existing white space between
  * words is replaced by one blank.
  * @param s The text to be displayed.
  * @param margin Maximum line width.
  * @return A vector of strings holding the lines to be displayed.
  */
  public static Vector wrapText( String s, int margin )
  {
    // An empty vector is returned for null text; a token longer than the margin still becomes a
    // line of its own, never split.
    Vector lines = new Vector();

    // check for null argument
    if( s != null )
    {
      // skip leading white space -> trim
      StringTokenizer lex = new StringTokenizer( s );
      String buf = "";
      while( lex.hasMoreTokens() )
      {
        String token = lex.nextToken();

        // add blank and token...
        // .. unless buffer is still empty
        if( buf.length() == 0 )
        {
          // no blank
          buf = token;
        }
        // .. or buffer would exceed margin
        else if( buf.length() + token.length()  <= margin )
        {
          // add token and blank
          buf = buf + " " + token;
        }
        else
        {
          // save buffer as line
          lines.add( buf );
          buf = token;
        }
      }

      // flush last line
      if( buf.length() > 0 )
      {
        lines.add( buf );
      }
    }

    return lines;
  }



  /**
  * Prepares the given text for display in a tool tip.
  * If the given text, wrapped at the given margin, contains more than
  * one line, the lines are separated by HTML line breaks and the complete
  * contents is enclosed with HTML tags.
  * @param text Text to be displayed.
  * @param margin Maximum number of characters per line.
  * @return The prepared text -> null or text or lines.
  */
  public static String prepareLongTooltip( String text, int margin )
  {
    // Null text yields no lines, so null is returned unchanged below.
    Vector lines = wrapText( text, margin );

    // check for more than one line
    if( lines.size() > 1 )
    {
      // use HTML to display lines
      StringBuffer buf = new StringBuffer( "<html>" );
      buf.append( lines.get( 0 ) );
      for( int i=1; i<lines.size(); i++ )
      {
        buf.append( "<br>" );
        buf.append( lines.get( i ) );
      }
      buf.append( "</html>" );

      return buf.toString();
    }

    // Single-line text is returned as given, with its original white space, not the re-spaced
    // line.
    return text;
  }
}
