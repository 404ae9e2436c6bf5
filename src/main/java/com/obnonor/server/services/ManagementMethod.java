package com.obnonor.server.services;

import com.obnonor.util.ResourceDictionary;

import java.lang.reflect.Method;

/**
 * Represents a Java Method exposed for the management of a Service.
 * For convenience, all appropriate data about the method itself is included (
 * method name, arguments, return type, etc. through the base java.lang.reflect.Method
 * class), as is a description and the target Service it applies to.  Finally,
 * a list of parameter names (since those aren't provided by the JVM via reflection)
 * is also provided, allowing configuration utilities to prompt the
 * user for real, meaningful names rather than arbitrary argument identifiers.
 */
public class ManagementMethod
{
    private static final String MSG_CANT_GET_TYPE_NAME_FROM_NULL_TYPE =
        "cantGetTypeNameFromNullType";

    /* Initialize null members - so that we can overwrite them in a constructor */
    private Service _service = null;              // the Service this method specifies
    /**
     * isVoid() and getSignature() dereference this without a check, so a ManagementMethod built
     * with a null Method fails there with a NullPointerException.
     */
    private Method _method = null;                // the Method object for the Service
    private String[] _parameterNames = null;      // the names associated with the parameters to Method
    private String _description = null;           // the description to apply to the method
    private String _logicalGroup = null;

    /**
     * Constructs a ManagementMethod from the Service it applies to, the Method that is to
     * be made available, the names of the parameters that method takes to help with prompting
     * end users for values to those parameters, and a description of the method.
     *
     * @param service The Service this ManagementMethod is related to.  Actual management methods
     * are invoked by retrieving the ManagementMethod instance for a given Service, and passing
     * argument values to the invoke() method (as specified by the standard Java reflection
     * package).
     * 
     * @param method method reference that will be used to identify the target java Method.
     * This target Java Method will be invoked by calling invoke method (as specified by the
     * standard Java reflection) on the Service instance for this ManagementMethod
     * 
     * @param parameterNames An array of English (or similar) names corresponding to each
     * parameter specified by the underlying java.lang.reflect.Method object.  These names
     * are used by external tools to prompt end users for values.  Therefore, meaningful
     * names should be supplied here.
     * 
     * @param description A description of what the method accomplishes.  This description
     * is used for human consumers and should be meaningful when describing a particular
     * method.
     */
    public ManagementMethod(Service service, Method method, String[] parameterNames, String description)
    {
        // The logical group is left null, so getLogicalGroupName() returns null for methods built
        // this way.
        this(service, method, parameterNames, description, null);
    }
    
    /**
     * Constructs a ManagementMethod from the Service it applies to, the Method that is to
     * be made available, the names of the parameters that method takes to help with prompting
     * end users for values to those parameters, a description of the method and the
     * name of the logical group it belongs to.
     *
     * @param service The Service this ManagementMethod is related to.  Actual management methods
     * are invoked by retrieving the ManagementMethod instance for a given Service, and passing
     * argument values to the invoke() method (as specified by the standard Java reflection
     * package).
     * 
     * @param method method reference that will be used to identify the target java Method.
     * This target Java Method will be invoked by calling invoke method (as specified by the
     * standard Java reflection) on the Service instance for this ManagementMethod
     * 
     * @param parameterNames An array of English (or similar) names corresponding to each
     * parameter specified by the underlying java.lang.reflect.Method object.  These names
     * are used by external tools to prompt end users for values.  Therefore, meaningful
     * names should be supplied here.
     * 
     * @param description A description of what the method accomplishes.  This description
     * is used for human consumers and should be meaningful when describing a particular
     * method.
     *
     * @param logicalGroup The name of the logical group this method belongs to.
     */
    public ManagementMethod(Service service, Method method, String[] parameterNames, String description,
                            String logicalGroup)
    {
        _service = service;
        _method = method;
        // The array is stored as given, not copied, so changes made by the caller afterwards show
        // through getParameterNames().
        _parameterNames = parameterNames;
        _description = description;
        _logicalGroup = logicalGroup;
    }

    /**
     * Retrieves the Service this ManagementMethod applies to.
     *
     * @return The Service instance this ManagementMethod applies to.
     */
    public Service getTargetService()
    {
        return _service;
    }

    /**
     * Retrieves the Method that underlies this ManagementMethod.  The target Service instance
     * for the Method can be retrieved through <a href="#getTargetService()">getTargetService()</a>.
     *
     * @return the Method associated with this ManagementMethod.  This is a real, executable
     * Method that will be invoked
     */
    public Method getMethod()
    {
        return _method;
    }

    /**
     * Retrieves the description associated with this ManagementMethod.  The
     * description is considered to be human readable (in other words, it is
     * only to be consumed by a human) and should therefore be somewhat
     * meaningful.
     *
     * @return the description of the ManagementMethod instance.
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * Returns a list of names of parameters passed to the underlying
     * Method object.  They are provided to facilitate prompting a user
     * for values corresponding to those parameters.  Therefore, these
     * names should be user-readable names and meaningful in describing
     * the argument's purpose
     *
     * @return An array of strings representing the names of all arguments
     * to the underlying Method object to allow assisting end users to
     * invoke methods by supplying values for the arguments
     */
    public String[] getParameterNames()
    {
        return _parameterNames;
    }

    /**
     * Returns null when the four-argument constructor was used.
     */
    public String getLogicalGroupName()
    {
        return _logicalGroup;
    }

    /**
     * Determines whether this ManagementMethod is a void method.  This
     * means that there is no return value and this method does not return
     * anything.  It is inherently possible that the method does
     * indeed imply something about the Service it is associated with;
     * however, it does not return any context related data
     *
     * @return <code>true</code> if this method is of a return type
     * void or java.lang.Void and there are no return values.  Otherwise,
     * returns <code>false</code> signifying that a return value does
     * imply context-specific data
     */
    public boolean isVoid()
    {
        return (_method.getReturnType() == null ||
                _method.getReturnType() == Void.class ||
                _method.getReturnType() == Void.TYPE);
    }

    /**
     * Returns a signature of this method.
     * @return The method signature.
     */
    public String getSignature()
    {
        // Produce signature from <return_type> <method_name>(<arg1_type>, <arg2_type>, ...)
        StringBuffer buff = new StringBuffer().append(getTypeName(_method.getReturnType()));
        buff.append(' ');
        buff.append(_method.getName());
        buff.append(" (");
        // Retrieve argument types for each parameter in this method and append to the string buffer
        Class[] argumentTypes = _method.getParameterTypes();
        // With no parameters the loop is skipped and the result ends in " ()".
        if (argumentTypes.length > 0)
        {
            for (int i = 0; i < argumentTypes.length; i++)
            {
                buff.append(getTypeName(argumentTypes[i]));
                // The separator is written between types only, so no trailing comma precedes the
                // closing parenthesis.
                if (i != argumentTypes.length - 1)
                {
                    buff.append(", ");
                }
            }
        }
        buff.append(")");
        return buff.toString();
    }

    /**
     * Utility that returns a Java-style name of a given Class.
     * This name has basic mappings for arrays and java.lang.String, otherwise it is
     * the fully-qualified name of the type.
     * @param type The type to retrieve name of.
     * @return The Java-style name for the specified type.
     */
    private String getTypeName(Class type)
    {
        // Reflection never hands a null type here; the check guards the recursive array case and
        // fails fast with a localized message rather than a NullPointerException deeper in.
        if (type == null)
        {
            throw new IllegalArgumentException(
                    ResourceDictionary.getMessage(
                            MSG_CANT_GET_TYPE_NAME_FROM_NULL_TYPE, ManagementMethod.class));
        }

        // Arrays recurse on their component type, so a two-dimensional String array becomes
        // "String[][]" instead of the JVM's "[[Ljava.lang.String;" form.
        if (type.isArray())
        {
            return new StringBuffer()
                .append(getTypeName(type.getComponentType()))
                .append("[]")
                .toString();
        }

        /* We have a special case for strings to represent them by their short name */
        if (java.lang.String.class.equals(type))
        {
            // Only String is shortened; every other type, including other java.lang classes such
            // as Integer, keeps its fully qualified name.
            return "String";
        }

        /* Otherwise use the class name */
        return type.getName();
    }
}
