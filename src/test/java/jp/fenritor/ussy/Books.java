package jp.fenritor.ussy;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Writes the small books the tests open: images, a zip of images. */
public final class Books {
	private Books() {
	}

	/** A PNG of the given size in one colour. */
	public static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A zip of the named PNG pages; page i is 40+i pixels wide, so pages tell apart by size. */
	public static File zip(File dir, String name, String... pages) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages.length; i++) {
				zip.putNextEntry(new ZipEntry(pages[i]));
				zip.write(png(40 + i, 60, Color.HSBtoRGB(i / 8f, 1, 1)));
				zip.closeEntry();
			}
		}
		return file;
	}

	/** A folder of PNG images, sized as in zip(). */
	public static File folder(File dir, String... pages) throws IOException {
		dir.mkdirs();
		for (int i = 0; i < pages.length; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, pages[i]))) {
				out.write(png(40 + i, 60, Color.HSBtoRGB(i / 8f, 1, 1)));
			}
		}
		return new File(dir, pages[0]);
	}
}
