// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.util;

import com.inet.pdfc.model.PagedElement;

import java.util.Comparator;

/**
 * Orders of page elements.
 */
public class ElementSorter {

    /**
     * By page, then top, then left.
     */
    public static final Comparator<PagedElement> YX_COMPARATOR_PAGED = Comparator.comparingInt( PagedElement::getPageIndex )
                    .thenComparingDouble( PagedElement::getY ).thenComparingDouble( PagedElement::getX );
}
