/*
 * Holds one package-visible, initially empty Vector of strings and nothing else.
 */
package edu.branovex.csiss.geobrain.utils.type;

import java.util.Vector;

public class MapValidation {
	Vector<String> items = new Vector<String>();
}
