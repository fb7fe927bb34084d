/*
 * Runs the game's top-level canvas. init loads the resource archive, data tables, font, strings
 * and sprites, then reads the stored stats, settings, player id and ladder state. onAction turns
 * menu commands into pushed fight or rhythm screens, with match settings chosen by mode and
 * difficulty. Between screens it keeps the ladder campaign: ladderRows ranks opponents and the
 * player, applyMove reorders rows after a fight and moves money and score, and nearChallenges,
 * farChallenges and pickBonusTarget offer {id, score, cost} rows the player may challenge.
 * Progress, settings and stats are written as decimal text fields through Event.encode into
 * Storage and read back in the same order with Event.readInt.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds both the loaded resources and the ladder campaign state. Most fields are public or static
 * so the screens it pushes can read and change them, and several statics are adjusted in init to
 * the real screen height.
 */
public final class GameCanvas extends Callback {
   // UI constants and game state fields
   public BitmapFont font;
   public HudRenderer hud;
   /**
    * Opened in init before any record is read; the save methods write through it and then flush.
    */
   private Storage storage;
   /**
    * These flags, together with hint, lastMove and levelUnlocked, form the settings record written
    * by saveSettings.
    */
   public boolean vibrateEnabled = true;
   public boolean muted;
   /**
    * True by default, so with no stored settings the campaign starts from its reset values.
    */
   public boolean newRun = true;
   public boolean sfxEnabled = true;
   /**
    * Menu strings loaded in init from archive keys S0 to S9; loadString falls back to the key
    * itself when an entry is missing.
    */
   public static String titleText;
   public static String ladderText;
   public static String tutorialText;
   public static String optionsText;
   public static String helpText;
   public static String creditsText;
   public static String recordsText;
   public static String quickMatchText;
   public static String menuText;
   public static String quitText;
   /**
    * Page rectangle; init subtracts heightDelta from index 3, so on a 300-pixel-high screen 215
    * becomes 195.
    */
   public static int[] pageBox = new int[]{30, 60, 170, 215};
   /**
    * Anchor of the scroll arrows of the menu pages and of the tutorial text; it moves with heightDelta.
    */
   public static int[] scrollArrowPos = new int[]{120, 285};
   public static int[] selectionColors = new int[]{65280, 0};
   /**
    * Index 1 is replaced by the font height in init; index 0 stays 170.
    */
   public static int[] pageHighlightSize = new int[]{170, 10};
   /**
    * Passed to hud.setLineSpacing in init.
    */
   private int menuLineSpacing = 1;
   /**
    * The panel of the tutorial intro and the text box on it; panelPadding insets the bonus text.
    */
   public static int[] tutorialBoxRect = new int[]{20, 60, 200, 194};
   public static int[] tutorialTextRect = new int[]{30, 70, 170, 174};
   public static int[] panelPadding = new int[]{17, 10};
   /**
    * Soft-key labels, loaded in init; screens compare the label passed to onCommand with them.
    */
   public static String menuCommand;
   public static String quitCommand;
   public static String backCommand;
   public static String okCommand;
   public static String skipCommand;
   /**
    * Command of the messages a finished screen sends back; it differs from every onAction command.
    */
   public static String resultMessage = "e";
   /**
    * GameData.opponentId value for a match against the other playable character.
    */
   public static byte mirrorId = -1;
   public static int topMargin = 0;
   /**
    * Over Button.frameTime it scales the round delay of AppContext states 13 and 14; with the two
    * equal (50 ms, one tick) the wait is twice roundDelay.
    */
   public static int frameRate = 50;
   /**
    * Numerator of HudRenderer's scroll cycles over GameConstants.frameInterval: equal to it, a
    * text of width 40 scrolls in a cycle of 80 frames.
    */
   public static int animationSpeed = 20;
   /**
    * Storage record keys: playerRecordKey holds the player id, fighterRecordKey the fighter's
    * trained stats, stateRecordKey the ladder state and statsRecordKey the match records.
    * settingsRecordKey holds the settings.
    */
   public static String playerRecordKey = "k";
   public static String fighterRecordKey = "i";
   public static String stateRecordKey = "l";
   public static String statsRecordKey = "n";
   private String settingsRecordKey = "m";
   public static String matchAction = "m";
   /**
    * Command strings compared in onAction. matchAction shares its value with settingsRecordKey, but one is
    * a command and the other a record key.
    */
   public static String optionsAction = "o";
   public static String ladderAction = "r";
   public static String trainingAction = "s";
   public static String tutorialAction = "t";
   /**
    * Seeded from the clock, so random choices differ between runs; randomInt draws from it.
    */
   public static Random RANDOM = new Random(System.currentTimeMillis());
   /**
    * Table [0][0] of raw entry F; it feeds the font glyph layout, and its length is passed with
    * extraChars to setCharMap.
    */
   public int[][] glyphTable;
   private ResourceArchive archive = null;
   /**
    * Accented letters and symbols passed to setCharMap in init.
    */
   private String[] extraChars = new String[]{"\u00c4", "\u00e4", "\u00dc", "\u00fc", "\u00d6", "\u00f6", "\u00df", "\u00e8", "\u00c1", "\u00e1", "\u00c9", "\u00e9", "\u00cd", "\u00ed", "\u00d3", "\u00f3", "\u00da", "\u00fa", "\u00d1", "\u00f1", "\u00bf", "\u00a1", "\u00a9"};
   /**
    * Filled by buildCrcTable in init and passed by the recolor loaders to applyPalette.
    */
   public long[] crc32Table = new long[256];
   /**
    * Background scene and two-frame progress bar painted by paintTitle; progressBarHeight caches
    * the bar height for placing it.
    */
   private Animation scene;
   private Animation progressBar;
   private int progressBarHeight;
   /**
    * Text of archive key C0, drawn two font lines above the progress bar.
    */
   private String loadingText;
   public static int[] statLabelPos = new int[]{120, 100};
   public static int[] statValuePos = new int[]{180, 100};
   public static int statRowGap = 7;
   /**
    * Indexes into matchSettings used by onAction for a custom match.
    */
   public static int MINUTES_SLOT = 0;
   public static int ROUNDS_SLOT = 1;
   public static int LEVEL_SLOT = 2;
   public static int ARENA_SLOT = 3;
   /**
    * Custom match choices: slots 0 and 1 are indexes into the minutes and rounds arrays of
    * onAction, slots 2 and 3 are used directly as level and arena.
    */
   public int[] matchSettings = new int[4];
   /**
    * Ladder stage, 0 to 4. It picks the stageOpponents and rankCosts rows and the stageResults
    * entry, and a ladder match derives its arena from it.
    */
   public byte currentStage;
   /**
    * Places gained in the current stage; applyMove sets it from the row reached, and when it
    * equals the stage's opponent count the stage is finished.
    */
   public byte placesClimbed;
   /**
    * When set, onAction takes match time, rounds and level from difficulty and the arena from
    * currentStage; it is checked before quickMatch.
    */
   public static boolean ladderRun;
   /**
    * Index 0 to 2 into the time and rounds arrays of onAction; stored in both the stats and the
    * settings records.
    */
   public byte difficulty = 1;
   /**
    * Ladder board, top row first. Each row is {id, score}, with id a GameData id, EMPTY_ID or the
    * player's id. Created in loadTables with one more row than a stage has opponents.
    */
   public int[][] ladderRows;
   /**
    * Per stage {rank, money}: rank is the player's row plus one and money the balance after the
    * last move.
    */
   public int[][] stageResults = new int[5][2];
   /**
    * Snapshot of stageResults taken by advanceStage when the last stage is cleared; new arrays are
    * made so later stages do not change it.
    */
   public int[][] lastRunResults = new int[5][2];
   /**
    * Balance of the ladder run, reset to 10000 at each new stage and kept at 0 or more by
    * deductMoney; stake is added on the player's own moves and deducted on others'.
    */
   public int money;
   public int stake;
   /**
    * bonusTarget is one {id, score, cost} row chosen by pickBonusTarget; bonusChallenge returns it
    * only while bonusActive is set.
    */
   public boolean bonusActive;
   private int[] bonusTarget = new int[3];
   public static String suffixText = "(1)";
   private Animation loadingAnim;
   private int loadingStep;
   /**
    * Frame order of the loading animation; paintTitle steps through it one entry per call and
    * starts over after the last.
    */
   private int[] loadingFrames = new int[]{0, 1, 2, 3, 4, 5, 4, 4, 2, 1, 0};
   /**
    * Stored in settings; applyMove clears it through setHint(0).
    */
   public int hint;
   /**
    * Once set in init, placeCell, selectCell, paintCurrent and the size getters all delegate to
    * it; their cellSprites branches are only taken while it is null.
    */
   private static Button titleButton;
   /**
    * Three-frame title box border: frame 0 is the left end, frame 1 the repeated middle tile,
    * frame 2 the right end. Its size sets tileWidth and boxHeight.
    */
   private static Animation frameSprite;
   private static int boxTop = 10;
   private int tileCount;
   public int boxHeight;
   private int tileWidth;
   /**
    * Left and right inset of the title box; boxTop is its top.
    */
   private static int boxMargin = 20;
   /**
    * Width of the title cell with id 25, measured once in init.
    */
   public static int digitCellWidth;
   /**
    * Widths used by currentWidth for cells whose cellMap value is 10 to 19, indexed by the last
    * digit: a value of 13 gives 130.
    */
   private final int[] labelWidths = new int[]{38, 78, 114, 130, 56, 54, 114, 116, 78, 128};
   private byte cellIndex;
   private Animation[] cellSprites;
   /**
    * Maps a cell id to a sprite and frame. A value below 40 means sprite value/10, frame value%10,
    * so id 0 (37) is sprite 3 frame 7. A value of 40 or more means sprite 2, frame value - 30, so
    * id 25 (40) is frame 10.
    */
   private final byte[] cellMap = new byte[]{37, 1, 13, 15, 2, 3, 4, 0, 19, 32, 32, 32, 32, 32, 31, 14, 11, 12, 17, 38, 35, 30, 33, 33, 33, 40, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 33, 34, 10, 41, 36, 7};
   public Animation footer;
   /**
    * Set when advanceStage passes the last stage; setNewRun clears it.
    */
   public boolean allCleared;
   /**
    * Ladder score steps: [0] is gained per climb, [1] lost when passed, [2] and [3] are score
    * bands for farChallenges and pickBonusTarget, and [4] is subtracted by applyPenalty.
    */
   private int[] scoreSteps = new int[]{50, 25, 200, 300, 20};
   /**
    * {-1, 0} when no move is recorded. Index 1 becomes 1 when a stage is finished, and 1 or 2 in
    * rollBonus. Saved in settings.
    */
   public int[] lastMove = new int[]{-1, 0};
   /**
    * Id of an empty ladder row. Challenging one costs EMPTY_COST instead of its challengeCost, and
    * its score is listed as 1.
    */
   public static byte EMPTY_ID = -2;
   public static int EMPTY_COST = 5000;
   /**
    * Set once currentStage passes 1; stored and loaded with the settings, and setNewRun does not
    * clear it.
    */
   public boolean levelUnlocked;
   /**
    * Tier count for each of the four unlock slots; pickUnlock raises one at a time up to
    * GameData.tableK.length. Saved in the ladder state.
    */
   public int[] unlockTiers = new int[]{2, 2, 2, 2};
   public int softKeyHeight = 16;
   public int softKeyWidth = 16;
   /**
    * 320 minus the screen height, set in init. It is positive on shorter screens and pulls
    * bottom-anchored layout up.
    */
   public static int heightDelta;
   /**
    * Cost of challenging a ladder row, one row per stage; challengeCost reads the columns from the
    * end.
    */
   public static int[][] rankCosts;
   public static int rowGap = 20;
   /**
    * Checked by onAction after ladderRun; a quick match uses the difficulty settings and arena 2.
    */
   public static boolean quickMatch;
   /**
    * [0] counts wins and [1] losses; gamesPlayed is a separate total that resetCounts keeps.
    */
   public int[] winCounts = new int[2];
   public int gamesPlayed;
   /**
    * Start time and length of the last vibration; vibrate ignores calls until it has run out.
    */
   private long lastVibrate;
   private int vibrateDuration;
   /**
    * Set in init to the footer height.
    */
   public int colorBoxSize;
   public Animation tableSprite;

   /**
    * init runs first, so the first GameScreen, created with no event, finds the fonts, strings and
    * sprites already loaded.
    */
   public GameCanvas(int id, Host host) {
      super(id, host);
      this.init();
      this.pushScreen(new GameScreen(this, null), false);
   }

   /**
    * Only events of type 2 are passed on through forward; others are dropped here.
    */
   public final void onMessage(Event event) {
      if(event.type == 2) {
         this.forward(event);
      }

   }

   /**
    * Options and ladder commands both open a GameScreen built from the event. matchAction,
    * tutorialAction and trainingAction start play, and any other command does nothing.
    */
   public final void onAction(Event event) {
      if(!event.command.equals(optionsAction) && !event.command.equals(ladderAction)) {
         if(event.command.equals(matchAction)) {
            // Match length in minutes; the chosen value times 60 gives seconds, so index 2 gives
            // 300.
            int[] minutes = new int[]{1, 3, 5};
            int time;
            byte rounds;
            byte level;
            byte arena;
            if(ladderRun) {
               // Difficulty 0 gives 60 seconds, 3 rounds and level 0; difficulty 2 gives 300
               // seconds and 5 rounds.
               time = minutes[this.difficulty] * 60;
               rounds = (new byte[]{3, 3, 5})[this.difficulty];
               level = this.difficulty;
               // currentStage 3 gives arena 2, and currentStage 0 gives 0.
               arena = (byte)((this.currentStage + 1) / 2);
            } else if(quickMatch) {
               time = minutes[this.difficulty] * 60;
               rounds = (new byte[]{3, 3, 5})[this.difficulty];
               level = this.difficulty;
               arena = 2;
            } else {
               // matchSettings is indexed through the static slot constants: 0 time, 1 rounds, 2 level,
               // 3 arena. Slots 0 and 1 must hold 0 to 2.
               time = minutes[this.matchSettings[MINUTES_SLOT]] * 60;
               // Rounds here are {1, 3, 5}, so a custom match can be a single round, unlike the
               // ladder's {3, 3, 5}.
               rounds = (new byte[]{1, 3, 5})[this.matchSettings[ROUNDS_SLOT]];
               level = (byte)this.matchSettings[LEVEL_SLOT];
               arena = (byte)this.matchSettings[ARENA_SLOT];
            }

            // Ladder, quick and custom matches differ only in these arguments. The last two flags
            // are false here, while training sets the first and the tutorial sets the second.
            this.pushScreen(new AppContext("g1", null, null, this, null, null, arena, rounds, time, level, false, false), false);
         } else if(event.command.equals(tutorialAction)) {
            // GameData is reset before the tutorial fight, which uses arena 0, round value 0, 60
            // seconds and GameData.trainingDifficulty.
            GameData.reset();
            this.pushScreen(new AppContext("g1", null, null, this, null, null, (byte)0, (byte)0, 60, GameData.trainingDifficulty, false, true), false);
         } else if(event.command.equals(trainingAction)) {
            int mode;
            // The mode is read from the event. Mode 3 starts a one-round training fight, and any
            // other value opens a RhythmGame with that mode.
            if((mode = event.readInt()) == 3) {
               this.pushScreen(new AppContext("g1", null, null, this, null, null, (byte)0, (byte)1, 60, GameData.trainingDifficulty, true, false), false);
            } else {
               this.pushScreen(new RhythmGame("g2", this, mode), false);
               return;
            }
         }
      } else {
         this.pushScreen(new GameScreen(this, event), false);
      }

   }

   public final void init() {
      // Every later load reads entries from this archive, so it is opened first.
      this.archive = new ResourceArchive("/zz.dat");
      // The glyph table must exist before setCharMap and font.load use it.
      this.glyphTable = parseArray4(this.readRawData("F"))[0][0];
      this.setCharMap(this.extraChars, this.glyphTable.length);
      // Order matters here. loadTables must run before loadState fills ladderRows, and storage must
      // be open before the settings, level and state are read.
      this.loadTables();
      this.font = BitmapFont.getInstance(16);
      this.font.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), new int[]{15314003});

      try {
         // Any exception while loading the glyph image is swallowed and init continues.
         this.font.load(null, false, this.archive.readEntry("901.png"), this.glyphTable, 14, 1);
      } catch (Exception ignored) {
      }

      // The menu highlight is one text line high.
      pageHighlightSize[1] = this.font.getHeight();
      // On a 300-pixel-high screen heightDelta is 20, so the scroll arrows move from 285 to 265
      // and the page bottom from 215 to 195.
      heightDelta = 320 - this.getHeight();
      Animation.setScreenSize(this.getWidth(), this.getHeight());
      scrollArrowPos[1] -= heightDelta;
      pageBox[3] -= heightDelta;
      // HudRenderer gets the canvas resources before its instance is made at the screen width; the
      // selection colors and line spacing then go to that instance.
      HudRenderer.setResources(this);
      this.hud = HudRenderer.getInstance(this.font, this.getWidth());
      this.hud.setSelectionColor(selectionColors[0], selectionColors[1], 19799);
      this.hud.setLineSpacing(this.menuLineSpacing);
      // Storage must be open before loadStats, loadSettings, loadPlayerId and loadState below.
      this.storage = Storage.open((byte)0);
      this.buildCrcTable();
      tutorialText = this.loadString("S4");
      titleText = this.loadString("S0");
      ladderText = this.loadString("S3");
      helpText = this.loadString("S2");
      optionsText = this.loadString("S1");
      creditsText = this.loadString("S5");
      recordsText = this.loadString("S6");
      quickMatchText = this.loadString("S7");
      menuText = this.loadString("S8");
      quitText = this.loadString("S9");
      // menuCommand and quitCommand are the same strings as menuText and quitText.
      menuCommand = menuText;
      quitCommand = quitText;
      backCommand = this.loadString("L0");
      okCommand = this.loadString("L1");
      skipCommand = this.loadString("L2");
      this.scene = this.loadSprite("014");
      // Frame 0 is the empty bar and frame 1 the fill that paintTitle clips by progress.
      this.progressBar = this.loadSpriteSized("007", 1, 2);
      this.progressBarHeight = this.progressBar.height;
      // Buttons need the canvas before titleButton is created from animation 900.
      Button.setCanvas(this);
      titleButton = new Button("900", new String[]{"900"}, "title", (byte)0, (byte)0, false, true);
      frameSprite = this.loadSpriteSized("006", 3, 1);
      this.tileWidth = frameSprite.width;
      this.boxHeight = frameSprite.height;
      // Number of border tiles across the title box: on a 240-pixel screen with 20-pixel tiles,
      // (240 - 40) / 20 gives 10.
      this.tileCount = (this.getWidth() - boxMargin * 2) / this.tileWidth;
      this.footer = this.loadSprite("005");
      // The unlock swatch is as tall as the footer, so its border reaches the frame bottom.
      this.colorBoxSize = this.footerHeight();
      this.tableSprite = this.loadSprite("024");
      // digitCellWidth is static, so the title is laid out and measured only once per run. titleButton
      // was just created, so the cell methods delegate to it.
      if(digitCellWidth == 0) {
         // Id 25 is shown and its width is kept in digitCellWidth.
         this.showTitleCell((byte)25);
         digitCellWidth = this.currentWidth();
      }

      this.loadingText = this.loadString("C0");
      // The stats record also holds difficulty, so the settings are read after it and win.
      this.loadStats();
      this.loadSettings();
      // setNewRun(true) resets progress, but loadPlayerId and loadState run afterwards, so a stored
      // record replaces the reset values.
      if(this.newRun) {
         this.setNewRun(this.newRun);
      }

      this.loadPlayerId();
      this.loadState();
      int index;
      // Opponent names come from keys N0 upward and boxer names from N32 upward, one per array
      // slot.
      for(index = 0; index < GameData.opponentNames.length; ++index) {
         GameData.opponentNames[index] = this.loadString("N" + index);
      }

      for(index = 0; index < GameData.boxerNames.length; ++index) {
         GameData.boxerNames[index] = this.loadString("N" + (32 + index));
      }

      this.loadingAnim = this.loadSpriteSized("008", 3, 2);
   }

   /**
    * Writes through storage without flushing; savePlayerId flushes after it.
    */
   public final void saveInt(String key, int value) {
      this.storage.writeInt(key, value);
   }

   /**
    * Also writes without flushing; each save method here calls flushStorage after it.
    */
   public final void saveBytes(String key, byte[] data) {
      this.storage.writeBytes(key, data);
   }

   public final void flushStorage() {
      this.storage.flush();
   }

   public final void setNewRun(boolean active) {
      // Saved at once. Turning it on also resets the run: stage 0, placesClimbed 0, money 10000,
      // stats restored, sound unmuted and vibration on.
      this.newRun = active;
      this.saveSettings();
      if(active) {
         this.placesClimbed = 0;
         this.money = 10000;
         this.currentStage = 0;
         // Trained stats go back to their starting values.
         this.restoreStats();
         this.allCleared = false;
         this.hint = 0;
         if(this.muted) {
            this.muted = false;
            // Sound is turned back on both in the flag and in SoundPlayer.
            SoundPlayer.setEnabled(!this.muted);
         }

         this.vibrateEnabled = true;
      }

   }

   /**
    * Saved to settings at once.
    */
   public final void setSfxEnabled(boolean enabled) {
      this.sfxEnabled = enabled;
      this.saveSettings();
   }

   /**
    * Rebuilds the board for the current stage with scores of 0, clears the bonus and lastMove,
    * then writes both the ladder state and the player's fighter stats. setLastMove saves the
    * settings too.
    */
   public final void resetGame() {
      this.fillBoardRows();
      this.bonusActive = false;
      this.setLastMove(new int[]{-1, 0});
      this.saveState();
      this.saveFighterStats();
   }

   /**
    * y and height are not used: the footer is always drawn flush with the bottom edge.
    */
   public final void paintFooter(Graphics graphics, int y, int height) {
      this.footer.setPosition(0, this.getHeight() - this.footer.height);
      this.footer.paint(graphics);
   }

   /**
    * The footer is drawn once when either label is given. Left text sits 2 pixels from the left
    * edge and right text ends 2 pixels from the right edge, both on the bottom text line.
    */
   public final void paintLabels(Graphics graphics, String left, String right) {
      if(right != null || left != null) {
         this.paintFooter(graphics, this.getHeight() - this.softKeyHeight, this.softKeyHeight);
      }

      if(left != null) {
         this.font.draw(graphics, left, 2, this.getHeight() - this.font.getHeight());
      }

      if(right != null) {
         this.font.draw(graphics, right, this.getWidth() - this.font.stringWidth(right) - 2, this.getHeight() - this.font.getHeight());
      }

   }

   /**
    * progress is a percentage: with a 120-pixel bar, 50 fills the first 60 pixels. Each call also
    * advances the loading animation by one frame, so it moves only as often as the title is
    * painted.
    */
   public final void paintTitle(Graphics graphics, int progress) {
      this.scene.setPosition((this.getWidth() - this.scene.width) / 2, this.getHeight() / 2);
      this.scene.paint(graphics);
      // The bar sits 11 pixels above the bottom edge, and the loading text two font lines above
      // the bar.
      int barY = this.getHeight() - 11 - this.progressBarHeight;

      for(int layer = 0; layer < 2; ++layer) {
         this.progressBar.setFrame(layer);
         this.progressBar.setPosition((this.getWidth() - this.progressBar.width) / 2, barY);
         if(layer == 0) {
            this.progressBar.paint(graphics);
         } else {
            this.progressBar.paintRegion(graphics, 0, 0, progress * this.progressBar.width / 100, this.progressBar.height);
         }
      }

      this.font.draw(graphics, this.loadingText, (this.getWidth() - this.font.stringWidth(this.loadingText)) / 2, barY - this.font.getHeight() * 2);
      int nextFrame;
      // With 11 entries the step runs from 0 to 10 and then back to 0.
      if(this.loadingStep >= this.loadingFrames.length - 1) {
         nextFrame = 0;
      } else {
         nextFrame = this.loadingStep + 1;
      }

      this.loadingStep = nextFrame;
      this.loadingAnim.setFrame(this.loadingFrames[this.loadingStep]);
      // The loading animation sits on top of the scene and overlaps it by 7 pixels.
      this.loadingAnim.setPosition((this.getWidth() - this.loadingAnim.width) / 2, this.scene.y - this.loadingAnim.height + 7);
      this.loadingAnim.paint(graphics);
   }

   /**
    * Reads entry key + '#' as UTF-8. A missing entry returns the key itself. If decoding throws,
    * text keeps its initial literal and the key is returned too; otherwise the text passes through
    * decodeText.
    */
   public final String loadString(String key) {
      String text = "";
      String encoding = "UTF-8";
      byte[] data;
      if((data = this.archive.readEntry(key + "#")) == null) {
         return key;
      } else {
         try {
            text = new String(data, encoding);
         } catch (Exception ignored) {
         }

         return text != ""?this.decodeText(text):key;
      }
   }

   /**
    * The prefix variants use prefix + name as the full entry name, while loadSpriteSized and
    * loadSprite add .png. The forms with columns and rows pass that frame grid to
    * Animation.fromBytes.
    */
   public final Animation loadSpriteFrom(String prefix, String name, int columns, int rows) {
      return Animation.fromBytes(this.archive.readEntry(prefix + name), columns, rows);
   }

   public final Animation loadSpriteParts(String prefix, String name) {
      return Animation.fromBytes(this.archive.readEntry(prefix + name));
   }

   public final Animation loadSpriteSized(String name, int columns, int rows) {
      return Animation.fromBytes(this.archive.readEntry(name + ".png"), columns, rows);
   }

   public final Animation loadSprite(String name) {
      return Animation.fromBytes(this.archive.readEntry(name + ".png"));
   }

   /**
    * The image is recolored only when keys and colors are both given; thresholds must then have
    * one row per key, like colors.
    */
   public final Animation loadRecoloredSprite(String prefix, String name, int columns, int rows, byte[] keys, int[][] colors, int[][] thresholds) {
      byte[] data;
      if(keys != null && colors != null) {
         data = this.applyPalette(this.archive.readEntry(prefix + name), this.crc32Table, keys, colors, thresholds);
      } else {
         data = this.archive.readEntry(prefix + name);
      }

      return Animation.fromBytes(data, columns, rows);
   }

   public final Animation loadRecoloredSpriteAuto(String prefix, String name, byte[] keys, int[][] colors, int[][] thresholds) {
      byte[] data;
      if(keys != null && colors != null) {
         data = this.applyPalette(this.archive.readEntry(prefix + name), this.crc32Table, keys, colors, thresholds);
      } else {
         data = this.archive.readEntry(prefix + name);
      }

      return Animation.fromBytes(data);
   }

   // CRC-32 lookup table for rewriting PNG chunk checksums
   public final void buildCrcTable() {
      // Must run before any recolored sprite is loaded, because applyPalette reads this table from
      // crc32Table.
      for(int entry = 0; entry < 256; ++entry) {
         // Each entry starts as its index and is shifted right eight times, XOR-ing the reflected
         // polynomial 0xEDB88320 whenever the low bit is 1. This is the CRC-32 table used by PNG.
         this.crc32Table[entry] = (long)entry;

         for(int bit = 0; bit < 8; ++bit) {
            if((this.crc32Table[entry] & 1L) == 1L) {
               this.crc32Table[entry] = 0xedb88320L ^ this.crc32Table[entry] >> 1;
            } else {
               this.crc32Table[entry] >>= 1;
            }
         }
      }

   }

   // Recolors the PLTE chunk of a PNG and updates its CRC
   public final byte[] applyPalette(byte[] data, long[] crcTable, byte[] keys, int[][] colors, int[][] thresholds) {
      // The data array is changed in place and returned. Only the first PLTE chunk is rewritten,
      // and data without one comes back unchanged.
      int pos = 0;

      while(pos < data.length - 4) {
         // Looks for the chunk type bytes P, L, T, E.
         if(data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69) {
            ++pos;
            continue;
         }

         // The chunk length is read from the two bytes before the type, which are the low half of
         // PNG's four-byte length field.
         int chunkLength = this.bytesToInt(new byte[]{data[pos - 2], data[pos - 1]});
         int startIndex = 0;
         int endIndex = 0;
         int blend = 0;

         // Each palette entry is three bytes, red, green and blue. An entry is recolored only when
         // its red byte equals a key and its green and blue bytes are equal.
         for(int entry = 0; entry < chunkLength / 3; ++entry) {
            int key = 0;

            while(key < keys.length) {
               if(data[pos + 4 + entry * 3 + 0] != keys[key] || data[pos + 4 + entry * 3 + 1] != data[pos + 4 + entry * 3 + 2]) {
                  ++key;
                  continue;
               }

               int lower = 0;
               int upper = 0;
               // Grey level as a percentage: green 255 gives 100, and 128 gives 50.
               int level = this.toUnsigned(data[pos + 4 + entry * 3 + 1]) * 100 / 255;

               // lower ends as the last threshold below level and upper as the next one, capped at
               // the last. With thresholds {0, 50, 100} and level 75, lower is 1 and upper is 2;
               // with level 0 both stay 0.
               for(int step = 0; step < thresholds[key].length; ++step) {
                  if(level > thresholds[key][step]) {
                     lower = step;
                     upper = Math.min(thresholds[key].length - 1, step + 1);
                  }
               }

               for(int channel = 0; channel < 3; ++channel) {
                  int from = colors[key][lower] >> (2 - channel) * 8 & 255;
                  int to = colors[key][upper] >> (2 - channel) * 8 & 255;
                  // Equal thresholds, as when no threshold is below level, copy colors[key][lower]
                  // exactly.
                  if(thresholds[key][upper] == thresholds[key][lower]) {
                     data[pos + 4 + entry * 3 + channel] = (byte)from;
                  } else {
                     // Otherwise each channel runs upward from the smaller of the two colors by
                     // the level's share of the band: from 40 and to 200, level 75 in a 50 to 100
                     // band gives 40 + 160 * 25 / 50 = 120.
                     data[pos + 4 + entry * 3 + channel] = (byte)(Math.min(from, to) + Math.abs(from - to) * (level - thresholds[key][lower]) / (thresholds[key][upper] - thresholds[key][lower]));
                  }
               }
               // Later keys are not tried once an entry has been recolored.
               break;
            }
         }

         // CRC-32 over the four type bytes and the chunk data, started and finished with all bits
         // set as PNG requires, then stored big-endian right after the data.
         long crc = 4294967295L;

         for(int offset = 0; offset < chunkLength + 4; ++offset) {
            crc = crcTable[(int)((crc ^ (long)data[pos + offset]) & 255L)] ^ crc >> 8;
         }

         long checksum = crc ^ 4294967295L;

         for(int offset = 0; offset < 4; ++offset) {
            data[pos + 4 + chunkLength + offset] = (byte)((int)(checksum >> (3 - offset) * 8 & 255L));
         }
         break;
      }

      return data;
   }

   public final int toUnsigned(byte value) {
      // Maps -1 to 255 and -128 to 128; values of 0 or more are returned as they are.
      return value < 0?value + 256:value;
   }

   /**
    * Big-endian: {1, 2} gives 258. More than four bytes overflow the int.
    */
   public final int bytesToInt(byte[] data) {
      int result = 0;

      for(int index = 0; index < data.length; ++index) {
         result |= (data[index] & 255) << (data.length - 1 - index) * 8;
      }

      return result;
   }

   /**
    * Nulls the elements of an object array, going into nested arrays first. A primitive array
    * fails the cast and is left as it is. A null element ends the walk, so later elements stay in
    * place.
    */
   public static final void releaseArray(Object value) {
      if(value == null) {
         return;
      }

      if(value.getClass().isArray()) {
         try {
            Object[] items = (Object[])value;

            for(int index = 0; index < items.length; ++index) {
               if(!(items[index] instanceof Object)) {
                  return;
               }

               if(items[index].getClass().isArray()) {
                  releaseArray(items[index]);
               }

               items[index] = null;
            }
         } catch (ClassCastException ignored) {
            return;
         }
      }

   }

   /**
    * Releases and clears each non-null sprite; the array itself must not be null.
    */
   public static final void releaseSpriteArray(Animation[] sprites) {
      for(int index = 0; index < sprites.length; ++index) {
         if(sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
         }
      }

   }

   /**
    * Unsigned big-endian 16-bit value: (1, 0) gives 256 and (-1, -1) gives 65535.
    */
   public static final int shortFrom(byte high, byte low) {
      return (high & 255) << 8 | low & 255;
   }

   /**
    * Layout: a two-byte count for each level, then two-byte values, all big-endian. Returns null
    * for null or empty data.
    */
   public static final int[][][][] parseArray4(byte[] data) {
      int[][][][] result = null;
      if(data != null && data.length > 0) {
         int pos = 0;
         result = new int[shortFrom(data[0], data[1])][][][];
         pos += 2;

         for(int a = 0; a < result.length; ++a) {
            result[a] = new int[shortFrom(data[pos], data[pos + 1])][][];
            pos += 2;

            for(int b = 0; b < result[a].length; ++b) {
               result[a][b] = new int[shortFrom(data[pos], data[pos + 1])][];
               pos += 2;

               for(int c = 0; c < result[a][b].length; ++c) {
                  result[a][b][c] = new int[shortFrom(data[pos], data[pos + 1])];
                  pos += 2;

                  for(int d = 0; d < result[a][b][c].length; ++d) {
                     // The short casts make the values signed 16-bit: bytes 0xFF, 0xFE give -2.
                     result[a][b][c][d] = (short)((data[pos] & 255) << 8) | (short)(data[pos + 1] & 255);
                     pos += 2;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Same layout as parseArray4, but each value takes four bytes and is a full signed int.
    */
   public static final int[][][][] parseArray4Int(byte[] data) {
      int[][][][] result = null;
      if(data != null && data.length > 0) {
         int pos = 0;
         result = new int[shortFrom(data[0], data[1])][][][];
         pos += 2;

         for(int a = 0; a < result.length; ++a) {
            result[a] = new int[shortFrom(data[pos], data[pos + 1])][][];
            pos += 2;

            for(int b = 0; b < result[a].length; ++b) {
               result[a][b] = new int[shortFrom(data[pos], data[pos + 1])][];
               pos += 2;

               for(int c = 0; c < result[a][b].length; ++c) {
                  result[a][b][c] = new int[shortFrom(data[pos], data[pos + 1])];
                  pos += 2;

                  for(int d = 0; d < result[a][b][c].length; ++d) {
                     result[a][b][c][d] = (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
                     pos += 4;
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Raw tables are stored as _ + name + #, so F, C, M and A read _F#, _C#, _M# and _A#.
    */
   public final byte[] readRawData(String name) {
      return this.archive.readEntry("_" + name + "#");
   }

   /**
    * Gives 0 to bound - 1, because Math.abs turns negative remainders positive. bound must be
    * above 0.
    */
   public static final int randomInt(int bound) {
      return Math.abs(RANDOM.nextInt() % bound);
   }

   public final int footerHeight() {
      return this.footer.height;
   }

   /**
    * Centers the selected cell horizontally and within the title box vertically: a 100-pixel cell
    * on a 240-pixel screen goes to x 70.
    */
   public final void showTitleCell(byte id) {
      this.selectCell(id);
      this.placeCell((this.getWidth() - this.currentWidth()) / 2, boxTop + (this.boxHeight - this.currentHeight()) / 2);
   }

   /**
    * Positions the sprite that paintCurrent will draw for the current cell.
    */
   public final void placeCell(int x, int y) {
      if(titleButton != null) {
         titleButton.setPosition(x, y);
      } else if(this.cellIndex == 39) {
         this.cellSprites[2].setPosition(x, y);
      } else if(this.cellMap[this.cellIndex] < 40) {
         this.cellSprites[this.cellMap[this.cellIndex] / 10].setPosition(x, y);
      } else {
         this.cellSprites[2].setPosition(x, y);
      }

   }

   /**
    * Id 39 only sets sprite 2 to frame 10 and leaves cellIndex unchanged. Other ids become
    * cellIndex and set the mapped sprite frame through cellMap.
    */
   public final void selectCell(byte id) {
      if(titleButton != null) {
         titleButton.setAnimation(id, (byte)0, (byte)0);
      } else if(id == 39) {
         this.cellSprites[2].setFrame(10);
      } else {
         this.cellIndex = id;
         if(this.cellMap[this.cellIndex] < 40) {
            this.cellSprites[this.cellMap[this.cellIndex] / 10].setFrame(this.cellMap[this.cellIndex] % 10);
         } else {
            this.cellSprites[2].setFrame(this.cellMap[this.cellIndex] - 20 - 10);
         }

      }
   }

   /**
    * Ids 9 to 13 map to sprite 3 frame 2. That sprite is drawn 5 pixels to the left and moved
    * back, and sprite 2 is drawn beside it with frame id - 8, so id 11 shows frame 3.
    */
   public final void paintCurrent(Graphics graphics) {
      if(titleButton != null) {
         titleButton.paint(graphics);
      } else {
         if(this.cellMap[this.cellIndex] < 40) {
            if(this.cellIndex >= 9 && this.cellIndex < 14) {
               this.cellSprites[this.cellMap[this.cellIndex] / 10].setPosition(this.cellSprites[this.cellMap[this.cellIndex] / 10].x - 5, this.cellSprites[this.cellMap[this.cellIndex] / 10].y);
               this.cellSprites[this.cellMap[this.cellIndex] / 10].paint(graphics);
               this.cellSprites[this.cellMap[this.cellIndex] / 10].setPosition(this.cellSprites[this.cellMap[this.cellIndex] / 10].x + 5, this.cellSprites[this.cellMap[this.cellIndex] / 10].y);
               this.cellSprites[2].setFrame(this.cellIndex - 9 + 1);
               // Sprite 2 starts 28 pixels right of the main sprite's centre and is centred on it
               // vertically.
               this.cellSprites[2].setPosition(this.cellSprites[this.cellMap[this.cellIndex] / 10].x + this.cellSprites[this.cellMap[this.cellIndex] / 10].width / 2 + 23 + 5, this.cellSprites[this.cellMap[this.cellIndex] / 10].y + this.cellSprites[this.cellMap[this.cellIndex] / 10].height / 2 - this.cellSprites[2].height / 2);
               this.cellSprites[2].paint(graphics);
            } else {
               this.cellSprites[this.cellMap[this.cellIndex] / 10].paint(graphics);
            }
         } else {
            this.cellSprites[2].paint(graphics);
         }

      }
   }

   /**
    * Draws the left end, tiles 1 to tileCount - 1 of the middle frame, and the right end aligned
    * to the right margin, then the current cell on top. Without frameSprite, a round HUD panel
    * inset by the border width fills the box.
    */
   public final void paintTitleBox(Graphics graphics) {
      if(frameSprite != null) {
         frameSprite.setFrame(0);
         frameSprite.setPosition(boxMargin, boxTop);
         frameSprite.paint(graphics);
         frameSprite.setFrame(1);

         for(int tile = 1; tile < this.tileCount; ++tile) {
            frameSprite.setPosition(boxMargin + this.tileWidth * tile, boxTop);
            frameSprite.paint(graphics);
         }

         frameSprite.setFrame(2);
         frameSprite.setPosition(this.getWidth() - boxMargin - this.tileWidth, boxTop);
         frameSprite.paint(graphics);
      } else {
         int[] area = new int[]{boxMargin + HudRenderer.borderColors.length, boxTop + HudRenderer.borderColors.length, this.getWidth() - boxMargin * 2 - HudRenderer.borderColors.length * 2, this.boxHeight - HudRenderer.borderColors.length * 2};
         this.hud.drawRoundPanel(graphics, area);
      }

      this.paintCurrent(graphics);
   }

   /**
    * Paints only the current cell, without the box.
    */
   public final void paintAll(Graphics graphics) {
      this.paintCurrent(graphics);
   }

   /**
    * Height of the sprite that would be painted for the current cell.
    */
   public final int currentHeight() {
      if(titleButton != null) {
         return titleButton.getHeight();
      } else {
         return this.cellMap[this.cellIndex] < 40?this.cellSprites[this.cellMap[this.cellIndex] / 10].height:this.cellSprites[2].height;
      }
   }

   /**
    * Ids 9 to 13 count the main sprite, the 5-pixel gap and sprite 2, matching paintCurrent;
    * cellMap values 10 to 19 use labelWidths instead of a sprite width.
    */
   public final int currentWidth() {
      if(titleButton != null) {
         return titleButton.getWidth();
      } else if(this.cellIndex >= 9 && this.cellIndex < 14) {
         return this.cellSprites[this.cellMap[9] / 10].width + 5 + this.cellSprites[2].width;
      } else if(this.cellMap[this.cellIndex] / 10 == 1) {
         return this.labelWidths[this.cellMap[this.cellIndex] % 10];
      } else {
         return this.cellMap[this.cellIndex] < 40?this.cellSprites[this.cellMap[this.cellIndex] / 10].width:this.cellSprites[2].width;
      }
   }

   public final void advanceStage() {
      // Stages run from 0 to 4. After the last one the counter wraps to 0, allCleared is set, and
      // stageResults is copied into fresh lastRunResults arrays.
      if(this.currentStage < 4) {
         ++this.currentStage;
         this.placesClimbed = 0;
         this.money = 10000;
      } else {
         this.allCleared = true;
         this.currentStage = 0;
         this.placesClimbed = 0;
         this.money = 10000;

         for(int level = 0; level < this.stageResults.length; ++level) {
            this.lastRunResults[level] = new int[]{this.stageResults[level][0], this.stageResults[level][1]};
         }

         this.setLastMove(new int[]{-1, 0});
      }

      // levelUnlocked turns on when the new stage is 2 or higher and is left alone otherwise.
      if(this.currentStage > 1) {
         this.levelUnlocked = true;
      }

   }

   /**
    * Copies the starting tables over the live ones element by element, so fighterStats and tableW
    * keep their own arrays.
    */
   public final void restoreStats() {
      int row;
      // startingStats and tableV hold the starting values and must match fighterStats and tableW in shape.
      for(row = 0; row < GameData.fighterStats.length; ++row) {
         for(int column = 0; column < GameData.fighterStats[row].length; ++column) {
            GameData.fighterStats[row][column] = GameData.startingStats[row][column];
         }
      }

      for(row = 0; row < GameData.tableW.length; ++row) {
         for(int column = 0; column < GameData.tableW[row].length; ++column) {
            GameData.tableW[row][column] = GameData.tableV[row][column];
         }
      }

   }

   public final void saveState() {
      // Field count and order must match loadState exactly: ladderRows cells, stageResults cells,
      // bonusTarget, placesClimbed, currentStage, bonusActive, money, then unlockTiers. With 5 ladder
      // rows that is 10 + 10 + 3 + 4 + 4 = 31 fields, each stored as decimal text.
      byte[][] fields = new byte[this.ladderRows.length * this.ladderRows[0].length + this.stageResults.length * this.stageResults[0].length + this.bonusTarget.length + 4 + this.unlockTiers.length][];
      int index = 0;

      int row;
      int column;
      for(row = 0; row < this.ladderRows.length; ++row) {
         for(column = 0; column < this.ladderRows[row].length; ++column) {
            fields[index++] = String.valueOf(this.ladderRows[row][column]).getBytes();
         }
      }

      for(row = 0; row < this.stageResults.length; ++row) {
         for(column = 0; column < this.stageResults[row].length; ++column) {
            fields[index++] = String.valueOf(this.stageResults[row][column]).getBytes();
         }
      }

      for(row = 0; row < this.bonusTarget.length; ++row) {
         fields[index++] = String.valueOf(this.bonusTarget[row]).getBytes();
      }

      fields[index++] = String.valueOf(this.placesClimbed).getBytes();
      fields[index++] = String.valueOf(this.currentStage).getBytes();
      fields[index++] = String.valueOf(this.bonusActive?1:0).getBytes();
      fields[index++] = String.valueOf(this.money).getBytes();

      for(row = 0; row < this.unlockTiers.length; ++row) {
         fields[index++] = String.valueOf(this.unlockTiers[row]).getBytes();
      }

      this.saveBytes(stateRecordKey, Event.encode(fields));
      this.flushStorage();
   }

   public final void loadState() {
      try {
         // Any failure, including a missing record, lands in the catch, which writes the current
         // values as a new record; fields read before the failure keep their loaded values.
         Event record = new Event(2, "", this.storage.readBytes(stateRecordKey, false), null);

         int row;
         int column;
         for(row = 0; row < this.ladderRows.length; ++row) {
            for(column = 0; column < this.ladderRows[row].length; ++column) {
               this.ladderRows[row][column] = record.readInt();
            }
         }

         for(row = 0; row < this.stageResults.length; ++row) {
            for(column = 0; column < this.stageResults[row].length; ++column) {
               this.stageResults[row][column] = record.readInt();
            }
         }

         for(row = 0; row < this.bonusTarget.length; ++row) {
            this.bonusTarget[row] = record.readInt();
         }

         this.placesClimbed = (byte)record.readInt();
         this.currentStage = (byte)record.readInt();
         this.bonusActive = record.readInt() == 1;
         this.money = record.readInt();

         for(row = 0; row < this.unlockTiers.length; ++row) {
            this.unlockTiers[row] = record.readInt();
         }
      } catch (Exception e) {
         this.saveState();
      }

   }

   public final void saveFighterStats() {
      // Only the player's row is stored, at index playerId - 100, so playerId
      // must be at least 100. Every row is taken to be as long as row 0.
      byte[][] fields = new byte[GameData.fighterStats[0].length + GameData.tableW[0].length][];

      // The fields hold the player's fighterStats row first, then the player's tableW row.
      for(int index = 0; index < fields.length; ++index) {
         if(index < GameData.fighterStats[0].length) {
            fields[index] = String.valueOf(GameData.fighterStats[GameData.playerId - 100][index]).getBytes();
         } else {
            fields[index] = String.valueOf(GameData.tableW[GameData.playerId - 100][index - GameData.fighterStats[0].length]).getBytes();
         }
      }

      this.saveBytes(fighterRecordKey, Event.encode(fields));
      this.flushStorage();
   }

   public final void loadFighterStats() {
      // There is no fallback here: a missing or short record throws to the caller. Each value is
      // stored back as a byte.
      Event record = new Event(2, "", this.storage.readBytes(fighterRecordKey, false), null);

      int index;
      for(index = 0; index < GameData.fighterStats[0].length; ++index) {
         GameData.fighterStats[GameData.playerId - 100][index] = (byte)record.readInt();
      }

      for(index = 0; index < GameData.tableW[0].length; ++index) {
         GameData.tableW[GameData.playerId - 100][index] = (byte)record.readInt();
      }

   }

   /**
    * The player id is stored as a plain int under playerRecordKey.
    */
   public final void savePlayerId() {
      this.saveInt(playerRecordKey, GameData.playerId);
      this.flushStorage();
   }

   public final void loadPlayerId() {
      int stored;
      // Integer.MIN_VALUE means no stored value and yields player id 100. The byte cast wraps anything
      // outside -128 to 127.
      GameData.playerId = (byte)((stored = this.storage.readInt(playerRecordKey)) == Integer.MIN_VALUE?100:stored);
   }

   public final void saveSettings() {
      // Nine fields, in the order loadSettings reads them.
      byte[][] fields = new byte[9][];
      int index = 0;
      fields[0] = String.valueOf(this.difficulty).getBytes();
      fields[1] = String.valueOf(this.newRun?1:0).getBytes();
      fields[2] = String.valueOf(this.sfxEnabled?1:0).getBytes();
      fields[3] = String.valueOf(this.vibrateEnabled?1:0).getBytes();
      fields[4] = String.valueOf(this.muted?1:0).getBytes();
      fields[5] = String.valueOf(this.hint).getBytes();
      fields[6] = String.valueOf(this.lastMove[0]).getBytes();
      fields[7] = String.valueOf(this.lastMove[1]).getBytes();
      fields[8] = String.valueOf(this.levelUnlocked?1:0).getBytes();
      this.saveBytes(this.settingsRecordKey, Event.encode(fields));
      this.flushStorage();
   }

   public final void loadSettings() {
      try {
         Event record = new Event(2, "", this.storage.readBytes(this.settingsRecordKey, false), null);
         // Read in saveSettings order, and muted is applied to SoundPlayer right away. On any
         // failure the current values are saved instead.
         this.difficulty = (byte)record.readInt();
         this.newRun = record.readInt() == 1;
         this.sfxEnabled = record.readInt() == 1;
         this.vibrateEnabled = record.readInt() == 1;
         this.muted = record.readInt() == 1;
         SoundPlayer.setEnabled(!this.muted);
         this.hint = record.readInt();
         this.lastMove[0] = record.readInt();
         this.lastMove[1] = record.readInt();
         this.levelUnlocked = record.readInt() == 1;
      } catch (Exception e) {
         this.saveSettings();
      }

   }

   public final void fillBoardRows() {
      for(int row = 0; row < this.ladderRows.length; ++row) {
         if(row == this.ladderRows.length - 1) {
            this.ladderRows[row][0] = GameData.playerId;
            this.ladderRows[row][1] = 0;
            // The player starts on the last row, so the stage rank becomes the row count: 5 with
            // five rows.
            this.stageResults[this.currentStage][0] = row + 1;
         } else {
            // Rows above the player take stageOpponents[currentStage] in reverse. With {a, b, c, d}
            // and five rows, rows 0-3 get d, c, b, a, and row 4 is the player with score 0. The
            // stage row needs at least ladderRows.length - 1 entries.
            this.ladderRows[row][0] = GameData.stageOpponents[this.currentStage][GameData.stageOpponents[this.currentStage].length - 1 - row];
            this.ladderRows[row][1] = 0;
         }
      }

   }

   /**
    * fromId is the side that moved after a fight and toId the row it challenged. When the
    * challenged row is above, the mover is taken out and reinserted there with fromValue as its
    * score, and the rows between are pushed down by one.
    */
   public final void applyMove(int fromId, int fromValue, int toId, int toValue) {
      int[] moved = new int[3];
      int[] target = new int[3];
      Vector rows = new Vector();

      // If an id is not on the board, its row index stays 0.
      for(int row = 0; row < this.ladderRows.length; ++row) {
         rows.addElement(this.ladderRows[row]);
         if(this.ladderRows[row][0] == toId) {
            target[0] = row;
            target[1] = this.ladderRows[row][0];
            target[2] = toValue;
         } else if(this.ladderRows[row][0] == fromId) {
            moved[0] = row;
            moved[1] = this.ladderRows[row][0];
            moved[2] = fromValue;
         }
      }

      if(target[0] < moved[0]) {
         rows.removeElementAt(moved[0]);
         // With rows A, B, C, D, P and the player challenging B, P moves from row 4 to row 1,
         // giving A, P, B, C, D.
         rows.insertElementAt(new int[]{moved[1], moved[2]}, target[0]);
         rows.copyInto(this.ladderRows);
         rows.removeAllElements();
         // The rank is recomputed from the player's new row.
         this.stageResults[this.currentStage][0] = this.currentRowIndex() + 1;
         this.rollBonus();
         if(fromId == GameData.playerId) {
            this.money += this.stake;
            this.stageResults[this.currentStage][1] = this.money;
            // With 4 opponents in the stage and target row 0, placesClimbed becomes 4, equal
            // to the length, so the stage is complete and the board is rebuilt.
            this.placesClimbed = (byte)(GameData.stageOpponents[this.currentStage].length - target[0]);
            if(this.placesClimbed == GameData.stageOpponents[this.currentStage].length) {
               this.setLastMove(new int[]{this.lastMove[0], 1});
               this.advanceStage();
               this.fillBoardRows();
            }
         } else {
            // Another row passed the player, so placesClimbed drops by one but never below 0.
            this.placesClimbed = (byte)Math.max(0, --this.placesClimbed);
            this.deductMoney(this.stake);
            this.stageResults[this.currentStage][1] = this.money;
         }
      } else if(fromId == GameData.playerId) {
         this.money += this.stake;
         this.stageResults[this.currentStage][1] = this.money;
      } else {
         this.deductMoney(this.stake);
         this.stageResults[this.currentStage][1] = this.money;
      }

      if(fromId == GameData.playerId) {
         // Score changes apply to the player's row in both cases. Climbing from row 4 to row 1
         // adds 50 + 50 * 2 / 2 = 100. Being passed by the same gap subtracts 25 + 25 * 2 / 2 =
         // 50, floored at 0.
         this.ladderRows[this.currentRowIndex()][1] += this.scoreSteps[0] + this.scoreSteps[0] * (moved[0] - target[0] - 1) / 2;
      } else {
         this.ladderRows[this.currentRowIndex()][1] = Math.max(0, this.ladderRows[this.currentRowIndex()][1] - this.scoreSteps[1] - this.scoreSteps[1] * (moved[0] - target[0] - 1) / 2);
      }

      this.bonusActive = false;
      // Bonus chance is 30%, and pickBonusTarget clears it again when the player is on the last
      // row.
      this.bonusActive = randomInt(100) < 30;
      if(this.bonusActive) {
         this.pickBonusTarget();
      }

      this.setHint(0);
      this.saveState();
   }

   /**
    * Returns the raised slot, 0 to 3, or -1 when all four slots hold tableK.length tiers. Random
    * slots are drawn until one below that limit comes up.
    */
   public final byte pickUnlock() {
      boolean allFull = true;

      for(int slot = 0; slot < this.unlockTiers.length; ++slot) {
         if(this.unlockTiers[slot] != GameData.tableK.length) {
            allFull = false;
            break;
         }
      }

      if(!allFull) {
         int slot;
         do {
            slot = randomInt(4);
         } while(this.unlockTiers[slot] > GameData.tableK.length - 1);

         ++this.unlockTiers[slot];
         return (byte)slot;
      } else {
         return -1;
      }
   }

   /**
    * Returns 0 when the id is absent, the same as for the top row.
    */
   public final int indexOfRow(int id) {
      for(int row = 0; row < this.ladderRows.length; ++row) {
         if(id == this.ladderRows[row][0]) {
            return row;
         }
      }

      return 0;
   }

   public final int challengeCost(int id) {
      // Costs are read from the end of the stage's row, so row 0 uses the last column. rankCosts
      // rows must be at least as long as ladderRows.
      return rankCosts[this.currentStage][rankCosts[0].length - 1 - this.indexOfRow(id)];
   }

   /**
    * Lists challenge choices next to the player as {id, score, cost}, with negative costs for rows
    * above and positive costs for rows below. Unless blocked, the array holds 3 entries, or 2 when
    * the player is on one of the last two rows.
    */
   public final int[][] nearChallenges() {
      int[][] hints;
      if(this.ladderRows[this.ladderRows.length - 1][0] != GameData.playerId && this.ladderRows[this.ladderRows.length - 2][0] != GameData.playerId) {
         hints = new int[3][3];
      } else {
         hints = new int[2][3];
      }

      // set when the player cannot afford the row above
      boolean blocked = false;
      int row = 0;

      while(row < this.ladderRows.length) {
         // Stops at the player's row when the row above cannot be afforded. A listed row needs
         // money of at least its challengeCost, and an EMPTY_ID row needs EMPTY_COST.
         if(this.ladderRows[row][0] != GameData.playerId || (this.ladderRows[row - 1][0] == EMPTY_ID || this.money >= this.challengeCost(this.ladderRows[row - 1][0])) && (this.ladderRows[row - 1][0] != EMPTY_ID || this.money >= EMPTY_COST)) {
            ++row;
            continue;
         }

         // When the player is blocked on the last row, nothing can be offered.
         if(row == this.ladderRows.length - 1) {
            return null;
         }

         if(row == this.ladderRows.length - 2) {
            hints = new int[1][3];
         } else {
            hints = new int[2][3];
         }

         blocked = true;
         break;
      }

      for(int current = 0; current < this.ladderRows.length; ++current) {
         if(current > 0) {
            if(this.ladderRows[current][0] == GameData.playerId) {
               if(current < this.ladderRows.length - 1) {
                  // When not blocked, entry 0 is the row directly above and the rest are the rows
                  // below. With five rows and the player on row 2, that is rows 1, 3 and 4.
                  if(!blocked) {
                     if(this.ladderRows[current - 1][0] == EMPTY_ID) {
                        hints[0] = new int[]{this.ladderRows[current - 1][0], 1, -EMPTY_COST};
                     } else {
                        hints[0] = new int[]{this.ladderRows[current - 1][0], this.ladderRows[current - 1][1], -this.challengeCost(this.ladderRows[current - 1][0])};
                     }

                     for(int offset = 0; offset < hints.length - 1; ++offset) {
                        hints[offset + 1] = new int[]{this.ladderRows[current + (offset + 1)][0], this.ladderRows[current + (offset + 1)][1], this.challengeCost(this.ladderRows[current + (offset + 1)][0])};
                     }

                     return hints;
                  }

                  // When blocked, only the rows below are offered.
                  for(int offset = 0; offset < hints.length; ++offset) {
                     hints[offset] = new int[]{this.ladderRows[current + 1 + offset][0], this.ladderRows[current + 1 + offset][1], this.challengeCost(this.ladderRows[current + 1 + offset][0])};
                  }

                  return hints;
               }

               // With the player on the last row, the rows above are listed, nearest first.
               for(int offset = 0; offset < hints.length; ++offset) {
                  if(this.ladderRows[current - offset - 1][0] == EMPTY_ID) {
                     hints[offset] = new int[]{this.ladderRows[current - offset - 1][0], 1, -EMPTY_COST};
                  } else {
                     hints[offset] = new int[]{this.ladderRows[current - offset - 1][0], this.ladderRows[current - offset - 1][1], -this.challengeCost(this.ladderRows[current - offset - 1][0])};
                  }
               }

               return hints;
            }
         } else if(current == 0 && this.ladderRows[current][0] == GameData.playerId) {
            return hints;
         }
      }

      return hints;
   }

   /**
    * Lists {id, score, cost} choices further from the player: rows two or more above, skipping the
    * adjacent one, and up to two rows below. Returns null when nothing is offered, including when
    * the player is on row 0.
    */
   public final int[][] farChallenges() {
      Vector candidates = new Vector();
      if(this.ladderRows[0][0] != GameData.playerId) {
         int start = 0;
         int end = 0;
         int rowIndex = this.currentRowIndex();
         int current = rowIndex;
         int above;
         // Rows looked at above: row - 1 for rows 1 and 2, else 2. From row 3 on, a score below
         // scoreSteps[2] (200) cuts this to 1, and empty rows among those looked at are
         // subtracted. With the player on row 2, only row 0 is considered.
         if((above = Math.min(rowIndex, rowIndex <= 2?current - 1:2)) > 1) {
            if(this.ladderRows[current][1] >= this.scoreSteps[2] && this.ladderRows[current][1] < this.scoreSteps[3]) {
               above = 2;
            } else if(this.ladderRows[current][1] < this.scoreSteps[2]) {
               above = 1;
            }

            int reachable = above;

            for(int offset = 0; offset < above; ++offset) {
               if(this.ladderRows[current - offset - 2][0] == EMPTY_ID) {
                  --reachable;
               }
            }

            above = reachable;
         }

         for(int offset = 0; offset < above; ++offset) {
            // A row above is offered only if it is not empty and the player can pay its
            // challengeCost.
            if(this.ladderRows[current - offset - 2][0] != EMPTY_ID && this.money >= this.challengeCost(this.ladderRows[current - offset - 2][0])) {
               candidates.addElement(new int[]{this.ladderRows[current - offset - 2][0], this.ladderRows[current - offset - 2][1], -this.challengeCost(this.ladderRows[current - offset - 2][0])});
            } else {
               --above;
            }
         }

         // Offers up to two rows below, fewer near the bottom. With 4 opponents and the player on row
         // 3, only row 4 is offered.
         int below = Math.min(GameData.stageOpponents[this.currentStage].length - current, 2);

         for(int offset = 0; offset < below; ++offset) {
            candidates.addElement(new int[]{this.ladderRows[current + offset + 1][0], this.ladderRows[current + offset + 1][1], this.challengeCost(this.ladderRows[current + offset + 1][0])});
         }
      }

      if(candidates.size() == 0) {
         return null;
      } else {
         int[][] result = new int[candidates.size()][3];
         candidates.copyInto(result);
         candidates.removeAllElements();
         return result;
      }
   }

   public final void deductMoney(int amount) {
      // Money never drops below 0: 300 minus 500 leaves 0.
      this.money = Math.max(0, this.money - amount);
   }

   /**
    * Returns 0 when the player is not on the board.
    */
   public final int currentRowIndex() {
      for(int row = 0; row < this.ladderRows.length; ++row) {
         if(this.ladderRows[row][0] == GameData.playerId) {
            return row;
         }
      }

      return 0;
   }

   public final int[] bonusChallenge() {
      // Returns the stored array itself, not a copy.
      return this.bonusActive?this.bonusTarget:null;
   }

   /**
    * Builds candidate rows around the player, skipping the player's row and the rows directly
    * above and below, and keeps one at random as bonusTarget. With five rows, the player on row 2
    * and a score under scoreSteps[2], the candidates are rows 0 and 4.
    */
   public final void pickBonusTarget() {
      int rowIndex = this.currentRowIndex();
      int count = 0;
      if(rowIndex < this.ladderRows.length - 1) {
         int total;
         int row;
         if(rowIndex > 2 && this.ladderRows[rowIndex][1] >= this.scoreSteps[2]) {
            total = 2 + Math.min(2, this.ladderRows.length - 1 - rowIndex);
            if(rowIndex >= this.ladderRows.length - 3) {
               total = 2;
            }

            row = rowIndex - 3;
         } else {
            row = rowIndex - 2;
            if(rowIndex >= this.ladderRows.length - 2) {
               total = 1;
            } else if(rowIndex >= this.ladderRows.length - 3) {
               total = 2;
            } else if(rowIndex == 1) {
               total = Math.min(2, this.ladderRows.length - 1 - rowIndex);
               row = rowIndex + 2;
            } else {
               total = 1 + Math.min(2, this.ladderRows.length - 1 - rowIndex);
            }
         }

         int[][] options = new int[total][3];

         for(int option = 0; option < total; ++option) {
            if(this.ladderRows[row][0] == GameData.playerId) {
               ++row;
            }

            if(row == rowIndex - 1 || row == rowIndex + 1) {
               row = rowIndex + 2;
            }

            // Rows above get a negative cost and rows below a positive one; empty rows use
            // EMPTY_COST and a score of 1.
            if(rowIndex > row) {
               if(this.ladderRows[row][0] == EMPTY_ID) {
                  options[option] = new int[]{this.ladderRows[row][0], 1, -EMPTY_COST};
               } else {
                  options[option] = new int[]{this.ladderRows[row][0], this.ladderRows[row][1], -this.challengeCost(this.ladderRows[row][0])};
               }
            } else if(this.ladderRows[row][0] == EMPTY_ID) {
               options[option] = new int[]{this.ladderRows[row][0], 1, EMPTY_COST};
            } else {
               options[option] = new int[]{this.ladderRows[row][0], this.ladderRows[row][1], this.challengeCost(this.ladderRows[row][0])};
            }

            ++row;
         }

         this.bonusTarget = options[randomInt(options.length)];
      } else {
         this.bonusActive = false;
      }

   }

   /**
    * A call during the previous vibration is ignored: after a 200 ms vibration, a call 100 ms
    * later does nothing.
    */
   public final void vibrate(int duration) {
      if(this.vibrateEnabled && System.currentTimeMillis() - this.lastVibrate > this.vibrateDuration) {
         this.vibrateDuration = duration;
         this.lastVibrate = System.currentTimeMillis();
         Display.getDisplay(super.midlet).vibrate(duration);
      }

   }

   /**
    * Saved to settings at once.
    */
   public final void setHint(int value) {
      this.hint = value;
      this.saveSettings();
   }

   /**
    * Takes scoreSteps[4], which is 20, from the player's row score, floored at 0.
    */
   public final void applyPenalty() {
      this.ladderRows[this.currentRowIndex()][1] = Math.max(0, this.ladderRows[this.currentRowIndex()][1] - this.scoreSteps[4]);
   }

   /**
    * Keeps the array passed in and saves the settings.
    */
   public final void setLastMove(int[] move) {
      this.lastMove = move;
      this.saveSettings();
   }

   /**
    * Acts only when a move is recorded. 80% of the time lastMove[1] is set, to 1 with 30% odds and
    * to 2 otherwise, so 24% and 56% overall. The change is not saved here.
    */
   public final void rollBonus() {
      if(this.lastMove[0] != -1 && randomInt(100) < 80) {
         if(randomInt(100) < 30) {
            this.lastMove[1] = 1;
         } else {
            this.lastMove[1] = 2;
         }
      }

   }

   public final void loadTables() {
      // Tables 0 to 20 of raw entry C fill GameData, except index 16. tableR and byteTable are
      // sized by tableP.
      int[][][][] tables = parseArray4Int(this.readRawData("C"));
      GameData.tableA = tables[0][0];
      GameData.tableB = tables[0][1];
      GameData.tableC = tables[0][2];
      GameData.tableD = tables[0][3];
      GameData.tableE = tables[0][4];
      GameData.tableF = tables[0][5];
      GameData.tableG = tables[0][6];
      GameData.tableH = tables[0][7];
      GameData.tableI = tables[0][8];
      GameData.tableJ = tables[0][9];
      GameData.tableK = tables[0][10];
      GameData.tableL = tables[0][11];
      GameData.tableM = tables[0][12];
      GameData.tableN = tables[0][13];
      GameData.tableP = tables[0][14];
      GameData.tableQ = tables[0][15];
      GameData.startingStats = tables[0][17];
      GameData.fighterStats = tables[0][18];
      GameData.tableV = tables[0][19];
      GameData.tableW = tables[0][20];
      GameData.tableR = new int[GameData.tableP.length][23];
      GameData.byteTable = new byte[GameData.tableP.length][3];
      // tableX is the same array as tableW, so writes through either name are seen by both.
      GameData.tableX = GameData.tableW;
      // The ramps and thresholds pair by index: tableA with tableB, tableC with tableD, and so on.
      GameData.colorRamps = new int[][][]{GameData.tableA, GameData.tableC, GameData.tableE, GameData.tableG, GameData.tableI, GameData.tableK};
      GameData.colorThresholds = new int[][][]{GameData.tableB, GameData.tableD, GameData.tableF, GameData.tableH, GameData.tableJ, GameData.tableL};
      // Raw entry M holds the challenge costs and the opponents of each stage.
      int[][][][] rankTables = parseArray4Int(this.readRawData("M"));
      rankCosts = rankTables[0][0];
      GameData.stageOpponents = rankTables[0][1];
      // One row per stageOpponents entry plus one for the player. loadState and fillBoardRows depend
      // on this size.
      this.ladderRows = new int[GameData.stageOpponents[0].length + 1][2];
      int[][][][] animatorTables;
      // Raw entry A holds the Animator tables.
      Animator.strips = (animatorTables = parseArray4Int(this.readRawData("A")))[0][0];
      Animator.moveTable = animatorTables[0][1];
      Animator.aiTable = animatorTables[0][2];
   }

   /**
    * A true result counts in winCounts[0] and a false one in winCounts[1]; gamesPlayed always
    * rises. Nothing is saved here.
    */
   public final void countResult(boolean won) {
      this.winCounts[won?0:1]++;
      ++this.gamesPlayed;
   }

   /**
    * gamesPlayed is kept.
    */
   public final void resetCounts() {
      this.winCounts[0] = 0;
      this.winCounts[1] = 0;
   }

   public final void saveStats() {
      // Four fields: gamesPlayed, difficulty, wins and losses. index is advanced past the first
      // two, so the loop fills slots 2 and 3.
      byte[][] fields = new byte[4][];
      int index = 0;
      ++index;
      fields[0] = String.valueOf(this.gamesPlayed).getBytes();
      ++index;
      fields[1] = String.valueOf(this.difficulty).getBytes();

      for(int slot = 0; slot < this.winCounts.length; ++slot) {
         fields[index++] = String.valueOf(this.winCounts[slot]).getBytes();
      }

      this.saveBytes(statsRecordKey, Event.encode(fields));
      this.flushStorage();
   }

   public final void loadStats() {
      try {
         Event record = new Event(2, "", this.storage.readBytes(statsRecordKey, false), null);
         // Same order as saveStats; on any failure the current values are saved as a new record.
         this.gamesPlayed = record.readInt();
         this.difficulty = (byte)record.readInt();

         for(int slot = 0; slot < this.winCounts.length; ++slot) {
            this.winCounts[slot] = record.readInt();
         }
      } catch (Exception e) {
         this.saveStats();
      }

   }

   /**
    * Only passes the call on to Callback.
    */
   public final void suspend() {
      super.suspend();
   }
}
