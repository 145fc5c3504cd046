/*
 * Sound-effect player built on SoundMng. Its playSound overloads read the volume from the default
 * shared preference "SEVol", which is 5 when unset. setVol turns that 5 into a player volume of
 * 0.5.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.content.Context;
import android.preference.PreferenceManager;

public class SEMng extends SoundMng {

	public SEMng(Context context){
		super(context);
	}

	public void playSound( String fileName, boolean loopFlag) {
		super.playSound(fileName, loopFlag, PreferenceManager.getDefaultSharedPreferences(_context).getInt("SEVol", 5));
	}

	public void playSound( int resId, boolean loopFlag) {
		super.playSound(resId, loopFlag, PreferenceManager.getDefaultSharedPreferences(_context).getInt("SEVol", 5));
	}

	/* (non-Javadoc)
	 * @see jp.ne.obbelor.googleplay_hoshikare_glb.SoundMng#stopSound()
	 */
	@Override
	public void stopSound() {
		super.stopSound();
	}

	/* (non-Javadoc)
	 * @see jp.ne.obbelor.googleplay_hoshikare_glb.SoundMng#setVol(float)
	 */
	@Override
	public void setVol( float vol ) {
		super.setVol( vol );
	}
	
	/**
	 * Returns 0 while no player is loaded; otherwise returns the loaded player's duration in
	 * milliseconds.
	 */
	public int getDuration() {
		if( _mp == null ) return 0;
		
		return _mp.getDuration();
	}

}
