// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.pdfc.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A profile of its own values; keys it lacks are looked up in the parent profile.
 */
public class DefaultProfile implements IProfile {

    private final IProfile parent;

    private final Map<String, String> values = new HashMap<>();

    /**
     * Creates a profile without a parent.
     */
    public DefaultProfile() {
        this( null );
    }

    /**
     * @param parent the profile to fall back to, may be null
     */
    public DefaultProfile( IProfile parent ) {
        this.parent = parent;
    }

    /**
     * @param key the key
     * @param value the value
     */
    public void putValue( String key, String value ) {
        values.put( key, value );
    }

    @Override
    public String getString( String key ) {
        String value = values.get( key );
        if( value != null ) {
            return value;
        }
        return parent != null ? parent.getString( key ) : "";
    }

    @Override
    public boolean getBool( String key ) {
        return Boolean.parseBoolean( getString( key ) );
    }

    @Override
    public double getDouble( String key ) {
        String value = getString( key );
        return value.isEmpty() ? 0 : Double.parseDouble( value );
    }
}
