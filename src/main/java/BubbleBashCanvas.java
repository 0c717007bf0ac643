import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BubbleBashCanvas extends Display2 {
    /** The screen whose run function gets phases 1 and 2; screen keeps the one before it while a new screen enters. */
    private static int current = -1;
    /** True while the exit screen (runLoadingScreen) stands over the current screen. */
    private static boolean exitShown;
    /** False until the level of world/stage is loaded for the play screen 17. */
    private static boolean levelLoaded;
    static boolean canQuit = true;
    static int screen = -1;
    static int nextScreen = -1;
    static Sprite[] sprites = new Sprite[64];
    static Sprite[] fonts = sprites;
    static int[][] levelResults = new int[11][11];
    static int[] slotStars = new int[8];
    static int[] worldEntry = new int[11];
    static int[] achievements = new int[16];

    BubbleBashCanvas(MIDlet midlet, Display display) {
        super(midlet, display);
        load();
        Actor.initPool();
        Input.setScreen(6);
    }

    /** One frame: a queued command, the current screen's update and paint, then the change of screen it asked for. */
    void frame() {
        idleTime += Display2.frameDelta;
        if (commandPending) {
            commandPending = false;
            Input.setScreen(pendingCommand);
        }
        runScreen(1);
        runScreen(2);
        if ((transition == 1 || transition == 4) && nextScreen != screen) {
            int target = transition == 1 ? 4 : nextScreen;
            transition = 0;
            Input.setScreen(target);
        }
    }

    /** A phone interrupt: 4 pauses the current screen, 5 resumes it. */
    void interrupt(int phase) {
        runScreen(phase);
        repaint = true;
    }

    /** Leaves the current screen (phase 3) and enters the given one (phase 0). */
    static void changeScreen(int id) {
        runScreen(3);
        exitShown = false;
        current = id;
        runScreen(0);
        screen = id;
        repaint = true;
    }

    /** Runs one phase of the current screen, or of the exit screen standing over it. */
    static void runScreen(int phase) {
        if (exitShown) {
            GameScreens.runLoadingScreen(phase);
            return;
        }
        switch (current) {
            case 4: runLoader(phase); break;
            case 6: GameScreens.runMainMenu(phase); break;
            case 9: runPathScreen(phase); break;
            case 10: GameScreens.runOptionsMenu(phase); break;
            case 13: GameScreens.runSettingsMenu(phase); break;
            case 14: GameScreens.runPauseMenu(phase); break;
            case 17: runGameScreen(phase); break;
            case 18: GameScreens.runCreditsScreen(phase); break;
            case 20: GameScreens.runLevelSelect(phase); break;
            case 22: GameScreens.runHelpScreen(phase); break;
            case 27: GameScreens.runUpgradeScreen(phase); break;
            case 28: GameScreens.runStoreScreen(phase); break;
            case 29: GameScreens.runScoreScreen(phase); break;
            case 31: GameScreens.runInfoScreen(phase); break;
            default: break;
        }
    }

    /**
     * Screen 4: leaves the screen given by loadingSource, prepares load step loadingStep, then enters
     * loadingTarget; without a step or a target, loadingSource is the step and nextScreen the target.
     */
    static void runLoader(int phase) {
        if (phase == 0) {
            if (loadingTarget == 0) {
                loadingTarget = nextScreen;
            }
            if (loadingStep == 0) {
                loadingStep = loadingSource;
            }
            Input.setSelection(-1, -1, false);
        }
        if (phase == 1) {
            if (loadingSource == 11 || loadingStep == 2) {
                Actor.initPool();
                Actor2.resetAll();
                levelLoaded = false;
            }
            int target = loadingTarget;
            loadingSource = loadingStep = loadingTarget = 0;
            nextScreen = target;
            Input.setScreen(target);
        }
        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        }
    }

    /** Screen 9: the path of one world; fire or the left soft key on a level tile plays it, the right soft key goes to the map. */
    static void runPathScreen(int phase) {
        if (phase == 0) {
            currentWorld = world;
            Input.initActors();
            playMusic(1);
            Input.setSelection(2, 0, false);
            repaint = true;
        }
        if (phase == 3) {
            Input.releaseSprites();
            returnScreen = 9;
        }
        if (phase == 1) {
            int key = Display2.getPressedKey();
            Input.updateState();
            if (moveState == 0 && projectileStep == -1) {
                if ((key == 18 || key == 5 || key == 11) && currentTile >= 1 && currentTile <= 11) {
                    world = currentWorld;
                    stage = currentTile - 1;
                    levelScore = 0;
                    loadingStep = 2;
                    loadingTarget = 17;
                    nextScreen = 4;
                    transition = 1;
                    playSound(14);
                } else if (key == 19) {
                    loadingStep = 10;
                    loadingTarget = 20;
                    nextScreen = 4;
                    transition = 1;
                    playSound(13);
                }
            }
        }
        if (phase == 2) {
            Input.drawPathAndSprites();
            Input.drawHint();
            Input.swapSlotIndicators();
        }
    }

    /** Screen 17: play; the right soft key opens the in-game menu 13. */
    static void runGameScreen(int phase) {
        if (phase == 0) {
            if (!levelLoaded) {
                loadStoryLevel(world, stage);
                levelLoaded = true;
            }
            mapReady = true;
        }
        if (phase == 1) {
            if (screenState != 21 && Display2.getPressedKey() == 19) {
                transition = 4;
                nextScreen = 13;
                return;
            }
            playFrame();
        }
        if (phase == 2) {
            Input.drawGameScreen(false, false, 0);
            Input.swapSlotIndicators();
        }
    }

    /** The exit screen: with true it stands over the current screen, with false it is left again. */
    static void confirmExit(boolean show) {
        if (show) {
            runScreen(3);
            exitShown = true;
            runScreen(0);
        } else if (exitShown) {
            runScreen(3);
            exitShown = false;
            exitMode = false;
            runScreen(0);
        }
        repaint = true;
    }

    /** Quitting the game: the exit screen in its leave-the-game form. */
    static void restart() {
        exitMode = true;
        confirmExit(true);
    }

    static void shutdown() {
        save();
    }

    /**
     * Clears by mask: 1 the progress (worlds, levels, results, stars and entries), 8 the level in play
     * so that it loads again, 64 the score of the round.
     */
    static void clearData(int mask) {
        if ((mask & 1) != 0) {
            unlockedWorld = unlockedTile = 0;
            for (int i = 0; i < levelResults.length; i++) {
                for (int j = 0; j < levelResults[i].length; j++) {
                    levelResults[i][j] = -1;
                    levelRecords[i][j] = -1;
                }
                worldEntry[i] = 0;
            }
            for (int i = 0; i < slotStars.length; i++) {
                slotStars[i] = -1;
            }
            save();
        }
        if ((mask & 8) != 0) {
            levelLoaded = false;
        }
        if ((mask & 64) != 0) {
            roundScore = 0;
        }
    }

    /** The furthest world reached; unlockedTile is the furthest tile in it. */
    private static int unlockedWorld;
    /** Best score of each level, -1 where none. */
    private static int[][] levelRecords = new int[11][11];
    /** Set by unlockAll: every menu item and level is open. */
    private static boolean allUnlocked;

    static int getUnlockedWorld() {
        return unlockedWorld;
    }

    static void unlockAll(int value) {
        allUnlocked = value != 0;
        unlockedWorld = 7;
        unlockedTile = 11;
        save();
    }

    /** The record of the level just played: the new record when roundScore beats it, else -1. */
    static int getRecordScore() {
        int[] records = levelRecords[world];
        if (stage >= records.length || roundScore <= records[stage]) {
            return -1;
        }
        records[stage] = roundScore;
        bestScore = Math.max(bestScore, roundScore);
        save();
        return roundScore;
    }

    static void saveSettings() {
        save();
    }

    static void saveOptions() {
        save();
    }

    /** Writes the options, progress, records, achievements and statistics to the record store. */
    static void save() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(allUnlocked);
            out.writeBoolean(cheatStep == -2);
            int[] values = { unlockedWorld, unlockedTile, character, side, resetCount, totalScore, gamesPlayed, gamesWon,
                    bestCombo, bestChain, bestScore, coinsEarned, levelsCleared, opponentsConvinced, charmLevel };
            writeInts(out, values);
            for (int i = 0; i < levelResults.length; i++) {
                writeInts(out, levelResults[i]);
                writeInts(out, levelRecords[i]);
            }
            writeInts(out, slotStars);
            writeInts(out, worldEntry);
            writeInts(out, achievements);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GloftBUB2", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeInts(java.io.DataOutputStream out, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(java.io.DataInputStream in, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    /** Reads what save wrote; without a saved record the options are on and no level has a result. */
    static void load() {
        soundOn = soundActive = musicOn = vibrationOn = true;
        clearData(8);
        for (int i = 0; i < levelResults.length; i++) {
            for (int j = 0; j < levelResults[i].length; j++) {
                levelResults[i][j] = levelRecords[i][j] = -1;
            }
        }
        for (int i = 0; i < slotStars.length; i++) {
            slotStars[i] = -1;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("GloftBUB2", true);
            if (store.getNumRecords() > 0) {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                soundOn = soundActive = in.readBoolean();
                musicOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                allUnlocked = in.readBoolean();
                if (in.readBoolean()) {
                    cheatStep = -2;
                }
                int[] values = new int[15];
                readInts(in, values);
                unlockedWorld = values[0];
                unlockedTile = values[1];
                character = values[2];
                side = values[3];
                resetCount = values[4];
                totalScore = values[5];
                gamesPlayed = values[6];
                gamesWon = values[7];
                bestCombo = values[8];
                bestChain = values[9];
                bestScore = values[10];
                coinsEarned = values[11];
                levelsCleared = values[12];
                opponentsConvinced = values[13];
                charmLevel = values[14];
                for (int i = 0; i < levelResults.length; i++) {
                    readInts(in, levelResults[i]);
                    readInts(in, levelRecords[i]);
                }
                readInts(in, slotStars);
                readInts(in, worldEntry);
                readInts(in, achievements);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One frame of play, in the order the data flows: triggers, cannon, bubbles, the level kind's movers, effects, results. */
    static void playFrame() {
        if (screenState == 21) {
            Actor.updateAll();
            if (Input.updateResults()) {
                Input.closeResultScreen();
            }
            return;
        }
        GameLogic.runTriggers();
        GameLogic.updateFrame();
        Actor2.update();
        GameLogic.updateTimers();
        Actor2.drainEffects();
        Actor.updateAll();
        Actor.reorderList(1);
    }

    static void loadStoryLevel(int world, int stage) {
    }

    static int activeMarker;
    static int aiAngle;
    static int aiBestCol;
    static int aiBestRow;
    static int aiCluster;
    static int aiCol;
    static int aiDestCol;
    static int aiDestRow;
    static int aimY;
    static int aiProgress;
    static int aiRadius;
    static int aiReturnState;
    static int aiRow;
    static int aiShotDir;
    static int aiState;
    static int aiStep;
    static int aiTargetCol;
    static int aiTargetRow;
    static int aiTimer;
    static int angleQ;
    static int angleWithOffset;
    static int animTick;
    static int armedIdx;
    static int arrivalDelay;
    static int autoContinue;
    static boolean autoFire;
    static boolean autoStep;
    static Graphics backGraphics;
    static Actor barActor;
    static Actor barCapActor;
    static int baseX;
    static int baseY;
    static int bestChain;
    static int bestCombo;
    static int bestScore;
    static int bestWave;
    static boolean boardChanged;
    static int boardLeft;
    static int boardTop;
    static int bombsUsed;
    static Actor bonusActor;
    static int bonusCount;
    static int bonusHits;
    static int bonusMeter;
    static int bonusRate;
    static Sprite bonusSprite;
    static Actor[] bossActors;
    static int[] bossAge;
    static int[] bossHits;
    static int[] bossHome;
    static int[] bossKind;
    static int bossMode;
    static Actor2[] bossRef;
    static int[] bossSlot;
    static int bottomLimit;
    static int bounceCount;
    static int[] bounds;
    static Actor[] bubbleActors;
    static int bubbleCount;
    static Graphics bufferGraphics;
    static Object bufferImage;
    static int bunchColorMask;
    static int[][] bunchColors;
    static byte[][] bunchCols;
    static int bunchCount;
    static int[][] bunchFlags;
    static byte[][] bunchRows;
    static int[] bunchSizes;
    static int bunchSpacing;
    static int[] bunchX;
    static int busyCount;
    static int[] buttonActors;
    static int[] buttonRegions;
    static Actor cannonActor;
    static boolean cannonReady;
    static Image canvasImage;
    static Actor[] cargoActors;
    static int ceilingY;
    static int[][] cellFlags;
    static int[][] cellKinds;
    static int[][] cellX;
    static int[][] cellY;
    static int chainHits;
    static int character;
    static int charmLevel;
    static int cheatStep;
    static int chosenWorld;
    static int clearCount;
    static int clusterCount;
    static int clusterFrame;
    static Cluster[] clusters;
    static Sprite clusterSprite;
    static int coinsEarned;
    static int[] colorCounts;
    static int colorIdx;
    static int colorMode;
    static int colorUsage;
    static Actor comboActor;
    static int comboHits;
    static int comboTimer;
    static boolean commandPending;
    static int conveyorHalfWidth;
    static int conveyorSpeed;
    static int currentLevel;
    static int currentNode;
    static int currentSel;
    static int currentTile;
    static int currentWorld;
    static Actor cursorActor;
    static Animator cursorAnimator;
    static boolean cursorBlink;
    static int[] cycle;
    static int deltaX;
    static int deltaY;
    static int depthHi;
    static int depthLimit;
    static int depthLo;
    static int destX;
    static int destY;
    static String detailText;
    static int dialogChoice;
    static boolean dialogDone;
    static int dialogHeight;
    static int dialogId;
    static int dialogScroll;
    static String dialogText;
    static int dialogTime;
    static int difficulty;
    static boolean dirty;
    static int dirtyFlags;
    static int divisor;
    static int dropCount;
    static int droppedCount;
    static int elapsedMs;
    static int elapsedTicks;
    static boolean endFlag;
    static int entryTrail;
    static int errorDiag;
    static int errorStraight;
    static boolean[] eventActive;
    static byte[] eventArgs;
    static int[][] eventRects;
    static int eventsCleared;
    static boolean eventsDone;
    static int eventsNow;
    static int eventsPrev;
    static int eventsSet;
    static int eventsSticky;
    static byte[] eventTypes;
    static byte[] eventValues;
    static int exitLine;
    static boolean exitMode;
    /** The walker's leaving state on the path (0, 1, 2); Display2.exitState -1 ends the program. */
    static int exitState;
    static int exitTimer;
    static int exitTrail;
    static int extraCount;
    static int firstVisibleItem;
    static boolean flagHard;
    static boolean[] flagsArr;
    static boolean[] flagsArr2;
    static Actor flashActor;
    static int flashTimer;
    static int flightState;
    static int floorY;
    static Actor[] flyerActors;
    static int[] flyerCargo;
    static int flyerCount;
    static boolean[] flyerEscaping;
    static int[] flyerPath;
    static int[] flyerQueue;
    static int flyerQueueLength;
    static int flyerQueuePos;
    static boolean[] flyerRight;
    static int flyersActive;
    static int[] flyerSegment;
    static int flyersLaunched;
    static int[] flyerStep;
    static int[] flyerX;
    static int[] flyerY;
    static boolean flying;
    static int frameCount;
    static Sprite frameSprite;
    static int frameSpriteX;
    static int frameSpriteY;
    static boolean freshStart;
    static int gameMode;
    static boolean gameOver;
    static int gamesPlayed;
    static int gamesWon;
    static int gameType;
    static Animator[] globalAnims;
    static Actor goalBanner;
    static Animator gridBackground;
    static Animator[] gridCells;
    static int gridCol;
    static int gridColOffset;
    static int gridCols;
    static Animator gridCursor;
    static int[][] gridLayout;
    static int gridRow;
    static int gridRowOffset;
    static int gridRows;
    static int gridScroll;
    static int hasPrevAim;
    static boolean hideBar;
    static byte[] hintBytes;
    static int hintMs;
    static int hudScroll;
    static int hudY;
    static int iconBase;
    static int idleMs;
    static long idleTime;
    static String[] imageNames;
    static int inputMode;
    static int introMode;
    static Animator[] itemAnims;
    static int itemCount;
    static int[] itemOffsets;
    static int[] itemY;
    static boolean keepScroll;
    static int labelA;
    static int labelB;
    static Actor[] lastClusterActors;
    static int lastNode;
    static int lastVisibleItem;
    static int layoutId;
    static short[][][] layouts;
    static Object[] leftIcons;
    static int level;
    static Actor levelActor;
    static int levelBubbles;
    static int levelCount;
    static boolean levelEnded;
    static int levelIdx;
    static int levelNameId;
    static boolean levelOver;
    static int levelsCleared;
    static int levelScore;
    static Sprite levelSprite;
    static boolean levelWon;
    static int lifeCount;
    static int lifeLimit;
    static int limitFree;
    static int limitHot;
    static int limitOverflow;
    static int limitWarm;
    static int lineCount;
    static int lineError;
    static int lineOffsets;
    static int lineY;
    static byte[][] linkMatrix;
    static int listCount;
    static int listCursor;
    static int[] listFrames;
    static Animator listIcon;
    static int[] listItems;
    static Animator listPreview;
    static int listType;
    static int loadingSource;
    static int loadingStep;
    static int loadingTarget;
    static int loadMode;
    static Animator mapAnim;
    static boolean mapReady;
    static int mapScrollX;
    static int mapState;
    static int markerMode;
    static int maxAngle;
    static Animator[] menuCells;
    static int menuColumn;
    static int menuCursor;
    static int menuExit;
    static int menuIndex;
    static int[] menuItems;
    static int menuRow;
    static int metalFrames;
    static int minDelay;
    static int minTarget;
    static int missCount;
    static int mode;
    static Actor modeBanner;
    static int moveDir;
    static int movesLeft;
    static int moveState;
    static int movesTotal;
    static int offsetBase;
    static int opponentsConvinced;
    static int pageSize;
    static int pageStart;
    static int particleCount;
    static Animator[] particles;
    static int particlesShown;
    static int particleTimer;
    static int pathCount;
    static int[] pathDelays;
    static byte[] pathDirs;
    static int[][] pathDurations;
    static int pathLen;
    static int pathLength;
    static int[] pathLengths;
    static byte[][] pathNodes;
    static int pathOffset;
    static int[] pathOrder;
    static int pathPointCount;
    static int[] pathPoints;
    static int[] pathPointX;
    static int[] pathPointY;
    static int pathSpeed;
    static int pathStep;
    static int pathTime;
    static int[] pathTimes;
    static int pathX0;
    static int pathY0;
    static int[] patternBuf;
    static int pausedMs;
    static int pendingCharacter;
    static int pendingCommand;
    static int pendingSide;
    static int phaseY;
    static int[] pickTable;
    static Animator playerMarker;
    static Sprite playerSprite;
    static int playerSpriteX;
    static int playerSpriteY;
    static int playerState;
    static boolean playIntro;
    static int[] pointBuffer;
    static int popCount;
    static boolean popupShown;
    static int powerupChance;
    static int powerupChanceBase;
    static int powerupChanceStep;
    static int[] powerupColors;
    static int[] powerupMasks;
    static int[] powerupWeights;
    static int[] presetColors;
    static int presetCount;
    static int presetLength;
    static int presetRepeats;
    static int prevAngleQ;
    static int previewBase;
    static int previousWorld;
    static int prevMode;
    static int prevSel;
    static int progress;
    static Animator projectile;
    static int projectileDx;
    static int projectileDy;
    static int projectileStep;
    static int projectileSteps;
    static int promoState;
    static int puzzleCounter;
    static int rangeEnd;
    static int rangeStart;
    static boolean redrawPending;
    static int reloadTimer;
    static boolean repaint;
    static int repaintMode;
    static boolean repaintPending;
    static int resetCount;
    static Actor resultActor;
    static int resultAnimFrame;
    static int resultDelay;
    static String[] resultLabels;
    static int[] resultRows;
    static boolean resultSkip;
    static int resultType;
    static String[] resultValues;
    static int returnCommand;
    static int returnScreen;
    static Object[] rightIcons;
    static Sprite rivalSprite;
    static int rivalSpriteX;
    static int rivalSpriteY;
    static int roundScore;
    static int roundsPlayed;
    static boolean routeDone;
    static int routeIndex;
    static int routeLength;
    static int[] routePoints;
    static int routeSpeed;
    static int routeStart;
    static int routeTimer;
    static int[] routeTimes;
    static boolean rowAdded;
    static int rowCount;
    static int[] rowCounts;
    static int[] rowIndex;
    static int[] rowKinds;
    static int[] rowPowerupBase;
    static int rowPowerupChance;
    static int[] rowPowerupMax;
    static int[] rowPowerupStep;
    static int[] rowY;
    static int savedA;
    static int savedB;
    static int[] savedMenuIndex;
    static Actor scoreActor;
    static Actor scoreBanner;
    static Sprite scoreSprite;
    static int scoreTimer;
    static int screenMode;
    static int screenState;
    static int scrollDelay;
    static int scrollLine;
    static int scrollSpeed;
    static int scrollX;
    static int scrollY;
    static int selectedItem;
    static int selectedWorld;
    static boolean selectionArmed;
    static int separatorY;
    static int shakeTime;
    static Animator shipAnim;
    static int shipX;
    static int shipY;
    static int shotCount;
    static int shotsFired;
    static int shotType;
    static int shownMoves;
    static int shownStars;
    static int side;
    static boolean skipClear;
    static boolean skipFlight;
    static int slotA;
    static Animator slotAnimator;
    static int slotB;
    static int spawnDelayMax;
    static int spawnDelayMin;
    static int spawnTimer;
    static int specialHits;
    static int specialMax;
    static int specialMin;
    static int speedScale;
    static int stage;
    static int stageId;
    static String statusText;
    static boolean steep;
    static int stepSize;
    static int stepX;
    static int stepY;
    static int streakCount;
    static int subMenu;
    static Actor[] targetAnims;
    static boolean[] targetBonus;
    static int targetCount;
    static boolean[] targetHit;
    static int targetHits;
    static int[] targetKinds;
    static int targetsLeft;
    static Sprite targetSprite;
    static int targetSpriteX;
    static int targetSpriteY;
    static int targetStars;
    static int targetTile;
    static int targetTotal;
    static int targetX;
    static int[] targetXs;
    static int targetY;
    static int[] targetYs;
    static String text;
    static int textHeight;
    static int textPad;
    static int[] thresholds;
    static Actor tileActor;
    static Animator[] tileAnims;
    static Sprite tileSprite;
    static Actor timeActor;
    static int timeFrame;
    static int timerC;
    static int timerD;
    static int[] timers;
    static Sprite timeSprite;
    static int tintColor;
    static int titleId;
    static String titleText;
    static int topLimit;
    static int topRowY;
    static int totalBubbles;
    static int totalScore;
    static int touchX;
    static int touchY;
    static int transition;
    static long transitionTime;
    static int[] trigAction;
    static int[] trigFlags;
    static int triggerCount;
    static int[] triggerOrder;
    static int[] trigMustFalse;
    static int[] trigMustTrue;
    static int[] trigOff;
    static int[] trigOn;
    static boolean turnDone;
    static int turnSpeed;
    static int[] typeHistogram;
    static int unlockedTile;
    static Animator walker;
    static int walkerX;
    static int walkerY;
    static int world;
    static String wrappedText;
    static void activateSpecial(Actor2 p0, byte p1) { }
    static boolean addScore(int p0, boolean p1) { return false; }
    static void addTrigger(int p0, int p1, int p2, int p3, int p4, int p5) { }
    static int allocateCluster() { return 0; }
    static int angleDiff(int p0, int p1) { return 0; }
    static void arriveAtWorld() { }
    static int atan2(int p0, int p1) { return 0; }
    static int bitCount(int p0) { return 0; }
    static Actor2 bubbleAt(int p0, int p1, int p2) { return null; }
    static boolean canConfirm() { return false; }
    static boolean canSwap(int p0, int p1) { return false; }
    static void checkClusters() { }
    static void clearActorRef(Actor2 p0) { }
    static void clearChildren(Actor2 p0) { }
    static void clearHud() { }
    static void clearKeys() {
        Display2.resetKeys();
    }
    static int countActiveOwners(boolean p0) { return 0; }
    static Actor2 createBubble(int p0, int p1, int p2, int p3, int p4) { return null; }
    static int currentSlot() { return 0; }
    static void detachAttachment(Actor2 p0, boolean p1) { }
    static int dialogFont() { return 0; }
    static void drawBoard() { }
    static void drawGridExtras() { }
    static void drawHud() { }
    static void drawPanel(Graphics p0, int p1, int p2, int p3, int p4) { }
    static void drawRope(Sprite p0, int p1, int p2, int p3, int p4, int p5) { }
    static void drawRopeTo(Sprite p0, int p1, int p2, int p3, int p4, int p5) { }
    static void drawSoftKeys() { }
    static void drawTitle(String p0) { }
    static void dropActor(Actor2 p0) { }
    static void endSpecial(int p0) { }
    static int evaluateAt(Actor2 p0, int p1) { return 0; }
    static int evaluateAt(Actor2 p0, int p1, int p2, int p3) { return 0; }
    static int fallbackPowerup() { return 0; }
    static void fillRect(Graphics p0, int p1, int p2, int p3, int p4) { }
    static Actor findDuplicate(Actor p0) { return null; }
    static void finishSetup() { }
    static void fireBoss(int p0) { }
    static void fireNow() { }
    static void freeMemory() { }
    static Animator getCursorAnim() { return null; }
    static int getDaysPassed() { return 0; }
    static int getKillCount() { return 0; }
    static int getOpponentScore() { return 0; }
    static int getTimeScore() { return 0; }
    static int getViewHeight() { return 0; }
    static int getViewWidth() { return 0; }
    static int getWoundTotal() { return 0; }
    static void handleOverflow() { }
    static void initBoard() { }
    static void initCluster(int p0, int p1, int p2, int p3, int p4, int p5, int p6) { }
    static void initHudValues() { }
    static void initSprites() { }
    static boolean isAiRunning() { return false; }
    static boolean isBlocked(int p0, int p1) { return false; }
    static boolean isBusy() { return false; }
    static boolean isDirty() { return false; }
    static boolean isEventPending(int p0) { return false; }
    static boolean isLeftHeld() { return false; }
    static boolean isLocked(Actor2 p0) { return false; }
    static boolean isLocked(int p0) { return false; }
    static boolean isReady() { return false; }
    static boolean isRightHeld() { return false; }
    static void leaveScreen() { }
    static void loadMenuAssets() { }
    static void markConnected(Actor2 p0, int p1) { }
    static void moveCluster(int p0, int p1, int p2, int p3, int p4) { }
    static boolean needsRepaint() { return false; }
    static int nextWorld(int p0) { return 0; }
    static int nthBit(int p0, int p1) { return 0; }
    static void onActorPopped(Actor2 p0) { }
    static void openRanking() { }
    static boolean overlaps(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { return false; }
    static int pickButton(int[] p0, int p1) { return 0; }
    static int pickColorAt(int p0, int p1) { return 0; }
    static void playBoardSound(int p0, int p1, int p2) { }
    static void postUpdate() { }
    static void prepareShot() { }
    static void prepareStatus() { }
    static int prevWorld(int p0) { return 0; }
    static int random(int p0) { return 0; }
    static int randomBelow(int p0) { return 0; }
    static int randomIn(int p0, int p1) { return 0; }
    static int randomInt(int p0) { return 0; }
    static int randomRange(int p0, int p1) { return 0; }
    static void refreshCamera() { }
    static void refreshLayout() { }
    static void refreshList() { }
    static void refreshMap() { }
    static void refreshTargets() { }
    static void releaseGame() { }
    static void releaseLevel() { }
    static void releaseSprites() { }
    static void removeBubble(Actor2 p0) { }
    static void removeTrigger(int p0) { }
    static void reportResult(int p0) { }
    static void resetAim() { }
    static void resetBars() { }
    static void resetCluster(int p0) { }
    static void resetEffects() { }
    static void resetMenu() { }
    static void resetSlot() { }
    static void resetSpawns() { }
    static void resetTimers() { }
    static void restoreGame() { }
    static void rewindTo(int p0, int p1) { }
    static int scoreFor(Actor2 p0) { return 0; }
    static void scrollTo(int p0, int p1) { }
    static int selectionState() { return 0; }
    static void selectSlotA(int p0) { }
    static void selectSlotB(int p0) { }
    static void setActorMotion(int p0, int p1, int p2, int p3, int p4) { }
    static void setClusterColor(int p0, int p1) { }
    static void setClusterPos(int p0, int p1, int p2) { }
    static void setDialogType(int p0) { }
    static void setFillColor(int p0) { }
    static void setMoves(int p0) { }
    static void setOverlay(int p0) { }
    static void setPuzzleProgress(int p0) { }
    static void setTargetsLeft(int p0) { }
    static void setupLevel(int p0) { }
    static void showBonus(int p0) { }
    static void showLocked() { }
    static int sin(int p0) { return 0; }
    static void snapCamera() { }
    static void spawnRing(int p0, int p1, boolean p2) { }
    static void spawnSpecial(int p0, boolean p1) { }
    static void startRound() { }
    static int stepX(byte p0, int p1) { return 0; }
    static int stepY(byte p0, int p1) { return 0; }
    static boolean touchBoard(int p0, int p1) { return false; }
    static void touchPhysics(Cluster p0) { }
    static boolean touchSpin(int p0, int p1) { return false; }
    static void trackShot(Actor2 p0) { }
    static void triggerBomb(int p0, int p1) { }
    static void unlinkCluster(int p0) { }
    static void updateBoard(Actor2 p0) { }
    static void updateCamera() { }
    static void updateItemBox() { }
    static void updateMenu() { }
    static void updateMenu(boolean p0) { }
}
