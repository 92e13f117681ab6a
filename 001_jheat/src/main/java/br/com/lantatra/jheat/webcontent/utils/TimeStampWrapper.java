/*
 * Renders a column value as the full day/month/year plus 24-hour time with seconds. Any value the
 * formatter rejects, such as null or a non-date object, is caught and shown as an empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class TimeStampWrapper implements DisplaytagColumnDecorator {

	private FastDateFormat dateFormat;
	
	public TimeStampWrapper(){
		this.dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");	
	}
	
	public Object decorate(Object pColumnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		
		try{
			return this.dateFormat.format(pColumnValue);
						
		} catch (Exception ex) {
			return "";
		}
	}

}
