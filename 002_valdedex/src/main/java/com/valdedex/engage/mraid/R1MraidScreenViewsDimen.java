/*
 * Holds one shared set of pixel measurements for the ad container, screen, WebView and root view,
 * and hands them back as Rect objects, converted to dps where a Context is given. Callers get the
 * single instance from getMraidScreenViewDimen, store sizes into it, then read rectangles, so
 * every reader sees the last values written.
 */
package com.valdedex.engage.mraid;

import android.content.Context;
import android.graphics.Rect;

import com.valdedex.engage.utils.R1Utils;

/**
 * This class is responsible to return dimensions and positions of the ad container, root view, WebView and the ScreenRect in dps and in pixels.
 */
public final class R1MraidScreenViewsDimen {


    /**
     * These fields are package-visible, so same-package code fills them; any not yet assigned stay
     * zero and give zero-sized rects.
     */
    protected int adContainerXinPx;
    protected int adContainerYinPx;
    protected int adContainerWidth;
    protected int adContainerHeight;
    protected int screenWidthInPx;
    protected int screenHeightInPx;
    protected int webViewXinPx;
    protected int webViewYInPx;
    protected int webViewWidthInPx;
    protected int webViewHeightInPx;

    protected int rootViewXinPx;
    protected int rootViewYinPx;
    protected int rootViewWidthInPx;
    protected int rootViewHeightinPx;

    private static R1MraidScreenViewsDimen r1MraidScreenViewsDimen;

    /**
     * Creates the shared instance lazily; synchronization keeps two first callers from building
     * separate copies.
     */
    public static synchronized R1MraidScreenViewsDimen getMraidScreenViewDimen() {
        if (r1MraidScreenViewsDimen == null) {
            r1MraidScreenViewsDimen = new R1MraidScreenViewsDimen();
        }
        return r1MraidScreenViewsDimen;
    }

    /**
     * Only setter here; the argument order is width, then height.
     */
    public void setScreenDimenInPx(int width, int height) {
        screenHeightInPx = height;
        screenWidthInPx= width;

    }

    //returns Rect
    public Rect getAdContainerInDps(Context context){
        // Each edge is converted separately, so right is converted left plus converted width:
        // x=100px and width=300px give dp(100)+dp(300), not dp(400).
        Rect adContainerRect = new Rect();
        adContainerRect.left=R1Utils.convertPixelsToDp(adContainerXinPx,context);
        adContainerRect.top=R1Utils.convertPixelsToDp(adContainerYinPx, context);
        adContainerRect.right=adContainerRect.left+R1Utils.convertPixelsToDp(adContainerWidth,context);
        adContainerRect.bottom=adContainerRect.top+R1Utils.convertPixelsToDp(adContainerHeight,context);
        return adContainerRect;
    }

    public Rect getScreenRectInDps(Context context){
        Rect screenRect = new Rect();
        // The screen rect is anchored at the origin, so only right and bottom come from the stored
        // size.
        screenRect.left=0;
        screenRect.top=0;
        screenRect.right= R1Utils.convertPixelsToDp(screenWidthInPx,context);
        screenRect.bottom=R1Utils.convertPixelsToDp(screenHeightInPx,context);
        return screenRect;
    }

    public Rect getRootViewRectInDps(Context context){
        Rect rootRect = new Rect();
        rootRect.left= R1Utils.convertPixelsToDp(rootViewXinPx,context);
        rootRect.top=R1Utils.convertPixelsToDp(rootViewYinPx,context);
        rootRect.right=rootRect.left+R1Utils.convertPixelsToDp(rootViewWidthInPx,context);
        rootRect.bottom=rootRect.top+R1Utils.convertPixelsToDp(rootViewHeightinPx,context);
        return rootRect;
    }

    /**
     * Stays in pixels and needs no Context; right is x plus width and bottom is y plus height, so
     * x=0 and width=1080 give right=1080.
     */
    public Rect getRootViewRectInPx(){
        Rect rootRect = new Rect();
        rootRect.left= rootViewXinPx;
        rootRect.top=rootViewYinPx;
        rootRect.right=rootViewXinPx+rootViewWidthInPx;
        rootRect.bottom=rootViewYinPx+rootViewHeightinPx;
        return rootRect;
    }

    public Rect getWebViewRectInDps(Context context){
        Rect webViewRect = new Rect();
        webViewRect.left= R1Utils.convertPixelsToDp(webViewXinPx,context);
        webViewRect.top=R1Utils.convertPixelsToDp(webViewYInPx,context);
        webViewRect.right=webViewRect.left+R1Utils.convertPixelsToDp(webViewWidthInPx,context);
        webViewRect.bottom=webViewRect.top+R1Utils.convertPixelsToDp(webViewHeightInPx,context);
        return webViewRect;
    }


}
