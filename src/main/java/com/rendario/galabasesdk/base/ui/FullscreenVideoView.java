package com.rendario.galabasesdk.base.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Sizes itself to cover the whole space the parent offers while keeping the video's aspect ratio,
 * so one side may extend past the parent.
 */
public class FullscreenVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer.OnVideoSizeChangedListener listener;

    public FullscreenVideoView(Context context){
        this(context,null);
    }

    public FullscreenVideoView(Context context, AttributeSet attrs ){
        this(context,attrs,0);
    }

    public FullscreenVideoView(Context context, AttributeSet attrs, int defStyleAttr  ){
        super(context, attrs, defStyleAttr);
        this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback always starts muted.
                mp.setVolume(0,0);
                MediaPlayer.OnVideoSizeChangedListener listener = new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mVideoWidth = width;
                        mVideoHeight = height;
                        requestLayout();
                        if (FullscreenVideoView.this.listener != null)
                            FullscreenVideoView.this.listener.onVideoSizeChanged(mp, width, height);
                    }
                };
                mp.setOnVideoSizeChangedListener(listener);
                // Called once by hand so the size and layout match the prepared video even if no
                // size-change event ever arrives.
                listener.onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
            }
        });
    }

    /**
     * The listener runs after the new size is stored and a layout is requested; null stops
     * forwarding.
     */
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        this.listener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int vWidth = mVideoWidth;
        int vHeight = mVideoHeight;

        // Until a video size is known, VideoView measures itself as usual.
        if (vWidth <=0 || vHeight <=0){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }else{
            // Example: an 800x600 video (1.33) in 1080x1920 (0.56) takes the else branch, giving
            // width 2560 and height 1920.
            float videoRatio = vWidth * 1.0f / vHeight, ratio = width * 1.0f / height;
            if(videoRatio < ratio){
                height = (int) (width / videoRatio);
            }else{
                width = (int) (height * videoRatio);
            }

            this.setMeasuredDimension(width, height);
        }
    }
}
