package fr.zallavel.glips.glipseditor.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * This class defines the partitioner which divide the document in components
 *
 */
public class GlipsPartitionScanner extends RuleBasedPartitionScanner {

	// constants
	public final static String GLIPS_MULTILINE_COMMENT = "__glips_multiline_comment";
	public final static String GLIPS_DOC = "__glips_glipsdoc";

	// constructor
	public GlipsPartitionScanner() {
		// create tokens
		IToken glipsDoc = new Token(GlipsPartitionScanner.GLIPS_DOC);
		IToken comment = new Token(GlipsPartitionScanner.GLIPS_MULTILINE_COMMENT);
		IToken code = new Token(null);

		// Rules are tried in list order. Single-line comments and strings get a token without a
		// content type, so they form no partition of their own and stay in the default content type.
		List rules = new ArrayList();

		// Add rule for single line comments.
		rules.add(new EndOfLineRule("--", code));
		// Add rule for strings.
		rules.add(new SingleLineRule("\"", "\"", code));
		// Add rules for multi-line comments and glipsdoc.
		rules.add(new MultiLineRule("(**", "*)", glipsDoc, (char) 0, true));
		// This must stay after the "(**" rule, since text starting with "(**" matches both. Escape
		// char 0 means no escape, and true lets an unclosed comment run to the end of the
		// document.
		rules.add(new MultiLineRule("(*", "*)", comment, (char) 0, true));


		IPredicateRule[] result = new IPredicateRule[rules.size()];
		rules.toArray(result);
		setPredicateRules(result);
	}

	// inner class
	static class WordPredicateRule extends WordRule implements IPredicateRule {

		private IToken fSuccessToken;

		public WordPredicateRule(IToken successToken) {
			super(new EmptyCommentDetector());
			fSuccessToken = successToken;
			addWord("/**/", fSuccessToken);
		}

		// implements interface IPredicateRule
		public IToken evaluate(ICharacterScanner scanner, boolean resume) {
			// The resume flag is ignored, and the word is always read from the current position.
			return super.evaluate(scanner);
		}
		public IToken getSuccessToken() {
			return fSuccessToken;
		}
	}

	// inner class
	static class EmptyCommentDetector implements IWordDetector {

		/*
		 * @see IWordDetector#isWordStart
		 */
		public boolean isWordStart(char c) {
			if (c == '/')
				return true;
			return false;

		}

		/*
		 * @see IWordDetector#isWordPart
		 */
		public boolean isWordPart(char c) {
			if (c == '*' || c == '/')
				return true;
			return false;
		}
	}
}
