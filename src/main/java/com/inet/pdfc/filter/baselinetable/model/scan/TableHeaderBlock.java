package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.model.DrawableElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of a repeated table header that was removed from a page, with the first and the last element of the
 * table body below it.
 */
public class TableHeaderBlock
{

    private final int pageNr;

    private final List<DrawableElement> elements = new ArrayList<>();

    private DrawableElement startElement;

    private DrawableElement endElement;

    /**
     * Create new header block.
     * @param pageNr page of the header
     */
    public TableHeaderBlock( int pageNr )
    {
        this.pageNr = pageNr;
    }

    /**
     * @return elements of the header, modifiable
     */
    public List<DrawableElement> getElements()
    {
        return elements;
    }

    /**
     * @param startElement first element of the table body
     */
    public void setStartElement( DrawableElement startElement )
    {
        this.startElement = startElement;
    }

    /**
     * @param endElement last element of the table body
     */
    public void setEndElement( DrawableElement endElement )
    {
        this.endElement = endElement;
    }
}
