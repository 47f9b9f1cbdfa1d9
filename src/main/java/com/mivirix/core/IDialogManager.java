package com.mivirix.core;

/**
 * Implemented by the platform layer to show native dialogs and menus from game code.
 */
public interface IDialogManager
{	
	/* Show a native achievement dialog */
	public void showAchievementDialog( String achievementId );
	
	/* Show a native score sending dialog */
	public void showSendScoreDialog( int leaderboardId );
	
	/* Show a native menu */
	public void showNativeMenu( int menuId );
	
	/* Show a native dialog */
	public void showNativeDialog( int dialogId );

}
