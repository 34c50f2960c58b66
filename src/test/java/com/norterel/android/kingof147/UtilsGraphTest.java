/*
 * Uses the graph helper the way the engine does: fill its buffers, call it, read its public
 * fields. Image decoding is checked with a valid 3x2 PNG and with bad data, and text drawing and
 * measuring with the font loaded from the FontName asset. fillImageFileData must come before the
 * bytes are copied in, and loadImage releases that buffer on success and on failure.
 */
package com.norterel.android.kingof147;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import com.norterel.android.jgxcore.JNIGraphUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** JNIGraphUtils as the engine uses it (getGraphUtils, fill the data, read the fields). */
@RunWith(RobolectricTestRunner.class)
public class UtilsGraphTest {
	@Test
	public void decodesImagesDrawsAndMeasuresText() throws Exception {
		JNIGraphUtils g = (JNIGraphUtils) GameHost.launch().app.getGraphUtils();
		int[] argb = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x00000000, 0xFFFFFFFF, 0xFF123456};
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 3, 2, argb, 0, 3);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// Sizes aImageFileData to the PNG length so the bytes can then be copied into it.
		g.fillImageFileData(png.size());
		System.arraycopy(png.toByteArray(), 0, g.aImageFileData, 0, png.size());
		assertEquals(0, g.loadImage());
		assertEquals(3, g.iImageWidth);
		assertEquals(2, g.iImageHeight);
		// Pitch is bytes per row: 3 pixels x 4 bytes = 12.
		assertEquals(12, g.iImagePitch);
		// Includes a fully transparent pixel and one mixed colour, so exact equality shows the
		// pixels come back unaltered in ARGB order.
		assertArrayEquals(argb, g.aImageData);
		assertNull(g.aImageFileData);

		// Robolectric's default (legacy) graphics decodes anything unless told to refuse bad data as Android does.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		g.fillImageFileData(8);
		// Eight bytes starting with 'x' are not a valid image, so loadImage returns -1.
		g.aImageFileData[0] = 'x';
		assertEquals(-1, g.loadImage());
		assertNull(g.aImageFileData);

		// The FontName asset's font stays in use whatever attribute the engine asks for.
		Typeface font = g.oFont.getTypeface();
		assertNotEquals(Typeface.DEFAULT, font);
		g.drawText("Hi", 1, 20);
		assertEquals(font, g.oFont.getTypeface());
		int w = g.iTextWidth, h = g.iTextHeight;
		assertTrue(w > 0 && h > 0);
		assertEquals(400, g.iTextPitch);
		g.getTextSize("Hi", 20);
		// Measuring the same text at the same size gives the same width and height as drawing it.
		assertEquals(w, g.iTextWidth);
		assertEquals(h, g.iTextHeight);
		g.getTextSize("Hi Hi", 20);
		assertTrue(g.iTextWidth > w);
	}
}
