// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.model.forms;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * The paint of a line that separates two differently painted areas. The front is the side above a horizontal line
 * and left of a vertical one.
 */
public class TwoSidedPaint implements Paint {

    private final Paint front;

    private final Paint back;

    /**
     * @param front the paint above or left of the line, null if none
     * @param back the paint below or right of the line, null if none
     */
    public TwoSidedPaint( Paint front, Paint back ) {
        this.front = front;
        this.back = back;
    }

    /**
     * @param isFront true for the front, false for the back
     * @return the paint of that side, null if none
     */
    public Paint getPaint( boolean isFront ) {
        return isFront ? front : back;
    }

    /**
     * @return the front paint, or the back paint if there is no front
     */
    public Paint getAny() {
        return front != null ? front : back;
    }

    @Override
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
                                       RenderingHints hints ) {
        return getAny().createContext( cm, deviceBounds, userBounds, xform, hints );
    }

    @Override
    public int getTransparency() {
        return getAny().getTransparency();
    }
}
