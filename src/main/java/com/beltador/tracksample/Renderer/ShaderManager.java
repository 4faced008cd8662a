/*
 * Compiles a vertex shader and a fragment shader from source strings and links them into one GLES
 * 3.2 program. The program handle is kept in ID, and use() binds it. Compile and link failures are
 * only logged under TAG, so a failed build still leaves a program handle. Every call here needs a
 * GL context that is current on the calling thread.
 */
package com.beltador.tracksample.Renderer;

import android.opengl.GLES32;
import android.util.Log;

public class ShaderManager {
    public int ID;
    private final String TAG = this.getClass().getName();

    ShaderManager(String vertexCode, String fragmentCode) {
        int vertex, fragment;

        vertex = GLES32.glCreateShader(GLES32.GL_VERTEX_SHADER);
        GLES32.glShaderSource(vertex, vertexCode);
        GLES32.glCompileShader(vertex);
        checkCompileErrors(vertex, "VERTEX");

        fragment = GLES32.glCreateShader(GLES32.GL_FRAGMENT_SHADER);
        GLES32.glShaderSource(fragment, fragmentCode);
        GLES32.glCompileShader(fragment);
        checkCompileErrors(fragment, "FRAGMENT");

        ID = GLES32.glCreateProgram();
        GLES32.glAttachShader(ID, vertex);
        GLES32.glAttachShader(ID, fragment);
        GLES32.glLinkProgram(ID);
        checkCompileErrors(ID, "PROGRAM");

        // Deleting the shaders after linking is allowed because they stay attached to the program;
        // GL frees them only when they are detached or the program is deleted.
        GLES32.glDeleteShader(vertex);
        GLES32.glDeleteShader(fragment);
    }

    public void use() {
        GLES32.glUseProgram(ID);
    }

    private void checkCompileErrors(int shader, String type) {
        int[]success = new int[1];

        // The "PROGRAM" tag switches from querying a shader's compile status to querying a
        // program's link status, because GL uses separate calls for the two.
        if (!type.equals("PROGRAM")) {
            GLES32.glGetShaderiv(shader, GLES32.GL_COMPILE_STATUS, success,0);
            if (success[0] != GLES32.GL_TRUE) {
                Log.e(TAG, "ERROR::SHADER_COMPILATION_ERROR of type: " + type + "\n " + GLES32.glGetShaderInfoLog(shader));
            }
        } else {
            GLES32.glGetProgramiv(shader, GLES32.GL_LINK_STATUS, success, 0);
            if (success[0] != GLES32.GL_TRUE) {
                Log.e(TAG, "ERROR::PROGRAM_LINKING_ERROR of type: " + type + "\n " + GLES32.glGetProgramInfoLog(shader));
            }
        }
    }
}
