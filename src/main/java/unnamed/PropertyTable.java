/*
 * Hashtable of string properties where a put either replaces a value or appends to it after a
 * separator: a semicolon for styles, a spaced comma for lists. getString and keyArray read entries
 * back as strings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable of string properties whose values can be appended to with a
 * separator.
 */
public class PropertyTable extends Hashtable {
    public void putStyle(String key, String value, boolean append) {
        putWithSeparator(key, value, append, ";");
    }

    public void putList(String key, String value, boolean append) {
        putWithSeparator(key, value, append, "  ,  ");
    }

    /**
     * An empty key is ignored, and an empty value without append removes the entry. Appending
     * joins old and new: putStyle("k", "a", false) then putStyle("k", "b", true) leaves "a;b".
     * With no old value the new one is stored as is.
     */
    private void putWithSeparator(String key, String value, boolean append, String sep) {
        if (null == key || 0 == key.length()) {
            return;
        } else if (null == value || 1 > value.length()) {
            if (!append) {
                remove(key);
                return;
            }
        }

        String target = getString(key);
        if (null != target && append) {
            target = new StringBuffer(target).append(sep).toString();
            target += value;
            put(key, target);
            
        } else {
            put(key, value);
        }
    }

    
    public String getString(String key) {
        Object object = get(key);

        if (null != object) {
            return object.toString();
        } else {
            return null;
        }
    }
    
    /**
     * Returns null rather than an empty array when the table is empty. Every key must be a String,
     * and the order follows the Hashtable's enumeration.
     */
    public String[] keyArray() {
        if (0 == size()) {
            return null;
        } else {
            String[] keys = new String[size()];
            int i = 0;
            for(Enumeration keyEnum = keys(); keyEnum.hasMoreElements();) {
                keys[i] = (String) keyEnum.nextElement();
                ++i;
            }
            
            return keys;
        }
    }
}
