package edu.branovex.csiss.geobrain.utils.type;

/**
 * One CLASS block of a map legend. style, label, leader (with its own style) and validation
 * start filled, so the parser can set their fields right away.
 */
public class MapClass {
	private String name;
	private MapStyle style = new MapStyle();
	private MapLabel label = new MapLabel();
	private MapLeader leader = new MapLeader();
	private MapValidation validation = new MapValidation();

	public MapClass() {
		leader.setStyle(new MapStyle());
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MapStyle getStyle() {
		return this.style;
	}

	public MapLabel getLabel() {
		return this.label;
	}

	public MapLeader getLeader() {
		return this.leader;
	}

	public MapValidation getValidation() {
		return this.validation;
	}
}
