/*
 * Finds tables drawn with horizontal and vertical lines on each page and, while sorting, replaces
 * the elements inside them with table structure markers built from a TableInformation. Both
 * analyze and sortOrFilterPage keep usable lines, merge nearby ones with a LineCombineSorter,
 * search rectangles with findTables, prune overlapping and edge tables, try to extend bounds, then
 * compute cells and run the layout steps. analyze does this only when a HEADERFOOTER filter is
 * configured and leaves TableAreaMarker elements, which sortOrFilterPage strips again. Per-side
 * Pair fields carry the table that ended the previous page, so a following table can merge rows
 * and drop a repeated header. setProfile must run first because it creates the comparator and
 * comparison config.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.layout.BaselineColumnLayout;
import com.inet.pdfc.filter.baselinetable.layout.RowFillLayout;
import com.inet.pdfc.filter.baselinetable.layout.TableLayout;
import com.inet.pdfc.filter.baselinetable.model.compare.TableComparisonConfig;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation;
import com.inet.pdfc.filter.baselinetable.model.scan.ScanTable;
import com.inet.pdfc.filter.baselinetable.model.scan.TableHeaderBlock;
import com.inet.pdfc.filter.baselinetable.utils.RowColumnKey;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight.Appearance;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sort filter that detects tables formed by lines.
 */
public class BaselineTableFilter extends SortFilterBase {

  /**
   * Per-side highlight store keyed by page number; createHighlightList puts a fresh list for a
   * page, so a later pass over the same page replaces the earlier highlights.
   */
  private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl("BASELINETABLE");

  /**
   * Defaults to true but setProfile always overwrites it from TABLE_IGNORE_REPEATING_HEADER.
   */
  private boolean ignoreRepeatingHeader = true;

  /**
   * Table that ended the previous page of each side. It is cleared in sortOrFilterPage only after
   * the early returns, so a page with too few lines leaves the earlier value in place; it is set
   * again only when a page ends with a table or marker.
   */
  private Pair<ScanTable> previousTables = new Pair<>();

  /**
   * TableInformation matching previousTables; a table on the next page can append its rows to it
   * instead of starting a new table.
   */
  private Pair<TableInformation> previousTableInfo = new Pair<>();

  /**
   * Per side, page number to header rectangles of tables whose header layout matched the preceding
   * table; filled only when repeating headers are ignored.
   */
  private Pair<Map<Integer, List<Rectangle2D>>> tableAreas = new Pair<>(new HashMap<>(), new HashMap<>());

  /**
   * Header blocks removed from continued tables, per side; additions are made while holding the
   * list's monitor.
   */
  private Pair<List<TableHeaderBlock>> removedHeaderBlocks =
      new Pair<List<TableHeaderBlock>>(new ArrayList<>(), new ArrayList<>());

  /**
   * Built in setProfile from the profile with continuous comparison forced on; it decides element
   * equality for header layout checks and tail matching, so those fail with a NullPointerException
   * if setProfile was never called.
   */
  private transient IElementComparator elementComparator;

  /**
   * Passed to TableInformation.addRows whenever rows are added or merged.
   */
  private transient TableComparisonConfig tableInfoComparison;

  /**
   * Optional filter that orders the content of every cell in buildTableInformation; it stays unset
   * when the plugin lookup throws IllegalStateException.
   */
  private transient ISortFilter tableSortFilter;

  /**
   * Acceptance ratio for countMatchingTailRows: both the highest share of mismatches tolerated
   * while matching and the highest share of unmatched elements above the table.
   */
  private double headerDiffRatio;

  /**
   * True when the FILTERS profile value contains HEADERFOOTER; it gates all work in analyze and
   * the marker removal at the start of sortOrFilterPage.
   */
  private boolean headerFooterEnabled;

  /**
   * Color of the table definition rectangle
   */
  public static final Color TABLE_COLOR = Color.ORANGE;

  /**
   * Layouts run in insertion order on every page after the elements were distributed to cells.
   */
  private List<TableLayout> layoutSteps = new ArrayList<>();

  /**
   * Constructs a new BaselineTableFilter.
   */
  public BaselineTableFilter() {
    // Registers the filter under the same name that the highlight data uses.
    super("BASELINETABLE");

    // Column layout is added first, so it runs before the row fill layout on each page.
    layoutSteps.add(new BaselineColumnLayout());
    layoutSteps.add(new RowFillLayout());
  }

  @Override
  public ISortFilter setProfile(IProfile profile) {
    // Base settings first; the fields below are derived from the same profile.
    super.setProfile(profile);
    ignoreRepeatingHeader = profile.getBool(BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER);
    headerDiffRatio = profile.getDouble(BaselineTablePlugin.TABLE_HEADER_DIFF_RATIO);

    // The comparator is created from a DefaultProfile wrapping the given one with
    // CONTINUOUS_COMPARE set to CONTINUOUS; the given profile itself is not written to.
    DefaultProfile mixProfile = new DefaultProfile(profile);
    mixProfile.putValue(PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS");
    elementComparator = ElementComparatorFactory.createComparator(mixProfile);
    tableInfoComparison = new TableComparisonConfig(profile);

    // Looks up the single sort filter factory registered under the name "type"; if the lookup
    // fails, the exception is only logged and table cells are left unsorted.
    try {
      tableSortFilter = ServerPluginManager.getInstance()
          .getSingleInstanceByName(ISortFilterFactory.class, "type", false)
          .createInstance(profile);
    } catch (IllegalStateException e) {
      BaselineTablePlugin.LOGGER.warn(e);
    }
    // A plain substring test, so any FILTERS value containing HEADERFOOTER enables the analyze
    // pass.
    headerFooterEnabled = profile.getString(PDFCProperty.FILTERS).contains("HEADERFOOTER");
    // Returns this so calls can be chained.
    return this;
  }

  /**
   * Runs the sort filter exclusively to analyze the page content.
   *
   * @param pageNr the page index
   * @param pageSize the size of the page from the PDF
   * @param pageElements the list of page elements
   * @param isFirst true if first page
   */
  @Override
  @SuppressWarnings("unchecked")
  public void analyze(int pageNr, Dimension pageSize, @Nonnull List<DrawableElement> pageElements, boolean isFirst) {
    // Base analysis runs even when the table analysis below is skipped.
    super.analyze(pageNr, pageSize, pageElements, isFirst);

    // Without the HEADERFOOTER filter nothing is added to the page, so sortOrFilterPage finds no
    // markers to remove.
    if (!headerFooterEnabled) {
      return;
    }

    // Page size of the side being analysed, used to reject white lines outside the page.
    Dimension pagesize = getPageSize(pageNr, isFirst);
    // The unchecked double cast relies on every element typed LineHorizontal being a LineShape.
    List<LineShape> horizontalLines = (List<LineShape>) (List<?>)
        pageElements.stream().filter(e -> isUsableLine(e, pagesize, ElementType.LineHorizontal)).collect(Collectors.toList());
    // A table needs at least a top and a bottom line, so fewer than two horizontal lines cannot
    // form one.
    if (horizontalLines.size() < 2) {
      return;
    }

    List<LineShape> verticalLines = (List<LineShape>) (List<?>)
        pageElements.stream().filter(e -> isUsableLine(e, pagesize, ElementType.LineVertical)).collect(Collectors.toList());
    if (verticalLines.size() < 2) {
      return;
    }

    // Try to combine similar lines that are close to each other

    LineCombineSorter sorter = createLineSorter(pageNr, pageElements, isFirst, pagesize);

    // Copies are passed so the sorter can merge and reorder without touching the raw line lists,
    // which are still filtered below.
    List<LineShape> combinedHorizontal = sorter.sortOrFilterPage(pageNr, new ArrayList<>(horizontalLines), isFirst, null);
    List<LineShape> combinedVertical = sorter.sortOrFilterPage(pageNr, new ArrayList<>(verticalLines), isFirst, null);

    List<LineShape> longHorizontal = horizontalLines.stream().filter(s -> s.getBounds().getWidth() > 10).collect(Collectors.toList());
    if (horizontalLines.size() < 2) {
      return;
    }
    // Only consider long horizontal lines when forming the table
    List<LineShape> longCombinedHorizontal = combinedHorizontal.stream().filter(s -> s.getBounds().getWidth() > 10).collect(Collectors.toList());

    // Only consider tall vertical lines when forming the table
    List<LineShape> tallVertical = verticalLines.stream().filter(s -> s.getBounds().getHeight() > 5).collect(Collectors.toList());

    if (verticalLines.size() < 2) {
      return;
    }
    List<LineShape> tallCombinedVertical = combinedVertical.stream().filter(s -> s.getBounds().getHeight() > 5).collect(Collectors.toList());

    // Need at least two lines in each direction
    if (tallCombinedVertical.size() < 2 || longCombinedHorizontal.size() < 2) {
      return;
    }
    // The raw lists are used later to extend table bounds, so they also need two lines in each
    // direction.
    if (longHorizontal.size() < 2 || tallVertical.size() < 2) {
      return;
    }

    // Build a search object. This data structure is helpful to find
    // elements quickly in a certain area.
    ElementSearch<DrawableElement> pageItems = new ElementSearch<>(new Rectangle(getPageSize(pageNr, isFirst)));
    // Index of page items for area lookups; lines and images go through isUsableLine with their
    // own type, which only rejects white elements lying partly outside the page.
    for (DrawableElement e : pageElements) {
      switch (e.getType()) {
        // Only add usable lines and images
        case LineHorizontal:
        case LineVertical:
        case Line:
        case Image:
          if (isUsableLine(e, pagesize, e.getType())) {
            pageItems.add(e);
          }
          break;
        // Add all other page items, including borders and fills
        default:
          pageItems.add(e);
      }
    }

    // elementsInRange uses binary search with this comparator, so the merged lines must be sorted
    // by Y then X before findTables runs.
    Collections.sort(longCombinedHorizontal, ElementSorter.YX_COMPARATOR_PAGED);
    Collections.sort(tallCombinedVertical, ElementSorter.YX_COMPARATOR_PAGED);

    // Filter lines within structure elements
    pageElements.forEach(e -> stripLinesFromStructure(e));

    // Find tables
    List<ScanTable> tables = findTables(pageNr, longCombinedHorizontal, tallCombinedVertical, longHorizontal, tallVertical);

    // No table candidate means no markers for this page.
    if (tables.isEmpty()) {
      return;
    }
    // Each candidate gathers its page items before overlapping tables are pruned and bounds are
    // extended.
    tables.forEach(t -> t.collectElements(pageNr, pageItems));

    // Of every intersecting pair only the larger table survives.
    removeOverlappingTables(tables);
    extendTableBounds(pageNr, pageItems, tables, longHorizontal, tallVertical, longCombinedHorizontal, tallCombinedVertical);

    // Must run after extendTableBounds, which can grow or remove tables.
    removeTablesNearEdges(tables, getPageSize(pageNr, isFirst));

    if (tables.isEmpty()) {
      return;
    }
    // Build a grid in the tables
    tables.forEach(t -> t.computeCells(pageNr, isFirst));

    // Distribute elements to rows and columns
    tables.forEach(t -> t.distributeElements());

    // Each layout step sees all tables of the page together with the page index.
    for (TableLayout layout : layoutSteps) {
      layout.layout(tables, pageItems, pagesize);
    }

    // Add a marker for the area of each table with more than one column
    for (ScanTable t : tables.stream().filter(t -> t.getColumnCount()>1).collect(Collectors.toList())) {
      // One marker per multi-column table, spanning its expanded bounds, with an ID derived from
      // the table's first element; single-column tables get none.
      pageElements.add(new TableAreaMarker(pageNr, t.getExpandedBounds(), t.getFirstElement().getElementID().getDescendant()));
    }

  }

  /**
   * Removes horizontal and vertical lines from the child lists of LayoutGroup elements, descending
   * into Table elements to reach nested groups; other structural types and a Table's own direct
   * line children are left as they are. The child lists are changed in place.
   */
  private static void stripLinesFromStructure(DrawableElement e) {
    if (!e.getType().isStructuralType()) {
      return;
    }

    List<DrawableElement> children = ((StructureElement)e).getChildren();
    if (e.getType() == ElementType.Table) {
      children.forEach(c -> stripLinesFromStructure(c));
    } else if (e.getType() == ElementType.LayoutGroup) {
      List<DrawableElement> filteredChildren = children.stream()
          .filter(c -> c.getType() != ElementType.LineHorizontal && c.getType() != ElementType.LineVertical)
          .collect(Collectors.toList());
      children.clear();
      children.addAll(filteredChildren);
    }
  }

  /**
   * Accepts an element only if its type equals the requested type. Non-white lines are kept
   * anywhere; white ones are kept only if their bounds lie fully on the page. For example a white
   * line at x = -2 is rejected, while a black one at the same spot is kept.
   */
  private boolean isUsableLine(final @Nonnull DrawableElement e, @Nonnull Dimension pagesize, @Nonnull ElementType type) {
    if (e.getType() != type) {
      return false;
    }

    // For a two-sided paint one of the two sides decides whether the line counts as white.
    Paint paint = e.getFillPaint();
    if (paint instanceof TwoSidedPaint) {
      paint = ((TwoSidedPaint)paint).getAny();
    }
    if (!Color.WHITE.equals(paint)) {
      // Non-white lines are always usable
      return true;
    }

    if (e.getY()<0 ||e.getX()<0) {
      // Outside page
      return false;
    }

    Rectangle2D bounds = e.getBounds();
    // Missing bounds reject only white elements; a non-white element never reaches this check.
    if (bounds == null || bounds.getMaxX()>pagesize.width || bounds.getMaxY()>pagesize.getHeight()) {
      // Outside page
      return false;
    }

    return true;

  }

  /**
   * Marker removal, line detection and table search follow the same steps as analyze; afterwards
   * every usable table is replaced in the element stream by its first element wrapped in opening
   * and closing markers, repeated headers are removed, and the table ending the page is kept for
   * the next page of the same side.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<DrawableElement> sortOrFilterPage(
      final int pageNr,
      List<DrawableElement> pageElements,
      final boolean isFirst,
      final List<CompareDiffGroup> diffGroups) {

    // Remove the table area markers added by the analyze method

    if (headerFooterEnabled) {
      // First pass finds the first marker; when there is none the incoming list is used unchanged
      // and nothing is copied.
      int tableAreaMarker = -1;
      for (int index = 0; index < pageElements.size(); index++) {
        DrawableElement element = pageElements.get(index);
        if (element.getType() == ElementType.InternalMarkup && element instanceof TableAreaMarker) {
          tableAreaMarker = index;
          break;
        }
      }

      if (tableAreaMarker >= 0) {
        List<DrawableElement> filteredList = new ArrayList<>(pageElements.size());
        // Elements before the first marker are known not to be markers and are copied in one step.
        filteredList.addAll(pageElements.subList(0, tableAreaMarker));
        for (int index = tableAreaMarker + 1; index < pageElements.size(); index++) {
          DrawableElement element = pageElements.get(index);
          if (element.getType() == ElementType.InternalMarkup && element instanceof TableAreaMarker) {
            // Drop further table area markers
          } else {
            filteredList.add(element);
          }
        }
        // Only the local reference changes; the caller's list keeps its markers.
        pageElements = filteredList;
      }
    }

    // From here the line analysis matches analyze.
    Dimension pagesize = getPageSize(pageNr, isFirst);
    List<LineShape> horizontalLines = (List<LineShape>) (List<?>)
        pageElements.stream().filter(e -> isUsableLine(e, pagesize, ElementType.LineHorizontal)).collect(Collectors.toList());
    if (horizontalLines.size() < 2) {
      return pageElements;
    }

    List<LineShape> verticalLines = (List<LineShape>) (List<?>)
        pageElements.stream().filter(e -> isUsableLine(e, pagesize, ElementType.LineVertical)).collect(Collectors.toList());
    if (verticalLines.size() < 2) {
      return pageElements;
    }

    // Try to combine similar lines that are close to each other

    LineCombineSorter sorter = createLineSorter(pageNr, pageElements, isFirst, pagesize);

    List<LineShape> combinedHorizontal = sorter.sortOrFilterPage(pageNr, new ArrayList<>(horizontalLines), isFirst, null);
    List<LineShape> combinedVertical = sorter.sortOrFilterPage(pageNr, new ArrayList<>(verticalLines), isFirst, null);

    List<LineShape> longHorizontal = horizontalLines.stream().filter(s -> s.getBounds().getWidth() > 10).collect(Collectors.toList());
    if (horizontalLines.size() < 2) {
      return pageElements;
    }
    // Only consider long horizontal lines when forming the table
    List<LineShape> longCombinedHorizontal = combinedHorizontal.stream().filter(s -> s.getBounds().getWidth() > 10).collect(Collectors.toList());

    // Only consider tall vertical lines when forming the table
    List<LineShape> tallVertical = verticalLines.stream().filter(s -> s.getBounds().getHeight() > 5).collect(Collectors.toList());

    if (verticalLines.size() < 2) {
      return pageElements;
    }
    List<LineShape> tallCombinedVertical = combinedVertical.stream().filter(s -> s.getBounds().getHeight() > 5).collect(Collectors.toList());

    // Need at least two combined lines in each direction
    if (tallCombinedVertical.size() < 2 || longCombinedHorizontal.size() < 2) {
      return pageElements;
    }

    // Creating the list registers it for this page and side, replacing earlier highlights.
    List<HighlightData.Highlight> highlights = createHighlightList(pageNr, isFirst);

    // Highlight existing tables and strip their lines

    for (DrawableElement e : pageElements) {
      // Table structures already present in the page are only highlighted and have their direct
      // line children removed in place; they are not searched for cells.
      if (e.getType() != ElementType.Table || !(e instanceof StructureElement)) {
        continue;
      }

      Rectangle pageBounds = LocationUtils.getBounds(e);
      highlights.add(new HighlightData.Highlight(pageBounds.x, pageBounds.y, pageBounds.width, pageBounds.height,
          "Table", Appearance.FILLED_RECTANGLE, TABLE_COLOR));

      // Strip lines from the table children
      List<DrawableElement> children = ((StructureElement) e).getChildren();
      // Capacity is a guess of half the children; the list grows as needed.
      List<DrawableElement> filteredChildren = new ArrayList<>(children.size() / 2);

      for (DrawableElement c : children) {
        if (c.getType() != ElementType.LineHorizontal && c.getType() != ElementType.LineVertical) {
          filteredChildren.add(c);
        }
      }
      children.clear();
      children.addAll(filteredChildren);
    }

    // Table remembered from the previous page
    ScanTable referenceTable = this.previousTables.get(isFirst);
    // Table information remembered from the previous page
    TableInformation referenceTableInformation = this.previousTableInfo.get(isFirst);

    // Cleared before any table is found, so previous state survives only in the two locals above
    // and is restored at the end only when this page again ends with a table.
    this.previousTables.set(isFirst, null);
    this.previousTableInfo.set(isFirst, null);

    // The raw lists need two lines per direction because extendTableBounds searches them.
    if (longHorizontal.size() < 2 || tallVertical.size() < 2) {
      return pageElements;
    }

    // Build a search object. This data structure is helpful to find
    // elements quickly in a certain area.
    ElementSearch<DrawableElement> pageItems = new ElementSearch<>(new Rectangle(getPageSize(pageNr, isFirst)));
    // Same search index as in analyze.
    for (DrawableElement e : pageElements) {
      switch (e.getType()) {
        // Only add usable lines and images
        case LineHorizontal:
        case LineVertical:
        case Line:
        case Image:
          if (isUsableLine(e, pagesize, e.getType())) {
            pageItems.add(e);
          }
          break;
        // Add all other page items, including borders and fills
        default:
          pageItems.add(e);
      }
    }

    // Sorted by Y then X because elementsInRange uses binary search on these lists.
    Collections.sort(longCombinedHorizontal, ElementSorter.YX_COMPARATOR_PAGED);
    Collections.sort(tallCombinedVertical, ElementSorter.YX_COMPARATOR_PAGED);

    // Filter lines within structure elements
    pageElements.forEach(e -> stripLinesFromStructure(e));

    // Find tables
    List<ScanTable> tables = findTables(pageNr, longCombinedHorizontal, tallCombinedVertical, longHorizontal, tallVertical);

    if (tables.isEmpty()) {
      return pageElements;
    }
    // Tables collect their items before pruning so overlap checks and bounds extension can use
    // them.
    tables.forEach(t -> t.collectElements(pageNr, pageItems));

    removeOverlappingTables(tables);
    extendTableBounds(pageNr, pageItems, tables, longHorizontal, tallVertical, longCombinedHorizontal, tallCombinedVertical);

    // Tables lying within 5 units of the top or bottom edge or 10 units of a side are discarded.
    removeTablesNearEdges(tables, getPageSize(pageNr, isFirst));
    if (tables.isEmpty()) {
      return pageElements;
    }

    // Debug output lists the tables found with row and column counts.
    if (BaselineTablePlugin.LOGGER.isDebug()) {
      BaselineTablePlugin.LOGGER.debug("TABLE: Found "+tables.size()+" tables on page "+pageNr+", "+(isFirst ? "FIRST" : "SECOND"));
      for (int index = 0; index < tables.size(); index++) {
        ScanTable t = tables.get(index);
        BaselineTablePlugin.LOGGER.debug("TABLE #"+index+": Rows="+t.getRowCount()+", Cols="+t.getColumnCount());
      }
    }

    // Build a grid in the tables
    tables.forEach(t -> t.computeCells(pageNr, isFirst));
    // Distribute elements to rows and columns
    tables.forEach(t -> t.distributeElements());

    // Layout steps adjust the computed grids before the tables are converted.
    for (TableLayout layout : layoutSteps) {
      layout.layout(tables, pageItems, pagesize);
    }

    // Only tables with more than one column are converted into table structures; single-column
    // ones stay plain elements.
    List<ScanTable> usableTables = tables.stream().filter(t -> t.getColumnCount()>1).collect(Collectors.toList());

    // Remove layout elements inside tables

    Map<DrawableElement, ScanTable> topLevelLookup = usableTables.stream().filter(t -> t.getElements().size() > 0)
        .collect(Collectors.toMap(ScanTable::getFirstElement, Function.identity()));
    // Elements owned by usable tables; they are left out of the rebuilt element list, and the
    // header and caption elements removed below are added here too.
    Set<DrawableElement> includedElements = new HashSet<>();
    usableTables.forEach(t -> includedElements.addAll(t.getElements()));

    // Header rectangles and the elements above each table are collected only when repeating
    // headers are ignored.
    if (shouldIgnoreRepeatingHeader()) {
      // Remember the header areas of repeated table layouts
      List<Rectangle2D> removedAreas = new ArrayList<>();
      // The list is put into the map before it is filled, so an existing entry for this page is
      // replaced.
      getTableAreas().get(isFirst).put(pageNr, removedAreas);

      // Starts with the table that ended the previous page, so the first table here is compared
      // with it and each later table with its predecessor on this page.
      ScanTable previousTable = referenceTable;

      for (int index = 0; index < usableTables.size(); index++) {
        ScanTable table = usableTables.get(index);

        // The header rectangle spans the table width and the height reported by getRowHeight for
        // the last header row.
        if (hasSameTableLayout(previousTable, table)) {
          double headerHeight = table.getRowHeight(table.getHeaderRows() - 1);
          removedAreas.add(new Rectangle2D.Double(table.getBounds().getX(), table.getBounds().getY(), table.getBounds().getWidth(), headerHeight));
        }

        // Extra elements are the items above the table: for the first table everything from the
        // page top to just above it, for the last of several tables the band between the previous
        // table's bottom and its top; middle tables get none. They feed the caption matching
        // below.
        if (index == 0) {
          table.setExtraElements(pageItems.getElementsInAreaAsList(0, 0, 10000, table.getBounds().getMinY() - 1, true));
        } else if (index == usableTables.size() - 1) {
          table.setExtraElements(pageItems.getElementsInAreaAsList(0, usableTables.get(index - 1).getBounds().getMaxY() + 1, 10000,
              table.getBounds().getMinY() - 1, true));
        }

        previousTable = table;
      }
    }
    // Remove header of the table if it is equal to the previous header
    boolean foundSameHeader = false;
    // Only the first usable table of the page is compared with the previous page's table.
    if (shouldIgnoreRepeatingHeader() && usableTables.size() > 0 && referenceTable != null) {
      ScanTable currentTable = usableTables.get(0);
      foundSameHeader = hasSameTableLayout(referenceTable, currentTable);

      // Collects repeated caption and header elements of this table for later lookup by page.
      TableHeaderBlock header = new TableHeaderBlock(pageNr);
      int firstNonHeaderRow = 0;
      int matchingTailRows = 0;

      // Compatible tables are checked even when the header layout differs, so a repeated caption
      // above the table can be removed without removing header rows.
      if (foundSameHeader || referenceTable.isCompatible(currentTable)) {
        matchingTailRows =
            countMatchingTailRows(referenceTable.getExtraElements(), currentTable.getExtraElements(), headerDiffRatio);
        if (matchingTailRows > 0) {
          // Share of the current caption area that did not match. Example: 8 extra elements with 6
          // matching at the tail gives 1 - 6/8 = 0.25, accepted with a ratio of 0.3 and rejected
          // with 0.2.
          final double missingRatio = 1 - matchingTailRows / (double)currentTable.getExtraElements().size();
          if (missingRatio > headerDiffRatio) {
            // Don't accept this because too much is deleted
            foundSameHeader = false;
          } else {
            // Treat them as part of the repeated header
            List<DrawableElement> listOfSameRows =
                currentTable.getExtraElements().subList(currentTable.getExtraElements().size() - matchingTailRows,
                    currentTable.getExtraElements().size());
            // Matching tail elements join the header block and are left out of the page stream.
            header.getElements().addAll(listOfSameRows);
            includedElements.addAll(listOfSameRows);
            Rectangle rawPos = LocationUtils.getJoinedBounds(listOfSameRows).getBounds();
            highlights.add(new HighlightData.Highlight(rawPos.x, rawPos.y, rawPos.width, rawPos.height, "Caption",
                Appearance.FILLED_RECTANGLE, Color.PINK));
          }
        }
      }

      // setTolerant makes buildTableInformation skip the header rows when it converts this table.
      if (foundSameHeader) {
        // Remove the table header if it is repeated
        currentTable.setTolerant(true);
        Rectangle rawPos = LocationUtils.getBounds(currentTable.getBounds());

        // Every element of the header rows goes into the header block; those elements are already
        // excluded as table content.
        int removeHeaderCount = currentTable.getHeaderRows();
        firstNonHeaderRow = removeHeaderCount;

        for (int index = 0; index < removeHeaderCount; index++) {
          ScanTable.Row row = currentTable.getRow(index);

          for (ScanTable.Cell cell : row.getCells()) {
            header.getElements().addAll(cell.getElements());
          }
        }

        // The highlight height comes from getRowHeight of the last header row, the same value used
        // for the stored header area.
        double rowEnd = currentTable.getRowHeight(removeHeaderCount - 1);
        highlights.add(new HighlightData.Highlight(rawPos.x, rawPos.y, rawPos.width, (int)rowEnd, "Removed Header",
            Appearance.FILLED_RECTANGLE, Color.RED));
      }
      // We have a table header that need further processing
      if (header.getElements().size() > 0 && firstNonHeaderRow < currentTable.getLogicalRowCount()) {
        // Remember the first and the last element of the table body
        int row = firstNonHeaderRow;
        // Start element is the first element of the first cell that begins in this row and has
        // content; cells spanned down from earlier rows are skipped by the row check.
        ScanTable.Row tableRow = currentTable.getRow(row);
        for (int cellIdx = 0; cellIdx < tableRow.getCellCount(); cellIdx++) {
          ScanTable.Cell cell = tableRow.getCell(cellIdx);
          // The start element is the first element of the first cell beginning in this row that
          // has content.
          if (cell.getElements().size() > 0 && cell.getRow() == row) {
            header.setStartElement(cell.getElements().get(0));
            break;
          }
        }

        // End element is found the same way in the last logical row, scanning cells from right to
        // left and taking the last element.
        row = currentTable.getLogicalRowCount() - 1;
        tableRow = currentTable.getRow(row);
        for (int cellIdx = tableRow.getCellCount() - 1; cellIdx >= 0; cellIdx--) {
          List<DrawableElement> cellElems = tableRow.getCell(cellIdx).getElements();
          if (cellElems.size() > 0 && tableRow.getCell(cellIdx).getRow() == currentTable.getLogicalRowCount() - 1) {
            header.setEndElement(cellElems.get(cellElems.size() - 1));
            break;
          }
        }
        // The block is recorded only when it holds elements and the table still has body rows
        // after the header.
        List<TableHeaderBlock> removedHeaders = removedHeaderBlocks.get(isFirst);
        synchronized (removedHeaders) {
          removedHeaders.add(header);
        }
      }
    }

    // Now rebuild the list of elements on the page

    ScanTable lastTable = null;
    // Together with lastTable this tracks the last table written to the stream, stored for the
    // next page at the end.
    TableInformation lastTableInfo = null;

    // Capacity is a guess; table content removed from the stream makes the result smaller than the
    // input.
    List<DrawableElement> updatedPageElements = new ArrayList<>(pageElements.size() / 2);
    for (DrawableElement element : pageElements) {
      // Elements outside usable tables are kept in order; Table structures among them lose their
      // direct line children once more.
      if (!includedElements.contains(element)) {
        if (element.getType() == ElementType.Table) {
          List<DrawableElement> innerElements = ((StructureElement)element).getChildren();
          List<DrawableElement> filteredChildren = innerElements.stream()
              .filter(e -> e.getType() != ElementType.LineHorizontal && e.getType() != ElementType.LineVertical)
              .collect(Collectors.toList());
          innerElements.clear();
          innerElements.addAll(filteredChildren);
        }
        updatedPageElements.add(element);
      }

      // The first element of a usable table is also in includedElements, so at its position the
      // table is written as markers instead of the element itself.
      ScanTable table = topLevelLookup.get(element);

      if (table != null) {

        // Tables without content and with less than two rows or columns stay plain elements
        if (table.getAllElements().size() > 0 || (table.getRowCount() >= 2 && table.getColumnCount() >= 2)) {

          // Conversion skips header rows when the table was marked tolerant above.
          TableInformation tableInfo = buildTableInformation(table, pageNr);

          boolean hasSameHeaderAsBefore = false;
          if (referenceTableInformation != null) {

            // ID under which the merged rows are stored in the previous table's information.
            ElementID tableElemID = table.getFirstElement().getElementID().getDescendant();

            // Rows are merged only if the headers match and addRows returns a non-null result; a
            // null result counts as rejection and a new table is started.
            if (isSameHeader(referenceTableInformation, tableInfo)
                && referenceTableInformation.addRows(tableInfo.getRows(), tableInfoComparison, shouldIgnoreRepeatingHeader(),
                    pageNr, tableElemID) != null) {
              hasSameHeaderAsBefore = true;

              // The cached data of the reused information is stale after rows were appended.
              referenceTableInformation.getCache().invalidate();

              // We have found an equal header (maybe columns are slightly different)
              // Reuse the reference information
              tableInfo = referenceTableInformation;
            }
            // The reference is used up by the first converted table, so later tables on this page
            // always start their own table information.
            referenceTableInformation = null;
          }

          // Keep header unless it is the same as on previous page
          if (!hasSameHeaderAsBefore) {
            // A continued table gets no second opening marker; it reuses the one written on the
            // previous page.
            updatedPageElements.add(tableInfo.createMarker(true, pageNr));
          }

          // Add the last element of the table information and the closing marker

          updatedPageElements.add(tableInfo.getElements().get(tableInfo.getElements().size() - 1));
          // Every page closes its part of the table with its own closing marker.
          updatedPageElements.add(tableInfo.createMarker(false, pageNr));

          // Overwritten for each converted table, so it ends up as the last one in stream order.
          lastTable = table;
          lastTableInfo = tableInfo;
        } else {
          // Insert all elements of the table into the stream of elements
          updatedPageElements.addAll(table.getElements());
        }
      }
    }

    // Replaces the local list only; the caller's list is not modified.
    pageElements = updatedPageElements;

    if (usableTables.size() > 0) {

      // Highlight single cells only if assertions are enabled
      boolean valid = false;
      // The assignment inside assert runs only when assertions are enabled, so valid becomes true
      // only then.
      assert (valid = true);

      // Without assertions one highlight per table is added; with them, one per cell.
      if (!valid) {
        for (ScanTable usableTable : usableTables) {
          Rectangle rawPos = LocationUtils.getBounds(usableTable.getBounds());
          highlights.add(new HighlightData.Highlight(rawPos.x, rawPos.y, rawPos.width, rawPos.height, "Table",
              Appearance.FILLED_RECTANGLE, TABLE_COLOR));
        }
      } else {
        for (ScanTable usableTable : usableTables) {
          for (int row = 0; row < usableTable.getRowCount(); row++) {
            for (int col = 0; col < usableTable.getColumnCount(); col++) {
              ScanTable.Cell cell = usableTable.getCell(row, col);
              // Only the cell's origin position is highlighted, so a spanned cell appears once.
              if (cell.getColumn() == col && cell.getRow() == row) {

                Rectangle pageBounds = LocationUtils.getBounds(cell.getBounds());
                highlights.add(new HighlightData.Highlight(pageBounds.x, pageBounds.y, pageBounds.width, pageBounds.height,
                    "Cell " + row + ":" + col + " | " + cell.getElements().size() + " elements", Appearance.FILLED_RECTANGLE,
                    TABLE_COLOR));
              }
            }
          }
        }
      }

      // Walks backwards from the end of the rebuilt list.
      ListIterator<DrawableElement> iterator = pageElements.listIterator(pageElements.size());

      // Find the last element within the page height
      DrawableElement e = null;
      // Skips trailing elements whose Y lies beyond the page height to find the last element
      // actually on the page.
      while (iterator.hasPrevious() && (e == null || e.getY() > pagesize.height)) {
        e = iterator.previous();
      }

      // Remember the table if the page ends with a table or a marker
      if (e.getType() == ElementType.Table || e.getType() == ElementType.InternalMarkup) {
        // The table is carried to the next page only when the page ends with a table structure or
        // a marker; otherwise both fields stay null from the reset above.
        previousTables.set(isFirst, lastTable);
        previousTableInfo.set(isFirst, lastTableInfo);
      }

    }

    return pageElements;
  }

  /**
   * Removes tables that lie fully inside a strip 5 units from the top or bottom edge or 10 units
   * from a side edge. Example: on a page 842 high a table with minY 840 is removed, while one with
   * minY 830 stays.
   */
  private static void removeTablesNearEdges(List<ScanTable> tables, Dimension pageSize) {

    for (ListIterator<ScanTable> tableIter = tables.listIterator(); tableIter.hasNext();) {

      ScanTable t = tableIter.next();

      Rectangle2D bounds = t.getBounds();
      if (bounds.getMaxY()<5 || bounds.getMaxX()<10 || bounds.getMinY()>(pageSize.height-5) || bounds.getMinX()>(pageSize.width-10)) {
        tableIter.remove();
      }

    }
  }

  /**
   * Configured to ignore styles, skip filled shapes and normalize direction; the sorter must
   * analyze the full page before its sortOrFilterPage can merge the line lists.
   */
  private LineCombineSorter createLineSorter(int pageNr, List<DrawableElement> pageElements, boolean isFirst, Dimension pagesize) {
    LineCombineSorter sorter =
        new LineCombineSorter().setIgnoreStyles(true).setCombineFilledShapes(false).setToleranceLateral(0.25)
            .setToleranceDistance(1.5).setNormalizeDirection(true);
    sorter.analyze(pageNr, pagesize, pageElements, isFirst);
    return sorter;
  }

  /**
   * Two table infos continue the same table only if column counts match, both have rows, the
   * reference ends on the page just before the current one starts, the first rows have equal cell
   * counts and every column position differs by at most 1.1. Example: 100.0 against 101.0 matches,
   * 100.0 against 101.2 does not.
   */
  private static boolean isSameHeader(@Nonnull TableInformation ref, @Nonnull TableInformation cur) {
    // Trivial conditions
    if (ref.getColumnCount() != cur.getColumnCount()) {
      return false;
    }
    if (ref.getRowCount() == 0 || cur.getRowCount() == 0) {
      return false;
    }

    // Tables need to be consecutive
    if (ref.getLastPage() + 1 != cur.getFirstPage()) {
      return false;
    }

    // Header needs to have the same columns

    TableInformation.RowInfo refRow = ref.getRows().get(0);
    TableInformation.RowInfo curRow = cur.getRows().get(0);
    if (refRow.getCellCount() != curRow.getCellCount()) {
      return false;
    }
    for (int col = 0; col < refRow.getCellCount(); col++) {
      if (Math.abs(ref.getColumnPosition(col) - cur.getColumnPosition(col)) > 1.1) {
        return false;
      }
    }

    return true;
  }

  /**
   * Table ID is the descendant of the first element's ID; each row ID is the next sibling of the
   * previous row ID, starting after the table ID, and cell IDs start at the row's descendant and
   * advance once per cell, spanned cells included. For a tolerant table with two header rows,
   * logical row 2 becomes row 0.
   */
  private TableInformation buildTableInformation(ScanTable tableToConvert, int pageNr) {
    ElementID tableId = tableToConvert.getFirstElement().getElementID().getDescendant();

    List<TableInformation.RowInfo> rows = new ArrayList<>();

    ElementID lastRowId = tableId;
    int keepTopRows = tableToConvert.isTolerant() ? tableToConvert.getHeaderRows() : 0;
    for (int row = keepTopRows; row < tableToConvert.getLogicalRowCount(); row++) {
      lastRowId = lastRowId.getNext();
      ScanTable.Row tableRow = tableToConvert.getRow(row);
      List<TableInformation.CellInfo> columns = new ArrayList<>(tableRow.getCellCount());
      ElementID lastCellId = lastRowId.getDescendant();

      for (int col = 0; col < tableRow.getCellCount(); col++) {
        ScanTable.Cell cell = tableRow.getCell(col);
        // A cell reached at a position other than its origin is spanned; it becomes an empty
        // placeholder recording the origin row and column.
        if (cell.getColumn() != col || cell.getRow() != row) {
          // Spanned cell
          columns.add(new TableInformation.CellInfo(cell.getRow() - keepTopRows, cell.getColumn(),
                  TableInformation.CellType.spanned, pageNr, tableToConvert.getCellBounds(row, col),
                  cell.getColor(), new ArrayList<>(), lastCellId));
          lastCellId = lastCellId.getNext();
          continue;
        }

        List<DrawableElement> content = cell.getElements();

        // Cell content is ordered as if it came from the first document.
        if (tableSortFilter != null) {
          content = tableSortFilter.sortOrFilterPage(pageNr, content, true, null);
        }


        // Row and column span gives area, row span only gives vertical, column span only gives
        // horizontal, no span gives none.
        TableInformation.CellType type = TableInformation.CellType.none;
        if (cell.hasRowSpan()) {
          if (cell.hasColumnSpan()) {
            type = TableInformation.CellType.area;
          } else {
            type = TableInformation.CellType.vertical;
          }
        } else if (cell.hasColumnSpan()) {
          type = TableInformation.CellType.horizontal;
        }
        columns.add(new TableInformation.CellInfo(row - keepTopRows, col, type, pageNr, cell.getBounds(), cell.getColor(), content,
            lastCellId));

        lastCellId = lastCellId.getNext();

      }

      // Row bounds are the union of its cell bounds, placeholders included.
      rows.add(new TableInformation.RowInfo(pageNr, row, LocationUtils.getJoinedBounds(columns), columns, lastRowId));
    }

    TableInformation tableInfo = new TableInformation(pageNr);
    // The table ID is the parent for the rows added to the new information.
    tableInfo.addRows(rows, tableInfoComparison, ignoreRepeatingHeader, pageNr, tableId);
    return tableInfo;
  }

  /**
   * Walks both lists from their ends backwards and returns how many right-side elements, counted
   * from the end, are matched while mismatches stay within the ratio. Example: left A B C, right X
   * B C, ratio 0.3: C and B match giving 2; A and X have no later matches, so 2 is returned.
   * Example: left A B C D, right A C D: D and C match, B is skipped as one error, A matches, 1/4 =
   * 0.25 passes and 3 is returned.
   */
  private int countMatchingTailRows(List<DrawableElement> leftElements, List<DrawableElement> rightElements, double acceptRatio) {
    int leftIndex = 0;
    int rightIndex = 0;
    int errorsFound = 0;
    int numVerified = 0;
    int lastVerified = 0;
    while (leftIndex < leftElements.size() && rightIndex < rightElements.size()) {
      DrawableElement l = leftElements.get(leftElements.size() - 1 - leftIndex);
      DrawableElement r = rightElements.get(rightElements.size() - 1 - rightIndex);

      // Annotations are stepped over on either side; skipped right-side annotations still count in
      // the returned index.
      if (l.getType() == ElementType.Annotation) {
        leftIndex++;
        continue;
      }
      if (r.getType() == ElementType.Annotation) {
        rightIndex++;
        continue;
      }

      // The error ratio is checked after each match, so the result stays at the last position
      // where it was within the limit.
      if (elementComparator.isEqual(l, r)) {
        leftIndex++;
        rightIndex++;
        numVerified++;
        double errorRatio = (double)errorsFound / (numVerified + errorsFound);

        if (errorRatio <= acceptRatio) {
          lastVerified = rightIndex;
        }
      } else {
        // Try to find partial match by elements on the right and left side
        int foundLeft = findMatchingIndex(r, leftElements, leftIndex + 1);
        int foundRight = findMatchingIndex(l, rightElements, rightIndex + 1);
        // If neither element occurs later in the other list, matching ends at the last accepted
        // position.
        if (foundLeft == Integer.MAX_VALUE && foundRight == Integer.MAX_VALUE) {
          // No more matches found
          return lastVerified;
        }

        // Either element could be removed or added
        if (foundLeft - leftIndex < foundRight - rightIndex) {
          errorsFound += foundLeft - leftIndex;
          leftIndex = foundLeft;
        } else {
          errorsFound += foundRight - rightIndex;
          rightIndex = foundRight;
        }

        // Process the found match
        numVerified++;
        leftIndex++;
        rightIndex++;

        double errorRatio = (double)errorsFound / (numVerified + errorsFound);
        if (errorRatio <= acceptRatio) {
          lastVerified = rightIndex;
        }
      }
    }
    return lastVerified;
  }

  /**
   * Used by extendTableBounds so annotations with an appearance never block or extend a table.
   */
  private static boolean isAnnotationWithAppearance(DrawableElement e) {
    if (e.getType() != ElementType.Annotation) {
      return false;
    }
    return ((AnnotationElement)e).hasAppearance();
  }

  /**
   * Indices count from the end of the list like in countMatchingTailRows; Integer.MAX_VALUE means
   * no match.
   */
  private int findMatchingIndex(DrawableElement l, List<DrawableElement> leftElements, int start) {
    for (int leftIndex = start; leftIndex < leftElements.size(); leftIndex++) {
      DrawableElement r = leftElements.get(leftElements.size() - 1 - leftIndex);
      if (elementComparator.isEqual(l, r)) {
        return leftIndex;
      }
    }
    // No match
    return Integer.MAX_VALUE;
  }

  /**
   * Layouts match when header row counts agree, header row heights differ by at most 1.1, header
   * rows hold the same number of cells, and each cell's left and right edges measured from its
   * table's left edge differ by at most 1.1. Example: cells at 80 and 90 in tables at 50 and 60
   * both sit 30 in and match. Content must also agree element by element.
   */
  private boolean hasSameTableLayout(@Nullable ScanTable prevTable, @Nonnull ScanTable currentTable) {
    if (prevTable == null) {
      return false;
    }

    // With zero header rows on both sides the loops do nothing and the layouts count as equal.
    int rowsInPrevious = prevTable.getHeaderRows();
    int rowsInCurrent = currentTable.getHeaderRows();
    if (rowsInPrevious != rowsInCurrent) {
      return false;
    }

    // Limit scan to first rows
    for (int row = 0; row < rowsInPrevious; row++) {
      if (Math.abs(prevTable.getRowHeight(row) - currentTable.getRowHeight(row)) > 1.1) {
        return false;
      }
    }

    for (int row = 0; row < rowsInPrevious; row++) {
      List<ScanTable.Cell> prevCells = prevTable.getRowCells(row);
      List<ScanTable.Cell> curCells = currentTable.getRowCells(row);
      if (prevCells.size() != curCells.size()) {
        return false;
      }

      for (int index = 0; index < prevCells.size(); index++) {
        ScanTable.Cell prevCell = prevCells.get(index);
        ScanTable.Cell curCell = curCells.get(index);

        if (Math.abs(prevCell.getBounds().getX() - prevTable.getBounds().getX()
            - (curCell.getBounds().getX() - currentTable.getBounds().getX())) > 1.1) {
          return false;
        }
        if (Math.abs(prevCell.getBounds().getMaxX() - prevTable.getBounds().getX()
            - (curCell.getBounds().getMaxX() - currentTable.getBounds().getX())) > 1.1) {
          return false;
        }

        // Check that the same amount of elements in the cells exist
        if (countContentElements(prevCell.getElements()) != countContentElements(curCell.getElements())) {
          return false;
        }

        // Check that the same elements are present in the correct positions
        List<DrawableElement> prevElements = filterContentElements(prevCell.getElements());
        List<DrawableElement> curElements = filterContentElements(curCell.getElements());

        for (int elIndex = 0; elIndex < prevElements.size(); elIndex++) {
          // Comparison is by position after filtering, so the same elements in a different order
          // fail.
          if (!elementComparator.isEqual(prevElements.get(elIndex), curElements.get(elIndex))) {
            return false;
          }
        }

      }
    }

    return true;
  }

  /**
   * Counts elements that are neither structural nor annotations.
   */
  private static long countContentElements(List<DrawableElement> elements) {
    return elements.stream().filter(e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation)
        .count();
  }

  /**
   * Returns the given list itself when nothing would be removed, avoiding a copy.
   */
  private static List<DrawableElement> filterContentElements(List<DrawableElement> elements) {
    if (countContentElements(elements) == elements.size()) {
      return elements;
    }

    return elements.stream().filter(e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation)
        .collect(Collectors.toList());
  }

  /**
   * Creates a new highlight list for the specified page
   *
   * @param pageNr the page number to receive it for
   * @param isFirst true if first page
   * @return the highlight list
   */
  protected List<HighlightData.Highlight> createHighlightList(int pageNr, boolean isFirst) {
    // The list is stored before it is returned, so highlights added later show up in
    // getHighlightProvider.
    List<HighlightData.Highlight> pageHighlights = new ArrayList<>();
    if (isFirst) {
      highlightData.getFirst().put(pageNr, pageHighlights);
    } else {
      highlightData.getSecond().put(pageNr, pageHighlights);
    }
    return pageHighlights;
  }

  /**
   * Compares each pair once; when two tables intersect the later one is removed and the larger of
   * the two kept at the earlier index. With equal areas the later table wins. After a swap the
   * inner scan restarts just after the earlier index, because the new table may intersect tables
   * already passed.
   */
  private static void removeOverlappingTables(List<ScanTable> tables) {
    for (int index1 = 0; index1 < tables.size() - 1; index1++) {
      ScanTable a = tables.get(index1);
      for (int index2 = index1 + 1; index2 < tables.size(); index2++) {
        ScanTable b = tables.get(index2);
        if (a.getBounds().intersects(b.getBounds())) {
          // Keep larger table
          tables.remove(index2);
          if (a.getBounds().getWidth() * a.getBounds().getHeight() > (b.getBounds().getWidth() * b.getBounds().getHeight())) {
            // Keep current table
            index2--;
          } else {
            // Replace current table with the larger one and check again

            tables.set(index1, b);

            a = b;
            index2 = index1;
          }
        }
      }
    }
  }

  /**
   * For each table the first non-structural item overlapping it inside its expanded bounds
   * decides: a horizontal line ending at the left edge or a vertical line ending at the top edge
   * may reveal a larger frame. If a connected corner is found, the table is grown with setLines
   * and checked again; otherwise, or for any other item, the table is removed.
   */
  private static void extendTableBounds(
      int pageNr,
      ElementSearch<DrawableElement> pageItems,
      List<ScanTable> tables,
      List<LineShape> hLines,
      List<LineShape> vLines,
      List<LineShape> hLinesCombined,
      List<LineShape> vLinesCombined) {
    for (ListIterator<ScanTable> iterator = tables.listIterator(); iterator.hasNext();) {
      ScanTable table = iterator.next();

      List<DrawableElement> nearDocumentItems = pageItems.getElementsInAreaAsList(table.getExpandedBounds(), false);
      for (DrawableElement item : nearDocumentItems) {
        if (!item.getType().isStructuralType() && !isAnnotationWithAppearance(item) && table.overlapsTable(item)) {

          Point2D endPosition = endPoint(item);
          // A horizontal line whose right end lies within 1.1 of the table's left edge may be the
          // top of a frame to the left.
          if (item.getType() == ElementType.LineHorizontal && Math.abs(endPosition.getX() - table.getBounds().getX()) < 1.1) {
            // Horizontal line ending at the left side of the table
            LineShape lineShape = (LineShape)item;
            // Line width widens the search tolerance; a missing stroke counts as width 0.
            float lineWidth = lineShape.getStroke() != null ? lineShape.getStroke().getLineWidth() : 0;
            Point2D endTop = startPoint(item);

            // Find a vertical line starting at the start of the line
            List<LineShape> topLines = findLinesNear(endTop, vLines, pageNr, lineWidth, true);
            LineShape topLine = largestElement(topLines);

            if (topLine != null) {

              // Find a horizontal line containing the end of the vertical line
              List<LineShape> leftLines = findLinesNear(endPoint(topLine), hLines, pageNr, lineWidth, false);
              LineShape leftLine = largestElement(leftLines);

              if (leftLine != null) {
                Point2D endLeft = endPoint(leftLine);

                // Did we find a point that is connected to the position of the scanned table?
                if (Math.abs(endLeft.getX() - table.getBounds().getX()) < 1.1
                    || Math.abs(endLeft.getX() - table.getBounds().getMaxX()) < 1.1) {

                  // Extend table area to include all lines found
                  table.setLines(pageNr, hLines, vLines, hLinesCombined, vLinesCombined,
                      new Rectangle2D.Double(endTop.getX(), endTop.getY(), table.getBounds().getX() - endTop.getX(),
                          endLeft.getY() - endTop.getY()));

                  // Re-process this table
                  iterator.previous();
                  break;
                }
              }
            }
          } else if (item.getType() == ElementType.LineVertical && Math.abs(endPosition.getY() - table.getBounds().getY()) < 1.1) {
            // Vertical line ending at the top side of the table
            LineShape lineShape = (LineShape)item;
            float lineWidth = lineShape.getStroke() != null ? lineShape.getStroke().getLineWidth() : 0;
            Point2D endLeft = startPoint(item);

            // Find a horizontal line starting at the start of the line
            List<LineShape> leftLines = findLinesNear(endLeft, hLines, pageNr, lineWidth, true);
            LineShape leftLine = largestElement(leftLines);

            if (leftLine != null) {

              // Find a vertical line containing the end of the horizontal line
              List<LineShape> topLines = findLinesNear(endPoint(leftLine), vLines, pageNr, lineWidth, false);
              LineShape topLine = largestElement(topLines);

              if (topLine != null) {
                Point2D endTop = endPoint(topLine);

                // Did we find a point that is connected to the position of the scanned table?
                if (Math.abs(endTop.getY() - table.getBounds().getY()) < 1.1
                    || Math.abs(endTop.getY() - table.getBounds().getMaxY()) < 1.1) {

                  // Extend table area to include all lines found
                  table.setLines(pageNr, hLines, vLines, hLinesCombined, vLinesCombined,
                      new Rectangle2D.Double(endLeft.getX(), endLeft.getY(), endTop.getX() - endLeft.getX(),
                          table.getBounds().getY() - endLeft.getY()));

                  // Re-process this table
                  iterator.previous();
                  break;
                }
              }
            }
          }

          // Remove table because there are other items near
          iterator.remove();
          break;
        }
      }
    }
  }

  /**
   * Tries every merged horizontal line as the top of a table, grid detection first and simple
   * frame second. After each hit the table's lines are removed from the merged lists and the scan
   * starts again from the first line; it ends after a full pass finds nothing. The merged lists
   * are changed in place, so later callers see only unclaimed lines.
   */
  private static List<ScanTable> findTables(
      int pageNr,
      List<LineShape> hLinesCombined,
      List<LineShape> vLinesCombined,
      List<LineShape> hLines,
      List<LineShape> vLines) {

    List<ScanTable> scanTables = new ArrayList<>(10);
    boolean processed = false;

    // Loop until all tables are processed

    search:
    while (!processed) {

      // Try to find tables with top-left line
      for (LineShape lineShape : hLinesCombined) {

        // Try to find a grid table
        ScanTable scanTable = findGridTableFromLines(lineShape, pageNr, hLinesCombined, vLinesCombined);

        // Try to find a simple table
        if (scanTable == null) {
          // Grid detection failed, so a plain frame with a top, left, right and bottom line is
          // tried.
          scanTable = findTableFromLines(lineShape, pageNr, hLinesCombined, vLinesCombined);
        }

        if (scanTable != null) {
          // Found table,
          scanTable.setLines(hLines, vLines, hLinesCombined, vLinesCombined);

          // Find lines that are used within the grid
          scanTable.buildGrid();

          // Remove all line elements that belong to the table from the list so that they are
          // not used for further table searches.

          Set<DrawableElement> linesForTable = new HashSet<>(scanTable.filterByArea(hLinesCombined));
          linesForTable.addAll(scanTable.filterByArea(vLinesCombined));

          scanTables.add(scanTable);

          // Claimed lines cannot start or join another table.
          removeFromList(hLinesCombined, linesForTable);
          removeFromList(vLinesCombined, linesForTable);

          // Re-process the remaining lines
          continue search;
        }
      }
      processed = true;
    }

    return scanTables;
  }

  /**
   * Filters in place so the caller's list reflects the removal.
   */
  private static <T extends DrawableElement> void removeFromList(List<T> lines, Set<DrawableElement> linesForTable) {
    List<T> filteredList = new ArrayList<>(lines.size());
    for (T l : lines) {
      if (!linesForTable.contains(l)) {
        filteredList.add(l);
      }
    }

    lines.clear();
    lines.addAll(filteredList);
  }

  /**
   * A simple table needs a top line, a left vertical at its start, a right vertical through its
   * end whose bottoms are at about the same height, and a bottom line starting near the left
   * bottom and ending near the right bottom. The bounds reach from the top line's start to the
   * right line's bottom end.
   */
  private static ScanTable findTableFromLines(LineShape lineShape, int pageNr, List<LineShape> hLinesCombined, List<LineShape> vLinesCombined) {
    Point2D startPoint = startPoint(lineShape);
    double lineWidth = lineWidthOf(lineShape);
    LineShape leftLine =
        largestElement(findLinesNear(startPoint, vLinesCombined, pageNr, lineWidth, true));
    LineShape rightLine =
        largestElement(findLinesNear(endPoint(lineShape), vLinesCombined, pageNr, lineWidth, false));
    Point2D rightLineEnd = rightLine != null ? endPoint(rightLine) : null;
    Point2D leftLineEnd = leftLine != null ? endPoint(leftLine) : null;

    // Try to find small table with top line, left line and right line

    if (rightLineEnd != null && leftLineEnd != null && isApproximatelyEqual(rightLineEnd.getY(), leftLineEnd.getY())) {
      Rectangle2D.Double simpleTableBounds = new Rectangle2D.Double(startPoint.getX(), startPoint.getY(),
          rightLineEnd.getX() - startPoint.getX(), rightLineEnd.getY() - startPoint.getY());
      List<LineShape> secondHorizontalLines =
          findLinesNear(leftLineEnd, hLinesCombined, pageNr, Math.max(
              lineWidthOf(leftLine),
              lineWidthOf(rightLine)), true);
      LineShape matchingSecondHorizontalLine = null;
      // The bottom line's end must lie within the right line's width plus 1.1 plus its own width
      // of the right bottom corner.
      double epsilon = lineWidthOf(rightLine) + 1.1;
      for (LineShape secondHorizontalLine : secondHorizontalLines) {
        if (rightLineEnd.distance(endPoint(secondHorizontalLine)) < epsilon + lineWidthOf(secondHorizontalLine)) {
          matchingSecondHorizontalLine = secondHorizontalLine;
        }
      }

      if (matchingSecondHorizontalLine == null) {
        return null;
      }
      return new ScanTable(simpleTableBounds);
    } else {
      return null;
    }
  }

  /**
   * Takes vertical lines crossing the band around the top line within its X range; the longest one
   * sets top and bottom. Verticals sharing both ends and horizontals sharing both X ends are
   * counted, and five or more shared lines make a grid, e.g. three full verticals and two full
   * horizontals, while a plain box of 2 + 2 does not.
   */
  private static ScanTable findGridTableFromLines(LineShape lineShape, int pageNr, List<LineShape> hLinesCombined, List<LineShape> vLinesCombined) {
    Point2D startPoint = startPoint(lineShape);
    Point2D endPoint = endPoint(lineShape);
    double lineWidth = lineWidthOf(lineShape);
    // Example: width 0.5 gives 1.1, width 2 gives 4.
    double epsilon = Math.max(1.1, lineWidth * 2);

    // First and last vertical line need to overlap with the horizontal line

    double minRow = startPoint.getY() - epsilon;
    double maxRow = startPoint.getY() + epsilon;
    double minX = startPoint.getX();
    double maxX = endPoint.getX();

    // Find lines that are above or below the line
    List<LineShape> verticalLines = vLinesCombined.stream()
        .filter(l -> l.getY() <= maxRow && l.getBounds().getMaxY() >= minRow && l.getX() >= minX - epsilon && l.getX() <= maxX + epsilon)
        .collect(Collectors.toList());

    if (verticalLines.size() < 2) {
      return null;
    }

    // Only consider the largest rectangle formed with the lines
    LineShape vertical1 = largestElement(verticalLines);

    double topY = startPoint(vertical1).getY();
    double bottomY = endPoint(vertical1).getY();

    int numSharedVert = 0;
    for (LineShape line : verticalLines) {
      Point2D curStart = startPoint(line);
      Point2D curEnd = endPoint(line);
      if (isNearlyEqual(topY, curStart.getY(), lineWidth) && isNearlyEqual(bottomY, curEnd.getY(), lineWidth)) {
        numSharedVert++;
      }
    }

    // The longest line always matches itself, so this count includes it.
    if (numSharedVert < 1) {
      return null;
    }

    // Now find elements that belong to the horizontal lines

    List<LineShape> horizontalLines =
        elementsInRange(minX - epsilon, topY - epsilon, maxX + epsilon, bottomY + epsilon, hLinesCombined, pageNr);

    int numSharedHor = 0;
    for (LineShape line : horizontalLines) {
      Point2D curStart = startPoint(line);
      Point2D curEnd = endPoint(line);
      if (isNearlyEqual(minX, curStart.getX(), lineWidth) && isNearlyEqual(maxX, curEnd.getX(), lineWidth)) {
        numSharedHor++;
      }
    }

    if (numSharedHor < 1) {
      return null;
    }

    int totalSharedLines = numSharedVert + numSharedHor;

    // Four shared lines, a plain box, are left to findTableFromLines.
    if (totalSharedLines >= 5) {
      // Found enough shared lines for a grid

      return new ScanTable(new Rectangle2D.Double(minX, topY, maxX - minX, bottomY - topY));
    }
    return null;
  }

  /**
   * Tolerance is twice the line width but at least 1.1, the same rule as findLinesNear.
   */
  private static boolean isNearlyEqual(double a, double b, double lineWidth) {
    double epsilon = Math.max(1.1, lineWidth * 2);
    return Math.abs(a - b) < epsilon;
  }

  /**
   * A missing stroke counts as width 0.
   */
  private static double lineWidthOf(LineShape lineShape) {
    return (lineShape.getStroke() != null ? lineShape.getStroke().getLineWidth() : 0.0);
  }

  /**
   * Check if parent contains area.
   *
   * @param parent outer area
   * @param area inner area
   * @return true if the parent area contains the area
   */
  public static boolean containsRectangle(@Nonnull Rectangle2D parent, @Nonnull Rectangle2D area) {
    // Edges count as inside, so equal rectangles contain each other.
    return parent.getMinX() <= area.getMinX() && parent.getMinY() <= area.getMinY() && parent.getMaxX() >= area.getMaxX()
        && parent.getMaxY() >= area.getMaxY();
  }

  /**
   * Returns true if the values are approximately equal
   *
   * @param a the first value to compare
   * @param b the second value to compare
   * @return true if a and b are within epsilon range.
   */
  public static boolean isApproximatelyEqual(double a, double b) {
    // Tolerance grows with the values: 0.5 percent of their sum, at least 1.1. Example: 100 and
    // 101 use 1.1 and match; 1000 and 1009 use 10.045 and match.
    double epsilon = Math.max(1.1, (a + b) * 0.005);
    return Math.abs(a - b) < epsilon;
  }

  /**
   * Top-left corner of the element.
   */
  private static Point2D startPoint(DrawableElement e) {
    return new Point2D.Double(e.getX(), e.getY());
  }

  /**
   * Bottom-right corner of the element's bounds.
   */
  private static Point2D endPoint(DrawableElement e) {
    Rectangle2D bounds = e.getBounds();
    return new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
  }

  /**
   * Axis-aligned mode returns lines whose start lies in a square of plus or minus epsilon around
   * the point, using the sorted search; otherwise every line whose bounds, grown by epsilon,
   * contain the point.
   */
  private static <T extends DrawableElement> List<T> findLinesNear(Point2D pt, List<T> lines, int pageNr, double lineWidth, boolean axisAligned) {
    double epsilon = Math.max(1.1, lineWidth * 2);

    if (axisAligned) {
      // Used aligned rectangle
      return elementsInRange(pt.getX() - epsilon, pt.getY() - epsilon,
          pt.getX() + epsilon, pt.getY() + epsilon, lines, pageNr);
    }

    // Perform search on the extent of the lines
    List<T> result = new ArrayList<>();
    for (T line : lines) {
      Rectangle bounds = LocationUtils.getBounds(line);
      // bounds is an integer Rectangle, so setRect rounds the grown box out to whole units.
      bounds.setRect(bounds.getX() - epsilon, bounds.getY() - epsilon, bounds.getWidth() + 2 * epsilon,
          bounds.getHeight() + 2 * epsilon);
      if (bounds.contains(pt)) {
        result.add(line);
      }
    }
    return result;
  }

  /**
   * Requires lines sorted with YX_COMPARATOR_PAGED. Binary search finds the positions of the two
   * corner keys; a negative result becomes its insertion point, and an exact hit on the end key
   * includes that element. Elements in the index range are then filtered by X.
   */
  private static <T extends DrawableElement> List<T> elementsInRange(double x1, double y1, double x2, double y2, List<T> lines, int pageNr) {
    RowColumnKey startPoint = new RowColumnKey(x1, y1, pageNr);
    RowColumnKey endPoint = new RowColumnKey(x2, y2, pageNr);
    int startIndex = Collections.binarySearch(lines, startPoint, ElementSorter.YX_COMPARATOR_PAGED);
    int endIndex = Collections.binarySearch(lines, endPoint, ElementSorter.YX_COMPARATOR_PAGED);
    if (startIndex < 0) {
      startIndex = -(startIndex + 1);
    }
    if (endIndex < 0) {
      endIndex = -(endIndex + 1);
    } else {
      endIndex = Math.min(endIndex + 1, lines.size());
    }

    List<T> result = new ArrayList<>();
    for (int i = startIndex; i < endIndex; i++) {
      T element = lines.get(i);
      // The index range only bounds the Y order, so elements outside the X range are dropped here.
      if (element.getX() < x1 || element.getX() > x2) {
        continue;
      }
      result.add(element);
    }
    return result;
  }

  /**
   * Size is the squared diagonal of the bounds; the first element wins on ties and an empty list
   * gives null.
   */
  private static <T extends DrawableElement> T largestElement(List<T> elements) {
    double largestSize = -1;
    T largest = null;
    for (T e : elements) {
      Rectangle2D bounds = e.getBounds();
      final double size = bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight();
      if (size > largestSize) {
        largestSize = size;
        largest = e;
      }
    }
    return largest;
  }

  @Override
  public HighlightData getHighlightProvider() {
    return highlightData;
  }

  @Override
  public void reInit(IProfile settings) {
    // Only the profile-derived fields are reset; carried tables and highlights remain.
    setProfile(settings);
  }

  /**
   * @return the tableAreas
   */
  protected Pair<Map<Integer, List<Rectangle2D>>> getTableAreas() {
    // Per side, page number to stored header areas.
    return tableAreas;
  }

  /**
   * @return the ignoreRepeatingHeader
   */
  public boolean shouldIgnoreRepeatingHeader() {
    return ignoreRepeatingHeader;
  }

  /**
   * Marker element that carries a table's bounds from analyze into the page element stream;
   * sortOrFilterPage recognizes it by its InternalMarkup type and its class.
   */
  private static class TableAreaMarker extends DrawableElementXY {

    private Rectangle2D bounds;

    public TableAreaMarker(int pageNr, Rectangle2D bounds, ElementID parentID) {
      super(pageNr, parentID);
      this.bounds=bounds;
    }

    @Override
    public String getLabel() {
      return "Table area marker";
    }

    @Override
    public ElementType getType() {
      return ElementType.InternalMarkup;
    }

    @Override
    public Rectangle2D getBounds() {
      // Returns the rectangle given to the constructor.
      return bounds;
    }

    @Override
    public int getCompareHash() {
      // Constant, so all markers share the same compare hash.
      return 1357;
    }

  }
}
