package fr.zallavel.glips.qualimeter.unity.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Definitions des methodes de correspondance entre des tokens et des
 * elements du document de resultat
 * 
 * 
 */
public class UnityLocationHelper implements XEFDTD, LocationHelper {
	
	/**
	 * l'instance partagee
	 */
	private static final UnityLocationHelper instance = new UnityLocationHelper();

	/**
	 * expression reguliere centrale du nom complet d'une instance de dfb
	 */
	private static final String FULLNAMESEPARATORREGEXP = "\\."; //$NON-NLS-1$

	/**
	 * separateur de parties du nom complet d'une instance de dfb
	 */
	private static final String FULLNAMESEPARATOR = "."; //$NON-NLS-1$

	/**
	 * le string separateur des parties d'une location unity dans la liste des attributs
	 */
	private static final String LOCATIONSEPARATOR = "-"; //$NON-NLS-1$
	
	/**
	 * Mark pour absence d'id
	 */
	private static final String NO_ID = ""; //$NON-NLS-1$
	
	/**
	 * la clé de l'attribut tache d'execution
	 */
	public static final String TASK = "TASK"; //$NON-NLS-1$
	
	/**
	 * l'index de l'attribut tache d'execution dans la localisation
	 */
	private static final int TASKINDEX = 1;
	
	/**
	 * la clé de l'attribut fonction d'execution
	 */
	public static final String FUNCTION = "FUNCTION"; //$NON-NLS-1$
	
	/**
	 * l'index de l'attribut fonction d'execution dans la localisation
	 */
	private static final int FUNCTIONINDEX = 2;
	
    /**
     * le nom de la tache maitre
     */
    private static final String MASTTASKID = "mast"; //$NON-NLS-1$
    
    /**
     * le nom de la tache rapide
     */
    private static final String FASTTASKID = "fast"; //$NON-NLS-1$
    
    /**
     * le nom de la tache auxiliaire 0
     */
    private static final String AUX0TASKID = "aux0"; //$NON-NLS-1$

    /**
     * le nom de la tache auxiliaire 1
     */
    private static final String AUX1TASKID = "aux1"; //$NON-NLS-1$

    /**
     * le nom de la tache auxiliaire 2
     */
    private static final String AUX2TASKID = "aux2"; //$NON-NLS-1$

    /**
     * le nom de la tache auxiliaire 3
     */
    private static final String AUX3TASKID = "aux3"; //$NON-NLS-1$
    
    /**
     * le nom de la tache d'evenement externe
     */
    private static final String EVTTASKID = "evio"; //$NON-NLS-1$
    
    /**
     * le nom de la tache evenement timer
     */
    private static final String TIMERTASKID = "evtimer"; //$NON-NLS-1$

    /**
     * Le nom de l'application unity_grafcet
     */
    private static final String UNITY_GRAFCET = "unity_grafcet"; //$NON-NLS-1$
    
	/**
	 * chaine vide
	 */
	private static final String EMPTY = ""; //$NON-NLS-1$
	
	/**
	 * @return une instance
	 */
	public static LocationHelper getInstance() {
		// Every caller shares this one instance, which holds only constants.
		return instance;
	}
	
	/**
	 * Recupere les attributs tache et fonction a partir d'une location UNITY
	 * 
	 * @param unityLocation la location unity
	 * 
	 * @return Une matrice de tokens
	 */
	private Map getLocationAttributes(String unityLocation){
		Map attributes = new HashMap();
		
		try{
			// Example: "app-MAST-Prog1" gives TASK "MAST" and FUNCTION "Prog1", and part 0 is
			// ignored. With only two parts, only TASK is set. A null location leaves the map empty
			// because the exception is swallowed.
			String[] tokens = unityLocation.split(LOCATIONSEPARATOR);
			attributes.put(TASK, tokens[TASKINDEX]);
			attributes.put(FUNCTION, tokens[FUNCTIONINDEX]);
		}catch(Exception e){
		}
		
		return attributes;
	}
	
	/**
	 * Permet de recuperer l'id d'un element dont la localisation est connue
	 * 
	 * @param unityLocation la location de l'application unity-grafcet
	 * 
	 * @return l'id de l'element contenant la location dopnnee : <task>.<function>
	 */
	private String getResultIdFromLocation(String unityLocation){
		String id = EMPTY;
		
		try{
			String[] tokens = unityLocation.split(LOCATIONSEPARATOR);

			// "app-MAST-Prog1" gives "mast.prog1". Lowercasing matches the ids built by
			// getResultId. Any failure returns "". A hyphen inside a name splits it too.
			id = tokens[TASKINDEX] + FULLNAMESEPARATOR + tokens[FUNCTIONINDEX];
			id = id.toLowerCase();
		}catch(Exception e){				
		}
		
		return id;
	}
	
	/**
	 * Recupere l'id d'un programme dont on garde le nom
	 * 
	 * 2 cas possibles :
	 * 		1- il s'agit d'un programme associe a une tache : retourne l'id suivant: "tache.nom_du_programme"
	 * 		2- il s'agit d'un programme sur evenement : retourne l'id suivant: "evio.nom_du_programme" ou "evtimer.nom_du_programme"
	 *  
	 * @param identProgram Element contenant un nom de programme, une tache associee et un type de tache
	 * 
	 * @return l'id du programme ou NO_ID si pas de programme associe
	 */
	protected String getResultId(Element identProgram){
		String id = NO_ID;
		
		//recuperation du nom du programme
		String name = identProgram.getAttribute("name"); //$NON-NLS-1$
		
		//recuperation du nom de la tache associee
		String task = identProgram.getAttribute("task"); //$NON-NLS-1$
		
		//tache associee
		if (task.length() != 0){
			// Task "MAST" and program "Prog1" give "mast.prog1", the same form
			// getResultIdFromLocation produces.
			id = task.toLowerCase() + FULLNAMESEPARATOR + name.toLowerCase();
		}
		else{		
			//recuperation du type de tache associe
			String type = identProgram.getAttribute("type"); //$NON-NLS-1$
			
			//tache d'evenement externe
			if (type.equals("Evt")){ //$NON-NLS-1$
				// Without a task, only the types "Evt" and "Timer" (compared case-sensitively) get
				// an id. Any other type returns NO_ID.
				id = EVTTASKID + FULLNAMESEPARATOR + name.toLowerCase();
			}
			//tache evenement timer
			else if (type.equals("Timer")){ //$NON-NLS-1$
				id = TIMERTASKID + FULLNAMESEPARATOR + name.toLowerCase();
			}
		}
		
		return id;
	}
	
	/**
	 * On retourne l'id correspondant au nom complet de la variable
	 * 
	 * @param fullname un nom complet
	 * 
	 * @return le nom complet, inchange
	 */
	private String getResultIdFromFullName(String fullname){
		return fullname;
	}
	
	/**
     * On retourne l'id correspondant a une variable
     * 
     * @param variable une variable de mi-glips
     * 
     * @return l'id d'une variable
     */
	private String getResultIdFromVariable(String variable){
		// Example: "Speed (%MW10)" gives "VARIABLE.Speed".
		return "VARIABLE." + removeAddress(variable); //$NON-NLS-1$
	}
	
	/**
	 * Evacuation de l'adresse physique
	 * 
	 * @param name
	 * @return le nom de la variable sans laddresse
	 */
	private String removeAddress(String name){
		// Removes the first " (%" up to the last ")" in the name, so "Speed (%MW10)" gives
		// "Speed".
		return name.replaceAll(" \\(%.+\\)", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Evacuation de la notion de main
	 * 
	 * @param name
	 * @return le nom de la variable main
	 */
	private String removeMain(String name){
		// Case-insensitive, and only when MAIN sits between dots: "app.Main.speed" gives
		// "app.speed".
		return name.replaceAll("\\.[Mm][Aa][Ii][Nn]\\.", "."); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/** 
	 * Permet de savoir si une variable est localisee 
	 * (une variable localisee est de la forme <nom de la variable> (%<adress physiqu>)
	 * 
	 * @param name Nom de la variable
	 * @return true si la variable est localisee, false sinon
	 */
	private boolean localized(String name){
		return name.matches(".* \\(%.+\\).*"); //$NON-NLS-1$
	}
	
	/**
     * Recupere les attributs d'une variable
     * 
     * @param variable la variable microglips
     * 
     * @return Une matrice de mi-tokens
     */
	private Map getVariableAttributes(String variable){
		Map tokens = new HashMap();

		if(variable != null){	
			variable = removeMain(variable);
		}
		
		return tokens;
	}
	
	/**
	 * Recupere une sous partie de noms.
	 * 
	 * @param parts la liste des parties du nom complet
	 * @param count le nombre de parties
	 * @param separator le separateur de parties
	 * 
	 * @return un string reconstruit a partir des count premieres parties et du
	 *         separateur : part1.part2....partcount
	 */
	private String getNameSubPart(String[] parts, int count, String separator) {
		String namePart = EMPTY;

		// A count outside 1..parts.length returns "". Example: parts [a, b, c] with count 2 give
		// "a.b".
		if ((parts.length >= count) && (count > 0)) {
			namePart = parts[0];
			int index;

			for (index = 1; index < count; index++) {
				namePart += separator + parts[index];
			}

			return namePart;
		}

		return namePart;
	}
	
	/* (non-Javadoc)
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromLocation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
     */
	public String getResultIdFromLocation(GlipsQualimeterResultDocument document, Element rule, Map tokens) {		
		return getResultIdFromLocation((String)tokens.get("LOCATION")); //$NON-NLS-1$		
	}
	
    /* (non-Javadoc)
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromFullName(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
     */
    public String getResultIdFromFullName(GlipsQualimeterResultDocument document, Element rule, Map tokens) {
		String fullNameToken = (String)tokens.get("FULLNAME"); //$NON-NLS-1$
		
		if(fullNameToken != null){
			// Same MAIN removal as removeMain.
			fullNameToken = fullNameToken.replaceAll("\\.[Mm][Aa][Ii][Nn]\\.", "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (fullNameToken != null) {
			
			//recherche du plus long prefixe du nom complet existant comme id
			String[] fullNameParts = fullNameToken.split(FULLNAMESEPARATORREGEXP);
			String possibleId;
			
			int index = fullNameParts.length;
			Element element;
			
			// Tries the longest existing prefix first. "app.motor.speed" tries "app.motor.speed",
			// then "app.motor". A single-part prefix is never tried. With no match, the name minus
			// MAIN is returned unchanged.
			while (index > 1) {
				possibleId = getNameSubPart(fullNameParts, index, FULLNAMESEPARATOR);
				
				element = document.getElementById(possibleId);
				
				if (element != null) {
					fullNameToken = possibleId;
					// Setting index to 0 ends the search at the first match.
					index = 0;
				}
				else {
					index--;
				}
			}
			
			return fullNameToken;
		}
		
		return fullNameToken;
	}
	
    /* (non-Javadoc)
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromVariable(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
     */
    public String getResultIdFromVariable(GlipsQualimeterResultDocument document, Element rule, Map tokens) {
		return getResultIdFromVariable((String)tokens.get("VARIABLE")); //$NON-NLS-1$
	}
    
    /* (non-Javadoc)
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getSpecificAttributes(java.util.Map)
     */
	public Map getSpecificAttributes(Map tokens) {
		
		//recuperation de la location
		tokens.putAll(getLocationAttributes((String)tokens.get("LOCATION"))); //$NON-NLS-1$
		
		tokens.putAll(getVariableAttributes((String)tokens.get("VARIABLE"))); //$NON-NLS-1$
		
		return tokens;
	}
	
    /* (non-Javadoc)
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdForVariableCreation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
     */
	public Node getResultIdForVariableCreation(GlipsQualimeterResultDocument document, Element rule, Map tokens) {
		// Every variable is attached under the element with id "application", whatever the rule.
		return document.getElementById("application"); //$NON-NLS-1$	
	}
}
