/*
 * Binds an SVG path element to a Path component, taking its control points from the d attribute
 * and its start and end markers from their attributes. toPath turns path data holding one move
 * followed by a single cubic (C) or quadratic (Q) segment into a flat int array. As with
 * LineBridge, the component's own layout manager is wrapped by a SvgLayoutBridge that unload
 * releases first.
 */
package com.obnonor.client.bridges.svg;

import com.obnonor.client.svg.Path;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.StringTokenizer;

/**
 * PathBridge
 */
public class PathBridge extends SvgBridge
{
  protected void createUiComponent()
  {
    Path path = new Path(getApplicationContext());
    SvgLayoutBridge layoutBridge = new SvgLayoutBridge();

    layoutBridge.setSession(getSession());
    layoutBridge.setLayoutManager(path.getLayout());

    setUiComponent(path);
    setLayoutBridge(layoutBridge);
  }

  public void unload()
  {
    if (getLayoutBridge() != null)
    {
      getLayoutBridge().unload();
    }

    super.unload();
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
  {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    Path panel = (Path)getUiComponent();

    if (attributeName == PATH_DATA)
    {
      panel.setPoints(toPath(attributeValue));
    }
    else if (attributeName == MARKER_START)
    {
      panel.setMarkerStart(AttributeConverter.toIntFromEnum(attributeValue, MARKER_NAMES, MARKER_VALUES));
    }
    else if (attributeName == MARKER_END)
    {
      panel.setMarkerEnd(AttributeConverter.toIntFromEnum(attributeValue, MARKER_NAMES, MARKER_VALUES));
    }
    else
    {
      super.attributeSet(e);
    }
  }

  /**
   * Tokens are split on whitespace only, so commands and numbers must be space separated: "M 10 20
   * C 1 2 3 4 5 6" yields {10,20,1,2,3,4,5,6} and "M 0 0 Q 5 5 9 0" yields {0,0,5,5,9,0}.
   */
  public static int[] toPath(String s) throws AttributeConversionException
  {
    if (AttributeConverter.isEmptyOrNull(s))
    {
      throw new AttributeConversionException(s, "path", null);
    }

    StringTokenizer st = new StringTokenizer(s);

    int path[] = null;
    try
    {
      int moveX, moveY;

      String type;      
      // skip the leading move command
      st.nextToken();
      moveX = Integer.parseInt(st.nextToken());
      moveY = Integer.parseInt(st.nextToken());
      // Tokens after the segment's last coordinate are ignored, while a missing token or a
      // non-integer lands in the catch and is rethrown as a conversion error.
      type = st.nextToken();

      if (type.equals("C"))
      {
        // bezier curve

        path = new int[8];
        path[0] = moveX;
        path[1] = moveY;

        for (int i=0; i<6; i++)
        {
          path[i+2] = Integer.parseInt(st.nextToken());
        }
      }
      else if (type.equals("Q"))
      {
        path = new int[6];
        path[0] = moveX;
        path[1] = moveY;

        for (int i=0; i<4; i++)
        {
          path[i+2] = Integer.parseInt(st.nextToken());
        }
      }
    }
    catch (Exception e)
    {
      throw new AttributeConversionException(s, "path", e);
    }
    
    // Still null when the segment command is neither C nor Q, for example L.
    if (path == null)
    {
      throw new AttributeConversionException(s, "path", null);
    }
    
    return path;
  }
}
