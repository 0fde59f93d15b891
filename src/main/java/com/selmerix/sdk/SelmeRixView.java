package com.selmerix.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.selmerix.common.Constants;
import com.selmerix.common.SelmeRixUtil;
import com.selmerix.common.Logger;
import com.selmerix.common.ObjectMaintain;
import com.selmerix.dto.AdDto;
import com.selmerix.dto.ApplicationAttributesDto;
import com.selmerix.dto.UrlAttributeDto;
import com.selmerix.handler.Ads;
import com.selmerix.handler.IAdsHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The SelmeRixView object is an extension of Android's ViewGroup object
 * Consumers can use this SDK in both a programmatic and declarative fashion to fetch ads
 * from <b>SelmeRix</b>.
 */
public class SelmeRixView extends FrameLayout {
    // Interstitial support
    protected IInterstitialInterface iInterstitialListener = null;
    // The MraidView which displays ads
    private static SelmeRixMraidView mraidView = null;
    //Static boolean to say when selmerix is being started
    protected static boolean isStarted = false;
    private static SelmeRixImageView imageView = null;
    // Store Global Ad Data here
    private static AdDto[] globalAdDto = null;
    private static AdDto currentAd = null;
    private static long delayTime = 0;
    private static long adRefreshDelayTime = 0;
    // Internal placement constants.
    protected int placementType = Constants.PLACEMENT_TYPE_INLINE;
    protected boolean isInForeground = false; // Whether the Window is in the foreground. If this is true, then this Window is in the foreground.
    private Thread requestThread = null; // Separate thread in which to fetch ads.
    private Thread notifyThread = null; // Thread in which to notify listeners of ads.
    private Timer adTimer = null; // Timer in which to refresh ads periodically.
    protected long timerStartingTime = 0;
    protected boolean isNotDataRequesting = true;
    private boolean isNotFullScreenAd = true;
    /**
     * Standard View constructor. Stores the context for later use.
     *
     * @param pContext the context the view is running in
     */
    public SelmeRixView(Context pContext) {
        super(pContext);
        ObjectMaintain.context = pContext;
    }

    /**
     * Standard View constructor. Initializes the Window and sets up some basic values. Also calls {@see
     * SelmeRixView#initialize} to begin preparation for fetching Ads.
     *
     * @param pContext the context the view is running in
     * @param pAttrs   the attributes of the XML tag inflating the view
     */
    public SelmeRixView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        ObjectMaintain.context = pContext;
        placementType = Constants.PLACEMENT_TYPE_INLINE;
        initialize(pAttrs);
    }

    /**
     * Restores the state of the view currently displaying the ad from a Bundle.
     *
     * @param pReturnBundle A Bundle holding the state to restore.
     */
    public void restoreState(Bundle pReturnBundle) {
        if (currentAd != null) {
            // The saved state goes to whichever view type is showing the current ad.
            if(currentAd.getType() == Constants.TEXT_TYPE_AD || currentAd.getType() == Constants.PICTURE_TYPE_AD || currentAd.getType() == Constants.FULLSCREEN_TYPE_AD)
            {    if (imageView != null) {
                 imageView.restoreState(pReturnBundle);
            }}else{

            if (mraidView != null) {
                mraidView.restoreState(pReturnBundle);
            }
        }
        }
    }

    /**
     * Set Interstitial listener
     *
     * @param pListener
     */
    public void setListener(IInterstitialInterface pListener) {
        iInterstitialListener = pListener;
        placementType = Constants.PLACEMENT_TYPE_INTERSTITIAL;
        initialize(null);
    }

    /**
     * Initialize the SelmeRixView for fetching an Ad. Also sets the foreground flag, checks
     * the required permission and activity declaration, and reads the configured attributes.
     *
     * @param pAttrs the attributes of the XML tag inflating the view, or null
     */
    private void initialize(AttributeSet pAttrs) {
        isInForeground = getVisibility() == View.VISIBLE;
        // The started flag is static, so only the first view in the process runs the permission,
        // manifest and attribute checks; later views only check the client id and request.
        if (isStarted) {
            // start calling Ads
            if (ObjectMaintain.urlAttribute.getClientId() == null)
            {
                if (iInterstitialListener != null) {
                    iInterstitialListener.OnInterstitialAdErrorMessage("SelmeRix Client id is missing, Please set the valid selmerix client id");
                }
                // The listener is told first so an interstitial caller learns the reason before
                // the exception leaves the constructor or setListener.
                throw new IllegalArgumentException("Missing Client Id");
            }
            requestNewAd();
        } else {
            isStarted = true;
            // Check for permissions and the existence of the Browser declaration,
            // if not there throw IllegalArgumentException and populate LogCat
            if (!SelmeRixUtil.checkPermissionGranted(Manifest.permission.INTERNET)) {
                Logger.logMessage(null, Log.DEBUG, " *** ----------------------------- *** ");
                Logger.logMessage(null, Log.DEBUG, " *** Missing internet permissions! *** ");
                Logger.logMessage(null, Log.DEBUG, " *** ----------------------------- *** ");
                if (iInterstitialListener != null) {
                    iInterstitialListener.OnInterstitialAdErrorMessage("Missing internet permission!");
                }
                throw new IllegalArgumentException("Missing internet permission!");
            }
            if (!SelmeRixUtil.checkForBrowserDeclaration())
            {
                Logger.logMessage(null, Log.DEBUG, " *** ----------------------------- *** ");
                Logger.logMessage(null, Log.DEBUG,
                        " *** You must declare the activity com.selmerix.sdk.SelmeRixActivity in your manifest! *** ");
                Logger.logMessage(null, Log.DEBUG, " *** ----------------------------- *** ");
                if (iInterstitialListener != null) {
                    iInterstitialListener.OnInterstitialAdErrorMessage("Missing Activity declaration!");
                }
                throw new IllegalArgumentException("Missing Activity declaration!");
            }
            ApplicationAttributesDto.setApplicationAttributes(pAttrs);
            UrlAttributeDto.setUrlAttributes(pAttrs);
            // duration is given in seconds
            delayTime = ObjectMaintain.urlAttribute.getDuration() * 1000;
            adRefreshDelayTime = delayTime;
            if (ObjectMaintain.urlAttribute.getClientId() == null) {
                if (iInterstitialListener != null) {
                    iInterstitialListener
                            .OnInterstitialAdErrorMessage("SelmeRix Client id is missing, Please set the valid selmerix client id");
                }
                throw new IllegalArgumentException("Missing Clinet Id!");
            }
            // Interstitial settings from the listener override the attribute values and must be
            // set before the first request.
            if (iInterstitialListener != null) {
                ObjectMaintain.urlAttribute.setRmaSupport(iInterstitialListener.getRmsSupport());
                ObjectMaintain.urlAttribute.setAdType(iInterstitialListener.getAdType());
                ObjectMaintain.urlAttribute.setAdSize(iInterstitialListener.getAdSize());
            }
            requestNewAd();
        }
    }

    /**
     * When this SelmeRixView is hidden or shown, we propogate the visibility to all child views
     *
     * @param pFlag
     */
    @Override
    public void setVisibility(int pFlag) {
        int originVisibility = super.getVisibility();
        if (originVisibility != pFlag) {
            // The child loop and the view's own change run under the view's lock so visibility is
            // applied to all children together.
            synchronized (SelmeRixView.this) {
                int childViewCounter = getChildCount();
                for (int childIndex = 0; childIndex < childViewCounter; childIndex++) {
                    View child = getChildAt(childIndex);
                    child.setVisibility(pFlag);
                }
                super.setVisibility(pFlag);
            }
        }
    }

    private void onClick() {
        if (currentAd != null) {
            // Clicks open the ad's action item through a view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.getAction_item()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when starting from a non-Activity context.
            getContext().startActivity(intent);
        }
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onAttachedToWindow()
	 */
    @Override
    protected void onAttachedToWindow() {
        Logger.logMessage(null, Log.DEBUG, "#### onAttachedToWindow fired #### ");
        updateWindowStatus(true);
        super.onAttachedToWindow();
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.view.ViewGroup#onWindowVisibilityChanged(int)
	 */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Logger.logMessage(null, Log.DEBUG, "#### onWindowVisibilityChanged fired #### ");
        // Foreground state follows window visibility and starts or stops the refresh timer with
        // it.
        if (visibility == View.VISIBLE) {
            isInForeground = true;
            updateWindowStatus(true);
        } else {
            isInForeground = false;
            updateWindowStatus(false);
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.logMessage(null, Log.DEBUG, "#### onDetachedFromWindow fired #### ");
        updateWindowStatus(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view always takes the full size offered by the parent, whatever the children
        // measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void showAd() {
        setVisibility(VISIBLE);
        if(currentAd != null){
            // type 6 is a full screen ad, which stops the refresh timer
            if(currentAd.getType() == Constants.FULLSCREEN_TYPE_AD)
            {
                // Once a full screen ad is shown the flag stays false, so no refresh timer is
                // scheduled again for this view.
                isNotFullScreenAd = false;
            }

            // Types 1, 2 and 6 use the image view and all others the MRAID view; only one of the
            // two static views stays set, which restoreState relies on.
            if(currentAd.getType() == Constants.TEXT_TYPE_AD || currentAd.getType() == Constants.PICTURE_TYPE_AD || currentAd.getType() == Constants.FULLSCREEN_TYPE_AD)
            {
                mraidView = null;
                imageView = new SelmeRixImageView();
                imageView.setData(handler, currentAd);
                imageView.setPlacementType(placementType);
                imageView.loadAd();
                removeAllViews();
                addView(imageView);
            }else{

                imageView = null;
                mraidView = new SelmeRixMraidView();
                mraidView.loadAd(handler, currentAd);
                mraidView.setPlacementType(placementType);
                removeAllViews();
                addView(mraidView);
            }
            addView(new CopyRightsTextView());
        }
    }

    /**
     * Takes the first ad off the shared queue and shrinks the queue by one, e.g. three ads leave
     * two; the last one sets the queue to null so the next request fetches again. Returns null
     * when the queue is empty.
     */
    private AdDto getDisplayAd() {
        AdDto adDto = null;
        AdDto[] temp = null;
        if (globalAdDto != null) {
            adDto = globalAdDto[0];
            if (globalAdDto.length > 1) {
                temp = globalAdDto;
                globalAdDto = new AdDto[temp.length - 1];
                System.arraycopy(temp, 1, globalAdDto, 0, globalAdDto.length);
                temp = null;
            } else {
                globalAdDto = null;
            }
        }
        return adDto;
    }

    private int updateData(AdDto[] pAdDto) {
        globalAdDto = pAdDto;
        return -1;
    }

    private void requestNewAd() {
        // A current ad is shown again instead of being replaced; only a refresh tick clears it.
        if (currentAd == null) {
            if (globalAdDto != null) {
                currentAd = getDisplayAd();
                // Display goes through the handler so views are built on the thread that owns the
                // handler, not the timer or request thread.
                handler.sendEmptyMessage(Constants.DISPLAY_AD);
            } else {
                requestThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Setting this flag before updateWindowStatus(false) cancels any running
                        // timer and keeps a new one from being scheduled until the request ends
                        // and the flag is set back.
                        isNotDataRequesting = false;
                        updateWindowStatus(false);
                        try {
                            IAdsHandler iAdHandler = new Ads(ObjectMaintain.context);
                            updateData(iAdHandler.getAds());
                            currentAd = getDisplayAd();
                            // Results are posted to the handler because this runs on a background
                            // thread and must not touch views directly.
                            if (handler != null) {
                                if (currentAd != null) {
                                    handler.sendEmptyMessage(Constants.DISPLAY_AD);
                                } else {
                                    handler.sendEmptyMessage(Constants.NO_AD_TO_DISPLAY);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logMessage(null, Log.INFO, " New Ad Refresh Error "
                                    + e.toString());
                            if (handler != null) {
                                handler.sendEmptyMessage(Constants.NO_AD_TO_DISPLAY);
                            }
                        }
                        // The next schedule starts with a full period after every request,
                        // successful or not, before the timer is restarted.
                        adRefreshDelayTime = delayTime;
                        isNotDataRequesting = true;
                        updateWindowStatus(true);
                    }
                }, "SelmeRixAdRequest");
                requestThread.start();
            }
        } else {
            Logger.logMessage(null, Log.DEBUG, "Suspended Ad Display");
            // Display the current ad again
            if(handler != null){
                handler.sendEmptyMessage(Constants.DISPLAY_AD);
            }
        }
    }

    // This method will be called anytime there's any event that changes the
    // window (loss focus, phone gets called, phone shut off, etc.)
    public synchronized void updateWindowStatus(boolean pIsStarting) {
        if (pIsStarting) {
            // Do not schedule refreshing while an ad request is running, a timer is already
            // scheduled, a full screen ad is shown or no view has read the refresh period yet
            if (isNotDataRequesting && adTimer == null && isNotFullScreenAd && delayTime > 0) {
                adTimer = new Timer();
                timerStartingTime = System.currentTimeMillis();
                Logger.logMessage(null, Log.DEBUG, "Elapsed Time " + adRefreshDelayTime + " delaytime "
                        + delayTime);
                // Schedule Timer to start displaying Refreshed Ads
                adTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.logMessage(null, Log.DEBUG, "Refreshing ad ...");
                        // A tick that arrives during a running request is skipped so the ad being
                        // fetched is not cleared from under it.
                        if (isNotDataRequesting) {
                            // Clearing the current ad makes requestNewAd take the next queued ad
                            // or fetch a new batch instead of showing the same ad again.
                            currentAd = null;
                            if (isNotFullScreenAd) {
                                requestNewAd();
                            }
                        }
                    }
                }, adRefreshDelayTime, delayTime);
            }
        } else {
            if (adTimer != null) {
                long endTime = System.currentTimeMillis();
                Logger.logMessage(null, Log.DEBUG, "Stopping refresh timer ...");
                adTimer.cancel();
                adTimer = null;
                // The remaining delay is kept so the next schedule resumes where this one stopped;
                // e.g. with a 30000 ms period stopped after 12000 ms, the next first run waits
                // 18000 ms. Below 10 ms, including negative values when a run already passed, the
                // full period is used instead.
                adRefreshDelayTime = delayTime - (endTime - timerStartingTime);
                if(adRefreshDelayTime < 10){
                    adRefreshDelayTime = delayTime;
                }
                // Interrupt a running ad request, unless it is the request thread stopping the timer
                if (requestThread != null) {
                    if (requestThread.isAlive() && requestThread != Thread.currentThread()) {
                        requestThread.interrupt();
                    }
                }
            }
        }
    }

    /**
     * Handler for the messages sent by this view and the ad views it displays
     */
    protected final Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case Constants.DISPLAY_AD: {
                    showAd();
                    break;
                }
                case Constants.NO_AD_TO_DISPLAY: {
                    if (iInterstitialListener != null) {
                        iInterstitialListener.OnAdFaileTODisplay();
                    }
                    break;
                }
                case Constants.ON_CLOSE_CLICK: {
                    if (iInterstitialListener != null) {
                        iInterstitialListener.OnAdClosed();
                    }
                    break;
                }
                case Constants.ON_AD_LOADED: {
                    if (iInterstitialListener != null) {
                        iInterstitialListener.OnAdLoaded();
                    }
                    break;
                }
                case Constants.ON_AD_LOAD_FAILED: {
                    if (iInterstitialListener != null) {
                        iInterstitialListener.onAdFaileToLoad();
                    }
                    break;
                }
                case Constants.ENABLE_REFRESH: {
                    updateWindowStatus(true);
                    break;
                }
                case Constants.DISABLE_REFRESH: {
                    updateWindowStatus(false);
                    break;
                }
                case Constants.ON_CLICK: {
                    setVisibility(VISIBLE);
                    if (iInterstitialListener != null) {
                        iInterstitialListener.OnAdClicked();
                    }
                    onClick();
                    break;
                }
                case Constants.SEND_AD_CLICK_TRACKING: {
                    if (currentAd != null) {
                        updateAction(currentAd.getTrackingUrl());
                    }
                    break;
                }
                case Constants.SEND_AD_CLOSE_TRACKING: {
                    if (currentAd != null) {
                        updateAction(currentAd.getCloseTrackingURl());
                    }
                    break;
                }
            }
        }
    };

    public void updateAction(final String pUrl) {
        // The tracking call is a blocking network request, so it runs on the notify thread.
        notifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IAdsHandler iAdHandler = new Ads(ObjectMaintain.context);
                    iAdHandler.sendCallBack(pUrl);
                } catch (Exception e) {
                    Logger.logMessage(null, Log.INFO, " Ad Tracking Error " + e.toString());
                }
            }
        }, "SelmeRixAdNotify");
        notifyThread.start();
    }


}
