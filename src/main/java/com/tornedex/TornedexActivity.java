/*
 * Ties an openFrameworks app (OFAndroid) and the SDK to this Activity's lifecycle. onCreate
 * registers the activity as the trial-expiry handler and builds OFAndroid, onResume and onPause
 * forward to both, and finish unregisters the handler and stops OFAndroid. OFAndroid sees key and
 * menu events first, and the Activity defaults run only if it declines them.
 */
package com.tornedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import cc.openframeworks.OFActivity;
import cc.openframeworks.OFAndroid;

/** Main activity to display the camera and the tracking content. */
public abstract class TornedexActivity extends Activity implements OFActivity, OnTrackingExpired {
    OFAndroid ofApp = null;

    static {
        // This block runs once, when the class is initialised and before any onCreate, so the
        // native libraries are present before OFAndroid is used; a missing library makes class
        // initialisation fail with UnsatisfiedLinkError.
        System.loadLibrary("track");
        System.loadLibrary("TornedexSDK");
    }    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This lets onTrackingFreeTrialExpired below show its dialog; finish passes null here to
		// undo the registration.
		TornedexSDK.setOnTrackingFreeTrialExpiredHandler(this);

		// On a new instance ofApp is null, so OFAndroid is built; only when this same instance
		// receives onCreate again with ofApp still set does it call onPostCreate() instead.
		if (ofApp == null) {
			ofApp = new OFAndroid(this);
        } else {
            onPostCreate();
        }
    }

    /**
     * Use the same View for both the openFrameworks rendering and the camera preview
     * @param cameraView the new view to be used by OFAndroid
     */
    public void setCameraView(TornedexCameraView cameraView) {
        // Both OFAndroid and the SDK get the same view, so rendering and the camera preview share
        // one surface.
        OFAndroid.setGLView(cameraView);
        TornedexSDK.setCameraView(cameraView);
    }

    /**
     * Forwards the onResume call to OFAndroid
     */
    @Override
	public void onResume() {
        super.onResume();
        // The SDK resumes before OFAndroid, while onPause reverses the order, pausing OFAndroid
        // first and then the SDK, before super.onPause.
        TornedexSDK.onAppResume();
        if (ofApp != null) {
            ofApp.resume();
        }
    }

	/**
     * Forwards the onPause call to OFAndroid.
     */
    @Override
	public void onPause() {
		if (ofApp != null) {
			ofApp.pause();
		}
        TornedexSDK.onAppPause();
        super.onPause();
    }

	/**
     * Called when the activity is going to finish.
     */
    @Override
	public void finish() {
        TornedexSDK.setOnTrackingFreeTrialExpiredHandler(null);

        if (ofApp != null) {
            ofApp.stop();
            // Nulling ofApp after stop keeps onResume and onPause from calling into the stopped
            // instance.
            ofApp = null;
        }
        super.finish();
    }

    /** Called when the back button is pressed */
    @Override
	public void onBackPressed() {
        // Calls finish directly so the handler is cleared and OFAndroid is stopped as the activity
        // leaves.
        finish();
    }

    @Override
	public void onDetachedFromWindow() {
    }

    /*
     * From OFActivity interface
     */
    public void onGLSurfaceCreated() {
    }

    public void onLoadPercent(float percent) {
    }

    public void onUnpackingResourcesDone() {
    }

    public String getAppDataDirectory() {
        return OFAndroid.getAppDataDirectory();
    }

    /*
     * Input events
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from OFAndroid marks the key as consumed, so the Activity's default
        // handling is skipped.
        if (OFAndroid.keyDown(keyCode, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (OFAndroid.keyUp(keyCode, event))
            return true;

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the same first-refusal rule as the key events: the item id goes to OFAndroid, and
        // super handles it only if OFAndroid returns false.
        if (OFAndroid.menuItemSelected(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onTrackingFreeTrialExpired() {
		// The dialog has two buttons: Ok only logs, while the negative button opens a chooser for
		// an email with a prefilled subject and body.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Trial expired");
		builder.setMessage("The 90 second free tracking has expired.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("TornedexSDK", "OK button clicked");
            }
        }).setNegativeButton("Buy tracking SDK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("TornedexSDK", "Buy tracking sdk button clicked");
            	
            	// ACTION_SENDTO with a mailto URI limits the offered apps to ones that handle
            	// email.
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "sales@vendor.example", null));
            	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Buy SDK License");
            	emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I've checked your SDK and I'd like buy unlimited use of the Licensed SDK to remove the watermark and scan beyond time limits.");
            	startActivity(Intent.createChooser(emailIntent, "Send email"));   
            }
        });  

		builder.create();
        builder.show();
	}
}
