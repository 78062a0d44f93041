/*
 * Lets the user pick an avatar, either from twelve built-in drawables or from a separate gallery
 * screen, and hands the image path to SetUserNameService. Each radio selection renders the
 * matching drawable to a bitmap and overwrites a PNG at iconPath right away, so the file tracks
 * the latest pick before Done is pressed. Done, or a gallery result with code 3, starts the
 * service with that path and an empty nickname. The activity then finishes 300 ms later.
 */
package com.norlenia.ubackup.modules.register;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.modules.delivery.HeaderIconActivity;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.ToastUtils;
import com.norlenia.ubackup.widget.radiogroup.MultiLineRadioGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class SetHeaderIconActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "SetHeaderIconActivity";
    private View iv_back;
    private View local_gallery;
    private Button doneBtn;
    private MultiLineRadioGroup mRadioGroup1;
    /**
     * The path sits under the app's external cache folder and is keyed by the stored user_name, so
     * each user gets a separate file. It is computed once, when the activity is constructed.
     */
    private String iconPath = Environment.getExternalStorageDirectory() + "/Android/data/com.norlenia.ubackup/cache/header_icon_" + SharedPreferencesHelper.getSharedString("user_name")+".png";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark layout is used on pocket devices, as in RegisterActivity, even though the
        // condition here is written the other way round.
        if(!AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_header_icon);
        } else {
            setContentView(R.layout.activity_header_icon_black);
        }

        doneBtn = (Button)findViewById(R.id.btn_done);
        iv_back = findViewById(R.id.iv_back);
        local_gallery = findViewById(R.id.local_gallery);
        doneBtn.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        local_gallery.setOnClickListener(this);

        mRadioGroup1 = (MultiLineRadioGroup)findViewById(R.id.radioGroup_header_icon1);

        mRadioGroup1.setOnCheckedChangeListener(new MultiLineRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MultiLineRadioGroup group, int checkedId) {
                group.check(checkedId);

                // Maps the checked radio id to its drawable; an id outside the twelve cases leaves
                // headericon null.
                Drawable headericon = null;
                switch (checkedId){
                    case R.id.ic_header_icon1:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon1);
                        break;
                    case R.id.ic_header_icon2:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon2);
                        break;
                    case R.id.ic_header_icon3:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon3);
                        break;
                    case R.id.ic_header_icon4:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon4);
                        break;
                    case R.id.ic_header_icon5:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon5);
                        break;
                    case R.id.ic_header_icon6:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon6);
                        break;
                    case R.id.ic_header_icon7:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon7);
                        break;
                    case R.id.ic_header_icon8:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon8);
                        break;
                    case R.id.ic_header_icon9:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon9);
                        break;
                    case R.id.ic_header_icon10:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon10);
                        break;
                    case R.id.ic_header_icon11:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon11);
                        break;
                    case R.id.ic_header_icon12:
                        headericon = SetHeaderIconActivity.this.getBaseContext().getResources().getDrawable(R.drawable.ic_header_icon12);
                        break;
                    default:
                        break;
                }
                // Written as PNG, which is lossless, so the quality value 100 has no effect. The
                // write replaces any earlier file at iconPath, and failures are only logged.
                Bitmap img = drawableToBitmap(headericon);
                try {
                    OutputStream os = new FileOutputStream(iconPath);
                    img.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.local_gallery:
                // Request code 1 is matched in onActivityResult together with result code 3.
                Intent intent = new Intent(this, HeaderIconActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_done:
                // View.NO_ID is treated as no avatar chosen.
                if(mRadioGroup1.getCheckedRadioButtonId()==View.NO_ID){
                    ToastUtils.showToast("请选择头像");
                }else{
                    startHeaderIconService();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends an empty nickname and iconPath to SetUserNameService, then closes the screen after a
     * 300 ms delay.
     */
    private void startHeaderIconService(){
        Intent intent = new Intent(SetHeaderIconActivity.this, SetUserNameService.class);
        SharedPreferencesHelper.getSharedString("pocket_reader_nick_name");
        intent.putExtra("nickname", "");
        intent.putExtra("iconPath", iconPath);
        startService(intent);
        // A no-argument Handler binds to the calling thread's looper; both callers, the click
        // handler and onActivityResult, run on the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){

            @Override
            public void run() {
                SetHeaderIconActivity.this.finish();
            }
        }, 300);
    }

    /**
     * Renders a drawable at its intrinsic size. It uses ARGB_8888 unless the drawable reports
     * itself opaque, in which case RGB_565 takes 2 bytes per pixel instead of 4. For example, an
     * opaque 96×96 icon needs 18,432 bytes instead of 36,864. The bounds are set to the full
     * bitmap before drawing so the drawable fills it.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result code 3 starts the service, and it uses the same iconPath
        // field as the radio picks.
        if (requestCode == 1 && resultCode == 3){
            startHeaderIconService();
        }
    }
}
