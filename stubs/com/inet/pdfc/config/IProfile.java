// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.config;

/**
 * The settings of a comparison, by key.
 */
public interface IProfile {

    /**
     * @param key the key
     * @return the value, false if absent
     */
    boolean getBool( String key );

    /**
     * @param key the key
     * @return the value, 0 if absent
     */
    double getDouble( String key );

    /**
     * @param key the key
     * @return the value, an empty string if absent
     */
    String getString( String key );
}
