package com.obnonor.client.bridges.chart;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.chart.NScrollChart;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A bridge for a series of a <code>ScrollChart</code>
 */
public class SeriesBridge extends PanelBridge
{
    private static final String POINTS = "points".intern();
    private static final String FILL = "fill".intern();
    private static final String STROKE = "stroke".intern();
    private static final String STROKE_WIDTH = "stroke-width".intern();
    private static final String TEXT = "text".intern();    
    private static final String TYPE = "type".intern();
    private static final String[] TYPE_NAMES = {"bar", "line", "area"};
    // series types: 2 = bar, 1 = line, 3 = area
    private static final int[] TYPE_VALUES = {NScrollChart.Series.BAR, NScrollChart.Series.LINE, NScrollChart.Series.AREA};

    private NScrollChart.Series _series;

    /**
     * Returns the series
     * @return Series
     */
    public NScrollChart.Series getSeries()
    {
        return _series;    
    }

    /**
     * Creates the series peer
     */
    protected void createUiComponent()
    {
        String typeS = getElement().getAttribute(TYPE);
        // A missing or invalid type makes a bar series (2).
        int type = 2;
        if (typeS != null)
        {
            try
            {
                type = AttributeConverter.toIntFromEnum(typeS, TYPE_NAMES, TYPE_VALUES);
            }
            catch (AttributeConversionException e)
            {
                reportInvalidXmlException(TYPE, typeS, getElement(), e);
            }
        }

        _series = new NScrollChart.Series(((ClientSessionImpl)getSession()).getApplicationContext(), type);
        setUiComponent(_series);
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        // Names are compared with ==, so they must be interned; attributes not listed here are
        // ignored, except className, which refreshes styles.
        if (attributeName == FILL)
        {
            _series.setFillPattern(AttributeConverter.toPattern(attributeValue,getSession()));
        }
        else if (attributeName == STROKE)
        {
            _series.setStroke(AttributeConverter.toColor(attributeValue));
        }
        else if (attributeName == STROKE_WIDTH)
        {
            _series.setStrokeWidth(AttributeConverter.toInteger(attributeValue));
        }
        else if (attributeName == POINTS)
        {
            _series.setPoints(parsePoints(attributeValue));
        }
        else if (attributeName == TEXT)
        {
            _series.setText(attributeValue);
        }
        //refresh the style changes...
        else if (attributeName == XmlTokens.CLASSNAME)
        {
            refreshStyles();
        }
    }

    /**
     * Returns the points defined as a string
     * @param points in parenthesis
     * @return Vector that separates x & y
     */
    private Vector parsePoints(String points)
    {
        Vector v = new Vector();
                
        // If the points were defined in the series verbosely, i.e. "(u,v) (w,x) (y,z)"
        if (points.indexOf("(") != -1)
        {
            // Splitting on "(" turns "(1,2) (3,4)" into "1,2) " and "3,4)", so each token holds
            // one pair; a token with no comma or ")" throws.
            StringTokenizer st = new StringTokenizer(points,"(");        

            while(st.hasMoreTokens()) 
            {
                //A coordinate pair is (x,z)
                //that would be returned as a pair of tokens "x" and "z"
                
                //Take the next coordinate pair
                String pairString = st.nextToken();
                
                //Grab the index of the ","
                int commaPos = pairString.indexOf(",");
                
                //Grab the first token, that's up to the comma
                String xString = pairString.substring(0,commaPos);
                
                //This grabs the ")"
                int closeParenPos = pairString.indexOf(")");
                
                //This grabs the next coordinate
                String yString = pairString.substring(commaPos+1, closeParenPos);
                
                //Add the x point
                v.addElement(xString);
                
                //Add the y point
                v.addElement(yString);
            }
        }
        else // Points were specified as a comma delimited list
        {
            // A plain list "5,7" gives x values "null", so the result is ["null","5","null","7"];
            // the vector always alternates x then y.
            StringTokenizer st = new StringTokenizer(points,",");
            
            while(st.hasMoreTokens())
            {
                //Add a null for the x point
                v.addElement("null");
                
                //Add the y point
                v.addElement(st.nextToken());
            }            
        }            
             
        return v;
    }

}
