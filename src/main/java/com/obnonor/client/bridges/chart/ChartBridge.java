/*
 * Connects a scroll chart peer to its XML element and to the elements of its label axis, value
 * axis, legend and content area children, each of which gets its own child bridge. The peer and
 * its scrollbar bridges are built first from the chart's orientation and type. onChildAdded then
 * binds each recognized child, listens to it, and replays its existing attributes and children.
 * Attribute changes are routed by source element to the matching chart setters. Series elements
 * under the content area are added to the chart, while chart selection and state callbacks are
 * turned back into client events.
 */
package com.obnonor.client.bridges.chart;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.BorderLayoutBridge;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.bridges.ScrollbarBridge;
import com.obnonor.client.bridges.svg.SvgBridge;
import com.obnonor.client.chart.NScrollChart;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * A <code>ScrollChart</code> bridge
 */
public class ChartBridge extends PanelBridge implements NScrollChart.ChartListener
{
    /**
     * Local names of the chart's recognized child elements; onChildAdded compares them by
     * reference, which works because they are interned.
     */
    private static final String LABEL_AXIS = "labelAxis".intern();
    private static final String VALUE_AXIS = "valueAxis".intern();
    private static final String LEGEND = "legend".intern();
    private static final String CONTENT_AREA = "content".intern();

    /**
     * Attribute names on the chart element; attributeSet compares names with ==, so a branch
     * matches only when the event's name is the same interned instance.
     */
    private static final String ORIENTATION = "orientation".intern();
    private static final String TYPE = "type".intern();
    private static final String DISPLAY_POINT_MARKERS = "displayPointMarkers".intern();
    private static final String HIGHLIGHT_FILL = "highlightFill".intern();
    private static final String HIGHLIGHT_STROKE = "highlightStroke".intern();
    private static final String ZOOM = "zoom".intern();
    private static final String ZOOMABLE = "zoomable".intern();
    /**
     * Parallel to XmlTokens.ORIENTATION_NAMES by index, so the name at position i converts to the
     * value at position i.
     */
    private static final int[] ORIENTATION_VALUES =
                                    {NScrollChart.HORIZONTAL, NScrollChart.VERTICAL};
    /**
     * Paired by index with TYPE_VALUES, so "stacked" converts to NScrollChart.STACKED.
     */
    private static final String[] TYPE_NAMES = {"series", "stacked"};
    private static final int[] TYPE_VALUES = {NScrollChart.SERIES, NScrollChart.STACKED};

    /**
     * Axis attribute names; MAX and MIN are shared by both axes and are told apart only by the
     * source element in attributeSet.
     */
    private static final String FORMAT = "format".intern();
    private static final String INTERVAL = "interval".intern();
    private static final String LABELS = "labels".intern();
    private static final String LABEL_UNIT = "labelUnit".intern();
    private static final String MAX = "max".intern();
    private static final String MIN = "min".intern();
    private static final String TICK_UNIT = "tickUnit".intern();
    /**
     * Paired by index with LA_TYPE_VALUES, so "time" converts to LA_TYPE_TIME.
     */
    private static final String[] LA_TYPE_NAMES = {"real", "time", "custom"};
    // label axis types: 1 = real values, 0 = time, 2 = custom labels
    private static final int[] LA_TYPE_VALUES = {NScrollChart.LA_TYPE_REAL, NScrollChart.LA_TYPE_TIME, NScrollChart.LA_TYPE_CUSTOM};

    /**
     * The first two are value axis unit attributes; the last two are grid line colors of the
     * content area.
     */
    private static final String MINOR_UNIT = "minorUnit".intern();
    private static final String MAJOR_UNIT = "majorUnit".intern();
    private static final String HORIZONTAL_LINES = "horizontalLines".intern();
    private static final String VERTICAL_LINES = "verticalLines".intern();

    /**
     * the legend element defined in the xml
     */
    private Element _legendElement;

    /**
     * The <code>labelAxis</code> element defined in the xml
     */
    private Element _labelAxisElement;

    /**
     * The <code>valueAxis</code> element defined in the xml
     */
    private Element _valueAxisElement;

    /**
     * The <code>content</code> element defined in the XML
     */
    private Element _contentAreaElement;

    /**
     * The bridge for the labelAxis of the underlying scroll chart
     */
    private SvgBridge _labelAxisBridge;

    /**
     * The bridge for the valueAxis of the underlying scroll chart
     */
    private SvgBridge _valueAxisBridge;

    /**
     * The bridge for the content area of the underlying scroll chart
     */
    private SvgBridge _contentAreaBridge;

    /**
     * The bridge for the legend of the underlying scroll chart
     */
    private PanelBridge _legendBridge;

    /**
     * The scroll chart of the bridge
     */
    private NScrollChart _scrollChart;

    /**
     * The bridge for the horizontal scrollbar of the underlying scroll chart
     */
    private ScrollbarBridge _horizontalScrollbarBridge;

    /**
     * The bridge for the vertical scrollbar of the underlying scroll chart
     */
    private ScrollbarBridge _verticalScrollbarBridge;

    /**
     * Creates the scroll chart peer and its layout bridge
     */
    protected void createUiComponent()
    {
        // Orientation and type are read only here, because they are passed to the chart
        // constructor.
        String orientationS = getElement().getAttribute(ORIENTATION);
        String typeS = getElement().getAttribute(TYPE);
        // These defaults stay in force when an attribute is absent or fails conversion.
        int orientation = NScrollChart.HORIZONTAL;
        int type = NScrollChart.SERIES;
        if (orientationS != null)
        {
            try
            {
                orientation =
                    AttributeConverter.toIntFromEnum(orientationS,
                                                     XmlTokens.ORIENTATION_NAMES,
                                                     ORIENTATION_VALUES);
            }
            catch (AttributeConversionException e)
            {
                // The bad value is reported and orientation keeps its HORIZONTAL default.
                reportInvalidXmlException(ORIENTATION, orientationS,
                                          getElement(), e);
            }
        }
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
        // For example, type="stacked" with no orientation attribute builds the chart as
        // (HORIZONTAL, STACKED).
        _scrollChart =
             new NScrollChart(getApplicationContext(), orientation, type);
        // Goes through the override below, which also creates the scrollbar bridges.
        setUiComponent(_scrollChart);
        // The layout bridge wraps the chart's own layout manager, so constraints it returns (as
        // for the legend in onChildAdded) apply to the chart.
        BorderLayoutBridge b = new BorderLayoutBridge();
        b.setSession(getSession());
        b.setLayoutManager(_scrollChart.getLayout());
        setLayoutBridge(b);
        // Registering the listener lets the chart call onSelect and onStateChange; unload removes
        // it again.
        _scrollChart.addChartListener(this);
    }

    /**
     * called when the bridge is being unloaded
     */
    public void unload()
    {
        ((NScrollChart)getUiComponent()).removeChartListener(this);
        // Child bridges exist only for children that have been added, so each one is null-checked
        // before unloading.
        if (getLayoutBridge() != null)
        {
            getLayoutBridge().unload();
        }
        if (_labelAxisBridge != null)
        {
            _labelAxisBridge.unload();
        }
        if (_valueAxisBridge != null)
        {
            _valueAxisBridge.unload();
        }
        if (_contentAreaBridge != null)
        {
            _contentAreaBridge.unload();
        }
        if (_legendBridge != null)
        {
            _legendBridge.unload();
        }
        // The superclass unload runs last, after the chart-specific listener and child bridges are
        // released.
        super.unload();
    }


    /**
     * All the initialization have to be done when the bridge knows what
     * peer it has
     *
     * @param c the peer component
     */

    public void setUiComponent(NPanel c)
    {
        // Only the first call does anything, so repeated calls never create a second pair of
        // scrollbar bridges.
        if (getUiComponent() == null)
        {
            super.setUiComponent(c);
            // The cast requires the peer to be an NScrollChart, as createUiComponent supplies.
            NScrollPane scrollPane = ((NScrollChart)c).getScrollPane();
            // Creating the scrollbar bridges and setting attributes on their elements changes the
            // DOM, so it runs under the document's DOM lock.
            synchronized (getUiDocument().getDomSynchronizationObject())
            {
                _horizontalScrollbarBridge = new ScrollbarBridge();
                configureChildBridge(_horizontalScrollbarBridge,
                                     scrollPane.getHorizontalScrollBar(),
                                     XmlTokens.SCROLLBAR, null);
                // The orientation attribute tells the two scrollbar elements apart in the XML.
                _horizontalScrollbarBridge.getElement().setAttribute(
                    ORIENTATION, XmlTokens.HORIZONTAL);
                _verticalScrollbarBridge = new ScrollbarBridge();
                configureChildBridge(_verticalScrollbarBridge,
                                     scrollPane.getVerticalScrollBar(),
                                     XmlTokens.SCROLLBAR, null);
                _verticalScrollbarBridge.getElement().setAttribute(ORIENTATION,
                    XmlTokens.VERTICAL);
            }
        }
    }

    // ************************************************************
    // ************** ChartBridge ChartListener Methods **************
    // ************************************************************

    public void onSelect(NScrollChart.Series s, int pointIndex,
                         String xValue, String yValue)
    {
        // Maps the series peer back to its tag handler; a callback for a series with no handler
        // fires no event.
        AbstractTagImpl o = getUiContentHandler().getHandlerForPeer(s);
        if (o == null)
            return;

        ClientEvent e = new ClientEvent(getElement());
        e.setParameter("index", String.valueOf(pointIndex));
        // String.valueOf on a null String yields "null", so a missing label or value is sent as
        // that text.
        e.setParameter("label", String.valueOf(xValue));
        e.setParameter("value", String.valueOf(yValue));
        // The series is identified by its element's id attribute, which is null when the element
        // has none.
        e.setParameter("series", o.getElement().getAttribute("id"));
        // The event is fired for the chart element, not for the series element.
        fireEvent(XmlTokens.ON_SELECT, e);
    }

    /**
     * Sends the same four parameters as onSelect and differs only in the event name.
     */
    public void onStateChange(NScrollChart.Series s, int pointIndex,
                              String xValue, String yValue)
    {
        AbstractTagImpl o = getUiContentHandler().getHandlerForPeer(s);
        if (o == null)
            return;

        ClientEvent e = new ClientEvent(getElement());
        e.setParameter("index", String.valueOf(pointIndex));
        e.setParameter("label", String.valueOf(xValue));
        e.setParameter("value", String.valueOf(yValue));
        e.setParameter("series", o.getElement().getAttribute("id"));
        fireEvent(XmlTokens.ON_STATE_CHANGE, e);
    }

    // ************************************************************
    // *************** Attribute change handling ******************
    // ************************************************************

    /**
     * Informs the listener when there was an update to an
     * attribute value for one of the elements the listener
     * is registered to listen with
     *
     * @param e information about the event
     */
    public void attributeSet(AttributeChangeEvent e)
                             throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        Element sourceElement = e.getSourceElement();

        // Only the chart's own attributes are passed on to the superclass; attributes of the axis
        // and content elements are consumed here.
        if (sourceElement == getElement())
        {
            if (attributeName == DISPLAY_POINT_MARKERS)
            {
                _scrollChart.setDisplayPointMarkers(AttributeConverter.toBoolean(attributeValue));
            }
            else if (attributeName == HIGHLIGHT_STROKE)
            {
                _scrollChart.setSelectionStrokeColor(AttributeConverter.toColor(attributeValue));
            }
            else if (attributeName == HIGHLIGHT_FILL)
            {
                _scrollChart.setSelectionFillPattern(AttributeConverter.toPattern(attributeValue,getSession()));
            }
            else if (attributeName == ZOOM)
            {
                // One number zooms both directions equally, for example "2" gives setZoom(2, 2);
                // two numbers set each direction; any other count is ignored.
                float[] zoom = AttributeConverter.toFloats(attributeValue);
                if (zoom.length == 1)
                {
                    _scrollChart.setZoom(zoom[0],zoom[0]);
                }
                else if (zoom.length == 2)
                {
                    _scrollChart.setZoom(zoom[0],zoom[1]);                    
                }
            }
            else if (attributeName == ZOOMABLE)
            {
                _scrollChart.setZoomable(AttributeConverter.toBoolean(attributeValue));
            }
            super.attributeSet(e);
        }
        else if (sourceElement != _legendElement)
        {
            // Legend attributes are not handled here, since configureChildBridge registered the
            // legend bridge for them.
            if (sourceElement == _labelAxisElement)
            {
                // Label axis values are read according to the current label axis type, which
                // onChildAdded sets before these attributes are replayed.
                if (attributeName == INTERVAL)
                {
                    laParseInterval(attributeValue);
                }
                else if (attributeName == LABELS)
                {
                    _scrollChart.laSetLabels(attributeValue);
                }
                else if (attributeName == LABEL_UNIT)
                {
                    // Label and tick units are whole numbers, so a non-integer value raises
                    // AttributeConversionException to the caller.
                    _scrollChart.laSetLabelUnits(AttributeConverter.toInteger(attributeValue));
                }
                else if (attributeName == TICK_UNIT)
                {
                    _scrollChart.laSetTickUnits(AttributeConverter.toInteger(attributeValue));
                }
                else if (attributeName == MAX)
                {
                   // The label axis MAX and MIN depend on the axis type, while the value axis
                   // takes them as plain floats.
                   laParseMax(attributeValue);
                }
                else if (attributeName == MIN)
                {
                   laParseMin(attributeValue);
                }
            }
            else if (sourceElement == _valueAxisElement)
            {
                // The format attribute is used as a DecimalFormat pattern, such as "0.00" for two
                // decimal places.
                if (attributeName == FORMAT)
                {
                    _scrollChart.vaSetFormat(new DecimalFormat(attributeValue));
                }
                else if (attributeName == MAJOR_UNIT)
                {
                    _scrollChart.vaSetMajorUnit(AttributeConverter.toFloat(attributeValue));
                }
                else if (attributeName == MINOR_UNIT)
                {
                    _scrollChart.vaSetMinorUnit(AttributeConverter.toFloat(attributeValue));
                }
                else if (attributeName == MAX)
                {
                    _scrollChart.vaSetMax(AttributeConverter.toFloat(attributeValue));
                }
                else if (attributeName == MIN)
                {
                    _scrollChart.vaSetMin(AttributeConverter.toFloat(attributeValue));
                }
            }
            else if (sourceElement == _contentAreaElement)
            {
                // Grid line colors of the content area; its other attributes are ignored here.
                if (attributeName == HORIZONTAL_LINES)
                {
                    _scrollChart.caSetHorizontalLineColor(AttributeConverter.toColor(attributeValue));
                }
                else if (attributeName == VERTICAL_LINES)
                {
                    _scrollChart.caSetVerticalLineColor(AttributeConverter.toColor(attributeValue));
                }
            }
        }
    }

    // ***********************************************************
    // ********* StructureChangeListener implementation *********
    // ***********************************************************

    /**
     * Binds the label axis, value axis, legend and content children of the
     * chart to their peers, and registers series added to the content area
     * with the chart.
     *
     * @param e information about the event
     */
    public void onChildAdded(StructureChangeEvent e)
    {
        // Text children are skipped, so the casts below see only Element changes.
        if (e.getType() == StructureChangeEvent.TEXT_NODE) return;
        Element sourceElement = e.getSourceElement();
        Element childElement = (Element)e.getChange();
        NScrollChart chart = (NScrollChart) getUiComponent();
        boolean addListenersToChild = false;
        // Children of the chart element create child bridges; children of the content area
        // register series; children of any other element are ignored here.
        if (sourceElement == getElement())
        {
            // The label axis must be bound before its attributes are replayed, because
            // laParseFormat reads _labelAxisElement.
            if (childElement.getLocalName() == LABEL_AXIS)
            {
                _labelAxisBridge = new SvgBridge();
                configureChildBridge(_labelAxisBridge, _scrollChart.getLabelAxis(), childElement);
                addListenersToChild = true;
                _labelAxisElement = childElement;
                // the value for the types needs to be set first, because some
                // parsing (MAX on the lblAxis, for example) depends on it.
                _scrollChart.laSetIsChanging(true);

                // Type comes first, then format, so that format, min, max and interval are read
                // for the right type.
                String s = childElement.getAttribute(TYPE);
                try
                {
                    if (s != null)
                    {
                        _scrollChart.laSetType(AttributeConverter.toIntFromEnum(s, LA_TYPE_NAMES, LA_TYPE_VALUES));
                    }
                }
                catch (AttributeConversionException ex)
                {
                    reportInvalidXmlException(TYPE, s, childElement, ex);
                }

                // Parsing the format also re-reads min and max, because time bounds cannot be
                // parsed until a date format exists.
                s = childElement.getAttribute(FORMAT);
                try
                {
                    if (s != null)
                    {
                        laParseFormat(s);
                    }
                }
                catch (AttributeConversionException ex)
                {
                    reportInvalidXmlException(FORMAT, s, childElement, ex);
                }
            }
            else if (childElement.getLocalName() == VALUE_AXIS)
            {
                _valueAxisBridge = new SvgBridge();
                configureChildBridge(_valueAxisBridge, _scrollChart.getValueAxis(), childElement);
                _valueAxisElement = childElement;
                // Set here and cleared after the initial attributes and children are replayed, so
                // all of these settings fall between the two calls.
                _scrollChart.vaSetIsChanging(true);
                addListenersToChild = true;
            }
            else if (childElement.getLocalName() == LEGEND)
            {
                // The legend holder is shown only once a legend child exists.
                chart.getLegendHolder().setVisible(true);
                _legendElement = childElement;
                addListenersToChild = true;
                _legendBridge = new PanelBridge();
                configureChildBridge(_legendBridge, chart.getLegend(), _legendElement);
                String borderPosition = _legendElement.getAttribute("borderPosition");
                if (borderPosition != null)
                {
                    // With a borderPosition, the holder is re-added to the chart under the
                    // constraint the layout bridge computes for the legend bridge.
                    Object constraint = getLayoutBridge().getConstraintForChild(_legendBridge);
                    chart.add(chart.getLegendHolder(), constraint);
                }
            }
            else if (childElement.getLocalName() == CONTENT_AREA)
            {
                _contentAreaBridge = new SvgBridge();
                configureChildBridge(_contentAreaBridge, _scrollChart.getContentArea(), childElement);
                _contentAreaElement = childElement;
                addListenersToChild = true;
            }
            else
            {
                // Unrecognized children are handled as ordinary panel children by the superclass.
                super.onChildAdded(e);
            }
            // The child gets listeners only after its bridge is set up; its attributes and
            // children are then replayed, so content that existed before the listeners were
            // attached is still applied, including series already inside the content area.
            if (addListenersToChild)
            {
                childElement.addStructureChangeListener(this);
                childElement.addAttributeChangeListener(this);
                // the attributes and children might preexist before the
                // listener is attached
                parseInitialAttributes(childElement);
                refeedInitialChildren(childElement);
            }
            // Ends the label axis change bracket begun above, now that all initial values are set.
            if (childElement.getLocalName() == LABEL_AXIS)
            {
                _scrollChart.laSetIsChanging(false);
            }
            else if (childElement.getLocalName() == VALUE_AXIS)
            {
                _valueAxisElement = childElement;
                _scrollChart.vaSetIsChanging(false);
            }
        }
        else if (sourceElement == _contentAreaElement)
        {
            // A content area child counts only if its peer is a series; other children are
            // ignored.
            Object peerObject = getPeer(childElement);
            if (peerObject instanceof NScrollChart.Series)
            {
                NScrollChart.Series s = (NScrollChart.Series)peerObject;
                // read the count before the series is added
                int count = _scrollChart.srGetCount();
                // The series is added to the chart before its class name is changed.
                _scrollChart.srAdd(s);
                // Setting the class attribute modifies the DOM, so it runs under the DOM lock.
                synchronized (getUiDocument().getDomSynchronizationObject())
                {
                    // give the series a style class by its type and position
                    // (3 = area, 2 = bar, otherwise line)
                    String newClass = "lineseries" + count;
                    // For example, if srGetCount returned 2 before a bar series was added to a
                    // horizontal chart, the class becomes "barserieshorizontal2".
                    if (s.getType() == NScrollChart.Series.AREA)
                    {
                        newClass = "areaseries" + count;
                    }
                    else if (s.getType() == NScrollChart.Series.BAR)
                    {
                        if (_scrollChart.getOrientation() == NScrollChart.HORIZONTAL)
                            newClass = "barserieshorizontal" + count;
                        else
                            newClass = "barseriesvertical" + count;
                    }
                    // The generated class goes before any class the element already has, so both
                    // remain in the attribute.
                    String className = childElement.getAttribute(XmlTokens.CLASSNAME);
                    className = PanelBridge.prependClassName(className,newClass);
                    childElement.setAttribute(XmlTokens.CLASSNAME,className);
                }
            }
        }
    }

    /**
     * populates the initial xml structure of a child.  This is useful for cases where
     * the children were added in the xml file before creation so that the proper
     * parsing can be performed.
     */
    protected void refeedInitialChildren(Element e)
    {
        // Each existing child is replayed through onChildAdded as if it had just been added.
        Vector children = e.getChildren();
        StructureChangeEvent event;
        for (int i = 0; i < children.size(); i++)
        {
            Object o = children.elementAt(i);
            if (o instanceof Element)
            {
                Element child = (Element)o;
                // Index -1 is passed for every replayed child, whatever its real position.
                event = new StructureChangeEvent(e, child, -1);
                onChildAdded(event);
            }
            else
            {
                // Non-Element children are taken to be Strings; onChildAdded returns at once for
                // events whose type is TEXT_NODE.
                String child = (String)o;
                event = new StructureChangeEvent(e, child, -1);
                onChildAdded(event);
            }
        }
    }

    /**
     * The specified child has been removed
     *
     * @param e information about the event that occurred.  Contains the child
     * value and the index in the vector that where the child was removed.
     */
    public void onChildRemoved(StructureChangeEvent e)
    {
        if (e.getType() == StructureChangeEvent.TEXT_NODE) return;
        Element sourceElement = e.getSourceElement();
        Element childElement = (Element)e.getChange();
        // Only removals from the content area are handled; a removed series peer is taken out of
        // the chart.
        if (sourceElement == _contentAreaElement)
        {
            Object peer = getPeer(childElement);
            if (peer instanceof NScrollChart.Series)
                _scrollChart.srRemove((NScrollChart.Series)peer);
        }
    }

    /**
     * A real axis takes min as a float and a time axis as a date; a custom axis ignores it.
     */
    private void laParseMin(String s) throws AttributeConversionException
    {
         if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_REAL)
         {
            _scrollChart.laSetMin(AttributeConverter.toFloat(s));
         }
         else if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_TIME)
         {
            SimpleDateFormat format = _scrollChart.laGetDateFormat();
            // Without a date format the time minimum is left unset; laParseFormat parses it again
            // once a format arrives.
            if (format == null) return;
            _scrollChart.laSetMin(AttributeConverter.toDate(s, format));
         }
    }

    /**
     * Follows the same type rules as laParseMin, but for the upper bound.
     */
    private void laParseMax(String s) throws AttributeConversionException
    {
         if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_REAL)
         {
            _scrollChart.laSetMax(AttributeConverter.toFloat(s));
         }
         else if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_TIME)
         {
            SimpleDateFormat format = _scrollChart.laGetDateFormat();
            // With no date format yet, the maximum is deferred until laParseFormat calls this
            // again.
            if (format == null) return;
            _scrollChart.laSetMax(AttributeConverter.toDate(s, format));
         }
    }

    /**
     * The format string is a DecimalFormat pattern for a real axis and a SimpleDateFormat pattern
     * for a time axis; a custom axis keeps none.
     */
    private void laParseFormat(String s) throws AttributeConversionException
    {
        if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_REAL)
        {
            _scrollChart.laSetDecimalFormat(new DecimalFormat(s));
        }
        else if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_TIME)
        {
            _scrollChart.laSetDateFormat(new SimpleDateFormat(s));
        }
        // Re-applies any bounds already present on the element, so they are read with the new
        // format.
        String min = _labelAxisElement.getAttribute(MIN);
        if (min != null)
        {
            laParseMin(min);
        }
        // The variable min is reused here to hold the max attribute.
        min = _labelAxisElement.getAttribute(MAX);
        if (min != null)
        {
            laParseMax(min);
        }

    }

    /**
     * A real axis takes the interval as one float; a custom axis ignores it.
     */
    private void laParseInterval(String s)
    {
        if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_REAL)
        {
            _scrollChart.laSetInterval(Float.valueOf(s).floatValue());
        }
        else if (_scrollChart.laGetType() == NScrollChart.LA_TYPE_TIME) //time based labeling
        {
            //eg value = "1 YEAR"
            int index = s.indexOf(" ");
            // For "1 YEAR" the first space is at index 1, so the count is "1" and the unit passed
            // on is "YEAR".
            String numString = s.substring(0, index);
            _scrollChart.laSetInterval(Integer.parseInt(numString), s.substring(index + 1));
        }
    }
    
    // *****************
    // * NEXAUI METHODS *
    // *****************

    /**
     * Configures a child bridge.
     *
     * @param     bridge the bridge to configure
     * @param     uiComponent the component on which the bridge is operating
     * @param     e the element corresponding to the bridge
     */
    protected void configureChildBridge(PanelBridge bridge, NPanel uiComponent, Element e)
    {
        // The bridge gets its session and the given chart part as its peer, and is registered for
        // the element's attribute changes before the element is bound and init runs.
        bridge.setSession(getSession());
        bridge.setUiComponent(uiComponent);
        e.addAttributeChangeListener(bridge);
        bridge.setElement(e);
        bridge.init();
    }
}
