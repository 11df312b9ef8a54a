/*
 * Parses an SVG-style transform list such as "translate(10,20) scale(2)" into one
 * java.awt.geom.AffineTransform. The constructor runs parse, which tokenizes the text and hands
 * each function name to a matching parse method. Each of those reads its parenthesized arguments
 * through nextToken, parseDouble and accept, then applies its operation to the shared transform
 * field. Malformed parts are reported through Debug.message and skipped with recover, so parsing
 * carries on with the next function.
 */
package com.belverix.svg;

import com.belverix.util.Debug;

import java.awt.geom.AffineTransform;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses transform attributes
 */
public class TransformParser
{
  /**
   * Whitespace and comma both separate arguments; parentheses are left out so they come back as
   * real tokens.
   */
  String separators = " \t\n\r\f,";
  /**
   * Starts as the identity and is changed in place; a second parse call on the same instance adds
   * to what is already there.
   */
  AffineTransform transform = new AffineTransform();

  public TransformParser(String data)
  {
    transform = parse(data);
  }

  public AffineTransform getTransform()
  {
    return transform;
  }

  /**
   * AffineTransform.getMatrix fills the six values in the order m00, m10, m01, m11, m02, m12,
   * which is the same order as SVG matrix(a b c d e f).
   */
  public double[] getMatrix()
  {
    double matrix[] = new double[6];
    transform.getMatrix(matrix);
    return matrix;
  }

  /**
   * The identity prints as "[1.0 0.0 0.0 1.0 0.0 0.0]".
   */
  public String toString()
  {
    double matrix[] = getMatrix();
    StringBuffer buf = new StringBuffer();
    buf.append('[');
    buf.append(matrix[0]);
    for (int i = 1; i < matrix.length; i++)
    {
      buf.append(' ');
      buf.append(matrix[i]);
    }
    buf.append(']');
    return buf.toString();
  }

  /**
   * Parse a transform attribute value
   */
  public AffineTransform parse(String data)
  {
    if (data != null)
    {
      // The true flag makes the tokenizer return each delimiter as its own token, so "(" and ")"
      // can be matched; nextToken drops the separator tokens.
      StringTokenizer lex = new StringTokenizer(data, separators+"()", true);
      while (lex.hasMoreTokens())
      {
        String token = nextToken(lex);
        if (token == null)
        {
          // only separators were left
          break;
        }
        // Each operation post-multiplies the transform, so the last function listed acts first on
        // a point: "translate(10,20) scale(2)" maps x to 2x+10 and y to 2y+20.
        if (token.equals("matrix"))
        {
          parseMatrix(lex);
        }
        else if (token.equals("translate"))
        {
          parseTranslate(lex);
        }
        else if (token.equals("scale"))
        {
          parseScale(lex);
        }
        else if (token.equals("rotate"))
        {
          parseRotate(lex);
        }
        else if (token.equals("skewX"))
        {
          parseSkewX(lex);
        }
        else if (token.equals("skewY"))
        {
          parseSkewY(lex);
        }
        else
        {
          Debug.message(this, "unknown transform: "+token);
          // Skips the unknown function's argument group through its closing parenthesis.
          recover(lex, ")");
        }
      }
    }
    return transform;
  }

  protected void parseMatrix(StringTokenizer lex)
  {
    try
    {
      // Arguments are parsed only when a "(" follows the name; otherwise everything up to the next
      // ")" is discarded.
      if (accept(lex, "("))
      {
        try
        {
          // The six values go straight into the AffineTransform(double[]) constructor, which reads
          // them as m00, m10, m01, m11, m02, m12.
          double args[] = new double[6];
          for (int i = 0; i < args.length; i++)
          {
            args[i] = parseDouble(lex);
          }
          // A matrix is concatenated with everything accumulated so far, so earlier transforms in
          // the list are kept.
          transform.concatenate(new AffineTransform(args));
        }
        catch (NumberFormatException nfex)
        {
          Debug.message(this, "invalid number in matrix");
        }
        finally
        {
          // Runs after success and after a bad number alike, so the tokenizer ends up past this
          // group's ")".
          recover(lex, ")");
        }
      }
      else
      {
        recover(lex, ")");
      }
    }
    catch (NoSuchElementException ex)
    {
      Debug.message(this, "invalid matrix: no such element");
    }
  }

  protected void parseTranslate(StringTokenizer lex)
  {
    try
    {
      if (accept(lex, "("))
      {
        try
        {
          double tx = parseDouble(lex);
          double ty = 0;
          // The second argument is optional; if the next token is ")" then ty stays 0.
          String token = nextToken(lex);
          if (!token.equals(")"))
          {
            // Skips past ")" first, discarding any extra arguments, then parses the token already
            // read as ty.
            recover(lex, ")");
            ty = Double.parseDouble(token);
          }
          transform.translate(tx, ty);
        }
        catch (NumberFormatException nfex)
        {
          Debug.message(this, "invalid number in translate");
        }
      }
      else
      {
        recover(lex, ")");
      }
    }
    catch (NoSuchElementException ex)
    {
      Debug.message(this, "invalid translate: no such element");
    }
  }

  protected void parseScale(StringTokenizer lex)
  {
    try
    {
      if (accept(lex, "("))
      {
        try
        {
          double sx = parseDouble(lex);
          // A single argument scales both axes equally, so scale(2) equals scale(2,2).
          double sy = sx;
          String token = nextToken(lex);
          if (!token.equals(")"))
          {
            recover(lex, ")");
            sy = Double.parseDouble(token);
          }
          transform.scale(sx, sy);
        }
        catch (NumberFormatException nfex)
        {
          Debug.message(this, "invalid number in scale");
        }
      }
      else
      {
        recover(lex, ")");
      }
    }
    catch (NoSuchElementException ex)
    {
      Debug.message(this, "invalid scale: no such element");
    }
  }

  protected void parseRotate(StringTokenizer lex)
  {
    try
    {
      if (accept(lex, "("))
      {
        try
        {
          double angle = parseDouble(lex);
          // Degrees to radians: 90 becomes about 1.5708.
          angle = Math.PI*angle/180;
          String token = nextToken(lex);
          if (!token.equals(")"))
          {
            // With a centre, AffineTransform.rotate(theta, x, y) turns about (cx, cy) instead of
            // the origin; the recover after it consumes the ")".
            double cx = Double.parseDouble(token);
            double cy = parseDouble(lex);
            transform.rotate(angle, cx, cy);
            recover(lex, ")");
          }
          else
          {
            transform.rotate(angle);
          }
        }
        catch (NumberFormatException nfex)
        {
          Debug.message(this, "invalid number in rotate");
        }
      }
      else
      {
        recover(lex, ")");
      }
    }
    catch (NoSuchElementException ex)
    {
      Debug.message(this, "invalid rotate: no such element");
    }
  }

  protected void parseSkewX(StringTokenizer lex)
  {
    try
    {
      if (accept(lex, "("))
      {
        try
        {
          double angle = parseDouble(lex);
          angle = Math.PI*angle/180;
          // shear(tan a, 0) maps x to x + tan(a)·y, so skewX(45) adds y to x.
          transform.shear(Math.tan(angle), 0.0);
        }
        catch (NumberFormatException nfex)
        {
          Debug.message(this, "invalid number in skew");
        }
        finally
        {
          recover(lex, ")");
        }
      }
      else
      {
        recover(lex, ")");
      }
    }
    catch (NoSuchElementException ex)
    {
      Debug.message(this, "invalid skew: no such element");
    }
  }

  protected void parseSkewY(StringTokenizer lex)
  {
    try
    {
      if (accept(lex, "("))
      {
        try
        {
          double angle = parseDouble(lex);
          angle = Math.PI*angle/180;
          // The mirror case: y becomes y + tan(a)·x.
          transform.shear(0.0, Math.tan(angle));
        }
        catch (NumberFormatException nfex)
        {
          Debug.message(this, "invalid number in skew");
        }
        finally
        {
          recover(lex, ")");
        }
      }
      else
      {
        recover(lex, ")");
      }
    }
    catch (NoSuchElementException ex)
    {
      Debug.message(this, "invalid skew: no such element");
    }
  }

  protected String nextToken(StringTokenizer lex)
  {
    while (lex.hasMoreTokens())
    {
      String token = lex.nextToken();
      // A token is skipped only if it is one character long and listed in separators; parentheses
      // and numbers are returned.
      if (token.length() != 1 || separators.indexOf(token) < 0)
      {
        return token;
      }
    }
    // Reached when only separators remain.
    return null;
  }

  protected double parseDouble(StringTokenizer lex) throws NoSuchElementException, NumberFormatException
  {
    String token = nextToken(lex);
    return Double.parseDouble(token);
  }

  protected boolean accept(StringTokenizer lex, String token) throws NoSuchElementException
  {
    return nextToken(lex).equals(token);
  }

  /**
   * Consumes tokens up to and including the first match; if there is none, the rest of the input
   * is consumed, which ends the loop in parse.
   */
  protected void recover(StringTokenizer lex, String token)
  {
    while (lex.hasMoreTokens())
    {
      if (nextToken(lex).equals(token))
      {
        return;
      }
    }
  }
}
