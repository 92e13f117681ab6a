/*
 * Works out the lower and upper bound of a between search from one value. FIELDS_INFORMED passes
 * through a two-element array the caller already holds. The margin types add the configured margin
 * times each type's down and up factors, in days for dates and in units for numbers. Instances
 * come from an XML element or from defaultSearchBetween.
 */
package br.com.lantatra.jheat.xml.restrictions;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.PropertyType;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dom4j.Element;

public class SearchBetween {

	public static final String SECOND_FIELD = "second_";
	
	private EnumTypeSearchBetween typeSearchBetween;
	/**
	 * Each constant holds factors of -1, 0 or 1 applied to the margin: MARGIN_BOTH widens on both
	 * sides, MARGIN_NEGATIVE only downwards, and MARGIN_POSITIVE only upwards.
	 */
	public enum EnumTypeSearchBetween {
		FIELDS_INFORMED(0, 0),
		MARGIN_BOTH(-1, 1),
		MARGIN_NEGATIVE(-1, 0),
		MARGIN_POSITIVE(0, 1);

		private int fatorDown;
		private int fatorUp;

		private EnumTypeSearchBetween(int fatorDown, int fatorUp) {
			this.fatorDown = fatorDown;
			this.fatorUp = fatorUp;
		}

		public int fatorDown(){
			return this.fatorDown;
		}

		public int fatorUp(){
			return this.fatorUp;
		}
	}
	
	
	/**
	 * Stays zero when margin-value is absent or not a valid decimal.
	 */
	private BigDecimal marginValue = BigDecimal.ZERO;

	/**
	 * Used by defaultSearchBetween: both limits must be supplied, and the margin is zero.
	 */
	private SearchBetween() {
		this.typeSearchBetween = EnumTypeSearchBetween.FIELDS_INFORMED;
	}

	public SearchBetween(Element elementSearchBetween) {
		// The attribute text is upper-cased and hyphens become underscores, so "margin-both"
		// selects MARGIN_BOTH.
		String type = (elementSearchBetween.attributeValue("type")).trim().toUpperCase().replace('-','_');
		this.typeSearchBetween = EnumTypeSearchBetween.valueOf(type);
		String margin = elementSearchBetween.attributeValue("margin-value", "0");
		if(PropertyType.BIGDECIMAL.isValid(margin)){
			try {
				this.marginValue = (BigDecimal) PropertyType.BIGDECIMAL.parse(margin);
			} catch(InvalidPropertyValueException e){
				throw new JHeatException(e);
			}
		}
	}
	
	public static SearchBetween defaultSearchBetween(){
		return new SearchBetween();
	}

	/**
	 * Returns a two-slot array of the same kind as the input; types without a branch, such as
	 * String, reach the exception at the end.
	 */
	public Object[] getLimitsValues(Object value){
		if(getTypeSearchBetween().equals(EnumTypeSearchBetween.FIELDS_INFORMED)){
			if(Object[].class.isInstance(value))
			{
				Object[] values = (Object[]) value;
				// Any other length falls through to the exception.
				if(values.length == 2)
					return values;
			}
			throw new JHeatException("Must be passed an array with 2 values for searches 'between'");
		}
		else {
			// Dates go through a Calendar, so the margin is added in whole days.
			if(Date.class.isInstance(value)) {
				Calendar valueCalendar = new GregorianCalendar();
				valueCalendar.setTime((Date) value);
				Calendar[] limitsCalendar = getLimitsCalendar(valueCalendar);
				Date[] limitsDate = new Date[]{limitsCalendar[0].getTime(),limitsCalendar[1].getTime()};
				return limitsDate;
			} else if(Calendar.class.isInstance(value)) {
				return getLimitsCalendar((Calendar) value);
			} else if(BigDecimal.class.isInstance(value))
				return getLimitsBigDecimal((BigDecimal) value);
			else if(Integer.class.isInstance(value)) {
				// Integer limits are truncated from the decimal result: 100 with margin 2.5 and
				// MARGIN_BOTH gives 97.5 and 102.5, returned as 97 and 102.
				BigDecimal[] limitsBigDecimal = getLimitsBigDecimal(new BigDecimal(((Integer)value).intValue()));
				Integer[] limitsInteger = new Integer[]{limitsBigDecimal[0].intValue(),limitsBigDecimal[1].intValue()};
				return limitsInteger;
			} else if(Double.class.isInstance(value)) {
				BigDecimal[] limitsBigDecimal = getLimitsBigDecimal(new BigDecimal(((Double)value).doubleValue()));
				Double[] limitsDouble = new Double[]{limitsBigDecimal[0].doubleValue(), limitsBigDecimal[1].doubleValue()};
				return limitsDouble;
			} else if(Long.class.isInstance(value)) {
				BigDecimal[] limitsBigDecimal = getLimitsBigDecimal(new BigDecimal(((Long)value).longValue()));
				Long[] limitsLong = new Long[]{limitsBigDecimal[0].longValue(), limitsBigDecimal[1].longValue()};
				return limitsLong;
			} else if(Float.class.isInstance(value)) {
				BigDecimal[] limitsBigDecimal = getLimitsBigDecimal(new BigDecimal(((Float)value).floatValue()));
				Float[] limitsLong = new Float[]{limitsBigDecimal[0].floatValue(), limitsBigDecimal[1].floatValue()};
				return limitsLong;
			}
		}
		throw new JHeatException("It's not possible to make searches 'between' using atributes string, email, onlytext, text, boolean or char.");
	}

	private BigDecimal[] getLimitsBigDecimal(BigDecimal value){
		BigDecimal valueBigDecimal = value;
		// Each limit is value plus margin times factor: value 100, margin 10 and MARGIN_NEGATIVE
		// give 100 - 10 = 90 down and 100 + 0 = 100 up.
		BigDecimal limitDownBigDecimal = valueBigDecimal.add(getMarginValue().multiply(new BigDecimal(getTypeSearchBetween().fatorDown())));
		BigDecimal limitUpBigDecimal = valueBigDecimal.add(getMarginValue().multiply(new BigDecimal(getTypeSearchBetween().fatorUp())));
		BigDecimal[] limitsBigDecimal = new BigDecimal[]{limitDownBigDecimal,limitUpBigDecimal};
		return limitsBigDecimal;
	}

	private Calendar[] getLimitsCalendar(Calendar value) {
		// Fresh calendars are filled from the input's time, so the caller's Calendar is not
		// modified.
		Calendar limitDownCalendar = new GregorianCalendar();
		Calendar limitUpCalendar = new GregorianCalendar();
		limitDownCalendar.setTime(value.getTime());
		limitUpCalendar.setTime(value.getTime());
		// The margin is cut to an int number of days: margin 3.9 with MARGIN_POSITIVE leaves the
		// lower bound on the same day and moves the upper bound three days later.
		limitDownCalendar.add(Calendar.DAY_OF_YEAR, (getMarginValue().intValue() * getTypeSearchBetween().fatorDown()));
		limitUpCalendar.add(Calendar.DAY_OF_YEAR, (getMarginValue().intValue() * getTypeSearchBetween().fatorUp()));
		Calendar[] limits = new Calendar[]{limitDownCalendar,limitUpCalendar};
		return limits;
	}

	public EnumTypeSearchBetween getTypeSearchBetween() {
		return typeSearchBetween;
	}

	public BigDecimal getMarginValue() {
		return marginValue;
	}

}
