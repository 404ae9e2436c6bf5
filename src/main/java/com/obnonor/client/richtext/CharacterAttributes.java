/*
 * Mutable holder of character formatting: colours, bold, italic, underline, font family, font name
 * and size, each set and read through plain accessors. Unset values stay null, false or 0.
 * Strikethrough, superscript and subscript always report false because no field backs them.
 */
package com.obnonor.client.richtext;

import java.awt.Color;

public class CharacterAttributes
{
	/**
	 * The fields are package-private, so classes in this package can read or write them without
	 * the setters.
	 */
	Color _foreground		= null;
    Color _background		= null;
    boolean _bold			= false;
    boolean _italic			= false;
    boolean _underline		= false;
    String _fontFamily		= null;
    String _fontName		= null;
    /**
     * Stays 0 until setFontSize is called.
     */
    int _fontSize			= 0;


    public void setForeground(Color val)
    {
        _foreground = val;
    }

    public void setBackground(Color val)
    {
        _background = val;
    }

    public void setBold(boolean val)
    {
        _bold = val;
    }

    public void setItalic(boolean val)
    {
        _italic = val;
    }

    public void setUnderline(boolean val)
    {
        _underline = val;
    }

    public void setFontFamily(String val)
    {
        _fontFamily = val;
    }

    public void setFontName(String val)
    {
        _fontName = val;
    }

    public void setFontSize(int val)
    {
        _fontSize = val;
    }

	public String getFontFamily()
	{
		return _fontFamily;
	}

	public String getFontName()
	{
		return _fontName;
	}

	public int getFontSize()
	{
		return _fontSize;
	}

	public Color getBackground()
	{
		return _background;
	}

	public Color getForeground()
	{
		return _foreground;
	}

	public boolean isBold()
	{
		return _bold;
	}

	public boolean isItalic()
	{
		return _italic;
	}

	public boolean isUnderline()
	{
		return _underline;
	}

	public boolean hasStrikethrough()
	{
		return false;
	}

	public boolean isSuperscript()
	{
		return false;
	}

	public boolean isSubscript()
	{
		return false;
	}
}
