package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.plugin.PluginLogger;
import com.inet.plugin.ServerPluginManager;

/**
 * The plug-in: registers the {@link BaselineTableFilter} with the host.
 */
public class BaselineTablePlugin {

  /**
   * Logger of the plug-in.
   */
  public static final PluginLogger LOGGER = new PluginLogger("BaselineTable");

  /**
   * Profile key: true to remove the header of a table that is repeated on the following page.
   */
  public static final String TABLE_IGNORE_REPEATING_HEADER = "TABLE_IGNORE_REPEATING_HEADER";

  /**
   * Profile key: the share of the elements above a continued table that may differ from those above it on the
   * previous page, for them still to count as its repeated caption.
   */
  public static final String TABLE_HEADER_DIFF_RATIO = "TABLE_HEADER_DIFF_RATIO";

  /**
   * Registers the factory of the filter under the name BASELINETABLE.
   *
   * @param manager the plug-in manager of the host
   */
  public void registerExtensions(ServerPluginManager manager) {
    manager.register(ISortFilterFactory.class, "BASELINETABLE", profile -> new BaselineTableFilter().setProfile(profile));
  }
}
