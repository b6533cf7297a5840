/*
 * Gives the text of a rung block as its lines after the first, each followed by a newline.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

public class Rung extends SubFEFPart {
    public Rung(SubFEFPart cloned) {
        super(cloned);
    }
    public String toString() {
        String returnValue = "";
        for (int index = 1; index < this.size(); index++) {
            returnValue += this.get(index) + "\n";
        }
        return returnValue;
    }
}
