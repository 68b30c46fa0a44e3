// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.util;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.PagedElement;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Geometry of page elements.
 */
public class LocationUtils {

    /**
     * @param element the element
     * @return the smallest int rectangle that encloses its bounds
     */
    public static Rectangle getBounds( DrawableElement element ) {
        return getBounds( element.getBounds() );
    }

    /**
     * @param bounds the bounds
     * @return the smallest int rectangle that encloses them
     */
    public static Rectangle getBounds( Rectangle2D bounds ) {
        return bounds.getBounds();
    }

    /**
     * @param elements the elements
     * @return the union of their bounds, null if none has bounds
     */
    public static Rectangle2D getJoinedBounds( Collection<? extends PagedElement> elements ) {
        Rectangle2D result = null;
        for( PagedElement element : elements ) {
            Rectangle2D bounds = getNormedBounds( element );
            if( bounds != null ) {
                if( result == null ) {
                    result = bounds;
                } else {
                    result.add( bounds );
                }
            }
        }
        return result;
    }

    /**
     * @param element the element
     * @return a copy of its bounds with non-negative width and height, null if it has no bounds
     */
    public static Rectangle2D getNormedBounds( PagedElement element ) {
        Rectangle2D bounds = element.getBounds();
        if( bounds == null ) {
            return null;
        }
        return new Rectangle2D.Double( Math.min( bounds.getX(), bounds.getX() + bounds.getWidth() ),
                                       Math.min( bounds.getY(), bounds.getY() + bounds.getHeight() ),
                                       Math.abs( bounds.getWidth() ), Math.abs( bounds.getHeight() ) );
    }

    /**
     * @param element the element
     * @return the outline of the element, its normed bounds
     */
    public static Rectangle2D getOutline( PagedElement element ) {
        return getNormedBounds( element );
    }

    /**
     * @param a a rectangle
     * @param b a rectangle
     * @return true if they touch or overlap, edges included
     */
    public static boolean intersects( Rectangle2D a, Rectangle2D b ) {
        return a.getMinX() <= b.getMaxX() && b.getMinX() <= a.getMaxX() && a.getMinY() <= b.getMaxY()
               && b.getMinY() <= a.getMaxY();
    }
}
