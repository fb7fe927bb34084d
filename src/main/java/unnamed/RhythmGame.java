/*
 * A boxing training mini-game with three modes chosen by setupIndex. In mode 0 the player punches
 * a speed ball before it reaches its penalty frames, and hits fill a combo gauge. In mode 1 a
 * random target blinks on the pads and must be hit with the matching punch within three seconds.
 * In mode 2 a digit sequence is shown and the punches must then reproduce it in order. setUp loads
 * shared then mode-specific assets, update runs once per frame and dispatches on mode, the key
 * handlers forward filtered keys to the boxer, and onCommand records pause times that updateNote
 * and updateSequence use to shift their phase timers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// timing mini-game; setupIndex selects one of three modes
public final class RhythmGame extends MiniGameScreen
{
	/**
	 * Copy of setupIndex. Every switch here handles only 0, 1 and 2, so any other value makes
	 * those switches do nothing.
	 */
	private int mode;
	/**
	 * Set to 45 for modes 0 to 2; for any other setupIndex it stays 0, so setUp starts a
	 * zero-length timer.
	 */
	private int secondsTotal;
	
	/**
	 * Static, so it is shared by all instances; setUp resets it so the first delta does not
	 * include loading time.
	 */
	private static long lastFrameMs = 0L;
	/**
	 * Milliseconds between the last two update calls, also handed to boxer.keyHeld while a key is
	 * down.
	 */
	private static int frameDelta = 0;
	
	// pause bookkeeping
	private long pauseStartMs = 0L;
	/**
	 * Reset to 0 once a phase timer has been shifted, so each pause is added only once.
	 */
	private long pauseResumeMs = 0L;
	
	private final String[] spriteIds = { "103", "104", "105", "131", "172", "1071" };
	
	// screen layout constants
	private final int[] boardPos = { 30, 130 };
	/**
	 * Also the x of the mitt's rest position in mode 2 and of the bubble tail.
	 */
	private final int[] ballStartPos = { 120, 50 };
	private final int[] errorPos = { 30, 150 };		// popup position
	private final int[] padsPos = { 100, 130 };
	/**
	 * Centre of the sequence bubble and of its digits in mode 2.
	 */
	private final int[] indicatorPos = { 140, 110 };
	
	private Animation backdropTop;
	private Animation backdropBottom;
	
	// collision frame used for each frame of the ball animation
	private final int[] ballHitFrames = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
	
	// ball mode state
	private boolean ballLaunched;
	/**
	 * Incremented on each scoring ball hit.
	 */
	private int hitsLanded = 0;
	/**
	 * Ball frame jumped to after a scoring hit.
	 */
	private int bounceFrames = 0;
	/**
	 * 0 steps the ball normally; 1, reached after a streak of five, sets ball speed 2. A penalty
	 * puts it back to 0.
	 */
	private byte ballMode = 0;
	/**
	 * Counts hits made while the ball frame is 10 or more, or 1 or less, and is cleared by a
	 * penalty.
	 */
	private int streakCount = 0;
	/**
	 * Runs from 0 up to comboMax and is cleared when it fills.
	 */
	private int comboGauge = 0;
	/**
	 * Boxer animations of the hits in the current combo, used by updateCombo to detect repeats.
	 */
	private int[] hitMoves = new int[10];
	private int hitCount = 0;
	/**
	 * The combo label is drawn only while this is 0.
	 */
	private int comboLabelState = 0;
	
	// combo bar
	private Animation comboBarFrame;
	private Animation comboBarFill;
	/**
	 * Offsets of the fill inside the bar frame; the fill is comboFillWidth pixels wide when the
	 * gauge is full.
	 */
	private int comboFillX = 30;
	private int comboFillWidth = 68;
	private int comboFillY = 2;
	/**
	 * Pixels trimmed from each side of the fill image when it is tiled.
	 */
	private int comboFillPad;
	
	// rhythm mode state
	private boolean rhythmActive;
	/**
	 * Flipped each frame during a target's last second, so the target overlay blinks.
	 */
	private boolean rhythmPulseToggle;
	/**
	 * Start of the current wait or target window; 0 means not started yet.
	 */
	private long rhythmStartMs;
	private final byte[] padBoxes;	// two boxes that can be hit on the pads
	/**
	 * Animation of the target overlay, 51 plus a random offset.
	 */
	private byte targetAnim;
	/**
	 * Resting animation of the pads. It starts at 21 and rises as noteHits grows.
	 */
	private byte padsAnim;
	/**
	 * The punch each target needs, indexed by targetAnim - 51.
	 */
	private int[] padMoves;
	private byte noteHits;
	private byte maxSteps;
	/**
	 * Set on a correct pad hit and cleared by the next key press; while set, the hit effect is
	 * painted.
	 */
	private boolean wonRound;
	/**
	 * Set on a correct hit and cleared when the next target appears. While set, the pads step
	 * every frame.
	 */
	private boolean roundOver;
	
	// sequence mode state
	private byte[] noteSequence;
	private byte sequencesCleared;
	private byte noteIndex;
	/**
	 * Raised on a failure only while sequencesCleared - sequencesFailed is above 0, so that
	 * difference never drops below 0; other failures go to extraFails.
	 */
	private byte sequencesFailed;
	private byte extraFails;
	/**
	 * 3 plus half of sequencesCleared - sequencesFailed, clamped to 3..6.
	 */
	private byte sequenceLength;
	/**
	 * With 2, 2 and 5 seconds, the phases end 2 s, 4 s and 9 s after phaseStartMs.
	 */
	private final byte[] phaseSeconds;	// wait, show and input phase lengths
	private boolean sequenceReady;
	private boolean sequenceShown;
	private boolean inputOpen;
	/**
	 * Setting it to now restarts the cycle at the wait phase; 0 means not started.
	 */
	private long phaseStartMs;
	private final byte[][][] hitFrameTable;
	/**
	 * Negated and added to the mitt's rest x, one entry per frame of a shake.
	 */
	private byte[] shakeOffsets;
	private byte shakeStep;
	/**
	 * Only a contact after a correct note starts the shake and the hit feedback.
	 */
	private boolean lastNoteCorrect;
	private boolean shaking;
	private Animation bubbleTail;
	private Animation bubblePiece;
	/**
	 * Gates mode 2 presses: onKeyHeld sets it, and each counted press or shown sequence clears it.
	 */
	private boolean keyReleased;
	private final byte[] sequenceDigits;
	private final int[] targetNotes;
	/**
	 * Width of glyph cell 25, used as the width of every drawn glyph.
	 */
	private int charWidth;
	/**
	 * Kept so the fallback panel can be sized.
	 */
	private int pieceWidth;
	private int pieceHeight;
	private int comboMax;
	
	private String comboLabel;
	private HudRenderer hudRenderer;
	/**
	 * Created lazily in setUp at the bottom eighth of the screen and released in destroy.
	 */
	private int[] comboBarPos;
	
	public RhythmGame(String title, Callback callback, int setupIndex)
	{
		super(title, null, null, callback, setupIndex);
		
		comboFillPad = 3;
		padBoxes = new byte[] { 3, 2 };
		targetAnim = 51;
		padsAnim = 21;
		padMoves = new int[] { 2025, 2021, 2026, 2020, 2013, 2014 };
		noteHits = 0;
		maxSteps = 3;
		sequencesCleared = 0;
		noteIndex = 0;
		sequencesFailed = 0;
		extraFails = 0;
		sequenceLength = 3;
		phaseSeconds = new byte[] { 2, 2, 5 };
		// Rows for mitt animations 32, 33 and 34 have 6, 4 and 4 frames, so the mitt frame must
		// stay below these lengths.
		hitFrameTable = new byte[][][] { { { 5, 4, 12 }, { 6, 2, 1 }, { 6, 2, 1 }, { 6, 2, 1 }, { 6, 2, 1 }, { 6, 2, 1 } },
				{ { 6, 5, 1 }, { 9, 1, 0 }, { 9, 1, 0 }, { 9, 1, 0 } }, { { 5, 4, 12 }, { 10, 2, 1 }, { 10, 2, 1 }, { 9, 1, 0 } } };
		shakeOffsets = new byte[] { -2, -5, -3, -1, 0 };
		shakeStep = 0;
		// Both arrays have six entries and are indexed by the same note values.
		sequenceDigits = new byte[] { 0, 7, 9, 5, 1, 3 };
		targetNotes = new int[] { 2020, 2013, 2014, 2021, 2025, 2026 };
		comboMax = 10;
		
		switch(setupIndex)
		{
		case 0:
		case 1:
		case 2:
			secondsTotal = 45;
			break;
		default:
			break;
		}
		
		mode = setupIndex;
	}
	
	
	public void setUp()
	{
		super.setUp();
		
		// loadProgress is raised step by step from 20 to 100 as assets load.
		loadProgress = 20;
		
		backdropTop = ((GameCanvas) canvas).loadSpriteParts("330", ".jpg");
		backdropTop.setPosition(0, HudRenderer.baseY);
		
		backdropBottom = ((GameCanvas) canvas).loadSpriteParts("331", ".jpg");
		// The bottom backdrop is placed directly under the top one, using its height.
		backdropBottom.setPosition(0, HudRenderer.baseY + backdropTop.height);
		
		loadProgress = 30;
		
		boxer = new Board(canvas, true, (byte) (GameData.playerId - 100), GameData.trainingDifficulty, false);
		boxer.moveTo(boardPos[0], boardPos[1]);
		boxer.sprites.locked = true;
		
		loadProgress = 40;
		
		// One hit effect is shared by all three modes.
		hitEffect = new Button("700", new String[] { "700" }, "0", (byte) 0, (byte) 0, true);
		
		switch(mode)
		{
		case 0:
			// Only created when null, so a repeated setUp keeps the earlier position.
			if(comboBarPos == null)
			{
				comboBarPos = new int[] { 0, canvas.getHeight() * 7 / 8 };
			}
			
			// The ball does not step until the first hit launches it.
			ballLaunched = false;
			
			speedBall = new Button("103", spriteIds, "1071", (byte) 31, (byte) 0, true);
			speedBall.setPosition(ballStartPos[0], ballStartPos[1]);
			
			loadProgress = 50;
			
			comboBarFrame = ((GameCanvas) canvas).loadSpriteSized("407", 1, 1);
			comboBarFill = ((GameCanvas) canvas).loadSpriteSized("212", 1, 4);
			break;
		case 1:
			loadProgress = 50;
			
			pads = new Button("103", spriteIds, "1071", (byte) 27, (byte) 0, false);
			pads.setPosition(padsPos[0], padsPos[1]);
			break;
		case 2:
			mitt = new Button("103", spriteIds, "1071", (byte) 32, (byte) 0, true, false, GameConfig.buttonRecolorKeys, GameConfig.buttonColorRamps, GameConfig.buttonThresholds, false, true);
			mitt.setPosition(ballStartPos[0], boardPos[1]);
			mitt.visible = true;
			
			loadProgress = 50;
			
			((GameCanvas) canvas).selectCell((byte) 25);
			charWidth = ((GameCanvas) canvas).currentWidth();
			
			bubblePiece = ((GameCanvas) canvas).loadSpriteSized("031", 2, 1);
			bubbleTail = ((GameCanvas) canvas).loadSprite("032");
			
			pieceWidth = bubblePiece.width;
			pieceHeight = bubblePiece.height;
			break;
		default:
			break;
		}
		
		// Example: 45 seconds gives a 45000 ms timer.
		setTimer(1000 * secondsTotal);
		
		loadProgress = 70;
		
		hudRenderer = ((GameCanvas) canvas).hud;
		hudRenderer.loadPopup();
		
		loadProgress = 80;
		
		comboLabel = ((GameCanvas) canvas).loadString("EC3");
		
		// Starts frame timing after loading, so the first frameDelta is small.
		lastFrameMs = System.currentTimeMillis();
		
		loadProgress = 100;
	}
	
	
	public void destroy()
	{
		// Shared assets are released first; modes 0 and 1 then return early after their own
		// assets.
		super.destroy();
		
		backdropTop.release();
		backdropTop = null;
		
		backdropBottom.release();
		backdropBottom = null;
		
		hudRenderer.hidePopup();
		hudRenderer.clearPopup();
		hudRenderer.clearText();
		hudRenderer = null;
		
		comboLabel = null;
		
		boxer.release();
		boxer = null;
		
		switch(mode)
		{
		case 0:
			speedBall.releaseImages();
			speedBall = null;
			
			comboBarFrame.release();
			comboBarFrame = null;
			
			// Only the fill is checked for null; drawComboBar also handles a null fill.
			if(comboBarFill != null)
			{
				comboBarFill.release();
				comboBarFill = null;
			}
			
			GameCanvas.releaseArray(comboBarPos);
			comboBarPos = null;
			return;
		case 1:
			pads.releaseImages();
			pads = null;
			return;
		case 2:
			if(bubblePiece != null)		{ bubblePiece.release();			bubblePiece = null;			}
			if(bubbleTail != null)	{		bubbleTail.release();		bubbleTail = null;		}
			mitt.releaseImages();
			mitt = null;
			break;
		default:
			break;
		}
	}
	
	
	public void onMenuKey(int[] args)
	{
		super.onMenuKey(args);
	}
	
	
	public void onGameKey(int[] rawevent)
	{
		if(isInPlay())
		{
			// direction keys, 2/4/6/8 and '*' are not passed to the board
			switch(mode)
			{
			case 0:
				if(rawevent[0] != -3 && rawevent[0] != -4 && rawevent[0] != -1 && rawevent[0] != -2 &&
					rawevent[0] != 52 && rawevent[0] != 54 && rawevent[0] != 56 && rawevent[0] != 50 && rawevent[0] != 42)
				{
					boxer.keyPressed(rawevent[0], System.currentTimeMillis());
					return;
				}
				break;
			case 1:
				if(rawevent[0] != -3 && rawevent[0] != -4 && rawevent[0] != -1 && rawevent[0] != -2 &&
					rawevent[0] != 52 && rawevent[0] != 54 && rawevent[0] != 56 && rawevent[0] != 50 && rawevent[0] != 42)
				{
					boxer.keyPressed(rawevent[0], System.currentTimeMillis());
					// A new punch clears the previous win, so paintScene stops drawing the hit
					// effect.
					wonRound = false;
					return;
				}
				break;
			case 2:
				// Keys -6 and -7, and presses when neither inputOpen nor keyReleased is set, leave
				// keyReleased unchanged.
				if(!inputOpen && !keyReleased || rawevent[0] == -6 || rawevent[0] == -7)
					break;
				
				// A press only counts while the input phase is open and the boxer's move has ended,
				// so the next note waits for the last punch to end.
				if(inputOpen && rawevent[0] != -3 && rawevent[0] != -4 && rawevent[0] != -1 && rawevent[0] != -2 &&
					rawevent[0] != 52 && rawevent[0] != 54 && rawevent[0] != 56 && rawevent[0] != 50 && rawevent[0] != 42 &&
					keyReleased && !boxer.sprites.playingOnce)
				{
					boxer.keyPressed(rawevent[0], System.currentTimeMillis());
					
					// cancel a running shake
					if(shakeStep != 0)
					{
						mitt.setPosition(ballStartPos[0], boardPos[1]);
						shakeStep = 0;
						shaking = false;
					}
					
					// Note indexes 0..2 give animation 33 and 3..5 give 34. checkButtonHit indexes
					// hitFrameTable by animation - 32, so it has one row each for 32, 33 and 34.
					mitt.start((byte) (33 + noteSequence[noteIndex] / 3), (byte) 0, (byte) 1, (byte) 1);
					
					int result;
					// Punch 2022 is counted as 2021 when matching notes.
					if((result = boxer.sprites.currentAnim) == 2022)
					{
						result = 2021;
					}
					
					lastNoteCorrect = false;
					// A match advances the note. A full sequence restarts the cycle so the wait
					// phase scores it; a miss also restarts it, and with noteIndex short of
					// sequenceLength the wait phase counts a failure.
					if(result == targetNotes[noteSequence[noteIndex]])
					{
						noteIndex++;
						lastNoteCorrect = true;
						
						if(noteIndex == sequenceLength)
						{
							phaseStartMs = System.currentTimeMillis();
						}
					}
					else
					{
						hudRenderer.showPopup((byte) 4, mitt.x + mitt.getWidth() / 2, mitt.y);
						phaseStartMs = System.currentTimeMillis();
					}
				}
				
				// The next note waits for the engine's next key call after this press.
				keyReleased = false;
				break;
			default:
				break;
			}
		}
	}
	
	
	public void onKeyHeld(int[] rawevent)
	{
		if(isInPlay())
		{
			switch(mode)
			{
			case 0:
				if(rawevent[0] != -3 && rawevent[0] != -4 && rawevent[0] != -1 && rawevent[0] != -2 &&
					rawevent[0] != 52 && rawevent[0] != 54 && rawevent[0] != 56 && rawevent[0] != 50 && rawevent[0] != 42)
				{
					// Passes the static frame delta, so the boxer sees the time since the last
					// frame.
					boxer.keyHeld(rawevent[0], frameDelta);
					return;
				}
				break;
			case 1:
				if(rawevent[0] != -3 && rawevent[0] != -4 && rawevent[0] != -1 && rawevent[0] != -2 &&
					rawevent[0] != 52 && rawevent[0] != 54 && rawevent[0] != 56 && rawevent[0] != 50 && rawevent[0] != 42)
				{
					boxer.keyHeld(rawevent[0], frameDelta);
					return;
				}
				break;
			case 2:
				// The engine calls this while the key is down and once after its release.
				if(inputOpen && rawevent[0] != -3 && rawevent[0] != -4 && rawevent[0] != -1 && rawevent[0] != -2 &&
					rawevent[0] != 52 && rawevent[0] != 54 && rawevent[0] != 56 && rawevent[0] != 50 && rawevent[0] != 42)
				{
					boxer.keyHeld(rawevent[0], frameDelta);
					keyReleased = true;
				}
				break;
			default:
				break;
			}
		}
	}
	
	
	public void onMessage(Event e) {}
	
	public void update()
	{
		// Nothing is advanced while the game is not in play, which also freezes all timers except
		// the wall clock.
		if(isInPlay())
		{
			// Popups advance in every mode before the mode-specific logic.
			hudRenderer.updatePopup();
			
			switch(mode)
			{
			case 0:
				{
					long now;
					// frameDelta is static and also feeds boxer.keyHeld while a key is down.
					frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameMs);
					lastFrameMs = now;
					
					boxer.update();
					refreshFrame();
					applyBallMode(ballMode);
					
					// ball reached frames 3..4: penalty
					if(speedBall.frame > 2 && speedBall.frame < 5 && boxer.sprites.currentAnim != 8010)
					{
						// Checking for 8010 first means the penalty fires once and is not
						// restarted while its animation runs.
						boxer.sprites.play(8010, 0);
						hitEffect.setPosition(errorPos[0], errorPos[1]);
						playSoundEffect(GameCanvas.randomInt(2) == 0 ? (byte) 2 : (byte) 3);
						ballMode = 0;
						streakCount = 0;
						// Takes off at least 1 and otherwise half the gauge, never below 0. Example: 7
						// becomes 4.
						comboGauge = Math.max(0, comboGauge - Math.max(1, comboGauge / 2));
						hitCount = 0;
					}
					
					// A contact launches the ball even when it is not a scoring hit.
					if(checkBallHit(true))
					{
						ballLaunched = true;
						
						if(speedBall.frame >= 10 || speedBall.frame <= 1)
						{
							streakCount++;
						}
						if(streakCount >= 5)
						{
							ballMode = 1;
						}
						
						// Only a contact before frame 4 scores; the ball then jumps back to frame
						// 7.
						if(speedBall.frame < 4)
						{
							hitsLanded++;
							boxer.lastAction = 32;
							addPoints(10);
							((GameCanvas) canvas).vibrate(500);
							hudRenderer.showPopup((byte) 2, speedBall.x + speedBall.getWidth() / 2, speedBall.y + speedBall.getHeight() / 2);
							playSoundEffect(GameCanvas.randomInt(2) == 0 ? (byte) 0 : (byte) 1);
							bounceFrames = 7;
							speedBall.jumpToFrame(bounceFrames);
							// hitCount indexes hitMoves, which has 10 slots. It is reset by a
							// penalty and by a full gauge.
							hitMoves[hitCount] = boxer.sprites.currentAnim;
							hitCount++;
							updateCombo(hitMoves);
							return;
						}
					}
					break;
				}
			case 1:
				{
					long now;
					frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameMs);
					lastFrameMs = now;
					
					boxer.update();
					refreshFrame();
					updateNote();
					
					// Only checks for a hit while a target is shown and the boxer's frame can hit.
					if(rhythmActive && boxer.sprites.attackFrames[boxer.sprites.frameIndex] != -1 && checkPadsHit(true))
					{
						if(isTargetSelected())
						{
							noteHits++;
							// Picks the pads' idle frame. noteHits is capped at maxSteps * 3 =
							// 9, so (hits / 3) * 2 gives 0, 2, 4 or 6, and (targetAnim - 51) / 3
							// adds 0 or 1. Example: 4 hits with red frame 54 gives 21 + 2 + 1 =
							// 24.
							padsAnim = (byte) (21 + (noteHits < maxSteps * 3 ? noteHits : maxSteps * 3) / maxSteps * 2 + (targetAnim - 51) / 3);
							
							wonRound = true;
							roundOver = true;
							
							// faster hits score more
							addPoints((int) (3000L - (System.currentTimeMillis() - rhythmStartMs)) * 100 / 3000);
							((GameCanvas) canvas).vibrate(500);
							hudRenderer.showPopup((byte) 2, pads.x + pads.getWidth() / 2, pads.y);
							playSoundEffect(GameCanvas.randomInt(2) == 0 ? (byte) 0 : (byte) 1);
						}
						else
						{
							// Hitting the pads with the wrong punch costs 10 points.
							addPoints(-10);
							hudRenderer.showPopup((byte) 4, pads.x + pads.getWidth() / 2, pads.y);
						}
						
						// Any contact ends the target and restarts the 2 second wait.
						rhythmActive = false;
						rhythmPulseToggle = false;
						rhythmStartMs = System.currentTimeMillis();
					}
					
					if(roundOver)
					{
						if(wonRound)
						{
							boxer.lastAction = 32;
						}
						
						// After a win the pads keep stepping until updateNote shows the next
						// target.
						pads.step();
						return;
					}
					break;
				}
			case 2:
				{
					long now;
					frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameMs);
					lastFrameMs = now;
					
					boxer.update();
					refreshFrame();
					mitt.step();
					updateSequence();
					
					// A contact counts only on an attack frame, touching one of the mitt's listed
					// boxes, after a correct note.
					if(boxer.sprites.attackFrames[boxer.sprites.frameIndex] != -1 && checkButtonHit(true) && lastNoteCorrect)
					{
						shaking = true;
						shakeStep = 0;
						hudRenderer.showPopup((byte) 2, mitt.x + mitt.getWidth() / 2, mitt.y);
						playSoundEffect(GameCanvas.randomInt(2) == 0 ? (byte) 0 : (byte) 1);
						((GameCanvas) canvas).vibrate(500);
					}
					
					if(shaking)
					{
						// One offset is applied per frame, mirrored to the right. The x values run
						// 122, 125, 123, 121, 120, then the mitt returns to rest.
						if(shakeOffsets.length != shakeStep)
						{
							boxer.lastAction = 32;
							mitt.setPosition(ballStartPos[0] + -shakeOffsets[shakeStep], boardPos[1]);
							shakeStep++;
							// Returning here skips resetting the mitt until every offset has been
							// used.
							return;
						}
						
						mitt.setPosition(ballStartPos[0], boardPos[1]);
						shakeStep = 0;
						shaking = false;
						// Back to the resting animation once the shake ends.
						mitt.setAnimation((byte) 32, (byte) 0, (byte) 0);
					}
					break;
				}
			default:
				break;
			}
		}
	}
	
	
	// sequence mode: wait, show the sequence, then accept input
	public void updateSequence()
	{
		if(phaseStartMs == 0L)
			phaseStartMs = System.currentTimeMillis();
		
		// shift the phase start by the time spent paused
		if(pauseStartMs < pauseResumeMs && phaseStartMs < pauseResumeMs)
		{
			// Example: paused at 10000, resumed at 13000, with a phase start of 9000, the phase
			// start moves to 12000.
			phaseStartMs = pauseResumeMs - pauseStartMs + phaseStartMs;
			pauseResumeMs = 0L;
		}
		
		if(System.currentTimeMillis() - phaseStartMs < phaseSeconds[0] * 1000)
		{
			// The first wait-phase frame after input closes scores the round that just ended.
			if(inputOpen)
			{
				inputOpen = false;
				if(noteIndex == sequenceLength)
				{
					// noteSequence has sequenceLength entries; example: length 5 gives 100 + 2 * 2
					// * 100 = 500 points.
					addPoints(100 + (noteSequence.length - 3) * (noteSequence.length - 3) * 100);
					sequencesCleared++;
				}
				else
				{
					if(sequencesCleared - sequencesFailed != 0)
					{
						sequencesFailed++;
					}
					else
					{
						extraFails++;
					}
					addPoints(-50);
				}
				noteIndex = 0;
			}
			
			// Returns the mitt to rest once the boxer is on animation 30000 and no shake is
			// running.
			if(mitt.animation != 32 && boxer.sprites.currentAnim == 30000 && shakeStep == 0)
			{
				mitt.setAnimation((byte) 32, (byte) 0, (byte) 0);
				return;
			}
		}
		else if(System.currentTimeMillis() - phaseStartMs < (phaseSeconds[0] + phaseSeconds[1]) * 1000)
		{
			if(!sequenceReady)
			{
				// Example: 5 cleared and 0 failed gives 3 + 5 / 2 = 5 notes.
				sequenceLength = (byte) (3 + (sequencesCleared - sequencesFailed) / 2);
				
				if(sequenceLength < 3)
					sequenceLength = 3;
				else if(sequenceLength > 6)
					sequenceLength = 6;
				
				noteSequence = new byte[sequenceLength];
				
				for(int i = 0; i < noteSequence.length; i++)
				{
					// The same index selects the digit shown from sequenceDigits and the expected
					// punch from targetNotes, so both arrays must keep matching order and length.
					noteSequence[i] = (byte) GameCanvas.randomInt(sequenceDigits.length - 1);
				}
				sequenceReady = true;
				sequenceShown = true;
				
				// No press counts while the sequence is shown.
				keyReleased = false;
				return;
			}
		}
		else if(System.currentTimeMillis() - phaseStartMs < (phaseSeconds[0] + phaseSeconds[1] + phaseSeconds[2]) * 1000)
		{
			if(sequenceShown)
			{
				// Opening the input phase lets the first press through.
				keyReleased = true;
				sequenceShown = false;
				sequenceReady = false;
				inputOpen = true;
				return;
			}
		}
		else
		{
			// input phase timed out
			hudRenderer.showPopup((byte) 4, mitt.x + mitt.getWidth() / 2, mitt.y);
			
			phaseStartMs = System.currentTimeMillis();
			
			// Same failure counting as in the wait phase.
			if(sequencesCleared - sequencesFailed != 0)
			{
				sequencesFailed++;
			}
			else
			{
				extraFails++;
			}
			addPoints(-50);
			inputOpen = false;
			noteIndex = 0;
		}
	}
	
	
	// rhythm mode: picks a target note, blinks it and times out after 3 seconds
	public void updateNote()
	{
		if(rhythmStartMs == 0L)
			rhythmStartMs = System.currentTimeMillis();
		// Applies the same pause shift as updateSequence.
		if(pauseStartMs < pauseResumeMs && rhythmStartMs < pauseResumeMs)
		{
			rhythmStartMs = pauseResumeMs - pauseStartMs + rhythmStartMs;
			pauseResumeMs = 0L;
		}
		
		// After 2 seconds without a target, a new random target starts a fresh 3 second window.
		if(!rhythmActive && System.currentTimeMillis() - rhythmStartMs > 2000L)
		{
			targetAnim = (byte) (51 + GameCanvas.randomInt(5));
			
			rhythmActive = true;
			rhythmPulseToggle = true;
			
			rhythmStartMs = System.currentTimeMillis();
		}
		
		if(rhythmActive)
		{
			// Stops the post-win pad stepping in update while a target is up.
			roundOver = false;
			
			pads.setAnimation(padsAnim, (byte) 0, (byte) 0);
			
			if(System.currentTimeMillis() - rhythmStartMs < 3000L)
			{
				// blink during the last second
				if(System.currentTimeMillis() - rhythmStartMs > 2000L)
				{
					rhythmPulseToggle = !rhythmPulseToggle;
					return;
				}
			}
			else
			{
				// An unanswered target costs 10 points and restarts the wait.
				hudRenderer.showPopup((byte) 4, pads.x + pads.getWidth() / 2, pads.y);
				
				rhythmActive = false;
				addPoints(-10);
				
				rhythmStartMs = System.currentTimeMillis();
			}
		}
	}
	
	public void refreshFrame()
	{
		// Advances the boxer animation at the speed of its current speed tier.
		boxer.sprites.stepAnimation(Board.animSpeeds[boxer.speedTier()]);
	}
	
	public void paintScene(Graphics g)
	{
		// The backdrops are drawn first, so everything else paints over them.
		backdropTop.paint(g);
		backdropBottom.paint(g);
		
		switch(mode)
		{
		case 0:
			boxer.paint(g);
			speedBall.paint(g);
			paintHitEffect(g);
			
			// The penalty effect shows only during the first two frames of animation 8010.
			if(boxer.sprites.currentAnim == 8010 && boxer.sprites.frameIndex < 2)
				hitEffect.paint(g);
			
			drawComboBar(g);
			hudRenderer.paintPopup(g);
			return;
		case 1:
			if(pads.animation != padsAnim)
				pads.setAnimation(padsAnim, (byte) 0, (byte) 0);
			
			pads.paint(g);
			
			// overlay the target frame while blinking
			if(rhythmActive && rhythmPulseToggle)
			{
				// Switching to the target animation only for this paint, then back, keeps padsAnim
				// in place for checkPadsHit.
				pads.setAnimation(targetAnim, (byte) 0, (byte) 0);
				pads.paint(g);
				pads.setAnimation(padsAnim, (byte) 0, (byte) 0);
			}
			
			boxer.paint(g);
			
			if(wonRound)
				paintHitEffect(g);
			
			hudRenderer.paintPopup(g);
			return;
		case 2:
			// The mitt is painted under the boxer.
			mitt.paint(g);
			boxer.paint(g);
			renderSequence(g);
			
			if(shaking)
				paintHitEffect(g);
			
			hudRenderer.paintPopup(g);
			break;
		default:
			break;
		}
	}
	
	public void renderSequence(Graphics g)
	{
		if(sequenceShown)
		{
			// Joins the digits with dots. Example: notes {1, 0, 4} give "7.0.1", five characters
			// wide.
			String text = "";
			for(int i = 0; i < noteSequence.length; i++) {
				if (i != 0) {
					text = new StringBuffer().append(text).append(".").toString();
				}
				text = new StringBuffer().append(text).append(sequenceDigits[noteSequence[i]]).toString();
			}
			
			drawBubble(g, text.length(), indicatorPos[0], indicatorPos[1]);
			drawString(g, text.toCharArray(), indicatorPos[0], indicatorPos[1]);
		}
	}
	
	
	// draws the bubble behind a text of count characters centred on x, y
	public void drawBubble(Graphics g, int count, int x, int y)
	{
		// Example: charWidth 8 and five characters give textW 40.
		int textW = count * charWidth;
		
		if(bubblePiece != null)
		{
			// left cap
			bubblePiece.setMirrored(false);
			bubblePiece.setFrame(0);
			bubblePiece.setPosition(x - textW / 2 - bubblePiece.width, y - pieceHeight / 2);
			bubblePiece.paint(g);
			
			// middle pieces
			bubblePiece.setFrame(1);
			// Runs textW / width + 1 times, each piece one width right of the last. Example: textW
			// 40 and width 16 give three middle pieces.
			for(int i = 0; i <= textW / bubblePiece.width; i++)
			{
				bubblePiece.setPosition(bubblePiece.x + bubblePiece.width, bubblePiece.y);
				bubblePiece.paint(g);
			}
			
			// right cap
			bubblePiece.setMirrored(true);
			bubblePiece.setFrame(0);
			// The right cap is mirrored and starts at the right edge of the text.
			bubblePiece.setPosition(x + textW / 2, bubblePiece.y);
			bubblePiece.paint(g);
		}
		else
		{
			// Without bubble images, a panel inset by shadowColors.length on each side is drawn
			// instead.
			hudRenderer.drawPanel(g, new int[] { x - textW / 2 - pieceWidth + HudRenderer.shadowColors.length, y - pieceHeight / 2 + HudRenderer.shadowColors.length, textW + pieceWidth * 2 - HudRenderer.shadowColors.length * 2, pieceHeight - HudRenderer.shadowColors.length * 2 });
		}
		
		if(bubbleTail != null)
		{
			// The tail is placed at the mitt's rest x, not at the bubble's x.
			bubbleTail.setPosition(ballStartPos[0], indicatorPos[1] + pieceHeight / 2 - 9);
			bubbleTail.paint(g);
		}
	}
	
	public void drawString(Graphics g, char[] chars, int x, int y)
	{
		for(int i = 0; i < chars.length; i++)
		{
			byte glyph;
			
			if(chars[i] == '/')
				glyph = 25;
			else if(chars[i] == '.')
				glyph = 39;
			else glyph = (byte) (26 + chars[i] - 48);
			
			((GameCanvas) canvas).selectCell(glyph);
			((GameCanvas) canvas).placeCell(x - charWidth * chars.length / 2 + charWidth * i, y - ((GameCanvas) canvas).currentHeight() / 2);
			((GameCanvas) canvas).paintCurrent(g);
		}
	}
	
	
	public void onCommand(int commandId, String label)
	{
		super.onCommand(commandId, label);
		
		// Only modes 1 and 2 time their phases. The pause start is recorded when not in play
		// and the resume time when ready again.
		if(mode == 2 || mode == 1)
		{
			// The pause interval is later added to the phase start by updateNote or
			// updateSequence.
			if(isInPlay())
				pauseResumeMs = System.currentTimeMillis();
			else
				pauseStartMs = System.currentTimeMillis();
		}
	}
	
	
	public boolean checkBallHit(boolean precise)
	{
		// ballHitFrames has 13 entries, so the ball frame must stay below 13.
		if(!intersects(precise, 1, boxer.sprites.frames.boxBounds(boxer.sprites.attackFrames[boxer.sprites.frameIndex]), speedBall.getBounds(ballHitFrames[speedBall.frame])))
			return false;
		
		return true;
	}
	
	
	public boolean checkPadsHit(boolean precise)
	{
		// Bounds are read from the resting animation, so the pads are set back to it first.
		if(pads.animation != padsAnim)
			pads.setAnimation(padsAnim, (byte) 0, (byte) 0);
		
		// Pad boxes 3 and 2 are tested; a touch on either counts.
		int[] hitRect = boxer.sprites.frames.boxBounds(boxer.sprites.attackFrames[boxer.sprites.frameIndex]);
		int[] firstRect = pads.getBounds(padBoxes[0]);
		int[] secondRect = pads.getBounds(padBoxes[1]);
		
		if(!intersects(precise, 1, hitRect, firstRect))
		{
			if(!intersects(precise, 2, hitRect, secondRect))
				return false;
			
			return true;
		}
		
		return true;
	}
	
	public boolean checkButtonHit(boolean precise)
	{
		int[] hitRect = boxer.sprites.frames.boxBounds(boxer.sprites.attackFrames[boxer.sprites.frameIndex]);
		// Each hitFrameTable entry lists three boxes of the current frame that are tested. animation
		// must stay within 32..34 and frame within that row's length.
		int[] firstRect = mitt.getBounds(hitFrameTable[mitt.animation - 32][mitt.frame][0]);
		int[] secondRect = mitt.getBounds(hitFrameTable[mitt.animation - 32][mitt.frame][1]);
		int[] thirdRect = mitt.getBounds(hitFrameTable[mitt.animation - 32][mitt.frame][2]);
		
		if(!intersects(precise, 1, hitRect, firstRect) && !intersects(precise, 2, hitRect, secondRect) && !intersects(precise, 3, hitRect, thirdRect))
			return false;
		
		return true;
	}
	
	// rects are { x, y, width, height }
	private boolean intersects(boolean precise, int i, int[] hitRect, int[] targetRect)
	{
		if(targetRect == null)
			return false;
		
		// Both rects are turned into left, top, right and bottom edges.
		int[] hitEdges = { 0, 0, 0, 0 };
		int[] targetEdges = { 0, 0, 0, 0 };
		
		hitEdges[0] = hitRect[0];
		hitEdges[1] = hitRect[1];
		hitEdges[2] = hitRect[0] + hitRect[2];
		hitEdges[3] = hitRect[1] + hitRect[3];
		
		targetEdges[0] = targetRect[0];
		targetEdges[1] = targetRect[1];
		targetEdges[2] = targetRect[0] + targetRect[2];
		targetEdges[3] = targetRect[1] + targetRect[3];
		
		// With non-negative sizes, each axis reduces to hit right >= target left and target right
		// >= hit left. Touching edges count, so a hit 0..10 and a target 10..20 overlap.
		if(hitEdges[0] >= targetEdges[0] || hitEdges[2] >= targetEdges[0])
		{
			if(targetEdges[0] >= hitEdges[0] || targetEdges[2] >= hitEdges[0])
			{
				if(hitEdges[1] >= targetEdges[1] || hitEdges[3] >= targetEdges[1])
				{
					if(targetEdges[1] >= hitEdges[1] || targetEdges[3] >= hitEdges[1])
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	private boolean isTargetSelected()
	{
		// 2022 counts as 2021, as it does in the sequence mode.
		int punch = (boxer.sprites.currentAnim == 2022 ? 2021 : boxer.sprites.currentAnim);
		
		// targetAnim is set to 51 plus randomInt(5), so the index into padMoves is that
		// random value.
		if(punch == padMoves[targetAnim - 51])
		{
			return true;
		}
		return false;
	}
	
	private void applyBallMode(int ballState)
	{
		switch(ballState)
		{
		case 0:
			if(ballLaunched)
			{
				speedBall.step();
				return;
			}
			break;
		case 1:
			if(ballLaunched)
			{
				// Speed 2 is set again on every frame before stepping.
				speedBall.setSpeed(2);
				speedBall.step();
			}
			break;
		default:
			break;
		}
	}
	
	private void drawComboBar(Graphics g)
	{
		comboBarFrame.setPosition(comboBarPos[0], comboBarPos[1]);
		comboBarFrame.paint(g);
		
		// Example: gauge 5 of 10 gives 68 * 5 / 10 = 34 pixels.
		int fill = comboFillWidth * comboGauge / comboMax;
		
		if(comboBarFill != null)
		{
			// tile the fill image across the filled width
			for(int left = fill; left > 0; left -= Math.min(left, comboBarFill.width - comboFillPad * 2))
			{
				comboBarFill.setFrame(2);
				comboBarFill.setPosition(comboBarPos[0] + comboFillX + (fill - left), comboBarPos[1] + comboFillY);
				comboBarFill.paintRegion(g, comboFillPad, 0, Math.min(left, comboBarFill.width - comboFillPad * 2), comboBarFill.height);
			}
		}
		else
		{
			g.setColor(16725760);
			g.fillRect(comboBarPos[0] + comboFillX, comboBarPos[1] + 4, fill, comboBarFrame.height - 9);
		}
		
		// The hit count and label appear once three or more hits are in the combo.
		if(hitCount > 2 && comboLabelState == 0)
		{
			((GameCanvas) canvas).font.draw(g, new StringBuffer().append(hitCount).append(comboLabel).toString(), boxer.getX(), boxer.getY() - 20);
		}
	}
	
	// repeated punches fill the gauge more slowly; a full gauge gives a bonus
	private void updateCombo(int[] punches)
	{
		// Example: punches A, B, A, A add 1, 2, 1 and 0, and the last A leaves hitCount at 3.
		int gain;
		// A hit after the first adds 2 unless it repeats a punch.
		if(hitCount >= 2)
		{
			gain = 2;
		}
		else
		{
			gain = 1;
		}
		
		// A punch already seen earlier in the combo only adds 1.
		for(int i = 0; i < hitCount - 1; i++)
		{
			if(punches[i] == punches[hitCount - 1])
			{
				gain = 1;
			}
		}
		
		// An immediate repeat adds nothing and drops the duplicate from hitMoves.
		if(hitCount >= 2 && punches[hitCount - 2] == punches[hitCount - 1])
		{
			gain = 0;
			hitCount--;
		}
		
		comboGauge += gain;
		
		// A full gauge gives 100 points and restarts both the gauge and the combo.
		if(comboGauge >= comboMax)
		{
			addPoints(100);
			hudRenderer.showPopup((byte) 2, comboBarFrame.width / 2, comboBarFrame.y);
			hitCount = 0;
			comboGauge = 0;
		}
	}
}
