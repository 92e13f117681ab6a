/*
 * Formats a Date column value as HH:mm:ss on a 24-hour clock. The cast rejects other types and the
 * formatter rejects null; either failure is caught, so the cell is simply empty.
 */
package br.com.lantatra.jheat.webcontent.utils;

import java.util.Date;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class TimeWrapper implements DisplaytagColumnDecorator {
	private FastDateFormat dateFormat;
	
	public TimeWrapper(){
		this.dateFormat = FastDateFormat.getInstance("HH:mm:ss");	
	}
	
	public Object decorate(Object columnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		try{
			Date date = (Date)columnValue;
			return this.dateFormat.format(date);
		} catch (Exception e) {
			return "";
		}
	}

}
