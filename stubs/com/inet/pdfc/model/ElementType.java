// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.model;

/**
 * The types of page elements.
 */
public enum ElementType {
    TextWord, LineHorizontal, LineVertical, Line, Image, Table, LayoutGroup, Annotation, InternalMarkup;

    /**
     * @return true for elements that only group other elements
     */
    public boolean isStructuralType() {
        return this == Table || this == LayoutGroup;
    }
}
