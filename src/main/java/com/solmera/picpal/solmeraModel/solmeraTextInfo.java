/*
 * Plain holder for one text overlay: the string, its position and size, font and background
 * styling, a bounding Rect, and the width and height of the image it was placed on. Setters store
 * values as given with no range checks, and nothing keeps the separate fields consistent with one
 * another.
 */
package com.solmera.picpal.solmeraModel;

import android.graphics.Rect;

/**
 * Entity to represent all info about text
 */

public class solmeraTextInfo {

	/**
	 * Null until setText is called, as are the other object fields; numeric fields start at 0.
	 */
	private String iText;

	// X Position of text
	private int iTextX;
	// Y Position of text.
	private int iTextY;
	// Text font opacity.
	private double iTextFontOpacity;
	// Text font style.
	private String iTextFontStyle;
	// Text font color.
	private String iTextFontColor;
	// Text font family.
	private String iTextFontName;
	// Text size.
	private float iTextSize;
	// Background opacity.
	private double iTextBackgroundOpacity;
	// Background color.
	private String iTextBackgroundColor;
	// Text width and height.
	private int iTextWidth;
	/**
	 * Held apart from iTextRect, so setting one does not update the other.
	 */
	private int iTextHeight;
	// Text Rectangle
	private Rect iTextRect;
	
	//The original width and height of image.
	private int iOriginalImageWidth;
	/**
	 * Kept next to the text's position, but this class does not scale X, Y or size by these
	 * values.
	 */
	private int iOriginalImageHeight;

	public Rect getTextRect() {
		return iTextRect;
	}

	/**
	 * Stores the caller's Rect object itself, so later changes to that Rect show through
	 * getTextRect.
	 */
	public void setTextRect(Rect aTextRect) {
		iTextRect = aTextRect;
	}

	public String getText() {
		return iText;
	}

	public void setText(String aText) {
		this.iText = aText;
	}

	public int getTextX() {
		return iTextX;
	}

	public void setTextX(int aTextX) {
		this.iTextX = aTextX;
	}

	public int getTextY() {
		return iTextY;
	}

	public void setTextY(int aTextY) {
		this.iTextY = aTextY;
	}

	public double getTextFontOpacity() {
		return iTextFontOpacity;
	}

	/**
	 * Opacity is a double stored unchecked, so any range convention is left to callers.
	 */
	public void setTextFontOpacity(double aTextFontOpacity) {
		this.iTextFontOpacity = aTextFontOpacity;
	}

	public String getTextFontStyle() {
		return iTextFontStyle;
	}

	public void setTextFontStyle(String aTextFontStyle) {
		this.iTextFontStyle = aTextFontStyle;
	}

	public String getTextFontColor() {
		return iTextFontColor;
	}

	/**
	 * Colours are kept as strings and are not parsed or validated here.
	 */
	public void setTextFontColor(String aTextFontColor) {
		this.iTextFontColor = aTextFontColor;
	}

	public String getTextFontName() {
		return iTextFontName;
	}

	public void setTextFontName(String aTextFontName) {
		this.iTextFontName = aTextFontName;
	}

	public float getTextSize() {
		return iTextSize;
	}

	/**
	 * Size is a float, separate from the integer pixel width and height.
	 */
	public void setTextSize(float aTextSize) {
		this.iTextSize = aTextSize;
	}

	public double getTextBackgroundOpacity() {
		return iTextBackgroundOpacity;
	}

	public void setTextBackgroundOpacity(double aTextBackgroundOpacity) {
		this.iTextBackgroundOpacity = aTextBackgroundOpacity;
	}

	public String getTextBackgroundColor() {
		return iTextBackgroundColor;
	}

	public void setTextBackgroundColor(String aTextBackgroundColor) {
		this.iTextBackgroundColor = aTextBackgroundColor;
	}

	public int getTextWidth() {
		return iTextWidth;
	}

	public void setTextWidth(int aTextWidth) {
		this.iTextWidth = aTextWidth;
	}

	public int getTextHeight() {
		return iTextHeight;
	}

	public void setTextHeight(int aTextHeight) {
		this.iTextHeight = aTextHeight;
	}

	public int getOriginalImageWidth() {
		return iOriginalImageWidth;
	}

	public void setOriginalImageWidth(int iOriginalImageWidth) {
		this.iOriginalImageWidth = iOriginalImageWidth;
	}

	public int getOriginalImageHeight() {
		return iOriginalImageHeight;
	}

	public void setOriginalImageHeight(int iOriginalImageHeight) {
		this.iOriginalImageHeight = iOriginalImageHeight;
	}
	

}
