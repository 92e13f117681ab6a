/*
 * Converts the text of typed properties into Java values. Each nested subclass pairs a type name
 * such as "date" or "money" with three things: a shape check (isValid), a conversion (parse) and
 * the Java class that conversion yields (getRealType). One instance of each subclass is held in a
 * public constant and registered by name in a static map, so getPropertyType turns a type name
 * into that shared instance. isValid and parse are separate calls, and no parse method here calls
 * isValid itself. Date and time types reuse one non-lenient SimpleDateFormat per instance, and
 * decimal types strip '.' thousands separators before ',' becomes the decimal point.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.xml.enums.EnumRegex;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses must supply parse and getRealType. isValid and getFormat have permissive defaults
 * that the stricter types override, and equality between types is decided by name unless a
 * subclass replaces equals.
 */
public abstract class PropertyType {

    /**
     * Key under which the instance is registered in PROPERTIES and the text returned by toString.
     * The nested subclasses read it directly as type.name, which the nesting allows despite the
     * field being private.
     */
    private String name;

    public PropertyType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Accepts anything, null included. Types that keep this default (boolean, string, text, email,
     * password, file) can only reject input inside parse, and of those only email ever throws.
     */
    public boolean isValid(String value) {
        return true;
    }
    
    private static class PropertyBoolean extends PropertyType {
        private PropertyBoolean() {
            super("boolean");
        }

        public Object parse(String value) {
            // Boolean.valueOf yields TRUE only for "true" in any letter case. "yes", "1", "" and
            // null all give FALSE, so this type never raises InvalidPropertyValueException.
            return Boolean.valueOf(value);
        }

        public Class getRealType() {
            return Boolean.class;
        }
    }

    private static class PropertyCharacter extends PropertyType {

		private PropertyCharacter() {
			super("char");
		}

		@Override
		public Object parse(String value) throws InvalidPropertyValueException {
			// Anything other than exactly one character becomes a single space instead of an
			// error, for example null, "" or "ab". isEmpty handles null first, so length() is
			// never called on null.
			if (StringUtils.isEmpty(value) || value.length() != 1) {
				return " ".charAt(0);
			}else{
				return value.charAt(0);			
			}
		}

		@Override
		public boolean isValid(String value) {
			// Null, blank and one-character strings pass. Two spaces "  " trim to empty and so
			// pass, and parse then maps them to ' ' because their length is 2. "ab" fails.
			if (value == null || StringUtils.isEmpty(value.trim()) || value.length() <= 1) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Class getRealType() {
			return Character.class;
		}
    	
    }
    
    private static class PropertyDate extends PropertyType {
	public String getFormat() {
	    return "dd/MM/yyyy";
	}

	public SimpleDateFormat getDateFormat() {
	    return dateFormat;
	}

	/**
	 * The initializer calls the overridable getFormat(). It runs after super(...) returns and
	 * before the constructor body, so setLenient below always finds a formatter. A subclass
	 * overriding getFormat would change this pattern, and its override would run before that
	 * subclass's own fields are set.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(getFormat());

        private PropertyDate() {
            super("date");
            // Non-lenient parsing rejects out-of-range fields such as "31/02/2020" or "01/13/2020"
            // instead of rolling them over into the next month or year.
            dateFormat.setLenient(false);
        }
        
        /**
         * This public constructor lets PropertyCalendarDate register under its own name while
         * keeping this dd/MM/yyyy formatter and isValid.
         */
        public PropertyDate(String name) {
        	super(name);
        	dateFormat.setLenient(false);
		}

		@Override
        public boolean isValid(String value) {
            // Only the two-two-four digit shape is checked here, so "31/02/2020" passes. Whether
            // the date exists is decided later in parse by the non-lenient formatter.
            if(value != null && value.matches("\\d\\d/\\d\\d/\\d\\d\\d\\d")){
        	return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                // isEmpty covers null and "" only. A blank " " reaches the formatter, which throws
                // ParseException, and that is reported as InvalidPropertyValueException.
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    return this.dateFormat.parse(value);
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Date.class;
        }
    }

    /**
     * Integer day number. parse does no range check of its own, so any limit comes from the
     * EnumRegex.INT_DAY pattern used by isValid.
     */
    private static class PropertyDay extends PropertyType {
        private PropertyDay() {
            super("day");
        }
        
        @Override
        public boolean isValid(String value) {
            if(value != null && value.matches(EnumRegex.INT_DAY.regex())){
        	return true;
            }
            return false;
        }
        
        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    return Integer.valueOf(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Integer.class;
        }
    }
    
    /**
     * Integer month number, converted exactly like PropertyDay; any range limit comes only from
     * the EnumRegex.INT_MONTH pattern in isValid.
     */
    private static class PropertyMonth extends PropertyType {
        private PropertyMonth() {
            super("month");
        }
        
        @Override
        public boolean isValid(String value) {
            if(value != null && value.matches(EnumRegex.INT_MONTH.regex())){
        	return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    return Integer.valueOf(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Integer.class;
        }
    }
    
    private static class PropertyMonthYear extends PropertyType {
        private PropertyMonthYear() {
            super("month-year");
            // The sdf initializer further down still runs before this body, because field
            // initializers execute right after super(...), so sdf is never null here.
            sdf.setLenient(false);
        }

		private SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");

        /**
         * sdf is built from its own literal rather than from this method, so changing one pattern
         * without the other leaves getFormat reporting a format parse no longer uses.
         */
        public String getFormat() {
            return "MM/yyyy";
        }
        
        @Override
        public boolean isValid(String value) {
            if(value != null && value.matches("\\d\\d/\\d\\d\\d\\d")){
        	return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // Fields missing from MM/yyyy take their defaults, so "03/2021" becomes 1
                    // March 2021 at midnight in the default time zone.
                    return this.sdf.parse(value);
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Date.class;
        }
    }
    
    private static class PropertyTimeStamp extends PropertyType {
        private PropertyTimeStamp() {
            super("timestamp");
            // Built in the constructor because the field has no initializer. Using getFormat()
            // means a subclass that overrides the pattern gets its own formatter; PropertyCalendar
            // does not override it and keeps dd/MM/yyyy HH:mm:ss.
            this.dateFormat = new SimpleDateFormat(getFormat());
            dateFormat.setLenient(false);
        }
        
        public PropertyTimeStamp(String name) {
        	super(name);
        	// The named constructor uses the same date and time pattern, so calendar values keep
        	// their hours, minutes and seconds.
        	this.dateFormat = new SimpleDateFormat(getFormat());
                this.dateFormat.setLenient(false);
        }

        /**
         * Stays null until a constructor assigns it. Every parse call on the singleton reuses this
         * one formatter, and PropertyCalendar reaches it through getDateFormat.
         */
        private SimpleDateFormat dateFormat;

        public String getFormat() {
            return "dd/MM/yyyy HH:mm:ss";
        }

        public SimpleDateFormat getDateFormat() {
            return this.dateFormat;
        }
        
        @Override
        public boolean isValid(String value) {
            // Requires exactly two digits in each field except the year, so "1/2/2020 10:00:00"
            // fails. "01/01/2020 25:00:00" passes this shape check and is only rejected by the
            // non-lenient formatter in parse.
            if(value != null && value.matches("\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d:\\d\\d")){
        	return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    return this.dateFormat.parse(value);
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Date.class;
        }
    }
    
    /**
     * Same as PropertyTimeStamp but at minute precision. Parsed values carry zero seconds, so
     * "05/06/2021 14:30" becomes 14:30:00 on that day.
     */
    private static class PropertySimpleTimeStamp extends PropertyType {
        private PropertySimpleTimeStamp() {
            super("simple-timestamp");
            dateFormat.setLenient(false);
        }
        
       /**
        * Public so PropertySimpleCalendar can reuse this formatter and isValid under its own name.
        */
       public PropertySimpleTimeStamp(String name) {
    	   super(name);
    		dateFormat.setLenient(false);
       }

       /**
        * Like PropertyDate, this initializer runs before either constructor body, so the
        * setLenient calls above always see a formatter built from getFormat().
        */
       private SimpleDateFormat dateFormat = new SimpleDateFormat(getFormat());

        public String getFormat() {
            return "dd/MM/yyyy HH:mm";
        }

        public SimpleDateFormat getDateFormat() {
            return this.dateFormat;
        }
        
        @Override
        public boolean isValid(String value) {
            if(value != null && value.matches("\\d\\d/\\d\\d/\\d\\d\\d\\d \\d\\d:\\d\\d")){
        	return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    return this.dateFormat.parse(value);
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Date.class;
        }
    }
    
    /**
     * Same text and validation as PropertyTimeStamp, whose isValid is inherited. The parsed Date
     * is wrapped in a Calendar, so getRealType and parse disagree with the parent's Date.
     */
    private static class PropertyCalendar extends PropertyTimeStamp {
        public PropertyCalendar() {
            super("calendar");
        }

        @Override
        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    Date valueData = this.getDateFormat().parse(value);
                    // Calendar.getInstance() uses the default time zone and locale. setTime then
                    // replaces its instant with the parsed one, so only the zone and calendar
                    // system carry over from the instance.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(valueData);
                    return cal;
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        @Override
        public Class getRealType() {
            return Calendar.class;
        }
    }
    
    /**
     * Minute-precision counterpart of PropertyCalendar: it parses through the inherited dd/MM/yyyy
     * HH:mm formatter and returns a Calendar.
     */
    private static class PropertySimpleCalendar extends PropertySimpleTimeStamp {
        public PropertySimpleCalendar() {
            super("simple-calendar");
        }

        @Override
        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // getDateFormat() is used because the dateFormat field is private to
                    // PropertySimpleTimeStamp and cannot be read directly from this subclass.
                    Date valueData = this.getDateFormat().parse(value);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(valueData);
                    return cal;
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        @Override
        public Class getRealType() {
            return Calendar.class;
        }
    }
    
    /**
     * Inherits the dd/MM/yyyy formatter and digit-shape isValid from PropertyDate, but returns a
     * Calendar set to midnight of the parsed day.
     */
    private static class PropertyCalendarDate extends PropertyDate {
        public PropertyCalendarDate() {
            super("calendar-date");
        }

        @Override
        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                	 Date valueData = this.getDateFormat().parse(value);
                     Calendar cal = Calendar.getInstance();
                     cal.setTime(valueData);
                     return cal;
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        @Override
        public Class getRealType() {
            return Calendar.class;
        }
    }

    private static class PropertyTime extends PropertyType {
        private PropertyTime() {
            super("time");
            sdf.setLenient(false);
        }
        
        /**
         * Literal pattern kept in step with getFormat by hand, as in PropertyMonthYear.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        public String getFormat() {
            return "HH:mm:ss";
        }
        
        @Override
        public boolean isValid(String value) {
            if(value != null && value.matches(EnumRegex.INT_TIME.regex())){
        	    return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // Parsing "HH:mm:ss" alone yields 1 January 1970 at that time, because missing
                    // fields take epoch defaults. The next lines replace day, month and year with
                    // today's, so "14:30:00" becomes today at 14:30:00. All three come from one
                    // currentTime so they belong to the same instant.
                    Calendar currentTime = new GregorianCalendar();
                    Calendar timeProperty = new GregorianCalendar();
                    timeProperty.setTime(this.sdf.parse(value));
                    timeProperty.set(Calendar.DATE, currentTime.get(Calendar.DATE));
                    timeProperty.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                    timeProperty.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                    return timeProperty.getTime();
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Date.class;
        }
    }
    
    /**
     * Like PropertyTime but with HH:mm. The result is today at that hour and minute with zero
     * seconds, and non-lenient parsing rejects "24:61" style values.
     */
    private static class PropertyHourMinute extends PropertyType {
        private PropertyHourMinute() {
            super("hour-minute");
            sdf.setLenient(false);
        }
        
        private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        public String getFormat() {
            return "HH:mm";
        }
        
        @Override
        public boolean isValid(String value) {
            if(value != null && value.matches(EnumRegex.INT_HOUR_MINUTE.regex())){
        	    return true;
            }
            return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // Same date transplant as PropertyTime: the 1970 date from the formatter is
                    // swapped for today's day, month and year taken from one snapshot.
                    Calendar currentTime = new GregorianCalendar();
                    Calendar timeProperty = new GregorianCalendar();
                    timeProperty.setTime(this.sdf.parse(value));
                    timeProperty.set(Calendar.DATE, currentTime.get(Calendar.DATE));
                    timeProperty.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
                    timeProperty.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
                    return timeProperty.getTime();
                }
            } catch (ParseException e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Date.class;
        }
    }
    
    /**
     * Returns the input unchanged, null and "" included. With the default isValid, this type
     * accepts every value.
     */
    private static class PropertyString extends PropertyType {
        private PropertyString() {
            super("string");
        }
        
        public Object parse(String value) {
            return value;
        }

        public Class getRealType() {
            return String.class;
        }
    }
    
    /**
     * Same conversion as PropertyString; only isValid differs.
     */
    private static class PropertyOnlyText extends PropertyType {
        private PropertyOnlyText() {
            super("only-text");
        }
        
        public Class getRealType() {
            return String.class;
        }
        
        public Object parse(String value) throws InvalidPropertyValueException {
            return value;        	
        }
        
        public boolean isValid(String value) {
        	// commons-lang isAlpha requires every character to be a Unicode letter, so accented
        	// letters pass while "ab c" and "a1" fail. null gives false.
        	return StringUtils.isAlpha(value);         
        }
    }
    
    /**
     * Behaves exactly like PropertyString; the two differ only in their registered name.
     */
    private static class PropertyText extends PropertyType {
        private PropertyText() {
            super("text");
        }
        
        public Object parse(String value) {
            return value;
        }

        public Class getRealType() {
            return String.class;
        }
    }
    
    private static class PropertyEmail extends PropertyType {
        private PropertyEmail() {
            super("email");
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            if (StringUtils.isEmpty(value))
                return null;
            if (value.indexOf("@") < 0)
                throw new InvalidPropertyValueException(value);
            if (value.split("@").length > 2)
                throw new InvalidPropertyValueException(value);
            // The dot may sit before or after the '@', so "a.b@c" passes this check as well.
            if (value.indexOf(".") < 0)
                throw new InvalidPropertyValueException(value);
            return value;
        }

        public Class getRealType() {
            return String.class;
        }
    }

    /**
     * Stored and returned as plain text, exactly like PropertyString.
     */
    private static class PropertyPassword extends PropertyType {
        private PropertyPassword() {
            super("password");
        }
        
        public Object parse(String value) {
            return value;
        }

        public Class getRealType() {
            return String.class;
        }
    }
    
    private static class PropertyMoney extends PropertyType {
        private PropertyMoney() {
            super("money");
        }

        private PropertyMoney(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value) {
             // The regex sees the text after '.' thousands separators have been removed by
             // parseDecimalValidValue, but with any ',' still in place.
             value = parseDecimalValidValue(value);
             if(value != null && value.matches(EnumRegex.FLOATING_DECIMAL.regex())){
             	return true;
             }
             return false;
        }
        
        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // Example: "1.234,56" becomes "1234,56", then "1234.56", then 1234.56f. A
                    // Float keeps about seven significant digits, so longer amounts are rounded.
                    value = parseDecimalValidValue(value);
                    value = StringUtils.replace(value, ",", ".");
                    return new Float(value);
                }
            } catch (Exception e) {
                // The exception carries value as already rewritten by the steps above, not the
                // text the caller passed in.
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Float.class;
        }

        /**
         * Returns true for any PropertyMoney instance whatever its name, because it tests the
         * class rather than the name.
         */
        public boolean equals(Object obj){
        	if(obj instanceof PropertyMoney){
        		return true;
        	}
        	return false;
        }
    }
    
    /**
     * Converts exactly like PropertyMoney and also yields Float; only the registered name differs.
     */
    private static class PropertyDecimal extends PropertyType {
        private PropertyDecimal() {
            super("decimal");
        }

        private PropertyDecimal(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value){
        	 value = parseDecimalValidValue(value);
        	if (value != null && value.matches(EnumRegex.FLOATING_DECIMAL.regex())) {
     			return true;
     		}
     		return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    value = parseDecimalValidValue(value);
                    value = StringUtils.replace(value, ",", ".");
                    // new Float(String) and Float.valueOf produce the same value here. For
                    // example, "1.234.567" loses its three-group dots and becomes 1234567f.
                    return new Float(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Float.class;
        }

        public boolean equals(Object obj){
        	if(obj instanceof PropertyDecimal){
        		return true;
        	}
        	return false;
        }
    }
    
    /**
     * Same normalization and Float result as PropertyDecimal; the value is kept as written, with
     * no division by 100.
     */
    private static class PropertyPercentage extends PropertyType {
        private PropertyPercentage() {
            super("percentage");
        }

        private PropertyPercentage(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value){
        	 value = parseDecimalValidValue(value);
        	if (value != null && value.matches(EnumRegex.FLOATING_DECIMAL.regex())) {
     			return true;
     		}
     		return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    value = parseDecimalValidValue(value);
                    value = StringUtils.replace(value, ",", ".");
                    return Float.valueOf(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Float.class;
        }

        public boolean equals(Object obj){
        	if(obj instanceof PropertyPercentage){
        		return true;
        	}
        	return false;
        }
    }

    /**
     * Whole numbers without any separator handling, so "1.000" fails in parse with
     * NumberFormatException.
     */
    private static class PropertyInt extends PropertyType {
        private PropertyInt() {
            super("int");
        }

        private PropertyInt(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value){
        	if (value != null && value.matches(EnumRegex.INT_NUMBER.regex())) {
     			return true;
     		}	
     		return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // Integer.valueOf itself accepts a leading '-', turning "-5" into -5.
                    // PropertyIntBoth changes only isValid and inherits this parse.
                    return Integer.valueOf(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Integer.class;
        }

        /**
         * PropertyIntBoth does not override equals, so INT.equals(INTBOTH) and INTBOTH.equals(INT)
         * are both true through this instanceof test.
         */
        public boolean equals(Object obj){
        	if(obj instanceof PropertyInt){
        		return true;
        	}
        	return false;
        }
    }

    private static class PropertyLong extends PropertyType {
        private PropertyLong() {
            super("long");
        }

        private PropertyLong(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value){
        	if (value != null && value.matches(EnumRegex.INT_NUMBER.regex())) {
     			return true;
     		}	
     		return false;
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    // Accepts values up to Long.MAX_VALUE; "9223372036854775808" overflows and is
                    // reported as InvalidPropertyValueException.
                    return Long.valueOf(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Long.class;
        }

        public boolean equals(Object obj){
        	if(obj instanceof PropertyLong){
        		return true;
        	}
        	return false;
        } 
    }

    /**
     * Same input handling as PropertyMoney, but the result is a BigDecimal built from a double.
     */
    private static class PropertyBigDecimal extends PropertyType {
        private PropertyBigDecimal() {
            super("bigdecimal");
        }

        private PropertyBigDecimal(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value){	
        	 value = parseDecimalValidValue(value);
        	if (value != null && value.matches(EnumRegex.FLOATING_DECIMAL.regex())) {
 			return true;
 		}	
 		return false;
           }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                    value = parseDecimalValidValue(value);
                    value = StringUtils.replace(value, ",", ".");
                    // The value passes through double, so precision is that of a double.
                    // BigDecimal.valueOf(double) uses Double.toString, so "0,1" becomes "0.1",
                    // then 0.1d, then BigDecimal 0.1, not the long binary expansion of 0.1.
                    Double val = Double.valueOf(value);
                    return BigDecimal.valueOf(val);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return BigDecimal.class;
        }

        public boolean equals(Object obj){
        	if(obj instanceof PropertyBigDecimal){
        		return true;
        	}
        	return false;
        } 
    }

    private static class PropertyDouble extends PropertyType {
        private PropertyDouble() {
            super("double");
        }

        private PropertyDouble(String name) {
            super(name);
        }

        @Override
        public boolean isValid(String value){	        	
        	// Unlike the other decimal types, the text is checked without parseDecimalValidValue,
        	// so '.' thousands separators are not removed first.
        	if (value != null && value.matches(EnumRegex.FLOATING_DECIMAL.regex())) {
 			return true;
 		}	
 			return false;
           }

        public Object parse(String value) throws InvalidPropertyValueException {
            try {
                if (StringUtils.isEmpty(value)){
                    return null;
                } else {
                 // Only ',' is swapped for '.'. "1,5" becomes 1.5, while "1.234,5" becomes
                 // "1.234.5", which Double.valueOf rejects, so it surfaces as
                 // InvalidPropertyValueException.
                 value = StringUtils.replace(value, ",", ".");
                    return Double.valueOf(value);
                }
            } catch (Exception e) {
                throw new InvalidPropertyValueException(value);
            }
        }

        public Class getRealType() {
            return Double.class;
        }
        
        public boolean equals(Object obj){
        	if(obj instanceof PropertyDouble){
        		return true;
        	}
        	return false;
        }
    }
    
    /**
     * parse ignores its input and always returns null. The content is expected to arrive by some
     * other route, and getRealType reports byte[].
     */
    private static class PropertyFile extends PropertyType {
        private PropertyFile() {
            super("file");
        }

        public Object parse(String value) throws InvalidPropertyValueException {
            return null;
        }

        public Class getRealType() {
            return byte[].class;
        }
    }
    
    /**
     * Accepts negative as well as non-negative amounts. parse and getRealType are inherited from
     * PropertyMoney, so the sign is handled by Float conversion.
     */
    private static class PropertyMoneyBoth extends PropertyMoney {
        public PropertyMoneyBoth() {
            super("money-both");
        }

        @Override
        public boolean isValid(String value){	
        	 value = parseDecimalValidValue(value);
        	if (value != null && (value.matches(EnumRegex.FLOATING_DECIMAL.regex()) || 
        		value.matches(EnumRegex.NEGATIVE_FLOATING_DECIMAL.regex()))) {
        	
 			return true;
 		}	
 			return false;
           }

        /**
         * Puts back the base class's name comparison in place of PropertyMoney's instanceof test,
         * so only a type named "money-both" matches.
         */
        public boolean equals(Object obj){
        	PropertyType type = (PropertyType) obj;
        	if(this.getName().equals(type.name)){
        		return true;
        	}
        	return false;
        } 
    }
    
    /**
     * Signed variant of PropertyPercentage; only isValid and equals are replaced.
     */
    private static class PropertyPercentageBoth extends PropertyPercentage {
        public PropertyPercentageBoth() {
            super("percentage-both");
        }

        @Override
        public boolean isValid(String value){	
        	 value = parseDecimalValidValue(value);
        	if (value != null && (value.matches(EnumRegex.FLOATING_DECIMAL.regex()) || 
        		value.matches(EnumRegex.NEGATIVE_FLOATING_DECIMAL.regex()))) {
        	
 			return true;
 		}	
 			return false;
           }

        /**
         * Name comparison as in PropertyMoneyBoth, so this type does not match plain "percentage".
         */
        public boolean equals(Object obj){
        	PropertyType type = (PropertyType) obj;
        	if(this.getName().equals(type.name)){
        		return true;
        	}
        	return false;
        } 
    }
    
    /**
     * Signed variant of PropertyInt: either regex may match, and the inherited parse converts a
     * leading '-'.
     */
    private static class PropertyIntBoth extends PropertyInt {
        public PropertyIntBoth() {
            super("int-both");
        }

        @Override
        public boolean isValid(String value){
        	if (value != null && (value.matches(EnumRegex.INT_NUMBER.regex()) ||
        		 value.matches(EnumRegex.NEGATIVE_INT_NUMBER.regex()))) {
 			return true;
 		}	
 			return false;
           }
    } 
    
    /**
     * Signed variant of PropertyLong, with parse, getRealType and instanceof-based equals all
     * inherited.
     */
    private static class PropertyLongBoth extends PropertyLong {
        private PropertyLongBoth() {
            super("long-both");
        }

        @Override
        public boolean isValid(String value){
        	if (value != null && (value.matches(EnumRegex.INT_NUMBER.regex()) ||
        		 value.matches(EnumRegex.NEGATIVE_INT_NUMBER.regex()))) {
 			return true;
 		}	
 			return false;
           }
    } 
    
    /**
     * Signed variant of PropertyBigDecimal; the value is normalized before both regex checks, just
     * as in the parent.
     */
    private static class PropertyBigDecimalBoth extends PropertyBigDecimal {
        private PropertyBigDecimalBoth() {
            super("bigdecimal-both");
        }

        @Override
        public boolean isValid(String value){	
        	 value = parseDecimalValidValue(value);
        	if (value != null && (value.matches(EnumRegex.FLOATING_DECIMAL.regex()) || 
        		value.matches(EnumRegex.NEGATIVE_FLOATING_DECIMAL.regex()))) {
         		
 			return true;
 		}	
 			return false;
           }

        /**
         * Name comparison, so only "bigdecimal-both" matches, not plain "bigdecimal".
         */
        public boolean equals(Object obj){
        	PropertyType type = (PropertyType) obj;
        	if(this.getName().equals(type.name)){
        		return true;
        	}
        	return false;
        } 
    } 
    
    /**
     * Signed variant of PropertyDouble. Like its parent it skips thousands-separator removal, and
     * equals stays the instanceof test inherited from PropertyDouble.
     */
    private static class PropertyDoubleBoth extends PropertyDouble {
        private PropertyDoubleBoth() {
            super("double-both");        	
        }

        @Override
        public boolean isValid(String value){	
        	if (value != null && (value.matches(EnumRegex.FLOATING_DECIMAL.regex()) ||
        		value.matches(EnumRegex.NEGATIVE_FLOATING_DECIMAL.regex()))) {
     			return true;
     		}	
     		return false;
           }        
    } 
    
    // Removes '.' thousands separators: always when ',' is present, otherwise only
    // when there are more than two dot-separated groups and every group after the first has 3 digits.
    public String parseDecimalValidValue(String value){
    	// null passes straight through, which lets the isValid callers test value != null after
    	// normalizing.
    	if(value == null){
    		return null;
    	}
    	
    	// With a ',' present, every '.' is dropped: "1.234.567,8" becomes "1234567,8". The ',' is
    	// left for the caller to replace.
    	if(StringUtils.contains(value, ",")){
    		value = StringUtils.replace(value, ".", "");
    	} else {
    		// StringTokenizer skips empty tokens, so "1..234" yields only two groups and is left
    		// alone.
    		StringTokenizer tokens = new StringTokenizer(value, ".");
    		boolean valido = true;
    		// Two groups or fewer are kept as written, so "1.234" stays "1.234" and later parses
    		// as 1.234, not 1234.
    		if(tokens.countTokens() > 2){
    		int countToken = 1;
    		for(;tokens.hasMoreElements();){
    			String token = tokens.nextToken();
    			// The post-increment compares before counting up, so the first group may have any
    			// length. "12.345.678" becomes "12345678", while "1.23.456" keeps its dots because
    			// "23" has two digits; the loop has no break, and one short group is enough to
    			// reject.
    			if(countToken++ > 1 && token.length() != 3){
    				valido = false;
    			}
    		}
    		if(valido){
    			value = StringUtils.replace(value, ".", "");
    		}
    		}
    	}
    	
    	return value;    	
    }


    /**
     * Every implementation here returns either null or an instance of the class its getRealType
     * reports. Empty input maps to null for the date, number and email types.
     */
    public abstract Object parse(String value) throws InvalidPropertyValueException;

    /**
     * Raw Class naming the parse result type, for example Float for money or Calendar for
     * calendar.
     */
    public abstract Class getRealType();

    /**
     * "" for types without a text pattern. The date and time types override it, and three of them
     * also build their formatter from it.
     */
    public String getFormat() {
        return "";
    }

    public static PropertyType getPropertyType(String propertyTypeName) {
        // The lookup is exact and case-sensitive: "Date" or an unregistered name returns null, as
        // does a null key in HashMap.
        return PROPERTIES.get(propertyTypeName);
    }

    public String toString() {
        return this.name;
    }
    
    /**
     * Any two instances with the same name are equal. Several subclasses replace this with an
     * instanceof test on their own class.
     */
    public boolean equals(Object obj){
    	PropertyType type = (PropertyType)obj;
    	if(name.equals(type.name)){
    		return true;
    	}
    	return false;
    }

    /**
     * The nested classes are private, so code elsewhere reaches these types through these
     * constants or through getPropertyType.
     */
    public static final PropertyType BOOLEAN = new PropertyBoolean();   
    public static final PropertyType CHAR = new PropertyCharacter();    
    public static final PropertyType DATE = new PropertyDate();
    public static final PropertyType STRING = new PropertyString();
    public static final PropertyType TEXT = new PropertyText();
    public static final PropertyType EMAIL = new PropertyEmail();
    public static final PropertyType PASSWORD = new PropertyPassword();
    public static final PropertyType MONEY = new PropertyMoney();
    public static final PropertyType DECIMAL = new PropertyDecimal();
    public static final PropertyType PERCENTAGE = new PropertyPercentage();
    public static final PropertyType INT = new PropertyInt();
    public static final PropertyType LONG = new PropertyLong();
    public static final PropertyType DOUBLE = new PropertyDouble();
    public static final PropertyType FILE = new PropertyFile();
    public static final PropertyType TIMESTAMP = new PropertyTimeStamp();
    public static final PropertyType SIMPLETIMESTAMP = new PropertySimpleTimeStamp();
    public static final PropertyType BIGDECIMAL = new PropertyBigDecimal();
    public static final PropertyType DAY = new PropertyDay();
    public static final PropertyType MONTH = new PropertyMonth();
    public static final PropertyType MONTHYEAR = new PropertyMonthYear();
    public static final PropertyType TIME = new PropertyTime();
    public static final PropertyType HOURMINUTE = new PropertyHourMinute();
    public static final PropertyType INTBOTH = new PropertyIntBoth();
    public static final PropertyType LONGBOTH = new PropertyLongBoth();
    public static final PropertyType DOUBLEBOTH = new PropertyDoubleBoth();
    public static final PropertyType BIGDECIMALBOTH = new PropertyBigDecimalBoth();
    public static final PropertyType MONEYBOTH = new PropertyMoneyBoth();
    public static final PropertyType PERCENTAGEBOTH = new PropertyPercentageBoth();
    public static final PropertyType ONLYTEXT = new PropertyOnlyText();
    public static final PropertyType CALENDAR = new PropertyCalendar();
    public static final PropertyType SIMPLECALENDAR = new PropertySimpleCalendar();
    public static final PropertyType CALENDARDATE = new PropertyCalendarDate();
    
    /**
     * Static initializers run in textual order, so all the constants above already exist when the
     * static block below fills this map.
     */
    private static final Map<String, PropertyType> PROPERTIES = new HashMap<String, PropertyType>();
    
    static {
        // Each of the 32 constants is registered under its own name. A new type needs both a
        // constant and a put here, or getPropertyType will not find it.
        PROPERTIES.put(BOOLEAN.name, BOOLEAN);
        PROPERTIES.put(DATE.name, DATE);
        PROPERTIES.put(STRING.name, STRING);
        PROPERTIES.put(TEXT.name, TEXT);
        PROPERTIES.put(EMAIL.name, EMAIL);
        PROPERTIES.put(PASSWORD.name, PASSWORD);
        PROPERTIES.put(MONEY.name, MONEY);
        PROPERTIES.put(DECIMAL.name, DECIMAL);
        PROPERTIES.put(PERCENTAGE.name, PERCENTAGE);
        PROPERTIES.put(INT.name, INT);
        PROPERTIES.put(LONG.name, LONG);
        PROPERTIES.put(DOUBLE.name, DOUBLE);
        PROPERTIES.put(FILE.name, FILE);
        PROPERTIES.put(TIMESTAMP.name, TIMESTAMP);
        PROPERTIES.put(BIGDECIMAL.name, BIGDECIMAL);
        PROPERTIES.put(SIMPLETIMESTAMP.name, SIMPLETIMESTAMP);
        PROPERTIES.put(DAY.name, DAY);
        PROPERTIES.put(MONTH.name, MONTH);
        PROPERTIES.put(MONTHYEAR.name, MONTHYEAR);
        PROPERTIES.put(TIME.name, TIME);
        PROPERTIES.put(HOURMINUTE.name, HOURMINUTE);
        PROPERTIES.put(INTBOTH.name, INTBOTH);
        PROPERTIES.put(LONGBOTH.name, LONGBOTH);
        PROPERTIES.put(DOUBLEBOTH.name, DOUBLEBOTH);
        PROPERTIES.put(BIGDECIMALBOTH.name, BIGDECIMALBOTH);
        PROPERTIES.put(MONEYBOTH.name, MONEYBOTH);
        PROPERTIES.put(PERCENTAGEBOTH.name, PERCENTAGEBOTH);
        PROPERTIES.put(ONLYTEXT.name, ONLYTEXT);
        PROPERTIES.put(CALENDAR.name, CALENDAR);
        PROPERTIES.put(SIMPLECALENDAR.name, SIMPLECALENDAR);
        PROPERTIES.put(CALENDARDATE.name, CALENDARDATE);
        PROPERTIES.put(CHAR.name, CHAR);
    }
}
