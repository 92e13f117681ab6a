/*
 * Renders a column value as day/month/year followed by 24-hour hours and minutes, without seconds.
 * Values the formatter cannot handle, null among them, are caught and shown as an empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class ShortTimeStampWrapper implements DisplaytagColumnDecorator {

	private FastDateFormat dateFormat;

	public ShortTimeStampWrapper(){
		this.dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm");
	}

	public Object decorate(Object pColumnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		try{
			return this.dateFormat.format(pColumnValue);
		}
		catch(Exception e) {
			return "";
		}
	}

}
