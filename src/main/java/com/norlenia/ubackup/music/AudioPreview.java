/*
 * Plays the audio Uri from the starting intent in a small screen built in code, with a one-line
 * title taken from the Uri's last path segment and one play/pause button. onCreate builds the view
 * and starts preparing the player in the background. onPrepared enables the button and starts
 * playback right away, onClick switches between play and pause, and the button label follows each
 * change. Any setup or playback error shows a toast and closes the activity. Playback pauses when
 * the activity leaves the foreground, and the player is released in onDestroy.
 */
package com.norlenia.ubackup.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.util.ThemeUtil;

import java.io.IOException;

/**
 * 播放 intent 中的音频 Uri：标题、播放/暂停
 */
public class AudioPreview extends Activity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mPlayer;
    /**
     * Set only by onPrepared. onPause checks it first, so isPlaying is never called on a player
     * that is still preparing or was never created.
     */
    private boolean mPrepared;
    private Button mPlayButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // With no Uri there is nothing to play, so the activity closes before any player exists
        // and mPlayer stays null for onDestroy's check.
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
            // Preparation does not block the main thread. The button stays disabled until
            // onPrepared, so onClick cannot call start on an unprepared player.
            mPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            // Setup failures take the same path as player errors: a toast, then finish.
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

        mPlayButton = new Button(this);
        mPlayButton.setText("播放");
        mPlayButton.setEnabled(false);
        mPlayButton.setOnClickListener(this);
        root.addView(mPlayButton);

        setContentView(root);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mPlayButton.setEnabled(true);
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayButton.setText("播放");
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
    }

    private void pause() {
        mPlayer.pause();
        mPlayButton.setText("播放");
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
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
