/*
 * Shows the signed-in account's nickname, phone and a circular avatar, all read from
 * SharedPreferences each time the screen resumes. Taps open the nickname editor or the avatar
 * picker, log out, or go back. The avatar file is decoded, cropped to a circle by circleBitmap and
 * set as the ImageView background, or cleared when no usable file path is stored.
 */
package com.norlenia.ubackup.modules.logincloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.modules.register.SetHeaderIconActivity;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import java.io.File;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView headerIcon;
    private View   nickBtn;
    private View   exitBtn;
    private View   backBtn;
    private TextView nickname;
    private TextView phone;
    private View headerIconlayout;
    private static final String TAG = "SetUserNameActivity";
    private static final String ACTION_POCKET_READER_RESET_NAME = "pocket.reader.assistant.SetUserNameActivity";
    /**
     * The iconPath extra this screen was started with; it is only forwarded to the nickname
     * screen, while the avatar shown here comes from the pocket_reader_headicon preference.
     */
    private String iconPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconPath = getIntent().getStringExtra("iconPath");
        if (!AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_userinfo);
        } else {
            setContentView(R.layout.activity_userinfo_black);
        }

        nickBtn = findViewById(R.id.nickNameLayout);
        nickBtn.setOnClickListener(this);
        exitBtn = findViewById(R.id.btn_exit);
        exitBtn.setOnClickListener(this);
        backBtn = findViewById(R.id.iv_back);
        backBtn.setOnClickListener(this);
        nickname = (TextView) findViewById(R.id.nickname);
        phone = (TextView) findViewById(R.id.phone);
        headerIcon = (ImageView) findViewById(R.id.header_icon);
        headerIconlayout = findViewById(R.id.header_icon_layout);
        headerIconlayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading on every resume makes changes stored while another screen was on top appear
        // when this one returns; empty values show as blank text.
        String phoneStr = SharedPreferencesHelper.getSharedString("user_name");
        String nickStr = SharedPreferencesHelper.getSharedString("pocket_reader_nick_name");
        nickname.setText(TextUtils.isEmpty(nickStr) ? "" : nickStr);
        phone.setText(TextUtils.isEmpty(phoneStr) ? "" : phoneStr);

        // This local shadows the iconPath field, so the intent extra never drives the avatar shown
        // here.
        String iconPath = SharedPreferencesHelper.getSharedString("pocket_reader_headicon");
        headerIcon.setBackground(getUserHeaderIcon(iconPath));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.header_icon_layout:
                startHeaderIcon();
                break;
            case R.id.nickNameLayout:
                startNickname();
                break;
            case R.id.btn_exit:
                logout();
                break;
        }
    }

    private void startNickname() {
        // The target is resolved by this action string rather than by class, so it is whichever
        // activity declares that action.
        Intent intent = new Intent(ACTION_POCKET_READER_RESET_NAME);
        intent.putExtra("iconPath",iconPath);
        startActivity(intent);
    }

    private void startHeaderIcon() {
        Intent intent = new Intent(this, SetHeaderIconActivity.class);
        startActivity(intent);
    }

    private void logout() {
        // After cleanUserInfoFromSystem, the stored sessionId is overwritten with an empty string
        // before the screen closes.
        cleanUserInfoFromSystem();
        SharedPreferencesHelper.setSharedString("sessionId", "");
        finish();
    }

    /**
     * Returns null when the path is empty or the file does not exist, and setBackground(null) then
     * leaves the icon without a background; if decoding fails, circleBitmap passes the null
     * through.
     */
    public Drawable getUserHeaderIcon(String iconPath) {
        BitmapDrawable bd = null;
        if (!TextUtils.isEmpty(iconPath)) {
            File mFile = new File(iconPath);
            if (mFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(iconPath);
                Bitmap circleIcon = circleBitmap(icon);
                bd = new BitmapDrawable(circleIcon);
            }
        }
        return bd;
    }

    public Bitmap circleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output is a square with the source width as its side: a 200x300 image gives 200x200
        // with a circle centred at (100,100) and radius 100, dropping the lower 100 rows.
        int width = bitmap.getWidth();
        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
        // With SRC_IN, the bitmap keeps only the pixels inside the circle drawn first and the
        // corners stay transparent, so the circle must be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;

    }

}
