/*
 * Builds one shader program in its constructor, so it must be created on a thread with a current
 * GL context. transform draws a full-screen quad as a triangle strip. The vertex shader passes
 * positions through and multiplies each texture coordinate by the per-frame matrix, and the
 * fragment shader samples the external texture at the result. release deletes the program and sets
 * its id to 0.
 */
package com.dratavia.abc.set.env.check.camera

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the camera's external OES texture over the whole surface, sampling it through the
 * transform matrix the SurfaceTexture gives for each frame. Runs on the GL thread.
 */
class FrameTransformer(private val textureId: Int) {

    private val vertexShader = """
        attribute vec4 aPosition;
        attribute vec4 aTexCoord;
        uniform mat4 uTexMatrix;
        varying vec2 vTexCoord;
        void main() {
            gl_Position = aPosition;
            vTexCoord = (uTexMatrix * aTexCoord).xy;
        }
    """.trimIndent()

    /**
     * The extension line and samplerExternalOES are needed because camera frames arrive as a
     * GL_TEXTURE_EXTERNAL_OES texture, which a plain sampler2D cannot read.
     */
    private val fragmentShader = """
        #extension GL_OES_EGL_image_external : require
        precision mediump float;
        uniform samplerExternalOES uTexture;
        varying vec2 vTexCoord;
        void main() {
            gl_FragColor = texture2D(uTexture, vTexCoord);
        }
    """.trimIndent()

    /**
     * The corners in strip order are bottom-left, bottom-right, top-left and top-right, covering
     * clip space from -1 to 1.
     */
    private val vertices = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Texture coordinates in the same corner order, from 0 to 1, before the matrix adjusts them.
     */
    private val texCoords = floatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
    private var program = 0

    init {
        program = GLES20.glCreateProgram()
        val vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader)
        val fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        // The shaders can be flagged for deletion once attached and linked; the program keeps them
        // until the program itself is deleted.
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
    }

    fun transform(matrix: FloatArray) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        // Attribute and uniform locations are looked up again on every frame.
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(position)
        // Two floats per vertex, tightly packed (stride 0), read straight from the client-side
        // direct buffers.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0)
        // The texture is bound on unit 0, and the sampler uniform is set to 0 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    fun release() {
        GLES20.glDeleteProgram(program)
        program = 0
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
