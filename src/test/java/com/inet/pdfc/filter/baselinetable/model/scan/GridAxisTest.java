/*
 * Tests GridAxis, a list of line positions kept in order and joined within a tolerance. It checks
 * how new edges merge into nearby lines, how positions are looked up, and how the lines of another
 * axis are adopted. The helper reads the positions back in index order.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GridAxisTest
{

    private static List<Double> positions( GridAxis axis )
    {
        List<Double> result = new ArrayList<>();
        for( int i = 0; i < axis.size(); i++ )
        {
            result.add( axis.get( i ).getPosition() );
        }
        return result;
    }

    @Test
    void edgesWithinTheToleranceJoinTheNearestLineWhichMovesToThem()
    {
        // The tolerance is 4.
        GridAxis axis = new GridAxis( 4 );
        GridLine line = axis.addLine( 100, 10 );
        axis.addLine( 50, 10 );
        axis.addLine( 110, 10 );
        // 104 lies 4 from 100 and 6 from 110, so it joins the line at 100, which moves to 104 and
        // whose length grows from 10 to 15.
        assertSame( line, axis.addLine( 104, 5 ) );
        assertEquals( List.of( 50.0, 104.0, 110.0 ), positions( axis ) );
        assertEquals( 15, line.getLength() );
        assertFalse( line.isMarked() );
        // 107.5 lies 3.5 from 104 and 2.5 from 110, so the nearer line at 110 takes it, moves to
        // 107.5 and is marked by the true argument.
        assertTrue( axis.addLine( 107.5, 1, true ).isMarked() );
        assertEquals( List.of( 50.0, 104.0, 107.5 ), positions( axis ) );
    }

    @Test
    void lookupsFindTheNearestLineWithinTheToleranceAndTheCellOfAPosition()
    {
        GridAxis axis = new GridAxis( 4 );
        axis.addLine( 100, 1 );
        axis.addLine( 120, 1 );
        // The tolerance bound is inclusive: 104 lies exactly 4 from 100, while 104.1 lies beyond
        // it.
        assertEquals( 0, axis.indexOf( 104 ) );
        assertEquals( -1, axis.indexOf( 104.1 ) );
        // findIndex uses its own tolerance: 111 lies nearest to 120 (9 away), which is within 100
        // but not within 2.
        assertEquals( 1, axis.findIndex( 111, 100 ) );
        assertEquals( -1, axis.findIndex( 111, 2 ) );
        // indexFor gives the cell of a position: the index of the last line at or below it, 0
        // below the first line, and the last index past the end.
        assertEquals( 0, axis.indexFor( 50 ) );
        assertEquals( 0, axis.indexFor( 119.9 ) );
        assertEquals( 1, axis.indexFor( 120 ) );
        assertEquals( 1, axis.indexFor( 500 ) );
    }

    @Test
    void adoptedLinesAreAddedAndTheSharedOneMerged()
    {
        GridAxis axis = new GridAxis( 4 );
        axis.addLine( 100, 1 );
        axis.addLine( 120, 1 );
        GridAxis other = new GridAxis( 1 );
        other.addLine( 121, 1 );
        other.addLine( 140, 1 );
        // 121 lies 1 from 120, so those two merge at 121, and 140 is added.
        axis.adoptLines( other );
        assertEquals( List.of( 100.0, 121.0, 140.0 ), positions( axis ) );
    }
}
