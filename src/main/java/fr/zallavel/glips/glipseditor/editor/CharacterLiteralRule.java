package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Implementation of the rule to detect a character literal
 * 
 */
public class CharacterLiteralRule implements IRule
{
	IToken successToken;

	CharacterLiteralRule(IToken successToken)
	{
		this.successToken = successToken;
	}

	/*
	 * @see IRule#evaluate(ICharacterScanner)
	 */
	public IToken evaluate(ICharacterScanner scanner)
	{
		// Matches exactly a quote, one non-EOF character and a quote, such as 'a' or '''. On a
		// mismatch, everything read is unread for later rules.
		int c = scanner.read();
		// the number of characters read
		int nbChars = 1;

		if (c == '\'')
		{
			c = scanner.read();

			nbChars = 2;

			if (c != ICharacterScanner.EOF)
			{
				c = scanner.read();

				nbChars = 3;

				if (c == '\'')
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
