// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.model.forms;

import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

/**
 * A straight line drawn on a page, stroked or filled.
 */
public class LineShape extends DrawableElementXY {

    private final Line2D line;

    private final Paint fillPaint;

    private final Paint strokePaint;

    private final BasicStroke stroke;

    /**
     * @param line the line
     * @param fillPaint the fill paint, null if none
     * @param strokePaint the stroke paint, null if the line is not stroked
     * @param stroke the stroke
     * @param pageIndex the index of the page
     * @param id the ID of the element
     */
    public LineShape( Line2D line, Paint fillPaint, Paint strokePaint, BasicStroke stroke, int pageIndex, ElementID id ) {
        super( pageIndex, id );
        this.line = line;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
        this.stroke = stroke;
    }

    @Override
    public ElementType getType() {
        if( line.getY1() == line.getY2() ) {
            return ElementType.LineHorizontal;
        }
        return line.getX1() == line.getX2() ? ElementType.LineVertical : ElementType.Line;
    }

    @Override
    public Rectangle2D getBounds() {
        return line.getBounds2D();
    }

    @Override
    public String getLabel() {
        return "line " + (int)getLineLength();
    }

    @Override
    public int getCompareHash() {
        return Objects.hash( getType(), Math.round( getLineLength() ) );
    }

    public double getX1() {
        return line.getX1();
    }

    public double getX2() {
        return line.getX2();
    }

    public double getY1() {
        return line.getY1();
    }

    public double getY2() {
        return line.getY2();
    }

    public Line2D getLine() {
        return line;
    }

    public double getLineLength() {
        return line.getP1().distance( line.getP2() );
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    @Override
    public Paint getFillPaint() {
        return fillPaint;
    }
}
