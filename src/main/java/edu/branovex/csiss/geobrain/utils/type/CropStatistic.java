/*
 * Holds one crop code with its total loss and total area, all starting at zero; the fields are
 * package-private, so classes in this package can also set them directly.
 */
package edu.branovex.csiss.geobrain.utils.type;

public class CropStatistic {

	
	int cropCode;
	
	double totalLoss;
	
	double totalArea;
	
	/** Default constructor */
	public CropStatistic()
	{
		
	}

	public int getCropCode() {
		return cropCode;
	}

	public void setCropCode(int cropCode) {
		this.cropCode = cropCode;
	}

	public double getTotalLoss() {
		return totalLoss;
	}

	public void setTotalLoss(double totalLoss) {
		this.totalLoss = totalLoss;
	}

	public double getTotalArea() {
		return totalArea;
	}

	public void setTotalArea(double totalArea) {
		this.totalArea = totalArea;
	}
	
	
	
	
	
}
