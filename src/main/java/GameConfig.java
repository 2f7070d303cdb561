/**
 * Holds the program's shared state as public static fields and no methods, so any class reads and
 * writes them directly and a value set in one place stays until some code overwrites it. Most
 * fields start at Java's defaults of zero, false or null. A few are given explicit starting values
 * instead, such as -1, true or -10, so they begin in a different state than a fresh default would
 * give. Because every field is static, values belong to the class rather than to an instance, and
 * nothing here resets them. savedMenuRows reads GameTables.menuTextIds when this class is first
 * initialized, so that table's length is fixed at that moment.
 */
public final class GameConfig
{
	public static int elapsedTime = 0;
	public static int menuRow = 0;
	/**
	 * The saved cursor row of each menu in GameTables.menuTextIds, so both arrays must stay the
	 * same length.
	 */
	public static int[] savedMenuRows = new int[GameTables.menuTextIds.length];
	/**
	 * Starts at -1 instead of Java's default 0, like the other int and byte fields below that are
	 * given -1. A zero read from any of them therefore means a value has been stored since the
	 * class was initialized.
	 */
	public static int lastInput = -1;
	public static int gameTimer = 0;
	public static short speedLevel;
	public static boolean restorePos;
	public static boolean pauseMenuPending;
	public static boolean continueScreenPending;
	public static boolean soundRetryPending;
	/**
	 * A byte, so any stage number stored here must stay within -128 to 127 or it wraps when cast.
	 */
	public static byte currentStage = -1;
	public static int selectedRow = -1;
    /**
     * Short fields such as lives and bombCount hold -32768 to 32767. Arithmetic on them is done in
     * int and needs a cast back to short to store, which wraps silently on overflow.
     */
    public static short lives;
    public static short bombCount;
    public static byte messageType;
    public static byte direction;
    public static int score;
	public static boolean levelComplete;
	public static int targetIndex = -1;
    public static boolean dirty;
    /**
     * visible, active, showWelcomeHint, showAdviceHint, showEntryHint and showIntro are the only
     * booleans here that start true; every other boolean starts false.
     */
    public static boolean visible = true;
	public static boolean active = true;
    public static boolean showWelcomeHint = true;
    public static boolean shaking;
    public static int frameCount;
    public static byte stateFlag;
    public static int counter;
    public static byte phase;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int tickCount;
    public static int itemBodyText;
    public static byte pictureSlotType;
    public static int monthOffset;
    public static int speed;
    public static int itemTitleText;
    public static byte backgroundCell;
    public static byte pageLayoutCell;
    public static int pendingImage = -1;
    public static byte bonusType;
    public static int promptText;
    public static int missCount;
    public static int comboCount;
    public static short maxCombo;
    public static short width;
    public static short height;
    public static short offsetX;
	public static boolean fired;
	public static boolean linkLeftPressed;
    public static boolean isNokiaN93;
	public static boolean isNokiaN95;
	public static int selectedSlot = -1;
	public static byte dayIndex;
	
	public static int pageIndex = 0;
	public static byte subPage = 0;

	public static int todayDay;

	public static int todayYear;
	public static int todayMonth;
	public static int todayWeekday;
	public static int volume;
	public static byte rowCount;
	public static int yearOffset;
	public static int ammo;

	public static boolean linksSupported;

	/**
	 * Six entries in three pairs of equal values, 1, 1, 0, 0, -1, -1. Any index outside 0 to 5
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] directionDeltas = new byte[] { 1, 1, 0, 0, -1, -1 };

	public static byte rowOffset;
	public static byte laneIndex;

	/**
	 * Starts null, as do tileIndices and entryChoices, so reading through any of them before
	 * assignment throws NullPointerException.
	 */
	public static FrameSprite highlightPanel;
	public static byte colorIndex;
	public static boolean moving;
	public static int worldWidth;
	public static int lineCount;
	public static int coinCount;
	public static int velocity;
	public static int scoreStar;
	public static int orderIndex;
	public static byte gearIndex;
	public static int depth;
	
	public static short[] tileIndices;
	public static byte edgeFlag;
	public static byte nextIndex;
	public static byte priority;
	public static int kills;
	public static byte jumpState;
	public static byte bounceCount;
	public static byte frameIndex;
	
	public static byte rowRevealStep = -1;
	public static int rowRevealTimer = -1;
	public static short lockTimer;
	public static int keyCode;
	public static int attackPower;
	public static short jumpHeight;
	public static short kickPower;
	public static short friction;
	public static short maxSpeed;
	public static int maxHealth;
	public static int posture;
	public static int timeLimit;
	public static short acceleration;
	public static short charge;
	public static boolean bootTimerStarted;
    public static int keyRepeatTimer = -1;
    public static int keyRepeatDelayTimer = -1;
	public static int heldDirectionKey;
	public static boolean hasShield;

    public static boolean fromCategoriesRow;
    public static boolean volumeAcceptPending;

    public static short returnState;
    public static short pausedState;
    public static short pausedReturnState;
    public static byte pausedMessageType;
    public static int messageText;
    public static boolean autoDismiss;
    public static int dismissTimer = -1;
    public static byte promptStyle;
    public static int promptLeftLabel;
    public static int promptRightLabel;
    public static short promptAcceptState;
    public static short promptAcceptVia;
    public static short promptBackState;
    public static short promptBackVia;
    public static short transitionState;
    public static short transitionVia;
    public static short queuedPromptStyle;
    public static int queuedPromptText;
    public static int queuedPromptLeftLabel;
    public static short queuedPromptAcceptState;
    public static short queuedPromptAcceptVia;
    public static int queuedPromptRightLabel;
    public static short queuedPromptBackState;
    public static short queuedPromptBackVia;
    public static int savedPage;
    public static int savedSelection;
    public static byte scrollKey;
    public static int scrollGroup;
    public static int pauseMenu = -1;
    public static int pauseSelection;
    public static boolean softKeysDeferred;
    public static int deferredLeftLabel;
    public static int deferredRightLabel;
    public static byte deferredLeftKey;
    public static byte deferredRightKey;
    public static boolean pauseAfterMessage;
    public static boolean showCreateHint;
    public static boolean showAdviceHint = true;
    public static boolean showEntryHint = true;
    public static boolean showIntro = true;
    public static byte visibleRows;
    public static int firstVisibleRow;
    public static byte visibleCursorRow;
    public static byte savedCursorRow;
    public static byte savedScrollTop;
    public static byte entryGroup;
    public static int templateIndex = -1;
    public static short[] entryChoices;
    public static byte weekIndex;
    public static int selectedDay;
    public static boolean planOver;
    /**
     * Six zero bytes until written; valid indices are 0 to 5.
     */
    public static byte[] weekLimits = new byte[6];
    public static int firstWeekday;
    public static byte editStep;
    public static byte nameStar;
    public static byte numberStar;
    public static byte fieldCursorStar;
    public static byte optionStar;
    public static int cursorTimer = -1;
    public static byte arrowUpStar;
    public static byte arrowDownStar;
    public static byte arrowLeftStar;
    public static byte arrowRightStar;
    public static byte scrollThumbStar;
    public static int arrowTimer = -1;
    public static boolean overlayDirty;
    /**
     * Starts at -10, a value that fits in a byte and differs from both the 0 default and the -1
     * used by other fields.
     */
    public static byte overlaySlot = -10;
    public static int firstItem;
    public static int lastItem;
    public static byte answerIndex;
    public static int statsCounter;
    public static byte livesStar;
}
