/*
 * Recognizes a run of hex digits between '#' characters, optionally with '.' and more digits, and
 * returns the given token for it. On any mismatch every character read is unread and
 * Token.UNDEFINED lets later rules try. The inner detector accepts 0-9, a-f and A-F, and allows
 * '_' only after the first character.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * Implementation of the rule to detect a based literal part
 * 
 */
public class BasedLiteralPartRule implements IRule
{
	private class BasedNumberLiteralWordDetector implements IWordDetector
	{
		public boolean isWordStart(char c)
		{
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
					|| (c >= 'A' && c <= 'F'))
				return true;
			else
				return false;
		}

		public boolean isWordPart(char c)
		{
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
					|| (c >= 'A' && c <= 'F') || c == '_')
				return true;
			else
				return false;
		}
	}

	BasedNumberLiteralWordDetector basedNumberLiteralWordDetector = new BasedNumberLiteralWordDetector();

	IToken successToken;

	BasedLiteralPartRule(IToken successToken)
	{
		this.successToken = successToken;
	}

	/*
	 * @see IRule#evaluate(ICharacterScanner)
	 */
	public IToken evaluate(ICharacterScanner scanner)
	{
		// nbChars counts every read so the failure path can unread exactly that many; for "#1F "
		// the reads are '#', '1', 'F' and ' ', giving 4 unreads.
		int c = scanner.read();
		// the number of characters read
		int nbChars = 1;

		if (c == '#')
		{
			c = scanner.read();

			nbChars = 2;

			if (basedNumberLiteralWordDetector.isWordStart((char) c))
			{
				c = scanner.read();

				nbChars = 3;

				while (basedNumberLiteralWordDetector.isWordPart((char) c))
				{
					c = scanner.read();

					nbChars++;
				}

				if (c == '.')
				{
					c = scanner.read();

					nbChars++;

					while (basedNumberLiteralWordDetector.isWordPart((char) c))
					{
						c = scanner.read();

						nbChars++;
					}
				}

				// The closing '#' stays consumed on success, so "#1F#" yields a token of length 4.
				if (c == '#')
				{
					return successToken;
				}
			}
		}

		// the caracters read are put back
		for (int i = 0; i < nbChars; i++)
			scanner.unread();

		return Token.UNDEFINED;
	}

}
