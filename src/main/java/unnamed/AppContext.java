package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AppContext extends BaseScreen {

    /**
     * Round clock. setTimer replaces it with a fresh one of roundSeconds in setUp and at every
     * round start in state 4. Knockdowns, the final tally, result screens and the pause menu pause
     * it, and resumePlay, state 5 entry and openShutters resume it.
     */
    private Timer timer;
    private BitmapFont font;
    /**
     * Current screen state. Only setState writes it, so the entry work of a state always runs with
     * the new value; tick, paint, onMenuKey and onCommand all switch on it.
     */
    private byte state;
    /**
     * One-second delay reused for the state 11 wait, as the base of the round-break wait in states
     * 13 and 14, and as the window after lastTime in which paint and drawBackground cover the
     * arena with the tiled background.
     */
    private long roundDelay = 1000L;
    /**
     * Timestamp set on entry to states 9, 10, 11, 13, 14, 19, 20 and 23, on each knockdown second
     * and when state 10 resumes; the waits above, the knockdown seconds and drawRatingBar all
     * measure from it.
     */
    private long lastTime;
    /**
     * Frame counter reset to 0 by setState, startCurtain and resetCurtain. It times the curtain,
     * the flag and key blinking, the ball wobble and the score-table reveal, and updateRound and
     * updateClashPanel also advance it during the fight.
     */
    private int stepCount;
    private String introText;
    private String[] pauseLines;
    private String[] bannerTexts;
    private String[] resultTexts;
    private String[] statNames;
    /**
     * Number of rounds in the match. When roundIndex reaches it, updateRound sends the round to
     * the final tally, and drawScoreTable uses it as the column count unless a knockdown finished
     * the match.
     */
    private int roundCount;
    /**
     * 0 until the first round banner, because state 4 raises it before the fight starts; during
     * round n it equals n, which is why round slots are indexed with roundIndex - 1.
     */
    private byte roundIndex = 0;
    // Set once the roulette countdown has reached zero
    private boolean countedOut = false;
    private byte levelIndex;
    /**
     * Per board, true when the computer drives it. It decides whether a knockdown enters state 9
     * or 10, whether getting up is rolled or earned by filling the bar, and whether a clash
     * request comes from wantsClash or aiWantsClash.
     */
    private boolean[] autoPlay = new boolean[2];
    /**
     * Index 0 is the fighter that receives the player's keys and index 1 its opponent; setUp
     * builds any entry still null and links the two through their other fields.
     */
    private Board[] boards = new Board[2];
    /**
     * Round length in seconds; setTimer always receives it multiplied by 1000.
     */
    private int roundSeconds;
    private boolean isSparring = false;
    /**
     * True from startCurtain until drawCurtain passes step 60 and calls resetCurtain; states 2 and
     * 16 wait for it to drop before moving on.
     */
    private boolean slidingIn;
    /**
     * True for a curtain that rises from above the footer, which also draws the sprites[5] badge;
     * false for one that drops from the top HUD.
     */
    private boolean slideUp;
    /**
     * Open y of the curtain, where it holds from step 10 to step 50; slideStart is its hidden y.
     */
    private int slideTo;
    private int slideStart;
    /**
     * True while the guard flash letterbox runs; updateRound throttles the fight during it.
     */
    private boolean flashing;
    /**
     * Counts the flash down from flashTotal; only updateRound decrements it, once per call.
     */
    private byte flashTicks = 0;
    /**
     * While flashing, the rest of updateRound runs only on calls where flashTicks is a multiple of
     * flashStep.
     */
    private byte flashStep = 3;
    /**
     * Largest height in pixels of each letterbox band.
     */
    private int flashSize = 100;
    /**
     * Tick count the current flash started with; drawFlash splits it into quarters to grow, hold
     * and shrink the bands.
     */
    private int flashTotal = 0;
    /**
     * Set by the Menu command and by the platform pause during a live fight. While set, tick
     * returns after measuring fps, paint draws the pause text, and menu keys scroll it instead of
     * acting.
     */
    private boolean paused;
    private SoundPlayer sound;
    private HudRenderer hud;
    private LevelMenu levelMenu;
    /**
     * Seven shared sprites filled by loadSprites: 0 and 3 are drawn together by drawBall, 1 feeds
     * the level's shadows, 2 holds the timer digits, 4 the curtain rows, 5 the curtain badge and 6
     * the slider pieces used for every bar.
     */
    private Animation[] sprites;
    /**
     * Height of one curtain row; the curtain is two rows tall, which is why startCurtain offsets
     * it by rowHeight * 2.
     */
    private int rowHeight;
    /**
     * Latest constructed instance, set in the constructor and returned by getCurrent.
     */
    private static AppContext current;
    /**
     * Static frame timing shared through getStepTime: updateRound stores in frameDelta the
     * milliseconds between its calls, which the clash timer, held keys and hint-session keys
     * consume.
     */
    private static long lastFrameTime = 0L;
    private static int frameDelta = 0;
    /**
     * Starting x of each board, computed in setUp from the level size and reused whenever an intro
     * puts the player back at its start.
     */
    private int[] startPositions;
    /**
     * Rectangle x, y, width, height for the wrapped intro banner text of states 2 and 16, with y
     * 72 px above the bottom of the canvas.
     */
    private final int[] titleBounds;
    /**
     * Round sign that slides in during state 3; the two signParts ride on it at the offsets held
     * in signXs and signYs.
     */
    private Animation signCarrier;
    private Animation[] signParts;
    private Animation stripeSprite;
    private boolean playerLost;
    /**
     * Sign speed in its first stretch; tick drops introStep to 1 once the sign passes a third of
     * the way across.
     */
    private int introSpeed;
    /**
     * Number of black columns in the state 22 wipe; shutterWidth is each column's current width,
     * starting at canvas width / shutterCount.
     */
    private int shutterCount;
    private int shutterWidth;
    private int introStep;
    /**
     * Sign layout: signXs[0] is the left offset of the text area on the carrier and signXs[1] its
     * width, inside which each part is centred; signYs holds the y offset of each part.
     */
    private final int[] signXs;
    private final int[] signYs;
    /**
     * Round banner size as {width, height}. State 4 grows it from {0, 2} and state 17 shrinks it
     * back to that size, so both entries must be reset before each round.
     */
    private int[] bannerRect;
    /**
     * Full banner height, six clock heights plus the round cell height, set at the end of setUp
     * once the clock is loaded.
     */
    private int bannerHeight;
    /**
     * Ticks the banner has held; both banner states wait for it to pass 20.
     */
    private int bannerHold;
    /**
     * Banner width changes by bannerSpeed * 2 a tick and height by bannerSpeed / 2, so 20 and 5 px
     * with the default of 10.
     */
    private int bannerSpeed;
    /**
     * Marker that drifts across the strip during the player's knockdown count; frame 1 marks the
     * lit centre target.
     */
    private Animation markerSprite;
    /**
     * Shutter tile: frame 0 draws the upper shutter and frame 1 the lower one, each as a normal
     * and a mirrored copy.
     */
    private Animation shutterSprite;
    private int titleGap;
    private int shutterHeight;
    /**
     * Strip drawn behind the knockdown roulette, the win screen and the cut-in; blockHeight is its
     * height and sets the shutter targets in closeShutters.
     */
    private Animation backdrop;
    private int blockHeight;
    /**
     * The HUD's title icon sprite, whose two frames blink in the knockdown, result and sparring
     * states.
     */
    private Animation flagSprite;
    /**
     * Key prompt drawn under the clash bar and the knockdown fill bar; its frame toggles every 5
     * steps and frame 0 lifts the label.
     */
    private Animation keySprite;
    /**
     * Marker drift speed per down, built in setUp from canvas width and indexed by priorDowns, so
     * each later knockdown drifts faster.
     */
    private int[] markerSpeeds;
    private final int[] rollCountdowns;
    private boolean rollLatch;
    /**
     * Pixels of slack on each side of the centre slot that still count as on target for the fill
     * bar.
     */
    private byte hitTolerance;
    /**
     * fillLevel rises by fillRate on each on-target tick and the player gets up at fillMax, so
     * with 2 and 30 it takes 15 on-target ticks.
     */
    private byte fillRate;
    private byte fillLevel;
    private byte fillMax;
    /**
     * True on ticks when the marker is on target; drawKnockdownCount then lights the centre
     * marker.
     */
    private boolean barOn;
    /**
     * Marker movement per tick, set to plus or minus markerSpeeds[priorDowns] in closeShutters and
     * nudged by held keys in onKeyHeld.
     */
    private int aimOffset;
    /**
     * Downs allowed before the next one ends the match at once; setUp sets it to
     * markerSpeeds.length, 3.
     */
    private int attemptLimit;
    /**
     * Marker start x and the fixed y on which the marker and centre target sit.
     */
    private final int[] markerStart;
    /**
     * Rest y of each shutter: the upper one 80 px above the screen, the lower one at the canvas
     * height, just below it.
     */
    private final int[][] shutterRests;
    private final int[] backdropPos;
    private final int[] flagPos;
    /**
     * Current y of the upper and lower shutter. The lower entry is shared by the knockdown, clash
     * panel, round break, score table and win screen, so most of those states place it on entry.
     */
    private int[] shutterY;
    /**
     * Per-tick shutter speeds, computed in loadSprites so each shutter reaches its knockdown
     * target in about ten ticks.
     */
    private int[] shutterSpeeds;
    /**
     * Title bar step per tick, (-7 - flagPos[1]) / 10, which is 6.
     */
    private int slideSpeed;
    /**
     * Y of the sliding title bar; it starts hidden at flagPos[1] and settles at -7 when shown.
     */
    private int offsetY;
    /**
     * Knockdown sub-step: 0 closes the shutters, 1 runs the count, 2 opens them again;
     * openShutters sets it back to 0 when done.
     */
    private byte subPhase;
    /**
     * Seconds left in the knockdown count, from 10 down to 0; updateKnockdown lowers it once per
     * real second.
     */
    private int countdown;
    /**
     * Down count of the fallen side before this knockdown; it indexes markerSpeeds and the first
     * slot of the roll schedule.
     */
    private byte priorDowns;
    /**
     * Total downs per side. The *Counted copies hold how many downs were already taken off round
     * scores, so each down costs exactly one point.
     */
    private byte opponentDowns;
    private byte playerDowns;
    private byte playerDownsCounted;
    private byte opponentDownsCounted;
    /**
     * Number of lit cells passed to drawRatingBar on the sparring result screen.
     */
    private int litCells;
    /**
     * How many times board 0 restarted the 50000 animation in state 19; capped at 3.
     */
    private int cheerCount;
    /**
     * resultShutter[1] is the y where the lower shutter rests once the win panel lands.
     */
    private final int[] resultShutter;
    /**
     * Win panel x and the final y it rises to.
     */
    private final int[] bottomPositions;
    /**
     * Set once the win panel has landed; drawWinScreen then adds the result label.
     */
    private boolean resultShown;
    private Animation meterMarker;
    /**
     * Height of the clash and fill meters; the drawn panels use half of it.
     */
    private int meterHeight;
    private int defaultMeterHeight;
    /**
     * Widths of the two sides of the clash bar, recomputed on every draw; drawKnockdownCount
     * reuses leftWidth for the fill bar.
     */
    private int leftWidth;
    private int rightWidth;
    private int barTop;
    /**
     * True once the clash panel has slid back below the screen; paint keeps drawing the clash bar
     * until then.
     */
    private boolean clashPanelHidden;
    /**
     * Meter width in pixels, shared by the clash bar and the knockdown fill bar.
     */
    private int barWidth;
    /**
     * Meter tiles are segmentWidth wide, filled downward in rows segmentGap tall, and cut from the
     * slider sprite starting at x segmentEdge.
     */
    private int segmentGap;
    private int segmentPad;
    private int segmentWidth;
    private int segmentEdge;
    /**
     * Largest step of the clash panel slide, a sixth of the canvas height, e.g. 53 px on a 320 px
     * screen.
     */
    private int panelSlideStep;
    /**
     * Y where the clash panel stops, four sevenths of the way down the screen.
     */
    private int panelRestY;
    /**
     * Sound clips indexed by the argument of playSoundEffect; setUp preloads every entry.
     */
    private String[] soundFiles;
    // True while both fighters are locked in a clash
    private boolean clashing;
    /**
     * Milliseconds of frame time spent in the current clash; at 4000 updateClash resolves it.
     */
    private int clashTime;
    private int jitterCount;
    /**
     * jitterPeriod folds clashTime into one-second windows, jitterCount counts nudges made so far,
     * and jitterStep is the signed nudge size.
     */
    private int jitterPeriod;
    private int jitterStep;
    /**
     * Alternate stripe pair drawn in every other flashPeriod window of the special background.
     */
    private Animation altStripeSprite;
    /**
     * waveTick counts ticks while a special is active; stripes swap every flashPeriod ticks and
     * waveOffset moves by waveStep every flashPeriod / 2 ticks, wrapping at the canvas width.
     */
    private int flashPeriod;
    private int waveTick;
    private int waveOffset;
    private int waveStep;
    /**
     * Gap between the scrolling clock bands of the special background, a third of the canvas
     * width.
     */
    private int sideWidth;
    /**
     * Largest per-tick step of the gauge slide, a sixth of the gauge width.
     */
    private int gaugeStep;
    private int gaugeY;
    /**
     * How far each side's gauge has slid in, from 0 to gaugeSize[0]. In state 24 leftGaugeOffset
     * also shifts the hint panel down.
     */
    private int leftGaugeOffset;
    private int rightGaugeOffset;
    private Animation gaugeSprite;
    /**
     * Inset of the charge bar from the gauge sprite's outer edge.
     */
    private int edgeOffset;
    /**
     * Charge bar length in pixels at a special charge of 150.
     */
    private int glowSize;
    /**
     * One hit effect per board; effectActive says whether it is stepped and drawn, and
     * effectCameraX stores the camera x it was last placed against.
     */
    private Button[] hitEffects;
    private boolean[] effectActive;
    private int effectX;
    private int effectY;
    private int[] effectCameraX;
    /**
     * Pulls guard effects this many pixels back inside the guard box.
     */
    private int effectInset;
    /**
     * Pause panel rectangle; infoBounds is the text area inside it, used for wrapping and for
     * visibleItems.
     */
    private final int[] panelBounds;
    private final int[] infoBounds;
    /**
     * Y of the ball sprite during round breaks, raised along with the lower shutter.
     */
    private int barY;
    /**
     * Time of the last fight voice clip; the next one waits a random gap.
     */
    private long lastVoiceTime;
    /**
     * Button reused for the player's portrait on the win screen and, with animations offset by 2,
     * for the special cut-in.
     */
    private Button winPanel;
    /**
     * Score table column widths indexed by column count, where only indices 1, 3 and 5 hold
     * widths. nameColumnWidths sizes the name column, roundColumnWidths each round column and
     * totalColumnWidths the total column.
     */
    private final int[] roundColumnWidths;
    private final int[] totalColumnWidths;
    private final int[] nameColumnWidths;
    /**
     * Table divider sprite shared with the canvas; destroy drops the reference without releasing
     * it.
     */
    private Animation tableSprite;
    /**
     * Highlight sprite tiled along the winner's row; highlightHeight is its height and also sizes
     * the plain fallback bars.
     */
    private Animation highlightSprite;
    private int highlightHeight;
    /**
     * Pixels trimmed from each side of a highlight tile so neighbouring tiles butt together.
     */
    private int slotMargin;
    /**
     * Alternates 0 and 1 every 5 steps of states 19 and 20; it is both the flag frame and the
     * one-pixel shift of the highlight tiles.
     */
    private int shakeTick;
    private int[][] roundScores;
    private int cutInPhase;
    /**
     * Grows while the special cut-in plays; drawCutIn opens its clip from it.
     */
    private int cutInSize;
    private boolean specialDone;
    /**
     * Time of the last counted hit; comboCount is the run of hits each within 2000 ms of the one
     * before.
     */
    private long comboTime;
    private byte comboCount;
    /**
     * First pause line shown; visibleItems is how many lines fit in infoBounds.
     */
    private int listOffset;
    private int visibleItems;
    /**
     * Stat points awarded in sparring, one entry per stat name, filled on entry to state 23.
     */
    private int[] statAwards;
    private boolean isHintSession;
    /**
     * Hint panel rectangle, built in setUp from the portrait size.
     */
    private int[] panelRect;
    private Animation portraitSprite;
    private int portraitHeight;
    private int portraitWidth;
    /**
     * Current hint, an index into triggerMap and into the TU text keys.
     */
    private byte textIndex;
    /**
     * When the current key hold began; holdStarted keeps it from restamping while the key stays
     * down.
     */
    private long holdStartTime;
    private boolean holdStarted;
    /**
     * Cycles 0 to 19 in state 24; each pass through 0 refills both fighters, lets the scripted
     * opponent act and clears textActive.
     */
    private byte textTimer;
    // Tutorial step -> expected action
    private final byte[] triggerMap;
    /**
     * Hint text shown in the panel, reloaded by nextHint.
     */
    private String currentText;
    /**
     * Set by nextHint and cleared on the next pass of textTimer through 0, so hints cannot chain
     * within one cycle and keys are not routed by hint meanwhile.
     */
    private boolean textActive;
    /**
     * Name labels of both fighters, drawn under the top panel and in the result marquee.
     */
    private String[] labelTexts;
    /**
     * Gauge width and height; loadSprites overwrites the defaults with the loaded sprite's size.
     */
    private int[] gaugeSize;
    /**
     * Set when startBonus found an unlock; OK in state 21 then opens state 25 instead of leaving
     * the match.
     */
    private boolean bonusPlayed;
    /**
     * Unlock index from pickUnlock, used for the bonus frame and the swatch colour.
     */
    private int bonusTier;
    private Animation bonusSprite;
    private byte difficultyLevel;
    private int bonusWidth;
    private int bonusHeight;
    /**
     * Frame delays picked by measured fps on entry to state 17; the index is (fps - 2) / 4 clamped
     * to 0..4, so 5 fps gives 5 and 14 fps gives 20.
     */
    private int[] speedTiers;
    /**
     * Frames per second measured at the top of tick from the gap since frameStart; a 50 ms gap
     * gives 20.
     */
    private int fps;
    private long frameStart;
    /**
     * Per side, flips every draw while the charge bar is near full, so the glow flickers.
     */
    private boolean[] glowOn;

    /**
     * Stores the match setup and fills layout constants; all loading waits for setUp. It registers
     * itself as current and restarts the static frame clock, so the first frameDelta counts from
     * construction.
     */
    public AppContext(String main, String music, String mark, Callback canvas,
                      Board p1, Board p2, byte levelIndex, byte roundCount, int roundSeconds,
                      byte difficultyLevel, boolean isSparring, boolean isHintSession) {
        super(main, music, mark, canvas);
        // The banner text box sits 72 px above the bottom of the canvas, 155 wide and 40 tall.
        this.titleBounds = new int[]{76, this.canvas.getHeight() - 72, 155, 40};
        this.introSpeed = 10;
        this.shutterCount = 8;
        this.signXs = new int[]{80, 110};
        this.signYs = new int[]{168, 195};
        this.bannerRect = new int[]{0, 2};
        this.bannerSpeed = 10;
        this.titleGap = 45;
        this.rollCountdowns = new int[]{8, 7, 6, 5, 4, 3, 2, 1};
        this.rollLatch = false;
        this.hitTolerance = 10;
        this.fillRate = 2;
        this.fillLevel = 0;
        this.fillMax = 30;
        this.barOn = false;
        this.aimOffset = 0;
        this.markerStart = new int[]{-100, 105};
        // Upper shutter rests at -80, above the screen; the lower one at the canvas height, just
        // below it.
        this.shutterRests = new int[][]{{0, -80}, {0, this.canvas.getHeight()}};
        this.backdropPos = new int[]{0, 78};
        this.flagPos = new int[]{0, -72};
        // Title bar starts hidden at the flag's rest y and slides down from there.
        this.offsetY = this.flagPos[1];
        this.subPhase = 0;
        this.countdown = 10;
        this.priorDowns = 0;
        this.opponentDowns = 0;
        this.playerDowns = 0;
        this.litCells = 4;
        this.cheerCount = 0;
        this.resultShutter = new int[]{0, 200};
        this.bottomPositions = new int[]{32, 59};
        this.resultShown = false;
        this.defaultMeterHeight = 30;
        this.clashPanelHidden = true;
        this.barWidth = 140;
        this.segmentGap = 3;
        this.segmentPad = 4;
        this.segmentWidth = 30;
        this.segmentEdge = 2;
        // e.g. 320 / 3 / 2 gives 53 px.
        this.panelSlideStep = this.canvas.getHeight() / 3 / 2;
        // e.g. 320 * 4 / 7 gives 182.
        this.panelRestY = this.canvas.getHeight() * 4 / 7;
        // Order matters: playSoundEffect picks clips by index here, e.g. entering state 3 plays
        // index 6 and each knockdown second plays index 8.
        this.soundFiles = new String[]{"2.wav", "3.wav", "0.wav", "1.wav", "4.wav", "5.wav", "7.mid", "8.wav", "9.wav",
                "10.mid", "11.mid", "12.wav"};
        this.clashTime = 0;
        this.jitterCount = 0;
        this.jitterPeriod = 1000;
        this.jitterStep = 4;
        this.flashPeriod = 6;
        this.waveTick = 0;
        this.waveOffset = 0;
        this.waveStep = 40;
        this.sideWidth = this.canvas.getWidth() / 3;
        this.gaugeY = this.canvas.getHeight() * 4 / 5;
        this.edgeOffset = 30;
        this.glowSize = 68;
        this.effectActive = new boolean[2];
        this.effectCameraX = new int[2];
        this.effectInset = 10;
        this.panelBounds = new int[]{16, 116, 208, 74};
        this.infoBounds = new int[]{34, 130, 174, 46};
        this.roundColumnWidths = new int[]{0, 66, 0, 24, 0, 23};
        this.totalColumnWidths = new int[]{0, 59, 0, 52, 0, 52};
        this.nameColumnWidths = new int[]{0, 113, 0, 113, 0, 65};
        this.slotMargin = 3;
        this.shakeTick = 0;
        // Five slots per side, indexed by roundIndex - 1. roundCount must not exceed 5; the table
        // arrays roundColumnWidths, totalColumnWidths and nameColumnWidths are also indexed by a column count
        // of up to 5.
        this.roundScores = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        this.cutInPhase = 1;
        this.comboTime = 0L;
        this.comboCount = 0;
        this.textIndex = 0;
        this.holdStartTime = 0L;
        this.holdStarted = false;
        this.textTimer = 0;
        // Indexed by textIndex, which nextHint advances; 27 entries, so textIndex must stay below
        // 27. Value 18 appears only in the last entry and lets any non-scroll key end the session.
        this.triggerMap = new byte[]{0, 0, 1, 2, 3, 4, 0, 5, 6, 7, 8, 9, 10, 0, 11, 12, 0, 13, 0, 14, 15, 0, 16, 17,
                0, 0, 18};
        this.textActive = false;
        this.gaugeSize = new int[]{102, 14};
        this.bonusPlayed = false;
        this.speedTiers = new int[]{5, 10, 20, 20, 20};
        this.glowOn = new boolean[]{false, false};
        this.isSparring = isSparring;
        this.isHintSession = isHintSession;
        this.boards[0] = p1;
        this.boards[1] = p2;
        this.levelIndex = levelIndex;
        // From here on getCurrent returns this instance.
        current = this;
        lastFrameTime = System.currentTimeMillis();
        this.roundCount = roundCount;
        this.roundSeconds = roundSeconds;
        this.difficultyLevel = difficultyLevel;
    }

    public static final AppContext getCurrent() {
        return current;
    }

    /**
     * Order matters here. The HUD and font come before text wrapping, the boards before the level
     * (which reads board 1's viewShift), and setArena before the boards are placed. Sprites load
     * before the first state is set.
     */
    public final void setUp() {
        // The canvas is cast to GameCanvas throughout; the HUD and font are shared with it, and
        // loadPopup prepares the popup used for hints and combos.
        this.hud = ((GameCanvas) this.canvas).hud;
        this.hud.loadPopup();
        this.font = ((GameCanvas) this.canvas).font;
        this.sound = new SoundPlayer();
        if (this.isSparring) {
            // Only sparring loads the intro text shown in state 26.
            this.introText = ((GameCanvas) this.canvas).loadString("I1");
        }
        this.pauseLines = this.font.wrap(((GameCanvas) this.canvas).loadString("QM"), this.infoBounds[2]);
        // Lines that fit at once: with a 12 px font and 3 px spacing, 46 / 15 gives 3.
        this.visibleItems = this.infoBounds[3] / (this.font.getHeight() + this.hud.lineSpacing);
        // M0 and M1 head the banners of states 16 and 2, each followed by a fighter name.
        this.bannerTexts = new String[2];
        for (int i = 0; i < this.bannerTexts.length; i++) {
            this.bannerTexts[i] = ((GameCanvas) this.canvas).loadString("M" + i);
        }
        // loadProgress rises in steps to 100 as loading proceeds.
        this.loadProgress = 20;
        // Outside isHintSession, board 1 is computer-driven; in isHintSession neither board is. autoPlay
        // picks the down state (9 or 10) and whether getting up is rolled or filled.
        if (!this.isHintSession) {
            this.autoPlay[0] = false;
            this.autoPlay[1] = true;
        } else {
            this.autoPlay[0] = false;
            this.autoPlay[1] = false;
        }
        this.loadProgress = 40;
        this.loadProgress = 50;
        // Boards not passed in are built here. playerId - 100 serves as a 0/1 index, and 1 minus
        // it picks the other one for mirror and isHintSession opponents.
        if (this.boards[0] == null) {
            this.boards[0] = new Board(this.canvas, true, (byte) (GameData.playerId - 100), this.difficultyLevel, false);
        }
        this.loadProgress = 60;
        if (this.boards[1] == null) {
            if (this.isSparring) {
                this.boards[1] = new Board(this.canvas, false, (byte) -1, this.difficultyLevel, true);
            } else if (this.isHintSession) {
                this.boards[1] = new Board(this.canvas, true, (byte) (1 - (GameData.playerId - 100)),
                        this.difficultyLevel, true);
                this.boards[1].setStats(false);
            } else if (GameData.opponentId == GameCanvas.mirrorId) {
                this.boards[1] = new Board(this.canvas, true, (byte) (1 - (GameData.playerId - 100)),
                        this.difficultyLevel, true);
                this.boards[1].setCostume((byte) -(1 - (GameData.playerId - 100) + 2), false);
                this.boards[1].setStats(false);
            } else {
                this.boards[1] = new Board(this.canvas, false, GameData.opponentId, this.difficultyLevel, true);
            }
        }
        // The level is built with board 1's viewShift, and initButtons runs before any level size
        // is read below.
        this.levelMenu = new LevelMenu(this, this.levelIndex, this.boards[1].sprites.frames.viewShift);
        this.levelMenu.initButtons();
        this.loadProgress = 70;
        // Floor y is the field height less half a row and board 0's foot offset, so boards stand
        // on the row.
        Board.setArena(this.levelMenu.getCenterX(),
                this.levelMenu.getFieldHeight() - this.levelMenu.getRowHeight() / 2 - this.boards[0].sprites.frames.footOffset);
        // Player starts a twelfth of the field width right of the half-canvas line; the opponent
        // the same distance inside the right edge, less its own width.
        this.startPositions = new int[2];
        this.startPositions[0] = this.levelMenu.getHalfCanvasWidth() + this.levelMenu.getFieldWidth() / 12;
        this.startPositions[1] = this.levelMenu.getRightEdge() - this.levelMenu.getFieldWidth() / 12 - this.boards[1].size()[0];
        this.labelTexts = new String[2];
        // Label keys: the player uses F32 or F33 by playerId, a mirror opponent takes the other of
        // the two, and any other opponent uses its own id.
        this.labelTexts[0] = ((GameCanvas) this.canvas).loadString("F" + (32 + GameData.playerId - 100));
        if (GameData.opponentId == GameCanvas.mirrorId) {
            this.labelTexts[1] = ((GameCanvas) this.canvas).loadString("F" + (33 - GameData.playerId + 100));
        } else {
            this.labelTexts[1] = ((GameCanvas) this.canvas).loadString("F" + GameData.opponentId);
        }
        this.loadProgress = 80;
        // Each board keeps the other as its opponent.
        this.boards[0].other = this.boards[1];
        this.boards[1].other = this.boards[0];
        // A timer exists before the boards set up; state 4 replaces it at every round.
        this.setTimer(this.roundSeconds * 1000);
        // The opponent is set up and placed before the player.
        this.boards[1].setUp();
        this.boards[1].setPosition(this.startPositions[1], this.boards[1].y);
        this.boards[0].setUp();
        this.boards[0].setPosition(this.startPositions[0], this.boards[0].y);
        // Camera starts on the opponent; state 2 pans it and state 4 hands it to the player.
        this.levelMenu.scroller.setFocus(this.boards[1].focusPoint());
        this.levelMenu.scroller.follow(this.boards[1], false);
        this.levelMenu.scroller.setOffset(-(this.canvas.getWidth() / 2 - this.boards[0].size()[0]) / 2,
                -this.canvas.getHeight() + ((GameCanvas) this.canvas).footerHeight() + this.levelMenu.getRowHeight() / 2
                        + this.boards[0].sprites.frames.topOffset() - GameCanvas.topMargin);
        // Both fighters join the level so it draws them.
        this.levelMenu.addFighter(this.boards[0]);
        this.levelMenu.addFighter(this.boards[1]);
        // Every clip is preloaded so playSoundEffect only has to play.
        for (int i = 0; i < this.soundFiles.length; i++) {
            this.sound.load(this.soundFiles[i], null, false);
        }
        this.loadProgress = 90;
        // Sprites load before bannerHeight, which needs the clock loaded there.
        this.loadSprites();
        this.bannerHeight = this.hud.getClockHeight() * 6 + ((GameCanvas) this.canvas).currentHeight();
        // First state: 3 normally, 24 in isHintSession mode, 26 in isSparring mode.
        if (!this.isHintSession && !this.isSparring) {
            this.setState((byte) 3);
        } else if (this.isHintSession) {
            // The panel is inset by HudRenderer.shadowColors.length on each side and the bottom,
            // sits above the footer, and is as tall as the portrait sprite.
            this.portraitSprite = ((GameCanvas) this.canvas).loadSpriteSized("043", 2, 1);
            this.portraitSprite.setFrame(GameData.playerId - 100);
            this.portraitWidth = this.portraitSprite.width;
            this.portraitHeight = this.portraitSprite.height;
            this.panelRect = new int[]{HudRenderer.shadowColors.length,
                    this.canvas.getHeight() - this.portraitHeight - HudRenderer.shadowColors.length
                            - ((GameCanvas) this.canvas).footerHeight(),
                    this.canvas.getWidth() - HudRenderer.shadowColors.length * 2, this.portraitHeight};
            this.setState((byte) 24);
        } else if (this.isSparring) {
            this.setState((byte) 26);
        }
        // Health is set before maxHealth so both derive from the full value: 300 gives 100 and
        // 100.
        if (this.isSparring) {
            this.boards[0].health = this.boards[0].maxHealth / 3;
            this.boards[1].health = this.boards[1].maxHealth / 3;
            this.boards[0].maxHealth = this.boards[0].maxHealth / 3;
            this.boards[1].maxHealth = this.boards[1].maxHealth / 3;
        }
        // R0 heads the score table and R1 runs in the result marquee.
        this.resultTexts = new String[2];
        for (int i = 0; i < this.resultTexts.length; i++) {
            this.resultTexts[i] = ((GameCanvas) this.canvas).loadString("R" + i);
        }
        if (this.isSparring) {
            // Six stats, matching the six entries leaveMatch adds.
            this.statAwards = new int[6];
            this.statNames = new String[6];
            for (int i = 0; i < this.statNames.length; i++) {
                this.statNames[i] = ((GameCanvas) this.canvas).loadString("A" + i);
            }
        }
        // e.g. a 240 px canvas gives 6, 9 and 16 px per tick.
        this.markerSpeeds = new int[]{this.canvas.getWidth() / 35, this.canvas.getWidth() / 25,
                this.canvas.getWidth() / 15};
        this.attemptLimit = this.markerSpeeds.length;
        this.loadProgress = 100;
    }

    /**
     * Leaves the match on every path by posting an event and showing returnScreen. Online matches
     * outside isSparring and isHintSession send the ranking message, isSparring mode raises the level
     * and stats, and career mode records the match.
     */
    private void leaveMatch() {
        if (GameCanvas.ladderRun) {
            if (!this.isSparring && !this.isHintSession) {
                // The ranking is copied row by row before applyMove runs, and the message is built
                // from the copy.
                int[][] rankTable = ((GameCanvas) this.canvas).ladderRows;
                int[][] ranking = new int[((GameCanvas) this.canvas).ladderRows.length][2];
                for (int i = 0; i < rankTable.length; i++) {
                    System.arraycopy(rankTable[i], 0, ranking[i], 0, rankTable[i].length);
                }
                // Slot 4 holds the current stage and slot 5 the places climbed.
                int[] result;
                (result = new int[6])[4] = ((GameCanvas) this.canvas).currentStage;
                result[5] = ((GameCanvas) this.canvas).placesClimbed;
                // With playerLost, slots 0–1 hold opponentId and its 1-based rank and slots 2–3 the
                // player's; otherwise they swap. An id missing from the ranking leaves its slots
                // 0. applyMove takes the pair in the same order.
                if (this.playerLost) {
                    for (int i = 0; i < ranking.length; i++) {
                        if (ranking[i][0] == GameData.opponentId) {
                            result[0] = GameData.opponentId;
                            result[1] = i + 1;
                        } else if (ranking[i][0] == GameData.playerId) {
                            result[2] = GameData.playerId;
                            result[3] = i + 1;
                        }
                    }
                    ((GameCanvas) this.canvas).applyMove(GameData.opponentId, 100, GameData.playerId, 100);
                } else {
                    for (int i = 0; i < ranking.length; i++) {
                        if (ranking[i][0] == GameData.playerId) {
                            result[0] = GameData.playerId;
                            result[1] = i + 1;
                        } else if (ranking[i][0] == GameData.opponentId) {
                            result[2] = GameData.opponentId;
                            result[3] = i + 1;
                        }
                    }
                    ((GameCanvas) this.canvas).applyMove(GameData.playerId, 100, GameData.opponentId, 100);
                }
                // Parts: "aq", the result count, each result value, the ranking length, then each
                // ranked id; six results and ten ranks make 19 parts.
                byte[][] parts;
                (parts = new byte[2 + result.length + ranking.length + 1][])[0] = "aq".getBytes();
                parts[1] = String.valueOf(result.length).getBytes();
                for (int i = 0; i < result.length; i++) {
                    parts[i + 2] = String.valueOf(result[i]).getBytes();
                }
                parts[2 + result.length] = String.valueOf(ranking.length).getBytes();
                for (int i = 0; i < ranking.length; i++) {
                    parts[i + 2 + result.length + 1] = String.valueOf(ranking[i][0]).getBytes();
                }
                this.canvas.postEvent(new Event(2, GameCanvas.resultMessage, Event.encode(parts), null));
                this.canvas.showScreen(this.returnScreen);
                return;
            }
            // Sparring raises the hint level by one and adds award i to stat column i + 1, capped
            // at 100, so 99 plus 2 stores 100.
            if (this.isSparring) {
                ((GameCanvas) this.canvas).setHint(((GameCanvas) this.canvas).hint + 1);
                for (int i = 0; i < 6; i++) {
                    GameData.fighterStats[GameData.playerId - 100][i + 1] = (short) Math.min(100,
                            GameData.fighterStats[GameData.playerId - 100][i + 1] + this.statAwards[i]);
                }
                ((GameCanvas) this.canvas).saveFighterStats();
                this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"aa".getBytes()}));
                this.canvas.showScreen(this.returnScreen);
                return;
            }
            this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"a".getBytes()}));
            this.canvas.showScreen(this.returnScreen);
            return;
        }
        // Quick matches count a win or loss and save stats before leaving.
        if (GameCanvas.quickMatch) {
            if (this.playerLost) {
                ((GameCanvas) this.canvas).countResult(false);
            } else {
                ((GameCanvas) this.canvas).countResult(true);
            }
            ((GameCanvas) this.canvas).saveStats();
            this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"a".getBytes()}));
            this.canvas.showScreen(this.returnScreen);
            return;
        }
        // Any other mode posts the plain result.
        this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"a".getBytes()}));
        this.canvas.showScreen(this.returnScreen);
    }

    /**
     * Stops the curtain: drawCurtain draws nothing, and states 2 and 16 see slidingIn false.
     */
    private void resetCurtain() {
        this.slidingIn = false;
        this.stepCount = 0;
        this.slideTo = 0;
        this.slideStart = 0;
    }

    /**
     * A platform pause also freezes the match.
     */
    public final void pause() {
        super.pause();
        this.pauseGame();
    }

    /**
     * Pauses only a live fight (state 5) that is not already paused. The held key is cleared and
     * then sent again as a press. Sound pauses in every case.
     */
    public final void pauseGame() {
        if (this.state != 2 && this.timer != null && this.state == 5 && !this.paused) {
            this.paused = true;
            this.setSoftKeys(GameCanvas.quitCommand, GameCanvas.backCommand);
            this.timer.pause();
            int key = this.boards[0].heldKey;
            this.boards[0].clearInput();
            this.boards[0].keyPressed(key, this.now());
        }
        this.sound.pausePlayback();
    }

    /**
     * A platform resume does nothing while the menu pause is up; the player leaves it with Back.
     */
    public final void resume() {
        if (!this.paused) {
            this.resumePlay();
        }
    }

    /**
     * Resumes only outside the menu pause: the fight resumes its timer, and in state 10 the
     * current count second restarts.
     */
    public final void resumePlay() {
        if (this.state != 2 && !this.paused) {
            if (this.timer != null && this.state == 5) {
                this.timer.resume();
                return;
            }
            if (this.state == 10) {
                this.lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Loads every shared sprite and derives sizes from them; setUp calls it before setState needs
     * the sign, shutter and curtain sprites.
     */
    public final void loadSprites() {
        this.sprites = new Animation[7];
        this.hud.loadSprites();
        this.sprites[0] = ((GameCanvas) this.canvas).loadSprite("206");
        this.sprites[1] = ((GameCanvas) this.canvas).loadSprite("219");
        this.sprites[2] = this.hud.getTimerDigits();
        this.sprites[3] = ((GameCanvas) this.canvas).loadSpriteSized("207", 2, 1);
        this.sprites[4] = ((GameCanvas) this.canvas).loadSpriteSized("030", 2, 3);
        this.sprites[5] = ((GameCanvas) this.canvas).loadSprite("208");
        this.sprites[6] = this.hud.getSliderSprite();
        this.rowHeight = this.sprites[4].height;
        this.highlightSprite = ((GameCanvas) this.canvas).loadSpriteSized("025", 1, 3);
        this.highlightHeight = this.highlightSprite.height;
        this.signCarrier = ((GameCanvas) this.canvas).loadSprite("217");
        this.signParts = new Animation[2];
        this.signParts[0] = ((GameCanvas) this.canvas).loadSprite("905");
        this.signParts[1] = ((GameCanvas) this.canvas).loadSpriteSized("218", 3, 2);
        this.hud.loadClock();
        this.winPanel = new Button("406", new String[]{"406"}, "0", (byte) 0, (byte) 2, false, false, null,
                null, null, true, false);
        this.backdrop = ((GameCanvas) this.canvas).loadSpriteSized("402", 1, 1);
        this.backdrop.setPosition(this.backdropPos[0], this.backdropPos[1]);
        this.blockHeight = this.backdrop.height;
        this.flagSprite = this.hud.iconSprite;
        this.keySprite = ((GameCanvas) this.canvas).loadSpriteSized("403", 1, 2);
        this.meterMarker = ((GameCanvas) this.canvas).loadSprite("800");
        this.stripeSprite = ((GameCanvas) this.canvas).loadSpriteSized("023", 2, 1);
        this.flagSprite.setPosition(this.flagPos[0], this.flagPos[1]);
        this.shutterSprite = ((GameCanvas) this.canvas).loadSpriteSized("400", 1, 2);
        this.shutterHeight = this.shutterSprite.height;
        this.gaugeSprite = ((GameCanvas) this.canvas).loadSpriteSized("407", 1, 1);
        this.gaugeSize[0] = this.gaugeSprite.width;
        this.gaugeSize[1] = this.gaugeSprite.height;
        this.altStripeSprite = ((GameCanvas) this.canvas).loadSpriteSized("042", 2, 1);
        this.markerSprite = ((GameCanvas) this.canvas).loadSpriteSized("404", 1, 2);
        // 65 / 10 = 6, so from -72 the title bar takes ten steps to -12 and then snaps to -7.
        this.slideSpeed = (-7 - this.flagPos[1]) / 10;
        this.shutterSpeeds = new int[2];
        // With blockHeight 140 on a 320 px screen the upper shutter moves (60 + 20 + 80) / 10 = 16
        // a tick and the lower |180 - 320| / 10 = 14.
        this.shutterSpeeds[0] = (60 + (this.blockHeight - 100) / 2 - this.shutterRests[0][1]) / 10;
        this.shutterSpeeds[1] = Math.abs((60 + (this.blockHeight + 100) / 2 - this.shutterRests[1][1]) / 10);
        this.shutterY = new int[2];
        this.shutterY[0] = this.shutterRests[0][1];
        this.shutterY[1] = this.shutterRests[1][1];
        this.meterHeight = this.defaultMeterHeight;
        this.canvas.getHeight();
        this.hitEffects = new Button[2];
        this.hitEffects[0] = new Button("700", new String[]{"700"}, "0", (byte) 0, (byte) 0, true, false, null,
                null, null, true, false);
        this.hitEffects[1] = new Button("700", new String[]{"700"}, "0", (byte) 0, (byte) 0, true, false, null,
                null, null, true, false);
        this.effectActive[0] = false;
        this.effectActive[1] = false;
        this.tableSprite = ((GameCanvas) this.canvas).tableSprite;
        // e.g. a 102 px gauge gives 17.
        this.gaugeStep = this.gaugeSize[0] / 6;
    }

    /**
     * True only in a live, unpaused fight, when game keys go straight to board 0.
     */
    public final boolean isPlaying() {
        if (!this.paused && this.state == 5) {
            return true;
        }
        return false;
    }

    /**
     * Writes state, resets stepCount and runs the entry work of the new state. Some entries call
     * setState again, e.g. a down past attemptLimit goes straight to 19 or 20.
     */
    private void setState(byte newState) {
        this.state = newState;
        this.stepCount = 0;
        switch (newState) {
            case 2:
                // Player intro: banner with board 0's name, a curtain from the bottom, and Skip
                // available.
                this.hud.setWrappedText(this.bannerTexts[1] + "\n" + this.boards[0].name, this.titleBounds,
                        GameCanvas.scrollArrowPos, false);
                this.resetCurtain();
                this.boards[0].sprites.play(30000, 0);
                this.boards[0].setPosition(this.startPositions[0], this.boards[0].y);
                this.startCurtain(true);
                this.setSoftKeys(GameCanvas.menuCommand, GameCanvas.skipCommand);
                return;
            case 3:
                // Sign starts fully left of the screen, resting on the bottom edge.
                this.introStep = this.introSpeed;
                this.signCarrier.setPosition(-this.signCarrier.width, this.canvas.getHeight() - this.signCarrier.height);
                this.signParts[0].setPosition(this.signCarrier.x + this.signXs[0] + (this.signXs[1] - this.signParts[0].width) / 2,
                        this.signCarrier.y + this.signYs[0]);
                this.signParts[1].setFrame(this.roundIndex);
                // The round part is centred in the sign's text width, taken as two digits wide
                // when roundCount exceeds 9.
                this.signParts[1].setPosition(this.signCarrier.x + this.signXs[0]
                                + (this.signXs[1] - this.signParts[1].width * (this.roundCount > 9 ? 2 : 1)) / 2,
                        this.signCarrier.y + this.signYs[1]);
                this.boards[0].sprites.play(30000, 0);
                this.boards[1].sprites.play(30000, 0);
                this.setSoftKeys(null, null);
                this.playSoundEffect((byte) 6);
                return;
            case 4:
                // Round slots are written only after a round has run; the first entry, with
                // roundIndex 0, skips this.
                if (this.roundIndex != 0) {
                    for (int i = 0; i < 2; i++) {
                        this.roundScores[i][this.roundIndex - 1] = this.boards[i].hits;
                        this.boards[i].resetHits();
                    }
                    this.clampRoundScores();
                    // Downs since the last count cost a point each after clamping: hits 12 and 7
                    // clamp to 10 and 7, and two player downs then leave 8.
                    this.roundScores[0][this.roundIndex - 1] -= this.playerDowns - this.playerDownsCounted;
                    this.playerDownsCounted = this.playerDowns;
                    this.roundScores[1][this.roundIndex - 1] -= this.opponentDowns - this.opponentDownsCounted;
                    this.opponentDownsCounted = this.opponentDowns;
                    if (this.roundScores[0][this.roundIndex - 1] < 0) {
                        this.roundScores[0][this.roundIndex - 1] = 0;
                    }
                    if (this.roundScores[1][this.roundIndex - 1] < 0) {
                        this.roundScores[1][this.roundIndex - 1] = 0;
                    }
                }
                // Fresh timer, health top-up and board setUp for the new round.
                this.setTimer(this.roundSeconds * 1000);
                this.resetCurtain();
                this.levelMenu.scroller.setFocus(this.boards[0].focusPoint());
                this.levelMenu.scroller.follow(this.boards[0], true);
                this.boards[0].sprites.play(30000, 0);
                this.boards[1].sprites.play(30000, 0);
                this.restoreHealth();
                this.boards[0].setUp();
                this.boards[1].setUp();
                this.bannerRect = new int[]{0, 2};
                this.bannerHold = 0;
                // roundIndex now names the new round, so its cell is 9 + roundIndex - 1.
                this.roundIndex++;
                ((GameCanvas) this.canvas).selectCell((byte) (9 + (this.roundIndex - 1)));
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        (this.canvas.getHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                this.setSoftKeys(GameCanvas.menuCommand, null);
                return;
            case 5:
                // Resuming keeps the remaining time after a knockdown; a null timer skips it.
                this.playSoundEffect((byte) 2);
                this.lastVoiceTime = System.currentTimeMillis();
                if (this.timer != null) {
                    this.timer.resume();
                    return;
                }
                break;
            case 9:
                this.playSoundEffect((byte) 3);
                this.lastTime = System.currentTimeMillis();
                // priorDowns keeps the count from before this down.
                this.priorDowns = this.opponentDowns;
                this.markerSprite.setFrame(0);
                this.markerSprite.setPosition(this.markerStart[0], this.markerStart[1]);
                this.countdown = 10;
                this.opponentDowns++;
                this.countedOut = false;
                // A down beyond attemptLimit ends the match at once, before any countdown. This is
                // what keeps priorDowns below markerSpeeds.length whenever updateKnockdown runs.
                if (this.opponentDowns > this.attemptLimit) {
                    this.playerLost = false;
                    this.setState((byte) 19);
                    return;
                }
                break;
            case 10:
                this.playSoundEffect((byte) 3);
                this.lastTime = System.currentTimeMillis();
                this.priorDowns = this.playerDowns;
                this.markerSprite.setFrame(0);
                this.markerSprite.setPosition(this.markerStart[0], this.markerStart[1]);
                this.countdown = 10;
                this.playerDowns++;
                this.countedOut = false;
                if (this.playerDowns > this.attemptLimit) {
                    this.playerLost = true;
                    this.setState((byte) 20);
                    return;
                }
                break;
            case 11:
                // State 11 only waits roundDelay before re-entering state 4.
                this.lastTime = System.currentTimeMillis();
                return;
            case 13:
                // Round break: the lower shutter starts at 520 and the ball at 570, and tick
                // raises both.
                this.playSoundEffect((byte) 2);
                this.boards[0].sprites.play(30000, 0);
                this.boards[1].sprites.play(30000, 0);
                this.shutterSprite.setFrame(1);
                this.shutterY[1] = 520;
                this.barY = 570;
                this.lastTime = System.currentTimeMillis();
                this.cutInPhase = 1;
                this.cutInSize = 0;
                this.specialDone = false;
                this.leftGaugeOffset = 0;
                this.rightGaugeOffset = 0;
                return;
            case 14:
                // Final break: the same slide as state 13, with the clock stopped for the tally.
                this.playSoundEffect((byte) 2);
                this.shutterSprite.setFrame(1);
                this.shutterY[1] = 520;
                this.barY = 570;
                this.lastTime = System.currentTimeMillis();
                this.timer.pause();
                return;
            case 16:
                // Opponent intro, the first one after the column wipe.
                this.hud.setWrappedText(this.bannerTexts[0] + "\n" + this.boards[1].name, this.titleBounds,
                        GameCanvas.scrollArrowPos, false);
                this.resetCurtain();
                this.startCurtain(true);
                this.boards[0].setPosition(this.startPositions[0], this.boards[0].y);
                this.setSoftKeys(GameCanvas.menuCommand, GameCanvas.skipCommand);
                return;
            case 17:
                // Animation speed is matched to the measured fps before the fight starts.
                this.boards[0].sprites.frames.setFrameDelay(
                        this.speedTiers[Math.min(this.speedTiers.length - 1, Math.max(0, (this.fps - 2) / 4))]);
                this.boards[1].sprites.frames.setFrameDelay(
                        this.speedTiers[Math.min(this.speedTiers.length - 1, Math.max(0, (this.fps - 2) / 4))]);
                ((GameCanvas) this.canvas).selectCell((byte) 14);
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        (this.canvas.getHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                this.bannerHold = 0;
                this.setSoftKeys(GameCanvas.menuCommand, null);
                return;
            case 18:
                // Walk-in: both boards play 10000 and the camera follows the player.
                this.boards[0].sprites.play(10000, 0);
                this.boards[1].sprites.play(10000, 0);
                this.levelMenu.scroller.follow(this.boards[0], false);
                return;
            case 19:
            case 20:
                // Convention kept by every path: state 19 always comes with playerLost false and is
                // the ending where board 1 lost. Board 0 plays 50000, and board 1 falls with 8101
                // unless it already lies in 8200. State 20 is the mirror with playerLost true.
                this.hud.setMarquee(this.resultTexts[1]);
                this.lastTime = System.currentTimeMillis();
                // The final round is scored as in state 4, but the counted fields are left alone
                // since the match ends here.
                for (int i = 0; i < 2; i++) {
                    this.roundScores[i][this.roundIndex - 1] = this.boards[i].hits;
                }
                this.clampRoundScores();
                this.roundScores[0][this.roundIndex - 1] -= this.playerDowns - this.playerDownsCounted;
                this.roundScores[1][this.roundIndex - 1] -= this.opponentDowns - this.opponentDownsCounted;
                if (this.roundScores[0][this.roundIndex - 1] < 0) {
                    this.roundScores[0][this.roundIndex - 1] = 0;
                }
                if (this.roundScores[1][this.roundIndex - 1] < 0) {
                    this.roundScores[1][this.roundIndex - 1] = 0;
                }
                if (newState == 19) {
                    this.playSoundEffect((byte) 9);
                } else {
                    this.playSoundEffect((byte) 10);
                }
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        this.offsetY + (this.hud.getIconHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                this.shutterSprite.setFrame(1);
                // Lower shutter starts far down at 1040 and climbs in tick.
                this.shutterY[1] = 1040;
                // Two marquee items: the player's name at offset 0 and the opponent's at 14.
                this.hud.setItemCount(2);
                this.hud.setItem(this.labelTexts[0], 0, 0);
                this.hud.setItem(this.labelTexts[1], 1, 14);
                if (newState == 19) {
                    if (this.boards[1].sprites.currentAnim != 8200) {
                        this.boards[1].sprites.play(8101, 0);
                    }
                    this.boards[0].sprites.play(50000, 0);
                } else {
                    this.boards[1].sprites.play(50000, 0);
                    if (this.boards[0].sprites.currentAnim != 8200) {
                        this.boards[0].sprites.play(8101, 0);
                    }
                }
                this.setSoftKeys(null, GameCanvas.okCommand);
                return;
            case 21:
                // Title bar is already fully down on the win screen.
                this.offsetY = -7;
                this.playSoundEffect((byte) 11);
                ((GameCanvas) this.canvas).selectCell((byte) 22);
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        this.offsetY + (this.hud.getIconHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                // Fighters are removed from the level for the win screen.
                this.levelMenu.clearFighters();
                this.shutterSprite.setFrame(1);
                this.shutterY[1] = 520;
                this.winPanel.setAnimation((byte) (GameData.playerId - 100), (byte) 0, (byte) 2);
                // Win panel starts half its height below the bottom edge and rises in
                // slideWinPanel.
                this.winPanel.setPosition(this.bottomPositions[0], this.canvas.getHeight() + this.winPanel.getHeight() / 2);
                this.setSoftKeys(null, GameCanvas.okCommand);
                return;
            case 22:
                // Each of the columns starts as wide as its slot; tick narrows them.
                this.shutterWidth = this.canvas.getWidth() / this.shutterCount;
                // Between rounds the boards are reset here; the first pass, before any round,
                // skips it.
                if (this.roundIndex != 0) {
                    this.boards[0].sprites.play(30000, 0);
                    this.boards[1].sprites.play(30000, 0);
                    this.boards[0].setUp();
                    this.boards[1].setUp();
                    return;
                }
                break;
            case 23:
                // Sparring result: the opponent is hidden while board 0 walks out.
                this.boards[1].visible = false;
                this.lastTime = System.currentTimeMillis();
                ((GameCanvas) this.canvas).selectCell((byte) 36);
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        this.offsetY + (this.hud.getIconHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                // Title bar speed is set again as it slides in.
                this.slideSpeed = (-7 - this.flagPos[1]) / 10;
                // isSparring mode awards 2 per stat when board 0 ended with more hits, otherwise
                // 1. leaveMatch adds these to the stats.
                for (int i = 0; i < this.statAwards.length; i++) {
                    this.statAwards[i] = this.boards[0].hits > this.boards[1].hits ? 2 : 1;
                }
                this.setSoftKeys(null, GameCanvas.okCommand);
                return;
            case 24:
                // Hint session: the round setup of state 4 without scoring or raising roundIndex,
                // followed by hint 0.
                this.resetCurtain();
                this.levelMenu.scroller.setFocus(this.boards[0].focusPoint());
                this.levelMenu.scroller.follow(this.boards[0], true);
                this.boards[0].sprites.play(30000, 0);
                this.boards[1].sprites.play(30000, 0);
                this.restoreHealth();
                this.boards[0].setUp();
                this.boards[1].setUp();
                this.bannerRect = new int[]{0, 2};
                this.bannerHold = 0;
                ((GameCanvas) this.canvas).selectCell((byte) (9 + (this.roundIndex - 1)));
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        (this.canvas.getHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                this.currentText = ((GameCanvas) this.canvas).loadString("TU0");
                // Text starts right of the portrait, after a gap equal to the panel's spare height.
                // The right margin is 1.5 times that gap, and at least 5.
                this.hud.setWrappedText(this.currentText,
                        new int[]{this.panelRect[0] + this.portraitWidth + (this.panelRect[3] - this.portraitHeight),
                                this.panelRect[1] + ((GameCanvas) this.canvas).font.getHeight() / 2,
                                this.panelRect[2] - this.portraitWidth
                                        - ((this.panelRect[3] - this.portraitHeight) * 3 / 2 < 5 ? 5
                                        : (this.panelRect[3] - this.portraitHeight) * 3 / 2),
                                this.panelRect[3] - ((GameCanvas) this.canvas).font.getHeight()},
                        GameCanvas.scrollArrowPos, false);
                this.setSoftKeys(GameCanvas.menuCommand, null);
                break;
            case 26:
                // Sparring intro shows its text with OK to start the first round.
                this.boards[0].setUp();
                this.boards[1].setUp();
                this.hud.setWrappedText(this.introText, GameCanvas.tutorialTextRect, GameCanvas.scrollArrowPos, false);
                this.setSoftKeys(GameCanvas.menuCommand, GameCanvas.okCommand);
                return;
            default:
                break;
        }
    }

    // Caps the round scores at 10 for the leader and 9 for the other side
    private void clampRoundScores() {
        // e.g. 12 and 7 become 10 and 7, 7 and 12 become 7 and 10, and a 12 to 12 tie becomes 10
        // and 10.
        if (this.roundScores[0][this.roundIndex - 1] > this.roundScores[1][this.roundIndex - 1]) {
            this.roundScores[0][this.roundIndex - 1] = this.roundScores[0][this.roundIndex - 1] > 10 ? 10 : this.roundScores[0][this.roundIndex - 1];
            this.roundScores[1][this.roundIndex - 1] = this.roundScores[1][this.roundIndex - 1] > 9 ? 9 : this.roundScores[1][this.roundIndex - 1];
            return;
        }
        if (this.roundScores[0][this.roundIndex - 1] < this.roundScores[1][this.roundIndex - 1]) {
            this.roundScores[0][this.roundIndex - 1] = this.roundScores[0][this.roundIndex - 1] > 9 ? 9 : this.roundScores[0][this.roundIndex - 1];
            this.roundScores[1][this.roundIndex - 1] = this.roundScores[1][this.roundIndex - 1] > 10 ? 10 : this.roundScores[1][this.roundIndex - 1];
            return;
        }
        this.roundScores[0][this.roundIndex - 1] = this.roundScores[0][this.roundIndex - 1] > 10 ? 10 : this.roundScores[0][this.roundIndex - 1];
        this.roundScores[1][this.roundIndex - 1] = this.roundScores[1][this.roundIndex - 1] > 10 ? 10 : this.roundScores[1][this.roundIndex - 1];
    }

    /**
     * Replaces the clock with a fresh one of the given length.
     */
    public final void setTimer(long millis) {
        this.timer = Timer.create(millis);
    }

    /**
     * Advances one frame of the current state; the fps measure runs first, even while paused.
     */
    public final void tick() {
        this.fps = (int) (1000L / Math.max(1L, System.currentTimeMillis() - this.frameStart));
        this.frameStart = System.currentTimeMillis();
        if (this.paused) {
            return;
        }
        switch (this.state) {
            case 2:
                // Camera pans to the half-width point before the curtain counts; when the curtain
                // ends, the walk-in (18) starts.
                if (this.levelMenu.scroller.getX() > this.canvas.getWidth() / 2) {
                    this.levelMenu.scroller.moveTo(new int[]{this.canvas.getWidth() / 2, this.boards[0].y});
                } else {
                    this.stepCount++;
                    this.syncAnimation();
                    if (!this.slidingIn) {
                        this.setState((byte) 18);
                    }
                }
                this.levelMenu.update();
                return;
            case 3:
                // Sign moves introStep px a tick until 20 px past centre, then the column wipe
                // (22) starts.
                if (this.signCarrier.x < (((GameCanvas) this.canvas).getWidth() - this.signCarrier.width) / 2 + 20) {
                    if (this.signCarrier.x > (((GameCanvas) this.canvas).getWidth() - this.signCarrier.width) / 3) {
                        this.introStep = 1;
                    }
                    this.signCarrier.setPosition(this.signCarrier.x + this.introStep, this.canvas.getHeight() - this.signCarrier.height);
                    this.signParts[0].setPosition(
                            this.signCarrier.x + this.signXs[0] + (this.signXs[1] - this.signParts[0].width) / 2,
                            this.signCarrier.y + this.signYs[0]);
                    this.signParts[1].setFrame(this.roundIndex);
                    this.signParts[1].setPosition(this.signCarrier.x + this.signXs[0]
                                    + (this.signXs[1] - this.signParts[1].width * (this.roundCount > 9 ? 2 : 1)) / 2,
                            this.signCarrier.y + this.signYs[1]);
                } else {
                    this.setState((byte) 22);
                }
                this.levelMenu.update();
                return;
            case 4:
                this.levelMenu.update();
                this.syncAnimation();
                // Banner grows in width first, then in height by up to bannerSpeed / 2, then holds
                // 20 ticks before state 17.
                if (this.bannerRect[0] < this.canvas.getWidth()) {
                    this.bannerRect[0] += this.bannerSpeed * 2;
                    return;
                }
                if (this.bannerRect[1] < this.bannerHeight) {
                    this.bannerRect[1] += Math.min(this.bannerHeight, this.bannerSpeed / 2);
                    return;
                }
                this.bannerHold++;
                if (this.bannerHold > 20) {
                    this.setState((byte) 17);
                    return;
                }
                break;
            case 5:
                // cutInPhase 1 is normal fighting; 0 plays the special cut-in. specialDone stops
                // the cut-in from restarting during the same special. It is cleared once
                // isSpecialActive() goes false.
                if (this.cutInPhase == 1) {
                    if (this.boards[0].isSpecialActive()) {
                        if (this.cutInPhase == 1 && !this.specialDone) {
                            this.cutInPhase = 0;
                        }
                    } else {
                        this.specialDone = false;
                        this.cutInPhase = 1;
                    }
                    this.updateRound();
                    // Voice gap is (randomInt(30) + 50) * 100 ms, e.g. 6200 ms for a roll of 12.
                    if (System.currentTimeMillis() - this.lastVoiceTime > (GameCanvas.randomInt(30) + 50) * 100) {
                        this.lastVoiceTime = System.currentTimeMillis();
                        // No voice when board 0's last action is one of the codes
                        // updateHitFeedback already plays a hit sound for.
                        if (this.boards[0].lastAction != 32 && this.boards[0].lastAction != 42
                                && this.boards[0].lastAction != 11 && this.boards[0].lastAction != 21
                                && this.boards[0].lastAction != 19 && this.boards[0].lastAction != 29) {
                            this.playSoundEffect((byte) 7);
                            return;
                        }
                    }
                    break;
                }
                if (this.boards[0].isSpecialActive()) {
                    // The cut-in grows 5 per tick and ends once cutInSize passes blockHeight / 2 +
                    // 150. With blockHeight 140 that takes 45 ticks (225 > 220).
                    this.cutInSize += 5;
                    if (this.cutInSize > this.blockHeight / 2 + 150) {
                        this.cutInPhase = 1;
                        this.cutInSize = 0;
                        this.specialDone = true;
                        return;
                    }
                    break;
                }
                this.cutInPhase = 1;
                return;
            case 9:
                // Knockdown of board 1: close the shutters, count, reopen.
                switch (this.subPhase) {
                    case 0:
                        this.closeShutters();
                        break;
                    case 1:
                        this.updateKnockdown(this.opponentDowns, this.state);
                        break;
                    case 2:
                        this.openShutters();
                        break;
                    default:
                        break;
                }
                this.syncAnimation();
                this.updateHitFeedback();
                return;
            case 10:
                switch (this.subPhase) {
                    case 0:
                        this.closeShutters();
                        break;
                    case 1:
                        this.updateKnockdown(this.playerDowns, this.state);
                        break;
                    case 2:
                        this.openShutters();
                        break;
                    default:
                        break;
                }
                this.syncAnimation();
                this.updateHitFeedback();
                return;
            case 11:
                // After roundDelay the next round banner starts.
                if (System.currentTimeMillis() - this.lastTime > this.roundDelay) {
                    this.setState((byte) 4);
                    return;
                }
                break;
            case 13:
            case 14:
                this.stepCount++;
                this.updateHitFeedback();
                this.levelMenu.update();
                if (this.state == 13) {
                    // The wait is roundDelay times twice frameRate / frameTime, e.g. 4000 ms for a
                    // ratio of 2; state 13 then shows the next round sign.
                    if (System.currentTimeMillis() - this.lastTime > this.roundDelay * (GameCanvas.frameRate / Button.frameTime) * 2L) {
                        this.setState((byte) 3);
                    }
                } else if (System.currentTimeMillis() - this.lastTime > this.roundDelay * (GameCanvas.frameRate / Button.frameTime) * 2L) {
                    // The final round is scored like state 4 before the tally.
                    for (int i = 0; i < 2; i++) {
                        this.roundScores[i][this.roundIndex - 1] = this.boards[i].hits;
                    }
                    this.clampRoundScores();
                    this.roundScores[0][this.roundIndex - 1] -= this.playerDowns - this.playerDownsCounted;
                    this.roundScores[1][this.roundIndex - 1] -= this.opponentDowns - this.opponentDownsCounted;
                    if (this.roundScores[0][this.roundIndex - 1] < 0) {
                        this.roundScores[0][this.roundIndex - 1] = 0;
                    }
                    if (this.roundScores[1][this.roundIndex - 1] < 0) {
                        this.roundScores[1][this.roundIndex - 1] = 0;
                    }
                    int[] totals = new int[this.roundScores.length];
                    for (int i = 0; i < this.roundScores.length; i++) {
                        for (int k = 0; k < this.roundScores[i].length; k++) {
                            totals[i] += this.roundScores[i][k];
                        }
                    }
                    int result;
                    // Tally order: a board still in 8200 decides first, then the point totals,
                    // then remaining health. result 1 covers board 1 down, board 0 ahead on
                    // points, or board 0 healthier, and leads to 19. Everything else, ties
                    // included, leads to 20; isSparring mode always goes to 23.
                    if (this.boards[0].sprites.currentAnim == 8200) {
                        result = 0;
                    } else if (this.boards[1].sprites.currentAnim == 8200) {
                        result = 1;
                    } else if (totals[0] > totals[1]) {
                        result = 1;
                    } else if (totals[0] < totals[1]) {
                        result = 0;
                    } else if (this.boards[0].health > this.boards[1].health) {
                        result = 1;
                    } else {
                        result = 0;
                    }
                    if (result == 0) {
                        this.playerLost = true;
                        if (this.isSparring) {
                            this.setState((byte) 23);
                        } else {
                            this.setState((byte) 20);
                        }
                    } else {
                        this.playerLost = false;
                        if (this.isSparring) {
                            this.setState((byte) 23);
                        } else {
                            this.setState((byte) 19);
                        }
                    }
                }
                // Shutter and ball climb 30 px a tick to floors tied to sprites[0]'s height, the
                // shutter 42 px higher than the ball.
                this.shutterY[1] = this.shutterY[1] - 30 >= this.canvas.getHeight() - this.sprites[0].height - 42 ? this.shutterY[1] - 30
                        : this.canvas.getHeight() - this.sprites[0].height - 42;
                this.barY = this.barY - 30 >= this.canvas.getHeight() - this.sprites[0].height ? this.barY - 30
                        : this.canvas.getHeight() - this.sprites[0].height;
                return;
            case 16:
                this.stepCount++;
                this.syncAnimation();
                this.levelMenu.update();
                // Opponent intro done; the player intro follows.
                if (!this.slidingIn) {
                    this.setState((byte) 2);
                    return;
                }
                break;
            case 17:
                this.levelMenu.update();
                this.syncAnimation();
                // Banner holds 20 ticks, shrinks in height then width, and the fight starts.
                this.bannerHold++;
                if (this.bannerHold > 20) {
                    if (this.bannerRect[1] > 2) {
                        this.bannerRect[1] -= Math.max(2, this.bannerSpeed / 2);
                        return;
                    }
                    if (this.bannerRect[0] > 0) {
                        this.bannerRect[0] -= this.bannerSpeed * 2;
                        return;
                    }
                    this.setState((byte) 5);
                    return;
                }
                break;
            case 18:
                this.boards[0].walkIn();
                this.boards[1].walkIn();
                this.levelMenu.update();
                this.syncAnimation();
                // State 4 follows once both boards reach their start and the camera settles; each
                // board switches to 30000 as it arrives.
                if (this.boards[0].x >= this.boards[0].startX() && this.boards[1].x <= this.boards[1].startX()
                        && this.levelMenu.scroller.isSettled()) {
                    this.setState((byte) 4);
                }
                if (this.boards[0].x >= this.boards[0].startX()) {
                    this.boards[0].sprites.play(30000, 0);
                }
                if (this.boards[1].x <= this.boards[1].startX()) {
                    this.boards[1].sprites.play(30000, 0);
                    return;
                }
                break;
            case 19:
            case 20:
                this.syncAnimation();
                this.updateHitFeedback();
                // Title bar slides in by slideSpeed; once in place the clock stops.
                if (this.offsetY + this.slideSpeed < -7) {
                    this.offsetY += this.slideSpeed;
                } else {
                    this.offsetY = -7;
                    this.timer.pause();
                }
                this.stepCount++;
                if (this.stepCount % 5 == 0) {
                    int frame = ++this.shakeTick % 2;
                    this.flagSprite.setFrame(frame);
                    this.shakeTick = frame;
                }
                this.hud.advanceMarquee();
                this.hud.advanceItems();
                this.shutterY[1] = this.shutterY[1] - 30 >= this.canvas.getHeight() - this.sprites[0].height - 84 ? this.shutterY[1] - 30
                        : this.canvas.getHeight() - this.sprites[0].height - 84;
                // Board 1 is pushed right by a twentieth of the screen a tick while it stands
                // within a sixth of the screen of board 0's right side, is not blocked, is not
                // lying in 8200 and still has room before the right edge.
                if (this.boards[0].x + this.boards[0].size()[0] + this.canvas.getWidth() / 6 > this.boards[1].x
                        && !this.isBlocked(false, true)
                        && this.boards[1].sprites.currentAnim != 8200
                        && this.boards[1].getX() + this.boards[1].size()[0] + this.canvas.getWidth() / 6 < this.canvas.getWidth()) {
                    this.boards[1].setPosition(this.boards[1].x + this.canvas.getWidth() / 20, this.boards[1].y);
                    this.boards[1].moveTo(this.boards[1].getX() + this.canvas.getWidth() / 20, this.boards[1].getY());
                }
                // In state 19 board 0 restarts 50000 whenever it ends, at most three times.
                if (this.state == 19 && this.boards[0].sprites.currentAnim != 50000 && this.cheerCount >= 0 && this.cheerCount < 3) {
                    this.boards[0].sprites.play(50000, 0);
                    this.cheerCount++;
                    return;
                }
                break;
            case 21:
                // stepCount wraps after 1000 so the blink keeps going.
                this.stepCount = this.stepCount < 1000 ? this.stepCount + 1 : 0;
                if (this.stepCount % 5 == 0) {
                    this.flagSprite.setFrame((this.flagSprite.frame + 1) % 2);
                }
                this.slideWinPanel();
                return;
            case 22:
                // Columns narrow 4 px a tick, so 30 px columns on a 240 px screen close in 8
                // ticks; the round banner (4), or before the first round the opponent intro (16),
                // follows once the camera settles.
                this.shutterWidth = Math.max(0, this.shutterWidth -= 4);
                if (this.shutterWidth == 0 && this.levelMenu.scroller.isSettled()) {
                    if (this.roundIndex > 0) {
                        this.setState((byte) 4);
                    } else {
                        this.setState((byte) 16);
                    }
                }
                this.levelMenu.update();
                return;
            case 23:
                if (this.offsetY + this.slideSpeed < -7) {
                    this.offsetY += this.slideSpeed;
                } else {
                    this.offsetY = -7;
                    this.timer.pause();
                }
                this.stepCount = this.stepCount < 1000 ? this.stepCount + 1 : 0;
                if (this.stepCount % 5 == 0) {
                    this.flagSprite.setFrame((this.flagSprite.frame + 1) % 2);
                }
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        this.offsetY + (this.hud.getIconHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                // Board 0 walks left 10 px a tick until near the edge, then switches to 30000 and
                // is frozen; board 1 is sent off to the right.
                if (this.boards[0].getX() > 10) {
                    this.boards[0].moveTo(this.boards[0].getX() - 10, this.boards[0].getY());
                } else {
                    this.boards[0].sprites.play(30000, 4);
                    this.boards[0].sprites.frozen = true;
                }
                if (this.boards[1].getX() < this.canvas.getWidth()) {
                    this.boards[1].moveTo(this.canvas.getWidth() * 2, this.boards[1].getY());
                }
                this.boards[0].sprites.stepAnimation(Board.animSpeeds[this.boards[0].speedTier()]);
                return;
            case 24:
                // Both animators stay locked while isHintSession mode runs.
                this.boards[0].sprites.locked = true;
                this.boards[1].sprites.locked = true;
                // Hints completed by board 0's resulting animation; each shows the popup over
                // board 0 and calls nextHint.
                if (this.triggerMap[this.textIndex] == 2) {
                    if (this.boards[0].sprites.currentAnim == 11000) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                } else if (this.triggerMap[this.textIndex] == 4) {
                    if (this.boards[0].sprites.currentAnim == 21000) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                } else if (this.triggerMap[this.textIndex] == 11) {
                    if (this.boards[0].sprites.currentAnim == 4121) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                } else if (this.triggerMap[this.textIndex] == 13) {
                    if (this.boards[0].sprites.currentAnim == 4100 || this.boards[0].sprites.currentAnim == 4500
                            || this.boards[0].sprites.currentAnim == 4700 || this.boards[0].sprites.currentAnim == 4600
                            || this.boards[0].sprites.currentAnim == 4200 || this.boards[0].sprites.currentAnim == 4400
                            || this.boards[0].sprites.currentAnim == 4300) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                } else if (this.triggerMap[this.textIndex] == 12 && (this.boards[0].sprites.currentAnim == 2020
                        || this.boards[0].sprites.currentAnim == 2013 || this.boards[0].sprites.currentAnim == 2014
                        || this.boards[0].sprites.currentAnim == 2025 || this.boards[0].sprites.currentAnim == 2026)
                        && System.currentTimeMillis() - this.holdStartTime > 1000L
                        && this.boards[0].sprites.frames.frameCount > 1) {
                    // Step 12 also needs a hold of over 1000 ms and an animation with more than
                    // one frame.
                    this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                            this.boards[0].getY());
                    this.nextHint();
                }
                // nextHint sets textTimer to 13, so it reaches 0 seven ticks later and the
                // following tick runs this branch; afterwards it counts 1 to 19 and wraps, so the
                // refill and scripted opponent press come every 20 ticks.
                if (this.textTimer == 0) {
                    this.boards[0].health = this.boards[0].maxHealth;
                    this.boards[1].health = this.boards[1].maxHealth;
                    // Steps 14 to 17 make the idle opponent press a fixed key, giving board 0 an
                    // attack to guard.
                    if (this.triggerMap[this.textIndex] == 14) {
                        if (this.boards[1].sprites.currentAnim == 30000) {
                            this.boards[1].keyPressed(-5, System.currentTimeMillis());
                        }
                    } else if (this.triggerMap[this.textIndex] == 15) {
                        if (this.boards[1].sprites.currentAnim == 30000) {
                            this.boards[1].keyPressed(57, System.currentTimeMillis());
                        }
                    } else if (this.triggerMap[this.textIndex] == 16) {
                        if (this.boards[1].sprites.currentAnim == 30000) {
                            this.boards[1].keyPressed(51, System.currentTimeMillis());
                        }
                    } else if (this.triggerMap[this.textIndex] == 17 && this.boards[1].sprites.currentAnim == 30000) {
                        this.boards[1].keyPressed(55, System.currentTimeMillis());
                    }
                    this.textActive = false;
                    this.textTimer++;
                } else {
                    this.textTimer = (byte) (++this.textTimer % 20);
                }
                // Same cut-in and voice handling as the live fight, without the early return.
                if (this.cutInPhase == 1) {
                    if (this.boards[0].isSpecialActive()) {
                        if (this.cutInPhase == 1 && !this.specialDone) {
                            this.cutInPhase = 0;
                        }
                    } else {
                        this.specialDone = false;
                        this.cutInPhase = 1;
                    }
                    this.updateRound();
                    if (System.currentTimeMillis() - this.lastVoiceTime > (GameCanvas.randomInt(30) + 50) * 100) {
                        this.lastVoiceTime = System.currentTimeMillis();
                        if (this.boards[0].lastAction != 32 && this.boards[0].lastAction != 42
                                && this.boards[0].lastAction != 11 && this.boards[0].lastAction != 21
                                && this.boards[0].lastAction != 19 && this.boards[0].lastAction != 29) {
                            this.playSoundEffect((byte) 7);
                        }
                    }
                } else if (this.boards[0].isSpecialActive()) {
                    this.cutInSize += 5;
                    if (this.cutInSize > this.blockHeight / 2 + 150) {
                        this.cutInPhase = 1;
                        this.cutInSize = 0;
                        this.specialDone = true;
                    }
                } else {
                    this.cutInPhase = 1;
                }
                // A guard hint is awarded when board i's attack frame reaches the other side while
                // it defends at the same height: steps 14 and 15 need guard type 0 with board 0 in
                // 6020 or 6010, steps 16 and 17 the same animations offset by the guard type.
                // After the popup board 0 is sent key -1 or -2.
                for (int i = 0; i < this.boards.length; i++) {
                    if (this.boards[i].isAttacking()
                            && this.boards[i].sprites.hitFrames[this.boards[i].sprites.frameIndex] != -1
                            && this.overlaps(this.boards[i].facingRight)) {
                        int attackHeight = this.boards[i].sprites.hitHeight();
                        if (this.boards[i > 0 ? 0 : 1].isDefending()) {
                            int guardHeight = this.boards[i > 0 ? 0 : 1].sprites.hitHeight();
                            int guardType;
                            if ((guardType = this.boards[i > 0 ? 0 : 1].sprites.hitType()) == 0) {
                                if (attackHeight == guardHeight) {
                                    if (this.triggerMap[this.textIndex] == 14) {
                                        if (this.boards[0].sprites.currentAnim == 6020) {
                                            this.hud.showPopup((byte) 2,
                                                    this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                                    this.boards[0].getY());
                                            this.nextHint();
                                            this.boards[0].keyPressed(-1, System.currentTimeMillis());
                                        }
                                    } else if (this.triggerMap[this.textIndex] == 15 && this.boards[0].sprites.currentAnim == 6010) {
                                        this.hud.showPopup((byte) 2,
                                                this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                                this.boards[0].getY());
                                        this.nextHint();
                                        this.boards[0].keyPressed(-2, System.currentTimeMillis());
                                    }
                                }
                            } else if (attackHeight == guardHeight) {
                                if (this.triggerMap[this.textIndex] == 16) {
                                    if (this.boards[0].sprites.currentAnim == 6020 + guardType) {
                                        this.hud.showPopup((byte) 2,
                                                this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                                this.boards[0].getY());
                                        this.nextHint();
                                        this.boards[0].keyPressed(-1, System.currentTimeMillis());
                                    }
                                } else if (this.triggerMap[this.textIndex] == 17 && this.boards[0].sprites.currentAnim == 6010 + guardType) {
                                    this.hud.showPopup((byte) 2,
                                            this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                            this.boards[0].getY());
                                    this.nextHint();
                                    this.boards[0].keyPressed(-2, System.currentTimeMillis());
                                }
                            }
                        }
                    }
                }
                // Boards update last, after all checks above.
                this.boards[0].update();
                this.boards[1].update();
                break;
            default:
                break;
        }
    }

    /**
     * Steps both animators at the speed of each board's current tier.
     */
    public final void syncAnimation() {
        this.boards[0].sprites.stepAnimation(Board.animSpeeds[this.boards[0].speedTier()]);
        this.boards[1].sprites.stepAnimation(Board.animSpeeds[this.boards[1].speedTier()]);
    }

    // Restores a tenth of each fighter's health, capped at the maximum
    public final void restoreHealth() {
        // e.g. 50 of 100 becomes 60 and 95 becomes 100; speed tiers also return to base.
        this.boards[0].health = this.boards[0].health + this.boards[0].maxHealth / 10 > this.boards[0].maxHealth
                ? this.boards[0].maxHealth : this.boards[0].health + this.boards[0].maxHealth / 10;
        this.boards[0].setSpeedTier(this.boards[0].baseSpeedTier);
        this.boards[1].health = this.boards[1].health + this.boards[1].maxHealth / 10 > this.boards[1].maxHealth
                ? this.boards[1].maxHealth : this.boards[1].health + this.boards[1].maxHealth / 10;
        this.boards[1].setSpeedTier(this.boards[1].baseSpeedTier);
    }

    /**
     * One fight tick: end-of-round check, clash, guard flash and knockdown checks, then board
     * updates, effects, camera and animation.
     */
    public final void updateRound() {
        long time;
        frameDelta = (int) ((time = this.now()) - lastFrameTime);
        lastFrameTime = time;
        // The round ends only when the clock is out and canEndRound() agrees. The last round
        // (roundIndex equal to roundCount) goes to the final tally in 14; any other goes to 13.
        if (this.timer.getRemaining() == 0L && this.canEndRound()) {
            if (this.roundIndex == this.roundCount) {
                this.setState((byte) 14);
            } else {
                this.setState((byte) 13);
            }
            // Popup, flash and inputs are cleared and boards still standing go idle.
            this.hud.hidePopup();
            this.resetFlash();
            for (int i = 0; i < this.boards.length; i++) {
                if (this.boards[i].sprites.currentAnim != 8200) {
                    this.boards[i].sprites.play(30000, 0);
                    this.boards[i].clearInput();
                }
            }
            return;
        }
        // Clashes happen only outside the hint session; while one lasts, the rest of the tick is
        // skipped.
        if (!this.isHintSession) {
            if (!this.clashing) {
                this.checkClash();
            }
            if (this.clashing) {
                this.updateClash();
                this.updateClashPanel();
                return;
            }
            // After a clash the panel keeps sliding out until hidden.
            if (!this.clashPanelHidden) {
                this.updateClashPanel();
            }
        }
        if (!this.flashing) {
            this.checkGuardFlash();
        } else {
            // From 30 the rest of the tick runs at 27, 24 and so on down to 0, ten calls out of
            // thirty, and flashing ends at 0.
            this.flashTicks--;
            if (this.flashTicks % this.flashStep != 0) {
                return;
            }
            if (this.flashTicks <= 0) {
                this.flashing = false;
            }
        }
        // isRoundOver is checked before and after the boards move, so a defeat found either way
        // stops the tick.
        if (this.isRoundOver()) {
            this.updateHitFeedback();
            return;
        }
        this.stepCount++;
        this.levelMenu.scroller.follow(this.boards[0], false);
        // Player from input and opponent from its AI; in the hint session only board 0 updates
        // here.
        if (!this.isHintSession) {
            this.boards[0].update();
            this.boards[1].updateAi();
        } else {
            this.boards[0].update();
        }
        this.updateHitFeedback();
        if (this.isRoundOver()) {
            return;
        }
        this.levelMenu.update();
        this.updateScrolling();
        this.syncAnimation();
        // During these animations comboTime is pushed back 2000 ms a tick, keeping the next hit
        // outside the combo window.
        if (this.boards[0].sprites.currentAnim == 20000 || this.boards[0].sprites.currentAnim == 21000
                || this.boards[0].sprites.currentAnim == 10000 || this.boards[0].sprites.currentAnim == 11000) {
            this.comboTime -= 2000L;
        }
    }

    /**
     * Decided by the first board that matches. 41000, or a finished animation on its last frame,
     * allows the round to end; one that plays once and is not over blocks it. A board matching
     * none of these defers to the next, and true is returned when none decides.
     */
    private boolean canEndRound() {
        for (int i = 0; i < this.boards.length; i++) {
            Animator animator;
            if ((animator = this.boards[i].sprites).currentAnim == 41000) {
                return true;
            }
            if (animator.isFinished() && animator.frameIndex == animator.lastFrame) {
                return true;
            }
            if (animator.isPlayingOnce()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Special background scroll and gauge slide; the wave state resets as soon as neither board is
     * in a special.
     */
    private void updateScrolling() {
        if (!this.boards[0].isSpecialActive() && !this.boards[1].isSpecialActive()) {
            this.waveTick = 0;
            this.waveOffset = 0;
        } else {
            this.waveTick++;
            if (this.waveTick % (this.flashPeriod / 2) == 0) {
                this.waveOffset = (this.waveOffset + this.waveStep) % this.canvas.getWidth();
            }
        }
        if (this.boards[0].sprites.currentAnim == 41000 && this.leftGaugeOffset < this.gaugeSize[0]) {
            // The gauge eases in by a share of the remaining gap, at least 1 px: with width 102
            // and step 17 it goes 0, 17, 31, 42; sliding out mirrors this.
            this.leftGaugeOffset += Math.max((this.gaugeSize[0] - this.leftGaugeOffset) * this.gaugeStep / this.gaugeSize[0], 1);
        } else if (this.boards[0].sprites.currentAnim != 41000 && this.leftGaugeOffset > 0) {
            this.leftGaugeOffset -= Math.max(this.leftGaugeOffset * this.gaugeStep / this.gaugeSize[0], 1);
        }
        // The right gauge returns early after growing, otherwise it shrinks the same way.
        if (this.boards[1].sprites.currentAnim == 41000 && this.rightGaugeOffset < this.gaugeSize[0]) {
            this.rightGaugeOffset += Math.max(1, (this.gaugeSize[0] - this.rightGaugeOffset) * this.gaugeStep / this.gaugeSize[0]);
            return;
        }
        if (this.boards[1].sprites.currentAnim != 41000 && this.rightGaugeOffset > 0) {
            this.rightGaugeOffset -= Math.max(1, this.rightGaugeOffset * this.gaugeStep / this.gaugeSize[0]);
        }
    }

    /**
     * Per-tick feedback from each board's lastAction: camera shake, sounds and vibration, combo
     * popups and hit effects, then afterUpdate on both boards.
     */
    private void updateHitFeedback() {
        this.hud.updatePopup();
        for (int i = 0; i < this.boards.length; i++) {
            // Actions 29 and 21 shake the camera, from the left when the board faces right and
            // from the right otherwise.
            if (this.boards[i].lastAction == 29 || this.boards[i].lastAction == 21) {
                if (this.boards[i].facingRight) {
                    this.levelMenu.scroller.shake(4, this.canvas.getWidth() / 40, Scroller.FROM_LEFT);
                } else {
                    this.levelMenu.scroller.shake(4, this.canvas.getWidth() / 40, Scroller.FROM_RIGHT);
                }
            }
        }
        // Board 0's actions 32 and 42 play clip 0 or 1 and count combos; 11, 21, 19 and 29 play
        // clip 4 or 5; both vibrate for 500 ms.
        if (this.boards[0].lastAction != 32 && this.boards[0].lastAction != 42) {
            if (this.boards[0].lastAction == 11 || this.boards[0].lastAction == 21 || this.boards[0].lastAction == 19
                    || this.boards[0].lastAction == 29) {
                this.playSoundEffect(GameCanvas.randomInt(2) == 0 ? (byte) 4 : (byte) 5);
                ((GameCanvas) this.canvas).vibrate(500);
            }
        } else {
            this.playSoundEffect(GameCanvas.randomInt(2) == 0 ? (byte) 0 : (byte) 1);
            ((GameCanvas) this.canvas).vibrate(500);
            // A hit within 2000 ms of the last adds one and shows comboCount + 1, so the second
            // quick hit shows 2; a slower hit resets the run to 0.
            if (System.currentTimeMillis() - this.comboTime < 2000L) {
                this.comboCount++;
                if (this.comboCount >= 1) {
                    this.hud.startPopup((byte) 3, (byte) (this.comboCount + 1),
                            this.boards[0].getX() + this.boards[0].size()[0] / 2, this.boards[0].getY());
                }
            } else {
                this.comboCount = 0;
            }
            this.comboTime = System.currentTimeMillis();
        }
        int effectStarted = 0;
        for (int i = 0; i < this.hitEffects.length; i++) {
            // The last digit of lastAction picks the effect animation. A non-zero digit while
            // animation 0 plays, or one that differs from the playing animation, stops the effect
            // so the branch below restarts it; a lastAction of exactly 9 never starts one.
            if (this.hitEffects[i].animation == 0 && this.boards[i].lastAction % 10 != 0) {
                this.effectActive[i] = false;
            }
            if (this.boards[i].lastAction % 10 != 0 && this.hitEffects[i].animation != 0 && this.boards[i].lastAction != 9
                    && this.hitEffects[i].animation != this.boards[i].lastAction % 10) {
                this.effectActive[i] = false;
            }
            if (this.effectActive[i]) {
                // Effects are kept on the hit spot: when the camera moves they shift back by its
                // change since effectCameraX was stored.
                if (this.levelMenu.scroller.getX() != this.effectCameraX[i]) {
                    this.hitEffects[i].setPosition(this.hitEffects[i].x - (this.levelMenu.scroller.getX() - this.effectCameraX[i]),
                            this.hitEffects[i].y);
                    this.effectCameraX[i] = this.levelMenu.scroller.getX();
                }
                if (!this.hitEffects[i].finished) {
                    this.hitEffects[i].step();
                    if (this.hitEffects[i].animation == 0) {
                        effectStarted = 1;
                    }
                } else {
                    this.effectActive[i] = false;
                }
            } else if (!this.effectActive[i] && this.boards[i].lastAction != 9
                    && this.boards[i].lastAction % 10 < this.hitEffects[i].animationCount()) {
                this.hitEffects[i].start((byte) (this.boards[i].lastAction % 10), (byte) 0, (byte) 1, (byte) 0);
                this.hitEffects[i].step();
                if (this.boards[i].facingRight) {
                    this.hitEffects[i].mirrored = false;
                } else {
                    this.hitEffects[i].mirrored = true;
                }
                effectStarted = 1;
                this.effectCameraX[i] = this.levelMenu.scroller.getX();
                this.effectActive[i] = true;
            }
            Animator animator = this.boards[i].sprites;
            int[] bounds = {0, 0, 0, 0};
            // Once an effect starts, it goes to the front edge of the attacker's attack box, else
            // for actions outside 70 to 89 to the body box edge when a body hit is pending, else
            // inside the guard box by effectInset. The mirrored case subtracts the frame's blank
            // width, and the effect is centred vertically in the chosen box.
            if (effectStarted == 1) {
                if (animator.attackFrames[animator.frameIndex] != -1) {
                    bounds = animator.frames.boxBounds(animator.attackFrames[animator.frameIndex]);
                    if (this.boards[i].facingRight) {
                        this.effectX = bounds[0] + bounds[2] - this.hitEffects[i].getWidth() / 2;
                    } else {
                        this.effectX = bounds[0] - this.hitEffects[i].getWidth() / 2
                                - (this.hitEffects[i].frameWidth - this.hitEffects[i].getWidth());
                    }
                } else if (this.boards[i].lastAction / 10 * 10 != 70 && this.boards[i].lastAction / 10 * 10 != 80) {
                    if (animator.bodyHitPending) {
                        bounds = animator.frames.boxBounds(animator.bodyBoxRow());
                        animator.bodyHitPending = false;
                        if (this.boards[i].facingRight) {
                            this.effectX = bounds[0] - this.hitEffects[i].getWidth() / 2;
                        } else {
                            this.effectX = bounds[0] + bounds[2] - this.hitEffects[i].getWidth() / 2
                                    - (this.hitEffects[i].frameWidth - this.hitEffects[i].getWidth());
                        }
                    }
                } else {
                    bounds = animator.frames.boxBounds(animator.guardBoxRow());
                    if (this.boards[i].facingRight) {
                        this.effectX = bounds[0] + bounds[2] - this.hitEffects[i].getWidth() / 2 - this.effectInset;
                    } else {
                        this.effectX = bounds[0] - this.hitEffects[i].getWidth() / 2 + this.effectInset
                                - (this.hitEffects[i].frameWidth - this.hitEffects[i].getWidth());
                    }
                }
                this.effectY = bounds[1] + (bounds[3] - this.hitEffects[i].getHeight()) / 2;
                this.hitEffects[i].setPosition(this.effectX, this.effectY);
            }
        }
        // Both boards finish their update after every feedback pass.
        this.boards[0].afterUpdate();
        this.boards[1].afterUpdate();
    }

    public final boolean isRoundOver() {
        // Animation 8200 starts here once isDefeated() holds. The method keeps returning true
        // while it plays. On its last frame an autoPlay board goes to state 9 and a human board to
        // 10; isSparring mode always goes to 14.
        for (int i = 0; i < this.boards.length; i++) {
            if (this.boards[i].sprites.currentAnim == 8200) {
                if (this.boards[i].sprites.frameIndex == this.boards[i].sprites.lastFrame) {
                    if (this.autoPlay[i]) {
                        if (!this.isSparring) {
                            this.setState((byte) 9);
                        } else {
                            this.setState((byte) 14);
                        }
                    } else {
                        if (!this.isSparring) {
                            this.setState((byte) 10);
                        } else {
                            this.setState((byte) 14);
                        }
                        this.boards[i].clearInput();
                    }
                } else {
                    this.syncAnimation();
                }
                return true;
            }
            if (this.boards[i].isDefeated()) {
                this.boards[i].sprites.play(8200, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a clash when a board asks for one, human boards through wantsClash and computer ones
     * through aiWantsClash; boards are checked in order and the first confirmed clash returns.
     */
    public final void checkClash() {
        for (int i = 0; i < this.boards.length; i++) {
            if (!this.autoPlay[i]) {
                if (this.boards[i].wantsClash()) {
                    this.clashing = true;
                }
            } else if (this.autoPlay[i] && this.boards[i].aiWantsClash()) {
                this.clashing = true;
            }
            if (this.clashing) {
                // The clash holds only while board i's counter 30 and the other board's counter 31
                // are both 3. Then both counters are cleared, one board is pushed apart by
                // pushDistance and the flash timers reset. Otherwise clashing is cleared again at
                // once.
                if (this.boards[i].sprites.counter(30) == 3 && this.boards[(i + 1) % 2].sprites.counter(31) == 3) {
                    this.boards[i].sprites.setCounter(30, 0);
                    this.boards[(i + 1) % 2].sprites.setCounter(31, 0);
                    if (!this.boards[(i + 1) % 2].canPush(true)) {
                        if (this.boards[(i + 1) % 2].facingRight) {
                            this.boards[(i + 1) % 2].setPosition(
                                    this.boards[(i + 1) % 2].x + this.boards[(i + 1) % 2].pushDistance(true),
                                    this.boards[(i + 1) % 2].y);
                        } else {
                            this.boards[(i + 1) % 2].setPosition(
                                    this.boards[(i + 1) % 2].x + this.boards[(i + 1) % 2].pushDistance(true),
                                    this.boards[(i + 1) % 2].y);
                        }
                    } else if (this.boards[i].facingRight) {
                        this.boards[i].setPosition(this.boards[i].x + this.boards[i].pushDistance(true), this.boards[i].y);
                    } else {
                        this.boards[i].setPosition(this.boards[i].x + this.boards[i].pushDistance(true), this.boards[i].y);
                    }
                    this.clashTime = 0;
                    this.jitterCount = 0;
                    this.resetFlash();
                    return;
                }
                this.clashing = false;
            }
        }
    }

    // Slides the clash power panel in while a clash lasts and out afterwards
    private void updateClashPanel() {
        if (this.clashing) {
            // Panel eases up toward panelRestY by a share of the distance left, at least 1 px: on
            // a 320 px screen with rest 182 and step 53 it goes 320, 267, 235.
            if (this.shutterY[1] > this.panelRestY) {
                this.shutterY[1] = this.shutterY[1] - Math.max(1,
                        this.panelSlideStep * (this.shutterY[1] - this.panelRestY) / (this.canvas.getHeight() - this.panelRestY));
            }
        } else if (!this.clashPanelHidden) {
            // Sliding out moves panelSlideStep px a tick until it reaches the screen height, where
            // it counts as hidden.
            if (this.shutterY[1] < this.canvas.getHeight()) {
                this.shutterY[1] = this.shutterY[1] + Math.max(1,
                        this.panelSlideStep * (this.canvas.getHeight() - this.panelRestY) / (this.canvas.getHeight() - this.panelRestY));
                this.clashPanelHidden = false;
            } else {
                this.clashPanelHidden = true;
            }
        }
        // Key prompt blinks every 5 steps.
        if (this.stepCount % 5 == 0) {
            this.keySprite.nextFrame();
        }
        this.stepCount++;
    }

    /**
     * After 4000 ms the board with more clashPower, board 0 on a tie, plays 32 and the other 33;
     * the clash ends and the panel starts sliding out.
     */
    private void updateClash() {
        if (this.clashTime >= 4000) {
            if (this.boards[0].clashPower >= this.boards[1].clashPower) {
                this.boards[0].sprites.play(32, 0);
                this.boards[1].sprites.play(33, 0);
            } else {
                this.boards[0].sprites.play(33, 0);
                this.boards[1].sprites.play(32, 0);
            }
            this.clashTime = 0;
            this.clashing = false;
            this.clashPanelHidden = false;
        } else {
            // Until then clash time grows by frame time and each board's input comes from the
            // player's key or the AI.
            this.clashTime += getStepTime();
            if (!this.autoPlay[0] && this.autoPlay[1]) {
                this.boards[0].clashInput();
                this.boards[1].clashAi();
            } else if (this.autoPlay[0] && this.autoPlay[1]) {
                this.boards[0].clashAi();
                this.boards[1].clashAi();
            }
            this.boards[0].animateClash();
            this.boards[1].animateClash();
            // Both boards are nudged by jitterStep (4) and the sign flips each time, so they
            // jitter back and forth during the clash.
            if (this.clashTime % this.jitterPeriod > this.jitterCount) {
                this.boards[0].setPosition(this.boards[0].x + this.jitterStep, this.boards[0].y);
                this.boards[1].setPosition(this.boards[1].x + this.jitterStep, this.boards[1].y);
                this.jitterStep = -this.jitterStep;
                this.jitterCount++;
            }
        }
        this.syncAnimation();
        this.levelMenu.update();
    }

    /**
     * Starts a 30-tick flash when an attack that has not yet hit is in range of a defender
     * guarding at the same height whose defence level beats the attack level at their current
     * speeds.
     */
    public final void checkGuardFlash() {
        for (int i = 0; i < this.boards.length; i++) {
            Board attacker = this.boards[i];
            Board defender = this.boards[(i + 1) % this.boards.length];
            if (attacker.isAttacking() && !attacker.sprites.hasHit && defender.isDefending() && attacker.isInRange()) {
                int attackHeight = attacker.sprites.hitHeight();
                int guardHeight = defender.sprites.hitHeight();
                // Maps positive hit types to 1 or 2 (2 stays 2, 3 becomes 1); type 0 gives 0 and
                // never flashes.
                int guardType = (defender.sprites.hitType() - 1) % 2 + 1;
                short attackSpeed = Board.animSpeeds[attacker.speedTier()];
                short guardSpeed = Board.animSpeeds[defender.speedTier()];
                byte attackLevel = attacker.sprites.attackLevel(attackSpeed);
                if (guardType != 0 && guardHeight == attackHeight && attackLevel >= 0
                        && defender.sprites.defenseLevel(guardSpeed) > attackLevel) {
                    this.startFlash((byte) 30);
                }
            }
        }
    }

    /**
     * Ends any flash at once; used when a clash starts and when a round ends.
     */
    public final void resetFlash() {
        this.flashTicks = 0;
        this.flashing = false;
        this.flashTotal = 0;
    }

    public final void startFlash(byte ticks) {
        this.flashTicks = ticks;
        this.flashing = true;
        this.flashTotal = ticks;
    }

    /**
     * From the bottom the curtain rises two rows above the footer with the badge starting below
     * the screen; otherwise it drops to just below the HUD.
     */
    public final void startCurtain(boolean fromBottom) {
        this.stepCount = 0;
        this.slidingIn = true;
        this.slideUp = fromBottom;
        if (fromBottom) {
            this.slideTo = this.canvas.getHeight() - (((GameCanvas) this.canvas).footerHeight() + this.rowHeight * 2);
            this.slideStart = this.canvas.getHeight() - ((GameCanvas) this.canvas).footerHeight();
            this.sprites[5].setPosition(0, this.canvas.getHeight() + this.sprites[5].height);
            return;
        }
        this.slideTo = HudRenderer.baseY + 5;
        this.slideStart = HudRenderer.baseY - this.rowHeight * 2;
    }

    /**
     * Special move backdrop: black fill, a stripe pair meeting at mid-screen in one of two styles,
     * and clock bands offset by waveOffset so they scroll.
     */
    private void drawSpecialBackground(Graphics g) {
        if (this.boards[0].isSpecialActive() || this.boards[1].isSpecialActive()) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            // One extra tile covers the remainder of the width.
            for (int i = 0; i < this.canvas.getWidth() / this.stripeSprite.width + 1; i++) {
                if (this.waveTick / this.flashPeriod % 2 == 0) {
                    this.stripeSprite.setFrame(0);
                    this.stripeSprite.setPosition(i * this.stripeSprite.width, this.canvas.getHeight() / 2);
                    this.stripeSprite.paint(g);
                    this.stripeSprite.setFrame(1);
                    this.stripeSprite.setPosition(i * this.stripeSprite.width, this.canvas.getHeight() / 2 - this.stripeSprite.height);
                    this.stripeSprite.paint(g);
                } else {
                    this.altStripeSprite.setFrame(0);
                    this.altStripeSprite.setPosition(i * this.altStripeSprite.width, this.canvas.getHeight() / 2);
                    this.altStripeSprite.paint(g);
                    this.altStripeSprite.setFrame(1);
                    this.altStripeSprite.setPosition(i * this.altStripeSprite.width,
                            this.canvas.getHeight() / 2 - this.altStripeSprite.height);
                    this.altStripeSprite.paint(g);
                }
            }
            int topY = HudRenderer.baseY + this.hud.getClockHeight() * 4;
            this.hud.setClockPosition(this.waveOffset - this.hud.getClockWidth() - this.sideWidth, topY);
            this.hud.paintClock(g);
            this.hud.setClockPosition(this.waveOffset, topY);
            this.hud.paintClock(g);
            this.hud.setClockPosition(this.waveOffset - this.hud.getClockWidth(), this.hud.getClockY() + this.hud.getClockHeight() * 4);
            this.hud.paintClock(g);
            this.hud.setClockPosition(this.waveOffset + this.sideWidth, this.hud.getClockY());
            this.hud.paintClock(g);
            int bottomY = this.canvas.getHeight() - ((GameCanvas) this.canvas).footerHeight() - this.hud.getClockHeight() * 4;
            this.hud.setClockPosition(this.waveOffset, bottomY);
            this.hud.paintClock(g);
            this.hud.setClockPosition(this.waveOffset - this.hud.getClockWidth() - this.sideWidth, bottomY);
            this.hud.paintClock(g);
            this.hud.setClockPosition(this.waveOffset + this.sideWidth, this.hud.getClockY() - this.hud.getClockHeight() * 4);
            this.hud.paintClock(g);
            this.hud.setClockPosition(this.waveOffset - this.hud.getClockWidth(), this.hud.getClockY());
            this.hud.paintClock(g);
        }
    }

    /**
     * Draw order: arena, stripes, gauges, clash bar, flash, HUD and timer, name labels, curtain,
     * the state's overlay, then the pause panel and soft key labels last.
     */
    public final void paint(Graphics g) {
        this.drawBackground(g);
        if (!this.boards[0].isSpecialActive() && !this.boards[1].isSpecialActive() && this.state != 19 && this.state != 23) {
            this.levelMenu.drawStripes(g);
        }
        this.drawGauges(g);
        if (this.clashing || !this.clashPanelHidden) {
            this.drawClashBar(g);
        }
        if (this.flashing) {
            this.drawFlash(g);
        }
        this.drawHud(g);
        if (this.timer != null) {
            this.hud.drawTimer(g, this.roundCount, this.roundIndex, this.stepCount, this.timer);
        }
        this.font.draw(g, this.labelTexts[0], 2, this.hud.panelHeight - this.font.getHeight());
        this.font.draw(g, this.labelTexts[1], this.hud.panelWidth * 2 - this.font.stringWidth(this.labelTexts[1]) - 2,
                this.hud.panelHeight - this.font.getHeight());
        // Curtain is drawn from its first step.
        if (this.slidingIn && this.stepCount > 0) {
            this.drawCurtain(g);
        }
        switch (this.state) {
            case 3:
                // The sign is drawn only while still moving, on a full black screen that hides the
                // arena.
                if (this.signCarrier.x < (((GameCanvas) this.canvas).getWidth() - this.signCarrier.width) / 2 + 20) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                    this.stripeSprite.setFrame(0);
                    for (int i = 0; i < this.canvas.getWidth() / this.stripeSprite.width + 1; i++) {
                        this.stripeSprite.setPosition(i * this.stripeSprite.width, 0);
                        this.stripeSprite.paint(g);
                    }
                    this.signCarrier.paint(g);
                    for (int i = 0; i < this.signParts.length; i++) {
                        this.signParts[i].paint(g);
                    }
                }
                break;
            case 4:
            case 17:
                this.hud.drawTiledBackground(g);
                g.setColor(0);
                // State 4 grows the banner from the right edge and state 17 shrinks it toward the
                // left; text and clock bands show only at full height.
                if (this.state == 17) {
                    g.fillRect(0, (this.canvas.getHeight() - this.bannerRect[1]) / 2, this.bannerRect[0], this.bannerRect[1]);
                } else {
                    g.fillRect(this.canvas.getWidth() - this.bannerRect[0], (this.canvas.getHeight() - this.bannerRect[1]) / 2,
                            this.bannerRect[0], this.bannerRect[1]);
                }
                if (this.bannerRect[1] >= this.bannerHeight) {
                    this.hud.setClockPosition(0, (this.canvas.getHeight() - this.bannerHeight) / 2 + this.hud.getClockHeight());
                    this.hud.paintClock(g);
                    this.hud.setClockPosition(0,
                            (this.canvas.getHeight() - this.bannerHeight) / 2 + this.bannerHeight - this.hud.getClockHeight() * 2);
                    this.hud.paintClock(g);
                    ((GameCanvas) this.canvas).paintCurrent(g);
                }
                break;
            case 5:
                this.hud.paintPopup(g);
                break;
            case 9:
            case 10:
                this.drawKnockdownCount(g);
                break;
            case 13:
            case 14:
                // During the first roundDelay only the tiled background shows; afterwards the
                // shutter and ball appear.
                if (System.currentTimeMillis() - this.lastTime < this.roundDelay) {
                    this.hud.drawTiledBackground(g);
                    break;
                }
                this.hud.drawTiledBackground(g);
                this.drawShutter(g, 1);
                this.drawBall(g);
                break;
            case 19:
            case 20:
                this.hud.drawIcon(g, this.offsetY);
                // Title cell: 20 in state 20, otherwise 21 when board 1 lies in 8200 and 40 for a
                // win on points.
                if (this.state != 19 && this.state != 25) {
                    ((GameCanvas) this.canvas).selectCell((byte) 20);
                } else if (this.boards[1].sprites.currentAnim == 8200) {
                    ((GameCanvas) this.canvas).selectCell((byte) 21);
                } else {
                    ((GameCanvas) this.canvas).selectCell((byte) 40);
                }
                ((GameCanvas) this.canvas).placeCell(
                        (this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                        this.offsetY + (this.hud.getIconHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
                ((GameCanvas) this.canvas).paintCurrent(g);
                this.drawScoreTable(g);
                break;
            case 21:
            case 25:
                this.drawWinScreen(g);
                this.drawBonusPanel(g);
                break;
            case 22:
                for (int i = 0; i < this.shutterCount; i++) {
                    g.setColor(0);
                    // Each black column is centred in its slot of width canvas / shutterCount.
                    int columnWidth = this.canvas.getWidth() / this.shutterCount;
                    g.fillRect(i * columnWidth + (columnWidth - this.shutterWidth) / 2, 0, this.shutterWidth,
                            this.canvas.getHeight());
                }
                break;
            case 23:
                this.hud.drawIcon(g, this.offsetY);
                ((GameCanvas) this.canvas).paintCurrent(g);
                this.hud.drawRatingBar(g, this.litCells, this.lastTime);
                // Only non-zero awards are listed, one row per stat.
                for (int i = 0; i < this.statAwards.length; i++) {
                    if (this.statAwards[i] > 0) {
                        ((GameCanvas) this.canvas).font.draw(g, this.statNames[i], GameCanvas.statLabelPos[0],
                                GameCanvas.statLabelPos[1]
                                        + (GameCanvas.statRowGap + ((GameCanvas) this.canvas).font.getHeight()) * i);
                        ((GameCanvas) this.canvas).font.draw(g, "+" + this.statAwards[i], GameCanvas.statValuePos[0],
                                GameCanvas.statValuePos[1]
                                        + (GameCanvas.statRowGap + ((GameCanvas) this.canvas).font.getHeight()) * i);
                    }
                }
                break;
            case 24:
                // Hint panel and portrait shift down by leftGaugeOffset, and the text is rewrapped
                // only while that shift is non-zero.
                this.hud.drawPanel(g, new int[]{this.panelRect[0], this.panelRect[1] + this.leftGaugeOffset, this.panelRect[2],
                        this.panelRect[3]});
                if (this.portraitSprite != null) {
                    this.portraitSprite.setPosition(this.panelRect[0] + (this.panelRect[3] / 2 - this.portraitHeight / 2),
                            this.panelRect[1] + this.panelRect[3] / 2 - this.portraitHeight / 2 + this.leftGaugeOffset);
                    this.portraitSprite.paint(g);
                }
                if (this.leftGaugeOffset != 0) {
                    this.hud.setWrappedText(this.currentText,
                            new int[]{this.panelRect[0] + this.portraitWidth + (this.panelRect[3] - this.portraitHeight),
                                    this.panelRect[1] + ((GameCanvas) this.canvas).font.getHeight() / 2 + this.leftGaugeOffset,
                                    this.panelRect[2] - this.portraitWidth - 10,
                                    this.panelRect[3] - ((GameCanvas) this.canvas).font.getHeight()},
                            new int[]{GameCanvas.scrollArrowPos[0], GameCanvas.scrollArrowPos[1] + this.leftGaugeOffset}, false);
                }
                this.hud.paintItems(g, true);
                this.hud.paintPopup(g);
                break;
            case 26:
                this.hud.drawPanel(g, GameCanvas.tutorialBoxRect);
                this.hud.paintItems(g, true);
                break;
            default:
                break;
        }
        if (this.paused) {
            this.hud.drawPanel(g, this.panelBounds);
            // Shows up to visibleItems lines starting at listOffset.
            for (int i = 0; i < Math.min(this.visibleItems, this.pauseLines.length); i++) {
                this.font.draw(g, this.pauseLines[this.listOffset + i], this.infoBounds[0],
                        this.infoBounds[1] + i * this.font.getHeight());
            }
        }
        ((GameCanvas) this.canvas).paintLabels(g, super.leftCommand, super.rightCommand);
    }

    // Unlocked bonus panel with its colour swatch
    public final void drawBonusPanel(Graphics g) {
        if (this.state == 25) {
            this.drawShutter(g, 1);
            // Bonus panel sits above the footer, inset by the shadow width like the hint panel.
            int[] frame = {HudRenderer.shadowColors.length,
                    this.canvas.getHeight() - ((GameCanvas) this.canvas).footerHeight() - this.bonusHeight
                            - HudRenderer.shadowColors.length,
                    this.canvas.getWidth() - HudRenderer.shadowColors.length * 2, this.bonusHeight};
            this.hud.drawShadowPanel(g, frame, true);
            this.bonusSprite.setPosition(HudRenderer.shadowColors.length,
                    this.canvas.getHeight() - ((GameCanvas) this.canvas).footerHeight() - this.bonusHeight
                            - HudRenderer.shadowColors.length);
            this.bonusSprite.setFrame(GameScreen.unlockFrames[this.bonusTier]);
            this.bonusSprite.paint(g);
            this.hud.paintItems(g, true);
            int[] borderColors = {11434790, 15456143, 8404241, 0};
            // Swatch: four nested rectangles, each one pixel further in and ending in black, then
            // the unlocked colour; the outermost is 4 px larger on each side.
            int[] swatch = {this.bonusWidth + (this.canvas.getWidth() - this.bonusWidth) / 2
                    - ((GameCanvas) this.canvas).footerHeight() / 2,
                    frame[1] + frame[3] - ((GameCanvas) this.canvas).footerHeight() - borderColors.length,
                    ((GameCanvas) this.canvas).colorBoxSize, ((GameCanvas) this.canvas).colorBoxSize};
            for (int i = 0; i < borderColors.length; i++) {
                g.setColor(borderColors[i]);
                g.fillRect(swatch[0] - borderColors.length + i, swatch[1] - borderColors.length + i,
                        swatch[2] + (borderColors.length - i) * 2, swatch[3] + (borderColors.length - i) * 2);
            }
            // Swatch colour is entry [1] of the ramp row at this tier's level minus one.
            g.setColor(GameData.colorRamps[GameScreen.unlockColorSets[this.bonusTier]][((GameCanvas) this.canvas).unlockTiers[this.bonusTier] - 1][1]);
            g.fillRect(swatch[0], swatch[1], swatch[2], swatch[3]);
        }
    }

    /**
     * Ball frames alternate and the sprite shifts one pixel with each step.
     */
    public final void drawBall(Graphics g) {
        this.sprites[3].setFrame(this.stepCount % 2);
        this.sprites[3].setPosition(this.canvas.getWidth() / 2 - this.sprites[3].width / 4, this.barY);
        this.sprites[3].paint(g);
        this.sprites[0].setPosition(this.canvas.getWidth() / 2 + 1 - this.stepCount % 2 * 1 - this.sprites[0].width / 2,
                this.barY - this.sprites[0].height / 2);
        this.sprites[0].paint(g);
    }

    public final void drawCurtain(Graphics g) {
        int yPos;
        // Curtain timeline in steps: 0–10 slide from slideStart to slideTo, 10–50 hold with the
        // text shown, 50–60 slide back. After 60, resetCurtain() clears slidingIn, which states 2
        // and 16 wait for. Example: from 300 to 240, step 5 is at 270.
        if (this.stepCount <= 10) {
            yPos = this.slideStart + (this.slideTo - this.slideStart) * this.stepCount / 10;
        } else if (this.stepCount < 50) {
            yPos = this.slideTo;
        } else if (this.stepCount <= 60) {
            yPos = this.slideStart + (this.slideTo - this.slideStart) * (60 - this.stepCount) / 10;
        } else {
            yPos = 0;
            this.resetCurtain();
        }
        if (this.slidingIn) {
            // Two rows, frames 0 and 1 for the first and 4 and 5 for the second, each a left cap,
            // tiled middle pieces and a mirrored cap at the right edge.
            for (int row = 0; row < 5; row += 4) {
                this.sprites[4].setMirrored(false);
                this.sprites[4].setFrame(0 + row);
                this.sprites[4].setPosition(0, yPos);
                this.sprites[4].paint(g);
                int x = 0;
                this.sprites[4].setFrame(1 + row);
                int more = 1;
                while (more != 0) {
                    if ((x += this.sprites[4].width) < this.canvas.getWidth()) {
                        this.sprites[4].setPosition(x, yPos);
                        this.sprites[4].paint(g);
                        continue;
                    }
                    more = 0;
                }
                this.sprites[4].setMirrored(true);
                this.sprites[4].setFrame(0 + row);
                this.sprites[4].setPosition(this.canvas.getWidth() - this.sprites[4].width, yPos);
                this.sprites[4].paint(g);
                yPos += this.rowHeight;
            }
            // Badge sits just above the bottom of the curtain.
            if (this.slideUp) {
                this.sprites[5].setPosition(4, yPos - 4 - this.sprites[5].height);
                this.sprites[5].paint(g);
            }
            if (this.stepCount >= 10 && this.stepCount <= 50) {
                this.hud.paintItems(g, true);
            }
        }
    }

    /**
     * Letterbox bands: with flashTotal 30 and flashSize 100 each unit is 20 px, so 28 ticks give
     * 40 px, the middle holds at 100 (20 * 7 capped) and 3 ticks give 60 px.
     */
    private void drawFlash(Graphics g) {
        int height;
        if (this.flashTicks > 3 * this.flashTotal / 4) {
            height = Math.min(this.flashSize, this.flashSize / 5 * (this.flashTotal - this.flashTicks));
        } else if (this.flashTicks < this.flashTotal / 4) {
            height = Math.min(this.flashSize, this.flashSize / 5 * this.flashTicks);
        } else {
            height = Math.min(this.flashSize, this.flashSize / 5 * (this.flashTotal / 4));
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvas.getWidth(), height);
        g.fillRect(0, this.canvas.getHeight() - height, this.canvas.getWidth(), height);
    }

    /**
     * Each side's gauge slides in from its screen edge and shows the special charge as a bar of 40
     * px pieces.
     */
    private void drawGauges(Graphics g) {
        if (this.boards[0].sprites.currentAnim == 41000 || this.edgeOffset > 0) {
            this.gaugeSprite.setMirrored(false);
            this.gaugeSprite.setPosition(-this.gaugeSize[0] + this.leftGaugeOffset, this.gaugeY);
            this.gaugeSprite.paint(g);
            int remaining;
            // Bar length is charge * glowSize / 150: a charge of 150 gives 68, drawn as 40 and 28;
            // from 54 up the glow flickers.
            if ((remaining = this.boards[0].specialCharge * this.glowSize / 150) >= this.glowSize * 8 / 10) {
                this.glowOn[0] = !this.glowOn[0];
            }
            int offset = 0;
            while (remaining > 0) {
                this.sprites[6].setFrame(2);
                this.sprites[6].setPosition(this.gaugeSprite.x + this.edgeOffset + offset,
                        this.gaugeSprite.y + this.gaugeSprite.height / 2 - HudRenderer.barHeight / 2);
                this.sprites[6].paintRegion(g, 3, 0, Math.min(remaining, 40), HudRenderer.barHeight);
                if (this.glowOn[0]) {
                    this.sprites[6].setFrame(3);
                    this.sprites[6].setPosition(this.gaugeSprite.x + this.edgeOffset + offset,
                            this.gaugeSprite.y + this.gaugeSprite.height / 2 - HudRenderer.barHeight / 2);
                    this.sprites[6].paintRegion(g, 3, 0, Math.min(remaining, 40), HudRenderer.barHeight);
                }
                remaining -= 40;
                offset += 40;
            }
        }
        // The right gauge mirrors the left, sliding in by rightGaugeOffset from the right edge.
        if (this.boards[1].sprites.currentAnim == 41000 || this.edgeOffset < this.canvas.getWidth()) {
            this.gaugeSprite.setMirrored(true);
            this.gaugeSprite.setPosition(this.canvas.getWidth() - this.rightGaugeOffset, this.gaugeY);
            this.gaugeSprite.paint(g);
            int remaining;
            if ((remaining = this.boards[1].specialCharge * this.glowSize / 150) >= this.glowSize * 8 / 10) {
                this.glowOn[1] = !this.glowOn[1];
            }
            for (; remaining > 0; remaining -= 40) {
                this.sprites[6].setFrame(2);
                this.sprites[6].setPosition(this.gaugeSprite.x + this.gaugeSprite.width - this.edgeOffset - remaining,
                        this.gaugeSprite.y + this.gaugeSprite.height / 2 - HudRenderer.barHeight / 2);
                this.sprites[6].paintRegion(g, 4, 0, Math.min(remaining, 40), HudRenderer.barHeight);
                if (this.glowOn[1]) {
                    this.sprites[6].setFrame(3);
                    this.sprites[6].setPosition(this.gaugeSprite.x + this.gaugeSprite.width - this.edgeOffset - remaining,
                            this.gaugeSprite.y + this.gaugeSprite.height / 2 - HudRenderer.barHeight / 2);
                    this.sprites[6].paintRegion(g, 4, 0, Math.min(remaining, 40), HudRenderer.barHeight);
                }
            }
        }
    }

    // Clash power bar split between both fighters
    private void drawClashBar(Graphics g) {
        int leftPower = this.boards[0].clashPower;
        int rightPower = this.boards[1].clashPower;
        // Split by power share: 30 against 10 gives 105 and 35 px, and two zero powers give 0 and
        // 140.
        this.leftWidth = this.barWidth * leftPower / Math.max(1, leftPower + rightPower);
        this.rightWidth = this.barWidth - this.leftWidth;
        this.barTop = this.canvas.getHeight() / 4;
        this.hud.drawPanel(g, new int[]{(this.canvas.getWidth() - this.barWidth) / 2,
                this.barTop + this.meterHeight / 2 / 2 - this.segmentPad * this.segmentGap / 2, this.barWidth,
                this.meterHeight / 2});
        int top = this.barTop + this.meterHeight / 2 / 2 - this.segmentPad * this.segmentGap / 2 - 3;
        int x = 0;
        int segment = 0;
        int rows = this.meterHeight / 2 / this.segmentGap;
        this.sprites[6].setFrame(3);
        // The left side goes in 30 px tiles, so 105 px draws 30, 30, 30 and 15; each tile then
        // fills meterHeight / 2 / segmentGap rows below its top, 5 with the defaults.
        for (int i = 0; i < this.leftWidth / this.segmentWidth + 1; i++) {
            segment = this.segmentWidth;
            if (i == this.leftWidth / this.segmentWidth) {
                segment = this.leftWidth % this.segmentWidth;
            }
            x = (this.canvas.getWidth() - this.barWidth) / 2 + i * this.segmentWidth;
            this.sprites[6].setPosition(x, top);
            this.sprites[6].paintRegion(g, this.segmentEdge, 0, segment, HudRenderer.barHeight);
            for (int row = 0; row < rows; row++) {
                this.sprites[6].setPosition(x, this.sprites[6].y + this.segmentGap);
                this.sprites[6].paintRegion(g, this.segmentEdge, 2, segment,
                        Math.min(this.segmentGap, this.meterHeight / 2 - this.segmentGap * row));
            }
        }
        // The right side starts where the last left tile ended.
        int rightStart = x + segment;
        this.sprites[6].setFrame(1);
        for (int i = 0; i < this.rightWidth / this.segmentWidth + 1; i++) {
            int width = this.segmentWidth;
            if (i == this.rightWidth / this.segmentWidth) {
                width = this.rightWidth % this.segmentWidth;
            }
            int segmentX = i * this.segmentWidth + rightStart;
            this.sprites[6].setPosition(segmentX, top);
            this.sprites[6].paintRegion(g, this.segmentEdge, 0, width, HudRenderer.barHeight);
            for (int row = 0; row < rows; row++) {
                this.sprites[6].setPosition(segmentX, this.sprites[6].y + this.segmentGap);
                this.sprites[6].paintRegion(g, this.segmentEdge, 2, width,
                        Math.min(this.segmentGap, this.meterHeight / 2 - this.segmentGap * row));
            }
        }
        // The marker's halves sit either side of the split, cut from the middle and bottom thirds
        // of its sprite.
        if (this.meterMarker != null) {
            int markerY = this.barTop - (this.meterMarker.height / 3 - this.meterHeight / 2) / 2;
            this.meterMarker.setPosition((this.canvas.getWidth() - this.barWidth) / 2 + this.leftWidth - this.meterMarker.width,
                    markerY);
            this.meterMarker.paintRegion(g, 0, this.meterMarker.height / 3, this.meterMarker.width, this.meterMarker.height / 3);
            this.meterMarker.setPosition((this.canvas.getWidth() - this.barWidth) / 2 + this.leftWidth, markerY);
            this.meterMarker.paintRegion(g, 0, this.meterMarker.height * 2 / 3, this.meterMarker.width,
                    this.meterMarker.height / 3);
        }
        // Lower shutter and key prompt complete the clash panel.
        this.drawShutter(g, 1);
        this.drawKeyPrompt(g, (byte) 31);
    }

    /**
     * Arena layers in order, ending with live hit effects and, while board 0's special plays, the
     * cut-in.
     */
    private void drawBackground(Graphics g) {
        this.hud.paintPopup(g);
        this.levelMenu.drawPages(g);
        this.drawSpecialBackground(g);
        // Tiled background covers the arena during the first roundDelay after lastTime.
        if (System.currentTimeMillis() - this.lastTime < this.roundDelay) {
            this.hud.drawTiledBackground(g);
        }
        // Sparring result draws on black.
        if (this.isSparring && this.state == 23) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        }
        this.levelMenu.drawShadows(g, this.sprites[1]);
        this.levelMenu.drawFighters(g);
        for (int i = 0; i < this.effectActive.length; i++) {
            if (this.effectActive[i]) {
                this.hitEffects[i].paint(g);
            }
        }
        if (this.cutInPhase == 0 && this.boards[0].isSpecialActive()) {
            this.drawCutIn(g);
        }
    }

    /**
     * Top panel, then each board's health and power bars, placed by facing.
     */
    private void drawHud(Graphics g) {
        this.hud.drawTopPanel(g);
        for (int i = 0; i < this.boards.length; i++) {
            this.hud.drawHealthBar(g, this.boards[i].health, this.boards[i].maxHealth, this.boards[i].facingRight);
            this.hud.drawPowerBar(g, this.boards[i].power, this.boards[i].maxPower(), this.boards[i].fullPower,
                    this.boards[i].facingRight);
        }
    }

    /**
     * Table rules in the border colour.
     */
    private void drawRule(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(11434790);
        g.drawLine(x1, y1, x2, y2);
    }

    // Round-by-round score table shown after the match
    private void drawScoreTable(Graphics g) {
        this.drawShutter(g, 1);
        int top = this.shutterY[1] + this.font.getHeight() * 2;
        int knockout = 0;
        // A finish by knockdown collapses the table to one column showing 10 to 0.
        int columns = this.roundCount;
        if (this.boards[0].sprites.currentAnim == 8200 || this.boards[1].sprites.currentAnim == 8200) {
            columns = 1;
            knockout = 1;
        }
        this.tableSprite.setPosition(this.nameColumnWidths[columns], top);
        this.tableSprite.paint(g);
        this.drawRule(g, this.nameColumnWidths[columns], top, this.canvas.getWidth(), top);
        int highlighted;
        if (this.state == 19) {
            highlighted = 0;
        } else {
            highlighted = 1;
        }
        int rowOffset = 0;
        // Header row 21 px tall, then the two fighter rows 28 px apart; the winner's row, the
        // player's in state 19, is highlighted.
        for (int row = 1; row < 4; row++) {
            if (row == 1) {
                rowOffset += 21;
            } else {
                rowOffset += 28;
            }
            int rowY = 0;
            if (row == 1 || row == 2) {
                this.tableSprite.setPosition(this.nameColumnWidths[columns] + 1 - this.tableSprite.width, top + rowOffset);
                this.tableSprite.paint(g);
                if (row - 1 == highlighted) {
                    g.setColor(2128);
                    g.fillRect(0, top + 1 + rowOffset + this.highlightHeight / 2, this.canvas.getWidth(), 29 - this.highlightHeight);
                    if (this.highlightSprite != null) {
                        this.highlightSprite.setFrame(2);
                        for (int i = 0; i <= this.canvas.getWidth() / this.highlightSprite.width + 1; i++) {
                            this.highlightSprite.setPosition((this.highlightSprite.width - this.slotMargin * 2) * i - this.shakeTick,
                                    top + rowOffset);
                            this.highlightSprite.paintRegion(g, this.slotMargin, 0, this.highlightSprite.width - this.slotMargin * 2,
                                    this.highlightSprite.height);
                            this.highlightSprite.setPosition((this.highlightSprite.width - this.slotMargin * 2) * i - this.shakeTick,
                                    top + rowOffset + 1 + 27 + 1 - this.highlightSprite.height);
                            this.highlightSprite.paintRegion(g, this.slotMargin, 0, this.highlightSprite.width - this.slotMargin * 2,
                                    this.highlightSprite.height);
                        }
                    } else {
                        g.setColor(6615039);
                        g.fillRect(0, top + rowOffset + this.highlightHeight, this.canvas.getWidth(), this.highlightHeight);
                        g.fillRect(0, top + rowOffset + 1 + 27 + 1 - this.highlightHeight * 2, this.canvas.getWidth(),
                                this.highlightHeight);
                    }
                }
                rowY = top + 1 + rowOffset;
                if (row == 1) {
                    // Name columns under 70 px draw the name inset by 5 without the wide style.
                    if (this.nameColumnWidths[columns] < 70) {
                        this.hud.drawItem(g, 0, 5, rowY, this.nameColumnWidths[columns] - 5, 27, false);
                    } else {
                        this.hud.drawItem(g, 0, 0, rowY, this.nameColumnWidths[columns], 27, true);
                    }
                } else if (this.nameColumnWidths[columns] < 70) {
                    this.hud.drawItem(g, 1, 5, rowY, this.nameColumnWidths[columns] - 5, 27, false);
                } else {
                    this.hud.drawItem(g, 1, 0, rowY, this.nameColumnWidths[columns], 27, true);
                }
            }
            this.drawRule(g, 0, rowY - 1, this.canvas.getWidth(), rowY - 1);
        }
        int columnX = 0;
        int[] totals = new int[2];
        // Columns appear as stepCount / 8 passes 3 + column, the first at stepCount 32 and the
        // next at 40; totals add only revealed columns, so the total column counts up with them.
        for (int column = 0; column < columns + 1; column++) {
            if (column == 0) {
                this.font.draw(g, this.resultTexts[0], this.nameColumnWidths[columns] / 2 - this.font.stringWidth(this.resultTexts[0]) / 2,
                        top + 1 + (20 - this.font.getHeight()) / 2);
                columnX += this.nameColumnWidths[columns];
            } else {
                columnX += this.roundColumnWidths[columns] + 1;
            }
            this.drawRule(g, columnX, top, columnX, top + rowOffset);
            if (column != columns) {
                if (knockout != 0) {
                    this.font.draw(g, "" + this.roundIndex,
                            columnX + 1 + this.roundColumnWidths[columns] / 2 - this.font.stringWidth("" + (column + 1)) / 2,
                            top + 1 + (20 - this.font.getHeight()) / 2);
                    if (this.stepCount / 8 > 3 + column) {
                        totals[0] = this.boards[0].sprites.currentAnim == 8200 ? 0 : 10;
                        totals[1] = 10 - totals[0];
                        this.drawDigits(g, ("" + totals[0]).toCharArray(), columnX + 1 + this.roundColumnWidths[columns] / 2,
                                top + 1 + 20 + 1 + 13);
                        this.drawDigits(g, ("" + totals[1]).toCharArray(), columnX + 1 + this.roundColumnWidths[columns] / 2,
                                top + 1 + 20 + 1 + 27 + 1 + 13);
                    }
                } else {
                    this.font.draw(g, "" + (column + 1),
                            columnX + 1 + this.roundColumnWidths[columns] / 2 - this.font.stringWidth("" + (column + 1)) / 2,
                            top + 1 + (20 - this.font.getHeight()) / 2);
                    if (this.stepCount / 8 > 3 + column) {
                        totals[0] += this.roundScores[0][column];
                        totals[1] += this.roundScores[1][column];
                        this.drawDigits(g, ("" + this.roundScores[0][column]).toCharArray(),
                                columnX + 1 + this.roundColumnWidths[columns] / 2, top + 1 + 20 + 1 + 13);
                        this.drawDigits(g, ("" + this.roundScores[1][column]).toCharArray(),
                                columnX + 1 + this.roundColumnWidths[columns] / 2, top + 1 + 20 + 1 + 27 + 1 + 13);
                    }
                }
            } else {
                // Last column holds the marquee and the totals.
                this.hud.drawMarquee(g, this.canvas.getWidth() - this.totalColumnWidths[columns], top + 1, this.totalColumnWidths[columns], 20, true);
                this.drawDigits(g, ("" + totals[0]).toCharArray(), this.canvas.getWidth() - this.totalColumnWidths[columns] / 2,
                        top + 1 + 20 + 1 + 13);
                this.drawDigits(g, ("" + totals[1]).toCharArray(), this.canvas.getWidth() - this.totalColumnWidths[columns] / 2,
                        top + 1 + 20 + 1 + 27 + 1 + 13);
            }
        }
    }

    /**
     * True when board 0's reach beats board 1's after the chosen side's push distance is added to
     * its own reach.
     */
    public final boolean canMove(boolean player, boolean forward) {
        byte side = (byte) (player ? 0 : 1);
        int[] reach = new int[2];
        int[] push;
        (push = new int[]{0, 0})[side] = this.boards[side].pushDistance(forward);
        reach[0] = this.boards[0].reach();
        reach[1] = this.boards[1].reach();
        if (reach[0] + push[0] > reach[1] + push[1]) {
            return true;
        }
        return false;
    }

    /**
     * A move is allowed only while the board's edge after the push stays between the half-canvas
     * line and the level's right edge.
     */
    public final boolean isBlocked(boolean player, boolean forward) {
        byte side = (byte) (player ? 0 : 1);
        int push = this.boards[side].pushDistance(forward);
        int edge;
        if ((edge = this.boards[side].edgeX()) + push <= this.levelMenu.getRightEdge() && edge + push >= this.levelMenu.getHalfCanvasWidth()) {
            return false;
        }
        return true;
    }

    /**
     * True when the attacker's current attack box touches the defender's body box, head box or,
     * when the defender is mid-attack, its attack box.
     */
    public final boolean overlaps(boolean player) {
        byte attacker = (byte) (player ? 0 : 1);
        byte defender = (byte) (player ? 1 : 0);
        int[] attackBox = this.boards[attacker].sprites.frames.boxBounds(
                this.boards[attacker].sprites.attackFrames[this.boards[attacker].sprites.frameIndex]);
        int[] bodyBox = this.boards[defender].sprites.frames.boxBounds(this.boards[defender].sprites.bodyBoxRow());
        int[] headBox = this.boards[defender].sprites.frames.boxBounds(this.boards[defender].sprites.headBoxRow());
        int[] counterBox;
        if (this.boards[defender].sprites.hitFrames[this.boards[defender].sprites.frameIndex] != -1) {
            counterBox = this.boards[defender].sprites.frames.boxBounds(
                    this.boards[defender].sprites.attackFrames[this.boards[defender].sprites.frameIndex]);
        } else {
            counterBox = null;
        }
        if (!this.intersects(player, 1, attackBox, bodyBox) && !this.intersects(player, 2, attackBox, headBox)
                && !this.intersects(player, 3, attackBox, counterBox)) {
            return false;
        }
        return true;
    }

    /**
     * Boxes arrive as x, y, width, height and are turned into corners; touching edges count, so a
     * box from x 0 to 10 overlaps one starting at 10, and a null second box never overlaps.
     */
    private boolean intersects(boolean player, int part, int[] first, int[] second) {
        if (second != null) {
            int[] a = {0, 0, 0, 0};
            int[] b = {0, 0, 0, 0};
            a[0] = first[0];
            a[1] = first[1];
            a[2] = first[0] + first[2];
            a[3] = first[1] + first[3];
            b[0] = second[0];
            b[1] = second[1];
            b[2] = second[0] + second[2];
            b[3] = second[1] + second[3];
            if (a[0] < b[0] && a[2] < b[0] || b[0] < a[0] && b[2] < a[0]) {
                return false;
            }
            if (a[1] < b[1] && a[3] < b[1] || b[1] < a[1] && b[3] < a[1]) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Menu keys: in intros, breaks and result states -5 skips ahead and -1 or -2 move the HUD
     * cursor except in state 22; in state 24 -1 and -2 move the cursor; while paused they scroll
     * the pause text.
     */
    public final void onMenuKey(int[] keys) {
        if (!this.paused) {
            if (this.state != 2 && this.state != 16 && this.state != 3 && this.state != 14 && this.state != 13
                    && this.state != 10 && this.state != 19 && this.state != 21 && this.state != 22 && this.state != 25) {
                if (this.state == 24 && (keys[0] == -1 || keys[0] == -2)) {
                    this.hud.moveCursor(keys);
                    return;
                }
            } else if (keys[0] != -1 && keys[0] != -2) {
                if (keys[0] == -5) {
                    if (this.state == 16) {
                        this.setState((byte) 2);
                        return;
                    }
                    if (this.state == 2) {
                        this.setState((byte) 18);
                        return;
                    }
                    if (this.state == 13) {
                        this.resetCurtain();
                        this.setState((byte) 3);
                        return;
                    }
                    if (this.state == 3) {
                        this.setState((byte) 22);
                        return;
                    }
                    if (this.state == 22 && this.roundIndex != 0) {
                        this.setState((byte) 4);
                        return;
                    }
                }
            } else if (this.state != 22) {
                this.hud.moveCursor(keys);
                return;
            }
        } else {
            if (keys[0] == -1) {
                this.listOffset = Math.max(this.listOffset - 1, 0);
                return;
            }
            // listOffset stays within 0 to length - visibleItems, so the last line can show;
            // scrolling down is ignored when all lines fit.
            if (keys[0] == -2 && this.pauseLines.length > this.visibleItems) {
                // e.g. 7 lines with 3 visible keeps listOffset from 0 to 4.
                this.listOffset = Math.min(this.pauseLines.length - this.visibleItems, ++this.listOffset);
            }
        }
    }

    public final void onGameKey(int[] keys) {
        // Live fight: every key except the soft keys -6 and -7 goes to board 0 as a press.
        if (this.isPlaying() && keys[0] != -6 && keys[0] != -7) {
            this.boards[0].keyPressed(keys[0], this.now());
            return;
        }
        // Outside the fight, isHintSession mode routes keys by the current hint's expected action.
        // Most steps pass the key to board 0 and award the hint when the resulting animation
        // matches.
        if (this.isHintSession && !this.paused && !this.textActive) {
            switch (this.triggerMap[this.textIndex]) {
                // Step 0 advances on -5 unless a special is playing.
                case 0:
                    if (keys[0] == -5 && !this.boards[0].isSpecialActive()) {
                        this.nextHint();
                    }
                    break;
                case 1:
                    // The animation from the previous key is checked before the new key is passed
                    // on.
                    if (this.boards[0].sprites.currentAnim == 10000) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    break;
                case 2:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    break;
                case 3:
                    if (this.boards[0].sprites.currentAnim == 20000) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    break;
                case 4:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    break;
                case 5:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim != 2021 && this.boards[0].sprites.currentAnim != 2022
                            || System.currentTimeMillis() - this.holdStartTime >= 500L) {
                        break;
                    }
                    this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                            this.boards[0].getY());
                    this.nextHint();
                    break;
                case 6:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim == 2026 && System.currentTimeMillis() - this.holdStartTime < 500L) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    break;
                case 7:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim == 2025 && System.currentTimeMillis() - this.holdStartTime < 500L) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    break;
                case 8:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim == 2014 && System.currentTimeMillis() - this.holdStartTime < 500L) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    break;
                case 9:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim == 2013 && System.currentTimeMillis() - this.holdStartTime < 500L) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    break;
                case 10:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim == 2020 && System.currentTimeMillis() - this.holdStartTime < 500L) {
                        this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                                this.boards[0].getY());
                        this.nextHint();
                    }
                    break;
                case 11:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    break;
                case 12:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    if (this.boards[0].sprites.currentAnim != 2020 && this.boards[0].sprites.currentAnim != 2013
                            && this.boards[0].sprites.currentAnim != 2014 && this.boards[0].sprites.currentAnim != 2025
                            && this.boards[0].sprites.currentAnim != 2026
                            || System.currentTimeMillis() - this.holdStartTime <= 1000L) {
                        break;
                    }
                    this.hud.showPopup((byte) 2, this.boards[0].getX() + this.boards[0].sprites.frames.width() / 2,
                            this.boards[0].getY());
                    this.nextHint();
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    this.boards[0].keyPressed(keys[0], System.currentTimeMillis());
                    break;
                case 18:
                    if (keys[0] != -1 && keys[0] != -2) {
                        this.leaveMatch();
                    }
                    break;
                default:
                    break;
            }
            // Any routed key ends the hold, so the next held key restamps holdStartTime.
            this.holdStarted = false;
            return;
        }
        // Keys not routed while a hint expects an action reset board 0's counter 30000 and the
        // hold.
        if (this.triggerMap[this.textIndex] != 0) {
            this.boards[0].sprites.setCounter(30000, 0);
            this.holdStarted = false;
        }
    }

    public final void onKeyHeld(int[] keys) {
        // While the player is down (state 10, subphase 1), left and right nudge aimOffset. It is
        // clamped to plus or minus markerSpeeds[priorDowns].
        if (this.state == 10 && this.subPhase == 1) {
            int step = 0;
            // Each call moves aimOffset by at most one unit, and by nothing once the marker
            // reaches that edge; -4 pushes it right and -3 left.
            if (keys[0] == -4) {
                step = Math.min(1, (this.canvas.getWidth() - this.markerSprite.x - this.markerSprite.width)
                        * this.markerSpeeds[this.priorDowns] * 6 / (this.canvas.getWidth() - this.markerSprite.width));
            } else if (keys[0] == -3) {
                step = -Math.min(1, this.markerSprite.x * this.markerSpeeds[this.priorDowns] * 6
                        / (this.canvas.getWidth() - this.markerSprite.width));
            }
            this.aimOffset += step;
            this.aimOffset = Math.min(this.aimOffset, this.markerSpeeds[this.priorDowns]);
            this.aimOffset = Math.max(this.aimOffset, -this.markerSpeeds[this.priorDowns]);
        }
        // Live fight passes held keys with the frame time.
        if (this.isPlaying() && keys[0] != -6 && keys[0] != -7) {
            this.boards[0].keyHeld(keys[0], getStepTime());
            return;
        }
        if (this.isHintSession && !this.paused && !this.textActive) {
            switch (this.triggerMap[this.textIndex]) {
                case 0:
                    return;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    // Held keys in the hint session go to board 0 with the last frameDelta.
                    this.boards[0].keyHeld(keys[0], frameDelta);
                    if (!this.holdStarted) {
                        // holdStartTime is stamped once when a key starts being held; onGameKey
                        // clears holdStarted. Steps 5–10 therefore credit a release within 500 ms
                        // of the start of the hold, and step 12 one after more than 1000 ms.
                        this.holdStartTime = System.currentTimeMillis();
                        this.holdStarted = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Match messages are ignored.
     */
    public final void onMessage(Event event) {
    }

    /**
     * Soft keys: left (-6) opens the pause menu or quits, right (-7) resumes from pause or leaves,
     * and otherwise confirms the result screens or skips an intro.
     */
    public final void onCommand(int key, String command) {
        if (key == -6) {
            if (GameCanvas.menuCommand.equals(command)) {
                this.pauseGame();
                this.paused = true;
                this.setSoftKeys(GameCanvas.quitCommand, GameCanvas.backCommand);
                return;
            }
            if (GameCanvas.quitCommand.equals(command)) {
                this.paused = false;
                // Quitting a ladder match outside the hint session posts "aa"; other modes post
                // "a".
                if (GameCanvas.ladderRun && !this.isHintSession) {
                    this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"aa".getBytes()}));
                } else {
                    this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"a".getBytes()}));
                }
                this.canvas.showScreen(this.returnScreen);
                return;
            }
        } else if (key == -7) {
            if (GameCanvas.backCommand.equals(command)) {
                if (this.paused) {
                    this.paused = false;
                    // Back restores the state's soft keys: Menu and Skip in intros, Menu and OK in
                    // state 26, and Menu alone elsewhere except state 19.
                    if (this.state != 2 && this.state != 16) {
                        if (this.state == 26) {
                            this.setSoftKeys(GameCanvas.menuCommand, GameCanvas.okCommand);
                        } else if (this.state != 19) {
                            this.setSoftKeys(GameCanvas.menuCommand, null);
                        }
                    } else {
                        this.setSoftKeys(GameCanvas.menuCommand, GameCanvas.skipCommand);
                    }
                    this.resumePlay();
                } else {
                    this.leaveMatch();
                }
            }
            if (this.state == 19) {
                if (GameCanvas.okCommand.equals(command)) {
                    // First OK before the table reveals jumps the slide-in to its end: title bar
                    // at -7, clock stopped, shutter at its floor and stepCount 33, so the first
                    // column shows; a second OK opens the win screen.
                    if (this.stepCount < 32) {
                        this.stepCount = 33;
                        this.offsetY = -7;
                        this.timer.pause();
                        this.shutterY[1] = this.canvas.getHeight() - this.sprites[0].height - 84;
                        return;
                    }
                    this.setState((byte) 21);
                    return;
                }
            } else if (this.state == 21) {
                if (GameCanvas.okCommand.equals(command)) {
                    // OK lands a still-rising win panel at once; ladder runs then try a bonus, and
                    // without one the match ends.
                    if (this.winPanel.y - 30 >= this.bottomPositions[1]) {
                        this.winPanel.setPosition(this.bottomPositions[0], this.bottomPositions[1]);
                        this.shutterY[1] = this.resultShutter[1];
                        this.resultShown = true;
                    }
                    if (GameCanvas.ladderRun) {
                        this.startBonus();
                    }
                    if (!this.bonusPlayed) {
                        this.leaveMatch();
                        return;
                    }
                }
            } else if (this.state == 23) {
                if (GameCanvas.okCommand.equals(command)) {
                    this.leaveMatch();
                    return;
                }
            } else if (this.state == 25) {
                if (GameCanvas.okCommand.equals(command)) {
                    this.leaveMatch();
                    return;
                }
            } else if (this.state == 20) {
                if (GameCanvas.okCommand.equals(command)) {
                    if (this.stepCount < 32) {
                        this.stepCount = 33;
                        this.offsetY = -7;
                        this.timer.pause();
                        this.shutterY[1] = this.canvas.getHeight() - this.sprites[0].height - 84;
                        return;
                    }
                    this.leaveMatch();
                    return;
                }
            } else if (this.state == 26) {
                if (GameCanvas.okCommand.equals(command)) {
                    this.setState((byte) 4);
                    return;
                }
            } else if (GameCanvas.skipCommand.equals(command)) {
                // Any other state with Skip jumps to the round banner.
                this.setState((byte) 4);
                this.resetCurtain();
            }
        }
    }

    /**
     * Loads the bonus sprite, wraps the unlock text right of it inside the panel padding, and
     * enters state 25.
     */
    private void startBonus() {
        byte unlocked;
        // pickUnlock() returning -1 means no bonus and leaves the state as it is; bonusPlayed
        // then keeps the OK in state 21 from closing the match.
        if ((unlocked = ((GameCanvas) this.canvas).pickUnlock()) != -1) {
            this.bonusSprite = ((GameCanvas) this.canvas).loadSpriteSized("028", 2, 4);
            this.bonusWidth = this.bonusSprite.width;
            this.bonusHeight = this.bonusSprite.height;
            this.bonusPlayed = true;
            this.bonusTier = unlocked;
            this.setSoftKeys(null, GameCanvas.okCommand);
            if (this.hud == null) {
                this.hud = ((GameCanvas) this.canvas).hud;
            }
            this.hud.setWrappedText(((GameCanvas) this.canvas).loadString("M4"),
                    new int[]{this.bonusWidth + GameCanvas.panelPadding[0] + HudRenderer.shadowColors.length,
                            this.canvas.getHeight() - ((GameCanvas) this.canvas).footerHeight() - this.bonusHeight
                                    + GameCanvas.panelPadding[1] - HudRenderer.shadowColors.length * 2,
                            this.canvas.getWidth() - this.bonusWidth - GameCanvas.panelPadding[0] * 2,
                            this.bonusHeight - GameCanvas.panelPadding[1] * 2},
                    GameCanvas.scrollArrowPos, false);
            this.setState((byte) 25);
        }
    }

    // Advances to the next tutorial hint
    private void nextHint() {
        // Guarded by textActive, so one hint advances per text cycle; textTimer 13 brings it back
        // to 0 in 7 ticks.
        if (!this.textActive) {
            this.textIndex++;
            this.currentText = ((GameCanvas) this.canvas).loadString("TU" + this.textIndex);
            this.hud.setWrappedText(this.currentText,
                    new int[]{this.panelRect[0] + this.portraitWidth + (this.panelRect[3] - this.portraitHeight),
                            this.panelRect[1] + ((GameCanvas) this.canvas).font.getHeight() / 2 + this.leftGaugeOffset,
                            this.panelRect[2] - this.portraitWidth - 10,
                            this.panelRect[3] - ((GameCanvas) this.canvas).font.getHeight()},
                    GameCanvas.scrollArrowPos, false);
            this.textTimer = 13;
            this.textActive = true;
        }
    }

    /**
     * Milliseconds between the last two updateRound calls.
     */
    public static final int getStepTime() {
        return frameDelta;
    }

    /**
     * Wall clock in ms, passed to board key handling.
     */
    public final long now() {
        return System.currentTimeMillis();
    }

    /**
     * Releases what setUp, loadSprites and startBonus built: sounds, HUD state, level, boards,
     * sprites and arrays, then clears the soft keys; the closing gc call only asks the VM to
     * collect.
     */
    public final void destroy() {
        this.sound.releaseAll();
        this.sound.dispose();
        this.sound = null;
        this.hud.clearPopup();
        this.hud.releaseSprites();
        this.hud.hidePopup();
        this.hud.clearMarquee();
        this.hud.releaseItemTexts();
        this.hud.clearText();
        this.hud = null;
        this.introText = null;
        GameCanvas.releaseArray(this.labelTexts);
        this.labelTexts = null;
        GameCanvas.releaseArray(this.sprites);
        GameCanvas.releaseArray(this.autoPlay);
        this.autoPlay = null;
        this.levelMenu.dispose();
        this.levelMenu = null;
        // Each board's frames are released before the board itself.
        for (int i = 0; i < this.boards.length; i++) {
            this.boards[i].sprites.frames.release();
            this.boards[i].release();
            this.boards[i] = null;
        }
        this.boards = null;
        if (this.signCarrier != null) {
            this.signCarrier.release();
            this.signCarrier = null;
        }
        if (this.signParts != null) {
            GameCanvas.releaseArray(this.signParts);
        }
        if (this.stripeSprite != null) {
            this.stripeSprite.release();
            this.stripeSprite = null;
        }
        this.markerSprite.release();
        this.markerSprite = null;
        if (this.shutterSprite != null) {
            this.shutterSprite.release();
            this.shutterSprite = null;
        }
        if (this.backdrop != null) {
            this.backdrop.release();
            this.backdrop = null;
        }
        if (this.flagSprite != null) {
            this.flagSprite.release();
            this.flagSprite = null;
        }
        if (this.keySprite != null) {
            this.keySprite.release();
            this.keySprite = null;
        }
        this.shutterY = null;
        this.shutterSpeeds = null;
        if (this.meterMarker != null) {
            this.meterMarker.release();
            this.meterMarker = null;
        }
        if (this.hitEffects != null) {
            for (int i = 0; i < this.hitEffects.length; i++) {
                this.hitEffects[i].releaseImages();
                this.hitEffects[i].release();
                this.hitEffects[i] = null;
            }
            this.hitEffects = null;
        }
        if (this.altStripeSprite != null) {
            this.altStripeSprite.release();
            this.altStripeSprite = null;
        }
        this.timer = null;
        this.pauseLines = null;
        GameCanvas.releaseArray(this.bannerTexts);
        this.bannerTexts = null;
        this.tableSprite = null;
        if (this.highlightSprite != null) {
            this.highlightSprite.release();
            this.highlightSprite = null;
        }
        if (this.gaugeSprite != null) {
            this.gaugeSprite.release();
            this.gaugeSprite = null;
        }
        this.bannerRect = null;
        this.effectCameraX = null;
        this.winPanel.releaseImages();
        this.winPanel.release();
        this.winPanel = null;
        GameCanvas.releaseArray(this.soundFiles);
        this.soundFiles = null;
        GameCanvas.releaseArray(this.effectActive);
        this.effectActive = null;
        GameCanvas.releaseArray(this.roundScores);
        this.roundScores = null;
        GameCanvas.releaseArray(this.resultTexts);
        this.resultTexts = null;
        // Clears Button's shared cache once the match's buttons are gone.
        Button.clearCache();
        if (this.isSparring) {
            GameCanvas.releaseArray(this.statNames);
            this.statNames = null;
            // statAwards and statNames exist only in isSparring mode, which is also the only way
            // into state 23.
            GameCanvas.releaseArray(this.statAwards);
            this.statAwards = null;
        }
        if (this.bonusSprite != null) {
            this.bonusSprite.release();
            this.bonusSprite = null;
        }
        // portraitSprite is loaded only in isHintSession mode.
        if (this.isHintSession && this.portraitSprite != null) {
            this.portraitSprite.release();
            this.portraitSprite = null;
        }
        this.setSoftKeys(null, null);
        System.gc();
    }

    // Roulette countdown overlay after a knockdown
    private void drawKnockdownCount(Graphics g) {
        if (this.subPhase != 2 && this.state == 10) {
            this.drawStrip(g, this.backdropPos[1]);
            int markerX = this.markerSprite.x;
            this.markerSprite.setFrame(0);
            this.markerSprite.paint(g);
            // Centre target shows frame 1 while the marker is on target; the moving marker's x is
            // restored afterwards.
            if (this.barOn) {
                this.markerSprite.setFrame(1);
            } else {
                this.markerSprite.setFrame(0);
            }
            this.markerSprite.setPosition((this.canvas.getWidth() - this.markerSprite.width) / 2, this.markerStart[1]);
            this.markerSprite.paint(g);
            this.markerSprite.setPosition(markerX, this.markerStart[1]);
        }
        this.hud.drawTiledBackground(g);
        if (this.state == 10) {
            this.drawShutter(g, 0);
            this.drawShutter(g, 1);
        }
        this.hud.drawIcon(g, this.offsetY);
        // Countdown 10 uses frames 1 and 0 side by side; 5 to 9 use frame countdown + 1 and 0 to 4
        // frame countdown.
        if (this.countdown == 10) {
            this.sprites[2].setFrame(1);
            this.sprites[2].setPosition(this.canvas.getWidth() / 2 - this.sprites[2].width,
                    this.offsetY + (this.hud.getIconHeight() - this.sprites[2].height) / 2);
            this.sprites[2].paint(g);
            this.sprites[2].setFrame(0);
            this.sprites[2].setPosition(this.canvas.getWidth() / 2,
                    this.offsetY + (this.hud.getIconHeight() - this.sprites[2].height) / 2);
            this.sprites[2].paint(g);
        } else {
            if (this.countdown >= 5 && this.countdown <= 9) {
                this.sprites[2].setFrame(this.countdown + 1);
            } else {
                this.sprites[2].setFrame(this.countdown);
            }
            this.sprites[2].setPosition((this.canvas.getWidth() - this.sprites[2].width) / 2,
                    this.offsetY + (this.hud.getIconHeight() - this.sprites[2].height) / 2);
            this.sprites[2].paint(g);
        }
        if (this.state == 10 && this.subPhase == 1) {
            int label = 4;
            // The label beside the key depends on the marker's side: 26 + 6 left of centre, 26 +
            // 4 otherwise.
            if (this.markerSprite.x < (this.canvas.getWidth() - this.markerSprite.width) / 2) {
                label = 6;
            }
            this.hud.drawPanel(g, new int[]{this.keySprite.x + this.keySprite.width / 2 - this.barWidth / 2,
                    60 + this.titleGap / 2 + 100 + this.meterHeight / 2, this.barWidth, this.meterHeight / 2});
            int top = 60 + this.titleGap / 2 + 100 + this.meterHeight / 2 + this.meterHeight % 2 - 3;
            // Fill width: fillLevel 12 of 30 gives 56 px of 140, tiled like the clash bar.
            this.leftWidth = this.fillLevel * this.barWidth / this.fillMax;
            this.sprites[6].setFrame(3);
            for (int i = 0; i < this.leftWidth / this.segmentWidth + 1; i++) {
                int width = this.segmentWidth;
                if (i == this.leftWidth / this.segmentWidth) {
                    width = this.leftWidth % this.segmentWidth;
                }
                int x = this.keySprite.x + this.keySprite.width / 2 - this.barWidth / 2 + i * this.segmentWidth;
                this.sprites[6].setPosition(x, top);
                this.sprites[6].paintRegion(g, this.segmentEdge, 0, width, HudRenderer.barHeight);
                int rows = this.meterHeight / 2 / this.segmentGap;
                for (int row = 0; row < rows; row++) {
                    this.sprites[6].setPosition(x, this.sprites[6].y + this.segmentGap);
                    this.sprites[6].paintRegion(g, this.segmentEdge, 2, width,
                            Math.min(this.segmentGap, this.meterHeight / 2 - this.segmentGap * row));
                }
            }
            this.drawKeyPrompt(g, (byte) (26 + label));
        }
    }

    // Draws digits (and '/') with the canvas digit sprite
    private void drawDigits(Graphics g, char[] text, int x, int y) {
        // '/' maps to digit 25 and '0'–'9' to 26–35. The string is centred on x: "10" with
        // digitCellWidth 8 at x 100 draws its digits at 92 and 100.
        for (int i = 0; i < text.length; i++) {
            byte digit;
            if (text[i] == '/') {
                digit = 25;
            } else {
                digit = (byte) (26 + text[i] - 48);
            }
            ((GameCanvas) this.canvas).selectCell(digit);
            ((GameCanvas) this.canvas).placeCell(x - GameCanvas.digitCellWidth * text.length / 2 + GameCanvas.digitCellWidth * i,
                    y - ((GameCanvas) this.canvas).currentHeight() / 2);
            ((GameCanvas) this.canvas).paintCurrent(g);
        }
    }

    /**
     * Strip is two backdrop copies, the left one mirrored; without a backdrop a black block of
     * blockHeight fills the row.
     */
    private void drawStrip(Graphics g, int y) {
        if (this.backdrop != null) {
            this.backdrop.setMirrored(true);
            this.backdrop.setPosition(0, y);
            this.backdrop.paint(g);
            this.backdrop.setMirrored(false);
            this.backdrop.setPosition(this.backdrop.width, y);
            this.backdrop.paint(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, y, this.canvas.getWidth(), this.blockHeight);
    }

    /**
     * Subphase 0: the title bar drops by slideSpeed and the shutters close toward the strip, each
     * snapping to its target.
     */
    private void closeShutters() {
        if (this.offsetY + this.slideSpeed < -7) {
            this.offsetY += this.slideSpeed;
        }
        // Subphase 1 starts only when the title bar and the upper shutter have both arrived. The
        // timer pauses, the marker is centred, and its drift direction is chosen at random, with
        // size markerSpeeds[priorDowns].
        if (this.offsetY + this.slideSpeed >= -7
                && this.shutterY[0] + this.shutterSpeeds[0] >= 60 + (this.blockHeight - 100) / 2 + this.titleGap - this.shutterHeight) {
            this.offsetY = -7;
            this.timer.pause();
            this.subPhase = 1;
            this.markerSprite.setPosition((this.canvas.getWidth() - this.markerSprite.width) / 2, this.markerStart[1]);
            if (GameCanvas.randomInt(2) == 0) {
                this.aimOffset = this.markerSpeeds[this.priorDowns];
            } else {
                this.aimOffset = -this.markerSpeeds[this.priorDowns];
            }
        }
        // Upper target is 60 + (blockHeight - 100) / 2 + titleGap - shutterHeight; the lower one
        // stops at 60 + (blockHeight + 100) / 2, 180 for blockHeight 140.
        if (this.shutterY[0] + this.shutterSpeeds[0] < 60 + (this.blockHeight - 100) / 2 + this.titleGap - this.shutterHeight) {
            this.shutterY[0] += this.shutterSpeeds[0];
        } else {
            this.shutterY[0] = 60 + (this.blockHeight - 100) / 2 + this.titleGap - this.shutterHeight;
        }
        if (this.shutterY[1] - this.shutterSpeeds[1] > 60 + (this.blockHeight + 100) / 2) {
            this.shutterY[1] -= this.shutterSpeeds[1];
            return;
        }
        this.shutterY[1] = 60 + (this.blockHeight + 100) / 2;
    }

    /**
     * Subphase 2 reverses closeShutters: the title bar and shutters return to their rest positions.
     */
    private void openShutters() {
        if (this.offsetY - this.slideSpeed > this.flagPos[1]) {
            this.offsetY -= this.slideSpeed;
        } else {
            this.offsetY = this.flagPos[1];
        }
        if (this.shutterY[0] - this.shutterSpeeds[0] > this.shutterRests[0][1]) {
            this.shutterY[0] -= this.shutterSpeeds[0];
        } else {
            this.shutterY[0] = this.shutterRests[0][1];
        }
        if (this.shutterY[1] + this.shutterSpeeds[1] < this.shutterRests[1][1]) {
            this.shutterY[1] += this.shutterSpeeds[1];
            return;
        }
        // Waits while either board still plays 8201, then clears subPhase and resumes the clock;
        // zero player health goes to the tally, anything else back to the fight with base speeds.
        if (this.boards[0].sprites.currentAnim != 8201 && this.boards[1].sprites.currentAnim != 8201) {
            this.shutterY[1] = this.shutterRests[1][1];
            this.subPhase = 0;
            this.timer.resume();
            if (this.boards[0].health <= 0) {
                this.setState((byte) 14);
                return;
            }
            this.setState((byte) 5);
            this.boards[0].setSpeedTier(this.boards[0].baseSpeedTier);
            this.boards[1].setSpeedTier(this.boards[1].baseSpeedTier);
        }
    }

    // Countdown while a fighter is down; the player gets up by filling the bar
    private void updateKnockdown(int downs, byte fromState) {
        if (!this.countedOut) {
            this.stepCount++;
            if (this.stepCount % 5 == 0) {
                this.keySprite.setFrame((this.keySprite.frame + 1) % 2);
                this.flagSprite.setFrame((this.flagSprite.frame + 1) % 2);
            }
            // Marker moves by aimOffset a tick, allowed up to half its width past either screen
            // edge.
            this.markerSprite.setPosition(Math.max(0 - this.markerSprite.width / 2,
                    Math.min(this.canvas.getWidth() - this.markerSprite.width / 2, this.markerSprite.x + this.aimOffset)),
                    this.markerSprite.y);
            for (int i = 0; i < this.boards.length; i++) {
                if (this.boards[i].sprites.currentAnim == 8200 && !this.autoPlay[i]) {
                    // Player get-up: the fill rises while the marker is within hitTolerance of the
                    // centre slot; at fillMax the board plays 8201 with maxHealth / (7 -
                    // (attemptLimit - playerDowns)) health, a fifth after the first down, a sixth
                    // after the second and a seventh after the third, and both boards switch to
                    // their down speed tier.
                    if (this.fillLevel >= this.fillMax) {
                        this.fillLevel = 0;
                        this.subPhase = 2;
                        this.boards[i].sprites.play(8201, 0);
                        this.boards[i].health = this.boards[i].maxHealth / (7 - (this.attemptLimit - this.playerDowns));
                        this.boards[0].setSpeedTier(this.boards[0].downSpeedTier);
                        this.boards[1].setSpeedTier(this.boards[1].downSpeedTier);
                    } else if (this.markerSprite.x >= (this.canvas.getWidth() - this.markerSprite.width) / 2 - this.hitTolerance
                            && this.markerSprite.x <= (this.canvas.getWidth() + this.markerSprite.width) / 2 + this.hitTolerance
                            - this.markerSprite.width) {
                        this.fillLevel += this.fillRate;
                        this.barOn = true;
                    } else {
                        this.barOn = false;
                    }
                } else if (this.boards[i].sprites.currentAnim == 8200 && this.autoPlay[i]) {
                    // Computer get-up roll. priorDowns holds the down count before this knockdown.
                    // The first down is checked at countdown 8 down to 1, the second at 7 to 1,
                    // the third at 6 to 1. rollLatch allows one roll per countdown second and is
                    // cleared when the countdown ticks.
                    for (int step = this.priorDowns; step < this.rollCountdowns.length; step++) {
                        if (this.countdown == this.rollCountdowns[step] && !this.rollLatch) {
                            // Odds shrink with each down. With attemptLimit 3 the roll compares
                            // GameCanvas.randomInt(30) against (3 - downs + 1) * luck(). On the first
                            // down (opponentDowns 1) the bound is 3 * luck(); on the third it is 1
                            // * luck().
                            if (GameCanvas.randomInt(this.attemptLimit * 10) < (this.attemptLimit - this.opponentDowns + 1) * this.boards[i].luck()) {
                                this.subPhase = 2;
                                this.boards[i].sprites.play(8201, 0);
                                this.boards[i].health = this.boards[i].maxHealth / (7 - (this.attemptLimit - this.opponentDowns));
                            }
                            this.rollLatch = true;
                        }
                    }
                }
            }
            // At zero the fighter still lying in 8200 stays down. countedOut sends the next
            // calls to the branch below. Board 0 plays 50000 when board 1 is in 8200; otherwise
            // board 1 does.
            if (this.countdown == 0) {
                this.countedOut = true;
                this.lastTime = System.currentTimeMillis();
                int winner;
                if (this.boards[1].sprites.currentAnim == 8200) {
                    winner = 0;
                } else {
                    winner = 1;
                }
                this.boards[winner].sprites.play(50000, 0);
                return;
            }
            // One countdown step per real second. In state 10, resumePlay() restarts lastTime after a
            // pause so suspended time does not tick the count.
            if (System.currentTimeMillis() - this.lastTime > 1000L) {
                this.lastTime = System.currentTimeMillis();
                this.playSoundEffect((byte) 8);
                this.countdown--;
                this.shutterY[0] += 2;
                this.shutterY[1] -= 2;
                this.rollLatch = false;
            }
            return;
        }
        // After the count runs out in state 10, board 0 gets zero health and subphase 2 opens the
        // shutters; openShutters then sees the zero health and moves to state 14. From state 9, board
        // 1 gets zero health and the match ends in state 19.
        if (fromState == 10) {
            this.boards[0].health = 0;
            this.subPhase = 2;
            return;
        }
        this.boards[1].health = 0;
        this.setState((byte) 19);
    }

    /**
     * Plays one clip after pausing the others; an index past the list is ignored.
     */
    private void playSoundEffect(byte sfxIndex) {
        if (this.soundFiles.length > sfxIndex) {
            this.sound.pauseAll(false);
            this.sound.play(this.soundFiles[sfxIndex], 1);
        }
    }

    /**
     * Win screen on black: strip, title cell 22, the player's portrait panel, lower shutter and,
     * once landed, the result label.
     */
    private void drawWinScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        this.drawStrip(g, this.backdropPos[1]);
        this.hud.drawIcon(g, this.offsetY);
        ((GameCanvas) this.canvas).selectCell((byte) 22);
        ((GameCanvas) this.canvas).placeCell((this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                this.offsetY + (this.hud.getIconHeight() - ((GameCanvas) this.canvas).currentHeight()) / 2);
        ((GameCanvas) this.canvas).paintCurrent(g);
        this.winPanel.setAnimation((byte) (GameData.playerId - 100), (byte) 0, (byte) 2);
        this.winPanel.paint(g);
        this.drawShutter(g, 1);
        if (this.resultShown) {
            // Label 24 when board 0's name is the boxerNames[0] reference, else 23.
            if (this.boards[0].name == GameData.boxerNames[0]) {
                ((GameCanvas) this.canvas).selectCell((byte) 24);
            } else {
                ((GameCanvas) this.canvas).selectCell((byte) 23);
            }
            ((GameCanvas) this.canvas).placeCell((this.canvas.getWidth() - ((GameCanvas) this.canvas).currentWidth()) / 2,
                    this.shutterY[1] + ((GameCanvas) this.canvas).currentHeight() * 2);
            ((GameCanvas) this.canvas).paintCurrent(g);
        }
    }

    private void slideWinPanel() {
        this.winPanel.setAnimation((byte) (GameData.playerId - 100), (byte) 0, (byte) 2);
        // The win panel rises 30 px a tick with the shutter until one more step would pass
        // bottomPositions[1] (59). Then both snap into place and resultShown lets drawWinScreen draw
        // the label.
        if (this.winPanel.y - 30 >= this.bottomPositions[1]) {
            this.winPanel.setPosition(this.bottomPositions[0], this.winPanel.y - 30);
            this.shutterY[1] = this.shutterY[1] - 30;
            return;
        }
        this.winPanel.setPosition(this.bottomPositions[0], this.bottomPositions[1]);
        this.shutterY[1] = this.resultShutter[1];
        this.resultShown = true;
    }

    // Special-move cut-in that opens from the middle of the screen
    private void drawCutIn(Graphics g) {
        this.hud.drawTiledBackground(g);
        // The strip opens from the centre: the clip is cutInSize * 2 tall. With blockHeight 140 it
        // is fully open after 28 ticks, and only then do the panel and edge stripes appear.
        if (this.cutInSize < this.blockHeight) {
            g.setClip(0, (this.canvas.getHeight() - this.cutInSize * 2) / 2, this.canvas.getWidth(), this.cutInSize * 2);
        }
        this.drawStrip(g, (this.canvas.getHeight() - this.blockHeight) / 2);
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        if (this.cutInSize >= this.blockHeight) {
            this.winPanel.setAnimation((byte) (2 + (GameData.playerId - 100)), (byte) 0, (byte) 2);
            this.winPanel.setPosition((this.canvas.getWidth() - this.winPanel.getWidth()) / 2,
                    (this.canvas.getHeight() - this.blockHeight) / 2 + this.hud.getClockHeight());
            this.winPanel.paint(g);
            for (int i = 0; i < 2; i++) {
                this.hud.setClockPosition(0,
                        (this.canvas.getHeight() - this.blockHeight) / 2 + i * (this.blockHeight - this.hud.getClockHeight()));
                this.hud.paintClock(g);
            }
        }
    }

    /**
     * Key prompt at a fixed y of 220, centred, with its label cell centred on it.
     */
    private void drawKeyPrompt(Graphics g, byte label) {
        this.keySprite.setPosition((this.canvas.getWidth() - this.keySprite.width) / 2, 220);
        this.keySprite.paint(g);
        int lift = 0;
        // Key frame 0 lifts the label 6 px.
        if (this.keySprite.frame == 0) {
            lift = 6;
        }
        ((GameCanvas) this.canvas).selectCell(label);
        ((GameCanvas) this.canvas).placeCell(
                this.keySprite.x + (this.keySprite.width - ((GameCanvas) this.canvas).currentWidth()) / 2,
                this.keySprite.y + (this.keySprite.height - ((GameCanvas) this.canvas).currentHeight()) / 2 - lift);
        ((GameCanvas) this.canvas).paintCurrent(g);
    }

    // 0 draws the upper shutter, 1 the lower one
    private void drawShutter(Graphics g, int side) {
        if (side == 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.getWidth(), this.shutterY[0]);
            this.shutterSprite.setFrame(0);
            this.shutterSprite.setMirrored(false);
            this.shutterSprite.setPosition(0, this.shutterY[0]);
            this.shutterSprite.paint(g);
            this.shutterSprite.setMirrored(true);
            this.shutterSprite.setPosition(this.shutterSprite.width, this.shutterY[0]);
            this.shutterSprite.paint(g);
        }
        if (side == 1) {
            g.setColor(0);
            g.fillRect(0, this.shutterY[1] + this.shutterSprite.height, this.canvas.getWidth(),
                    this.canvas.getHeight() - this.shutterY[1] + this.shutterSprite.height);
            this.shutterSprite.setFrame(1);
            this.shutterSprite.setMirrored(false);
            this.shutterSprite.setPosition(0, this.shutterY[1]);
            this.shutterSprite.paint(g);
            this.shutterSprite.setMirrored(true);
            this.shutterSprite.setPosition(this.shutterSprite.width, this.shutterY[1]);
            this.shutterSprite.paint(g);
        }
    }
}
