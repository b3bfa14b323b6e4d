package com.syrevan.epub;

import java.util.ArrayList;

/**
 * Callbacks from MediaOverlay and TtsPlayer to the view that builds parallels and tracks pages.
 */
interface MediaPlayerListener {
	void makeParallels(ArrayList<Parallel> ps);
	int getPageIndexForMediaOverlay();
	PageInformation getPageInformationForMediaOverlay();
	void onParallelStart(Parallel par);
	void onParallelCompleted(Parallel par);
	void onParallelsCompleted();
	String postProcessText(String text);
	void onSynthesisUtteranceRequested(SkyUtterance utterance);

	
}
