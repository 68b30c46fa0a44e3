// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.model;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The ID of an element: its path in the document's element tree, for example 3.1.0.
 */
public class ElementID {

    /**
     * An ID for elements that are not part of a document.
     */
    public static final ElementID DUMMY = new ElementID();

    private final int[] path;

    /**
     * @param path the indices from the root of the tree
     */
    public ElementID( int... path ) {
        this.path = path;
    }

    /**
     * @return the ID of the first child
     */
    public ElementID getDescendant() {
        int[] child = Arrays.copyOf( path, path.length + 1 );
        return new ElementID( child );
    }

    /**
     * @return the ID of the next sibling
     */
    public ElementID getNext() {
        int[] next = path.clone();
        next[next.length - 1]++;
        return new ElementID( next );
    }

    @Override
    public String toString() {
        return Arrays.stream( path ).mapToObj( String::valueOf ).collect( Collectors.joining( "." ) );
    }
}
