// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.message;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * Areas that a filter wants shown on the pages of both documents.
 */
public interface HighlightData {

    /**
     * @return the highlights of the first document by page index
     */
    Map<Integer, List<Highlight>> getFirst();

    /**
     * @return the highlights of the second document by page index
     */
    Map<Integer, List<Highlight>> getSecond();

    /**
     * A marked area of a page.
     */
    class Highlight {

        /**
         * How an area is drawn.
         */
        public enum Appearance {
            FILLED_RECTANGLE
        }

        private final int x;

        private final int y;

        private final int width;

        private final int height;

        private final String label;

        private final Appearance appearance;

        private final Color color;

        /**
         * @param x the left of the area
         * @param y the top of the area
         * @param width the width of the area
         * @param height the height of the area
         * @param label what the area is
         * @param appearance how the area is drawn
         * @param color the color of the area
         */
        public Highlight( int x, int y, int width, int height, String label, Appearance appearance, Color color ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.appearance = appearance;
            this.color = color;
        }

        @Override
        public String toString() {
            return label + " [" + x + ", " + y + ", " + width + ", " + height + "] " + appearance + " #"
                   + Integer.toHexString( color.getRGB() & 0xFFFFFF );
        }
    }
}
