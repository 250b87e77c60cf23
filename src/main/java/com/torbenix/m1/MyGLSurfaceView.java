/*
 * Creates a GL surface whose renderer reads the GPU renderer name when the surface is created and
 * stores it in the static gpu field. The renderer draws nothing in any frame.
 */
package com.torbenix.m1;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Stays empty until onSurfaceCreated runs on the GL thread, and keeps its previous value if
     * reading the name throws.
     */
    public static String gpu = "";
    public MyGLSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(
                PixelFormat.RGB_888
        );
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                try {
                    gpu = gl.glGetString(GL10.GL_RENDERER);
                } catch (Exception e) {
                    Log.e("MyGLSurfaceView", "onSurfaceCreated: ",e);
                }
            }
            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) { }
            @Override
            public void onDrawFrame(GL10 gl) { }
        });
    }



}
