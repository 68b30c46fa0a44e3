// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.generator.model;

/**
 * A group of differences found by the comparison; the plug-in only passes lists of it on.
 */
public class CompareDiffGroup {
}
