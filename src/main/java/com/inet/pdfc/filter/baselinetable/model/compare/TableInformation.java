package com.inet.pdfc.filter.baselinetable.model.compare;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A table handed to the comparison: its rows of cells with their content, over one or more pages.
 */
public class TableInformation
{

    /**
     * How a cell spans the grid.
     */
    public enum CellType
    {
        none, horizontal, vertical, area, spanned
    }

    /**
     * A cell of the table with its content. A slot covered by a spanning cell is a cell of type spanned without
     * content.
     */
    public static class CellInfo extends DrawableElementXY
    {

        private final int row;

        private final int col;

        private final CellType type;

        private final Rectangle2D bounds;

        private final Color color;

        private final List<DrawableElement> content;

        /**
         * Create new cell.
         * @param row row index
         * @param col column index
         * @param type how the cell spans the grid
         * @param pageNr page index
         * @param bounds bounds of the cell
         * @param color color of the cell, or null
         * @param content elements in the cell
         * @param id ID of the cell
         */
        public CellInfo( int row, int col, CellType type, int pageNr, Rectangle2D bounds, Color color,
                         List<DrawableElement> content, ElementID id )
        {
            super( pageNr, id );
            this.row = row;
            this.col = col;
            this.type = type;
            this.bounds = bounds;
            this.color = color;
            this.content = content;
        }

        /**
         * @return elements in the cell
         */
        public List<DrawableElement> getContent()
        {
            return content;
        }

        @Override
        public ElementType getType()
        {
            return ElementType.InternalMarkup;
        }

        @Override
        public Rectangle2D getBounds()
        {
            return bounds;
        }

        @Override
        public String getLabel()
        {
            return ( row + ":" + col + " " + type + " "
                            + content.stream().map( DrawableElement::getLabel ).collect( Collectors.joining( " " ) ) ).trim();
        }

        @Override
        public int getCompareHash()
        {
            int hash = type.hashCode() + ( color != null ? color.getRGB() : 0 );
            for( DrawableElement element : content )
            {
                hash = hash * 31 + element.getCompareHash();
            }
            return hash;
        }
    }

    /**
     * A row of the table, with a cell for each column.
     */
    public static class RowInfo
    {

        private final List<CellInfo> cells;

        /**
         * Create new row.
         * @param pageNr page index
         * @param row row index on the page
         * @param bounds bounds of the row
         * @param cells cells of the row, one for each column
         * @param id ID of the row
         */
        public RowInfo( int pageNr, int row, Rectangle2D bounds, List<CellInfo> cells, ElementID id )
        {
            this.cells = cells;
        }

        /**
         * @return number of cells, spanned ones included
         */
        public int getCellCount()
        {
            return cells.size();
        }

        /**
         * @return cells of the row
         */
        public List<CellInfo> getCells()
        {
            return cells;
        }
    }

    /**
     * The cells of all rows, built on first use.
     */
    public static class Cache
    {

        private List<CellInfo> elements;

        /**
         * Drop the cells, so they are built again on next use.
         */
        public void invalidate()
        {
            elements = null;
        }
    }

    /**
     * Marks where the table starts or ends on a page.
     */
    public class Marker extends DrawableElementXY
    {

        private final boolean start;

        private final Rectangle2D bounds;

        private Marker( boolean start, int pageNr, ElementID id, Rectangle2D bounds )
        {
            super( pageNr, id );
            this.start = start;
            this.bounds = bounds;
        }

        /**
         * @return true at the start of the table, false at its end
         */
        public boolean isStart()
        {
            return start;
        }

        /**
         * @return the table
         */
        public TableInformation getTableInformation()
        {
            return TableInformation.this;
        }

        @Override
        public ElementType getType()
        {
            return ElementType.InternalMarkup;
        }

        @Override
        public Rectangle2D getBounds()
        {
            return bounds;
        }

        @Override
        public String getLabel()
        {
            return start ? "Table start" : "Table end";
        }

        @Override
        public int getCompareHash()
        {
            return start ? 1 : 2;
        }
    }

    private final List<RowInfo> rows = new ArrayList<>();

    private final Map<Integer, ElementID> tableIds = new HashMap<>();

    private final Cache cache = new Cache();

    private final int firstPage;

    private int lastPage;

    /**
     * Create new empty table.
     * @param pageNr page on which the table starts
     */
    public TableInformation( int pageNr )
    {
        firstPage = pageNr;
        lastPage = pageNr;
    }

    /**
     * Append rows to the table.
     * @param newRows rows to append
     * @param config compares the rows
     * @param ignoreRepeatingHeader true to skip a first row that holds the same content as the first row of the table
     * @param pageNr page of the rows, the last page of the table from now on
     * @param tableId ID of the table on that page
     * @return this, or null if a row has another cell count than the columns of the table
     */
    public TableInformation addRows( List<RowInfo> newRows, TableComparisonConfig config, boolean ignoreRepeatingHeader,
                                     int pageNr, ElementID tableId )
    {
        int skip = 0;
        if( !rows.isEmpty() )
        {
            for( RowInfo row : newRows )
            {
                if( row.getCellCount() != getColumnCount() )
                {
                    return null;
                }
            }
            if( ignoreRepeatingHeader && !newRows.isEmpty() && config.isSameContent( rows.get( 0 ), newRows.get( 0 ) ) )
            {
                skip = 1;
            }
        }
        rows.addAll( newRows.subList( skip, newRows.size() ) );
        tableIds.put( pageNr, tableId );
        lastPage = pageNr;
        return this;
    }

    /**
     * @return cells of all rows, row by row
     */
    public List<CellInfo> getElements()
    {
        if( cache.elements == null )
        {
            cache.elements = rows.stream().flatMap( row -> row.getCells().stream() ).collect( Collectors.toList() );
        }
        return cache.elements;
    }

    /**
     * @return cache of the cells, to invalidate after rows were added
     */
    public Cache getCache()
    {
        return cache;
    }

    /**
     * Create a marker for the start or the end of the table on a page.
     * @param start true for the start, false for the end
     * @param pageNr page index
     * @return marker with the bounds of the table's cells on that page
     */
    public DrawableElement createMarker( boolean start, int pageNr )
    {
        List<CellInfo> cells = getElements().stream().filter( cell -> cell.getPageIndex() == pageNr )
                        .collect( Collectors.toList() );
        return new Marker( start, pageNr, tableIds.get( pageNr ), LocationUtils.getJoinedBounds( cells ) );
    }

    /**
     * @return rows of the table
     */
    public List<RowInfo> getRows()
    {
        return rows;
    }

    /**
     * @return number of rows
     */
    public int getRowCount()
    {
        return rows.size();
    }

    /**
     * @return number of cells in the first row, 0 if the table is empty
     */
    public int getColumnCount()
    {
        return rows.isEmpty() ? 0 : rows.get( 0 ).getCellCount();
    }

    /**
     * @return page on which the table starts
     */
    public int getFirstPage()
    {
        return firstPage;
    }

    /**
     * @return page on which the table ends
     */
    public int getLastPage()
    {
        return lastPage;
    }

    /**
     * @param col column index
     * @return left position of that cell of the first row
     */
    public double getColumnPosition( int col )
    {
        return rows.get( 0 ).getCells().get( col ).getBounds().getX();
    }
}
