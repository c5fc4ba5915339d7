/*
 * Runs the whole game on one full-screen MIDP canvas. The constructor loads config, splash images
 * and the data tables, then starts a background thread that loops in run(). Each pass reads keys
 * for the current gameState, advances world logic in updateFrame, paints synchronously through
 * repaintCanvas and sleeps out the rest of frameDelay. The static gameState selects the branch in
 * run, updateFrame and paint alike, and the script runner, dialog renderer, battle screen, app
 * host and purchase menu read and switch it directly, so most state here is static and shared.
 * Progress persists to record stores named sot plus a slot number, and saveToSlot and loadSave use
 * the same field order.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Set to true at the end of loadSave, once a saved game has been restored and play resumes in
    * state 18.
    */
   public boolean paused;
   public static Image blueArrowImage;
   public static boolean showSoftKeys = true;
   public DialogRenderer uiController;
   public GameMidlet gameMidlet;
   /**
    * State to return to when the resume prompt (state 70) is confirmed. hideNotify and the back
    * key in state 18 store gameState here, and finishing a dialog stores 10.
    */
   private static byte savedState;
   /**
    * Drives every branch of run, updateFrame and paint. It starts at -1 so the thread idles until
    * the constructor sets 0 for the splash sequence. Values above 9 are the in-world states that
    * tick map objects and effects.
    */
   public static byte gameState = -1;
   public static Hashtable imageCache;
   /**
    * When set, every is*Pressed helper returns false. The KeyMapper.consume call still runs first,
    * so whatever it does to the key state happens even while input is locked.
    */
   public static boolean inputLocked;
   /**
    * Chooses what fire does in the message state 11: 0 closes the message, 1 asks the dialog
    * renderer for the next reward, and other values ignore the key.
    */
   public static byte messageMode;
   public static MidiPlayer currentMusic;
   public static boolean soundOn;
   /**
    * Screen shake. shakeActive turns on random offsets each frame, shakeStep counts frames up to
    * shakeMax, and a shakeMax of -1 (see setShake) keeps shaking until the shake is switched off.
    */
   private static boolean shakeActive;
   private static int shakeX;
   private static int shakeY;
   private static int shakeStep;
   private static int shakeMax;
   /**
    * Timestamps taken around one update-and-paint pass, so that run sleeps only the remainder of
    * frameDelay.
    */
   private long frameStartTime;
   private long frameEndTime;
   /**
    * Milliseconds per frame. run sets it to 50 during battle (state 15) or story scenes, and
    * otherwise back to normalFrameDelay unless turbo is set. splashTimer, timedEventCounter,
    * hintTimer and fadeCounter each add or subtract it once per frame, so they count in
    * approximate milliseconds.
    */
   public static long frameDelay = 100L;
   public static long normalFrameDelay = 100L;
   public static boolean turbo;
   private Thread gameThread;
   public boolean exitRequested;
   public boolean openWapOnExit;
   /**
    * Counts 0 to 3 in updateFrame while gameState is above 9. drawWorld spawns weather only when
    * stateTimer % 8 is 0, which within that range means once every four world frames.
    */
   public static int stateTimer;
   /**
    * Dialog state for state 10. dialogIndex is the first of the two lines on screen and steps by
    * 2. dialogPhase 0 types the first line, 1 types the second, and 2 shows both in full.
    * dialogCharIndex is how many characters have been typed. dialogLineDone means the pair is
    * complete and the next press pages on.
    */
   public int dialogIndex = 0;
   public byte dialogPhase;
   public int dialogCharIndex;
   public boolean dialogLineDone;
   public String subtitleText;
   public static String[] dialogLines;
   private int blinkCounter;
   public static TextBox messageBox;
   /**
    * In state 11, timedEventCounter grows by frameDelay each frame, and the message closes by
    * itself once the counter reaches a positive timedEventTarget. With a target of 0 the message
    * waits for a key instead.
    */
   public int timedEventTarget;
   public int timedEventCounter;
   /**
    * When set, state 11 paints the whole screen black behind the message box.
    */
   public boolean blackout;
   public static String[] messageLines;
   public ActionMap actionMap;
   public static String mapName;
   public int targetX;
   public int targetY;
   /**
    * Screen position of the map's top-left corner. It is zero or negative while a map larger than
    * the screen scrolls, and positive when a smaller map is centred. The map draws with offset
    * -camera plus the shake offsets.
    */
   public static int cameraX;
   public static int cameraY;
   public int savedCameraX;
   public int savedCameraY;
   public int savedHeroX;
   public int savedHeroY;
   public byte savedHeroDir;
   private String pendingObjectName;
   public String contactName;
   /**
    * touchingObject means the hero last bumped a state 2 or 3 object; objectBlocked means a
    * roaming object was stopped by the hero. Either flag, together with pendingObjectName, lets
    * the fire key open that object's script.
    */
   public boolean touchingObject;
   private boolean objectBlocked;
   /**
    * Set when the hero and a state 1 object collide and that object's script is loaded. While it
    * is set, canMove refuses every step of the hero.
    */
   public boolean heroCollision;
   public String walkerName;
   private Vector particles = new Vector(20);
   private String currentScript;
   /**
    * Cell index the hero stood in on the previous move. A cell script loads only when the hero
    * enters a new cell, not on every step inside it.
    */
   private int lastCell;
   public String saveHint;
   /**
    * saveHint is drawn as a banner by drawHintBanner until hintTimer reaches hintDuration (3000
    * ms). hintTimer grows by frameDelay per drawn world frame.
    */
   private static int hintDuration = 3000;
   public static int hintTimer;
   public ScriptRunner scriptRunner;
   public int weatherType;
   public int particleCount = 20;
   private Image weatherImage;
   /**
    * Camera pan for state 23. pendingDx and pendingDy are the pixels still to pan, and scrollSpeed
    * is the step per frame. A positive pending value moves targetX/Y and the camera toward lower
    * values.
    */
   public int pendingDx;
   public int pendingDy;
   public int scrollSpeed;
   public boolean keepMusic;
   public BattleScreen fightController;
   private static short[] spriteIds;
   public static byte partyCount;
   public static Actor hero;
   /**
    * fighterPool holds three Fighter objects created as new Fighter(i) for i from 0 to 2.
    * activeFighters holds references into the pool in party order. Saves store each active
    * fighter's kind, and loadSave uses it as the pool index.
    */
   public static Fighter[] activeFighters;
   private static Fighter[] fighterPool;
   public static Vector mapObjects;
   /**
    * Party actors that follow the hero. Element 0 is the hero itself, and updateFollowers skips
    * it.
    */
   public static Vector followers;
   /**
    * Actors with a running time counter. updateFrame removes each one once the time test there
    * passes.
    */
   public static Vector effects;
   public Sprite loadingSprite;
   private static int[][] levelTable;
   public String[] partyNames;
   public int[] partySpriteIds;
   int idleLimit = 500;
   /**
    * The hero's last nine positions and directions, newest at index 0. Follower i copies entry 4 *
    * i, so two followers use entries 4 and 8.
    */
   int[][] heroHistory = new int[9][3];
   private byte expressionFrame;
   private byte expressionFrameCount;
   private SpriteSheet expressionSprite;
   /**
    * Sideways slide direction picked by moveHero when the hero is blocked, or -1 for none.
    * directionComputed keeps it fixed until the key is released, when run clears the flag.
    */
   private int chosenDirection;
   private boolean directionComputed;
   private int moveCounter;
   private static Random random;
   /**
    * keyReleased only records the key here. run applies the release after that frame's input has
    * been read, so a tap shorter than a frame is still seen once.
    */
   private static boolean keyReleasedPending;
   private int lastKey = 0;
   /**
    * Set by direction keys in run during state 18. updateFrame moves the hero from these flags
    * each frame until the key is released, checking up, right, left, then down.
    */
   private static boolean upPending;
   private static boolean downPending;
   private static boolean leftPending;
   private static boolean rightPending;
   public static Image equipNameImage;
   public static Image battleUi;
   public static Image battleUiLace;
   private static Image menuShopImage;
   public static Image shortBorderImage;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static Image hpMpStrImage;
   public static Image hpLineImage;
   public static Image attrWordImage;
   public static Image numImage;
   private static Image chineseNumberImage;
   public static Image playerNameImage;
   private static Image levelBgImage;
   public static Image menuHeadImage;
   public static Sprite iconSprite;
   public static Sprite downArrowSprite;
   private static Image mainMenuSelectImage;
   private static Sprite mainMenuSelectSprite;
   public static Image moneyImage;
   public static Image okCancelImage;
   public static Image levelImage;
   public static Image playerTitleImage;
   private static Image wordBgImage;
   public static Image wordBg1Image;
   public static Image menuTitleImage;
   public static Image expFrameImage;
   public static Image expLineImage;
   public static Image arrowImage;
   public static Image yellowArrowImage;
   public static Image arrow3Image;
   public static Image shortButtonImage;
   public static Image longButtonImage;
   public static Sprite nicknameSprite;
   private Sprite logoSprite;
   static Image logoImage;
   private Image splashImage1;
   private Image splashImage2;
   private int splashTimer;
   private byte menuIndex = 0;
   private Image titleCover;
   /**
    * White. Used as the splash background and as the outline colour of the dialog speaker name.
    */
   private static int fillColor = 16777215;
   public static int fadeAlpha = 0;
   public static final Font gameFont;
   public static final int lineHeight;
   /**
    * While non-zero, drawWorld paints the screen with fadeColor instead of the map and skips the
    * foreground and particles. updateTargetCamera counts it down by frameDelay, and a value of -1
    * holds the fill until something else resets it.
    */
   public int fadeCounter;
   public int fadeColor;
   /**
    * Growing rectangle for state 24. Each paint makes it 12 wider and 16 taller around the screen
    * centre, until it is taller than the screen.
    */
   public int flashOffsetX;
   public int flashOffsetY;
   public int flashW;
   public int flashH;
   public static String[] saveSlotNames;
   public static String[] saveSlotDates;
   public static short[][] shopItems;
   public static int restCost;
   public static boolean levelCapPromptEnabled = true;
   public boolean battleActive;
   public static TextBox loadingTipBox;
   public static int levelIndex;
   /**
    * Text colour for the fading caption in state 12. While fadeIn is set it climbs by 0x111111 per
    * frame from 0 to 0xFFFFFF in 15 steps. It then holds while fadeHold counts to 10, and falls
    * back to 0 before the script resumes.
    */
   private int fadeValue = 0;
   public boolean fadeIn;
   private int fadeHold;
   public BattleScene storyScreen;
   public static boolean storyActive;
   public boolean storyFinished;
   public String levelName = null;
   /**
    * Path of the last chosen music. An unknown code in changeMusic keeps the previous path.
    */
   private static String midiPath;
   /**
    * currentMusicCode is the code last passed to changeMusic. savedMusic keeps it across
    * hideNotify so that state 70 can restart the same music.
    */
   public static byte savedMusic;
   public static byte currentMusicCode;
   /**
    * fightFlag has several effects. It lets the hero (sprite id 0) step through impassable cells
    * and makes canMove skip object collisions for every actor. It selects animations 9 to 12 for
    * the hero, hides map objects with sprite ids 1 and 2, and draws the hero over the foreground.
    * The 0 key toggles it once actionArmed or actionReady is set.
    */
   public static boolean fightFlag;
   public static boolean actionArmed;
   public static boolean actionReady;
   public static boolean sessionStarted;
   public static AppHost appHost;
   public static PurchaseMenu purchaseMenu;
   /**
    * Effect actor played over an object during state 19. drawObjects closes it once drawEffect
    * reports that it has finished.
    */
   public static Actor objectEffect;

   public GameCanvas(GameMidlet midlet) {
      // Config must be loaded first, because the splash paths, durations and colours read below
      // and in paint come from it.
      new Config();
      Config.load("/bin/sms.txt");
      this.gameMidlet = midlet;
      // Sound stays off until the player answers the sound prompt in state 1.
      soundOn = false;
      this.setFullScreenMode(true);
      this.uiController = new DialogRenderer();
      appHost = new AppHost(this);
      purchaseMenu = new PurchaseMenu();
      // The logical view is 320 by 240, and the drawing code throughout uses these same numbers
      // directly.
      viewX = 0;
      viewY = 0;
      viewWidth = 320;
      viewHeight = 240;
      // imageCache must exist before the first loadImage call, including the one made through
      // loadCommonImages.
      imageCache = new Hashtable();
      this.scriptRunner = new ScriptRunner(this);
      this.fightController = new BattleScreen(this);
      // The game thread starts before the splash images and tables below are loaded. While
      // gameState is still -1, every switch in run, updateFrame and paint falls to its default, so
      // the loop only repaints and sleeps until gameState is set to 0.
      this.exitRequested = false;
      (this.gameThread = new Thread(this)).start();
      // logoImage is static, so it may still hold an image from an earlier canvas. It is dropped
      // here and loaded again by showLogo.
      if (this.logoImage != null) {
         this.logoImage = null;
      }

      if (this.splashImage1 == null) {
         try {
            // splashPaths may be null or hold one or two paths. If an image is missing,
            // splashImage1 stays null and paint shows only the fill colour for that splash time.
            if (Config.splashPaths != null) {
               this.splashImage1 = Image.createImage(Config.splashPaths[0]);
            } else {
               this.splashImage1 = null;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (this.splashImage2 == null) {
         try {
            if (Config.splashPaths != null) {
               // The second image is loaded only when there is more than one path.
               if (Config.splashPaths.length != 1) {
                  this.splashImage2 = Image.createImage(Config.splashPaths[1]);
               }
            } else {
               this.splashImage2 = null;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (this.logoSprite == null) {
         // The logo sprite is dropped again by releaseLogo before the main menu loads.
         this.logoSprite = new Sprite("mblogo", "mglogo");
      }

      stateTimer = 0;
      // With soundOn false this only records code 4 and its path. Answering yes on the sound
      // prompt calls changeMusic with currentMusicCode, which actually starts the music.
      changeMusic((byte)4);
      // State 0 runs the splash sequence in paint, which then moves to the logo and sound prompt
      // through showLogo.
      gameState = 0;
      // Loads the sprite table into spriteIds and the Actor name arrays, then the item, fighter,
      // skill, drop, title and main mission data.
      this.loadSpriteTable();
      ItemData.load();
      this.loadFighterTable();
      SkillData.load();
      Fighter.loadDrops();
      TitleData.load();
      MissionTable.loadMain();
      // Fills saveSlotNames and saveSlotDates for the three slots from their stores. Empty slots
      // keep the defaults from the static initialiser.
      loadSlotName(0);
      loadSlotName(1);
      loadSlotName(2);
   }

   /**
    * Reads the slot label and save date, which are the first two strings of record 1 in store sot
    * plus the slot number, in the order saveToSlot writes them. Opening with create true makes an
    * empty store for a slot that never existed, and that slot then counts as empty. Errors are
    * printed and leave the defaults in place.
    */
   private static void loadSlotName(int slot) {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("sot" + slot, true)).getNumRecords() <= 0) {
            store.closeRecordStore();
            return;
         }

         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         saveSlotNames[slot] = in.readUTF();
         saveSlotDates[slot] = in.readUTF();
         store.closeRecordStore();
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the sprite table resource: an int count, then for each entry a short id and three UTF
    * strings for the Actor name, file and extra arrays, all indexed the same way. An error part
    * way through leaves the remaining entries null. The stream is closed in every case.
    */
   private void loadSpriteTable() {
      DataInputStream in = null;

      try {
         try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/spr.tbd"));
            int count;
            spriteIds = new short[count = in.readInt()];
            Actor.spriteNames = new String[count];
            Actor.spriteFiles = new String[count];
            Actor.spriteExtras = new String[count];

            for(int i = 0; i < count; ++i) {
               spriteIds[i] = in.readShort();
               Actor.spriteNames[i] = in.readUTF();
               Actor.spriteFiles[i] = in.readUTF();
               Actor.spriteExtras[i] = in.readUTF();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } finally {
         try {
            if (in != null) {
               in.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * The logo is loaded with kind 0, so it is not kept in imageCache. Switching to state 1 shows
    * the sound prompt.
    */
   private void showLogo() {
      if (this.logoImage == null) {
         this.logoImage = loadImage("logo", 0);
      }

      stateTimer = 0;
      gameState = 1;
   }

   /**
    * Drops the splash and logo graphics and empties the cache. loadCommonImages then loads the
    * menu and UI images and moves to the main menu (state 4, dialog state 100).
    */
   private void releaseLogo() {
      if (this.splashImage1 != null) {
         this.splashImage1 = null;
      }

      if (this.logoSprite != null) {
         this.logoSprite.reset();
         this.logoSprite = null;
         imageCache.clear();
      }

      this.loadCommonImages();
   }

   /**
    * Both paths start with an empty script line list and a fresh item state. A new game marks the
    * script RUNNING before initLevel loads the start script. A saved game relies on loadSave, and
    * the hero is activated only after the save is restored.
    */
   public final void startLevel(boolean fromSave, int slot) {
      stateTimer = 0;
      ItemData.reset();
      if (fromSave) {
         ScriptRunner.scriptLines = new Vector(90);
         this.initLevel(true, slot);
         hero.active = true;
      } else {
         ScriptRunner.scriptLines = new Vector(90);
         ScriptRunner.setState(ScriptRunner.RUNNING);
         this.initLevel(false, slot);
      }
   }

   /**
    * Shows the loading screen (state 5, where updateFrame steps the script each frame) and
    * rebuilds the party from scratch: a new hero actor in state 0, three pooled fighters, and only
    * fighter 0 in the party.
    */
   private void initLevel(boolean fromSave, int slot) {
      stateTimer = 0;
      DialogRenderer.pickLoadingTip(this);
      this.showLoading();
      // Tells the script runner whether it is restoring a save.
      this.scriptRunner.restoringSave = fromSave;
      followers = new Vector(3);
      mapObjects = new Vector(40);
      effects = new Vector(20);
      // partyCount starts at 1 here. loadSave overwrites it from the record.
      partyCount = 1;
      (hero = new Actor(0)).state = 0;
      hero.active = false;
      fighterPool = new Fighter[3];
      activeFighters = new Fighter[3];

      for(int i = 0; i < fighterPool.length; ++i) {
         fighterPool[i] = new Fighter(i);
      }

      // Only fighter 0 joins at first. addFighter fills later slots from the pool.
      activeFighters[0] = fighterPool[0];
      cameraY = 0;
      cameraX = 0;
      this.scriptRunner.run();
      // A new game runs the start script. A saved game reads everything back in loadSave, which
      // itself loads the saved script and sets state 18.
      if (!fromSave) {
         this.weatherImage = loadImage("weather", 0);
         this.scriptRunner.loadScript("/start.s");
      } else {
         this.loadSave(slot);
      }

      // The weather image is loaded again for both paths, so it is present even after a save is
      // restored.
      this.weatherImage = loadImage("weather", 0);
      this.scriptRunner.syncMoney();
      // The title cover is no longer needed once a level is being built.
      this.titleCover = null;
   }

   /**
    * Loads each shared UI image and sprite that is still null, so repeated calls only fill gaps.
    * It then tears down any running level: fighters, party lists, followers, map objects, effects
    * and the hero are released, the cache is emptied, and the game moves to the main menu (dialog
    * state 100 in state 4).
    */
   public final void loadCommonImages() {
      if (blueArrowImage == null) {
         blueArrowImage = loadImage("blue_arrow", 0);
      }

      if (battleUi == null) {
         battleUi = loadImage("img_battle_ui", 0);
      }

      if (battleUiLace == null) {
         battleUiLace = loadImage("img_battle_ui_lace", 0);
      }

      if (menuShopImage == null) {
         menuShopImage = loadImage("ui_menu_shop", 0);
      }

      if (shortBorderImage == null) {
         shortBorderImage = loadImage("ui_short_border", 0);
      }

      if (hpLineImage == null) {
         hpLineImage = loadImage("ui_hp_mp_angry_line2", 0);
      }

      if (hpMpStrImage == null) {
         hpMpStrImage = loadImage("hp_mp_angry_str", 0);
      }

      if (expFrameImage == null) {
         expFrameImage = loadImage("ui_exp_frame", 0);
      }

      if (expLineImage == null) {
         expLineImage = loadImage("ui_exp_line", 0);
      }

      if (numImage == null) {
         numImage = loadImage("ui_num", 0);
      }

      if (chineseNumberImage == null) {
         chineseNumberImage = loadImage("ui_chinese_number", 0);
      }

      if (levelBgImage == null) {
         levelBgImage = loadImage("ui_lv_bg", 0);
      }

      if (playerNameImage == null) {
         playerNameImage = loadImage("ui_player_name", 0);
      }

      if (attrWordImage == null) {
         attrWordImage = loadImage("ui_attr_word", 0);
      }

      if (equipNameImage == null) {
         equipNameImage = loadImage("ui_equit_name", 0);
      }

      if (menuHeadImage == null) {
         menuHeadImage = loadImage("ui_menu_head", 0);
      }

      if (iconSprite == null) {
         iconSprite = new Sprite("ui_tubiao", "ui_tubiao,fightcenterframe,arrow2");
      }

      if (downArrowSprite == null) {
         downArrowSprite = new Sprite("down_arrow", "down_arrow");
      }

      if (arrowImage == null) {
         arrowImage = loadImage("ui_arrow", 0);
      }

      if (yellowArrowImage == null) {
         yellowArrowImage = loadImage("ui_yellow_arrow", 0);
      }

      if (arrow3Image == null) {
         arrow3Image = loadImage("arrow3", 0);
      }

      if (shortButtonImage == null) {
         shortButtonImage = loadImage("ui_short_button", 0);
      }

      if (longButtonImage == null) {
         longButtonImage = loadImage("ui_long_button", 0);
      }

      if (mainMenuSelectImage == null) {
         mainMenuSelectImage = loadImage("ui_main_menu_select", 0);
      }

      if (mainMenuSelectSprite == null) {
         mainMenuSelectSprite = new Sprite("main_menu_select", "main_menu_select");
      }

      if (this.titleCover == null) {
         this.titleCover = loadImage("cover", 0);
      }

      if (levelImage == null) {
         levelImage = loadImage("ui_level", 0);
      }

      if (playerTitleImage == null) {
         playerTitleImage = loadImage("ui_player_title", 0);
      }

      if (moneyImage == null) {
         moneyImage = loadImage("ui_money", 0);
      }

      if (wordBgImage == null) {
         wordBgImage = loadImage("ui_word_bg", 0);
      }

      if (wordBg1Image == null) {
         wordBg1Image = loadImage("ui_word_bg1", 0);
      }

      if (menuTitleImage == null) {
         menuTitleImage = loadImage("ui_menu_title", 0);
      }

      if (nicknameSprite == null) {
         nicknameSprite = new Sprite("nickname", "nicknamebg,nicknamefont");
      }

      if (this.expressionSprite == null) {
         this.expressionSprite = loadSpriteSheet("expression", new String[]{"expression"}, false);
      }

      if (okCancelImage == null) {
         okCancelImage = loadImage("ui_ok_cancel", 0);
      }

      // A game started after this goes through initLevel, which rebuilds all of the state cleared
      // here.
      if (activeFighters != null) {
         for(int i = 0; i < fighterPool.length; ++i) {
            activeFighters[i] = null;
         }

         activeFighters = null;
      }

      if (fighterPool != null) {
         for(int i = 0; i < fighterPool.length; ++i) {
            fighterPool[i] = null;
         }

         fighterPool = null;
      }

      if (this.partyNames != null) {
         for(int i = 0; i < this.partyNames.length; ++i) {
            this.partyNames[i] = null;
         }

         this.partyNames = null;
      }

      this.partySpriteIds = null;
      releaseAll(followers);
      releaseAll(mapObjects);
      releaseAll(effects);
      if (hero != null) {
         hero.reset();
         hero = null;
      }

      // Images loaded with kind 3 and the cached sprite sheets are dropped here. The static fields
      // above keep their own references.
      imageCache.clear();
      DialogRenderer.setState((byte)100);
      gameState = 4;
   }

   /**
    * Moves the cursor of the seven-entry title menu and acts on fire or select. Left or up steps
    * back, right or down steps forward, wrapping between 0 and 6. When allowAll is false, entry 5
    * is skipped in both directions: index 4 moving forward lands on 6, and index 6 moving back
    * lands on 4.
    */
   public final void handleMainMenu(boolean allowAll) {
      if (!isLeftPressed() && !isUpPressed()) {
         if (!isRightPressed() && !isDownPressed()) {
            if (isFirePressed() || isSelectPressed()) {
               // menuIndex + 30 maps entries 0 to 6 onto cases 30 to 36. Case 30 starts a new
               // game. Cases 31 to 34 open dialog states 101 to 104 in state 4, with case 34
               // adding a dimmed overlay. Case 35 exits, and case 36 sets dialog state 105 without
               // changing gameState.
               switch(this.menuIndex + 30) {
               case 30:
                  this.startLevel(false, 0);
                  return;
               case 31:
                  DialogRenderer.setState((byte)101);
                  gameState = 4;
                  return;
               case 32:
                  DialogRenderer.setState((byte)102);
                  gameState = 4;
                  return;
               case 33:
                  DialogRenderer.setState((byte)103);
                  gameState = 4;
                  return;
               case 34:
                  DialogRenderer.createOverlay(320, 100, -2013265920);
                  DialogRenderer.setState((byte)104);
                  gameState = 4;
                  return;
               case 35:
                  this.gameMidlet.exitApp(true);
                  return;
               case 36:
                  DialogRenderer.setState((byte)105);
                  break;
               default:
                  break;
               }
            }
         } else {
            // The select sprite plays its forward or backward animation. paintTitle returns it to
            // action 0 when the animation ends.
            mainMenuSelectSprite.setAction((byte)2);
            if (this.menuIndex < 6) {
               ++this.menuIndex;
            } else {
               this.menuIndex = 0;
            }

            if (!allowAll && this.menuIndex == 5) {
               ++this.menuIndex;
            }
         }
      } else {
         mainMenuSelectSprite.setAction((byte)1);
         if (this.menuIndex > 0) {
            --this.menuIndex;
         } else {
            this.menuIndex = 6;
         }

         if (!allowAll && this.menuIndex == 5) {
            --this.menuIndex;
         }
      }
   }

   /**
    * Advances one frame of game logic after input has been read. States 5 and 18 step the script.
    * Every state above 9 then runs effect timers, counters, hero movement and map object AI.
    * Per-state work and the particle list follow.
    */
   private void updateFrame() {
      switch(gameState) {
      case 5:
      case 18:
         this.scriptRunner.step();
         break;
      default:
         break;
      }

      if (gameState > 9) {
         // Outside state 18, each effect adds the time since its last tick to elapsedMs. In state
         // 18 its lastTickTime is zeroed, so accumulation starts fresh afterwards.
         if (effects != null) {
            for(int i = 0; i < effects.size(); ++i) {
               Actor effect = (Actor)effects.elementAt(i);
               if (gameState != 18) {
                  if (effect.lastTickTime == 0L) {
                     effect.lastTickTime = System.currentTimeMillis();
                  } else {
                     long now = System.currentTimeMillis();
                     effect.elapsedMs += now - effect.lastTickTime;
                     effect.lastTickTime = now;
                  }
               } else {
                  effect.lastTickTime = 0L;
               }

               long elapsed = effect.elapsedMs;
               // An effect is retired, and set back to state 1 and active, when the current time
               // minus its accumulated elapsedMs, in seconds, exceeds 30. This does not happen
               // during battle. removeElementAt with i-- keeps the loop on the element that slid
               // into this index.
               if ((System.currentTimeMillis() - elapsed) / 1000L > 30L && gameState != 15) {
                  effect.state = 1;
                  effect.active = true;
                  effect.lastTickTime = 0L;
                  effects.removeElementAt(i--);
               }
            }
         }

         // stateTimer cycles 0, 1, 2, 3, and expressionFrame cycles through the frame count of the
         // current expression.
         stateTimer = stateTimer < 3 ? stateTimer + 1 : 0;
         this.expressionFrame = (byte)(this.expressionFrame < this.expressionFrameCount - 1 ? this.expressionFrame + 1 : 0);
         // Dirty flags are cleared before the hero moves. As a result, only followers placed by
         // updateFollowers later this frame take the advance path at the end of the object loop.
         if (mapObjects != null) {
            for(int i = 0; i < mapObjects.size(); ++i) {
               ((Actor)mapObjects.elementAt(i)).dirty = false;
            }
         }

         // The hero walks only in state 18, with the script idle, the hero active and not in state
         // 4, and input unlocked. One pending direction is used, checked in the order up, right,
         // left, down.
         if (gameState == 18 && ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE && hero.state != 4 && hero.active && !inputLocked) {
            if (upPending) {
               this.moveHero(0);
            } else if (rightPending) {
               this.moveHero(3);
            } else if (leftPending) {
               this.moveHero(2);
            } else if (downPending) {
               this.moveHero(1);
            }
         }

         // Object AI is skipped during the purchase overlay (30) and menu states 90 and 91, which
         // freezes objects behind those screens.
         if (gameState != 30 && gameState != 90 && gameState != 91 && mapObjects != null) {
            for(int i = 0; i < mapObjects.size(); ++i) {
               Actor obj = (Actor)mapObjects.elementAt(i);
               // A paused object is walking a scripted path. For maxCount frames it keeps moving
               // in moveDir: an object in state 0 (the hero's state) moves through moveHero,
               // others turn and step when free. When the count runs out the pause ends. If this
               // is the object named walkerName, the script is set back to RUNNING.
               if (obj.paused) {
                  if (obj.counter++ < obj.maxCount) {
                     if (obj.state == 0) {
                        this.moveHero(obj.moveDir);
                     } else {
                        obj.setAnimation(obj.moveDir);
                        if (this.canMove(obj)) {
                           obj.walk(obj.direction);
                        }
                     }
                  } else {
                     obj.paused = false;
                     if (obj.name.equals(this.walkerName)) {
                        ScriptRunner.setState(ScriptRunner.RUNNING);
                     }
                  }
               } else {
                  roam: {
                     // Roaming for state 1 objects that have not yet triggered their script.
                     if (obj.state == 1 && !obj.triggered) {
                        // outside half of its home box: walk back home
                        boolean awayFromHome = !(Math.abs(obj.posX - obj.homeX) <= obj.boxW >> 1 && Math.abs(obj.posY - obj.homeY) <= obj.boxH >> 1);
                        if (awayFromHome) {
                           obj.moveTo(obj.homeX, obj.homeY);
                           this.moveObject(obj);
                        } else {
                           // This applies when the hero is inside the object's home box and
                           // touches its hit box while the script is idle, no collision is
                           // pending, and the object is active. The object then counts bumps. On
                           // reaching maxBumps it resets the count and calls moveTo with the
                           // hero's centre. The labelled break skips the random wander below for
                           // this frame.
                           if (GfxUtil.rectsOverlap(obj.homeX + (obj.sprite.tileWidth - obj.boxW >> 1), obj.homeY + (obj.sprite.tileHeight - obj.boxH >> 1), obj.boxW, obj.boxH, hero.posX, hero.posY, hero.sprite.tileWidth, hero.sprite.tileHeight)) {
                              if (GfxUtil.rectsOverlap(obj.posX + (obj.sprite.tileWidth - obj.hitW >> 1), obj.posY + (obj.sprite.tileHeight - obj.hitH >> 1), obj.hitW, obj.hitH, hero.posX, hero.posY, hero.sprite.tileWidth, hero.sprite.tileHeight) && ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE && !this.heroCollision && obj.active) {
                                 if (obj.bumps >= obj.maxBumps) {
                                    obj.bumps = 0;
                                    obj.moveTo(hero.posX + (hero.sprite.tileWidth >> 1), hero.posY + (hero.sprite.tileHeight >> 1));
                                 } else {
                                    ++obj.bumps;
                                 }

                                 this.moveObject(obj);
                                 break roam;
                              }
                           }

                           // Otherwise the object wanders. When randomInRange(0, 10) gives 0 it
                           // only turns to a direction from randomInRange(0, 4). Any other value
                           // makes it step, or pick a new direction if it is blocked.
                           if (GfxUtil.randomInRange(0, 10) == 0) {
                              obj.setAnimation(GfxUtil.randomInRange(0, 4));
                           } else {
                              this.moveObject(obj);
                           }
                        }
                     }
                  }

                  // State 6 objects with a positive animPeriod call moveObject every frame. Every
                  // animPeriod frames they also try a new direction through chooseDirection with
                  // chance 4.
                  if (obj.state == 6 && gameState != 10 && obj.animPeriod > 0) {
                     this.moveObject(obj);
                     ++obj.animTick;
                     if (obj.animTick >= obj.animPeriod) {
                        obj.animTick = 0;
                        chooseDirection(obj, 4);
                     }
                  }
               }

               // Dirty, active objects not in state 4 advance along their direction. All others
               // only tick their animation.
               if (obj.dirty && obj.state != 4 && obj.active) {
                  obj.advance(obj.direction);
               } else {
                  obj.tick(obj.direction);
               }
            }
         }
      }

      switch(gameState) {
      case 10:
         // In dialog state 10, blinkCounter runs 0 to 4 and back to 0, which makes the continue
         // arrow in paint bob by up to 4 pixels.
         if (storyActive) {
            this.storyScreen.update();
         }

         if (gameState == 10 && this.blinkCounter++ > 3) {
            this.blinkCounter = 0;
         }
         break;
      case 11:
         // A positive timedEventTarget closes the message automatically after that many
         // milliseconds of frames. For example, a target of 1000 at 100 ms per frame closes after
         // 10 frames.
         this.timedEventCounter = (int)((long)this.timedEventCounter + frameDelay);
         if (this.timedEventTarget > 0 && this.timedEventCounter >= this.timedEventTarget) {
            this.closeMessage();
         }
         break;
      case 12:
         // Fade-in raises fadeValue by 0x111111 per frame, reaching 0xFFFFFF from 0 after 15
         // frames. It then holds for 11 frames while fadeHold counts to 10 and resets. Fade-out
         // lowers it the same way, and once it is back at 0 the script is stepped again.
         if (this.fadeIn) {
            if (this.fadeValue < 16777215) {
               this.fadeValue += 1118481;
               break;
            }

            if (this.fadeHold < 10) {
               ++this.fadeHold;
               break;
            }

            this.fadeHold = 0;
            this.fadeIn = false;
            break;
         }

         if (this.fadeValue > 0) {
            this.fadeValue -= 1118481;
            break;
         }

         this.scriptRunner.step();
         break;
      case 15:
         this.fightController.updateBattle();
         break;
      case 19:
         gameState = 19;
         break;
      case 23:
         // State 23 pans the camera by pendingDx/pendingDy, at most scrollSpeed per axis per
         // frame. When both reach 0 the script resumes and play returns to state 18.
         if (this.pendingDx == 0 && this.pendingDy == 0) {
            ScriptRunner.setState(ScriptRunner.RUNNING);
            gameState = 18;
            break;
         }

         // targetX always moves, but cameraX moves only when scrollBlocked says the shifted camera
         // still keeps the map covering the screen. For example, pendingDx 10 with scrollSpeed 4
         // moves 4, then 4, then the remaining 2, and zeroes pendingDx.
         if (this.pendingDx > 0) {
            if (this.pendingDx >= this.scrollSpeed) {
               this.pendingDx -= this.scrollSpeed;
               this.targetX -= this.scrollSpeed;
               if (this.scrollBlocked(-this.scrollSpeed, 0)) {
                  cameraX -= this.scrollSpeed;
               }
            } else {
               this.targetX -= this.pendingDx;
               if (this.scrollBlocked(-this.scrollSpeed, 0)) {
                  cameraX -= this.pendingDx;
               }

               this.pendingDx = 0;
            }
         }

         if (this.pendingDx < 0) {
            if (this.pendingDx <= -this.scrollSpeed) {
               this.pendingDx += this.scrollSpeed;
               this.targetX += this.scrollSpeed;
               if (this.scrollBlocked(this.scrollSpeed, 0)) {
                  cameraX += this.scrollSpeed;
               }
            } else {
               this.targetX += this.pendingDx;
               if (this.scrollBlocked(this.scrollSpeed, 0)) {
                  cameraX += this.pendingDx;
               }

               this.pendingDx = 0;
            }
         }

         if (this.pendingDy > 0) {
            if (this.pendingDy >= this.scrollSpeed) {
               this.pendingDy -= this.scrollSpeed;
               this.targetY -= this.scrollSpeed;
               if (this.scrollBlocked(0, -this.scrollSpeed)) {
                  cameraY -= this.scrollSpeed;
               }
            } else {
               this.targetY -= this.pendingDy;
               if (this.scrollBlocked(0, -this.scrollSpeed)) {
                  cameraY -= this.pendingDy;
               }

               this.pendingDy = 0;
            }
         }

         if (this.pendingDy < 0) {
            if (this.pendingDy <= -this.scrollSpeed) {
               this.pendingDy += this.scrollSpeed;
               this.targetY += this.scrollSpeed;
               if (this.scrollBlocked(0, this.scrollSpeed)) {
                  cameraY += this.scrollSpeed;
               }
               // This break only leaves the switch early. pendingDy still has steps left for the
               // next frame.
               break;
            }

            this.targetY += this.pendingDy;
            if (this.scrollBlocked(0, this.scrollSpeed)) {
               cameraY += this.pendingDy;
            }

            this.pendingDy = 0;
         }
         break;
      case 60:
         this.storyScreen.update();
         break;
      case 90:
         appHost.update();
         break;
      default:
         break;
      }

      // Finished particle effects are dropped here and the rest advance one step. i-- keeps the
      // index on the next element after a removal.
      for(int i = 0; i < this.particles.size(); ++i) {
         if (((ParticleEffect)this.particles.elementAt(i)).finished) {
            this.particles.removeElementAt(i--);
         } else {
            ((ParticleEffect)this.particles.elementAt(i)).update();
         }
      }

   }

   /**
    * Returns true when shifting the camera by dx (or, if dx is 0, by dy) keeps a map at least one
    * screen wide (or tall) covering the whole 320 by 240 view. Example: width 640 and cameraX
    * -300. With dx -20 the camera becomes -320, and -320 + 640 = 320 still reaches the right edge,
    * so the result is true. With dx -30 the sum is 290, so the result is false.
    */
   private boolean scrollBlocked(int dx, int dy) {
      if (dx != 0 && this.actionMap.width >= 320 && cameraX + dx <= 0 && cameraX + this.actionMap.width + dx >= 320) {
         return true;
      } else {
         return dy != 0 && this.actionMap.height >= 240 && cameraY + dy <= 0 && cameraY + this.actionMap.height + dy >= 240;
      }
   }

   /**
    * Game loop on the canvas thread. Each pass handles the exit request, reads keys for the
    * current gameState, applies any deferred key release, runs updateFrame, paints synchronously
    * and sleeps out the rest of frameDelay. Within a state, the if/break chains mean the first
    * matching key check decides the action.
    */
   public final void run() {
      while(true) {
         // exitApp is called on every pass while the flag is set, and openWapOnExit is passed
         // through to it.
         if (this.exitRequested) {
            this.gameMidlet.exitApp(this.openWapOnExit);
         }

         switch(gameState) {
         case 1:
            // Sound prompt: select turns sound on and starts the remembered music, while back
            // leaves sound off. Either way the logo is released and the main menu loads.
            if (isSelectPressed()) {
               soundOn = true;
               changeMusic(currentMusicCode);
               this.releaseLogo();
               break;
            }

            if (isBackPressed()) {
               soundOn = false;
               this.releaseLogo();
            }
            break;
         case 4:
         case 6:
            this.uiController.update(this);
            break;
         case 7:
            this.uiController.updateShop();
            break;
         case 8:
            this.uiController.updateRestDialog(this);
            break;
         case 10:
            // Dialog paging. The first fire or down press finishes typing the current pair,
            // showing both lines when two remain and only the first otherwise. The next press
            // moves on two lines, or ends the dialog when no further pair follows.
            if (!isFirePressed() && !isDownPressed()) {
               break;
            }

            if (!this.dialogLineDone) {
               this.dialogLineDone = true;
               if (dialogLines.length - this.dialogIndex >= 2) {
                  this.dialogPhase = 2;
                  break;
               }

               this.dialogPhase = 1;
               break;
            }

            // With 5 lines, the pairs start at 0, 2 and 4. At index 4 the test 4 < 3 fails, so the
            // dialog ends after the single last line.
            if (this.dialogIndex < dialogLines.length - 2) {
               this.dialogLineDone = false;
               this.dialogIndex += 2;
               this.dialogPhase = 0;
               this.dialogCharIndex = 0;
               break;
            }

            // At the end, a story scene returns to state 60. Otherwise the script resumes unless
            // it has already finished, and play returns to state 18.
            this.storyFinished = true;
            if (storyActive) {
               gameState = 60;
               break;
            }

            savedState = 10;
            if (ScriptRunner.state != ScriptRunner.EXECUTE_COMPLETE) {
               ScriptRunner.setState(ScriptRunner.RUNNING);
            }

            gameState = 18;
            break;
         case 11:
            // Timed messages ignore keys. Untimed ones react to fire or down according to
            // messageMode.
            if ((!isFirePressed() && !isDownPressed()) || this.timedEventTarget > 0) {
               break;
            }

            switch(messageMode) {
            case 0:
               this.closeMessage();
               break;
            case 1:
               this.uiController.showNextReward(this);
               break;
            default:
               break;
            }
            break;
         case 15:
            this.fightController.handleInput();
            break;
         case 18:
            // World input is read only while the script is idle, and only the first matching key
            // acts this frame.
            if (ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE) {
               if (isZeroPressed()) {
                  // The 0 key: with neither actionReady nor actionArmed set, it opens the purchase
                  // overlay (state 30). Otherwise it toggles fightFlag.
                  if (!actionReady && !actionArmed) {
                     if (!actionReady) {
                        DialogRenderer.createOverlay(320, 116, -2013265920);
                        gameState = 30;
                     }
                     break;
                  }

                  if (fightFlag) {
                     // fightFlag is cleared only when the cell under the hero's top-centre point
                     // is passable. Otherwise a message is shown and the flag stays on.
                     if (this.isCellPassable(this.cellIndex(hero.posX + hero.sprite.tileWidth / 2, hero.posY))) {
                        fightFlag = false;
                        break;
                     }

                     this.scriptRunner.showMessage("\u65e0\u6cd5\u964d\u843d", 0, true, false, (byte)0);
                     break;
                  }

                  fightFlag = true;
                  break;
               }

               // Direction keys only turn the hero and set a pending flag; updateFrame does the
               // walking. While fightFlag is set, animations 9 to 12 replace 0 to 3.
               if (isUpPressed()) {
                  if (fightFlag) {
                     hero.setAnimation(9);
                  } else {
                     hero.setAnimation(0);
                  }

                  upPending = true;
                  break;
               }

               if (isDownPressed()) {
                  if (fightFlag) {
                     hero.setAnimation(10);
                  } else {
                     hero.setAnimation(1);
                  }

                  downPending = true;
                  break;
               }

               if (isLeftPressed()) {
                  if (fightFlag) {
                     hero.setAnimation(11);
                  } else {
                     hero.setAnimation(2);
                  }

                  leftPending = true;
                  break;
               }

               if (isRightPressed()) {
                  if (fightFlag) {
                     hero.setAnimation(12);
                  } else {
                     hero.setAnimation(3);
                  }

                  rightPending = true;
                  break;
               }

               if (isFirePressed()) {
                  Actor target;
                  // Fire acts on the object recorded by canMove, and only while the hero is
                  // touching that object or the object was blocked by the hero.
                  if ((!this.objectBlocked && !this.touchingObject) || (target = ScriptRunner.findObject(this.pendingObjectName)) == null) {
                     break;
                  }

                  // The name test compares references. It matches because pendingObjectName is
                  // assigned from the object's own name field. A state 8 object switches to state
                  // 5 with animation 0.
                  if (target.state == 8 && target.name == this.pendingObjectName) {
                     target.setAnimation(0);
                     target.state = 5;
                  }

                  if (target.message != null) {
                     if (ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE) {
                        // face is called with the hero's direction. A resulting direction above 3
                        // is reduced by 4 into the range 0 to 3.
                        target.face(hero.direction);
                        if (target.direction > 3) {
                           target.direction -= 4;
                        }
                     }

                     this.scriptRunner.loadScript(target.message);
                  }
                  break;
               }

               if (isSelectPressed()) {
                  // Select opens the in-world menu over a dimmed full-screen overlay (state 6,
                  // dialog state 0).
                  DialogRenderer.createOverlay(320, 240, -2013265920);
                  DialogRenderer.setState((byte)0);
                  gameState = 6;
                  break;
               }

               if (isBackPressed()) {
                  // Back refreshes the party menu flags and opens the purchase menu (state 91),
                  // remembering state 18 in savedState.
                  refreshPartyState();
                  savedState = gameState;
                  gameState = 91;
               }
            }
            break;
         case 30:
            // Purchase overlay. Choice 0 builds and shows menu 14; any other choice, or the back
            // key, just closes the overlay. Every path first sets state 18, and showMenu then
            // records 18 and moves on to state 90.
            this.uiController.toggleChoice();
            if (isFirePressed() || isSelectPressed()) {
               if (this.uiController.choice == 0) {
                  gameState = 18;
                  appHost.alertBox.buildMessage("36", "00");
                  showMenu((byte)14);
               } else {
                  DialogRenderer.releaseOverlay();
                  gameState = 18;
               }
            }

            if (isBackPressed()) {
               DialogRenderer.releaseOverlay();
               gameState = 18;
            }
            break;
         case 60:
            this.storyScreen.handleInput();
            break;
         case 70:
            if (!isSelectPressed() && !isFirePressed()) {
               break;
            }

            // Resume prompt after hideNotify. It restores the saved music code, restarting the
            // music when sound is on, and returns to savedState.
            changeMusic(currentMusicCode = savedMusic);
            gameState = savedState;
            break;
         case 90:
            appHost.handleInput();
            break;
         case 91:
            purchaseMenu.update();
            break;
         default:
            break;
         }

         // The release recorded by keyReleased is applied after this frame's input has been read.
         // It clears the pressed keys, the pending directions and the cached slide direction.
         if (keyReleasedPending) {
            keyReleasedPending = false;
            KeyMapper.setReleased(this.lastKey);
            KeyMapper.clearPressed();
            this.directionComputed = false;
            leftPending = false;
            rightPending = false;
            downPending = false;
            upPending = false;
            this.lastKey = 0;
         }

         this.frameStartTime = System.currentTimeMillis();
         this.updateFrame();
         this.repaintCanvas();
         this.frameEndTime = System.currentTimeMillis();
         // Battle (state 15) and story scenes run at 50 ms per frame. Other states return to
         // normalFrameDelay, except that turbo leaves frameDelay at its last value.
         if (gameState != 15 && !storyActive) {
            if (!turbo) {
               frameDelay = normalFrameDelay;
            }
         } else {
            frameDelay = 50L;
         }

         // Only the remaining time is slept, so a pass that already took longer than frameDelay
         // starts the next pass at once.
         if (this.frameEndTime - this.frameStartTime < frameDelay) {
            try {
               Thread.sleep(frameDelay - (this.frameEndTime - this.frameStartTime));
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Draws the title menu: the cover, the animated select frame, and then either the text prompt
    * for entry 5 or row menuIndex of the seven-row menu strip. Each row is one seventh of the
    * strip image's height.
    */
   public final void paintTitle(Graphics g) {
      if (this.titleCover != null) {
         GfxUtil.drawImageWithRotation(g, this.titleCover, 0, 0, 0);
      }

      // When the select animation ends, advance returns false and the sprite is put back to action
      // 0.
      if (!mainMenuSelectSprite.advance(g, 150, 214) && mainMenuSelectSprite.action != 0) {
         mainMenuSelectSprite.setAction((byte)0);
      }

      if (this.menuIndex == 5) {
         GfxUtil.drawColoredText(g, Config.startPrompt, 128, 212, 16776960);
      } else {
         GfxUtil.drawRotatedRegion(g, mainMenuSelectImage, 0, mainMenuSelectImage.getHeight() * this.menuIndex / 7, mainMenuSelectImage.getWidth(), mainMenuSelectImage.getHeight() / 7, 0, 118, 212);
      }

   }

   /**
    * Renders the world view: shake offsets, either a solid fade fill or the map, then objects,
    * foreground, particles, side bars, the hero when fightFlag is set, and the hint banner. At the
    * end it also counts down fadeCounter.
    */
   private void drawWorld(Graphics g) {
      if (this.actionMap != null) {
         // While shaking, both offsets get a fresh random value every frame. With shakeMax 0 or
         // more the shake stops after shakeMax + 1 frames; with -1 it continues until setShake(0).
         if (shakeActive) {
            shakeX = GfxUtil.randomIndex(10, false);
            shakeY = GfxUtil.randomIndex(10, false);
            if (shakeMax >= 0) {
               if (shakeStep < shakeMax) {
                  ++shakeStep;
               } else {
                  shakeStep = 0;
                  shakeActive = false;
               }
            }
         } else {
            shakeY = 0;
            shakeX = 0;
            shakeMax = 0;
            shakeStep = 0;
         }

         // The map offset is -camera + shake, and objects draw at position + camera - shake, so
         // the map and the objects shake together.
         this.actionMap.offsetX = (short)(-cameraX + shakeX);
         this.actionMap.offsetY = (short)(-cameraY + shakeY);
      }

      if (this.fadeCounter != 0) {
         g.setColor(this.fadeColor);
         g.fillRect(0, 0, 320, 240);
      } else {
         // New weather particles spawn when stateTimer % 8 is 0. Weather types 1 and 3 use named
         // sprites; the others use the level's weather image.
         if (this.weatherType > 0 && stateTimer % 8 == 0) {
            ParticleEffect effect;
            switch(this.weatherType) {
            case 1:
               effect = new ParticleEffect("rain", "rain", this.particleCount, 10, this.weatherType);
               break;
            case 3:
               effect = new ParticleEffect("sakura", "sakura", this.particleCount, 10, this.weatherType);
               break;
            default:
               effect = new ParticleEffect(this.weatherImage, this.particleCount, 10, this.weatherType);
               break;
            }

            switch(this.weatherType) {
            case 1:
               // Rain starts at x 0 to 319 and y -59 to -1, above the top edge.
               for(int i = 0; i < this.particleCount; ++i) {
                  int x = Math.abs(random.nextInt() % 320);
                  Math.abs(random.nextInt() % 4);
                  effect.spawn(i, x, random.nextInt() % 30 - 30, -3, 16, 120);
               }
               break;
            case 2:
               // Type 2 starts near the top, at x 0 to 319 and y 0 to 9.
               for(int i = 0; i < this.particleCount; ++i) {
                  effect.spawn(i, Math.abs(random.nextInt() % 320), Math.abs(random.nextInt() % 10), -(random.nextInt() % 3), 4 - i % 2, 120);
               }
               break;
            case 3:
               // Types 3 and 4 enter from the right edge (x 320) at y -240 to 239.
               for(int i = 0; i < this.particleCount; ++i) {
                  effect.spawn(i, 320, -240 + Math.abs(random.nextInt() % 480), -(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, 120);
               }
               break;
            case 4:
               for(int i = 0; i < this.particleCount; ++i) {
                  effect.spawn(i, 320, -240 + Math.abs(random.nextInt() % 480), -(Math.abs(random.nextInt() % 2) + 6), 4 - i % 2, 120);
               }
               break;
            case 5:
               // Type 5 spreads over x 0 to 319 and y -240 to 239.
               for(int i = 0; i < this.particleCount; ++i) {
                  effect.spawn(i, Math.abs(random.nextInt() % 320), -240 + Math.abs(random.nextInt() % 480), 0, 6 - i % 2, 120);
               }
               break;
            default:
               break;
            }

            this.particles.addElement(effect);
         }

         g.setColor(0);
         g.fillRect(0, 0, 320, 240);
         if (this.actionMap != null) {
            ActionMap map = this.actionMap;
            g.setClip(0, 0, map.viewWidth, map.viewHeight);
            map.drawX = 0;
            map.drawY = 0;
            // Mode 1 maps are a list of placed tiles. The high nibble of each code's low byte
            // picks the tile image, and transformOf gives the rotation.
            if (map.mode == 1) {
               for(int i = 0; i < map.tileCodes.length; ++i) {
                  GfxUtil.drawImageWithRotation(g, map.tileImages[(map.tileCodes[i] & 0xff) >> 4], map.tileXs[i] - map.offsetX + map.drawX, map.tileYs[i] - map.offsetY + map.drawY, ActionMap.transformOf(map.tileCodes[i]));
               }
            } else if (map.cached && map.cacheImage != null) {
               // Cached mode keeps a wrapping off-screen image of the visible tile range and
               // redraws only newly exposed columns and rows. left, right, top and bottom are the
               // tile ranges the view now needs.
               int left = map.offsetX / map.tileW;
               int right = left + map.visibleCols - 1;
               int top = map.offsetY / map.tileH;
               int bottom = top + map.visibleRows - 1;
               // A dirty cache is cleared to the background colour and fully redrawn for the
               // current range.
               if (map.dirty) {
                  map.dirty = false;
                  map.cacheGraphics.setColor(map.bgColor);
                  map.cacheGraphics.fillRect(0, 0, map.cacheWidth, map.cacheHeight);
                  map.drawTiles(left, top, right, bottom);
                  map.cachedLeft = left;
                  map.cachedRight = right;
                  map.cachedTop = top;
                  map.cachedBottom = bottom;
               }

               // When the view has scrolled horizontally, only the new columns are drawn. For
               // example, with 16 px tiles and 21 visible columns, offsetX moving from 160 to 176
               // makes left 11 and right 31. The old range was 10 to 30, so only column 31 is
               // drawn.
               if (map.cachedLeft != left) {
                  int from;
                  int to;
                  if (left < map.cachedLeft) {
                     from = left;
                     if ((to = map.cachedLeft - 1) > right) {
                        to = right;
                     }
                  } else {
                     from = map.cachedRight + 1;
                     to = right;
                     if (from < left) {
                        from = left;
                     }
                  }

                  map.drawTiles(from, map.cachedTop, to, map.cachedBottom);
                  map.cachedLeft = left;
                  map.cachedRight = right;
               }

               // Rows are handled the same way, using the column range just updated.
               if (map.cachedTop != top) {
                  int from;
                  int to;
                  if (top < map.cachedTop) {
                     from = top;
                     if ((to = map.cachedTop - 1) > bottom) {
                        to = bottom;
                     }
                  } else {
                     from = map.cachedBottom + 1;
                     to = bottom;
                     if (from < top) {
                        from = top;
                     }
                  }

                  map.drawTiles(map.cachedLeft, from, map.cachedRight, to);
                  map.cachedTop = top;
                  map.cachedBottom = bottom;
               }

               // the cache image wraps around, so it may be drawn in up to four pieces
               int srcX = map.offsetX % map.cacheWidth;
               int srcX2 = (map.offsetX + map.viewWidth) % map.cacheWidth;
               int srcY = map.offsetY % map.cacheHeight;
               int srcY2 = (map.offsetY + map.viewHeight) % map.cacheHeight;
               g.setColor(map.bgColor);
               g.fillRect(0, 0, map.viewWidth, map.viewHeight);
               // Example: cacheWidth 352, offsetX 200 and viewWidth 320 give srcX 200 and srcX2
               // 168. Because srcX2 is not greater than srcX, the view is drawn in two pieces: 152
               // px taken from x 200, and 168 px taken from x 0 and placed at screen x 152.
               if (srcX2 > srcX) {
                  if (srcY2 > srcY) {
                     g.drawImage(map.cacheImage, -srcX + map.drawX, -srcY + map.drawY, 0);
                  } else {
                     g.setClip(map.drawX, map.drawY, map.viewWidth, map.cacheHeight - srcY);
                     g.drawImage(map.cacheImage, -srcX + map.drawX, -srcY + map.drawY, 0);
                     g.setClip(map.drawX, map.cacheHeight - srcY + map.drawY, map.viewWidth, srcY2);
                     g.drawImage(map.cacheImage, -srcX + map.drawX, map.cacheHeight - srcY + map.drawY, 0);
                  }
               } else if (srcY2 > srcY) {
                  g.setClip(map.drawX, map.drawY, map.cacheWidth - srcX, map.viewHeight);
                  g.drawImage(map.cacheImage, -srcX + map.drawX, -srcY + map.drawY, 0);
                  g.setClip(map.cacheWidth - srcX + map.drawX, map.drawY, srcX2, map.viewHeight);
                  g.drawImage(map.cacheImage, map.cacheWidth - srcX + map.drawX, -srcY + map.drawY, 0);
               } else {
                  g.setClip(map.drawX, map.drawY, map.cacheWidth - srcX, map.cacheHeight - srcY);
                  g.drawImage(map.cacheImage, -srcX + map.drawX, -srcY + map.drawY, 0);
                  g.setClip(map.cacheWidth - srcX + map.drawX, map.drawY, srcX2, map.cacheHeight - srcY);
                  g.drawImage(map.cacheImage, map.cacheWidth - srcX + map.drawX, -srcY + map.drawY, 0);
                  g.setClip(map.drawX, map.cacheHeight - srcY + map.drawY, map.cacheWidth - srcX, srcY2);
                  g.drawImage(map.cacheImage, -srcX + map.drawX, map.cacheHeight - srcY + map.drawY, 0);
                  g.setClip(map.cacheWidth - srcX + map.drawX, map.cacheHeight - srcY + map.drawY, srcX2, srcY2);
                  g.drawImage(map.cacheImage, map.cacheWidth - srcX + map.drawX, map.cacheHeight - srcY + map.drawY, 0);
               }
            } else {
               // Other maps paint their tiles straight to the screen each frame.
               g.setColor(map.bgColor);
               g.fillRect(0, 0, map.viewWidth, map.viewHeight);
               map.paintTiles(g, 0, 0, false);
            }
         }
      }

      // Objects are clipped to the map's rectangle on screen, which matters when a small map is
      // centred with a positive camera.
      g.setClip(cameraX, cameraY, this.actionMap.width, this.actionMap.height);
      this.drawObjects(g);
      g.setClip(0, 0, 320, 240);
      if (this.fadeCounter == 0) {
         if (this.actionMap != null) {
            this.actionMap.paintForeground(g, 0, 0);
         }

         this.drawEffects(g);
      }

      // A map narrower than the screen gets black bars of width cameraX on both sides.
      if (cameraX > 0) {
         GfxUtil.fillColorRect(g, 0, 0, 0, cameraX, 240);
         GfxUtil.fillColorRect(g, 0, 320 - cameraX, 0, cameraX, 240);
      }

      if (fightFlag) {
         // With fightFlag set, the hero is drawn once more after the foreground so that it appears
         // above it.
         hero.draw(g, hero.posX + cameraX - shakeX, hero.posY + cameraY - shakeY);
      }

      this.drawHintBanner(g);
      // Counts fadeCounter down once per drawn world frame.
      this.updateTargetCamera();
   }

   /**
    * Draws the first length characters of dialog line dialogIndex + lineOffset in fixed character
    * cells, starting at x 12 and lineOffset lines below y. A '#' takes no cell and makes the
    * character after it red. For example, "a#bc" draws a in cell 0, b in red in cell 1, and c in
    * cell 2.
    */
   private void drawDialogLine(Graphics g, int length, int x, int y, int lineOffset) {
      int highlight = 0;
      int skipped = 0;
      int markIndex = 0;

      for(int i = 0; i < length; ++i) {
         String ch = dialogLines[this.dialogIndex + lineOffset].substring(i, i + 1);
         if (i == markIndex + 2) {
            highlight = 0;
         }

         // '#' marks the following character as highlighted
         if (ch.equals("#")) {
            highlight = 1;
            ++skipped;
            markIndex = i;
         } else {
            if (highlight != 0) {
               g.setColor(16711680);
            } else {
               g.setColor(0);
            }

            // Every glyph advances by the width of one fixed sample character, so each character
            // sits in an equal cell.
            g.drawString(ch, 12 + (i - skipped) * gameFont.stringWidth("\u4f60"), y + lineOffset * lineHeight, 0);
         }
      }

   }

   /**
    * Paints according to gameState. Several states also advance small timers here, so their speed
    * follows the paint rate. The font is set to gameFont first and reset to a large system font at
    * the end.
    */
   protected final void paint(Graphics g) {
      g.setFont(gameFont);
      switch(gameState) {
      // Splash sequence: splashTimer grows by frameDelay per paint. With two images, durations
      // 2000 and 1500, and 100 ms per frame, the first image shows for 20 frames and the second
      // for 15 before showLogo. A null or empty path list goes straight to the logo.
      case 0:
         GfxUtil.fillColorRect(g, fillColor, 0, 0, 320, 240);
         if (Config.splashPaths != null) {
            switch(Config.splashPaths.length) {
            case 0:
               this.showLogo();
               break;
            case 1:
               if (this.splashTimer < Config.splashDurations[0]) {
                  if (this.splashImage1 != null) {
                     g.setColor(Config.splashColors[0]);
                     g.fillRect(0, 0, 320, 240);
                     g.drawImage(this.splashImage1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                  }

                  this.splashTimer = (int)((long)this.splashTimer + frameDelay);
                  break;
               }

               this.showLogo();
               break;
            case 2:
               if (this.splashTimer < Config.splashDurations[0]) {
                  if (this.splashImage1 != null) {
                     g.setColor(Config.splashColors[0]);
                     g.fillRect(0, 0, 320, 240);
                     g.drawImage(this.splashImage1, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                  }

                  this.splashTimer = (int)((long)this.splashTimer + frameDelay);
                  break;
               }

               if (this.splashTimer >= Config.splashDurations[0] && this.splashTimer < Config.splashDurations[1] + Config.splashDurations[0]) {
                  if (this.splashImage2 != null) {
                     g.setColor(Config.splashColors[1]);
                     g.fillRect(0, 0, 320, 240);
                     g.drawImage(this.splashImage2, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                  }

                  this.splashTimer = (int)((long)this.splashTimer + frameDelay);
                  break;
               }

               this.showLogo();
               break;
            default:
               break;
            }
            break;
         }

         this.showLogo();
         break;
      case 1:
         GfxUtil.fillColorRect(g, 0, 0, 0, 320, 240);
         g.setFont(gameFont);
         g.setColor(16777215);
         // Sound prompt: a centred question with the two answer labels in the bottom corners. run
         // maps the answers to select and back.
         g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", (320 - gameFont.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50")) / 2, 120 - lineHeight, 0);
         g.drawString("\u662f", gameFont.stringWidth("\u662f"), 240 - lineHeight, 0);
         g.drawString("\u5426", 320 - 2 * gameFont.stringWidth("\u5426"), 240 - lineHeight, 0);
         break;
      case 4:
         this.uiController.paint(g, this);
         break;
      case 5:
         DialogRenderer.drawLoading(g, this);
         break;
      case 6:
         this.drawWorld(g);
         this.uiController.paint(g, this);
         break;
      case 7:
         this.drawWorld(g);
         this.uiController.paintShop(g);
         break;
      case 8:
         this.drawWorld(g);
         this.uiController.drawRestDialog(g);
         break;
      case 10: {
         if (storyActive) {
            this.storyScreen.draw(g);
         } else {
            this.drawWorld(g);
         }

         GfxUtil.drawPanel(g, battleUi, null, 0, 128, 8, 3);
         // The speaker name is drawn four times in white, offset by one pixel in each direction,
         // then in black on top. This gives an outlined name clipped to its box.
         String speaker = this.subtitleText;
         g.setClip(13, 143, gameFont.getHeight() * speaker.length(), gameFont.getHeight());
         g.setColor(fillColor);
         g.drawString(speaker, 13, 144, Graphics.TOP | Graphics.LEFT);
         g.drawString(speaker, 15, 144, Graphics.TOP | Graphics.LEFT);
         g.drawString(speaker, 14, 143, Graphics.TOP | Graphics.LEFT);
         g.drawString(speaker, 14, 145, Graphics.TOP | Graphics.LEFT);
         g.setColor(0);
         g.drawString(speaker, 14, 144, GfxUtil.anchor);
         g.setClip(0, 0, 320, 240);
         GfxUtil.drawPanel(g, battleUi, null, 0, 176, 20, 4);
         if (this.dialogLineDone) {
            // blinkCounter (0 to 4) bobs the arrow shown once the current lines are complete.
            drawDownArrowAt(g, 290, 220 + this.blinkCounter);
         }

         // Text area top. With lineHeight 14, (50 - 24) >> 1 = 13, so textY is 190 + 13 - 8 = 195.
         // Shift binds more loosely than minus, so lineHeight - 2 << 1 doubles lineHeight - 2.
         int textY = 190 + (50 - (lineHeight - 2 << 1) >> 1) - 8;
         g.setClip(12, textY, 320, 50);
         g.setColor(0);
         // Typing advances one character per paint, or two at a '#', so a highlight marker and its
         // character appear together. When the first line is done, the phase moves to 1.
         if (this.dialogPhase == 0) {
            int length = dialogLines[this.dialogIndex].length();
            if (this.dialogCharIndex < length) {
               if (dialogLines[this.dialogIndex].charAt(this.dialogCharIndex) == '#') {
                  this.dialogCharIndex += 2;
               } else {
                  ++this.dialogCharIndex;
               }

               this.drawDialogLine(g, this.dialogCharIndex, 12, textY, 0);
            } else {
               ++this.dialogPhase;
               this.dialogCharIndex = 0;
            }
         }

         lines: {
            // Phase 1 keeps the first line complete and types the second. When only one line
            // remains, the pair is complete at once.
            if (this.dialogPhase == 1) {
               this.drawDialogLine(g, dialogLines[this.dialogIndex].length(), 12, textY, 0);
               if (dialogLines.length - this.dialogIndex < 2) {
                  this.dialogLineDone = true;
                  break lines;
               }

               int length = dialogLines[this.dialogIndex + 1].length();
               if (this.dialogCharIndex < length) {
                  if (dialogLines[this.dialogIndex + 1].charAt(this.dialogCharIndex) == '#') {
                     this.dialogCharIndex += 2;
                  } else {
                     ++this.dialogCharIndex;
                  }

                  this.drawDialogLine(g, this.dialogCharIndex, 12, textY, 1);
               } else {
                  ++this.dialogPhase;
                  this.dialogCharIndex = 0;
               }
            }

            // Phase 2 shows both lines in full and marks the pair done, so the next fire press
            // pages past it.
            if (this.dialogPhase == 2) {
               this.dialogLineDone = true;

               for(int i = 0; i < 2; ++i) {
                  this.drawDialogLine(g, dialogLines[this.dialogIndex + i].length(), 12, textY, i);
               }
            }
         }

         // Story scenes draw again over the dialog unless BattleScene.battleState is 1.
         if (storyActive && BattleScene.battleState != 1) {
            this.storyScreen.draw(g);
         }
         break;
      }
      case 11:
         if (storyActive) {
            this.storyScreen.draw(g);
         } else {
            this.drawWorld(g);
         }

         if (messageBox != null) {
            if (this.blackout) {
               g.setColor(0);
               g.setClip(0, 0, 320, 240);
               g.fillRect(0, 0, 320, 240);
            }

            // An empty message leaves only the world or the blackout on screen.
            if (messageLines.length > 0) {
               messageBox.draw(g);
            }
         }
         break;
      case 12: {
         // Fading caption: the message box lines are centred on black, with fadeValue passed as
         // the colour. They are laid out in visibleRows rows of columns cells each.
         GfxUtil.fillColorRect(g, 0, 0, 0, 320, 240);
         TextBox box = messageBox;
         int color = this.fadeValue;

         for(int row = 0; row < box.visibleRows; ++row) {
            for(int col = 0; col < box.columns; ++col) {
               int y = box.y + (box.rowHeight + box.rowGap) * row;
               int index = row * box.columns + col;
               if (box.lines != null) {
                  g.setColor(0);
                  if (index < box.lines.length) {
                     GfxUtil.drawAnchoredText(g, box.lines[index], (320 - gameFont.stringWidth(box.lines[index])) / 2, y + (box.rowHeight - gameFont.getHeight() >> 1), color, 0);
                  }
               }
            }
         }
         break;
      }
      case 15:
         g.setColor(0);
         g.fillRect(0, 0, 320, 240);
         this.fightController.render(g);
         break;
      case 18:
      case 19:
      case 23:
         this.drawWorld(g);
         if (showSoftKeys) {
            // The soft key image is split into two halves, drawn at the bottom-left and
            // bottom-right. The left half sits 2 pixels higher.
            GfxUtil.drawRotatedRegion(g, menuShopImage, 0, 0, menuShopImage.getWidth() / 2, menuShopImage.getHeight(), 0, 0, 240 - menuShopImage.getHeight() - 2);
            GfxUtil.drawRotatedRegion(g, menuShopImage, menuShopImage.getWidth() / 2, 0, menuShopImage.getWidth() / 2, menuShopImage.getHeight(), 0, 320 - menuShopImage.getWidth() / 2, 240 - menuShopImage.getHeight());
         }
         break;
      case 24:
         // The rectangle grows by 12 by 16 per paint while its origin moves by 6 by 8. Starting
         // from zeros, it stays centred on (159, 118) and becomes taller than 240 on the 16th
         // paint, when play returns to state 18.
         this.flashOffsetX += 6;
         this.flashOffsetY += 8;
         GfxUtil.fillColorRect(g, this.fadeColor, 159 - this.flashOffsetX, 118 - this.flashOffsetY, this.flashW += 12, this.flashH += 16);
         if (this.flashH > 240) {
            gameState = 18;
         }
         break;
      case 30:
         this.drawWorld(g);
         this.uiController.drawFlightPurchase(g);
         break;
      case 60:
         this.storyScreen.draw(g);
         break;
      case 70:
         g.setColor(0);
         g.fillRect(0, 0, 320, 240);
         g.setFont(gameFont);
         g.setColor(16777215);
         g.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", (320 - gameFont.stringWidth("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed")) / 2, (240 - gameFont.getHeight()) / 2, 0);
         break;
      case 90:
         appHost.paint(g);
         break;
      case 91:
         this.drawWorld(g);
         purchaseMenu.render(g);
         break;
      default:
         break;
      }

      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
      g.setColor(16711935);
   }

   /**
    * Draws the map objects in depth order, culls those outside the view, and overlays script
    * effects and expression bubbles.
    */
   private void drawObjects(Graphics g) {
      int[] depths = new int[mapObjects.size()];
      int[] order = new int[mapObjects.size()];

      // Depth is the sprite's bottom edge, so objects lower on screen draw later and appear in
      // front. State 7 objects get depth -50 and draw first, behind everything else.
      for(int i = 0; i < depths.length; ++i) {
         if (((Actor)mapObjects.elementAt(i)).sprite != null) {
            depths[i] = ((Actor)mapObjects.elementAt(i)).posY + ((Actor)mapObjects.elementAt(i)).sprite.tileHeight;
            if (((Actor)mapObjects.elementAt(i)).state == 7) {
               depths[i] = -50;
            }

            order[i] = i;
         }
      }

      // sort by bottom edge so lower objects are drawn on top
      for(int i = 0; i < mapObjects.size() - 1; ++i) {
         // Selection sort on depths, moving the object index in order along with each depth swap.
         int minDepth = depths[i];
         int minIndex = order[i];
         int minPos = i;

         for(int k = i + 1; k < mapObjects.size(); ++k) {
            if (depths[k] < minDepth) {
               minDepth = depths[k];
               minIndex = order[k];
               minPos = k;
            }
         }

         depths[minPos] = depths[i];
         depths[i] = minDepth;
         order[minPos] = order[i];
         order[i] = minIndex;
      }

      for(int i = 0; i < order.length; ++i) {
         Actor obj;
         // Objects in state 4 are drawn only while active. Position and size come from the bounds
         // of the sprite's first unit.
         if (order[i] < mapObjects.size() && ((obj = (Actor)mapObjects.elementAt(order[i])).state != 4 || obj.active)) {
            obj.width = obj.sprite.units[0].bounds.width;
            obj.height = obj.sprite.units[0].bounds.height;
            obj.screenX = obj.posX + obj.sprite.units[0].bounds.srcX;
            obj.screenY = obj.posY + obj.sprite.units[0].bounds.srcY;
            // Culling uses the absolute camera values, which match the scroll position while the
            // camera is 0 or negative. boxOffset extends the bottom test.
            if (obj.screenX + obj.width > Math.abs(cameraX) && obj.screenY + obj.height + obj.boxOffset > Math.abs(cameraY) && obj.screenX < Math.abs(cameraX) + 320 && obj.screenY < Math.abs(cameraY) + 240) {
               // For sprite ids 0 to 2 in actions 0, 2, 3 and 9 to 12, any frame above 1 is reset
               // to 0, which limits those actions to frames 0 and 1.
               if (obj.spriteId == 0 || obj.spriteId == 1 || obj.spriteId == 2) {
                  if (obj.action < 4 && obj.action != 1) {
                     if (obj.frame > 1) {
                        obj.frame = 0;
                     }
                  } else if (obj.action >= 9 && obj.action <= 12 && obj.frame > 1) {
                     obj.frame = 0;
                  }
               }

               switch(gameState) {
               // State 19 plays objectEffect over objects named in effectTargets, which is read as
               // name/mode pairs. Mode 0 hides the object while the effect plays, and mode 1 shows
               // it when the effect ends. When drawEffect reports the end, play moves to state 23
               // and the script steps.
               case 19: {
                  Vector args = ScriptRunner.effectTargets;
                  if (args != null) {
                     int pairs = args.size() / 2;

                     for(int k = 0; k < pairs; ++k) {
                        if (obj.name.equals((String)args.elementAt(k << 1))) {
                           switch(Integer.parseInt((String)args.elementAt((k << 1) + 1))) {
                           case 0:
                              obj.active = false;
                              if (!objectEffect.drawEffect(g, obj.posX + cameraX - shakeX, obj.posY + cameraY - shakeY)) {
                                 objectEffect.close();
                                 objectEffect = null;
                                 gameState = 23;
                                 this.scriptRunner.step();
                              }
                              break;
                           case 1:
                              if (!objectEffect.drawEffect(g, obj.posX + cameraX - shakeX, obj.posY + cameraY - shakeY)) {
                                 obj.active = true;
                                 objectEffect.close();
                                 objectEffect = null;
                                 gameState = 23;
                                 this.scriptRunner.step();
                              }
                              break;
                           default:
                              if (!objectEffect.drawEffect(g, obj.posX + cameraX - shakeX, obj.posY + cameraY - shakeY)) {
                                 objectEffect.close();
                                 gameState = 23;
                                 this.scriptRunner.step();
                              }
                              break;
                           }
                        } else {
                           obj.draw(g, obj.posX + cameraX - shakeX, obj.posY + cameraY - shakeY);
                        }
                     }
                  }
                  break;
               }
               default:
                  // While fightFlag is set, objects with sprite ids 1 and 2 are not drawn.
                  if (!fightFlag) {
                     obj.draw(g, obj.posX + cameraX - shakeX, obj.posY + cameraY - shakeY);
                     break;
                  }

                  if (obj.spriteId != 1 && obj.spriteId != 2) {
                     obj.draw(g, obj.posX + cameraX - shakeX, obj.posY + cameraY - shakeY);
                  }
                  break;
               }

               // Expression bubbles: ScriptRunner.expressions holds name/expression pairs. Each
               // bubble is centred over its sprite and placed 8 pixels above the sprite's top.
               // expressionFrameCount is taken from the bubble drawn, and updateFrame cycles
               // expressionFrame within that count.
               Vector expressions = ScriptRunner.expressions;
               if (expressions != null) {
                  int pairs = expressions.size() / 2;

                  for(int k = 0; k < pairs; ++k) {
                     if (obj.name.equals((String)expressions.elementAt(k << 1))) {
                        int expression = Integer.parseInt((String)expressions.elementAt((k << 1) + 1));
                        int x = cameraX + obj.posX + (obj.sprite.tileWidth >> 1) - (this.expressionSprite.tileWidth >> 1);
                        int y = cameraY + obj.posY - obj.sprite.units[0].bounds.height - this.expressionSprite.tileHeight - 8;
                        this.expressionFrameCount = (byte)this.expressionSprite.actions[expression].count;
                        int frame = this.expressionSprite.actions[expression].values[this.expressionFrame];
                        this.expressionSprite.drawUnit(g, frame, x, y);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * A press is recorded at once and any stale release is cleared, so the press is visible to this
    * frame's input checks.
    */
   public final void keyPressed(int keyCode) {
      KeyMapper.setPressed(keyCode);
      KeyMapper.clearReleased();
   }

   public final void keyReleased(int keyCode) {
      keyReleasedPending = true;
      this.lastKey = keyCode;
   }

   /**
    * Code 11 is the key that pressedDigit reports as 0.
    */
   private static boolean isZeroPressed() {
      return KeyMapper.consume(11, true) && !inputLocked;
   }

   public static boolean isSelectPressed() {
      return KeyMapper.consume(9, true) && !inputLocked;
   }

   public static boolean isBackPressed() {
      return KeyMapper.consume(10, true) && !inputLocked;
   }

   /**
    * Fire also accepts code 16, and the directions accept 13, 19, 15 and 17. These are the same
    * codes pressedDigit tests for 5, 2, 8, 4 and 6.
    */
   public static boolean isFirePressed() {
      return (KeyMapper.consume(4, true) || KeyMapper.consume(16, true)) && !inputLocked;
   }

   public static boolean isUpPressed() {
      return (KeyMapper.consume(0, true) || KeyMapper.consume(13, true)) && !inputLocked;
   }

   public static boolean isDownPressed() {
      return (KeyMapper.consume(1, true) || KeyMapper.consume(19, true)) && !inputLocked;
   }

   public static boolean isLeftPressed() {
      return (KeyMapper.consume(2, true) || KeyMapper.consume(15, true)) && !inputLocked;
   }

   public static boolean isRightPressed() {
      return (KeyMapper.consume(3, true) || KeyMapper.consume(17, true)) && !inputLocked;
   }

   public static boolean isAnyKeyPressed() {
      return KeyMapper.hasPending() && !inputLocked;
   }

   /**
    * Maps codes 11 to 20 to digits 0 to 9, checked in order, and returns -1 when none matches.
    */
   public static int pressedDigit() {
      if (isZeroPressed()) {
         return 0;
      } else if (KeyMapper.consume(12, true) && !inputLocked) {
         return 1;
      } else if (KeyMapper.consume(13, true) && !inputLocked) {
         return 2;
      } else if (KeyMapper.consume(14, true) && !inputLocked) {
         return 3;
      } else if (KeyMapper.consume(15, true) && !inputLocked) {
         return 4;
      } else if (KeyMapper.consume(16, true) && !inputLocked) {
         return 5;
      } else if (KeyMapper.consume(17, true) && !inputLocked) {
         return 6;
      } else if (KeyMapper.consume(18, true) && !inputLocked) {
         return 7;
      } else if (KeyMapper.consume(19, true) && !inputLocked) {
         return 8;
      } else {
         return KeyMapper.consume(20, true) && !inputLocked ? 9 : -1;
      }
   }

   /**
    * Releases any current player and records the code. Only when sound is on does it create a new
    * player for the chosen file, set full volume and start it. If start throws, the player stays
    * in currentMusic without playing.
    */
   public static void changeMusic(byte music) {
      if (currentMusic != null) {
         currentMusic.release();
         currentMusic = null;
      }

      currentMusicCode = music;
      switch(music) {
      case 0:
         midiPath = "/mid/cave.mid";
         break;
      case 1:
         midiPath = "/mid/city.mid";
         break;
      case 2:
         midiPath = "/mid/country.mid";
         break;
      case 3:
         midiPath = "/mid/fight.mid";
         break;
      case 4:
         midiPath = "/mid/main.mid";
         break;
      default:
         break;
      }

      if (soundOn) {
         currentMusic = new MidiPlayer(midiPath, -1);
         ((VolumeControl)currentMusic.player.getControl("VolumeControl")).setLevel(100);

         try {
            currentMusic.player.start();
         } catch (Exception e) {
            return;
         }
      } else if (currentMusic != null) {
         currentMusic.release();
         currentMusic = null;
      }

   }

   /**
    * Called when the canvas is hidden. With sound on, the music is released but its code kept. The
    * current state is saved unless it is already the resume prompt, and state 70 then waits for
    * select or fire.
    */
   public final void hideNotify() {
      if (soundOn) {
         savedMusic = currentMusicCode;
         currentMusic.release();
         currentMusic = null;
      }

      if (gameState != 70) {
         savedState = gameState;
      }

      gameState = 70;
   }

   /**
    * Centres the view on the hero's centre, clamped so a large map never shows past its edges; a
    * smaller map is centred instead. For example, map width 640 with the hero centre at x 600
    * gives left 440, clamped to 320, so cameraX is -320. A map 200 wide gives cameraX 60.
    */
   public final void centerOnHero() {
      int left = hero.posX + hero.sprite.tileWidth / 2 - 160;
      int top = hero.posY + hero.sprite.tileHeight / 2 - 120;
      if (this.actionMap.width >= 320) {
         if (left > this.actionMap.width - 320) {
            left = this.actionMap.width - 320;
         }

         if (left < 0) {
            left = 0;
         }

         cameraX = -left;
      } else {
         cameraX = (320 - this.actionMap.width) / 2;
      }

      if (this.actionMap.height >= 240) {
         if (top > this.actionMap.height - 240) {
            top = this.actionMap.height - 240;
         }

         if (top < 0) {
            top = 0;
         }

         cameraY = -top;
      } else {
         cameraY = (240 - this.actionMap.height) / 2;
      }

   }

   /**
    * Sets a new animation direction. The random test passes about once in chance tries, since
    * nextInt() % chance is 0 for either sign. Only then, and only if the actor currently faces 0,
    * does the loop draw random directions 0 to 3 until one differs. In every other case direction
    * 0 is set.
    */
   private static void chooseDirection(Actor actor, int chance) {
      int dir = 0;
      if (random.nextInt() % chance == 0) {
         while(dir == actor.direction) {
            dir = Math.abs(random.nextInt()) % 4;
         }
      }

      actor.setAnimation(dir);
   }

   /**
    * Steps the actor if canMove allows it. Otherwise it turns the actor through chooseDirection
    * with chance 1, so the random test there always passes.
    */
   private void moveObject(Actor actor) {
      if (this.canMove(actor)) {
         actor.walk(actor.direction);
      } else {
         chooseDirection(actor, 1);
      }
   }

   /**
    * Shifts the hero history one slot down and records the hero's current position and direction
    * at index 0. It then places each follower on recorded entry 4 * i and marks it dirty, so
    * updateFrame advances it.
    */
   private void updateFollowers() {
      for(int i = this.heroHistory.length - 1; i > 0; --i) {
         this.heroHistory[i][0] = this.heroHistory[i - 1][0];
         this.heroHistory[i][1] = this.heroHistory[i - 1][1];
         this.heroHistory[i][2] = this.heroHistory[i - 1][2];
      }

      this.heroHistory[0][0] = hero.posX;
      this.heroHistory[0][1] = hero.posY;
      this.heroHistory[0][2] = hero.direction;

      // each follower trails the hero by four recorded steps
      for(int i = 1; i < followers.size(); ++i) {
         Actor follower;
         (follower = (Actor)followers.elementAt(i)).posX = this.heroHistory[i << 2][0];
         follower.posY = this.heroHistory[i << 2][1];
         follower.direction = (byte)this.heroHistory[i << 2][2];
         follower.dirty = true;
      }

   }

   /**
    * Turns the hero, loads a cell script on entering a new scripted cell, then walks one step if
    * the way is free. When blocked, with no cell script, object contact or collision involved, it
    * tries a sideways slide around the obstacle. After a move the camera recentres and the
    * followers update.
    */
   private void moveHero(int dir) {
      hero.setAnimation(dir);
      // The cell under the hero's centre is looked up in the map's cellIds list, and a match gives
      // the script file name to load.
      int cell = this.cellIndex(hero.posX + hero.sprite.tileWidth / 2, hero.posY + hero.sprite.tileHeight / 2);
      ActionMap map = this.actionMap;
      String cellScript;
      find: {
         if (cell >= 0 && cell < map.columns * map.rows) {
            for(int i = 0; i < map.cellIds.length; ++i) {
               if (map.cellIds[i] == cell) {
                  cellScript = map.cellNames[i];
                  break find;
               }
            }
         }

         cellScript = null;
      }

      // The script is loaded only on entering a different cell and only while the script is idle,
      // so standing in the cell does not reload it.
      if (this.lastCell != cell && ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE && cellScript != null) {
         this.scriptRunner.loadScript("/" + cellScript);
      }

      this.lastCell = cell;
      hero.lastDir = dir;
      this.moveCounter = 0;
      byte moveDir = -1;
      // A free step clears the cached slide, so the next block recomputes it.
      if (this.canMove(hero)) {
         this.directionComputed = false;
         moveDir = hero.direction;
         ++this.moveCounter;
         hero.setAnimation(hero.lastDir);
      } else {
         if (cellScript == null && !this.touchingObject && !this.heroCollision) {
            if (!this.directionComputed) {
               // blocked: look for a free lane beside the hero to slide around the obstacle
               int slide;
               int centerX = hero.posX + hero.sprite.tileWidth / 2;
               int centerY = hero.posY + hero.sprite.tileHeight / 2;
               if (hero.direction != 0 && hero.direction != 1) {
                  if (hero.direction != 2 && hero.direction != 3) {
                     slide = -1;
                  } else {
                     // For left and right movement, the probes are 16 px ahead and in the hero's
                     // own column, at 16 and 32 px up or down. The up slide (0) wins over the down
                     // slide (1). For example, facing right at centre (100, 100), the up slide
                     // needs (116, 68), (116, 84), (100, 68) and (100, 84) walkable.
                     int front = centerX + (hero.direction == 3 ? 16 : -16);
                     boolean frontUp2 = this.actionMap.isWalkable(front, centerY - 32);
                     boolean frontUp1 = this.actionMap.isWalkable(front, centerY - 16);
                     boolean frontDown2 = this.actionMap.isWalkable(front, centerY + 32);
                     boolean frontDown1 = this.actionMap.isWalkable(front, centerY + 16);
                     boolean up2 = this.actionMap.isWalkable(centerX, centerY - 32);
                     boolean up1 = this.actionMap.isWalkable(centerX, centerY - 16);
                     boolean down2 = this.actionMap.isWalkable(centerX, centerY + 32);
                     boolean down1 = this.actionMap.isWalkable(centerX, centerY + 16);
                     slide = frontUp2 && up2 && frontUp1 && up1 ? 0 : (frontDown2 && down2 && frontDown1 && down1 ? 1 : -1);
                  }
               } else {
                  // For up and down movement the front row is 16 px ahead. The left slide (2) is
                  // tried before the right slide (3), and each needs the cells 16 and 32 px to
                  // that side to be walkable in both the front row and the hero's row.
                  int front = centerY - (hero.direction == 0 ? 16 : -16);
                  boolean frontLeft2 = this.actionMap.isWalkable(centerX - 32, front);
                  boolean frontLeft1 = this.actionMap.isWalkable(centerX - 16, front);
                  boolean frontRight2 = this.actionMap.isWalkable(centerX + 32, front);
                  boolean frontRight1 = this.actionMap.isWalkable(centerX + 16, front);
                  boolean left2 = this.actionMap.isWalkable(centerX - 32, centerY);
                  boolean left1 = this.actionMap.isWalkable(centerX - 16, centerY);
                  boolean right2 = this.actionMap.isWalkable(centerX + 32, centerY);
                  boolean right1 = this.actionMap.isWalkable(centerX + 16, centerY);
                  slide = frontLeft2 && left2 && frontLeft1 && left1 ? 2 : (frontRight2 && right2 && frontRight1 && right1 ? 3 : -1);
               }

               this.chosenDirection = slide;
               this.directionComputed = true;
            }
         } else {
            this.chosenDirection = -1;
         }

         // With a slide, the hero turns sideways and walks that way if it is free. The top of the
         // next call turns the hero back to the pressed direction.
         if (this.chosenDirection == -1) {
            hero.setAnimation(hero.lastDir);
         } else {
            hero.setAnimation(this.chosenDirection);
            if (this.canMove(hero)) {
               moveDir = hero.direction;
            }
         }
      }

      // moveDir stays -1 when no step is possible, so the camera and followers are left alone.
      if (moveDir != -1) {
         hero.walk(moveDir);
         this.centerOnHero();
         this.updateFollowers();
      }

   }

   /**
    * Converts a row-major cell index back to a column and row for the map's passability test.
    */
   private boolean isCellPassable(int cell) {
      ActionMap map = this.actionMap;
      return map.isPassable(cell % map.columns, cell / map.columns);
   }

   /**
    * Row-major index. With 16 px tiles and 40 columns, point (100, 50) is row 3, column 6, so the
    * index is 126.
    */
   private int cellIndex(int x, int y) {
      return y / this.actionMap.tileH * this.actionMap.columns + x / this.actionMap.tileW;
   }

   /**
    * Tests whether the actor may take one step in its current direction. The stepped box must lie
    * strictly inside the map, nine probe points (corners, edge midpoints and centre) must be on
    * passable cells, and no blocking object may overlap it. Touching an object also records
    * contact and may start that object's script.
    */
   final boolean canMove(Actor actor) {
      if (actor == hero && this.heroCollision) {
         return false;
      }

      int x = actor.posX;
      int y = actor.posY;
      // Directions 9 to 12 step the same way as 0 to 3.
      switch(actor.direction) {
      case 0:
      case 9:
         y -= actor.stepSize();
         break;
      case 1:
      case 10:
         y += actor.stepSize();
         break;
      case 2:
      case 11:
         x -= actor.stepSize();
         break;
      case 3:
      case 12:
         x += actor.stepSize();
         break;
      default:
         break;
      }

      int w = actor.sprite.tileWidth;
      int h = actor.sprite.tileHeight;
      // A box that touches or crosses any map edge fails at once, before any cell test.
      if (x > 0 && y > 0 && x + w < this.actionMap.width && y + h < this.actionMap.height) {
         if (!this.isCellPassable(this.cellIndex(x + actor.sprite.tileWidth / 2, y))) {
            // With fightFlag set, the hero (sprite id 0) ignores impassable cells. Every probe
            // below repeats this rule.
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x + actor.sprite.tileWidth / 2, y + actor.sprite.tileHeight))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x, y + actor.sprite.tileHeight / 2))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x + actor.sprite.tileWidth, y + actor.sprite.tileHeight / 2))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x, y))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x + actor.sprite.tileWidth, y))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x + actor.sprite.tileWidth, y + actor.sprite.tileHeight))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x, y + actor.sprite.tileHeight))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         if (!this.isCellPassable(this.cellIndex(x + actor.sprite.tileWidth / 2, y + actor.sprite.tileHeight / 2))) {
            if (fightFlag && actor.spriteId == 0) {
               return true;
            }
            return false;
         }

         // With fightFlag set, no object blocks any actor.
         if (fightFlag) {
            return true;
         }

         for(int i = 0; i < mapObjects.size(); ++i) {
            Actor other;
            // Another object blocks when it is not in state 4, 5 or 7, and it is either not in
            // state 0 or is the hero itself.
            if (!(other = (Actor)mapObjects.elementAt(i)).equals(actor) && (other.state != 0 || other.equals(hero)) && other.state != 4 && other.state != 5 && other.state != 7 && other.intersects(x, y, actor.sprite.tileWidth, actor.sprite.tileHeight)) {
               // The hero stops at any blocking object. A state 1 object starts its message script
               // once, while the script is idle, and is marked triggered so it stops roaming.
               // States 2 and 3 record contact for the fire key.
               if (actor.equals(hero)) {
                  if (other.state == 1 && !this.heroCollision && ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE) {
                     this.heroCollision = true;
                     other.triggered = true;
                     this.contactName = other.name;
                     this.scriptRunner.loadScript(other.message);
                  }

                  if (other.state == 2 || other.state == 3) {
                     this.touchingObject = true;
                     this.pendingObjectName = other.name;
                  }

                  return false;
               }

               // Other actors are stopped only if they are in state 1, 3 or 6; actors in other
               // states pass through objects. When such an actor walks into the hero, a state 1
               // actor starts its script if no collision is pending. Otherwise the actor is
               // recorded as blocked, so the hero can use fire on it.
               if (actor.state == 1 || actor.state == 3 || actor.state == 6) {
                  if (other.equals(hero)) {
                     if (actor.state == 1 && !this.heroCollision && ScriptRunner.state == ScriptRunner.EXECUTE_COMPLETE) {
                        this.heroCollision = true;
                        actor.triggered = true;
                        this.contactName = actor.name;
                        this.scriptRunner.loadScript(actor.message);
                     } else {
                        this.objectBlocked = true;
                        this.pendingObjectName = actor.name;
                     }
                  }

                  return false;
               }
            }
         }

         // A free step clears the contact flag for the hero, or the blocked flag for other actors.
         if (actor == hero) {
            this.touchingObject = false;
         } else {
            this.objectBlocked = false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Switches to the map at /action plus name. The script state is LOADING while old objects,
    * followers, effects, cached images and particles are dropped and the camera is reset. The hero
    * is then re-added as the first follower and object, the map is loaded (created on first use),
    * party members spawn on the hero's tile, and the script returns to RUNNING. Returns true in
    * every case.
    */
   final boolean loadLevel(String name) {
      this.levelName = name;
      mapName = "/action" + name;
      ScriptRunner.setState(ScriptRunner.LOADING);
      cameraY = 0;
      cameraX = 0;
      this.targetY = 0;
      this.targetX = 0;

      for(int i = 0; i < mapObjects.size(); ++i) {
         ((Actor)mapObjects.elementAt(i)).reset();
      }

      mapObjects.removeAllElements();
      followers.removeAllElements();
      effects.removeAllElements();
      imageCache.clear();
      this.particles.removeAllElements();
      cameraY = 0;
      cameraX = 0;
      this.weatherType = 0;
      ScriptRunner.setVariable("level", levelTable[0][8]);
      // The script name at load time is what saveToSlot records, so restoring that save loads this
      // script again.
      this.currentScript = ScriptRunner.scriptName;
      followers.addElement(hero);
      mapObjects.addElement(hero);
      if (this.actionMap == null) {
         this.actionMap = new ActionMap("/action" + name, 320, 240, true);
      } else {
         this.actionMap.load("/action" + name, false);
      }

      if (this.partyNames != null) {
         for(int i = 1; i < this.partyNames.length; ++i) {
            // Party members start in state 1 on the hero's tile. Entry 0 is the hero and is
            // skipped.
            this.scriptRunner.createObject(this.partyNames[i], this.partySpriteIds[i], 1, hero.posX / this.actionMap.tileW, hero.posY / this.actionMap.tileH, null, 0, 0, 0, false);
         }
      }

      hero.init();
      ScriptRunner.setState(ScriptRunner.RUNNING);
      return true;
   }

   /**
    * Loads a PNG from resources through imageCache, lower-casing the name first. Kinds 0 and 3
    * read /action/ + name + .p; kind 2 reads /action followed directly by the name. An existing
    * cache entry is reused and a cached null is reloaded, but only kind 3 stores a newly loaded
    * image. Any failure returns a blank 2 by 2 image.
    */
   public static Image loadImage(String name, int kind) {
      String path = null;
      String lower = name.toLowerCase();

      try {
         switch(kind) {
         case 0:
         case 3:
            path = "/action/" + lower + ".p";
            break;
         case 2:
            path = "/action" + lower;
            break;
         default:
            break;
         }

         Image image;
         if (imageCache.containsKey(path)) {
            if ((image = (Image)imageCache.get(path)) == null) {
               image = GfxUtil.loadPng(path);
               imageCache.put(path, image);
            }
         } else {
            image = GfxUtil.loadPng(path);
            if (kind == 3) {
               imageCache.put(path, image);
            }
         }

         return image;
      } catch (Exception e) {
         e.printStackTrace();
         return Image.createImage(2, 2);
      }
   }

   /**
    * Returns the sprite sheet for /action/ + name + .a from imageCache, loading and caching it on
    * first use. If a cached sheet's images were dropped, as releaseImages and clearSpriteCache do,
    * its images are reloaded one by one with kind 3.
    */
   public static SpriteSheet loadSpriteSheet(String name, String[] imageNames, boolean unused) {
      String path = "/action/" + name + ".a";
      SpriteSheet sheet;
      if (imageCache.containsKey(path)) {
         if ((sheet = (SpriteSheet)imageCache.get(path)).images == null) {
            sheet.images = new Image[imageNames.length];

            for(int i = 0; i < imageNames.length; ++i) {
               sheet.images[i] = loadImage(imageNames[i], 3);
            }
         }
      } else {
         sheet = SpriteSheet.load(path, imageNames);
         imageCache.put(path, sheet);
      }

      return sheet;
   }

   /**
    * serviceRepaints blocks until paint has run, so update and paint do not overlap within the
    * game loop.
    */
   public final void repaintCanvas() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Splits text into lines no wider than maxWidth, measured with gameFont and ignoring '#'
    * markers. A line ends when the running width reaches maxWidth or at a newline, and the
    * breaking character starts the next line. With 10 px characters and maxWidth 30, abcdef gives
    * ab, cde and f; ab\ncd gives ab and cd.
    */
   static String[] wrapText(String text, int maxWidth) {
      int start = 0;
      int end = 0;
      int width = 0;
      Vector lines = new Vector(90);

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) != '#') {
            width += gameFont.charWidth(text.charAt(i));
         }

         if (width >= maxWidth || text.charAt(i) == '\n') {
            // keep a highlight marker together with its character
            if (i > 0 && text.charAt(i - 1) == '#') {
               --i;
            }

            end = i;
            lines.addElement(text.substring(start, end));
            start = i;
            width = 0;
         }
      }

      // Text after the last break forms the final line, without its leading newline. Text with no
      // break becomes one line, and empty text gives an empty array.
      if (end < text.length()) {
         if (text.charAt(end) == '\n') {
            ++end;
         }

         lines.addElement(text.substring(end, text.length()));
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
         // Earlier lines that begin with a newline have it removed.
         if (i != lines.size() - 1 && result[i].charAt(0) == '\n') {
            result[i] = result[i].substring(1, result[i].length());
         }
      }

      return result;
   }

   /**
    * Closes the message box. The script resumes unless keepMusic is set or the fade caption (state
    * 12) is showing. A story scene returns to state 60 and is marked finished; otherwise play
    * returns to state 18, except that state 12 is left unchanged.
    */
   private void closeMessage() {
      messageBox = null;
      this.timedEventCounter = 0;
      if (!this.keepMusic && gameState != 12) {
         ScriptRunner.setState(ScriptRunner.RUNNING);
      }

      if (!storyActive) {
         if (gameState != 12) {
            gameState = 18;
         }
      } else {
         gameState = 60;
         this.storyFinished = true;
      }
   }

   /**
    * Draws each unfinished particle of each effect, clipped to a height of 208 px during battle.
    * Kind 1 plays a sprite that at random starts action 1. Kinds 2, 4 and 5 cycle frame images,
    * using the 12 by 11 cell at x 0, 12 and 24 respectively. Kind 3 shows a random sprite frame.
    */
   private void drawEffects(Graphics g) {
      for(int i = 0; i < this.particles.size(); ++i) {
         ParticleEffect effect = (ParticleEffect)this.particles.elementAt(i);
         if (gameState == 15) {
            g.setClip(0, 0, 320, 208);
         } else {
            g.setClip(0, 0, 320, 240);
         }

         if (!effect.finished) {
            for(int k = 0; k < effect.particles.length; ++k) {
               if (!effect.particles[k].done) {
                  switch(effect.kind) {
                  case 1:
                     effect.sprite.paint(g, effect.particles[k].posX + cameraX, effect.particles[k].posY + cameraY);
                     if (effect.sprite.action == 0) {
                        if (GfxUtil.randomIndex(50, true) == 0) {
                           effect.sprite.setAction((byte)1);
                        }
                        break;
                     }

                     effect.sprite.advance(g, effect.particles[k].posX + cameraX, effect.particles[k].posY + cameraY);
                     break;
                  case 2:
                     if (effect.frames != null) {
                        effect.particles[k].frame = (effect.particles[k].frame + 1) % effect.frames.length;
                        if (effect.frames[effect.particles[k].frame] != null) {
                           g.drawRegion(effect.frames[effect.particles[k].frame], 0, 0, 12, 11, 0, effect.particles[k].posX + cameraX, effect.particles[k].posY + cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                     break;
                  case 3:
                     effect.sprite.paint(g, effect.particles[k].posX + cameraX, effect.particles[k].posY + cameraY);
                     effect.sprite.frame = (byte)GfxUtil.randomIndex(effect.sprite.sprite.unitCount - 1, true);
                     break;
                  case 4:
                     if (effect.frames != null) {
                        effect.particles[k].frame = (effect.particles[k].frame + 1) % effect.frames.length;
                        if (effect.frames[effect.particles[k].frame] != null) {
                           g.drawRegion(effect.frames[effect.particles[k].frame], 12, 0, 12, 11, 0, effect.particles[k].posX + cameraX, effect.particles[k].posY + cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                     break;
                  case 5:
                     if (effect.frames != null) {
                        effect.particles[k].frame = (effect.particles[k].frame + 1) % effect.frames.length;
                        if (effect.frames[effect.particles[k].frame] != null) {
                           g.drawRegion(effect.frames[effect.particles[k].frame], 24, 0, 12, 11, 0, effect.particles[k].posX + cameraX, effect.particles[k].posY + cameraY, Graphics.TOP | Graphics.LEFT);
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * A positive fadeCounter counts down by frameDelay. Once it reaches 0 or below it is set to 0,
    * except -1, which is left as is to keep the fade fill on.
    */
   private void updateTargetCamera() {
      if (this.fadeCounter > 0) {
         this.fadeCounter = (int)((long)this.fadeCounter - frameDelay);
         return;
      }

      if (this.fadeCounter != -1) {
         this.fadeCounter = 0;
      }
   }

   /**
    * Reads the fighter table: an int count, then for each fighter a skipped byte, the name, 15
    * base stat ints, exp and cost ints, a comma-separated skill id list, a description and an icon
    * name. An error stops reading and leaves the later entries unset. The stream is closed in
    * every case.
    */
   private void loadFighterTable() {
      DataInputStream in = null;

      try {
         try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/fightSpr.tbd"));
            int count;
            Fighter.names = new String[count = in.readInt()];
            Fighter.baseStats = new int[count][15];
            Fighter.fighterExp = new int[count];
            Fighter.fighterCost = new int[count];
            Fighter.fighterSkillIds = new short[count][];
            Fighter.fighterDescs = new String[count];
            Fighter.fighterIcons = new String[count];

            for(int i = 0; i < count; ++i) {
               in.readByte();
               Fighter.names[i] = in.readUTF();

               for(int k = 0; k < 15; ++k) {
                  Fighter.baseStats[i][k] = in.readInt();
               }

               Fighter.fighterExp[i] = in.readInt();
               Fighter.fighterCost[i] = in.readInt();
               Fighter.fighterSkillIds[i] = GfxUtil.splitShorts(in.readUTF(), ',');
               Fighter.fighterDescs[i] = in.readUTF();
               Fighter.fighterIcons[i] = in.readUTF();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } finally {
         try {
            if (in != null) {
               in.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * -1 starts an endless shake, 0 stops it, and a positive count shakes for that many frames plus
    * one. Any other negative value leaves shakeActive as it was, and an active shake then never
    * reaches the stop condition.
    */
   public static void setShake(int frames) {
      switch(frames) {
      case -1:
         shakeActive = true;
         break;
      case 0:
         shakeActive = false;
         break;
      default:
         if (frames > 0) {
            shakeActive = true;
         }
         break;
      }

      shakeMax = frames;
   }

   /**
    * playerNameImage holds three equal rows, and index 0 to 2 selects which row is drawn.
    */
   public static void drawPortrait(Graphics g, int index, int x, int y) {
      GfxUtil.drawRotatedRegion(g, playerNameImage, 0, playerNameImage.getHeight() * index / 3, playerNameImage.getWidth(), playerNameImage.getHeight() / 3, 0, x, y);
   }

   /**
    * Writes the game to one record in store sot + slot: hint label and date; script string count
    * with each string and int variable; camera shorts; hero position ints and direction byte;
    * party count, then names and sprite ids of members 1 onward; script name; three flags; each
    * pooled fighter's stats, equipment and skill values; active fighter kinds; item slots; gold;
    * mission index, count and pairs. loadSave reads exactly this order.
    */
   public final void saveToSlot(int slot) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeUTF(this.saveHint);
         saveSlotNames[slot] = this.saveHint;
         Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
         int year = calendar.get(Calendar.YEAR);
         int month = calendar.get(Calendar.MONTH) + 1;
         int day = calendar.get(Calendar.DAY_OF_MONTH);
         int hour = calendar.get(Calendar.HOUR_OF_DAY);
         int minute = calendar.get(Calendar.MINUTE);
         int second = calendar.get(Calendar.SECOND);
         // Fields are not zero-padded, so seven seconds past 9:05 is written as 9:5:7.
         String date = Integer.toString(year) + "/" + Integer.toString(month) + "/" + Integer.toString(day) + " " + Integer.toString(hour) + ":" + Integer.toString(minute) + ":" + Integer.toString(second);
         out.writeUTF(date);
         saveSlotDates[slot] = date;
         out.writeShort(ScriptRunner.stringCount);

         for(int i = 0; i < ScriptRunner.stringCount; ++i) {
            out.writeUTF(ScriptRunner.stringTable[i]);
            out.writeInt(ScriptRunner.variables[i]);
         }

         // Camera values are stored as shorts, so they survive the round trip only within the
         // short range.
         out.writeShort(cameraX);
         out.writeShort(cameraY);
         out.writeInt(hero.posX);
         out.writeInt(hero.posY);
         out.writeByte(hero.direction);
         out.writeByte(partyCount);

         for(int i = 1; i < partyCount; ++i) {
            out.writeUTF(this.partyNames[i]);
            out.writeInt(this.partySpriteIds[i]);
         }

         out.writeUTF(this.currentScript);
         out.writeBoolean(fightFlag);
         out.writeBoolean(actionArmed);
         // loadSave reads this third flag back without storing it.
         out.writeBoolean(actionReady);

         for(int i = 0; i < 3; ++i) {
            for(int k = 0; k < fighterPool[i].stats.length; ++k) {
               out.writeInt(fighterPool[i].stats[k]);
            }

            for(int k = 0; k < fighterPool[i].equipment.length; ++k) {
               out.writeShort(fighterPool[i].equipment[k]);
            }

            for(int k = 0; k < fighterPool[i].skills.length; ++k) {
               out.writeShort(fighterPool[i].skills[k][1]);
            }
         }

         // Only partyCount kinds are stored. Each one is the pool index that loadSave uses to
         // rebuild activeFighters.
         for(int i = 0; i < partyCount; ++i) {
            out.writeInt(activeFighters[i].kind);
         }

         for(int i = 0; i < ItemData.slots.length; ++i) {
            for(int k = 0; k < ItemData.slots[i].length; ++k) {
               out.writeShort(ItemData.slots[i][k]);
            }
         }

         out.writeInt(ItemData.getGold());
         out.writeInt(MissionTable.currentIndex);
         int missionCount = MissionTable.activeCount();
         out.writeInt(missionCount);

         for(int i = 0; i < missionCount; ++i) {
            int[] mission = (int[])MissionTable.activeMissions.elementAt(i);

            for(int k = 0; k < 2; ++k) {
               out.writeInt(mission[k]);
            }
         }

         // The store is created if missing, then deleted and recreated, so the new record gets id
         // 1, which loadSlotName and loadSave read.
         RecordStore store;
         (store = RecordStore.openRecordStore("sot" + slot, true)).closeRecordStore();
         RecordStore.deleteRecordStore("sot" + slot);
         RecordStore newStore = RecordStore.openRecordStore("sot" + slot, true);
         byte[] data = bytes.toByteArray();
         newStore.addRecord(data, 0, data.length);
         newStore.closeRecordStore();
         bytes.close();
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reports whether store sot + slot holds a record. Opening with create true makes an empty
    * store for a slot never used, and any error reports false.
    */
   public static boolean hasSlot(int slot) {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("sot" + slot, true)).getNumRecords() > 0) {
            store.closeRecordStore();
            return true;
         } else {
            store.closeRecordStore();
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Restores the record written by saveToSlot. An empty slot just sets the script to RUNNING.
    * Otherwise the script is marked complete and its lines cleared, and every field is read back
    * in save order. The saved script is loaded once the hero and camera are restored, and play
    * resumes in state 18 with the script RUNNING and paused set.
    */
   private void loadSave(int slot) {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("sot" + slot, true)).getNumRecords() <= 0) {
            ScriptRunner.state = ScriptRunner.RUNNING;
            store.closeRecordStore();
            return;
         }

         ScriptRunner.state = ScriptRunner.EXECUTE_COMPLETE;
         ScriptRunner.scriptLines.removeAllElements();
         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         saveSlotNames[slot] = in.readUTF();
         saveSlotDates[slot] = in.readUTF();
         // Only the saved number of string/variable pairs is overwritten; later table entries keep
         // their current values.
         short stringCount = in.readShort();

         for(int i = 0; i < stringCount; ++i) {
            ScriptRunner.stringTable[i] = in.readUTF();
            ScriptRunner.variables[i] = in.readInt();
         }

         cameraX = in.readShort();
         cameraY = in.readShort();
         hero.posX = in.readInt();
         hero.posY = in.readInt();
         hero.direction = in.readByte();
         partyCount = in.readByte();
         this.partyNames = new String[partyCount];
         this.partySpriteIds = new int[partyCount];

         for(int i = 1; i < partyCount; ++i) {
            this.partyNames[i] = in.readUTF();
            this.partySpriteIds[i] = in.readInt();
         }

         this.savedHeroX = hero.posX;
         this.savedHeroY = hero.posY;
         this.savedHeroDir = hero.direction;
         this.currentScript = in.readUTF();
         this.savedCameraX = cameraX;
         this.savedCameraY = cameraY;
         // The saved script is loaded before the fighter data is read, while the script state is
         // still EXECUTE_COMPLETE.
         this.scriptRunner.loadScript(this.currentScript);
         fightFlag = in.readBoolean();
         actionArmed = in.readBoolean();
         in.readBoolean();

         for(int i = 0; i < 3; ++i) {
            for(int k = 0; k < fighterPool[i].stats.length; ++k) {
               fighterPool[i].stats[k] = in.readInt();
            }

            for(int k = 0; k < fighterPool[i].equipment.length; ++k) {
               fighterPool[i].equipment[k] = in.readShort();
            }

            for(int k = 0; k < fighterPool[i].skills.length; ++k) {
               fighterPool[i].skills[k][1] = in.readShort();
            }
         }

         for(int i = 0; i < partyCount; ++i) {
            // Each saved kind indexes fighterPool, so it must be between 0 and 2.
            activeFighters[i] = fighterPool[in.readInt()];
         }

         for(int i = 0; i < ItemData.slots.length; ++i) {
            for(int k = 0; k < ItemData.slots[i].length; ++k) {
               ItemData.slots[i][k] = in.readShort();
            }
         }

         ItemData.setGold(in.readInt());
         MissionTable.currentIndex = in.readInt();
         int missionCount = in.readInt();
         // The active mission list is rebuilt from the saved pairs.
         MissionTable.activeMissions.removeAllElements();

         for(int i = 0; i < missionCount; ++i) {
            int[] mission = new int[2];

            for(int k = 0; k < 2; ++k) {
               mission[k] = in.readInt();
            }

            MissionTable.activeMissions.addElement(mission);
         }

         refreshPartyState();
         in.close();
         store.closeRecordStore();
         ScriptRunner.state = ScriptRunner.RUNNING;
         gameState = 18;
         this.paused = true;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Puts the pooled fighter whose index equals the name's sprite index into the first empty party
    * slot. With all three slots full, nothing changes.
    */
   public static void addFighter(String name) {
      for(int i = 0; i < activeFighters.length; ++i) {
         if (activeFighters[i] == null) {
            activeFighters[i] = fighterPool[Actor.spriteIndex(name)];
            return;
         }
      }

   }

   /**
    * Clears the first party slot whose fighter kind matches the name's sprite index. It then
    * rebuilds the array with the remaining fighters packed at the front, so [A, B, C] without B
    * becomes [A, C, null].
    */
   public static void removeFighter(String name) {
      int id = Actor.spriteIndex(name);

      for(int i = 0; i < activeFighters.length; ++i) {
         if (activeFighters[i].kind == id) {
            activeFighters[i] = null;
            break;
         }
      }

      Fighter[] old = activeFighters;
      activeFighters = null;
      activeFighters = new Fighter[3];
      int count = 0;

      for(int i = 0; i < activeFighters.length; ++i) {
         if (old[i] != null) {
            activeFighters[count] = old[i];
            ++count;
         }
      }

   }

   /**
    * Resets every element (cast to Sprite) and empties the vector. A null vector is ignored.
    */
   private static void releaseAll(Vector items) {
      if (items != null) {
         for(int i = 0; i < items.size(); ++i) {
            ((Sprite)items.elementAt(i)).reset();
         }

         items.removeAllElements();
      }

   }

   /**
    * Shows saveHint as a right-aligned panel of 16 px cells, two cells wider than the text. A
    * 4-character hint uses 6 cells (96 px) starting at x 224. The banner disappears once hintTimer
    * reaches hintDuration.
    */
   private void drawHintBanner(Graphics g) {
      if (this.saveHint != null && hintTimer < hintDuration) {
         int cells = this.saveHint.length() + 2;
         int x = 320 - cells * 16;
         GfxUtil.drawPanel(g, battleUi, null, x, 0, cells, 2);
         GfxUtil.drawColoredText(g, this.saveHint, x + 10, 8, 0);
         hintTimer = (int)((long)hintTimer + frameDelay);
      }

   }

   public static void drawDownArrowAt(Graphics g, int x, int y) {
      downArrowSprite.paint(g, x, y);
   }

   /**
    * Drops the menu graphics, resetting the sprites and clearing the expression sheet's images,
    * then empties imageCache. reloadImages restores the in-game set afterwards.
    */
   public final void releaseImages() {
      menuShopImage = null;
      chineseNumberImage = null;
      levelBgImage = null;
      attrWordImage = null;
      equipNameImage = null;
      if (iconSprite != null) {
         iconSprite.reset();
         iconSprite = null;
      }

      if (downArrowSprite != null) {
         downArrowSprite.reset();
         downArrowSprite = null;
      }

      longButtonImage = null;
      mainMenuSelectImage = null;
      mainMenuSelectSprite = null;
      this.titleCover = null;
      levelImage = null;
      playerTitleImage = null;
      wordBgImage = null;
      wordBg1Image = null;
      menuTitleImage = null;
      if (nicknameSprite != null) {
         nicknameSprite.reset();
         nicknameSprite = null;
      }

      if (this.expressionSprite != null) {
         this.expressionSprite.images = null;
         this.expressionSprite = null;
      }

      imageCache.clear();
   }

   /**
    * Reloads every shared UI image and sprite that is null. It covers the same set as
    * loadCommonImages except the blue arrow, the title menu select image and sprite, and the title
    * cover. It does not reset the level or change the state.
    */
   public final void reloadImages() {
      if (battleUi == null) {
         battleUi = loadImage("img_battle_ui", 0);
      }

      if (battleUiLace == null) {
         battleUiLace = loadImage("img_battle_ui_lace", 0);
      }

      if (menuShopImage == null) {
         menuShopImage = loadImage("ui_menu_shop", 0);
      }

      if (shortBorderImage == null) {
         shortBorderImage = loadImage("ui_short_border", 0);
      }

      if (hpLineImage == null) {
         hpLineImage = loadImage("ui_hp_mp_angry_line2", 0);
      }

      if (hpMpStrImage == null) {
         hpMpStrImage = loadImage("hp_mp_angry_str", 0);
      }

      if (expFrameImage == null) {
         expFrameImage = loadImage("ui_exp_frame", 0);
      }

      if (expLineImage == null) {
         expLineImage = loadImage("ui_exp_line", 0);
      }

      if (numImage == null) {
         numImage = loadImage("ui_num", 0);
      }

      if (chineseNumberImage == null) {
         chineseNumberImage = loadImage("ui_chinese_number", 0);
      }

      if (levelBgImage == null) {
         levelBgImage = loadImage("ui_lv_bg", 0);
      }

      if (playerNameImage == null) {
         playerNameImage = loadImage("ui_player_name", 0);
      }

      if (attrWordImage == null) {
         attrWordImage = loadImage("ui_attr_word", 0);
      }

      if (equipNameImage == null) {
         equipNameImage = loadImage("ui_equit_name", 0);
      }

      if (menuHeadImage == null) {
         menuHeadImage = loadImage("ui_menu_head", 0);
      }

      if (iconSprite == null) {
         iconSprite = new Sprite("ui_tubiao", "ui_tubiao,fightcenterframe,arrow2");
      }

      if (downArrowSprite == null) {
         downArrowSprite = new Sprite("down_arrow", "down_arrow");
      }

      if (arrowImage == null) {
         arrowImage = loadImage("ui_arrow", 0);
      }

      if (yellowArrowImage == null) {
         yellowArrowImage = loadImage("ui_yellow_arrow", 0);
      }

      if (arrow3Image == null) {
         arrow3Image = loadImage("arrow3", 0);
      }

      if (shortButtonImage == null) {
         shortButtonImage = loadImage("ui_short_button", 0);
      }

      if (longButtonImage == null) {
         longButtonImage = loadImage("ui_long_button", 0);
      }

      if (levelImage == null) {
         levelImage = loadImage("ui_level", 0);
      }

      if (playerTitleImage == null) {
         playerTitleImage = loadImage("ui_player_title", 0);
      }

      if (moneyImage == null) {
         moneyImage = loadImage("ui_money", 0);
      }

      if (wordBgImage == null) {
         wordBgImage = loadImage("ui_word_bg", 0);
      }

      if (wordBg1Image == null) {
         wordBg1Image = loadImage("ui_word_bg1", 0);
      }

      if (menuTitleImage == null) {
         menuTitleImage = loadImage("ui_menu_title", 0);
      }

      if (nicknameSprite == null) {
         nicknameSprite = new Sprite("nickname", "nicknamebg,nicknamefont");
      }

      if (this.expressionSprite == null) {
         this.expressionSprite = loadSpriteSheet("expression", new String[]{"expression"}, false);
      }

      if (okCancelImage == null) {
         okCancelImage = loadImage("ui_ok_cancel", 0);
      }

   }

   /**
    * Creates the loading sprite and resets its animation on first use, then switches to state 5.
    * In that state updateFrame steps the script and paint draws the loading screen.
    */
   public final void showLoading() {
      if (this.loadingSprite == null) {
         this.loadingSprite = new Sprite("mr1", "mr1,zuoji");
         DialogRenderer.resetLoadingAnimation(this);
      }

      if (this.loadingSprite != null) {
         gameState = 5;
      }

   }

   public static void reloadMapSprites() {
      for(int i = 0; i < mapObjects.size(); ++i) {
         ((Actor)mapObjects.elementAt(i)).init();
      }

   }

   /**
    * Drops the images of every map object's sprite and empties imageCache. Cached sprite sheets
    * are then loaded again on their next loadSpriteSheet call.
    */
   public static void clearSpriteCache() {
      for(int i = 0; i < mapObjects.size(); ++i) {
         ((Actor)mapObjects.elementAt(i)).sprite.images = null;
      }

      imageCache.clear();
   }

   /**
    * Setting actionReady lets the 0 key toggle fightFlag, and fightFlag is also switched on at
    * once.
    */
   public static void enableActions() {
      fightFlag = true;
      actionReady = true;
   }

   /**
    * Opens the app host menu for mode, remembering the current state in AppHost.savedMode before
    * switching to state 90.
    */
   public static void showMenu(byte mode) {
      AppHost.setMenuMode(mode);
      AppHost.savedMode = gameState;
      gameState = 90;
      appHost.alertBox.show(AppHost.menuText(mode));
   }

   public static void openDefaultMenu() {
      AppHost.savedMode = gameState;
      gameState = 90;
      appHost.alertBox.show(AppHost.menuText(AppHost.defaultMenu));
   }

   /**
    * Checks whether the app host has flag 16 and any pooled fighter's stat entry 17 plus 5 exceeds
    * AppHost.maxLevel(). If so, the purchase menu goes to state 10; otherwise message 15 is built
    * and menu 15 is shown.
    */
   public static void tryRest(int unused) {
      boolean found = false;

      for(int i = 0; i < fighterPool.length; ++i) {
         if (fighterPool[i] != null && fighterPool[i].stats[17] + 5 > AppHost.maxLevel() && appHost.hasFlag((byte)16)) {
            found = true;
         }
      }

      if (found) {
         PurchaseMenu.state = 10;
         return;
      }

      appHost.alertBox.buildMessage("15", "00");
      showMenu((byte)15);
   }

   /**
    * For each pooled fighter, passes levelFromExp(stat entry 17 + 4) minus stat entry 18 to
    * addExp, then refreshes the menu flags.
    */
   public final void applyRewards(int unused) {
      for(int i = 0; i < fighterPool.length; ++i) {
         if (fighterPool[i] != null) {
            int amount = Fighter.levelFromExp(fighterPool[i].stats[17] + 5 - 1) - fighterPool[i].stats[18];
            fighterPool[i].addExp(amount);
         }
      }

      refreshPartyState();
   }

   /**
    * Sets menu flag 15 to -1 when app host flag 16 is set (also building message 15), or when any
    * active fighter's stat entry 17 differs from AppHost.maxLevel(). Otherwise the flag is set to
    * 0. The purchase menu selections are rebuilt in every case.
    */
   private static void refreshPartyState() {
      if (appHost.hasFlag((byte)16)) {
         appHost.alertBox.buildMessage("15", "00");
         AppHost.setMenuFlag((byte)15, (byte)-1);
         purchaseMenu.initSelections();
         return;
      }

      for(int i = 0; i < activeFighters.length; ++i) {
         if (activeFighters[i] != null && activeFighters[i].stats[17] != AppHost.maxLevel()) {
            AppHost.setMenuFlag((byte)15, (byte)-1);
            purchaseMenu.initSelections();
            return;
         }
      }

      AppHost.setMenuFlag((byte)15, (byte)0);
      purchaseMenu.initSelections();
   }

   static {
      // Static defaults: the party starts with one member, and the three slots show default labels
      // and blank dates until loadSlotName reads the stores. lineHeight is the height of the small
      // system font.
      partyCount = 1;
      levelTable = new int[3][9];
      random = new Random();
      keyReleasedPending = false;
      lineHeight = (gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
      saveSlotNames = new String[]{"\u5b58\u68631", "\u5b58\u68632", "\u5b58\u68633"};
      saveSlotDates = new String[]{" ", " ", " "};
      midiPath = null;
      sessionStarted = true;
   }
}
