/*
 * Formats numeric column values as plain decimals with at least two and at most five fraction
 * digits; anything that is not a Number, null included, becomes an empty string.
 */
package br.com.lantatra.jheat.webcontent.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class DecimalWrapper implements DisplaytagColumnDecorator{

    private static final NumberFormat numberFormat;

    static {
        numberFormat = new DecimalFormat("0.#####");
        numberFormat.setMinimumIntegerDigits(1);
        numberFormat.setMinimumFractionDigits(2);
    }

    public Object decorate(Object pColumnValue, PageContext pageContext,
                           MediaTypeEnum mediaType) throws DecoratorException {
        String retorno = null;

        if(!(pColumnValue instanceof Number)) {
            return "";
        }
        double d = ((Number)pColumnValue).doubleValue();

        // The shared static formatter is cloned per call because NumberFormat is not thread-safe;
        // for example 3 gives "3.00" and 1.234567 gives "1.23457", using the default locale's
        // separator.
        String formatedCurrency = ((NumberFormat) numberFormat.clone()).format(d);

        retorno = formatedCurrency;

        return retorno;
    }

}
