package com.inet.pdfc.filter.baselinetable.model.compare;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.model.DrawableElement;

import java.util.List;

/**
 * Compares rows of tables with the element comparator of a profile.
 */
public class TableComparisonConfig
{

    private final IElementComparator comparator;

    /**
     * Create new configuration.
     * @param profile profile of the comparison
     */
    public TableComparisonConfig( IProfile profile )
    {
        comparator = ElementComparatorFactory.createComparator( profile );
    }

    /**
     * Check if two rows hold the same content, cell by cell.
     * @param first a row
     * @param second another row
     * @return true if both have the same number of cells and each cell holds equal elements in the same order
     */
    public boolean isSameContent( TableInformation.RowInfo first, TableInformation.RowInfo second )
    {
        if( first.getCellCount() != second.getCellCount() )
        {
            return false;
        }
        for( int c = 0; c < first.getCellCount(); c++ )
        {
            List<DrawableElement> a = first.getCells().get( c ).getContent();
            List<DrawableElement> b = second.getCells().get( c ).getContent();
            if( a.size() != b.size() )
            {
                return false;
            }
            for( int n = 0; n < a.size(); n++ )
            {
                if( !comparator.isEqual( a.get( n ), b.get( n ) ) )
                {
                    return false;
                }
            }
        }
        return true;
    }
}
