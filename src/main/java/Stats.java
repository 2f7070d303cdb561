public final class Stats {
    /**
     * Quiz rules (the code around the quiz fixes only their shape; these are the plainest fit):
     * 12 questions, one per result item, 3 answers each. Two sections of 6 questions, the
     * same halves the results list shows; closing the first gives a result (text 504), closing
     * the second completes the quiz (text 505). Answer k gives its item level 2 - k, so answer
     * 0 is the good one. percent() is the sum of the answered levels times 100 over 24, the
     * most the 12 items can give. Advice row i (0..8) is marked when item i was answered below
     * level 2. Only whole sections are saved; answers of an unfinished section are dropped.
     * Text ids: question q 144+q, answer k of question q 156+3q+k, item i 192+i, advice for
     * item i at level l 204+3i+l. The 24 bytes are 12 answers (-1 = none), a started byte (1
     * once a run was started) and 11 unused bytes.
     */
    private static final int QUESTIONS = 12, SECTION = 6;
    private static final int QUESTION_TEXT = 144, ANSWER_TEXT = 156, ITEM_TEXT = 192, ADVICE_TEXT = 204;

    /**
     * saved is the last saved state, and answers is the working copy that load rebuilds from it.
     */
    private static byte[] saved = new byte[24];
    private static byte[] answers = new byte[QUESTIONS];
    private static boolean started;
    private static int current;
    /**
     * Only the single most recent answer can be undone.
     */
    private static byte previousAnswer;

    /**
     * Answers given that the next save would drop, because their section is not finished.
     */
    public static int answered;
    public static int finalPercent;

    public static final void reset() {
        for (int i = 0; i < saved.length; i++) {
            saved[i] = i < QUESTIONS ? (byte) -1 : 0;
        }
        load();
    }

    public static final void load(byte[] data) {
        System.arraycopy(data, 0, saved, 0, 24);
        load();
    }

    /**
     * Drops everything since the last save. The question before the first unanswered one
     * becomes current, so nextQuestion moves on to the first unanswered one.
     */
    public static final void load() {
        System.arraycopy(saved, 0, answers, 0, QUESTIONS);
        started = saved[QUESTIONS] != 0;
        // For example, 6 answered makes current 5, so nextQuestion goes to 6. With none answered,
        // current is -1 until nextQuestion.
        current = count() - 1;
        answered = 0;
    }

    public static final byte[] toBytes() {
        // Rounds down to whole sections. For example, 8 answered keeps 6 and sets answered to 2.
        // Answers 6 and 7 stay in answers until load.
        int kept = count() / SECTION * SECTION;
        for (int i = 0; i < QUESTIONS; i++) {
            saved[i] = i < kept ? answers[i] : (byte) -1;
        }
        saved[QUESTIONS] = (byte) (started ? 1 : 0);
        answered = count() - kept;
        byte[] data = new byte[24];
        System.arraycopy(saved, 0, data, 0, 24);
        return data;
    }

    /**
     * Answers fill the list from the front, so the count is also the first unanswered index.
     */
    private static final int count() {
        int n = 0;
        // Counting stops at the first gap, so an answer after a gap is not counted.
        while (n < QUESTIONS && answers[n] != -1) {
            n++;
        }
        return n;
    }

    public static final boolean isFirstRun() {
        return !started;
    }

    public static final boolean isComplete() {
        return count() == QUESTIONS;
    }

    /**
     * True when the current question is answered and closes a section before the last one.
     */
    public static final boolean hasResult() {
        // For example, an answered question 5 gives a result. Question 11 is left out because
        // isComplete covers the last section.
        return current >= 0 && answers[current] != -1 && (current + 1) % SECTION == 0 && current + 1 < QUESTIONS;
    }

    public static final void commit() {
        for (int i = 0; i < QUESTIONS; i++) {
            answers[i] = -1;
        }
        started = true;
        // Unlike load, which leaves current one before the first unanswered question, this starts
        // at question 0.
        current = 0;
        answered = 0;
    }

    public static final void nextQuestion() {
        if (current < QUESTIONS - 1) {
            current++;
        }
    }

    public static final void answer(int k) {
        previousAnswer = answers[current];
        answers[current] = (byte) k;
        // Changing an existing answer does not add to the unsaved count.
        if (previousAnswer == -1) {
            answered++;
        }
    }

    /**
     * Puts back what the current question held before the last answer. That answer closed a
     * section and was saved, so the rest of its section counts as unsaved again.
     */
    public static final void discard() {
        answers[current] = previousAnswer;
        // For example, discarding the answer to question 5 leaves 5 answered, and 5 % 6 = 5
        // unsaved.
        answered = count() % SECTION;
    }

    public static final void back() {
        if (current > 0) {
            current--;
        }
    }

    public static final boolean hasPrevious() {
        return current > 0;
    }

    public static final byte[] question() {
        return ResourceLoader.getBytes(QUESTION_TEXT + current);
    }

    public static final byte[] option(int k) {
        return ResourceLoader.getBytes(ANSWER_TEXT + current * 3 + k);
    }

    public static final byte[] nameOf(byte i) {
        return ResourceLoader.getBytes(ITEM_TEXT + i);
    }

    public static final int descriptionIdOf(byte i) {
        return ADVICE_TEXT + i * 3 + levelOf(i);
    }

    /**
     * An unanswered item counts as level 0.
     */
    public static final int levelOf(byte i) {
        // Answer 0 gives level 2 and answer 2 gives level 0.
        return answers[i] == -1 ? 0 : 2 - answers[i];
    }

    /**
     * The results list shows the second half once the current question is past the first
     * section.
     */
    public static final boolean isScrolled() {
        return current >= SECTION;
    }

    public static final int percent() {
        int sum = 0;
        for (byte i = 0; i < QUESTIONS; i++) {
            if (answers[i] != -1) sum += levelOf(i);
        }
        // For example, 12 answers at level 1 give 12 * 100 / 24 = 50. The division truncates.
        return sum * 100 / (2 * QUESTIONS);
    }

    public static final void prepare() {
        finalPercent = percent();
    }

    public static final byte countOf(byte level) {
        byte n = 0;
        for (byte i = 0; i < QUESTIONS; i++) {
            if (answers[i] != -1 && levelOf(i) == level) n++;
        }
        return n;
    }

    public static final boolean isUnlocked(byte i) {
        // Items past the 12 questions, and items unanswered or at level 2, stay locked.
        return i < QUESTIONS && answers[i] != -1 && levelOf(i) < 2;
    }

    static {
        // Blank until the store is read, so a failed read leaves an unstarted quiz.
        reset();
    }
}
