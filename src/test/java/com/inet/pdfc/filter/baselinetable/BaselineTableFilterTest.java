/*
 * Drives the filter the way the host does: it is created through the plug-in's registration with a
 * profile built from "KEY=value" settings, fed pages parsed from a small text format of page
 * sizes, words, horizontal and vertical rules and tagged blocks, analyzed page by page and then
 * sorted page by page. The checks read back element labels, bounds, the rows of the table behind
 * the last marker on a page, and the highlight strings. The cases cover spans in ruled tables,
 * tagged tables, tables continued on the next page with or without their header and caption,
 * separate grids joined into one table, overlapping grids, and grids dropped for crossing elements
 * or page edges.
 */
package com.inet.pdfc.filter.baselinetable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.plugin.ServerPluginManager;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import example.RunFilter;

/**
 * Runs the filter as the host does: created through the plug-in's registration, every page analyzed, then every page
 * sorted or filtered.
 */
class BaselineTableFilterTest {

  /** A table of two columns under a header row, at the bottom of a page. */
  private static final String BOTTOM_TABLE = rules("50 200 300", "700 720 740 760") + """
      word 55 705 40 10 Item
      word 205 705 40 10 Count
      word 55 725 40 10 Apple
      word 205 725 20 10 3
      word 55 745 40 10 Pear
      word 205 745 20 10 5
      """;

  /** The same table going on at the top of the next page under the same header. */
  private static final String TOP_TABLE = rules("50 200 300", "50 70 90 110") + """
      word 55 55 40 10 Item
      word 205 55 40 10 Count
      word 55 75 40 10 Plum
      word 205 75 20 10 7
      word 55 95 40 10 Fig
      word 205 95 20 10 1
      """;

  /**
   * Both pages are 600 by 800; the first table ends at y 760 near the bottom, and the second
   * starts at y 50 with the same "Item | Count" row, so that row is what the repeated-header
   * setting can remove.
   */
  private static final String CONTINUED = "page 600 800\n" + BOTTOM_TABLE + "page 600 800\n" + TOP_TABLE;

  /**
   * Two columns (50 to 150, 150 to 250) and two rows (100 to 120, 120 to 140) with three words, so
   * cell 1:1 stays empty and shows as "0 elements" in the cell highlights.
   */
  private static final String SMALL_TABLE = rules("50 150 250", "100 120 140") + """
      word 55 105 40 10 a
      word 155 105 40 10 b
      word 55 125 40 10 c
      """;

  /** Creates the filter as the host does. */
  private static ISortFilter createFilter(String... settings) {
    // Each setting is split at its first '=', so a value may itself hold '='; a setting without
    // '=' makes substring throw StringIndexOutOfBoundsException.
    DefaultProfile profile = new DefaultProfile();
    for (String setting : settings) {
      profile.putValue(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
    }
    // The filter comes from the shared manager under the name the plug-in registers, so the
    // profile reaches it only through the registered lambda.
    ServerPluginManager manager = ServerPluginManager.getInstance();
    new BaselineTablePlugin().registerExtensions(manager);
    return manager.getSingleInstanceByName(ISortFilterFactory.class, "BASELINETABLE", false).createInstance(profile);
  }

  private static List<List<DrawableElement>> read(String pageFile, List<Dimension> sizes) {
    // run reads sizes.get(p) afterwards, so it relies on this call having added one size for each
    // page it returns.
    return RunFilter.readPages(pageFile.lines().collect(Collectors.toList()), sizes);
  }

  /** Analyzes every page of the first document, then returns what sortOrFilterPage gives for each. */
  private static List<List<DrawableElement>> run(ISortFilter filter, String pageFile) {
    List<Dimension> sizes = new ArrayList<>();
    List<List<DrawableElement>> pages = read(pageFile, sizes);
    // All pages are analyzed before the first sortOrFilterPage call, so results that span pages,
    // such as a continued table, are seen after every page has been analyzed.
    for (int p = 0; p < pages.size(); p++) {
      filter.analyze(p, sizes.get(p), pages.get(p), true);
    }
    List<List<DrawableElement>> result = new ArrayList<>();
    for (int p = 0; p < pages.size(); p++) {
      result.add(filter.sortOrFilterPage(p, pages.get(p), true, null));
    }
    return result;
  }

  /** A horizontal line at each y and a vertical line at each x, spanning the grid. */
  private static String rules(String xs, String ys) {
    double[] x = Arrays.stream(xs.split(" ")).mapToDouble(Double::parseDouble).toArray();
    double[] y = Arrays.stream(ys.split(" ")).mapToDouble(Double::parseDouble).toArray();
    StringBuilder lines = new StringBuilder();
    // For rules("50 200 300", "700 720 740 760") this gives four lines "hline 50.0 y 250.0" and
    // three "vline x 700.0 60.0"; lengths are last minus first, so the coordinates must be
    // ascending for positive lengths.
    Arrays.stream(y).forEach(v -> lines.append("hline " + x[0] + " " + v + " " + (x[x.length - 1] - x[0]) + "\n"));
    Arrays.stream(x).forEach(v -> lines.append("vline " + v + " " + y[0] + " " + (y[y.length - 1] - y[0]) + "\n"));
    return lines.toString();
  }

  /** A table of two columns ruled with filled lines of one colour, with a row line at each y. */
  private static String filled(String ys) {
    // Every line of rules ends in "\n", so each hline and vline gets the colour and the trailing 0
    // appended.
    return rules("50 150 250", ys).replace("\n", " #3366cc 0\n");
  }

  private static List<String> labels(List<? extends DrawableElement> elements) {
    return elements.stream().map(DrawableElement::getLabel).collect(Collectors.toList());
  }

  /** The labels of the elements that are not part of a table. */
  private static List<String> words(List<DrawableElement> page) {
    // Tagged blocks and any other element types stay in the result; only markers and cells are
    // left out.
    return labels(page.stream().filter(e -> !(e instanceof TableInformation.Marker || e instanceof TableInformation.CellInfo))
        .collect(Collectors.toList()));
  }

  /** The rows of the table of the last marker on the page, each as the labels of its cells. */
  private static List<String> lastTable(List<DrawableElement> page) {
    // Without a marker on the page table stays null and the stream call below throws
    // NullPointerException, failing the test.
    TableInformation table = null;
    for (DrawableElement e : page) {
      if (e instanceof TableInformation.Marker) {
        table = ((TableInformation.Marker) e).getTableInformation();
      }
    }
    // A cell label is "row:col type words" trimmed, so an empty cell reads "1:1 none" and a
    // covered slot "0:0 spanned".
    return table.getRows().stream().map(row -> String.join(" | ", labels(row.getCells()))).collect(Collectors.toList());
  }

  private static List<String> highlights(ISortFilter filter, int page) {
    return filter.getHighlightProvider().getFirst().get(page).stream().map(HighlightData.Highlight::toString)
        .collect(Collectors.toList());
  }

  @Test
  void startsFromTheRegistrationWithoutTypeFilterAndKeepsRepeatedHeaderWhenAsked() {
    assertNull(ServerPluginManager.getInstance().getSingleInstanceByName(ISortFilterFactory.class, "type", true));
    // Row indices in labels are per page, so the kept header of the second page shows again as
    // "0:0 none Item" at the fourth position.
    List<List<DrawableElement>> pages = run(createFilter("TABLE_IGNORE_REPEATING_HEADER=false"), CONTINUED);
    assertEquals(List.of("0:0 none Item | 0:1 none Count", "1:0 none Apple | 1:1 none 3", "2:0 none Pear | 2:1 none 5",
        "0:0 none Item | 0:1 none Count", "1:0 none Plum | 1:1 none 7", "2:0 none Fig | 2:1 none 1"), lastTable(pages.get(1)));
  }

  @Test
  void ruledTableComesBackBetweenMarkersWithCellsAndSpansAndTheTextAroundIt() {
    List<DrawableElement> page = run(createFilter(), """
        page 600 800
        word 50 60 60 10 Above
        hline 50 100 300
        hline 150 120 200
        hline 50 140 300
        hline 50 160 300
        vline 50 100 60
        vline 150 100 60
        vline 250 100 40
        vline 350 100 60
        word 55 115 40 10 Tall
        word 155 105 40 10 b
        word 255 105 40 10 c
        word 155 125 40 10 e
        word 255 125 40 10 f
        word 55 145 40 10 g
        word 200 145 40 10 Wide
        word 50 200 60 10 Below
        """).get(0);
    // The hline at 120 covers only x 150 to 350 and the vline at 250 only y 100 to 140, so column
    // 0 merges rows 0 and 1 ("Tall", vertical) and row 2 merges columns 1 and 2 ("Wide",
    // horizontal).
    assertEquals(List.of("Above", "Table start", "2:1 spanned", "Table end", "Below"), labels(page));
    // Joined bounds of the grid: x 50 to 350 and y 100 to 160.
    assertEquals(new Rectangle2D.Double(50, 100, 300, 60), page.get(1).getBounds());
    assertEquals(List.of("0:0 vertical Tall | 0:1 none b | 0:2 none c", "0:0 spanned | 1:1 none e | 1:2 none f",
        "2:0 none g | 2:1 horizontal Wide | 2:1 spanned"), lastTable(page));
  }

  @Test
  void taggedTableIsHighlightedAndLosesItsLines() {
    ISortFilter filter = createFilter();
    List<DrawableElement> page = run(filter, "page 600 800\n" + SMALL_TABLE + """
        begin table
        word 60 400 40 10 tagged
        hline 50 395 100
        vline 50 395 20
        end
        """).get(0);
    StructureElement tagged = (StructureElement) page.get(page.size() - 1);
    assertEquals(List.of("tagged"), labels(tagged.getChildren()));
    // The highlight [50, 395, 100, 20] matches the tagged hline length 100 and vline length 20.
    assertTrue(highlights(filter, 0).contains("Table [50, 395, 100, 20] FILLED_RECTANGLE #ffc800"));
  }

  @Test
  void tableGoingOnUnderTheSameHeaderLosesTheHeaderAndIsAppended() {
    ISortFilter filter = createFilter("TABLE_IGNORE_REPEATING_HEADER=true");
    List<List<DrawableElement>> pages = run(filter, CONTINUED);
    // Row labels on the second page start again at 0, so "Plum" is 0:0 once the header row is
    // skipped, where it was 1:0 when the header was kept.
    assertEquals(List.of("1:1 none 1", "Table end"), labels(pages.get(1)));
    assertEquals(List.of("0:0 none Item | 0:1 none Count", "1:0 none Apple | 1:1 none 3", "2:0 none Pear | 2:1 none 5",
        "0:0 none Plum | 0:1 none 7", "1:0 none Fig | 1:1 none 1"), lastTable(pages.get(1)));
    // [50, 50, 250, 20] is the header row of TOP_TABLE: x 50 to 300, y 50 to 70.
    assertTrue(highlights(filter, 1).contains("Removed Header [50, 50, 250, 20] FILLED_RECTANGLE #ff0000"));
  }

  @Test
  void analyzeMarksMultiColumnTableAreasOnlyForHeaderFooterAndTheyAreRemovedAgain() {
    // rules("50 250", "300 320") is a single cell, so only the two-column SMALL_TABLE gets an area
    // marker.
    String file = "page 600 800\n" + SMALL_TABLE + rules("50 250", "300 320");
    for (String filters : new String[] {"FILTERS=HEADERFOOTER", "FILTERS=OTHER"}) {
      ISortFilter filter = createFilter(filters);
      List<Dimension> sizes = new ArrayList<>();
      List<DrawableElement> page = read(file, sizes).get(0);
      int before = page.size();
      filter.analyze(0, sizes.get(0), page, true);
      // added is a view of page, holding what analyze appended after the elements read from the
      // file.
      List<DrawableElement> added = page.subList(before, page.size());
      assertEquals(filters.endsWith("HEADERFOOTER") ? List.of("Table area marker") : List.of(), labels(added));
      if (!added.isEmpty()) {
        // The table's bounds 50, 100, 200, 40 grown by 1.1 on every side.
        assertEquals(new Rectangle2D.Double(48.9, 98.9, 202.2, 42.2), added.get(0).getBounds());
      }
      assertFalse(labels(filter.sortOrFilterPage(0, page, true, null)).contains("Table area marker"));
    }
  }

  @Test
  void highlightsTablesOrTheirCellsWhenAssertionsAreOn() {
    ISortFilter filter = createFilter();
    run(filter, "page 600 800\n" + SMALL_TABLE);
    List<String> expected = List.of("Table [50, 100, 200, 40] FILLED_RECTANGLE #ffc800");
    // desiredAssertionStatus is true when the JVM runs with assertions on for this class, and then
    // each cell is highlighted instead of the table.
    if (BaselineTableFilter.class.desiredAssertionStatus()) {
      expected = List.of("Cell 0:0 | 1 elements [50, 100, 100, 20] FILLED_RECTANGLE #ffc800",
          "Cell 0:1 | 1 elements [150, 100, 100, 20] FILLED_RECTANGLE #ffc800",
          "Cell 1:0 | 1 elements [50, 120, 100, 20] FILLED_RECTANGLE #ffc800",
          "Cell 1:1 | 0 elements [150, 120, 100, 20] FILLED_RECTANGLE #ffc800");
    }
    assertEquals(expected, highlights(filter, 0));
  }

  @Test
  void headerSubHeaderAndTableApartBecomeOneTable() {
    List<DrawableElement> page = run(createFilter(), "page 600 800\n" + rules("50 350", "100 120")
        + rules("50 150 250 350", "140 160") + rules("50 150 250 350", "180 200 220") + """
        word 150 105 60 10 Report
        word 55 145 40 10 Name
        word 155 145 40 10 Age
        word 55 185 40 10 Ann
        word 155 185 40 10 31
        word 55 205 40 10 Bob
        word 155 205 40 10 42
        """).get(0);
    // The one-column title row spans all three columns, so it is horizontal with two spanned
    // slots.
    assertEquals(List.of("0:0 horizontal Report | 0:0 spanned | 0:0 spanned", "1:0 none Name | 1:1 none Age | 1:2 none",
        "2:0 none Ann Bob | 2:1 none 31 42 | 2:2 none"), lastTable(page));
    // a table of fewer columns, and rows below it on the grid of that table
    page = run(createFilter(), "page 600 800\n" + rules("50 350", "100 120") + rules("50 150 250 350", "140 160")
        + rules("50 250 350", "180 200 220") + """
        word 150 105 60 10 Report
        word 55 145 40 10 Name
        word 255 145 40 10 City
        word 55 185 40 10 Ann
        word 255 185 40 10 Oslo
        word 55 245 40 10 Total
        word 255 245 40 10 2
        """).get(0);
    // The body grid has columns 50 to 250 and 250 to 350, so "Ann" spans columns 0 and 1; "Total"
    // at y 245 lies below that grid and still becomes row 3.
    assertEquals(List.of("0:0 horizontal Report | 0:0 spanned | 0:0 spanned", "1:0 none Name | 1:1 none | 1:2 none City",
        "2:0 horizontal Ann | 2:0 spanned | 2:2 none Oslo", "3:0 horizontal Total | 3:0 spanned | 3:2 none 2"), lastTable(page));
  }

  @Test
  void filledTablesWithAGapOfWholeRowsBecomeOneTable() {
    List<DrawableElement> page = run(createFilter(), "page 600 800\n" + filled("100 120 140") + filled("180 200 220") + """
        word 55 105 40 10 a
        word 155 205 40 10 f
        """).get(0);
    // The 40 unit gap between y 140 and 180 is filled with two empty rows of 20, giving six rows.
    assertEquals(List.of("0:0 none a | 0:1 none", "1:0 none | 1:1 none", "2:0 none | 2:1 none", "3:0 none | 3:1 none",
        "4:0 none | 4:1 none", "5:0 none | 5:1 none f"), lastTable(page));
    // a gap just short of two rows, and tables half a unit apart
    page = run(createFilter(), "page 600 800\n" + filled("100 120 140") + filled("179.5 199.5 219.5")).get(0);
    assertEquals(6, lastTable(page).size());
    // With only half a unit between the grids no empty row is added: four rows, and a height of
    // 180.5 less 100.
    page = run(createFilter(), "page 600 800\n" + filled("100 120 140") + filled("140.5 160.5 180.5")).get(0);
    assertEquals(new Rectangle2D.Double(50, 100, 200, 80.5), page.get(0).getBounds());
    assertEquals(4, lastTable(page).size());
  }

  @Test
  void tableThatCanNotTakeTheNextFilledTableLeavesItToMergeTheRestAndGrowByTheRowsBelow() {
    // rows of 20, 21 and 22: the first table takes the second, and the third is too high for it
    List<DrawableElement> page = run(createFilter(), "page 600 800\n" + filled("100 120 140") + filled("181 202 223")
        + filled("266 288 310") + """
        word 55 105 40 10 a
        word 55 185 40 10 m
        word 155 270 40 10 z
        word 55 315 40 10 below
        """).get(0);
    // Every word is taken into the table, so none is left outside the markers.
    assertEquals(List.of(), words(page));
    assertEquals(List.of("0:0 none | 0:1 none z", "1:0 none | 1:1 none", "2:0 none below | 2:1 none"), lastTable(page));
  }

  @Test
  void captionAboveContinuedTableGoesWithTheHeaderOnlyWithinTheDiffRatio() {
    String caption = """
        word 50 %1$d 40 10 Table
        word 95 %1$d 10 10 1
        word 110 %1$d 40 10 Prices
        word 155 %1$d 20 10 of
        word 180 %1$d 40 10 fruit
        """;
    // The second page has "(cont.)" above the same five caption words, so one of its six words
    // above the table differs; 0.2 accepts that caption as repeated, 0.1 does not.
    String file = "page 600 800\n" + caption.formatted(650) + BOTTOM_TABLE + "page 600 800\nword 10 30 30 10 (cont.)\n"
        + caption.formatted(30) + TOP_TABLE;
    List<DrawableElement> accepted =
        run(createFilter("TABLE_IGNORE_REPEATING_HEADER=true", "TABLE_HEADER_DIFF_RATIO=0.2"), file).get(1);
    assertEquals(List.of("(cont.)"), words(accepted));
    List<DrawableElement> refused =
        run(createFilter("TABLE_IGNORE_REPEATING_HEADER=true", "TABLE_HEADER_DIFF_RATIO=0.1"), file).get(1);
    assertEquals(List.of("(cont.)", "Table", "1", "Prices", "of", "fruit"), words(refused));
  }

  @Test
  void overlappingTablesLeaveTheLargerOne() {
    // The second grid (x 100 to 200, y 99 to 130) lies inside the first, larger three by three
    // grid.
    List<DrawableElement> page = run(createFilter(), "page 600 800\n" + rules("50 150 250 350", "100 120 140 160")
        + rules("100 200", "99 130")).get(0);
    assertEquals(List.of("Table start", "2:2 none", "Table end"), labels(page.subList(0, 3)));
    assertEquals(new Rectangle2D.Double(50, 100, 300, 60), page.get(0).getBounds());
  }

  @Test
  void tableIsDroppedWhenAnElementCrossesItsBorder() {
    // "over" spans y 130 to 150 and so crosses the table's bottom border at 140; the page must
    // come back with the labels it was read with.
    String file = "page 600 800\n" + SMALL_TABLE + "word 60 130 30 20 over\n";
    List<DrawableElement> page = run(createFilter(), file).get(0);
    assertEquals(labels(read(file, new ArrayList<>()).get(0)), labels(page));
  }

  @Test
  void tablesAtThePageEdgesAreDropped() {
    // One grid reaches x 800 past the page width of 600 and another starts at y -40 above the
    // page; only SMALL_TABLE keeps a start marker.
    List<DrawableElement> page = run(createFilter(), "page 600 800\n" + SMALL_TABLE + rules("595 700 800", "300 320 340")
        + rules("50 150 250", "-40 -20 4")).get(0);
    assertEquals(1, labels(page).stream().filter("Table start"::equals).count());
    assertEquals(new Rectangle2D.Double(50, 100, 200, 40), page.get(0).getBounds());
  }
}
