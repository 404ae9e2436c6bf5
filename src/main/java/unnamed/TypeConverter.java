/*
 * Implements the session's TypeConversionService by delegating every call to static
 * com.obnonor.util.TypeUtils helpers. Number and Date conversions go through the generic convert
 * with a target class and cast its result. String, boolean and formatted-date conversions use
 * dedicated helpers. Failures reach the caller as the TypeConversionException those helpers throw.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.typeconversionservice.TypeConversionService;
import com.obnonor.util.TypeConversionException;

import java.text.DateFormat;
import java.util.Date;

public class TypeConverter implements TypeConversionService {
    private ClientSession session = null;

    public TypeConverter(ClientSession session) {
        this.session = session;
    }

    public String convertToString(Object obj) throws TypeConversionException {
        return com.obnonor.util.TypeUtils.convertToString(obj);
    }

    public Number convertToNumber(Object obj) throws TypeConversionException {
        return (Number) com.obnonor.util.TypeUtils.convert(obj, Number.class);
    }

    public Boolean convertToBoolean(Object obj) throws TypeConversionException {
        return com.obnonor.util.TypeUtils.convertToBoolean(obj);
    }

    public Date convertToDate(Object obj) throws TypeConversionException {
        return (Date) com.obnonor.util.TypeUtils.convert(obj, Date.class);
    }

    /**
     * Parses with the supplied DateFormat through a dedicated helper, instead of the generic Date
     * conversion used by the one-argument overload.
     */
    public Date convertToDate(Object obj, DateFormat dateFormat) throws TypeConversionException {
        return com.obnonor.util.TypeUtils.convertToDate(obj, dateFormat);
    }

    public Object convert(Object obj, Class targetType) throws TypeConversionException {
        return com.obnonor.util.TypeUtils.convert(obj, targetType);
    }

}
