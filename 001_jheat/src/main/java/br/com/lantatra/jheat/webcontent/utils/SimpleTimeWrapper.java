/*
 * Renders a Date column value as 24-hour hours, minutes and seconds. Non-Date values fail the cast
 * and null fails inside the formatter; both are caught and rendered as an empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import java.util.Date;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class SimpleTimeWrapper implements DisplaytagColumnDecorator {
	/**
	 * FastDateFormat is thread-safe, so this single instance may serve concurrent requests.
	 */
	private FastDateFormat dateFormat;
	
	public SimpleTimeWrapper(){
		this.dateFormat = FastDateFormat.getInstance("HH:mm:ss");	
	}	
	
	public Object decorate(Object pColumnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		
		try{
			Date date = (Date)pColumnValue;
			return this.dateFormat.format(date);
						
		} catch (Exception ex) {
			return "";
		}
	}

}
