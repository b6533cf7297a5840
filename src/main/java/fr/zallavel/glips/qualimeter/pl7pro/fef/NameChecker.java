package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.regex.Pattern;

/**
 * La classe NameChecker permet de vérifier qu'une chaine est un nom correct,
 * c'est à dire qu'elle commence par une lettre et que la suite est composée de
 * lettres, de chiffres, et de '_'
 */
public final class NameChecker {
    /**
     * Le pattern décrivant un nom correct
     */
    static Pattern              pattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    /**
     * Cette méthode vérifie que la chaine en paramètre est composée d'un
     * premier caractère alphabétique et de caractères alphabétiques,
     * numériques ou '_'
     * 
     * @param name
     *            le nom à tester
     * 
     * @return vrai s'il est correct et faux dans les autres cas
     */
    static boolean check(String name) {
        // matches() needs the whole string to fit the pattern, so "a1_" passes while "1a" and
        // "a-b" fail.
        return pattern.matcher(name).matches();
    }
}
