/*
 * Runs the shared frame of a timed mini-game: a rules page, a bar transition that opens and then
 * closes, a play phase and a result screen that awards stat bonuses. A byte state drives the
 * screen. setState does the one-time setup for each phase, tick advances the phase once per call,
 * and paint draws the matching overlay. The key and soft-key handlers move between phases or open
 * the pause overlay. Subclasses supply update and paintScene, and the score they add through
 * addPoints sets the bonus. setUp must run before the first tick or paint, and destroy frees the
 * resources afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MiniGameScreen extends BaseScreen {
   /**
    * Created by setTimer. In play, tick reads it without a null check, so it must exist before
    * state 6. paint and the pause helpers skip a null timer.
    */
   public Timer timer;

   /**
    * paint reads its health and power in every state, so it must be assigned before the first
    * paint. In the result state tick walks it left.
    */
   public Board boxer;

   public Button speedBall;

   public Button pads;

   public Button mitt;

   /**
    * Shown at the boxer when a hit registers. tick updates it only when it is not null, and
    * destroy releases it.
    */
   public Button hitEffect;

   /**
    * Drawn at the top right, followed by pointsUnit. addPoints keeps it at zero or above, and
    * entering state 7 turns it into statGain and rating.
    */
   private int points;

   private int statGain;

   private String[] labels;

   private Animation image;

   private BitmapFont font;

   private int variant;

   private int firstStat;

   private HudRenderer hud;

   private String pointsUnit;

   /**
    * Level passed to drawRatingBar. It starts at 4 and is reset to a value from 1 to 6 by the
    * score on entering the result state.
    */
   private int rating;

   private boolean hitEffectShown;

   private int secondStat;

   /**
    * Counter that wraps from 1000 back to 0. drawTimer receives it, and in the result state every
    * fifth value flips the icon frame.
    */
   private int animTick;

   private String[] soundFiles;

   private SoundPlayer soundPlayer;

   private String rulesText;

   /**
    * Phases are 1 (rules), 4 (bar sliding in), 14 (bar leaving), 6 (play) and 7 (result). tick
    * moves 4 to 14, 14 to 6 and 6 to 7 on its own, but 1 leaves only on the select key.
    */
   private byte state;

   private Animation iconAnimation;

   private String[] messages;

   private int[] statGains;

   private boolean paused;

   /**
    * Vertical position of the result icon. It starts at -72 and slides down to -7 in the result
    * state.
    */
   private int yOffset;

   /**
    * Counts ticks while the bar is full or about to close. A phase moves on once the count passes
    * 20, which takes 21 ticks.
    */
   private int waitCounter;

   /**
    * Milliseconds after entering the result state during which paint still shows the tiled
    * background before switching to black.
    */
   private long transitionDelay;

   private long startTime;

   private int scrollStep;

   /**
    * Transition bar width and height in pixels, reset to 0 and 2 each time state 4 is entered.
    */
   private int[] offsets;

   private int roundSlots;

   private byte roundsFilled = 0;

   /**
    * The bar width changes by twice this value per tick and the height by half of it, so by 20 and
    * 5 pixels with the value 10.
    */
   private int barSpeed = 10;

   private int hitEffectX = 0;

   private int hitEffectY = 0;

   private int barFullHeight;

   /**
    * Counts how often the result animation has been started, up to three.
    */
   private int cheers = 0;

   private int firstVisibleRow;

   private final int[] scorePosition = new int[]{180, 16};

   /**
    * Pause panel as x, y, width and height.
    */
   private final int[] overlayBounds = new int[]{16, 116, 208, 74};

   /**
    * Pause text box as x, y, width and height. Its width wraps the messages and its height sets
    * visibleRows.
    */
   private final int[] textPosition = new int[]{34, 130, 174, 46};

   private final int[] iconOffsets = new int[]{0, -72};

   /**
    * Number of pause rows that fit: the text box height divided by font height plus line spacing.
    * For example, 46 / (12 + 2) = 3 with integer division.
    */
   private int visibleRows;

   /**
    * Stores the variant, which picks the rules text and the two stats that get the bonus. The
    * sound files listed here are loaded later by setUp.
    */
   public MiniGameScreen(String name, String title, String resource, Callback callback, int variant) {
      super(name, title, resource, callback);
      this.transitionDelay = 1000L;
      this.rating = 4;
      this.yOffset = this.iconOffsets[1];
      this.animTick = 0;
      this.soundFiles = new String[]{"2.wav", "3.wav", "4.wav", "5.wav"};
      this.variant = variant;
   }

   /**
    * The font must be set before the HUD is built with it. rulesText must be loaded before
    * setState(1), which hands that text to the HUD.
    */
   public void setUp() {
      this.font = ((GameCanvas)this.canvas).font;
      this.hud = HudRenderer.getInstance(this.font, this.canvas.getWidth());
      this.soundPlayer = new SoundPlayer();

      for(int i = 0; i < this.soundFiles.length; ++i) {
         this.soundPlayer.load(this.soundFiles[i], null, false);
      }

      // Variants 0, 1 and 2 read the rules strings I0, I2 and I3. Any other variant falls back to
      // I0.
      int titleIndex = 0;
      switch (this.variant) {
         case 0:
            titleIndex = 0;
            break;
         case 1:
            titleIndex = 2;
            break;
         case 2:
            titleIndex = 3;
      }

      this.rulesText = ((GameCanvas)this.canvas).loadString("I" + titleIndex);
      // The pause text is wrapped once, to the 174-pixel width of textPosition.
      this.messages = this.font.wrap(((GameCanvas)this.canvas).loadString("QM"), this.textPosition[2]);
      this.visibleRows = this.textPosition[3] / (this.font.getHeight() + this.hud.lineSpacing);
      // The six stat names, A0 to A5, line up with the six entries of statGains.
      this.labels = new String[6];

      for(int i = 0; i < this.labels.length; ++i) {
         this.labels[i] = ((GameCanvas)this.canvas).loadString("A" + i);
      }

      this.hud.loadSprites();
      this.iconAnimation = this.hud.iconSprite;
      this.hud.loadClock();
      this.image = ((GameCanvas)this.canvas).loadSprite("219");
      this.points = 0;
      this.statGains = new int[6];
      // The transition bar is full once it is six clock heights plus the cell height tall. paint
      // draws the two clocks only from then on.
      this.barFullHeight = this.hud.getClockHeight() * 6 + ((GameCanvas)this.canvas).currentHeight();
      this.setState((byte)1);
      this.pointsUnit = ((GameCanvas)this.canvas).loadString("PT");
   }

   public final int getLoadProgress() {
      return this.loadProgress;
   }

   // Applies the won bonus when the result screen is shown, then leaves the mini-game.
   private void applyGainsAndLeave() {
      // Only the result state pays out. Backing out of any other state leaves without changing
      // the stats, the hint count or the save.
      if (this.state == 7) {
         // Each entry is capped at 100 before it is narrowed to short. With 98 and a statGain of
         // 5, the stored value is 100, not 103. playerId must be at least 100 for the row index.
         GameData.fighterStats[GameData.playerId - 100][this.firstStat] = (short)Math.min(100, GameData.fighterStats[GameData.playerId - 100][this.firstStat] + this.statGain);
         GameData.fighterStats[GameData.playerId - 100][this.secondStat] = (short)Math.min(100, GameData.fighterStats[GameData.playerId - 100][this.secondStat] + this.statGain);
         ((GameCanvas)this.canvas).flushStorage();
         ((GameCanvas)this.canvas).setHint(((GameCanvas)this.canvas).hint + 1);
         ((GameCanvas)this.canvas).saveFighterStats();
      }

      // Both exits, with or without gains, post the same result event before going back. The quit
      // path in onCommand does the same.
      this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"aa".getBytes()}));
      this.canvas.showScreen(this.returnScreen);
   }

   /**
    * Coming back to the screen during play opens the pause overlay, as if the menu key were
    * pressed, so the timer stays stopped until the player returns.
    */
   public final void resume() {
      super.resume();
      if (this.state == 6) {
         this.onCommand(-6, GameCanvas.menuCommand);
      }

   }

   /**
    * The timer stops only in the play state and only when it exists. In other states, pausing
    * shows just the overlay.
    */
   public final void pauseTimer() {
      if (this.state != 1 && this.timer != null && this.state == 6) {
         this.timer.pause();
      }

   }

   public final void resumePlay() {
   }

   public final void resumeTimer() {
      if (this.state != 1 && this.timer != null && this.state == 6) {
         this.timer.resume();
      }

   }

   public final boolean isInPlay() {
      return !this.paused && this.state == 6;
   }

   /**
    * tick and paint rely on what each case prepares, such as offsets for states 4 and 14 and
    * startTime for state 7.
    */
   private void setState(byte newState) {
      this.state = newState;
      switch (newState) {
         case 1:
            this.setSoftKeys(GameCanvas.menuCommand, null);
            this.hud.setWrappedText(this.rulesText, GameCanvas.tutorialTextRect, GameCanvas.scrollArrowPos, false);
            return;
         case 4:
            // State 14 reuses these values without resetting them, so it must follow state 4.
            this.offsets = new int[]{0, 2};
            this.waitCounter = 0;
            ((GameCanvas)this.canvas).selectCell((byte)37);
            ((GameCanvas)this.canvas).placeCell((this.canvas.getWidth() - ((GameCanvas)this.canvas).currentWidth()) / 2, (this.canvas.getHeight() - ((GameCanvas)this.canvas).currentHeight()) / 2);
            this.setSoftKeys(GameCanvas.menuCommand, null);
            return;
         case 6:
            // If the pause overlay was opened during the transition, the timer is stopped again at
            // once, so play begins paused.
            if (this.timer != null) {
               this.timer.resume();
            }

            if (this.paused) {
               this.pauseTimer();
            }
            break;
         case 7:
            // startTime drives both the background switch in paint and the rating bar.
            this.startTime = System.currentTimeMillis();
            ((GameCanvas)this.canvas).selectCell((byte)36);
            ((GameCanvas)this.canvas).placeCell((this.canvas.getWidth() - ((GameCanvas)this.canvas).currentWidth()) / 2, this.yOffset + (this.hud.getIconHeight() - ((GameCanvas)this.canvas).currentHeight()) / 2);
            // With the icon starting at -72, the step is (-7 + 72) / 10 = 6 pixels per tick.
            this.scrollStep = (-7 - this.iconOffsets[1]) / 10;
            this.setSoftKeys(null, GameCanvas.okCommand);
            this.statGain = 0;
            switch (this.variant) {
               case 0:
                  this.firstStat = 5;
                  this.secondStat = 2;
                  break;
               case 1:
                  this.firstStat = 1;
                  this.secondStat = 4;
                  break;
               case 2:
                  this.firstStat = 6;
                  this.secondStat = 3;
            }

            // Starting from 1 makes a score under 50 show the lowest level.
            this.rating = 1;
            if (this.firstStat != -1 && this.secondStat != -1) {
               // Below 50 points the statGain stays 0 and the level stays 1. The 150 and 250
               // tiers both pay 3 and differ only in the level shown by the loading bar.
               if (this.points >= 450) {
                  this.statGain = 5;
                  this.rating = 6;
               } else if (this.points >= 350) {
                  this.statGain = 4;
                  this.rating = 5;
               } else if (this.points >= 250) {
                  this.statGain = 3;
                  this.rating = 4;
               } else if (this.points >= 150) {
                  this.statGain = 3;
                  this.rating = 3;
               } else if (this.points >= 50) {
                  this.statGain = 1;
                  this.rating = 2;
               }
            }

            int[] bonus = new int[6];
            // The bonus array is zero-based, so a stat number from 1 to 6 lands at index 0 to 5.
            // The variant must be 0, 1 or 2, or the stats keep their previous values.
            bonus[this.firstStat - 1] = this.statGain;
            bonus[this.secondStat - 1] = this.statGain;
            // Copied into statGains, which paint draws every frame in this state.
            this.copyStatGains(bonus);
            return;
         case 14:
            ((GameCanvas)this.canvas).selectCell((byte)14);
            ((GameCanvas)this.canvas).placeCell((this.canvas.getWidth() - ((GameCanvas)this.canvas).currentWidth()) / 2, (this.canvas.getHeight() - ((GameCanvas)this.canvas).currentHeight()) / 2);
            this.waitCounter = 0;
            this.setSoftKeys(GameCanvas.menuCommand, null);
      }

   }

   /**
    * Replaces any earlier timer. Play reads the new one from the next tick on.
    */
   public final void setTimer(long duration) {
      this.timer = Timer.create(duration);
   }

   public final void addPoints(int amount) {
      // Negative amounts lower the score but never below zero. With 20 points, adding -50 leaves
      // 0.
      this.points = this.points + amount >= 0 ? this.points + amount : 0;
   }

   /**
    * Rules state 1 has no case here and waits for input.
    */
   public final void tick() {
      switch (this.state) {
         case 4:
            // The bar first widens by 20 pixels per tick until it spans the canvas, which takes 12
            // ticks on a 240-pixel canvas. Then it grows in height, and then it waits 21 ticks.
            if (this.offsets[0] < this.canvas.getWidth()) {
               this.offsets[0] += this.barSpeed * 2;
            } else if (this.offsets[1] < this.barFullHeight) {
               // The height grows by min(barFullHeight, 5) = 5 pixels per tick and may overshoot
               // barFullHeight by up to 4.
               this.offsets[1] += Math.min(this.barFullHeight, this.barSpeed / 2);
            } else {
               ++this.waitCounter;
               if (this.waitCounter > 20) {
                  this.setState((byte)14);
               }
            }
            break;
         case 6:
            // Once time runs out the result state takes over, and update is skipped on that tick.
            if (this.timer.getRemaining() == 0L) {
               this.setState((byte)7);
            } else {
               this.update();
               this.animTick = this.animTick >= 1000 ? 0 : this.animTick + 1;
               if (this.hitEffect != null) {
                  this.updateHitEffect();
               }
            }
            break;
         case 7:
            // From -72 the icon moves 6 pixels per tick. After ten ticks it is at -12, and the
            // next step would reach -6, so it is set to -7 and the timer pauses.
            if (this.yOffset + this.scrollStep < -7) {
               this.yOffset += this.scrollStep;
            } else {
               this.yOffset = -7;
               this.timer.pause();
            }

            this.animTick = this.animTick < 1000 ? this.animTick + 1 : 0;
            // The result icon alternates between frames 0 and 1 every fifth tick.
            if (this.animTick % 5 == 0) {
               this.iconAnimation.setFrame((this.iconAnimation.frame + 1) % 2);
            }

            ((GameCanvas)this.canvas).placeCell((this.canvas.getWidth() - ((GameCanvas)this.canvas).currentWidth()) / 2, this.yOffset + (this.hud.getIconHeight() - ((GameCanvas)this.canvas).currentHeight()) / 2);
            // The boxer walks left 10 pixels per tick until it is at x 10 or less. After that,
            // animation 50000 is started whenever another animation is current, at most three
            // times.
            if (this.boxer.getX() > 10) {
               this.boxer.moveTo(this.boxer.getX() - 10, this.boxer.getY());
            } else if (this.boxer.sprites.currentAnim != 50000 && this.cheers >= 0 && this.cheers < 3) {
               this.boxer.sprites.play(50000, 0);
               ++this.cheers;
            }

            this.boxer.sprites.stepAnimation(Board.animSpeeds[this.boxer.speedTier()]);
            // The subclass update still runs each tick in the result state.
            this.update();
            break;
         case 14:
            ++this.waitCounter;
            if (this.waitCounter > 20) {
               // After the 21-tick wait, the height shrinks by 5 per tick until it is 2 or less.
               // Then the width shrinks by 20 per tick until it is 0 or less, and then play
               // begins.
               if (this.offsets[1] > 2) {
                  this.offsets[1] -= Math.max(2, this.barSpeed / 2);
               } else if (this.offsets[0] > 0) {
                  this.offsets[0] -= this.barSpeed * 2;
               } else {
                  this.setState((byte)6);
               }
            }
      }

   }

   /**
    * Steps a shown effect, or starts a new one from boxer.lastAction and places it on one of the
    * boxer's boxes. boxer.afterUpdate runs in every case.
    */
   public final void updateHitEffect() {
      // A shown effect keeps playing each tick until it ends. Clearing the flag then hides it,
      // because paintHitEffect draws only a shown effect.
      if (this.hitEffectShown) {
         if (!this.hitEffect.finished) {
            this.hitEffect.step();
         } else {
            this.hitEffectShown = false;
         }
      } else if (!this.hitEffectShown && this.boxer.lastAction != 9) {
         Animator boxerAnim = this.boxer.sprites;
         if (this.boxer.lastAction % 10 < this.hitEffect.animationCount()) {
            this.hitEffect.start((byte)(this.boxer.lastAction % 10), (byte)0, (byte)1, (byte)0);
            this.hitEffect.step();
            this.hitEffect.mirrored = false;
            int[] bounds;
            // The effect goes on the attack box of the current frame when there is one. Otherwise
            // it goes on the body box if a body hit is pending, and on the head box if not.
            if (boxerAnim.attackFrames[boxerAnim.frameIndex] != -1) {
               bounds = boxerAnim.frames.boxBounds(boxerAnim.attackFrames[boxerAnim.frameIndex]);
               // When the boxer faces right, the effect sits left of the cell, so its width is
               // subtracted from the cell's left edge.
               if (this.boxer.facingRight) {
                  this.hitEffectX = bounds[0] - this.hitEffect.getWidth();
                  // The effect is centred vertically on the box. With a top of 40, a height of 30
                  // and an effect 10 high, y is 40 + (30 - 10) / 2 = 50.
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               } else {
                  this.hitEffectX = bounds[0];
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               }
            } else if (boxerAnim.bodyHitPending) {
               bounds = boxerAnim.frames.boxBounds(boxerAnim.bodyBoxRow());
               if (this.boxer.facingRight) {
                  this.hitEffectX = bounds[0] - this.hitEffect.getWidth();
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               } else {
                  this.hitEffectX = bounds[0];
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               }
            } else {
               bounds = boxerAnim.frames.boxBounds(boxerAnim.headBoxRow());
               if (this.boxer.facingRight) {
                  // At the head, the effect is centred on the box's right edge when facing right.
                  // Otherwise it is centred on a point one box width left of the box's left edge.
                  this.hitEffectX = bounds[0] + bounds[2] - this.hitEffect.getWidth() / 2;
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               } else {
                  this.hitEffectX = bounds[0] - bounds[2] - this.hitEffect.getWidth() / 2;
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               }
            }

            // Codes in the 70s and 80s always send the effect to cell 2, whatever the branch above
            // chose.
            if (this.boxer.lastAction / 10 * 10 == 70 || this.boxer.lastAction / 10 * 10 == 80) {
               bounds = boxerAnim.frames.boxBounds(boxerAnim.guardBoxRow());
               if (this.boxer.facingRight) {
                  this.hitEffectX = bounds[0] + (bounds[3] - this.hitEffect.getWidth()) / 2;
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               } else {
                  this.hitEffectX = bounds[0] + (bounds[3] - this.hitEffect.getWidth()) / 2;
                  this.hitEffectY = bounds[1] + (bounds[3] - this.hitEffect.getHeight()) / 2;
               }
            }

            // The position is computed and given to the effect once, when it starts. Later steps
            // do not move it.
            this.hitEffectShown = true;
            this.hitEffect.setPosition(this.hitEffectX, this.hitEffectY);
         }
      }

      this.boxer.afterUpdate();
   }

   /**
    * Called once per tick in the play and result states.
    */
   public abstract void update();

   /**
    * Draws layers in order: the scene or result backdrop, the HUD and score, the phase overlay,
    * the soft-key labels and, last, the pause panel, so the pause panel covers everything else.
    */
   public final void paint(Graphics graphics) {
      if (this.state != 7) {
         this.paintScene(graphics);
      } else {
         if (System.currentTimeMillis() - this.startTime < this.transitionDelay) {
            this.hud.drawTiledBackground(graphics);
         } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         }

         // The shadow is drawn 10 pixels left of the boxer.
         this.boxer.paintShadow(graphics, this.image, this.boxer.getX() - 10, 0, 270);
         this.boxer.paint(graphics);
      }

      this.hud.drawTopPanel(graphics);
      this.hud.drawHealthBar(graphics, this.boxer.health, this.boxer.maxHealth, this.boxer.facingRight);
      this.hud.drawPowerBar(graphics, this.boxer.power, this.boxer.maxPower(), this.boxer.fullPower, this.boxer.facingRight);
      if (this.timer != null) {
         this.hud.drawTimer(graphics, this.roundSlots, this.roundsFilled, this.animTick, this.timer);
      }

      this.font.draw(graphics, "" + this.points + " " + this.pointsUnit, this.scorePosition[0], this.scorePosition[1]);
      switch (this.state) {
         case 1:
            this.hud.drawPanel(graphics, GameCanvas.tutorialBoxRect);
            this.hud.paintItems(graphics, true);
            break;
         case 4:
         case 14:
            this.hud.drawTiledBackground(graphics);
            graphics.setColor(0);
            if (this.state == 14) {
               // In state 14 the bar is anchored at the left edge, and in state 4 at the right.
               // Both are centred vertically: on a 320-pixel canvas, a bar 40 high starts at y
               // 140.
               graphics.fillRect(0, (this.canvas.getHeight() - this.offsets[1]) / 2, this.offsets[0], this.offsets[1]);
            } else {
               graphics.fillRect(this.canvas.getWidth() - this.offsets[0], (this.canvas.getHeight() - this.offsets[1]) / 2, this.offsets[0], this.offsets[1]);
            }

            if (this.offsets[1] >= this.barFullHeight) {
               // The first clock sits one clock height below the bar top and the second two clock
               // heights above its bottom, with the cell between them.
               this.hud.setClockPosition(0, (this.canvas.getHeight() - this.barFullHeight) / 2 + this.hud.getClockHeight());
               this.hud.paintClock(graphics);
               this.hud.setClockPosition(0, (this.canvas.getHeight() - this.barFullHeight) / 2 + this.barFullHeight - this.hud.getClockHeight() * 2);
               this.hud.paintClock(graphics);
               ((GameCanvas)this.canvas).paintCurrent(graphics);
            }
            break;
         case 7:
            this.hud.drawIcon(graphics, this.yOffset);
            ((GameCanvas)this.canvas).paintCurrent(graphics);
            this.hud.drawRatingBar(graphics, this.rating, this.startTime);
            this.drawStatGains(graphics, this.statGains, true);
      }

      ((GameCanvas)this.canvas).paintLabels(graphics, this.leftCommand, this.rightCommand);
      if (this.paused) {
         this.hud.drawPanel(graphics, this.overlayBounds);

         // Rows are spaced by the font height alone.
         for(int row = 0; row < Math.min(this.visibleRows, this.messages.length); ++row) {
            this.font.draw(graphics, this.messages[this.firstVisibleRow + row], this.textPosition[0], this.textPosition[1] + row * this.font.getHeight());
         }
      }

   }

   /**
    * Draws the play field in every state except the result state.
    */
   public abstract void paintScene(Graphics graphics);

   /**
    * Draws the effect only while one is shown.
    */
   public final void paintHitEffect(Graphics graphics) {
      if (this.hitEffectShown) {
         this.hitEffect.paint(graphics);
      }

   }

   /**
    * Up and down scroll the HUD text in the rules and result states. Select starts the opening
    * transition, but only from the rules state. All of this is ignored while paused.
    */
   public void onMenuKey(int[] keys) {
      if (!this.paused && (this.state == 1 || this.state == 7)) {
         if (keys[0] == -1 || keys[0] == -2) {
            this.hud.moveCursor(keys);
            return;
         }

         if (keys[0] == -5 && this.state == 1) {
            this.setSoftKeys(GameCanvas.menuCommand, null);
            this.setState((byte)4);
         }
      }

   }

   /**
    * Key -6 with the menu label pauses and offers quit and back. Quit, accepted only while paused,
    * leaves without any bonus. Key -7 with back closes the pause overlay, or leaves through
    * applyGainsAndLeave when not paused. Ok leaves the same way, but only in the result state.
    */
   public void onCommand(int key, String label) {
      if (key == -6) {
         if (GameCanvas.menuCommand.equals(label)) {
            this.pauseTimer();
            this.paused = true;
            this.setSoftKeys(GameCanvas.quitCommand, GameCanvas.backCommand);
            return;
         }

         if (GameCanvas.quitCommand.equals(label) && this.paused) {
            this.paused = false;
            this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"aa".getBytes()}));
            this.canvas.showScreen(this.returnScreen);
            return;
         }
      } else if (key == -7) {
         if (GameCanvas.backCommand.equals(label)) {
            if (this.paused) {
               this.paused = false;
               this.setSoftKeys(GameCanvas.menuCommand, null);
               this.resumeTimer();
               return;
            }

            this.applyGainsAndLeave();
            return;
         }

         if (GameCanvas.okCommand.equals(label) && this.state == 7) {
            this.applyGainsAndLeave();
         }
      }

   }

   /**
    * Frees sounds, HUD resources, images and text, then clears the Button cache. The screen cannot
    * tick or paint afterwards, because the sound player, offsets, timer and other fields are null.
    */
   public void destroy() {
      this.soundPlayer.releaseAll();
      this.soundPlayer.dispose();
      this.soundPlayer = null;
      this.hud.releaseClock();
      this.hud.releaseSprites();
      this.hud.clearText();
      this.setSoftKeys(null, null);
      if (this.image != null) {
         this.image.release();
         this.image = null;
      }

      if (this.hitEffect != null) {
         this.hitEffect.releaseImages();
         this.hitEffect.release();
         this.hitEffect = null;
      }

      this.offsets = null;
      this.statGains = null;
      this.pointsUnit = null;
      this.rulesText = null;
      this.messages = null;
      this.timer = null;
      GameCanvas.releaseArray(this.labels);
      this.labels = null;
      GameCanvas.releaseArray(this.soundFiles);
      this.soundFiles = null;
      Button.clearCache();
      System.gc();
   }

   /**
    * Draws each stat's label and its +amount on one row per index, so amounts must not have more
    * entries than labels.
    */
   private void drawStatGains(Graphics graphics, int[] amounts, boolean showAll) {
      for(int i = 0; i < amounts.length; ++i) {
         // With showAll set, rows with a zero amount are drawn as well. Each row sits one font
         // height plus statRowGap below the previous one.
         if (amounts[i] > 0 || showAll) {
            this.font.draw(graphics, this.labels[i], GameCanvas.statLabelPos[0], GameCanvas.statLabelPos[1] + (GameCanvas.statRowGap + this.font.getHeight()) * i);
            this.font.draw(graphics, "+" + amounts[i], GameCanvas.statValuePos[0], GameCanvas.statValuePos[1] + (GameCanvas.statRowGap + this.font.getHeight()) * i);
         }
      }

   }

   /**
    * Copies element by element into the existing six-entry array, so amounts must not be longer
    * than six.
    */
   private void copyStatGains(int[] amounts) {
      for(int i = 0; i < amounts.length; ++i) {
         this.statGains[i] = amounts[i];
      }

   }

   /**
    * Only indexes below the number of loaded files play, and higher ones are ignored. The player's
    * other sounds are paused first.
    */
   public final void playSoundEffect(byte index) {
      if (index < this.soundFiles.length) {
         this.soundPlayer.pauseAll(false);
         this.soundPlayer.play(this.soundFiles[index], 1);
      }

   }
}
