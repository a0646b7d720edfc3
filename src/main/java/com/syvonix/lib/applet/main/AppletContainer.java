package com.syvonix.lib.applet.main;

import com.syvonix.lib.applet.page.view.NavigationBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.api.WebApisManager;
import com.syvonix.lib.applet.bridge.AppPage;
import com.syvonix.lib.applet.bridge.KeyboardHeightProvider;
import com.syvonix.lib.applet.bridge.PageView;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.db.entity.DomainCrt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.lifecycle.Lifecycle;
import com.syvonix.lib.applet.main.load.AppletHost;
import com.syvonix.lib.applet.main.load.FinAppletLoader;
import com.syvonix.lib.applet.main.queue.EventQueueManager;
import com.syvonix.lib.applet.main.queue.FinAppletApiEvent;
import com.syvonix.lib.applet.main.state.AppletLoader;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.lib.applet.modules.domain.DomainCertificates;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager;
import com.syvonix.lib.applet.pkgmanager.PackageManager;
import com.syvonix.lib.applet.rest.cookiejar.persistence.PersistentCookieStore;
import com.syvonix.lib.applet.service.ServiceView;
import com.syvonix.lib.applet.utils.StorageUtil;
import com.syvonix.lib.applet.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Holds the running applet for [FinAppHomeActivity]: its configs and info, the loader, the pages,
 * and the views of the activity layout (`root` with the page container, the loading page and the
 * capsule). Also called IFinAppletContainer.
 */
public class AppletContainer {

    private static final String TAG = "AppletContainer";

    private final FinAppHomeActivity activity;

    private FinAppConfig finAppConfig;

    private FinAppInfo finAppInfo;

    private AppConfig appConfig;

    private List<String> extensionWhiteList;

    private AppletHost appletHost;

    private PackageManager packageManager;

    private WebViewPool webViewPool;

    private PageWindow pageWindow;

    private final FinAppletInfo finAppletInfo = new FinAppletInfo();

    private PageManager pageManager;

    private IFinAppletLoadingPage loadingPage;

    private CapsuleView capsuleView;

    private VConsoleManager vConsoleManager;

    private KeyboardHeightProvider keyboardHeightProvider;

    private View watermarkView;

    private boolean singleTask;

    private boolean exiting;

    /**
     * Starts undefined, so the first updateUiMode only records the mode and tells the service
     * nothing.
     */
    private int uiMode = Configuration.UI_MODE_NIGHT_UNDEFINED;

    private final DomainCertificates domainCertificates = new DomainCertificates();

    private final EventQueueManager eventQueueManager = new EventQueueManager();

    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    /**
     * Needs the activity, so it is made in the constructor; onDestroy unregisters it.
     */
    private final ServiceSubscribeReceiver serviceSubscribeReceiver;

    public AppletContainer(FinAppHomeActivity activity) {
        this.activity = activity;
        this.serviceSubscribeReceiver = new ServiceSubscribeReceiver(activity);
    }

    public void initFinAppConfig(FinAppConfig finAppConfig) {
        this.finAppConfig = finAppConfig;
    }

    public FinAppConfig getFinAppConfig() {
        return finAppConfig;
    }

    public void initFinAppInfo(FinAppInfo finAppInfo, ArrayList<String> extensionWhiteList) {
        this.finAppInfo = finAppInfo;
        this.extensionWhiteList = extensionWhiteList;
    }

    /**
     * The cold start gives false as the last argument; no caller tells what true would ask for,
     * so nothing reads it.
     */
    public void initFinAppInfo(FinAppInfo finAppInfo, ArrayList<String> extensionWhiteList, boolean flag) {
        initFinAppInfo(finAppInfo, extensionWhiteList);
    }

    /**
     * True once the start intent gave a valid config and applet info.
     */
    public boolean isReady() {
        return finAppConfig != null && finAppInfo != null;
    }

    public FinAppInfo getFinAppInfo() {
        return finAppInfo;
    }

    public void updateFinAppInfo(FinAppInfo finAppInfo) {
        this.finAppInfo = finAppInfo;
    }

    /**
     * The applet of this info takes the place of the one held so far: the container keeps its
     * info and the loading page shows it.
     */
    public void closeApplet(FinAppInfo finAppInfo) {
        // The info is replaced before the loading page reads its title and avatar.
        updateFinAppInfo(finAppInfo);
        updateLoadingPage();
    }

    /**
     * Closes the applet: its activity finishes.
     */
    public void closeApplet() {
        activity.closeApplet();
    }

    /**
     * Leaves the applet after the host was told to end it (its session changed).
     */
    public void exit() {
        activity.closeApplet();
    }

    /**
     * Drops the page web view made ahead, so the next page gets one made for the applet now held.
     */
    public void recycle() {
        // The next getWebViewPool call makes a new pool.
        webViewPool = null;
    }

    public PageWindow getPageWindow() {
        // Made on first use and kept for the activity's life.
        if (pageWindow == null) {
            pageWindow = new PageWindow(activity);
        }
        return pageWindow;
    }

    /**
     * True once the applet's service has begun to load in this container.
     */
    public boolean isPreloaded() {
        return finAppletInfo.getServiceView() != null;
    }

    public FinAppletInfo finAppletInfo() {
        return finAppletInfo;
    }

    /**
     * Needs initFinAppInfo first; before that finAppInfo is null and this throws.
     */
    public String getAppId() {
        return finAppInfo.getAppId();
    }

    public FinStoreConfig getFinStoreConfig() {
        return finAppInfo.getFinStoreConfig();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * The applet's folder for its framework version.
     */
    public String getAppletPath() {
        // The folder depends on store name, framework version and app id, so updateFinAppInfo can
        // move it.
        return StorageUtil.getMiniAppDir(activity, getFinStoreConfig().getStoreName(),
                finAppInfo.getFrameworkVersion(), finAppInfo.getAppId()).getAbsolutePath();
    }

    public String getFrameworkPath() {
        return StorageUtil.getFrameworkDir(activity, getFinStoreConfig().getStoreName(),
                finAppInfo.getFrameworkVersion()).getAbsolutePath();
    }

    /**
     * What started the applet process, told to the host with onAppCreate.
     */
    public String getPath() {
        return activity.getComponentName().getClassName();
    }

    public AppletHost getAppletHost() {
        // Made on first use; getStartupManager and the lifecycle calls all reach this one loader.
        if (appletHost == null) {
            appletHost = new FinAppletLoader(activity);
        }
        return appletHost;
    }

    /**
     * The loader, which runs the applet's start-up states.
     */
    public AppletLoader getStartupManager() {
        return getAppletHost().getLoader();
    }

    /**
     * Called once the applet's config is set, before its service starts.
     */
    public void prepare() {
        // Each call makes a new package manager; getPackageManager gives null before the first
        // call.
        packageManager = new PackageManager(activity);
        packageManager.initPackages();
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }

    public WebViewPool getWebViewPool() {
        if (webViewPool == null) {
            webViewPool = new WebViewPool(activity);
        }
        return webViewPool;
    }

    public void setupPageManager(WebApisManager webApisManager, ApisManager apisManager, ServiceView serviceView) {
        // Index 0 puts the service view under the other children of root; -1 is MATCH_PARENT for
        // both sides.
        getRoot().addView(serviceView, 0, new FrameLayout.LayoutParams(-1, -1));
        // Made only after the service view is attached; until then topPage is null and page events
        // fail.
        pageManager = new PageManager(activity, getContainerView(), webApisManager, serviceView, getAppletHost());
    }

    /**
     * The height in dp of the pages' navigation bar.
     */
    public int getNavigationBarHeight() {
        return NavigationBar.HEIGHT_DP;
    }

    /**
     * The tab bar of the top page: its height in dp, 0 without one.
     */
    public JSONObject getTabBarInfo() {
        AppPage appPage = topPage();
        int height = appPage == null ? 0 : appPage.getTabBarHeight();
        JSONObject info = new JSONObject();
        try {
            // Pixels to dp, rounded up: 150 px at density 3 gives 50, 151 px gives 51.
            info.put("height", (int) Math.ceil(height / activity.getResources().getDisplayMetrics().density));
        } catch (JSONException e) {
            // On failure the object goes back without a height.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The more menu is the one of the page shown on top; null before the first page.
     */
    public AppPage getMoreMenu() {
        return topPage();
    }

    private AppPage topPage() {
        return pageManager == null ? null : pageManager.currentPage();
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /**
     * The view the page stack is shown in.
     */
    public ViewGroup getContainerView() {
        return activity.findViewById(R.id.pageContainer);
    }

    private FrameLayout getRoot() {
        return activity.findViewById(R.id.root);
    }

    /**
     * The page view shown on top, or null before the first page.
     */
    public PageView getCurrentPage() {
        AppPage appPage = topPage();
        return appPage == null ? null : appPage.getCurrentPageCore();
    }

    public boolean isRelaunch() {
        return pageManager != null && pageManager.isHotStart();
    }

    /**
     * Page routes and page UI events go to the page stack; other page events are answered fail.
     */
    public void onPageEvent(String event, String data, boolean fromNative, ICallback callback) {
        FinAppTrace.d(TAG, "onPageEvent " + event + " fromNative=" + fromNative);
        // Answered fail when no page manager exists yet or the page stack does not take the event;
        // callback may be null.
        if (pageManager == null || !pageManager.onPageEvent(event, data, callback)) {
            if (callback != null) {
                callback.onFail();
            }
        }
    }

    /**
     * A route or page UI event that an API asks for, as the page stack takes it.
     */
    public void onPageEvent(ICallback callback, String event, String data) {
        onPageEvent(event, data, false, callback);
    }

    /**
     * Runs a page API with the param of an invoke: its arguments are the param's "arg".
     */
    public void invokePageApi(String api, String params, boolean fromNative, ICallback callback) {
        JSONObject arg = null;
        try {
            // For {"arg":{"url":"/a"}} the page gets {"url":"/a"}; bad JSON or a missing "arg"
            // object passes null data.
            arg = new JSONObject(params).optJSONObject("arg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onPageEvent(api, arg == null ? null : arg.toString(), fromNative, callback);
    }

    public boolean canNavigateBack() {
        return pageManager != null && pageManager.canNavigateBack();
    }

    /**
     * The badge of the top page's tab at index; null removes it.
     */
    public void setTabBarBadge(int index, String text) {
        AppPage appPage = topPage();
        if (appPage != null) {
            appPage.setTabBarItemBadge(index, text, null, null);
        }
    }

    /**
     * Queues an API event so that routes run one at a time; an event that is not queued runs
     * onNotQueued at once.
     */
    public void addApiEvent(FinAppletApiEvent event, Function0<Unit> onNotQueued) {
        eventQueueManager.dispatch(event, onNotQueued);
    }

    /**
     * A page is shown: the queued route to it is done.
     */
    public void notifyPageShown(String url) {
        eventQueueManager.cancelEvent(url);
    }

    public void onDomReady(String path) {
        // DOM ready also ends the queued route to this path.
        eventQueueManager.cancelEvent(path);
    }

    public void onLaunchPageShown(String path) {
        // The launch page being shown ends its queued route as well.
        eventQueueManager.cancelEvent(path);
    }

    /**
     * Restarts the applet on the version the update downloaded.
     */
    public void applyUpdate() {
        // recreate runs onDestroy and a fresh onCreate, so the cold start loads the applet again.
        activity.recreate();
    }

    public CapsuleView getCapsuleView() {
        if (capsuleView == null) {
            capsuleView = new CapsuleView(activity);
        }
        return capsuleView;
    }

    public VConsoleManager getVConsoleManager() {
        if (vConsoleManager == null) {
            vConsoleManager = new VConsoleManager(activity);
        }
        return vConsoleManager;
    }

    public VConsoleManager vConsoleManager() {
        return getVConsoleManager();
    }

    public KeyboardHeightProvider getKeyboardHeightProvider() {
        if (keyboardHeightProvider == null) {
            keyboardHeightProvider = new KeyboardHeightProvider(activity);
        }
        return keyboardHeightProvider;
    }

    /**
     * Puts the capsule into its place in the activity layout.
     */
    public void initViews() {
        ViewGroup capsuleLayout = activity.findViewById(R.id.capsuleLayout);
        CapsuleView capsule = getCapsuleView();
        // Added only once: adding a view that already has a parent throws IllegalStateException.
        if (capsule.getParent() == null) {
            capsuleLayout.addView(capsule);
        }
    }

    public void setLoadingPage(IFinAppletLoadingPage loadingPage) {
        this.loadingPage = loadingPage;
    }

    public IFinAppletLoadingPage getLoadingPage() {
        return loadingPage;
    }

    /**
     * Shows the applet's name and icon on the loading page.
     */
    public void updateLoadingPage() {
        // Nothing is shown until both the loading page and the applet info are set.
        if (loadingPage != null && finAppInfo != null) {
            loadingPage.onUpdate(finAppInfo.getAppTitle(), finAppInfo.getAppAvatar());
        }
    }

    void setLoadingVisible(boolean visible) {
        if (loadingPage != null) {
            // GONE, so the hidden loading layout takes no space.
            loadingPage.getLoadingLayout().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isMenuHidden() {
        // False while no app config is set.
        return appConfig != null && appConfig.isHideNavigationBarMoreButton(appConfig.getRootPath());
    }

    public boolean isForeground() {
        // True only while RESUMED; a paused activity sits at STARTED and counts as background.
        return activity.getLifecycleRegistry().currentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    public void updateOrientation(int orientation) {
        // Only the top page gets the new insets, and nothing happens before the first page.
        if (pageManager != null && pageManager.currentPage() != null) {
            pageManager.currentPage().applyLayoutInsets(orientation);
        }
    }

    /**
     * A change of the night mode is told to the service once it runs.
     */
    public void updateUiMode(int uiMode) {
        // Only the night bits are kept: 0x21 (night yes, normal type) becomes 0x20.
        int nightMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // A change counts only after a mode was recorded and it differs from that mode.
        boolean changed = this.uiMode != Configuration.UI_MODE_NIGHT_UNDEFINED && this.uiMode != nightMode;
        this.uiMode = nightMode;
        // Reads the field, not getAppletHost, so no loader is made here just for a theme change.
        if (changed && appConfig != null && appletHost != null) {
            appletHost.runIfInitialized(host -> {
                ThemeUtils.applyTheme(activity, host.getEngine(), appConfig);
                return Unit.INSTANCE;
            }, null);
        }
    }

    public void setSingleTask(boolean singleTask) {
        this.singleTask = singleTask;
    }

    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    /**
     * The host's session changed: the cookies of the old session are dropped.
     */
    public void onSessionIdChanged() {
        // Cookies are kept per app id, so only this applet's are removed.
        new PersistentCookieStore(activity.getApplication()).remove(getAppId());
    }

    public NetworkChangeReceiver getNetworkReceiver() {
        return networkReceiver;
    }

    public BroadcastReceiver getServiceSubscribeReceiver() {
        return serviceSubscribeReceiver;
    }

    /**
     * The decoded certificates of the organisation's domains, which the applet's requests trust.
     */
    public void setDomainCrts(String organId, List<DomainCrt> domainCrts) {
        domainCertificates.setDomainCrts(domainCrts);
    }

    public DomainCertificates getDomainCertificates() {
        return domainCertificates;
    }

    public void setWatermarkView(View watermarkView) {
        this.watermarkView = watermarkView;
    }

    public View getWatermarkView() {
        return watermarkView;
    }

    /**
     * Unregisters the receivers the cold start registered.
     */
    void onDestroy() {
        // Called from the activity's onDestroy; each receiver is unregistered on its own.
        unregister(networkReceiver);
        unregister(serviceSubscribeReceiver);
    }

    private void unregister(BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered: the start was refused before the receivers were.
        }
    }
}
