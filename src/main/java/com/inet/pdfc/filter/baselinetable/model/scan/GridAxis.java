package com.inet.pdfc.filter.baselinetable.model.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid lines of one axis of a table, sorted by position. Positions within the tolerance of a line belong to it.
 */
public class GridAxis
{

    private final double tolerance;

    private final List<GridLine> lines = new ArrayList<>();

    /**
     * Create new axis.
     * @param tolerance distance up to which a position belongs to a line
     */
    public GridAxis( double tolerance )
    {
        this.tolerance = tolerance;
    }

    /**
     * Add an edge to the nearest line within the tolerance, or insert a new line.
     * @param position position of the edge
     * @param length length of the edge
     * @return the line holding the edge
     */
    public GridLine addLine( double position, double length )
    {
        GridLine line = lineAt( position );
        if( line != null )
        {
            line.addEdge( position, length );
            return line;
        }
        line = new GridLine( position, length );
        int index = 0;
        while( index < lines.size() && lines.get( index ).getPosition() < position )
        {
            index++;
        }
        lines.add( index, line );
        return line;
    }

    /**
     * Add an edge as with {@link #addLine(double, double)} and mark the line.
     * @param position position of the edge
     * @param length length of the edge
     * @param marked true to mark the line
     * @return the line holding the edge
     */
    public GridLine addLine( double position, double length, boolean marked )
    {
        GridLine line = addLine( position, length );
        line.marked |= marked;
        return line;
    }

    /**
     * @param position position on the axis
     * @return nearest line within the tolerance, or null
     */
    public GridLine lineAt( double position )
    {
        int index = indexOf( position );
        return index >= 0 ? lines.get( index ) : null;
    }

    /**
     * @param position position on the axis
     * @return index of the nearest line within the tolerance, or -1
     */
    public int indexOf( double position )
    {
        return findIndex( position, tolerance );
    }

    /**
     * @param position position on the axis
     * @param tolerance largest distance of the line
     * @return index of the nearest line within the given tolerance, or -1
     */
    public int findIndex( double position, double tolerance )
    {
        int result = -1;
        double best = tolerance;
        for( int i = 0; i < lines.size(); i++ )
        {
            double distance = Math.abs( lines.get( i ).getPosition() - position );
            if( distance <= best )
            {
                best = distance;
                result = i;
            }
        }
        return result;
    }

    /**
     * @param position position on the axis
     * @return true if a line lies within the tolerance
     */
    public boolean hasLineNear( double position )
    {
        return indexOf( position ) >= 0;
    }

    /**
     * @param position position on the axis
     * @return index of the cell holding the position: the lines at or before it, less one, at least 0
     */
    public int indexFor( double position )
    {
        int count = 0;
        while( count < lines.size() && lines.get( count ).getPosition() <= position )
        {
            count++;
        }
        return Math.max( 0, count - 1 );
    }

    /**
     * @return number of lines
     */
    public int size()
    {
        return lines.size();
    }

    /**
     * @param index index of the line
     * @return the line
     */
    public GridLine get( int index )
    {
        return lines.get( index );
    }

    /**
     * @param index index of the line to remove
     */
    public void removeLine( int index )
    {
        lines.remove( index );
    }

    /**
     * @return distance up to which a position belongs to a line
     */
    public double getTolerance()
    {
        return tolerance;
    }

    /**
     * @return a copy with copies of the lines
     */
    public GridAxis copy()
    {
        GridAxis result = new GridAxis( tolerance );
        for( GridLine line : lines )
        {
            GridLine copy = new GridLine( line.getPosition(), line.getLength() );
            copy.setBoundary( line.isBoundary() );
            copy.marked = line.marked;
            result.lines.add( copy );
        }
        return result;
    }

    /**
     * Add the lines of another axis to this axis.
     * @param other axis whose lines to add
     */
    public void adoptLines( GridAxis other )
    {
        for( GridLine line : other.lines )
        {
            addLine( line.getPosition(), line.getLength() );
        }
    }
}
