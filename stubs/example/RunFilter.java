// Example of the host's part, on the stand-ins in stubs/: it is not the host program.
package example;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.plugin.ServerPluginManager;
import com.inet.pdfc.util.ElementSorter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the plug-in on page files and prints what its filter returns.
 * <p>
 * Usage: {@code java -cp target/classes example.RunFilter first.txt [second.txt] [KEY=VALUE ...]}
 * <p>
 * A page file holds one item a line; a line that starts with '#' is a comment:
 * <pre>
 * page &lt;width&gt; &lt;height&gt;
 * word &lt;x&gt; &lt;y&gt; &lt;width&gt; &lt;height&gt; &lt;text&gt;
 * hline &lt;x&gt; &lt;y&gt; &lt;length&gt; [&lt;#rrggbb&gt; [&lt;stroke width&gt;]]
 * vline &lt;x&gt; &lt;y&gt; &lt;length&gt; [&lt;#rrggbb&gt; [&lt;stroke width&gt;]]
 * begin table|group      (the following items until 'end' are its children)
 * end
 * </pre>
 */
public class RunFilter {

    /**
     * @param args the page files of the first and the second document, and profile settings as KEY=VALUE
     * @throws IOException if a page file can not be read
     */
    public static void main( String[] args ) throws IOException {
        // Arguments with an equals sign after their first character become profile settings, split
        // at the first '='; all others, including one that starts with '=', are taken as page
        // files.
        DefaultProfile profile = new DefaultProfile();
        List<String> files = new ArrayList<>();
        for( String arg : args ) {
            int split = arg.indexOf( '=' );
            if( split > 0 ) {
                profile.putValue( arg.substring( 0, split ), arg.substring( split + 1 ) );
            } else {
                files.add( arg );
            }
        }
        // Exit status 2 marks a usage error: one or two page files are needed.
        if( files.isEmpty() || files.size() > 2 ) {
            System.err.println( "usage: java -cp target/classes example.RunFilter first.txt [second.txt] [KEY=VALUE ...]" );
            System.exit( 2 );
        }

        ServerPluginManager manager = ServerPluginManager.getInstance();
        // Registers the host's own sort filter under the name "type" in the same manager the
        // plug-in then fills, as the running host would hold it.
        manager.register( ISortFilterFactory.class, "type", settings -> new TypeSortFilter() );
        new BaselineTablePlugin().registerExtensions( manager );
        // With nullIfMissing false, this throws IllegalStateException if the plug-in registered no
        // factory named BASELINETABLE, so a bad registration stops the run here.
        ISortFilter filter = manager.getSingleInstanceByName( ISortFilterFactory.class, "BASELINETABLE", false )
                        .createInstance( profile );

        // Each document is fully analyzed, page by page, before any of its pages is sorted. Both
        // documents share one filter instance, and the flag tells it which side it is working on.
        for( int doc = 0; doc < files.size(); doc++ ) {
            boolean isFirst = doc == 0;
            System.out.println( "== " + ( isFirst ? "first" : "second" ) + " document: " + files.get( doc ) );
            List<Dimension> sizes = new ArrayList<>();
            List<List<DrawableElement>> pages = readPages( Files.readAllLines( Paths.get( files.get( doc ) ) ), sizes );
            for( int p = 0; p < pages.size(); p++ ) {
                List<DrawableElement> elements = pages.get( p );
                int before = elements.size();
                // analyze gets the page's own mutable list and may append elements to it.
                // Everything past the old size is printed as added, and the added elements stay in
                // the list that sortOrFilterPage sees.
                filter.analyze( p, sizes.get( p ), elements, isFirst );
                for( DrawableElement added : elements.subList( before, elements.size() ) ) {
                    System.out.println( "analyze page " + p + " added: " + describe( added ) );
                }
            }
            for( int p = 0; p < pages.size(); p++ ) {
                System.out.println( "-- page " + p );
                // No difference groups exist at this stage, so null is passed.
                for( DrawableElement element : filter.sortOrFilterPage( p, pages.get( p ), isFirst, null ) ) {
                    System.out.println( "  " + describe( element ) );
                    // A table is printed once, after the marker whose isStart is false, which
                    // carries the collected TableInformation.
                    if( element instanceof TableInformation.Marker && !( (TableInformation.Marker)element ).isStart() ) {
                        printTable( ( (TableInformation.Marker)element ).getTableInformation() );
                    }
                }
            }
        }

        // Highlights are read only after both documents are done, so they cover every analyzed
        // page of each side.
        HighlightData highlights = filter.getHighlightProvider();
        for( boolean isFirst : new boolean[] { true, false } ) {
            Map<Integer, List<HighlightData.Highlight>> byPage = isFirst ? highlights.getFirst() : highlights.getSecond();
            byPage.forEach( ( page, list ) -> list.forEach( highlight -> System.out.println(
                            "highlight " + ( isFirst ? "first" : "second" ) + " page " + page + ": " + highlight ) ) );
        }
    }

    private static String describe( DrawableElement element ) {
        Rectangle2D b = element.getBounds();
        // Elements without bounds print an empty bounds column. Type and label are padded to fixed
        // widths so the columns line up.
        String bounds = b == null ? "" : String.format( "[%.1f, %.1f, %.1f, %.1f]", b.getX(), b.getY(), b.getWidth(), b.getHeight() );
        return String.format( "%-14s %-28s %s", element.getType(), element.getLabel(), bounds );
    }

    private static void printTable( TableInformation table ) {
        System.out.println( "    table on pages " + table.getFirstPage() + " to " + table.getLastPage() );
        for( TableInformation.RowInfo row : table.getRows() ) {
            StringBuilder cells = new StringBuilder( "     " );
            row.getCells().forEach( cell -> cells.append( " | " ).append( cell.getLabel() ) );
            System.out.println( cells );
        }
    }

    /**
     * Reads page files.
     *
     * @param lines the lines of a page file
     * @param sizes receives the size of each page
     * @return the elements of each page
     */
    public static List<List<DrawableElement>> readPages( List<String> lines, List<Dimension> sizes ) {
        // open is a stack of the lists that new items go into, with the innermost group on top.
        // nextIds is a parallel stack holding the next ID at each nesting level. For example,
        // "page, word, begin table, word, end, word" on the first page gives the IDs 0.0, 0.1,
        // 0.1.0 and 0.2.
        List<List<DrawableElement>> pages = new ArrayList<>();
        Deque<List<DrawableElement>> open = new ArrayDeque<>();
        Deque<ElementID> nextIds = new ArrayDeque<>();
        for( String line : lines ) {
            // A blank line splits into a single empty field, which the check below skips.
            String[] f = line.trim().split( "\\s+" );
            if( f[0].isEmpty() || f[0].startsWith( "#" ) ) {
                continue;
            }
            // page is the index of the current last page. A "page" line creates page + 1, whose
            // IDs start at (page + 1).0.
            int page = pages.size() - 1;
            if( f[0].equals( "page" ) ) {
                pages.add( new ArrayList<>() );
                sizes.add( new Dimension( Integer.parseInt( f[1] ), Integer.parseInt( f[2] ) ) );
                // Unclosed groups of the previous page are dropped, so every page starts at top
                // level.
                open.clear();
                open.push( pages.get( page + 1 ) );
                nextIds.clear();
                nextIds.push( new ElementID( page + 1, 0 ) );
                continue;
            }
            if( f[0].equals( "end" ) ) {
                open.pop();
                nextIds.pop();
                continue;
            }
            // The current ID is used, and the next sibling ID replaces it on the stack.
            ElementID id = nextIds.pop();
            nextIds.push( id.getNext() );
            if( f[0].equals( "begin" ) ) {
                List<DrawableElement> children = new ArrayList<>();
                ElementType type = f[1].equals( "table" ) ? ElementType.Table : ElementType.LayoutGroup;
                open.peek().add( new StructureElement( type, page, id, children ) );
                open.push( children );
                // The group's children are numbered below the group's own ID, starting at index 0.
                nextIds.push( id.getDescendant() );
                continue;
            }
            double x = Double.parseDouble( f[1] );
            double y = Double.parseDouble( f[2] );
            // For a word, the third number is its width, and its height comes from f[4]. For a
            // line, it is the length along its direction.
            double length = Double.parseDouble( f[3] );
            DrawableElement element;
            switch( f[0] ) {
                case "word":
                    // The text is every field from the sixth one on, rejoined with single spaces,
                    // so runs of spaces inside a word's text collapse.
                    String text = String.join( " ", Arrays.asList( f ).subList( 5, f.length ) );
                    element = new Word( text, new Rectangle2D.Double( x, y, length, Double.parseDouble( f[4] ) ), page, id );
                    break;
                case "hline":
                case "vline":
                    // Color.decode reads "#rrggbb". Without a color, the line is black, and
                    // without a stroke width, the width is 1.
                    Color color = f.length > 4 ? Color.decode( f[4] ) : Color.BLACK;
                    float width = f.length > 5 ? Float.parseFloat( f[5] ) : 1;
                    // A horizontal line runs right from x, and a vertical line runs down from y.
                    Line2D shape = f[0].equals( "hline" ) ? new Line2D.Double( x, y, x + length, y )
                                    : new Line2D.Double( x, y, x, y + length );
                    // The color is always the fill paint. A stroke width of 0 leaves the stroke
                    // paint null, so the line counts as unstroked, and BasicStroke rejects a
                    // negative width with IllegalArgumentException.
                    element = new LineShape( shape, color, width > 0 ? color : null, new BasicStroke( width ), page, id );
                    break;
                default:
                    throw new IllegalArgumentException( "unknown item: " + line );
            }
            open.peek().add( element );
        }
        return pages;
    }

    /**
     * A word of text.
     */
    private static class Word extends DrawableElementXY {

        private final String text;

        private final Rectangle2D bounds;

        Word( String text, Rectangle2D bounds, int page, ElementID id ) {
            super( page, id );
            this.text = text;
            this.bounds = bounds;
        }

        @Override
        public ElementType getType() {
            return ElementType.TextWord;
        }

        @Override
        public Rectangle2D getBounds() {
            return bounds;
        }

        @Override
        public String getLabel() {
            return text;
        }

        @Override
        public int getCompareHash() {
            // Words with equal text share a compare hash, whatever their position.
            return text.hashCode();
        }
    }

    /**
     * The host's "type" sort filter: orders the elements by type, then in reading order.
     */
    private static class TypeSortFilter extends SortFilterBase {

        /**
         * The name passed up is the one the filter is registered under in main.
         */
        TypeSortFilter() {
            super( "type" );
        }

        @Override
        public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> pageElements, boolean isFirst,
                                                       List<CompareDiffGroup> diffGroups ) {
            // The input list is copied, so the caller's page list keeps its order.
            List<DrawableElement> sorted = new ArrayList<>( pageElements );
            // Types order by their declaration in ElementType, so words come before lines, and
            // those before tables and groups. Within a type, the order is page, then top, then
            // left.
            sorted.sort( Comparator.comparing( DrawableElement::getType ).thenComparing( ElementSorter.YX_COMPARATOR_PAGED ) );
            return sorted;
        }

        @Override
        public HighlightData getHighlightProvider() {
            // This filter marks no areas.
            return null;
        }

        @Override
        public void reInit( IProfile profile ) {
            // Re-initializing only swaps the profile, since this filter keeps no other state.
            setProfile( profile );
        }
    }
}
