/*
 * Reads summary values by invoking a numeric getter on each object. The constructor checks the
 * getter's return type once, so later reads only need to convert the returned value to double.
 */
package br.com.lantatra.jheat.xml.classreport.math;

import br.com.lantatra.jheat.exception.JHeatException;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectionBasicOperations extends BasicOperations {

    private static final long serialVersionUID = -4050409868535413456L;
    private final Method getter;

    public ReflectionBasicOperations(Method method) {
        getter = method;
        test();
    }

    @Override
    public double getPropertyValue(Object object) {
        try {
            // Converts through the text form; for example, Integer 42 becomes "42" and then 42.0.
            // A null result throws NullPointerException, which the catch wraps in JHeatException
            // like any other invoke failure.
            String number = getter.invoke(object).toString();
            return Double.parseDouble(number);
        } catch (Exception e) {
            throw new JHeatException(e);
        }
    }

    private void test() {
        // Accepts the six primitive numeric types and their wrapper classes; BigDecimal, char and
        // every other return type are rejected.
        Class[] types = {double.class, float.class, long.class, int.class, short.class, byte.class, Double.class, Float.class, Long.class, Integer.class, Short.class, Byte.class};

        Class rType = getter.getReturnType();

        for (Class type : types) {
            if (rType.equals(type)) {
                return;
            }
        }

        throw new JHeatException(new StringBuilder(getter.toString()).append(" method not has return in ").append(Arrays.toString(types)).toString());
    }
}
