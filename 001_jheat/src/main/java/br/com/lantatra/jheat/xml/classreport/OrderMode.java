/*
 * Sort direction that adapts a comparator: ASC returns the given comparator unchanged, and DESC
 * wraps it with Collections.reverseOrder.
 */
package br.com.lantatra.jheat.xml.classreport;

import java.util.Collections;
import java.util.Comparator;

public enum OrderMode {
    
    ASC{
        <T> Comparator<T> comparator(Comparator<T> c) {
            return c;
        }
    },
    
    DESC{
        <T> Comparator<T> comparator(Comparator<T> c) {
            return Collections.reverseOrder(c);
        }
    };

    abstract <T> Comparator<T> comparator(Comparator<T> c);
}
