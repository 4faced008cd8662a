/*
 * Converts Android camera frames into 4-byte-per-pixel RGBA bytes using RenderScript. For depth
 * frames, the first plane is read as 16-bit samples into a U16 allocation bound to the depth
 * script, whose compute invocation fills a U8_4 allocation that is then copied into the caller's
 * array. For YUV frames, the planes are repacked into an NV21-ordered byte array (full Y, then
 * interleaved V and U) and passed to the YUV-to-RGB intrinsic. Arrays and allocations are created
 * on the first call and reused afterwards, so later frames must match the first frame's size, and
 * `out` must be array-backed and large enough.
 */
package com.beltador;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.nio.ByteBuffer;

public class FrameToRGBConvertor
{
    /**
     * One RenderScript context shared by the intrinsic, the depth script and every allocation
     * created below.
     */
    private final RenderScript rs;
    private final ScriptC_DepthToRGBAConvertor depth;
    private final ScriptIntrinsicYuvToRGB yuv;
    /**
     * All four allocations start null, are sized from the first image that needs them, and are
     * never recreated.
     */
    private Allocation ain_depth;
    private Allocation aout_depth;
    private Allocation ain_yuv;
    private Allocation aout_yuv;
    private short[] a16;
    private byte[] a8;
    /**
     * Stays -1 until the first yuvToRgb call; imageToByteArray uses it as the start of the chroma
     * section.
     */
    private int pixelCount = -1;

    public FrameToRGBConvertor(Context context)
    {
        this.rs = RenderScript.create(context);
        this.yuv = ScriptIntrinsicYuvToRGB.create(this.rs, Element.U8_4(this.rs));
        this.depth = new ScriptC_DepthToRGBAConvertor(this.rs);
    }

    public void depthToRgb(Image image, ByteBuffer out)
    {
        // Sized once from the first frame's crop rect and refilled in place on every later call.
        if (this.a16 == null)
            this.a16 = new short[image.getCropRect().width() * image.getCropRect().height()];
        if (this.ain_depth == null)
        {
            this.ain_depth = Allocation.createTyped(this.rs, Type.createXY(this.rs, Element.U16(this.rs), image.getWidth(), image.getHeight()), 1);
            // The script's ain is bound once here; later frames only refresh the allocation's
            // contents.
            this.depth.set_ain(this.ain_depth);
        }
        if (this.aout_depth == null)
        {
            this.aout_depth = Allocation.createTyped(this.rs, Type.createXY(this.rs, Element.U8_4(this.rs), image.getWidth(), image.getHeight()), 1);
            this.depth.set_aout(this.aout_depth);
        }
        // Fills exactly a16.length shorts and throws BufferUnderflowException if the plane holds
        // fewer.
        image.getPlanes()[0].getBuffer().asShortBuffer().get(this.a16);
        this.ain_depth.copyFrom(this.a16);
        // compute reads the ain allocation and writes the aout allocation bound above.
        this.depth.invoke_compute();
        // Needs 4 bytes per pixel in the backing array, or the copy fails.
        this.aout_depth.copyTo(out.array());
    }

    public void yuvToRgb(Image image, ByteBuffer out)
    {
        if (this.a8 == null)
        {
            // Example: a 640x480 crop gives 307200 pixels, and YUV_420_888 reports 12 bits per
            // pixel, so a8 holds 460800 bytes: 307200 Y bytes followed by 153600 interleaved
            // chroma bytes.
            this.pixelCount = (image.getCropRect().width() * image.getCropRect().height());
            int pixelSizeBits = ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888);
            this.a8 = new byte[this.pixelCount * pixelSizeBits / 8];
        }

        imageToByteArray(image, this.a8);

        if (this.ain_yuv == null)
        {
            // The builder only supplies a YUV element in NV21 format; the allocation itself is a
            // flat array of a8.length elements.
            Type.Builder yuvType = new Type.Builder(this.rs, Element.YUV(this.rs)).setYuvFormat(ImageFormat.NV21);
            this.ain_yuv = Allocation.createSized(this.rs, yuvType.create().getElement(), this.a8.length);
        }
        if (this.aout_yuv == null)
        {
            this.aout_yuv = Allocation.createTyped(this.rs, Type.createXY(this.rs, Element.U8_4(this.rs), image.getWidth(), image.getHeight()), 1);
        }

        this.ain_yuv.copyFrom(this.a8);
        // The input is set again on every frame before forEach writes RGBA into aout_yuv.
        this.yuv.setInput(this.ain_yuv);
        this.yuv.forEach(this.aout_yuv);
        this.aout_yuv.copyTo(out.array());
    }

    /**
     * Copies each plane's crop area into data, skipping any plane after index 2. Luma goes to
     * data[0..pixelCount), and chroma goes into the rest with V at even offsets and U at odd
     * offsets.
     */
    private void imageToByteArray(Image image, byte[] data)
    {
        Image.Plane[] planes = image.getPlanes();
        Rect cropRect = image.getCropRect();

        int offset = 0;

        for (int i = 0; i < planes.length; i++)
        {

            // Pixel stride in the output YUV image
            int outputStride = 0;

            switch (i)
            {
                case 0:
                    outputStride = 1;
                    offset = 0;
                    break;
                case 1:
                    outputStride = 2;
                    // Starting U one byte after V, with both using stride 2, interleaves the
                    // chroma as V,U,V,U.
                    offset = this.pixelCount + 1;
                    break;
                case 2:
                    outputStride = 2;
                    offset = this.pixelCount;
                    break;
                default:
                    continue;
            }

            ByteBuffer buffer = planes[i].getBuffer();

            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // Compute the size of the current plane.
            // We assume that it has the aspect ratio as the original image.
            int planeCrop = (i == 0) ? 1 : 2;

            // Chroma planes are half resolution in both directions, so the crop edges are halved:
            // a left edge of 100 becomes 50.
            int cropLeft = cropRect.left / planeCrop;
            int cropTop = cropRect.top / planeCrop;
            int cropRight = cropRect.right / planeCrop;
            int cropBottom = cropRect.bottom / planeCrop;
            Rect planeRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);

            int planeWidth = planeRect.width();
            int planeHeight = planeRect.height();

            // Intermediate buffer used to store the bytes of each row.
            byte[] rowData = new byte[planes[i].getRowStride()];

            int rowLength;
            // Only a packed source copied with output stride 1 can be read straight through.
            // Otherwise, for example, a plane width of 320 with pixel stride 2 reads 639 bytes per
            // row.
            if (pixelStride == 1 && outputStride == 1)
            {
                rowLength = planeWidth;
            }
            else
            {
                // Take into account that the stride may include data from pixels other than this
                // particular plane and row, and that could be between pixels and not after every
                // pixel:
                //
                //   |---- Pixel stride ----|                    Row ends here --> |
                //   | Pixel 1 | Other Data | Pixel 2 | Other Data | ... | Pixel N |
                //
                // We need to get (N-1) * (pixel stride bytes) per row + 1 byte for the last pixel
                rowLength = (planeWidth - 1) * pixelStride + 1;
            }

            for (int row = 0; row < planeHeight; row++)
            {
                // Seeks to the first cropped pixel of this row. For example, with top 10,
                // rowStride 704, left 50 and pixelStride 2, row 0 starts at 10*704+100 = 7140.
                buffer.position((row + planeRect.top) * rowStride + planeRect.left * pixelStride);

                if (pixelStride == 1 && outputStride == 1)
                {
                    buffer.get(data, offset, rowLength);
                    offset += rowLength;
                }
                else
                {
                    buffer.get(rowData, 0, rowLength);
                    for (int col = 0; col < planeWidth; col++)
                    {
                        // Takes every pixelStride-th source byte and writes it outputStride apart,
                        // so the two chroma planes land in alternate slots.
                        data[offset] = rowData[col * pixelStride];
                        offset += outputStride;
                    }
                }
            }
        }
    }
}
