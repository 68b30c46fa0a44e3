package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.filter.baselinetable.BaselineTableFilter;
import com.inet.pdfc.filter.baselinetable.model.scan.CellEdges.CellEdge;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.FrequencyOfOccurrence;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a table on a page, built from a grid of line shapes. Scanned elements refer to objects in the domain
 * of generic PDF rendering (such as text words and lines), whereas final table elements are cells featuring domain of
 * tables (such as cells and rows).
 */
public class ScanTable
{

    /**
     * Placeholder edge that fillGapEdges writes for interior boundary grid lines. isVisible
     * recognises it by identity, so only this exact instance counts as visible without any stroke
     * or fill.
     */
    private static final LineShape EMPTY_LINE = new LineShape(new Line2D.Double(), Color.WHITE, null, new BasicStroke(1),
                                                              0, ElementID.DUMMY);

    /**
     * A cell of the table, possibly spanning several rows or columns.
     */
    public static class Cell
    {

        private Rectangle2D.Double bounds;

        private int row;

        private int column;

        private int rowSpan;

        private int columnSpan;

        private List<DrawableElement> elements = new ArrayList<>();

        private Color color;

        private double cachedWidth = Double.NaN;

        /**
         * Create new cell.
         * 
         * @param row row associated with the cell
         * @param column column associated with the cell
         * @param rowSpan row span of the cell
         * @param columnSpan column span of the cell
         * @param color color of the cell
         */
        public Cell( int row, int column, int rowSpan, int columnSpan, Color color )
        {
            this.row = row;
            this.column = column;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
            this.color = color;
        }

        /**
         * @return bounds of cell
         */
        public Rectangle2D getBounds()
        {
            return bounds;
        }

        /**
         * @return number of columns (default 1)
         */
        public int getColumnSpan()
        {
            return columnSpan;
        }

        /**
         * @return elements that belong into the cell
         */
        public List<DrawableElement> getElements()
        {
            return elements;
        }

        /**
         * @return color of the cell
         */
        public Color getColor()
        {
            return color;
        }

        /**
         * @return index of cell in the row
         */
        public int getColumn()
        {
            return column;
        }

        /**
         * @return index of row in the table
         */
        public int getRow()
        {
            return row;
        }

        /**
         * @return true if the cell covers more than one column
         */
        public boolean hasColumnSpan()
        {
            return columnSpan > 1;
        }

        /**
         * @return true if the cell covers more than one row
         */
        public boolean hasRowSpan()
        {
            return rowSpan > 1;
        }

        /**
         * Create a copy of the cell.
         * @return copy of cell
         */
        public Cell copy()
        {
            // The bounds rectangle is shared with the original. The element list is new but holds
            // the same elements.
            Cell result = new Cell( row, column, rowSpan, columnSpan, color );
            result.bounds = bounds;
            result.cachedWidth = cachedWidth;
            result.elements.addAll( elements );
            return result;
        }
    }

    /**
     * A row of the table, holding the cell for each grid column.
     */
    public static class Row
    {

        private Rectangle2D.Double bounds;

        private Cell[] cells;

        /**
         * Create new row.
         * 
         * @param cellCount number of cells to expect
         */
        public Row( int cellCount )
        {
            cells = new Cell[cellCount];
        }

        /**
         * Set a cell for column.
         * 
         * @param column column to set
         * @param cell cell to place
         */
        public void setCell( int column, Cell cell )
        {
            cells[column] = cell;
        }

        /**
         * @return all cells - although some might be duplicates 
         */
        public Cell[] getCells()
        {
            return cells;
        }

        /**
         * Find the cell of a certain column
         * @param i column index
         * @return cell to fill
         */
        public Cell getCell( int i )
        {
            return cells[i];
        }

        /**
         * Fetch the number of cells in the row. Equal to the number of grid columns.
         * @return number of cells in the row
         */
        public int getCellCount()
        {
            return cells.length;
        }

        /**
         * Find the number of cells stored in the row which are "owned" by the row. Cells owned by a row are cells
         * where the getColumn() method returns a value that is its respective index in the internal array. 
         * @return number of cells owned by the row
         */
        public int countOwnedCells()
        {
            // Every slot must hold a cell. A cell at column 1 spanning 2 fills slots 1 and 2 and
            // counts once. Cells spanning down from a row above count as well, since only the
            // column is compared.
            int result = 0;
            for( int n = 0; n < cells.length; n++ )
            {
                if( cells[n].getColumn() == n )
                {
                    result++;
                }
            }
            return result;
        }

        /**
         * Find paint that appears for every cell in the row. If cells differ, the method will return null.
         * @return common paint, or null
         */
        public Paint getCommonPaint()
        {
            // The color of every slot is compared, so a spanning cell is compared once per slot.
            // An empty row returns null.
            Color result = null;
            for( int n = 0; n < cells.length; n++ )
            {
                Color color = cells[n].color;
                if( n == 0 )
                {
                    result = color;
                }
                else if( !PaintComparator.DEFAULT.isEqual( result, color ) )
                {
                    return null;
                }
            }
            return result;
        }

        /**
         * Create a copy of the row.
         * @return copy of row
         */
        public Row copy()
        {
            // Every slot is copied separately, so a cell spanning several slots becomes one copy
            // per slot. Each copy keeps its row, column and span.
            Row result = new Row( cells.length );
            result.bounds = bounds;
            for( int n = 0; n < cells.length; n++ )
            {
                result.cells[n] = cells[n].copy();
            }
            return result;
        }
    }

    private List<LineShape> horizontalLines;

    private List<LineShape> verticalLines;

    private List<LineShape> horizontalCandidates;

    private List<LineShape> verticalCandidates;

    private Rectangle2D bounds;

    private Rectangle2D expandedBounds;

    private Area clipArea;

    private List<DrawableElement> elements;

    private List<DrawableElement> extraElements;

    private GridAxis columns;

    private GridAxis rows;

    private List<Row> tableRows;

    private boolean tolerant = false;

    private double medianRowHeight = Double.NaN;

    private int minimumRows = -1;

    /**
     * Helper class responsible for managing lines that should be added to a base grid.
     */
    private class GridBuilder
    {

        /**
         * Staging grids for end points found in strict mode. They reach the active grid only
         * through applyGrids.
         */
        private GridAxis columnGrid = new GridAxis( 4 );

        private GridAxis rowGrid = new GridAxis( 4 );

        private ElementSearch<LineShape> horizontalSearch = null;

        private ElementSearch<LineShape> verticalSearch = null;

        private boolean strict = false;

        /**
         * Lines already part of the grid. tryAddLine counts crossings only with these.
         */
        private Set<LineShape> usedShapes = new HashSet<>();

        public GridBuilder()
        {
            // Collect all lines that already lie on the grid
            for( LineShape line : horizontalLines )
            {
                // A horizontal line counts as used if its y already has a row line, or if both its
                // ends meet column lines. Vertical lines are handled the same way with the axes
                // swapped.
                if( rows.lineAt( line.getY() ) != null )
                {
                    usedShapes.add( line );
                }
                else if( columns.lineAt( line.getX1() ) != null && columns.lineAt( line.getX2() ) != null )
                {
                    usedShapes.add( line );
                }
            }
            for( LineShape line : verticalLines )
            {
                if( columns.lineAt( line.getX() ) != null )
                {
                    usedShapes.add( line );
                }
                else if( rows.lineAt( line.getY1() ) != null && rows.lineAt( line.getY2() ) != null )
                {
                    usedShapes.add( line );
                }
            }
        }

        /**
         * Add a line that is known to connect two already existing lines.
         * @param line line to add
         */
        public void addLine( LineShape line )
        {
            // Writes straight into the active grid, unlike tryAddLine, which only stages end
            // points. Only reached in non-strict mode after isConnected succeeded.
            boolean horizontal = line.getType() == ElementType.LineHorizontal;
            GridAxis grid = horizontal ? rows : columns;
            grid.addLine( horizontal ? line.getY() : line.getX(), line.getLineLength() );
            usedShapes.add( line );
        }

        /**
         * Add line if it connects at least two lines to the existing grid. This method will try to insert grid lines
         * for the start and end point of the line, if they do not yet exist.
         * @param line line to add
         * @return true if the line was added
         */
        public boolean tryAddLine( LineShape line )
        {
            // getSearch(true) returns the horizontal lines, so a vertical line is searched against
            // the lines that cross it, and vice versa. grid is the axis along the line itself, so
            // crossings are matched by their position on that axis.
            boolean vertical = line.getType() == ElementType.LineVertical;
            ElementSearch<LineShape> search = getSearch( vertical );
            GridAxis grid = vertical ? rows : columns;

            // Determine line bounds
            Line2D l = line.getLine();
            double p = vertical ? l.getY1() : l.getX1();
            double q = vertical ? l.getY2() : l.getX2();

            // Get lines that cross the given line
            Collection<LineShape> intersections = search.getElementsInArea( line.getBounds() );
            // A set, so several crossing lines that snap to the same grid line count only once.
            Set<GridLine> connections = new HashSet<>();
            for( LineShape li : intersections )
            {
                if( !usedShapes.contains( li ) )
                {
                    continue;
                }

                // Found intersection - now check if the grid already points there
                GridLine lineAt = grid.lineAt( vertical ? li.getY() : li.getX() );
                if( lineAt != null )
                {
                    connections.add( lineAt );
                }
            }

            // Example: a vertical line from y=10 to y=90 crossing used row lines at 30 and 60 is
            // accepted. If there is no row line at 10 or 90, those positions are staged in rowGrid
            // with length 1.
            if( connections.size() >= 2 )
            {
                // Connected if we cross at least two lines of the grid
                // Add grid lines for the end points of the line to the new grid
                GridAxis newGrid = vertical ? rowGrid : columnGrid;
                if( grid.lineAt( p ) == null )
                {
                    newGrid.addLine( p, 1 );
                }
                if( grid.lineAt( q ) == null )
                {
                    newGrid.addLine( q, 1 );
                }

                usedShapes.add( line );
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Strict mode implies that no lines are added to the base grids.
         * @param strict enable strict mode
         */
        public void setStrict( boolean strict )
        {
            this.strict = strict;
        }

        public boolean isStrict()
        {
            return strict;
        }

        /**
         * Apply found grid lines - which can nevertheless be incomplete - to the active grid.
         */
        public void applyGrids()
        {
            mergeGridLines( columns, columnGrid );
            mergeGridLines( rows, rowGrid );
        }

        /**
         * Built lazily from the line lists and table bounds present at first use, with a search
         * tolerance of 4, and reused for the builder's lifetime.
         */
        private ElementSearch<LineShape> getSearch( boolean horizontal )
        {
            if( horizontal )
            {
                if( horizontalSearch == null )
                {
                    horizontalSearch = new ElementSearch<>( bounds );
                    horizontalSearch.addAll( horizontalLines );
                    horizontalSearch.setSearchAreaTolerance( 4 );
                }
                return horizontalSearch;
            }
            else
            {
                if( verticalSearch == null )
                {
                    verticalSearch = new ElementSearch<>( bounds );
                    verticalSearch.addAll( verticalLines );
                    verticalSearch.setSearchAreaTolerance( 4 );
                }
                return verticalSearch;
            }
        }

    }

    /**
     * Create new table model from the given bounds.
     * @param bounds bounds to use
     */
    public ScanTable( Rectangle2D bounds )
    {
        reset( bounds );
    }

    private void reset( Rectangle2D bounds )
    {
        setBounds( bounds );
        clipArea = null;
    }

    public Rectangle2D getBounds()
    {
        return bounds;
    }

    private void setBounds( Rectangle2D bounds )
    {
        // expandedBounds grows the table by 1.1 on every side. For example, (10, 20, 100, 50)
        // gives (8.9, 18.9, 102.2, 52.2). The argument is copied into a new rectangle.
        double tolerance = 1.1;
        this.bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
        this.expandedBounds = new Rectangle2D.Double( bounds.getX() - tolerance, bounds.getY() - tolerance,
                                                     bounds.getWidth() + tolerance * 2, bounds.getHeight()
                                                             + tolerance
                                                                     * 2 );
    }

    /**
     * Get the most relevant row height.
     * @return row height
     */
    public double getMedianRowHeight()
    {
        // Cached until mergeTable resets it, and requires computed rows. The result is the
        // smallest value above 5 returned by RattleSort with tolerance 1.1. Heights of 5 or less
        // are ignored; if none is larger, Double.MAX_VALUE is cached.
        if( !Double.isNaN( medianRowHeight ) )
        {
            return medianRowHeight;
        }

        if( tableRows.size() == 1 )
        {
            medianRowHeight = tableRows.get( 0 ).bounds.getHeight();
        }
        else
        {
            List<Double> values = new ArrayList<>( tableRows.size() );
            for( Row row : tableRows )
            {
                values.add( row.bounds.getHeight() );
            }
            List<FrequencyOfOccurrence> sorted = new RattleSort( value -> ( (Double)value ).doubleValue() )
                    .sort( values, 1.1 );
            double best = Double.MAX_VALUE;
            for( FrequencyOfOccurrence value : sorted )
            {
                if( value.doubleValue() > 5 )
                {
                    best = Math.min( best, value.doubleValue() );
                }
            }
            medianRowHeight = best;
        }

        return medianRowHeight;
    }

    /**
     * Returns null as soon as two rows differ in their common paint, and also when there are no
     * rows.
     */
    public Paint getCommonPaint()
    {
        Paint common = null;
        for( int n = 0; n < tableRows.size(); n++ )
        {
            Paint paint = tableRows.get( n ).getCommonPaint();
            if( n == 0 )
            {
                common = paint;
            }
            else if( !PaintComparator.DEFAULT.isEqual( common, paint ) )
            {
                // Not equal - return null
                return null;
            }
        }
        return common;
    }

    public void setLines( int pageIndex, List<LineShape> horizontalLines, List<LineShape> verticalLines,
            List<LineShape> horizontalCandidates, List<LineShape> verticalCandidates, Rectangle2D clipArea )
    {
        // Clip areas accumulate over calls. Their union becomes the table bounds before the lines
        // are filtered, because filterByArea reads both clipArea and expandedBounds. The grid is
        // then rebuilt from scratch.
        if( this.clipArea == null )
        {
            this.clipArea = new Area( clipArea );
        }
        this.clipArea.add( new Area( clipArea ) );
        setBounds( this.clipArea.getBounds2D() );
        setLines( horizontalLines, verticalLines, horizontalCandidates, verticalCandidates );
        buildGrid();
    }

    /**
     * Extract grid lines from paths and create the grid. Table elements should then be arranged into a table using
     * computeCells.
     */
    public void buildGrid()
    {
        // Initialize row and column grid
        rows = new GridAxis( 4 );
        // Requires setLines first. The four outer lines are flagged as boundary, and isConnected
        // treats them as anchors. Only horizontal candidates wider than 10 and vertical ones
        // taller than 5 take part.
        columns = new GridAxis( 4 );

        // Add borders to grids
        rows.addLine( bounds.getY(), bounds.getWidth() ).setBoundary( true );
        rows.addLine( bounds.getMaxY(), bounds.getWidth() ).setBoundary( true );
        columns.addLine( bounds.getX(), bounds.getHeight() ).setBoundary( true );
        columns.addLine( bounds.getMaxX(), bounds.getHeight() ).setBoundary( true );

        List<LineShape> horizontalCandidates = this.horizontalCandidates.stream()
                .filter( p -> p.getBounds().getWidth() > 10 ).collect( Collectors.toList() );
        List<LineShape> verticalCandidates = this.verticalCandidates.stream()
                .filter( p -> p.getBounds().getHeight() > 5 ).collect( Collectors.toList() );

        snapLines( horizontalCandidates, verticalCandidates, true );
    }

    /** 
     * Take connected candidates and add them to the grid. Then consume connected lines, and add them
     * to the internal lines. Do this until all lines are consumed.
     *  
     * @param horizontal horizontal candidates
     * @param vertical vertical candidates
     */
    private void snapLines( List<LineShape> horizontal, List<LineShape> vertical, boolean first )
    {
        // Iterate over given lines, find lines that are actually connected to the current grid
        GridBuilder builder = new GridBuilder();
        // Three passes over the same candidates. First, lines anchored at both ends are added
        // directly. Then, in strict mode, lines crossing at least two grid lines stage their end
        // points as new grid lines, which are merged at the end of that pass. Finally the
        // non-strict pass repeats with the extended grid. Each pass starts from the full lists
        // again, because absorbLines only narrows its local references.
        absorbLines( horizontal, vertical, builder );

        // Re-iterate in strict mode
        builder.setStrict( true );
        absorbLines( horizontal, vertical, builder );

        // Re-iterate in non-strict mode with the extended grid
        builder.setStrict( false );
        absorbLines( horizontal, vertical, builder );
    }

    /**
     * @param horizontal search array of horizontal lines 
     * @param vertical search array of vertical lines
     * @param builder current builder state
     */
    private void absorbLines( List<LineShape> horizontal, List<LineShape> vertical, GridBuilder builder )
    {
        List<LineShape> remainingHorizontal;
        List<LineShape> remainingVertical;
        // Repeats until a round consumes no line. Every consumed line is dropped, so the loop
        // ends. In strict mode connected lines are not added here, because tryAddLine already
        // recorded them. The lists passed in are never modified.
        boolean rerun = true;
        while( rerun )
        {
            remainingHorizontal = new ArrayList<>( horizontal.size() );
            remainingVertical = new ArrayList<>( vertical.size() );
            rerun = false;
            for( LineShape l : horizontal )
            {
                if( isConnected( l, builder ) )
                {
                    if( !builder.isStrict() )
                    {
                        builder.addLine( l );
                    }
                    rerun = true;
                }
                else
                {
                    remainingHorizontal.add( l );
                }
            }
            for( LineShape l : vertical )
            {
                if( isConnected( l, builder ) )
                {
                    if( !builder.isStrict() )
                    {
                        builder.addLine( l );
                    }
                    rerun = true;
                }
                else
                {
                    remainingVertical.add( l );
                }
            }
            horizontal = remainingHorizontal;
            vertical = remainingVertical;
        }
        if( builder.isStrict() )
        {
            builder.applyGrids();
        }
    }

    private void mergeGridLines( GridAxis target, GridAxis grid )
    {
        // Check for grid size (no lines found? Return)
        if( grid == null || grid.size() == 0 )
        {
            return;
        }

        // Go through grid and add all candidates to list
        for( int i = 0; i < grid.size(); i++ )
        {
            GridLine l = grid.get( i );
            // Only grid lines longer than 1 are merged. An end point that tryAddLine staged with
            // length 1 is left out.
            if( l.getLength() > 1 )
            {
                target.addLine( l.getPosition(), l.getLength(), true );
            }
        }
    }

    /**
     * Compute cells of the table using the lines extracted with buildGrid. 
     * @param pageIndex page to use
     * @param isFirst true if the page is of the first document
     */
    public void computeCells( int pageIndex, boolean isFirst )
    {
        // Combine line fragments into continuous lines
        LineCombineSorter combineSorter = new LineCombineSorter();
        // Both line lists are replaced by the sorter's result using 2.5 units of distance and
        // lateral tolerance, so later calls see the combined lines.
        combineSorter.setToleranceDistance( 2.5 ).setToleranceLateral( 2.5 );
        horizontalLines = combineSorter.sortOrFilterPage( pageIndex, horizontalLines, isFirst, null );
        verticalLines = combineSorter.sortOrFilterPage( pageIndex, verticalLines, isFirst, null );

        // Create arrays to store for every combination of row/column the current edges
        List<List<CellEdges>> gridEdges = new ArrayList<>();
        do
        {
            // Initialize edges list
            gridEdges.clear();
            // Edges are rebuilt from scratch on every pass because isGridStable may have removed
            // grid lines. rowCount and colCount count cells, which is one less than the number of
            // grid lines.
            int rowCount = rows.size() - 1;
            int colCount = columns.size() - 1;
            for( int i = 0; i < rowCount; i++ )
            {
                List<CellEdges> edges = new ArrayList<>();
                for( int n = 0; n < colCount; n++ )
                {
                    edges.add( new CellEdges() );
                }
                gridEdges.add( edges );
            }

            // Acquire tolerances
            double columnTolerance = columns.getTolerance();
            double rowTolerance = rows.getTolerance();

            // Scan horizontal lines - go through every line and see in which column and row it is contained
            for( LineShape wall : horizontalLines )
            {
                Rectangle2D bounds = wall.getBounds();
                if( bounds.getWidth() < 10 )
                {
                    continue;
                }
                BasicStroke stroke = wall.getStroke();

                // Find row and start/end column
                int row = rows.indexOf( bounds.getY() );
                // The tolerance is at least twice the stroke width. For example, a 3-unit stroke
                // allows 6 units wherever the grid tolerance is smaller.
                double tol = Math.max( columnTolerance, stroke != null ? stroke.getLineWidth() * 2 : columnTolerance );
                int col = columns.findIndex( bounds.getX(), tol );
                int endColumn = columns.findIndex( bounds.getMaxX(), tol );
                // row equals gridEdges.size() for a line on the bottom border; then only the
                // bottom edge of the last row is written. The end column is exclusive: a line from
                // column line 1 to 3 marks cells 1 and 2.
                if( row >= 0 && col >= 0 && endColumn >= 0 && row <= gridEdges.size() )
                {
                    List<CellEdges> sourceRow = row > 0 ? gridEdges.get( row - 1 ) : null;
                    List<CellEdges> lineRow = row < gridEdges.size() ? gridEdges.get( row ) : null;
                    for( int n = col; n < endColumn; n++ )
                    {
                        // Write border
                        if( sourceRow != null )
                        {
                            sourceRow.get( n ).setEdge( CellEdge.bottom, wall );
                        }
                        if( lineRow != null )
                        {
                            lineRow.get( n ).setEdge( CellEdge.top, wall );
                        }
                    }
                }
            }

            // Scan vertical lines
            for( LineShape wall : verticalLines )
            {
                Rectangle2D bounds = wall.getBounds();
                if( bounds.getHeight() < 5 )
                {
                    continue;
                }
                BasicStroke stroke = wall.getStroke();

                // Acquire correct row and start/end column
                double tol = Math.max( rowTolerance, stroke != null ? stroke.getLineWidth() * 2 : rowTolerance );
                int row = rows.findIndex( bounds.getY(), tol );
                int endRow = rows.findIndex( bounds.getMaxY(), tol );
                int col = columns.indexOf( bounds.getX() );
                // gridEdges.get(0) assumes at least one row. col equal to the column count is the
                // right border, where only the right edge of the last cell is written.
                if( row >= 0 && col >= 0 && endRow >= 0 && col <= gridEdges.get( 0 ).size() )
                {
                    for( int n = row; n < endRow; n++ )
                    {
                        List<CellEdges> lineRow = gridEdges.get( n );

                        // Write border
                        if( col > 0 )
                        {
                            lineRow.get( col - 1 ).setEdge( CellEdge.right, wall );
                        }
                        if( col < lineRow.size() )
                        {
                            lineRow.get( col ).setEdge( CellEdge.left, wall );
                        }
                    }
                }
            }

            // Assign boundary-objects to edges
            fillGapEdges( gridEdges );
        } while( !isGridStable( gridEdges ) );

        // Create row- and column objects
        int realRows = rows.size() - 1;
        int realColumns = columns.size() - 1;
        initCells( realRows, realColumns );

        // Translate into cells: Find occurrences where edges are completely visible
        for( int row = 0; row < realRows; row++ )
        {
            List<CellEdges> rowEdges = gridEdges.get( row );
            for( int col = 0; col < realColumns; col++ )
            {
                Cell cell = getCell( row, col );
                // Slots already filled by an earlier spanning cell are skipped. getCell returns
                // null only for slots that no addCell call reached.
                if( cell != null )
                {
                    // Do nothing - this position is already covered by a spanning cell
                    continue;
                }

                CellEdges edges = rowEdges.get( col );
                // A slot whose bottom and right edges are both visible becomes a 1x1 cell and
                // takes its color from its CellEdges.
                if( isVisible( edges.getEdge( CellEdge.bottom ) ) && isVisible( edges.getEdge( CellEdge.right ) ) )
                {
                    // Anything visible - add cell
                    addCell( row, col, 1, 1, edges.getColor() );
                }
                else
                {
                    int spanX = 1, spanY = 1;

                    // Acquire span
                    CellEdges currentEdges = edges;
                    // The span grows right while the right edge stays invisible, checked only
                    // along the cell's first row. The downward span is checked only along its
                    // first column. Example: invisible right edges at columns 2 and 3 and a
                    // visible one at 4 give spanX 3 for col 2.
                    while( !isVisible( currentEdges.getEdge( CellEdge.right ) ) && ( spanX + col ) < realColumns )
                    {
                        currentEdges = rowEdges.get( col + spanX );
                        spanX++;
                    }

                    currentEdges = rowEdges.get( col );
                    while( !isVisible( currentEdges.getEdge( CellEdge.bottom ) ) && ( spanY + row ) < realRows )
                    {
                        List<CellEdges> nextEdges = gridEdges.get( row + spanY );
                        currentEdges = nextEdges.get( col );
                        spanY++;
                    }

                    Color color = null;
                    // The span gets a color only if every top, bottom, left and right border paint
                    // along its outline equals the top paint of its first slot. Any mismatch
                    // leaves the color null.
                    if( edges.getEdgePaint( CellEdge.top ) instanceof Color )
                    {
                        // Determine cell color - only use that one if top/bottom colors match
                        color = (Color)edges.getEdgePaint( CellEdge.top );
                        for( int x = col; x < col + spanX; x++ )
                        {
                            if( !Objects.equals( gridEdges.get( row ).get( x ).getEdgePaint( CellEdge.top ), color ) )
                            {
                                color = null;
                                break;
                            }
                            if( !Objects.equals( gridEdges.get( row + spanY - 1 ).get( x )
                                    .getEdgePaint( CellEdge.bottom ), color ) )
                            {
                                color = null;
                                break;
                            }
                        }
                        if( color != null )
                        {
                            for( int y = row; y < row + spanY; y++ )
                            {
                                if( !Objects.equals( gridEdges.get( y ).get( col ).getEdgePaint( CellEdge.left ),
                                                     color ) )
                                {
                                    color = null;
                                    break;
                                }
                                if( !Objects.equals( gridEdges.get( y ).get( col + spanX - 1 )
                                        .getEdgePaint( CellEdge.right ), color ) )
                                {
                                    color = null;
                                    break;
                                }
                            }
                        }
                    }

                    addCell( row, col, spanY, spanX, color );
                }
            }
        }
    }

    private void fillGapEdges( List<List<CellEdges>> gridEdges )
    {
        // Interior grid lines flagged as boundary get EMPTY_LINE wherever no real line was found,
        // so the span search in computeCells stops at them. The first and last grid lines are not
        // visited.
        for( int i = 1; i < rows.size() - 1; i++ )
        {
            GridLine l = rows.get( i );
            if( !l.isBoundary() )
            {
                continue;
            }
            for( CellEdges cellEdges : gridEdges.get( i - 1 ) )
            {
                if( cellEdges.getEdge( CellEdge.bottom ) == null )
                {
                    cellEdges.setEdge( CellEdge.bottom, EMPTY_LINE );
                }
            }
        }
        for( int i = 1; i < columns.size() - 1; i++ )
        {
            GridLine l = columns.get( i );
            if( !l.isBoundary() )
            {
                continue;
            }
            for( List<CellEdges> row : gridEdges )
            {
                CellEdges cellEdges = row.get( i - 1 );
                if( cellEdges.getEdge( CellEdge.right ) == null )
                {
                    cellEdges.setEdge( CellEdge.right, EMPTY_LINE );
                }
            }
        }
    }

    private boolean isVisible( LineShape line )
    {
        // A stroke paint with positive width counts, whatever its color. Otherwise a fill counts
        // only if it is not white. For a TwoSidedPaint, either side must be neither null nor
        // white.
        if( line == null )
        {
            // No line at this edge
            return false;
        }
        else if( line == EMPTY_LINE )
        {
            // Placeholder for a boundary grid line, counts as visible
            return true;
        }

        if( line.getStrokePaint() != null && line.getStroke() != null && line.getStroke().getLineWidth() > 0 )
        {
            // Line is visible, and solid enough
            return true;
        }

        Paint fillPaint = line.getFillPaint();
        if( fillPaint instanceof TwoSidedPaint )
        {
            // Detect actually used colors
            TwoSidedPaint twoSidedPaint = (TwoSidedPaint)fillPaint;
            Paint front = twoSidedPaint.getPaint( true );
            Paint back = twoSidedPaint.getPaint( false );
            return ( front != null && !Color.WHITE.equals( front ) ) || ( back != null && !Color.WHITE.equals( back ) );
        }
        else
        {
            // Use solid fill, not white
            return fillPaint != null && !Color.WHITE.equals( fillPaint );
        }
    }

    /**
     * Method to iteratively determine if the grid was recomputed based on new edge infos
     * @return true if no grid line had to be removed
     */
    private boolean isGridStable( List<List<CellEdges>> gridEdges )
    {
        // A grid line is kept if some row or column has a stroked edge on it, or if it closes a
        // run of equally painted edges. The first painted left edge opens a run, and a right edge
        // whose paint matches the most recently opened one, leaving none open, confirms both the
        // run's start and its end. Scanning stops once every line is confirmed. Lines never
        // confirmed are removed and false is returned, which makes computeCells rebuild all edges.
        // Removals only shrink the grid, so that loop ends.
        if( rows.size() <= 3 || columns.size() <= 3 )
        {
            // Nothing to check for tables with at most two rows or columns
            return true;
        }

        // Test vertical edges
        boolean[] columnTested = new boolean[gridEdges.get( 0 ).size() + 1];
        for( List<CellEdges> row : gridEdges )
        {
            // Look for visible lines
            LinkedList<Paint> rowColors = new LinkedList<>();
            // push and poll both work on the head, so the list acts as a stack. A match is tested
            // against the most recently opened paint, and lastColor only records where the
            // outermost run started.
            int lastColor = 0;
            for( int i = 0; i < row.size(); i++ )
            {
                CellEdges edges = row.get( i );

                // Process edge left
                LineShape edgeLine = edges.getEdge( CellEdge.left );
                if( edgeLine != null )
                {
                    if( edgeLine.getStroke() != null && edgeLine.getStrokePaint() != null )
                    {
                        columnTested[i] = true;
                    }
                    Paint edgePaint = edges.getEdgePaint( CellEdge.left );
                    if( edgePaint != null )
                    {
                        if( rowColors.isEmpty() )
                        {
                            lastColor = i;
                        }
                        rowColors.push( edgePaint );
                    }
                }

                // Process edge right
                edgeLine = edges.getEdge( CellEdge.right );
                if( edgeLine != null )
                {
                    if( edgeLine.getStroke() != null && edgeLine.getStrokePaint() != null )
                    {
                        columnTested[i + 1] = true;
                    }
                    Paint edgePaint = edges.getEdgePaint( CellEdge.right );
                    if( edgePaint != null && !rowColors.isEmpty() )
                    {
                        Paint firstColor = rowColors.poll();
                        if( PaintComparator.DEFAULT.isEqual( edgePaint, firstColor ) && rowColors.isEmpty() )
                        {
                            // Have a pair - that is not connected at any location to another line
                            columnTested[lastColor] = true;
                            columnTested[i + 1] = true;
                        }
                    }
                }
            }

            // Check resolved columns - complete?
            boolean complete = true;
            for( boolean b : columnTested )
            {
                if( !b )
                {
                    complete = false;
                    break;
                }
            }
            if( complete )
            {
                break;
            }
        }

        // Test horizontal edges
        boolean[] rowTested = new boolean[gridEdges.size() + 1];
        // One pass per grid column; columnTested has one more entry than there are columns.
        for( int i = 0; i < columnTested.length - 1; i++ )
        {
            // Look for visible lines
            LinkedList<Paint> rowColors = new LinkedList<>();
            int lastColor = 0;
            for( int r = 0; r < gridEdges.size(); r++ )
            {
                CellEdges edges = gridEdges.get( r ).get( i );

                // Process edge top
                LineShape edgeLine = edges.getEdge( CellEdge.top );
                if( edgeLine != null )
                {
                    if( edgeLine.getStroke() != null && edgeLine.getStrokePaint() != null )
                    {
                        rowTested[r] = true;
                    }
                    Paint edgePaint = edges.getEdgePaint( CellEdge.top );
                    if( edgePaint != null )
                    {
                        if( rowColors.isEmpty() )
                        {
                            lastColor = r;
                        }
                        rowColors.push( edgePaint );
                    }
                }

                // Process edge bottom
                edgeLine = edges.getEdge( CellEdge.bottom );
                if( edgeLine != null )
                {
                    if( edgeLine.getStroke() != null && edgeLine.getStrokePaint() != null )
                    {
                        rowTested[r + 1] = true;
                    }
                    Paint edgePaint = edges.getEdgePaint( CellEdge.bottom );
                    if( edgePaint != null && !rowColors.isEmpty() )
                    {
                        Paint firstColor = rowColors.poll();
                        if( PaintComparator.DEFAULT.isEqual( edgePaint, firstColor ) && rowColors.isEmpty() )
                        {
                            // Have a pair - that is not connected at any location to another line
                            rowTested[lastColor] = true;
                            rowTested[r + 1] = true;
                        }
                    }
                }
            }

            // Check resolved rows - complete?
            boolean complete = true;
            for( boolean b : rowTested )
            {
                if( !b )
                {
                    complete = false;
                    break;
                }
            }
            if( complete )
            {
                break;
            }
        }

        // Removal walks backwards so that removing a line does not shift indexes still to be
        // checked. The first and last entries are the outer borders and are never removed.
        boolean isStable = true;

        // Reexamine table based on row and column test
        for( int i = columnTested.length - 2; i >= 1; i-- )
        {
            if( !columnTested[i] )
            {
                // Remove this line and rerun computeCells
                columns.removeLine( i );
                isStable = false;
            }
        }
        for( int i = rowTested.length - 2; i >= 1; i-- )
        {
            if( !rowTested[i] )
            {
                // Remove this line and rerun computeCells
                rows.removeLine( i );
                isStable = false;
            }
        }

        return isStable;
    }

    /**
     * Set scanned lines.
     * @param horizontalLines horizontal lines to set
     * @param verticalLines vertical lines
     * @param horizontalCandidates horizontal line candidates
     * @param verticalCandidates vertical line candidates
     */
    public void setLines( List<LineShape> horizontalLines, List<LineShape> verticalLines,
            List<LineShape> horizontalCandidates, List<LineShape> verticalCandidates )
    {
        this.horizontalLines = filterByArea( horizontalLines );
        this.verticalLines = filterByArea( verticalLines );
        this.horizontalCandidates = filterByArea( horizontalCandidates );
        this.verticalCandidates = filterByArea( verticalCandidates );
    }

    public List<LineShape> filterByArea( List<LineShape> lines )
    {
        // Set boundaries
        double bx1 = getExpandedBounds().getX() - 0.275;
        double by1 = getExpandedBounds().getY() - 0.275;
        double bx2 = getExpandedBounds().getMaxX() + 0.275;
        double by2 = getExpandedBounds().getMaxY() + 0.275;

        if( clipArea != null && !clipArea.isRectangular() )
        {
            return lines.stream().filter( line -> clipArea.contains( LocationUtils.getOutline( line ) ) )
                    .collect( Collectors.toList() );
        }
        else
        {
            Rectangle2D.Double testBounds = new Rectangle2D.Double( bx1, by1, bx2 - bx1, by2 - by1 );
            return lines.stream()
                    .filter( line -> ( line.getBounds().getWidth() > 5 || line.getBounds().getHeight() > 5 ) && BaselineTableFilter
                            .containsRectangle( testBounds, line.getBounds() ) )
                    .collect( Collectors.toList() );
        }
    }

    public void collectElements( int pageIndex, ElementSearch<DrawableElement> search )
    {
        // Set boundaries
        double bx1 = getExpandedBounds().getX() - 0.275;
        double by1 = getExpandedBounds().getY() - 0.275;
        double bx2 = getExpandedBounds().getMaxX() + 0.275;
        double by2 = getExpandedBounds().getMaxY() + 0.275;

        // With a non-rectangular clip area, the current element list is filtered and search is not
        // used, so elements must already be set.
        if( clipArea != null && !clipArea.isRectangular() )
        {
            setElements( getElements().stream()
                    .filter( element -> clipArea.contains( LocationUtils.getOutline( element ) ) )
                    .collect( Collectors.toList() ) );
        }
        else
        {
            setElements( search.getElementsInAreaAsList( bx1, by1, bx2 - bx1, by2 - by1, true, true ) );
        }
    }

    public boolean overlapsTable( DrawableElement element )
    {
        Rectangle2D ebounds = clipArea != null ? getSearchBounds( element )
                : LocationUtils.getNormedBounds( element );
        // Example: word bounds at y=100 with height 10 become y=105 with height 5.
        if( element.getType() == ElementType.TextWord && element.getRotation() == 0 )
        {
            // Further reduce element: Remove top half of element
            ebounds = new Rectangle2D.Double( ebounds.getX(), ebounds.getCenterY(), ebounds.getWidth(),
                                              ebounds.getHeight() / 2 );
        }

        // Element intersects the table without being contained in it
        return !BaselineTableFilter.containsRectangle( getExpandedBounds(), ebounds ) &&
                ( clipArea == null || !clipArea.contains( ebounds ) ) && LocationUtils.intersects( bounds, ebounds );
    }

    /**
     * Get slightly enhanced bounds to represent the search bounds of an element.
     * @param element element to use, null is allowed
     * @return new search bounds, null if element is null or element does not have bounds
     */
    public static Rectangle2D getSearchBounds( PagedElement element )
    {
        double tolerance = 0.1;
        if( element == null )
        {
            return null;
        }

        // Get element bounds
        Rectangle2D bounds = LocationUtils.getNormedBounds( element );
        if( bounds == null )
        {
            return null;
        }

        // Lines are thickened across their direction by the rounded stroke width, at least 0.1. A
        // 1.6 stroke on a horizontal line moves y up by 1 and adds 2 to the height. Other elements
        // are only padded if they have zero width or height.
        if( element instanceof LineShape )
        {
            double thickness = tolerance;
            if( ( (LineShape)element ).getStroke() != null )
            {
                thickness = Math.max( tolerance, Math.round( ( (LineShape)element ).getStroke().getLineWidth() ) );
            }

            // Increase bounds by the stroke width
            if( element.getType() == ElementType.LineHorizontal )
            {
                bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY() - thickness / 2, bounds.getWidth(),
                                                 bounds.getHeight() + thickness );
            }
            if( element.getType() == ElementType.LineVertical )
            {
                bounds = new Rectangle2D.Double( bounds.getX() - thickness / 2, bounds.getY(), bounds.getWidth() + thickness,
                                                 bounds.getHeight() );
            }
        }

        // Guarantee width and height of at least 0.1
        if( bounds.getWidth() == 0 )
        {
            bounds = new Rectangle2D.Double( bounds.getX() - tolerance / 2, bounds.getY(), bounds.getWidth() + tolerance,
                                             bounds.getHeight() );
        }
        if( bounds.getHeight() == 0 )
        {
            bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY() - tolerance / 2, bounds.getWidth(),
                                             bounds.getHeight() + tolerance );
        }

        return bounds;
    }

    /**
     * Create a table from the given bounds.
     * @param posX left position of the table
     * @param posY top position of the table
     * @param width width of the table
     * @param height height of the table
     * @param rows number of rows
     * @param columns column grid
     * @param rowGrid row grid
     * @param elements search for the elements of the page
     * @param extractCellSpan whether to set columnSpan property of cells
     * @return the table, or null if elements cross the grid
     */
    public static ScanTable createTable( double posX, double posY, double width, double height, int rows,
            GridAxis columns, GridAxis rowGrid, ElementSearch<DrawableElement> elements, boolean extractCellSpan )
    {
        ScanTable table = new ScanTable( new Rectangle2D.Double( posX, posY, width, height ) );
        table.setGrids( columns, rowGrid );
        // The search area is inset by 1 at the top and bottom. rowGrid needs rows+1 lines, and
        // every cell is 1x1 until span extraction.
        Collection<DrawableElement> cellElements = elements
                .getElementsInArea( new Rectangle2D.Double( posX, posY + 1, width, height - 2 ) );

        // Initialize cells to mount content onto
        int realColumns = table.getColumnCount();
        table.initCells( rows, realColumns );

        // Check that only complete elements are part of the table
        if( table.intersectsGrid( cellElements ) )
        {
            // Elements cross the grid - filter out
            return null;
        }

        table.setElements( new ArrayList<>( cellElements ) );

        // Add all cells, and place elements
        for( int r = 0; r < rows; r++ )
        {
            for( int c = 0; c < realColumns; c++ )
            {
                table.addCell( r, c, 1, 1, null );
            }
        }

        // Assign elements to the cells
        table.distributeElements();

        // Compute column spans (if requested)
        if( extractCellSpan )
        {
            for( Row row : table.tableRows )
            {
                // Empty cells join the nearest non-empty cell to their left; for example, [A, -,
                // -, B] gives A a span of 3. The first cell is never merged, even when empty.
                Cell lastCell = row.cells[0];
                for( int n = 1; n < row.cells.length; n++ )
                {
                    Cell cell = row.cells[n];
                    if( cell.getElements().isEmpty() )
                    {
                        // Empty cell - no real cell
                        lastCell.columnSpan++;
                        row.cells[n] = lastCell;
                    }
                    else
                    {
                        lastCell = cell;
                    }
                }
            }
        }

        return table;
    }

    /**
     * Add all elements to the correct cells.
     */
    public void distributeElements()
    {
        // Lines lying on a grid line are borders, not content. Lines of type Line that are under
        // 2.2 in either size are treated the same way when near a grid line. Other elements go to
        // the cell at the grid index of their center. getCell clamps indices past the last row or
        // column.
        for( DrawableElement element : getElements() )
        {
            // Exclude superfluous line
            if( ( element.getType() == ElementType.LineHorizontal && rows.hasLineNear( element.getY() ) ) ||
                    element.getType() == ElementType.LineVertical && columns.hasLineNear( element.getX() ) ||
                    element.getType() == ElementType.Line &&
                            ( element.getBounds().getWidth() < 2.2 || element.getBounds().getHeight() < 2.2 ) &&
                            ( rows.hasLineNear( element.getY() ) || columns.hasLineNear( element.getX() ) ) )
            {
                continue;
            }

            Rectangle2D pos = LocationUtils.getNormedBounds( element );
            int x = columns.indexFor( pos.getCenterX() );
            int y = rows.indexFor( pos.getCenterY() );
            getCell( y, x ).getElements().add( element );
        }
    }

    /**
     * Get the bounds of a single grid cell.
     * @param row row index
     * @param column column index
     * @return bounds of the grid cell
     */
    public Rectangle2D getCellBounds( int row, int column )
    {
        double x1 = columns.get( column ).getPosition();
        double x2 = columns.get( column + 1 ).getPosition();
        double y1 = rows.get( row ).getPosition();
        double y2 = rows.get( row + 1 ).getPosition();
        return new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
    }

    /**
     * Set row and column grid for table.
     * @param columns columns to be set
     * @param rows rows to be set
     */
    public void setGrids( GridAxis columns, GridAxis rows )
    {
        this.columns = columns;
        this.rows = rows;
    }

    public List<LineShape> getHorizontalLines()
    {
        return horizontalLines;
    }

    public List<LineShape> getVerticalLines()
    {
        return verticalLines;
    }

    public GridAxis getColumns()
    {
        return columns;
    }

    /**
     * Initialize the rows of the table.
     * @param realRows number of rows
     * @param realColumns number of columns
     */
    public void initCells( int realRows, int realColumns )
    {
        // Each row spans from the first column line to line realColumns, so the grids need
        // realRows+1 and realColumns+1 lines. All cell slots stay null until addCell fills them.
        this.tableRows = new ArrayList<>( realRows );
        for( int y = 0; y < realRows; y++ )
        {
            double x1 = this.columns.get( 0 ).getPosition();
            double x2 = this.columns.get( realColumns ).getPosition();
            double y1 = this.rows.get( y ).getPosition();
            double y2 = this.rows.get( y + 1 ).getPosition();

            Row row = new Row( realColumns );
            row.bounds = new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
            this.tableRows.add( row );
        }
    }

    /**
     * Get the number of columns in the table.
     * @return number of columns
     */
    public int getColumnCount()
    {
        return this.columns.size() - 1;
    }

    /**
     * @return number of rows found
     */
    public int getRowCount()
    {
        return this.rows.size() - 1;
    }

    /**
     * @return number of rows finally in the table (consider merging e.g.)
     */
    public int getLogicalRowCount()
    {
        return tableRows != null ? tableRows.size() : getRowCount();
    }

    /**
     * First element in table.
     */
    public DrawableElement getFirstElement()
    {
        return getElements().get( 0 );
    }

    /**
     * Indicate a cell contains data.
     * @param row row is set row index
     * @param column column is set column index
     * @param rowSpan how many rows the cell occupies
     * @param columnSpan how many columns the cell occupies
     * @param color color of the cell
     */
    public Cell addCell( int row, int column, int rowSpan, int columnSpan, Color color )
    {
        if( this.tableRows == null )
        {
            throw new IllegalStateException( "Initialize the model before adding cells" );
        }
        Cell cell = new Cell( row, column, rowSpan, columnSpan, color );
        updateCellBounds( cell );
        // The same Cell instance is stored in every slot it covers, overwriting earlier content.
        // The row and column ranges must lie inside the initialized rows.
        for( int r = row; r < row + rowSpan; r++ )
        {
            for( int c = column; c < column + columnSpan; c++ )
            {
                tableRows.get( r ).setCell( c, cell );
            }
        }
        return cell;
    }

    /**
     * Compute the bounds of the cell from the grid.
     * @param cell cell to update
     */
    private void updateCellBounds( Cell cell )
    {
        double x1 = columns.get( cell.column ).getPosition();
        double x2 = columns.get( cell.column + cell.columnSpan ).getPosition();
        double y1 = rows.get( cell.row ).getPosition();
        double y2 = rows.get( cell.row + cell.rowSpan ).getPosition();

        cell.bounds = new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
    }

    /**
     * Find a cell specified by given row/column. Accounts for spanned cells.
     * @param row row index
     * @param col column index
     * @return found cell, or null
     */
    public Cell getCell( int row, int col )
    {
        // Indices past the end are clamped to the last row or column; negative indices are not.
        Row r = tableRows.get( Math.min( row, tableRows.size() - 1 ) );
        return r.getCell( Math.min( col, r.getCellCount() - 1 ) );
    }

    /**
     * Request to fetch cells of a certain row.
     * @param index index of row to get
     * @return row
     */
    public Row getRow( int index )
    {
        return tableRows.get( index );
    }

    /**
     * @return list of the cells that start in the row
     */
    public List<Cell> getRowCells( int row )
    {
        int length = getColumnCount();
        List<Cell> result = new ArrayList<>( length );
        for( int n = 0; n < length; n++ )
        {
            // Keeps only cells whose row and column both match the slot, so spanning cells reached
            // from other slots are skipped. Every slot must hold a cell.
            Cell cell = getCell( row, n );
            if( cell.getColumn() == n && cell.row == row )
            {
                result.add( cell );
            }
        }
        return result;
    }

    /**
     * @return all elements of the cells, without the header rows if the table is tolerant
     */
    public List<DrawableElement> getAllElements()
    {
        List<DrawableElement> allElements = new ArrayList<>();
        // Each cell's elements are added once, at its top-left slot.
        for( int r = isTolerant() ? getHeaderRows() : 0; r < tableRows.size(); r++ )
        {
            Row row = tableRows.get( r );
            for( int c = 0; c < row.getCellCount(); c++ )
            {
                Cell cell = row.getCell( c );
                if( cell.getColumn() == c && cell.row == r )
                {
                    allElements.addAll( cell.getElements() );
                }
            }
        }
        return allElements;
    }

    /**
     * @return number of rows that can represent a row header
     */
    public int getHeaderRows()
    {
        // A value set by setMinimumRows, including 0, takes precedence. Otherwise the result is
        // the deepest row reached by a cell starting in row 0, at least 1; a row-0 cell with row
        // span 3 gives 3.
        if( minimumRows >= 0 )
        {
            return minimumRows;
        }
        int result = 1;
        for( int r = 0; r < tableRows.size(); r++ )
        {
            Row row = tableRows.get( r );
            for( int c = 0; c < row.getCellCount(); c++ )
            {
                if( row.getCell( c ).row == 0 )
                {
                    result = Math.max( result, r + 1 );
                }
            }
        }
        return result;
    }

    public void setMinimumRows( int numberOfRows )
    {
        minimumRows = numberOfRows;
    }

    /**
     * Check if the given line is connected to the table and can be added.
     * @param line line to check
     * @param builder builder used to verify line
     * @return anchor validation result
     */
    public boolean isConnected( LineShape line, GridBuilder builder )
    {
        Line2D lin = line.getLine();
        double tolerance = 2.2;
        double x1 = lin.getX1();
        double y1 = lin.getY1();
        double x2 = lin.getX2();
        double y2 = lin.getY2();

        // Normalize points to avoid prior knowledge about axis
        if( x1 > x2 )
        {
            double x1_ = x2;
            x2 = x1;
            x1 = x1_;
        }
        if( y1 > y2 )
        {
            double y1_ = y2;
            y2 = y1;
            y1 = y1_;
        }

        // Check if line is horizontal, and acquire left/right anchors
        GridLine ank1;
        GridLine ank2;
        // A line counts as horizontal only if its y values are exactly equal; everything else is
        // treated as vertical.
        boolean horizontal = ( y2 - y1 ) == 0;
        if( horizontal )
        {
            // Non-strict mode passes requireBothAnchors to isSpanValid, so both ends must already
            // be near grid lines. Strict mode accepts one anchored end.
            if( Math.abs( x1 - bounds.getX() ) < tolerance && Math.abs( x2 - bounds.getMaxX() ) < tolerance )
            {
                // Lines over entire tables width are regarded as boundary
                return true;
            }

            // Verify spanned grid lines using simple search
            if( !isSpanValid( x1, x2, columns, !builder.isStrict() ) )
            {
                return false;
            }

            ank1 = columns.lineAt( x1 );
            ank2 = columns.lineAt( x2 );
        }
        else
        {
            if( Math.abs( y1 - bounds.getMinY() ) < tolerance && Math.abs( y2 - bounds.getMaxY() ) < tolerance )
            {
                // Lines over entire tables height are regarded as boundary
                return true;
            }

            if( !isSpanValid( y1, y2, rows, !builder.isStrict() ) )
            {
                return false;
            }

            ank1 = rows.lineAt( y1 );
            ank2 = rows.lineAt( y2 );
        }

        // Checks for anchors passed - use grid builder as it can try to add a line on its own
        if( builder.isStrict() )
        {
            // In strict mode this check also changes the builder: tryAddLine records the line and
            // stages its end points.
            return builder.tryAddLine( line );
        }

        // In non-strict mode an end is anchored if its grid line is a boundary or marked line, or
        // if it lies within 2.2 of any line crossing this one, whether used or not.
        boolean has1 = ank1 != null && ( ank1.isBoundary() || ank1.isMarked() );
        boolean has2 = ank2 != null && ( ank2.isBoundary() || ank2.isMarked() );
        Collection<LineShape> intersections = builder.getSearch( !horizontal )
                .getElementsInArea( LocationUtils.getNormedBounds( line ) );
        for( LineShape cl : intersections )
        {
            // Check if an end point touches a crossing line
            if( !has1 && cl.getLine().ptSegDist( x1, y1 ) < tolerance )
            {
                has1 = true;
            }
            if( !has2 && cl.getLine().ptSegDist( x2, y2 ) < tolerance )
            {
                has2 = true;
            }

            if( has1 && has2 )
            {
                break;
            }
        }

        // Connected if both end points are anchored
        return has1 && has2;
    }

    private boolean isSpanValid( double x1, double x2, GridAxis grid, boolean requireBothAnchors )
    {
        // With one anchored end, the other end is mapped to the nearest grid line; the tolerance
        // of 100000 reaches any line. If x1 is anchored at index 2, x2 must map to index 3 or
        // above. If x2 is anchored at index 3, x1 must map to index 1 or below.
        if( !requireBothAnchors )
        {
            // Retrieve anchors that might already be correct
            boolean ank1 = grid.hasLineNear( x1 );
            boolean ank2 = grid.hasLineNear( x2 );

            if( !ank1 && !ank2 )
            {
                // Neither end is anchored
                return false;
            }
            else if( ank1 && ank2 )
            {
                // Both ends are anchored
                return true;
            }

            int id1 = ank1 ? grid.indexOf( x1 ) : grid.findIndex( x1, 100000 );
            int id2 = ank2 ? grid.indexOf( x2 ) : grid.findIndex( x2, 100000 );
            if( ank1 )
            {
                // First anchor is set, second is missing, require second line to lie within the first segment
                if( id2 <= id1 )
                {
                    // Line is outside or partly outside the anchor
                    return false;
                }
            }
            else
            {
                // First anchor is missing, second is set, require second line to lie immediately before the second segment
                if( id1 + 1 >= id2 )
                {
                    // Line is outside or partly outside the anchor
                    return false;
                }
            }
        }
        else
        {
            // Both ends must lie on grid lines
            if( !grid.hasLineNear( x1 ) || !grid.hasLineNear( x2 ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the given elements are contained in the table, or if any spanning elements intersect with the table cells.
     * @param elements elements to check
     * @return true if spanning line was found, false if elements are regular to the table
     */
    public boolean intersectsGrid( Collection<DrawableElement> elements )
    {
        for( DrawableElement element : elements )
        {
            Rectangle2D area = LocationUtils.getNormedBounds( element );
            // Strict comparisons let elements touch a grid line, and the outer borders are tested
            // too. Example: an element from x=40 to 60 crosses a column line at 50, but not one at
            // 40.
            for( int c = 0; c < this.columns.size(); c++ )
            {
                GridLine line = this.columns.get( c );
                if( area.getX() < line.getPosition() && area.getMaxX() > line.getPosition() )
                {
                    return true;
                }
            }
            for( int r = 0; r < this.rows.size(); r++ )
            {
                GridLine line = this.rows.get( r );
                if( area.getY() < line.getPosition() && area.getMaxY() > line.getPosition() )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isCompatible( ScanTable table )
    {
        if( this.columns.size() != table.columns.size() )
        {
            return false;
        }

        if( !BaselineTableFilter.isApproximatelyEqual( this.bounds.getWidth(), table.bounds.getWidth() ) )
        {
            return false;
        }

        // Positions are compared after shifting by the difference of the left edges. For example,
        // tables at x=0 and x=50 with lines at 30 and 80 match.
        double offset = table.bounds.getMinX() - this.bounds.getMinX();
        for( int n = 0; n < this.columns.size(); n++ )
        {
            GridLine l1 = this.columns.get( n );
            GridLine l2 = table.columns.get( n );

            if( !BaselineTableFilter.isApproximatelyEqual( l1.getPosition(), l2.getPosition() - offset ) )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Determine whether this table can be deployed into the given column grid,
     *  without losing any column information. 
     * @param grid columns of other table
     * @return true if columns seem compatible
     */
    public boolean columnsFit( GridAxis grid )
    {
        for( int i = 0; i < this.columns.size(); i++ )
        {
            double columnPos = this.columns.get( i ).getPosition();
            // Every own column line needs a line in grid within 1.1; grid may have extra lines.
            if( grid.findIndex( columnPos, 1.1 ) < 0 )
            {
                return false;
            }
        }

        return true;
    }

    public double getRowHeight( int row )
    {
        // Measured from the table top, not from the row's own top. With row lines at 100, 120 and
        // 150, getRowHeight(1) is 50.
        return this.rows.get( row + 1 ).getPosition() - this.bounds.getY();
    }

    @Override
    public String toString()
    {
        return "Table [" + (int)this.bounds.getX() + ", " + (int)this.bounds.getY() + ", "
                + (int)this.bounds.getWidth() + ", " + (int)this.bounds.getHeight() + "]: "
                + ( getElements() != null ? Arrays.toString(
                                                            this.getElements().stream()
                                                                    .filter( e -> e.getType() == ElementType.TextWord )
                                                                    .toArray() )
                        : "empty" );
    }

    public List<DrawableElement> getExtraElements()
    {
        // A fresh empty list is returned when none is set, so additions to it are not kept.
        return extraElements != null ? extraElements : new ArrayList<>();
    }

    public void setExtraElements( List<DrawableElement> extraElements )
    {
        this.extraElements = extraElements;
    }

    public boolean isTolerant()
    {
        return tolerant;
    }

    public void setTolerant( boolean tolerant )
    {
        this.tolerant = tolerant;
    }

    public List<DrawableElement> getElements()
    {
        return elements;
    }

    public void setElements( List<DrawableElement> elements )
    {
        this.elements = elements;
    }

    public Rectangle2D getExpandedBounds()
    {
        return expandedBounds;
    }

    /**
     * Create a copy of this table.
     * @return copy of table
     */
    public ScanTable copy()
    {
        // Lines, candidates, elements and tableRows must all be set, because their lists are
        // copied. The grid axes are copied with GridAxis.copy.
        ScanTable table = new ScanTable( this.bounds );
        table.elements = new ArrayList<>( this.elements );
        table.expandedBounds = this.expandedBounds;
        table.minimumRows = this.minimumRows;
        table.tolerant = this.tolerant;
        table.clipArea = this.clipArea != null ? new Area( this.clipArea ) : null;
        table.extraElements = this.extraElements != null ? new ArrayList<>( this.extraElements ) : null;
        table.horizontalLines = new ArrayList<>( horizontalLines );
        table.horizontalCandidates = new ArrayList<>( horizontalCandidates );
        table.rows = this.rows.copy();
        table.verticalLines = new ArrayList<>( verticalLines );
        table.verticalCandidates = new ArrayList<>( verticalCandidates );
        table.columns = this.columns.copy();
        table.tableRows = new ArrayList<>( this.tableRows.size() );
        for( Row row : this.tableRows )
        {
            table.tableRows.add( row.copy() );
        }

        return table;
    }

    /**
     * Append the rows of the given table to this table.
     * @param other table to append
     * @param combineFirst whether the tables may be combined with a gap and differing columns
     */
    public void mergeTable( ScanTable other, boolean combineFirst )
    {
        // Without combineFirst, the tables must be compatible and the other table must start
        // where this table ends. With combineFirst, either column set must fit into the other,
        // and the other table may start anywhere at or below this table's bottom.
        if( ( !combineFirst && !this.isCompatible( other ) ) ||
                ( combineFirst && !this.columnsFit( other.columns ) && !other.columnsFit( this.columns ) ) )
        {
            throw new IllegalStateException( "Cannot merge tables: Columns are different" );
        }

        if( ( !combineFirst && !BaselineTableFilter.isApproximatelyEqual( this.bounds.getMaxY(), other.bounds.getMinY() ) )
                || ( combineFirst && this.bounds.getMaxY() > other.bounds.getMinY() ) )
        {
            throw new IllegalStateException( "Cannot merge tables: Gap too large" );
        }

        // When a gap remains, the other table's first row grid line gets an edge at this table's
        // bottom, and the cells of the other table's first row are recomputed.
        if( combineFirst && !BaselineTableFilter.isApproximatelyEqual( this.bounds.getMaxY(), other.bounds.getMinY() ) )
        {
            // Write separator line
            other.rows.get( 0 ).addEdge( this.bounds.getMaxY(), this.bounds.getWidth() );

            // Update bounds of the cells in the first row of the other table
            for( Cell cell : other.getRow( 0 ).getCells() )
            {
                other.updateCellBounds( cell );
            }
        }

        int copyColumns = other.getColumns().size();

        int localColumns = this.getColumns().size();
        // Both tables end up on the column grid with more lines; the table with fewer lines is
        // remapped onto it.
        if( localColumns != copyColumns )
        {
            // Adjust columns - replace current amount of columns for amount that is most specific
            if( localColumns > copyColumns )
            {
                // Adjust the other table
                remapColumns( other, this );
            }
            else
            {
                remapColumns( this, other );
            }
        }

        // Adjust rows
        this.getElements().addAll( other.getElements() );
        this.rows.adoptLines( other.rows );
        // Cells of the other table are renumbered at their top-left slot by the current row count
        // and recomputed against this table's grid. Its rows are moved, not copied, so the other
        // table changes too.
        int offset = this.tableRows.size();
        for( int r = 0; r < other.tableRows.size(); r++ )
        {
            Row row = other.tableRows.get( r );
            for( int c = 0; c < row.getCells().length; c++ )
            {
                Cell cell = row.getCell( c );
                if( cell.row == r && cell.column == c )
                {
                    cell.row += offset;
                    updateCellBounds( cell );
                }
            }
        }

        // Complete merge
        this.tableRows.addAll( other.tableRows );
        // The bounds become the union, expandedBounds is recomputed from them, and the cached row
        // height is dropped.
        Rectangle2D.union( this.bounds, other.bounds, this.bounds );
        setBounds( this.bounds );
        medianRowHeight = Double.NaN;
    }

    private static void remapColumns( ScanTable table, ScanTable columnSource )
    {
        // The given table takes over the column grid of columnSource. For each of its columns,
        // columnIndex and columnSpan give where it starts and how many columns of that grid it
        // covers. For example, lines at 0 and 100 over grid lines 0, 50 and 100 give index 0 and
        // span 2. Rows already at the grid's column count are left as they are.
        int[] columnSpan = new int[table.getColumnCount()];
        int[] columnIndex = new int[table.getColumnCount()];

        for( int i = 0; i < table.getColumnCount(); i++ )
        {
            GridLine g1 = table.columns.get( i );
            GridLine g2 = table.columns.get( i + 1 );
            int a = columnSource.getColumns().indexOf( g1.getPosition() );
            int b = columnSource.getColumns().indexOf( g2.getPosition() );
            columnIndex[i] = a;
            columnSpan[i] = b - a;
        }

        table.setGrids( columnSource.columns, table.rows );
        for( Row row : table.tableRows )
        {
            int columnCount = columnSource.getColumnCount();
            if( row.getCells().length == columnCount )
            {
                continue;
            }

            // Create new cells array
            Cell[] oldRow = row.getCells();
            Cell[] newRow = new Cell[columnCount];

            for( int n = 0; n < oldRow.length; n++ )
            {
                Cell cell = row.getCell( n );
                cell.column = columnIndex[n];
                cell.columnSpan = columnSpan[n];
                table.updateCellBounds( cell );
                for( int s = 0; s < cell.columnSpan; s++ )
                {
                    newRow[columnIndex[n] + s] = cell;
                }
            }
            row.cells = newRow;
        }
    }

    public boolean applyColumns( GridAxis newColumns )
    {
        // Fails without changes if any own column line has no match in newColumns. Otherwise each
        // column is mapped to a start index and span in newColumns, as in remapColumns.
        if( !columnsFit( newColumns ) )
        {
            // Fail!
            return false;
        }

        // Create remap data
        int[] columnSpan = new int[getColumnCount()];
        int[] columnIndex = new int[getColumnCount()];

        for( int i = 0; i < getColumnCount(); i++ )
        {
            GridLine g1 = this.columns.get( i );
            GridLine g2 = this.columns.get( i + 1 );
            int a = newColumns.indexOf( g1.getPosition() );
            int b = newColumns.indexOf( g2.getPosition() );
            columnIndex[i] = a;
            columnSpan[i] = b - a;
        }

        setGrids( newColumns, this.rows );
        for( Row row : this.tableRows )
        {
            int columnCount = newColumns.size() - 1;
            if( row.getCells().length == columnCount )
            {
                continue;
            }

            // Create new cells array
            Cell[] oldRow = row.getCells();
            Cell[] newRow = new Cell[columnCount];

            for( int n = 0; n < oldRow.length; n++ )
            {
                Cell cell = row.getCell( n );
                cell.column = columnIndex[n];
                cell.columnSpan = columnSpan[n];
                updateCellBounds( cell );
                for( int s = 0; s < cell.columnSpan; s++ )
                {
                    newRow[columnIndex[n] + s] = cell;
                }
            }
            row.cells = newRow;
        }

        return true;
    }
}
