/*
 * Touch-feedback layer that spawns fading particle images around the finger. Dragging far enough
 * drops a trail particle, and lifting the finger without having dragged throws a ring of particles
 * outward. onTouch reads raw screen coordinates and picks the effect. trailEffect and burstEffect
 * each add ImageViews showing the bitmap from R.raw.touch_eff2 to this layout, sized by
 * _drawScale, and record them in imageViews. Whenever any particle's animation ends, a posted pass
 * removes every view whose animation is missing or finished and shrinks the array to the rest.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class TouchEffect extends RelativeLayout implements View.OnTouchListener {
	/**
	 * The last point that produced an effect, and whether the current gesture has dragged. Because
	 * they are static, these are shared by every TouchEffect instance.
	 */
	static float  xx,yy;
	static boolean _moveFlg;
	private float _drawScale;
	private int deviceWidth = 0;
	RelativeLayout relativeLayout;
	ImageView[] imageViews = new ImageView[0];
	
	public TouchEffect( Context context, AttributeSet attrs ) {
		super( context, attrs );
		
		//デバイス幅取得
		Activity  activity = (Activity)context;
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		deviceWidth = display.getWidth();

		// Sizes are measured against a 320-pixel-wide screen: on a 1080-pixel-wide display,
		// _drawScale is 3.375.
		_drawScale = deviceWidth / 320.0f;

	}
	
	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		Rect	rc = new Rect();
		this.getGlobalVisibleRect( rc );
		
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			xx = event.getRawX();
			// Raw coordinates are relative to the screen, and 38 pixels are taken off y for every
			// point used in this method.
			yy = event.getRawY() - 38;
			_moveFlg = false;
			break;
		case MotionEvent.ACTION_MOVE:{
			// Squared distances are compared, so no square root is needed. With _drawScale 3.375,
			// a new trail particle appears once the finger is 26 × 3.375 = 87.75 pixels from the
			// last one, and that point becomes the new reference.
			float sa = ( xx - event.getRawX() ) * ( xx - event.getRawX() ) + ( yy - ( event.getRawY() - 38 ) ) * ( yy - ( event.getRawY() - 38 ) );
			float effRange = ( 26 * _drawScale ) * ( 26 * _drawScale );
			if ( sa >= effRange ) {
				xx = event.getRawX();
				yy = event.getRawY() - 38;
				_moveFlg = true;
				trailEffect( (int)event.getRawX(), (int)event.getRawY() - 38 );
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			// A drag ends with one more trail particle; a touch that never moved far enough ends
			// in a burst.
			if ( _moveFlg ) {
				trailEffect( (int)event.getRawX(), (int)event.getRawY() - 38 );
			} else {
				burstEffect( (int)event.getRawX(), (int)event.getRawY() - 38 );
			}
			break;
		}

		// Returning false leaves the event unconsumed.
		return false;
	}
	
	public void trailEffect( int sx, int sy) {
		Context context      = getContext();
		// randomScale is -10..10, so the particle size varies between 0.90 and 1.10.
		int     randomScale  = new Random().nextInt( 21 ) - 10;
		float   scale        = 1 + randomScale * 0.01f;
		// One of six rotations, from 0 to 300 degrees in steps of 60.
		float   rotation     = 60 * new Random().nextInt( 6 );


		// エフェクト描画
		relativeLayout = this;
		final Bitmap bmp = Hoshikare.readCipherBitmap( context, R.raw.touch_eff2 );
		final ImageView effect = new ImageView( context );
		effect.setImageBitmap( bmp );
		relativeLayout.addView( effect );
		final ViewGroup.LayoutParams params = effect.getLayoutParams();
		// The size is half the bitmap's size (integer-halved) times the screen scale and the
		// random scale, and the margins centre it on the point. A 64-pixel bitmap at _drawScale
		// 3.375 and scale 1.0 gives 108 pixels, placed 54 pixels left of and above the point.
		params.width  = (int)( bmp.getWidth()  / 2 * _drawScale * scale );
		params.height = (int)( bmp.getHeight() / 2 * _drawScale * scale );
		( ( RelativeLayout.LayoutParams )params ).leftMargin = sx - params.width / 2;
		( ( RelativeLayout.LayoutParams )params ).topMargin  = sy - params.height / 2;
		effect.setLayoutParams( params );
		effect.setRotation( rotation );
		
		//配列にImageViewを追加
		ImageView[] imageViewsTemp = new ImageView[imageViews.length + 1];
		// The array grows by one per particle so that the pruning pass can see every particle
		// still on screen.
		System.arraycopy(imageViews, 0, imageViewsTemp, 0, imageViews.length);
		imageViewsTemp[imageViewsTemp.length - 1] = effect;
		imageViews = imageViewsTemp;

		//フェードアウト
		AlphaAnimation aa = new AlphaAnimation( 1.0f, 0.0f );
		AnimationSet animationSet = new AnimationSet( true );
		animationSet.addAnimation( aa );
		animationSet.setDuration( 500 );
		animationSet.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation arg0 ) {
			}

			@Override
			public void onAnimationRepeat( Animation arg0 ) {
			}

			@Override
			public void onAnimationEnd( Animation arg0 ) {
				// Removal is posted to run later on the UI thread rather than done inside the end
				// callback.
				relativeLayout.post(new Runnable() {
					@Override
					public void run() {
						int count = 0;
						for (int i = 0; i < imageViews.length; i++) {
							// A particle stays only while it has an animation that has not ended.
							// All others, including the one that just finished, are removed from
							// the layout and dropped from the array.
							if (imageViews[i].getAnimation() != null && !imageViews[i].getAnimation().hasEnded()) {
								count++;
							}
						}
						ImageView[] imageViewsTemp = new ImageView[count];
						count = 0;
						for (int i = 0; i < imageViews.length; i++) {
							if (imageViews[i].getAnimation() != null && !imageViews[i].getAnimation().hasEnded()) {
								imageViewsTemp[count] = imageViews[i];
								count++;
							} else {
								relativeLayout.removeView(imageViews[i]);
							}
						}
						imageViews = imageViewsTemp;
				}});

			}
		});
		effect.setAnimation( animationSet );
	}

	/*
	 タップしたときに飛び散るアニメーション
	 */
	public void burstEffect( int sx, int sy ) {
		Context context = getContext();

		// エフェクト描画
		for ( int i = 0; i < 32 / 2; i++ ) {
			// Even particles last 0.4–0.5 s, take scale 0.5–0.9 and travel from 0–3 to 30–40
			// units. Odd particles last 0.2–0.3 s, take scale 0.5–0.7 and end at 15–20 units. For
			// i = 1 with every random draw 0: time 0.3, scale 0.5, rotation 0, xStart 0, xEnd 20,
			// direction 22.5° − 6° = 16.5°.
			float time = 0.5f - 0.2f * ( i % 2 ) - ( new Random().nextInt( 11 ) / 100.0f );
			float direction = ( float )( Math.PI * 2 * i / ( 32 / 2 ) + Math.PI / 180.0f * ( new Random().nextInt( 13 ) - 6 ) );
			float scale = 0.7f + ( new Random().nextInt( 21 ) - 10 ) * ( 0.02f - 0.01f * ( i % 2 ) ) - 0.1f * ( i % 2 );
			float rotation = 45 * new Random().nextInt( 8 );
			float xStart = 3 * new Random().nextInt( 11 ) / 10.0f;
			float xEnd = 40.0f - 20.0f * ( i % 2 ) - new Random().nextInt( 11 ) * ( 1 - 0.5f * ( i % 2 ) );

			relativeLayout = this;
			final Bitmap bmp = Hoshikare.readCipherBitmap( context, R.raw.touch_eff2 );
			final ImageView effect = new ImageView( context );
			effect.setImageBitmap( bmp );
			relativeLayout.addView( effect );
			final ViewGroup.LayoutParams params = effect.getLayoutParams();
			params.width  = (int)( bmp.getWidth()  / 2 * _drawScale * scale );
			params.height = (int)( bmp.getHeight() / 2 * _drawScale * scale );
			( ( RelativeLayout.LayoutParams )params ).leftMargin = sx - params.width / 2;
			( ( RelativeLayout.LayoutParams )params ).topMargin  = sy - params.height / 2;
			effect.setLayoutParams( params );
			effect.setRotation( rotation );

			//配列にImageViewを追加
			ImageView[] imageViewsTemp = new ImageView[imageViews.length + 1];
			System.arraycopy(imageViews, 0, imageViewsTemp, 0, imageViews.length);
			imageViewsTemp[imageViewsTemp.length - 1] = effect;
			imageViews = imageViewsTemp;

			//フェードアウト
			AlphaAnimation aa = new AlphaAnimation( 1.0f, 0.0f );

			// 移動
			TranslateAnimation ta = new TranslateAnimation( ( float )( _drawScale * xStart * Math.cos( direction ) ), ( float )( _drawScale * xEnd * Math.cos( direction ) ),
			                                                ( float )( _drawScale * xStart * Math.sin( direction ) ), ( float )( _drawScale * xEnd * Math.sin( direction ) ) );

			AnimationSet animationSet = new AnimationSet( true );
			animationSet.addAnimation( ta );
			animationSet.addAnimation( aa );
			// The duration is in milliseconds, so a time of 0.3 gives 300.
			animationSet.setDuration( ( int )( 1000 * time ) );
			// Fill-after holds the faded, moved end state until the pruning pass removes the view.
			animationSet.setFillAfter( true );
			animationSet.setInterpolator( new DecelerateInterpolator() );
			animationSet.setAnimationListener( new Animation.AnimationListener() {
				@Override
				public void onAnimationStart( Animation arg0 ) {
				}

				@Override
				public void onAnimationRepeat( Animation arg0 ) {
				}

				@Override
				public void onAnimationEnd( Animation arg0 ) {
					relativeLayout.post(new Runnable() {
						@Override
						public void run() {
							int count = 0;
							for (int i = 0; i < imageViews.length; i++) {
								// Same pruning as in trailEffect: every particle whose animation
								// has ended leaves both the layout and the array.
								if (imageViews[i].getAnimation() != null && !imageViews[i].getAnimation().hasEnded()) {
									count++;
								}
							}
							ImageView[] imageViewsTemp = new ImageView[count];
							count = 0;
							for (int i = 0; i < imageViews.length; i++) {
								if (imageViews[i].getAnimation() != null && !imageViews[i].getAnimation().hasEnded()) {
									imageViewsTemp[count] = imageViews[i];
									count++;
								} else {
									relativeLayout.removeView(imageViews[i]);
								}
							}
							imageViews = imageViewsTemp;
						}
					});
				}
			} );
			effect.setAnimation( animationSet );
		}
	}
}
