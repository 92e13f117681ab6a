/*
 * Renders a number with grouping and exactly two decimals followed by " %", for example 1234.5 as
 * "1,234.50 %" with default-locale symbols; null or a non-number makes format throw and yields an
 * empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import java.text.DecimalFormat;

import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class PercentageWrapper implements DisplaytagColumnDecorator {

	private DecimalFormat mMoneyFormat;

	public PercentageWrapper(){
		this.mMoneyFormat = new DecimalFormat("#,###,##0.00");
	}

	public Object decorate(Object pColumnValue, PageContext pageContext, MediaTypeEnum mediaType) throws DecoratorException {
		try	{
			return this.mMoneyFormat.format(pColumnValue)+" %";
		}
		catch(Exception ex)	{
			return "";
		}
	}

}
