package com.inet.pdfc.filter.baselinetable.layout;

import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.ElementSearch;

import java.awt.Dimension;
import java.util.List;

/**
 * {@link TableLayout}s modify a list of tables of a baseline.
 *
 */
public interface TableLayout {

    /**
     * Called to apply layout corrections for baseline sorted tables.
     *
     * @param tables the tables to layout
     * @param textSearch the search for the elements of the page
     * @param pageSize the size of the page
     * @return the list of tables
     */
    List<ScanTable> layout( List<ScanTable> tables, ElementSearch<DrawableElement> textSearch, Dimension pageSize );
}
