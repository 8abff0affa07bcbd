package it.norbero.callme;

/**
 * Slider trigger listener
 * 
 */
public interface SliderTriggered {
	/**
	 * Called by Slider when the dragged handle passes its trigger threshold.
	 */
	void onHandleTriggered();
}
