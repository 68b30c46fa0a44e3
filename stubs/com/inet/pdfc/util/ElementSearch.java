// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.util;

import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the elements of a page that lie in an area, by a linear scan in the order the elements were added.
 *
 * @param <T> the type of the elements
 */
public class ElementSearch<T extends PagedElement> {

    private final List<T> elements = new ArrayList<>();

    private double tolerance;

    /**
     * @param area the area the elements lie in; the linear scan does not need it
     */
    public ElementSearch( Rectangle2D area ) {
        // a spatial index would size its buckets from the area
    }

    /**
     * @param element the element to add
     */
    public void add( T element ) {
        elements.add( element );
    }

    /**
     * @param added the elements to add
     */
    public void addAll( Collection<? extends T> added ) {
        elements.addAll( added );
    }

    /**
     * @param tolerance the amount by which every searched area grows on each side
     */
    public void setSearchAreaTolerance( double tolerance ) {
        this.tolerance = tolerance;
    }

    /**
     * @param area the area
     * @return the elements whose bounds touch or cross the area, edges included
     */
    public List<T> getElementsInArea( Rectangle2D area ) {
        return getElementsInAreaAsList( area, false );
    }

    /**
     * @param x the left of the area
     * @param y the top of the area
     * @param width the width of the area
     * @param height the height of the area
     * @param contained true for only the elements wholly inside, false for all that touch the area
     * @return the elements in the order they were added
     */
    public List<T> getElementsInAreaAsList( double x, double y, double width, double height, boolean contained ) {
        return getElementsInAreaAsList( new Rectangle2D.Double( x, y, width, height ), contained );
    }

    /**
     * @param x the left of the area
     * @param y the top of the area
     * @param width the width of the area
     * @param height the height of the area
     * @param contained true for only the elements wholly inside, false for all that touch the area
     * @param sorted true to sort the result by page, then y, then x
     * @return the elements
     */
    public List<T> getElementsInAreaAsList( double x, double y, double width, double height, boolean contained,
                                            boolean sorted ) {
        List<T> result = getElementsInAreaAsList( x, y, width, height, contained );
        if( sorted ) {
            result.sort( ElementSorter.YX_COMPARATOR_PAGED );
        }
        return result;
    }

    /**
     * @param area the area
     * @param contained true for only the elements wholly inside, false for all that touch the area
     * @return the elements in the order they were added
     */
    public List<T> getElementsInAreaAsList( Rectangle2D area, boolean contained ) {
        Rectangle2D query = new Rectangle2D.Double( area.getX() - tolerance, area.getY() - tolerance,
                                                    area.getWidth() + 2 * tolerance, area.getHeight() + 2 * tolerance );
        List<T> result = new ArrayList<>();
        for( T element : elements ) {
            Rectangle2D bounds = LocationUtils.getNormedBounds( element );
            if( bounds == null ) {
                continue;
            }
            boolean inside = query.getMinX() <= bounds.getMinX() && bounds.getMaxX() <= query.getMaxX()
                             && query.getMinY() <= bounds.getMinY() && bounds.getMaxY() <= query.getMaxY();
            if( contained ? inside : LocationUtils.intersects( query, bounds ) ) {
                result.add( element );
            }
        }
        return result;
    }
}
