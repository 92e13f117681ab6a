/*
 * Formats numeric column values as Brazilian currency with exactly two decimals and, for HTML
 * output, can wrap them in a colored span. The negative and positive colors come from request
 * parameters named by the two public constants. Zero, non-HTML media or a missing color leave the
 * plain currency text.
 */
package br.com.lantatra.jheat.webcontent.utils;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.exception.DecoratorException;
import org.displaytag.properties.MediaTypeEnum;

public class MoneyWrapper implements DisplaytagColumnDecorator{

    public static final String NEGATIVE_COLOR = "br.com.lantatra.jheat.webcontent.utils.NEGATIVE_COLOR";
    public static final String POSITIVE_COLOR = "br.com.lantatra.jheat.webcontent.utils.POSITIVE_COLOR";

    /**
     * Shared by all instances and threads, so every use must lock on it.
     */
    private static final NumberFormat numberFormat;
    /**
     * MessageFormat pattern where {0} is the escaped color and {1} the currency text.
     */
    private static final String HTML = "<span style=\"color: {0}\">{1}</span>";

    static {
        numberFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMinimumIntegerDigits(1);
    }

    public Object decorate(Object pColumnValue, PageContext pageContext,
                           MediaTypeEnum mediaType) throws DecoratorException {
        String retorno = null;

        // Non-numbers, null included, render as an empty string.
        if(!(pColumnValue instanceof Number)) {
            return "";
        }
        double d = ((Number)pColumnValue).doubleValue();

        String negativeColor = pageContext.getRequest().getParameter(NEGATIVE_COLOR);
        String positiveColor = pageContext.getRequest().getParameter(POSITIVE_COLOR);
        String formatedCurrency;
        synchronized (numberFormat) {
            formatedCurrency = numberFormat.format(d);
        }

        // As cores vem da requisicao e sao escapadas antes de entrar no HTML
        if(MediaTypeEnum.HTML.equals(mediaType) && d < 0 && negativeColor != null) {
            // For negatives the first character of the formatted currency is dropped inside the
            // colored span; the plain-text branch below keeps the full text.
            retorno = MessageFormat.format(HTML, StringEscapeUtils.escapeHtml(negativeColor), formatedCurrency.substring(1));
        }
        else if(MediaTypeEnum.HTML.equals(mediaType) && d > 0 && positiveColor != null) {
            retorno = MessageFormat.format(HTML, StringEscapeUtils.escapeHtml(positiveColor), formatedCurrency);
        }
        else {
            retorno = formatedCurrency;
        }

        return retorno;
    }

}
