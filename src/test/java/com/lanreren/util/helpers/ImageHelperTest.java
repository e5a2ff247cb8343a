/*
 * Checks loading of bundled PNG icons by name and the conversion of AWT images and raster data
 * buffers into BufferedImage and ByteBuffer.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ImageHelperTest {

	@Test
	void imagesAndPixelBuffers() {
		// A known icon loads at 16 pixels wide; an unknown name returns null rather than throwing.
		Image icon = ImageHelper.getPngImage("cloud-download.png");
		assertEquals(16, icon.getWidth(null));
		assertNull(ImageHelper.getPngImage("no-such-image.png"));
		BufferedImage buffered = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// A BufferedImage is returned as the same object. Any other Image is drawn into a new one
		// at its own size, here 6 wide.
		assertSame(buffered, ImageHelper.toBufferedImage(buffered));
		BufferedImage scaled = ImageHelper.toBufferedImage(buffered.getScaledInstance(6, 4, Image.SCALE_FAST));
		assertEquals(6, scaled.getWidth());

		byte[] bytes = { 1, 2 };
		// Byte data is wrapped, not copied, so a write through the buffer shows in the array.
		ByteBuffer wrapped = ImageHelper.toByteBuffer(new DataBufferByte(bytes, 2));
		wrapped.put(0, (byte) 9);
		assertEquals(9, bytes[0], "byte data is shared");
		// Int and unsigned-short data are copied most significant byte first: 0x11223344 becomes
		// 11 22 33 44. Float data is refused with IllegalArgumentException.
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, ImageHelper.toByteBuffer(new DataBufferInt(new int[] { 0x11223344 }, 1)).array());
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD }, ImageHelper.toByteBuffer(new DataBufferUShort(new short[] { (short) 0xABCD }, 1)).array());
		assertThrows(IllegalArgumentException.class, () -> ImageHelper.toByteBuffer(new DataBufferFloat(1)));
	}
}
