/*
 * Holds the keyword, compound-delimiter and one-character delimiter tables as name and code pairs,
 * plus the three word detectors that recognise their spellings. Each GlipsToken carries a numeric
 * code and a kind string, which the Token superclass also keeps as its data. Each token is also a
 * node of a tree: add links a child to its parent, and clone gives a copy cut loose from the tree.
 * Offset, length and name are plain mutable fields set by whoever builds the token.
 */
package fr.zallavel.glips.glipseditor.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * A token of a Glips document that is also a node of the outline tree. Its data is its string
 * type, so it is never undefined, whitespace or EOF.
 *
 * The keyword codes are the Ada 95 reserved words in alphabetical order, with the Glips words
 * (init, main, program, unit and the type names) in between; the delimiters take 110-127 and the
 * compound delimiters 200-209. GlipsCodeCompleteScanner builds the outline from these codes.
 */
public class GlipsToken extends Token implements Cloneable
{
	/**
	 * An entry of the keyword and delimiter tables
	 */
	public static class Keyword
	{
		/** the lower-case text */
		public final String name;

		/** the type code */
		public final int type;

		Keyword(String name, int type)
		{
			this.name = name;
			this.type = type;
		}
	}

	/** the keywords, in lower case */
	public static final Keyword[] stringkeywords = table(new Object[] { "abort", 1, "abs", 2,
			"abstract", 3, "accept", 4, "access", 5, "aliased", 6, "all", 7, "and", 8, "array", 9,
			"at", 10, "begin", 11, "body", 12, "case", 13, "constant", 14, "declare", 15, "delay", 16,
			"delta", 17, "digits", 18, "do", 19, "else", 20, "elsif", 21, "end", 28, "entry", 29,
			"exception", 30, "exit", 31, "float", 33, "for", 34, "function", 35, "generic", 36,
			"goto", 37, "if", 38, "in", 39, "init", 41, "integer", 44, "is", 45, "limited", 46,
			"long", 47, "loop", 48, "main", 49, "mod", 50, "new", 51, "not", 52, "null", 53, "of", 54,
			"or", 55, "others", 56, "out", 59, "package", 60, "pragma", 61, "private", 62,
			"procedure", 63, "program", 64, "protected", 66, "raise", 67, "range", 68, "record", 69,
			"rem", 70, "renames", 71, "requeue", 72, "return", 73, "reverse", 74, "select", 75,
			"separate", 76, "subtype", 77, "tagged", 78, "task", 79, "terminate", 80, "then", 81,
			"type", 82, "unit", 83, "unsigned", 84, "until", 86, "use", 87, "when", 88, "while", 89,
			"with", 90, "word", 91, "xor", 92 });

	/** the compound delimiters */
	public static final Keyword[] longDelimiterKeywords = table(new Object[] { "=>", 200, "..", 201,
			"**", 202, ":=", 203, "/=", 204, ">=", 205, "<=", 206, "<>", 207, "<<", 208, ">>", 209 });

	/** the one-character delimiters */
	public static final Keyword[] delimiterKeywords = table(new Object[] { "&", 110, "'", 111,
			"*", 112, "+", 113, ",", 114, "-", 115, ".", 116, "/", 117, ":", 118, ";", 119, "<", 120,
			"=", 121, ">", 122, "|", 123, "(", 126, ")", 127 });

	/**
	 * The numeric code that callers compare against the table codes; it is fixed at construction.
	 */
	private final int type;

	private final String stringType;

	private String name;

	private int offset;

	private int length;

	private GlipsToken parent;

	/**
	 * Each node owns its own list from the start; clone swaps in a fresh one for the same reason.
	 */
	private List<GlipsToken> children = new ArrayList<>();

	/**
	 * Creates a token
	 *
	 * @param type the type code
	 * @param stringType the kind shown by the outline, also the token data
	 */
	public GlipsToken(int type, String stringType)
	{
		super(stringType);
		this.type = type;
		this.stringType = stringType;
	}

	private static Keyword[] table(Object[] pairs)
	{
		// Reads the array as alternating name and code; an odd trailing element is dropped by the
		// integer division, e.g. five elements give two entries. Each code must be an Integer, or
		// the cast throws while the class initialises.
		Keyword[] keywords = new Keyword[pairs.length / 2];
		for (int i = 0; i < keywords.length; i++)
			keywords[i] = new Keyword((String) pairs[2 * i], (Integer) pairs[2 * i + 1]);
		return keywords;
	}

	/** @return the type code */
	public int getType()
	{
		return type;
	}

	/** @return the kind of token */
	public String getStringType()
	{
		return stringType;
	}

	/** @return the text of the token */
	public String getName()
	{
		return name;
	}

	/** @param name the text of the token */
	public void setName(String name)
	{
		this.name = name;
	}

	/** @return the document offset */
	public int getOffset()
	{
		return offset;
	}

	/** @param offset the document offset */
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	/** @return the length in the document */
	public int getLength()
	{
		return length;
	}

	/** @param length the length in the document */
	public void setLength(int length)
	{
		this.length = length;
	}

	/** @return the parent node, null for a root */
	public GlipsToken getParent()
	{
		return parent;
	}

	/** @return the child nodes */
	public List<GlipsToken> getChildren()
	{
		return children;
	}

	/**
	 * Adds a child node
	 *
	 * @param child the child
	 */
	public void add(GlipsToken child)
	{
		// Sets the back link first; the child is not taken out of any earlier parent's list, which
		// keeps its entries as they were.
		child.parent = this;
		children.add(child);
	}

	/**
	 * @return a copy with no parent and its own empty child list
	 */
	@Override
	public GlipsToken clone()
	{
		try
		{
			// super.clone copies every field shallowly, so without the next two lines the copy
			// would share the original's parent and child list.
			GlipsToken token = (GlipsToken) super.clone();
			token.parent = null;
			token.children = new ArrayList<>();
			return token;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Detects keywords and identifiers: a letter, then letters, digits or underscores
	 */
	public static class KeywordDetector implements IWordDetector
	{
		@Override
		public boolean isWordStart(char c)
		{
			// Character.isLetter accepts any Unicode letter, so accented identifiers start a word
			// too; digits and underscores may only follow.
			return Character.isLetter(c);
		}

		@Override
		public boolean isWordPart(char c)
		{
			return Character.isLetterOrDigit(c) || c == '_';
		}
	}

	/**
	 * Detects the compound delimiters: a run of their characters, checked against the table
	 */
	public static class LongDelimiterDetector implements IWordDetector
	{
		@Override
		public boolean isWordStart(char c)
		{
			// Every second character of the compound table is in the part set, so each compound
			// delimiter reads as one run; longer runs such as "<=>" are read whole as well and
			// match no table entry.
			return "=.*:/><".indexOf(c) >= 0;
		}

		@Override
		public boolean isWordPart(char c)
		{
			return "=>.*<".indexOf(c) >= 0;
		}
	}

	/**
	 * Detects the one-character delimiters
	 */
	public static class DelimiterDetector implements IWordDetector
	{
		@Override
		public boolean isWordStart(char c)
		{
			// Exactly the characters of delimiterKeywords; because isWordPart is always false,
			// every word is a single character.
			return "&'*+,-./:;<=>|()".indexOf(c) >= 0;
		}

		@Override
		public boolean isWordPart(char c)
		{
			return false;
		}
	}
}
