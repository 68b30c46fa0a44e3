/*
 * Tests how ScanTable builds a table from words and grid axes, how it merges a table below it, and
 * how CellEdges works out a cell colour from its four edge lines. The helpers build axes with
 * tolerance 1 and a search index of the words read from one 600 by 800 page. The table helper
 * builds a table 100 wide whose row axis holds lines at top and top + 20, which makes one row of
 * height 20 with no words. The merge tests stack two such tables and expect either an
 * IllegalStateException with a set message or a merged grid.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.pdfc.filter.baselinetable.model.scan.CellEdges.CellEdge;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.util.ElementSearch;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.RunFilter;

class ScanTableTest
{

    private static GridAxis axis( double... positions )
    {
        GridAxis axis = new GridAxis( 1 );
        for( double position : positions )
        {
            axis.addLine( position, 1 );
        }
        return axis;
    }

    private static ElementSearch<DrawableElement> words( String... words )
    {
        List<String> lines = new ArrayList<>( List.of( "page 600 800" ) );
        for( String word : words )
        {
            lines.add( "word " + word );
        }
        // The search area matches the 600 by 800 page line.
        ElementSearch<DrawableElement> search = new ElementSearch<>( new Rectangle( 600, 800 ) );
        search.addAll( RunFilter.readPages( lines, new ArrayList<>() ).get( 0 ) );
        return search;
    }

    private static ScanTable table( double top, double... columns )
    {
        return ScanTable.createTable( 0, top, 100, 20, 1, axis( columns ), axis( top, top + 20 ), words(), false );
    }

    @Test
    void mergeRefusesOtherColumnsAndAGap()
    {
        // The columns 0,50,100 and 0,100 differ and the flag is false, so the merge throws.
        IllegalStateException columns = assertThrows( IllegalStateException.class,
                                                      () -> table( 0, 0, 50, 100 ).mergeTable( table( 20, 0, 100 ), false ) );
        assertEquals( "Cannot merge tables: Columns are different", columns.getMessage() );
        // Starting at 30 leaves a gap of 10 below the first table's bottom at 20; tables starting
        // at 20 merge in the next test.
        IllegalStateException gap = assertThrows( IllegalStateException.class,
                                                  () -> table( 0, 0, 50, 100 ).mergeTable( table( 30, 0, 50, 100 ), false ) );
        assertEquals( "Cannot merge tables: Gap too large", gap.getMessage() );
    }

    @Test
    void mergedTableOfFewerColumnsSpreadsItsCellsOverTheWiderGrid()
    {
        ScanTable table = table( 0, 0, 50, 100, 150 );
        // With the flag true, the columns 0,100,150 are spread over 0,50,100,150.
        table.mergeTable( table( 20, 0, 100, 150 ), true );
        ScanTable.Row row = table.getRow( 1 );
        // The merged cell spanning 0 to 100 covers columns 0 and 1, so both lookups return one
        // object.
        assertSame( row.getCell( 0 ), row.getCell( 1 ) );
        assertEquals( 2, row.getCell( 2 ).getColumn() );
    }

    @Test
    void createTableRefusesElementsCrossingTheGridButTakesThoseTouchingIt()
    {
        // The word runs from x 40 to 60 across the column line at 50, so no table is built.
        assertNull( ScanTable.createTable( 0, 0, 100, 20, 1, axis( 0, 50, 100 ), axis( 0, 20 ), words( "40 5 20 10 cross" ),
                                           false ) );
        // The word starts exactly on the line at 50 and so falls wholly in column 1.
        ScanTable table = ScanTable.createTable( 0, 0, 100, 20, 1, axis( 0, 50, 100 ), axis( 0, 20 ),
                                                 words( "50 5 20 10 touch" ), false );
        assertNotNull( table );
        assertEquals( 1, table.getCell( 0, 1 ).getElements().size() );
    }

    @Test
    void cellColorNeedsTheSameColorOnTheSideOfEachEdgeFacingTheCell()
    {
        // As the expected results show, the cell sees the second paint of its top and left edges
        // and the first paint of its bottom edge; all of these are blue, as is the plain right
        // edge.
        CellEdges edges = new CellEdges();
        edges.setEdge( CellEdge.top, line( new TwoSidedPaint( Color.RED, Color.BLUE ) ) );
        edges.setEdge( CellEdge.bottom, line( new TwoSidedPaint( Color.BLUE, Color.RED ) ) );
        edges.setEdge( CellEdge.left, line( new TwoSidedPaint( Color.RED, Color.BLUE ) ) );
        edges.setEdge( CellEdge.right, line( Color.BLUE ) );
        assertEquals( Color.BLUE, edges.getColor() );
        // A two-sided right edge shows its first paint, red, to the cell, so the colours disagree
        // and getColor gives null.
        edges.setEdge( CellEdge.right, line( new TwoSidedPaint( Color.RED, Color.BLUE ) ) );
        assertNull( edges.getColor() );
    }

    private static LineShape line( Paint fill )
    {
        return new LineShape( new Line2D.Double( 0, 0, 10, 0 ), fill, null, new BasicStroke( 0 ), 0, new ElementID( 0 ) );
    }
}
