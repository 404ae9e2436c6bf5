package com.obnonor.client.desktop;

public class Configuration {
    /**
     * Interpret the interval passed in as a string, such as "-4000",
     * "4 sec", "4 seconds", "4 minutes", "4 days" and the like.  If no
     * time is interpreted (eg. you just passed in a string like "system
     * is running good" then return null.  You only get a value if there
     * was some meaning to the string passed in.  If there is a suffix and
     * it is not understood, then interpret the number as a straight milli
     * seconds.
     */
    public static Long parseInterval(String s) {
        // A null argument throws NullPointerException here; callers check for null first.
        s = s.trim();
        
        StringBuffer buff = new StringBuffer();
        int suffixIndex = -1;
        
        boolean isNegative = s.startsWith("-");
        if (isNegative)
            s = s.substring(1); // remove minus sign.
        
        // Only a leading run of digits counts: "4.5 sec" reads as 4 with suffix ".5 sec", which is
        // unknown and so gives 4 ms.
        for(int i=0; i<s.length() && suffixIndex==-1; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                // we found the location of the suffix.
                suffixIndex = i;
                break;
            } else {
                buff.append(s.charAt(i));
            }
        }
        
        // This also catches "-" alone and text like "sec 4", since scanning stops at the first
        // non-digit.
        if (buff.length() == 0) // there were no digits found at that start of the string.
            return null;
        
        // Digits are accumulated unbounded, so more than 19 digits makes Long.parseLong throw
        // NumberFormatException; callers must catch it.
        long numeric = Long.parseLong(buff.toString());
        if (isNegative) 
            numeric *= -1;
        
        // suffixIndex is 0 only when buff is empty, which returned above, so -1 here means the
        // string was all digits.
        if (suffixIndex > 0) {
            // we have  a suffix scale the number to change it into 
            // a millisecond value.
            s = s.substring(suffixIndex).trim(); // chop off the numeric part
            Long multiplier = getIntervalSuffixMultiplier(s.trim().toLowerCase());
            if (multiplier == null) {
                // unknown suffix, just say it is milliseconds (and hope for the best)
                multiplier = new Long(1);
            }
            // No overflow check: a large count times a year or month multiplier wraps silently.
            return new Long(numeric * multiplier.longValue());
        } else {
            return new Long(numeric);
        }
    }
    
    /**
     * Return the multiplier associated with each of the suffixes.
     * Returns null if the suffix is unrecognized.
     */
    private static Long getIntervalSuffixMultiplier(String s) {
        // Matching is exact after trimming and lowercasing, so "4secs" or "4 mins" fall through to
        // plain milliseconds.
        if ("ms".equals(s) || "ms.".equals(s) || "msec".equals(s) || "msec.".equals(s) || "msecs".equals(s) || "msecs.".equals(s) ||
            "millis".equals(s) || "millis.".equals(s) || "millisecond".equals(s) || "millisecond.".equals(s) || "milliseconds".equals(s) || "milliseconds.".equals(s)) {
            return new Long(1);
        } else
        if ("s".equals(s) || "s.".equals(s) || "sec".equals(s) || "sec.".equals(s) || "second".equals(s) || "second.".equals(s) || "seconds".equals(s) || "seconds.".equals(s)) {
            return new Long(1000);
        } else
        if ("m".equals(s) || "m.".equals(s) || "min".equals(s) || "min.".equals(s) || "minute".equals(s) || "minute.".equals(s) || "minutes".equals(s) || "minutes.".equals(s)) {
            return new Long(60 * 1000);
        } else 
        if ("h".equals(s) || "h.".equals(s) || "hr".equals(s) || "hr.".equals(s) || "hrs".equals(s) || "hrs.".equals(s) || "hour".equals(s) || "hour.".equals(s) || "hours".equals(s) || "hours.".equals(s)) {
            return new Long(60 * (60 * 1000));
        } else 
        if ("d".equals(s) || "d.".equals(s) || "day".equals(s) || "day.".equals(s) || "days".equals(s) || "days.".equals(s)) {
            // 86,400,000 still fits in an int, so this product needs no long literal.
            return new Long(24 * (60 * (60 * 1000)));
        } else 
        if ("mon".equals(s) || "mon.".equals(s) || "month".equals(s) || "month.".equals(s) || "months".equals(s) || "months.".equals(s)) {
            // The 30L forces long arithmetic; 30 days in milliseconds would overflow int.
            return new Long(30L * (24 * (60 * (60 * 1000))));
        } else 
        if ("y".equals(s) || "y.".equals(s) || "yr".equals(s) || "yr.".equals(s) || "yrs".equals(s) || "yrs.".equals(s) || "year".equals(s) || "year.".equals(s) || "years".equals(s) || "years.".equals(s)) {
            // 365L keeps the product in long for the same reason as months.
            return new Long(365L * (24 * (60 * (60 * 1000)))); // a year is taken as 365 days.
        }
        
        // unrecognized.
        return null;
    }
}
