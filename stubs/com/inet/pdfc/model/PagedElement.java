// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.model;

import java.awt.geom.Rectangle2D;

/**
 * An element placed on a page.
 */
public interface PagedElement {

    /**
     * @return the index of the page the element is on
     */
    int getPageIndex();

    /**
     * @return the type of the element, null if it has none
     */
    ElementType getType();

    /**
     * @return the left of the element
     */
    double getX();

    /**
     * @return the top of the element
     */
    double getY();

    /**
     * @return the bounds of the element on its page, null if it has none
     */
    Rectangle2D getBounds();
}
