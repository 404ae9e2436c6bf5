/*
 * Holds a selected date, which may be null, and a separate calendar that sets which month a date
 * popup shows, and derives a 6×7 grid of day numbers for that month. Grid positions tie the
 * methods together: getDates fills the cells, getSelected maps the selected date to a cell, and
 * setDate(int) maps a cell back to a date. Day labels, the month title and the "today" text come
 * from a locale resource bundle. Input and output SimpleDateFormats parse and format text, and a
 * pattern with its letters zeroed stands for no date.
 */
package com.obnonor.client.component.calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public class DateModel {

    /**
     * 86,400,000 ms; getSelected divides a millisecond difference by this to get whole days.
     */
    public static final int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final int Calendar_SHORT = DateFormat.SHORT;
    private static final int Calendar_LONG = DateFormat.LONG;
    /**
     * Non-leap lengths indexed by Calendar.MONTH (0 = January); calculateDaysInMonth adds the leap
     * day for February.
     */
    private static int[] daysInMonths = {31/*JAN*/, 28/*FEB*/, 31/*MAR*/, 30/*APR*/, 31/*MAY*/, 30/*JUN*/,
            31/*JUL*/, 31/*AUG*/, 30/*SEP*/, 31/*OCT*/, 30/*NOV*/, 31/*DEC*/};

    /**
     * Null means no date. getDate returns this object itself and setToNow mutates it in place, so
     * holders of the returned Date see that change.
     */
    private Date _date;
    private Locale _locale;
    /**
     * Drives the displayed month and does not follow _date until setCurrent or setLocale copies
     * _date into it.
     */
    private Calendar _calendar;

    private SimpleDateFormat _formatIn;
    private String _patternIn = null;
    private SimpleDateFormat _formatOut;
    private String _patternOut = null;
    private ResourceBundle _rb;

    private static final String[] MONTH = {"january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december"};

    private static final String[] DAY_OF_WEEK = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday"};

    private static final String[] ABB_DAY_OF_WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};


    public DateModel() {
        this(null, Locale.getDefault());
    }

    public DateModel(Date date, Locale locale) {
        if (date == null)
            date = new Date();

        _date = date;
        _locale = locale;
        // Starts at the current time rather than at date, so the shown month matches date only
        // after setCurrent.
        _calendar = new GregorianCalendar(_locale);

        _formatIn = (SimpleDateFormat) DateFormat.getDateInstance(Calendar_SHORT, _locale);
        _formatOut = (SimpleDateFormat) DateFormat.getDateInstance(Calendar_LONG, _locale);

        loadResources(_locale);
    }

    private void loadResources(Locale locale) {
        _rb = ResourceBundle.getBundle("com/obnonor/client/component/calendar/resources/calendar", locale);
    }

    private static int calculateDaysInMonth(GregorianCalendar greg) {

        int month = greg.get(Calendar.MONTH);
        int days = DateModel.daysInMonths[month];
        if (month == Calendar.FEBRUARY)
            if (greg.isLeapYear(greg.get(Calendar.YEAR))) days++;
        return days;
    }

    public int[] getDates() {

        int daysInMonth = calculateDaysInMonth((GregorianCalendar) _calendar);

        // First of the shown month; stepping back one day lands on the last day of the previous
        // month, whose length feeds the leading cells.
        GregorianCalendar g = new GregorianCalendar(_calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), 1);

        g.add(Calendar.DATE, -1);
        int daysInLastMonth = calculateDaysInMonth(g);

        int offSet = getStart(_calendar);

        // Six weeks of seven cells; at most 7 leading plus 31 days fill 38 cells, so the trailing
        // loop numbers the rest of the next month from 1 without overflow.
        int[] dates = new int[42];

        int pos = 0;
        // Example: a 30-day previous month with offSet 3 gives 28, 29, 30.
        for (int i = 0; i < offSet; i++) {
            dates[pos++] = daysInLastMonth - offSet + i + 1;
        }
        for (int i = 0; i < daysInMonth; i++) {
            dates[pos++] = i + 1;
        }

        for (int i = 1; pos < dates.length; i++) {
            dates[pos++] = i;
        }
        return dates;
    }

    public Date getDate() {
        return _date;
    }

    /**
     * Counts previous-month cells before day 1 in a Sunday-first week, working from any day of the
     * month. Example: day 15 is a Wednesday (DAY_OF_WEEK 4): (15 - 4 + 7) % 7 = 4 and 7 - 4 = 3.
     * When day 1 is a Sunday the result is 7, not 0, giving a full leading row. The locale's first
     * day of week is not used.
     */
    protected int getStart(Calendar calendar) {
        return (7 - (calendar.get(Calendar.DATE) - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
    }

    public String[] getDayLabels() {

        // Short day names, indexed by day of week starting with Sunday
        String[] labels = new String[7];

        Hashtable t = getDisplayNames(Calendar.DAY_OF_WEEK,
                Calendar_SHORT, _locale);
        Enumeration e = t.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            int x = ((Integer) t.get(key)).intValue();
            // Values run 1..7, so x - 1 puts Sunday at index 0.
            labels[x - 1] = key;
        }
        return labels;
    }

    private Hashtable getDisplayNames(int field, int style, Locale locale) {

        Hashtable hashtable = new Hashtable();
        String[] rawResult;

        // Only day-of-week names are supported; any other field gets an empty table.
        if (field != Calendar.DAY_OF_WEEK) return hashtable;

        rawResult = (style == Calendar_SHORT) ? ABB_DAY_OF_WEEK : DAY_OF_WEEK;

        for (int i = 0; i < rawResult.length; i++) {
            hashtable.put(_rb.getObject(rawResult[i]), new Integer(i + 1));
        }
        return hashtable;
    }

    public String getTodayLabel() {
        return _rb.getString("today");
    }

    public String getCurrent() {
        String beginning = _rb.getString(MONTH[_calendar.get(Calendar.MONTH)]);

        StringBuffer f = new StringBuffer(beginning);
        f.append(", ");
        f.append(_calendar.get(Calendar.YEAR));
        return f.toString();
    }


    public void add(int field, int amount) {
        _calendar.add(field, amount);
    }

    public int getSelected() {

        // After the subtraction below, g is the date of the first grid cell.
        GregorianCalendar g = new GregorianCalendar(_calendar.get(Calendar.YEAR), _calendar.get(Calendar.MONTH), 1);
        int start = getStart(_calendar);
        g.add(Calendar.DATE, -start);

        int selected = 0;
        if (_date != null)
            selected = _date.before(g.getTime()) ? -1 : (int) ((_date.getTime() - g.getTime().getTime()) / MILLISECONDS_PER_DAY);

        return selected < 42 ? selected : -1;
    }

    /**
     * j is a grid index, where index start is day 1: with start 3, j = 7 sets day 5. Leading or
     * trailing cells give days below 1 or past month end, which a lenient calendar rolls into the
     * next or previous month.
     */
    public void setDate(int j) {
        int start = getStart(_calendar);
        _calendar.set(Calendar.DATE, j - start + 1);
        _date = _calendar.getTime();
    }

    public void setCurrent() {
        setCalendarDate(_date);
    }

    /**
     * A null date stays null while setCurrent still moves the calendar to now.
     */
    public void setToNow() {
        if (_date != null)
            _date.setTime(System.currentTimeMillis());
        setCurrent();
    }

    public String getDateText() {
        String d = null;

        // With a null date and no output pattern set, null is returned.
        if (_date != null)
            d = _formatOut.format(_date);
        else
            d = buildNullDate(_patternOut);

        return d;
    }

    public void setLocale(Locale locale) {

        // Only the output format is rebuilt from the locale's LONG style, so a pattern set earlier
        // with setOutputFormat has to be applied again; the input format keeps its old locale and
        // pattern.
        _locale = locale;
        _calendar = new GregorianCalendar(_locale);
        _formatOut = (SimpleDateFormat) DateFormat.getDateInstance(Calendar_LONG, _locale);

        setCalendarDate(_date);
        loadResources(_locale);
    }

    public Locale getLocale() {
        return _locale;
    }

    public void setInputFormat(String pattern) {

        _patternIn = pattern;
        _formatIn.applyPattern(_patternIn);
    }

    // Validate a date string against the output format
    public boolean validate(String date) {

        boolean valid = true;
        try {
            // DateFormat.parse(String) succeeds once a leading part of the text parses, so
            // trailing characters do not make the string invalid.
            _formatOut.parse(date);
        } catch (ParseException pe) {
            valid = false;
        }
        return valid;
    }

    public Date parseIn(String dateStr) {

        if (dateStr == null) return null;

        // Compared before trimming; a match clears the selected date, and this is the only path
        // where the method changes model state.
        if (dateStr.equals(buildNullDate(_patternIn))) {
            setDate((Date) null);
            return null;
        }

        // Try date pattern - Input format
        dateStr = dateStr.trim();

        Date date = null;

        if (_patternIn == null) {

            // Without an explicit input pattern, dashes count as separators for the locale's SHORT
            // format.
            dateStr = dateStr.replace('-', '/');

            // Insert slashes into a plain digit string, e.g. 01022003 -> 01/02/2003
            try {
                // Throws for non-digit text, including anything with a slash, and for numbers
                // beyond int range, leaving dateStr unchanged in those cases.
                Integer.parseInt(dateStr);

                if ((dateStr.indexOf('/') < 0) && (dateStr.length() > 4))
                    dateStr = dateStr.substring(0, 2) + "/" + dateStr.substring(2, 4) +
                            "/" + dateStr.substring(4);
            } catch (Exception n) {

            }
        }

        try {
            date = _formatIn.parse(dateStr);
        } catch (ParseException e) {

            // Fall back to the output format
            try {
                date = _formatOut.parse(dateStr);
            } catch (ParseException ip) {
            }
        }
        // Null when neither format parses the text; the selected date is not updated here.
        return date;
    }


    public String formatOut(Date date) {
        if (date == null)
            return buildNullDate(_patternOut);
        else
            return _formatOut.format(date);
    }

    public void setOutputFormat(String pattern) {
        _patternOut = pattern;
        _formatOut.applyPattern(_patternOut);
    }

    /**
     * Leaves the calendar alone; call setCurrent to bring the shown month onto the new date.
     */
    public void setDate(Date date) {
        _date = date;
    }

    protected void setCalendarDate(Date date) {
        if (date != null)
            _calendar.setTime(date);
        else
            _calendar.setTime(new Date());
    }

   /**
    * Turns every letter of the pattern into '0' and keeps separators, so dd.MM.yyyy becomes
    * 00.00.0000; a null pattern gives null.
    */
   protected String buildNullDate(String pattern) {

        String nullDate = null;

        if (pattern != null) {
            StringBuffer buff = new StringBuffer();

            char[] cArray = pattern.toCharArray();

            for (int i = 0; i < cArray.length; i++) {
                char v = cArray[i];

                if (Character.isLetter(v))
                    buff.append('0');
                else
                    buff.append(v);
            }
            nullDate = buff.toString();
        }
        return nullDate;
    }

}
