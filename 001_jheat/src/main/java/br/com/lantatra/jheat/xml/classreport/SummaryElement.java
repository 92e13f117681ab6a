/*
 * Reads one summary-element. The math attribute picks the operation, with COUNT as the default.
 * The constructor checks right away that the element has a name, unless the operation is COUNT.
 */
package br.com.lantatra.jheat.xml.classreport;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.display.Displayable;

import org.dom4j.Element;

public class SummaryElement extends DisplayableImpl implements Displayable {

   public static enum MathOperation{
        COUNT{
            @Override
            public void valideSummaryName(String summaryName) {
                // para o COUNT o atributo name é opcional.
            }
        },
        MAX,
        MIN,
        SUM,
        AVG,
        GEOAVG,
        VAR,
        STDEV;

        /**
         * The default check for every constant except COUNT: a null or blank name throws. For
         * example, math="avg" with no name fails with "MathOperation AVG requires attribute name."
         */
        public void valideSummaryName(String summaryName){
            if (summaryName == null || summaryName.trim().length() == 0){
                throw new JHeatException(new StringBuilder("MathOperation ").append(name()).append(" requires attribute name.").toString());
            }
        }
    }

    private MathOperation mathOp;

    public SummaryElement(Element element, ClassReport classReport, int order) {
        super(element, classReport, order);
        // The value is trimmed and upper-cased, so "sum" selects SUM; an unknown value makes
        // valueOf throw IllegalArgumentException.
        String mathOpName = element.attributeValue("math", MathOperation.COUNT.name()).trim().toUpperCase();
        this.mathOp = MathOperation.valueOf(mathOpName);
        // Runs after super, which is where getName() gets its value.
        mathOp.valideSummaryName(getName());
    }

    public MathOperation getMathOperation() {
        return mathOp;
    }
}
