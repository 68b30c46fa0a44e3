// Stand-in for the host program (the PDF comparison program that loads this plug-in): just enough to run the plug-in.
package com.inet.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the extensions that plug-ins register, by type and name.
 */
public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private final Map<Class<?>, Map<String, Object>> extensions = new HashMap<>();

    /**
     * @return the manager of the running host
     */
    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param type the type of the extension
     * @param name the name of the extension
     * @param extension the extension; it replaces one of the same type and name
     * @param <T> the type of the extension
     */
    public synchronized <T> void register( Class<T> type, String name, T extension ) {
        extensions.computeIfAbsent( type, key -> new HashMap<>() ).put( name, extension );
    }

    /**
     * @param type the type of the extension
     * @param name the name of the extension
     * @param nullIfMissing true to return null if none is registered
     * @param <T> the type of the extension
     * @return the extension
     * @throws IllegalStateException if none is registered and nullIfMissing is false
     */
    public synchronized <T> T getSingleInstanceByName( Class<T> type, String name, boolean nullIfMissing ) {
        Object extension = extensions.getOrDefault( type, Map.of() ).get( name );
        if( extension == null && !nullIfMissing ) {
            throw new IllegalStateException( "No " + type.getSimpleName() + " registered as " + name );
        }
        return type.cast( extension );
    }
}
