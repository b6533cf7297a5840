package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.WordRule;

/**
 * 
 * WordRule implementation not case sensitive
 * 
 *
 */
public class CaseInsensitiveWordRule extends WordRule
{
	/**
	 * inner class not case sensitive
	 * all letter that entered is in lower case
	 */
	private class CaseInsensitiveCharacterScanner implements ICharacterScanner
	{
		private ICharacterScanner scanner;

		CaseInsensitiveCharacterScanner(ICharacterScanner scanner)
		{
			this.scanner = scanner;
		}

		public char[][] getLegalLineDelimiters()
		{
			return scanner.getLegalLineDelimiters();
		}

		public int getColumn()
		{
			return scanner.getColumn();
		}

		/**
		 * Only ASCII 'A'-'Z' (65-90) are shifted by 32 to 'a'-'z'. EOF and all other characters
		 * pass through unchanged, so words given to addWord must be lower case to ever match.
		 */
		public int read()
		{
			int c = scanner.read();
			if (c >= 65 && c <= 90)
			{
				c = c - 65 + 97;
			}
			return c;
		}

		/**
		 * When WordRule rolls back an unknown word, unreading through the wrapper restores the
		 * real scanner position.
		 */
		public void unread()
		{
			scanner.unread();
		}

	}

	/**
	 * Creates a rule which will use the token provided to return the matching word.
	 *
	 * @param detector the word detector to be used by this rule, may not be <code>null</code>
	 */
	public CaseInsensitiveWordRule(IWordDetector detector)
	{
		super(detector);
	}

	/**
	 * Creates a rule which, with the help of an word detector, will return the token
	 * associated with the detected word. If no token has been associated, the scanner
	 * will be rolled back and an undefined token will be returned in order to allow
	 * any subsequent rules to analyze the characters.
	 *
	 * @param detector the word detector to be used by this rule, may not be <code>null</code>
	 * @param defaultToken the default token to be returned on success
	 *            if nothing else is specified, may not be <code>null</code>
	 */
	public CaseInsensitiveWordRule(IWordDetector detector, IToken defaultToken)
	{
		super(detector, defaultToken);
	}

	/**
	 * Wraps the scanner using the inner class and calls
	 * the super class evaluate on it. 
	 * 
	 *  @param scanner the character scanner to be used by this rule
	 *  
	 *  @see WordRule#evaluate(ICharacterScanner)
	 */
	public IToken evaluate(ICharacterScanner scanner)
	{
		// Only what the rule reads is folded. The document is untouched, so token offsets still
		// point at text in its original case.
		scanner = new CaseInsensitiveCharacterScanner(scanner);
		return super.evaluate(scanner);
	}

}
