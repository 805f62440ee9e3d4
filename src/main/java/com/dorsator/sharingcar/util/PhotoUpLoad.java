/*
 * Builds a bottom-sheet dialog for taking a photo with the camera. The caller creates an instance
 * and calls a PhotoUpLoad method with an Activity context, which inflates the layout, wires its
 * three buttons in initView and returns the dialog for the caller to show. The camera writes its
 * full image to a fixed file in the external storage root, and the result reaches the Activity
 * under request code xiangji.
 */
package com.dorsator.sharingcar.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorsator.sharingcar.R;

import java.io.File;

public class PhotoUpLoad {
    Context context;
    Dialog bottomDialog;
    Activity activity;
    View contentView;
    LayoutInflater inflater;
    /**
     * Same file name as in PhotoUpLoad2, so any capture from either class overwrites the previous
     * image.
     */
    private File            sdcardTempFile = new File(Environment.getExternalStorageDirectory(), "driver_image.jpg");
    /**
     * Public static and not final, so any code can change the request code the camera result
     * carries.
     */
    public static int       xiangji = 3;
    public static int       tuku = 2;

    /**
     * An ordinary method, not a constructor, despite its name. The context is cast to Activity, so
     * any other Context throws ClassCastException.
     */
    public Dialog PhotoUpLoad(Context mcontext) {
        context = mcontext;
        activity=(Activity)context;
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_bottom, null);
        initView();
        return bottomDialog;
    }
    /**
     * Same as the one-argument form, but inflates the given layout. That layout needs views with
     * ids dialog_photo, dialog_wall and dialog_cancel, or initView throws NullPointerException.
     */
    public Dialog PhotoUpLoad(Context mcontext,int layout) {
        context = mcontext;
        activity=(Activity)context;
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(layout, null);
        initView();
        return bottomDialog;
    }
    private void initView() {
        // set dialog
        bottomDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        TextView photo = (TextView) contentView.findViewById(R.id.dialog_photo);
        TextView wall = (TextView) contentView.findViewById(R.id.dialog_wall);
        TextView cancel = (TextView) contentView.findViewById(R.id.dialog_cancel);
        photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
                // From Android 6.0 the camera permission is checked at run time. If it is missing,
                // only the permission request is sent (request code 222), and the camera does not
                // open until the user taps again after granting it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0才用动态权限
                    int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 222);
                    } else {

                        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri uri ;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                          uri = FileProvider.getUriForFile( context,context.getPackageName() + ".provider",sdcardTempFile);
                        }else{
                            uri = Uri.fromFile(sdcardTempFile);
                        }
                        // With EXTRA_OUTPUT set, the camera saves the full image to sdcardTempFile
                        // rather than returning a thumbnail in the result Intent.
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                        activity.startActivityForResult(intentFromCapture, xiangji);
                    }
                } else {

                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = Uri.fromFile(sdcardTempFile);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                    activity.startActivityForResult(intentFromCapture, xiangji);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
        //wall图库
        wall.setVisibility(View.GONE);
        // The gallery button is hidden above, but its listener stays attached and would report
        // under request code tuku.
        wall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intentFromGallery, tuku);

            }
        });
        bottomDialog.setContentView(contentView);
        // Valid only after setContentView has attached the view with layout params. A view
        // inflated with a null parent has none, so reading them earlier would return null.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        Window window = bottomDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Together with BOTTOM gravity, y = 0 keeps the sheet flush with the bottom edge.
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        // The edited attributes only take effect once set back on the window.
        window.setAttributes(lp);

    }
}
