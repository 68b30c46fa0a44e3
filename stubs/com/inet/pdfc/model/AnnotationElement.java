// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.model;

/**
 * An annotation of the document.
 */
public interface AnnotationElement extends DrawableElement {

    /**
     * @return true if the annotation is drawn on the page
     */
    boolean hasAppearance();
}
