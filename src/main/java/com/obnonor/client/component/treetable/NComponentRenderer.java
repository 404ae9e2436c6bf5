/*
 * Renders a cell whose value is itself an AWT component, returning that component and styling it
 * from the cell context. getComponent looks up, through the session, the tag handler owning the
 * component; where that handler's element leaves background or foreground unset, the context's
 * resolved colours are applied. Sort and form values both come from getText, and the renderer is
 * read-only, so editing and selection calls do nothing.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ClientSession;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;

public class NComponentRenderer implements NCellRenderer
{
    private ClientSession _session;

    public NComponentRenderer(ClientSession session)
    {
        super();
        _session = session;
    }

    public Component getComponent(NCellRendererContext context)
    {
        Component c = (Component)context.getValue();

        AbstractTagImpl handler = _session.getUiContentHandler().getHandlerForPeer(c);
        Element e = handler.getElement();

        if (e!=null)
        {

            String color = e.getAttribute(XmlTokens.BACKGROUND);

            // A missing or transparent background attribute takes the cell's resolved pattern, so
            // the component follows highlight, row, column and alternate-row colours; an explicit
            // colour stays.
            if (color == null || color.equals(XmlTokens.TRANSPARENT))
            {

                Object backgroundColor = context.getBackgroundPattern(null);

                ((NPanel)c).setBackgroundPattern(backgroundColor);
            }

            color = e.getAttribute(XmlTokens.FOREGROUND);

            // Only a missing foreground attribute is filled in; any declared value is kept.
            if (color == null)
            {

                Color foregroundColor = context.getForeground(null);

                ((NPanel)c).setForeground(foregroundColor);
            }
        }
        return c;
    }
    public boolean isHeavyweightRenderer()
    {
        return true;
    }

    public Object getSortValue(NCellRendererContext context)
    {
        return context.getSortValue(getText(context));
    }
    public String getFormValue(NCellRendererContext context)
    {
        return getText(context);
    }
    /**
     * Rich labels and combo boxes give their displayed text; any other component falls back to
     * toString().
     */
    public String getText(NCellRendererContext context)
    {
        Component c = (Component) context.getValue();
        if (c instanceof NRichLabel)
        {
            return ((NRichLabel) (c)).getText();
        }
        else if (c instanceof NCombobox)
        {
            return ((NCombobox) (c)).getText();
        }
        else
        {
            return context.getValue().toString();
        }
    }

    public void setEditingState(boolean state, NCellRendererContext context)
    {
    }
    public void setEditedValue(Object value, NCellRendererContext context)
    {
    }
    public boolean isEditable(NCellRendererContext context)
    {
        return false;
    }

    public void setSelected(boolean b, NCellRendererContext context)
    {
    }
}
