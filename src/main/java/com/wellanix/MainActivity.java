/*
 * Reads three meta-data values from this activity's manifest entry (a target package, an activity
 * class in it, and an asset name), makes sure that asset exists as an obb file under external
 * storage, then launches the target activity. onCreate loads the meta-data first because every
 * later path is built from packageName and obbName. When write permission is missing, the
 * permission callback repeats the same existence check. A missing file starts a background copy
 * whose completion is posted to a main-thread Handler, which dismisses the progress dialog and
 * launches. Each successful route ends in ToActivity, which finishes this activity.
 */
package com.wellanix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity{
    String packageName;
    String enterName;
    String obbName;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAndroidMani();
        initComponents();

    }
    public void initComponents(){

        // Without storage permission the decision waits for onRequestPermissionsResult, which runs
        // the same branch once permission is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            requestPermission();  //请求权限
        }else{
                if(!isObbExist(obbName)){
                    copyStart();
                }else{
                    ToActivity(new String[]{packageName,enterName});
                }
        }


    }
    public void copyStart(){
        // The dialog is indeterminate and not cancelable, so it stays on screen until the Handler
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "初始化", "首次运行需要初始化，请耐心等待", true, false);
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("run","jin");
                    MainActivity.copyAsset(MainActivity.this,obbName,getSDPath()+"/Android/obb/"+packageName+"/",obbName);
                } catch (Exception e) {

                } finally {
                    // Sent from finally so the dialog closes and the launch happens even when the
                    // copy throws.
                    messageListener.sendEmptyMessage(0);
                }
            }
        }.start();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    private void requestPermission() {
        // 111 is the request code matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:
                // A denied or empty result triggers nothing further and leaves this activity open.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(!isObbExist(obbName)){
                        copyStart();
                    }else{
                        ToActivity(new String[]{packageName,enterName});
                    }
                }
                break;
            default:
        }
    }

    public void getAndroidMani(){
        ActivityInfo info = null;
        try {
            // GET_META_DATA is needed for metaData to be filled; these values come from this
            // activity's own manifest entry.
            info = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        packageName=info.metaData.getString("package_name");
        enterName=info.metaData.getString("enter_name");
        obbName=info.metaData.getString("obb_name");
    }
    public boolean isObbExist(String obbName){
        boolean result = false;
        // Checks the file named by the obbName field, not the parameter.
        File obbFile=new File(getSDPath()+"/Android/obb/"+packageName+"/"+this.obbName);
        File[] flist=getFiles(getSDPath()+"/Android/obb/"+packageName+"/");
        Log.e("copy",getSDPath()+"/Android/obb/"+packageName+"/");
        if(flist!=null && flist.length>0)
        Log.e("flist",flist[0].getName());
        Log.e("copy","name"+obbFile.getName());

        boolean f=false;
        try{
            f=obbFile.exists();
            Log.e("copy",f+"");
            // True only when that file exists and the first listed entry has the same name;
            // listFiles gives no fixed order, so another file in the folder can make this false,
            // and any exception also leaves it false.
            if(f&&flist[0].getName().equals(this.obbName)) result = true;
        } catch(Exception e){}
        return result;
    }
    public File[] getFiles(String path){
        File file = new File(path);
        File[] flist=file.listFiles();
        return flist;
    }
    /**
     * Creates the directory chain, then copies only when the target is absent, so an existing file
     * is never overwritten; the asset streams through a 7168-byte buffer until read returns no
     * more bytes.
     */
    public static void copyAsset(Context context, String assetsname, String path, String filename) {
        String newPath=path+"/"+filename;
        File f=new File(path);
        if(!f.exists()) f.mkdirs();
        try {
            if(!new File(newPath).exists()){
            try (InputStream is = context.getResources().getAssets().open(assetsname);
                 FileOutputStream fos = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[7168];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            }}
        } catch (Exception e) {
            e.printStackTrace();
            // A copy that failed midway leaves no partial file to be taken for the obb later.
            new File(newPath).delete();
        }
    }
    public String getSDPath(){
        File sdDir =null;
        // The external storage root is used only when its state is MEDIA_MOUNTED.
        boolean sdCardExist=Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if(sdCardExist)
        {//判断sd卡是否存在
            sdDir=Environment.getExternalStorageDirectory();//获取跟目录

        }
        return sdDir.toString();
    }
    private Handler messageListener = new Handler(){

        public void handleMessage(Message msg) {
            // sendEmptyMessage sets only what, so arg1 keeps its default 0 and case 0 matches.
            switch (msg.arg1) {
                case 0:

                    progressDialog.dismiss();
                    ToActivity(new String[]{packageName,enterName});
                    break;
            }
        }
    };
    /**
     * s[0] is the package and s[1] the fully qualified activity class; NEW_TASK starts the target
     * in its own task, and finish drops this activity from the back stack.
     */
    @SuppressLint("WrongConstant")
    public void ToActivity(String [] s) {
        Intent localIntent = new Intent();
        localIntent.setComponent(new ComponentName(s[0], s[1]));
        localIntent.setAction(Intent.ACTION_MAIN);
        localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(localIntent);
        finish();
    }
}
