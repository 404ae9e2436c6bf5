/*
 * Implements the type conversion service by handing every request to TypeUtils. The Number and
 * Date targets are resolved by name on first use and kept in static fields, so later conversions
 * reuse the same Class objects. A class that cannot be loaded surfaces as NoClassDefFoundError
 * rather than a conversion exception.
 */
package unnamed;

import com.obnonor.client.typeconversionservice.TypeConversionService;
import com.obnonor.util.TypeConversionException;
import com.obnonor.util.TypeUtils;

import java.text.DateFormat;
import java.util.Date;

public class DefaultTypeConverter implements TypeConversionService {
    /**
     * Both fields start null and are filled on the first convertToNumber or convertToDate call.
     */
    static Class numberType; 
    static Class dateType; 

    public String convertToString(Object obj)
        throws TypeConversionException {
        return TypeUtils.convertToString(obj);
    }

    public Number convertToNumber(Object obj)
        throws TypeConversionException {
	// The conditional assignment loads java.lang.Number once, stores it, and returns it; later
	// calls read the field.
	return (Number)TypeUtils.convert(obj, numberType != null ? numberType : (numberType = classForName("java.lang.Number")));
    }

    public Boolean convertToBoolean(Object obj)
        throws TypeConversionException {
	return TypeUtils.convertToBoolean(obj);
    }

    public Date convertToDate(Object obj)
        throws TypeConversionException {
	return (Date)TypeUtils.convert(obj, dateType != null ? dateType : (dateType = classForName("java.util.Date")));
    }

    public Date convertToDate(Object obj, DateFormat format)
        throws TypeConversionException {
        return TypeUtils.convertToDate(obj, format);
    }

    public Object convert(Object obj, Class type)
        throws TypeConversionException {
	return TypeUtils.convert(obj, type);
    }

    /**
     * Lets callers resolve a class without handling ClassNotFoundException, at the cost of an
     * Error on failure.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    throw new NoClassDefFoundError(cnfe.getMessage());
	}
    }
}
