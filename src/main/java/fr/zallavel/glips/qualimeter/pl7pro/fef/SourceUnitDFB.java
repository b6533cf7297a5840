/*
 * Reads the lines of a function block source. Phrase and rung blocks are collected in file order
 * while they are counted and the longest is tracked, the first FUNCTION_BLOCK line gives the block
 * name, and two comment blocks are located starting from the first line. The constructor stores
 * every result as an attribute, so writing the element needs only the parent class.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SourceUnitDFB extends SubFEFPart {
	static LineChecker beginPhraseChecker;
	static LineChecker endPhraseChecker;
	static LineChecker beginRungChecker;
	static LineChecker endRungChecker;
	static LineChecker beginGlobalCommentChecker;
	static LineChecker endGlobalCommentChecker;
	static LineChecker beginCommentChecker;
	static LineChecker endCommentChecker;
	private static final String FUNCTION_BLOCK = "FUNCTION_BLOCK ";
	String functionBlockName;
	List phraseOrRung = new ArrayList();
	Comment comment;
	Comment globalComment;
	public SourceUnitDFB(SubFEFPart fefPart) {
		super(fefPart);
		// The shared checkers must exist before the scan below uses them.
		init();
		int start = 0;
		int nbRung = 0;
		int nbPhrase=0;
		int nbLineMax=0;
		while (start < fefPart.size()) {
			String line = fefPart.get(start);
			if (beginPhraseChecker.matches(line)) {
				SubFEFPart phrase = SubFEFPart.create(fefPart, start, beginPhraseChecker,
						endPhraseChecker, false);
				phraseOrRung.add(new Phrase(phrase));
				start += phrase.size();
				// NB_LINE_MAX ends as the largest size among all phrases and rungs; a 4-line
				// phrase and a 7-line rung give 7, and it stays 0 when there are none.
				if(phrase.size()>nbLineMax){
					nbLineMax=phrase.size();
				}
				nbPhrase++;
			} else if (beginRungChecker.matches(line)) {
				SubFEFPart rung = SubFEFPart.create(fefPart, start, beginRungChecker,
						endRungChecker, false);
				phraseOrRung.add(new Rung(rung));
				start += rung.size();
				nbRung++;
				if(rung.size()>nbLineMax){
					nbLineMax=rung.size();
				}
			} else {
				// Only the first matching line sets the name, because of the null test; the name
				// is the rest of the line after "FUNCTION_BLOCK ".
				if(line.startsWith(FUNCTION_BLOCK)&&functionBlockName==null){
					functionBlockName=line.substring(FUNCTION_BLOCK.length());
				}
				start++;
			}
		}
		// we need to compute comment and global_comment
		SubFEFPart globalCommentPart = SubFEFPart.create(fefPart, 0,
				beginGlobalCommentChecker, endGlobalCommentChecker, false);
		if (globalCommentPart != null) {
			globalComment = new Comment(globalCommentPart);
		}
		// The comment part runs from a "BODY = " line to the next GLOBAL_COMMENT or FUNCTION_BLOCK
		// line.
		SubFEFPart commentPart = SubFEFPart.create(fefPart, 0,
				beginCommentChecker, endCommentChecker, false);
		if (commentPart != null) {
			comment = new Comment(commentPart);
		}
		if (comment != null) {
			this.setAttribute("COMMENT", comment.toString());
		}
		if (globalComment != null) {
			this.setAttribute("GLOBAL_COMMENT", globalComment.toString());
		}
		if(functionBlockName!=null){
			this.setAttribute("FUNCTION_BLOCK", functionBlockName);	
		}
		this.setAttribute("NB_RUNG",nbRung);
		this.setAttribute("NB_PHRASE",nbPhrase);
		this.setAttribute("NB_LINE_MAX",nbLineMax);
	}
	private static void init() {
		// All eight checkers are assigned together, so testing one of them is enough.
		if (beginGlobalCommentChecker == null) {
			beginCommentChecker = new LineChecker("BODY = ",null);
			endCommentChecker=new LineChecker("GLOBAL_COMMENT|FUNCTION_BLOCK .*",null);
			beginGlobalCommentChecker = new LineChecker("GLOBAL_COMMENT",null);
			endGlobalCommentChecker = new LineChecker("END_COMMENTS",null);
			beginPhraseChecker = new LineChecker("\\(\\*PHRASE\\*\\)",null);
			endPhraseChecker = new LineChecker( "\\(\\*END_PHRASE\\*\\)", null);
			beginRungChecker = new LineChecker("RUNG .*",null);
			endRungChecker = new LineChecker("END_RUNG",null);
		}
	}
	/**
	 * Return Sub elements of this part
	 */
	public List getChildSubFEFParts() {
		// Returns a fresh list, so callers can change it without touching the stored phrases and
		// rungs.
		List list = new ArrayList();
		list.addAll(phraseOrRung);
		return list;
	}
	public Element init(Element parent) {
		return super.init(parent);
	}

}
