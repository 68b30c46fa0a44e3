// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.util;

/**
 * One value for each of the two compared documents.
 *
 * @param <T> the type of the values
 */
public class Pair<T> {

    private T first;

    private T second;

    /**
     * Creates a pair of two nulls.
     */
    public Pair() {
    }

    /**
     * @param first the value of the first document
     * @param second the value of the second document
     */
    public Pair( T first, T second ) {
        this.first = first;
        this.second = second;
    }

    /**
     * @param isFirst true for the first document
     * @return the value of that document
     */
    public T get( boolean isFirst ) {
        return isFirst ? first : second;
    }

    /**
     * @param isFirst true for the first document
     * @param value the value of that document
     */
    public void set( boolean isFirst, T value ) {
        if( isFirst ) {
            first = value;
        } else {
            second = value;
        }
    }
}
