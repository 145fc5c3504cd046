package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.content.Context;
import android.preference.PreferenceManager;

public class BGMMng extends SoundMng {

	public BGMMng(Context context){
		super(context);
	}

	public void playSound( String fileName, boolean loopFlag) {
		// The volume comes from the BGMVol preference, default 5, as SEMng does with SEVol.
		super.playSound(fileName, loopFlag, getVolume());
	}

	/**
	 * Sets the volume for the time a voice plays; resetChangeVol puts BGMVol back.
	 */
	public void setChangeVol( int vol ) {
		setVol( vol );
	}

	public void resetChangeVol() {
		setVol( getVolume() );
	}

	private int getVolume() {
		return PreferenceManager.getDefaultSharedPreferences(_context).getInt("BGMVol", 5);
	}
}
