// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.postcompare;

import java.awt.Color;
import java.awt.Paint;
import java.util.Objects;

/**
 * Tells whether two paints look the same.
 */
public class PaintComparator {

    /**
     * The shared instance.
     */
    public static final PaintComparator DEFAULT = new PaintComparator();

    /**
     * @param first a paint, may be null
     * @param second a paint, may be null
     * @return true if both are null, both are colors of the same RGB and alpha, or they are equal
     */
    public boolean isEqual( Paint first, Paint second ) {
        if( first instanceof Color && second instanceof Color ) {
            return ( (Color)first ).getRGB() == ( (Color)second ).getRGB();
        }
        return Objects.equals( first, second );
    }
}
