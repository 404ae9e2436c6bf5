package unnamed;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * Image filter that turns colors into a light gray tone.
 * 
 * <br><br><b>Lifetime: </b>
 * <br>May be explicitly instantiated in the scope of creating an Image,
 * or static methods may be used.
 */
public class ColorUtil extends RGBImageFilter {
	/**
	 * Creates a grayed version of an image.
	 * @param img The image that shall be grayscaled.
	 * @return The filtered image.
	 * 
	 * @see Toolkit
	 * @see FilteredImageSource
	 */
	public static Image grayscaleImage(Image img) {
		ColorUtil filter = new ColorUtil();

		FilteredImageSource imgSrc = new FilteredImageSource(img.getSource(),
				filter);

		return Toolkit.getDefaultToolkit().createImage(imgSrc);
	}

	public ColorUtil() {
		// The filter depends only on the colour, never on the position, so it can be applied to an
		// IndexColorModel palette.
		canFilterIndexColorModel = true;
	}

	public static Color grayscaleColor(Color baseColor) {
		// Null maps to white.
		if (baseColor == null)
			return Color.white;

		ColorUtil color = new ColorUtil();
		return new Color(
				color.filterRGB(0, 0, baseColor.getRGB()));
	}

	public int filterRGB(int x, int y, int rgb) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = (rgb >> 0) & 0xff;
		int col = (int) (0.30 * r + 0.59 * g + 0.11 * b);

		// compress the brightness range and lift it by a fixed offset
		col = (int) (102 + col / 2.5);

		// For inputs from 0 to 255 the result stays between 102 and 204: black gives 102, white
		// gives 204. The clamps therefore never trigger.
		if (col < 0)
			col = 0;
		if (col > 255)
			col = 255;
		// Alpha is kept unchanged.
		return (rgb & 0xff000000) | (col << 16) | (col << 8) | (col << 0);
	}
}
