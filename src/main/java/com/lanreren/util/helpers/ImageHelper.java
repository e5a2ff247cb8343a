package com.lanreren.util.helpers;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.swing.ImageIcon;

/**
 * Util class for images.
 * 
 */
public class ImageHelper {

    /**
     * <p>Converts a given Image into a BufferedImage.</p>
     *
     * @param pImage The Image to be converted
     * @return The converted BufferedImage
     */
    public static BufferedImage toBufferedImage(Image pImage) {
        // An existing BufferedImage is returned itself, not copied, so drawing on the result
        // changes the caller's image. Any other image must already be loaded, because a
        // getWidth(null) of -1 makes the BufferedImage constructor throw.
        if (pImage instanceof BufferedImage) {
            return (BufferedImage) pImage;
        }

        // Create a buffered image with transparency
        BufferedImage bimage = new BufferedImage(pImage.getWidth(null), pImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(pImage, 0, 0, null);
        bGr.dispose();

        return bimage;
    }
    /**
     * Convert the pixel data into a byte buffer.
     * @param pDataBuffer the image's data buffer that should be converted into a buffer
     * @return the created byte buffer
     * @throws IllegalArgumentException if the data buffer type has no implementation
     */
    public static ByteBuffer toByteBuffer(final DataBuffer pDataBuffer) {
       // Byte data is wrapped, so the buffer shares the raster's array. Short and int data are
       // copied big-endian, e.g. the int 0x11223344 becomes the bytes 11 22 33 44. Only bank 0
       // (getData()) is converted.
       final ByteBuffer byteBuffer;
        if (pDataBuffer instanceof DataBufferByte) {
            final byte[] pixelData = ((DataBufferByte) pDataBuffer).getData();
            byteBuffer = ByteBuffer.wrap(pixelData);
        } else if (pDataBuffer instanceof DataBufferUShort) {
            final short[] pixelData = ((DataBufferUShort) pDataBuffer).getData();
            byteBuffer = ByteBuffer.allocate(pixelData.length * 2);
            // Writing through the view leaves the byte buffer's position at 0, so the result can
            // be read straight away.
            byteBuffer.asShortBuffer().put(ShortBuffer.wrap(pixelData));
        } else if (pDataBuffer instanceof DataBufferShort) {
            final short[] pixelData = ((DataBufferShort) pDataBuffer).getData();
            byteBuffer = ByteBuffer.allocate(pixelData.length * 2);
            byteBuffer.asShortBuffer().put(ShortBuffer.wrap(pixelData));
        } else if (pDataBuffer instanceof DataBufferInt) {
            final int[] pixelData = ((DataBufferInt) pDataBuffer).getData();
            byteBuffer = ByteBuffer.allocate(pixelData.length * 4);
            byteBuffer.asIntBuffer().put(IntBuffer.wrap(pixelData));
        } else {
            // A null buffer also ends here and throws NullPointerException from getClass().
            throw new IllegalArgumentException("Not implemented for data buffer type: " + pDataBuffer.getClass());
        }
        return byteBuffer;
    }
    
    
    /**
     * <p>Returns a BufferedImage for a given image path.</p>
     *
     * @param pResourcePath The string containing the class path of the image
     * @return The BufferedImage read from the class path or null
     */
    public static Image getPngImage(final String pResourcePath) {
        // The path is resolved through the context class loader relative to the class path root,
        // so it takes no leading slash.
        final URL resource = Thread.currentThread().getContextClassLoader().getResource(pResourcePath);
        if (resource == null) {
            return null;
        }

        Image tmpImage = new ImageIcon(resource).getImage();
        if (tmpImage == null) {
            return null;
        }

        // ImageIcon has waited for the image to load. If loading failed, its size is -1 and the
        // BufferedImage constructor throws IllegalArgumentException. The ARGB copy keeps
        // transparency.
        BufferedImage image = toBufferedImage(tmpImage);
        // Only the loaded image's resources are released; the drawn copy stays valid.
        tmpImage.flush();

        return image;
    }


}
