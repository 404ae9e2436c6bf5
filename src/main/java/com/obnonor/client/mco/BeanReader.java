package com.obnonor.client.mco;

import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.BeanUtils;
import com.obnonor.util.LogFactory;
import com.obnonor.util.TypeConversionException;
import com.obnonor.xml.Element;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses and interprets the bean definition of a bean, applying the properties listed in the definition.
 */
public class BeanReader {

  /** The container used during reference resolution. */
  private McoContainer _beanContainer;

  // Tag and attribute names
  private static final String PROPERTY = "property";
  private static final String BEAN = "bean";
  private static final String NAME = "name";
  private static final String INTEGER = "integer";
  private static final String LONG = "long";
  private static final String FLOAT = "float";
  private static final String DOUBLE = "double";
  private static final String STRING = "string";
  private static final String CHAR = "char";
  private static final String BOOLEAN = "boolean";
  private static final String BYTE = "byte";
  private static final String BIG_DECIMAL = "bigDecimal";
  private static final String BIG_INTEGER = "bigInteger";
  private static final String HASHTABLE = "hashtable";
  private static final String VECTOR = "vector";
  private static final String ENTRY = "entry";
  private static final String KEY = "key";
  private static final String REF = "ref";

  static Class stringClass;
  static Class integerClass;
  static Class floatClass;
  static Class doubleClass;
  static Class booleanClass;
  static Class longClass;
  static Class characterClass;
  static Class byteClass;
  static Class bigDecimalClass;
  static Class bigIntegerClass;

  /**
   * Creates a BeanReader.
   *
   * @param beanContainer the container used to resolve bean references.
   */
  public BeanReader(McoContainer beanContainer) {
    _beanContainer = beanContainer;
  }

  /**
   * Parses the property definitions in the given bean definition element, and sets the properties on the given bean.
   *
   * @param bean the bean instance whose properties are being set.
   * @param beanDefElem the bean definition element.
   *
   * @throws InvalidXmlException
   *    if an illegal XML construct is detected in the bean definition.  For example,
   *    <ul>
   *      <li>a required attribute is missing
   *      <li>an attribute specifies an illegal value
   *      <li>a child element is missing or a required child is missing
   *      <li>an unknown or illegal tag is detected within the bean definition
   *    </ul>
   */
  public void readBeanDefinition(Object bean, Element beanDefElem) throws InvalidXmlException {
    // Every child must be a <property> element; text or any other tag aborts the whole definition.
    Vector v = beanDefElem.getChildren();

    for (int i = 0; i < v.size(); i++) {
      Object o = beanDefElem.getChildAt(i);

      if (o instanceof String) {
        throw new InvalidXmlException("expectedElementChild", new String[]{ (String) o, InvalidXmlException.toString(beanDefElem) });
      }

      Element child = (Element) o;

      if (nameEquals(PROPERTY, child)) {
        readPropertyDefinition(bean, child);
      }
      else {
        throw new InvalidXmlException("badTag", new String[]{PROPERTY, child.getLocalName(), InvalidXmlException.toString(child), InvalidXmlException.toString(beanDefElem)});
      }
    }
  }

  /**
   * Parses the given property definition and sets the named property on the given bean.  The name of the property is
   * taken from the 'name' attribute of the property definition; its value is read from the single child.
   * Failures while setting the value are printed and otherwise ignored.
   *
   * @param bean the bean whose property is being set.
   * @param elem the property definition of the named property.
   *
   * @throws InvalidXmlException
   *    if an illegal XML construct is detected in the given property definition.
   */
  private void readPropertyDefinition(Object bean, Element elem) throws InvalidXmlException {
    String propName = elem.getAttribute(NAME);

    if (propName == null) {
      throw new InvalidXmlException("invalidXmlMissingAttribute",
                                    new String[]{ NAME, InvalidXmlException.toString(elem), InvalidXmlException.toString(elem.getParent()) });
    }

    // Exactly one child is required: either text, taken as a String, or a single typed element.
    if (elem.getChildCount() != 1) {
      throw new InvalidXmlException("wrongChildNumber",
                                    new String[]{ "1", String.valueOf(elem.getChildCount()), InvalidXmlException.toString(elem), InvalidXmlException.toString(elem.getParent()) });
    }

    Object propValue = readPropertyValue(elem.getChildAt(0));

    // A setter failure only prints a stack trace, so the remaining properties are still applied.
    try {
      BeanUtils.setValue(bean, propName, propValue);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Parses the given property value.  Plain text is returned as is; an element is converted according to its tag
   * name.
   *
   * @param propChild the value of a property.
   * @return the property value.
   * @throws InvalidXmlException
   *    if an illegal XML construct is detected in the given property value.
   */
  private Object readPropertyValue(Object propChild) throws InvalidXmlException {
    // Bare text is kept as a String with no conversion.
    if (propChild instanceof String)
      return propChild;

    Element propChildElem = (Element) propChild;
    Object val = null;

    String localName = propChildElem.getLocalName();

    // simple types
    if (localName.equals(STRING)) {
      // Each class is looked up lazily on first use and cached in a static field. A race between
      // threads only repeats the same lookup.
      val = readSimpleProperty(propChildElem, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    }
    else if (localName.equals(INTEGER)) {
      val = readSimpleProperty(propChildElem, integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass);
    }
    else if (localName.equals(FLOAT)) {
      val = readSimpleProperty(propChildElem, floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass);
    }
    else if (localName.equals(DOUBLE)) {
      val = readSimpleProperty(propChildElem, doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
    }
    else if (localName.equals(BOOLEAN)) {
      val = readSimpleProperty(propChildElem, booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass);
    }
    else if (localName.equals(LONG)) {
      val = readSimpleProperty(propChildElem, longClass == null ? (longClass = classForName("java.lang.Long")) : longClass);
    }
    else if (localName.equals(CHAR)) {
      val = readSimpleProperty(propChildElem, characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass);
    }
    else if (localName.equals(BYTE)) {
      val = readSimpleProperty(propChildElem, byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass);
    }
    else if (localName.equals(BIG_DECIMAL)) {
      val = readSimpleProperty(propChildElem, bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass);
    }
    else if (localName.equals(BIG_INTEGER)) {
      val = readSimpleProperty(propChildElem, bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass);
    }

    // Complex types
    else if (localName.equals(HASHTABLE)) {
      val = readHashtableProperty(propChildElem);
    }
    else if (localName.equals(VECTOR)) {
      val = readVectorProperty(propChildElem);
    }
    else if (localName.equals(REF)) {
      val = readReferenceProperty(propChildElem);
    }
    else {
      throw new InvalidXmlException("expectedTagOneOf",
                                    new String[]{ listPropertyTags(), localName, InvalidXmlException.toString(propChildElem), InvalidXmlException.toString(propChildElem.getParent()) });
    }

    return val;
  }

  private String listPropertyTags() {
    return STRING + ", " + INTEGER + ", " + FLOAT + ", " + DOUBLE + ", " + BOOLEAN + ", " + LONG + ", " + CHAR + ", " + BYTE + ", " + BIG_DECIMAL + ", " + BIG_INTEGER + ", " + HASHTABLE + ", " + VECTOR + ", " + REF;
  }

  /**
   * Converts the first text child of the given property value element to the specified class via BeanUtils.  If the
   * conversion fails, the raw text is returned.
   *
   * @param elem the property element
   * @param cls the value's class
   */
  private Object readSimpleProperty(Element elem, Class cls) throws InvalidXmlException {
    // Only the first text child is converted. If it cannot be converted, the raw string is
    // returned, so a property may get a String where a number was expected.
    String textContent = elem.getFirstTextChild();

    if (textContent != null) {
      try {
        return BeanUtils.convert(textContent, cls);
      }
      catch (TypeConversionException e) {
        if (LogFactory.getLog("BeanReader").isDebug()) {
          LogFactory.getLog("BeanReader").exception(e);
        }

        return textContent;
      }
    }
    else {
      throw new InvalidXmlException("expectedTextChild", new String[]{elem.getLocalName(), InvalidXmlException.toString(elem), InvalidXmlException.toString(elem.getParent()) });
    }
  }

  /**
   * Parses the &lt;vector&gt; definition and creates a new Vector from it.
   *
   * @param vecElem the &lt;vector&gt; element of the definition.
   * @return a Vector defined by the given XML element.
   * @throws InvalidXmlException
   *    if an illegal XML construct is detected in the vector definition.
   */
  private Vector readVectorProperty(Element vecElem) throws InvalidXmlException {
    // Child order is preserved. Any text child between elements, including whitespace, triggers an
    // error if the parser keeps it as text.
    Vector vec = new Vector(vecElem.getChildCount());
    Vector children = vecElem.getChildren();

    for (int i = 0; i < children.size(); i++) {
      Object o = children.elementAt(i);

      if (o instanceof Element) {
        vec.addElement(readPropertyValue(o));
      }
      else {
        throw new InvalidXmlException("expectedElementChild", new String[]{ (String) o, InvalidXmlException.toString(vecElem) });
      }
    }

    return vec;
  }

  /**
   * Parses a &lt;hashtable&gt; definition and creates a new Hashtable from it.
   *
   * @param hashElem the &lt;hashtable&gt; element of the definition.
   * @return a Hashtable defined by the given XML element.
   * @throws InvalidXmlException
   *    if an illegal XML construct is detected in the hashtable definition.
   */
  private Hashtable readHashtableProperty(Element hashElem) throws InvalidXmlException {
    Hashtable hashtable = new Hashtable();
    Vector children = hashElem.getChildren();

    for (int i = 0; i < children.size(); i++) {
      Object o = children.elementAt(i);

      if (o instanceof String) {
        throw new InvalidXmlException("expectedElementChild", new String[]{ (String) o, InvalidXmlException.toString(hashElem) });
      }

      Element child = (Element) o;

      // Keys come from the 'key' attribute. A repeated key overwrites the earlier entry, so the
      // last one wins.
      if (nameEquals(ENTRY, child)) {
        String key = child.getAttribute(KEY);

        if (key == null) {
          throw new InvalidXmlException("invalidXmlMissingAttribute",
                                        new String[]{ KEY, InvalidXmlException.toString(child), InvalidXmlException.toString(child.getParent()) });
        }

        if (child.getChildCount() != 1) {
          throw new InvalidXmlException("wrongChildNumber",
                                        new String[]{ "1", String.valueOf(child.getChildCount()), InvalidXmlException.toString(child), InvalidXmlException.toString(child.getParent()) });
        }

        hashtable.put(key, readPropertyValue(child.getChildAt(0)));
      }
      else {
        throw new InvalidXmlException("badTag", new String[]{ENTRY, child.getLocalName(), InvalidXmlException.toString(child), InvalidXmlException.toString(child.getParent())});
      }
    }

    return hashtable;
  }

  /**
   * Resolves the bean reference specified by the 'bean' attribute of the given &lt;ref&gt; element and returns the
   * referenced bean.
   *
   * @param refElement the &lt;ref&gt; element defining the reference.
   * @return the referenced object, or null if there is no container to resolve it against.
   * @throws InvalidXmlException
   *    if an illegal XML construct is detected in the ref element.
   */
  private Object readReferenceProperty(Element refElement) throws InvalidXmlException {
    // The "bean" attribute must have the form #foo; it is looked up as "mco:foo" in the session.
    String attr = refElement.getAttribute(BEAN);

    if (attr == null) {
      throw new InvalidXmlException("invalidXmlMissingAttribute",
                                    new String[]{BEAN, InvalidXmlException.toString(refElement), InvalidXmlException.toString(refElement.getParent())});
    }

    // The attribute must start with '#' and have at least one more character. For example "#foo"
    // resolves as "mco:foo", while "#" alone is rejected.
    if (!attr.startsWith("#") || attr.length() == 1) {
      throw new InvalidXmlException("badAttribute",
                                    new String[]{BEAN, attr, InvalidXmlException.toString(refElement), InvalidXmlException.toString(refElement.getParent())});
    }

    // Without a container the reference resolves to null, but only after the attribute has been
    // validated.
    if (_beanContainer == null) {
      return null;
    }

    String qualifiedId = "mco:" + attr.substring(1);

    int colon = qualifiedId.indexOf(':');
    return _beanContainer.getSession().getContainer(qualifiedId.substring(0, colon)).get(qualifiedId.substring(colon + 1));
  }

  /**
   * Obtains true if the given element's local name is the same as toTest, ignoring namespace.  The comparison is case
   * sensitive.
   */
  private boolean nameEquals(String toTest, Element ele) {
    return toTest.equals(ele.getLocalName());
  }

  private static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // These are core library classes, so a lookup failure is treated as a fatal linkage error
        // rather than a checked one.
        throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
