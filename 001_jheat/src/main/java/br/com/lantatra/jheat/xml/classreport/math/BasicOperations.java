/*
 * Accumulates numbers in a commons-math SummaryStatistics and reports count, sum, extremes, means,
 * variance and standard deviation from it. Subclasses decide, through getPropertyValue, how a
 * value is taken from an object; addValue and addAll feed those values in. The factories build a
 * ReflectionBasicOperations either from a class and property name, or from a collection whose
 * values are added right away. Every double getter passes through getNumber, which turns NaN into
 * 0 unless showNaN was set.
 */
package br.com.lantatra.jheat.xml.classreport.math;

import br.com.lantatra.jheat.exception.JHeatException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public abstract class BasicOperations<T> implements BasicMathOperations, Serializable {

    private boolean showNaN;
    private SummaryStatistics statisticalSummary;

    protected BasicOperations() {
        this.statisticalSummary = new SummaryStatistics();
    }

    public final void setShowNaN(boolean showNaN) {
        this.showNaN = showNaN;
    }

    public final boolean isShowNaN() {
        return this.showNaN;
    }

    /**
     * Adds the elements in iteration order. Each element goes through addValue, so a subclass
     * override of addValue applies here too.
     */
    public void addAll(Collection<T> objects) {
        for (T t : objects) {
            addValue(t);
        }
    }

    public abstract double getPropertyValue(T object);

    public void addValue(T object) {
        // Only the aggregate statistics are kept, not the objects themselves.
        this.statisticalSummary.addValue(getPropertyValue(object));
    }

    public void clear() {
        // Resets the statistics but keeps the showNaN setting.
        this.statisticalSummary.clear();
    }

    public long getCount() {
        return statisticalSummary.getN();
    }

    public double getAvg() {
        return getNumber(statisticalSummary.getMean());
    }

    public double getSum() {
        return getNumber(statisticalSummary.getSum());
    }

    public double getMax() {
        return getNumber(statisticalSummary.getMax());
    }

    public double getMin() {
        return getNumber(statisticalSummary.getMin());
    }

    public double getVar() {
        return getNumber(statisticalSummary.getVariance());
    }

    public double getGeoAvg() {
        return getNumber(statisticalSummary.getGeometricMean());
    }

    public double getStDev() {
        return getNumber(statisticalSummary.getStandardDeviation());
    }

    private double getNumber(Double value) {
        // Double.equals treats NaN as equal to NaN, which == would not. With no values added,
        // SummaryStatistics reports NaN for the mean, so getAvg returns 0 unless showNaN is true.
        return value.equals(Double.NaN) && !showNaN ? 0 : value;
    }

    public static BasicOperations newInstance(Class klass, String propertyName) {
        Method getter;
        try {
            // Looks up a public no-argument getter named "get" plus the capitalized property name;
            // for example, "price" becomes getPrice. Getters named with "is" are not found.
            getter = klass.getMethod(new StringBuilder("get").append(StringUtils.capitalize(propertyName)).toString());
        } catch (NoSuchMethodException e) {
            throw new JHeatException(new StringBuilder("Not found property '").append(propertyName).append("' in ").append(klass).toString(), e);
        } catch (Exception e) {
            // Any other lookup failure, such as a SecurityException, is wrapped without a message.
            throw new JHeatException(e);
        }

        // The constructor also rejects getters whose return type is not numeric.
        return new ReflectionBasicOperations(getter);
    }

    public static <T> BasicOperations<T> newInstance(Collection<T> objects, String propertyName) {
        // An empty collection yields an instance with no values, so getCount is 0 and the other
        // getters follow the NaN rule of getNumber. Its getPropertyValue returns 0 for any object.
        if (objects.isEmpty()) {
            return new BasicOperations<T>() {

                private static final long serialVersionUID = -6478330701576749274L;

                @Override
                public double getPropertyValue(T object) {
                    return 0;
                }
            };
        }
        // The getter is chosen from the first element's runtime class and then invoked on every
        // element. Elements of an unrelated class therefore make getPropertyValue fail with a
        // JHeatException.
        Class<T> klass = (Class<T>) objects.iterator().next().getClass();
        BasicOperations<T> basicOp = newInstance(klass, propertyName);
        basicOp.addAll(objects);
        return basicOp;
    }
}
