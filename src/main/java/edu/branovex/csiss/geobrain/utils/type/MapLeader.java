/*
 * Groups two integer settings with a MapStyle; unlike MapLabel it creates no style, so getStyle
 * returns null until setStyle is called.
 */
package edu.branovex.csiss.geobrain.utils.type;

public class MapLeader {
	private int gridStep;
	private int maxDistance;
	private MapStyle style;

	public int getGridStep() {
		return this.gridStep;
	}

	public void setGridStep(int gridStep) {
		this.gridStep = gridStep;
	}

	public int getMaxDistance() {
		return this.maxDistance;
	}

	public void setMaxDistance(int maxDistance) {
		this.maxDistance = maxDistance;
	}

	public MapStyle getStyle() {
		return this.style;
	}

	public void setStyle(MapStyle style) {
		this.style = style;
	}
}
