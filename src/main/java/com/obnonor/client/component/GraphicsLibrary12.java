/*
 * Implements the helpers with Java 2D. Each method casts the Graphics argument to Graphics2D, so
 * callers must pass one or get a ClassCastException. Anti-aliasing is a rendering hint, and
 * transparency is a source-over AlphaComposite; setComposite restores a composite saved earlier
 * with getComposite. Em and ex sizes come from the measured glyph bounds of "M" and "x", and the
 * FontMetrics argument is ignored.
 */
package com.obnonor.client.component;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;

/**
 * JDK 1.2
 */
public class GraphicsLibrary12 extends GraphicsLibrary
{
    public void setAntiAliasing(Graphics g, boolean on) {
        Graphics2D g2= (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                            (on) ? RenderingHints.VALUE_ANTIALIAS_ON :
                            RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public boolean isAntiAliasing(Graphics g) {
        Graphics2D g2= (Graphics2D)g;
        // Only an explicit "on" hint counts; an unset or default hint reads as off.
        return
            g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    public Object getComposite(Graphics g) {
        return ((Graphics2D)g).getComposite();
    }

    /**
     * Replaces the current composite, so save it with getComposite beforehand to undo this.
     * AlphaComposite.getInstance rejects an alpha outside 0.0 to 1.0 with
     * IllegalArgumentException.
     */
    public void setTransparency(Graphics g, float alpha) {
        Graphics2D g2= (Graphics2D)g;
        g2.setComposite(
                        AlphaComposite.getInstance(
                                                   AlphaComposite.SRC_OVER,
                                                   alpha));
    } 

    public void setComposite(Graphics g, Object composite) {
        Graphics2D g2= (Graphics2D)g;
        g2.setComposite((Composite)composite);
    } 

    public boolean supportsAntiAliasing() {
        return true;
    }

    public boolean supportsTransparency() {
        return true;
    }

    public int calcEmFontSize(float factor, Font font, FontMetrics fm) {
        AffineTransform af = new AffineTransform();
        // An identity transform, with anti-aliasing and fractional metrics on, gives unscaled,
        // unrounded glyph bounds.
        FontRenderContext frc = new FontRenderContext(af, true, true);
        GlyphVector gv = font.createGlyphVector(frc, "M"); 

        GlyphMetrics gm = gv.getGlyphMetrics(0);
        // Math.round on a double yields a long, hence the cast. Example: a glyph box 14.2 high
        // with factor 2 gives round(28.4) = 28.
        return (int) Math.round(gm.getBounds2D().getHeight()*factor); 
    }

    public int calcExFontSize(float factor, Font font, FontMetrics fm) {
        AffineTransform af = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(af, true, true);
        GlyphVector gv = font.createGlyphVector(frc, "x"); 

        GlyphMetrics gm = gv.getGlyphMetrics(0);
        // Same measurement as calcEmFontSize, but using the height of the "x" glyph.
        return (int) Math.round(gm.getBounds2D().getHeight()*factor);
    }
    
    public float calcRelativeEmSize(int size, Font font, FontMetrics fm) {
        AffineTransform af = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(af, true, true);
        GlyphVector gv = font.createGlyphVector(frc, "M"); 
        GlyphMetrics gm = gv.getGlyphMetrics(0);
        // A glyph with empty bounds has height zero; float division then gives Infinity, or NaN
        // for size 0, instead of throwing.
        return (float)size / (float)gm.getBounds2D().getHeight();
    }

    public float calcRelativeExSize(int size, Font font, FontMetrics fm) {
        AffineTransform af = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(af, true, true);
        GlyphVector gv = font.createGlyphVector(frc, "x"); 
        GlyphMetrics gm = gv.getGlyphMetrics(0);
        return (float)size / (float)gm.getBounds2D().getHeight();
    }

}
