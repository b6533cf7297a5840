/*
 * Tokenizes a Glips document with an ordered list of JFace scanner rules and turns the result into
 * an outline tree of GlipsToken nodes. getOutlinePageTree calls parseDocument, which keeps the
 * non-comment tokens with their text, offset and length, and then hands that list to treatBloc.
 * The tree-building methods share no fields: each takes an index into the token list, adds
 * children to the node it is given, and returns the index where its caller should continue,
 * recursing for nested spans.
 */
package fr.zallavel.glips.glipseditor.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Scanner that splits a Glips document into tokens and builds its outline tree
 * 
 */
public class GlipsCodeCompleteScanner extends RuleBasedScanner
{
	// used to display some informations
	private final boolean debug = true;

	// definition of the constants used to specify the token types
	private static GlipsToken glipsDocToken = new GlipsToken(
			400, "glipsdoc");

	private static GlipsToken commentToken = new GlipsToken(
			401, "comment");

	private static GlipsToken endOfLineCommentToken = new GlipsToken(
			402, "eolComment");

	private static GlipsToken stringToken = new GlipsToken(403,
			"string");

	private static GlipsToken characterToken = new GlipsToken(
			404, "character");

	private static GlipsToken basedLiteralPartToken = new GlipsToken(
			405, "basedNumberLiteral");

	private static GlipsToken numeralToken = new GlipsToken(
			406, "decimalNumberLiteral");

	private static GlipsToken syntaxErrorToken = new GlipsToken(
			0, "syntaxerror");

	/**
	 * Type 300 is what the tree-building methods test to recognize an identifier; the keyword rule
	 * returns this token for words missing from its table.
	 */
	private static GlipsToken identifierToken = new GlipsToken(
			300, "identifier");

	/**
	 * GlipsCodeCompleteScanner constructor
	 */
	public GlipsCodeCompleteScanner()
	{
		if (debug)
			System.out.println("GlipsCodeCompleteScanner created");

		// The scanner tries rules in list order and the first defined token wins, so the "(**"
		// rule must come before "(*" for doc comments to get their own token.
		List rules = new ArrayList();

		//add GLIPSDOC rule
		rules.add(new MultiLineRule("(**", "*)", glipsDocToken, (char) 0,
				true));

		// Add rule for simple comments
		rules.add(new MultiLineRule("(*", "*)", commentToken, (char) 0,
				true));

		// Add rule for end-of-line comments
		rules.add(new EndOfLineRule("--", endOfLineCommentToken));

		// Add rule for strings
		rules.add(new SingleLineRule("\"", "\"", stringToken));

		//Add rule for characters
		rules.add(new CharacterLiteralRule(characterToken));

		// Add rule for based literal parts
		rules.add(new BasedLiteralPartRule(basedLiteralPartToken));

		// Add rule for numbers
		rules.add(new NumeralRule(numeralToken));

		// Add generic whitespace rule
		rules.add(new WhitespaceRule(new GlipsWhitespaceDetector()));

		// Add word rule for keywords
		WordRule wx = new CaseInsensitiveWordRule(
				new GlipsToken.KeywordDetector(), identifierToken);

		// CaseInsensitiveWordRule lowercases letters before lookup, so an entry matches any
		// capitalization only if its name is stored in lower case; each word gets its own token
		// built from the entry's type and name.
		for (int i = 0; i < GlipsToken.stringkeywords.length; i++)
		{
			wx.addWord(GlipsToken.stringkeywords[i].name,
					new GlipsToken(GlipsToken.stringkeywords[i].type,
							GlipsToken.stringkeywords[i].name));
		}
		rules.add(wx);

		wx = new WordRule(new GlipsToken.LongDelimiterDetector());
		for (int i = 0; i < GlipsToken.longDelimiterKeywords.length; i++)
		{
			wx.addWord(GlipsToken.longDelimiterKeywords[i].name,
					new GlipsToken(GlipsToken.longDelimiterKeywords[i].type,
							GlipsToken.longDelimiterKeywords[i].name));
		}
		rules.add(wx);

		wx = new WordRule(new GlipsToken.DelimiterDetector());
		for (int i = 0; i < GlipsToken.delimiterKeywords.length; i++)
		{
			wx.addWord(GlipsToken.delimiterKeywords[i].name,
					new GlipsToken(GlipsToken.delimiterKeywords[i].type,
							GlipsToken.delimiterKeywords[i].name));
		}
		rules.add(wx);

		// Set rules for the scanner

		IRule[] result = new IRule[rules.size()];
		rules.toArray(result);
		setRules(result);
	}

	/**
	 * Parses all the document and puts the found tokens in a list
	 * 
	 * @param document the document
	 */
	private List parseDocument(IDocument document)
	{
		// getTokenOffset and getTokenLength describe the token just returned, so they must be read
		// before the next nextToken call.
		setRange(document, 0, document.getLength());

		// the list of tokens
		List tokenList = new ArrayList();

		setDefaultReturnToken(syntaxErrorToken);

		IToken token = nextToken();

		//Looping on the document to get all tokens
		while (!token.isEOF())
		{
			try
			{
				token.isUndefined();
				token.isWhitespace();

				// Only tokens reporting isOther are kept, which excludes whitespace and undefined
				// tokens. A failed cast or any other exception while copying is swallowed, and
				// scanning goes on with the next token.
				if (token.isOther())
				{
					switch (((GlipsToken) token).getType())
					{
					// comments are not kept
					case 400:
					case 401:
					case 402:
						break;
					default:
						{
							// A new token is built because the rules hand back the same shared
							// instance for every match, while each list entry needs its own name,
							// offset and length.
							GlipsToken t = new GlipsToken(
									((GlipsToken) token).getType(),
									((GlipsToken) token).getStringType());
							t.setName(document.get(getTokenOffset(),
									getTokenLength()));
							t.setOffset(getTokenOffset());
							t.setLength(getTokenLength());
							tokenList.add(t);
						}

						break;
					}
				}
			}
			catch (Exception e)
			{
			}
			token = nextToken();
		}

		return tokenList;
	}

	/**
	 * 
	 * @param document
	 * @return the tree to display
	 */
	public GlipsToken getOutlinePageTree(IDocument document)
	{
		//the root of the tree that will be returned
		GlipsToken rootToken = new GlipsToken(407,
				"compilationUnit");

		//list of the document tokens
		List tokenList = parseDocument(document);

		int index = 0;
		index = treatBloc(index, tokenList, rootToken, document);

		return rootToken;
	}

	/**
	 * Expects index on the token after a type-90 token. If that token is an identifier, a copy of
	 * the type-90 token renamed to it is added to rootToken; one token is consumed either way.
	 */
	private int treatWithStatement(int index, List tokenList,
			GlipsToken withToken, GlipsToken rootToken, IDocument document)
	{
		if (index < tokenList.size())
		{
			GlipsToken idToken = (GlipsToken) tokenList.get(index);

			if (idToken.getType() == 300)
			{
				GlipsToken token = withToken.clone();
				token.setName(idToken.getName());
				rootToken.add(token);
			}

			index++;
		}

		return index;
	}

	/**
	 * Walks to the type-127 token closing the current span, recursing at each type-126 token so
	 * nested pairs are skipped whole. For types 126 a 126 b 127 c 127, starting at a, the result
	 * is the index just past the last 127, or the list size if no closing token exists.
	 */
	private int goAfterRightParenthesis(int index, List tokenList)
	{
		boolean found = false;
		int oldIndex = index - 1;

		while (!found)
		{
			// oldIndex starts one below index so the first pass is not bumped; any later pass that
			// left index unchanged gets it advanced by one, so the loop keeps moving.
			if (oldIndex == index)
				index++;

			oldIndex = index;

			if (index < tokenList.size())
			{
				GlipsToken idToken = (GlipsToken) tokenList.get(index);

				switch (idToken.getType())
				{
				case 126:
					index = goAfterRightParenthesis(index + 1, tokenList);
					break;
				case 127:
					found = true;
					index++;
					break;
				default:
					index++;
					break;
				}
			}
			else
			{
				found = true;
			}
		}

		return index;

	}

	/**
	 * Expects index on the token after a declaration-type token. A type 41 or 49 token is copied
	 * as the new node, an identifier names a copy of blockToken, and any other token is skipped
	 * before returning.
	 */
	private int treatCodePartStatement(int index, List tokenList,
			GlipsToken blockToken, GlipsToken rootToken, IDocument document)
	{
		boolean launchCodeTreatment = false;

		if (index < tokenList.size())
		{
			GlipsToken idToken = (GlipsToken) tokenList.get(index);

			switch (idToken.getType())
			{
			case 41:
			case 49:
				{
					GlipsToken token = idToken.clone();
					rootToken.add(token);
					rootToken = token;
					launchCodeTreatment = true;
					break;
				}
			case 300:
				{
					GlipsToken token = blockToken.clone();
					token.setName(idToken.getName());
					rootToken.add(token);
					rootToken = token;
					launchCodeTreatment = true;
					break;
				}
			default:
				index++;
				break;
			}

		}

		if (launchCodeTreatment)
		{
			boolean found = false;
			// Scanning then resumes past the name. A type-126 token hands its span to
			// treatParameters, type 119 ends with no body, and type 45 leaves index on itself for
			// treatBloc to walk the body under the new node. Types 79, foo, 126, x, 118, 300, 127,
			// 45 give a node foo with parameter child x.
			index++;
			launchCodeTreatment = false;

			int oldIndex = index - 1;

			while (!found)
			{
				if (oldIndex == index)
					index++;

				oldIndex = index;

				if (index < tokenList.size())
				{
					GlipsToken idToken = (GlipsToken) tokenList.get(index);

					switch (idToken.getType())
					{
					case 45:
						found = true;
						launchCodeTreatment = true;
						break;
					case 126:
						index = treatParameters(index + 1, tokenList,
								rootToken, document);
						break;
					case 119:
						found = true;
						break;
					default:
						index++;
						break;
					}

				}
				else
				{
					found = true;
				}
			}

			if (launchCodeTreatment)
				index = treatBloc(index, tokenList, rootToken, document);
		}

		return index;
	}

	/**
	 * Each type-118 token preceded by an identifier adds a type-300 node named after that
	 * identifier. Its string type is outParameter if the next token is type 59, inOutParameter for
	 * 39 then 59, and inParameter otherwise.
	 */
	private int treatParameters(int index, List tokenList,
			GlipsToken rootToken, IDocument document)
	{
		boolean found = false;
		int oldIndex = index - 1;

		while (!found)
		{
			if (oldIndex == index)
				index++;

			oldIndex = index;

			if (index < tokenList.size())
			{
				GlipsToken idToken = (GlipsToken) tokenList.get(index);

				switch (idToken.getType())
				{
				case 118:
					{
						String parameterType = "inParameter";

						// The look-ahead needs two following tokens, so a 118 that is
						// second-to-last stays inParameter even before a 59.
						if (index + 2 < tokenList.size())
						{
							if (((GlipsToken) tokenList.get(index + 1))
									.getType() == 59)
							{
								parameterType = "outParameter";
							}
							else if (((GlipsToken) tokenList.get(index + 1))
									.getType() == 39
									&& ((GlipsToken) tokenList.get(index + 2))
											.getType() == 59)
							{
								parameterType = "inOutParameter";
							}
						}

						// the identifier before the colon is the parameter name
						if (((GlipsToken) tokenList.get(index - 1)).getType() == 300)
						{
							GlipsToken token = new GlipsToken(
									((GlipsToken) tokenList.get(index - 1))
											.getType(), parameterType);
							token
									.setOffset(((GlipsToken) tokenList.get(index - 1))
											.getOffset());
							token
									.setLength(((GlipsToken) tokenList.get(index - 1)).getLength());
							token.setName(((GlipsToken) tokenList.get(index - 1))
									.getName());
							rootToken.add(token);
						}

						index++;
						break;
					}
				case 126:
					index = treatParameters(index + 1, tokenList, rootToken,
							document);
					break;
				case 127:
					found = true;
					index++;
					break;
				default:
					index++;
					break;
				}
			}
			else
			{
				found = true;
			}
		}

		return index;

	}

	/**
	 * Called with index on a type-118 token, which must not be the first token because index - 1
	 * is read unchecked. If no identifier precedes it, index comes back unchanged and treatBloc's
	 * progress guard steps over it.
	 */
	private int treatColonStatement(int index, List tokenList,
			GlipsToken rootToken, IDocument document)
	{
		// the identifier before the colon is added as a variable
		if (((GlipsToken) tokenList.get(index - 1)).getType() == 300)
		{
			GlipsToken token = new GlipsToken(
					((GlipsToken) tokenList.get(index - 1)).getType(),
					"variable");
			token.setOffset(((GlipsToken) tokenList.get(index - 1)).getOffset());
			token.setLength(((GlipsToken) tokenList.get(index - 1)).getLength());

			String tokenName = ((GlipsToken) tokenList.get(index - 1))
					.getName();

			token.setName(tokenName);

			rootToken.add(token);

			index += 1;
		}

		return index;
	}

	/**
	 * An identifier followed by a type-209 token is added to rootToken as the list's own object,
	 * not a copy, and both tokens are consumed. An identifier without the 209 is still consumed.
	 */
	private int treatLabelStatement(int index, List tokenList,
			GlipsToken rootToken, IDocument document)
	{
		if (index < tokenList.size())
		{
			GlipsToken idToken = (GlipsToken) tokenList.get(index);
			if (idToken.getType() == 300)
			{
				index++;

				if (index < tokenList.size())
				{
					GlipsToken greaterGreaterToken = (GlipsToken) tokenList
							.get(index);

					if (greaterGreaterToken.getType() == 209)
					{
						index++;

						rootToken.add(idToken);
					}
				}

			}
		}

		return index;

	}

	/**
	 * Dispatches on each token type to the helpers above. It ends at the end of the list or when a
	 * type-28 token is followed by a type 41, 49 or identifier token, consuming both; a type-28
	 * token followed by anything else just skips the two tokens.
	 */
	private int treatBloc(int index, List tokenList, GlipsToken rootToken,
			IDocument document)
	{
		boolean found = false;
		int oldIndex = index - 1;

		while (!found)
		{
			if (oldIndex == index)
				index++;

			oldIndex = index;

			if (index < tokenList.size())
			{
				GlipsToken glipsToken = (GlipsToken) tokenList.get(index);

				switch (glipsToken.getType())
				{
				case 28:
					{
						index++;

						if (index < tokenList.size())
						{
							GlipsToken idToken = (GlipsToken) tokenList.get(index);

							switch (idToken.getType())
							{
							case 41:
							case 49:
							case 300:
								index++;
								found = true;
								break;
							default:
								index++;
								break;
							}

						}
						break;
					}
				case 90:
					index = treatWithStatement(index + 1, tokenList,
							glipsToken, rootToken, document);
					break;
				case 35:
				case 60:
				case 63:
				case 64:
				case 66:
				case 79:
					index = treatCodePartStatement(index + 1, tokenList,
							glipsToken, rootToken, document);
					break;

				case 118:
					index = treatColonStatement(index, tokenList, rootToken,
							document);
					break;
				case 208:
					index = treatLabelStatement(index + 1, tokenList,
							rootToken, document);
					break;
				default:

					index++;
				}
			}
			else
			{
				found = true;
			}
		}
		return index;
	}

	/**
	 * Stores the first declaration-type token found, then either names a copy of it after the next
	 * identifier or copies a following type 41 or 49 token, adds the result under rootToken, and
	 * continues in parseToPackageEnd with that node as root. A second declaration-type token or a
	 * type-45 token stops the search with no node added.
	 */
	private int addPackageDeclaration(int index, List tokenList,
			GlipsToken rootToken, IDocument document)
	{
		boolean found = false;
		boolean waitingForIdentifier = false;
		GlipsToken treeToken = null;

		int oldIndex = index - 1;

		while (!found)
		{
			if (oldIndex == index)
				index++;

			oldIndex = index;

			if (index < tokenList.size())
			{
				GlipsToken glipsToken = (GlipsToken) tokenList.get(index);

				switch (glipsToken.getType())
				{
				case 35:
				case 60:
				case 63:
				case 64:
				case 66:
				case 79:
					if (!waitingForIdentifier)
					{
						waitingForIdentifier = true;
						treeToken = glipsToken;
					}
					else
					{
						found = true;
					}

					break;

				case 41:
				case 49:
					if (waitingForIdentifier)
					{
						GlipsToken t = glipsToken.clone();
						rootToken.add(t);
						rootToken = t;

						found = true;
					}
					break;

				case 300:
					{
						if (waitingForIdentifier)
						{
							GlipsToken token = treeToken.clone();
							token.setName(glipsToken.getName());
							rootToken.add(token);
							rootToken = token;

							found = true;
						}

						break;
					}
				case 45:
					found = true;
					break;
				}

				// The stopping token is not consumed, so parseToPackageEnd examines it first; a
				// second declaration-type token there starts another addPackageDeclaration.
				if (!found)
					index++;

			}
			else
			{
				found = true;
			}
		}

		index = parseToPackageEnd(index, tokenList, rootToken, document);

		return index;
	}

	/**
	 * Types 6, 19 and 38 open a nested part handled by a recursive call. That call stops on a
	 * type-28 token without consuming it, and the shared increment below then steps past it here.
	 */
	private int parseToPackageEnd(int index, List tokenList,
			GlipsToken rootToken, IDocument document)
	{
		boolean found = false;
		int oldIndex = index - 1;

		while (!found)
		{
			if (oldIndex == index)
				index++;

			oldIndex = index;

			if (index < tokenList.size())
			{
				GlipsToken glipsToken = (GlipsToken) tokenList.get(index);

				switch (glipsToken.getType())
				{
				case 6:
				case 19:
				case 38:
					index = parseToPackageEnd(index + 1, tokenList, rootToken,
							document);
					break;

				case 28:
					found = true;
					break;

				case 35:
				case 60:
				case 63:
				case 64:
				case 66:
				case 79:
					index = addPackageDeclaration(index, tokenList, rootToken,
							document);
					break;

				case 118:
					{
						// An identifier, a type-118 token and one of the listed types produce a
						// variable node; for x, 118 and an identifier t, the node is named "x :
						// t".
						if (((GlipsToken) tokenList.get(index - 1)).getType() == 300)
						{
							switch (((GlipsToken) tokenList.get(index + 1))
									.getType())
							{
							case 14:
							case 15:
							case 33:
							case 44:
							case 47:
							case 84:
							case 85:
							case 91:
							case 300:
								{
									GlipsToken token = new GlipsToken(
											((GlipsToken) tokenList
													.get(index - 1)).getType(),
											"variable");
									token.setOffset(((GlipsToken) tokenList
											.get(index - 1)).getOffset());
									token.setLength(((GlipsToken) tokenList
											.get(index - 1)).getLength());
									token.setName(((GlipsToken) tokenList
											.get(index - 1)).getName()
											+ " : "
											+ ((GlipsToken) tokenList
													.get(index + 1)).getName());

									rootToken.add(token);
									break;
								}
							}

						}
						break;
					}
				case 126:
					{
						boolean v = false;

						// skips tokens up to the closing token
						while (!v)
						{
							if (((GlipsToken) tokenList.get(index)).getType() != 127)
							{
								if (index + 1 < tokenList.size())
									index++;
								else
									v = true;
							}
							else
								v = true;

						}
						break;

					}

					//the end, we are out of the package definition
				case 132:
					// Type 132 ends this walk only when the current node has type 35, 63 or 79;
					// under any other node it is passed over.
					switch (rootToken.getType())
					{
					case 35:
					case 63:
					case 79:
						found = true;
						break;
					}
				}

				if (!found)
					index++;

			}
			else
			{
				found = true;
			}
		}

		return index;
	}

	/**
	 * Each type-90 token opens a list in which every identifier adds a renamed copy of that token
	 * under rootToken, until a type-119 token closes the list. The walk stops on a type 60, 64, 66
	 * or 83 token and returns that token's index without consuming it, or the list size.
	 */
	private int addWithDeclarations(int index, List tokenList,
			GlipsToken rootToken, IDocument document)
	{
		boolean found = false;
		boolean waitingForIdentifier = false;
		GlipsToken withToken = null;

		while (!found)
		{
			if (index < tokenList.size())
			{
				GlipsToken glipsToken = (GlipsToken) tokenList.get(index);

				switch (glipsToken.getType())
				{
				case 90:
					waitingForIdentifier = true;
					withToken = glipsToken;
					break;

				case 119:
					waitingForIdentifier = false;
					break;

				case 60:
				case 64:
				case 66:
				case 83:
					found = true;
					break;

				case 300:
					if (waitingForIdentifier)
					{
						GlipsToken token = withToken.clone();
						token.setName(glipsToken.getName());
						rootToken.add(token);
					}
					break;
				}

				if (!found)
					index++;
			}
			else
				found = true;
		}

		return index;
	}
}
