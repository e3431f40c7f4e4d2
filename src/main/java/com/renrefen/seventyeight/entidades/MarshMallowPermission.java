/*
 * Wraps the Android runtime-permission check and request for recording audio, external storage
 * writes, the camera and phone calls, all against one Activity. The check methods return true only
 * when the permission is currently granted. The request methods either ask the system or, if
 * Android says a rationale should be shown, only show a Toast. Callers should check first and
 * request only on false. Answers to a request arrive in the Activity's onRequestPermissionsResult,
 * tagged with one of the request codes below.
 */
package com.renrefen.seventyeight.entidades;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class MarshMallowPermission {


    /**
     * These codes let onRequestPermissionsResult tell which request it is answering, so the four
     * values must stay distinct.
     */
    public static final int RECORD_PERMISSION_REQUEST_CODE = 1;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    public static final int PHONE_PERMISSION_REQUEST_CODE = 4;

    /**
     * Set once in the constructor. It serves as the context for every check, request and Toast.
     */
    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForRecord(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForPhone(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForExternalStorage(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionForCamera(){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForRecord(){

        // The rationale flag is true after an earlier denial. In that case no system dialog is
        // shown at all: the user only sees this Toast pointing to the app settings, and nothing is
        // requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.RECORD_AUDIO)){
            Toast.makeText(activity, "Se necesitan permisos para grabar. Los permisos pueden cambiarse en las opciones de la aplicación.", Toast.LENGTH_LONG).show();
        } else {
            // This runs on the first request, and also when the user chose not to be asked again.
            // In that case Android denies the request without showing a dialog.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST_CODE);
        }

    }

    public void requestPermissionForExternalStorage(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            Toast.makeText(activity, "Se necesitan permisos para guardar archivos. Los permisos pueden cambiarse en las opciones de la aplicación.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
        }

    }

    public void requestPermissionForCamera(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)){
            Toast.makeText(activity, "Se necesitan permisos para usar la cámara. Los permisos pueden cambiarse en las opciones de la aplicación.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
        }

    }

    public void requestPermissionForPhone(){

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)){
            Toast.makeText(activity, "Se necesitan permisos para usar llamadas telefónicas. Los permisos pueden cambiarse en las opciones de la aplicación.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, PHONE_PERMISSION_REQUEST_CODE);
        }

    }

}
