/*
 * Limits a date to a window measured from today. Past windows run from today minus the limit up to
 * today, future ones from today up to today plus the limit, and a present window holds only today.
 * The constructor reads type, field-limit and limit from an XML element and stores a signed limit.
 * isValid accepts a Date or a Calendar and compares at day precision.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PropertyDateLimit {
	
	/**
	 * Direction of the window: the factor gives the sign of the stored limit, and defaultLimit is
	 * the year count used when no limit is given.
	 */
	private enum DateType {
		PRESENT (0, 0),
		PAST (-1, LIMIT_YEAR_PAST),
		FUTURE (1, LIMIT_YEAR_FUTURE);
		
		private int fator;
		private int defaultLimit;
			
		private DateType(int fator, int defaultLimit) {
			this.fator = fator;
			this.defaultLimit = defaultLimit;
		}
		
		public int getFator(){
			return this.fator;
		}
		
		public int getDefaultLimit(){
			return this.defaultLimit;
		}
		
		
	}
	
	/**
	 * Unit of the limit: the Calendar field it is added to, and a multiplier that turns the
	 * default year count into that unit (360 days per year).
	 */
	private enum DateField {
		DAY (360, Calendar.DAY_OF_YEAR),
		MONTH (12, Calendar.MONTH),
		YEAR (1, Calendar.YEAR);
		
		private int fator;
		private int fieldCalendar;
			
		private DateField(int fator, int fieldCalendar) {
			this.fator = fator;
			this.fieldCalendar = fieldCalendar;
		}
		
		public int getFator(){
			return this.fator;
		}
		
		public int getFieldCalendar(){
			return this.fieldCalendar;
		}
		
	}
	
	private static int LIMIT_YEAR_PAST = 100;
	private static int LIMIT_YEAR_FUTURE = 5;
	
	private DateType type;
	private DateField fieldLimit;
	private Integer limit;
	
	/**
	 * Used by getDefault: a past window of 100 years, stored as -100.
	 */
	private PropertyDateLimit() {
		this.type = DateType.PAST;
		this.fieldLimit = DateField.YEAR;
		this.limit = PropertyDateLimit.LIMIT_YEAR_PAST * this.getType().getFator();
	}
	
	public PropertyDateLimit(Element element){
		
		this.type = DateType.valueOf(element.attributeValue("type", "past").trim().toUpperCase());
		this.fieldLimit = DateField.valueOf(element.attributeValue("field-limit", "year").trim().toUpperCase());
		
		String limitValue = element.attributeValue("limit");
		
		// An explicit limit is taken as already in the chosen unit and is only signed. For
		// example, type past, field-limit month and limit 6 give -6 months, and type present
		// always gives 0. Without a limit, the default is scaled: past with day gives -1*100*360 =
		// -36000 days.
		if(!StringUtils.isEmpty(limitValue)){
			if(PropertyType.INT.isValid(limitValue)){
				try {
					this.limit = ((Integer)PropertyType.INT.parse(limitValue)) * this.getType().getFator();
				} catch (InvalidPropertyValueException e) {
					throw new JHeatException(e);
				}
			}else{
				throw new JHeatException(new InvalidPropertyValueException("The limit value isn't a valid integer: " + limitValue));
			}
		}else{
			this.limit = this.getType().getFator() * this.getType().getDefaultLimit() * this.getFieldLimit().getFator(); 
		}
		
		
	}
	
	public static PropertyDateLimit getDefault(){
		return new PropertyDateLimit();
	}

	public DateType getType() {
		return type;
	}

	public DateField getFieldLimit() {
		return fieldLimit;
	}

	public int getLimit() {
		return limit;
	}
	
	public boolean isValid(Object valueDate) throws InvalidPropertyValueException, ParseException{
		
		Date today = new Date();
		Calendar calendar = new GregorianCalendar();
		Date date = null;
		
		if(Date.class.isInstance(valueDate)){
			date = (Date)valueDate;
		} else if(Calendar.class.isInstance(valueDate)){
			date = ((Calendar)valueDate).getTime();
		} else {
			throw new InvalidPropertyValueException("The last value isn't a date.");
		}
		
		// The edge of the window is today shifted by the signed limit in the chosen field.
		calendar.setTime(today);
		calendar.add(this.getFieldLimit().getFieldCalendar(), this.getLimit());
		Date valueLimit = calendar.getTime();
		
		// Formatting and re-parsing through dd/MM/yyyy drops the time of day, so the comparisons
		// below are inclusive by calendar day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		date = dateFormat.parse(dateFormat.format(date));
		valueLimit = dateFormat.parse(dateFormat.format(valueLimit));
		today = dateFormat.parse(dateFormat.format(today));
		
		
		// Past and present require limit <= date <= today; future requires today <= date <= limit.
		if(! this.getType().equals(DateType.FUTURE)){
			if( (date.compareTo(valueLimit) >= 0) && (date.compareTo(today) <= 0)){
				return true;
			} else {
				return false;
			}
		}else if(! this.getType().equals(DateType.PAST)){
			if( (date.compareTo(valueLimit) <= 0) && (date.compareTo(today) >= 0)){
				return true;
			} else {
				return false;
			}
		}else{
			return false;
		}
		
	}
	
}
