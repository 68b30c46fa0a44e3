package com.inet.pdfc.filter.baselinetable.model.scan;

/**
 * A line of a {@link GridAxis}: the position of a row or column border, gathered from the edges of the lines found
 * there.
 */
public class GridLine
{

    private double position;

    private double length;

    private boolean boundary;

    boolean marked;

    /**
     * Create new grid line.
     * @param position position on the axis
     * @param length length of the first edge
     */
    GridLine( double position, double length )
    {
        this.position = position;
        this.length = length;
    }

    /**
     * @return position on the axis
     */
    public double getPosition()
    {
        return position;
    }

    /**
     * @return summed length of the edges on the line
     */
    public double getLength()
    {
        return length;
    }

    /**
     * @return true if the line is a border of the table
     */
    public boolean isBoundary()
    {
        return boundary;
    }

    /**
     * @param boundary true if the line is a border of the table
     */
    public void setBoundary( boolean boundary )
    {
        this.boundary = boundary;
    }

    /**
     * @return true if the line was added from staged end points of connected lines
     */
    public boolean isMarked()
    {
        return marked;
    }

    /**
     * Add an edge to the line. The line moves to the position of the edge.
     * @param position position of the edge
     * @param length length of the edge
     */
    public void addEdge( double position, double length )
    {
        this.position = position;
        this.length += length;
    }
}
