/*
 * Drives a set of menu pages on one HudRenderer. showPage fills the list, marquee and soft keys
 * for a page; paint draws the per-page values, arrows and toggles on top; keys move the cursor,
 * change values or select. The page it opened on, home, is where back stops, and from there back
 * goes to returnScreen if this screen was pushed. Matches and other screens are reached through
 * posted events, and destroy releases the HUD parts that setUp and showPage used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's menu. Without an event it opens on the main menu; the commands "o" and "r" open it on
 * the options page and on the ladder page. Choices reach GameCanvas.onAction as type 1 events, and
 * the messages "a", "aa" and "aq" of a finished screen come back to onMessage.
 */
public final class GameScreen extends BaseScreen {
   /**
    * Frame of sprite "028" (2 by 4 grid, one row per unlock tier) and colour set in
    * GameData.colorRamps for each of the four unlock tiers of GameCanvas.unlockTiers.
    */
   public static int[] unlockFrames = new int[]{0, 2, 4, 6};
   public static int[] unlockColorSets = new int[]{2, 3, 4, 5};
   /**
    * Page ids; page and home take these values, and select and change switch on them.
    */
   private static final byte MAIN = 0;
   private static final byte OPTIONS = 1;
   private static final byte LADDER = 2;
   private static final byte RECORDS = 3;
   private static final byte HELP = 4;
   private static final byte CREDITS = 5;
   private static final byte TRAINING = 6;
   private static final byte CUSTOM = 7;
   private GameCanvas game;
   private HudRenderer hud;
   private String[] texts = new String[26];
   /**
    * The page back returns to, and the one that shows only OK when this screen was not pushed.
    */
   private byte home;
   private byte page;
   /**
    * Per ladder row the challenge {id, score, cost} the player may choose, or null. A negative
    * cost is a row above the player; its size is the stake.
    */
   private int[][] challenges;
   /**
    * Ladder row of the bonus challenge, or -1 when there is none.
    */
   private int bonusRow;
   /**
    * Loaded in setUp and released in destroy; the ladder page paints it.
    */
   private Animation unlockSprite;

   public GameScreen(Callback canvas, Event event) {
      super("g0", null, null, canvas);
      this.game = (GameCanvas)canvas;
      this.hud = this.game.hud;

      // texts[i] holds string "G" + i, for i from 0 to 25.
      for(int index = 0; index < this.texts.length; ++index) {
         this.texts[index] = this.game.loadString("G" + index);
      }

      if(event == null) {
         // The first screen after the start. On the first run the player is not on the ladder
         // yet: the board is built, the run stored and the new-run flag of setNewRun cleared, so
         // that later starts keep the settings.
         if(this.game.ladderRows[this.game.currentRowIndex()][0] != GameData.playerId) {
            this.game.resetGame();
            this.game.setNewRun(false);
         }

         // The player's trained row of record "i", which exists from here on.
         this.game.loadFighterStats();
      } else if(event.command.equals(GameCanvas.optionsAction)) {
         this.home = OPTIONS;
      } else {
         this.home = LADDER;
      }

      // With no event, home keeps its default of 0, MAIN; the first page shown is always home.
      this.page = this.home;
   }

   public final void setUp() {
      // These values are what paintTitle shows while this runs on the loading thread.
      this.loadProgress = 20;
      this.hud.loadToggle();
      this.loadProgress = 50;
      this.unlockSprite = this.game.loadSpriteSized("028", 2, 4);
      this.loadProgress = 80;
      // The title cell of the header; paintTitleBox draws it in the top frame.
      this.game.showTitleCell((byte)0);
      this.showPage(this.page);
      this.loadProgress = 100;
   }

   private void showPage(byte newPage) {
      this.page = newPage;
      // Only HELP and CREDITS leave items null; they show scroll text instead of a list.
      String[] items = null;
      String marquee = null;
      int row;
      switch(newPage) {
         case MAIN:
            items = new String[]{GameCanvas.ladderText, GameCanvas.quickMatchText, this.texts[0], this.texts[1], GameCanvas.tutorialText, GameCanvas.optionsText, GameCanvas.recordsText, GameCanvas.helpText, GameCanvas.creditsText, GameCanvas.quitText};
            marquee = GameCanvas.titleText;
            break;
         case OPTIONS:
            items = new String[]{this.texts[2], this.texts[3], this.texts[4], this.texts[5], this.texts[6], this.texts[25]};
            break;
         case LADDER:
            int[][] rows = this.game.ladderRows;
            items = new String[rows.length];
            // Rebuilt on every visit, so the challenges follow the current ladder.
            this.challenges = new int[rows.length][];
            this.bonusRow = -1;

            for(row = 0; row < rows.length; ++row) {
               // An empty row shows "-", the player's row the boxer name from boxerNames[id -
               // 100], and any other row the opponent name of its id.
               String name = rows[row][0] == GameCanvas.EMPTY_ID ? "-" : (rows[row][0] == GameData.playerId ? GameData.boxerNames[rows[row][0] - 100] : GameData.opponentNames[rows[row][0]]);
               // Rows are numbered from 1: row 0 with score 120 reads "1. name 120".
               items[row] = row + 1 + ". " + name + " " + rows[row][1];
            }

            // Near, then far, then bonus fill challenges; a later list overwrites an earlier one
            // on the same row, so the bonus always wins.
            this.addChallenges(this.game.nearChallenges());
            this.addChallenges(this.game.farChallenges());
            int[] bonus = this.game.bonusChallenge();
            if(bonus != null) {
               this.bonusRow = this.game.indexOfRow(bonus[0]);
               this.challenges[this.bonusRow] = bonus;
            }

            // The stage is shown counted from 1.
            marquee = this.texts[18] + " " + (this.game.currentStage + 1) + "  " + this.texts[19] + " " + this.game.money;
            break;
         case RECORDS:
            items = new String[]{this.texts[21] + " " + this.game.gamesPlayed, this.texts[22] + " " + this.game.winCounts[0], this.texts[23] + " " + this.game.winCounts[1]};
            break;
         case HELP:
            this.hud.setScrollText(this.game.loadString("QM"), GameCanvas.pageBox[2]);
            break;
         case CREDITS:
            this.hud.setScrollText(this.game.loadString("G24"), GameCanvas.pageBox[2]);
            break;
         case TRAINING:
            items = new String[]{this.texts[14], this.texts[15], this.texts[16], this.texts[17]};
            break;
         case CUSTOM:
            items = new String[]{this.texts[10], this.texts[11], this.texts[2], this.texts[12], this.texts[13]};
      }

      if(items != null) {
         // pageBox is the text box, pageHighlightSize the highlight size and scrollArrowPos the scroll arrows.
         this.hud.setPagedText(items, GameCanvas.pageBox, GameCanvas.pageHighlightSize, GameCanvas.scrollArrowPos, false);
         if(newPage == LADDER) {
            // The cursor starts on the player's row.
            for(row = this.game.currentRowIndex(); row > 0; --row) {
               this.hud.moveCursor(new int[]{-2});
            }
         }
      }

      // The arrow sprite is shared with the scroll indicator, and clearText releases it.
      this.hud.showArrow();
      this.hud.setMarquee(marquee);
      // Home without a return screen offers OK only, because back has nowhere to go; help, credits
      // and records offer Back only, because they have nothing to select.
      if(newPage == this.home && this.returnScreen == null) {
         this.setSoftKeys(GameCanvas.okCommand, null);
      } else if(items == null || newPage == RECORDS) {
         this.setSoftKeys(null, GameCanvas.backCommand);
      } else {
         this.setSoftKeys(GameCanvas.okCommand, GameCanvas.backCommand);
      }

   }

   private void addChallenges(int[][] list) {
      // null means nothing to offer.
      for(int index = 0; list != null && index < list.length; ++index) {
         // Each challenge lands on the row of its id, which indexOfRow finds.
         this.challenges[this.game.indexOfRow(list[index][0])] = list[index];
      }

   }

   public final void tick() {
      // Help and credits scroll their text, and the other pages move the marquee.
      if(this.page != HELP && this.page != CREDITS) {
         this.hud.advanceMarquee();
      } else {
         this.hud.advanceScroll();
      }

   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      this.game.paintTitleBox(g);
      int fontHeight = this.game.font.getHeight();
      // The marquee row sits one font height plus 4 pixels above the page box.
      this.hud.drawMarquee(g, GameCanvas.pageBox[0], GameCanvas.pageBox[1] - fontHeight - 4, GameCanvas.pageBox[2], fontHeight, true);
      if(this.page != HELP && this.page != CREDITS) {
         this.hud.paintItems(g, true);
      } else {
         this.hud.drawScrollText(g, GameCanvas.pageBox[0], GameCanvas.pageBox[1], GameCanvas.pageBox[2], GameCanvas.pageBox[3]);
      }

      int row;
      if(this.page == OPTIONS) {
         // Difficulty 0 to 2 shows texts[7] to texts[9], the same labels as the custom level.
         this.paintValue(g, 0, this.texts[7 + this.game.difficulty], true);
         // Rows 1 to 4 take states[0] to states[3]: sound on (not muted), effects, vibration and
         // new run.
         boolean[] states = new boolean[]{!this.game.muted, this.game.sfxEnabled, this.game.vibrateEnabled, this.game.newRun};

         for(row = 1; row < 5; ++row) {
            // The switch is mirrored when on; its second frame marks the selected row.
            this.hud.setToggleState(states[row - 1]);
            this.hud.setToggleFrame(row == this.hud.cursor ? 1 : 0);
            this.hud.setTogglePosition(GameCanvas.pageBox[0] + GameCanvas.pageBox[2] - this.hud.getToggleWidth(), this.rowY(row));
            this.hud.paintToggle(g);
         }

         this.paintValue(g, 5, GameData.boxerNames[GameData.playerId - 100], true);
      } else if(this.page == CUSTOM) {
         int[] minutes = new int[]{1, 3, 5};
         // Slot values 0 to 2 show 1, 3 or 5, and the rounds slot uses the same array.
         this.paintValue(g, 0, String.valueOf(minutes[this.game.matchSettings[GameCanvas.MINUTES_SLOT]]), true);
         this.paintValue(g, 1, String.valueOf(minutes[this.game.matchSettings[GameCanvas.ROUNDS_SLOT]]), true);
         this.paintValue(g, 2, this.texts[7 + this.game.matchSettings[GameCanvas.LEVEL_SLOT]], true);
         // The arena is shown counted from 1.
         this.paintValue(g, 3, String.valueOf(this.game.matchSettings[GameCanvas.ARENA_SLOT] + 1), true);
      } else if(this.page == LADDER) {
         for(row = 0; row < this.challenges.length; ++row) {
            if(this.challenges[row] != null) {
               // The stake is shown without its sign, so a row above the player shows a positive
               // cost; the bonus row puts texts[20] in front.
               this.paintValue(g, row, (row == this.bonusRow ? this.texts[20] + " " : "") + Math.abs(this.challenges[row][2]), false);
            }
         }

         // The unlocks: per tier its frame of "028" with the colour of its highest level.
         int size = this.game.colorBoxSize;
         // The unlock strip sits 4 pixels below the last ladder row.
         int y = this.rowY(this.challenges.length) + 4;

         for(row = 0; row < 4; ++row) {
            // Each tier is centred in a quarter of the width: a 240-wide screen and a 40-wide
            // sprite give x = row * 60 + 10.
            int x = row * this.canvas.getWidth() / 4 + (this.canvas.getWidth() / 4 - this.unlockSprite.width) / 2;
            this.unlockSprite.setFrame(unlockFrames[row]);
            this.unlockSprite.setPosition(x, y);
            this.unlockSprite.paint(g);
            // Tier value t takes ramp level t - 1 and its second colour; the square fills the
            // bottom-right corner of the tier's sprite.
            g.setColor(GameData.colorRamps[unlockColorSets[row]][this.game.unlockTiers[row] - 1][1]);
            g.fillRect(x + this.unlockSprite.width - size, y + this.unlockSprite.height - size, size, size);
         }
      }

      this.game.paintLabels(g, this.leftCommand, this.rightCommand);
   }

   private int rowY(int row) {
      // Example: box top 40, font height 12 and spacing 2 put row 3 at 82.
      return GameCanvas.pageBox[1] + row * (this.game.font.getHeight() + this.hud.lineSpacing);
   }

   // Draws a value right-aligned in the row, between the two arrows when it can be changed.
   private void paintValue(Graphics g, int row, String value, boolean arrows) {
      // Right-aligned to the page box edge; with arrows the value moves left by one arrow width so
      // the right arrow fits after it.
      int x = GameCanvas.pageBox[0] + GameCanvas.pageBox[2] - this.game.font.stringWidth(value);
      if(arrows) {
         x -= this.hud.getArrowWidth();
         this.hud.setArrowFrame(1);
         this.hud.setArrowPosition(x + this.game.font.stringWidth(value), this.rowY(row));
         this.hud.paintArrow(g);
         this.hud.setArrowFrame(0);
         // Frame 1 goes just right of the value and frame 0 one arrow width left of it.
         this.hud.setArrowPosition(x - this.hud.getArrowWidth(), this.rowY(row));
         this.hud.paintArrow(g);
      }

      this.game.font.draw(g, value, x, this.rowY(row));
   }

   public final void destroy() {
      this.hud.clearText();
      this.hud.hideArrow();
      this.hud.releaseToggle();
      this.hud.clearMarquee();
      this.hud.releaseScrollText();
      if(this.unlockSprite != null) {
         this.unlockSprite.release();
         this.unlockSprite = null;
      }

   }

   public final void onMenuKey(int[] keys) {
      // On the scroll pages only fire (-5) does anything, and it goes back.
      if(this.page == HELP || this.page == CREDITS) {
         if(keys[0] == -5) {
            this.back();
         }
      } else if(keys[0] != -1 && keys[0] != -2) {
         if(keys[0] == -5) {
            this.select();
         } else if(keys[0] == -3) {
            this.change(2);
         } else if(keys[0] == -4) {
            this.change(1);
         }
      } else {
         this.hud.moveCursor(keys);
      }

   }

   public final void onGameKey(int[] keys) {
   }

   public final void onKeyHeld(int[] keys) {
   }

   public final void onCommand(int key, String label) {
      if(GameCanvas.okCommand.equals(label)) {
         this.select();
      } else if(GameCanvas.backCommand.equals(label)) {
         this.back();
      }

   }

   public final void onMessage(Event event) {
      // "a" after a match, "aa" after training or a quit ranked match (the ladder screen keeps its
      // page), "aq" and the result after a ranked match, whose new standing the ladder page shows.
      String part = event.readString();
      if(part.equals("a")) {
         this.showPage(MAIN);
      } else if(part.equals("aa") && this.home != LADDER) {
         this.showPage(TRAINING);
      } else if(part.equals("aq")) {
         this.showPage(LADDER);
      }

   }

   public final void resumePlay() {
   }

   private void select() {
      // The cursor is the row index in the shown list, so the MAIN cases follow the item order set
      // in showPage.
      int row = this.hud.cursor;
      switch(this.page) {
         case MAIN:
            switch(row) {
               case 0:
                  this.post(GameCanvas.ladderAction, true, false, null);
                  return;
               case 1:
                  this.post(GameCanvas.matchAction, false, true, null);
                  return;
               case 2:
                  this.showPage(CUSTOM);
                  return;
               case 3:
                  this.showPage(TRAINING);
                  return;
               case 4:
                  this.post(GameCanvas.tutorialAction, false, false, null);
                  return;
               case 5:
                  this.post(GameCanvas.optionsAction, false, false, null);
                  return;
               case 6:
                  this.showPage(RECORDS);
                  return;
               case 7:
                  this.showPage(HELP);
                  return;
               case 8:
                  this.showPage(CREDITS);
                  return;
               default:
                  // Quit: the Host stops the loop, then the application ends.
                  ((Host)this.canvas.midlet).destroyApp(true);
                  this.canvas.midlet.notifyDestroyed();
                  return;
            }
         case OPTIONS:
            this.change(1);
            return;
         case LADDER:
            // Selecting a row with no challenge does nothing.
            if(this.challenges[row] != null) {
               GameData.opponentId = (byte)this.challenges[row][0];
               // The stake is the absolute cost, which matches what the ladder page shows.
               this.game.stake = Math.abs(this.challenges[row][2]);
               this.post(GameCanvas.matchAction, true, false, null);
            }

            return;
         case TRAINING:
            // Training belongs to the ladder run, so the sparring bout pays its stat points.
            this.post(GameCanvas.trainingAction, true, false, Event.encode(new byte[][]{String.valueOf(row).getBytes()}));
            return;
         case CUSTOM:
            // Row 4 is the start entry; rows 0 to 3 step their value forward, as the -4 key does.
            if(row == 4) {
               this.post(GameCanvas.matchAction, false, false, null);
            } else {
               this.change(1);
            }

            return;
         default:
            this.back();
      }
   }

   // Sets the match mode (ladder, fixed difficulty or neither) and sends the command to onAction.
   // Outside the ladder, whose challenges set the opponent, a match is the mirror match against
   // the other playable fighter.
   private void post(String command, boolean ladder, boolean fixed, byte[] data) {
      GameCanvas.ladderRun = ladder;
      GameCanvas.quickMatch = fixed;
      if(!ladder) {
         GameData.opponentId = GameCanvas.mirrorId;
      }

      // Only queued here: onAction runs from the loop after this key handler returns.
      this.canvas.postEvent(new Event(1, command, data, null));
   }

   // Steps the value of the selected row: 1 forward, 2 back, as every value has three choices.
   private void change(int step) {
      int row = this.hud.cursor;
      if(this.page == OPTIONS) {
         switch(row) {
            case 0:
               // Adding 2 mod 3 steps back: 0 becomes 2 and 2 becomes 1.
               this.game.difficulty = (byte)((this.game.difficulty + step) % 3);
               this.game.saveSettings();
               return;
            case 1:
               this.game.muted = !this.game.muted;
               SoundPlayer.setEnabled(!this.game.muted);
               this.game.saveSettings();
               return;
            case 2:
               this.game.setSfxEnabled(!this.game.sfxEnabled);
               return;
            case 3:
               this.game.vibrateEnabled = !this.game.vibrateEnabled;
               this.game.saveSettings();
               return;
            case 4:
               // Switching it on starts a new run, and resetGame stores the rebuilt ladder. While
               // it is on, every start resets the sound, vibration and hint settings.
               this.game.setNewRun(!this.game.newRun);
               if(this.game.newRun) {
                  this.game.resetGame();
               }

               return;
            default:
               // The other boxer; the ladder rows hold the player's id, so it starts a new run.
               GameData.playerId = (byte)(201 - GameData.playerId);
               this.game.savePlayerId();
               this.game.resetGame();
         }
      } else if(this.page == CUSTOM && row < 4) {
         // Row 4, the start entry, has no value to step.
         this.game.matchSettings[row] = (this.game.matchSettings[row] + step) % 3;
      }

   }

   private void back() {
      // Away from home, back returns to home. At home it leaves for returnScreen, which destroys
      // this screen, and with no return screen it does nothing.
      if(this.page != this.home) {
         this.showPage(this.home);
      } else if(this.returnScreen != null) {
         this.canvas.showScreen(this.returnScreen);
      }

   }
}
