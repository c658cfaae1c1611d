/*
 * Reads rendered RGBA pixels back from the current OpenGL framebuffer into four-channel OpenCV
 * Mats. It keeps four independent size slots (default, L, S and XXS), and each slot has its own
 * pixel pack buffer names, cursor indices and cached ByteBuffer. A caller builds the helper with
 * the GL version, calls the matching initPBO* with the frame size while a GL context is current,
 * and then calls getMat* on that same thread; deleteBuffers frees the buffer names. Each getMat*
 * gets a ByteBuffer through a pack-buffer path when the bind succeeds, or through plain
 * glReadPixels otherwise, and byteBuffertoMat copies that buffer into a Mat.
 * matIsAlmostTransparent is a separate coverage check on any Mat.
 */
package tech.valnodor.huawei.draw.crosses;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.view.L;

public class LoadFrameHelper {

  int majorOpenGLVersion = 2;
  int minorOpenGLVersion = 0;
  /**
   * Set true by the constructor for GL major version 3 and up, and it gates every initPBO*.
   * getMatPBO clears it when its bind fails, but the getMat* paths themselves never test it.
   */
  boolean PBOisSupported = false;
  /**
   * Buffer names for the default slot are used as written until initPBO replaces them with
   * glGenBuffers output. Calling getMat before initPBO binds these initial values.
   */
  int pboIndex[] = {1, 2, 3, 11};
  int pboIndexL[] = {4, 5};
  int pboIndexS[] = {6, 7, 8};
  int pboIndexXXS[] = {9, 10};
  /**
   * Per-slot cursors: the S and XXS readers wrap their index to 0 or 1 and use the other value as
   * next. The default slot only increments index and reads neither field.
   */
  int index = 0, nextIndex = 1;
  ByteBuffer byteBuffer = null;
  private int indexL = 0, nextIndexL = 1;
  private ByteBuffer byteBufferL = null;
  int indexS = 0, nextIndexS = 1;
  ByteBuffer byteBufferS = null;
  int indexXXS = 0, nextIndexXXS = 1;
  ByteBuffer byteBufferXXS = null;
  /**
   * PBO use is decided from the major version alone; the minor version is stored but not consulted
   * in this class.
   */
  public LoadFrameHelper(int majorOpenGLVersion, int minorOpenGLVersion) {
    this.majorOpenGLVersion = majorOpenGLVersion;
    this.minorOpenGLVersion = minorOpenGLVersion;
    if (majorOpenGLVersion >= 3) {
      PBOisSupported = true;
    }
  }

  /**
   * Leaves PBOs disabled, so every initPBO* call does nothing.
   */
  public LoadFrameHelper() {
    majorOpenGLVersion = 2;
    minorOpenGLVersion = 0;
    PBOisSupported = false;
  }

  /**
   * Copies w*h*4 bytes from buf's current position into dst and then into a new CV_8UC4 Mat with h
   * rows and w columns. A null dst gets a fresh array of that size, for example 1,228,800 bytes
   * for 640x480. buf.get(dst) needs that many bytes remaining or it throws
   * BufferUnderflowException, and it advances buf's position. Returns null when buf is null.
   */
  private Mat byteBuffertoMat(int w, int h, ByteBuffer buf, byte[] dst) {
    L.d("bitmap", "byteBuffer is " + (buf == null ? "null" : buf.remaining()));
    if (dst == null) {
      dst = new byte[h * w * 4];
    }
    if (buf == null) {
      return null;
    }
    buf.get(dst);
    Mat m = new Mat(h, w, CvType.CV_8UC4);
    // glReadPixels starts at the lower-left corner, so row 0 of the Mat is the bottom row of the
    // framebuffer.
    m.put(0, 0, dst);
    L.d("bitmap", "put1");
    return m;
  }

  /**
   * Copies the contents of a mapped pack buffer into dst, allocating a larger direct buffer when
   * dst is null or too small, and returns it with position 0. Returns null when mapped is null.
   */
  public static ByteBuffer copyMapped(ByteBuffer mapped, ByteBuffer dst) {
    if (mapped == null) {
      return null;
    }
    if (dst == null || dst.capacity() < mapped.remaining()) {
      dst = ByteBuffer.allocateDirect(mapped.remaining()).order(ByteOrder.nativeOrder());
    }
    dst.clear();
    dst.put(mapped);
    dst.position(0);
    return dst;
  }

  /**
   * Reads the whole w by h framebuffer from origin (0,0) as RGBA bytes. The cached buffer is
   * created on the first call with w*h*4 capacity and is never resized, so on the fallback path
   * later sizes must fit within it.
   */
  private ByteBuffer getMatPBO(int w, int h) {
    int pixelsSize = w * h;

    // Pack alignment 1 keeps rows tightly packed, so each row is exactly w*4 bytes with no
    // padding, which matches the w*h*4 sizes used everywhere here.
    GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
    if (byteBuffer == null) {
      byteBuffer = ByteBuffer.allocateDirect(pixelsSize * 4).order(ByteOrder.nativeOrder());
    }
    GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndex[0]);
    // glGetError also reports any error left pending by earlier GL calls, so a stale error sends
    // this call to the fallback branch.
    if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
      L.d("bitmap", "PBO version");
      L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
      // While a pack buffer is bound, the final 0 is a byte offset into that buffer rather than a
      // client pointer.
      CVJNINative.glReadPixelsPBOOld(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
      L.d("bitmap", "glReadPixelsPBO " + GLES20.glGetError());
      GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndex[0]);
      L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
      // Maps the first w*h*4 bytes of the pack buffer read-only, and copies that mapping into the
      // cached byteBuffer field before it is unmapped.
      byteBuffer = copyMapped((ByteBuffer) GLES30
              .glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pixelsSize * 4, GLES30.GL_MAP_READ_BIT), byteBuffer);
      L.d("bitmap", "glMapBufferRange " + GLES20.glGetError());
      GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      // index is only counted here; nothing in this class reads it.
      index++;
    } else {
      // Binding the pixel pack buffer failed, fall back to a plain read
      L.d("bitmap", "not PBO version");
      // Once this flag is cleared, later initPBO* calls skip allocating buffers.
      PBOisSupported = false;
      // The position is reset so glReadPixels fills the cached buffer from its start.
      byteBuffer.position(0);
      GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
    }

    return byteBuffer;
  }

  /**
   * Region readback for slot L: reads w by h pixels starting at (x, y) through
   * CVJNINative.glReadPixelsPBO, passing whichTex and the target buffer name, then maps that same
   * buffer. Unlike the other readers it has no error check or fallback, and it allocates a new
   * direct buffer on every call. indexL is private and never changes, so pboIndexL[0] is always
   * the buffer used.
   */
  private ByteBuffer getMatPBOLarge(int x, int y, int w, int h, int whichTex) {
    int pixelsSize = w * h;

    GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
    GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexL[indexL]);

    byteBufferL = ByteBuffer.allocateDirect(pixelsSize * 4).order(ByteOrder.nativeOrder());
    L.d("bitmap", "PBO version");
    L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
    CVJNINative.glReadPixelsPBO(x, y, w, h, whichTex, pboIndexL[indexL]);
    L.d("bitmap", "glReadPixelsPBO " + GLES20.glGetError());
    GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexL[indexL]);
    L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
    byteBufferL = copyMapped((ByteBuffer) GLES30
            .glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pixelsSize * 4, GLES30.GL_MAP_READ_BIT), byteBufferL);
    L.d("bitmap", "glMapBufferRange " + GLES20.glGetError());
    GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
    GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

    return byteBufferL;
  }

  /**
   * Alternating readback for slot S: the frame is read into pboIndexS[indexS], while
   * pboIndexS[nextIndexS] is mapped, and that is the buffer the previous call read into. Trace:
   * the first call reads into [0] and maps [1], and indexS becomes 1; the next call reads into [1]
   * and maps [0].
   */
  private ByteBuffer getMatPBOSmall(int w, int h) {
    int pixelsSize = w * h;

    // Wrapping before use rather than after the increment keeps indexS at 0 or 1 when it indexes
    // the array, so the third entry of pboIndexS is never selected.
    indexS %= 2;
    nextIndexS = (indexS + 1) % 2;
    GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
    GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexS[indexS]);

    if (byteBufferS == null) {
      byteBufferS = ByteBuffer.allocateDirect(pixelsSize * 4).order(ByteOrder.nativeOrder());
    }
    // The test covers the glBindBuffer just above plus any earlier pending error.
    if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
      L.d("bitmap", "PBO version");
      L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
      CVJNINative.glReadPixelsPBOOld(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
      L.d("bitmap", "glReadPixelsPBO " + GLES20.glGetError());
      GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexS[nextIndexS]);
      L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
      byteBufferS = copyMapped((ByteBuffer) GLES30
              .glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pixelsSize * 4, GLES30.GL_MAP_READ_BIT), byteBufferS);
      L.d("bitmap", "glMapBufferRange " + GLES20.glGetError());
      indexS++;
      GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    } else {
      // The fallback reads straight into the cached buffer, whose size was set by the first call.
      byteBufferS.position(0);
      GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBufferS);
    }

    return byteBufferS;
  }

  /**
   * Uses the same alternating two-buffer scheme as getMatPBOSmall, with separate buffer names,
   * cursors and cached buffer, so the two slots never overwrite each other's state.
   */
  private ByteBuffer getMatPBOXXSmall(int w, int h) {
    int pixelsSize = w * h;

    indexXXS %= 2;
    nextIndexXXS = (indexXXS + 1) % 2;
    GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
    GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexXXS[indexXXS]);

    if (byteBufferXXS == null) {
      byteBufferXXS = ByteBuffer.allocateDirect(pixelsSize * 4).order(ByteOrder.nativeOrder());
    }
    if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
      L.d("bitmap", "PBO verXXSion");
      L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
      CVJNINative.glReadPixelsPBOOld(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 0);
      L.d("bitmap", "glReadPixelXXSPBO " + GLES20.glGetError());
      GLES20.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexXXS[nextIndexXXS]);
      L.d("bitmap", "glBindBuffer " + GLES20.glGetError());
      byteBufferXXS = copyMapped((ByteBuffer) GLES30
              .glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, pixelsSize * 4, GLES30.GL_MAP_READ_BIT), byteBufferXXS);
      L.d("bitmap", "glMapBufferRange " + GLES20.glGetError());
      indexXXS++;
      GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    } else {
      byteBufferXXS.position(0);
      GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBufferXXS);
    }

    return byteBufferXXS;
  }


  byte[] data;


  /**
   * Plain synchronous readback into the default slot's cached buffer, with no pack buffer
   * involved. The buffer is sized by the first call and shared with getMatPBO. rewind sets the
   * position back to 0 so a consumer such as byteBuffertoMat reads from the first pixel.
   */
  private ByteBuffer getMatReadPixels(int w, int h) {
    int size = w * h;
    if (byteBuffer == null) {
      byteBuffer = ByteBuffer.allocateDirect(size * 4);
    }
    // Byte order has no effect on single-byte RGBA reads; it only matters for multi-byte views of
    // the buffer.
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);
    L.d("bitmapL", "glReadPixels " + GLES20.glGetError());
    byteBuffer.rewind();
    return byteBuffer;
  }

  /**
   * Same steps as getMatReadPixels, using slot L's cached buffer.
   */
  private ByteBuffer getMatReadPixelsLarge(int w, int h) {
    int size = w * h;
    if (byteBufferL == null) {
      byteBufferL = ByteBuffer.allocateDirect(size * 4);
    }
    byteBufferL.order(ByteOrder.LITTLE_ENDIAN);
    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBufferL);
    L.d("bitmapL", "glReadPixels " + GLES20.glGetError());
    byteBufferL.rewind();
    return byteBufferL;
  }

  private ByteBuffer getMatReadPixelsSmall(int w, int h) {
    int size = w * h;
    if (byteBufferS == null) {
      byteBufferS = ByteBuffer.allocateDirect(size * 4);
    }
    byteBufferS.order(ByteOrder.LITTLE_ENDIAN);
    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBufferS);
    L.d("bitmapL", "glReadPixels " + GLES20.glGetError());
    byteBufferS.rewind();
    return byteBufferS;
  }

  private ByteBuffer getMatReadPixelsXXSmall(int w, int h) {
    int size = w * h;
    if (byteBufferXXS == null) {
      byteBufferXXS = ByteBuffer.allocateDirect(size * 4);
    }
    byteBufferXXS.order(ByteOrder.LITTLE_ENDIAN);
    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBufferXXS);
    L.d("bitmapL", "glReadPixels " + GLES20.glGetError());
    byteBufferXXS.rewind();
    return byteBufferXXS;
  }

  /**
   * Gives each pack buffer w*h*4 bytes of uninitialized GPU storage with GL_DYNAMIC_READ, for
   * example 3,686,400 bytes each at 1280x720. Unbinding after each one leaves no pack buffer bound
   * for later plain reads. Does nothing when PBOs are disabled, and must run on the thread that
   * owns the GL context.
   */
  public void initPBO(int w, int h) {
    if (PBOisSupported) {
      GLES30.glGenBuffers(4, IntBuffer.wrap(pboIndex));
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndex[0]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndex[1]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndex[2]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndex[3]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }
  }

  /**
   * Slot L gets two buffers, sized with the same formula.
   */
  public void initPBOLarge(int w, int h) {
    if (PBOisSupported) {
      GLES30.glGenBuffers(2, IntBuffer.wrap(pboIndexL));
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexL[0]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexL[1]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }
  }

  /**
   * Slot S generates and sizes three names, but the reader alternates over only the first two.
   */
  public void initPBOSmall(int w, int h) {
    if (PBOisSupported) {
      GLES30.glGenBuffers(3, IntBuffer.wrap(pboIndexS));
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexS[0]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexS[1]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexS[2]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }
  }

  public void initPBOXXSmall(int w, int h) {
    if (PBOisSupported) {
      GLES30.glGenBuffers(2, IntBuffer.wrap(pboIndexXXS));
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexXXS[0]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pboIndexXXS[1]);
      GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, w * h * 4, null, GLES30.GL_DYNAMIC_READ);

      GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }
  }

  /**
   * Frees all buffer names of each slot array; the GL context must be current when this
   * is called.
   */
  public void deleteBuffers() {
    GLES20.glDeleteBuffers(4, IntBuffer.wrap(pboIndex));
    GLES20.glDeleteBuffers(2, IntBuffer.wrap(pboIndexL));
    GLES20.glDeleteBuffers(3, IntBuffer.wrap(pboIndexS));
    GLES20.glDeleteBuffers(2, IntBuffer.wrap(pboIndexXXS));

  }

  /**
   * Returns true when fewer than half the pixels are non-zero. A single-channel Mat is counted
   * directly. Otherwise the Mat is converted BGRA to gray first, which expects four channels and
   * ignores alpha. The threshold uses integer division: for a 5x5 Mat it is 12, so 11 non-zero
   * pixels gives true and 12 gives false.
   */
  public boolean matIsAlmostTransparent(Mat m) {
    if (m.channels() == 1) {
      return Core.countNonZero(m) < (m.width() * m.height()) / 2;
    }
    Mat c = new Mat(m.height(), m.width(), CvType.CV_8UC1);

    Imgproc.cvtColor(m, c, Imgproc.COLOR_BGRA2GRAY);
    return Core.countNonZero(c) < (m.width() * m.height()) / 2;
  }

  /**
   * data is passed as the scratch array. byteBuffertoMat fills only a local array when data is
   * null and never assigns data, so each call allocates a new array.
   */
  public Mat getMat(int w, int h) {
    return byteBuffertoMat(w, h, getMatPBO(w, h), data);
  }

  private byte[] dataL;

  public Mat getMatLarge(int w, int h) {
    // Always reads from origin (0,0) with whichTex 0.
    return byteBuffertoMat(w, h, getMatPBOLarge(0, 0, w, h, 0), dataL);
  }

  byte[] dataS;

  public Mat getMatSmall(int w, int h) {
    return byteBuffertoMat(w, h, getMatPBOSmall(w, h), dataS);
  }

  byte[] dataXXS;

  public Mat getMatXXSmall(int w, int h) {
    return byteBuffertoMat(w, h, getMatPBOXXSmall(w, h), dataXXS);
  }


}
