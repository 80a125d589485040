/*
 * Edits a 4x4 OpenGL matrix in place for coordinates in the 0 to 1 range.
 */
package app.core;

public abstract class MatrixUtils {
  public static void rotateAroundCenter(float[] matrix, float degrees) {
    // Translating to the center, rotating and translating back makes the matrix rotate about (0.5,
    // 0.5) instead of the origin.
    android.opengl.Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0.0f);
    android.opengl.Matrix.rotateM(matrix, 0, degrees, 0.0f, 0.0f, 1.0f);
    android.opengl.Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0.0f);
  }

  public static void flipVertically(float[] matrix) {
    // Scaling y by -1 about 0.5 maps y=0 to 1 and y=1 to 0.
    android.opengl.Matrix.translateM(matrix, 0, 0.0f, 0.5f, 0.0f);
    android.opengl.Matrix.scaleM(matrix, 0, 1.0f, -1.0f, 1.0f);
    android.opengl.Matrix.translateM(matrix, 0, -0.0f, -0.5f, 0.0f);
  }
}
