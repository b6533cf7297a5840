/*
 * Turns the code partition of a Glips document into coloured tokens through ordered rules. The
 * rules match comments, string and character literals, whitespace, and finally words checked
 * against the keyword list of GlipsToken.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Colours the code partition of a Glips document: -- comments, strings, characters and the
 * keywords of GlipsToken
 *
 */
public class GlipsCodeScanner extends RuleBasedScanner
{
	/**
	 * Creates the scanner
	 *
	 * @param provider the colours
	 */
	public GlipsCodeScanner(GlipsColorProvider provider)
	{
		// Keywords are bold in the keyword colour; the null background keeps the editor's own
		// background.
		IToken keyword = new Token(new TextAttribute(provider.getColor(GlipsColorProvider.KEYWORD),
				null, SWT.BOLD));
		IToken string = new Token(new TextAttribute(provider.getColor(GlipsColorProvider.STRING)));
		IToken comment = new Token(new TextAttribute(
				provider.getColor(GlipsColorProvider.SINGLE_LINE_COMMENT)));
		IToken other = new Token(new TextAttribute(provider.getColor(GlipsColorProvider.DEFAULT)));

		// identifiers are read whole, so a keyword inside them is not coloured
		WordRule words = new CaseInsensitiveWordRule(new GlipsToken.KeywordDetector(), other);
		// Every keyword name maps to the same bold token, and any other word gets the default
		// token.
		for (GlipsToken.Keyword k : GlipsToken.stringkeywords)
			words.addWord(k.name, keyword);

		// At each position the scanner tries these rules in order and takes the first match. "--"
		// and quotes are therefore caught before the word rule, so keywords inside comments or
		// literals are not coloured as keywords.
		setRules(new IRule[] { new EndOfLineRule("--", comment),
				new SingleLineRule("\"", "\"", string), new CharacterLiteralRule(string),
				new WhitespaceRule(new GlipsWhitespaceDetector()), words });
	}
}
