/*
 * Feeds each sample filter text to every kind's create method, each on a fresh FilterScanner, and
 * lists the kinds that consume the whole text. A kind that returns null must leave the scanner
 * untouched, which makes the result independent of trial order. A kind that accepts must print the
 * same text back through toString.
 */
package fr.zallavel.glips.qualimeter.editor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The filter texts the sub parts write are read back, whatever order the parsers are tried in
 * (EditFilterDialog and TestFilterParser use different orders).
 */
public class FilterParserTest {

	/**
	 * Kinds are tried in this order, and accepting lists the matches in the same order.
	 */
	private static final String[] KINDS = { "address", "attribute", "id", "regexp", "name" };

	private static AbstractFilter create(String kind, FilterScanner scanner) throws FilterPatternException {
		switch (kind) {
		case "address":
			return AddressFilter.create(scanner);
		case "attribute":
			return AttributeFilter.create(scanner);
		case "id":
			return IdFilter.create(scanner);
		case "regexp":
			return RegExpNameFilter.create(scanner);
		default:
			// Any other kind, name included, falls to NameFilter.
			return NameFilter.create(scanner);
		}
	}

	/**
	 * @return the kinds whose parser accepts the whole text; the others must leave the scanner at
	 *         its start
	 */
	private static List<String> accepting(String text) throws Exception {
		List<String> kinds = new ArrayList<String>();
		for (String kind : KINDS) {
			FilterScanner scanner = new FilterScanner(text);
			AbstractFilter filter = create(kind, scanner);
			if (filter == null) {
				// Reading out what a rejecting parser left must give the whole text, showing it
				// consumed nothing.
				assertEquals(kind + " moved on " + text, text, restOf(scanner));
			} else if (!scanner.hasNext()) {
				assertEquals(text, filter.toString());
				kinds.add(kind);
			}
		}
		return kinds;
	}

	private static String restOf(FilterScanner scanner) throws Exception {
		StringBuilder rest = new StringBuilder();
		while (scanner.hasNext()) {
			rest.append(scanner.read());
		}
		return rest.toString();
	}

	@Test
	public void eachSubPartTextIsReadByItsOwnKindOnly() throws Exception {
		assertEquals(List.of("address"), accepting("+@%MW(0,100)"));
		assertEquals(List.of("attribute"), accepting("+^type=(+(INT))"));
		assertEquals(List.of("attribute"), accepting("-!name=(-[a(b|c)d])"));
		assertEquals(List.of("attribute"), accepting("+!comment=(+())"));
		assertEquals(List.of("id"), accepting("-#rule_1"));
		assertEquals(List.of("regexp"), accepting("+(tmp_.*)"));
		assertEquals(List.of("regexp"), accepting("-[Abc]"));
		// a bound that is no number: no kind reads it, so the checker reports the text
		assertEquals(List.of(), accepting("+@%MW(a,20)"));
		// An unclosed bound list is rejected with null, not an exception.
		assertNull(AddressFilter.create(new FilterScanner("+@%MW(1,2")));
	}
}
