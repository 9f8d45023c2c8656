/*
 * Collects which of six permissions the activity has not been granted and asks for all of them in
 * one system request. The constructor only stores the activity; checkAllPermissions fills the list
 * and then makes the request.
 */
package com.jaltelor.meetpdc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionsChecker implements ActivityCompat.OnRequestPermissionsResultCallback {
	// PERMISSIONS CODES
	private final int WAKE_LOCK = 1;
	/**
	 * The one request made by requestPendingPermission covers every missing permission and uses
	 * the value of WAKE_LOCK, 1, as its request code.
	 */
	private final int INTERNET = 2;
	private final int ACCESS_NETWORK_STATE = 3;
	private final int WRITE_EXTERNAL_STORAGE = 4;
	private final int READ_EXTERNAL_STORAGE = 5;
	private final int READ_PHONE_STATE = 6;

	private Activity activity;
	/**
	 * Permissions found ungranted, in check order, filled by checkAllPermissions.
	 */
	private ArrayList<String> mustRequest;

	public PermissionsChecker(Activity activity) {
		this.activity = activity;
		mustRequest = new ArrayList<>();
	}

	public void checkAllPermissions() {
		// Check Permissions
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED ) {
			mustRequest.add(Manifest.permission.WAKE_LOCK);
		}
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ) {
			mustRequest.add(Manifest.permission.INTERNET);
		}
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ) {
			mustRequest.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			mustRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			mustRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
			mustRequest.add(android.Manifest.permission.READ_PHONE_STATE);
		}

		// Runs after all six checks, so every missing permission goes into a single request.
		requestPendingPermission();
	}

    // Requests pending permissions
	private void requestPendingPermission() {
		// When everything is already granted, no request is made.
		if(!mustRequest.isEmpty()) {
			String[] permReqArray = mustRequest.toArray(new String[0]);
			// The results are delivered to the activity passed in, under request code 1.
			ActivityCompat.requestPermissions(activity, permReqArray, WAKE_LOCK);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
}
