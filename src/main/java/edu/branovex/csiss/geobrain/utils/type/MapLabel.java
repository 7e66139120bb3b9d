/*
 * Holds the settings of one map label as plain mutable fields behind getters and setters, with no
 * checks or logic of its own. Colours, the two shadow sizes and the nested MapStyle get defaults
 * at construction; every other field starts at zero, false or null. Getters hand out the held
 * objects themselves, so a caller that changes a returned Point or MapStyle changes this label.
 */
package edu.branovex.csiss.geobrain.utils.type;

import java.awt.Color;
import java.awt.Point;

public class MapLabel {
	private String align;
	/**
	 * Angle, size, position, priority, minFeaturesize and the other String settings are stored as
	 * given; nothing in this class parses or validates them.
	 */
	private String angle;
	private boolean antialias;
	/**
	 * Background starts white and its shadow black; like the other colour defaults, these stay
	 * until a setter replaces them.
	 */
	private Color bkColor = new Color(255, 255, 255);
	private Color bkShadowColor = new Color(0, 0, 0);
	/**
	 * Both shadow sizes start as Point objects at 0,0, so their getters return non-null until a
	 * setter is passed null.
	 */
	private Point bkShadowSize = new Point();
	private int buffer;
	/**
	 * Text and outline colours start black, the text shadow white.
	 */
	private Color color = new Color(0, 0, 0);
	private String encoding;
	private String expression;
	private String font;
	private boolean force;
	/**
	 * maxLength, minDistance, buffer and the other numeric settings start at 0 and accept any
	 * value, negatives included.
	 */
	private int maxLength;
	private double maxOverlapAngle;
	private double maxScaledenom;
	private double maxSize;
	private int minDistance;
	private String minFeaturesize;
	private double minScaledenom;
	private double minSize;
	/**
	 * Unlike the shadow sizes, offset has no default and stays null until setOffset is called.
	 */
	private Point offset;
	private Color outlineColor = new Color(0, 0, 0);
	private int outlineWidth;
	private boolean partials;
	private String position;
	private String priority;
	private int repeatDistance;
	private Color shadowColor = new Color(255, 255, 255);
	private Point shadowSize = new Point();
	private String size;
	/**
	 * Each label builds its own MapStyle, so two labels never share a style unless one is passed
	 * to both through setStyle.
	 */
	private MapStyle style = new MapStyle();
	private String text;
	private String type;
	private String wrap;

	public String getAlign() {
		return this.align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getAngle() {
		return this.angle;
	}

	public void setAngle(String angle) {
		this.angle = angle;
	}

	public boolean isAntialias() {
		return this.antialias;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}

	/**
	 * java.awt.Color cannot be changed in place, so handing out the held colour lets no caller
	 * alter this label.
	 */
	public Color getBkColor() {
		return this.bkColor;
	}

	public void setBkColor(Color bkColor) {
		this.bkColor = bkColor;
	}

	public Color getBkShadowColor() {
		return this.bkShadowColor;
	}

	public void setBkShadowColor(Color bkShadowColor) {
		this.bkShadowColor = bkShadowColor;
	}

	/**
	 * Returns the held Point, not a copy, so moving it moves this label's shadow size as well.
	 */
	public Point getBkShadowSize() {
		return this.bkShadowSize;
	}

	public void setBkShadowSize(Point bkShadowSize) {
		this.bkShadowSize = bkShadowSize;
	}

	public int getBuffer() {
		return this.buffer;
	}

	public void setBuffer(int buffer) {
		this.buffer = buffer;
	}

	public Color getColor() {
		return this.color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getExpression() {
		return this.expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getFont() {
		return this.font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public boolean isForce() {
		return this.force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public int getMaxLength() {
		return this.maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public double getMaxOverlapAngle() {
		return this.maxOverlapAngle;
	}

	public void setMaxOverlapAngle(double maxOverlapAngle) {
		this.maxOverlapAngle = maxOverlapAngle;
	}

	public double getMaxScaledenom() {
		return this.maxScaledenom;
	}

	public void setMaxScaledenom(double maxScaledenom) {
		this.maxScaledenom = maxScaledenom;
	}

	public double getMaxSize() {
		return this.maxSize;
	}

	public void setMaxSize(double maxSize) {
		this.maxSize = maxSize;
	}

	public int getMinDistance() {
		return this.minDistance;
	}

	public void setMinDistance(int minDistance) {
		this.minDistance = minDistance;
	}

	public String getMinFeaturesize() {
		return this.minFeaturesize;
	}

	public void setMinFeaturesize(String minFeaturesize) {
		this.minFeaturesize = minFeaturesize;
	}

	public double getMinScaledenom() {
		return this.minScaledenom;
	}

	public void setMinScaledenom(double minScaledenom) {
		this.minScaledenom = minScaledenom;
	}

	public double getMinSize() {
		return this.minSize;
	}

	public void setMinSize(double minSize) {
		this.minSize = minSize;
	}

	public Point getOffset() {
		return this.offset;
	}

	/**
	 * Any Point, or null, is kept as given and stays shared with the caller.
	 */
	public void setOffset(Point offset) {
		this.offset = offset;
	}

	public Color getOutlineColor() {
		return this.outlineColor;
	}

	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

	public int getOutlineWidth() {
		return this.outlineWidth;
	}

	public void setOutlineWidth(int outlineWidth) {
		this.outlineWidth = outlineWidth;
	}

	public boolean isPartials() {
		return this.partials;
	}

	public void setPartials(boolean partials) {
		this.partials = partials;
	}

	public String getPosition() {
		return this.position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPriority() {
		return this.priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public int getRepeatDistance() {
		return this.repeatDistance;
	}

	public void setRepeatDistance(int repeatDistance) {
		this.repeatDistance = repeatDistance;
	}

	public Color getShadowColor() {
		return this.shadowColor;
	}

	public void setShadowColor(Color shadowColor) {
		this.shadowColor = shadowColor;
	}

	public Point getShadowSize() {
		return this.shadowSize;
	}

	public void setShadowSize(Point shadowSize) {
		this.shadowSize = shadowSize;
	}

	public String getSize() {
		return this.size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public MapStyle getStyle() {
		return this.style;
	}

	/**
	 * Replaces the style made at construction outright; nothing of the old style is carried over.
	 */
	public void setStyle(MapStyle style) {
		this.style = style;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWrap() {
		return this.wrap;
	}

	public void setWrap(String wrap) {
		this.wrap = wrap;
	}
	
}
