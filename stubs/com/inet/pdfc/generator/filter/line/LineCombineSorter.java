// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.filter.line;

import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;

import java.awt.Dimension;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins fragments of horizontal or vertical lines into continuous lines. Two lines of one orientation are joined
 * when they lie within the lateral tolerance across and their gap along is at most the distance tolerance. A joined
 * line runs left to right or top to bottom and takes the paints, stroke and ID of the first line.
 */
public class LineCombineSorter {

    private boolean ignoreStyles;

    private boolean combineFilledShapes = true;

    private double toleranceLateral;

    private double toleranceDistance;

    private boolean normalizeDirection;

    /**
     * @param ignoreStyles true to join lines whose paints or stroke widths differ
     * @return this
     */
    public LineCombineSorter setIgnoreStyles( boolean ignoreStyles ) {
        this.ignoreStyles = ignoreStyles;
        return this;
    }

    /**
     * @param combineFilledShapes true to join filled lines, which have no stroke paint
     * @return this
     */
    public LineCombineSorter setCombineFilledShapes( boolean combineFilledShapes ) {
        this.combineFilledShapes = combineFilledShapes;
        return this;
    }

    /**
     * @param toleranceLateral the distance across the lines up to which they are joined
     * @return this
     */
    public LineCombineSorter setToleranceLateral( double toleranceLateral ) {
        this.toleranceLateral = toleranceLateral;
        return this;
    }

    /**
     * @param toleranceDistance the gap along the lines up to which they are joined
     * @return this
     */
    public LineCombineSorter setToleranceDistance( double toleranceDistance ) {
        this.toleranceDistance = toleranceDistance;
        return this;
    }

    /**
     * @param normalizeDirection true to let every line run left to right and top to bottom
     * @return this
     */
    public LineCombineSorter setNormalizeDirection( boolean normalizeDirection ) {
        this.normalizeDirection = normalizeDirection;
        return this;
    }

    /**
     * Joining needs nothing from the page.
     *
     * @param pageNr the page index
     * @param pageSize the size of the page
     * @param pageElements the elements of the page
     * @param isFirst true for the first document
     */
    public void analyze( int pageNr, Dimension pageSize, List<DrawableElement> pageElements, boolean isFirst ) {
        // nothing to collect
    }

    /**
     * @param pageNr the page index
     * @param elements the elements; lines are joined, others pass through in order
     * @param isFirst true for the first document
     * @param diffGroups not used
     * @param <T> the type of the elements
     * @return a new list with the joined lines in place of their first fragment
     */
    @SuppressWarnings( "unchecked" )
    public <T extends DrawableElement> List<T> sortOrFilterPage( int pageNr, List<T> elements, boolean isFirst,
                                                                List<CompareDiffGroup> diffGroups ) {
        List<T> result = new ArrayList<>( elements.size() );
        for( T element : elements ) {
            result.add( normalizeDirection && element instanceof LineShape ? (T)normalize( (LineShape)element ) : element );
        }
        boolean joined = true;
        while( joined ) {
            joined = false;
            for( int i = 0; i < result.size(); i++ ) {
                for( int j = i + 1; j < result.size(); j++ ) {
                    LineShape line = join( result.get( i ), result.get( j ) );
                    if( line != null ) {
                        result.set( i, (T)line );
                        result.remove( j-- );
                        joined = true;
                    }
                }
            }
        }
        return result;
    }

    private static LineShape normalize( LineShape line ) {
        if( line.getX1() <= line.getX2() && line.getY1() <= line.getY2() ) {
            return line;
        }
        return new LineShape( new Line2D.Double( line.getLine().getP2(), line.getLine().getP1() ), line.getFillPaint(),
                              line.getStrokePaint(), line.getStroke(), line.getPageIndex(), line.getElementID() );
    }

    /**
     * @return the line spanning both, or null if they are not joined
     */
    private LineShape join( DrawableElement e1, DrawableElement e2 ) {
        if( !( e1 instanceof LineShape ) || !( e2 instanceof LineShape ) || e1.getType() != e2.getType()
            || e1.getType() == ElementType.Line || !stylesMatch( (LineShape)e1, (LineShape)e2 ) ) {
            return null;
        }
        LineShape a = (LineShape)e1;
        Rectangle2D ba = a.getBounds();
        Rectangle2D bb = e2.getBounds();
        boolean horizontal = a.getType() == ElementType.LineHorizontal;
        double across = horizontal ? ba.getY() - bb.getY() : ba.getX() - bb.getX();
        double gap = horizontal ? Math.max( ba.getMinX(), bb.getMinX() ) - Math.min( ba.getMaxX(), bb.getMaxX() )
                        : Math.max( ba.getMinY(), bb.getMinY() ) - Math.min( ba.getMaxY(), bb.getMaxY() );
        if( Math.abs( across ) > toleranceLateral || gap > toleranceDistance ) {
            return null;
        }
        Rectangle2D span = ba.createUnion( bb );
        Line2D line = horizontal ? new Line2D.Double( span.getMinX(), ba.getY(), span.getMaxX(), ba.getY() )
                        : new Line2D.Double( ba.getX(), span.getMinY(), ba.getX(), span.getMaxY() );
        return new LineShape( line, a.getFillPaint(), a.getStrokePaint(), a.getStroke(), a.getPageIndex(), a.getElementID() );
    }

    private boolean stylesMatch( LineShape a, LineShape b ) {
        if( ( a.getStrokePaint() == null || b.getStrokePaint() == null ) && !combineFilledShapes ) {
            return false;
        }
        return ignoreStyles || PaintComparator.DEFAULT.isEqual( a.getStrokePaint(), b.getStrokePaint() )
                               && PaintComparator.DEFAULT.isEqual( a.getFillPaint(), b.getFillPaint() )
                               && width( a ) == width( b );
    }

    private static float width( LineShape line ) {
        return line.getStroke() != null ? line.getStroke().getLineWidth() : 0;
    }
}
