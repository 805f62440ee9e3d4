/*
 * Shows a bottom-anchored action sheet that lets the user take a photo with the system camera,
 * saving the shot into one fixed file on external storage. Both PhotoUpLoad overloads keep the
 * context, which must be an Activity, and inflate the same layout. They then call initView, which
 * builds the dialog and wires its buttons, and return the dialog without showing it. The caller
 * shows the dialog, and its Activity must handle the camera result in onActivityResult under
 * request code jiashi2, and the permission answer under code 222. The gallery entry is hidden, so
 * only the camera and cancel buttons respond.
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

public class PhotoUpLoad3 {
    /**
     * Request codes for startActivityForResult: tuku tags gallery picks and jiashi2 tags camera
     * captures, so onActivityResult must compare against these same values.
     */
    public static  int xiangji = 3;
    public static  int tuku = 2;
    public static  int shenfenzheng = 4;
    public static  int jiashi2 = 5;
    Activity activity;
    Context context;
    Dialog bottomDialog;
    View contentView;
    LayoutInflater inflater;

    /**
     * Every capture writes to this one path and overwrites the previous shot, so the result
     * handler reads the photo from here rather than from the returned Intent.
     */
    private File sdcardTempFile = new File(Environment.getExternalStorageDirectory(), "driver_image.jpg");

    /**
     * The cast throws ClassCastException for a non-Activity context, because the listeners need an
     * Activity to start camera and gallery intents.
     */
    public Dialog PhotoUpLoad(Context context) {
        this.context = context;
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);

        contentView = inflater.inflate(R.layout.dialog_bottom, null);
        initView();

        return bottomDialog;
    }

    public Dialog PhotoUpLoad(Context context, int layout) {
        this.context = context;
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);

        contentView = inflater.inflate(R.layout.dialog_bottom, null);

        initView();

        return bottomDialog;
    }

    /**
     * Creates a new dialog on each call and binds the three views from contentView, so contentView
     * must be inflated before this runs.
     */
    private void initView() {
        bottomDialog = new Dialog(context, R.style.ActionSheetDialogStyle);

        TextView photo = (TextView) contentView.findViewById(R.id.dialog_photo);
        TextView wall = (TextView) contentView.findViewById(R.id.dialog_wall);
        TextView cancel = (TextView) contentView.findViewById(R.id.dialog_cancel);

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
                // From M on, CAMERA is a runtime permission; if it is missing, the code only
                // requests it with code 222 and starts no capture, so the user must tap again
                // after granting.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    int permission= ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
                    // 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 222);
                    }else {
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri data=null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            data= FileProvider.getUriForFile( context,context.getPackageName() + ".provider", sdcardTempFile);
                        } else {
                            data= Uri.fromFile(sdcardTempFile);
                        }
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,data);
                        activity.startActivityForResult(intentFromCapture, jiashi2);
                }}else {

                    // Below M the permission is granted at install time, so the file URI is passed
                    // straight to the camera.
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri data = Uri.fromFile(sdcardTempFile);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, data);
                    activity.startActivityForResult(intentFromCapture, jiashi2);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
            }
        });
        // Hidden here, so the gallery listener below runs only if the view is made visible again.
        wall.setVisibility(View.GONE);
        wall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomDialog.dismiss();
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intentFromGallery, tuku);
            }
        });
        //将布局设置给Dialog
        bottomDialog.setContentView(contentView);
        // Read after setContentView, because the view was inflated without a parent and gets
        // layout params only once the dialog adds it.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        //dialog显示在屏幕底部
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        //获得dialog的window窗口
        Window window = bottomDialog.getWindow();
        // With BOTTOM gravity, y = 0 puts the sheet flush against the bottom edge, and
        // MATCH_PARENT stretches it across the screen.
        WindowManager.LayoutParams lp = window.getAttributes();
        //获得window窗口的属性
        lp.y = 0;//设置Dialog距离底部的距离
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //窗口的宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;   //窗口高度
        //设置dialog弹出时的动画效果，从屏幕底部向上弹出
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        //将属性设置给窗口
        window.setAttributes(lp);
    }
}
