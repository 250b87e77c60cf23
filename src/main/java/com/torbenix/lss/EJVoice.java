/*
 * Connects Unity to Android microphone recording and audio playback. Initialize creates one
 * fragment and stores it in the static `instance`. The other permission, recording and playback
 * entry points work through that fragment, so Initialize must run before them. Results go back to
 * Unity asynchronously through UnitySendMessage, to the game object named at Initialize:
 * OnPermissionChange with a PermissionState value, onPlayFinish when playback ends, and
 * ErrorHandler with an error code. Recording starts only when the cached permission is GRANTED,
 * and only CheckPermission or the permission callback set that state. One recorder and one player
 * are held at a time.
 */
package com.torbenix.lss;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class EJVoice extends Fragment
{
    public static final String TAG = "EjoyVoice";
    /**
     * Divisor Unity can use to scale GetRecordingAmplitude to a fraction: a reading of 16384 gives
     * 0.5.
     */
    public static final int maxAmplitude = 32768;
    /**
     * Receiver of every message sendToUnity sends; it is set only in Initialize.
     */
    private String goName;
    
    /**
     * The int values are what CheckPermission returns and what OnPermissionChange carries as text;
     * NOT_CONFIRM holds only until the first check or permission result.
     */
    public enum PermissionState
    {
    	GRANTED(0),
    	DENIED(1),
    	NOT_CONFIRM(2);
        
        private final int value;
        
        public int getValue(){
            return value;
        }

        private PermissionState(int value) {
            this.value = value;
        }
    }
    
    /**
     * Internal error kinds; they are never sent as they are, because ReportError first converts
     * them to UnityErrType.
     */
    public enum ErrType {
    	NO_ERR(0),
    	RECORDER_NOT_SUPPORT(1),
    	RECORDER_PREPARE_FAIL(2),
    	RECORDER_STOP_FAIL(3),
    	
    	PLAYER_FILE_NO_FOUND(4),
    	PLAYER_PREPARE_FAIL(54);
    	
    	private final int value;
        
    	public int getValue(){
            return value;
        }

        private ErrType(int value) {
            this.value = value;
        }
    }
    
    /**
     * Codes sent to Unity's ErrorHandler as decimal text; ReportError produces START_RECORD_FAIL
     * and START_PLAY_FAIL.
     */
    public enum UnityErrType {
    	
    	NO_ERR(0),
    	INITIALIZE_FAIL(1),
    	START_RECORD_FAIL(2),
    	STOP_RECORD_FAIL(3),
    	START_PLAY_FAIL(4),
    	STOP_PLAY_FAIL(5);
    	
    	private final int value;
    	
    	public int getValue()  {
			return value;
		}

		private UnityErrType(int value) {
    		this.value = value;
		}
    }
    
    /**
     * Gate read by both start-recording methods.
     */
    private PermissionState mRecordPermission;

    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    
    /**
     * Shared by all static entry points; each Initialize call replaces it with a new fragment.
     */
    public static EJVoice instance;
    
    public static void Initialize(String objName){
    	Log.d("UNITY", "EJVoice Initialize");
    	instance = new EJVoice();
    	instance.goName = objName;
    	
    	// Adding the fragment under TAG routes onRequestPermissionsResult here. commitNow()
    	// attaches it at once, so a CheckPermission right after can already ask through it.
    	UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commitNow();
    	// Starting unconfirmed means StartRecording reports RECORDER_NOT_SUPPORT until
    	// CheckPermission has run.
    	instance.mRecordPermission = PermissionState.NOT_CONFIRM;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Code 1 is the request code CheckPermission passes to requestPermissions; results for any
        // other code are ignored.
        switch (requestCode) {
            case 1:
            {
                // An empty result array, as Android delivers when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                	instance.mRecordPermission = PermissionState.GRANTED;
                	instance.onPermissionChange();
                }else {
                	instance.mRecordPermission = PermissionState.DENIED;
                	instance.onPermissionChange();
                }
                return;
            }
        }
    }
    
    private void onPermissionChange(){

    	// Example: GRANTED is sent as "0" and DENIED as "1".
    	sendToUnity("OnPermissionChange", Integer.toString(mRecordPermission.getValue()));
        
    }
    
    /// returns the PermissionState value: 0 granted, 1 denied; requests the permission when ask > 0
    public static int CheckPermission(int ask){
        // Refreshes the cached state on every call. When the permission is missing and ask > 0, the
        // request is asynchronous: this call still returns DENIED, and the user's answer reaches
        // Unity later through OnPermissionChange.
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        int res = packageManager.checkPermission("android.permission.RECORD_AUDIO", UnityPlayer.currentActivity.getPackageName());
        Log.d("UNITY", "Voice Check Permission Result:"+res);     	    	
        if(res != PackageManager.PERMISSION_GRANTED){
        	instance.mRecordPermission = PermissionState.DENIED;
        	if(ask > 0)
        		instance.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1);
        }else{
        	instance.mRecordPermission = PermissionState.GRANTED;
        }
        
        return instance.mRecordPermission.getValue();
    	
    }
    
    // The argument must be full file path
    public static void StartRecording(String path) {
    	if(instance.mRecordPermission != PermissionState.GRANTED)
    	{
    		instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
    		return;
    	}
    	// MediaRecorder needs the audio source before the output format, and the format before the
    	// encoder and output file, so these setters must stay in this order.
    	instance.mRecorder = new MediaRecorder();
        instance.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // AMR narrowband is an 8 kHz codec, so this sampling rate matches the encoder chosen
        // below.
        instance.mRecorder.setAudioSamplingRate(8000);
        instance.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        instance.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        instance.mRecorder.setOutputFile(path);
        
        try {
        	instance.mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            instance.ReportError(ErrType.RECORDER_PREPARE_FAIL);
        }

        // start throws unchecked exceptions such as IllegalStateException, so this catches
        // Exception, not just IOException.
        try {
            instance.mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
        }
        
        return;
    }
    
    /**
     * outputFormat and encodeType are passed straight to MediaRecorder, so they must be
     * MediaRecorder.OutputFormat and AudioEncoder constants; bitRate is in bits per second.
     */
    public static void StartOptRecording(String path,int sampleRate,int bitRate,
    		int outputFormat, int encodeType) {
    	if(instance.mRecordPermission != PermissionState.GRANTED)
    	{
    		instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
    		return;
    	}
    	instance.mRecorder = new MediaRecorder();
    	instance.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    	instance.mRecorder.setAudioSamplingRate(sampleRate);
    	instance.mRecorder.setAudioEncodingBitRate(bitRate);
    	instance.mRecorder.setOutputFormat(outputFormat);
    	instance.mRecorder.setAudioEncoder(encodeType);
    	instance.mRecorder.setOutputFile(path);
    	
    	try {
    		instance.mRecorder.prepare();
    	} catch (IOException e) {
    		e.printStackTrace();
        	// Unity gets two ErrorHandler messages here: the exception text first, then the
        	// numeric code.
        	instance.sendToUnity("ErrorHandler", e.toString());
            instance.ReportError(ErrType.RECORDER_PREPARE_FAIL);
    	}
    	
    	try {
    		instance.mRecorder.start();
    	} catch (Exception e) {
    		e.printStackTrace();
    		 instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
    	}
    	
    	return;
    }

    /**
     * After a successful stop the recorder is null, so GetRecordingAmplitude returns 0. If stop
     * throws (IllegalStateException, or the RuntimeException of a stop before any audio was
     * captured), the recorder stays assigned and is not released.
     */
    public static void StopRecording(){
    	try
    	{
    		instance.mRecorder.stop();
    		instance.mRecorder.release();
    		instance.mRecorder = null;
    	}
    	catch(RuntimeException e)
    	{
    		e.printStackTrace();
            instance.ReportError(ErrType.RECORDER_STOP_FAIL);
    	}
    }
    
    /**
     * getMaxAmplitude returns the peak since the previous call, so polling gives the peak for each
     * interval; the result is 0 when no recorder is open.
     */
    public static int GetRecordingAmplitude() {
    	if(instance.mRecorder != null) {
    		return instance.mRecorder.getMaxAmplitude();
    	}
    	return 0;
    }

    /**
     * The player is reused between calls; volume is applied to both channels on MediaPlayer's 0.0
     * to 1.0 scale, and prepare runs synchronously.
     */
    public static void StartPlaying(String path, float volume) {
    	if(instance.mPlayer == null) instance.createMediaPlayer();
    	
    	// setDataSource is legal only in the idle state, so reset makes a new clip work even while
    	// another is playing.
    	instance.mPlayer.reset();
    	try{
    		instance.mPlayer.setDataSource(path);
    	} catch (IOException e){
    		e.printStackTrace();
    		// An unreadable path becomes START_PLAY_FAIL in Unity; the player stays reset and can
    		// still be used.
    		instance.ReportError(ErrType.PLAYER_FILE_NO_FOUND);
    		return;
    	}
    	
        instance.mPlayer.setVolume(volume, volume);
        
        try {
        	instance.mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            instance.ReportError(ErrType.PLAYER_PREPARE_FAIL);
            return;
        }

    	// The completion listener set in createMediaPlayer reports onPlayFinish when this clip
    	// ends.
    	instance.mPlayer.start();
    }
    
    public static void PausePlaying() {
    	if(instance.mPlayer != null) {
    		instance.mPlayer.pause();
        }
    }
    
    public static void ResumePlaying() {
    	if(instance.mPlayer != null) {
    		// start on a paused player continues from the paused position.
    		instance.mPlayer.start();
        }
    }

    /**
     * The next StartPlaying creates a fresh player, because this one is released and cleared.
     * With no player (nothing played yet, or already stopped) there is nothing to stop.
     */
    public static void StopPlaying(){
    	if(instance.mPlayer != null) {
    		instance.mPlayer.stop();
    		instance.mPlayer.release();
    		instance.mPlayer = null;
    	}
    }
    
    private void onPlayingComplete()
    {
    	sendToUnity("onPlayFinish", "");
    }
    
    private void createMediaPlayer() {
    	mPlayer = new MediaPlayer();
    	// The listener is bound to this fragment, so the completion message goes to the goName of
    	// this instance.
    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				EJVoice.this.onPlayingComplete();
			}
		});
    }
    
    /**
     * Example: RECORDER_STOP_FAIL maps to START_RECORD_FAIL and sends "2"; NO_ERR sends nothing.
     */
    private void ReportError(ErrType errType)
    {
    	if(errType == ErrType.NO_ERR)
    		return;
    	
    	UnityErrType unityErrType = null;
    	switch (errType) {
		case RECORDER_NOT_SUPPORT:
		case RECORDER_PREPARE_FAIL:
		case RECORDER_STOP_FAIL:
			unityErrType = UnityErrType.START_RECORD_FAIL;
			break;
		case PLAYER_FILE_NO_FOUND:
		// These cases fall through to default's break, and START_PLAY_FAIL stays assigned.
		case PLAYER_PREPARE_FAIL:
			unityErrType = UnityErrType.START_PLAY_FAIL;
		default:
			break;
		}
    	
    	if(unityErrType != null) {
    		sendToUnity("ErrorHandler", Integer.toString(unityErrType.getValue()));
    	}
    	
    }
    
    
    public static int GetAmplitudeValueRange() {
    	// the maxAmplitude of recorder is between 0-32768
    	return maxAmplitude;
    }
    
    private void sendToUnity(String funName,String msg){
    	UnityPlayer.UnitySendMessage(goName, funName,msg);
	}
}
