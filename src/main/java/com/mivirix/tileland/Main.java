/*
 * Runs the game as an Android activity. It sets up the platform services, the resource libraries
 * and the TileLand engine, then shows a GL view whose context menu serves as every in-game menu.
 * Engine code calls back through the IDialogManager methods to open native dialogs and menus.
 * Those methods store their data in volatile fields and post showDialog or openContextMenu to the
 * UI thread. User choices in menus and dialogs are written into one shared TileLand.Action and
 * passed to mTileLand.userAction. High scores are fetched and sent through an HttpClient, and its
 * listener updates whichever score dialog the reply belongs to.
 */
package com.mivirix.tileland;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivirix.core.Core;
import com.mivirix.core.Device;
import com.mivirix.core.Event;
import com.mivirix.core.EventQueue;
import com.mivirix.core.GLView;
import com.mivirix.core.IDialogManager;
import com.mivirix.core.PersistentState;
import com.mivirix.core.WindowStack;
import com.mivirix.lib.AnimationLib;
import com.mivirix.lib.FontLib;
import com.mivirix.lib.SpriteLib;
import com.mivirix.lib.StringLib;
import com.mivirix.lib.TextureLib;
import com.mivirix.network.HttpClient;
import com.mivirix.sound.Sound;
import com.mivirix.sound.Vibrator;
import com.mivirix.tileland.full.R;
import com.mivirix.util.StrUtil;
import com.mivirix.widgets.TextComboBox;
import com.mivirix.widgets.TextComboBox.TextComboBoxListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Implements IDialogManager so onCreate can register it with Core. Every dialog is an
 * Activity-managed dialog: it is built once in onCreateDialog, refreshed in onPrepareDialog on
 * each showDialog, and released by removeDialog in destroy.
 */
public final class Main extends Activity implements IDialogManager {
	// Dialog IDs
	private static final int DIALOG_STAGE_PICKER = 1000;
	private static final int DIALOG_SHOW_SCORES = 2000;
	private static final int DIALOG_SEND_SCORE = 3000;
	private static final int DIALOG_HELP = 4000;
	private static final int DIALOG_CREDITS = 5000;
	private static final int DIALOG_QUIT = 6000;
	private static final int DIALOG_RESTART = 7000;
	/**
	 * Public, and the only id that showNativeDialog acts on; showNativeDialog ignores any other id
	 * it receives.
	 */
	public static final int DIALOG_PLAY_AGAIN = 8000;
	private static final int DIALOG_OVERWRITE_DATA = 9000;
	private static final int DIALOG_ACHIEVEMENT = 10000;
	private static final int DIALOG_INFO = 11000;
	
	// Menu IDs
	private static final int MENU_MAIN = 100;
	/**
	 * Ids 100, 200, 300 and 400 are passed as group ids, the first argument of menu.add. The
	 * others are item ids that onContextItemSelected switches on. Items 111, 121 and 124 do not
	 * act directly; they reopen the context menu with a second-level list.
	 */
	private static final int MENU_MAIN_PLAY = 110;
	private static final int MENU_MAIN_PLAY_HISTORY = 111;
	private static final int MENU_MAIN_PLAY_HISTORY_NEW_GAME = 112;
	private static final int MENU_MAIN_PLAY_HISTORY_CONTINUE = 113;
	private static final int MENU_MAIN_PLAY_QUICKPLAY = 114;
	private static final int MENU_MAIN_HIGH_SCORES = 120;
	private static final int MENU_MAIN_HIGH_SCORES_GLOBAL = 121;
	private static final int MENU_MAIN_HIGH_SCORES_GLOBAL_NORMAL = 122;
	private static final int MENU_MAIN_HIGH_SCORES_GLOBAL_TIME_ATTACK = 123;
	private static final int MENU_MAIN_HIGH_SCORES_PLAYER = 124;
	private static final int MENU_MAIN_HIGH_SCORES_PLAYER_NORMAL = 125;
	private static final int MENU_MAIN_HIGH_SCORES_PLAYER_TIME_ATTACK = 126;
	private static final int MENU_INGAME = 200;
	private static final int MENU_INGAME_RESTART = 210;
	private static final int MENU_INGAME_QUIT = 220;
	private static final int MENU_WORLDMAP = 300;
	private static final int MENU_WORLDMAP_QUIT = 310;
	private static final int MENU_SELECT_STYLE = 400;
	private static final int MENU_STYLE_NORMAL = 410;
	private static final int MENU_STYLE_TIME_ATTACK = 420;
	private static final int MENU_OPTIONS = 500;
	private static final int MENU_OPTIONS_MUSIC = 510;
	private static final int MENU_OPTIONS_SFX = 520;
	private static final int MENU_OPTIONS_VIBRATION = 530;
	private static final int MENU_HELP = 600;
	private static final int MENU_CREDITS = 700;
	
	// Server Request IDs
	private static final int SHOW_SCORES_REQUEST_ID = 0;
	/**
	 * These request ids route each reply in onGetCompleted either to the score list dialog or to
	 * the send-score dialog.
	 */
	private static final int SEND_SCORE_REQUEST_ID = 1;
	/**
	 * Page size of the score list. It is sent as the count parameter, and Previous and Next move
	 * mScoreRequestOffset by this step.
	 */
	private static final int SHOW_SCORES_REQUEST_COUNT = 50;
	
	// Localized string arrays
	private static String [] mCreditsTitle;
	/**
	 * The localized arrays are refilled by loadLoalizedStrings on each onCreate. The dialogs index
	 * the title and text arrays with the same page number, but paging is bounded only by the title
	 * length. Each text array must therefore hold at least as many entries as its title array.
	 */
	private static String [] mCreditsText;
	private static String [] mHelpTitle;
	private static String [] mHelpText;
	/**
	 * Inserted as the lang parameter of every score query built in onContextItemSelected.
	 */
	private static String mLanguageCode;
	
	// Application variables
	private TileLand mTileLand;
	private GLView mGLView;
	/**
	 * A single Action object is reused for every user command. Handlers overwrite actionId, and
	 * sometimes mode, before calling userAction; any field a handler does not set keeps its
	 * earlier value. The send-score request reads difficultyStr and modeStr from this object.
	 */
	private TileLand.Action mAction;
	/**
	 * Set when onKeyDown consumes a Back press, so that onKeyUp opens the menu only for a press
	 * whose down event was handled here.
	 */
	private boolean mPrevKeyDown;
	
	// Vars to display dialogs
	private volatile String mAchievementText;
	/**
	 * Fields from here on are volatile. Values such as mAchievementText and mPlayerScore are
	 * written by callers that then post work through runOnUiThread, and that posted work reads
	 * them.
	 */
	private volatile Dialog mAchievementDlg;
	private volatile String mInfoStr;
	private volatile Dialog mInfoDlg;
	/**
	 * Holds the latest HTTP reply. Both request kinds store into this one field, and the posted UI
	 * work reads the field at the moment it runs.
	 */
	private volatile String mServerData;
	/**
	 * Raw score received by showSendScoreDialog. In the normal modes onPrepareDialog shows it as a
	 * time; the send request always carries the unformatted number.
	 */
	private volatile int mPlayerScore;
	/**
	 * Loaded from persistent state in onCreate, updated from the name box on each send, and
	 * written back in onStop.
	 */
	private volatile String mPlayerName;
	/**
	 * Score query that ends with an empty offset parameter. Every request appends the current
	 * mScoreRequestOffset to it.
	 */
	private volatile String mScoreRequestBase;
	/**
	 * Kept at zero or above by the Previous handler, and reset to 0 by each high-score menu item.
	 */
	private volatile int mScoreRequestOffset;
	/**
	 * Set together by showNativeMenu with mForcedMenuId. The next onCreateContextMenu builds that
	 * menu instead of the WindowStack one and then clears both fields.
	 */
	private volatile boolean mForceMenu;
	private volatile int mForcedMenuId;
	/**
	 * Set when the user picks an item that has a second level. The next onCreateContextMenu builds
	 * the list for mLevel2SubMenuId and clears this flag.
	 */
	private volatile boolean mLevel2SubMenu;
	private volatile int mLevel2SubMenuId;
	/**
	 * Page index shared by the help and credits dialogs. onPrepareDialog resets it to 0 whenever
	 * either dialog is shown.
	 */
	private volatile int mCurrentPage;
	/**
	 * Dialog references stored in onCreateDialog, so click handlers and HTTP replies can reach the
	 * dialog's views later. destroy sets them all back to null.
	 */
	private volatile Dialog mStagePickerDlg;
	private volatile Dialog mShowScoresDlg;
	private volatile Dialog mSendScoreDlg;
	private volatile Dialog mHelpDlg;
	private volatile Dialog mCreditsDlg;
	private volatile Dialog mQuitDlg;
	private volatile Dialog mRestartDlg;
	private volatile Dialog mPlayAgaintDlg;
	private volatile Dialog mOverwriteDlg;
	
	// Native dialog/menu vars
	private TextComboBox mGameMode;
	private TextComboBox mDifficulty;
	private TextComboBox mStage;
	/**
	 * Created together with the stage picker dialog and attached to all three of its combos.
	 */
	DialogPickerComboListener mStagePickerListener;
	
	// Server communication vars
	private HttpClient mHttpClient;
	private HttpClient.HttpClientListener mHttpClientListener;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create platform specific objects
        Device.Init(this);
        // PersistentState must be initialised before any of the Read calls below load saved
        // settings and the player name.
        PersistentState.Init(this);
        
        // Make sure volume control works properly for media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        // Create resource libraries
        try {
        	// Each resource library is built from a raw resource. The sprite and font libraries
        	// take the texture library, and the animation library takes the sprite library, so the
        	// texture library has to be created first and the sprite library before the animation
        	// library.
        	Core.SetDialogManager(this);
        	TextureLib defTextureLib = new TextureLib(this, R.raw.tileland_img);
        	Core.SetDefaultTextureLib(defTextureLib);
            SpriteLib defSpriteLib = new SpriteLib(this, R.raw.tileland_spr, defTextureLib);
            Core.SetDefaultSpriteLib(defSpriteLib);
        	Core.SetDefaultAnimationLib(new AnimationLib(this, R.raw.tileland_ani, defSpriteLib));
        	Core.SetDefaultFontLib(new FontLib(this, R.raw.tileland_fon, defTextureLib));
        	// The string library must exist before loadLoalizedStrings runs and before any menu or
        	// dialog is built, because all of them fetch text through Core.GetDefaultStringLib.
        	Core.SetDefaultStringLib(new StringLib(this));
        } catch(Exception e) {
        	// Any failure while loading the libraries aborts creation of the activity.
        	throw new RuntimeException("Main: Cannot create resource libraries");
        }
        
        // Initialize sound
        Sound.Init(this);
        // Music, sound effects and vibration all default to on when nothing has been saved yet.
        Sound.SetMusicSetting(PersistentState.ReadBoolean("music", true));
        Sound.SetSFXSetting(PersistentState.ReadBoolean("sfx", true));
        
        // Initialize Vibrator
        Vibrator.Init(this);
        Vibrator.SetVibratorSetting(PersistentState.ReadBoolean("vibration", true));
        
        // Initialize variables 
        mPlayerScore = 0;
        // An empty string when no name has been saved. The value pre-fills the name box of the
        // send-score dialog.
        mPlayerName = PersistentState.ReadString("name", "");
        
        // Create graphics engine
        mTileLand = new TileLand();
        mAction = new TileLand.Action();
        
        // Create the view and engine
        mGLView = new GLView(this, mTileLand);
        mGLView.setEGLConfigChooser(true);
        mGLView.setRenderer(mTileLand);
        
        // Reset key vars
        mPrevKeyDown = false;
        
        // Menus are shown as context menus of the GL view
        registerForContextMenu(mGLView);
        
        // Set menu vars
        mLevel2SubMenu = false;
        mForceMenu = false;
        mForcedMenuId = 0;
        
        // Create HTTP client
        initHttpClient();
        
        // Load localized strings
        loadLoalizedStrings();
        
        // Start rendering...
        setContentView(mGLView);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	// destroy releases the engine, the dialogs, the network client and the platform objects
    	// before the activity completes its own teardown.
    	destroy();
    	super.onDestroy();
    }
    
    /**
     * Also part of IDialogManager. Teardown order: the engine first, then every managed dialog
     * through removeDialog with its field cleared, then the HTTP client and the context menu
     * registration, and last the static platform services.
     */
    @Override
    public void destroy() {
    	// Release large resources
    	mTileLand.destroy();
    	mAction = null;
    	
    	// Destroy attached dialogs
    	removeDialog(DIALOG_QUIT);
    	removeDialog(DIALOG_STAGE_PICKER);
    	removeDialog(DIALOG_SHOW_SCORES);
    	removeDialog(DIALOG_SEND_SCORE);
    	removeDialog(DIALOG_RESTART);
    	removeDialog(DIALOG_PLAY_AGAIN);
    	removeDialog(DIALOG_HELP);
    	removeDialog(DIALOG_CREDITS);
    	removeDialog(DIALOG_OVERWRITE_DATA);
    	removeDialog(DIALOG_ACHIEVEMENT);
    	removeDialog(DIALOG_INFO);
    	mStagePickerDlg = null;
    	mShowScoresDlg = null;
    	mSendScoreDlg = null;
    	mQuitDlg = null;
    	mRestartDlg = null;
    	mPlayAgaintDlg = null;
    	mHelpDlg = null;
    	mCreditsDlg = null;
    	mOverwriteDlg = null;
    	mAchievementDlg = null;
    	mInfoDlg = null;
    	
    	// Destroy native dialog/menu vars
    	mStagePickerListener = null;
    	
    	// Stop communication client
    	if(mHttpClient != null) {
    		// The client is null-checked because the line after this block sets the field to null.
    		mHttpClient.destroy();
    	}
    	mHttpClient = null;
    	mHttpClientListener = null;
    	
    	// Disable context menu
    	unregisterForContextMenu(mGLView);
    	
    	// Destroy platform specific objects
        Sound.Destroy();
    	Vibrator.Destroy();
        // PersistentState and Device are destroyed after sound and vibration; onCreate initialised
        // them first.
        PersistentState.Destroy();
    	Device.Destroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	// Runs on every stop, not only at exit. Settings toggled from the menus and the name typed
    	// in the send dialog therefore survive a restart of the app.
    	super.onStop();
    	
    	// Save persistent state
    	PersistentState.WriteBoolean("vibration", Vibrator.GetVibratorSetting());
    	PersistentState.WriteBoolean("music", Sound.GetMusicSetting());
    	PersistentState.WriteBoolean("sfx", Sound.GetSFXSetting());
    	PersistentState.WriteString("name", mPlayerName);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Vibration and sound are resumed before the engine and the view; onPause below pauses
        // them in the same order.
        super.onResume();
        Vibrator.Resume();
        Sound.ResumeAll();
        mTileLand.onResume();
        mGLView.onResume();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        Vibrator.Pause();
        Sound.PauseAll();
        mTileLand.onPause();
        mGLView.onPause();        
    }
        
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
       	// Builds the menu from one of three sources, checked in this order: a pending second-level
       	// list, a menu forced by showNativeMenu, or the menu id that WindowStack currently
       	// reports. Every top-level case ends by pushing EVT_NATIVE_GUI_SHOW with the current time.
       	// An unknown id leaves the menu empty.
       	StringLib strLib = Core.GetDefaultStringLib();
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Second-level lists are opened by onContextItemSelected reopening the context menu. They
    	// add plain items and push no event.
    	if(mLevel2SubMenu) {
    		switch(mLevel2SubMenuId) {
    		case MENU_MAIN_PLAY_HISTORY:
    			menu.add(MENU_MAIN, MENU_MAIN_PLAY_HISTORY_NEW_GAME, 
    					0, strLib.getString(R.string.str_spc_new_game));
    			// A stage_0 value above zero counts as saved adventure progress, so Continue is
    			// listed only when there is progress to continue.
    			if(PersistentState.ReadInt("stage_0", 0) > 0) {
    				menu.add(MENU_MAIN, MENU_MAIN_PLAY_HISTORY_CONTINUE, 
    						0, strLib.getString(R.string.str_spc_continue));
    			}
    			break;
    			
    		case MENU_MAIN_HIGH_SCORES_GLOBAL:
    			menu.add(MENU_MAIN, MENU_MAIN_HIGH_SCORES_GLOBAL_NORMAL, 0, 
    					strLib.getString(R.string.str_spc_normal));
    			menu.add(MENU_MAIN, MENU_MAIN_HIGH_SCORES_GLOBAL_TIME_ATTACK,
    					0, strLib.getString(R.string.str_spc_time_attack));
    			break;
    			
    		case MENU_MAIN_HIGH_SCORES_PLAYER:
    			menu.add(MENU_MAIN, MENU_MAIN_HIGH_SCORES_PLAYER_NORMAL, 0, 
    					strLib.getString(R.string.str_spc_normal));
    			menu.add(MENU_MAIN, MENU_MAIN_HIGH_SCORES_PLAYER_TIME_ATTACK,
    					0, strLib.getString(R.string.str_spc_time_attack));
    			break;
    		}
    		// Cleared here so that the next open, for example from the Menu or Back key, builds a
    		// top-level menu again.
    		mLevel2SubMenu = false;
    	} else {
    		SubMenu sm = null;
    		int menuId = 0;
    		// A forced id is used once, after which both fields return to their idle values.
    		if(mForceMenu) {
    			menuId = mForcedMenuId;
    			mForceMenu = false;
    			mForcedMenuId = 0;
    		} else {
    			menuId = WindowStack.GetMenu();
    		}
    		switch(menuId) {
    		case TileLand.MENU_MAIN:
    			sm = menu.addSubMenu(MENU_MAIN, MENU_MAIN_PLAY, 0, 
    					strLib.getString(R.string.str_spc_play));
    			sm.add(MENU_MAIN, MENU_MAIN_PLAY_HISTORY, 0, 
    					strLib.getString(R.string.str_spc_adventure));
    			// Quick Play is listed only after this achievement flag has been saved as true.
    			if(PersistentState.ReadBoolean("ACHI_QUICK_PLAY_NORMAL", false)) {
    				sm.add(MENU_MAIN, MENU_MAIN_PLAY_QUICKPLAY, 0, 
    						strLib.getString(R.string.str_spc_quick_play));
    			}
    			// clearHeader removes the submenu's title header; every submenu in this method
    			// gets the same call.
    			sm.clearHeader();
    			sm = menu.addSubMenu(MENU_MAIN, MENU_MAIN_HIGH_SCORES, 0, 
    					strLib.getString(R.string.str_spc_high_scores));
    			sm.add(MENU_MAIN, MENU_MAIN_HIGH_SCORES_GLOBAL, 0, 
    					strLib.getString(R.string.str_spc_all_scores));
    			sm.add(MENU_MAIN, MENU_MAIN_HIGH_SCORES_PLAYER, 0, 
    					strLib.getString(R.string.str_spc_my_scores));
    			sm.clearHeader();
    			sm = menu.addSubMenu(MENU_MAIN, MENU_OPTIONS, 0, 
    					strLib.getString(R.string.str_spc_options));				
    			// Each checkbox starts with the current setting. onContextItemSelected sets the
    			// new value to the opposite of this checked state.
    			sm.add(MENU_MAIN, MENU_OPTIONS_MUSIC, 0, 
    					strLib.getString(R.string.str_spc_music)).setCheckable(true).
    					setChecked(Sound.GetMusicSetting());
    			sm.add(MENU_MAIN, MENU_OPTIONS_SFX, 0, 
    					strLib.getString(R.string.str_spc_sound_fx)).setCheckable(true).
    					setChecked(Sound.GetSFXSetting());
    			sm.add(MENU_MAIN, MENU_OPTIONS_VIBRATION, 0,
    					strLib.getString(R.string.str_spc_vibration)).setCheckable(true).
    					setChecked(Vibrator.GetVibratorSetting());
    			sm.clearHeader();
                menu.add(MENU_MAIN, MENU_HELP, 0, 
                		strLib.getString(R.string.str_spc_help));
    			menu.add(MENU_MAIN, MENU_CREDITS, 0, 
    					strLib.getString(R.string.str_spc_credits));	
    			EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
    			break;

    		// In-game quick play adds Restart, which asks for confirmation before restarting the
    		// level. The adventure and world-map menus below do not offer Restart.
    		case TileLand.MENU_GAME_QUICKPLAY:
    			menu.add(MENU_INGAME, MENU_INGAME_RESTART, 0, 
    					strLib.getString(R.string.str_spc_restart));
    			sm = menu.addSubMenu(MENU_INGAME, MENU_OPTIONS, 0, 
    					strLib.getString(R.string.str_spc_options));				
    			sm.add(MENU_MAIN, MENU_OPTIONS_MUSIC, 0, 
    					strLib.getString(R.string.str_spc_music)).setCheckable(true).
    					setChecked(Sound.GetMusicSetting());
    			sm.add(MENU_MAIN, MENU_OPTIONS_SFX, 0, 
    					strLib.getString(R.string.str_spc_sound_fx)).setCheckable(true).
    					setChecked(Sound.GetSFXSetting());
    			sm.add(MENU_INGAME, MENU_OPTIONS_VIBRATION, 0,
    					strLib.getString(R.string.str_spc_vibration)).setCheckable(true).
    					setChecked(Vibrator.GetVibratorSetting());
    			sm.clearHeader();
                menu.add(MENU_INGAME, MENU_HELP, 0, 
                		strLib.getString(R.string.str_spc_help));
    			menu.add(MENU_INGAME, MENU_INGAME_QUIT, 0, 
    					strLib.getString(R.string.str_spc_main_menu));
    			EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
    			break;

    		case TileLand.MENU_GAME_HISTORY:
    			sm = menu.addSubMenu(MENU_INGAME, MENU_OPTIONS, 0, 
    					strLib.getString(R.string.str_spc_options));				
    			sm.add(MENU_MAIN, MENU_OPTIONS_MUSIC, 0, 
    					strLib.getString(R.string.str_spc_music)).setCheckable(true).
    					setChecked(Sound.GetMusicSetting());
    			sm.add(MENU_MAIN, MENU_OPTIONS_SFX, 0, 
    					strLib.getString(R.string.str_spc_sound_fx)).setCheckable(true).
    					setChecked(Sound.GetSFXSetting());
    			sm.add(MENU_INGAME, MENU_OPTIONS_VIBRATION, 0,
    					strLib.getString(R.string.str_spc_vibration)).setCheckable(true).
    					setChecked(Vibrator.GetVibratorSetting());
    			sm.clearHeader();
                menu.add(MENU_INGAME, MENU_HELP, 0, 
                		strLib.getString(R.string.str_spc_help));
    			menu.add(MENU_INGAME, MENU_INGAME_QUIT, 0, 
    					strLib.getString(R.string.str_spc_main_menu));
    			EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
    			break;

    		// The world-map Main Menu item uses MENU_WORLDMAP_QUIT, which returns to the title at
    		// once without the confirmation dialog used in a game.
    		case TileLand.MENU_WORLDMAP:
    			sm = menu.addSubMenu(MENU_WORLDMAP, MENU_OPTIONS, 0, 
    					strLib.getString(R.string.str_spc_options));				
    			sm.add(MENU_MAIN, MENU_OPTIONS_MUSIC, 0, 
    					strLib.getString(R.string.str_spc_music)).setCheckable(true).
    					setChecked(Sound.GetMusicSetting());
    			sm.add(MENU_MAIN, MENU_OPTIONS_SFX, 0, 
    					strLib.getString(R.string.str_spc_sound_fx)).setCheckable(true).
    					setChecked(Sound.GetSFXSetting());
    			sm.add(MENU_WORLDMAP, MENU_OPTIONS_VIBRATION, 0,
    					strLib.getString(R.string.str_spc_vibration)).setCheckable(true).
    					setChecked(Vibrator.GetVibratorSetting());
    			sm.clearHeader();
                menu.add(MENU_WORLDMAP, MENU_HELP, 0, 
                		strLib.getString(R.string.str_spc_help));
    			menu.add(MENU_WORLDMAP, MENU_WORLDMAP_QUIT, 0, 
    					strLib.getString(R.string.str_spc_main_menu));
    			EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
    			break;

    		// Style choice for an adventure stage. The item the player picks sets mAction.mode
    		// before the stage is entered.
    		case TileLand.MENU_SELECT_STYLE:
    			menu.add(MENU_SELECT_STYLE, MENU_STYLE_NORMAL, 0, 
    					strLib.getString(R.string.str_spc_normal));
    			menu.add(MENU_SELECT_STYLE, MENU_STYLE_TIME_ATTACK, 0,
    					strLib.getString(R.string.str_spc_time_attack));
    			EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
   				break;
   				
            default:
				break;   				
    		}
    	}
    }

	/**
	 * The options menu itself is never shown, because this method returns false. Instead the Menu
	 * key opens the GL view's context menu, after clearing any pending second-level or forced menu
	 * so that the WindowStack menu gets built. Nothing opens while WindowStack reports menu 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mLevel2SubMenu = false;
		mForceMenu = false;
		mForcedMenuId = 0;
		if(WindowStack.GetMenu() != 0) {
		    openContextMenu(mGLView);
		}
		return false;
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
	@Override
	protected Dialog onCreateDialog(int id) {
    	// The activity calls this once per id until removeDialog is called. It inflates the
    	// layout, wires the buttons and stores the dialog in its field. Content that changes from
    	// one show to the next, such as texts, enabled states and requests, is set in
    	// onPrepareDialog. An unknown id returns null.
    	Dialog dialog = null;
    	StringLib strLib = Core.GetDefaultStringLib();
    	switch(id) {
    	case DIALOG_STAGE_PICKER:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.stage_picker_dialog);
            
            // A new listener is made each time the picker dialog is created; onPrepareDialog
            // attaches it to the three combos.
            mStagePickerListener = new DialogPickerComboListener();
            
            Button play = (Button) dialog.findViewById(R.id.playButton);
            play.setText(strLib.getString(R.string.str_Play));
            play.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The mode combo holds Normal at index 0 and, once unlocked, Time Attack at
                	// index 1. Any index other than 0 is therefore treated as time attack.
                	int mode = 0;
                	switch(mGameMode.getSelectedItemIndex()) {
                	case 0:
                		mode = GameWindow.MODE_QUICK_NORMAL;
                		break;
                		
                	default:
                		mode = GameWindow.MODE_QUICK_TIME_ATTACK;
                		break;
                	}
                	// The stage and difficulty values sent are the positions selected in their
                	// combos, in the order onPrepareDialog filled them.
                	TileLand.fillAction(TileLand.Action.ACTION_QUICKPLAY, mode,
                			mStage.getSelectedItemIndex(), 
                			mDifficulty.getSelectedItemIndex(), mAction);
    				mTileLand.userAction(mAction);
    				mStagePickerDlg.dismiss();
                }
            });
            
            mStagePickerDlg = dialog;
    		break;

    	case DIALOG_SHOW_SCORES:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.show_scores_dialog);
    		
            // The Previous button also serves as Retry after a failed load. Its current label,
            // compared with the localized strings, decides which behaviour runs.
            Button button = (Button) dialog.findViewById(R.id.buttonPrevious);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Reset the view to loading state
                	mShowScoresDlg.setCancelable(false);
                	WebView scores = (WebView) mShowScoresDlg.findViewById(R.id.scoresView);
                    scores.loadDataWithBaseURL(null, 
                    		Core.GetDefaultStringLib().getString(R.string.str_Loading), 
                    		"text/html", "utf-8", null);
                    Button buttonPrev = (Button) mShowScoresDlg.findViewById(R.id.buttonPrevious);
                    // Both buttons stay disabled until onGetCompleted enables them again based on
                    // the reply.
                    buttonPrev.setEnabled(false);
                    Button buttonNext = (Button) mShowScoresDlg.findViewById(R.id.buttonNext);
                    buttonNext.setEnabled(false);
                    
                    // Previous/retry button
                    if(buttonPrev.getText().toString().
                    		equals(Core.GetDefaultStringLib().getString(R.string.str_Previous))) {
                    	// "Previous"
                    	mScoreRequestOffset -= SHOW_SCORES_REQUEST_COUNT;
                    	// Example: offset 50 becomes 0, which reloads the first page. At offset 0
                    	// the step would give -50, which is clamped back to 0. On Retry the offset
                    	// is left unchanged and both labels are restored, so the reply is handled
                    	// as a normal page.
                    	if(mScoreRequestOffset < 0) mScoreRequestOffset = 0;
                    } else {
                    	// "Retry"
                    	buttonPrev.setText(Core.GetDefaultStringLib().getString(R.string.str_Previous));
                    	buttonNext.setText(Core.GetDefaultStringLib().getString(R.string.str_Next));
                    }
                    
                    // Send the request
                    mHttpClient.getAsync(SHOW_SCORES_REQUEST_ID, 
                    		new StringBuilder(mScoreRequestBase).
                    		append(String.valueOf(mScoreRequestOffset)).toString());
                }
            });
            // Next also serves as Close after a failed load, and its label picks the branch. Close
            // only dismisses the dialog.
            button = (Button) dialog.findViewById(R.id.buttonNext);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Next/close button
                	Button buttonNext = (Button) mShowScoresDlg.findViewById(R.id.buttonNext);
                    if(buttonNext.getText().toString().
                    		equals(Core.GetDefaultStringLib().getString(R.string.str_Next))) {
                    	// "Next"
                    	
                    	// Reset the view to loading state
                    	mShowScoresDlg.setCancelable(false);
                    	WebView scores = (WebView) mShowScoresDlg.findViewById(R.id.scoresView);
                        scores.loadDataWithBaseURL(null, 
                        		Core.GetDefaultStringLib().getString(R.string.str_Loading), 
                        		"text/html", "utf-8", null);
                        Button buttonPrev = (Button) mShowScoresDlg.findViewById(R.id.buttonPrevious);
                        buttonPrev.setEnabled(false);
                        buttonNext.setEnabled(false);
                        
                        // Send the request
                        mScoreRequestOffset += SHOW_SCORES_REQUEST_COUNT;
                        // The offset has just moved forward by one page; for example, from 0 the
                        // request asks for offset 50, the second page of 50 entries.
                        mHttpClient.getAsync(SHOW_SCORES_REQUEST_ID, 
                        		new StringBuilder(mScoreRequestBase).
                        		append(String.valueOf(mScoreRequestOffset)).toString());
                    } else {
                    	// "Close"
                    	mShowScoresDlg.dismiss();
                    }
                }
            });
            
            mShowScoresDlg = dialog;
    		break;
    		
    	case DIALOG_SEND_SCORE:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.send_score_dialog);
    		
    		// The name box is filled only when the dialog is created. Later shows keep whatever
    		// text the box already holds.
    		EditText editText = (EditText) dialog.findViewById(R.id.text_name);
    		editText.setText(mPlayerName);
    		
    		button = (Button) dialog.findViewById(R.id.buttonSend);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Disable the buttons while sending
                	mSendScoreDlg.setCancelable(false);
                	// The controls are disabled and the dialog made non-cancelable until the reply
                	// reaches onGetCompleted, which re-enables them.
                	Button sendScore = (Button) mSendScoreDlg.findViewById(R.id.buttonSend);
                	sendScore.setEnabled(false);
                    Button dontSend = (Button) mSendScoreDlg.findViewById(R.id.buttonDontSend);
                    dontSend.setEnabled(false);
                    TextView text = (TextView) mSendScoreDlg.findViewById(R.id.text_caption);
                    text.setText(Core.GetDefaultStringLib().getString(R.string.str_Sending));

                    // Send score to server
                    StringBuilder str = new StringBuilder();
                	str.append("http://scores.example/gamedata/tland/tland_put_score.php?key=");
                	str.append("YOUR_API_KEY");
                	// The device id is cut to its last 20 characters with StrUtil.Right, or sent
                	// as 0 when there is none. The personal score queries use the same rule.
                	str.append("&udid=");
                	if(Device.GetUDIDString() == null) {
                		str.append("0");
                	} else {
                		str.append(StrUtil.Right(Device.GetUDIDString(), 20));
                	}
                	str.append("&name=");
                	try {
                		EditText editText = (EditText) mSendScoreDlg.findViewById(R.id.text_name);
                		// The typed name is stored before encoding so that onStop saves it. UTF-8
                		// percent-encoding keeps spaces and symbols in the name from breaking the
                		// query.
                		mPlayerName = editText.getText().toString();
						str.append(URLEncoder.encode(mPlayerName, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// Used as the name if UTF-8 encoding throws.
						str.append("Player");
					}
                	str.append("&score=");
               		str.append(String.valueOf(mPlayerScore));
              		str.append("&difficulty=");
               		// Difficulty and style are read from the shared mAction, so they hold whatever
               		// the most recent command left there.
               		str.append(mAction.difficultyStr);
                	str.append("&style=");
              		str.append(mAction.modeStr);
                	mHttpClient.getAsync(SEND_SCORE_REQUEST_ID, str.toString());
                }
            });
    		
    		// Don't Send closes the dialog without sending. After a reply it is relabelled Close
    		// and still only dismisses.
    		button = (Button) dialog.findViewById(R.id.buttonDontSend);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mSendScoreDlg.dismiss();
                }
            });
    		
    		mSendScoreDlg = dialog;
    		break; 
    		
    	case DIALOG_HELP:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.help_dialog);
            
    		button = (Button) dialog.findViewById(R.id.buttonPrevious);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Going back to page 0 disables Previous. Reaching index length - 2 re-enables
                	// Next, since Next is disabled only on the last page. Example with 11 help
                	// pages: from page 10, Previous shows page 9 and turns Next back on.
                	if(mCurrentPage > 0) {
                		mCurrentPage--;
                		TextView text = (TextView) mHelpDlg.findViewById(R.id.text_title);
                		text.setText(mHelpTitle[mCurrentPage]);
                		text = (TextView) mHelpDlg.findViewById(R.id.text_content);
                		text.setText(mHelpText[mCurrentPage]);
                		if(mCurrentPage == 0) {
                			Button button = (Button) mHelpDlg.findViewById(R.id.buttonPrevious);
                			button.setEnabled(false);
                		}
                		if(mCurrentPage == mHelpTitle.length - 2) {
                			Button button = (Button) mHelpDlg.findViewById(R.id.buttonNext);
                			button.setEnabled(true);
                		}
                	}
                }
            });
            button = (Button) dialog.findViewById(R.id.buttonNext);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Moving to page 1 turns Previous on, and reaching the last index turns Next
                	// off; with 11 pages that index is 10. At the last page further clicks do
                	// nothing because of the bound check.
                	if(mCurrentPage < mHelpTitle.length - 1) {
                		mCurrentPage++;
                		TextView text = (TextView) mHelpDlg.findViewById(R.id.text_title);
                		text.setText(mHelpTitle[mCurrentPage]);
                		text = (TextView) mHelpDlg.findViewById(R.id.text_content);
                		text.setText(mHelpText[mCurrentPage]);
                		if(mCurrentPage == 1) {
                			Button button = (Button) mHelpDlg.findViewById(R.id.buttonPrevious);
                			button.setEnabled(true);
                		}
                		if(mCurrentPage == mHelpTitle.length - 1) {
                			Button button = (Button) mHelpDlg.findViewById(R.id.buttonNext);
                			button.setEnabled(false);
                		}
                	}
                }
            });
            
            mHelpDlg = dialog;
            break;
            
    	// Credits reuse the help layout and follow the same paging rules, applied to the credits
    	// arrays and mCreditsDlg.
    	case DIALOG_CREDITS:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.help_dialog);
            
    		button = (Button) dialog.findViewById(R.id.buttonPrevious);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(mCurrentPage > 0) {
                		mCurrentPage--;
                		TextView text = (TextView) mCreditsDlg.findViewById(R.id.text_title);
                		text.setText(mCreditsTitle[mCurrentPage]);
                		text = (TextView) mCreditsDlg.findViewById(R.id.text_content);
                		text.setText(mCreditsText[mCurrentPage]);
                		if(mCurrentPage == 0) {
                			Button button = (Button) mCreditsDlg.findViewById(R.id.buttonPrevious);
                			button.setEnabled(false);
                		}
                		if(mCurrentPage == mCreditsTitle.length - 2) {
                			Button button = (Button) mCreditsDlg.findViewById(R.id.buttonNext);
                			button.setEnabled(true);
                		}
                	}
                }
            });
            button = (Button) dialog.findViewById(R.id.buttonNext);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(mCurrentPage < mCreditsTitle.length - 1) {
                		mCurrentPage++;
                		TextView text = (TextView) mCreditsDlg.findViewById(R.id.text_title);
                		text.setText(mCreditsTitle[mCurrentPage]);
                		text = (TextView) mCreditsDlg.findViewById(R.id.text_content);
                		text.setText(mCreditsText[mCurrentPage]);
                		if(mCurrentPage == 1) {
                			Button button = (Button) mCreditsDlg.findViewById(R.id.buttonPrevious);
                			button.setEnabled(true);
                		}
                		if(mCurrentPage == mCreditsTitle.length - 1) {
                			Button button = (Button) mCreditsDlg.findViewById(R.id.buttonNext);
                			button.setEnabled(false);
                		}
                	}
                }
            });
            
            mCreditsDlg = dialog;
            break;
            
    	case DIALOG_QUIT:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.yes_no_dialog);
            
            // The quit, restart and overwrite confirmations share the yes/no layout and the same
            // progress-lost warning.
            TextView text = (TextView) dialog.findViewById(R.id.text_content);
            text.setText(strLib.getString(R.string.str_progress_lost));
            
            button = (Button) dialog.findViewById(R.id.buttonYes);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Yes returns to the title screen through the engine; No only dismisses the
                	// dialog.
                	mAction.actionId = TileLand.Action.ACTION_TITLE;
                	mTileLand.userAction(mAction);
                	mQuitDlg.dismiss();
                }
            });
            
            button = (Button) dialog.findViewById(R.id.buttonNo);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mQuitDlg.dismiss();
                }
            });
            
            mQuitDlg = dialog;
            break;
            
    	case DIALOG_RESTART:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.yes_no_dialog);
            
            text = (TextView) dialog.findViewById(R.id.text_content);
            text.setText(strLib.getString(R.string.str_progress_lost));
            
            button = (Button) dialog.findViewById(R.id.buttonYes);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mAction.actionId = TileLand.Action.ACTION_RESTART_LEVEL;
                	mTileLand.userAction(mAction);
                	mRestartDlg.dismiss();
               }
            });
            
            button = (Button) dialog.findViewById(R.id.buttonNo);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mRestartDlg.dismiss();
                }
            });
            
            mRestartDlg = dialog;
            break;
            
    	case DIALOG_PLAY_AGAIN:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the player must choose Yes, which restarts the level, or No,
            // which goes to the title screen.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.yes_no_dialog);
            
            text = (TextView) dialog.findViewById(R.id.text_content);
            text.setText(strLib.getString(R.string.str_Play_again));
            
            button = (Button) dialog.findViewById(R.id.buttonYes);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mAction.actionId = TileLand.Action.ACTION_RESTART_LEVEL;
                	mTileLand.userAction(mAction);
                	mPlayAgaintDlg.dismiss();
               }
            });
            
            button = (Button) dialog.findViewById(R.id.buttonNo);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mAction.actionId = TileLand.Action.ACTION_TITLE;
                	mTileLand.userAction(mAction);
                	mPlayAgaintDlg.dismiss();
                }
            });
            
            mPlayAgaintDlg = dialog;
            break;
            
    	case DIALOG_OVERWRITE_DATA:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.yes_no_dialog);
            
            text = (TextView) dialog.findViewById(R.id.text_content);
            text.setText(strLib.getString(R.string.str_progress_lost));
            
            button = (Button) dialog.findViewById(R.id.buttonYes);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Yes clears all ten saved stage values before the adventure starts again.
                	// onContextItemSelected runs the same reset directly when no progress exists.
                	PersistentState.WriteInt("stage_0", 0);
                	PersistentState.WriteInt("stage_1", 0);
                	PersistentState.WriteInt("stage_2", 0);
                	PersistentState.WriteInt("stage_3", 0);
                	PersistentState.WriteInt("stage_4", 0);
                	PersistentState.WriteInt("stage_5", 0);
                	PersistentState.WriteInt("stage_6", 0);
                	PersistentState.WriteInt("stage_7", 0);
                	PersistentState.WriteInt("stage_8", 0);
                	PersistentState.WriteInt("stage_9", 0);
                	mAction.actionId = TileLand.Action.ACTION_HISTORY;
                	mTileLand.userAction(mAction);
                	mOverwriteDlg.dismiss();
               }
            });
            
            button = (Button) dialog.findViewById(R.id.buttonNo);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mOverwriteDlg.dismiss();
                }
            });
            
            mOverwriteDlg = dialog;
            break;
            
    	case DIALOG_ACHIEVEMENT:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable. The player must press OK, which reports ACTION_ACHIEVEMENT_ACCEPTED
            // back to the engine.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.ok_dialog);
            
            button = (Button) dialog.findViewById(R.id.buttonOk);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mAction.actionId = TileLand.Action.ACTION_ACHIEVEMENT_ACCEPTED;
                	mTileLand.userAction(mAction);
                	mAchievementDlg.dismiss();
               }
            });
            
            mAchievementDlg = dialog;
            break;  
            
    	case DIALOG_INFO:
    		dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.ok_dialog);
            
            button = (Button) dialog.findViewById(R.id.buttonOk);
    		button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	mInfoDlg.dismiss();
               }
            });
            
            mInfoDlg = dialog;
            break;
            
    	default:
    		break;
    	}
    	
    	// Return the dialog
    	return dialog;
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
	public void onPrepareDialog(int id, Dialog dialog) {
    	// Runs before every show, and on the first show runs right after onCreateDialog. It
    	// refreshes whatever can change between shows: unlocked choices, the loading state and its
    	// request, button labels, the score text, the first help or credits page, and message
    	// text.
    	StringLib strLib = Core.GetDefaultStringLib();
    	TextView textView = null;
    	Button button = null;
    	switch(id) {
    	case DIALOG_STAGE_PICKER:
            mGameMode = (TextComboBox) dialog.findViewById(R.id.modeList);
            // Items are cleared first because the same dialog is refilled on every show. Only
            // Normal is always present.
            mGameMode.clearItems();
        	mGameMode.addItem(strLib.getString(R.string.str_normal));
        	if(PersistentState.ReadBoolean("ACHI_QUICK_PLAY_TIME_ATTACK", false)) {
        		mGameMode.addItem(strLib.getString(R.string.str_time_attack));
        	}
            mGameMode.setTextComboBoxListener(mStagePickerListener);
 
            mDifficulty = (TextComboBox) dialog.findViewById(R.id.difficultyList);
            mDifficulty.clearItems();
        	// Easy is always offered. Medium, hard and expert appear only after their achievement
        	// flags are saved as true.
        	mDifficulty.addItem(strLib.getString(R.string.str_easy));
        	if(PersistentState.ReadBoolean("ACHI_DIFFICULTY_MEDIUM", false)) {
        		mDifficulty.addItem(strLib.getString(R.string.str_medium));
        	}
        	if(PersistentState.ReadBoolean("ACHI_DIFFICULTY_HARD", false)) {
        		mDifficulty.addItem(strLib.getString(R.string.str_hard));
        	}
        	if(PersistentState.ReadBoolean("ACHI_DIFFICULTY_EXPERT", false)) {
        		mDifficulty.addItem(strLib.getString(R.string.str_expert));
        	}
        	mDifficulty.setTextComboBoxListener(mStagePickerListener);
            
            mStage = (TextComboBox) dialog.findViewById(R.id.stageList);
            mStage.clearItems();
        	// The first stage is always listed. Stages 1 to 9 are appended in order as their flags
        	// become true.
        	mStage.addItem(strLib.getString(R.string.str_garden));
        	if(PersistentState.ReadBoolean("ACHI_STAGE_1", false)) {
        		mStage.addItem(strLib.getString(R.string.str_candy_store));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_2", false)) {
        		mStage.addItem(strLib.getString(R.string.str_casino));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_3", false)) {
        		mStage.addItem(strLib.getString(R.string.str_tutti_fruti));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_4", false)) {
        		mStage.addItem(strLib.getString(R.string.str_math_class));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_5", false)) {
        		mStage.addItem(strLib.getString(R.string.str_playground));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_6", false)) {
        		mStage.addItem(strLib.getString(R.string.str_rainbow));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_7", false)) {
        		mStage.addItem(strLib.getString(R.string.str_factory));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_8", false)) {
        		mStage.addItem(strLib.getString(R.string.str_deep_space));
        	}
        	if(PersistentState.ReadBoolean("ACHI_STAGE_9", false)) {
        		mStage.addItem(strLib.getString(R.string.str_witchs_castle));
        	}
            mStage.setTextComboBoxListener(mStagePickerListener);
            break;
            
		case DIALOG_SHOW_SCORES:
			// Every show starts loading at the mScoreRequestOffset set by the menu handler. Both
			// buttons are disabled, and their labels are reset from any earlier Retry or Close
			// state.
			mShowScoresDlg.setCancelable(false);
        	WebView scores = (WebView) dialog.findViewById(R.id.scoresView);
            scores.loadDataWithBaseURL(null, strLib.getString(R.string.str_Loading), 
            		"text/html", "utf-8", null);
            button = (Button) dialog.findViewById(R.id.buttonPrevious);
            button.setText(strLib.getString(R.string.str_Previous));
            button.setEnabled(false);
            button = (Button) dialog.findViewById(R.id.buttonNext);
            button.setText(strLib.getString(R.string.str_Next));
            button.setEnabled(false);
            mHttpClient.getAsync(SHOW_SCORES_REQUEST_ID, 
            		new StringBuilder(mScoreRequestBase).
            		append(String.valueOf(mScoreRequestOffset)).toString());
			break;
			
		case DIALOG_SEND_SCORE:
			// Undoes everything an earlier send may have changed: the dialog is cancelable again,
			// Retry reads Send again, Close reads Don't Send again, and both buttons are enabled.
			dialog.setCancelable(true);
            button = (Button) dialog.findViewById(R.id.buttonSend);
            button.setText(strLib.getString(R.string.str_Send));
            button.setEnabled(true);
            button = (Button) dialog.findViewById(R.id.buttonDontSend);
            button.setText(strLib.getString(R.string.str_Dont_Send));
            button.setEnabled(true);
            textView = (TextView) dialog.findViewById(R.id.text_caption);
            textView.setText(strLib.getString(R.string.str_Send_your_score));
            textView = (TextView) dialog.findViewById(R.id.text_score);
	    	switch(mAction.mode) {
	    	case GameWindow.MODE_QUICK_NORMAL:
	    	case GameWindow.MODE_HISTORY_NORMAL:
	    		// Score is a time in hundredths of a second: "mm:ss'hh"
	    		StringBuffer strBuffer = new StringBuffer("00:00'00");
	    		// Example: score 83456 gives time 8345. Its digits 5 and 4 fill the two hundredths
	    		// places, time becomes 83, which is 23 seconds and 1 minute, so the text reads
	    		// 01:23'45. Minutes keep only two digits, so 100 minutes or more wrap around.
	    		int time = mPlayerScore / 10;
	    		strBuffer.setCharAt(7, (char)((time % 10) + '0'));
	    		time /= 10;
	    		strBuffer.setCharAt(6, (char)((time % 10) + '0'));
	    		time /= 10;
	    		int sec = time % 60;
	    		int min = time / 60;
	    		strBuffer.setCharAt(4, (char)((sec % 10) + '0'));
	    		strBuffer.setCharAt(3, (char)(((sec / 10) % 10) + '0'));
	    		strBuffer.setCharAt(1, (char)((min % 10) + '0'));
	    		strBuffer.setCharAt(0, (char)(((min / 10) % 10) + '0'));
	    		textView.setText(strBuffer);
	    		break;

	    	default:
	    		// Other modes show the score as a plain number.
	    		textView.setText(String.valueOf(mPlayerScore));
	    		break;
	    	}
			break;
			
		case DIALOG_HELP:
			textView = (TextView) dialog.findViewById(R.id.text_title);
    		textView.setText(mHelpTitle[0]);
    		textView = (TextView) dialog.findViewById(R.id.text_content);
    		textView.setText(mHelpText[0]);
			button = (Button) dialog.findViewById(R.id.buttonPrevious);
			button.setEnabled(false);
			button = (Button) dialog.findViewById(R.id.buttonNext);
			button.setEnabled(true);

			// The shared page index restarts at 0 to match the first page shown above.
			mCurrentPage = 0;
			
			break;
			
		case DIALOG_CREDITS:
			textView = (TextView) dialog.findViewById(R.id.text_title);
    		textView.setText(mCreditsTitle[0]);
    		textView = (TextView) dialog.findViewById(R.id.text_content);
    		textView.setText(mCreditsText[0]);
			button = (Button) dialog.findViewById(R.id.buttonPrevious);
			button.setEnabled(false);
			button = (Button) dialog.findViewById(R.id.buttonNext);
			button.setEnabled(true);

			mCurrentPage = 0;
			
			break;   
			
		case DIALOG_ACHIEVEMENT:
            textView = (TextView) dialog.findViewById(R.id.text_content);
            textView.setText(mAchievementText);
            break;
            
		case DIALOG_INFO:
            textView = (TextView) dialog.findViewById(R.id.text_content);
            textView.setText(mInfoStr);
            break;
            
		default:
			break;
    	}
	}

	/* 
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextMenuClosed(android.view.Menu)
	 */
    @Override
    public void onContextMenuClosed(Menu menu) {
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
     	// Dispatches on the item id only. The three option toggles set the opposite of the item's
     	// checked state and leave ret false; every other handled item returns true. Items with a
     	// second level set mLevel2SubMenu and reopen the context menu.
     	boolean ret = false;       
         switch (item.getItemId()) {
         case MENU_OPTIONS_MUSIC:
        	Sound.SetMusicSetting(!item.isChecked());
        	break;
        	
         case MENU_OPTIONS_SFX:
         	Sound.SetSFXSetting(!item.isChecked());
         	break;
         	
         case MENU_OPTIONS_VIBRATION:
        	 Vibrator.SetVibratorSetting(!item.isChecked());
         	break;
        	
         case MENU_MAIN_PLAY_HISTORY:
         	mLevel2SubMenu = true;
         	mLevel2SubMenuId = MENU_MAIN_PLAY_HISTORY;
        	openContextMenu(mGLView);
        	ret = true;
        	break;
        	
         case MENU_MAIN_PLAY_HISTORY_NEW_GAME:
        	 // Existing progress asks for confirmation through DIALOG_OVERWRITE_DATA. Otherwise
        	 // the ten stage values are set to zero and the adventure starts at once.
        	 if(PersistentState.ReadInt("stage_0", 0) > 0) {
        		 showDialog(DIALOG_OVERWRITE_DATA);
        	 } else {
             	PersistentState.WriteInt("stage_0", 0);
             	PersistentState.WriteInt("stage_1", 0);
             	PersistentState.WriteInt("stage_2", 0);
             	PersistentState.WriteInt("stage_3", 0);
             	PersistentState.WriteInt("stage_4", 0);
             	PersistentState.WriteInt("stage_5", 0);
             	PersistentState.WriteInt("stage_6", 0);
             	PersistentState.WriteInt("stage_7", 0);
             	PersistentState.WriteInt("stage_8", 0);
             	PersistentState.WriteInt("stage_9", 0);
             	mAction.actionId = TileLand.Action.ACTION_HISTORY;
            	mTileLand.userAction(mAction);
        	 }
         	ret = true;
         	break;
        	
         case MENU_MAIN_PLAY_HISTORY_CONTINUE:
        	mAction.actionId = TileLand.Action.ACTION_HISTORY;
        	mTileLand.userAction(mAction);
        	ret = true;
         	break;
        	
         case MENU_MAIN_PLAY_QUICKPLAY:
        	 showDialog(DIALOG_STAGE_PICKER);
        	 ret = true;
        	 break;
        	
         case MENU_MAIN_HIGH_SCORES_GLOBAL:
        	mLevel2SubMenu = true;
        	mLevel2SubMenuId = MENU_MAIN_HIGH_SCORES_GLOBAL;
        	openContextMenu(mGLView);
        	ret = true;
        	break;

         case MENU_MAIN_HIGH_SCORES_PLAYER:
        	mLevel2SubMenu = true;
        	mLevel2SubMenuId = MENU_MAIN_HIGH_SCORES_PLAYER;
        	openContextMenu(mGLView);
        	ret = true;
        	break;
        	
         case MENU_MAIN_HIGH_SCORES_GLOBAL_NORMAL:
        	// Global queries carry the style letter, the language, the page size and an empty
        	// offset parameter that each request completes.
        	mScoreRequestBase = "http://scores.example/gamedata/tland/tland_get_scores.php?style=N&lang=" + mLanguageCode + 
        		"&count=" + String.valueOf(SHOW_SCORES_REQUEST_COUNT) + "&offset=";
        	mScoreRequestOffset = 0;
        	showDialog(DIALOG_SHOW_SCORES);
        	ret = true;
        	break;
            
         case MENU_MAIN_HIGH_SCORES_GLOBAL_TIME_ATTACK:
        	mScoreRequestBase = "http://scores.example/gamedata/tland/tland_get_scores.php?style=T&lang=" + mLanguageCode + 
        		"&count=" + String.valueOf(SHOW_SCORES_REQUEST_COUNT) + "&offset=";
        	mScoreRequestOffset = 0;
        	showDialog(DIALOG_SHOW_SCORES);
        	ret = true;
        	break;

         case MENU_MAIN_HIGH_SCORES_PLAYER_NORMAL:
         {
         	// Personal queries add the device id, shortened the same way as in the send-score
         	// request.
         	String udidString = Device.GetUDIDString();
        	if(udidString == null) {
        		udidString = "0";
        	} else {
        		udidString = StrUtil.Right(udidString, 20);
        	}
         	mScoreRequestBase = "http://scores.example/gamedata/tland/tland_get_scores.php?style=N&lang=" + mLanguageCode + 
         		"&count=" + String.valueOf(SHOW_SCORES_REQUEST_COUNT) + "&udid=" + udidString + "&offset=";
         	mScoreRequestOffset = 0;
         	showDialog(DIALOG_SHOW_SCORES);
         	ret = true;
         	break;
         }
         	
         case MENU_MAIN_HIGH_SCORES_PLAYER_TIME_ATTACK:
         {
         	String udidString = Device.GetUDIDString();
        	if(udidString == null) {
        		udidString = "0";
        	} else {
        		udidString = StrUtil.Right(udidString, 20);
        	}
         	mScoreRequestBase = "http://scores.example/gamedata/tland/tland_get_scores.php?style=T&lang=" + mLanguageCode + 
         		"&count=" + String.valueOf(SHOW_SCORES_REQUEST_COUNT) + "&udid=" + udidString + "&offset=";
         	mScoreRequestOffset = 0;
         	showDialog(DIALOG_SHOW_SCORES);
         	ret = true;
         	break;
         }
        	
         case MENU_HELP:
        	showDialog(DIALOG_HELP);
        	ret = true;
         	break;
        	
         case MENU_CREDITS:
        	showDialog(DIALOG_CREDITS);
        	ret = true;
         	break;
        	
         case MENU_INGAME_RESTART:
         	showDialog(DIALOG_RESTART);
         	ret = true;
         	break;
         	
         case MENU_INGAME_QUIT:
         	showDialog(DIALOG_QUIT);
         	ret = true;
         	break;
         	
         case MENU_WORLDMAP_QUIT:
         	// Leaving the world map goes straight to the title, with no confirmation.
         	mAction.actionId = TileLand.Action.ACTION_TITLE;
        	mTileLand.userAction(mAction);
        	ret = true;
         	break;
        	
         case MENU_STYLE_NORMAL:
         	// Enters the stage with the chosen style. The other fields of mAction keep their
         	// previous values.
         	mAction.actionId = TileLand.Action.ACTION_HISTORY_ENTER_STAGE;
         	mAction.mode = GameWindow.MODE_HISTORY_NORMAL;
        	mTileLand.userAction(mAction);
        	ret = true;
         	break;
        	
         case MENU_STYLE_TIME_ATTACK:
         	mAction.actionId = TileLand.Action.ACTION_HISTORY_ENTER_STAGE;
         	mAction.mode = GameWindow.MODE_HISTORY_TIME_ATTACK;
         	mTileLand.userAction(mAction);
         	ret = true;
         	break;
         }        
         return ret;
    }
    
    /* 
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is swallowed on every screen except the main menu, where the default handling runs.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) &&
    			(WindowStack.GetMenu() != TileLand.MENU_MAIN)) {
    		mPrevKeyDown = true;
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    /* 
     * (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if ((keyCode == KeyEvent.KEYCODE_BACK) &&
    			(WindowStack.GetMenu() != TileLand.MENU_MAIN)) {
    		// Only a Back press whose down event was consumed here opens the menu on release. That
    		// menu is built from a pending forced id or from WindowStack, never from a
    		// second-level list.
    		if(mPrevKeyDown) {
    			mLevel2SubMenu = false;
    			openContextMenu(mGLView);
    		}
    		mPrevKeyDown = false;
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    // IDialogManager implementation
	@Override
	public void showAchievementDialog(String str) {
		// The text is stored before the post so that onPrepareDialog reads it when the dialog
		// opens. The GUI-show event is pushed right away, before the posted showDialog has run.
		mAchievementText = str;
		runOnUiThread(new Runnable() {
            public void run() {
            	showDialog(DIALOG_ACHIEVEMENT);
            }
        });
		EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
	}
	
	@Override
	public void showSendScoreDialog(int score) {
		// Stored for both the score label and the send request, which run later on the UI thread.
		mPlayerScore = score; 
		runOnUiThread(new Runnable() {
            public void run() {
            	showDialog(DIALOG_SEND_SCORE);
            }
        });
		EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
	}
	
	@Override
	public void showNativeDialog(int dialogId) {
		switch(dialogId) {
		case DIALOG_PLAY_AGAIN:
			runOnUiThread(new Runnable() {
	            public void run() {
	            	showDialog(DIALOG_PLAY_AGAIN);
	            }
	        });
			EventQueue.PushEvent(Event.EVT_NATIVE_GUI_SHOW, Core.GetCurrentTime());
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void showNativeMenu(int menuId) {
		// Menu id 0 is ignored. Any other id is forced onto the next onCreateContextMenu, which
		// also pushes the GUI-show event.
		if(menuId != 0) {
			mLevel2SubMenu = false;
			mForceMenu = true;
			mForcedMenuId = menuId;
			runOnUiThread(new Runnable() {
				public void run() {
					openContextMenu(mGLView);
	            }
	        });
		}
	}
		
	/*
	 * Initializes the HTTP Client.
	 */
	private void initHttpClient() {
		// One client and one listener serve both kinds of request; reqId decides which dialog gets
		// updated.
		mHttpClient = new HttpClient();
		mHttpClientListener = new HttpClient.HttpClientListener() {
			@Override
			public void onGetCompleted(HttpClient client, int reqId, final String retData) {
				switch(reqId) {
				case SHOW_SCORES_REQUEST_ID:
					mServerData = retData;
		        	runOnUiThread(new Runnable() {
                        public void run() {
                        	// Replace contents according to data received from server
                        	WebView scores = (WebView) mShowScoresDlg.findViewById(R.id.scoresView);
                        	Button buttonPrev = (Button) mShowScoresDlg.findViewById(R.id.buttonPrevious);
                        	Button buttonNext = (Button) mShowScoresDlg.findViewById(R.id.buttonNext);
                        	// A reply counts as a page only if it is non-null, at least 10
                        	// characters long and does not begin with the error marker. Previous
                        	// is enabled only beyond the first page, and Next unless the reply
                        	// begins with the end marker.
                        	if((mServerData != null) && (mServerData.length() >= 10) && (mServerData.substring(0, 10).compareTo("<!--ERR-->") != 0) ) {
                        		scores.loadDataWithBaseURL(null, mServerData, "text/html", "UTF-8", null);
                        		if(mScoreRequestOffset > 0) {
                        			buttonPrev.setEnabled(true);
                        		}
                        		if(mServerData.substring(0, 10).compareTo("<!--END-->") != 0) {
                        			buttonNext.setEnabled(true);
                        		}
                        	} else {
                        		// On failure the buttons are relabelled Retry and Close. The click
                        		// handlers switch their behaviour by reading these labels.
                        		scores.loadDataWithBaseURL(null, 
                        				Core.GetDefaultStringLib().getString(R.string.str_Error_loading_scores), 
                    					"text/html", "UTF-8", null);
                        		buttonPrev.setText(Core.GetDefaultStringLib().getString(R.string.str_Retry));
                        		buttonPrev.setEnabled(true);
                        		buttonNext.setText(Core.GetDefaultStringLib().getString(R.string.str_Close));
                        		buttonNext.setEnabled(true);
                        	}
                        	// The dialog becomes cancelable again after either outcome.
                        	mShowScoresDlg.setCancelable(true);
                        }
		        	});
					break;
					
				case SEND_SCORE_REQUEST_ID:
					mServerData = retData;
		        	runOnUiThread(new Runnable() {
                        public void run() {
                        	// Replace contents according to data received from server
                    		mSendScoreDlg.setCancelable(true);
                        	Button dontSend = (Button) mSendScoreDlg.findViewById(R.id.buttonDontSend);
                            dontSend.setText(Core.GetDefaultStringLib().getString(R.string.str_Close));
                            dontSend.setEnabled(true);
                            TextView text = (TextView) mSendScoreDlg.findViewById(R.id.text_caption);
                            boolean sent;
                            try {
                            	// The reply counts as success only if it parses as an integer
                            	// above 0, and that number is appended to the success text.
                            	// Example: a reply of 12 shows the success message followed by 12.
                            	// A reply of 0, or text that is not a number, counts as failure.
                            	sent = (mServerData != null) && (Integer.parseInt(mServerData) > 0);
                            } catch (NumberFormatException e) {
                            	sent = false;
                            }
                            if(sent) {
                            	text.setText(Core.GetDefaultStringLib().getString(R.string.str_Score_successfully_sent) + 
                            			mServerData);
                            } else {
                            	// Restore this button as a send/retry button
                            	text.setText(Core.GetDefaultStringLib().getString(R.string.str_Error_sending_score));
                            	// Send becomes Retry, and clicking it runs the same send handler
                            	// again with the current name.
                            	Button sendScore = (Button) mSendScoreDlg.findViewById(R.id.buttonSend);
                            	sendScore.setText(Core.GetDefaultStringLib().getString(R.string.str_Retry));
                            	sendScore.setEnabled(true);
                            }
                        }
                	});
					break;
					
				default:
					break;
				}
			}
		};
		mHttpClient.setHttpClientListener(mHttpClientListener);
	}
	
	/**
	 * Reads all help and credits text from the string library into the static arrays on each
	 * onCreate. The help arrays hold 11 entries and the credits arrays 4; these lengths bound the
	 * paging in the dialogs.
	 */
	private void loadLoalizedStrings() {
		StringLib strLib = Core.GetDefaultStringLib();
		mCreditsTitle = new String [] {
				strLib.getString(R.string.str_credits_title_01),
				strLib.getString(R.string.str_credits_title_02),
				strLib.getString(R.string.str_credits_title_02),
				strLib.getString(R.string.str_credits_title_04) 
		};
		mCreditsText = new String [] {
				strLib.getString(R.string.str_credits_text_01),
				strLib.getString(R.string.str_credits_text_02),
				strLib.getString(R.string.str_credits_text_03),
				strLib.getString(R.string.str_credits_text_04) 
		};
		mHelpTitle = new String [] {
				strLib.getString(R.string.str_help_title_01),
				strLib.getString(R.string.str_help_title_02),
				strLib.getString(R.string.str_help_title_03),
				strLib.getString(R.string.str_help_title_04),
				strLib.getString(R.string.str_help_title_04),
				strLib.getString(R.string.str_help_title_06),
				strLib.getString(R.string.str_help_title_07),
				strLib.getString(R.string.str_help_title_07),
				strLib.getString(R.string.str_help_title_09),
				strLib.getString(R.string.str_help_title_10),
				strLib.getString(R.string.str_help_title_11) 
		};
		mHelpText = new String [] {
				strLib.getString(R.string.str_help_text_01),
				strLib.getString(R.string.str_help_text_02),
				strLib.getString(R.string.str_help_text_03),
				strLib.getString(R.string.str_help_text_04),
				strLib.getString(R.string.str_help_text_05),
				strLib.getString(R.string.str_help_text_06),
				strLib.getString(R.string.str_help_text_07),
				strLib.getString(R.string.str_help_text_08),
				strLib.getString(R.string.str_help_text_09),
				strLib.getString(R.string.str_help_text_10),
				strLib.getString(R.string.str_help_text_11) 
		};
		// Language code inserted into all score queries.
		mLanguageCode = strLib.getString(R.string.str_lang_code);
	}
	
    /**
     * Keeps only one combo of the stage picker expanded: clicking one combo's header collapses the
     * other two.
     */
    private final class DialogPickerComboListener 
    implements TextComboBoxListener {
		@Override
		public void onHeaderClick(TextComboBox combo) {
			if(combo == mGameMode) {
    			mDifficulty.collapse();
    			mStage.collapse();
			} else if(combo == mDifficulty) {
    			mGameMode.collapse();
    			mStage.collapse();
			} else {
    			mGameMode.collapse();
    			mDifficulty.collapse();
			}
		}

		/**
		 * Item clicks need no handling here, because the Play button reads the selected indexes
		 * when pressed.
		 */
		@Override
		public void onItemClick(TextComboBox combo, int index) {
		}
    }
}
