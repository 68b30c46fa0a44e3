// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Groups values that lie within a tolerance of each other and orders the groups by frequency.
 *
 * @param <T> the type of the items
 */
public class RattleSort<T> {

    private final ToDoubleFunction<T> value;

    /**
     * @param value gives the value of an item
     */
    public RattleSort( ToDoubleFunction<T> value ) {
        this.value = value;
    }

    /**
     * @param items the items
     * @param tolerance the largest distance of a value from the smallest value of its group
     * @return the groups, the most frequent first
     */
    public List<FrequencyOfOccurrence> sort( List<T> items, double tolerance ) {
        double[] values = items.stream().mapToDouble( value ).sorted().toArray();
        List<FrequencyOfOccurrence> groups = new ArrayList<>();
        double start = Double.NaN;
        for( double v : values ) {
            if( groups.isEmpty() || v - start > tolerance ) {
                groups.add( new FrequencyOfOccurrence() );
                start = v;
            }
            groups.get( groups.size() - 1 ).add( v );
        }
        groups.sort( Comparator.comparingInt( FrequencyOfOccurrence::getCount ).reversed() );
        return groups;
    }
}
