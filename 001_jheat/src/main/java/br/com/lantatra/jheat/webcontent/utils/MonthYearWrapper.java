/*
 * Renders a Date column value as a two-digit month and four-digit year separated by a slash. A
 * non-Date value fails the cast and null fails inside the formatter; either way the column shows
 * an empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import java.util.Date;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class MonthYearWrapper implements DisplaytagColumnDecorator {

	private FastDateFormat dateFormat;

	public MonthYearWrapper(){
		this.dateFormat = FastDateFormat.getInstance("MM/yyyy"); 
	}	
	
	public Object decorate(Object pColumnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		try{
			Date date = (Date)pColumnValue;
			return this.dateFormat.format(date);	
		} 
		catch(Exception ex) {
			return "";
		}
	}

}
