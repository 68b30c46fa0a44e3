// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.model;

import java.awt.Paint;

/**
 * An element that is drawn on a page and compared.
 */
public interface DrawableElement extends PagedElement {

    /**
     * @return the rotation in degrees
     */
    int getRotation();

    /**
     * @return the paint that fills the element, null if none
     */
    Paint getFillPaint();

    /**
     * @return the ID of the element in the document
     */
    ElementID getElementID();

    /**
     * @return a readable label, the text for a word
     */
    String getLabel();

    /**
     * @return a hash of the content that equal elements share
     */
    int getCompareHash();
}
