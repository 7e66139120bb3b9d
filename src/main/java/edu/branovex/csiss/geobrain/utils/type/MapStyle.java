/*
 * Holds the drawing settings of one map style as plain mutable fields behind getters and setters,
 * with no checks or logic of its own. Only the two range arrays are created at construction; all
 * other object fields start null and numbers at zero. Getters hand out the held arrays and points
 * themselves, so changes made through a returned object show up in this style.
 */
package edu.branovex.csiss.geobrain.utils.type;

import java.awt.Color;
import java.awt.geom.Point2D;

public class MapStyle {
	private String angleItem;
	private boolean antiAlias;
	private Color bgColor;
	private Color color;
	/**
	 * colorRange and dataRange each start as two-slot arrays whose slots are null, so readers must
	 * expect null ends until both are filled.
	 */
	private Color[] colorRange = new Color[2];
	/**
	 * dataRange holds boxed Double values, which is what lets its slots stay null rather than
	 * default to 0.0.
	 */
	private Double[] dataRange = new Double[2];
	private double gap;
	private String geomTransform;
	private double initialGap;
	private String linecap;
	private String lineJoin;
	private int lineJoinMaxSize;
	private double maxScaledenom;
	private double maxSize;
	private double maxWidth;
	private double minScaledenom;
	private double minSize;
	private double minWidth;
	/**
	 * offset and polarOffset are mutable Point2D.Double objects that start null; a setter keeps
	 * the given object, shared with the caller.
	 */
	private Point2D.Double offset;
	/**
	 * opacity is a plain int starting at 0, and no range is enforced on it.
	 */
	private int opacity;
	private Color outlineColor;
	private double outlineWidth;
	private String pattern;
	private Point2D.Double polarOffset;
	private String rangeItem;
	private double size;
	private String symbol;
	private double width;

	public String getAngleItem() {
		return this.angleItem;
	}

	public void setAngleItem(String angleItem) {
		this.angleItem = angleItem;
	}

	public boolean isAntiAlias() {
		return this.antiAlias;
	}

	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
	}

	public Color getBgColor() {
		return this.bgColor;
	}

	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
	}

	public Color getColor() {
		return this.color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Returns the live array, so writing slot 0 or 1 of the result changes this style directly.
	 */
	public Color[] getColorRange() {
		return this.colorRange;
	}

	/**
	 * Any array is accepted, of any length or null; nothing here keeps the two-slot shape.
	 */
	public void setColorRange(Color[] colorRange) {
		this.colorRange = colorRange;
	}

	/**
	 * As with colorRange, the live array is returned, so assigning to a slot of the result changes
	 * this style in place.
	 */
	public Double[] getDataRange() {
		return this.dataRange;
	}

	public void setDataRange(Double[] dataRange) {
		this.dataRange = dataRange;
	}

	public double getGap() {
		return this.gap;
	}

	public void setGap(double gap) {
		this.gap = gap;
	}

	public String getGeomTransform() {
		return this.geomTransform;
	}

	public void setGeomTransform(String geomTransform) {
		this.geomTransform = geomTransform;
	}

	public double getInitialGap() {
		return this.initialGap;
	}

	public void setInitialGap(double initialGap) {
		this.initialGap = initialGap;
	}

	public String getLinecap() {
		return this.linecap;
	}

	public void setLinecap(String linecap) {
		this.linecap = linecap;
	}

	public String getLineJoin() {
		return this.lineJoin;
	}

	public void setLineJoin(String lineJoin) {
		this.lineJoin = lineJoin;
	}

	public int getLineJoinMaxSize() {
		return this.lineJoinMaxSize;
	}

	public void setLineJoinMaxSize(int lineJoinMaxSize) {
		this.lineJoinMaxSize = lineJoinMaxSize;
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

	public double getMaxWidth() {
		return this.maxWidth;
	}

	public void setMaxWidth(double maxWidth) {
		this.maxWidth = maxWidth;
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

	public double getMinWidth() {
		return this.minWidth;
	}

	public void setMinWidth(double minWidth) {
		this.minWidth = minWidth;
	}

	/**
	 * Returns the held point, so changing its x or y changes this style's offset.
	 */
	public Point2D.Double getOffset() {
		return this.offset;
	}

	public void setOffset(Point2D.Double offset) {
		this.offset = offset;
	}

	public int getOpacity() {
		return this.opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public Color getOutlineColor() {
		return this.outlineColor;
	}

	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

	public double getOutlineWidth() {
		return this.outlineWidth;
	}

	public void setOutlineWidth(double outlineWidth) {
		this.outlineWidth = outlineWidth;
	}

	public String getPattern() {
		return this.pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Point2D.Double getPolarOffset() {
		return this.polarOffset;
	}

	public void setPolarOffset(Point2D.Double polarOffset) {
		this.polarOffset = polarOffset;
	}

	public String getRangeItem() {
		return this.rangeItem;
	}

	public void setRangeItem(String rangeItem) {
		this.rangeItem = rangeItem;
	}

	public double getSize() {
		return this.size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public String getSymbol() {
		return this.symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getWidth() {
		return this.width;
	}

	public void setWidth(double width) {
		this.width = width;
	}
}
