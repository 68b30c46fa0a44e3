// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;

import java.awt.Dimension;
import java.util.List;

/**
 * A filter that sorts or changes the elements of each page before they are compared. The host first analyzes every
 * page of a document, then sorts or filters each page.
 */
public interface ISortFilter {

    /**
     * @param profile the settings of the comparison
     * @return this filter
     */
    ISortFilter setProfile( IProfile profile );

    /**
     * Looks at a page before any page is sorted or filtered.
     *
     * @param pageNr the page index
     * @param pageSize the size of the page
     * @param pageElements the elements of the page
     * @param isFirst true for the first document, false for the second
     */
    void analyze( int pageNr, Dimension pageSize, List<DrawableElement> pageElements, boolean isFirst );

    /**
     * @param pageNr the page index
     * @param pageElements the elements of the page
     * @param isFirst true for the first document, false for the second
     * @param diffGroups the differences found so far, may be null
     * @return the elements of the page to compare
     */
    List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> pageElements, boolean isFirst,
                                            List<CompareDiffGroup> diffGroups );

    /**
     * @return the highlights the filter wants shown, null if none
     */
    HighlightData getHighlightProvider();

    /**
     * @param profile the new settings of the comparison
     */
    void reInit( IProfile profile );
}
