/*
 * Generates Java source for a bean that mirrors the setters declared by a compiled class, using
 * text templates read from configuration. The constructor formats a header from the class's
 * package and type name, appends one field snippet per setter picked by discoverAndWriteFields,
 * and closes with a brace; any failure becomes a WebServiceException. A setter is treated as an
 * array property when matching indexed and whole-array getters and setters exist, as a boolean
 * with an is-method, or else as a plain field. The text is written through the inherited
 * writeFile, after which getSourceFile can wrap the written file.
 */
package com.obnonor.server.webservices;

import com.obnonor.common.util.Configuration;
import com.obnonor.webservices.WebServiceException;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashSet;

public class ObnonorBeanSource extends NamespacedFile {
    /**
     * Templates are loaded once at class initialization; the header gets the package and type name
     * as arguments 0 and 1, and each field format gets the type name and field name.
     */
    private static final MessageFormat HEADER = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-bean-header"));
    private static final MessageFormat FIELD = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-bean-field-format"));
    private static final MessageFormat IS_FIELD = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-bean-is-field-format"));
    private static final MessageFormat ARRAY_FIELD = new MessageFormat(Configuration.getString("/server/web-service-broker/obnonor-bean-array-field-format"));


    private String _source = null;


    public ObnonorBeanSource(CompiledClass cls) throws WebServiceException {
        super(cls.getPackageName(), cls.getTypeName());

        final StringBuffer buff = new StringBuffer();
        buff.append(HEADER.format(new String[]{cls.getPackageName(), cls.getTypeName()}));

        // Wraps any failure while inspecting the class or formatting, including a setter with no
        // parameters, in a WebServiceException.
        try {
            discoverAndWriteFields(buff, cls.getClassObject());
            buff.append("}");
            _source = buff.toString();
        } catch(Throwable t) {
            throw new WebServiceException("Failed to generate Obnonor beans", t);
        }

    }

    public byte[] getBytes() {
        // Encodes the generated text with the platform default charset.
        return _source.getBytes();
    }

    public String getTypeSuffix() {
        return ".java";
    }

    /**
     * Uses the file written by writeFile; before that call getFile returns null.
     */
    public SourceFile getSourceFile() {
        return new SourceFile(getPackageName(), getFile());
    }

    /**
     * Scans only methods the class declares itself, not inherited ones. Each method whose name
     * starts with "set" adds one field named by the rest of the name, e.g. setColor gives "Color".
     */
    private void discoverAndWriteFields(StringBuffer buff, Class cls) throws SecurityException {

        // In case class defines methods setThis(int, typeOfThis) and setThis(typeOfThis[]) we can
        // do the same thing twice or even more times. Register each method with already handled to avoid
        // such misbehavior.
        HashSet handledArraySetters = new HashSet();

        Method[] methods = cls.getDeclaredMethods();
        for(int i=0; i<methods.length; i++) {

            Method method = methods[i];
            if (method.getName().startsWith("set")) {

                MessageFormat format = FIELD;
                String field = method.getName().substring(3);

                Class[] types = method.getParameterTypes();
                // A set method with no parameters aborts generation; the constructor turns this
                // into a WebServiceException.
                if (types.length==0) throw new RuntimeException("Could not create the source code for a bean.");
                Class type = types[0];
                String typeString = type.getName();

                // An indexed setter and a whole-array setter share one name, e.g. setItem(int,
                // Foo) and setItem(Foo[]). The name check below emits one array field for the
                // pair, whichever is met first, typed by the element class Foo.
                if (isArrayType(methods, i)) {
                    // we expect either setField(Type[]) or setField(int, Type)
                    if(handledArraySetters.contains(method.getName())) {
                        // already handled
                        continue;
                    }
                    // register its handled
                    handledArraySetters.add(method.getName());
                    // handle it now
                    if (types.length==2) { // setField(int, Type)
                        type = types[1];
                    } else {        // setField(Type[])
                        type = types[0].getComponentType();
                    }
                    typeString = type.getName();
                    format = ARRAY_FIELD;

                } else {
                    // For a boolean setter, a public no-argument is-method, declared or inherited,
                    // switches to the is-field format.
                    if (type==Boolean.TYPE || type==Boolean.class){
                        // we got a boolean type, check for existance of an is-method
                        String isFieldName = "is"+field;
                        try {
                            cls.getMethod(isFieldName, null);
                            format = IS_FIELD;
                        } catch (NoSuchMethodException nsme) {
                            // no corresponding is-method, keep the plain field format
                        }
                    }
                    // Class.getName gives a descriptor such as "[Ljava.lang.String;" for arrays,
                    // so the element name plus "[]" is used instead, e.g. "java.lang.String[]".
                    if (type.isArray()) {
                        typeString = type.getComponentType().getName() + "[]";
                    }
                }

                buff.append(format.format(new String[]{typeString, field}));
            }
        }

    }

    /**
     * True only for setX(T[]) or setX(int, T) when the matching getters and the other setter form
     * also exist; any other signature is not an array property.
     */
    private boolean isArrayType(Method methods[], int index) throws SecurityException{

        boolean isArraySetter = false;
        boolean isIndexedSetter = false;
        Method method = methods[index];
        Class[] types = method.getParameterTypes();

        if(types.length==1 && types[0].isArray()){
            isArraySetter = true;
        }

        if(types.length==2 && types[0]==Integer.TYPE){
            isIndexedSetter = true;
        }
        
        if(isIndexedSetter){
            return doOtherMethodsExistForArrayType(methods, index, false);
        } else if(isArraySetter){
            return doOtherMethodsExistForArrayType(methods, index, true);
        }
        
        return false;

    }

    /*
     * Check if getters of appropriate type exist.
     */
    private boolean doGettersExist(Method methods[], Class type, int index) throws SecurityException {

        // Both getX() returning T[] and getX(int) returning T must be declared, with T matched by
        // identity; e.g. for setItem(Foo[]) it needs Foo[] getItem() and Foo getItem(int).
        Method method = methods[index];
        String name = method.getName();
        String getterName = "get" + name.substring(3);
        boolean foundNoArgsGetterReturnsArrayOfType = false;
        boolean foundIntArgGetterReturnsType = false;

        for(int i=0; i<methods.length; i++){
            if (i==index) continue;
            Method currentMethod = methods[i];
            if(getterName.equals(currentMethod.getName())) {
                Class returnType = currentMethod.getReturnType();
                if(currentMethod.getParameterTypes().length == 0 
                        && returnType.isArray() 
                        && returnType.getComponentType()==type){
                    foundNoArgsGetterReturnsArrayOfType = true;
                }
                if(currentMethod.getParameterTypes().length == 1 
                        && currentMethod.getParameterTypes()[0] == Integer.TYPE 
                        && returnType==type){
                    foundIntArgGetterReturnsType = true;
                }
            }
        }

        return foundIntArgGetterReturnsType && foundNoArgsGetterReturnsArrayOfType;
    }

    /*
     * Suppose that the given method is a setter for an array, if
     * there are methods to get and set each element of the array
     * then return true else return false.
     */

    private boolean doOtherMethodsExistForArrayType(Method methods[], int index, boolean haveArraySetter) {

        // T is the element type for setX(T[]), or the second parameter for setX(int, T).
        Method method = methods[index];
        Class type = null;

        if(haveArraySetter){
            type = method.getParameterTypes()[0].getComponentType();
        } else { // don't have array setter
            type = method.getParameterTypes()[1];
        }
        // all element of the array are accessed through getters.
        if(!doGettersExist(methods, type, index)) {
            return false;
        }
        // all element of the array are accessed through setters.
        for(int i=0; i<methods.length; i++){
            if (i==index) continue;
            if(methods[i].getName()==methods[index].getName()){ // only consider overloads of the same method
                Class[] types = methods[i].getParameterTypes();
                // Accepts the complementary setter: setX(int, T) when the given one is setX(T[]),
                // and setX(T[]) in the reverse case.
                if(haveArraySetter && types.length == 2 && types[0] == Integer.TYPE && types[1] == type){
                    return true;
                }
                if(!haveArraySetter && types.length == 1 && types[0].isArray() && types[0].getComponentType() == type) {
                    return true;
                }
            }
        }
        // Getters alone are not enough; without the second setter form the method is treated as a
        // plain field.
        return false;
    }
}
