/*
 * Plays a bundled raw video full screen, scaled to fit the display, and reports its end both to
 * fmo2.onVideoStop and to the native notifyVideoPlaybackEnd. The constructor picks the small or
 * normal resource using BuildSettings, reads the video's size from its metadata and sets the URI.
 * playVideo must be called to mark the video as playing, or its completion is not reported. A back
 * press or a touch cancels playback unless the player was created as the first start.
 */
package com.velteno.feedmeoil2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class SBVideoPlayer extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private int currentPosition;
	private float videoWidth;
	private float videoHeight;
	private BuildSettings settings;
	private Context mContext;
    private Uri uri;
    boolean isFirstStart;
    private boolean playing;
	
	public SBVideoPlayer(Context context, String videoFile, boolean isFirst, BuildSettings p_settings) {
		super(context);
		settings = p_settings;
		mContext = context;
		this.setOnCompletionListener(this);
		this.setOnErrorListener(this);
        this.setZOrderOnTop(true);
        // Example: "intro.mp4" becomes "intro_small" on small screens or "intro" otherwise, and
        // that is the raw resource name looked up next.
        String fileName = videoFile.replace(".mp4", settings.loadSmallVideo() ? "_small" : "");
        int id = mContext.getResources().getIdentifier(fileName,"raw", mContext.getPackageName());
        uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + id);
        loadVideoSize();
        this.setVideoURI(uri);
        isFirstStart = isFirst;
        playing = false;
	}
	
	private void loadVideoSize(){
		try {
	        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	        retriever.setDataSource(mContext, uri);
	        String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
	        String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
	        retriever.release();
	        videoWidth = Integer.valueOf(widthString);
	        videoHeight = Integer.valueOf(heightString);
		} catch (Exception e) {
	        // The value -1 makes onMeasure fall back to default measuring.
	        videoHeight = -1;
	        videoWidth = -1;
		}
	}
	
	public static native void notifyVideoPlaybackEnd();
	
	private void userCancel() {
		if(!isFirstStart){
			this.stopPlayback();
			// Calling onCompletion directly sends the same end notifications as a natural finish,
			// but only while playing is true.
			this.onCompletion(null);
		}
	}
	
	public void onCompletion(MediaPlayer mp) {
		if (playing) {
            fmo2.onVideoStop();
            notifyVideoPlaybackEnd();
			playing = false;
        }
	}
	
	/**
	 * Returning true marks the error as handled, so VideoView neither shows its own error dialog
	 * nor calls onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra){  
        fmo2.onVideoStop();
        notifyVideoPlaybackEnd();
        return true;  
    }  
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
			userCancel();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoHeight != -1){
        	float deviceWidth = settings.getScreenSize().x;
        	float deviceHeight = settings.getScreenSize().y;
            // The smaller ratio is used so the whole video fits. Example: a 640x360 video on a
            // 1280x800 screen gives min(2.0, 2.22) = 2.0, so it is drawn at 1280x720 with a top
            // padding of 40.
            float aspectRatio = Math.min(deviceWidth / videoWidth, deviceHeight / videoHeight);
            int width = (int)Math.floor(videoWidth * aspectRatio);
            int height = (int)Math.floor(videoHeight * aspectRatio);
            ((RelativeLayout)this.getParent()).setPadding(0, (int)((deviceHeight - height) / 2), 0, 0);
            super.setMeasuredDimension(width, height);
        }else{
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	   	userCancel();
        return true; 
    }
	
	public void pauseVideo() {
        this.pause();
        // Saving the position lets resumeVideo seek back to it before restarting.
        currentPosition = this.getCurrentPosition();
    }
	
	public void playVideo() {
	    this.start();
	    playing = true;
	}
	
	public void resumeVideo() {
	    this.seekTo(currentPosition);
        this.requestFocus();
	    this.start();
    }
}
