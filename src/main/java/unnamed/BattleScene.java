/*
 * Runs one of three scripted battles chosen by the constructor's mode: init creates the fighters
 * and loads art, then the host drives update, handleInput and draw each frame until endBattle
 * restores the map. The static battleState picks the live phase, and step picks the scripted line
 * that runScript shows through showDialog. Control passes back and forth between script and
 * player: when a line finishes, showDialog advances step and sets the next battleState, and menus,
 * pickers and finished animations hand control back by setting battleState to 1, often after
 * moving step to a reminder line. Fighter status codes are the hand-off between this scene and
 * each fighter's animation. Damage and heal numbers on screen come from popup arrays filled on
 * fixed animation frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle data lives in instance fields except battleState and lastCommand, which are static
 * and so shared by every instance; battleState is also public and readable from outside.
 */
public final class BattleScene {
    /**
     * Player-side fighters, placed on rightSlots by their index; init sizes this to one in mode 0
     * and two in modes 1 and 2, and endBattle nulls it, so update and draw must not run again on
     * this instance until init has.
     */
    private Fighter[] heroes;
    /**
     * Enemy-side fighters; each of the three modes in init creates exactly one, placed on
     * leftSlots[0], which is why the hit, marker and effect code addresses enemies[0] and
     * leftSlots[0] directly.
     */
    private Fighter[] enemies;
    /**
     * Index into heroes of the fighter whose status, vitals and action points are shown;
     * selectHero moves it, and the script also sets it directly (1 at mode 1 step 7 and mode 2
     * step 7, 0 at mode 1 step 13).
     */
    private int heroCursor;
    /**
     * Every hero and enemy in one Vector holding the same Fighter objects as the arrays;
     * drawActors reorders it in place by posY on each draw, so after the first frame its order is
     * no longer insertion order.
     */
    private Vector actors;
    /**
     * Highlight drawn over the chosen wheel slot in state 7, its frame kept in spriteFrame and
     * wrapped at the sheet's unitCount.
     */
    private SpriteSheet selectSprite;
    /**
     * Slots 0 and 1 stay null; slot 2 is the wheel frame and slot 3 a strip of seven equal-width
     * icon cells, both loaded once per instance because of the null guard in init.
     */
    private Image[] uiImages;
    /**
     * Marker drawn above a hero by drawHeroCursor, animated through portraitFrame.
     */
    private SpriteSheet playerTargetSprite;
    /**
     * Marker drawn above enemy slot 0 in state 5, animated through auraFrame.
     */
    private SpriteSheet enemyTargetSprite;
    private int spriteFrame;
    /**
     * Target index shared by both pickers: state 5 moves it over enemies and state 6 over heroes,
     * and createDamagePopups, playHeroHits and the hero approach in update read it, so it must be
     * a valid index into whichever array they use.
     */
    private int cursorIndex;
    /**
     * Top-left of the centred wheel frame; the highlight and all seven icons are positioned
     * relative to these two values.
     */
    private int panelX;
    private int panelY;
    /**
     * Size of one icon cell in uiImages[3]; draw clips to exactly this rectangle so only one cell
     * of the strip shows per icon.
     */
    private int slotWidth;
    private int slotHeight;
    /**
     * Current wheel slot, 0 to 6; it indexes the highlight offsets in draw, selects the neighbour
     * table in handleInput and is the argument for getActionCost in drawCost.
     */
    private int menuSelection;
    /**
     * Row in the skill list; attackMenuStep keeps it between 0 and the hero's skill count minus 1,
     * and leaves it untouched in mode 1.
     */
    private int cursorSubIndex;
    /**
     * Result of getSkillIndex for the chosen row at mode 1 step 3; the skill only plays when it
     * equals 0.
     */
    private int costResult;
    /**
     * Frame counters for the hero and enemy markers; each is stepped once per draw of its marker
     * and wraps back to 0 after the last unit of its sheet.
     */
    private int portraitFrame;
    private int auraFrame;
    /**
     * Battle backdrop drawn at y 32 beneath everything else; init picks the cave variant for mode
     * 0 and a shared one for modes 1 and 2.
     */
    private Image background;
    /**
     * Digit strips for damage and heal numbers; draw treats each as ten equal glyph cells by
     * passing width / 10 to drawNumberString.
     */
    private Image hurtNumberImage;
    private Image addHpNumberImage;
    private GameCanvas engine;
    /**
     * Script variant, 0, 1 or 2; init, the script tables and most handlers branch on it, and init
     * builds no fighters for any other value.
     */
    private int mode;
    /**
     * Index of the current scripted line. Main lines run in sequence from 0; values from 20 (modes
     * 0 and 2) or 30 (mode 1) up are reminder lines that return to prevStep once read.
     */
    private int step;
    /**
     * Step held before the last advance; a finished reminder line restores it so the script
     * re-derives the state for the step it interrupted.
     */
    private int prevStep;
    /**
     * True from the moment a line or message is opened until its finish is consumed; while true,
     * showDialog and the message steps only wait for engine.storyFinished.
     */
    private boolean dialogOpen;
    /**
     * Screen anchor points as x, y pairs: enemies stand on leftSlots and heroes on rightSlots,
     * both indexed by the fighter's array index.
     */
    private static int[][] leftSlots = {{92,138},{76,168},{76,110}};
    private static int[][] rightSlots = {{210,140},{226,170},{226,110}};
    /**
     * Current phase; 1 means the script runs, and handlers, update and draw all write it to move
     * between phases, so every path must eventually set it back to 1 for the script to continue.
     */
    public static byte battleState;
    /**
     * Set to 12 when an item is confirmed in state 12; selectHero reads it at mode 1 step 5 to
     * decide between using the item and opening the wheel.
     */
    private static byte lastCommand;
    /**
     * Parallel arrays, one entry per damage popup, all of length popupCount; they are null
     * whenever no popups exist, and draw checks popupActive for null before reading any of them.
     */
    private int[] popupX;
    private int[] popupY;
    private int[] popupFrame;
    private boolean[] popupActive;
    /**
     * Length of the popup arrays; callers set it before createDamagePopups, and draw resets it to
     * 0 when the last popup retires.
     */
    private int popupCount;
    private int[] popupValue;
    /**
     * Per-frame drift of a damage popup: 5 px left on every frame and 7 px up or down depending on
     * its frame counter.
     */
    private int popupSpeedX = 5;
    private int popupSpeedY = 7;
    /**
     * Parallel arrays for heal popups, one entry per popup and healCount long, freed by draw when
     * the last one retires.
     */
    private int[] healX;
    private int[] healY;
    private int[] healFrame;
    private boolean[] healActive;
    private int healCount;
    private int[] healValue;
    /**
     * Heal popups only rise, by this many pixels each frame.
     */
    private int healSpeedY = 5;
    /**
     * Values shown by the two heal popups, set in init to 0 and 200.
     */
    private int[] healValues = new int[2];
    /**
     * Digit the player must press in the QTE; 0 draws the prompt at the panel corner, 1 to 9 place
     * it on a three-column grid.
     */
    private int qteTarget;
    /**
     * Prompt sheet holding two consecutive units per digit, picked by 2 * qteTarget plus qteShake.
     */
    private SpriteSheet qteSprite;
    /**
     * Alternates 0 and 1 on each QTE draw to flicker between a digit's two units.
     */
    private int qteShake;
    private Image qteTimerImage;
    /**
     * Ticks in the current QTE round, 0 to 90; it drives the timer bar and a full 90 fails the
     * round.
     */
    private int qteTimer;
    /**
     * Correct presses in a row this round; the third correct press wins.
     */
    private int qteHits;
    /**
     * Lets update tick qteTimer; cleared on a failed round and set again by nextQteRound.
     */
    private boolean waiting;
    /**
     * Failed QTE rounds so far; update switches to the help line once it reaches 5.
     */
    private int roundCount;
    private Image uiLaceImage;
    private Image battleUiImage;
    /**
     * Effect sprites rebuilt on every init and reset in endBattle; motorEffect is created only in
     * mode 1, so each use of it sits behind a mode 1 check, the castingFlag set in mode 1, or a
     * null check.
     */
    private Sprite mapArrowEffect;
    private Sprite mirrorEffect;
    private Sprite swordEffect;
    private Sprite cureEffect;
    private Sprite deathEffect;
    private Sprite motorEffect;
    /**
     * True while the motor effect plays in state 2; draw clears it when the effect ends and starts
     * the death effect.
     */
    private boolean castingFlag;
    /**
     * True while the death effect plays; drawDeathEffect clears it and resumes the script when the
     * effect ends.
     */
    private boolean effectActive;

    /**
     * Only records the host canvas and the script variant; nothing is loaded or created until
     * init, so a fresh instance needs init before update, handleInput or draw.
     */
    public BattleScene(GameCanvas engine, int mode) {
        this.engine = engine;
        this.mode = mode;
    }

    /**
     * Prepares a battle for the current mode: frees map memory, builds the fighters and actors
     * list, loads backdrop, UI and effect art, resets the script globals and switches music. It
     * must run before the first update or draw, and again after endBattle before this instance is
     * reused, since endBattle nulls the fighter arrays.
     */
    public final void init() {
        // Map images and the map's cached image and graphics are dropped before battle art loads;
        // endBattle reloads the map and calls reloadImages to bring them back.
        engine.releaseImages();
        GameCanvas.clearSpriteCache();
        engine.actionMap.cacheImage = null;
        engine.actionMap.cacheGraphics = null;
        BattleScene battle = this;

        // The down-arrow sprite is a GameCanvas static, so it is created on first use and kept
        // across battles rather than rebuilt here.
        if(GameCanvas.downArrowSprite == null) {
          GameCanvas.downArrowSprite = new Sprite("down_arrow", "down_arrow");
        }
        // Mode 0: one hero against one enemy, both starting on non-default action codes; update
        // keeps this enemy on action 15 wherever other modes use the idle action 0.
        if(battle.mode == 0) {
          battle.heroes = new Fighter[1];
          battle.heroes[0] = new Fighter(0);
          battle.heroes[0].setPosition(rightSlots[0][0],rightSlots[0][1],true);
          battle.heroes[0].setAction((byte)16);
          battle.heroes[0].status = 0;
          battle.enemies = new Fighter[1];
          battle.enemies[0] = new Fighter(2);
          battle.enemies[0].setPosition(leftSlots[0][0],leftSlots[0][1],false);
          battle.enemies[0].setAction((byte)15);
          battle.enemies[0].status = 0;
          // The actors list holds the same objects as the arrays, so drawActors paints exactly the
          // fighters created in this branch.
          battle.actors = new Vector();
          battle.actors.addElement(battle.heroes[0]);
          battle.actors.addElement(battle.enemies[0]);
        } else if(battle.mode == 1) {
          // Modes 1 and 2 field two heroes, hero i taking rightSlots[i]; init does not fill the
          // third slot pair of either side.
          battle.actors = new Vector();
          battle.heroes = new Fighter[2];
          for(int i = 0; i < battle.heroes.length; ++i) {
            battle.heroes[i] = new Fighter(i);
            battle.heroes[i].setPosition(rightSlots[i][0],rightSlots[i][1],true);
            battle.heroes[i].status = 0;
            if(i == 0) {
              battle.heroes[i].equipment[3] = 69;
            } else {
              battle.heroes[i].equipment[3] = 70;
            }
            battle.actors.addElement(battle.heroes[i]);
          }
          // Each hero's skill table takes its ids from the matching row of
          // Fighter.fighterSkillIds, and then column 1 is set to 1 on a single row per hero: row 0
          // for hero 0 and row 1 for hero 1.
          for(int i = 0; i < battle.heroes[0].skills.length; ++i) {
            battle.heroes[0].skills[i][0] = Fighter.fighterSkillIds[0][i];
          }
          battle.heroes[0].skills[0][1] = 1;
          for(int i = 0; i < battle.heroes[1].skills.length; ++i) {
            battle.heroes[1].skills[i][0] = Fighter.fighterSkillIds[1][i];
          }
          battle.heroes[1].skills[1][1] = 1;
          battle.enemies = new Fighter[1];
          battle.enemies[0] = new Fighter(3);
          battle.enemies[0].setPosition(leftSlots[0][0],leftSlots[0][1],false);
          battle.enemies[0].status = 0;
          battle.actors.addElement(battle.enemies[0]);
          // Created only in mode 1; wheel slot 6 at step 13 starts it, and draw plays it over
          // enemy slot 0 before the death effect.
          battle.motorEffect = new Sprite("motor", "motor,baozha");
        } else if(battle.mode == 2) {
          battle.actors = new Vector();
          battle.heroes = new Fighter[2];
          for(int i = 0; i < battle.heroes.length; ++i) {
            battle.heroes[i] = new Fighter(i);
            battle.heroes[i].setPosition(rightSlots[i][0],rightSlots[i][1],true);
            battle.heroes[i].status = 0;
            if(i == 0) {
              battle.heroes[i].equipment[3] = 69;
              // Hero 0 enters mode 2 with 100 rage added; playHeroHits subtracts the same 100 when
              // the QTE finisher's second hit lands.
              battle.heroes[i].addRage(100);
            } else {
              battle.heroes[i].equipment[3] = 70;
            }
            battle.actors.addElement(battle.heroes[i]);
          }
          for(int i = 0; i < battle.heroes[0].skills.length; ++i) {
            battle.heroes[0].skills[i][0] = Fighter.fighterSkillIds[0][i];
          }
          battle.heroes[0].skills[6][1] = 1;
          battle.enemies = new Fighter[1];
          battle.enemies[0] = new Fighter(51);
          battle.enemies[0].setPosition(leftSlots[0][0],leftSlots[0][1],false);
          battle.enemies[0].status = 0;
          battle.actors.addElement(battle.enemies[0]);
        }
        // The cave backdrop belongs to mode 0; modes 1 and 2 share the other one.
        if(battle.mode == 0) {
          battle.background = GameCanvas.loadImage("fightbgcave", 0);
        } else {
          battle.background = GameCanvas.loadImage("fightbg", 0);
        }
        // These null guards load each image once per instance; endBattle nulls hurtNumberImage and
        // addHpNumberImage, so only those two reload on the next init while the UI frame, lace and
        // timer images are kept.
        if(battle.hurtNumberImage == null) {
          battle.hurtNumberImage = GameCanvas.loadImage("num_hurt", 0);
        }
        if(battle.uiLaceImage == null) {
          battle.uiLaceImage = GameCanvas.loadImage("img_battle_ui_lace", 0);
        }
        if(battle.battleUiImage == null) {
          battle.battleUiImage = GameCanvas.loadImage("img_battle_ui", 0);
        }
        if(battle.uiImages == null) {
          battle.uiImages = new Image[4];
          battle.uiImages[0] = null;
          battle.uiImages[1] = null;
          battle.uiImages[2] = GameCanvas.loadImage("fightcenterframe", 0);
          battle.uiImages[3] = GameCanvas.loadImage("fightmenuitem", 0);
          // Centres the wheel frame on the 320x240 screen: a 160x120 frame would give panelX 80
          // and panelY 60.
          battle.panelX = (320 - battle.uiImages[2].getWidth()) / 2;
          battle.panelY = (240 - battle.uiImages[2].getHeight()) / 2;
          // The icon strip is read as seven equal cells side by side, so a 280-pixel strip gives
          // slotWidth 40; draw uses this width both for the clip and for shifting the strip to the
          // wanted cell.
          battle.slotWidth = battle.uiImages[3].getWidth() / 7;
          battle.slotHeight = battle.uiImages[3].getHeight();
          battle.selectSprite = GameCanvas.loadSpriteSheet("fightmenuselected", new String[]{"fightmenuselected"}, false);
          battle.playerTargetSprite = GameCanvas.loadSpriteSheet("selectplayer", new String[]{"selectplayer"}, false);
          battle.enemyTargetSprite = GameCanvas.loadSpriteSheet("selectenemy", new String[]{"selectenemy"}, false);
        }
        // Effect sprites are rebuilt on every init, unlike the guarded images, and endBattle
        // resets and drops them again.
        battle.mapArrowEffect = new Sprite("maparrow", "arrow");
        battle.mirrorEffect = new Sprite("mirror", "mirror,attact");
        battle.swordEffect = new Sprite("swordEffect", "attact");
        battle.cureEffect = new Sprite("cure", "huixue,combom");
        battle.deathEffect = new Sprite("siwangtexiao", "siwangtexiao");
        battle.qteSprite = GameCanvas.loadSpriteSheet("an", new String[]{"an"}, false);
        if(battle.qteTimerImage == null) {
          battle.qteTimerImage = GameCanvas.loadImage("ui_qte_time", 0);
        }
        if(battle.addHpNumberImage == null) {
          battle.addHpNumberImage = GameCanvas.loadImage("num_add_hp", 0);
        }
        // The two heal popups show these values in order; draw skips a zero value, so the first
        // cure popup stays invisible and only 200 appears.
        healValues[0] = 0;
        healValues[1] = 200;
        // battleState 1 makes the first update call runScript; lastCommand starts at anything but
        // 12, so selectHero at mode 1 step 5 opens the wheel until the item menu sets it.
        lastCommand = (byte)1;
        battleState = (byte)1;
        // Modes 1 and 2 remember the playing music so endBattle can switch back to it; mode 0
        // leaves the music unchanged.
        if(mode == 1 || mode == 2) {
          GameCanvas.savedMusic = GameCanvas.currentMusicCode;
          GameCanvas.changeMusic((byte)3);
        }
        // Keeps the pre-battle frame delay so endBattle can write it back into frameDelay.
        GameCanvas.normalFrameDelay = GameCanvas.frameDelay;
    }

    /**
     * Tears the battle down and returns to the map: resets and drops fighters and effects, clears
     * the shared image cache, reloads the current map and its sprites, and sets the globals the
     * map screen runs on. showDialog calls it when the last scripted step of a mode finishes;
     * afterwards heroes and enemies are null, so update and draw must not run on this instance
     * before init does again.
     */
    private void endBattle() {
        BattleScene battle = this;

        for(int i = 0; i < battle.heroes.length; ++i) {
          battle.heroes[i].reset();
          battle.heroes[i] = null;
        }
        battle.heroes = null;
        for(int i = 0; i < battle.enemies.length; ++i) {
          battle.enemies[i].reset();
          battle.enemies[i] = null;
        }
        battle.enemies = null;
        battle.background = null;
        battle.hurtNumberImage = null;
        // Every effect here except motorEffect exists after init in any mode, so only motorEffect
        // needs the null check before reset.
        battle.mapArrowEffect.reset();
        battle.mapArrowEffect = null;
        battle.deathEffect.reset();
        battle.deathEffect = null;
        battle.cureEffect.reset();
        battle.cureEffect = null;
        battle.mirrorEffect.reset();
        battle.mirrorEffect = null;
        battle.swordEffect.reset();
        battle.swordEffect = null;
        if(battle.motorEffect != null) {
          battle.motorEffect.reset();
        }
        battle.motorEffect = null;
        battle.addHpNumberImage = null;
        // The shared image cache is cleared before the map and its sprites load, dropping the
        // battle art cached there.
        GameCanvas.imageCache.clear();
        ScriptRunner.setState(ScriptRunner.RUNNING);
        battle.engine.actionMap.load(GameCanvas.mapName, true);
        GameCanvas.reloadMapSprites();
        engine.reloadImages();
        GameCanvas.storyActive = false;
        // step and dialogOpen go back to their starting values so a reused instance begins its
        // script from the first line.
        step = 0;
        dialogOpen = false;
        ScriptRunner.state = ScriptRunner.RUNNING;
        GameCanvas.gameState = 18;
        GameCanvas.frameDelay = GameCanvas.normalFrameDelay;
        if(mode == 1 || mode == 2) {
          GameCanvas.changeMusic(GameCanvas.savedMusic);
        }
    }

    /**
     * Shows one scripted line and, on later calls, advances the script once the line has been
     * read. The first call opens the line and clears storyFinished; runScript calls it again on
     * every update while battleState is 1, and once the runner sets storyFinished the call either
     * returns to prevStep for a reminder line (waitForInput true) or moves step on by one and
     * chooses the battleState for the new step.
     */
    private void showDialog(String speaker, String text, int portrait, boolean waitForInput
    ) {
        if(dialogOpen) {
          if(engine.storyFinished) {
            // Reminder path, traced: at mode 1 step 3 prevStep is 2; a wrong command jumps to step
            // 30, and when that line ends step goes back to 2 with dialogOpen and storyFinished
            // still true. The next runScript calls showDialog for step 2, which goes straight to
            // the advance below and restores step 3 and battleState 11 without replaying step 2's
            // line.
            if(waitForInput) {
              step = prevStep;
              dialogOpen = true;
              engine.storyFinished = true;
              battleState = (byte)1;
              return;
            }
            // Normal path: remember the finished step, move to the next one and close the dialog
            // so the next call for the new step opens its own line.
            prevStep = step;
            step++;
            dialogOpen = false;
            // Each mode names the steps at which the script stops for something else to happen; a
            // step not listed keeps battleState 1, so its line is opened on the next update.
            switch(mode) {
                case 0:
                  // Mode 0 step 2 sends the enemy to attack (status 2) and state 3 plays its hits;
                  // the enemy's return in update sets battleState back to 1, so step 2's message
                  // appears after the attack.
                  if(step == 2) {
                    enemies[0].status = 2;
                    battleState = (byte)3;
                    return;
                  }
                  // Step 8 hands the turn to the player through hero selection, step 9 starts the
                  // enemy's counter with action 17 and the mirror effect, and step 10 ends the
                  // battle.
                  if(step == 8) {
                    battleState = (byte)11;
                    return;
                  }
                  if(step == 9) {
                    battleState = (byte)3;
                    enemies[0].status = 8;
                    enemies[0].setAction((byte)17);
                    mirrorEffect.action = 1;
                    mirrorEffect.frame = 0;
                    return;
                  }
                  if(step == 10) {
                    endBattle();
                    return;
                  }
                  break;
                case 1:
                  // Mode 1 pauses for the player at steps 3 to 10 and 13; the line of such a step
                  // plays only after the player's action returns battleState to 1.
                  if(step == 3 || step == 4 || step == 5 || step == 6 || step == 7 || step == 8 || step == 9 || step == 10 || step == 13) {
                    if(step == 9) {
                      // Step 9 puts both heroes into waiting before the turn; step 7 moves the
                      // selection to hero 1 and step 13 back to hero 0, the heroes selectHero
                      // accepts at those steps.
                      for(int i = 0; i < this.heroes.length; i++) {
                        this.heroes[i].setWaiting(true);
                      }
                    } else if(step == 7) {
                      heroCursor = 1;
                    } else if(step == 13) {
                      heroCursor = 0;
                    }
                    battleState = (byte)11;
                    return;
                  }
                  // Reaching step 15 ends mode 1.
                  if(step == 15) {
                    endBattle();
                    return;
                  }
                  break;
                case 2:
                  // Mode 2: step 2 waits for the player; steps 3 and 4 resume the QTE panel (state
                  // 10) after the retry or help line; step 5 casts the finisher for the player
                  // with action 10 and status 10, the same hand-off checkQteKey uses on success.
                  if(step == 2) {
                    battleState = (byte)11;
                    return;
                  }
                  if(step == 3 || step == 4 || step == 5) {
                    if(step == 5) {
                      battleState = (byte)2;
                      heroes[0].setAction((byte)10);
                      heroes[0].status = 10;
                      heroes[0].addRage(0);
                      return;
                    }
                    battleState = (byte)10;
                    return;
                  }
                  // Step 7 gives hero 1 the turn; step 8 ends mode 2.
                  if(step == 7) {
                    battleState = (byte)11;
                    heroCursor = 1;
                    return;
                  }
                  if(step == 8) {
                    endBattle();
                    return;
                  }
                  break;
              }
          }
        } else {
          // Opening call: the runner shows the line and storyFinished is cleared, so later calls
          // wait until the runner sets it again.
          engine.scriptRunner.showDialog(speaker, text, false);
          dialogOpen = true;
          engine.storyFinished = false;
        }
    }

    /**
     * Per-update script driver while battleState is 1: picks the line for the current mode and
     * step and hands it to showDialog, which does the advancing. Steps below 20 (modes 0 and 2) or
     * 30 (mode 1) form the main sequence; higher steps are reminders passed with waitForInput
     * true, set by the wheel, pickers and menus when the player picks something the current step
     * does not expect.
     */
    private void runScript() {
        switch(mode) {
            case 0:
              BattleScene battle = this;
              switch(battle.step) {
                  case 0:
                    battle.showDialog("\u767d\u82e5\u98de","\u4ec0\u4e48\u5b9d\u73e0\u554a\uff1f\u4ed9\u5973\u59d0\u59d0\uff0c\u6211\u53ea\u662f\u8def\u8fc7...",0,false);
                    break;
                  case 1:
                    battle.showDialog("\u6797\u53ef\u6b23","\u53bb\u6b7b\u5427!",2,false);
                    break;
                  // Step 2 shows a runner message instead of a dialog and advances on its own,
                  // bypassing showDialog's mode switch, so battleState stays 1 and step 3's line
                  // follows directly.
                  case 2: {
                      if(battle.dialogOpen) {
                        if(battle.engine.storyFinished) {
                          battle.dialogOpen = false;
                          battle.prevStep = battle.step;
                          battle.step++;
                        }
                        return;
                      }
                      battle.engine.scriptRunner.showMessage("\u767d\u82e5\u98de\u95ea\u73b0\uff0c\u8eb2\u8fc7\u653b\u51fb",0,true,false,(byte)0);
                      battle.dialogOpen = true;
                      battle.engine.storyFinished = false;
                      return;
                    }
                  case 3:
                    battle.showDialog("\u767d\u82e5\u98de","\u521a\u624d\u600e\u4e48\u56de\u4e8b\uff1f",0,false);
                    break;
                  case 4:
                    battle.showDialog("\u5251\u9b42","\u4e0d\u7528\u5bb3\u6015\u5e74\u8f7b\u4eba\uff0c\u662f\u6211\u5e2e\u4f60\u8eb2\u8fc7\u4e86\u90a3\u4e00\u51fb\u3002\u62ff\u8d77\u5b9d\u5251\uff0c\u6211\u4f1a\u6559\u4f60\u5982\u4f55\u6218\u6597\u3002",5,false);
                    break;
                  case 5:
                    battle.showDialog("\u767d\u82e5\u98de","\u554a\uff1f\uff1f\uff1f",0,false);
                    break;
                  // Step 6 works the same way; update holds hero 0 on action 17 while step is 6
                  // and puts it back to action 0 at step 7.
                  case 6: {
                      if(battle.dialogOpen) {
                        if(battle.engine.storyFinished) {
                          battle.prevStep = battle.step;
                          battle.step++;
                          battle.dialogOpen = false;
                        }
                        return;
                      }
                      battle.engine.scriptRunner.showMessage("\u4e00\u628a\u5251\u95ea\u73b0\u5728\u767d\u82e5\u98de\u624b\u4e2d",0,true,false,(byte)0);
                      battle.dialogOpen = true;
                      battle.engine.storyFinished = false;
                      return;
                    }
                  case 7:
                    battle.showDialog("\u5251\u9b42","\u53bb\u5427\uff0c\u9009\u62e9#\u653b#\u51fb\u9009\u9879\u53bb\u653b\u51fb\u5bf9\u65b9",5,false);
                    break;
                  case 8:
                    battle.showDialog("\u6797\u53ef\u6b23","\u81ed\u5c0f\u5b50\uff0c\u6709\u4e00\u624b\u554a\uff0c\u53bb\u6b7b\u5427!",2,false);
                    break;
                  case 9:
                    battle.showDialog("\u6797\u53ef\u6b23","\u6b7b\u4e86\u5427~~\u6d3b\u8be5~~~",2,false);
                    break;
                  // Mode 0 reminders: 20 follows any wheel slot but the attack slot and slot 4, 21
                  // follows slot 4; both return to prevStep when read.
                  case 20:
                    battle.showDialog("\u5251\u9b42","\u8bf7\u9009\u62e9#\u653b#\u51fb\u9009\u9879\uff0c\u653b\u51fb\u5bf9\u65b9\u3002",5,true);
                    break;
                  case 21:
                    battle.showDialog("\u5251\u9b42","\u5e74\u8f7b\u4eba\uff0c\u5148\u522b\u7740\u6025\u9003\u8dd1\uff0c\u7ee7\u7eed\u5b66\u4e60\u5427~",5,true);
                    break;
                }
              break;
            case 1:
              battle = this;
              switch(battle.step) {
                  // Steps 0 to 2 play back to back; while step is 1 or 2, draw shows the action
                  // points with the animated map-arrow effect beside them.
                  case 0:
                    battle.showDialog("\u674e\u7389\u513f","\u767d\u516c\u5b50\uff0c\u8fd9\u662f\u4f60\u7684\u7b2c\u4e00\u573a\u6218\u6597\uff0c\u6211\u6765\u544a\u8bc9\u516c\u5b50\u4e00\u4e9b\u6218\u6597\u7684\u7a8d\u95e8\u3002",1,false);
                    break;
                  case 1:
                    battle.showDialog("\u674e\u7389\u513f","\u5f53\u8f6e\u5230\u73a9\u5bb6\u8fdb\u884c\u653b\u51fb\u65f6\uff0c\u4f1a\u5206\u914d\u7ed9\u73a9\u5bb6#\u4e00#\u767e\u70b9\u884c\u52a8\u70b9\uff0c\u800c\u6218\u6597\u4e2d\u7684\u6bcf\u79cd\u884c\u4e3a\u90fd\u4f1a\u6d88\u8017\u7279\u5b9a\u7684\u884c\u52a8\u70b9\u6570\u4f46\u5546\u57ce\u4e0d\u6d88\u8017\u884c\u52a8\u70b9\u6570\uff0c\u9003\u8dd1\u4f1a\u6d88\u8017\u5f53\u524d\u6240\u5269\u7684\u5168\u90e8\u884c\u52a8\u70b9\u6570\u3002",1,false);
                    break;
                  case 2:
                    battle.showDialog("\u674e\u7389\u513f","\u6211\u4eec\u5148\u7528\u516c\u5b50\u65b0\u5b66\u7684\u6280\u80fd\u6765\u653b\u51fb\u5bf9\u65b9\u5427\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\uff0c\u9009\u62e9#\u4e07#\u5251#\u65a9\u53bb\u653b\u51fb\u5bf9\u65b9\u3002",1,false);
                    break;
                  // From step 3 on, each line plays after the player action that showDialog paused
                  // for at that step.
                  case 3:
                    battle.showDialog("\u674e\u7389\u513f","\u55ef\uff0c\u5c31\u662f\u8fd9\u6837\uff0c\u516c\u5b50\u5df2\u7ecf\u5c11\u4e86\u5f88\u591a\u529b\u6c14\uff0c\u53ef\u4ee5\u5728\u5546\u57ce\u8d2d\u4e70#\u8fd8#\u795e#\u4e39\u6765\u6062\u590d\u516c\u5b50\u5931\u53bb\u7684\u6c14\u3002",1,false);
                    break;
                  case 4:
                    battle.showDialog("\u674e\u7389\u513f","\u597d\u7684\uff0c\u8d2d\u4e70\u6210\u529f\u4e86\u3002\u516c\u5b50\u8fd8\u5269\u4e0b#\u4e09#\u5341\u70b9\u884c\u52a8\u70b9\uff0c\u53ef\u4ee5\u9009\u62e9\u4f7f\u7528\u836f\u54c1\u3002\u9009\u62e9#\u7269#\u54c1\uff0c\u4f7f\u7528#\u8fd8#\u795e#\u4e39\u6062\u590d\u5931\u53bb\u7684\u6c14",1,false);
                    break;
                  case 5:
                    battle.showDialog("\u674e\u7389\u513f","\u516c\u5b50\u5df2\u7ecf\u6ca1\u6709\u884c\u52a8\u70b9\u53ef\u7528\u4e86\uff0c\u90a3\u5c31\u9009\u62e9\u5f85\u673a\u5427\u3002\u5982\u679c\u5269\u4f59\u7684\u884c\u52a8\u70b9\u4e0d\u8db3\u4ee5\u53d1\u52a8\u4efb\u4f55\u9009\u9879\uff0c\u90fd\u53ea\u80fd\u9009\u62e9\u5f85\u673a\u3002",1,false);
                    break;
                  case 6:
                    battle.showDialog("\u674e\u7389\u513f","\u4e0b\u9762\u8be5\u6211\u884c\u52a8\u4e86\uff0c\u6211\u4e5f\u5148\u6765\u653b\u51fb\u91ce\u732a\u5427\u3002",1,false);
                    break;
                  case 7:
                    battle.showDialog("\u674e\u7389\u513f","\u6ca1\u6709\u7269\u54c1\u53ef\u4ee5\u4f7f\u7528\u4e86\uff0c\u6211\u53ea\u6709\u5f85\u673a\u4e86\u3002",1,false);
                    break;
                  case 8:
                    battle.showDialog("\u674e\u7389\u513f","\u554a\uff01\u516c\u5b50\u5c0f\u5fc3\uff0c\u6211\u4f1a\u4e00\u4e9b\u6cbb\u7597\u6cd5\u672f\uff0c\u53ef\u4ee5\u4e3a\u516c\u5b50\u7597\u4f24\u3002",1,false);
                    break;
                  case 9:
                    battle.showDialog("\u674e\u7389\u513f","\u8fd9\u6837\u5c31\u5b89\u5168\u4e86\uff0c\u6211\u7684\u884c\u52a8\u70b9\u5df2\u7ecf\u4e0d\u8db3\u4ee5\u53d1\u52a8\u653b\u51fb\uff0c\u8bf7\u516c\u5b50\u9009\u62e9\u5f85\u673a\u3002",1,false);
                    break;
                  case 10:
                    battle.showDialog("\u5251\u9b42","\u8fd9\u4e2a\u91ce\u732a\u8c8c\u4f3c\u5f88\u5f3a\u7684\u6837\u5b50\uff0c\u5c31\u7531\u6211\u6765\u6559\u4f60\u4e00\u5957\u6b66\u529f\uff0c\u5fc5\u80fd\u65a9\u6740\u6b64\u9b54\u5934\uff01",5,false);
                    break;
                  case 11:
                    battle.showDialog("\u767d\u82e5\u98de","\u4ec0\u4e48\u7edd\u4e16\u6b66\u529f\uff1f\u5feb\u5feb\u544a\u8bc9\u6211\uff01",0,false);
                    break;
                  case 12:
                    battle.showDialog("\u5251\u9b42","\u6218\u6597\u4e2d\u9009\u62e9#\u5f11\uff0c\u53ef\u4ee5\u5bf9\u654c\u4eba\u9020\u6210\u81f4\u547d\u4e00\u51fb~~\u5feb\u53bb\u8bd5\u8bd5\u5427\uff01",5,false);
                    break;
                  case 13:
                    battle.showDialog("\u767d\u82e5\u98de","\u54c7~~~~~~\u597d\u5389\u5bb3\u3002\u3002\u3002",0,false);
                  case 14:
                    battle.showDialog("\u674e\u7389\u513f","\u6839\u636e\u79f0\u53f7\u7684\u4e0d\u540c\uff0c\u6bcf\u4e2a\u6218\u6597\u9009\u9879\u6240\u6d88\u8017\u7684\u884c\u52a8\u70b9\u5404\u6709\u4e0d\u540c\uff0c\u5c31\u8bf7\u516c\u5b50\u6162\u6162\u6478\u7d22\u5427\u3002",1,false);
                    break;
                  // Mode 1 reminders: 30 to 33, 37 and 39 come from the wheel, 34 to 36 from hero
                  // selection, 38 from the hero picker, 40 from wheel slot 4 and 41 from backing
                  // out of the item menu.
                  case 30:
                    battle.showDialog("\u674e\u7389\u513f","\u8bf7\u516c\u5b50\u9009\u62e9#\u4e07#\u5251#\u65a9",1,true);
                    break;
                  case 31:
                    battle.showDialog("\u674e\u7389\u513f","\u8bf7\u516c\u5b50\u53bb#\u5546#\u57ce\u4e70\u836f",1,true);
                    break;
                  case 32:
                    battle.showDialog("\u674e\u7389\u513f","\u8bf7\u516c\u5b50\u9009\u62e9#\u9053#\u5177\u5403\u836f",1,true);
                    break;
                  case 33:
                    battle.showDialog("\u674e\u7389\u513f","\u884c\u52a8\u70b9\u5df2\u4e0d\u8db3\uff0c\u8bf7\u516c\u5b50\u9009\u62e9#\u5f85#\u673a",1,true);
                    break;
                  case 34:
                    battle.showDialog("\u674e\u7389\u513f","\u8bf7\u516c\u5b50\u51fa\u62db",1,true);
                    break;
                  case 35:
                    battle.showDialog("\u674e\u7389\u513f","\u516c\u5b50\u7d2f\u4e86\uff0c\u8ba9\u6211\u6765\u51fa\u62db\u5427",1,true);
                    break;
                  case 36:
                    battle.showDialog("\u674e\u7389\u513f","\u8bf7\u516c\u5b50\u81ea\u5df1\u670d\u7528\u836f\u54c1",1,true);
                    break;
                  case 37:
                    battle.showDialog("\u674e\u7389\u513f","\u8ba9\u6211\u6765\u4e3a\u516c\u5b50\u7597\u4f24",1,true);
                  case 38:
                    battle.showDialog("\u674e\u7389\u513f","\u8ba9\u6211\u6765\u4e3a\u516c\u5b50\u7597\u4f24",1,true);
                    break;
                  case 39:
                    battle.showDialog("\u5251\u9b42","\u5e74\u8f7b\u4eba\uff0c\u9009\u62e9#\u5f11\u53bb\u89e3\u51b3\u6389\u5b83\u5427",5,true);
                    break;
                  case 40:
                    battle.showDialog("\u5251\u9b42","\u5e74\u8f7b\u4eba\uff0c\u5148\u522b\u7740\u6025\u9003\u8dd1\uff0c\u7ee7\u7eed\u5b66\u4e60\u5427~",5,true);
                    break;
                  case 41:
                    battle.showDialog("\u674e\u7389\u513f","\u8bf7\u516c\u5b50\u4f7f\u7528\u836f\u54c1",1,true);
                  default:
                    break;
                }
              break;
            case 2:
              battle = this;
              switch(battle.step) {
                  // Steps 0 and 1 play back to back before step 2 hands the turn to the player.
                  case 0:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u6b64\u884c\u957f\u8def\u6f2b\u6f2b\uff0c\u672c\u5ea7\u6765\u52a9\u4f60\u4e00\u81c2\u4e4b\u529b\u5427~~~",-1,false);
                    break;
                  case 1:
                    battle.showDialog("\u5973\u5a32","\u6211\u7684\u529b\u91cf\u5df2\u7ecf\u8d4b\u4e88\u5230\u4f60\u7684\u5251\u4e0a\u9762\uff0c\u9009\u62e9#\u6280#\u80fd\u4e2d\u7684#\u60ca#\u5929#\u6e38#\u9f99\u6280\u80fd\u65bd\u5c55\u3002",-1,false);
                    break;
                  case 2:
                    battle.showDialog("\u5973\u5a32","\u8be5\u7edd\u6280\u662f\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\uff0c\u6309\u4e0b\u5c4f\u5e55\u4e2d\u663e\u793a\u7684\u6570\u5b57\uff0c\u5373\u53ef\u53d1\u52a8\u3002",-1,false);
                    break;
                  // Step 3 is the line nextQteRound shows after each failed QTE round; step 4 is
                  // reached once roundCount hits 5 and is followed by the automatic finisher at
                  // step 5.
                  case 3:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u518d\u91cd\u8bd5\u4e00\u4e0b\u3002",-1,false);
                    break;
                  case 4:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u4f60\u53ef\u80fd\u8fd8\u4e0d\u4e60\u60ef\u7edd\u8ff9\u7684\u4f7f\u7528\uff0c\u5c31\u8ba9\u6211\u6765\u5e2e\u4f60\u53d1\u52a8\u6280\u80fd\u5427\u3002\u4f46\u662f\u4e0b\u6b21\u5c31\u4e0d\u4f1a\u5e2e\u4f60\u4e86\u3002\u4e0d\u7ba1\u662f\u5426\u6210\u529f\u6216\u662f\u5931\u8d25\u6012\u6c14\u90fd\u4f1a\u6e05\u96f6\u3002",-1,false);
                    break;
                  case 5:
                    battle.showDialog("\u767d\u82e5\u98de","\u7389\u513f\u59d1\u5a18\uff0c\u90a3\u4e2a\u9b54\u5934\u5df2\u7ecf\u4e0d\u884c\u4e86\uff0c\u5feb\u7ed9\u4ed6\u81f4\u547d\u4e00\u51fb\uff01",0,false);
                    break;
                  case 6:
                    battle.showDialog("\u674e\u7389\u513f","\u597d\u7684\uff0c\u516c\u5b50\u3002",1,false);
                    break;
                  case 7:
                    battle.showDialog("\u767d\u82e5\u98de","\u5c0f\u6837\uff0c\u6302\u4e86\u5427~",0,false);
                    break;
                  // Mode 2 reminders: 20 and 23 come from the wheel, 21 and 22 from selecting the
                  // wrong hero at steps 2 and 7, 24 from wheel slot 4.
                  case 20:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u8bf7\u9009\u62e9#\u60ca#\u5929#\u6e38#\u9f99",-1,true);
                    break;
                  case 21:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u8f6e\u52a8\u4f60\u884c\u52a8\u4e86",-1,true);
                    break;
                  case 22:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u8f6e\u5230\u7389\u513f\u59d1\u5a18\u884c\u52a8\u4e86",-1,true);
                    break;
                  case 23:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u8f6e\u5230\u7389\u513f\u59d1\u5a18#\u653b#\u51fb\u4e86",-1,true);
                    break;
                  case 24:
                    battle.showDialog("\u5973\u5a32","\u5e74\u8f7b\u4eba\uff0c\u5148\u522b\u7740\u6025\u9003\u8dd1\uff0c\u7ee7\u7eed\u5b66\u4e60\u5427",-1,true);
                  default:
                    break;
                }
          }
    }

    /**
     * Per-frame logic: advances every fighter's animation, reacts to the status codes the fighters
     * carry (starting approaches and returns, ending turns), then either runs the script or ticks
     * the QTE depending on battleState. The fighter loops run whatever the battleState, so a
     * status set by handleInput or draw is acted on in the next update.
     */
    public final void update() {
        int i;
        BattleScene battle = this;
        for(i = 0; i < battle.heroes.length; i++) {
          battle.heroes[i].updateAnimation();
          // Status 1 is what the hit code sets together with action 1; once the fighter is active
          // again it is put back to action 0 and status 0.
          if(battle.heroes[i].active && battle.heroes[i].status == 1) {
            battle.heroes[i].setAction((byte)0);
            battle.heroes[i].status = 0;
          }
          // In mode 0 the step overrides hero 0's action: action 17 on every update during step 6,
          // and 0 at step 7.
          if(battle.mode == 0) {
            if(battle.step == 6) {
              battle.heroes[0].setAction((byte)17);
            }
            if(battle.step == 7) {
              battle.heroes[0].setAction((byte)0);
            }
          }
          if(battle.heroes[i].active) {
            // Hero attack sequence: status 2 (set by the enemy picker) starts the approach, 6
            // turns the hero back to its home slot, and 3 or 8 end the turn by returning
            // battleState to 1.
            switch(battle.heroes[i].status) {
                // The approach stops to the right of the chosen enemy: with the enemy at (92, 138)
                // and 40 pixels wide, hero 0 moves to (172, 140) and hero 1, with the smaller gap,
                // to (152, 140).
                case 2:
                  battle.heroes[i].setAction((byte)6);
                  battle.heroes[i].status = 6;
                  if(i == 0) {
                    battle.heroes[i].moveTo(leftSlots[battle.cursorIndex][0] + battle.enemies[battle.cursorIndex].getWidth() + 40, leftSlots[battle.cursorIndex][1] + 2);
                  } else {
                    battle.heroes[i].moveTo(leftSlots[battle.cursorIndex][0] + battle.enemies[battle.cursorIndex].getWidth() + 20, leftSlots[battle.cursorIndex][1] + 2);
                  }
                  break;
                case 3:
                  battle.heroes[i].status = 0;
                  battle.heroes[i].setAction((byte)0);
                  battleState = (byte)1;
                  break;
                case 6:
                  battle.heroes[i].status = 3;
                  battle.heroes[i].setAction((byte)3);
                  battle.heroes[i].moveTo(rightSlots[i][0], rightSlots[i][1]);
                  break;
                // Status 8 ends a skill, a heal or the finisher; in mode 2 it also jumps the
                // script to step 7, whose line and advance then end the battle at step 8.
                case 8:
                  battle.heroes[i].status = 0;
                  battle.heroes[i].setAction((byte)0);
                  battleState = (byte)1;
                  if(battle.mode == 2) {
                    battle.step = 7;
                  }
                  break;
                default:
                  break;
              }
          }
        }
        battle = this;
        // The enemy loop mirrors the hero loop; mode 0 uses action codes 15 and 18 where the other
        // modes use 0 and 6.
        for(i = 0; i < battle.enemies.length; i++) {
          battle.enemies[i].updateAnimation();
          if(battle.enemies[i].active && battle.enemies[i].status == 1) {
            if(battle.mode == 0) {
              battle.enemies[i].setAction((byte)15);
              battle.enemies[i].status = 0;
            } else {
              battle.enemies[i].setAction((byte)0);
              battle.enemies[i].status = 0;
            }
          }
          if(battle.enemies[i].active) {
            // Status 2 starts the enemy's rush toward hero 0's slot, stopping one enemy width to
            // its left: a 40-pixel-wide enemy goes to (170, 142).
            if(battle.enemies[i].status == 2) {
              if(battle.mode == 0) {
                battle.enemies[i].setAction((byte)18);
                battle.enemies[i].status = 6;
              } else {
                battle.enemies[i].setAction((byte)6);
                battle.enemies[i].status = 6;
              }
              battle.enemies[i].moveTo(rightSlots[0][0] - battle.enemies[i].getWidth(), rightSlots[0][1] + 2);
            } else if(battle.enemies[i].status == 6) {
              if(battle.mode == 0) {
                battle.enemies[i].setAction((byte)15);
              } else {
                battle.enemies[i].setAction((byte)3);
              }
              battle.enemies[i].status = 3;
              battle.enemies[i].moveTo(leftSlots[0][0], leftSlots[0][1]);
              if(battle.mode == 0) {
                battle.heroes[0].moveTo(rightSlots[0][0], rightSlots[0][1]);
              }
            } else if(battle.enemies[i].status == 8) {
              if(battle.mode == 0) {
                battle.enemies[i].setAction((byte)15);
                battle.enemies[i].status = 0;
              } else {
                battle.enemies[i].setAction((byte)0);
                battle.enemies[i].status = 0;
              }
              if(battle.mode == 0 && battle.step == 9) {
                battleState = (byte)1;
              }
            } else if(battle.enemies[i].status == 3) {
              if(battle.mode == 0) {
                battle.enemies[i].setAction((byte)15);
                battle.enemies[i].status = 0;
              } else {
                battle.enemies[i].setAction((byte)0);
                battle.enemies[i].status = 0;
              }
              switch(battle.mode) {
                  case 0:
                    if(battle.step == 2) {
                      battleState = (byte)1;
                    }
                    break;
                  case 1:
                    if(battle.step == 8) {
                      battleState = (byte)1;
                    }
                    break;
                }
            }
          }
        }
        // State 1 belongs to the script, and the QTE timer below does not tick meanwhile.
        if(battleState == (byte)1) {
          runScript();
          return;
        }
        // QTE phase: while fewer than five rounds have failed, the round timer ticks only while
        // waiting is set; a full 90 ticks without three hits fails the round the same way a wrong
        // key does in checkQteKey.
        if(battleState == (byte)10) {
          if(roundCount < 5) {
            battle = this;
            if(battle.waiting) {
              if(battle.qteTimer < 90) {
                battle.qteTimer++;
              } else {
                battle.qteHits = 0;
                battle.waiting = false;
                battle.qteTimer = 0;
                battle.roundCount++;
                battle.nextQteRound();
              }
              // On the first round the timer pauses at tick 2 so step 2's line plays over the QTE
              // panel (draw shows it in state 1 at mode 2 step 2); when the line ends, showDialog
              // moves to step 3 and resumes state 10 with the timer still at 2.
              if(battle.qteTimer == 2 && battle.roundCount == 0) {
                battleState = (byte)1;
              }
            }
          } else {
            // After the fifth failed round the help line at step 4 plays; its advance to step 5
            // casts the finisher for the player.
            step = 4;
            battleState = (byte)1;
          }
        }
    }

    /**
     * Routes the frame's key state to the handler for the current battleState; states not listed
     * (1 for the script, 2 and 3 for animations) ignore input. Handlers change battleState, step
     * and cursors, and start animations by setting fighter status and action for update and draw
     * to play.
     */
    public final void handleInput() {
        BattleScene battle;
        int newCursor;
        switch(battleState) {
            // State 5 picks an enemy target with Up and Down, wrapping at both ends; Fire or
            // Select launches the attack of the hero the mode scripts for this turn (hero 0 in
            // mode 0, hero 1 in modes 1 and 2).
            case 5:
              if(GameCanvas.isUpPressed()) {
                int prevCursor = cursorIndex;
                // Wrap example: with three enemies and cursorIndex 0, Up goes to 2; if 2 is dead
                // and two enemies live, the cursor moves one further to 1, while if only one lives
                // it returns to 0.
                if(cursorIndex > 0) {
                  newCursor = cursorIndex - 1;
                  cursorIndex = newCursor;
                } else {
                  newCursor = enemies.length - 1;
                  cursorIndex = newCursor;
                }
                if(!enemies[cursorIndex].alive) {
                  if(countLiveEnemies() == 1) {
                    battle = this;
                    newCursor = prevCursor;
                  } else {
                    battle = this;
                    if(cursorIndex > 0) {
                      newCursor = cursorIndex - 1;
                      battle.cursorIndex = newCursor;
                    } else {
                      newCursor = enemies.length - 1;
                    }
                  }
                  battle.cursorIndex = newCursor;
                }
              } else {
                if(GameCanvas.isDownPressed()) {
                  int prevCursor = cursorIndex;
                  if(cursorIndex < enemies.length - 1) {
                    newCursor = cursorIndex + 1;
                    cursorIndex = newCursor;
                  } else {
                    newCursor = 0;
                    cursorIndex = newCursor;
                  }
                  if(!enemies[cursorIndex].alive) {
                    if(countLiveEnemies() == 1) {
                      battle = this;
                      newCursor = prevCursor;
                    } else {
                      battle = this;
                      if(cursorIndex < enemies.length - 1) {
                        newCursor = cursorIndex + 1;
                        battle.cursorIndex = newCursor;
                      } else {
                        newCursor = 0;
                      }
                    }
                    battle.cursorIndex = newCursor;
                  }
                } else {
                  if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    // The attacker is fixed by mode rather than taken from heroCursor; status 2
                    // with action 2 is the start code that update turns into the approach.
                    switch(mode) {
                        case 0:
                          heroes[0].status = 2;
                          heroes[0].setAction((byte)2);
                          break;
                        case 1:
                          heroes[1].status = 2;
                          heroes[1].setAction((byte)2);
                          heroes[1].useActionPoints(0);
                          break;
                        case 2:
                          heroes[1].status = 2;
                          heroes[1].setAction((byte)2);
                          heroes[1].useActionPoints(0);
                          break;
                        default:
                          break;
                      }
                    // State 2 lets draw play the hit frames; the hero's return through status 6
                    // and 3 in update sets battleState back to 1.
                    battleState = (byte)2;
                  }
                }
              }
              return;
            // State 6 picks a hero target for hero 1's heal in mode 1 step 9: Up and Down walk the
            // heroes like the enemy picker, Right goes back to the wheel, and Fire starts the heal
            // on hero 0 or, for any other hero, plays reminder 38.
            case 6:
              if(GameCanvas.isUpPressed()) {
                int prevCursor = cursorIndex;
                if(cursorIndex > 0) {
                  newCursor = cursorIndex - 1;
                  cursorIndex = newCursor;
                } else {
                  newCursor = heroes.length - 1;
                  cursorIndex = newCursor;
                }
                if(!heroes[cursorIndex].alive) {
                  if(countAlivePlayers() == 1) {
                    battle = this;
                    newCursor = prevCursor;
                  } else {
                    battle = this;
                    if(cursorIndex > 0) {
                      newCursor = cursorIndex - 1;
                      battle.cursorIndex = newCursor;
                    } else {
                      newCursor = heroes.length - 1;
                    }
                  }
                  battle.cursorIndex = newCursor;
                }
              } else {
                if(GameCanvas.isDownPressed()) {
                  int prevCursor = cursorIndex;
                  if(cursorIndex < heroes.length - 1) {
                    newCursor = cursorIndex + 1;
                    cursorIndex = newCursor;
                  } else {
                    newCursor = 0;
                    cursorIndex = newCursor;
                  }
                  if(!heroes[cursorIndex].alive) {
                    if(countAlivePlayers() == 1) {
                      battle = this;
                      newCursor = prevCursor;
                    } else {
                      battle = this;
                      if(cursorIndex < heroes.length - 1) {
                        newCursor = cursorIndex + 1;
                        battle.cursorIndex = newCursor;
                      } else {
                        newCursor = 0;
                      }
                    }
                    battle.cursorIndex = newCursor;
                  }
                } else {
                  if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    if(mode == 1 && step == 9) {
                      if(cursorIndex == 0) {
                        heroes[1].setAction((byte)9);
                        heroes[1].status = 8;
                        heroes[1].useActionPoints(3);
                        // The cure effect restarts from frame 0 and is drawn at hero 0 by
                        // drawCureEffect, which shows the heal popups on its frames 2 and 4.
                        cureEffect.action = 1;
                        cureEffect.frame = 0;
                        battleState = (byte)2;
                      } else {
                        step = 38;
                        battleState = (byte)1;
                      }
                    }
                  } else {
                    // Right, not Back, returns to the wheel from this picker.
                    if(GameCanvas.isRightPressed()) {
                      battleState = (byte)7;
                    }
                  }
                }
              }
              return;
            // State 8 is the skill list, handled by attackMenuStep.
            case 8:
              attackMenuStep();
              return;
            // State 7 is the seven-slot wheel. Each slot case hard-codes its neighbours for Up,
            // Down, Left and Right, so moving a slot in draw's offsets table means updating these
            // cases too; Fire acts per mode and step, and Back returns to hero selection.
            case 7:
              switch(menuSelection) {
                  case 0:
                    // From slot 0: Up leads to 3, Down to 6, Left to 1 and Right to 5.
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 3;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 6;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 1;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 5;
                          } else {
                            // Slot 0 is the attack slot: mode 0 goes to the enemy picker, mode 1
                            // at step 7 goes back to hero selection, mode 2 at step 7 goes to the
                            // enemy picker, and other steps pick a reminder.
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              switch(mode) {
                                  case 0:
                                    battleState = (byte)5;
                                    break;
                                  case 1:
                                    // Mode 1 maps the current step to a reminder: up to 3 gives
                                    // 30, 4 gives 31, 5 gives 32, 6, 8 and 10 give 33, 9 gives 37
                                    // and 13 gives 39; a step not listed is kept, and state 1 then
                                    // opens its line again.
                                    if(step == 7) {
                                      battleState = (byte)11;
                                    } else {
                                      if(step <= 3) {
                                        step = 30;
                                      } else {
                                        if(step == 4) {
                                          step = 31;
                                        } else {
                                          if(step == 5) {
                                            step = 32;
                                          } else {
                                            if(step == 6) {
                                              step = 33;
                                            } else {
                                              if(step == 8) {
                                                step = 33;
                                              } else {
                                                if(step == 9) {
                                                  step = 37;
                                                } else {
                                                  if(step == 10) {
                                                    step = 33;
                                                  } else {
                                                    if(step == 13) {
                                                      step = 39;
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                      battleState = (byte)1;
                                    }
                                    break;
                                  case 2:
                                    if(step == 7) {
                                      battleState = (byte)5;
                                    } else {
                                      // Mode 2 plays reminder 20 at step 2 or earlier; later steps
                                      // go back to state 1 with step unchanged.
                                      if(step <= 2) {
                                        step = 20;
                                      }
                                      battleState = (byte)1;
                                    }
                                    break;
                                }
                            } else {
                              // Back closes the wheel and returns to hero selection.
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                    return;
                  case 1:
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 0;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 2;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 5;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 6;
                          } else {
                            // Slot 1 opens the item menu (state 12) only at mode 1 step 5; mode 0
                            // plays reminder 20, and mode 2 uses 20 up to step 2 and 23 after.
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              switch(mode) {
                                  case 0:
                                    step = 20;
                                    battleState = (byte)1;
                                    break;
                                  case 1:
                                    if(step == 5) {
                                      battleState = (byte)12;
                                      break;
                                    }
                                    else if(step <= 3) {
                                      step = 30;
                                    } else {
                                      if(step == 4) {
                                        step = 31;
                                      } else {
                                        if(step == 6) {
                                          step = 33;
                                        } else {
                                          if(step == 8) {
                                            step = 33;
                                          } else {
                                            if(step == 9) {
                                              step = 37;
                                            } else {
                                              if(step == 10) {
                                                step = 33;
                                              } else {
                                                if(step == 13) {
                                                  step = 39;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                    battleState = (byte)1;
                                    break;
                                  case 2:
                                    if(step <= 2) {
                                      step = 20;
                                    } else {
                                      step = 23;
                                    }
                                    battleState = (byte)1;
                                    break;
                                }
                            } else {
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                    return;
                  case 2:
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 1;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 3;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 4;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 6;
                          } else {
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              switch(mode) {
                                  case 0:
                                    step = 20;
                                    battleState = (byte)1;
                                    break;
                                  case 1:
                                    // Slot 2 opens the drawShopPanel screen (state 9) only at mode
                                    // 1 step 4; other steps use the same reminder mapping as slot
                                    // 0.
                                    if(step == 4) {
                                      battleState = (byte)9;
                                      break;
                                    }
                                    else if(step <= 3) {
                                      step = 30;
                                    } else {
                                      if(step == 5) {
                                        step = 32;
                                      } else {
                                        if(step == 6) {
                                          step = 33;
                                        } else {
                                          if(step == 8) {
                                            step = 33;
                                          } else {
                                            if(step == 9) {
                                              step = 37;
                                            } else {
                                              if(step == 10) {
                                                step = 33;
                                              } else {
                                                if(step == 13) {
                                                  step = 39;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                    battleState = (byte)1;
                                    break;
                                  case 2:
                                    if(step <= 2) {
                                      step = 20;
                                    } else {
                                      step = 23;
                                    }
                                    battleState = (byte)1;
                                    break;
                                }
                            } else {
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                    return;
                  case 3:
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 6;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 0;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 2;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 4;
                          } else {
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              switch(mode) {
                                  case 0:
                                    step = 20;
                                    battleState = (byte)1;
                                    break;
                                  case 1:
                                    // Slot 3 opens the skill list (state 8) at mode 1 steps 3 and
                                    // 9 and at mode 2 step 2; the step 3 test has to come before
                                    // the up-to-3 reminder test, which would otherwise catch it.
                                    if(step == 3) {
                                      battleState = (byte)8;
                                    } else {
                                      if(step == 9) {
                                        battleState = (byte)8;
                                      } else {
                                        if(step <= 3) {
                                          step = 30;
                                        } else {
                                          if(step == 4) {
                                            step = 31;
                                          } else {
                                            if(step == 5) {
                                              step = 32;
                                            } else {
                                              if(step == 6) {
                                                step = 33;
                                              } else {
                                                if(step == 8) {
                                                  step = 33;
                                                } else {
                                                  if(step == 10) {
                                                    step = 33;
                                                  } else {
                                                    if(step == 13) {
                                                      step = 39;
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                        battleState = (byte)1;
                                      }
                                    }
                                    break;
                                  case 2:
                                    if(step == 2) {
                                      battleState = (byte)8;
                                    } else {
                                      step = 23;
                                      battleState = (byte)1;
                                    }
                                    break;
                                }
                            } else {
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                    return;
                  case 4:
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 5;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 3;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 6;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 2;
                          } else {
                            // Slot 4 plays a fixed reminder per mode: 21 in mode 0, 40 in mode 1,
                            // 24 in mode 2.
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              battleState = (byte)1;
                              if(mode == 0) {
                                step = 21;
                              } else {
                                if(mode == 1) {
                                  step = 40;
                                } else {
                                  if(mode == 2) {
                                    step = 24;
                                  }
                                }
                              }
                            } else {
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                    return;
                  case 5:
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 0;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 4;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 6;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 1;
                          } else {
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              switch(mode) {
                                  case 0:
                                    step = 20;
                                    battleState = (byte)1;
                                    break;
                                  // Slot 5 in mode 1: at step 8 it sends the enemy to attack in
                                  // state 3, steps 6 and 10 only resume the script, and other
                                  // steps pick a reminder.
                                  case 1:
                                    if(step == 6) {
                                    } else {
                                      if(step == 8) {
                                        enemies[0].setAction((byte)2);
                                        enemies[0].status = 2;
                                        battleState = (byte)3;
                                        break;
                                      }
                                      else if(step == 10) {
                                      } else {
                                        if(step <= 3) {
                                          step = 30;
                                        } else {
                                          if(step == 4) {
                                            step = 31;
                                          } else {
                                            if(step == 5) {
                                              step = 32;
                                            } else {
                                              if(step == 9) {
                                                step = 37;
                                              } else {
                                                if(step == 13) {
                                                  step = 39;
                                                }
                                              }
                                            }
                                          }
                                        }
                                        battleState = (byte)1;
                                        break;
                                      }
                                    }
                                    // steps 6 and 10 replay their own dialog
                                    battleState = (byte)1;
                                    break;
                                  case 2:
                                    if(step <= 2) {
                                      step = 20;
                                    } else {
                                      step = 23;
                                    }
                                    battleState = (byte)1;
                                    break;
                                }
                            } else {
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                    return;
                  case 6:
                    if(GameCanvas.isUpPressed()) {
                      menuSelection = 0;
                    } else {
                      if(GameCanvas.isDownPressed()) {
                        menuSelection = 3;
                      } else {
                        if(GameCanvas.isLeftPressed()) {
                          menuSelection = 1;
                        } else {
                          if(GameCanvas.isRightPressed()) {
                            menuSelection = 5;
                          } else {
                            if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                              switch(mode) {
                                  case 0:
                                    step = 20;
                                    battleState = (byte)1;
                                    break;
                                  case 1:
                                    // Slot 6 at mode 1 step 13 starts the motor effect; draw plays
                                    // it over enemy slot 0, then kills the enemy and plays the
                                    // death effect, which sets battleState back to 1 when done.
                                    if(step == 13) {
                                      motorEffect.action = 9;
                                      motorEffect.frame = 0;
                                      castingFlag = true;
                                      battleState = (byte)2;
                                      break;
                                    }
                                    else if(step <= 3) {
                                      step = 30;
                                    } else {
                                      if(step == 4) {
                                        step = 31;
                                      } else {
                                        if(step == 5) {
                                          step = 32;
                                        } else {
                                          if(step == 6) {
                                            step = 33;
                                          } else {
                                            if(step == 8) {
                                              step = 33;
                                            } else {
                                              if(step == 9) {
                                                step = 37;
                                              } else {
                                                if(step == 10) {
                                                  step = 33;
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                    battleState = (byte)1;
                                    break;
                                  case 2:
                                    if(step <= 2) {
                                      step = 20;
                                    } else {
                                      step = 23;
                                    }
                                    battleState = (byte)1;
                                    break;
                                }
                            } else {
                              if(GameCanvas.isBackPressed()) {
                                battleState = (byte)11;
                              }
                            }
                          }
                        }
                      }
                    }
                  default:
                    return;
                }
            // State 9 waits on the drawShopPanel screen: Fire or Select resumes the script only at
            // mode 1 step 4, and Back returns to the wheel.
            case 9:
              if(GameCanvas.isSelectPressed() || GameCanvas.isFirePressed()) {
                if(mode == 1 && step == 4) {
                  battleState = (byte)1;
                }
              } else {
                if(GameCanvas.isBackPressed()) {
                  battleState = (byte)7;
                }
              }
              return;
            // State 10 is the QTE, whose keys checkQteKey reads.
            case 10:
              checkQteKey();
              return;
            // State 11 is hero selection, handled by selectHero.
            case 11:
              selectHero();
              return;
            // State 12 is the item menu: confirming records lastCommand 12 and goes to hero
            // selection, where picking hero 0 at mode 1 step 5 uses the item; Back at mode 1 step
            // 5 plays reminder 41.
            case 12:
              if(GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                lastCommand = (byte)12;
                battleState = (byte)11;
              } else {
                if(GameCanvas.isBackPressed()) {
                  if(mode == 1 && step == 5) {
                    step = 41;
                    battleState = (byte)1;
                  }
                }
              }
              return;
          }
    }

    /**
     * Hero selection (state 11): Up and Down move heroCursor with the same wrap-and-skip-dead rule
     * as the pickers, and Fire or Select checks the chosen hero against the one the current step
     * expects. The expected hero opens the wheel, the enemy picker or, for a confirmed item, the
     * heal; the other plays a reminder and resets heroCursor to the expected hero.
     */
    private void selectHero() {
        BattleScene battle;
        int newCursor;
        if(GameCanvas.isUpPressed()) {
          int prevCursor = heroCursor;
          if(heroCursor > 0) {
            newCursor = heroCursor - 1;
            heroCursor = newCursor;
          } else {
            newCursor = heroes.length - 1;
            heroCursor = newCursor;
          }
          if(!heroes[heroCursor].alive) {
            if(countAlivePlayers() == 1) {
              battle = this;
              newCursor = prevCursor;
            } else {
              battle = this;
              if(heroCursor > 0) {
                newCursor = heroCursor - 1;
                battle.heroCursor = newCursor;
              } else {
                newCursor = heroes.length - 1;
              }
            }
            battle.heroCursor = newCursor;
          }
        } else {
          if(GameCanvas.isDownPressed()) {
            int prevCursor = heroCursor;
            if(heroCursor < heroes.length - 1) {
              newCursor = heroCursor + 1;
              heroCursor = newCursor;
            } else {
              newCursor = 0;
              heroCursor = newCursor;
            }
            if(!heroes[heroCursor].alive) {
              if(countAlivePlayers() == 1) {
                battle = this;
                newCursor = prevCursor;
              } else {
                battle = this;
                if(heroCursor < heroes.length - 1) {
                  newCursor = heroCursor + 1;
                  battle.heroCursor = newCursor;
                } else {
                  newCursor = 0;
                }
              }
              battle.heroCursor = newCursor;
            }
          } else {
            if(GameCanvas.isSelectPressed() || GameCanvas.isFirePressed()) {
              switch(mode) {
                  case 0:
                    // Mode 0 accepts a selection only at step 8; at other steps Fire does nothing.
                    if(step == 8) {
                      battleState = (byte)7;
                    }
                    break;
                  case 1:
                    switch(step) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 13:
                          // Steps 3 to 6 and 13 expect hero 0. At step 5 with lastCommand 12,
                          // picking hero 0 uses the item: cure effect, status 11 for
                          // drawCureEffect, 5 action points and restoreMp(200); without an item
                          // confirmed the wheel opens.
                          if(heroCursor == 0) {
                            if(step == 5) {
                              if(lastCommand == (byte)12) {
                                cureEffect.action = 1;
                                cureEffect.frame = 0;
                                heroes[0].status = 11;
                                battleState = (byte)2;
                                heroes[0].useActionPoints(5);
                                heroes[0].restoreMp(200);
                              } else {
                                battleState = (byte)7;
                              }
                            } else {
                              battleState = (byte)7;
                            }
                          } else {
                            // Wrong hero: reminder 36 if an item was just confirmed, otherwise 34,
                            // and the cursor goes back to hero 0.
                            if(lastCommand == (byte)12) {
                              step = 36;
                            } else {
                              step = 34;
                            }
                            battleState = (byte)1;
                            heroCursor = 0;
                          }
                          break;
                        // Step 7 expects hero 1 and skips the wheel, going straight to the enemy
                        // picker; steps 8 to 10 expect hero 1 and open the wheel. The wrong hero
                        // plays reminder 35.
                        case 7:
                          if(heroCursor == 1) {
                            battleState = (byte)5;
                          } else {
                            step = 35;
                            battleState = (byte)1;
                            heroCursor = 1;
                          }
                          break;
                        case 8:
                        case 9:
                        case 10:
                          if(heroCursor == 1) {
                            battleState = (byte)7;
                          } else {
                            step = 35;
                            battleState = (byte)1;
                            heroCursor = 1;
                          }
                          break;
                      }
                    break;
                  case 2:
                    // Mode 2 expects hero 0 at step 2 and hero 1 at step 7; reminders 21 and 22
                    // cover the wrong choice.
                    switch(step) {
                        case 2:
                          if(heroCursor == 0) {
                            battleState = (byte)7;
                          } else {
                            step = 21;
                            battleState = (byte)1;
                            heroCursor = 0;
                          }
                          break;
                        case 7:
                          if(heroCursor == 1) {
                            battleState = (byte)7;
                          } else {
                            step = 22;
                            battleState = (byte)1;
                            heroCursor = 1;
                          }
                          break;
                      }
                    break;
                }
            }
          }
        }
    }

    /**
     * Skill list input (state 8). Up and Down move cursorSubIndex between 0 and the skill count
     * minus 1 except in mode 1, where the row stays put; Back clears the hero's waiting flag and
     * returns to the wheel; Fire starts the scripted skill for the current step.
     */
    private void attackMenuStep() {
        if(GameCanvas.isUpPressed()) {
          if(mode != 1 && cursorSubIndex > 0) {
            cursorSubIndex--;
            return;
          }
        } else if(GameCanvas.isDownPressed()) {
          if(mode != 1 && cursorSubIndex < heroes[heroCursor].getSkillCount(false) - 1) {
            cursorSubIndex++;
            return;
          }
        } else if(!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
          if(GameCanvas.isBackPressed()) {
            heroes[heroCursor].setWaiting(false);
            battleState = (byte)7;
          }
        } else {
          // Mode 1 step 3: the skill runs only if getSkillIndex maps the current row to 0; it
          // plays as action 11 with status 8, and playHeroHits spreads 100 damage over the live
          // enemies.
          if(mode == 1 && step == 3) {
            costResult = heroes[0].getSkillIndex(cursorSubIndex, false);
            if(costResult == 0) {
              heroes[0].setAction((byte)11);
              heroes[0].status = 8;
              battleState = (byte)2;
              heroes[0].useActionPoints(0);
              heroes[0].hasEnoughMp(100);
            }
          }
          // Mode 1 step 9 moves on to the hero picker, where hero 0 is the accepted heal target.
          if(mode == 1 && step == 9) {
            battleState = (byte)6;
          }
          // Mode 2 step 2 starts the QTE: waiting lets update tick the timer, and the first digit
          // is rolled before state 10 is drawn.
          if(mode == 2 && step == 2) {
            waiting = true;
            rollQteKey();
            battleState = (byte)10;
            return;
          }
        }
    }

    // Sorts the actors by y so that lower ones are drawn on top, then draws them.
    private void drawActors(Graphics graphics) {
        // Each pass i swaps any later actor with a smaller posY into position i, so the lowest y
        // ends up first and is painted first; the Vector itself is reordered, so the next draw
        // starts from an already sorted list.
        for(int i = 0; i < actors.size() - 1; i++) {
          Fighter first = (Fighter)actors.elementAt(i);
          for(int j = i + 1; j < actors.size(); j++) {
            Fighter other = (Fighter)actors.elementAt(j);
            if(other.posY < first.posY) {
              actors.setElementAt(other, i);
              actors.setElementAt(first, j);
              first = other;
            }
          }
        }
        for(int i = 0; i < actors.size(); i++) {
          Fighter actor = (Fighter)actors.elementAt(i);
          actor.paint(graphics);
        }
    }

    /**
     * Draws the state 8 contents through drawMenuContent.
     */
    private void drawSkillMenu(Graphics graphics) {
        drawMenuContent(graphics, 1, 32, 56);
    }

    /**
     * Draws the bordered panel and, per mode and step, the list for the current scripted turn:
     * hero 0's skills at mode 1 step 3 and mode 2 step 2, a one-row item list at mode 1 step 5,
     * cost and action points at step 7, and hero 1's skills at step 9. Other steps show only the
     * empty frame.
     */
    private void drawMenuContent(Graphics graphics, int kind, int x, int y) {
        GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
        switch(mode) {
            case 1:
              if(step == 3) {
                DialogRenderer.drawSkillList(graphics, this.heroes[0], 50, this.cursorSubIndex, false, true);
                return;
              }
              if(step == 5) {
                // A one-row table holding 90 and 1 is built on each call; drawShopPanel passes the
                // same row with different list arguments.
                short[][] items = {{90, 1}};
                engine.uiController.drawItemList(graphics, ItemData.names, items, 0, 1, true, 0, 20, 112, 66, 0);
                return;
              }
              if(step == 7) {
                drawCost(graphics, heroCursor);
                drawActionPoints(graphics, heroCursor);
                return;
              }
              if(step == 9) {
                DialogRenderer.drawSkillList(graphics, this.heroes[1], 50, this.cursorSubIndex, false, true);
                return;
              }
              break;
            case 2:
              if(step == 2) {
                DialogRenderer.drawSkillList(graphics, this.heroes[0], 50, this.cursorSubIndex, false, true);
              }
              break;
            default:
              break;
          }
    }

    /**
     * Draws the hero marker 65 pixels above rightSlots[index] and steps portraitFrame, wrapping
     * after the sheet's last unit; it only animates while a state keeps calling it.
     */
    private void drawHeroCursor(Graphics graphics, int index) {
        playerTargetSprite.drawUnit(graphics, portraitFrame, rightSlots[index][0], rightSlots[index][1] - 65);
        if(portraitFrame < playerTargetSprite.unitCount - 1) {
          portraitFrame++;
          return;
        }
        portraitFrame = 0;
    }

    /**
     * Shows a label and the action-point cost of the highlighted wheel slot for heroes[index], as
     * returned by getActionCost(menuSelection); the clip is reset first because state 7 leaves it
     * narrowed to one icon cell.
     */
    private void drawCost(Graphics graphics, int index) {
        graphics.setClip(0, 0, 320, 240);
        GfxUtil.drawColoredText(graphics, "\u6d88\u8017", 12, 8, 0);
        GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + heroes[index].getActionCost(menuSelection),
                17 + GameCanvas.gameFont.stringWidth("\u6d88\u8017"), 14, 8, 0);
    }

    /**
     * Shows a label and heroes[index].actionPoints near the top right, positions measured back
     * from x 285 and 290 by three line heights. In mode 1 steps 1 and 2 the map-arrow effect is
     * drawn beside them, its frame cycling 0, 1, 2, 3, 0 once per call.
     */
    private void drawActionPoints(Graphics graphics, int index) {
        if(mode == 1 && (step == 1 || step == 2)) {
          this.mapArrowEffect.action = 3;
          byte frame;
          if(this.mapArrowEffect.frame < 3) {
            frame = (byte)(this.mapArrowEffect.frame + 1);
          } else {
            frame = 0;
          }
          this.mapArrowEffect.frame = frame;
          this.mapArrowEffect.paint(graphics, 260 - GameCanvas.lineHeight * 3, 16);
        }
        GfxUtil.drawColoredText(graphics, "\u884c\u52a8\u70b9", 285 - GameCanvas.lineHeight * 3, 8, 0);
        GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + heroes[index].actionPoints,
                290 - GameCanvas.lineHeight * 3 + GameCanvas.gameFont.stringWidth("\u884c\u52a8\u70b9"), 14, 8, 0);
    }

    // Draws the QTE prompt: the number key to press and the remaining time bar.
    private void drawQte(Graphics graphics) {
        // With qteTarget 0 the prompt sits at the panel corner (72, 16); targets 1 to 9 fill a
        // three-column grid of 58-pixel cells below the top row: target 5 gives column 1 and row
        // 1, so x = 72 + 29 + 58 - tileWidth / 2 and y = 16 + 116 = 132.
        int x = 72;
        int y = 16;
        if(qteTarget > 0) {
          x = 72 + (29 + 58 * ((qteTarget - 1) % 3) - qteSprite.tileWidth / 2);
          y = 16 + 58 * (1 + (qteTarget - 1) / 3);
        }
        // The timer image is centred on the 320x240 screen, and the bar is drawn inside it at
        // offset (8, 3).
        int timerX = (320 - qteTimerImage.getWidth()) / 2;
        int timerY = (240 - qteTimerImage.getHeight()) / 2;
        GfxUtil.drawImageWithRotation(graphics, qteTimerImage, timerX, timerY, 0);
        int color;
        // The bar colour changes at tick 30 and again at tick 60 of the 90-tick round.
        if(qteTimer < 30) {
          color = 65280;
        } else if(qteTimer < 60) {
          color = 16776960;
        } else {
          color = 16711680;
        }
        // The bar shrinks from 60 pixels to 0 over the round: at qteTimer 45 it is 60 - 2700 / 90
        // = 30 pixels wide.
        GfxUtil.fillColorRect(graphics, color, timerX + 8, timerY + 3, 60 - 60 * qteTimer / 90, 4);
        // Each digit owns two units in qteSprite, 2 * qteTarget and the one after; qteShake
        // alternates 0 and 1 per draw, so target 3 flickers between units 6 and 7.
        qteSprite.drawUnit(graphics, (qteTarget << 1) + qteShake, x, y);
        if(qteShake <= 0) {
          qteShake++;
          return;
        }
        qteShake = 0;
    }

    private void drawItemMenu(Graphics graphics) {
        drawMenuContent(graphics, 0, 32, 56);
    }

    /**
     * Paints one frame in fixed layers: backdrop and UI bars, fighters sorted by y, damage and
     * heal popups, the overlay for the current battleState, and last the mode 0 letterbox. Several
     * overlays also advance the battle: hit frames spawn popups, and the motor, death and
     * item-cure effects only end from here, so the battle stalls in state 2 if draw stops being
     * called.
     */
    public final void draw(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        // The backdrop starts at y 32; drawPanel then lays the top and bottom UI bars at y 0 and y
        // 176 over it.
        graphics.drawImage(background, 0, 32, 0);
        GfxUtil.drawPanel(graphics, GameCanvas.battleUi, null, 0, 0, 20, 3);
        GfxUtil.drawPanel(graphics, GameCanvas.battleUi, null, 0, 176, 20, 4);
        drawActors(graphics);
        // Damage popups: each active one is drawn, then moved according to its frame counter over
        // 11 frames.
        if(popupActive != null) {
          for(int i = 0; i < popupCount; i++) {
            if(popupActive[i]) {
              GfxUtil.drawNumberString(graphics, hurtNumberImage, Integer.toString(popupValue[i]), popupX[i], popupY[i],
                      hurtNumberImage.getWidth() / 10, 0);
              // Path of one popup: 5 px left on each of frames 0 to 9, and vertically up 21, down
              // 21, up 14, down 14, so it ends 50 px left of its start at the same height; frame
              // 10 retires it.
              switch(popupFrame[i]) {
                  case 0:
                  case 1:
                  case 2:
                    popupFrame[i]++;
                    popupX[i] -= popupSpeedX;
                    popupY[i] -= popupSpeedY;
                    break;
                  case 3:
                  case 4:
                  case 5:
                    popupFrame[i]++;
                    popupX[i] -= popupSpeedX;
                    popupY[i] += popupSpeedY;
                    break;
                  case 6:
                  case 7:
                    popupFrame[i]++;
                    popupX[i] -= popupSpeedX;
                    popupY[i] -= popupSpeedY;
                    break;
                  case 8:
                  case 9:
                    popupFrame[i]++;
                    popupX[i] -= popupSpeedX;
                    popupY[i] += popupSpeedY;
                    break;
                  case 10:
                    popupFrame[i] = 0;
                    popupActive[i] = false;
                    // The arrays are freed when the last index retires, and the callers here show
                    // popups in index order; a new createDamagePopups call also replaces them.
                    if(i == popupCount - 1) {
                      popupFrame = null;
                      popupActive = null;
                      popupX = null;
                      popupY = null;
                      popupValue = null;
                      popupCount = 0;
                    }
                    break;
                  default:
                    break;
                }
            }
          }
        }
        // Heal popups rise 5 px per frame for ten frames, 50 px in all, and retire at frame 10
        // like damage popups; a value of 0 keeps its place in the sequence but is not drawn.
        if(healActive != null) {
          for(int i = 0; i < healCount; i++) {
            if(healActive[i]) {
              if(healValue[i] != 0) {
                GfxUtil.drawNumberString(graphics, addHpNumberImage, Integer.toString(healValue[i]), healX[i], healY[i],
                        addHpNumberImage.getWidth() / 10, 0);
              }
              switch(healFrame[i]) {
                  case 0:
                  case 1:
                  case 2:
                    healFrame[i]++;
                    healY[i] -= healSpeedY;
                    break;
                  case 3:
                  case 4:
                  case 5:
                    healFrame[i]++;
                    healY[i] -= healSpeedY;
                    break;
                  case 6:
                  case 7:
                    healFrame[i]++;
                    healY[i] -= healSpeedY;
                    break;
                  case 8:
                  case 9:
                    healFrame[i]++;
                    healY[i] -= healSpeedY;
                    break;
                  case 10:
                    healFrame[i] = 0;
                    healActive[i] = false;
                    if(i == healCount - 1) {
                      healFrame = null;
                      healActive = null;
                      healX = null;
                      healY = null;
                      healValue = null;
                      healCount = 0;
                    }
                    break;
                  default:
                    break;
                }
            }
          }
        }
        // Modes 1 and 2 show action points during steps 1 and 2 whatever the battleState.
        if(mode > 0 && (step == 1 || step == 2)) {
          drawActionPoints(graphics, this.heroCursor);
        }
        // Per-state overlay; states 2 and 3 are also where effects, hits and popups are triggered.
        switch(battleState) {
            case 1:
              if(mode == 2 && step == 2) {
                drawQte(graphics);
              }
              break;
            case 2:
              // The motor effect plays over enemy slot 0; once advance returns false the enemy is
              // marked dead and inactive and the death effect starts, and drawDeathEffect later
              // sets battleState back to 1.
              if(castingFlag) {
                if(!motorEffect.advance(graphics, leftSlots[0][0], leftSlots[0][1])) {
                  castingFlag = false;
                  enemies[0].alive = false;
                  enemies[0].active = false;
                  deathEffect.action = 0;
                  deathEffect.frame = 0;
                  effectActive = true;
                }
              }
              if(effectActive) {
                drawDeathEffect(graphics);
              }
              // These three run on every draw in state 2 and each checks its own trigger, so one
              // state serves skills, heals, the QTE finisher and plain attacks.
              drawCureEffect(graphics);
              drawQteAttack(graphics);
              playHeroHits(graphics);
              break;
            case 3:
              playEnemyHits(graphics);
              // For an enemy of kind 2 at step 9, the mirror effect plays at the enemy's position
              // alongside the counter's hits.
              if(enemies[0].kind == 2 && step == 9) {
                mirrorEffect.advance(graphics, enemies[0].posX, enemies[0].posY);
              }
              break;
            // Enemy picker overlay: marker, name and HP bar are those of enemies[0], the only
            // enemy each mode creates, and auraFrame loops through the marker sheet.
            case 5:
              enemyTargetSprite.drawUnit(graphics, auraFrame, leftSlots[0][0], leftSlots[0][1] - 40 - 16);
              if(auraFrame < enemyTargetSprite.unitCount - 1) {
                auraFrame++;
              } else {
                auraFrame = 0;
              }
              GfxUtil.drawColoredText(graphics, enemies[0].name, 20, (32 - GameCanvas.lineHeight) / 2 + 4, 0);
              DialogRenderer.drawHpBar(graphics, enemies[0], 20 + GameCanvas.gameFont.stringWidth(enemies[0].name) + 20,
                      (32 - GameCanvas.lineHeight) / 2 + 6 + 4);
              break;
            case 6:
              drawHeroStatus(graphics, this.heroCursor);
              drawHeroCursor(graphics, cursorIndex);
              break;
            // Wheel: the frame, the animated highlight at offsets[menuSelection] from (panelX +
            // 42, panelY + 60), and the seven icons. Each icon is drawn by clipping to one
            // slotWidth cell on screen and shifting the strip left by cell index times slotWidth;
            // the top icon at (panelX + 48, panelY - 3) shows cell 4.
            case 7: {
                drawHeroStatus(graphics, this.heroCursor);
                // One highlight offset per wheel slot 0 to 6, indexed by menuSelection; the
                // neighbour tables in handleInput state 7 use the same numbering.
                int[][] offsets = {{18, -16}, {-30, 14}, {-24, 58}, {22, 74}, {60, 54}, {62, 12}, {17, 26}};
                graphics.drawImage(uiImages[2], panelX, panelY, 0);
                selectSprite.drawUnit(graphics, spriteFrame, panelX + 42 + offsets[menuSelection][0],
                        panelY + 60 + offsets[menuSelection][1]);
                graphics.setClip(panelX + 48, panelY - 3, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX + 48 - (slotWidth << 2), panelY - 3, 0);
                graphics.setClip(panelX, panelY + 24, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX, panelY + 24, 0);
                graphics.setClip(panelX + 5, panelY + 72, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX + 5 - slotWidth * 6, panelY + 72, 0);
                graphics.setClip(panelX + 50, panelY + 88, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX + 50 - slotWidth * 5, panelY + 88, 0);
                graphics.setClip(panelX + 89, panelY + 68, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX + 89 - slotWidth, panelY + 68, 0);
                graphics.setClip(panelX + 91, panelY + 22, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX + 91 - (slotWidth << 1), panelY + 22, 0);
                graphics.setClip(panelX + 47, panelY + 40, slotWidth, slotHeight);
                graphics.drawImage(uiImages[3], panelX + 47 - slotWidth * 3, panelY + 40, 0);
                spriteFrame++;
                if(spriteFrame >= selectSprite.unitCount) {
                  spriteFrame = 0;
                }
                drawCost(graphics, this.heroCursor);
                break;
              }
            // States 8, 9 and 12 draw their content on the bordered panel, with drawSoftKeys
            // adding the soft-key labels.
            case 8:
              drawHeroStatus(graphics, this.heroCursor);
              drawSkillMenu(graphics);
              DialogRenderer.drawSoftKeys(graphics);
              break;
            case 9:
              GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
              drawShopPanel(graphics);
              DialogRenderer.drawSoftKeys(graphics);
              break;
            // State 10 draws the QTE prompt; state 11 draws the marker over heroCursor with that
            // hero's status.
            case 10:
              drawQte(graphics);
              break;
            case 11:
              drawHeroCursor(graphics, this.heroCursor);
              drawHeroStatus(graphics, this.heroCursor);
              break;
            case 12:
              drawHeroStatus(graphics, this.heroCursor);
              drawItemMenu(graphics);
              DialogRenderer.drawSoftKeys(graphics);
              break;
            default:
              break;
          }
        // Mode 0 paints the top 48 and bottom 64 rows black until step 8, hiding the UI bars and
        // whatever was drawn over them during the opening lines.
        if(mode == 0 && step < 8) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 320, 48);
          graphics.fillRect(0, 176, 320, 64);
        }
    }

    /**
     * Draws a one-row item list and the gold total for state 9; the row is the same one
     * drawMenuContent shows at mode 1 step 5.
     */
    private void drawShopPanel(Graphics graphics) {
        short[][] items = {{90, 1}};
        engine.uiController.drawItemList(graphics, ItemData.names, items, 0, -1, true, 2, 20, 112, 72, 0);
        DialogRenderer.drawGold(graphics, 132, 204);
    }

    /**
     * Fires hit effects and damage popups on fixed animation frames of hero 0 and, in modes 1 and
     * 2, of hero 1, keyed by their current action code. It runs on every draw in state 2, so the
     * frame number is the trigger: the first hit frame builds the popup arrays and later frames
     * only reveal further entries.
     */
    private void playHeroHits(Graphics graphics) {
        switch(heroes[0].action) {
            case 6:
              // Basic attack: frame 5 splits 50 damage into two popups of 25 and reveals the
              // first, frame 11 reveals the second, and in mode 0 each hit also sets the enemy's
              // hit action.
              if(heroes[0].frame == 5) {
                swordEffect.action = 3;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, enemies[cursorIndex].posX, enemies[cursorIndex].posY - 10);
                popupCount = 2;
                createDamagePopups(false, 50);
                showDamagePopup(0);
                if(mode == 0) {
                  enemies[cursorIndex].setAction((byte)16);
                  enemies[cursorIndex].status = 1;
                }
              }
              if(heroes[0].frame == 11) {
                swordEffect.action = 1;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, enemies[cursorIndex].posX, enemies[cursorIndex].posY - 20);
                showDamagePopup(1);
                if(mode == 0) {
                  enemies[cursorIndex].setAction((byte)16);
                  enemies[cursorIndex].status = 1;
                }
              }
              break;
            case 10:
              // QTE finisher: frame 29 builds two popups of 4000 from 8000, and frame 31 reveals
              // the second, writes 185 into the enemy's stats[1] and takes back the 100 rage given
              // in init.
              if(heroes[0].frame == 29) {
                popupCount = 2;
                createDamagePopups(false, 8000);
                showDamagePopup(0);
                enemies[0].setAction((byte)1);
                enemies[0].status = 1;
                break;
              }
              if(heroes[0].frame == 31) {
                showDamagePopup(1);
                enemies[0].setAction((byte)1);
                enemies[0].status = 1;
                enemies[0].stats[1] = 185;
                heroes[0].addRage(-100);
              }
              break;
            case 11:
              // Area skill: at frame 4 one popup per live enemy, each showing 100 divided by that
              // count, and every live enemy is put on action and status 1; with the single enemy
              // here that is one popup of 100.
              if(heroes[0].frame == 4) {
                popupCount = countLiveEnemies();
                createDamagePopups(false, 100);
                showDamagePopup(0);
                for(int i = 0; i < enemies.length; i++) {
                  if(enemies[i].alive) {
                    enemies[i].setAction((byte)1);
                    enemies[i].status = 1;
                  }
                }
              }
              break;
            default:
              break;
          }
        // Hero 1's attack (action 6) hits on frame 5 for one popup of 200; in mode 2 it also sets
        // the enemy's stats[1] to 0.
        if(mode == 1 || mode == 2) {
          switch(heroes[1].action) {
              case 6:
                if(heroes[1].frame == 5) {
                  popupCount = 1;
                  createDamagePopups(false, 200);
                  showDamagePopup(0);
                  if(mode == 2) {
                    enemies[0].stats[1] = 0;
                  }
                  enemies[0].setAction((byte)1);
                  enemies[0].status = 1;
                  swordEffect.action = 3;
                  swordEffect.frame = 0;
                  swordEffect.advance(graphics, enemies[0].posX - 5, enemies[0].posY - 15);
                }
                break;
              default:
                break;
            }
        }
    }

    /**
     * Enemy-side counterpart for state 3, keyed on enemies[0]'s action and frame: action 6 gives
     * one hit, action 17 four hits, and action 18 in mode 0 only pushes hero 0 30 px right on
     * frame 3, while in other modes it flashes the sword effect on frames 3, 5 and 9. The sword
     * effect is placed at the hero on each hit frame.
     */
    private void playEnemyHits(Graphics graphics) {
        switch(enemies[0].action) {
            case 6:
              if(enemies[0].frame == 2) {
                swordEffect.action = 3;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, heroes[0].posX, heroes[0].posY - 10);
                popupCount = 1;
                createDamagePopups(false, 200);
                showDamagePopup(0);
                heroes[0].setAction((byte)1);
                heroes[0].status = 1;
                return;
              }
              break;
            // Counter with action 17: frame 11 builds four popups of 250 from 1000 on the hero
            // side and reveals them on frames 11, 14, 16 and 18; frame 18 leaves hero 0 on action
            // and status 4 in mode 0.
            case 17:
              if(enemies[0].frame == 11) {
                swordEffect.action = 3;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, heroes[0].posX - 5, heroes[0].posY - 15);
                popupCount = 4;
                createDamagePopups(true, 1000);
                showDamagePopup(0);
                heroes[0].setAction((byte)1);
                heroes[0].status = 1;
              }
              if(enemies[0].frame == 14) {
                swordEffect.action = 1;
                swordEffect.frame = 0;
                showDamagePopup(1);
                swordEffect.advance(graphics, heroes[0].posX - 5, heroes[0].posY - 15);
              }
              if(enemies[0].frame == 16) {
                swordEffect.action = 2;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, heroes[0].posX - 5, heroes[0].posY - 15);
                showDamagePopup(2);
                heroes[0].setAction((byte)1);
                heroes[0].status = 1;
              }
              if(enemies[0].frame == 18) {
                swordEffect.action = 4;
                swordEffect.frame = 0;
                showDamagePopup(3);
                swordEffect.advance(graphics, heroes[0].posX - 5, heroes[0].posY - 15);
                if(mode == 0) {
                  heroes[0].setAction((byte)4);
                  heroes[0].status = 4;
                }
              }
              break;
            case 18:
              if(mode == 0) {
                if(enemies[0].frame == 3) {
                  heroes[0].moveTo(rightSlots[0][0] + 30, rightSlots[0][1]);
                }
                return;
              }
              if(enemies[0].frame == 3) {
                swordEffect.action = 3;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, heroes[0].posX - 5, heroes[0].posY - 15);
                heroes[0].setAction((byte)1);
                heroes[0].status = 1;
                return;
              }
              if(enemies[0].frame == 5) {
                swordEffect.action = 2;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, heroes[cursorIndex].posX - 5, heroes[cursorIndex].posY - 15);
                heroes[0].setAction((byte)1);
                heroes[0].status = 1;
                return;
              }
              if(enemies[0].frame == 9) {
                swordEffect.action = 1;
                swordEffect.frame = 0;
                swordEffect.advance(graphics, heroes[0].posX - 5, heroes[0].posY - 15);
                heroes[0].setAction((byte)1);
                heroes[0].status = 1;
                return;
              }
              break;
            default:
              break;
          }
    }

    /**
     * Bottom status area: the portrait comes from GameCanvas.activeFighters[index], while vitals
     * and action points use heroes[heroCursor]; action points are left out in state 8.
     */
    private void drawHeroStatus(Graphics graphics, int index) {
        DialogRenderer.drawPortraitFrame(graphics, GameCanvas.activeFighters[index].kind, 20, 240 - GameCanvas.menuHeadImage.getHeight() / 3 - 8);
        DialogRenderer.drawVitals(graphics, heroes[heroCursor], 100, 190);
        if(battleState != 8) {
          drawActionPoints(graphics, heroCursor);
        }
    }

    /**
     * Plays the death effect at enemy slot 0 and, once advance returns false, clears effectActive
     * and resumes the script; in mode 1 this is what ends the step 13 kill.
     */
    private void drawDeathEffect(Graphics graphics) {
        if(!deathEffect.advance(graphics, leftSlots[0][0], leftSlots[0][1])) {
          effectActive = false;
          battleState = (byte)1;
        }
    }

    /**
     * Plays the cure effect in mode 1 for two paths: hero 0 using an item (status 11) and hero 1
     * healing (hero 1 at status 8). Both draw it at hero 0, build two heal popups at cure frame 2
     * and reveal the second at frame 4; only the item path resumes the script here, while the heal
     * path relies on update's status 8 handling.
     */
    private void drawCureEffect(Graphics graphics) {
        if(mode == 1) {
          if(heroes[0].status == 11) {
            boolean playing = cureEffect.advance(graphics, heroes[0].posX, heroes[0].posY);
            // The popups are rebuilt on each draw where the cure frame reads 2, and
            // createHealPopups starts them hidden, so showHealPopup(0) has to follow at once.
            if(cureEffect.frame == 2) {
              healCount = 2;
              createHealPopups();
              showHealPopup(0);
            } else if(cureEffect.frame == 4) {
              showHealPopup(1);
            }
            if(!playing) {
              heroes[0].setAction((byte)0);
              heroes[0].status = 0;
              battleState = (byte)1;
            }
          }
          if(mode == 1 && heroes[1].status == 8) {
            boolean playing = cureEffect.advance(graphics, heroes[0].posX, heroes[0].posY);
            if(cureEffect.frame == 2) {
              healCount = 2;
              createHealPopups();
              showHealPopup(0);
            } else if(cureEffect.frame == 4) {
              showHealPopup(1);
            }
            if(!playing) {
              heroes[0].setAction((byte)0);
              heroes[0].status = 0;
            }
          }
        }
    }

    /**
     * Number of heroes still flagged alive; the pickers treat a count of 1 as the signal to keep
     * the cursor on the hero it was on.
     */
    private int countAlivePlayers() {
        int count = 0;
        for(int i = 0; i < heroes.length; i++) {
          if(heroes[i].alive) {
            count++;
          }
        }
        return count;
    }

    /**
     * Number of enemies still flagged alive; the enemy picker and the area skill's popup count
     * rely on it.
     */
    private int countLiveEnemies() {
        int count = 0;
        for(int i = 0; i < enemies.length; i++) {
          if(enemies[i].alive) {
            count++;
          }
        }
        return count;
    }

    // Splits the damage evenly over popupCount popups placed at the current target.
    private void createDamagePopups(boolean onHero, int total) {
        // Fresh arrays replace any popups still in flight. popupCount must already be set and
        // above zero, since the split below divides by it.
        popupX = new int[popupCount];
        popupY = new int[popupCount];
        popupFrame = new int[popupCount];
        popupActive = new boolean[popupCount];
        popupValue = new int[popupCount];
        for(int i = 0; i < popupCount; i++) {
          popupActive[i] = false;
          // Integer split: 1000 over 4 popups gives 250 each, and a remainder is dropped, so 100
          // over 3 would show 33 three times.
          popupValue[i] = total / popupCount;
          // onHero places the popups at heroes[cursorIndex], otherwise at enemies[cursorIndex], 10
          // px above the fighter's position; all start hidden until showDamagePopup reveals them.
          if(onHero) {
            popupX[i] = heroes[cursorIndex].posX;
            popupY[i] = heroes[cursorIndex].posY - 10;
          } else {
            popupX[i] = enemies[cursorIndex].posX;
            popupY[i] = enemies[cursorIndex].posY - 10;
          }
        }
    }

    /**
     * Reveals one popup; the null check covers a call after draw has already retired and freed the
     * arrays.
     */
    private void showDamagePopup(int index) {
        if(popupActive != null) {
          popupActive[index] = true;
        }
    }

    /**
     * Builds healCount popups from healValues, 10 px left of and 30 px above hero 0; healCount
     * must not exceed the two entries healValues holds.
     */
    private void createHealPopups() {
        healX = new int[healCount];
        healY = new int[healCount];
        healFrame = new int[healCount];
        healActive = new boolean[healCount];
        healValue = new int[healCount];
        for(int i = 0; i < healCount; i++) {
          healActive[i] = false;
          healValue[i] = healValues[i];
          healX[i] = heroes[0].posX - 10;
          healY[i] = heroes[0].posY - 30;
        }
    }

    private void showHealPopup(int index) {
        if(healActive != null) {
          healActive[index] = true;
        }
    }

    /**
     * Any key press during the QTE counts: the digit equal to qteTarget scores a hit and rolls a
     * new target, and a third hit in a row (qteHits already 2) wins; any other key fails the round
     * like a timeout. Pressing the shown digits 4, 7 and 1 in turn wins, while pressing 4 then 3
     * resets qteHits and counts one failed round.
     */
    private void checkQteKey() {
        if(GameCanvas.isAnyKeyPressed()) {
          if(GameCanvas.pressedDigit() == qteTarget) {
            if(qteHits < 2) {
              qteHits++;
              rollQteKey();
              return;
            }
            // Success hands the finisher to state 2 with hero 0 on action and status 10;
            // drawQteAttack turns status 10 into 8, which update later turns into the step 7 jump.
            qteHits = 0;
            battleState = (byte)2;
            heroes[0].setAction((byte)10);
            heroes[0].status = 10;
            heroes[0].addRage(0);
            return;
          }
          // A miss stops the timer, counts a failed round and lets nextQteRound choose between
          // another try and the help line.
          qteHits = 0;
          waiting = false;
          qteTimer = 0;
          roundCount++;
          nextQteRound();
        }
    }

    /**
     * Picks the next digit from GfxUtil.randomInRange(1, 9); drawQte lays these values out on a
     * three-column grid.
     */
    private void rollQteKey() {
        qteTarget = GfxUtil.randomInRange(1, 9);
    }

    /**
     * One-shot handling of QTE status 10: actors are painted again, hero 0 is kept on action 10
     * and its status becomes 8, so the finisher frames in playHeroHits and update's end-of-skill
     * handling take over.
     */
    private void drawQteAttack(Graphics graphics) {
        if(heroes[0].status == 10) {
          drawActors(graphics);
          heroes[0].setAction((byte)10);
          heroes[0].status = 8;
        }
    }

    /**
     * Starts another QTE round after a failure: past five failed rounds the help line at step 4
     * plays; otherwise the line at step 3 plays and the timer restarts at 0 with waiting set.
     * After that line, showDialog's advance to step 4 resumes state 10, so five failures play the
     * step 3 line five times before update switches to step 4.
     */
    private void nextQteRound() {
        if(roundCount > 5) {
          step = 4;
          battleState = (byte)1;
          return;
        }
        step = 3;
        battleState = (byte)1;
        waiting = true;
        qteTimer = 0;
    }
}
