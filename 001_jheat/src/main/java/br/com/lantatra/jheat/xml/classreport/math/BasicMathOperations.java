/*
 * Read-only view of the statistics a summary can show: a long count and seven double-valued
 * measures.
 */
package br.com.lantatra.jheat.xml.classreport.math;

public interface BasicMathOperations {

    long getCount();

    double getMax();

    double getMin();

    double getSum();

    double getAvg();

    double getVar();

    double getGeoAvg();

    double getStDev();
}
