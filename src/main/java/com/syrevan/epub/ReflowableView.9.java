package com.syrevan.epub;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ReflowableView extends RelativeLayout implements SkyControlHandler, CurlListener, MediaPlayerListener, GestureDetector.OnGestureListener {
	
	RelativeLayout mainView;
	SkyWebView webView;
	SkyControlView scv; // used for user interaction
	CurlView curlView;
	int moveDirection;
	int pageIndex;
	Book book;
	int numberOfPages;
	boolean isPaging;
	public HighlightRects highlightRects = new HighlightRects(this);	
	public ArrayList<NoteIconRect> noteIconRects = new ArrayList<NoteIconRect>();

	HighlightListener highlightListener;
	PageMovedListener pageMovedListener;
	ClickListener clickListener;

	double pageFactor = 0;
	PageTransition pageTransition;
	public boolean isSliding = false;
	private int repaintDelayTime;
	boolean isCurling;
	
	int lastX;
	int lastY;
	boolean isTouchMoved;

	boolean isLinkDetected = false;
	
	boolean isVideoPlayed = false;
	int delta;
	Timer syncTimer;
	boolean isSyncDone;
	boolean preventLoadingChapterWhilePaging;

	boolean isCovered = false;

	// result is a "name=...&source=...&mediaSource=...&hReference=...&hasVideo=...&hasFrame=...&end" string describing the touched node
	private void touchEndCommon(String result) {
		try {
			if(result==null || result.isEmpty()){
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						clickListener.onClick(convertX(lastX),convertY(lastY));
					}
				});
			}
			String nodeName = getValueFromString(result,"name=","&source");
			String source = getValueFromString(result,"source=","&mediaSource");
			String mediaSource = getValueFromString(result,"mediaSource=","&hReference");
			String hReference = getValueFromString(result,"hReference=","&hasVideo");
			String hv = getValueFromString(result,"hasVideo=","&hasFrame");
			String hf = getValueFromString(result,"hasFrame=","&end");
			boolean hasVideo = false;
			boolean hasFrame = false;
			if(hv!=null && !hv.isEmpty()){
				hasVideo = hv.equalsIgnoreCase("true");
			}
			if(hf!=null && !hf.isEmpty()){
				hasFrame = hf.equalsIgnoreCase("true");
			}
			if(nodeName==null || nodeName.isEmpty()){
				nodeName = "html";
			}
			if(nodeName!=null){
				nodeName = nodeName.toLowerCase();
			}
			if(!isTouchMoved && clickListener!=null){
				boolean isImage = false;
				boolean isAudio = false;
				boolean isVideo = false;
				boolean isLink = false;
				String name = nodeName;
				final String src = source;
				String parentName = null;
				if(name.toLowerCase().contains("video")){
					isVideo = true;
				}
				if(name.toLowerCase().contains("audio")){
					isAudio = true;
				}
				if(name.toLowerCase().contains("video") || name.toLowerCase().contains("audio") || name.toLowerCase().contains("iframe")){
					if(name.toLowerCase().contains("video") && hasVideo){
						final String mSrc = mediaSource;
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								clickListener.onVideoClicked(convertX(lastX),convertY(lastY),mSrc);
							}
						});
						if(!shouldSkipEvents("video")){
							useHardware();
							isVideoPlayed = true;
						}
					}
					if(name.toLowerCase().contains("audio")){
						final String mSrc = mediaSource;
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								clickListener.onAudioClicked(convertX(lastX),convertY(lastY),mSrc);
							}
						});
					}
					if(name.toLowerCase().contains("iframe")){
						useHardware();
						shakeLayoutForFrame();
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								clickListener.onIFrameClicked(convertX(lastX),convertY(lastY),src);
							}
						});
					}
				}
				if(src!=null && !src.isEmpty() && !src.contains("caret") && name.contains("img")){
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							clickListener.onImageClicked(convertX(lastX),convertY(lastY),src);
						}
					});
					isImage = true;
				}
				isLinkDetected = false;
				if(getOSVersion()>=16 && getOSVersion()<19){
					String href = hReference;
					if(href!=null && !href.isEmpty() && !href.equalsIgnoreCase("undefined")){
						isLink = true;
						isLinkDetected = true;
						useHardware();
						processSystemLink(href);
					}else{
						isLink = false;
					}
				}
				if(hReference!=null && hReference.contains("showFootnote")){
					String script = hReference.replace("javascript","");
					if(!shouldBeAsynchronous()){
						executeScriptWithoutResult(webView,script);
						return;
					}
					webView.evaluateJavascript(script,new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
					return;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						processRepaintRequested();
					}
				},repaintDelayTime);
				if(!isImage && !isAudio && !isVideo){
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							clickListener.onClick(convertX(lastX),convertY(lastY));
						}
					});
				}
			}
			isTouchMoved = false;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	 boolean curlAvailableFor(boolean forward) {
		if(isRTL()){ // for RTL book
			forward = !forward;
		}
		if (forward) {
			if (isLastPage() && isPaging && preventLoadingChapterWhilePaging == true) {
			  return false;
		    } else if (isLastPage() && isLastChapter()) {
				fireFailedToMoveEvent(false);
				return false;
		    }
		} else {
			if (isFirstPage() && isPaging && preventLoadingChapterWhilePaging == true) {
		      return false;
		    } else if (isFirstPage() && isFirstChapter()) {
				fireFailedToMoveEvent(true);
				return false;
		    }
		}
		return true;
	}

	public void fireFailedToMoveEvent(boolean isFirstPage){
		if(pageMovedListener==null){
			return;
		}
		if(isFirstPage){
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					pageMovedListener.onFailedToMove(true);
				}
			});
		}else{
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					pageMovedListener.onFailedToMove(false);
				}
			});
		}
	}

	void makeLoadingChapterPolicyWhilePaging(){
	    if(book.spine.size()>=3){
	    	preventLoadingChapterWhilePaging = false;
	    }else{
	    	preventLoadingChapterWhilePaging = true;
	    }
	}

	class SyncTask extends TimerTask {
		public void run() {
			if(isSyncDone){
				return;
			}
			syncCurlView();
			isSyncDone = true;
			stopSyncTask();
		}
	}

	public void startSyncTask() {
		stopSyncTask();
		int syncInterval = 500;
		isSyncDone = false;
		syncTimer = new Timer();
		SyncTask bt = new SyncTask();
		syncTimer.schedule(bt, 1000, syncInterval);
	}

	public void stopSyncTask() {
		if(syncTimer!=null)syncTimer.cancel();
		isSyncDone = true;
		syncTimer = null;
	}

    public void gotoLeft(){
    	curlToLeft();
    }

    public void gotoRight(){
    	curlToRight();
    }

	private void curlToLeft() {
		if(scv.selectMode){
			return;
		}

		if(!scv.isTouchEnabled){
			return;
		}

		if (pageTransition == PageTransition.Curl){
			if(curlAvailableFor(false)==false){
				return;
			}

			stopSyncTask();
			delta = (int)(mainView.getWidth()*0.25f);
			isCurling = true;

			curlView.isAutomatic = true;
			if(curlView!=null)bringCurlViewToFront();
			curlView.setAutoCurl(true);
			sendTouchDownEventToCurlView(delta,getHeight()/2);
			curlView.invalidate();
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					sendTouchUpEventToCurlView(mainView.getWidth()-delta, mainView.getHeight()/2);
					curlView.invalidate();

					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){
							isCurling = false;
							curlView.isAutomatic = false;
							movedToLeft();
							curlView.setAutoCurl(false);
						}
					},110);
				}
			},165);
		} else if (pageTransition == PageTransition.Slide) {
			if(isFirstChapter() && isFirstPage() ){
				fireFailedToMoveEvent(true);
				return;
			}

			isSliding = true;
			new Handler().postDelayed(new Runnable(){
				public void run(){
					systemMovePageByDelta((int)(-pageFactor*0.20f));

					new Handler().postDelayed(new Runnable(){
						public void run(){
							systemMovePageByDelta((int)(-pageFactor*0.40f));
							new Handler().postDelayed(new Runnable(){
								public void run(){
									systemMovePageByDelta((int)(-pageFactor*0.60f));

									new Handler().postDelayed(new Runnable(){
										public void run(){
											systemMovePageByDelta((int)(-pageFactor*0.80f));

											new Handler().postDelayed(new Runnable(){
												public void run(){
													isSliding = false;
													gotoLeftPage();
												}
											},25);
										}
									},10);
								}
							},10);
						}
					},10);
				}
			},30);
		} else {
			gotoLeftPage();
		}
	}

	private void curlToRight() {
		if(scv.selectMode){
			return;
		}

		if(!scv.isTouchEnabled){
			return;
		}

		if (pageTransition == PageTransition.Curl ) {
			if(curlAvailableFor(true)==false){
				return;
			}

			delta = (int)(mainView.getWidth()*0.4f);
			stopSyncTask();
			isCurling = true;

			curlView.isAutomatic = true;
			if(curlView!=null)bringCurlViewToFront();
			curlView.setAutoCurl(true);
			sendTouchDownEventToCurlView(mainView.getWidth()-delta, mainView.getHeight()/3);
			curlView.invalidate();

			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					sendTouchUpEventToCurlView(delta,getHeight()/3);
					curlView.invalidate();

					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){
							isCurling = false;
							curlView.isAutomatic = false;
							movedToRight();
							curlView.setAutoCurl(false);
						}
					},110);
				}
			},165);
		} else if (pageTransition == PageTransition.Slide) {
			if(isLastChapter() && isLastPage() ){
				fireFailedToMoveEvent(false);
				return;
			}

			isSliding = true;
			new Handler().postDelayed(new Runnable(){
				public void run(){
					systemMovePageByDelta((int)(pageFactor*0.20f));
					new Handler().postDelayed(new Runnable(){
						public void run(){
							systemMovePageByDelta((int)(pageFactor*0.40f));
							new Handler().postDelayed(new Runnable(){
								public void run(){
									systemMovePageByDelta((int)(pageFactor*0.60f));
									new Handler().postDelayed(new Runnable(){
										public void run(){
											systemMovePageByDelta((int)(pageFactor*0.80f));
											new Handler().postDelayed(new Runnable(){
												public void run(){
													isSliding = false;
													gotoRightPage();
												}
											},25);
										}
									},10);
								}
							},10);
						}
					},10);
				}
			},30);
		} else {
			gotoRightPage();
		}
	}

	private void gotoLeftPage(){
		if(isRTL()==false){
			if (pageIndex != 0) {
				pageIndex--;
				gotoPage(pageIndex);
			} else {
				moveDirection = 2;
				gotoPrevChapter();
			}
		}else{
			int numberOfPages = getNumberOfPages();
			if (pageIndex < numberOfPages -1) {
				pageIndex++;
				gotoPage(pageIndex);
			} else {
				moveDirection = 0;
				gotoNextChapter();
			}
		}
	}

	private void gotoRightPage(){
		if (isRTL()==false) {
			int numberOfPages = getNumberOfPages();
			if (pageIndex < numberOfPages -1) {
				pageIndex++;
				gotoPage(pageIndex);
			} else {
				moveDirection = 0;
				gotoNextChapter();
			}
		}else{
			if (pageIndex != 0) {
				pageIndex--;
				gotoPage(pageIndex);
			} else {
				moveDirection = 2;
				gotoPrevChapter();
			}
		}
	}

	private void gotoPageByCurlView(boolean toLeft) {
		int ci = curlView.getCurrentIndex();
		int pi = 0;
		int ti = 0;
		int np = getNumberOfPages();

		if(isRTL()==false){
			if(isDoublePaged()){
				if(toLeft){
					pi = ci-3;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}else{
					pi = ci-1;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}
			}else{ // single page
				if(toLeft){
					pi = ci-2;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}else{
					pi = ci;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}
			}
		} else{ // RTL
			if(isDoublePaged()){
				if(toLeft){
					ti = ci-3;
					pi = np-ti-1;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}else{
					ti = ci-1;
					pi = np-ti-1;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}
			}else{
				if(toLeft){
					ti = ci-1;
					pi = np-ti;
					if (pi > getNumberOfPages()-1) {
						moveDirection = 0;
						showCover();
						gotoNextChapter();
						return;
					}
				}else{
					ti = ci-1;
					pi = np-2-ti;
					if (pi < 0) {
						moveDirection = 2;
						showCover();
						gotoPrevChapter();
						return;
					}
				}
			}
		}
		debug("pi = "+pi);
		gotoPage(pi);
	}

	@Override
	public void movedToLeft(){
		cancelLongClickTimer();
		gotoPageByCurlView(true);
		if(isCovered)return;
		bringContentViewToFront();
	}
		
	@Override
	public void movedToRight(){ 
		cancelLongClickTimer();
		gotoPageByCurlView(false);	
		if(isCovered)return;
		bringContentViewToFront();
	}

	@Override
	public void moveCancelled() {
		gotoPage(pageIndex);
		bringContentViewToFront();
	}

	@Override
	public void moveDone() {
	}

	private void sendTouchDownEventToCurlView(int x,int y){
		MotionEvent downEvent = makeMotionEvent(x,y,MotionEvent.ACTION_DOWN);
		if(downEvent != null){
			curlView.processAction(downEvent);
		}
	}

	private void sendTouchMoveEventToCurlView(int x,int y){
		MotionEvent moveEvent = makeMotionEvent(x,y,MotionEvent.ACTION_MOVE);
		if(moveEvent != null){
			curlView.processAction(moveEvent);
		}
	}

	private void sendTouchUpEventToCurlView(int x,int y){
		MotionEvent upEvent = makeMotionEvent(x,y,MotionEvent.ACTION_UP);
		if(upEvent != null){
			curlView.processAction(upEvent);
		}
	}

	@Override
	public boolean curlAvailable(boolean forward) {
		return curlAvailableFor(forward);
	}

	public void shakeLayoutForFrame(){
		debug("shakeLayoutForFrame");
		new Handler().postDelayed(new Runnable(){
		@Override
		public void run() {
					 shakeLayout();		 
		        
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
						 shakeLayout();

			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
							shakeLayout();
					
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
								 shakeLayout();
					}				
				},4000);
				
			}				
		},4000);
		
			}				
				},4000);
				
			}				
		},2000);
      }

    Highlight getNoteHighlight(int x,int y){
    	Highlight tempHighlight = null;
    		for(int index = 0;index<highlightRects.getSize();index++){
    			HighlightRect highlightRect = highlightRects.getHighlightRect(index);
    			if(highlightRect.pageIndex != pageIndex){
    				continue;
    			}
    			
    			if(highlightRect.deleted == true){
    				continue;
    			}	
    			
    		   
   	     		if(isSliding == true){
                  continue;
   	     		}
   	     		
    			if(highlightRect.highlight.isNote == false){
    				continue;
    			}	
    			
    			if(tempHighlight != null){
            		if(highlightRect.highlight.equals(tempHighlight)){
            			continue;
            		}
            	}
            	
            	tempHighlight = highlightRect.highlight;
            	Rect iconRect = null;
            	Rect sizeRect = highlightListener.getNoteIconRect(tempHighlight.color,tempHighlight.style);
            	int offsetY = sizeRect.top;
            	int offsetX = sizeRect.left;
 	    		int iconLeft = 0;
	    		int iconTop = (int)(highlightRect.top);
	    		iconTop = iconTop + offsetY;
	    		float SL = 0.03f;
	    		float SR = 0.80f;
	    		if(isDoublePaged()){
	    			if(highlightRect.left < getWidth()/2){
	    					iconLeft = (int)(getWidth()*SL);
	    					iconLeft = iconLeft + offsetX;
	    					iconRect = new Rect(iconLeft-150,iconTop-10,iconLeft+sizeRect.right+150,iconTop+sizeRect.bottom+20);
	    			}else{
	    				    iconLeft = (int)(getWidth()*SR);
	    					iconRect = new Rect(iconLeft-50,iconTop-10,iconLeft+sizeRect.right+200 ,iconTop+sizeRect.bottom+20);
	    			}
			    }else{
			    	    iconLeft = (int)(getWidth()*SR);
    					iconLeft = iconLeft + offsetX;
	    				iconRect = new Rect(iconLeft-50,iconTop-10,iconLeft+sizeRect.right+200 ,iconTop+sizeRect.bottom+20);
			    }
			    
			    if(iconRect.contains(x,y)){
			    	return highlightRect.highlight;
                }
    		}// end of for

       return null;
    }

    Highlight getNoteHighlight2(int cx,int cy){
    	for(int i=0;i<noteIconRects.size();i++){
    		NoteIconRect nir = noteIconRects.get(i);
    		if(nir.pageIndex == pageIndex){
    			if(nir.contains(cx,cy)){
    				return nir.highlight;
    			}
    		}
    	}
        return null;
    }

	boolean isIconRectIntersected(Rect targetRect,Highlight targetHighlight){
		for(int i=0;i<noteIconRects.size();i++){
			NoteIconRect nir = noteIconRects.get(i);
			if(nir.pageIndex == pageIndex){
				if(nir.highlight.equals(targetHighlight)){
					continue;
				}
				if(nir.intersect(targetRect)){
					return true;
				}
			}
		}
		return false;
	}	

	void addIconRect(NoteIconRect targetNir){
		boolean isExist = false;
		for(int i=0;i<noteIconRects.size();i++){
			NoteIconRect nir = noteIconRects.get(i);
			if(nir.pageIndex == pageIndex){
				if(nir.highlight.equals(targetNir.highlight)){
					isExist = true;
					break;
				}
			}
		}
		if(isExist == false){
			noteIconRects.add(targetNir);
		}
	}
	
}
