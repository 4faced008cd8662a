package com.beltador.tracksample.Renderer

import com.beltador.Common
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderableTest {
    private val calibration = Common.CameraCalibration().apply {
        mResolution = intArrayOf(640, 480)
        mFocalLength = doubleArrayOf(500.0, 400.0)
        mPrincipalPoint = doubleArrayOf(320.0, 160.0)
    }

    // where the last render puts a point of the shape, in normalised device coordinates
    private fun place(renderable: Renderable, x: Float, y: Float, z: Float): List<Float> {
        val m = Renderable::class.java.getDeclaredField("mvp").apply { isAccessible = true }.get(renderable) as FloatArray
        val clip = (0 until 4).map { m[it] * x + m[4 + it] * y + m[8 + it] * z + m[12 + it] }
        return listOf(clip[0] / clip[3], clip[1] / clip[3])
    }

    private fun pixel(ndc: List<Float>) = listOf((ndc[0] + 1) * 320, (1 - ndc[1]) * 240)

    @Test
    fun aTargetIsPlacedByItsPoseThroughTheCameraCalibration() {
        Renderable.applyScreenRotation(0f)
        val target = Renderable()
        target.initialize(Renderable.RenderType.Cuboid, false)
        target.setPerspective(calibration)
        target.setScale(0.2f, 0.2f, 0.2f)
        target.setPosition(0f, 0f, 0f)
        val result = Common.TrackerResult("box").apply {
            mTranslation = doubleArrayOf(0.0, 0.0, 0.5)
            mRotationMatrix = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
        }
        target.render(result)
        // straight ahead lands on the principal point; x right and y down, by focal length / depth
        assertArrayEquals(floatArrayOf(320f, 160f), pixel(place(target, 0f, 0f, 0f)).toFloatArray(), 1e-3f)
        assertArrayEquals(floatArrayOf(420f, 240f), pixel(place(target, 0.5f, 0.5f, 0f)).toFloatArray(), 1e-3f)

        // a quarter turn about the camera's z axis turns the box's x axis to point down
        result.mRotationMatrix = doubleArrayOf(0.0, -1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)
        target.setPosition(0.1f, 0f, 0f)
        target.render(result)
        assertArrayEquals(floatArrayOf(320f, 240f), pixel(place(target, 0f, 0f, 0f)).toFloatArray(), 1e-3f)

        // the screen rotation turns the whole view: -90 puts the image's right at the bottom
        Renderable.applyScreenRotation(-90f)
        target.setPosition(0f, 0f, 0f)
        result.mTranslation = doubleArrayOf(0.1, 0.0, 0.5)
        result.mRotationMatrix = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
        target.render(result)
        val turned = place(target, 0f, 0f, 0f)
        Renderable.applyScreenRotation(0f)
        target.render(result)
        val upright = place(target, 0f, 0f, 0f)
        assertArrayEquals(floatArrayOf(upright[1], -upright[0]), turned.toFloatArray(), 1e-5f)
    }

    @Test
    fun theBackgroundFillsTheViewWithTheFirstRowOnTop() {
        Renderable.applyScreenRotation(0f)
        val background = Renderable()
        background.initialize(Renderable.RenderType.Plane, true)
        background.setOrthogonal()
        background.setScale(1f, 1f, 1f)
        background.setPosition(0f, 0f, 0f)
        // nothing is drawn without a frame or with a size of 0
        background.render(intArrayOf(4, 2), null)
        background.render(intArrayOf(0, 2), java.nio.ByteBuffer.allocateDirect(32))
        val m = Renderable::class.java.getDeclaredField("mvp").apply { isAccessible = true }.get(background) as FloatArray
        assertEquals(0f, m.sum(), 0f)

        background.render(intArrayOf(4, 2), java.nio.ByteBuffer.allocateDirect(32))
        assertEquals(listOf(-1f, 1f), place(background, -0.5f, -0.5f, 0f))
        assertEquals(listOf(1f, -1f), place(background, 0.5f, 0.5f, 0f))
    }
}
