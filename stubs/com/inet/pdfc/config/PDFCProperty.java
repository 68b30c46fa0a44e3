// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.config;

/**
 * Keys of the host's profile settings.
 */
public class PDFCProperty {

    /**
     * How documents are compared, for example CONTINUOUS.
     */
    public static final String CONTINUOUS_COMPARE = "CONTINUOUS_COMPARE";

    /**
     * The names of the active filters, separated by commas.
     */
    public static final String FILTERS = "FILTERS";
}
