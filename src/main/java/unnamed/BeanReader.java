/*
 * Populates a Java bean from an XML element tree. readProperties walks the property children, and
 * readValue turns each property's single child into a value. readValue recurses through vector and
 * hashtable elements, sends scalar tags to readScalar and sends ref tags to readRef. Scalar text
 * is converted to the class named by its tag, and those Class objects are loaded once and cached
 * in static fields. A ref resolves a named object through the McoContainer given to the
 * constructor, and structural errors throw InvalidXmlException with a message key and context
 * strings.
 */
package unnamed;

import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.BeanUtils;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.TypeConversionException;
import com.obnonor.xml.Element;

import java.util.Hashtable;
import java.util.Vector;

public class BeanReader {

    /**
     * Source of objects for ref elements; it may be null, in which case every ref that passes its
     * checks reads as null.
     */
    private McoContainer container;
    private static Log log = LogFactory.getLog("BeanReader");


    public BeanReader(McoContainer mcoContainer) {
        container = mcoContainer;
    }

    /**
     * Sets one bean property per child element. Inside this method the parameter named container
     * is the XML element and hides the McoContainer field of the same name. Every child must be a
     * property element: a text node or any other tag aborts with an exception, and properties set
     * before that point stay set on the bean.
     */
    public void readProperties(Object bean, Element container) throws InvalidXmlException {
        Vector children = container.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object node = container.getChildAt(i);
            if (node instanceof String) {    // Must be an Element
                throw new InvalidXmlException("expectedElementChild",
                                                new String[] { (String)node,
                                                                InvalidXmlException.toString(container) });
            }
            Element el = (Element)node;
            if (!"property".equals(el.getLocalName()))
                throw new InvalidXmlException("badTag",
                                                new String[] { "property",
                                                                el.getLocalName(),
                                                                InvalidXmlException.toString(el),
                                                                InvalidXmlException.toString(container) });
            readProperty(bean, el);
        }
    }

    /**
     * Requires a name attribute and exactly one child node, whose value is passed to
     * BeanUtils.setValue under that name.
     */
    private void readProperty(Object bean, Element property) throws InvalidXmlException {

        String name = property.getAttribute("name");
        if (name == null)
            throw new InvalidXmlException("invalidXmlMissingAttribute",
                                        new String[] { "name",
                                                        InvalidXmlException.toString(property),
                                                        InvalidXmlException.toString(property.getParent()) });

        int childCount = property.getChildCount();
        if (childCount != 1) { // Must be only one child
            throw new InvalidXmlException("wrongChildNumber",
                                            new String[] { "1",
                                                            String.valueOf(childCount),
                                                            InvalidXmlException.toString(property),
                                                            InvalidXmlException.toString(property.getParent()) });
        }

        Object value = readValue(property.getChildAt(0));

        // A failure while setting the value is printed with its stack trace and not rethrown, so
        // reading goes on with the next property.
        try {
            BeanUtils.setValue(bean, name, value);
        } catch (Exception be) {
            be.printStackTrace();
        }
    }

    /**
     * A String node is plain text content and is returned unchanged. An element is dispatched on
     * its local name, and vector and hashtable elements call back here for each of their children.
     */
    private Object readValue(Object node) throws InvalidXmlException {

        // Text content is used as is
        if (node instanceof String) {
            return node;
        }

        Element el = (Element)node;
        String tag = el.getLocalName();

        // Each scalar branch loads its class on first use and keeps it in the matching static
        // field, so later calls skip Class.forName.
        if (tag.equals("string"))
            return readScalar(el, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass );
        if (tag.equals("integer"))
            return readScalar(el, integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass );
        if (tag.equals("float"))
            return readScalar(el, floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass );
        if (tag.equals("double"))
            return readScalar(el, doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass );
        if (tag.equals("boolean"))
            return readScalar(el, booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass );
        if (tag.equals("long"))
            return readScalar(el, longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass );
        if (tag.equals("char"))
            return readScalar(el, charClass == null ? (charClass = loadClass("java.lang.Character")) : charClass );
        if (tag.equals("byte"))
            return readScalar(el, byteClass == null ? (byteClass = loadClass("java.lang.Byte")) : byteClass );
        if (tag.equals("bigDecimal"))
            return readScalar(el, bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass );
        if (tag.equals("bigInteger"))
            return readScalar(el, bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass );

        if (tag.equals("hashtable"))
            return readHashtable(el);
        if (tag.equals("vector"))
            return readVector(el);
        if (tag.equals("ref"))
            return readRef(el);

        // The list from typeNames goes into this message, so it has to be kept in step with the
        // tags checked above.
        throw new InvalidXmlException("expectedTagOneOf",
                                        new String[] { typeNames(),
                                                        tag,
                                                        InvalidXmlException.toString(el),
                                                        InvalidXmlException.toString(el.getParent()) });
    }

    private String typeNames() {
        return "string, integer, float, double, boolean, long, char, byte, bigDecimal, bigInteger, hashtable, vector, ref";
    }


    /**
     * Only the first text child is converted. If BeanUtils.convert throws TypeConversionException,
     * the raw text is returned instead. For example, an integer element holding 12x yields the
     * String "12x" rather than an Integer, and the exception is logged only in debug mode.
     */
    private Object readScalar(Element el, Class type) throws InvalidXmlException {

        String text = el.getFirstTextChild();
        if (text == null) {
            throw new InvalidXmlException("expectedTextChild",
                                            new String[] { el.getLocalName(),
                                                            InvalidXmlException.toString(el),
                                                            InvalidXmlException.toString(el.getParent()) });
        }

        try {
            return BeanUtils.convert(text, type);
        }
        catch (TypeConversionException te) {
            if (log.isDebug())
                log.exception(te);
            return text;
        }
    }

    /**
     * Collects the values of the child elements in document order into a Vector sized up front to
     * the child count; a text child aborts with an exception.
     */
    private Vector readVector(Element el) throws InvalidXmlException {

        Vector vec = new Vector(el.getChildCount());
        Vector list = el.getChildren();
        for (int i = 0; i < list.size(); i++) {
            Object node = list.elementAt(i);
            if (!(node instanceof Element)) {   // Must be another tag
                throw new InvalidXmlException("expectedElementChild",
                                                new String[] { (String)node,
                                                                InvalidXmlException.toString(el) });
            }

            vec.addElement(readValue(node));
        }
        return vec;
    }

    /**
     * Each child must be an entry element with a key attribute and exactly one child, whose value
     * is stored under that key. A later entry with the same key replaces the earlier one, as
     * Hashtable.put does.
     */
    private Hashtable readHashtable(Element el) throws InvalidXmlException {

        Hashtable hash = new Hashtable();
        Vector list = el.getChildren();

        for (int i = 0; i < list.size(); i++) {
            Object node = list.elementAt(i);
            if (node instanceof String) {   // Must be an Element
                throw new InvalidXmlException("expectedElementChild",
                                                new String[] { (String)node,
                                                                InvalidXmlException.toString(el) });
            }

            Element e = (Element)node;
            if (!"entry".equals(e.getLocalName()))   // bad element name
                throw new InvalidXmlException("badTag",
                                                new String[] { "entry",
                                                                e.getLocalName(),
                                                                InvalidXmlException.toString(e),
                                                                InvalidXmlException.toString(e.getParent()) });

            String name = e.getAttribute("key");
            if (name == null)   // missing key
                throw new InvalidXmlException("invalidXmlMissingAttribute",
                                        new String[] { "key",
                                                        InvalidXmlException.toString(e),
                                                        InvalidXmlException.toString(e.getParent()) });

            int childCount = e.getChildCount();
            if (childCount != 1) {
                throw new InvalidXmlException("wrongChildNumber",
                                                new String[] { "1",
                                                                String.valueOf(childCount),
                                                                InvalidXmlException.toString(e),
                                                                InvalidXmlException.toString(e.getParent()) });
            }

            Object value = readValue(e.getChildAt(0));
            hash.put(name, value);
        }
        return hash;
    }

    /**
     * Resolves a bean attribute of the form #name through the container. The value must start with
     * # and have at least one more character, so a lone # is rejected, and #orders looks up
     * getMco("orders").
     */
    private Object readRef(Element el) throws InvalidXmlException {
        String name = el.getAttribute("bean");
        if (name == null) {
            throw new InvalidXmlException("invalidXmlMissingAttribute",
                                        new String[] { "bean",
                                                        InvalidXmlException.toString(el),
                                                        InvalidXmlException.toString(el.getParent()) });
        }

        if (!name.startsWith("#") || name.length() == 1) {
            throw new InvalidXmlException("badAttribute",
                                        new String[] { "bean", name,
                                                        InvalidXmlException.toString(el),
                                                        InvalidXmlException.toString(el.getParent()) });
        }
        // The attribute is still validated above even when there is no container, but the
        // reference then reads as null.
        if (container == null) { // no MCO container
            return null;
        }
        name = name.substring(1);
        return container.getMco(name);
    }

    /**
     * Lazily filled caches for the Class objects used by readValue; each starts null and is set
     * through loadClass when first needed.
     */
    static Class stringClass;

    static Class integerClass;

    static Class floatClass;

    static Class doubleClass;

    static Class booleanClass;

    static Class longClass;

    static Class charClass;

    static Class byteClass;

    static Class bigDecimalClass;

    static Class bigIntegerClass;

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error, so callers need
     * no throws clause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
