package edu.branovex.csiss.geobrain.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/*
 * An image processing utility to convert a specific color of an image to transparent.
 */
public class AddTransparency {

	AddTransparency() {
	}

	/**
	 * 
	 * @param infile
	 *            - an input raster file path
	 * @param outfile
	 *            - an output png raster file path
	 * @param color
	 *            - color of the input raster to be translated as transparent
	 * @return boolean which indicates whether it's successful or not
	 * @throws IOException
	 */
	public static boolean SetTransparency(String infile, String outfile, Color color) throws IOException {
		// keep image data in memory instead of a disk cache
		ImageIO.setUseCache(false);

		// the input file and the output file
		File inFile = new File(infile);

		BufferedImage image = ImageIO.read(inFile);

		Image transpImg = TransformColorToTransparency(image, color);

		// The source image's size is passed in because a toolkit image may not report its size
		// until it is loaded.
		BufferedImage resultImage = ImageToBufferedImage(transpImg, image.getWidth(), image.getHeight());
		File outFile = new File(outfile);
		ImageIO.write(resultImage, "PNG", outFile);

		System.out.println("Set Transparency Successfully.");
		// Failures surface only as exceptions; a normal return is always true.
		return true;
	}

	private static Image TransformColorToTransparency(BufferedImage image, Color color) {
		ImageFilter filter = new RGBImageFilter() {

			// the color we are looking for... Alpha bits are set to opaque
			public int markerRGB;
			{
				// Forcing the alpha bits to opaque means only the RGB part of the color is
				// compared, e.g. 0x00FF0000 becomes 0xFFFF0000.
				this.markerRGB = color.getRGB() | 0xFF000000;
			}

			@Override
			public final int filterRGB(int x, int y, int rgb) {
				// A pixel's own alpha is ignored when matching. A match keeps its RGB with alpha
				// 0, e.g. 0x80FF0000 becomes 0x00FF0000.
				if ((rgb | 0xFF000000) == markerRGB) {
					// Mark the alpha bits as zero - transparent
					return 0x00FFFFFF & rgb;
				} else {
					// nothing to do
					return rgb;
				}
			}
		};

		ImageProducer imageProducer = new FilteredImageSource(image.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(imageProducer);
	}

	private static BufferedImage ImageToBufferedImage(Image image, int width, int height) {
		// ARGB keeps the alpha channel so the transparent pixels survive the PNG write.
		BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = dest.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return dest;
	}
}
