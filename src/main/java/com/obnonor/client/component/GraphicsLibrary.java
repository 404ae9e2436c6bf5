/*
 * Provides drawing helpers through a lazily created shared instance: instance() returns
 * GraphicsLibrary12 when PlatformInfo reports a 1.2+ JVM, and this base class otherwise. The base
 * versions ignore anti-aliasing and transparency requests and report both as unsupported. They
 * derive em and ex sizes by scaling the FontMetrics height by fixed ratios.
 */
package com.obnonor.client.component;

import com.obnonor.util.PlatformInfo;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Encapsulates JDK 1.1 vs JDK 1.2 graphics funtionality
 * 
 * <p>This class is the JDK 1.1 implementation; GraphicsLibrary12 is used
 * on 1.2+ JVMs, so Graphics2D classes are not touched when running on <1.2.
 */
public class GraphicsLibrary {


    static private GraphicsLibrary s_library;

    /**
     * Get instance of the right GraphicsLibrary impl.
     */
    static public GraphicsLibrary instance() { 
        // The choice is made once and reused for every later call.
        if (s_library != null) {
            return s_library;
        }
        else {
            if (PlatformInfo.isJvm12Plus()) {
                s_library = new GraphicsLibrary12();
            }
            else {
                s_library = new GraphicsLibrary();
            }
            return s_library;
        }
    }


    //
    // impl
    //

    GraphicsLibrary() { 
    }


    public void setAntiAliasing(Graphics g, boolean on) {
        ;
    }

    public boolean isAntiAliasing(Graphics g) {
        return false;
    }

    public Object getComposite(Graphics g) {
        return null;
    }

    public void setTransparency(Graphics g, float alpha) {
        ;
    }

    public void setComposite(Graphics g, Object composite) {
        ;
    }

    public boolean supportsAntiAliasing() {
        return false;
    }

    public boolean supportsTransparency() {
        return false;
    }

    public int calcEmFontSize(float factor, Font font, FontMetrics fm) {
        // Example: height 20 with factor 1.5 gives round(30 * 0.6164) = round(18.492) = 18.
        return Math.round( (fm.getHeight()*factor)*0.6164f);
    }

    public int calcExFontSize(float factor, Font font, FontMetrics fm) {
        // Example: height 20 with factor 1 gives round(9.154) = 9.
        return Math.round( (fm.getHeight()*factor)*0.4577f);
    }

    public float calcRelativeEmSize(int size, Font font, FontMetrics fm) {
        // The inverse of calcEmFontSize: size 18 at height 20 gives 18 / 12.328, about 1.46.
        return size / (fm.getHeight()*0.6164f);
    }

    public float calcRelativeExSize(int size, Font font, FontMetrics fm) {
        return size / (fm.getHeight()*0.4577f);
    }
}
