package fr.zallavel.glips.qualimeter.pl7pro.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Classe utilitaire pour la localisation des resultats  
 *
 */
public class Pl7ProLocationHelper implements LocationHelper {
	
	/**l'objet unique de la classe */
	private static final LocationHelper instance = new Pl7ProLocationHelper();
	
	/** prefixe des noms de variables */
	private static final String pl7_variables = "pl7_variables";
	
	/** prefixe des noms de variables de DFB */
	private static final String pl7_dfb = "pl7_dfb";
	
	/** le nom de la tache dans laquelle sont les DFB et les evenements */
	private static final String dfbTaskToken = "DFB";
	
	/**
	 * @return l'objet utilitaire pour la localisation des resultats
	 */
	public static LocationHelper getInstance() {
		return instance;
	}
	
	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromFullName(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromFullName(GlipsQualimeterResultDocument document,
			Element rule, Map tokens) {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromVariable(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromVariable(GlipsQualimeterResultDocument document,
			Element rule, Map tokens) {
		return null;
	}
	
	/**
	 * Methode qui cree si necessaire, l'element qui represente la premiere
	 * erreur d'un parent (variable)
	 * 
	 * @param document le document resultat de l'analyse des regles
	 * @param rule l'element representant une regle
	 * @param tokens la map qui contient les tokens relatifs a la regle
	 * @return l'id de l'element parent cree
	 */
	private String createErrorParent(GlipsQualimeterResultDocument document,
			Element rule, Map tokens) {
		String resultId = null;
		
		String newNodeName = rule.getAttribute("severity");
		
		String dataName = (String) tokens.get("VARIABLE");
		
		// An empty variable name creates nothing and returns null.
		if (dataName.length() != 0) {
			
			//creation de la variable
			resultId = "VARIABLE." + newNodeName + "." + dataName;
			Element program = document.getElementById(resultId);
			if (program == null) {
				program = document.createElement("variable");
				program.setAttribute("id", resultId);
				program.setAttribute("name", dataName);
				document.getElementById("variables." + newNodeName).appendChild(program);
				document.addId(program);
			}
		}
		
		return resultId;
	}
	
	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdFromLocation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
	 */
	public String getResultIdFromLocation(GlipsQualimeterResultDocument document,
			Element rule, Map tokens) {
		
		String resultId = null;
		Element program = null;
		String defaultResultId = rule.getAttribute("defaultResultId");

		if (defaultResultId.equals("programme") || defaultResultId.equals("typeDFB")) {
			
			// TASK and FUNCTION come from getSpecificAttributes, so this id matches the
			// "MAST.<NAME>", "FAST.<NAME>" and "DFB.<NAME>" ids that addFEF builds.
			resultId = tokens.get("TASK") + "." + tokens.get("FUNCTION");
			program = document.getElementById(resultId);

			//l'element n'a pas ete trouve
			if (program == null) {
				if (defaultResultId.equals("typeDFB"))
					resultId = "typeDFB";
				else
					resultId = createErrorParent(document, rule, tokens);
			}

		} else if (defaultResultId.equals("variables")) {
			
			//l'element etait une variable
			resultId = createErrorParent(document, rule, tokens);
			program = document.getElementById(resultId);

		} else {
			//utilisation de l'id par defaut
			resultId = defaultResultId;
			program = document.getElementById(resultId);

		}

		//si le node pere n'a pas ete trouve le node courant est le node "application"
		if (program == null) {
			// Any branch that leaves program null ends up here, including an id that is absent
			// from the document.
			resultId = "application";
		}

		return resultId;
	}
	
	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getSpecificAttributes(java.util.Map)
	 */
	public Map getSpecificAttributes(Map tokens) {
		String task = "";
	    String function = "";
	    String offset = "";
	    
	    String location = (String) tokens.get("LOCATION");
	    
	    //determination des valeurs TASK, FUNCTION, OFFSET
	    if (location != null) {
	      // The limit of 3 keeps extra dashes in the offset, e.g. "MAST - MAIN - 1-2" gives
	      // "MAST", "MAIN" and "1-2". With fewer than three parts, TASK, FUNCTION and OFFSET all
	      // stay empty.
	      String[] locationTokens = location.split("-", 3);
	      if (locationTokens.length == 3) {
	        task = locationTokens[0].trim().toUpperCase();
	        
	        function = locationTokens[1].trim().toUpperCase();
	        
	        offset = locationTokens[2].trim().toUpperCase();
	        
	        //correction dans le cas ou il s'agit d'un diagramme grafcet
	        if (function.endsWith("_PRL"))
	        	function = "GRAFCET_PRL";
	        
	        // These rewrites, with the _PRL one above, map grafcet parts onto the fixed ids
	        // GRAFCET_PRL, GRAFCET_POST and GRAFCET_CHART that addFEF gives them. _CHART matches
	        // anywhere in the name, not only at the end.
	        if (function.endsWith("_POST"))
	        	function = "GRAFCET_POST";
	        
	        if (function.lastIndexOf("_CHART") != -1)
	        	function = "GRAFCET_CHART";
	        
	        // Only the text after the first colon is kept, e.g. "A:B:C" gives "B:C". The grafcet
	        // checks run first, on the whole name.
	        String[] functionTokens = function.split(":", 2);
	        if (functionTokens.length == 2) {
		        function = functionTokens[1].trim().toUpperCase();
	        }
	        
	        //correction dans le cas ou il s'agit d'un evenement
	        if (function.startsWith("EVT"))
	        	task = dfbTaskToken;
	        
	        //correction pour les blocs sans tache
	        if (task.length() == 0 && function.length() != 0) {
	        	// Events and blocks without a task are both filed under "DFB", which is the id
	        	// prefix addFEF gives to DFB types and events.
	        	task = dfbTaskToken;
	        }
	      }
	    }
	    
	    //ajout des tokens
	    tokens.put("TASK", task);
	    tokens.put("FUNCTION", function);
	    tokens.put("OFFSET", offset);
	    
	    //mise a jour de la cle VARIABLE
	    try {
		    String var = (String) tokens.get("VARIABLE");
		    String fun = (String) tokens.get("FUNCTION");
		    
		    // Any exception in this block, a missing VARIABLE included, leaves VARIABLE empty.
		    String[] funTokens = var.split("\\.", 4);
		    

		    if (funTokens[0].equalsIgnoreCase(pl7_variables)) {
		    	// Drops the prefix and its dot, e.g. "pl7_variables.X" gives "X".
		    	tokens.put("VARIABLE", var.substring(pl7_variables.length() + 1));
		    	
		    } else if (funTokens[0].equalsIgnoreCase(pl7_dfb)) {
		    	
		    	if (funTokens.length >= 4) {
		    		if (funTokens[1].equalsIgnoreCase(funTokens[2])) {
		    			// When the block name is repeated, one copy is dropped, e.g.
		    			// "pl7_dfb.A.A.x" gives "A.x" (substring from 7 + 2 + 1 = 10).
		    			// "pl7_dfb.A.B.x" keeps "A.B.x".
		    			tokens.put("VARIABLE", var.substring(pl7_dfb.length() + 2 + funTokens[1].length()));
		    			
		    		} else {
		    			tokens.put("VARIABLE", var.substring(pl7_dfb.length() + 1));
		    		}
		    		
		    	} else {
		    		tokens.put("VARIABLE", var.substring(pl7_dfb.length() + 1));
		    	}
		    	
		    	// This reads FUNCTION after the puts above, so it only fires when LOCATION gave no
		    	// function. The DFB name, the second segment, then becomes the function.
		    	if (((String) tokens.get("FUNCTION")).length() == 0) {
		    		tokens.put("TASK", dfbTaskToken);
		    		tokens.put("FUNCTION", funTokens[1]);
		    	}
		    }
	    } catch (Exception e) {
	    	tokens.put("VARIABLE", "");
	    }
	    
	    return tokens;
	}
	
	/**
	 * {@inheritDoc}
	 * @see fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdForVariableCreation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument, org.w3c.dom.Element, java.util.Map)
	 */
	public Node getResultIdForVariableCreation(GlipsQualimeterResultDocument document,
			Element rule, Map tokens) {
		return document.getElementById("variables");
	}
}
