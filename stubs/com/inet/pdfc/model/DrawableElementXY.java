// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.model;

import java.awt.Paint;

/**
 * Base of the drawable elements whose position comes from their bounds.
 */
public abstract class DrawableElementXY implements DrawableElement {

    private final int pageIndex;

    private final ElementID id;

    /**
     * @param pageIndex the index of the page
     * @param id the ID of the element
     */
    protected DrawableElementXY( int pageIndex, ElementID id ) {
        this.pageIndex = pageIndex;
        this.id = id;
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public double getX() {
        return getBounds().getX();
    }

    @Override
    public double getY() {
        return getBounds().getY();
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public Paint getFillPaint() {
        return null;
    }

    @Override
    public ElementID getElementID() {
        return id;
    }

    @Override
    public String toString() {
        return getType() + " " + getLabel();
    }
}
