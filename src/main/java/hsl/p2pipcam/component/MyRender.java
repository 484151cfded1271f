/*
 * Renders decoded camera video with OpenGL ES 2. writeSample copies a frame under the object lock,
 * tells the listener about size changes and pending snapshots, and asks for a redraw. onDrawFrame
 * runs on the GL thread, takes the latest frame under the same lock, uploads its three planes and
 * draws one full-screen quad. Only the newest frame is kept, so frames that arrive faster than
 * drawing replace each other.
 */
package hsl.p2pipcam.component;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws YUV420 (I420) frames: the Y, U and V planes go into three luminance textures and a
 * fragment shader turns them into RGB. The SDK hands every decoded frame to writeSample.
 */
public class MyRender implements GLSurfaceView.Renderer {

	public interface RenderListener {
		void initComplete(int size, int width, int height);

		void takePicture(byte[] yuv, int width, int height);
	}

	private static final String VERTEX_SHADER = "attribute vec4 a_position;"
			+ "attribute vec2 a_texCoord;"
			+ "varying vec2 v_texCoord;"
			+ "void main() { gl_Position = a_position; v_texCoord = a_texCoord; }";
	// BT.601 video range YUV to RGB
	private static final String FRAGMENT_SHADER = "precision mediump float;"
			+ "varying vec2 v_texCoord;"
			+ "uniform sampler2D tex_y; uniform sampler2D tex_u; uniform sampler2D tex_v;"
			+ "void main() {"
			+ " float y = 1.164 * (texture2D(tex_y, v_texCoord).r - 0.0625);"
			+ " float u = texture2D(tex_u, v_texCoord).r - 0.5;"
			+ " float v = texture2D(tex_v, v_texCoord).r - 0.5;"
			+ " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);"
			+ "}";
	private static final String[] SAMPLERS = { "tex_y", "tex_u", "tex_v" };

	private GLSurfaceView view;
	private RenderListener listener;
	private boolean takePicture = false;

	/**
	 * The latest frame copy and its size are written by writeSample and read by onDrawFrame,
	 * always together under the lock.
	 */
	private byte[] frame;
	private int width, height;

	private int program;
	private int[] textures = new int[3];
	/**
	 * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right.
	 */
	private FloatBuffer vertexBuffer = toBuffer(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });
	/**
	 * Texture v runs from 1 to 0 bottom to top, so the first uploaded row, the top of the picture,
	 * lands at the top of the screen.
	 */
	private FloatBuffer texCoordBuffer = toBuffer(new float[] { 0, 1, 1, 1, 0, 0, 1, 0 });

	public MyRender(GLSurfaceView view) {
		this.view = view;
		// The shaders need OpenGL ES 2; callers set the renderer right after this.
		view.setEGLContextClientVersion(2);
	}

	public void setListener(RenderListener listener) {
		this.listener = listener;
	}

	public void setTakePicture(boolean takePicture) {
		this.takePicture = takePicture;
	}

	/**
	 * Takes one I420 frame (width * height luma bytes, then the quarter-size U and V planes).
	 */
	public void writeSample(byte[] yuv420, int width, int height) {
		// I420 size: 640x480 gives 307200 luma bytes plus two 76800-byte chroma planes, 460800 in
		// all. Copying means later writes to the caller's array do not alter the stored frame.
		int size = width * height * 3 / 2;
		byte[] copy = new byte[size];
		System.arraycopy(yuv420, 0, copy, 0, size);
		boolean newSize;
		synchronized (this) {
			// Width and height start at 0, so the first real frame always counts as a new size and
			// triggers initComplete.
			newSize = width != this.width || height != this.height;
			this.frame = copy;
			this.width = width;
			this.height = height;
		}
		if (listener != null) {
			if (newSize) {
				listener.initComplete(size, width, height);
			}
			if (takePicture) {
				// The flag is cleared before the callback, so one request yields one snapshot.
				takePicture = false;
				listener.takePicture(copy, width, height);
			}
		}
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			// OpenGL ES 2 samples non-power-of-two textures only with clamp-to-edge wrapping and
			// no mipmaps, which these settings meet; linear filtering smooths scaling.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Plane rows are tightly packed, odd widths included.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The picture fills the whole surface, so it stretches to the surface's aspect ratio.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		byte[] data;
		int w, h;
		synchronized (this) {
			data = frame;
			w = width;
			h = height;
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Before the first writeSample, only the black clear color shows.
		if (data == null) {
			return;
		}
		GLES20.glUseProgram(program);
		// These are the plane starts in the frame: for 640x480 they are 0, 307200 and 384000.
		// Chroma sizes use w/2 and h/2, truncated for odd sizes.
		int[] offsets = { 0, w * h, w * h + (w / 2) * (h / 2) };
		for (int i = 0; i < 3; i++) {
			int tw = i == 0 ? w : w / 2;
			int th = i == 0 ? h : h / 2;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, tw, th, 0,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data, offsets[i], tw * th));
			// Sampler i reads texture unit i, matching the Y, U, V order of SAMPLERS.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, SAMPLERS[i]), i);
		}
		int position = GLES20.glGetAttribLocation(program, "a_position");
		int texCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoord);
		// The four strip vertices form two triangles covering the viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
