/*
 * Recognizes numeric literals for a rule-based scanner. A literal is a decimal digit followed by
 * digits or underscores, optionally followed by a '.' and more digits or underscores. On a match
 * it returns the token given to the constructor; otherwise it unreads its one character and
 * returns Token.UNDEFINED.
 */
package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * This class is used to represent a number in the Glips language
 *
 */
public class NumeralRule implements IRule {
	private class BasedNumberLiteralWordDetector implements IWordDetector {
		public boolean isWordStart(char c) {
			if(c>='0' && c<='9') {
				return true;
			}
			return false;
		}
		public boolean isWordPart(char c) {
			if((c>='0' && c<='9') || c=='_') {
				return true;
			}
			return false;
		}
	}

	BasedNumberLiteralWordDetector basedNumberLiteralWordDetector = new BasedNumberLiteralWordDetector();
	IToken successToken;
	/**
	 * Reads digits (with underscores) and an optional fractional part
	 */
	public IToken evaluate(ICharacterScanner scanner) {
		int charRead= scanner.read();
		int charToUnread=1;

		if(basedNumberLiteralWordDetector.isWordStart((char)charRead)) {
			// Each loop exits holding one character past the literal; for example, in "12_3.5;"
			// the ';' is read last, and the single unread below leaves "12_3.5" consumed.
			charRead= scanner.read();
			charToUnread=3;
			while(basedNumberLiteralWordDetector.isWordPart((char)charRead)) {
				charRead= scanner.read();
				charToUnread++;
			}

			// The '.' is consumed even when no digit follows it, so in "1.;" the token covers
			// "1.".
			if(charRead=='.') {
				charRead= scanner.read();
				charToUnread++;
				while(basedNumberLiteralWordDetector.isWordPart((char)charRead)) {
					charRead= scanner.read();
					charToUnread++;
				}
			}

			scanner.unread();
			return successToken;
		} else {
			// Only the first character was read on this path, so charToUnread is still 1 here.
			for(int i=0; i<charToUnread;i++) {
				scanner.unread();
			}
			return Token.UNDEFINED;
		}
	}

	NumeralRule(IToken token) {
		successToken=token;
	}
}
