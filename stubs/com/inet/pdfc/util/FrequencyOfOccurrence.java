// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.util;

/**
 * A group of values found by {@link RattleSort}.
 */
public class FrequencyOfOccurrence {

    private double sum;

    private int count;

    void add( double value ) {
        sum += value;
        count++;
    }

    int getCount() {
        return count;
    }

    /**
     * @return the mean of the values in the group
     */
    public double doubleValue() {
        return sum / count;
    }
}
