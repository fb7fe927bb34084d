/*
 * Drives one fighter each tick. A key press or the computer opponent picks a move; update moves
 * walks and dashes and lands hits; takeHit settles damage, guards and the blocked-attack counters
 * that lead to a clash. Field position (x, y) and screen position (screenX, screenY) are separate:
 * setPosition shifts both by the same amount, moveTo sets only the screen one, and paint draws at
 * the screen one. Stats are set at construction and setUp resets a round. other links the two
 * fighters and must be set before hits, guard typing or computer decisions work.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One fighter: its place in the arena (x, y) and on screen (getX, getY), health, power and special
 * gauge, the moves its keys start and the computer opponent. Board 0 is the player on the left,
 * facing right. Keys, for a fighter facing right: 0, 7, 9, 5, fire, 1 and 3 punch (2020, 2013,
 * 2014, 2021, 2022, 2025, 2026), 2 throws the combo 4121; up and down guard the head and the body
 * (6020, 6010; against a running attack the guard takes that attack's type, 6020 + type); right
 * and left walk (10000, 20000), 6 and 4 dash (11000, 21000). 8 takes the special stance 41000,
 * where holding 8 fills the gauge; 8 with a full gauge throws the fighter's special (4100 +
 * 100 * sheet). A held key repeats its move.
 */
public final class Board {
   public static short[] animSpeeds = {60, 85, 100, 120};
   private static int arenaX;
   private static int arenaY;
   /**
    * KEYS and MOVES are parallel: the key at index i starts the move at index i, and moveFor takes
    * the first match.
    */
   private static final int[] KEYS = {48, 55, 57, 53, -5, 49, 51, 50, 56, -1, -2, -4, 54, -3, 52};
   private static final int[] MOVES = {2020, 2013, 2014, 2021, 2022, 2025, 2026, 4121, 41000, 6020, 6010, 10000, 11000,
         20000, 21000};
   // Punches reach a fighter whose x is this close
   private static final int RANGE = 70;
   // The mirror match recolours the two playable sheets (GameCanvas.applyPalette)
   private static final byte[] COSTUME_KEYS = {(byte) 0xC0, (byte) 0x30};
   private static final int[][] COSTUME_COLORS = {{0x602080, 0xA040E0}, {0x206020, 0x60E060}};
   private static final int[][] COSTUME_LEVELS = {{0, 100}, {0, 100}};
   public int x;
   public int y;
   public int health;
   public int maxHealth;
   public int hits;
   public String name;
   public boolean visible = true;
   public boolean facingRight;
   // Event of this tick, read by the match and cleared by afterUpdate: 32/42 landed a light/heavy
   // hit, 11/21 took one to the head, 19/29 to the body, 71/81 guarded/parried it, 9 none
   public int lastAction = 9;
   public int specialCharge;
   public int clashPower;
   public int power;
   public int fullPower = 100;
   public int baseSpeedTier;
   public int downSpeedTier = 0;
   // The key a press or a hold gave this tick; a tick without keyHeld clears it
   public int heldKey;
   private boolean keyTicked;
   public Board other;
   public Animator sprites;
   private GameCanvas canvas;
   private byte character;
   private byte difficulty;
   private int sheet;
   private int screenX;
   private int screenY;
   private int tier;
   private int strength;
   private int armour;
   private int walkStep;
   private int charge;
   private int luck;
   private int clashPresses;
   private long thinkTime;

   /**
    * @param fromRoster character is 0 or 1, one of the two playable fighters; otherwise it is an
    *                   opponent id, or -1 for the sparring partner
    * @param rightSide  the fighter starts on the right, facing left
    */
   public Board(Callback canvas, boolean fromRoster, byte character, byte difficulty, boolean rightSide) {
      this.canvas = (GameCanvas) canvas;
      this.character = character;
      this.difficulty = difficulty;
      this.facingRight = !rightSide;
      // A negative opponent id gets an empty name.
      this.name = fromRoster ? GameData.boxerNames[character] : character < 0 ? "" : GameData.opponentNames[character];
      // Opponents share sheets 2 to 5 as 2 + id % 4, with -1 clamped to 0. Id 7 gives sheet 5, and
      // -1 gives sheet 2.
      this.sheet = fromRoster ? character : 2 + Math.max(0, character) % 4;
      this.sprites = new Animator(new FrameSet(this, this.loadSheet(this.sheet, null)));
      this.setStats(fromRoster);
      this.power = this.fullPower;
      // Starts in 30000, the idle animation that keyHeld starts new moves from.
      this.sprites.play(30000, 0);
   }

   private Animation loadSheet(int sheet, byte[] keys) {
      return this.canvas.loadRecoloredSprite("f", sheet + ".png", 4, 4, keys, COSTUME_COLORS, COSTUME_LEVELS);
   }

   /**
    * own: the stats are the player's trained stats (GameData.fighterStats columns 1 to 6: strength,
    * speed, stamina, defence, luck, special); otherwise they follow the difficulty.
    */
   public final void setStats(boolean own) {
      int[] stats = new int[7];
      for (int i = 1; i < 7; i++) {
         // Computer stats are 10 + 20 per difficulty + 3 per |character| + 2 per column, capped at
         // 100. Difficulty 1, character 2, column 3 gives 10 + 20 + 6 + 6 = 42.
         stats[i] = own ? GameData.fighterStats[this.character][i] : Math.min(100, 10 + this.difficulty * 20 + Math.abs(this.character) * 3 + i * 2);
      }
      this.strength = 100 + stats[1];
      // A speed stat of 0 to 33 gives tier 1, 34 to 67 tier 2, and 68 to 100 tier 3 (for example
      // 34 * 3 / 101 = 1).
      this.baseSpeedTier = 1 + stats[2] * 3 / 101;
      this.tier = this.baseSpeedTier;
      // Walk step is 3 for speed below 50, 4 below 100, and 5 at 100.
      this.walkStep = 3 + stats[2] / 50;
      this.maxHealth = 100 + stats[3];
      // takeHit multiplies by armour / 150, so defence 0 takes full damage and defence 100 a
      // third.
      this.armour = 150 - stats[4];
      // Luck is the difficulty's table value plus 0 to 2 from the stat.
      this.luck = Animator.aiTable[this.difficulty][4] + stats[5] / 50;
      // Gauge gain per landed hit, 10 to 20.
      this.charge = 10 + stats[6] / 10;
      this.health = this.maxHealth;
   }

   // Mirror match: costume -2 or -3 recolours playable sheet 0 or 1
   public final void setCostume(byte costume, boolean original) {
      // The old sheet is released before the recoloured one loads. -costume - 2 maps -2 to sheet 0
      // and -3 to sheet 1.
      this.sprites.frames.image.release();
      this.sprites.frames.image = this.loadSheet(-costume - 2, original ? null : COSTUME_KEYS);
   }

   public static final void setArena(int originX, int groundY) {
      arenaX = originX;
      arenaY = groundY;
   }

   // Per round: back to the start line, power full; health is left to the match
   public final void setUp() {
      this.setPosition(this.startX(), arenaY);
      this.power = this.fullPower;
      this.clashPower = 0;
      this.lastAction = 9;
      this.clearInput();
      this.sprites.setCounter(30, 0);
      this.sprites.setCounter(31, 0);
   }

   public final int startX() {
      // The start line is 45 px left or right of the arena origin, shifted left by half the frame
      // width.
      return arenaX + (this.facingRight ? -45 : 45) - this.sprites.frames.width() / 2;
   }

   public final void walkIn() {
      // Each call steps walkStep toward the start line and stops once it is reached or passed.
      if (this.facingRight ? this.x < this.startX() : this.x > this.startX()) {
         this.setPosition(this.x + (this.facingRight ? this.walkStep : -this.walkStep), this.y);
      }
   }

   // Field position; the screen position moves along until the level places it again
   public final void setPosition(int x, int y) {
      // The screen position moves by the same delta, so both stay in step until moveTo sets the
      // screen one again.
      this.screenX += x - this.x;
      this.screenY += y - this.y;
      this.x = x;
      this.y = y;
   }

   // Screen position
   public final void moveTo(int x, int y) {
      this.screenX = x;
      this.screenY = y;
   }

   public final int getX() {
      return this.screenX;
   }

   public final int getY() {
      return this.screenY;
   }

   public final int[] size() {
      return new int[]{this.sprites.frames.width(), this.sprites.frames.image.height};
   }

   public final int[] focusPoint() {
      return new int[]{this.x, this.y};
   }

   // Front of the body, and the back edge that must stay inside the level
   public final int reach() {
      // Body box row 0 gives the front as its x plus its width. Facing left, this is measured back
      // from the right edge of the frame.
      int front = Animator.moveTable[0][7] + Animator.moveTable[0][9];
      return this.facingRight ? this.x + front : this.x + this.sprites.frames.width() - front;
   }

   public final int edgeX() {
      return this.facingRight ? this.x : this.x + this.sprites.frames.width();
   }

   // One step of the current walk or dash, signed by the direction on screen
   public final int pushDistance(boolean forward) {
      // Dashes 11000 and 21000 cover three walk steps per tick.
      int step = this.sprites.currentAnim == 11000 || this.sprites.currentAnim == 21000 ? this.walkStep * 3 : this.walkStep;
      return forward == this.facingRight ? step : -step;
   }

   public final boolean canPush(boolean forward) {
      // The fighter moves only when both AppContext checks return false.
      return !AppContext.getCurrent().canMove(this.facingRight, forward) && !AppContext.getCurrent().isBlocked(this.facingRight, forward);
   }

   private int moveFor(int key) {
      for (int i = 0; i < KEYS.length; i++) {
         if (KEYS[i] == key) {
            // The stance key with a full gauge of 150 throws the sheet's special: sheet 2 gives
            // 4300.
            if (MOVES[i] == 41000 && this.specialCharge >= 150) {
               return 4100 + this.sheet * 100;
            }
            // Against a running attack the guard takes that attack's type, for example 6020 + 1 =
            // 6021.
            if (MOVES[i] / 100 == 60 && this.other != null && this.other.isAttacking()) {
               return MOVES[i] + this.other.sprites.hitType();
            }
            // Facing left swaps 10000 with 20000 and 11000 with 21000, so the 10000 family always
            // moves forward, which update tests with anim < 20000.
            if (!this.facingRight && MOVES[i] >= 10000 && MOVES[i] < 30000) {
               return MOVES[i] < 20000 ? MOVES[i] + 10000 : MOVES[i] - 10000;
            }
            return MOVES[i];
         }
      }
      return 0;
   }

   // Walks and guards give way to a new move; other moves play out
   private boolean isFree() {
      int anim = this.sprites.currentAnim;
      // Free means not in 8200, and either in a looping animation, a walk or a guard.
      return anim != 8200 && (!this.sprites.playingOnce || anim == 10000 || anim == 20000 || anim / 100 == 60);
   }

   public final void keyPressed(int key, long now) {
      // During the clash animation 31 a press only counts toward the clash.
      if (this.sprites.currentAnim == 31) {
         this.clashPresses++;
         return;
      }
      int move = this.moveFor(key);
      if (move == 0 || !this.isFree()) {
         return;
      }
      // Every move below 5000 (punches, combo, specials) costs 10 power, never going below 0.
      if (move < 5000) {
         this.power = Math.max(0, this.power - 10);
      }
      // A special (4100, 4200, ... up to 4900) empties the gauge.
      if (move > 4000 && move < 5000 && move % 100 == 0) {
         this.specialCharge = 0;
      }
      this.heldKey = key;
      this.sprites.play(move, 0);
   }

   // A held key starts its move once the fighter stands idle; a held guard turns to the type of an
   // attack that starts; a held 8 fills the gauge and then throws the special
   public final void keyHeld(int key, long dt) {
      this.heldKey = key;
      this.keyTicked = true;
      if (key == 56 && this.sprites.currentAnim == 41000) {
         // dt / 10 is added per call up to 150: a dt of 100 adds 10.
         this.specialCharge = Math.min(150, this.specialCharge + (int) dt / 10);
      }
      int move = this.moveFor(key);
      if (move == this.sprites.currentAnim) {
         // Holding the key of the running move sets repeat only on its last frame, so
         // stepAnimation restarts the move instead of ending it.
         this.sprites.repeat = this.sprites.frameIndex == this.sprites.lastFrame;
      } else if (this.sprites.currentAnim == 30000 || this.sprites.currentAnim == 41000 || this.isDefending()) {
         // From idle, stance or guard, a held key goes through keyPressed, so the free check and
         // power cost still apply.
         this.keyPressed(key, 0L);
      }
   }

   public final void clearInput() {
      this.heldKey = 0;
      this.clashPresses = 0;
      this.sprites.repeat = false;
   }

   public final boolean isAttacking() {
      return this.sprites.damage() > 0;
   }

   public final boolean isDefending() {
      return this.sprites.currentAnim / 100 == 60;
   }

   public final boolean isSpecialActive() {
      return this.sprites.currentAnim > 4000 && this.sprites.currentAnim < 5000 && this.sprites.currentAnim % 100 == 0;
   }

   public final boolean isInRange() {
      return this.other != null && Math.abs(this.other.x - this.x) <= RANGE;
   }

   public final boolean isDefeated() {
      return this.health <= 0 && !this.sprites.locked;
   }

   /**
    * Tick of a fighter: power comes back, walks and dashes move unless the other fighter or the
    * level edge is in the way, and a hitting frame that reaches the other fighter lands once.
    */
   public final void update() {
      int anim = this.sprites.currentAnim;
      // heldKey is cleared unless keyHeld ran since the previous update.
      this.heldKey = this.keyTicked ? this.heldKey : 0;
      this.keyTicked = false;
      this.power = Math.min(this.fullPower, this.power + 1);
      if (anim == 10000 || anim == 11000 || anim == 20000 || anim == 21000) {
         // Without an opponent, walks and dashes are never blocked.
         if (this.other == null || this.canPush(anim < 20000)) {
            this.setPosition(this.x + this.pushDistance(anim < 20000), this.y);
         }
      }
      // A hit lands when the fighter is attacking, has not hit yet in this run, the current frame
      // can hit and AppContext reports an overlap. hasHit is set first, so each run lands at most
      // once.
      if (this.other != null && this.isAttacking() && !this.sprites.hasHit
            && this.sprites.hitFrames[this.sprites.frameIndex] != -1 && AppContext.getCurrent().overlaps(this.facingRight)) {
         this.sprites.hasHit = true;
         this.other.takeHit(this);
      }
   }

   // A guard at the attack's height stops it; otherwise the hit costs health scaled by strength,
   // power and defence, and three blocked attacks in a row make both fighters ready to clash
   private void takeHit(Board attacker) {
      int height = attacker.sprites.hitHeight();
      // A guard stops the attack only when its own hit height equals the attack's.
      if (this.isDefending() && this.sprites.hitHeight() == height) {
         this.lastAction = this.sprites.hitType() == 0 ? 71 : 81;
         // Counter 30 counts the attacker's blocked attacks and counter 31 the defender's guards;
         // a landed hit resets both to 0.
         attacker.sprites.setCounter(30, attacker.sprites.counter(30) + 1);
         this.sprites.setCounter(31, this.sprites.counter(31) + 1);
         return;
      }
      boolean heavy = attacker.sprites.damage() >= 12;
      // Integer division is applied after each factor. Damage 10, strength 150, power 100, armour
      // 100: 15, then 15, then 10.
      int damage = attacker.sprites.damage() * attacker.strength / 100 * (50 + attacker.power / 2) / 100 * this.armour / 150;
      // At least 1 health is lost; a locked fighter never drops below 1.
      this.health = Math.max(this.sprites.locked ? 1 : 0, this.health - Math.max(1, damage));
      attacker.hits++;
      attacker.lastAction = heavy ? 42 : 32;
      attacker.specialCharge = Math.min(150, attacker.specialCharge + attacker.charge);
      attacker.sprites.setCounter(30, 0);
      this.sprites.setCounter(31, 0);
      // 11 or 21 is a head hit, and adding 8 gives 19 or 29 for a body hit.
      this.lastAction = (heavy ? 21 : 11) + (height == 2 ? 8 : 0);
      this.sprites.bodyHitPending = true;
      // The hit reaction 8010 plays only while health remains.
      if (this.health > 0) {
         this.sprites.play(8010, 0);
      }
   }

   /**
    * Tick of the computer opponent. Between decisions it waits the difficulty's time; it guards a
    * starting attack at its height, walks in when out of range and punches at the difficulty's
    * odds, with the special once its gauge is full.
    */
   public final void updateAi() {
      int[] odds = Animator.aiTable[this.difficulty];
      long now = System.currentTimeMillis();
      if (this.isFree()) {
         // It reacts only on an attack's first frame, guarding with odds[2] percent: -2 for a body
         // attack, -1 otherwise.
         if (this.other.isAttacking() && this.other.sprites.frameIndex == 0) {
            if (GameCanvas.randomInt(100) < odds[2]) {
               this.keyPressed(this.other.sprites.hitHeight() == 2 ? -2 : -1, now);
            }
         } else if (now >= this.thinkTime) {
            // The next decision is odds[0] ms away.
            this.thinkTime = now + odds[0];
            if (!this.isInRange()) {
               // -4 facing right and -3 facing left both map to the forward walk 10000.
               this.keyPressed(this.facingRight ? -4 : -3, now);
            } else if (GameCanvas.randomInt(100) < odds[1]) {
               // KEYS[0..7] are the seven punch keys and the combo key.
               this.keyPressed(this.specialCharge >= 150 ? 56 : KEYS[GameCanvas.randomInt(8)], now);
            }
         }
      }
      this.update();
   }

   public final boolean wantsClash() {
      // Exactly three blocked attacks in a row, counted in counter 30.
      return this.sprites.counter(30) == 3;
   }

   public final boolean aiWantsClash() {
      return this.sprites.counter(30) == 3 && GameCanvas.randomInt(100) < Animator.aiTable[this.difficulty][3];
   }

   // Clash: each key press of the player counts 1000, the computer presses at its rate
   public final void clashInput() {
      this.clashPower += this.clashPresses * 1000;
      this.clashPresses = 0;
   }

   public final void clashAi() {
      // The computer's clash power grows by the step time times the table's presses per second.
      this.clashPower += AppContext.getStepTime() * Animator.aiTable[this.difficulty][5];
   }

   public final void animateClash() {
      if (this.sprites.currentAnim != 31) {
         // Entering the clash resets clashPower; calls during the clash change nothing.
         this.sprites.play(31, 0);
         this.clashPower = 0;
      }
   }

   public final void setSpeedTier(int tier) {
      this.tier = tier;
   }

   public final int speedTier() {
      return this.tier;
   }

   public final int luck() {
      return this.luck;
   }

   public final int maxPower() {
      return this.fullPower;
   }

   public final void resetHits() {
      this.hits = 0;
   }

   public final void afterUpdate() {
      this.lastAction = 9;
   }

   public final void paint(Graphics g) {
      if (this.visible) {
         Animation image = this.sprites.frames.image;
         image.setMirrored(!this.facingRight);
         image.setFrame(this.sprites.cell());
         image.setPosition(this.screenX, this.screenY);
         image.paint(g);
      }
   }

   // Shadow centred under the fighter at screen x plus dx, top at dy
   public final void paintShadow(Graphics g, Animation shadow, int x, int dx, int dy) {
      if (this.visible && shadow != null) {
         // The shadow is centred horizontally under the fighter's frame.
         shadow.setPosition(x + dx + (this.sprites.frames.width() - shadow.width) / 2, dy);
         shadow.paint(g);
      }
   }

   public final void release() {
      this.sprites.frames.release();
      // Unlinks the opponent as well as releasing the frames.
      this.other = null;
   }
}
