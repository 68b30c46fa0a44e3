/*
 * Checks how a TableInformation takes in rows. The row helper builds one-row lists whose cells
 * each hold the elements of a small page read by RunFilter. Each test passes these rows to addRows
 * and then reads back the row count and the last page. One test covers the refusal of a row with
 * another cell count; the other covers the skipping of a repeated first row.
 */
package com.inet.pdfc.filter.baselinetable.model.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.RunFilter;

class TableInformationTest
{

    /**
     * The profile has no parent and no values, so every getBool reads false and every getDouble
     * reads 0.
     */
    private static final TableComparisonConfig CONFIG = new TableComparisonConfig( new DefaultProfile() );

    /** A row with a cell for each text; an empty text gives an empty cell. */
    private static List<TableInformation.RowInfo> row( String... texts )
    {
        List<TableInformation.CellInfo> cells = new ArrayList<>();
        for( String text : texts )
        {
            // Each cell gets its own page; the word line gives x, y, width, height and the text.
            List<String> lines = new ArrayList<>( List.of( "page 600 800" ) );
            if( !text.isEmpty() )
            {
                lines.add( "word 0 0 10 10 " + text );
            }
            List<DrawableElement> content = RunFilter.readPages( lines, new ArrayList<>() ).get( 0 );
            // The column index is the cell's place in the row, because cells.size() is read before
            // the add.
            cells.add( new TableInformation.CellInfo( 0, cells.size(), TableInformation.CellType.none, 0,
                                                      new Rectangle2D.Double(), null, content, new ElementID( 1 ) ) );
        }
        return List.of( new TableInformation.RowInfo( 0, 0, new Rectangle2D.Double(), cells, new ElementID( 1 ) ) );
    }

    @Test
    void rowsWithAnotherCellCountAreRefused()
    {
        TableInformation table = new TableInformation( 0 );
        // addRows returns the table itself when it accepts the rows and null when it refuses them.
        assertSame( table, table.addRows( row( "a", "b" ), CONFIG, false, 0, new ElementID( 1 ) ) );
        assertNull( table.addRows( row( "a", "b", "c" ), CONFIG, false, 1, new ElementID( 2 ) ) );
        // The refused three-cell row changes nothing, so the count and last page still come from
        // the first call.
        assertEquals( 1, table.getRowCount() );
        assertEquals( 0, table.getLastPage() );
    }

    @Test
    void repeatedFirstRowIsSkippedOnlyWhenIgnoringRepeatedHeaders()
    {
        TableInformation table = new TableInformation( 0 );
        table.addRows( row( "a", "" ), CONFIG, true, 0, new ElementID( 1 ) );
        // The same first row on page 1 with the flag true is dropped, so the count stays 1.
        table.addRows( row( "a", "" ), CONFIG, true, 1, new ElementID( 2 ) );
        assertEquals( 1, table.getRowCount() );
        // The row "a","b" differs in its second cell and is added even with the flag true; the
        // next row repeats the header but its flag is false, giving 3 rows and last page 2.
        table.addRows( row( "a", "b" ), CONFIG, true, 1, new ElementID( 2 ) );
        table.addRows( row( "a", "" ), CONFIG, false, 2, new ElementID( 3 ) );
        assertEquals( 3, table.getRowCount() );
        assertEquals( 2, table.getLastPage() );
    }
}
