/*
 * Base bridge for SVG elements. It builds an SvgRoot for elements without a more specific bridge,
 * applies the attributes shared by SVG primitives (transform, fill, stroke, stroke width, dash
 * array, anti-aliasing) and leaves the rest to PanelBridge. Subclasses replace createUiComponent
 * and handle their shape attributes before calling this attributeSet, whose cast needs the
 * component to be an SvgPrimitive. toMatrix and parseString turn a transform attribute into a
 * Matrix.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.svg.Matrix;
import com.obnonor.client.svg.SvgPrimitive;
import com.obnonor.client.svg.SvgRoot;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SvgBridge
 */
public class SvgBridge extends PanelBridge
{
  // attribute names

  // common
  private static final String TRANSFORM  = "transform".intern();
  private static final String FILL  = "fill".intern();
  private static final String STROKE  = "stroke".intern();
  private static final String STROKE_WIDTH  = "stroke-width".intern();

  // line
  public static final String X1  = "x1".intern();
  public static final String Y1  = "y1".intern();
  public static final String X2  = "x2".intern();
  public static final String Y2  = "y2".intern();

  // ellipse
  public static final String RADIUS_X  = "rx".intern();
  public static final String RADIUS_Y  = "ry".intern();
  public static final String CENTER_X  = "cx".intern();
  public static final String CENTER_Y  = "cy".intern();
  public static final String RADIUS  = "r".intern();

  // polyline
  public static final String POINTS  = "points".intern();

  // path
  public static final String PATH_DATA = "d".intern();

  // markers
  public static final String MARKER_START  = "marker-start".intern();
  public static final String MARKER_END  = "marker-end".intern();

  // anti-alias
  public static final String ANTI_ALIAS = "antiAlias".intern();

  // marker table
  public static final String MARKER_NAMES[] = {"#arrowhead1", "#arrowhead2"};
  /**
   * Parallel to MARKER_NAMES: the code at each index belongs to the name at the same index.
   */
  public static final int MARKER_VALUES[] = {1, 2};

  // stroke-dasharray
  public static final String STROKE_DASH_ARRAY = "stroke-dasharray".intern();

  public SvgBridge()
  {
    super();
  }

  protected void createUiComponent()
  {
    // A g element gets an SvgRoot built with the flag true, and any other element reaching this
    // method gets one with the flag false.
    if (getElement().getLocalName().equals("g"))
    {
      setUiComponent(new SvgRoot(getApplicationContext(), true));
    }
    else
    {
      setUiComponent(new SvgRoot(getApplicationContext(), false));
    }
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    SvgPrimitive panel = (SvgPrimitive)getUiComponent();

    if (attributeName == TRANSFORM)
    {
      panel.setTransform(toMatrix(attributeValue));
    }
    else if (attributeName == FILL)
    {
      // Fill is converted through the session, unlike stroke, which is converted to a plain color.
      panel.setFillPattern(AttributeConverter.toPattern(attributeValue, getSession()));
    }
    else if (attributeName == STROKE)
    {
      panel.setStroke(AttributeConverter.toColor(attributeValue));
    }
    else if (attributeName == STROKE_WIDTH)
    {
      panel.setStrokeWidth(AttributeConverter.toInteger(attributeValue));
    }
    else if (attributeName == STROKE_DASH_ARRAY)
    {
      panel.setStrokeDashArray(AttributeConverter.toFloats(attributeValue));
    }
    else if (attributeName == ANTI_ALIAS)
    {
      panel.setAntiAlias(AttributeConverter.toTriState(attributeValue));
    }
    else
    {
      super.attributeSet(e);
    }
  }

  /**
   * Applies space-separated scale(...) and translate(...) terms, in order, to one new Matrix and
   * skips other terms such as rotate. "translate(10,20) scale(2)" translates by 10,20 and then
   * scales by 2 on both axes.
   */
  public static Matrix toMatrix(String s) throws AttributeConversionException
  {
    if (AttributeConverter.isEmptyOrNull(s))
    {
      throw new AttributeConversionException(s, "matrix", null);
    }

    String ts = s.trim();

    // A term must contain no spaces. "translate(10, 20)" splits into "translate(10," and "20)";
    // the first piece has no closing parenthesis, so substring throws and the whole value is
    // rejected.
    Vector v = parseString(ts, " ");

    // This can be true only when the value is blank after trimming.
    if (v.size() < 1)
    {
      throw new AttributeConversionException(s, "matrix", null);
    }

    Matrix matrix = new Matrix();

    for (int i=0; i<v.size(); i++)
    {
      String str = (String)v.elementAt(i);
      if (str.startsWith("scale") || str.startsWith("translate"))
      {
        try
        {
          int left = str.indexOf("(") + 1;
          int right = str.indexOf(")");
          Vector coords = parseString(str.substring(left,right), ",");

          // Empty parentheses give no coordinates, and the term is skipped. A third or later value
          // is ignored.
          if (coords.size() >= 1)
          {
            float xVal;
            float yVal;

            if (coords.size() == 1)
            {
              // repeated value
              xVal = yVal = Float.valueOf((String)coords.elementAt(0)).floatValue();
            }
            else
            {
              // different values
              xVal = Float.valueOf((String)coords.elementAt(0)).floatValue();
              yVal = Float.valueOf((String)coords.elementAt(1)).floatValue();
            }

            // apply to matrix
            if (str.startsWith("scale"))
            {
              matrix.scale(xVal, yVal);
            }
            else
            {
              // translate
              matrix.translate(xVal, yVal);
            }
          }
        }
        catch (Exception e)
        {
          // Any parse or index failure in one term rejects the whole transform, and no cause is
          // attached.
          throw new AttributeConversionException(s, "matrix", null);
        }
      }
    }

    return matrix;
  }

  /**
   * Splits on any character of c and trims each token. StringTokenizer drops empty pieces between
   * adjacent separators.
   */
  private static Vector parseString(String str, String c)
  {
    StringTokenizer st = new StringTokenizer(str, c);
    String nt = null;
    Vector v = new Vector();
    while (st.hasMoreTokens())
    {
      nt = st.nextToken().trim();
      v.addElement(nt);
    }

    return v;
  }
}
