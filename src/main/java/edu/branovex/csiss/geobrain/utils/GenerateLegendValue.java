/*
 * Prints 255 lines pairing each index 0 to 254 with (i - 127) / 127, e.g. 0 → -1.0, 127 → 0.0, 254
 * → 1.0.
 */
package edu.branovex.csiss.geobrain.utils;

public class GenerateLegendValue {

	public static void main(String[] args) {
		getLegendValue();
	}
	
	public static void getLegendValue(){
		int i;
		float legend_value;
		
		for(i = 0; i<255; i++)
		{
			legend_value = (float) ((i - 127.0)/127);
			System.out.print(i);
			System.out.print(" ");
			System.out.print(legend_value);
			System.out.print("\n");
		}
	}

}
