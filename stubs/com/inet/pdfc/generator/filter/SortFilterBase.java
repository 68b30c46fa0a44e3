// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.Pair;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the sort filters: keeps the profile and the page sizes seen in analyze.
 */
public abstract class SortFilterBase implements ISortFilter {

    private final String name;

    private IProfile profile;

    private final Pair<Map<Integer, Dimension>> pageSizes = new Pair<>( new HashMap<>(), new HashMap<>() );

    /**
     * @param name the name of the filter
     */
    protected SortFilterBase( String name ) {
        this.name = name;
    }

    @Override
    public ISortFilter setProfile( IProfile profile ) {
        this.profile = profile;
        return this;
    }

    @Override
    public void analyze( int pageNr, Dimension pageSize, List<DrawableElement> pageElements, boolean isFirst ) {
        pageSizes.get( isFirst ).put( pageNr, pageSize );
    }

    /**
     * @param pageNr the page index
     * @param isFirst true for the first document
     * @return the size given to analyze for that page, null if it was not analyzed
     */
    protected Dimension getPageSize( int pageNr, boolean isFirst ) {
        return pageSizes.get( isFirst ).get( pageNr );
    }

    @Override
    public String toString() {
        return name;
    }
}
