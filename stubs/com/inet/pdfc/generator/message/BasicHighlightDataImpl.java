// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.message;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Highlights of a filter, kept per page of each document.
 */
public class BasicHighlightDataImpl implements HighlightData {

    private final String name;

    private final Map<Integer, List<Highlight>> first = new TreeMap<>();

    private final Map<Integer, List<Highlight>> second = new TreeMap<>();

    /**
     * @param name the name of the filter the highlights come from
     */
    public BasicHighlightDataImpl( String name ) {
        this.name = name;
    }

    @Override
    public Map<Integer, List<Highlight>> getFirst() {
        return first;
    }

    @Override
    public Map<Integer, List<Highlight>> getSecond() {
        return second;
    }

    @Override
    public String toString() {
        return name + ": " + first + " / " + second;
    }
}
