/*
 * Voice player built on SoundMng that plays either one clip or a sequence of clips, at the volume
 * from the "VoiceVol" preference (10 when unset, which is full volume). playMultiSound parses the
 * list and calls playSound(String[][]). That method's completion listener loads the next clip
 * through checkMultiFile and posts a delayed call back into playSound, stepping _playNum until the
 * list runs out. When _callbackFlag is set, outcomes are reported by running callbackVoicePlayRes
 * with code 1, 2 or 3 in the Hoshikare WebView on the UI thread.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;

public class VoiceMng extends SoundMng {
	/**
	 * Index of the list entry currently playing; a value of 0 also marks the first call of
	 * playSound in a sequence.
	 */
	private int _playNum = 0;
	private Runnable _timer;
	private boolean _endFlg = false;
	/**
	 * The Handler is bound to the looper of the thread that builds this object, so the delayed
	 * steps run on that thread.
	 */
	private Handler _handler = new Handler();
	private boolean _callbackFlag = true;	// コールバックを投げるフラグのtrue/false

	public VoiceMng(Context context){
		super(context);
	}

	public void setCallbackFlag( boolean flag ){
		_callbackFlag = flag;
	}

	//連続再生
	//fileNames : 連続再生する再生したいサウンドファイル名、待ち時間を「:」区切りで指定し、「,」区切りで複数ファイル登録する[名前:待ち時間,名前★:時間,,,]
	public void playMultiSound( String fileNames , boolean multi_flg) {
		// A sequence is refused while any player is loaded, including a single voice started by
		// playSound(int).
		if( _mp != null ) return;
		_endFlg = false;
		_playNum = 0;
		// Example: "a.ogg:500,b.ogg:0:3" parses to {a.ogg, 500} and {b.ogg, 0, 3}. Each entry
		// holds a name, a delay in ms after that clip ends, and an optional BGM volume.
		String[] filenamelist = fileNames.split(",")	;
		String[][] filenames = new String[filenamelist.length][];
		for( int i = 0; i < filenamelist.length; i++ ){
			filenames[i] = filenamelist[i].split(":");
		}

		playSound(filenames, multi_flg);
	}

	private boolean checkMultiFile( String fileName ){
		try {
			// The name up to its last dot is tried as a raw resource; if no such resource exists,
			// the full name is passed to the string overload.
			String resName = fileName.substring( 0, fileName.lastIndexOf( "." ) );
			// The finished player of the previous entry is released before the next is loaded.
			stopSound();
			int resId = _context.getResources().getIdentifier( resName, "raw", _context.getPackageName() );
			if( resId != 0 ){
				_mp = Hoshikare.createCipherSound(_context.getApplicationContext(), resId );
			}else{
				_mp = Hoshikare.createCipherSound(_context.getApplicationContext(), fileName );
			}

			// Code 2 is sent when no player could be made, and the false result stops the sequence
			// at the caller.
			if ( _mp == null ){
				if( _callbackFlag ){
					( ( Activity )_context ).runOnUiThread(new Runnable() {
						public void run() {
							Hoshikare.getWebview().loadUrl("javascript:callbackVoicePlayRes(2)");
						}
					});
				}
				return false;
			}
		}
		catch( IllegalStateException e ) {
			e.printStackTrace();
			return false;
		}
		catch ( IllegalArgumentException e ) {
			e.printStackTrace();
		}
		return true;
	}

	public void playSound( final String[][] filenames, final boolean multi_flg) {
		// 最初に呼ばれる時の処理
		if( _playNum == 0 ){
			// Later entries were already loaded by the completion listener before the delay, so
			// only the first entry is loaded here.
			if( !checkMultiFile( filenames[_playNum][0] ) ) return;
		}

		if ( _mp == null ) {
			if( _callbackFlag ){
				( ( Activity )_context ).runOnUiThread(new Runnable() {
					public void run() {
						Hoshikare.getWebview().loadUrl("javascript:callbackVoicePlayRes(3)");
					}
				});
			}
			return;
		}

		// BGM変更
		if( filenames[_playNum].length > 2 && !filenames[_playNum][2].equals( "" ) ){
			Hoshikare.getBGMMng().setChangeVol( Integer.parseInt( filenames[_playNum][2] ) );
		}

		_mp.setLooping(false);
		setVol(PreferenceManager.getDefaultSharedPreferences( _context ).getInt("VoiceVol", 10));
		_mp.start();

		_mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// 「連続再生」を「しない」
				if( !multi_flg ){
					stopMultiSound();
					if( _callbackFlag ) {
						( (Activity) _context ).runOnUiThread(new Runnable() {
							public void run() {
								Hoshikare.getWebview().loadUrl("javascript:callbackVoicePlayRes(1)");
							}
						} );
					}
				}else {
					// _endFlg, set by stopMultiSound, cancels the rest of the sequence.
					if ( _endFlg ) return;

					_playNum++;
					// Past the last entry: with two entries, _playNum 2 > 1 ends the sequence and
					// sends code 1.
					if ( ( ( filenames.length - 1 ) < _playNum ) ) {
						stopMultiSound(); //最後のファイルが再生し終わったらstop
						if( _callbackFlag ) {
							( (Activity) _context ).runOnUiThread(new Runnable() {
								public void run() {
									Hoshikare.getWebview().loadUrl("javascript:callbackVoicePlayRes(1)");
								}
							} );
						}
						return;
					}

					// The next clip is loaded now but started only when the timer fires.
					if ( !checkMultiFile( filenames[_playNum][0] ) ) return;

					//指定ミリ秒後にplaySound()を実行する
					_timer = new Runnable() {
						public void run() {
							_timer = null;
							// The flag is checked again, because stopMultiSound may have run
							// during the delay.
							if ( _endFlg ) return;

							//再生中なら何もしない
							if ( _mp.isPlaying() ) {
								return;
							}
							playSound(filenames, multi_flg);
						}
					};
					// The delay comes from the entry that just finished: after "a.ogg:500" ends,
					// b.ogg starts 500 ms later. That field must parse as a long.
					_handler.postDelayed( _timer, Long.valueOf( filenames[_playNum - 1][1] ) );
				}
			}
		});
	}

	//連続再生停止
	public void stopMultiSound() {
		super.stopSound();
		// Setting _endFlg makes any pending completion step or timer return without playing.
		_endFlg = true;
		_playNum = 0;

		// BGM戻す.
		if( Hoshikare.getBGMMng() != null ){
			Hoshikare.getBGMMng().resetChangeVol();
		}
	}

	//ボイス再生
	public void playSound( int resId ) {
		if ( _mp != null) {
			stopSound();
		}

		_mp = Hoshikare.createCipherSound(_context, resId);

		_mp.setLooping(false);
		setVol(PreferenceManager.getDefaultSharedPreferences(_context).getInt("VoiceVol", 10));
		// Releasing and clearing _mp when the voice ends lets playMultiSound start again, since it
		// does nothing while _mp is set.
		_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				_mp = null;
			}
		});

		_mp.start();
	}

	@Override
	public void stopSound() {
		super.stopSound();
	}

	@Override
	public void setVol( float vol ){
		super.setVol( vol );
	}

	public int getDuration() {
		if( _mp == null ) return 0;

		return _mp.getDuration();
	}
}
