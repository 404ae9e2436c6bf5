/*
 * Turns a duration text such as "5 min", "250" or "-2h" into a signed count of milliseconds.
 * parseInterval reads an optional leading minus and the run of digits after it. It then hands the
 * rest of the text, trimmed and lower-cased, to getIntervalSuffixMultiplier, which maps each
 * accepted unit spelling to its length in milliseconds, and multiplies the two results.
 */
package com.obnonor.client.standalone;

public class Configuration
{
	public static Long parseInterval(String interval)
	{
		interval = interval.trim();
		StringBuffer timeValue = new StringBuffer();
		int valueStringSize = -1;
		boolean deltaTime = interval.startsWith("-");
		if(deltaTime)
		{
			interval = interval.substring(1); // remove the -
		}
		// The loop stops at the first non-digit and records its index, which is where the unit
		// text starts; an all-digit string leaves valueStringSize at -1, so no suffix lookup
		// happens. Example: "5 min" collects "5" and stops at index 1.
		for(int i=0; i<interval.length() && valueStringSize == -1; ++i)
		{
			if(Character.isDigit(interval.charAt(i)))
			{
				timeValue.append(interval.charAt(i));
			}
			else
			{
				valueStringSize = i;
				break;
			}
		}
		// Text with no leading digits, such as "min" or an empty string, yields null rather than
		// zero; a digit run too long for a long makes parseLong throw NumberFormatException.
		if(timeValue.length() == 0)
		{
			return null;
		}
		long value = Long.parseLong(timeValue.toString());
		if(deltaTime)
		{
			value = (value * -1);
		}
		Long multiple = null;
		if(valueStringSize >= 0)
		{
			String timeSuffix = interval.substring(valueStringSize);
			multiple = getIntervalSuffixMultiplier(timeSuffix.trim().trim().toLowerCase());
		}
		// A missing or unrecognised suffix falls back to milliseconds, so "5 min" gives 5 × 60000
		// = 300000 while "5 weeks" gives 5. The final product is not checked for overflow.
		if(multiple == null)
		{
			multiple = new Long(1);
		}
		return new Long(multiple.longValue() * value);
	}
	
	/**
	 * Returns null for any spelling not listed below; every unit also accepts its spellings with a
	 * trailing dot.
	 */
	private static Long getIntervalSuffixMultiplier(String timeSuffix)
	{
		Long multiple = null;
		if("ms".equals(timeSuffix) ||
		"ms.".equals(timeSuffix) ||
		"msec".equals(timeSuffix) ||
		"msec.".equals(timeSuffix) ||
		"msecs".equals(timeSuffix) ||
		"msecs.".equals(timeSuffix) ||
		"millis".equals(timeSuffix) ||
		"millis.".equals(timeSuffix) ||
		"millisecond".equals(timeSuffix) ||
		"millisecond.".equals(timeSuffix) ||
		"milliseconds".equals(timeSuffix) ||
		"milliseconds.".equals(timeSuffix))
		{
			multiple = new Long(1);
		}
		else if("s".equals(timeSuffix) ||
		"s.".equals(timeSuffix) ||
		"sec".equals(timeSuffix) ||
		"sec.".equals(timeSuffix) ||
		"second".equals(timeSuffix) ||
		"second.".equals(timeSuffix) ||
		"seconds".equals(timeSuffix) ||
		"seconds.".equals(timeSuffix))
		{
			multiple = new Long(1000);
		}
		else if("m".equals(timeSuffix) ||
		"m.".equals(timeSuffix) ||
		"min".equals(timeSuffix) ||
		"min.".equals(timeSuffix) ||
		"minute".equals(timeSuffix) ||
		"minute.".equals(timeSuffix) ||
		"minutes".equals(timeSuffix) ||
		"minutes.".equals(timeSuffix))
		{
			multiple = new Long(1000 * 60);
		}
		else if("h".equals(timeSuffix) ||
		"h.".equals(timeSuffix) ||
		"hr".equals(timeSuffix) ||
		"hr.".equals(timeSuffix) ||
		"hrs".equals(timeSuffix) ||
		"hrs.".equals(timeSuffix) ||
		"hour".equals(timeSuffix) ||
		"hour.".equals(timeSuffix) ||
		"hours".equals(timeSuffix) ||
		"hours.".equals(timeSuffix))
		{
			multiple = new Long(1000 * 60 * 60);
		}
		else if("d".equals(timeSuffix) ||
		"d.".equals(timeSuffix) ||
		"day".equals(timeSuffix) ||
		"day.".equals(timeSuffix) ||
		"days".equals(timeSuffix) ||
		"days.".equals(timeSuffix))
		{
			multiple = new Long(1000 * 60 * 60 * 24);
		}
		else if("mon".equals(timeSuffix) ||
		"mon.".equals(timeSuffix) ||
		"month".equals(timeSuffix) ||
		"month.".equals(timeSuffix) ||
		"months".equals(timeSuffix) ||
		"months.".equals(timeSuffix))
		{
			// A month counts as 30 days, 2,592,000,000 ms, which is beyond the int range, so long
			// literals are needed here and in the year case; the smaller units still fit in int.
			multiple = new Long(1000L * 60L * 60L * 24L * 30L);
		}
		else if("y".equals(timeSuffix) ||
		"y.".equals(timeSuffix) ||
		"yr".equals(timeSuffix) ||
		"yr.".equals(timeSuffix) ||
		"yrs".equals(timeSuffix) ||
		"yrs.".equals(timeSuffix) ||
		"year".equals(timeSuffix) ||
		"year.".equals(timeSuffix) ||
		"years".equals(timeSuffix) ||
		"years.".equals(timeSuffix))
		{
			multiple = new Long(1000L * 60L * 60L * 24L * 365L);
		}
		return multiple;
	}
}
