package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;

import java.awt.Color;
import java.awt.Paint;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * The lines found at the four edges of a grid cell.
 */
public class CellEdges
{

    /**
     * The edges of a cell.
     */
    public enum CellEdge
    {
        top, bottom, left, right
    }

    private final Map<CellEdge, LineShape> edges = new EnumMap<>( CellEdge.class );

    /**
     * @param which edge to set
     * @param line line at the edge
     */
    public void setEdge( CellEdge which, LineShape line )
    {
        edges.put( which, line );
    }

    /**
     * @param which edge to get
     * @return line at the edge, or null
     */
    public LineShape getEdge( CellEdge which )
    {
        return edges.get( which );
    }

    /**
     * Get the fill paint of the line at an edge. Of a two sided paint the side facing the cell is taken: the front
     * lies above a horizontal and left of a vertical line.
     * @param which edge to get
     * @return paint of the edge, or null
     */
    public Paint getEdgePaint( CellEdge which )
    {
        LineShape line = edges.get( which );
        if( line == null )
        {
            return null;
        }
        Paint paint = line.getFillPaint();
        if( paint instanceof TwoSidedPaint )
        {
            return ( (TwoSidedPaint)paint ).getPaint( which == CellEdge.bottom || which == CellEdge.right );
        }
        return paint;
    }

    /**
     * @return color of the cell if all four edges have the same color, else null
     */
    public Color getColor()
    {
        Paint paint = getEdgePaint( CellEdge.top );
        if( !( paint instanceof Color ) )
        {
            return null;
        }
        for( CellEdge edge : CellEdge.values() )
        {
            if( !Objects.equals( paint, getEdgePaint( edge ) ) )
            {
                return null;
            }
        }
        return (Color)paint;
    }
}
