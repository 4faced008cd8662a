package com.beltador.tracksample.Renderer;

import android.opengl.GLES32;
import android.opengl.Matrix;

import com.beltador.Common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws one shape with its own ShaderManager program: the camera image on a textured plane, or a
 * plane, box, cylinder, axis, point cloud or mesh placed by a tracking pose. Every method but
 * applyScreenRotation and the setters of projection and transform needs the GL thread.
 */
public class Renderable {
    public enum RenderType { Plane, Cuboid, Cylinder, Axis, Point, Model }

    private static final String VERTEX_SHADER = "#version 300 es\n"
            + "uniform mat4 uMVP;\n"
            + "layout(location = 0) in vec3 aPosition;\n"
            + "layout(location = 1) in vec4 aColour;\n"
            + "layout(location = 2) in vec2 aTexPos;\n"
            + "layout(location = 3) in vec3 aNormal;\n"
            + "out vec4 vColour;\n"
            + "out vec2 vTexPos;\n"
            + "void main() {\n"
            + "    gl_Position = uMVP * vec4(aPosition, 1.0);\n"
            + "    gl_PointSize = 8.0;\n"
            // Faces turned from the light are darker, so the sides of a solid tell apart. Lines and
            // points have no normal and keep their colour.
            + "    float light = dot(aNormal, aNormal) > 0.0 ? 0.6 + 0.4 * abs(dot(normalize(aNormal), vec3(0.267, 0.535, 0.802))) : 1.0;\n"
            + "    vColour = vec4(aColour.rgb * light, aColour.a);\n"
            + "    vTexPos = aTexPos;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = "#version 300 es\n"
            + "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform bool uTextured;\n"
            + "in vec4 vColour;\n"
            + "in vec2 vTexPos;\n"
            + "out vec4 fragColour;\n"
            + "void main() {\n"
            + "    fragColour = uTextured ? texture(uTexture, vTexPos) : vColour;\n"
            + "}\n";

    /**
     * Position, colour, texture position and normal: 3 + 4 + 2 + 3 floats a vertex.
     */
    private static final int[] ATTRIBUTE_SIZES = {3, 4, 2, 3};
    private static final int FLOATS_PER_VERTEX = Arrays.stream(ATTRIBUTE_SIZES).sum();
    private static final int CYLINDER_SEGMENTS = 32;
    private static final float NEAR = 0.01f;
    private static final float FAR = 100f;

    /**
     * One colour per RenderType, in its order. The solids are half transparent so that the
     * target shows through; the axis and the mesh take their vertex colours instead.
     */
    private static final float[][] COLOURS = {
            {0.2f, 0.6f, 1f, 0.5f},
            {1f, 0.6f, 0.1f, 0.5f},
            {0.7f, 0.3f, 1f, 0.5f},
            {1f, 1f, 1f, 1f},
            {1f, 1f, 0f, 1f},
            {1f, 1f, 1f, 1f}
    };

    /**
     * A rotation about the view axis, applied after the projection of every Renderable.
     */
    private static final float[] screenRotation = new float[16];

    static {
        Matrix.setIdentityM(screenRotation, 0);
    }

    private RenderType type;
    private boolean textured;
    private ShaderManager shader;
    private final int[] buffers = new int[2];
    private final int[] texture = new int[1];
    private int vertexCount = 0;
    private int indexCount = 0;
    private final float[] projection = new float[16];
    private final float[] position = {0f, 0f, 0f};
    private final float[] scale = {1f, 1f, 1f};
    private final float[] mvp = new float[16];
    // the steps of mvp, kept so that a frame allocates nothing
    private final float[] pose = new float[16];
    private final float[] model = new float[16];
    private final float[] modelView = new float[16];
    private final float[] projected = new float[16];

    public Renderable() {
        Matrix.setIdentityM(projection, 0);
    }

    public static void applyScreenRotation(float degrees) {
        Matrix.setRotateM(screenRotation, 0, degrees, 0f, 0f, 1f);
    }

    /**
     * Builds the shape's vertex data around the origin, in unit size: Plane a square in the x-y
     * plane, Cuboid a box, Cylinder one along z, Axis three lines. Point and Model stay empty until
     * setVertices.
     */
    public void initialize(RenderType type, boolean textured) {
        this.type = type;
        this.textured = textured;
        shader = new ShaderManager(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES32.glGenBuffers(2, buffers, 0);
        if (textured) {
            GLES32.glGenTextures(1, texture, 0);
            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture[0]);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_LINEAR);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_LINEAR);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);
        }

        float[] rgba = COLOURS[type.ordinal()];
        List<float[]> vertices = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        switch (type) {
            case Plane:
                face(vertices, indices, square(rgba, 2, -1f, 0f));
                break;
            case Cuboid:
                for (int axis = 0; axis < 3; axis++) {
                    face(vertices, indices, square(rgba, axis, -1f, 0.5f));
                    face(vertices, indices, square(rgba, axis, 1f, 0.5f));
                }
                break;
            case Cylinder:
                float[][] top = new float[CYLINDER_SEGMENTS][];
                float[][] bottom = new float[CYLINDER_SEGMENTS][];
                for (int s = 0; s < CYLINDER_SEGMENTS; s++) {
                    double a0 = 2 * Math.PI * s / CYLINDER_SEGMENTS;
                    double a1 = 2 * Math.PI * (s + 1) / CYLINDER_SEGMENTS;
                    face(vertices, indices, side(rgba, a0, -0.5f), side(rgba, a1, -0.5f),
                            side(rgba, a1, 0.5f), side(rgba, a0, 0.5f));
                    float x = 0.5f * (float) Math.cos(a0), y = 0.5f * (float) Math.sin(a0);
                    top[s] = vertex(x, y, 0.5f, rgba, 0f, 0f, 1f);
                    // the bottom runs the other way round, counter-clockwise seen from below
                    bottom[CYLINDER_SEGMENTS - 1 - s] = vertex(x, y, -0.5f, rgba, 0f, 0f, -1f);
                }
                face(vertices, indices, top);
                face(vertices, indices, bottom);
                break;
            case Axis:
                for (int axis = 0; axis < 3; axis++) {
                    float[] colour = {0f, 0f, 0f, 1f};
                    colour[axis] = 1f;
                    float[] end = new float[3];
                    end[axis] = 1f;
                    vertices.add(vertex(0f, 0f, 0f, colour, 0f, 0f, 0f));
                    vertices.add(vertex(end[0], end[1], end[2], colour, 0f, 0f, 0f));
                }
                break;
            default:
                break;
        }
        setVertexData(vertices.toArray(new float[0][]));
        setIndices(indices.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * The projection of the pinhole camera that the calibration describes: a point on the optical
     * axis lands on the principal point, and one at x/z = 1 lies one focal length to its right.
     */
    public void setPerspective(Common.CameraCalibration cc) {
        float width = cc.mResolution[0];
        float height = cc.mResolution[1];
        Arrays.fill(projection, 0f);
        projection[0] = 2f * (float) cc.mFocalLength[0] / width;
        projection[5] = 2f * (float) cc.mFocalLength[1] / height;
        projection[8] = 1f - 2f * (float) cc.mPrincipalPoint[0] / width;
        projection[9] = 2f * (float) cc.mPrincipalPoint[1] / height - 1f;
        projection[10] = -(FAR + NEAR) / (FAR - NEAR);
        projection[11] = -1f;
        projection[14] = -2f * FAR * NEAR / (FAR - NEAR);
    }

    /**
     * Maps the unit plane onto the whole view, its y axis pointing down like the rows of an image.
     */
    public void setOrthogonal() {
        Matrix.orthoM(projection, 0, -0.5f, 0.5f, 0.5f, -0.5f, -1f, 1f);
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public void setPosition(float x, float y, float z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    /**
     * The points of a map, drawn as points; null draws nothing.
     */
    public void setVertices(Common.Vec3[] points) {
        float[][] data = new float[points == null ? 0 : points.length][];
        for (int i = 0; i < data.length; i++) {
            data[i] = vertex((float) points[i].x, (float) points[i].y, (float) points[i].z,
                    COLOURS[RenderType.Point.ordinal()], 0f, 0f, 0f);
        }
        setVertexData(data);
    }

    public void setVertices(Common.Vertex[] vertices, boolean textured) {
        this.textured = textured;
        float[][] data = new float[vertices.length][];
        for (int i = 0; i < vertices.length; i++) {
            Common.Vertex v = vertices[i];
            data[i] = new float[]{(float) v.mPos.x, (float) v.mPos.y, (float) v.mPos.z,
                    (float) v.mRGBA.x, (float) v.mRGBA.y, (float) v.mRGBA.z, (float) v.mRGBA.w,
                    (float) v.mTexPos.x, (float) v.mTexPos.y,
                    (float) v.mNormal.x, (float) v.mNormal.y, (float) v.mNormal.z};
        }
        setVertexData(data);
    }

    public void setIndices(int[] indices) {
        IntBuffer data = ByteBuffer.allocateDirect(indices.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        data.put(indices).position(0);
        GLES32.glBindBuffer(GLES32.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES32.glBufferData(GLES32.GL_ELEMENT_ARRAY_BUFFER, indices.length * 4, data, GLES32.GL_STATIC_DRAW);
        indexCount = indices.length;
    }

    /**
     * Draws with the pose of the result, in the camera's frame (x right, y down, z forward).
     */
    public void render(Common.TrackerResult result) {
        for (int row = 0; row < 3; row++) {
            // GL looks down -z with y up: the camera's y and z rows change sign
            float sign = row == 0 ? 1f : -1f;
            for (int column = 0; column < 3; column++) {
                pose[column * 4 + row] = sign * (float) result.mRotationMatrix[row * 3 + column];
            }
            pose[12 + row] = sign * (float) result.mTranslation[row];
        }
        pose[15] = 1f;
        draw();
    }

    /**
     * Shows the RGBA frame of previewSize[0] x previewSize[1] on the plane.
     */
    public void render(int[] previewSize, ByteBuffer frame) {
        if (frame == null || previewSize[0] == 0 || previewSize[1] == 0) return;
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture[0]);
        GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, previewSize[0], previewSize[1], 0,
                GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, frame);
        Matrix.setIdentityM(pose, 0);
        draw();
    }

    private void draw() {
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, position[0], position[1], position[2]);
        Matrix.scaleM(model, 0, scale[0], scale[1], scale[2]);
        Matrix.multiplyMM(modelView, 0, pose, 0, model, 0);
        Matrix.multiplyMM(projected, 0, projection, 0, modelView, 0);
        Matrix.multiplyMM(mvp, 0, screenRotation, 0, projected, 0);

        shader.use();
        GLES32.glUniformMatrix4fv(GLES32.glGetUniformLocation(shader.ID, "uMVP"), 1, false, mvp, 0);
        GLES32.glUniform1i(GLES32.glGetUniformLocation(shader.ID, "uTextured"), textured ? 1 : 0);
        if (textured) {
            GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, texture[0]);
            GLES32.glUniform1i(GLES32.glGetUniformLocation(shader.ID, "uTexture"), 0);
        }
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, buffers[0]);
        int offset = 0;
        for (int attribute = 0; attribute < ATTRIBUTE_SIZES.length; attribute++) {
            GLES32.glEnableVertexAttribArray(attribute);
            GLES32.glVertexAttribPointer(attribute, ATTRIBUTE_SIZES[attribute], GLES32.GL_FLOAT, false,
                    FLOATS_PER_VERTEX * 4, offset * 4);
            offset += ATTRIBUTE_SIZES[attribute];
        }
        if (type == RenderType.Axis) {
            GLES32.glLineWidth(3f);
            GLES32.glDrawArrays(GLES32.GL_LINES, 0, vertexCount);
        } else if (type == RenderType.Point) {
            GLES32.glDrawArrays(GLES32.GL_POINTS, 0, vertexCount);
        } else {
            GLES32.glBindBuffer(GLES32.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
            GLES32.glDrawElements(GLES32.GL_TRIANGLES, indexCount, GLES32.GL_UNSIGNED_INT, 0);
        }
    }

    private void setVertexData(float[][] vertices) {
        FloatBuffer data = ByteBuffer.allocateDirect(vertices.length * FLOATS_PER_VERTEX * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (float[] v : vertices) data.put(v);
        data.position(0);
        GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, buffers[0]);
        GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, vertices.length * FLOATS_PER_VERTEX * 4, data, GLES32.GL_STATIC_DRAW);
        vertexCount = vertices.length;
    }

    private static float[] vertex(float x, float y, float z, float[] rgba, float nx, float ny, float nz) {
        return new float[]{x, y, z, rgba[0], rgba[1], rgba[2], rgba[3], x + 0.5f, y + 0.5f, nx, ny, nz};
    }

    /**
     * The corners of a unit square across the axis at sign * offset, facing that way,
     * counter-clockwise seen from the side it faces.
     */
    private static float[][] square(float[] rgba, int axis, float sign, float offset) {
        int u = (axis + (sign > 0 ? 1 : 2)) % 3;
        int v = (axis + (sign > 0 ? 2 : 1)) % 3;
        float[][] corners = new float[4][];
        for (int k = 0; k < 4; k++) {
            float[] p = new float[3];
            float[] n = new float[3];
            p[axis] = sign * offset;
            p[u] = k == 1 || k == 2 ? 0.5f : -0.5f;
            p[v] = k >= 2 ? 0.5f : -0.5f;
            n[axis] = sign;
            corners[k] = vertex(p[0], p[1], p[2], rgba, n[0], n[1], n[2]);
        }
        return corners;
    }

    private static float[] side(float[] rgba, double angle, float z) {
        float x = (float) Math.cos(angle), y = (float) Math.sin(angle);
        return vertex(0.5f * x, 0.5f * y, z, rgba, x, y, 0f);
    }

    /**
     * Adds a convex face whose corners run counter-clockwise seen from outside, as triangles that
     * run the other way: TrackRenderView culls GL_FRONT, so the faces that turn to the viewer show.
     */
    private static void face(List<float[]> vertices, List<Integer> indices, float[]... corners) {
        int first = vertices.size();
        for (float[] corner : corners) vertices.add(corner);
        for (int j = 1; j + 1 < corners.length; j++) {
            indices.add(first);
            indices.add(first + j + 1);
            indices.add(first + j);
        }
    }
}
