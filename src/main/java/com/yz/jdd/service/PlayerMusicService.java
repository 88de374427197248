/*
 * Plays a looping audio resource for as long as the service runs. onStartCommand creates the
 * player only once, so repeated starts do not stack players, and onDestroy stops and releases it.
 */
package com.yz.jdd.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.yz.jdd.R;

/**
 * 应用在后台时（H5 界面 onPause 启动、onResume 停止）循环播放一段无声音频，让进程保持运行，收款播报不被中断。
 */
public class PlayerMusicService extends Service {

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.silent);
            // MediaPlayer.create returns null on failure, and the service then stays started
            // without sound.
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
