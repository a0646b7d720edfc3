/*
 * Hosts one mini-program page inside a swipe-back container: a navigation bar with the shared
 * capsule, an optional top or bottom tab bar, a lazily added more menu, a cover layer, and a web
 * layout that holds one PageView per tab or a single PageView for a non-tab path. Route calls (app
 * launch, relaunch, redirect, navigate, switch tab) set currentPagePath and currentPage, then
 * restyle the status bar, navigation bar, capsule and orientation from AppConfig before the
 * matching PageView loads. Events from the pages come back through onInvoke and onPublish. Service
 * and HTML events go into pages by web view id. Colors and titles changed at runtime are cached
 * per path, so returning to a path restores them. Tab switches wait until the first
 * DOMContentLoaded has settled.
 */
package com.syvonix.lib.applet.bridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.WebApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.AppletManager;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.queue.FinAppletApiEvent;
import com.syvonix.lib.applet.main.queue.FinAppletApiEventHandler;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.NavigationBarColors;
import com.syvonix.lib.applet.page.view.TabBarView;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuView;
import com.syvonix.lib.applet.page.view.refresh.ChrysanthemumView;
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader;
import com.syvonix.lib.applet.page.view.refresh.RefreshHeader;
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager;
import com.syvonix.lib.applet.page.view.webview.BaseWebView;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout;
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler;
import com.syvonix.lib.applet.service.ServiceView;
import com.syvonix.lib.applet.ui.swipeback.PageLifecycleHelper;
import com.syvonix.lib.applet.ui.swipeback.SwipeBackContainer;
import com.syvonix.lib.applet.ui.util.BitmapUtils;
import com.syvonix.lib.applet.ui.util.ContextKt;
import com.syvonix.lib.applet.ui.util.DeviceMetricsUtil;
import com.syvonix.lib.applet.utils.ActivityUtils;
import com.syvonix.lib.applet.utils.ColorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for its web views, for its tab bar clicks, and as the PageCallback that every
 * PageView it creates reports invoke and publish events to.
 */
public class AppPage extends SwipeBackContainer implements BaseWebView.WebViewEventListener,
        TabBarView.TabBarListener, PageView.PageCallback {

    private NavigationBar navigationBar;

    private RelativeLayout pageLayout;

    /**
     * Read once from VConsoleManager.canShowConsole. Every step that moves, hides or restyles the
     * shared vConsole view is skipped when this is false.
     */
    private final boolean capsuleEnabled;

    private FrameLayout webLayout;

    /**
     * The PageView now shown. createPageCore also assigns it, so right after tab setup it points
     * at the last tab's page until showPageByPath picks the page that matches the path.
     */
    private PageView currentPage;

    /**
     * Set by onPageHidden and cleared by onPageShown. While true, a running navigation bar
     * animation stops updating the status bar and skips its end-of-animation restyling.
     */
    private boolean pageHidden = false;

    /**
     * The color animation started by animateNavigationBar. It is cancelled before a new one
     * starts, so only one animation drives the bar at a time.
     */
    private ValueAnimator navAnimator;

    /**
     * Route path of the shown page, possibly with a query. It is the key for navColorCache and
     * navTitleCache and the argument of most style lookups, so it must be updated before
     * restyling.
     */
    private String currentPagePath;

    private final FinAppHomeActivity hostActivity;

    private TabBarView tabBarView;

    private FrameLayout coverLayout;

    private PageLifecycleHelper lifecycleHelper;

    /**
     * Message for showConfirmDialog. While it is null the dialog is not shown.
     */
    private String dialogMessage = null;

    private final CapsuleView capsuleView;

    private final IAppletProcessHandler processHandler;

    private final FinAppConfig finAppConfig;
    private final AppConfig appConfig;
    private final WebApisManager apiHandler;
    private final ServiceView serviceBridge;
    private final OnEventListener eventListener;
    /**
     * Per-path colors written by animateNavigationBar. The two color getters read this before
     * falling back to AppConfig, so a runtime color change survives switching away and back.
     */
    private final Map<String, NavigationBarColors> navColorCache;
    /**
     * Supplied by the owner of the page stack. It decides whether this page is the top page, which
     * controls the back button, the home button and the slide-to-close gesture.
     */
    private final TopPageChecker topPageChecker;
    private final MoreMenuView moreMenuView;
    /**
     * The more menu view is added to pageLayout on the first more-button click only. Until then
     * updateMoreMenuPosition has no layout params to change.
     */
    private boolean moreMenuAdded;
    /**
     * Becomes true one second after the first DOMContentLoaded publish. Until then a tab click
     * only selects the tab and reports the tap without switching the shown page.
     */
    private boolean domContentLoaded;
    /**
     * Titles set at runtime through setNavigationBarTitle, keyed by path. applyNavigationBarConfig
     * prefers them over the configured title text.
     */
    private final Map<String, String> navTitleCache;

    public AppPage(FinAppHomeActivity activity,
                   String pagePath, FinAppConfig finAppConfig, AppConfig appConfig,
                   WebApisManager apiHandler,
                   ServiceView serviceBridge,
                   OnEventListener eventListener,
                   TopPageChecker topPageChecker,
                   String query) {
        // The fields are all assigned before initView runs, because initView reads capsuleView and
        // appConfig and creates PageViews that receive serviceBridge, apiHandler and
        // eventListener.
        super(activity);
        this.hostActivity = activity;
        // The capsule view belongs to the applet container and is shared. Each page re-attaches it
        // to its own navigation bar when it is styled.
        this.capsuleView = hostActivity.finAppletContainer.getCapsuleView();
        this.finAppConfig = finAppConfig;
        this.appConfig = appConfig;
        this.apiHandler = apiHandler;
        this.serviceBridge = serviceBridge;
        this.eventListener = eventListener;
        this.topPageChecker = topPageChecker;
        this.navColorCache = new HashMap<>();
        this.navTitleCache = new HashMap<>();
        this.processHandler = FinAppProcessClient.INSTANCE.getAppletProcessHandler();
        this.moreMenuView = MoreMenuView.Companion.create(getContext());
        capsuleEnabled = VConsoleManager.Companion.canShowConsole(activity);

        initView(activity, pagePath, query);

        // While the current page has a container open, a swipe-back gesture closes that container
        // instead of the whole page.
        setSwipeBackInterceptCallback(new SwipeBackInterceptCallback() {
            @Override
            public boolean shouldIntercept() {
                return currentPage != null && currentPage.isContainerShownState();
            }

            @Override
            public void onIntercept() {
                if (currentPage != null) {
                    currentPage.closeContainer();
                }
            }
        });
    }

    public boolean isCurrentTabPage() {
        return isTabPagePath(currentPagePath);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));

        // Only the top page hides its back button here. Its gesture follows the UIConfig flag, and
        // a missing UIConfig leaves the gesture enabled.
        if (topPageChecker.isTopPage(this)) {
            navigationBar.hideBackButton(false);
            FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
            setEnableGesture(uiConfig == null || !uiConfig.isDisableSlideCloseAppletGesture());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));

        // Hides any soft keyboard tied to this window so it does not stay open after the page
        // leaves the screen.
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Unregisters the lifecycle helper that initContentView registered, so each attach cycle
        // does not keep a stale helper.
        removeLifecycleHelper(lifecycleHelper);
    }

    /**
     * 隐藏更多菜单并当前webview能处理返回则执行back
     */
    public boolean handleBackPress() {
        // An open more menu takes the back press first. Only when it is closed is the current page
        // asked to close a shown container; false lets the caller handle back itself.
        if (moreMenuView.isShown()) {
            moreMenuView.toggle();
            return true;
        }
        return currentPage != null && currentPage.closePageContainerIfShown();
    }

    public void onMoreButtonClicked() {
        // Clicks are ignored until the page web view reports ready, so the menu never opens over a
        // page that has not finished loading.
        if (!currentPage.getPageWebView().isReady()) {
            return;
        }
        ActivityUtils.hideSoftInput(hostActivity, null);
        IAppletProcessHandler handler = processHandler;
        // The process handler can take over the click. When it returns true, the built-in menu is
        // neither added nor toggled.
        if (handler != null
                && handler.onNavigationBarMoreButtonClicked(hostActivity, appConfig.getAppId())) {
            return;
        }
        // addMoreMenu adds the view only once, so repeated clicks just toggle the same menu.
        addMoreMenu();
        moreMenuView.toggle();
    }

    /**
     * Runs when the page above this one is popped. The current page is told it was reached by
     * "navigateBack" and re-announces DOM loaded. The status bar and orientation are restored for
     * this path, because the popped page may have changed them.
     */
    public void navigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        if (currentPage != null) {
            currentPage.setOpenType("navigateBack");
            currentPage.onDomContentLoaded();
        }
        applyNavigationBarStyle(currentPagePath);
        setRequestedOrientation(currentPagePath);
    }

    @Override
    public void setEnableGesture(boolean enableGesture) {
        if (enableGesture) {
            if (topPageChecker.isTopPage(this)) {
                FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
                super.setEnableGesture(uiConfig == null || !uiConfig.isDisableSlideCloseAppletGesture());
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        // The title is cached under the current path, so applyNavigationBarConfig puts it back
        // when this path is shown again, for example after switching tabs.
        navTitleCache.put(currentPagePath, title);
        navigationBar.setTitle(title);
    }

    public void hideNavigationBarLoading() {
        navigationBar.hideLoading();
    }

    public void showForwardMenu() {
        moreMenuView.setShowForwardMenuByAppletApi(true);
    }

    public void hideForwardMenu() {
        moreMenuView.setShowForwardMenuByAppletApi(false);
    }

    /**
     * Params come from an "enablePullDownRefresh" invoke. Empty params, or no ids, enable refresh
     * on the current page; otherwise each listed page is enabled.
     */
    private void enablePullDownRefresh(String json) {
        dispatchWebViewIds(json,
                new Function0<Void>() {
                    @Override
                    public Void invoke() {
                        startPullDownRefreshOnPage();
                        return null;
                    }
                },
                new Function1<Integer, Void>() {
                    @Override
                    public Void invoke(Integer id) {
                        startPullDownRefresh(id);
                        return null;
                    }
                }
        );
    }

    private void disablePullDownRefresh(String json) {
        dispatchWebViewIds(json,
                new Function0<Void>() {
                    @Override
                    public Void invoke() {
                        stopPullDownRefreshOnPage();
                        return null;
                    }
                },
                new Function1<Integer, Void>() {
                    @Override
                    public Void invoke(Integer id) {
                        stopPullDownRefresh(id);
                        return null;
                    }
                }
        );
    }

    // Runs onEach for every id in the "webviewIds" array, or onEmpty when there is none
    private void dispatchWebViewIds(String json, Function0<Void> onEmpty, Function1<Integer, Void> onEach) {
        if (TextUtils.isEmpty(json)) {
            onEmpty.invoke();
            return;
        }
        try {
            JSONArray webViewIds = new JSONObject(json).optJSONArray("webviewIds");
            if (webViewIds == null) {
                onEmpty.invoke();
                return;
            }
            int length = webViewIds.length();
            if (length < 1) {
                onEmpty.invoke();
                return;
            }
            for (int i = 0; i < length; i++) {
                // A non-numeric entry is passed on as -1, and the handler then looks for a page
                // with that id.
                onEach.invoke(webViewIds.optInt(i, -1));
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, before any onEach has run, so a
            // parse error leads to exactly one onEmpty call.
            e.printStackTrace();
            onEmpty.invoke();
        }
    }

    /**
     * Turns refresh on for the page whose web view has this id, without starting a refresh.
     * Unknown ids are ignored.
     */
    private void startPullDownRefresh(int id) {
        PageView page = getPageViewById(id);
        if (page == null) {
            return;
        }
        page.enablePullDownRefresh();
    }

    /**
     * 启动下拉刷新
     *
     * @return true表示成功
     */
    public boolean startPullDownRefreshIndicator() {
        PageView currentPage = this.currentPage;
        if (currentPage == null) {
            return false;
        }

        // A refresh starts only on an enabled page that is not already refreshing. The result is
        // still true whenever a current page exists, so true means "a page was found", not "a
        // refresh started".
        if (currentPage.isEnabled() && !currentPage.finRefreshLayout.isRefreshing()) {
            currentPage.finRefreshLayout.setRefreshing(true);
        }
        return true;
    }

    /**
     * 停止下拉刷新
     *
     * @return true表示成功
     */
    public boolean stopPullDownRefreshIndicator() {
        PageView currentPage = this.currentPage;
        if (currentPage == null) {
            return false;
        }

        // Finishing is skipped when no refresh is running. As in the start method, true only means
        // a current page exists.
        if (currentPage.finRefreshLayout.isRefreshing()) {
            this.currentPage.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    /**
     * 停止下拉刷新
     *
     * @param id WebView ID
     * @return true表示成功
     */
    public boolean stopPullDownRefreshById(int id) {
        // Same as stopPullDownRefreshIndicator, but for the page whose web view has the given id;
        // false when no page matches.
        PageView page = getPageViewById(id);
        if (page == null) {
            return false;
        }

        if (page.finRefreshLayout.isRefreshing()) {
            page.finRefreshLayout.finishRefresh();
        }
        return true;
    }

    /**
     * The configured style is changed only in one case. When it is "custom" and the current page
     * shows its HTML web layer, "default" is returned so a real bar with a back button covers the
     * HTML view. Note that the visibility check uses currentPage even when path names another
     * page.
     */
    private String resolveNavigationStyle(String path) {
        String style = appConfig.getNavigationStyle(path);
        if (currentPage != null && currentPage.isHtmlWebVisible() && "custom".equals(style)) {
            return "default";
        }
        return style;
    }

    /**
     * Matches on the URI path alone, ignoring the query: "pages/a?x=1" finds the page tagged
     * "pages/a?y=2". Every child is cast to PageView, and pages with no tag are skipped.
     */
    private PageView findPageViewByPath(String path) {
        final int N = webLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            PageView page = (PageView) webLayout.getChildAt(i);
            Object tag = page.getPageWebView().getTag();
            if (tag != null) {
                String curFilePath = Uri.parse(path).getPath();
                String tof = tag.toString();
                String urlFilePath = Uri.parse(tof).getPath();
                if (TextUtils.equals(curFilePath, urlFilePath)) {
                    return page;
                }
            }
        }
        return null;
    }

    public int getNavigationBarBackgroundColor(String path) {
        // The starting value marks "no cached color". Any cached value replaces it, and if it is
        // still unchanged the configured color is used.
        int navCacheBackgroundColor = -0x7FFFFFFF;
        if (navColorCache != null && navColorCache.containsKey(path)) {
            NavigationBarColors navigationBarColors = navColorCache.get(path);
            if (navigationBarColors != null) {
                navCacheBackgroundColor = navigationBarColors.getBackgroundColor();
            }
        }
        if (navCacheBackgroundColor == -0x7FFFFFFF) {
            String colorString =
                    appConfig.getNavigationBarBackgroundColor(getContext(), path);
            // Config names are mapped before parsing. "black" gives #000000. "white", or any other
            // string not starting with "#" (such as "red"), gives #ffffff. A null string reaches
            // parseColor unchanged.
            if ("black".equals(colorString)) {
                colorString = "#000000";
            } else if ("white".equals(colorString) || (colorString != null && !colorString.startsWith("#"))) {
                colorString = "#ffffff";
            }

            navCacheBackgroundColor = ColorUtils.parseColor(colorString);
        }
        return navCacheBackgroundColor;
    }

    public int getNavigationBarTextColor(String path) {
        int navCacheTextColor = -0x7FFFFFFF;
        if (navColorCache != null && navColorCache.containsKey(path)) {
            NavigationBarColors navigationBarColors = navColorCache.get(path);
            if (navigationBarColors != null) {
                navCacheTextColor = navigationBarColors.getTextColor();
            }
        }
        // Unlike the background, only "black" and "white" are mapped here. Any other configured
        // string goes to parseColor as it is.
        if (navCacheTextColor == -0x7FFFFFFF) {
            String colorString = appConfig.getNavigationBarTextStyle(getContext(), path);
            if ("black".equals(colorString)) {
                colorString = "#000000";
            } else if ("white".equals(colorString)) {
                colorString = "#ffffff";
            }
            navCacheTextColor = ColorUtils.parseColor(colorString);
        }
        return navCacheTextColor;
    }

    public boolean isCurrentPageDefaultStyle() {
        return isDefaultNavigationStyle(currentPagePath);
    }

    public void onAppLaunch(String url) {
        FinAppTrace.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), url));
        // For a tab path, the matching tab page is shown and the others are hidden. 100 ms later,
        // preloading of the other tab pages starts at child 0 with the "appLaunch" open type. A
        // non-tab path goes through the posted loadUrl.
        if (isTabPagePath(url)) {
            showPage(url, "appLaunch");

            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, false);
                }
            }, 100);
        } else {
            loadUrl(url, "appLaunch");
        }

        // The back-to-home button is turned off after any launch, tab or not.
        appConfig.setShowBackToHomePage(false);
    }

    public void onReLaunch(String url) {
        FinAppTrace.d("Page", String.format("Page route onReLaunch view@%s onReLaunch(%s)",
                getWebViewId(), url));
        // Same as app launch, except that preloading passes cleanCache, so in non-preload mode the
        // tab pages reload with "reLaunch".
        if (isTabPagePath(url)) {
            showPage(url, "reLaunch");

            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, true);
                }
            }, 100);
        } else {
            loadUrl(url, "reLaunch");
        }

        // Only a relaunch to the root path clears the back-to-home flag; any other relaunch leaves
        // it as it was.
        if (appConfig.isRootPath(url)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    public void onRedirectTo(String url) {
        FinAppTrace.d("Page", String.format("Page route onRedirectTo view@%s, url:%s",
                getWebViewId(), url));
        // A redirect replaces the page content with a non-tab route, so the tab bar is hidden
        // rather than left pointing at a tab.
        if (tabBarView != null) {
            tabBarView.setVisibility(View.GONE);
        }
        loadUrl(url, "redirectTo");
    }

    public void onNavigateTo(String url) {
        FinAppTrace.d("Page", String.format("Page route onNavigateTo view@%s, url:%s",
                getWebViewId(), url));
        loadUrl(url, "navigateTo");
    }

    /**
     * Despite its name this only colors the system status bar (or goes full screen) through
     * applyNavigationBarColors. The navigation bar view itself is styled in
     * applyNavigationBarConfig.
     */
    public void applyNavigationBarStyle(String path) {
        int navCacheTextColor = getNavigationBarTextColor(path);
        int navCacheBackgroundColor = getNavigationBarBackgroundColor(path);
        applyNavigationBarColors(path, navCacheTextColor, navCacheBackgroundColor);
    }

    public void onSwitchTab(String pagePath) {
        showPage(pagePath, "switchTab");
    }

    public void onPageHidden() {
        // Marks the page hidden first, so a running bar animation stops touching the status bar,
        // then pauses the current page's video.
        pageHidden = true;
        currentPage.pauseVideoPlayer();
    }

    public void onPageShown() {
        pageHidden = false;
        // The shared capsule may have been restyled by another page, so its style, buttons and
        // visibility are reapplied for this path.
        applyPageChromeStyle(currentPagePath);

        if (capsuleEnabled) {
            VConsoleManager vConsoleManager = hostActivity.finAppletContainer.getVConsoleManager();
            View vConsoleView = vConsoleManager.getView();
            ViewParent parent = vConsoleView.getParent();
            // The vConsole view is shared between pages, and a view can have only one parent. When
            // it sits in another page it is detached first, then re-added below this page's
            // navigation bar with the current navigation style.
            if (parent != pageLayout) {
                applyCapsuleState(vConsoleManager);
                if (parent != null) {
                    ((ViewGroup) parent).removeView(vConsoleView);
                }
                String navStyle = navigationBar.getNavigationStyle();
                if (navStyle != null) {
                    vConsoleManager.setNavigationStyle(navStyle);
                }
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
                pageLayout.addView(vConsoleView, layoutParams);
            }
        }

        currentPage.resumeVideoPlayer();
    }

    @Override
    public void onTabItemClick(int position, TabItemInfo tabItemInfo) {
        if (tabItemInfo == null) {
            return;
        }
        String pagePath = tabItemInfo.pagePath;
        // Before the first load settles, the click only selects the tab and reports the tap.
        // onPublish later queues the switch if the selected tab differs from the shown path, so
        // the page change is deferred rather than lost.
        if (!domContentLoaded) {
            if (tabBarView != null) {
                tabBarView.selectTab(pagePath, position);
                emitTabItemTap(position, tabItemInfo);
            }
            return;
        }
        // The switch is queued as a "switchTab" API event. The event handler and the fallback
        // function both show the tab page and then report the tap, so whichever one runs gives the
        // same result.
        hostActivity.finAppletContainer.addApiEvent(new FinAppletApiEvent(
                        "switchTab",
                        pagePath,
                        false,
                        new FinAppletApiEventHandler() {
                            @Override
                            public boolean handle(FinAppletApiEvent event) {
                                showPageByPath(pagePath, "switchTab", position);
                                emitTabItemTap(position, tabItemInfo);
                                return true;
                            }
                        }),
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        showPageByPath(pagePath, "switchTab", position);
                        emitTabItemTap(position, tabItemInfo);
                        return null;
                    }
                });
    }

    public boolean hasPageViewFor(String url) {
        // Only a page that is now showing a tab route can own more than one PageView, so any other
        // page answers false without searching.
        if (appConfig.isTabPage(currentPagePath)) {
            return (findPageViewByPath(url) != null);
        } else {
            return false;
        }
    }

    /**
     * Delivers the event to each child PageView whose web view id is listed. The inner break stops
     * after the first match, so an id listed twice still delivers once per page. A null or empty
     * list delivers nothing.
     */
    public void subscribeHandler(String event, String data, int[] webViewIds) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, data));
        if (webViewIds == null || webViewIds.length == 0) {
            return;
        }

        final int N = webLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            PageView page = (PageView) webLayout.getChildAt(i);
            FinWebView finWebView = page.getPageWebView();
            for (int webViewId : webViewIds) {
                if (webViewId == finWebView.getViewId()) {
                    publishToPage(page, event, data);
                    break;
                }
            }
        }
    }

    /**
     * Builds the tap payload and sends it to the service with the current web view id. Example:
     * index 1, path "pages/b.html", text "B" gives {"index":1,"pagePath":"pages/b","text":"B"}. On
     * the queued path the new page is already current when this runs.
     */
    private void emitTabItemTap(int index, TabItemInfo tabItemInfo) {
        JSONObject data = new JSONObject();
        try {
            data.put("index", index);
            data.put("pagePath", StringsKt.removeSuffix(tabItemInfo.pagePath, ".html"));
            data.put("text", tabItemInfo.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyServiceSubscribe("onTabItemTap", data.toString(), getWebViewId());
    }

    /**
     * Same id matching as subscribeHandler, but the event goes to each matched page's HTML web
     * layer instead of the page itself.
     */
    public void webSubscribeHandler(String event, String data, int[] webViewIds) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, data));
        if (webViewIds == null || webViewIds.length == 0) {
            return;
        }

        final int N = webLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            PageView page = (PageView) webLayout.getChildAt(i);
            FinWebView finWebView = page.getPageWebView();
            for (int webViewId : webViewIds) {
                if (webViewId == finWebView.getViewId()) {
                    dispatchWebEvent(page, event, data);
                    break;
                }
            }
        }
    }

    /**
     * The event is quoted, while data and callbackId are inserted as they are, so data must
     * already be a JS literal. Example: event "x", data {"a":1}, id 7 runs
     * javascript:FinChatJSBridge.subscribeHandler('x',{"a":1},7). Only the current page's HTML
     * layer gets it.
     */
    public void webSubscribeCallbackHandler(String event, String data, int callbackId, ValueCallback<String> callback) {
        if (currentPage != null) {
            FinAppTrace.d("Page",
                    String.format("page webSubscribeCallBackHandler('%s',%s,%s)", event, data, callbackId));
            String js = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", event, data, callbackId);
            currentPage.getHtmlWebLayout().evaluateJavascript(js, callback);
        }
    }

    /**
     * Walks the tab pages one child per call and skips the page whose tag equals the current path
     * exactly. The others are flagged as preloads and then either fully loaded, when AppletManager
     * preloading is off, or pre-loaded.
     */
    private void preloadPage(int index, boolean cleanCache) {
        if (index >= webLayout.getChildCount()) {
            return;
        }

        PageView page = (PageView) webLayout.getChildAt(index);
        Object tag = page.getPageWebView().getTag();
        if (tag != null && !TextUtils.equals(currentPagePath, tag.toString())) {
            page.setPreload(true);
            if (!AppletManager.Companion.isPreloadEnabled()) {
                page.loadPage(cleanCache ? "reLaunch" : "appLaunch");
            } else {
                page.preload();
            }
        }

        // Each next child is scheduled 100 ms after the previous one. With three tabs and a launch
        // delay of 100 ms, children 0, 1 and 2 are handled about 100, 200 and 300 ms after launch.
        final int next = index + 1;
        if (next < webLayout.getChildCount()) {
            webLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(next, cleanCache);
                }
            }, 100);
        }
    }

    private void dispatchWebEvent(PageView page, String event, String data) {
        if (page == null) {
            return;
        }
        page.notifyHtmlWebSubscribe(event, data);
    }

    private int getViewIdOf(BaseWebView webView) {
        // 0 stands for "no web view"; getWebViewId also returns 0 when there is no current page.
        return webView != null ? webView.getViewId() : 0;
    }

    /**
     * The callback is registered on the current page only. When there is no current page it is
     * never registered.
     */
    public void callPageHandler(String handler, final ICallback callback) {
        if (currentPage == null) {
            return;
        }

        currentPage.registerNativeCallback(handler, callback);
    }

    public void publishToPage(PageView page, String event, String params) {
        if (page == null) {
            return;
        }

        page.notifySubscribeHandler(event, params);
    }

    public void loadUrl(String url, String openType) {
        FinAppTrace.d("Page",
                String.format("loadUrl(%s, %s) view@%s", url, openType, getWebViewId()));
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The path is updated at once so later calls see the new route. Styling and loading run on
        // the next message loop pass, and the posted runnable reads currentPagePath when it runs,
        // so two quick loadUrl calls both style and load the later path.
        currentPagePath = url;
        post(new Runnable() {
            @Override
            public void run() {
                applyPageStyle(currentPagePath, openType);
            }
        });
    }

    public void animateNavigationBar(String frontColor, final String backgroundColor, int duration,
                                     String timingFunction) {
        if (navAnimator != null) {
            navAnimator.cancel();
        }
        int titleTextColor = ColorUtils.parseColor(frontColor);
        int backgroundColorInt = ColorUtils.parseColor(backgroundColor);
        // Non-default styles and durations of zero or less skip the animation: the colors are set
        // directly and cached for this path. The capsule turns "light" only for exactly "#ffffff"
        // ("#FFFFFF" gives "dark"), and the status bar is then reapplied from the cache.
        if (!isDefaultNavigationStyle(currentPagePath) || duration <= 0) {
            navigationBar.setTitleTextColor(titleTextColor);
            navigationBar.setBackgroundColor(backgroundColorInt);
            if ("#ffffff".equals(frontColor)) {
                capsuleView.setButtonStyle("light");
            } else {
                capsuleView.setButtonStyle("dark");
            }
            NavigationBarColors colors =
                    new NavigationBarColors(titleTextColor, backgroundColorInt);
            navColorCache.put(currentPagePath, colors);
            applyNavigationBarStyle(currentPagePath);
            return;
        }
        // Start colors come from the path's cached colors when present, so a cancelled animation's
        // last frame becomes the start of the next one. Otherwise they come from config, where the
        // text style "white" starts at -1, which equals Color.WHITE.
        NavigationBarColors oldColors = navColorCache.get(currentPagePath);
        int fromTitleTextColor;
        if (oldColors != null) {
            fromTitleTextColor = oldColors.getTextColor();
        } else {
            fromTitleTextColor = "white".equals(appConfig.getNavigationBarTextStyle(getContext(),
                    currentPagePath)) ? -1 : Color.BLACK;
        }
        // A fresh colors object is cached before the animation starts and is updated on every
        // frame, so the color getters return the in-between colors while it runs. Its placeholder
        // white values are overwritten before start.
        final NavigationBarColors colors = new NavigationBarColors(Color.WHITE, Color.WHITE);
        navColorCache.put(currentPagePath, colors);
        colors.setTextColor(fromTitleTextColor);
        PropertyValuesHolder titleTextHolder = PropertyValuesHolder
                .ofInt("titleTextColor", fromTitleTextColor, titleTextColor);
        titleTextHolder.setEvaluator(new ArgbEvaluator());
        int fromBackgroundColor;
        if (oldColors != null) {
            fromBackgroundColor = oldColors.getBackgroundColor();
        } else {
            fromBackgroundColor = ColorUtils.parseColor(appConfig.getNavigationBarBackgroundColor(
                    getContext(), currentPagePath));
        }
        colors.setBackgroundColor(fromBackgroundColor);
        PropertyValuesHolder bgColorHolder = PropertyValuesHolder
                .ofInt("backgroundColor", fromBackgroundColor, backgroundColorInt);
        bgColorHolder.setEvaluator(new ArgbEvaluator());
        // ObjectAnimator drives the "titleTextColor" and "backgroundColor" properties through the
        // bar's matching int setters, and ArgbEvaluator blends each channel between the start and
        // end colors.
        navAnimator = ObjectAnimator
                .ofPropertyValuesHolder(navigationBar, titleTextHolder, bgColorHolder);
        navAnimator.setDuration(duration);
        navAnimator.setInterpolator(createInterpolator(timingFunction));
        navAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation == null) {
                    return;
                }
                int titleTextColor = (int) animation.getAnimatedValue("titleTextColor");
                int backgroundColor = (int) animation.getAnimatedValue("backgroundColor");
                colors.setTextColor(titleTextColor);
                colors.setBackgroundColor(backgroundColor);

                // The status bar follows each frame only while the page is shown and in portrait;
                // in landscape the window is full screen.
                if (!pageHidden && ContextKt.getScreenOrientation(hostActivity) == Configuration.ORIENTATION_PORTRAIT) {
                    DeviceMetricsUtil.setStatusBarColor(hostActivity, titleTextColor, backgroundColor);
                }
            }
        });
        navAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a normal end on a shown page, the capsule style is set from frontColor and
                // the status bar and home button are reapplied from the now final cached colors. A
                // cancelled animation skips this step.
                if (!pageHidden) {
                    if ("#ffffff".equals(frontColor)) {
                        capsuleView.setButtonStyle("light");
                    } else {
                        capsuleView.setButtonStyle("dark");
                    }
                    applyNavigationBarStyle(currentPagePath);
                    updateNavigationBarBack(currentPagePath);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        navAnimator.start();
    }

    /**
     * Linear scan over the child PageViews by their web view id. It returns null when nothing
     * matches, which callers turn into false or a no-op.
     */
    public PageView getPageViewById(int viewId) {
        final int N = webLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            PageView page = (PageView) webLayout.getChildAt(i);
            if (page.getPageWebView().getViewId() == viewId) {
                return page;
            }
        }
        return null;
    }

    public boolean hasPageViewId(int viewId) {
        return getPageViewById(viewId) != null;
    }

    /**
     * Shows or hides the page toast on the current page; false only when there is no current page.
     */
    public boolean notifyPageEvent(boolean show, String pageId) {
        if (currentPage == null) {
            return false;
        }

        currentPage.showToast(show, pageId);
        return true;
    }

    public boolean notifyPageEventById(int viewId, boolean show, String pageId) {
        PageView page = getPageViewById(viewId);
        if (page == null) {
            return false;
        }

        page.showToast(show, pageId);

        return true;
    }

    /**
     * Snapshots the HTML web view when the current page shows it, otherwise the page web view.
     */
    public Bitmap captureScreenshot(boolean async) {
        return BitmapUtils
                .snapshot(currentPage != null && currentPage.isHtmlWebVisible() ? currentPage
                        .getHtmlWebLayout().getWebView() : currentPage.getPageWebView(), async);
    }

    public void setTabBarItemText(int index, String text) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setItemText(index, text);
    }

    public void setTabBarItemVisible(int index, boolean visible) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setItemVisible(index, visible);
    }

    /**
     * Without a tab bar this does nothing. With one, hidden means GONE, so the tab bar gives up
     * its space.
     */
    public void setTabBarVisible(boolean visible, boolean animation) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTabBarItemIcons(String iconPath, String selectedIconPath, String text,
                                   String selectedText) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setItemIcons(iconPath, selectedIconPath, text, selectedText);
    }

    /**
     * Text (when not null) and icons of the tab at index.
     */
    public void setTabBarItem(int index, String text, String iconPath, String selectedIconPath) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setItemIcons(index, text, iconPath, selectedIconPath);
    }

    public void setTabBarStyle(String color, String selectedColor, String backgroundColor,
                               String borderStyle) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setStyle(color, selectedColor, backgroundColor, borderStyle);
    }

    public boolean isNavigationBarVisible() {
        return navigationBar.getVisibility() == View.VISIBLE;
    }

    /**
     * True while the page's HTML web view can go back.
     */
    public boolean canGoBack() {
        return isHtmlWebLayerShown();
    }

    public void setTabBarItemBadge(int index, String text, String color,
                                   String backgroundColor) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.setItemBadge(index, text, color, backgroundColor);
    }

    /**
     * A task for the native views of the page shown; without one the callback is not called.
     */
    public void invokeNativeViewTask(String params, ICallback callback) {
        if (currentPage != null) {
            currentPage.invokeNativeViewTask(params, callback);
        }
    }

    /**
     * Activity results go only to the current page's HTML web layer; they are dropped when there
     * is no current page.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentPage == null) {
            return;
        }
        currentPage.getHtmlWebLayout().onActivityResult(requestCode, resultCode, data);
    }

    public Boolean isMoreMenuShown() {
        if (moreMenuView != null) {
            return moreMenuView.isMenuShown();
        }
        return null;
    }

    public String getHtmlWebViewUrl() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getHtmlWebViewUrl();
    }

    public String getHtmlWebViewUserAgent() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getHtmlWebViewUserAgent();
    }

    public Pair<Integer, Integer> getSelectedTextRange() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getSelectedTextRange();
    }

    /**
     * Asks every child PageView, shown or hidden, to flush its pending app-route event.
     */
    public void refreshAllWebViews() {
        final int N = webLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            PageView page = (PageView) webLayout.getChildAt(i);
            page.flushAppRouteEvent();
        }
    }

    public boolean reloadPageById(int viewId) {
        PageView pageView = getPageViewById(viewId);
        if (pageView == null) {
            return false;
        }

        pageView.hideToast();
        return true;
    }

    public boolean reloadCurrentPage() {
        if (currentPage == null) {
            return false;
        }
        currentPage.hideToast();
        return true;
    }

    /**
     * Back navigation inside the HTML web layer. When that layer cannot go back, the page's video
     * is paused and false lets the caller close the layer or the page.
     */
    public boolean handleHtmlWebBack() {
        if (currentPage == null) {
            return false;
        }
        boolean handled = currentPage.getHtmlWebLayout().goBack();
        if (!handled) {
            currentPage.pauseVideoPlayer();
        }
        return handled;
    }

    /**
     * 0 without a tab bar. View heights are also 0 before the first layout pass.
     */
    public int getTabBarHeight() {
        if (tabBarView == null) {
            return 0;
        }

        return tabBarView.getHeight();
    }

    public int getWebViewId() {
        if (currentPage == null) {
            return 0;
        }
        return getViewIdOf(currentPage.getPageWebView());
    }

    public void setBackgroundColor(String hexValue) {
        if (currentPage == null) {
            return;
        }
        // The pull-down header gets the same color as the page, so the area revealed while pulling
        // matches the page background.
        int hexValueInt = ColorUtils.parseColor(hexValue);
        currentPage.setBackgroundColor(hexValueInt);

        RefreshHeader header = currentPage.finRefreshLayout.getHeader();
        if (header instanceof View) {
            ((View) header).setBackgroundColor(hexValueInt);
        }
    }

    public void setBackgroundTextStyle(String textStyle) {
        if (currentPage == null) {
            return;
        }
        // textStyle is a color string applied to the header text. Exactly "#99ffffff" selects the
        // pale spinner colors; any other value selects the grey ones. Headers other than
        // DefaultRefreshHeader are left unchanged.
        RefreshHeader header = currentPage.finRefreshLayout.getHeader();
        if (header instanceof DefaultRefreshHeader) {
            DefaultRefreshHeader defaultHeader = (DefaultRefreshHeader) header;
            defaultHeader.getTextView().setTextColor(ColorUtils.parseColor(textStyle));
            ChrysanthemumView chrysanthemumView = defaultHeader.getChrysanthemumView();
            if (TextUtils.equals(textStyle, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"));
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"));
            }
        }
    }

    public void setCoverVisibility(boolean isShow) {
        if (coverLayout == null) {
            return;
        }
        if (isShow) {
            coverLayout.setVisibility(View.VISIBLE);
        } else {
            coverLayout.setVisibility(View.GONE);
        }
    }

    public boolean isWebViewReady() {
        return currentPage.getPageWebView().isReady();
    }

    /**
     * Shown only while a message is set. Cancel has no listener and just dismisses the dialog. The
     * message stays set afterwards until clearDialogMessage is called.
     */
    public void showConfirmDialog(DialogInterface.OnClickListener listener) {
        if (!hasDialogMessage()) {
            return;
        }

        new AlertDialog.Builder(getContext())
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Only applies to a top tab bar on a tab path. The tab bar container sits below the navigation
     * bar, or moves to the top when the style resolves to "hide" because the bar is then GONE.
     */
    private void setTopLayout(String path) {
        if (appConfig.isTopTabBar() && isTabPagePath(path)) {
            FrameLayout topLayout = findViewById(R.id.top_layout);
            RelativeLayout.LayoutParams relativeLayoutParams =
                    (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
            if (!"hide".equals(resolveNavigationStyle(path))) {
                relativeLayoutParams
                        .addRule(RelativeLayout.BELOW, R.id.navigation_bar);
            } else {
                relativeLayoutParams.removeRule(RelativeLayout.BELOW);
            }
            topLayout.setLayoutParams(relativeLayoutParams);
        }
    }

    private boolean isTabPagePath(String path) {
        return appConfig.isTabPage(path);
    }

    /**
     * The order matters. Views are found first. currentPagePath must be set before
     * applyNavigationBarStyle and before addWebLayoutPage, which both read it. initContentView
     * runs last, once pageLayout holds everything.
     */
    private void initView(Context context, String path, String query) {
        View.inflate(context, R.layout.fin_applet_page, this);
        pageLayout = findViewById(R.id.page_layout);
        navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setMayHasNotSafetyArea(true);

        int screenOrientation = ContextKt.getScreenOrientation(context);
        // Both top margins follow the orientation at creation; applyLayoutInsets reruns them when
        // it changes.
        updateNavigationBarTopMargin(screenOrientation);
        updateCapsuleTopMargin(screenOrientation);

        webLayout = findViewById(R.id.web_layout);
        webLayout.setClipChildren(false);
        webLayout.setClipToPadding(false);
        coverLayout = findViewById(R.id.fl_cover);

        // Capsule buttons follow this path's config until applyPageChromeStyle sets them again for
        // later routes.
        capsuleView.setButtonsVisible(
                !appConfig.isHideNavigationBarMoreButton(path),
                !appConfig.isHideNavigationBarCloseButton(path)
        );

        navigationBar.attachCapsule(capsuleView, null);

        currentPagePath = path;

        applyNavigationBarStyle(path);

        if (isTabPagePath(path)) {
            setupTabBar(context, path, query);
        } else {
            addWebLayoutPage(query);
        }

        initContentView();
    }

    /**
     * Creates one PageView per configured tab, in tab order, and places the tab bar at the top or
     * the bottom. Every page starts visible until showPageByPath hides the ones that do not match.
     */
    private void setupTabBar(Context context, String targetPath, String query) {
        tabBarView = new TabBarView(context, appConfig);
        tabBarView.setTabBarListener(this);

        FrameLayout topLayout = findViewById(R.id.top_layout);
        FrameLayout bottomLayout = findViewById(R.id.bottom_layout);
        if (appConfig.isTopTabBar()) {
            // With a top tab bar the page background is white and the bottom slot is hidden;
            // otherwise the top slot is hidden and the bottom one is used.
            pageLayout.setBackgroundColor(Color.WHITE);
            bottomLayout.setVisibility(View.GONE);
            topLayout.addView(tabBarView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setTopLayout(targetPath);
        } else {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.addView(tabBarView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        List<TabItemInfo> tabList = appConfig.getTabItemList();

        int len = (tabList == null) ? 0 : tabList.size();
        for (int i = 0; i < len; i++) {
            TabItemInfo tabItemInfo = tabList.get(i);
            String path = tabItemInfo != null ? tabItemInfo.pagePath : null;
            // The tab whose path equals the target's URI path keeps the full target with its
            // query. Example: target "pages/b?x=1" with tabs "pages/a" and "pages/b" creates pages
            // for "pages/a" and "pages/b?x=1". A null tab item gives a null path.
            if (Uri.parse(targetPath).getPath().equals(path)) {
                path = targetPath;
            }

            PageView pageView = createPageCore(path, query);
            webLayout.addView(pageView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Adds the menu once, at the bottom of pageLayout, and wires its listener; the moreMenuAdded
     * flag makes later calls no-ops.
     */
    private void addMoreMenu() {
        if (moreMenuAdded) {
            return;
        }

        moreMenuAdded = true;

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that switches the bottom-alignment rule on.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        pageLayout.addView(moreMenuView, layoutParams);
        moreMenuView.setMoreMenuListener(new MoreMenuView.MoreMenuListener() {
            @Override
            public String getHtmlUrl() {
                if (currentPage == null) {
                    return null;
                }
                HtmlWebLayout layout = currentPage.getHtmlWebLayout();
                // The menu gets an HTML URL only while the HTML web layer is visible; otherwise
                // null.
                return layout.getVisibility() != View.VISIBLE ? null : layout.getUrl();
            }

            @Override
            public int getWebViewId() {
                return AppPage.this.getWebViewId();
            }

            @Override
            public String getPagePath() {
                return AppPage.this.getPagePath();
            }

            @Override
            public void onMenuShowChanged(boolean isMoreMenuShown) {
                if (isMoreMenuShown) {
                    // In landscape the capsule fades out over 300 ms and becomes INVISIBLE when
                    // the fade ends. In portrait it stays on screen while the menu is open.
                    if (ContextKt.getScreenOrientation(hostActivity) == Configuration.ORIENTATION_LANDSCAPE) {
                        capsuleView.animate()
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        capsuleView.setVisibility(View.INVISIBLE);
                                    }
                                })
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(300)
                                .alpha(0)
                                .start();
                    }

                } else {
                    // Closing the menu fades the capsule back in whatever the orientation. It is
                    // made VISIBLE at the start of the fade so the fade can be seen.
                    capsuleView.animate()
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    capsuleView.setVisibility(View.VISIBLE);
                                }
                            })
                            .setInterpolator(new LinearInterpolator())
                            .setDuration(300)
                            .alpha(1f)
                            .start();
                }
            }
        });
        updateMoreMenuPosition(ContextKt.getScreenOrientation(getContext()));
    }

    private void addWebLayoutPage(String query) {
        webLayout = findViewById(R.id.web_layout);
        webLayout.addView(createPageCore(currentPagePath, query),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Besides creating the page, this makes it the current page. That is why, after tab setup,
     * currentPage is the last tab until a page is shown.
     */
    private PageView createPageCore(String path, String query) {
        return currentPage = new PageView(hostActivity, appConfig, serviceBridge, apiHandler, this, path, query, eventListener,
                this, new HtmlWebLayout.Callback() {
            @Override
            public void onReceivedTitle(final String title) {
                // Titles coming from an HTML page are ignored when config fixes the title for the
                // current path.
                if (appConfig.isNavigationBarTitleFixed(currentPagePath)) {
                    return;
                }

                // The title is applied only while the shown page was created with this page's
                // path, so a hidden tab's HTML layer cannot overwrite the visible title.
                if (currentPage.getPageWebView().getTag().equals(path)) {
                    navigationBar.setTitle(title);
                }
            }

            @Override
            public void onStateChanged() {
                // When the HTML layer opens or closes, the back button is shown or hidden to
                // match.
                refreshNavigationBarState();
            }
        });
    }

    /**
     * The lifecycle helper registered here is the one removed in onDetachedFromWindow.
     */
    private void initContentView() {
        setContentView(pageLayout);
        lifecycleHelper = new PageLifecycleHelper(this);
        addLifecycleHelper(lifecycleHelper);
    }

    public boolean isHtmlWebLayerShown() {
        if (currentPage == null) {
            return false;
        }
        return currentPage.getHtmlWebLayout().isShowing();
    }

    /**
     * A back button is needed when the HTML layer is open or when this is not the top page. Only a
     * top page with no HTML layer hides it.
     */
    private boolean isBackHandledLocally() {
        if (isHtmlWebLayerShown()) {
            return true;
        }
        return !topPageChecker.isTopPage(this);
    }

    @Override
    public boolean canSwipeBack() {
        // Swipe-back is blocked while the HTML layer is showing, so the gesture cannot close the
        // page over it.
        return super.canSwipeBack() && !isHtmlWebLayerShown();
    }

    private void refreshNavigationBarState() {
        if (isBackHandledLocally()) {
            int textColor =
                    getNavigationBarTextColor(currentPagePath);
            // The back button is tinted with this path's text color so it matches the title.
            navigationBar.showBackButton(getContext(), textColor, false);
        } else {
            navigationBar.hideBackButton(false);
        }
    }

    public boolean hasDialogMessage() {
        return dialogMessage != null;
    }

    public void setDialogMessage(String message) {
        dialogMessage = message;
    }

    public void clearDialogMessage() {
        dialogMessage = null;
    }

    @Override
    public boolean isRootPage() {
        return topPageChecker.isTopPage(this);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public PageView getCurrentPageCore() {
        return currentPage;
    }

    public String getPagePath() {
        return currentPagePath;
    }

    public void scrollPageTo(int pos, int duration, final String digest) {
        if (currentPage == null) {
            return;
        }
        // Animates the page web view's scrollY to pos over duration, then passes the digest to
        // scheduleScrollDone right after the animation starts.
        ValueAnimator va = ObjectAnimator.ofInt(currentPage.getPageWebView(), "scrollY", pos)
                .setDuration(duration);
        va.start();
        currentPage.scheduleScrollDone(digest);
    }

    public void showNavigationBarLoading() {
        navigationBar.showLoading();
    }

    public void resetNavigationBarState() {
        navigationBar.resetButtons();
    }

    /**
     * Only the top page shows the home button, and it has no back button.
     */
    public void hideHomeButton() {
        if (topPageChecker.isTopPage(this)) {
            navigationBar.hideBackButton(true);
        }
    }

    /**
     * Every service-bound event goes through the eventListener given at construction.
     */
    private void notifyServiceSubscribe(String event, String data, int viewId) {
        eventListener.notifyServiceSubscribeHandler(event, data, viewId);
    }

    @Override
    public void onInvoke(PageView page, String event, String params, String data) {
        FinAppTrace.d("Page",
                String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                        getViewIdOf(page.getPageWebView()), event, params, data));

        // Opening the HTML layer changes how resolveNavigationStyle reads "custom", so colors, bar
        // layout, title, capsule and tab position are all redone. The vConsole button is hidden if
        // it belongs to this page.
        if ("insertHTMLWebView".equals(event)) {
            applyNavigationBarStyle(currentPagePath);
            applyNavigationBarConfig(currentPagePath);
            applyPageChromeStyle(currentPagePath);
            setTopLayout(currentPagePath);
            if (capsuleEnabled) {
                VConsoleManager vConsoleManager = hostActivity.finAppletContainer.getVConsoleManager();
                if (vConsoleManager.getView().getParent() == pageLayout) {
                    vConsoleManager.hideButton();
                }
            }
        } else if ("removeHTMLWebView".equals(event)) {
            // 当前需要显示 webview 对应 View 的导航样式
            setNavigationBarLayout(currentPagePath);
            // Closing the layer redoes the bar layout, the capsule visibility and the tab
            // position, but not the colors. The vConsole button is restored if it belongs to this
            // page.
            updateCapsuleVisibility(resolveNavigationStyle(currentPagePath));
            setTopLayout(currentPagePath);
            if (capsuleEnabled) {
                VConsoleManager vConsoleManager = hostActivity.finAppletContainer.getVConsoleManager();
                if (vConsoleManager.getView().getParent() == pageLayout) {
                    vConsoleManager.restoreVisibility();
                }
            }
        } else if ("enablePullDownRefresh".equals(event)) {
            enablePullDownRefresh(params);
        } else if ("disablePullDownRefresh".equals(event)) {
            disablePullDownRefresh(params);
        }
    }

    @Override
    public void onPublish(PageView page, String event, String params, String viewIds) {
        FinAppTrace.d("Page",
                String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                        getViewIdOf(page.getPageWebView()), event, params, viewIds));

        if ("custom_event_DOMContentLoaded".equals(event)) {
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");
            // applyPageStyle skips orientation for "appLaunch", so a launched page gets its
            // orientation only once its DOM has loaded.
            if ("appLaunch".equals(page.getOpenType())) {
                setRequestedOrientation(currentPagePath);
            }

            if (!domContentLoaded) {
                // The first load settles after a one-second delay. domContentLoaded is set only
                // inside the runnable, so further publishes within that second post more
                // runnables.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        domContentLoaded = true;

                        if (tabBarView != null) {
                            TabItemView tabItemView = tabBarView.getCurrentTabItemView();
                            if (tabItemView != null) {
                                String fullPath = tabItemView.getPagePath();
                                // Applies a tab tapped before loading finished. Example: the user
                                // tapped "pages/b" while "pages/a" was loading, so the selected
                                // tab's path differs from the current path and a "switchTab" to
                                // "pages/b" is queued.
                                if (!TextUtils.equals(fullPath, Uri.parse(currentPagePath).getPath())) {
                                    hostActivity.finAppletContainer.addApiEvent(new FinAppletApiEvent(
                                                    "switchTab",
                                                    fullPath,
                                                    false,
                                                    new FinAppletApiEventHandler() {
                                                        @Override
                                                        public boolean handle(FinAppletApiEvent event) {
                                                            onSwitchTab(fullPath);
                                                            return true;
                                                        }
                                                    }),
                                            new Function0<Unit>() {
                                                @Override
                                                public Unit invoke() {
                                                    onSwitchTab(fullPath);
                                                    return null;
                                                }
                                            });
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Turns refresh off on the page with this id; unknown ids are ignored.
     */
    private void stopPullDownRefresh(int id) {
        PageView page = getPageViewById(id);
        if (page == null) {
            return;
        }
        page.disablePullDownRefresh();
    }

    private void stopPullDownRefreshOnPage() {
        if (currentPage == null) {
            return;
        }
        currentPage.disablePullDownRefresh();
    }

    private void startPullDownRefreshOnPage() {
        if (currentPage == null) {
            return;
        }
        currentPage.enablePullDownRefresh();
    }

    /**
     * Same rules as startPullDownRefreshIndicator, for the page with this id; false only when no
     * page has it.
     */
    public boolean startPullDownRefreshById(int id) {
        PageView page = getPageViewById(id);
        if (page == null) {
            return false;
        }

        if (page.isEnabled() && !page.finRefreshLayout.isRefreshing()) {
            page.finRefreshLayout.setRefreshing(true);
        }
        return true;
    }

    private void updateTabBarIndex(int screenOrientation) {
        if (tabBarView == null) {
            return;
        }
        tabBarView.onOrientationChanged(screenOrientation);
    }

    /**
     * Outside portrait, and when not in float mode, the top rule is dropped so the menu keeps only
     * its bottom alignment. Otherwise its top is aligned with content_layout.
     */
    private void updateMoreMenuPosition(int screenOrientation) {
        if (!moreMenuAdded) {
            return;
        }

        moreMenuView.setOrientation(screenOrientation);
        RelativeLayout.LayoutParams moreMenuLayoutParams =
                (RelativeLayout.LayoutParams) moreMenuView.getLayoutParams();
        if (screenOrientation != Configuration.ORIENTATION_PORTRAIT && !finAppConfig.isFloatModel()) {
            moreMenuLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
        } else {
            moreMenuLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        }
        moreMenuView.setLayoutParams(moreMenuLayoutParams);
    }

    /**
     * Reapplies every orientation-dependent layout: the more menu, the tab bar, the navigation bar
     * and capsule margins, and the vConsole view when this page holds it.
     */
    public void applyLayoutInsets(int screenOrientation) {
        updateMoreMenuPosition(screenOrientation);
        updateTabBarIndex(screenOrientation);
        updateNavigationBarTopMargin(screenOrientation);
        updateCapsuleTopMargin(screenOrientation);

        if (capsuleEnabled) {
            VConsoleManager vConsoleManager = hostActivity.finAppletContainer.getVConsoleManager();
            View vConsoleView = vConsoleManager.getView();
            if (vConsoleView.getParent() == pageLayout) {
                vConsoleManager.onKeyboardChanged(screenOrientation);
            }
        }
    }

    private void updateNavigationBarTopMargin(int screenOrientation) {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) navigationBar.getLayoutParams();
        // In portrait the bar sits below the status bar (margin equals its height); in landscape
        // the margin is 0. Layout params are reassigned only when the margin changes.
        int topMargin = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? ContextKt.getStatusBarHeight(getContext()) : 0;
        if (layoutParams.topMargin != topMargin) {
            layoutParams.topMargin = topMargin;
            navigationBar.setLayoutParams(layoutParams);
        }
    }

    private void updateCapsuleTopMargin(int screenOrientation) {
        // The capsule layout is looked up in the activity, not in this page, so every page moves
        // the same shared view.
        View capsuleLayout = hostActivity.findViewById(R.id.capsuleLayout);
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) capsuleLayout.getLayoutParams();
        int topMargin = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? ContextKt.getStatusBarHeight(getContext()) : 0;
        if (layoutParams.topMargin != topMargin) {
            layoutParams.topMargin = topMargin;
            capsuleLayout.setLayoutParams(layoutParams);
        }
    }

    private void showPage(String url, String openType) {
        // -1 means no tab index is known, so the tab bar selects its item by path.
        showPageByPath(url, openType, -1);
    }

    private void showPageByPath(String url, String openType, int tabIndex) {
        // Only the URI path is compared, so "pages/b?x=1" shows the page tagged "pages/b".
        String curFilePath = Uri.parse(url).getPath();
        if (tabBarView != null) {
            tabBarView.selectTab(curFilePath, tabIndex);
        }

        final int N = webLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            PageView page = (PageView) webLayout.getChildAt(i);
            WebView webView = page.getPageWebView();
            Object tag = webView.getTag();
            // Non-matching pages stop any running refresh and become GONE.
            if (tag == null || !TextUtils.equals(curFilePath, Uri.parse(tag.toString()).getPath())) {
                page.finRefreshLayout.finishRefresh();
                page.setVisibility(View.GONE);
                continue;
            }

            page.setPreload(false);
            page.setVisibility(View.VISIBLE);
            // If several pages match, each one becomes current in turn and the last wins.
            this.currentPage = page;
            if (capsuleEnabled) {
                VConsoleManager vConsoleManager = hostActivity.finAppletContainer.getVConsoleManager();
                applyCapsuleState(vConsoleManager);
            }

            // A page whose web view has no URL yet has never loaded. It goes through loadUrl,
            // which styles and loads it on the next pass, and the rest of this iteration is
            // skipped.
            if (TextUtils.isEmpty(webView.getUrl())) {
                loadUrl(url, openType);
                continue;
            }
            currentPagePath = url;

            page.setOpenType(openType);

            setBackgroundColor(
                    appConfig.getBackgroundColor(getContext(), url));
            setBackgroundTextStyle(
                    appConfig.getBackgroundTextStyle(getContext(), url));
            applyNavigationBarStyle(url);
            applyNavigationBarConfig(url);
            applyPageChromeStyle(url);

            setRequestedOrientation(currentPagePath);

            // An already-loaded page is restyled directly, told it was shown again, and the
            // container is notified only when the web view is ready.
            page.onDomContentLoaded();
            if (page.pageWebView.isReady()) {
                hostActivity.finAppletContainer.notifyPageShown(url);
            }
        }

        setTopLayout(url);
    }

    /**
     * Sets capsule color, buttons and visibility for one path, then re-attaches the shared capsule
     * to this page's bar.
     */
    private void applyPageChromeStyle(String path) {
        setCapsuleViewButtonStyle(getNavigationBarTextColor(path));

        capsuleView.setButtonsVisible(
                !appConfig.isHideNavigationBarMoreButton(path),
                !appConfig.isHideNavigationBarCloseButton(path)
        );

        updateCapsuleVisibility(resolveNavigationStyle(path));

        navigationBar.attachCapsule(capsuleView, null);
    }

    /**
     * Styling comes before loading, so the page content appears under the correct bar. For
     * "appLaunch", orientation waits for the DOMContentLoaded publish.
     */
    private void applyPageStyle(String path, String openType) {
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), path));
        setBackgroundTextStyle(
                appConfig.getBackgroundTextStyle(getContext(), path));
        applyNavigationBarStyle(path);
        applyNavigationBarConfig(path);
        applyPageChromeStyle(path);

        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(path);
        }

        // A path with no matching PageView is only styled, not loaded.
        PageView page = findPageViewByPath(path);
        if (page != null) {
            page.loadPage(openType);
        }
    }

    private void updateCapsuleVisibility(String style) {
        if ("hide".equals(style)) {
            capsuleView.setVisibility(View.GONE);
        } else {
            capsuleView.setVisibility(View.VISIBLE);
        }
    }

    private void setCapsuleViewButtonStyle(int textColor) {
        // The text color of a dark bar (ColorUtils.isDark) selects the "light" capsule style, and
        // any other color selects "dark".
        if (ColorUtils.isDark(textColor)) {
            capsuleView.setButtonStyle("light");
        } else {
            capsuleView.setButtonStyle("dark");
        }
    }

    private void applyCapsuleState(VConsoleManager vConsoleManager) {
        // The vConsole button is hidden while the HTML layer is visible and restored otherwise.
        if (currentPage.isHtmlWebVisible()) {
            vConsoleManager.hideButton();
        } else {
            vConsoleManager.restoreVisibility();
        }
    }

    private void setNavigationBarLayout(String path) {
        String oldStyle = navigationBar.getNavigationStyle();
        String newStyle = resolveNavigationStyle(path);
        // Skips the work when the bar already has this style; an empty old style always goes
        // through.
        if (!TextUtils.isEmpty(oldStyle) && oldStyle.equals(newStyle)) {
            return;
        }
        // Custom styles draw their own bar. On a top-tab-bar tab page the bar is INVISIBLE so it
        // keeps its height and the tab row placed below it does not jump up; elsewhere it is GONE.
        if ("custom".equals(newStyle) || "customV2".equals(newStyle)) {
            navigationBar.setNavigationStyle(newStyle);

            if (appConfig.isTopTabBar() && isTabPagePath(path)) {
                navigationBar.setVisibility(View.INVISIBLE);
            } else {
                navigationBar.setVisibility(View.GONE);
            }
        } else if ("default".equals(newStyle)) {
            navigationBar.setNavigationStyle("default");
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            // Any style other than the custom ones and "default", including null, is treated as
            // "hide".
            navigationBar.setNavigationStyle("hide");
            navigationBar.setVisibility(View.GONE);
        }

        FrameLayout topLayout = findViewById(R.id.top_layout);
        if (topLayout.getVisibility() != View.VISIBLE && appConfig.isTopTabBar() && isTabPagePath(path)) {
            topLayout.setVisibility(View.VISIBLE);
        }

        if (capsuleEnabled) {
            VConsoleManager vConsoleManager = hostActivity.finAppletContainer.getVConsoleManager();
            View vConsoleView = vConsoleManager.getView();
            if (vConsoleView.getParent() == pageLayout) {
                // The style was set just above, so it is non-null here.
                vConsoleManager.setNavigationStyle(Objects.requireNonNull(navigationBar.getNavigationStyle()));
            }
        }
    }

    private void setRequestedOrientation(String path) {
        if (appConfig == null) {
            return;
        }
        String screenOrientation = appConfig.getPageOrientation(path);
        // In float mode the user may rotate freely, whatever the page config says.
        if (finAppConfig.isFloatModel()) {
            hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }
        // "landscape" and "auto" map to user-controlled rotation; any other value locks the page
        // to portrait.
        switch (screenOrientation) {
            case "landscape": {
                hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            }
            case "auto": {
                hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            }
            default: {
                hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
        }
    }

    /**
     * Order matters. The bar layout comes first, then colors, then the home button. The configured
     * back lock and the top-page rule then hide the back button. The title comes last, preferring
     * a runtime title over the configured one.
     */
    private void applyNavigationBarConfig(String path) {
        setNavigationBarLayout(path);

        setNavigationBarTextStyle(getNavigationBarTextColor(path));
        setNavigationBarBackgroundColor(path);

        updateNavigationBarBack(path);

        if (appConfig.isDisableNavigationBack(path)) {
            navigationBar.hideBackButton(true);
        }

        if (topPageChecker.isTopPage(this)) {
            navigationBar.hideBackButton(false);
        }

        String navTitle = navTitleCache.get(path);
        navigationBar.setTitle(navTitle == null ? appConfig.getNavigationBarTitleText(path) : navTitle);
    }

    private void setNavigationBarTextStyle(int textColor) {
        // The text color of a dark bar (ColorUtils.isDark) gives a white title; any other gives a
        // black one.
        if (ColorUtils.isDark(textColor)) {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ffffffff"));
        } else {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ff000000"));
        }
    }

    private void setNavigationBarBackgroundColor(String path) {
        int navCacheBackgroundColor =
                getNavigationBarBackgroundColor(path);
        navigationBar.setBackgroundColor(navCacheBackgroundColor);
    }

    /**
     * A home button appears only for a default-style bar on a non-root path, with no tab bar, on
     * the top page, for example a mini-program opened directly at an inner page. Otherwise the bar
     * buttons are reset.
     */
    private void updateNavigationBarBack(String path) {
        int textColor = getNavigationBarTextColor(path);
        boolean navBack = TextUtils.equals(resolveNavigationStyle(path), "default");
        boolean updateNavBack = navBack
                && !appConfig.isRootPath(path)
                && tabBarView == null
                && topPageChecker.isTopPage(AppPage.this);
        if (updateNavBack) {
            navigationBar.showHomeButton(getContext(), textColor);
        } else {
            resetNavigationBarState();
        }
    }

    /**
     * Float mode leaves the system bars alone. Landscape goes full screen. A default-style bar
     * colors the status bar like itself, and any other style makes it transparent over the page
     * background color from config.
     */
    private void applyNavigationBarColors(String path, int textColor, int backgroundColor) {
        if (finAppConfig.isFloatModel()) {
            return;
        }

        boolean navBack = isDefaultNavigationStyle(path);
        int screenOrientation = ContextKt.getScreenOrientation(hostActivity);
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            DeviceMetricsUtil.fullScreenOnBySystemUiFlags(hostActivity);
        } else if (navBack) {
            DeviceMetricsUtil.setStatusBarColor(hostActivity, textColor, backgroundColor);
        } else {
            FinAppHomeActivity activity = hostActivity;
            DeviceMetricsUtil.setStatusBarTransparent(activity, ColorUtils.parseColor(appConfig.getBackgroundColor(activity, path)));
        }
    }

    private Boolean isDefaultNavigationStyle(String path) {
        return "default".equals(resolveNavigationStyle(path));
    }

    /**
     * Maps the API's timing names to Android interpolators. Any other name, including null, gives
     * linear timing.
     */
    private static TimeInterpolator createInterpolator(String name) {
        if ("easeInOut".equals(name)) {
            return new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(name)) {
            return new AccelerateInterpolator();
        } else if ("easeOut".equals(name)) {
            return new DecelerateInterpolator();
        } else {
            return new LinearInterpolator();
        }
    }

    /**
     * Implemented by the owner of the page stack; it answers whether the given page is the top
     * page.
     */
    public interface TopPageChecker {
        boolean isTopPage(AppPage topPage);
    }
}
