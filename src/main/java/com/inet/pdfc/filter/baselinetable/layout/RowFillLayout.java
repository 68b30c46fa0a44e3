package com.inet.pdfc.filter.baselinetable.layout;

import com.inet.pdfc.filter.baselinetable.BaselineTableFilter;
import com.inet.pdfc.filter.baselinetable.model.scan.GridAxis;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges the following tables into a table with a distinct paint, if the empty space between them can be filled with empty rows. If all following
 * tables were merged, the last table is extended by rows for the elements below it.
 *
 */
public class RowFillLayout implements TableLayout {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ScanTable> layout( List<ScanTable> tables, ElementSearch<DrawableElement> search, Dimension pageSize ) {
        Set<ScanTable> removeLater = new HashSet<>();
        outer: for( int i = 0; i < tables.size(); i++ ) {
            ScanTable scanTable = tables.get( i );
            // A table merged into an earlier one goes out with it.
            if( removeLater.contains( scanTable ) || !hasDistinctPaint( scanTable ) ) {
                continue;
            }
            int mergedBefore = removeLater.size();
            for( int j = i + 1; j < tables.size(); j++ ) {
                ScanTable nextTable = tables.get( j );
                ScanTable fillTable = mergeBelow( scanTable, nextTable, search );
                if( fillTable == null ) {
                    // the gap can not be filled, continue with the next table
                    continue outer;
                }
                // The fill table goes in before the lower table, matching their vertical order.
                scanTable.mergeTable( fillTable, false );
                scanTable.mergeTable( nextTable, false );
                // Merged tables stay in the list until the end so the loop indices stay valid.
                removeLater.add( nextTable );
            }
            // look for row below
            if( i == tables.size() - 1 - ( removeLater.size() - mergedBefore ) ) {
                double nextRow = scanTable.getBounds().getMaxY();
                // Searches from 1.1 below the table bottom to the page bottom, across the full
                // page width.
                List<DrawableElement> elementsAfter = search.getElementsInAreaAsList( 0, nextRow + 1.1, pageSize.width, pageSize.height - nextRow - 1.1,
                        true );
                if( !elementsAfter.isEmpty() ) {
                    Rectangle2D belowBounds = LocationUtils.getJoinedBounds( elementsAfter );
                    double minX = scanTable.getBounds().getMinX();
                    double width = scanTable.getBounds().getWidth();
                    double rowHeight = scanTable.getMedianRowHeight();
                    // Starts with enough rows to cover all elements below, e.g. height 25 at row
                    // height 10 gives 3 rows, and drops one row per try until the created table
                    // holds elements.
                    int rows = (int)Math.ceil( belowBounds.getHeight() / rowHeight );
                    while( rows > 0 ) {
                        double height = rowHeight * rows;
                        GridAxis grid = new GridAxis( 2.2 );
                        for( int k = 0; k <= rows; k++ ) {
                            // rows + 1 lines spaced by the median row height, starting at the
                            // table bottom.
                            grid.addLine( nextRow + k * (height / rows), 1 );
                        }

                        ScanTable belowTable = ScanTable.createTable( minX, nextRow, width, height, rows, scanTable.getColumns(), grid, search, false );
                        if( belowTable != null && !belowTable.getElements().isEmpty() ) {
                            scanTable.mergeTable( belowTable, false );
                            break;
                        }
                        rows--;
                    }
                }
            }
            // Only the first distinct-paint table whose following tables all merged gets the
            // extension below; the method returns right after it.
            tables.removeAll( removeLater );
            return tables;
        }
        tables.removeAll( removeLater );
        return tables;
    }

    /**
     * Creates an empty table which fills the space between the two tables, if both tables have the same horizontal extent and row height.
     */
    private ScanTable mergeBelow( ScanTable tableAbove, ScanTable tableBelow, ElementSearch<DrawableElement> search ) {
        // Both tables need a distinct paint; a null result stops merging for the upper table.
        if( !hasDistinctPaint( tableBelow ) ) {
            return null;
        }
        double minx = tableAbove.getBounds().getMinX();
        if( !BaselineTableFilter.isApproximatelyEqual( minx, tableBelow.getBounds().getMinX() ) //
                || !BaselineTableFilter.isApproximatelyEqual( tableAbove.getBounds().getMaxX(), tableBelow.getBounds().getMaxX() ) //
                || !tableAbove.isCompatible( tableBelow )) {
            return null;
        }
        double minHeight = tableAbove.getMedianRowHeight();
        double heightBelow = tableBelow.getMedianRowHeight();
        if( !BaselineTableFilter.isApproximatelyEqual( minHeight, heightBelow ) ) {
            return null;
        }
        // Fill rows use the mean of both median heights, which passed the approximate-equality
        // check above.
        minHeight = (heightBelow + minHeight) / 2;
        double emptyHeight = tableBelow.getBounds().getMinY() - tableAbove.getBounds().getMaxY();
        // is the empty space integer divisible by the row height?
        if( emptyHeight % minHeight > 1 && minHeight - emptyHeight % minHeight > 1 ) {
            return null;
        }
        double minY = tableAbove.getBounds().getMaxY();
        double width = tableAbove.getBounds().getWidth();
        GridAxis columns = tableAbove.getColumns();
        // create an empty table with equal rows
        int rowCount = (int)Math.round( emptyHeight / minHeight );
        GridAxis grid = new GridAxis( 2.2 );
        for( int i = 0; i <= rowCount; i++ ) {
            // Spacing is the gap divided by the row count rather than the row height, so the last
            // line meets the top of the lower table. Touching tables get a fill without rows.
            grid.addLine( minY + i * (emptyHeight / Math.max( rowCount, 1 )), 1 );
        }
        return ScanTable.createTable( minx, minY, width, emptyHeight, rowCount, columns, grid, search, false );
    }

    /**
     * Check if the table has a common paint which is used by none of the vertical lines and none of the inner horizontal lines.
     */
    private boolean hasDistinctPaint( ScanTable scanTable ) {
        Paint commonPaint = scanTable.getCommonPaint();
        if( commonPaint == null ) {
            return false;
        }
        // A single-column table never counts as having a distinct paint.
        if( scanTable.getColumnCount() <= 1 ) {
            return false;
        }
        // the first and last horizontal line are skipped
        List<LineShape> lineShapesH = scanTable.getHorizontalLines();
        // Outer borders may use the common paint; only inner horizontal lines are checked.
        for( int i = 1; i < lineShapesH.size() - 1; i++ ) {
            LineShape lineShape = lineShapesH.get( i );
            // Lines without a stroke paint never disqualify the table.
            if( lineShape.getStrokePaint() != null && PaintComparator.DEFAULT.isEqual( commonPaint, lineShape.getStrokePaint() ) ) {
                return false;
            }
        }
        List<LineShape> lineShapesV = scanTable.getVerticalLines();
        for( LineShape lineShape : lineShapesV ) {
            if( lineShape.getStrokePaint() != null && PaintComparator.DEFAULT.isEqual( commonPaint, lineShape.getStrokePaint() ) ) {
                return false;
            }
        }
        return true;
    }
}
