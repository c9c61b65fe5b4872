package com.valvotor.edirne;

/**
 * Row-major 3x3 matrix. MainActivity fills it with the magnetic-north compensation rotation, which
 * ARActivity applies to the camera direction.
 */
public class Matrix {
	private final float[] m = new float[9];

	public Matrix() {
		toIdentity();
	}

	public void toIdentity() {
		set(1, 0, 0,
			0, 1, 0,
			0, 0, 1);
	}

	public void set(float m00, float m01, float m02,
					float m10, float m11, float m12,
					float m20, float m21, float m22) {
		m[0] = m00; m[1] = m01; m[2] = m02;
		m[3] = m10; m[4] = m11; m[5] = m12;
		m[6] = m20; m[7] = m21; m[8] = m22;
	}

	/**
	 * Returns this matrix times the column vector v (three values).
	 */
	public float[] multiply(float[] v) {
		return new float[] {
			m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
			m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
			m[6] * v[0] + m[7] * v[1] + m[8] * v[2] };
	}
}
