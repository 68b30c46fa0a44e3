package com.inet.pdfc.filter.baselinetable.layout;

import com.inet.pdfc.filter.baselinetable.model.scan.GridAxis;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BaselineColumnLayout} is an heuristic which merges the tables of a baseline into a single table. A header with merged columns and an
 * optional sub header is kept, the following tables are joined based on the widest column grid, and the gaps between them are filled.
 *
 */
public class BaselineColumnLayout implements TableLayout {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ScanTable> layout( List<ScanTable> tables, ElementSearch<DrawableElement> search, Dimension pageSize ) {
        // With fewer than two tables there is nothing to merge; every rejection below also returns
        // the list unchanged.
        if( tables.size() < 2 ) {
            return tables;
        }
        // find header
        ScanTable tHeader = tables.get( 0 );
        ScanTable tSubHeader = tHeader;
        int j = 1;
        // A one-row header must be a single merged cell; the second table then serves as sub
        // header and j skips past it.
        if( tHeader.getRowCount() == 1 ) {
            if( tHeader.getColumnCount() > 1 ) {
                return tables;
            }
            tSubHeader = tables.get( 1 );
            // check area between header and sub header
            search.setSearchAreaTolerance( 0 );
            Rectangle2D subHeaderBounds = tSubHeader.getBounds();
            Rectangle2D headerBounds = tHeader.getBounds();
            // Inset by 0.1 from both tables so elements on their edges are not found; any element
            // in between rejects the layout.
            Rectangle2D searchArea = new Rectangle2D.Double( headerBounds.getMinX() + 0.1, headerBounds.getMaxY() + 0.1, headerBounds.getWidth(),
                    subHeaderBounds.getMinY() - headerBounds.getMaxY() - 0.2 );
            if( !search.getElementsInArea( searchArea ).isEmpty() ) {
                return tables;
            }
            j++;
        }
        if( !isFullySpanned( tSubHeader ) ) {
            return tables;
        }

        // find widest table
        ScanTable widest = tHeader;
        for( int i = 1; i < tables.size(); i++ ) {
            ScanTable t = tables.get( i );
            // A table with more column lines replaces the widest only if the previous widest fits
            // its columns; afterwards every table must fit the widest grid.
            if( t.getColumns().size() > widest.getColumns().size() ) {
                if( !widest.columnsFit( t.getColumns() ) ) {
                    return tables;
                }
                widest = t;
            }
        }

        for( ScanTable t : tables ) {
            if( !t.columnsFit( widest.getColumns() ) ) {
                return tables;
            }
        }

        List<ScanTable> toMerge = new ArrayList<>();

        // join all tables with gap detection
        Rectangle2D lastHeaderBounds = tSubHeader.getBounds();
        // Gap searches keep this distance from neighbouring tables: the area starts one padding
        // below gtop and ends one padding above the next table.
        final double padding = 0.11000000000000001;
        double gtop = lastHeaderBounds.getMaxY() + padding;
        double gl = lastHeaderBounds.getX();
        double gw = lastHeaderBounds.getWidth();
        GridAxis widestColumns = widest.getColumns();
        final int first = j;
        for( ; j < tables.size(); j++ ) {
            // The copy is collected for merging; the originals are read for the column checks of
            // later iterations and returned on rejection.
            ScanTable t2 = tables.get( j ).copy();
            double gheight = t2.getBounds().getY() - gtop - padding * 2;
            GridAxis rows = findGaps( gl, gtop + padding, gw, gheight, true, search );
            if( rows == null ) {
                // cannot decide what rows are empty
                return tables;
            }
            ScanTable prep = null;
            if( j > first ) {
                ScanTable t1 = tables.get( j - 1 );
                // A previous table with at least two column lines fewer than the widest supplies
                // the columns for a fill below it.
                if( t1.getColumns().size() < widestColumns.size() - 1 ) {
                    // check if there is a little table
                    prep = ScanTable.createTable( gl, gtop + padding, gw, gheight, rows.size() - 1, t1.getColumns(), rows, search, false );
                }
            }
            ScanTable post = null;
            ScanTable current = tables.get( j );
            if( current.getColumns().size() < widestColumns.size() ) {
                post = ScanTable.createTable( gl, gtop + padding, gw, gheight, rows.size() - 1, current.getColumns(), rows, search, false );
            }
            ScanTable filler = null;
            // The previous table's columns win unless the current table's fill has at least as
            // many columns; without either, the widest grid is used.
            if( prep != null && (post == null || post.getColumnCount() < prep.getColumnCount()) ) {
                filler = prep;
            } else if( post != null ) {
                filler = post;
            } else {
                filler = ScanTable.createTable( gl, gtop + padding, gw, gheight, rows.size() - 1, widestColumns, rows, search, false );
            }
            if( filler == null ) {
                // no common table
                return tables;
            }
            // Empty fillers add nothing; the table itself is always added.
            if( !filler.getElements().isEmpty() ) {
                toMerge.add( filler );
            }
            toMerge.add( t2 );
            gtop = t2.getBounds().getMaxY();
        }

        // The area below the last table runs to the page bottom, but its rows end 1.1 below the
        // last text group; overlapping text leaves this area out.
        GridAxis gRows = findGaps( gl, gtop + padding, gw, pageSize.getHeight() - gtop - padding * 2, false, search );
        if( gRows != null ) {
            ScanTable t1 = tables.get( tables.size() - 1 );
            ScanTable t2 = null;
            if( t1.getColumns().size() < widestColumns.size() ) {
                // The height reaches the last grid line, measured from gtop.
                t2 = ScanTable.createTable( gl, gtop + padding, gw, gRows.get( gRows.size() - 1 ).getPosition() - gtop, gRows.size() - 1,
                        t1.getColumns(), gRows, search, false );
            }
            if( t2 == null ) {
                // create the other table based on widest
                t2 = ScanTable.createTable( gl, gtop + padding, gw, gRows.get( gRows.size() - 1 ).getPosition() - gtop, gRows.size() - 1,
                        widestColumns, gRows, search, false );
            }
            if( t2 != null && !t2.getElements().isEmpty() ) {
                t2.applyColumns( widestColumns );
                toMerge.add( t2 );
            }
        }

        // Header and sub-header rows set the minimum row count of the merged result.
        int minRows = tHeader.getRowCount() + (tHeader != tSubHeader ? tSubHeader.getRowCount() : 0);

        ScanTable result = tHeader.copy();
        result.applyColumns( widestColumns );
        if( tSubHeader != tHeader ) {
            result.mergeTable( tSubHeader, true );
        }
        for( ScanTable merge : toMerge ) {
            // Each block becomes one row, so the result gains a single row per table or filler.
            merge = rebuildBlock( merge );
            result.mergeTable( merge, true );
        }
        result.setMinimumRows( minRows );
        tables.clear();
        tables.add( result );
        return tables;
    }

    /**
     * Collapses a table into a single row covering its full height with its column grid; columns
     * whose cells share one span across all rows stay merged.
     */
    private ScanTable rebuildBlock( ScanTable table ) {
        Rectangle2D bounds = table.getBounds();
        ScanTable result = new ScanTable( bounds );
        GridAxis rows = new GridAxis( 1 );
        rows.addLine( bounds.getMinY(), bounds.getWidth() );
        rows.addLine( bounds.getMaxY(), bounds.getWidth() );

        result.setGrids( table.getColumns(), rows );

        List<DrawableElement> elements = table.getAllElements();
        int colCount = table.getColumnCount();
        result.initCells( 1, colCount );
        for( int col = 0; col < colCount; col++ ) {
            int span = commonSpan( table, col );
            ScanTable.Cell c = table.getCell( 0, col );
            result.addCell( 0, col, 1, span, c.getColor() );
            // Skips the columns covered by the span.
            col = col + span - 1;
        }
        // distributeElements runs while the list holds the cell elements of all rows, without the
        // borders; the source table's full element list is set afterwards.
        result.setElements( elements );
        result.distributeElements();
        result.setElements( table.getElements() );
        return result;
    }

    /**
     * Get the spanned columns, if they are the same for all cells
     */
    private int commonSpan( ScanTable table, int column ) {
        int result = -1;
        for( int row = 0; row < table.getRowCount(); row++ ) {
            ScanTable.Cell cell = table.getCell( row, column );
            // A cell starting left of this column means a span from the left covers it in this
            // row.
            if( cell.getColumn() != column ) {
                return 1;
            }
            int span = cell.getColumnSpan();
            if( span == 1 ) {
                // single or no cell
                return 1;
            }
            if( result < 0 ) {
                result = cell.getColumnSpan();
                continue;
            }
            if( result != cell.getColumnSpan() ) {
                // different spans
                return 1;
            }
        }
        return result;
    }

    /**
     * Detect gaps in the search area and terminate at vertical overlaps
     * 
     * @param gl the left of the search area
     * @param gtop the top of the search area
     * @param gw the width of the search area
     * @param height the height of the search area
     * @param stopAtOverlap <code>true</code> to end the last row at the bottom of the search area, else below the last text
     * @param search the search for the elements
     * @return the rows separated by the gaps or <code>null</code> if texts overlap vertically
     */
    private GridAxis findGaps( double gl, double gtop, double gw, double height, boolean stopAtOverlap, ElementSearch<DrawableElement> search ) {
        List<DrawableElement> gapElements = search.getElementsInAreaAsList( gl, gtop, gw, height, true );
        double minGroup = gtop;
        double maxGroup = minGroup;
        double maxPreGroup = -1;
        GridAxis rows = new GridAxis( 1 );
        rows.addLine( gtop, gw );
        // Words are grouped by bottom edge in the list order of the search result: a word reaching
        // lower than the current group starts a new group, any other word joins it.
        for( DrawableElement groupTest : gapElements ) {
            Rectangle2D bounds = LocationUtils.getNormedBounds( groupTest );
            double maxY = bounds.getMaxY();
            // check overflow
            if( groupTest.getType() != ElementType.TextWord || maxY < gtop || bounds.getMinY() > gtop + height ) {
                continue;
            }
            if( maxY > maxGroup ) {
                // The separator lies midway between the bottom of the group before the closed one
                // and the top of the closed group; none is added until two groups have passed the
                // area top.
                if( maxPreGroup > gtop ) {
                    rows.addLine( (minGroup + maxPreGroup) / 2, gw );
                }
                maxPreGroup = maxGroup;
                maxGroup = maxY;
                minGroup = bounds.getY();
            } else {
                // A word inside the current group that starts above the previous group's bottom
                // makes the groups overlap.
                if( bounds.getY() < maxPreGroup ) {
                    // overlap cannot be interpreted as gap
                    return null;
                }
                minGroup = Math.min( minGroup, bounds.getY() );
            }
        }
        // With stopAtOverlap the last row ends at the area bottom, otherwise 1.1 below the lowest
        // text.
        rows.addLine( stopAtOverlap ? gtop + height : maxGroup + 1.1, gw );
        return rows;
    }

    /**
     * Check if all rows except the last one are single merged cells and the last row has a cell for every column
     * 
     * @param table the {@link ScanTable}
     * @return <code>true</code> if the rows span over the columns this way
     */
    private boolean isFullySpanned( ScanTable table ) {
        if( table.getColumnCount() <= 1 ) {
            return false;
        }
        // Every row but the last must be one merged cell; the last row needs one cell per column.
        for( int i = 0; i < table.getRowCount() - 1; i++ ) {
            if( table.getRow( i ).getCellCount() > 1 ) {
                return false;
            }
        }
        return table.getRow( table.getRowCount() - 1 ).getCellCount() == table.getColumnCount();
    }
}
