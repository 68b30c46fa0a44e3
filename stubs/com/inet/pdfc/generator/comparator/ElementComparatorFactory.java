// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.comparator;

import com.inet.pdfc.config.IProfile;

/**
 * Creates the element comparator for a profile.
 */
public class ElementComparatorFactory {

    /**
     * @param profile the settings of the comparison
     * @return a comparator that finds elements equal when their type and compare hash match
     */
    public static IElementComparator createComparator( IProfile profile ) {
        return ( first, second ) -> first.getType() == second.getType() && first.getCompareHash() == second.getCompareHash();
    }
}
