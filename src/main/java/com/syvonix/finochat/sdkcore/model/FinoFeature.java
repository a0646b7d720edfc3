/*
 * Holds the permission and feature settings for one SDK object: five identifier strings, a set of
 * boolean feature switches, three nullable Integer limits and an expiry string. You can create an
 * instance empty and fill it through the setters, or fill it all at once through the long
 * constructor. Nothing here reads, checks or combines the values, so any rule about them lives
 * with the callers. The class has no static or shared state. A fresh instance has false in every
 * boolean and null in every reference field.
 */
package com.syvonix.finochat.sdkcore.model;

/**
 * sdk对象权限，布尔项默认值为false
 */
public class FinoFeature {

    /**
     * These identifier strings stay null until the constructor or a setter sets them. No getter
     * substitutes a default.
     */
    private String key_id;
    private String app_id;
    private String user_id;
    private String app_type;
    private String apigateway;

    // http、apm 内嵌开关，默认false
    private boolean isHttpEmbedded;
    private boolean isAPMEmbedded;

    private boolean isFederation; // 跨应用 交互,默认false
    private boolean isConvoUI; // 是否使用convoui,默认false
    private boolean isReadStatus; // 是否使用阅读状态,默认false
    private boolean isOrganization; // 是否创建组织,默认false
    private boolean isE2EEncryption; // 是否开启端对端加密，默认false


    private boolean isKnowledgeBase;//是否有智能问答
    private boolean isMessageSearch;//是否有会话内搜索
    private boolean isHistoryMessage;//是否有查看历史消息
    private boolean isFileSearch;
    private boolean isVoIP; // 是否VOIP
    private boolean isTheme; // 是否修改主题以及换肤,默认false
    private boolean isVoiceMessage; // 是否发送语音消息,默认false
    private boolean isVideoMessage; // 是否发送视频消息,默认false
    private boolean isURLMessage; // 是否发送URL消息,默认false
    private boolean isRecommendMessage; // 是否发送名片消息,默认false

    private boolean isLocationMessage; // 是否发送定位消息,默认false

    private boolean isTakeScreen; // 是否有会话内截图,默认false

    private boolean isCustomSettings; // 是否自定义设置,默认false

    private boolean isNetDisk; // 是否有网盘功能,默认false

    private boolean isSecretWall; // 是否有密语墙功能,默认false
    private boolean isGroupOperation; // 是否有群操作,默认false

    private boolean isExtensionPlugins; // 是否有扩展插件


    // 键盘插件
    private boolean isKeyboardQuotePlugin;
    /**
     * These two keyboard switches are set separately. Nothing in this class ties them to
     * isExtensionPlugins or to each other.
     */
    private boolean isKeyboardStockPlugin;


    private boolean isApplet; // 是否有小应用,默认false
    private boolean isTagGroup; // 是否允许创建标签群,默认false
    private boolean isWallet; // 是否有钱包功能,默认false
    private boolean isSwan;
    /**
     * The limits are boxed Integers, so null is possible and is distinct from zero. The boolean
     * switches, by contrast, fall back to false. Code that unboxes these limits to int must check
     * for null first, or it gets a NullPointerException.
     */
    private Integer onLine; // 在线人数限制
    private Integer QPS; // qps限制
    private Integer TPS; // tps限制
    /**
     * The expiry is kept as raw text. This class neither parses it nor compares it with the
     * current time.
     */
    private String exp_ts; // 到期时间

    /**
     * Leaves every boolean false and every String and Integer null, matching the defaults noted on
     * the fields. Use the setters to fill the object afterwards.
     */
    public FinoFeature() {
    }

    /**
     * The parameter order does not follow the field order. After the two keyboard-plugin flags
     * come onLine, QPS and TPS, then isSwan, isApplet, isTagGroup, isWallet, a second swan flag
     * and exp_ts. Because most parameters are boolean, a shifted argument still compiles, so
     * callers must match positions exactly. For example, the 32nd argument lands in onLine and the
     * 36th in isApplet.
     */
    public FinoFeature(String key_id, String app_id, String user_id, String app_type, String apigateway, boolean isHttpEmbedded,
                       boolean isAPMEmbedded, boolean isFederation, boolean isConvoUI, boolean isReadStatus, boolean isOrganization,
                       boolean isE2EEncryption, boolean isKnowledgeBase, boolean isMessageSearch, boolean isHistoryMessage,
                       boolean isFileSearch, boolean isVoIP, boolean isTheme, boolean isVoiceMessage, boolean isVideoMessage,
                       boolean isURLMessage, boolean isRecommendMessage, boolean isLocationMessage, boolean isTakeScreen,
                       boolean isCustomSettings, boolean isNetDisk, boolean isSecretWall, boolean isGroupOperation,
                       boolean isExtensionPlugins, boolean isKeyboardQuotePlugin, boolean isKeyboardStockPlugin,
                       Integer onLine, Integer QPS, Integer TPS, boolean isSwan, boolean isApplet, boolean isTagGroup,
                       boolean isWallet, boolean isSwan2, String exp_ts) {
        this.key_id = key_id;
        this.app_id = app_id;
        this.user_id = user_id;
        this.app_type = app_type;
        this.apigateway = apigateway;
        this.isHttpEmbedded = isHttpEmbedded;
        this.isAPMEmbedded = isAPMEmbedded;
        this.isFederation = isFederation;
        this.isConvoUI = isConvoUI;
        this.isReadStatus = isReadStatus;
        this.isOrganization = isOrganization;
        this.isE2EEncryption = isE2EEncryption;
        this.isKnowledgeBase = isKnowledgeBase;
        this.isMessageSearch = isMessageSearch;
        this.isHistoryMessage = isHistoryMessage;
        this.isFileSearch = isFileSearch;
        this.isVoIP = isVoIP;
        this.isTheme = isTheme;
        this.isVoiceMessage = isVoiceMessage;
        this.isVideoMessage = isVideoMessage;
        this.isURLMessage = isURLMessage;
        this.isRecommendMessage = isRecommendMessage;
        this.isLocationMessage = isLocationMessage;
        this.isTakeScreen = isTakeScreen;
        this.isCustomSettings = isCustomSettings;
        this.isNetDisk = isNetDisk;
        this.isSecretWall = isSecretWall;
        this.isGroupOperation = isGroupOperation;
        this.isExtensionPlugins = isExtensionPlugins;
        this.isKeyboardQuotePlugin = isKeyboardQuotePlugin;
        this.isKeyboardStockPlugin = isKeyboardStockPlugin;
        this.isApplet = isApplet;
        this.isTagGroup = isTagGroup;
        this.isWallet = isWallet;
        // The limits are stored exactly as given, null included. No range check is applied, so
        // zero or a negative value passes through unchanged.
        this.onLine = onLine;
        this.QPS = QPS;
        this.TPS = TPS;
        this.isSwan = isSwan;
        this.exp_ts = exp_ts;
    }

    /**
     * Getters return the stored values directly. The identifier strings are immutable, so callers
     * cannot alter this object's state through what they receive.
     */
    public String getApigateway() {
        return apigateway;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getApp_type() {
        return app_type;
    }

    public String getExp_ts() {
        return exp_ts;
    }

    public String getKey_id() {
        return key_id;
    }

    /**
     * Returns null when the limit was never set. Assigning the result straight to an int throws,
     * and the same holds for getQPS and getTPS.
     */
    public Integer getOnLine() {
        return onLine;
    }

    public Integer getQPS() {
        return QPS;
    }

    public Integer getTPS() {
        return TPS;
    }

    public String getUser_id() {
        return user_id;
    }

    /**
     * Boolean getters keep the is prefix of the field name. They return false for any switch that
     * was never set.
     */
    public boolean isAPMEmbedded() {
        return isAPMEmbedded;
    }

    public boolean isApplet() {
        return isApplet;
    }

    public boolean isConvoUI() {
        return isConvoUI;
    }

    public boolean isCustomSettings() {
        return isCustomSettings;
    }

    public boolean isE2EEncryption() {
        return isE2EEncryption;
    }

    public boolean isExtensionPlugins() {
        return isExtensionPlugins;
    }

    public boolean isFederation() {
        return isFederation;
    }

    public boolean isFileSearch() {
        return isFileSearch;
    }

    public boolean isGroupOperation() {
        return isGroupOperation;
    }

    public boolean isHistoryMessage() {
        return isHistoryMessage;
    }

    public boolean isHttpEmbedded() {
        return isHttpEmbedded;
    }

    public boolean isKeyboardQuotePlugin() {
        return isKeyboardQuotePlugin;
    }

    public boolean isKeyboardStockPlugin() {
        return isKeyboardStockPlugin;
    }

    public boolean isKnowledgeBase() {
        return isKnowledgeBase;
    }

    public boolean isLocationMessage() {
        return isLocationMessage;
    }

    public boolean isMessageSearch() {
        return isMessageSearch;
    }

    public boolean isNetDisk() {
        return isNetDisk;
    }

    public boolean isOrganization() {
        return isOrganization;
    }

    public boolean isReadStatus() {
        return isReadStatus;
    }

    public boolean isRecommendMessage() {
        return isRecommendMessage;
    }

    public boolean isSecretWall() {
        return isSecretWall;
    }

    public boolean isSwan() {
        return isSwan;
    }

    public boolean isTagGroup() {
        return isTagGroup;
    }

    public boolean isTakeScreen() {
        return isTakeScreen;
    }

    public boolean isTheme() {
        return isTheme;
    }

    public boolean isURLMessage() {
        return isURLMessage;
    }

    public boolean isVideoMessage() {
        return isVideoMessage;
    }

    public boolean isVoIP() {
        return isVoIP;
    }

    public boolean isVoiceMessage() {
        return isVoiceMessage;
    }

    public boolean isWallet() {
        return isWallet;
    }

    /**
     * Setters assign without validation or notification, so the last call wins and no other field
     * changes.
     */
    public void setAPMEmbedded(boolean APMEmbedded) {
        isAPMEmbedded = APMEmbedded;
    }

    public void setApigateway(String apigateway) {
        this.apigateway = apigateway;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setApp_type(String app_type) {
        this.app_type = app_type;
    }

    public void setApplet(boolean applet) {
        isApplet = applet;
    }

    public void setConvoUI(boolean convoUI) {
        isConvoUI = convoUI;
    }

    public void setCustomSettings(boolean customSettings) {
        isCustomSettings = customSettings;
    }

    public void setE2EEncryption(boolean e2EEncryption) {
        isE2EEncryption = e2EEncryption;
    }

    public void setExp_ts(String exp_ts) {
        this.exp_ts = exp_ts;
    }

    public void setExtensionPlugins(boolean extensionPlugins) {
        isExtensionPlugins = extensionPlugins;
    }

    public void setFederation(boolean federation) {
        isFederation = federation;
    }

    public void setFileSearch(boolean fileSearch) {
        isFileSearch = fileSearch;
    }

    public void setGroupOperation(boolean groupOperation) {
        isGroupOperation = groupOperation;
    }

    public void setHistoryMessage(boolean historyMessage) {
        isHistoryMessage = historyMessage;
    }

    /**
     * The HTTP and APM embedded switches are independent. Setting one leaves the other as it was.
     */
    public void setHttpEmbedded(boolean httpEmbedded) {
        isHttpEmbedded = httpEmbedded;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public void setKeyboardQuotePlugin(boolean keyboardQuotePlugin) {
        isKeyboardQuotePlugin = keyboardQuotePlugin;
    }

    public void setKeyboardStockPlugin(boolean keyboardStockPlugin) {
        isKeyboardStockPlugin = keyboardStockPlugin;
    }

    public void setKnowledgeBase(boolean knowledgeBase) {
        isKnowledgeBase = knowledgeBase;
    }

    public void setLocationMessage(boolean locationMessage) {
        isLocationMessage = locationMessage;
    }

    public void setMessageSearch(boolean messageSearch) {
        isMessageSearch = messageSearch;
    }

    public void setNetDisk(boolean netDisk) {
        isNetDisk = netDisk;
    }

    /**
     * Accepts null, which returns the limit to its unset state, the same as a fresh instance. This
     * also applies to setQPS and setTPS.
     */
    public void setOnLine(Integer onLine) {
        this.onLine = onLine;
    }

    public void setOrganization(boolean organization) {
        isOrganization = organization;
    }

    public void setQPS(Integer QPS) {
        this.QPS = QPS;
    }

    public void setReadStatus(boolean readStatus) {
        isReadStatus = readStatus;
    }

    public void setRecommendMessage(boolean recommendMessage) {
        isRecommendMessage = recommendMessage;
    }

    public void setSecretWall(boolean secretWall) {
        isSecretWall = secretWall;
    }

    public void setSwan(boolean swan) {
        isSwan = swan;
    }

    public void setTPS(Integer TPS) {
        this.TPS = TPS;
    }

    public void setTagGroup(boolean tagGroup) {
        isTagGroup = tagGroup;
    }

    public void setTakeScreen(boolean takeScreen) {
        isTakeScreen = takeScreen;
    }

    public void setTheme(boolean theme) {
        isTheme = theme;
    }

    public void setURLMessage(boolean URLMessage) {
        isURLMessage = URLMessage;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setVideoMessage(boolean videoMessage) {
        isVideoMessage = videoMessage;
    }

    public void setVoIP(boolean voIP) {
        isVoIP = voIP;
    }

    public void setVoiceMessage(boolean voiceMessage) {
        isVoiceMessage = voiceMessage;
    }

    public void setWallet(boolean wallet) {
        isWallet = wallet;
    }
}
