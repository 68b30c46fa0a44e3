// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.comparator;

import com.inet.pdfc.model.DrawableElement;

/**
 * Tells whether two elements are equal for the comparison.
 */
public interface IElementComparator {

    /**
     * @param first an element of one document
     * @param second an element of the other document
     * @return true if they are equal
     */
    boolean isEqual( DrawableElement first, DrawableElement second );
}
