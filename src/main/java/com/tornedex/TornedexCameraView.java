package com.tornedex;

import android.content.Context;
import android.util.AttributeSet;

import cc.openframeworks.OFGLCameraView;

/**
 * TornedexCameraView is the view used by the Tornedex SDK for both the camera preview and the
 * rendering. Pass it to {@link TornedexActivity#setCameraView(TornedexCameraView)}.
 */
public class TornedexCameraView extends OFGLCameraView{

    /**
     * Both constructors only forward to OFGLCameraView. The two-argument form is the one Android
     * uses when inflating from XML.
     */
    public TornedexCameraView(Context context) {
        super(context);
    }

    public TornedexCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



}
