package fr.zallavel.glips.qualimeter.pl7pro.fef;

/**
 * This class represents the [VENDOR] section of the fef
 */
public class Vendor extends SubFEFPart
{

    /**
     * Creates a new Vendor instance.
     * 
     * @param clone
     *            the cloned object.
     */
    public Vendor(SubFEFPart clone)
    {
        // Shares the lines and the attributes map of clone.
        super(clone);
    }

    /**
     * Retourne le nombre de timers
     */
    public int getTimerCount()
    {
        // Each count defaults to 0 when its key is absent or not a decodable integer, so 0 also
        // stands for missing. Keys are looked up upper case.
        return this.getAttribute("NB_TM", 0);
    }

    /**
     * Retourne le nombre de timers (série 7)
     */
    public int getTimerSerie7Count()
    {
        return this.getAttribute("NB_TIMER", 0);
    }

    /**
     * Retourne le nombre de monostable
     */
    public int getMonostableCount()
    {
        return this.getAttribute("NB_MONO", 0);
    }

    /**
     * Retourne le nombre de compteurs
     */
    public int getCompteurCount()
    {
        return this.getAttribute("NB_CPT", 0);
    }

    /**
     * Retourne le nombre de registres
     */
    public int getRegistreCount()
    {
        return this.getAttribute("NB_REG", 0);
    }

    /**
     * Retourne le nombre de tambours
     */
    public int getDrumCount()
    {
        return this.getAttribute("NB_DRUM", 0);
    }

    /**
     * Retourne le nombre de bits internes
     */
    public int getBooleenCount()
    {
        return this.getAttribute("NB_INTERNAL_BITS", 0);
    }

    /**
     * Retourne le nombre de mots internes
     */
    public int getNumeriqueCount()
    {
        return this.getAttribute("NB_INTERNAL_WORDS", 0);
    }

    /**
     * Retourne le nombre de mots constants
     */
    public int getConstanteCount()
    {
        return this.getAttribute("NB_CONSTANT_WORDS", 0);
    }
}
