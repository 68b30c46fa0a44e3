// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.continuous.structure;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A tagged structure of the document, such as a table, that groups its child elements.
 */
public class StructureElement extends DrawableElementXY {

    private final ElementType type;

    private final List<DrawableElement> children;

    /**
     * @param type the type, Table or LayoutGroup
     * @param pageIndex the index of the page
     * @param id the ID of the element
     * @param children the child elements, kept as given
     */
    public StructureElement( ElementType type, int pageIndex, ElementID id, List<DrawableElement> children ) {
        super( pageIndex, id );
        this.type = type;
        this.children = children;
    }

    /**
     * @return the live list of the child elements
     */
    public List<DrawableElement> getChildren() {
        return children;
    }

    @Override
    public ElementType getType() {
        return type;
    }

    @Override
    public Rectangle2D getBounds() {
        return LocationUtils.getJoinedBounds( children );
    }

    @Override
    public String getLabel() {
        return type + " of " + children.size() + " children";
    }

    @Override
    public int getCompareHash() {
        return type.hashCode() + children.size();
    }
}
