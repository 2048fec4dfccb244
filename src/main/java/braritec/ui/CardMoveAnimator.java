/*
 * Animates a card moving across a container by overlaying a bitmap snapshot of a source view and
 * playing a combined rotate, scale and translate animation on that overlay. The constructor
 * records the source's position and builds the overlay image; postAnimations then starts a list of
 * animators on the container's message queue with staggered offsets. animate computes the target
 * position on first use, and falls back to finish when an error was recorded or an exception
 * occurs. finish shows the source view again, disposes of the overlay and bitmap, and runs the
 * callback if one was given.
 */
package braritec.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import utils.Logger;

import java.util.ArrayList;

/**
 * Helper per l'animazione di spostamento carta.
 */
public class CardMoveAnimator {

	private int[] origin = { 0, 0 };

	/**
	 * The pair -1,-1 marks the target as not yet computed, so animate computes it from the source
	 * view.
	 */
	private int[] target = { -1, -1 };

	private Bitmap bitmap = null;

	/**
	 * Handed to Logger.createImageView in prepareImage, then read as the overlay's width and
	 * height, the rotation pivot and the base for scale factors.
	 */
	private final int[] size = { 0, 0 };

	private ImageView image = null;

	private final int duration = 800;

	/**
	 * Target width in pixels; 0 means no scaling. It takes precedence over scaleY, and either one
	 * scales both axes by the same factor.
	 */
	private float scaleX = 0;

	private float scaleY = 0;

	private int rotation = 0;

	private ViewGroup container;

	private ImageView sourceView;

	/**
	 * A non-null value makes animate skip the animation and go straight to finish.
	 */
	private String error = null;

	/**
	 * Costruttore animatore di carta.
	 * 
	 * @param sourceView
	 *            sorgente movimento
	 * @param container
	 *            contenitore
	 */
	public CardMoveAnimator(final ViewGroup container,
			final ImageView sourceView) {
		try {
			this.container = container;

			this.sourceView = sourceView;

			// With a null source there is no overlay image, so finish later takes its fallback
			// branch.
			if (sourceView != null) {
				this.prepareImage();
			}

		} catch (final Exception e) {
			error = "Pos ini: " + e.getMessage();
		}
	}

	/**
	 * Avvia l'animazione su una carta.
	 * 
	 */
	private void animate(final int startOffset,
			final CallbackInvoker callback, final boolean skipAnimation) {

		// Skipping still runs the cleanup and the callback, without adding the overlay to the
		// container.
		if (skipAnimation) {
			finish(callback);

			return;
		}

		// calcolo le posizioni
		if ((this.target[0] == -1) && (this.target[1] == -1)) {
			this.computeTargetPosition(this.sourceView);
		}

		if (this.error != null) {
			Logger.log("Ci sta qualche errore: " + this.error);

			this.finish(callback);

			return;
		}

		// animo con AnimateSet
		try {
			this.addImageView();

			final AnimationSet animation = new AnimationSet(true);

			RotateAnimation rotate = null;

			if (this.rotation != 0) {
				rotate =
						new RotateAnimation(0, this.rotation, this.size[0] / 2,
								this.size[1] / 2);
			}

			ScaleAnimation scale = null;

			if (this.scaleX != 0.0F) {
				// Example: scaleX 60 with an overlay width of 120 gives a factor of 0.5 on both
				// axes.
				final float factor = this.scaleX / this.size[0];
				scale = new ScaleAnimation(1.0F, factor, 1.0F, factor);
			} else if (this.scaleY != 0.0F) {
				final float factor = this.scaleY / this.size[1];
				scale = new ScaleAnimation(1.0F, factor, 1.0F, factor);
			}

			// The deltas are relative to the overlay's start point, which addImageView sets
			// through its margins; origin (10,20) and target (110,220) move it by (100,200).
			final TranslateAnimation translation =
					new TranslateAnimation(0.0F, this.target[0]
							- this.origin[0],
							0.0F, this.target[1] - this.origin[1]);

			if (rotate != null) {
				animation.addAnimation(rotate);
			}

			if (scale != null) {
				animation.addAnimation(scale);
			}

			animation.addAnimation(translation);

			animation.setStartOffset(startOffset);
			animation.setDuration(duration);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
					finish(callback);
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationStart(final Animation animation) {
				}
			});

			this.image.startAnimation(animation);

		} catch (final Exception e) {
			Logger.log("Errore animazione: " + e.getMessage());
			this.finish(callback);

		}

	}

	/**
	 * Avvia le animazioni sulle carte della collezione specificata.
	 * 
	 * @param animators
	 *            collezione di animatori
	 * @param frequency
	 *            frequenza di avvio
	 */
	public static void startAnimations(	final ViewGroup container,
										final ArrayList<CardMoveAnimator> animators,
										final int frequency,
										final boolean skipAnimation) {
		postAnimations(container, animators, frequency, skipAnimation, null);
	}

	/**
	 * Avvia le animazioni per tutti gli animatori passati.
	 * 
	 * @param animators
	 *            animatori
	 * @param frequency
	 *            frequenza di avvio
	 * @param callback
	 *            callback eseguita alla fine dell'ultima animazione
	 */
	public static void postAnimations(final ViewGroup container,
									final ArrayList<CardMoveAnimator> animators,
									final int frequency,
									final boolean skipAnimation,
									final CallbackInvoker callback) {
		// Posting defers the whole batch to the container's UI queue instead of starting it inside
		// the caller.
		container.post(new Runnable() {

			@Override
			public void run() {
				// The offsets grow by frequency: with frequency 100, three animators start at 100,
				// 200 and 300 ms. Only the last one receives the callback.
				int startOffset = frequency;

				for (int i = 0; i < animators.size(); i++) {
					CardMoveAnimator animator = null;
					CallbackInvoker lastCallback;

					if (i == (animators.size() - 1)) {
						lastCallback = callback;
						animator = animators.get(i);
					} else {
						lastCallback = null;
						animator = animators.get(i);
					}

					animator.animate(startOffset, lastCallback, skipAnimation);
					startOffset += frequency;
				}
			}

		});
	}

	/**
	 * Calcola la posizione finale della vista specificata.
	 * 
	 * @param targetView
	 *            vista di destinazione
	 */
	private void computeTargetPosition(final View targetView) {
		try {
			this.target = Logger.position(this.container, targetView);
		} catch (final Exception e) {
			this.error = "Pos: finale " + e.getMessage();
		}
	}

	/**
	 * Prepara l'immagine da usare per l'animazione.
	 * 
	 */
	private void prepareImage() {
		// origin is the source's position relative to the container, and it becomes the overlay's
		// margins.
		this.origin = Logger.position(this.container, this.sourceView);
		final ViewGroup parent = (ViewGroup) this.sourceView.getParent();
		// The parent's rotation, truncated to an int, is passed on to the bitmap capture.
		this.bitmap =
				Logger.captureBitmap(this.sourceView,
						parent != null ? (int) parent.getRotation() : 0);
		this.image =
				Logger.createImageView(this.bitmap, this.sourceView, this.size);
	}

	/**
	 * Esegue le operazioni post-animazione.
	 * 
	 */
	private void finish(final CallbackInvoker callback) {

		if (this.sourceView != null) {
			this.sourceView.setVisibility(View.VISIBLE);
		}
		if ((this.image != null) && (this.container != null)) {
			// Removal runs later on the container's queue, so the callback below runs while the
			// overlay may still be attached.
			this.container.post(new Runnable() {

				@Override
				public void run() {
					// The bitmap is recycled only after the image view stops referencing it.
					CardMoveAnimator.this.container
							.removeView(CardMoveAnimator.this.image);
					CardMoveAnimator.this.image.setImageBitmap(null);

					if ((CardMoveAnimator.this.bitmap != null)
							&& !CardMoveAnimator.this.bitmap.isRecycled()) {
						CardMoveAnimator.this.bitmap.recycle();
					}

					CardMoveAnimator.this.bitmap = null;
					CardMoveAnimator.this.image = null;
				}

			});
		} else {
			// Fallback for a missing overlay or container: whatever exists is released at once
			// instead of being posted.
			Logger.log("ERRORRRRREEEEEEEEEEE");

			if (this.image != null) {
				this.image.setVisibility(View.INVISIBLE);
				this.image.setImageBitmap(null);
				this.image = null;
			}

			if ((this.bitmap != null) && !this.bitmap.isRecycled()) {
				this.bitmap.recycle();
			}
			this.bitmap = null;

		}

		// callback designato
		if (callback != null) {
			// The callback runs synchronously. Reflection failures come back as a message string
			// from invoke and are logged rather than thrown.
			Logger.log("Func Pointer: " + callback.invoke());
		}

	}

	/**
	 * Aggiunge l'immagine per l'animazione al contenitore.
	 * 
	 */
	private void addImageView() {
		final FrameLayout.LayoutParams lparams =
				new FrameLayout.LayoutParams(this.size[0], this.size[1]);
		// The margins take effect only because the container lays the overlay out with FrameLayout
		// parameters.
		lparams.leftMargin = this.origin[0];
		lparams.topMargin = this.origin[1];
		this.container.addView(this.image, lparams);
	}

	/**
	 * @param resId
	 *            risorsa da mostrare nell'immagine animata
	 */
	public void setImageResource(final int resId) {
		// Requires the overlay built by prepareImage, otherwise image is null. The recycled bitmap
		// stays referenced, but finish checks isRecycled, so it is not recycled twice.
		this.image.setImageResource(resId);
		if ((this.bitmap != null) && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
	}

	/**
	 * @param rotation
	 *            the rotation to set
	 */
	public void setRotation(final int rotation) {
		this.rotation = rotation;
	}

	public void setScale(final float x, final float y) {
		this.scaleX = x;
		this.scaleY = y;

	}
}
