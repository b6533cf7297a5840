package fr.zallavel.glips.qualimeter.smc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

//classe permettant de fournir des chaînes externalisées
public class Messages {

    /**
     * Not meant to be instantiated. Only the static lookup is used.
     */
    private Messages() {}
    
    private static final String BUNDLE_NAME = "fr.zallavel.glips.qualimeter.smc.messages";

    /**
     * Loaded once when the class is first used. If the bundle is absent, class initialisation
     * fails rather than each lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * cette méthode retourne la valeur d'une chaîne de caractères pour la clé donnée
     * 
     * @param key
     *            la clé de chaîne
     * @return la valeur de la chaîne
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields "!KEY!", for example "!SMC_QUALIMETER_JOB_NAME!", so an
            // untranslated string shows up in the UI instead of throwing.
            return '!' + key + '!';
        }
    }
}
