package com.inet.pdfc.filter.baselinetable.utils;

import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;

/**
 * A position on a page, used as the key to search page elements sorted by page, y and x.
 */
public class RowColumnKey implements PagedElement
{

    private final double x;

    private final double y;

    private final int pageNr;

    /**
     * Create new key.
     * @param x left position
     * @param y top position
     * @param pageNr page index
     */
    public RowColumnKey( double x, double y, int pageNr )
    {
        this.x = x;
        this.y = y;
        this.pageNr = pageNr;
    }

    @Override
    public int getPageIndex()
    {
        return pageNr;
    }

    /**
     * @return null, a key has no type
     */
    @Override
    public ElementType getType()
    {
        return null;
    }

    @Override
    public double getX()
    {
        return x;
    }

    @Override
    public double getY()
    {
        return y;
    }

    @Override
    public Rectangle2D getBounds()
    {
        return new Rectangle2D.Double( x, y, 0, 0 );
    }
}
