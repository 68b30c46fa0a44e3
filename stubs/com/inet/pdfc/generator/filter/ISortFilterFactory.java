// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.IProfile;

/**
 * Creates the sort filter that a plug-in registers under a name.
 */
public interface ISortFilterFactory {

    /**
     * @param profile the settings of the comparison
     * @return a new filter with the settings applied
     */
    ISortFilter createInstance( IProfile profile );
}
