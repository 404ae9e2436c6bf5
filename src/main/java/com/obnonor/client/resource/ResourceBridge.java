/*
 * Tag that, on init, reads its element's id, src and optional locale attributes, builds a
 * ResourceContainerImpl for the bundle named by src and registers it with the session under that
 * id. Attribute problems are not passed to the caller; init logs them and returns.
 */
package com.obnonor.client.resource;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.ElementImpl;

/**
 * Loads and initializes the ResourceContainerImpl for a single list
 * of resources (typically defined by a properties file).
 */
public class ResourceBridge extends AbstractTagImpl
{

    public void init()
    {
        try
        {
            // Either exception stops parsing at the point where it occurred; a container that was
            // already registered stays registered.
            parseAttributes();

        }//try
        catch (AttributeConversionException ace)
        {
            LogFactory.getLog("ResourceBundle").exception(ace);
        }//catch
        catch (InvalidXmlException ixe)
        {
            LogFactory.getLog("ResourceBundle").exception(ixe);
        }//catch
    }//init


    /***********
     * Methods *
     ***********/

    protected void parseAttributes() throws AttributeConversionException, InvalidXmlException
    {
         String id = getElement().getAttribute("id");
         // An id generated by ElementImpl counts as missing, just like an empty one; the exception
         // names the attribute, this element and its parent.
         if (AttributeConverter.isEmptyOrNull(id) || ElementImpl.isGeneratedId(id))
            throw new InvalidXmlException("invalidXmlMissingAttribute", new String[] {"id", InvalidXmlException.toString(getElement()),
                                          InvalidXmlException.toString(getElement().getParent())});

        String src = getElement().getAttribute("src");
        if (AttributeConverter.isEmptyOrNull(src))
            throw new InvalidXmlException("invalidXmlMissingAttribute", new String[] {"src", InvalidXmlException.toString(getElement()),
                                          InvalidXmlException.toString(getElement().getParent())});

        ResourceContainerImpl rc = new ResourceContainerImpl(getSession(), src);
        // The container is registered before the locale is applied, so a locale value that fails
        // to convert still leaves it registered with the default locale.
        getSession().addContainer(id, rc);

        String locale = getElement().getAttribute("locale");
        if (locale != null)
            rc.setLocale(locale);
    }//parseAttributes

}//class ResourceBridge
