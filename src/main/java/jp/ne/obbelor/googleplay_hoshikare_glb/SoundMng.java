/*
 * Keeps at most one MediaPlayer at a time. Each playSound first stops and releases the current
 * player, then loads from a raw resource or a private app file, applies looping and volume, and
 * starts it. Subclasses reach the player and context through the protected fields.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundMng {

	//コンテキスト
	protected Context 		_context;
	
	//再生中のmediaplayer
	protected MediaPlayer _mp;
	
	//音量
	protected	float	_vol;
	
	protected String _name;

	/**
	 * コンストラクタ
	 * 
	 * @param context 
	 */
	public SoundMng(Context context){
		//コンテキストを設定
		_context = context;		
		_mp = null;
	}

	/**
	 * 音を再生
	 * 
	 * @param fileName 
	 */
	public void playSound( String fileName, boolean loopFlag, float vol) {
		
		if ( _mp != null ){
			stopSound();
		}
		
		// A raw resource with this name wins. Only when none exists (id 0) is a file of that name
		// in the app's private files directory tried.
		int resId = _context.getResources().getIdentifier(fileName, "raw", _context.getPackageName());
		if ( resId != 0 ){
			playSound( resId, loopFlag, vol );
		}
		else{
			try {
				
				File file = _context.getFileStreamPath( fileName );
				
				// If the file is also missing, nothing plays and _mp stays null after the earlier
				// stopSound.
				if ( file.exists() ){
					_mp = new MediaPlayer();
					
					FileInputStream fis = new FileInputStream(file);
					
					try {
						_mp.setDataSource(fis.getFD());
					} finally {
						// The stream can be closed as soon as setDataSource has taken its file
						// descriptor.
						fis.close();
					}
					
					_mp.prepare();
					if ( _mp == null ) return;
					_mp.setLooping(loopFlag);
					// setVol must come after _mp is assigned, because it does nothing while _mp is
					// null.
					this.setVol( vol );
					_mp.start();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 音を再生
	 * 
	 * @param resId
	 */
	public void playSound( int resId, boolean loopFlag, float vol) {
		
		if ( _mp != null ){
			stopSound();
		}
		
		try {
			_mp = Hoshikare.createCipherSound(_context, resId);
			
			_mp.setLooping(loopFlag);
			// Volume is applied only once the new player is in _mp, since setVol returns early
			// while _mp is null.
			this.setVol( vol );
			_mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopSound(){
		if( _mp == null ) return;
		if(_mp.isPlaying()){
			_mp.stop();
			_name = null;
		}
		_mp.release();
		_mp = null;
	}
	
	public void setVol( float vol ){
		if( _mp == null ) return;
		
		//音量設定
		_vol = vol / 10;
		if ( _vol < 0.0f ){
			_vol = 0.0f;
		}
		else if ( _vol > 1.0f ){
			_vol = 1.0f;
		}
		_mp.setVolume(_vol, _vol);
	}

}
