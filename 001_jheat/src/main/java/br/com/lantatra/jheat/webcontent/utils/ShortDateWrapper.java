/*
 * Renders a column value as day, month and four-digit year separated by slashes. The formatter
 * accepts date objects such as Date and Calendar, and anything it rejects, null included, is
 * caught and shown as an empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class ShortDateWrapper implements DisplaytagColumnDecorator {

	private FastDateFormat dateFormat;

	public ShortDateWrapper(){
		this.dateFormat = FastDateFormat.getInstance("dd/MM/yyyy");
	}

	public Object decorate(Object pColumnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		try{
			return this.dateFormat.format(pColumnValue);
		}
		catch(Exception ex) {
			return "";
		}
	}

}
