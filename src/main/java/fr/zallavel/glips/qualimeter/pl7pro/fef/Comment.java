/*
 * Joins the part's entries except the first and last; two or fewer entries give an empty string.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

/**
 * the comment
 * 
 */
public class Comment extends SubFEFPart {

	/**
	 * Creates a new comment
	 */
	public Comment(SubFEFPart parent) {
		super(parent);
	}

	public String toString() {
		String key = "";
		for (int i = 1; i + 1 < size(); i++) {
			key += get(i);
		}
		return key;
	}
}
