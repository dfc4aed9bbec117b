package com.solmera.picpal.solmeraCommon;

/**
 * Process-wide feature flags and server address selection. All callers share the one instance from
 * getInstance, so a flag set through any reference is seen everywhere. The field defaults below
 * apply until a setter runs, and nothing in this class saves them across restarts.
 */
public class solmeraConfig {

	
	/**
	 * Host and scheme are kept in separate fields so the HTTP and WebSocket addresses share one
	 * host. Changing a host here changes both serverUrlAddress and serverConnectionAddress.
	 */
	private static String PROD_HOST_ADDR = "api.server.example";
	private static String PROD_URL_SCHEME = "https://";
	
	private static String DEV_HOST_ADDR = "api-dev.server.example";
	private static String DEV_URL_SCHEME = "https://";
	
	// Separate schemes for the WebSocket connection
	public static String PROD_WEBSOCKET_URL_SCHEME = "wss://"; // for Secure WebSocket connection
	/**
	 * These are public and not final, unlike the HTTP schemes, so other classes can read or
	 * reassign them directly.
	 */
	public static String DEV_WEBSOCKET_URL_SCHEME = "wss://";  // for Secure WebSocket connection

	 
	/**
	 * Package-visible. It stays null until the first getInstance call creates it.
	 */
	static solmeraConfig sSolmeraConfig =  null;
	/**
	 * Defaults to true, so both server addresses point at the production host unless
	 * setProd(false) is called first.
	 */
	private boolean iIsProd 			= true;		// Variable to maintain if configured for PROD or not. used while selecting the PROD/DEV host address for backend
	private boolean iIsFlurryEnabled 	= false; 	// Variable to maintain if Flurry integration is to be enabled or not
	private boolean iIsLogEnabled 		= false; 	// Variable to maintain if all the Logs to be printed or not
	private boolean iIsPicassoEnabled 	= false; 	// Variable to maintain if some of the images are to be rendered by Picasso library or not
	private boolean iShouldReverseImage = false;	// Variable to maintain if LIndex column of Cursor of Picpal List should be reversed or not for image download
	private boolean iShowTipsTool		= false;	// Tips drawer is enabled/disabled
	private boolean iShowPoke			= false;	// Poke flag in your groups is enabled/disabled
	private boolean iShowPendingPicpalOnCard = false; // Should pending message be shown on Tiled view or not
	private boolean iStartCameraForInvitation = false; // Should new swipe screen have start camera or not
	private boolean iConsiderCurrentUsers = false; // Consider current users while creating a Picpal
	private boolean iIsAdjustEnabled = false; // Variable to maintain if Adjust integration is to be enabled or not
	private boolean iIsFacebookAnalyticsEnabled = false; // Variable to maintain if Facebook Analytics integration is to be enabled or not
	/**
	 * Defaults to true, unlike most flags here, so loading text shows until it is switched off.
	 */
	private boolean iShouldShowPicpalLoadingText = true;
	/**
	 * Defaults to true, so debug toasts are on until setShouldShowDebugToast(false) is called.
	 */
	private boolean iShouldShowDebugToast = true;
    private boolean iShouldAllowRunningPicpalShare = false;
	private boolean iConsiderNewUserFormat = false;
	private boolean iShouldShowNewInvitationCard = false;
	
	
	/**
	 * Defaults to false until setShouldAllowRunningPicpalShare(true) is called.
	 */
	public boolean ShouldAllowRunningPicpalShare() {
		return iShouldAllowRunningPicpalShare;
	}
	/**
	 * Sets all the running picpal should be allowed to share or not
	 * @param iShouldAllowRunningPicpalShare
	 */
	public void setShouldAllowRunningPicpalShare(boolean iShouldAllowRunningPicpalShare) {
		this.iShouldAllowRunningPicpalShare = iShouldAllowRunningPicpalShare;
	}
	/**
	 * Defaults to false until setConsiderNewUserFormat(true) is called.
	 */
	public boolean shouldConsiderNewUserFormat() {
		return iConsiderNewUserFormat;
	}
	/**
	 * Sets whether the new user format should be considered or not
	 * @param aConsiderNewUserFormat
	 */
	public void setConsiderNewUserFormat(boolean aConsiderNewUserFormat) {
		this.iConsiderNewUserFormat = aConsiderNewUserFormat;
	}
	
	/**
	 * Returns a singleton instance of this class
	 */
	public static solmeraConfig getInstance()
	{
		if (sSolmeraConfig == null)
			sSolmeraConfig = new solmeraConfig();
		return sSolmeraConfig;
	}
	/**
	 * Sets the attribute to determine if LIndex column of the cursor of Picpal List is 
	 * to be reversed or not for image download
	 * @param aShouldReverseImage
	 */
	public void setShouldReverseImage(boolean aShouldReverseImage)
	{
		this.iShouldReverseImage = aShouldReverseImage;
	}
	/**
	 * To be used to determine if LIndex column of the cursor of Picpal List is 
	 * to be reversed or not for image download
	 */
	public boolean shouldReverseImage()
	{
		return this.iShouldReverseImage;
	}
	/**
	 * Sets whether we are for Production or Not
	 * @param aProd : True: for production, False: for dev
	 */
	public void setProd(boolean aProd)
	{
		iIsProd = aProd;
	}
	
	/**
	 * To be used for determining if the whole application is configured for Production server or not. 
	 * @return:	True/False
	 */
	public boolean isProd()
	{
		return iIsProd;
	}
	/**
	 * Sets whether to use logs or not for development purpose 
	 * @param aIsLogEnabled: True for using logs, false otherwise
	 */
	public void enableLog(boolean aIsLogEnabled)
	{
		iIsLogEnabled = aIsLogEnabled;
	}
	
	/**
	 * To be used for determining if log to be printed or not for development purpose. 
	 * @return:	True/False
	 */
	public boolean isLogEnabled()
	{
		return iIsLogEnabled;
	}
	
	/**
	 * Set whether to use Flurry Analytics in application or not 
	 * @param aIsFlurryEnabled: True if Flurry to be used, false otherwise
	 */
	public void enableFlurryAnalytics(boolean aIsFlurryEnabled)
	{
		this.iIsFlurryEnabled = aIsFlurryEnabled;
	}

    /**
     * Set whether to use Adjust Analytics in application or not
     * @param aIsAdjustEnabled: True if Adjust to be used, false otherwise
     */
    public void enableAdjustAnalytics(boolean aIsAdjustEnabled)
    {
        this.iIsAdjustEnabled = aIsAdjustEnabled;
    }
	
    /**
     * Set whether to use Facebook Analytics in application or not
     * @param aIsFacebookAnalyticsEnabled: True if FacebookAnalytics to be used, false otherwise
     */
    public void enableFacebookAnalytics(boolean aIsFacebookAnalyticsEnabled)
    {
        this.iIsFacebookAnalyticsEnabled = aIsFacebookAnalyticsEnabled;
    }
        
	/**
	 * Set whether to use Picasso library in application or not 
	 * @param aIsPicassoEnabled: True if Picasso to be used, false otherwise
	 */
	public void enablePicasso(boolean aIsPicassoEnabled)
	{
		this.iIsPicassoEnabled = aIsPicassoEnabled;
	}
	
	/**
	 * Function to return whether Picasso is to be used or not by the application
	 * @return True for using Picasso library, false otherwise
	 */
	public boolean isPicassoEnabled()
	{
		return this.iIsPicassoEnabled;
	}
	
	/**
	 * Function to return whether Flurry is to be used or not by the application
	 * @return True for using Flurry, false otherwise
	 */
	public boolean isFlurryEnabled()
	{
		return this.iIsFlurryEnabled;
	}
	
    public boolean isAdjustEnabled()
    {
        return this.iIsAdjustEnabled;
    }
	
	public boolean isFacebookAnalyticsEnabled()
	{
		return this.iIsFacebookAnalyticsEnabled;
	}
    
	/**
	 * Sets whether to show Tips drawer or not
	 * @param aShow: true value sets tips as visible
	 */
	public void setShowTipsTool(boolean aShow)
	{
		this.iShowTipsTool = aShow;
	}
    

	/**
	 * Reads the flag that setShowPendingPicpalFlag writes; the getter and setter names differ.
	 */
	public boolean canShowPendingPicpalOnCard()
	{
		return this.iShowPendingPicpalOnCard;
	}
    /**
     * Sets whether pending already sent Picpal messages to be shown or not
     * @param aShowPendingPicpal: True for pending message to be shown, false otherwise
     */
	public void setShowPendingPicpalFlag(boolean aShowPendingPicpal)
	{
		this.iShowPendingPicpalOnCard = aShowPendingPicpal;
	}
    
	public boolean isConsiderCurrentUsers()
	{
		return this.iConsiderCurrentUsers;
	}
	
	/**
	 * Sets whether to consider current Users list or not while creating a Picpal
	 * @param aConsiderCurrentUsers: True for including current users, else false  
	 */
	public void setConsiderCurrentUsers(boolean aConsiderCurrentUsers)
	{
		this.iConsiderCurrentUsers = aConsiderCurrentUsers;
	}
	
	/**
	 * Function to determine if Camera to be started for invitation
	 * @return True if to be started, else false
	 */
	public boolean canShowCameraForInvitation()
	{
		return this.iStartCameraForInvitation;
	}
	
	/**
	 * Sets if camera to be started from invitation card screen
	 * @param aStartCameraForInvitation: true if to be started from invitation card, else false
	 */
	public void setShowCameraForInvitation(boolean aStartCameraForInvitation)
	{
		this.iStartCameraForInvitation = aStartCameraForInvitation;
	}
	public boolean shouldShowNewInvitationCard() {
		return iShouldShowNewInvitationCard;
	}
	public void setShouldShowNewInvitationCard(boolean aShouldShowNewInvitationCard) {
		this.iShouldShowNewInvitationCard = aShouldShowNewInvitationCard;
	}
	 
	/**
	 * Function to return whether Tips Drawer tool to be shown or not
	 * @return True for showing it, false otherwise
	 */
	public boolean canShowTipsTool()
	{
		return this.iShowTipsTool;
	}
	
	/**
	 * Set whether to use Poke Tool in application or not 
	 * @param aPoke: True if Poke to be used, false otherwise
	 */
	public void setPoke(boolean aPoke)
	{
		this.iShowPoke = aPoke;
	}

    /**
     * Function to return whether to use Poke Tool for your groups in application or not
     * @return True for showing it, false otherwise
     */
    public boolean canShowPoke()
    {
        return this.iShowPoke;
    }
    
    /**
     * Defaults to true.
     */
    public boolean shouldShowPicpalLoadingText() {
		return iShouldShowPicpalLoadingText;
	}
    
    public void setShouldShowPicpalLoadingText(boolean aShouldShowPicpalLoadingText) {
		this.iShouldShowPicpalLoadingText = aShouldShowPicpalLoadingText;
	}
	/**
	 * Returns the server url based on Production or dev settings, or plain http to the host:port
	 * that the system property picpal.server names
	 * 
	 * @return server url
	 */
	public String serverUrlAddress() {
		if (System.getProperty("picpal.server") != null)
			return "http://" + System.getProperty("picpal.server");
		return iIsProd ? PROD_URL_SCHEME+PROD_HOST_ADDR: DEV_URL_SCHEME+DEV_HOST_ADDR;
	}

	
	/**
	 * Returns the server connection address for a WebSocket, or plain ws to the host:port that the
	 * system property picpal.socket names
	 * 
	 * @return server connection address for WebSocket
	 */
	public String serverConnectionAddress() {
		if (System.getProperty("picpal.socket") != null)
			return "ws://" + System.getProperty("picpal.socket");
		return iIsProd ? PROD_WEBSOCKET_URL_SCHEME + PROD_HOST_ADDR : DEV_WEBSOCKET_URL_SCHEME
				+ DEV_HOST_ADDR;
	}
	
	/**
	 * Defaults to true.
	 */
	public boolean iShouldShowDebugToast() {
		return iShouldShowDebugToast;
	}
	public void setShouldShowDebugToast(boolean aShouldShowDebugToast) {
		this.iShouldShowDebugToast = aShouldShowDebugToast;
	}
}
