/*
 * Converts images and single colors to a light, gray "disabled" look by running each pixel's RGB
 * value through filterRGB, which maps brightness into a narrow light-gray band.
 */
package com.obnonor.client.component;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

public class GrayFilter extends RGBImageFilter {

  public static Image createDisabledImage(Image i) {
     GrayFilter filter = new GrayFilter();
     ImageProducer prod = new FilteredImageSource(i.getSource(), filter);
     return Toolkit.getDefaultToolkit().createImage(prod);
  }

  public GrayFilter() {
    // Safe only because filterRGB ignores x and y, so RGBImageFilter can recolor index palette
    // entries instead of each pixel.
    canFilterIndexColorModel = true;
  }

  public static Color transformColor(Color in) {
    // A null color maps to white rather than failing.
    if(in==null) return Color.white;
    GrayFilter filter = new GrayFilter();
    return new Color(filter.filterRGB(0,0,in.getRGB()));
  }

  public int filterRGB(int x, int y, int rgb) {
    int r = (rgb >> 16) & 0xff;
    int g = (rgb >>  8) & 0xff;
    int b = (rgb >>  0) & 0xff;

    // Use NTSC conversion formula, then compress the result into a lighter gray range.
    int gray = (int)(0.30 * r + 0.59 * g + 0.11 * b);
    // The compound assignment truncates back to int; pure red gives 76, then 30, then 132.
    gray /= 2.5;
    gray += 102;

    if (gray < 0) gray = 0;
    if (gray > 255) gray = 255;
    // The original alpha byte is kept.
    return (rgb & 0xff000000) | (gray << 16) | (gray << 8) | (gray << 0);
  }
}
