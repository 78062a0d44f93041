package com.norlenia.ubackup.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.util.ThemeUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * 播放 intent 中的音频 Uri：标题、播放/暂停、进度条
 */
public class AudioPreview extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private SeekBar mSeekBar;
    private TextView mTimeView;
    private Button mPlayButton;
    private final Handler mHandler = new Handler();

    /** 每秒刷新一次进度 (墨水屏上不宜更频繁) */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        initView(uri.getLastPathSegment());

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        try {
            mPlayer.setDataSource(this, uri);
            mPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void initView(String title) {
        int padding = ThemeUtil.dpToPx(this, 24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(18);
        titleView.setSingleLine(true);
        root.addView(titleView);

        mSeekBar = new SeekBar(this);
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(this);
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        seekParams.topMargin = padding;
        root.addView(mSeekBar, seekParams);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        mTimeView = new TextView(this);
        mTimeView.setText(formatTime(0) + " / " + formatTime(0));
        bottom.addView(mTimeView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mPlayButton = new Button(this);
        mPlayButton.setText("播放");
        mPlayButton.setEnabled(false);
        mPlayButton.setOnClickListener(this);
        bottom.addView(mPlayButton);
        root.addView(bottom);

        setContentView(root);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mSeekBar.setMax(mp.getDuration());
        mSeekBar.setEnabled(true);
        mPlayButton.setEnabled(true);
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mProgressUpdater);
        mPlayButton.setText("播放");
        mp.seekTo(0);
        updateProgress();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, "无法播放该文件", Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (mPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    private void play() {
        mPlayer.start();
        mPlayButton.setText("暂停");
        mHandler.removeCallbacks(mProgressUpdater);
        mHandler.post(mProgressUpdater);
    }

    private void pause() {
        mPlayer.pause();
        mPlayButton.setText("播放");
        mHandler.removeCallbacks(mProgressUpdater);
        updateProgress();
    }

    private void updateProgress() {
        int position = mPlayer.getCurrentPosition();
        mSeekBar.setProgress(position);
        mTimeView.setText(formatTime(position) + " / " + formatTime(mPlayer.getDuration()));
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && mPrepared) {
            mPlayer.seekTo(progress);
            mTimeView.setText(formatTime(progress) + " / " + formatTime(mPlayer.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPrepared && mPlayer.isPlaying()) {
            pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mProgressUpdater);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
