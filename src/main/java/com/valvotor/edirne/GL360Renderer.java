package com.valvotor.edirne;

import android.content.Context;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current panorama as a textured cube around the eye, turned by the view angles (X pitch,
 * Y yaw, radians) and narrowed by the zoom factor. Panoramas are fetched through
 * AsyncPanoramaDownloader; their textures are made on the GL thread.
 */
public class GL360Renderer implements GLSurfaceView.Renderer {

	/**
	 * Top-left corner, right edge and down edge of each face as seen from inside the cube, in the
	 * order of Util.getPanoramaFaceUrlList (f, r, b, l, u, d). The front lies along -z, the right
	 * along +x.
	 */
	private static final float[][] FACES = {
		{-1,  1, -1,   2, 0,  0,   0, -2,  0},
		{ 1,  1, -1,   0, 0,  2,   0, -2,  0},
		{ 1,  1,  1,  -2, 0,  0,   0, -2,  0},
		{-1,  1,  1,   0, 0, -2,   0, -2,  0},
		{-1,  1,  1,   2, 0,  0,   0,  0, -2},
		{-1, -1, -1,   2, 0,  0,   0,  0,  2},
	};

	/**
	 * Row (from the top) and column of each tile of a face split in four, in the order of its
	 * URLs: 10, 11, 01, 00.
	 */
	private static final int[] TILE_ROW = {1, 1, 0, 0};
	private static final int[] TILE_COL = {0, 1, 1, 0};

	/** Field of view, in degrees, at zoom factor 0. */
	private static final float FOV_Y = 90.0f;

	private static final int FLOATS_PER_VERTEX = 5;

	private final Context context;
	private final GL360SurfaceView surfaceView;

	private volatile float angleX = 0.0f;
	private volatile float angleY = (float) Math.PI;
	private volatile float zoomFactor = 0.0f;

	// Handed from the UI thread to the GL thread, guarded by this.
	private Panorama pendingPanorama = null;

	// GL thread only.
	private Panorama currentPanorama = null;
	private int[] textures = new int[0];
	private FloatBuffer vertices;
	private int program;
	private int mvpMatrixHandle;
	private int textureHandle;
	private int positionHandle;
	private int texCoordinateHandle;
	private float aspect = 1.0f;
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];

	public GL360Renderer(Context context, GL360SurfaceView surfaceView) {
		this.context = context;
		this.surfaceView = surfaceView;
	}

	public void setAngleX(float angleX) {
		this.angleX = angleX;
	}

	public void setAngleY(float angleY) {
		this.angleY = angleY;
	}

	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public void loadPanoramaAtLocation(double lat, double lon) {
		loadPanorama(String.format(Locale.US, "lat=%f&lon=%f", lat, lon));
	}

	public void loadPanoramaWithId(String panoId) {
		loadPanorama("pano-id=" + Uri.encode(panoId));
	}

	private void loadPanorama(String strRequest) {
		surfaceView.showLoadingAnimation();

		AsyncPanoramaDownloader downloader = new AsyncPanoramaDownloader(strRequest,
				new AsyncPanoramaDownloader.AsyncPanoramaDownloaderListener() {
			@Override
			public void onDownloadCompleted(Panorama panorama) {
				surfaceView.hideLoadingAnimation();
				// The view was closed while the panorama loaded.
				if (Util.getGL360SurfaceView() != surfaceView)
					return;

				if (panorama == null) {
					Util.showAlert(context, context.getString(R.string.panorama_not_found));
				} else if (!imagesLoaded(panorama)) {
					Util.showAlert(context, context.getString(R.string.panorama_load_error));
				} else {
					synchronized (GL360Renderer.this) {
						pendingPanorama = panorama;
					}
					surfaceView.setCurrentPanorama(panorama);
					surfaceView.requestRender();
				}
			}
		});
		downloader.execute("");
	}

	private static boolean imagesLoaded(Panorama panorama) {
		int numFaceTiles = Util.getNumPanoramaFaceTiles();
		for (int faceIndex = 0; faceIndex < 6; faceIndex++) {
			for (int tileIndex = 0; tileIndex < numFaceTiles; tileIndex++) {
				if (panorama.faceImages[faceIndex][tileIndex] == null)
					return false;
			}
		}
		return true;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, R.raw.per_pixel_vertex_shader));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, R.raw.per_pixel_fragment_shader));
		GLES20.glLinkProgram(program);

		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		texCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

		// A new context has none of the old textures: the current panorama is uploaded again.
		textures = new int[0];
		synchronized (this) {
			if (pendingPanorama == null)
				pendingPanorama = currentPanorama;
		}
	}

	private int loadShader(int type, int rawId) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader,
				Util.convertStreamToString(context.getResources().openRawResource(rawId)));
		GLES20.glCompileShader(shader);
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		aspect = (float) width / Math.max(height, 1);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		Panorama next;
		synchronized (this) {
			next = pendingPanorama;
			pendingPanorama = null;
		}
		if (next != null)
			uploadPanorama(next);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (textures.length == 0)
			return;

		// Zoom 0 to 0.7 narrows the view from FOV_Y down to 30% of it.
		android.opengl.Matrix.perspectiveM(projectionMatrix, 0, FOV_Y * (1.0f - zoomFactor), aspect, 0.1f, 10.0f);
		// Pitch first, then yaw; a yaw of PI looks at the front face.
		android.opengl.Matrix.setIdentityM(viewMatrix, 0);
		android.opengl.Matrix.rotateM(viewMatrix, 0, (float) Math.toDegrees(-angleX), 1, 0, 0);
		android.opengl.Matrix.rotateM(viewMatrix, 0, (float) Math.toDegrees(Math.PI - angleY), 0, 1, 0);
		android.opengl.Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(textureHandle, 0);

		vertices.position(0);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, vertices);
		GLES20.glEnableVertexAttribArray(positionHandle);
		vertices.position(3);
		GLES20.glVertexAttribPointer(texCoordinateHandle, 2, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, vertices);
		GLES20.glEnableVertexAttribArray(texCoordinateHandle);

		for (int i = 0; i < textures.length; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, i * 4, 4);
		}
	}

	/**
	 * Frees the old panorama's textures and makes one per face tile of the new one.
	 */
	private void uploadPanorama(Panorama panorama) {
		if (textures.length > 0)
			GLES20.glDeleteTextures(textures.length, textures, 0);

		int numFaceTiles = Util.getNumPanoramaFaceTiles();
		vertices = buildCube(numFaceTiles);
		textures = new int[6 * numFaceTiles];
		GLES20.glGenTextures(textures.length, textures, 0);

		for (int faceIndex = 0; faceIndex < 6; faceIndex++) {
			for (int tileIndex = 0; tileIndex < numFaceTiles; tileIndex++) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[faceIndex * numFaceTiles + tileIndex]);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, panorama.faceImages[faceIndex][tileIndex], 0);
			}
		}
		currentPanorama = panorama;
	}

	/**
	 * Four vertices (x, y, z, s, t) per tile, top-left first and round clockwise as seen from
	 * inside, so that each tile draws as a triangle fan.
	 */
	private static FloatBuffer buildCube(int numFaceTiles) {
		int split = numFaceTiles == 1 ? 1 : 2;
		float[] corners = {0, 0, 1, 0, 1, 1, 0, 1};
		float[] data = new float[6 * numFaceTiles * 4 * FLOATS_PER_VERTEX];
		int n = 0;

		for (float[] face : FACES) {
			for (int tileIndex = 0; tileIndex < numFaceTiles; tileIndex++) {
				int row = split == 1 ? 0 : TILE_ROW[tileIndex];
				int col = split == 1 ? 0 : TILE_COL[tileIndex];
				for (int c = 0; c < 8; c += 2) {
					float u = (col + corners[c]) / split;
					float v = (row + corners[c + 1]) / split;
					for (int axis = 0; axis < 3; axis++)
						data[n++] = face[axis] + face[3 + axis] * u + face[6 + axis] * v;
					data[n++] = corners[c];
					data[n++] = corners[c + 1];
				}
			}
		}

		FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(data).position(0);
		return buffer;
	}
}
