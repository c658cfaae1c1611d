/*
 * Reads framebuffer pixels back through pixel pack buffers into direct ByteBuffers and turns them
 * into 4-channel OpenCV Mats. The XXS path double-buffers: each call reads into one PBO and maps
 * the other, so it returns the previous call's pixels. The large path reads and maps the same PBO
 * in one call and returns the current frame. All GL calls need a current GL context on the calling
 * thread, and initPBO must have filled a buffer array before it is read into.
 */
package tech.valnodor.huawei.draw.gpu;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import tech.valnodor.huawei.view.L;

public class LoadFrameHelper {
    /**
     * Gate for initPBO; the constructor sets it to true.
     */
    boolean PBOisSupported = false;
    /**
     * Starting buffer names; initPBO overwrites the array passed to it with the names glGenBuffers
     * returns.
     */
    public int[] pboIndex = {1, 2, 3, 4},
            pboIndexL = {5, 6},
            pboIndexS = {7, 8},
            pboIndexSketch = {9},
            pboIndexXXS = {10, 11};
    private byte[] dataL;
    byte[] dataXXS;
    /**
     * Each buffer gets w*h*4 bytes, one RGBA8 frame, e.g. 640x480 gives 1,228,800 bytes. Unbinding
     * at the end keeps later glReadPixels calls from writing into the last buffer instead of
     * client memory.
     */
    public void initPBO(int w, int h, int[] pbo) {
        if(PBOisSupported) {

            GLES30.glGenBuffers(pbo.length, pbo, 0);
            for (int i = 0; i < pbo.length; ++i) {
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbo[i]);
                GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_STREAM_READ);
            }

            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        }
    }

    public LoadFrameHelper(){
        PBOisSupported = true;
    }

    /**
     * Allocated on the first XXS call from that call's w and h, then reused.
     */
    ByteBuffer byteBufferXXS = null;
    /**
     * indexXXS is the PBO read into this call, nextIndexXXS the one mapped; they swap after each
     * PBO read.
     */
    int indexXXS = 0, nextIndexXXS = 1;
    // Reads into one of two PBOs alternately and maps the other one, which holds the previous frame
    private ByteBuffer getMatPBOXXSmall(int w, int h) {
        int size = w * h;
        // Wraps the index advanced at the end of the last call, e.g. 1 becomes 2 and then 0, so
        // reads alternate 0, 1, 0.
        indexXXS %= 2;
        nextIndexXXS = (indexXXS + 1) % 2;

        int x = 0, y = 0, format = GLES20.GL_RGBA, type = GLES20.GL_UNSIGNED_BYTE;
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexXXS[indexXXS]);
        if(byteBufferXXS == null) {
            byteBufferXXS = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder());
        }

        // Any pending error, such as a failed bind, sends the call to a synchronous glReadPixels
        // into client memory instead.
        if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
            L.d("bitmap", "PBO verXXSion");
            L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
            // With a pack buffer bound, offset 0 means the start of that PBO, not a client
            // pointer.
            CVJNINative.glReadPixelsPBOOld(x, y, w, h, format, type, 0);
            L.d("bitmap", "glReadPixelXXSPBO " + GLES20.glGetError());

            // The other PBO holds the previous call's read, so results lag one frame; on the first
            // call its contents are undefined.
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexXXS[nextIndexXXS]);
            L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
            byteBufferXXS = tech.valnodor.huawei.draw.crosses.LoadFrameHelper.copyMapped((ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size * 4, GLES30.GL_MAP_READ_BIT), byteBufferXXS);
            L.d("bitmap", "glMapBufferRange " + GLES20.glGetError());

            ++indexXXS;
            GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        } else {
            byteBufferXXS.position(0);
            GLES20.glReadPixels(x, y, w, h, format, type, byteBufferXXS);
        }
        return byteBufferXXS;
    }

    /**
     * Copies w*h*4 bytes from the buffer's position into a new array and then into an h-by-w
     * CV_8UC4 Mat. Assigning data changes only the local parameter, not dataL or dataXXS. A buffer
     * with fewer bytes remaining makes get throw BufferUnderflowException.
     */
    private Mat byteBuffertoMat(int w, int h, ByteBuffer byteBuffer, byte[] data) {
        L.d("bitmap", "byteBuffer is " + ((byteBuffer == null) ? "null" : byteBuffer.remaining()));
        data = new byte[w * h * 4];
        if (byteBuffer == null) {
            return  null;
        }

        byteBuffer.get(data);
        Mat result = new Mat(h, w, CvType.CV_8UC4);
        result.put(0, 0, data);
        L.d("bitmap", "put1");
        return result;
    }

    public void deleteBuffers()
    {
        GLES20.glDeleteBuffers(pboIndex.length, IntBuffer.wrap(pboIndex));
        GLES20.glDeleteBuffers(pboIndexL.length, IntBuffer.wrap(pboIndexL));
        GLES20.glDeleteBuffers(pboIndexS.length, IntBuffer.wrap(pboIndexS));
    }

    public Mat getMatLarge(int w, int h) {
        return byteBuffertoMat(w, h, getMatPBOLarge(w, h), dataL);
    }

    public Mat getMatXXSmall(int w, int h) {
        return byteBuffertoMat(w, h, getMatPBOXXSmall(w, h), dataXXS);
    }

    private ByteBuffer getMatPBOLarge(int w, int h) {
        return getMatPBOLarge(0, 0, w, h, 0);
    }

    private int indexL = 0;
    private ByteBuffer byteBufferL = null;
    /**
     * Reads and maps the same PBO, so mapping waits for the read and yields the current frame; a
     * new w*h*4 direct buffer is allocated each call.
     */
    private ByteBuffer getMatPBOLarge(int x, int y, int w, int h, int format) {
        final int size = w * h * 4;
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexL[indexL]);
        byteBufferL = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());

        L.d("bitmap", "PBO version");
        L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
        CVJNINative.glReadPixelsPBO(x, y, w, h, format, pboIndexL[indexL]);
        L.d("bitmap", "glReadPixelsPBO " + GLES20.glGetError());

        GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexL[indexL]);
        L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
        byteBufferL = tech.valnodor.huawei.draw.crosses.LoadFrameHelper.copyMapped((ByteBuffer) GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, size, GLES30.GL_MAP_READ_BIT), byteBufferL);
        L.d("bitmap", "glMapBufferRange " + GLES20.glGetError());

        // The mapped range becomes invalid once unmapped, which is why it is copied first.
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        return byteBufferL;
    }

    public Mat getMatLarge(int x, int y, int w, int h, int format) {
        return byteBuffertoMat(w, h, getMatPBOLarge(x, y, w, h, format), dataL);
    }

    /**
     * Returns true when fewer than half the pixels are nonzero, after BGRA-to-gray conversion for
     * multichannel images, which ignores alpha. Integer division rounds the threshold down, e.g.
     * 100x100 gives 5,000, so 4,999 nonzero pixels returns true.
     */
    public boolean matIsAlmostTransparent(Mat img) {

        if(img.channels() == 1) {
            return Core.countNonZero(img) < img.width() * img.height() / 2;
        }
        Mat mat = new Mat(img.height(), img.width(), CvType.CV_8UC1);
        Imgproc.cvtColor(img, mat, Imgproc.COLOR_BGRA2GRAY);

        return Core.countNonZero(mat) < img.width() * img.height() / 2;
    }
}
