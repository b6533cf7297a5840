/*
 * Reads the lines of a program source unit. Phrase and rung blocks are collected in file order
 * with their counts and the size of the largest, an END_ACTION line marks the unit as having
 * actions, and the GLOBAL_COMMENT block becomes a comment. The constructor stores the counts as
 * attributes, while the comment is added only when the element is written.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SourceUnitProg extends SubFEFPart {
	static LineChecker beginPhraseChecker;
	static LineChecker endPhraseChecker;
	static LineChecker beginRungChecker;
	static LineChecker endRungChecker;
	static LineChecker beginCommentChecker;
	static LineChecker endCommentChecker;

	List phraseOrRung = new ArrayList();
	Comment comment;

	public SourceUnitProg(SubFEFPart fefPart) {
		super(fefPart);
		init();
		int start = 0;
		int nbRung = 0;
		int nbPhrase = 0;
		int nbLineMax = 0;
		boolean hasAction = false;
		while (start < fefPart.size()) {
			String line = fefPart.get(start);
			// The test runs before the block branches, but only on lines the loop stops at: an
			// END_ACTION inside a phrase or rung is skipped with that block and never seen.
			if (line.equals("END_ACTION")) {
				hasAction = true;
			}
			if (beginPhraseChecker.matches(line)) {
				SubFEFPart phrase = SubFEFPart.create(fefPart, start,
						beginPhraseChecker, endPhraseChecker, false);
				phraseOrRung.add(new Phrase(phrase));
				start += phrase.size();
				nbPhrase++;
				if (phrase.size() > nbLineMax) {
					nbLineMax = phrase.size();
				}
			} else if (beginRungChecker.matches(line)) {
				SubFEFPart rung = SubFEFPart.create(fefPart, start,
						beginRungChecker, endRungChecker, false);
				phraseOrRung.add(new Rung(rung));
				start += rung.size();
				nbRung++;
				if (rung.size() > nbLineMax) {
					nbLineMax = rung.size();
				}
			} else {
				start++;
			}
		}
		// HAS_ACTION is written only when true; otherwise the attribute is absent rather than
		// "FALSE".
		if (hasAction) {
			this.setAttribute("HAS_ACTION", "TRUE");
		}
		SubFEFPart commentPart = SubFEFPart.create(fefPart, 0,
				beginCommentChecker, endCommentChecker, false);
		if (commentPart != null) {
			comment = new Comment(commentPart);
		}

		this.setAttribute("NB_RUNG", nbRung);
		this.setAttribute("NB_PHRASE", nbPhrase);
		this.setAttribute("NB_LINE_MAX", nbLineMax);
	}

	private static void init() {
		if (beginCommentChecker == null) {
			beginCommentChecker = new LineChecker("GLOBAL_COMMENT", null);
			endCommentChecker = new LineChecker("END_COMMENTS", null);
			beginPhraseChecker = new LineChecker("\\(\\*PHRASE\\*\\)", null);
			endPhraseChecker = new LineChecker("\\(\\*END_PHRASE\\*\\)", null);
			beginRungChecker = new LineChecker("RUNG .*", null);
			endRungChecker = new LineChecker("END_RUNG", null);
		}
	}

	/**
	 * Return Sub elements of this part
	 */
	public List getChildSubFEFParts() {
		// Returns a fresh copy of the phrase and rung list, in file order.
		List list = new ArrayList();
		list.addAll(phraseOrRung);
		return list;
	}

	public Element init(Element parent) {
		Element element = super.init(parent);
		if (comment != null) {
			element.setAttribute("COMMENT", comment.toString());
		}
		return element;
	}

}
