/*
 * Runs a 5-by-4 memory-pair game and the screens around it on a 96x65 canvas: splash, result menu,
 * world menu, page gallery and scrollable preview, all kept as states of one canvas. While the
 * canvas is shown, a Timer repaints every 45 ms. Each paint first applies the key that keyPressed
 * recorded through handleKey, then calls render, which dispatches on the byte field state to one
 * drawing method per screen. Key handling mostly switches state and sets flags, while the drawing
 * methods advance the shared static tick and stage counters each frame and change state when an
 * animation ends; clearCounters resets those counters whenever a screen or animation starts. Board
 * tiles are drawn into the 80x64 offscreen image offImg, which is copied to the screen at (1,1),
 * and the time bar sits in the column from x 82. Images are read in sequence with DataInputStream
 * from packed resources in which short length fields come before each entry.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field state selects the screen. render reads it every frame and handleKey reads it for each
 * key, so a screen's drawing and its input handling are linked only through this value and the
 * flags below.
 */
class GameCanvas extends FullCanvas {

    // rows of LABEL_OFFSETS indices for the result menu labels (normal / time over / fresh board)
    private byte[][] resultLabels = {
        { 4, 10, 12 },
        { 6, 10, 12 },
        { 8, 10, 12 }
    };
    
    /**
     * 64 ints give 16 particles of 4 slots each, which matches the count of 16 passed to every
     * drawSparkles call here.
     */
    private int[] particles = new int[64];  // sparkle particles: delay, life, x, y
    /**
     * Static so that the static stampTime can reach it. stampTime and the timing code in render
     * both need it to be non-null.
     */
    protected static GameState level;  // currently loaded level
    /**
     * Non-null only while a repaint timer is scheduled. The task checks it on each run so that it
     * stops drawing once setScreen, hideNotify or the '#' key has cancelled and cleared it.
     */
    private Timer timer;
    private final XtwinsMIDlet midlet;  // reference to parent MIDlet
    private Display display;
    /**
     * Cursor position as it was when the latest key was handled; slideCursor animates the
     * highlight from here to cursor.
     */
    byte lastCursor;
    /**
     * Free-running frame counter that drives blinking and pulsing; levelComplete and the result
     * menu reset it to 0.
     */
    int animTick;
    /**
     * Phase of the time-bar pulse; pulseTimeBar keeps it in 0..15.
     */
    int phase;
    private short[] arrowPixels;
    /**
     * Per-column drop progress for introLevel, counted up to 15; levelComplete seeds the columns
     * with negative values to stagger their start.
     */
    private byte[] columnDrop = new byte[5];
    /**
     * A 16x64 column of four tile backs, used only while the board drops in.
     */
    private Image boardImg;
    private Graphics boardG;
    /**
     * Caption image that introLevel composes from the world and theme digits.
     */
    private Image levelTextImg;
    private DirectGraphics levelDirect;
    private int theme;
    private int world;
    /**
     * Frames since a mismatched pair was revealed; at 25, render turns the pair face down.
     */
    protected int mismatchFrames;
    protected boolean mismatch;  // unmatched pair still shown face up
    /**
     * Board position 0..19 in row-major order on a grid 5 wide and 4 tall.
     */
    private byte cursor;
    private short[] cursorCell = new short[2];
    private short[] lastCell = new short[2];
    private short[] firstCell = new short[2];
    private short[] tileCell = new short[2];
    /**
     * Positions of the two tiles of the last pair, kept so that render can paint tile backs over
     * them after a mismatch.
     */
    private short[] flippedPair = new short[2];
    private Image tiles;
    /**
     * Position of the first tile of the pair being opened. After a pair is judged it is set to the
     * second tile's position.
     */
    private byte firstFlip;
    /**
     * Between frames this is 0 or 1; it reaches 2 only inside flipTile, which resets it at once.
     */
    protected byte flipCount;
    private Image titleImg;
    private Image splashImg;
    public int pressedKey;
    public int releasedKey;
    /**
     * Static and rewritten by every drawBorder call, so the border colours keep shifting from
     * frame to frame.
     */
    private static int borderColor = 1127423;
    private short[] digitPixels;
    private Image selectBg;
    private Image previewImg;
    private short[] labelPixels;
    private Image tileBackImg;
    private short[] timeBarPixels;
    private short[] iconPixels;
    private Image menuStrip;
    private short[] menuBgPixels;
    private Image resultImg;
    private short[] resultTextPixels;
    private Image worldMenuImg;
    /**
     * Set by keyPressed and cleared at the end of each render, so a key press is acted on for a
     * single frame.
     */
    public static boolean pressed;
    /**
     * Set by keyReleased and cleared by the next press. While it is false, the key in pressedKey
     * is still held, and some screens repeat it.
     */
    public static boolean released;
    /**
     * Values used here: 0 leaves to the main menu, 2 is play, 3 is a flip, 4 the world menu, 5 the
     * gallery, 6 the preview, 7 the cursor slide, 8 the result menu, 9 a page scroll, 10 the
     * splash, 13 board complete, 14 board setup and 22 the board intro.
     */
    protected byte state;
    /**
     * Bar height from the previous frame; drawTimeBar repaints the black part only when the height
     * changes or a redraw is forced.
     */
    byte lastBar;
    /**
     * In the gallery, true when focus is on the corner icon and false when it is on the page
     * strip.
     */
    private boolean iconFocused = false;
    /**
     * Holds the state that was current when handleKey started. Several screens also set it to 8 as
     * a marker, so that play state 2 redraws the whole board once on return.
     */
    protected byte prevState;
    /**
     * Menu index: 0..2 in the result menu and 0..1 in the world menu.
     */
    protected byte selection;
    private byte prevSelection;
    /**
     * Gallery page 0..7. Pages at or above maxLevel/3 count as locked.
     */
    private byte page;
    private byte prevPage;
    /**
     * 80x64 board image, created once in state 14 and updated tile by tile afterwards.
     */
    private Image offImg;
    private Graphics offImgG;
    private DirectGraphics offImgDg;
    /**
     * Static frame counter shared by every animation; clearCounters zeroes it together with stage.
     */
    private static int tick;
    private static int stage;
    /**
     * Preview offset, kept between 0 and -16 horizontally and between 0 and -58 vertically by the
     * key handler.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Tells the current screen to rebuild its images on the next frame; each screen clears it once
     * it has rebuilt.
     */
    protected boolean redraw = true;
    private byte board;
    /**
     * False while render runs. paint skips rendering then, and the timer flushes the pending paint
     * before asking for another.
     */
    private boolean paintIdle = true;
    /**
     * Per-screen flag: it marks a running slide or transition, and in the gallery it also marks
     * that the page strip is already built.
     */
    protected boolean animating = false;
    /**
     * True when the board's elapsed time is zero, or when the world menu has been shown.
     */
    protected boolean freshBoard;
    protected boolean timeOver;

    /**
     * The first seven entries are the starting horizontal scroll of pages 0..6, the next seven the
     * vertical one. drawPreview negates them and caps them at 16 and 58.
     */
    public static final byte[] PREVIEW_SCROLL = new byte[] { 8, 10, 4, 16, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Frame lengths of the three stages of levelComplete.
     */
    public static final byte[] COMPLETE_STEPS = new byte[] { 15, 25, 15 };
    // x offset and width pairs inside the label sprite sheet
    public static final int[] LABEL_OFFSETS = new int[] { 0, 23, 23, 16, 39, 39, 78, 44, 122, 13, 135, 33, 168, 19, 187, 5 };
    /**
     * Pairs of x and width in the 131-wide result text sheet. Pair 0 is shown normally; pairs 1
     * and 2 are the two lines shown when time ran out.
     */
    public static final short[] RESULT_OFFSETS = new short[] { 0, 53, 53, 35, 88, 43 };
    /**
     * Frames per splash stage. Stages 0, 2, 3 and 5 fade, and stages 1 and 4 hold the image.
     */
    public static final int[] SPLASH_STEPS = new int[] { 15, 15, 15, 15, 60, 15 };
    /**
     * Four x values followed by four y values, giving the full 96x65 screen rectangle for
     * fillPolygon.
     */
    public static final int[] SCREEN_POLY = new int[] { 0, 96, 96, 0, 0, 0, 65, 65 };
    /**
     * Two quads of four x then four y values: a 1-pixel strip at the left edge of the preview
     * window and a 3-pixel strip along its top.
     */
    public static final int[] PREVIEW_SHADE = new int[] { 9, 10, 10, 9, 10, 10, 65, 65, 9, 86, 86, 9, 7, 7, 10, 10 };

    /**
     * Used when not playing a board. Only the label, icon and arrow sheets are extracted, and only
     * when the MIDlet's inGame flag is set.
     */
    public GameCanvas(XtwinsMIDlet app, Display disp, byte initialState) {
        released = false;
        pressed = false;
        display = disp;
        midlet = app;
        if (app.inGame) {
            try {
                Image[] sheets = new Image[6];
                // The "/v" resource holds six images, each preceded by its byte length as a short.
                // They must be read in order because the stream is sequential.
                DataInputStream dis = new DataInputStream(sheets.getClass()
                                          .getResourceAsStream("/v"));
                for (int i = 0; i < 6; ++i) {
                    byte[] buf;
                    dis.readFully(buf = new byte[dis.readShort()]);
                    sheets[i] = Image.createImage(buf, 0, buf.length);
                }
                dis.close();
                // Sheet 0 becomes a 192x6 label strip, sheet 4 a 64x14 icon row of 16-pixel cells,
                // and sheet 5 a 6x5 arrow.
                labelPixels = extractPixels(sheets[0], 0, 192, 192, 6, 0, 0, 0);
                iconPixels = extractPixels(sheets[4], 0, 64, 64, 14, 0, 0, 0);
                arrowPixels = extractPixels(sheets[5], 0, 6, 6, 5, 0, 0, 0);
                sheets = null;
            } catch (IOException ioe) {
            }
        }
        state = initialState;
        animating = false;
        redraw = true;
        // Showing the canvas cancels any old timer; showNotify then starts a fresh one.
        setScreen(this);  // set as active display
    }

    // Initialize board and start game with sprite sheets
    public GameCanvas(XtwinsMIDlet _midlet, Display _display, byte startBoard,
                      GameState resumeState, byte initState, byte fromState) {
        // startLevel sets state to 14 when it succeeds, so initState remains only if startLevel
        // fails.
        state = initState;
        prevState = fromState;
        released = false;
        pressed = false;
        midlet = _midlet;
        // Stops the current sound before startLevel plays its own.
        _midlet.stopSound();
        board = startBoard;
        startLevel(startBoard, resumeState);
        // startLevel never assigns level on the resume path, so this line is what makes the saved
        // game current.
        if (resumeState != null) {
            level = resumeState;  // resume a saved game
        }
        display = _display;
        try {
            Image[] sheets = new Image[6];
            DataInputStream dis = new DataInputStream(sheets.getClass()
                                      .getResourceAsStream("/v"));
            for (int i = 0; i < 6; ++i) {
                byte[] buf;
                dis.readFully(buf = new byte[dis.readShort()]);
                sheets[i] = Image.createImage(buf, 0, buf.length);
            }
            dis.close();
            labelPixels = extractPixels(sheets[0], 0, 192, 192, 6, 0, 0, 0);
            // Unlike the other constructor, this one also keeps the tile back, the 30x6 digit
            // strip (3-pixel digits) and the 14x65 time-bar background.
            tileBackImg = sheets[1];
            digitPixels = extractPixels(sheets[2], 0, 30, 30, 6, 0, 0, 0);
            timeBarPixels = extractPixels(sheets[3], 0, 14, 14, 65, 0, 0, 0);
            iconPixels = extractPixels(sheets[4], 0, 64, 64, 14, 0, 0, 0);
            arrowPixels = extractPixels(sheets[5], 0, 6, 6, 5, 0, 0, 0);
            sheets = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setScreen(this);
    }

    // Reset panel mode and clear state
    public void resetPanel() {
        // resetPanel clears animating, so the next gallery frame rebuilds the page strip rather
        // than reusing it.
        iconFocused = false;
        clearCounters();
        requestRedraw();
        animating = false;
    }

    // Mark canvas as needing redraw
    public void requestRedraw() {
        redraw = true;
    }

    // Set active display screen, manage timer state
    public void setScreen(FullCanvas displayable) {
        // Canceling the old timer prevents two timers from repainting at once after the screen
        // changes.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        display.setCurrent(displayable);
    }

    // Nokia DirectGraphics wrapper for a Graphics object
    public static final DirectGraphics direct(Graphics g) {
        return DirectUtils.getDirectGraphics(g);
    }

    protected void showNotify() {
        // The first run comes after 1 ms and then every 45 ms. Each run keeps the backlight on
        // when enabled and repaints the 96x65 area.
        paintIdle = true;
        if (timer == null) {
            (timer = new Timer()).schedule(new TimerTask() {
                public void run() {
                    if (timer != null) {
                        if (midlet.backlightOn) {
                            DeviceControl.setLights(0, 100);
                        }
                        // When a render is still running, the timer waits for it to finish before
                        // asking for the next paint.
                        if (!paintIdle) {
                            serviceRepaints();
                        }
                        repaint(0, 0, 96, 65);
                    }
                }
            }, 1L, 45L);
        }
    }

    protected void hideNotify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void paint(Graphics g) {
        // All drawing happens inside the 96x65 screen area.
        g.setClip(0, 0, 96, 65);
        if (paintIdle) {
            // The key is handled right before rendering, so the new state is drawn in the same
            // frame.
            if (pressed) {
                handleKey(pressedKey);
            }
            paintIdle = false;
            direct(g);
            render(g);
            paintIdle = true;
        }
    }

    // Draw the remaining-time bar on the right side
    public void drawTimeBar(Graphics g, long elapsed) {
        DirectGraphics dg = direct(g);
        // The bar's black part grows down from y 1 over 60 rows as time passes. For example, with
        // a limit of 60 s and 30000 ms elapsed, height is 30000*60/60000 = 30.
        int x = 87;
        int y = 1;
        byte height = (byte) (elapsed * 60L / (level.timeLimit * 1000));
        // The bar starts to pulse once 80% of the limit has passed, because the limit in seconds
        // times 800 gives that share in ms.
        if (elapsed >= level.timeLimit * 800) {
            pulseTimeBar(dg, x, y, height);
        }
        // Fills only when the height changed or a full redraw is pending (time over, or the result
        // screen just before or after).
        if (lastBar != height || timeOver || state == 8 || prevState == 8) {
            g.setColor(0);
            g.fillRect(x, y, 5, height);
        }
        // Draws the 5x4 cap from LABEL_OFFSETS pair 7 right under the black part.
        dg.drawPixels(labelPixels, true, LABEL_OFFSETS[14], 192, x, y + height, LABEL_OFFSETS[15], 4, 0, 4444);
        lastBar = height;
    }

    // Result screen menu with sliding option labels
    public void drawResultMenu(Graphics g) {
        DirectGraphics dg = direct(g);
        if (animating) {
            // tick stops at 4, the last step of the 4-frame label slide.
            tick += tick < 4 ? 1 : 0;
            if (resultImg != null) {
                g.drawImage(resultImg, 1, 1, 0);
            } else {
                redraw = true;
            }
            g.setClip(1, 59, 80, 6);
            if (labelPixels != null) {
                // dir is -1 for a step to the right (0 to 1, 1 to 2, or the 2 to 0 wrap) and 1 for
                // a step to the left. So a right step moves the old label up and out while the new
                // one rises from below.
                int dir = selection >= prevSelection && selection - prevSelection != 2
                        || selection - prevSelection == -2 ? -1 : 1;
                // Row 1 takes priority when time ran out, row 2 when the board was never played;
                // resultLabels rows must stay in this order.
                byte row = (byte) (timeOver ? 1 : freshBoard ? 2 : 0);
                // The old label starts at y 60 and moves 7 rows at tick 4, leaving the 6-row clip
                // at y 59. The new label starts 6 rows off and lands at y 59. Both are centred in
                // 80 pixels.
                dg.drawPixels(labelPixels, true, LABEL_OFFSETS[resultLabels[row][prevSelection]], 192,
                        1 + (80 - LABEL_OFFSETS[resultLabels[row][prevSelection] + 1]) / 2,
                        59 + dir * (1 + 6 * tick / 4), LABEL_OFFSETS[resultLabels[row][prevSelection] + 1], 6, 0, 4444);
                dg.drawPixels(labelPixels, true, LABEL_OFFSETS[resultLabels[row][selection]], 192,
                        1 + (80 - LABEL_OFFSETS[resultLabels[row][selection] + 1]) / 2,
                        59 - dir * (6 - 6 * tick / 4), LABEL_OFFSETS[resultLabels[row][selection] + 1], 6, 0, 4444);
            }
            g.setClip(0, 0, 96, 65);
            if (tick >= 4) {
                animating = false;
                clearCounters();
            }
        }
        // The border at x 13, 33 or 53 frames the icon drawn at that position in resultImg for
        // selection 0, 1 or 2.
        drawBorder(g, 12 + selection * 20 + 1, 40, 16, 14, 2, 2);
    }

    // Render an image into an offscreen buffer and read its pixels back
    public short[] extractPixels(Image image, int offset, int scanLength, int width, int height,
                                 int x, int y, int argb) {
        // The region is drawn shifted by (-x, -y) into a fresh width-by-height image filled with
        // argb, and then read back. Every call here passes scanLength equal to width.
        short[] pixels = new short[width * height];
        DirectGraphics dg = direct(DirectUtils.createImage(width, height, argb).getGraphics());
        dg.drawImage(image, -x, -y, 0, 0);
        dg.getPixels(pixels, 0, scanLength, 0, 0, width, height, 4444);
        return pixels;
    }

    // User keypress handler — update input state with key event
    protected void keyPressed(int value) {
        // Nothing is handled here; paint passes pressedKey to handleKey on the next frame.
        pressedKey = value;
        pressed = true;
        released = false;
    }

    // User key release handler — update input state
    protected void keyReleased(int keycode) {
        releasedKey = keycode;
        released = true;
    }

    // Load a preview image; two images are stored per resource file
    public Image loadPreview(int index) {
        Image result = null;
        // Two images share each numbered resource: indexes 4 and 5 both read "/2".
        DataInputStream dis = new DataInputStream(this.getClass()
                                  .getResourceAsStream("/" + index / 2));
        try {
            // The header holds two shorts per image: the data length, then how many bytes to skip
            // to reach that data from the end of the header read so far. An odd index skips the
            // first image's 4 header bytes.
            dis.skipBytes((index & 1) << 2);
            byte[] buf = new byte[dis.readShort()];
            dis.skipBytes(dis.readShort());
            dis.readFully(buf);
            result = Image.createImage(buf, 0, buf.length);
            dis.close();
        } catch (IOException ioe) {
        }
        return result;
    }

    // Load tile set for the board and create or resume the level state
    public void startLevel(byte boardIdx, GameState resumeState) {
        // Order matters: counters, flags and the tile set are reset before the level is created or
        // resumed, and state 14 is set last to build the board on the next frame.
        board = boardIdx;
        midlet.playSound(3);
        clearCounters();
        requestRedraw();
        timeOver = false;
        freshBoard = false;
        // Boards come in worlds of three. Board 7, for example, is world 2 with theme 1 and
        // appears as "3-2".
        theme = boardIdx % 3;
        world = boardIdx / 3;
        try {
            tiles = null;  // release previous tile image reference
            DataInputStream dis = new DataInputStream(this.getClass()
                                       .getResourceAsStream("/set"));
            try {
                // The first 4 bytes of "/set" are the header of the caption sheet that introLevel
                // reads. The tile sets' headers follow, 4 bytes per theme.
                dis.skipBytes(4);
                dis.skipBytes((boardIdx % 3) << 2);
                byte[] buf = new byte[dis.readShort()];
                dis.skipBytes(dis.readShort());
                dis.readFully(buf);
                tiles = Image.createImage(buf, 0, buf.length);
                dis.close();
            } catch (IOException ioe) {
            }
            phase = 0;
            flipCount = 0;
            // A new game creates a new GameState and shuffles it. The position that shuffle
            // returns is both the start cursor and firstFlip.
            if (resumeState == null) {
                level = null;
                System.gc();
                level = new GameState(boardIdx);
                stampTime();
                firstFlip = cursor = level.shuffle(GameState.board);
            } else {
                // Resetting the time reference to now keeps time that passed outside the board out
                // of the next updateElapsed.
                resumeState.lastTime = System.currentTimeMillis();
                byte j = 0;
                do {
                    // All 20 tiles are scanned. The cursor lands on the last tile whose pairId is
                    // 19 and keeps its old value if there is none.
                    if (GameState.board.tiles[j].pairId == 19) {
                        cursor = j;
                        firstFlip = j;
                    }
                    j++;
                } while (j < 20);
                // timeLimits is indexed per world (boardIdx/3) in seconds; elapsed time is in
                // milliseconds.
                if (resumeState.elapsedTime >= GameState.timeLimits[boardIdx / 3] * 1000) {
                    // timeLimits is in seconds and elapsedTime is in ms: a 60 s limit is reached
                    // at 60000 ms.
                    timeOver = true;
                } else if (resumeState.elapsedTime == 0L) {
                    freshBoard = true;
                }
            }
            System.gc();
            // Board setup state: render rebuilds offImg and the frame, and then starts play or
            // shows the result.
            state = 14;
        } catch (Exception ex) {
            System.gc();
        }
    }

    // Decode board cell to (row, col) coordinates
    public void toCell(short[] coords, byte position) {
        // Example: position 13 gives row 2, column 3.
        coords[0] = (short) (position / 5);
        coords[1] = (short) (position % 5);
    }

    // Slide highlight animation for cursor movement between cells
    public void slideCursor(Graphics targetGraphics, DirectGraphics directGraphics) {
        toCell(cursorCell, cursor);
        toCell(lastCell, lastCursor);
        // Offsets in pixels between the two cells; each cell is 16 pixels. Moving from 1 to 6
        // gives dy 16 and dx 0.
        int dy = (cursorCell[0] - lastCell[0]) * 16;
        int dx = (cursorCell[1] - lastCell[1]) * 16;
        targetGraphics.drawImage(offImg, 1, 1, 0);
        // A 3-frame slide: at tick 1 the border has moved a third of the way (16*1/3 = 5 pixels).
        tick = tick >= 3 ? 3 : tick + 1;
        // Copying offImg first erases the border drawn in the previous frame.
        drawBorder
            (targetGraphics,
             1 + lastCell[1] * 16 + dx * tick / 3,
             1 + lastCell[0] * 16 + dy * tick / 3,
             14, 14, 2, 2);
        // When the slide ends, play resumes in state 2, which draws the border at its final place.
        if (tick >= 3) {
            state = 2;
            clearCounters();
        }
    }

    // Render tile state: face up (1, 2) or face down (3)
    public void drawTile(DirectGraphics d, Graphics g, int value, byte position,
                         byte face, byte tileState) {
        try {
            // The face column is taken from face alone, so a tile at any position can show any
            // face.
            tileCell[0] = (short) (face / 5);
            tileCell[1] = (short) (face % 5);
            // Pixel origin of the cell within offImg; position 7 gives (32, 16).
            int x = (position % 5) * 16;
            int y = (position / 5) * 16;
            // Tile states 1 and 2 are drawn face up, 3 as the tile back, and any other value draws
            // nothing.
            switch (tileState) {
                case 1:
                case 2:
                    g.setClip(x, y, 16, 16);
                    // The tile sheet is one strip of 16-pixel faces; the clip shows only the
                    // face asked for.
                    g.drawImage(this.tiles, x - face * 16, y, 0);
                    // Resets the clip to the full 80x64 board image so later tiles are not cut
                    // off.
                    g.setClip(0, 0, 80, 64);
                    break;
                case 3:
                    g.drawImage(tileBackImg, x, y, 0);
                    break;
                default:
                    break;
            }
        } catch (Exception exc) {
        }
    }

    // Input event dispatcher — manages state-dependent input handling
    private void handleKey(int keyCode) {
        // Several branches below test prevState, which is the state at the moment the key arrived,
        // before this method changes state.
        prevState = state;
        int action = this.getGameAction(keyCode);
        // The left soft key gets the same handling as FIRE in every state.
        if (keyCode == -6) {
            action = FIRE;  // left soft key acts as fire
        }
        // Saved before any move, so a change of cursor can be detected and animated by
        // slideCursor.
        lastCursor = cursor;
        toCell(firstCell, firstFlip);
        toCell(cursorCell, cursor);
        // '#', '0', '*' and the right soft key (-7) are handled before the game action, so none of
        // them also moves or selects.
        if (keyCode == '#') {
            state = 0;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            XtwinsMIDlet.exitGame();
        } else if (keyCode == '0') {
            // If either channel is on, both go off; if both are off, both go on.
            midlet.musicOn = midlet.sfxOn = !(midlet.musicOn | midlet.sfxOn);  // toggle both audio channels
            midlet.stopSound();
        } else if (keyCode == '3' && state == 6) {
            // Pages cycle among the unlocked ones. With maxLevel 12 there are 4, and '3' on page 3
            // wraps to 0.
            if (page <= XtwinsMIDlet.maxLevel / 3) {
                if (XtwinsMIDlet.maxLevel / 3 > 1) {
                    clearCounters();
                    redraw = true;
                    // Pages cycle only among the unlocked ones, of which there are maxLevel/3; the
                    // guard keeps the modulus above 1.
                    page = (byte) ((page + 1) % (XtwinsMIDlet.maxLevel / 3));
                }
            }
        } else if (keyCode == '1' && state == 6) {
            if (page >= 0 && page < 7) {
                // Stepping back from page 0 with 4 unlocked pages gives (4 - 1) % 4 = 3.
                if (XtwinsMIDlet.maxLevel / 3 > 1) {
                    redraw = true;
                    // Adding maxLevel/3 before taking the modulus keeps the result non-negative when
                    // page drops to -1.
                    int previous = XtwinsMIDlet.maxLevel / 3 + --page;
                    page = (byte) (previous % (XtwinsMIDlet.maxLevel / 3));
                    clearCounters();
                }
            }
        } else if (keyCode == '*') {
            // '*' opens the gallery from play or from the result menu.
            if (state == 2 || state == 8) {
                midlet.playSound(4);
                resetPanel();
                state = 5;
            }
        } else if (keyCode == -7) {
            midlet.playSound(2);
            // The right soft key means back: in play it opens the result menu on its first entry.
            if (prevState == 2) {
                redraw = true;
                clearCounters();
                state = 8;
                selection = 0;
            } else if (state == 6) {
                midlet.stopSound();
                midlet.playSound(4);
                redraw = true;
                state = 5;
                previewImg = null;
                page = midlet.selectedPage;
            } else if (state == 5) {
                // When the gallery was entered from the main menu (inGame set), back returns
                // there. Otherwise it returns to the result menu, unless the board is fresh and
                // beyond 20.
                if (midlet.inGame) {
                    prevState = 8;
                    midlet.showMainMenu();
                    midlet.inGame = false;
                    animating = false;
                    redraw = true;
                    if (level == null) {
                        midlet.gameCanvas = null;
                    }
                } else if (!midlet.inGame) {
                    redraw = true;
                    animating = false;
                    clearCounters();
                    if (!timeOver) {
                        if (freshBoard && board > 20) {
                            state = 0;
                            midlet.showMainMenu();
                        } else {
                            state = 8;
                        }
                    } else {
                        state = 8;
                    }
                }
                menuStrip = null;
                menuBgPixels = null;
            } else if (state == 8) {
                // The first back press in the result menu slides to entry 2; a second press on
                // entry 2 leaves to the main menu.
                prevSelection = selection;
                if (selection != 2) {
                    selection = 2;
                    animating = true;
                } else {
                    state = 0;
                    midlet.showMainMenu();
                }
            }
        } else {
            // Arrow keys move the board cursor in states 2 and 7 and otherwise act on the current
            // menu or preview.
            switch (action) {
                case UP:
                    if (state != 2 && state != 7) {
                        if (state == 5) {
                            if (iconFocused) {
                                midlet.playSound(2);
                                redraw = true;
                                iconFocused = false;
                                animating = true;
                            }
                            break;
                        }
                        if (state == 6) {
                            // Scrolls up 4 pixels at a time, stopping at 0: -6 becomes -2, then 0.
                            scrollY += scrollY < -4 ? 4 : -scrollY;
                        }
                        break;
                    }
                    // The top row cannot move up. When the cursor does change, the slide animation
                    // starts from lastCursor.
                    if (cursorCell[0] > 0) {
                        cursor -= 5;
                    }
                    if (lastCursor != cursor) {
                        midlet.playSound(2);
                        tick = 0;
                        state = 7;
                    }
                    break;

                case LEFT:
                    if (state != 2 && state != 7) {
                        if (state == 8) {
                            midlet.playSound(2);
                            animating = true;
                            prevSelection = selection;
                            // Wraps left, so 0 becomes (3 - 1) % 3 = 2.
                            selection = (byte) ((3 + --selection) % 3);
                            break;
                        }
                        if (state == 5) {
                            // Going back stops at page 0 with no wrap, because page is greater
                            // than 0 here and the modulus never applies.
                            if (!iconFocused && page > 0) {
                                prevPage = page;
                                page = (byte) ((8 + --page) % 8);
                                state = 9;
                            }
                            break;
                        }
                        if (state == 6) {
                            scrollX += scrollX < -4 ? 4 : -scrollX;
                            break;
                        }
                        if (state == 4) {
                            midlet.playSound(2);
                            // The world menu has two entries, so left and right both toggle
                            // between 0 and 1.
                            selection = (byte) ((2 + --selection) % 2);
                        }
                        break;
                    }
                    if (cursorCell[1] > 0) {
                        cursor--;
                    }
                    if (lastCursor != cursor) {
                        midlet.playSound(2);
                        tick = 0;
                        state = 7;
                    }
                    break;

                case RIGHT:
                    // Unlike the other directions, RIGHT first tries the cursor and then falls
                    // through to the menu cases whenever the cursor did not move.
                    if ((state == 2 || state == 7) && cursorCell[1] < 4) {
                        cursor++;
                    }
                    if (lastCursor != cursor) {
                        midlet.playSound(2);
                        tick = 0;
                        state = 7;
                        break;
                    }
                    if (state == 8) {
                        midlet.playSound(2);
                        animating = true;
                        prevSelection = selection;
                        selection = (byte) (++selection % 3);
                        break;
                    }
                    // '*' has already been handled above, so here the key test always passes.
                    if (state == 5 && keyCode != '*') {
                        if (!iconFocused) {
                            // Pages 0..5 step forward. Moving from 6 to 7 needs maxLevel/3 to be
                            // exactly 7, which holds for maxLevel 21 to 23.
                            if (page < 6) {
                                clearCounters();
                                prevPage = page;
                                page = (byte) (++page % 8);
                                state = 9;
                                break;
                            }
                            if (XtwinsMIDlet.maxLevel / 3 == 7 && page == 6) {
                                clearCounters();
                                prevPage = page;
                                page = 7;
                                state = 9;
                            }
                        }
                        break;
                    }
                    if (state == 6) {
                        // Scrolls right 4 pixels at a time and stops at -16: -14 jumps to -16.
                        scrollX -= scrollX > -12 ? 4 : 16 + scrollX;
                        break;
                    }
                    if (state == 4) {
                        midlet.playSound(2);
                        selection = (byte) (++selection % 2);
                    }
                    break;

                case DOWN:
                    if (state != 2 && state != 7) {
                        if (state == 5) {
                            if (!iconFocused) {
                                midlet.playSound(2);
                                redraw = true;
                                iconFocused = true;
                            }
                            break;
                        }
                        if (state == 6) {
                            // Scrolls down 4 pixels at a time and stops at -58: from -56,
                            // scrollY+58 = 2 is subtracted, giving -58.
                            scrollY -= scrollY > -54 ? 4 : scrollY + 58;
                        }
                        break;
                    }
                    // Rows 0..3 exist, so the bottom row cannot move down.
                    if (cursorCell[0] < 3) {
                        cursor += 5;
                    }
                    if (lastCursor != cursor) {
                        midlet.playSound(2);
                        tick = 0;
                        state = 7;
                    }
                    break;

                case FIRE:
                    if (state == 8) {  // result menu
                        // Input is ignored while the label slide is still running.
                        if (!animating) {
                            midlet.playSound(4);
                            switch (selection) {
                                case 0:
                                    // Entry 0 restarts the board after a time-out, or a fresh
                                    // board numbered up to 20. Otherwise it resumes the board or,
                                    // if the board is finished, opens the world menu.
                                    if (timeOver) {
                                        startLevel(board, null);
                                        break;
                                    }
                                    if (freshBoard) {
                                        if (board <= 20) {
                                            startLevel(board, null);
                                            break;
                                        }
                                        midlet.showMainMenu();
                                        break;
                                    }
                                    if (!level.isComplete()) {
                                        clearCounters();
                                        // Restarting the time reference keeps time spent in the
                                        // menu out of the board's elapsed time.
                                        stampTime();
                                        // freshStart sends play through state 14, which rebuilds
                                        // the board image first.
                                        if (!timeOver && !midlet.freshStart) {
                                            state = 2;
                                        } else {
                                            state = 14;
                                            midlet.freshStart = false;
                                        }
                                        redraw = true;
                                    } else {
                                        midlet.playSound(0);
                                        redraw = true;
                                        state = 4;
                                        animating = true;
                                        clearCounters();
                                        // The world menu slides in from the bottom starting at
                                        // frame 0.
                                        animTick = 0;
                                    }
                                    resultImg = null;
                                    break;

                                case 1:
                                    resetPanel();
                                    state = 5;
                                    break;

                                case 2:
                                    state = 0;
                                    midlet.showMainMenu();
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (state == 2) {  // flip the tile under the cursor
                        // The flip is done by flipTile in the next frame, inside render's state 3.
                        midlet.playSound(5);
                        // A pending mismatch has mismatchFrames set to 25 so that the next frame
                        // turns that pair face down before the new flip.
                        mismatchFrames = mismatch ? 25 : 0;
                        clearCounters();
                        state = 3;
                        break;
                    }
                    if (state == 5) {  // gallery
                        clearCounters();
                        // With focus on the page strip, FIRE opens the preview of the page. With
                        // focus on the icon, it leaves the gallery the same way as the back key.
                        if (!iconFocused) {
                            // Locked pages ignore FIRE, except when maxLevel is 21, which opens every
                            // page.
                            if (XtwinsMIDlet.maxLevel / 3 <= page) {
                                // For example, maxLevel 9 opens pages 0..2 only.
                                if (XtwinsMIDlet.maxLevel != 21) {
                                    break;
                                }
                            }
                            midlet.playSound(6);
                            midlet.selectedPage = page;
                            redraw = true;
                            state = 6;
                            break;
                        }
                        if (!midlet.inGame) {
                            redraw = true;
                            animating = false;
                            clearCounters();
                            menuStrip = null;
                            menuBgPixels = null;
                            if (freshBoard && board > 20) {
                                state = 0;
                                midlet.showMainMenu();
                                break;
                            }
                            state = 8;
                            break;
                        }
                        // The gallery was entered from the main menu, so it goes back there.
                        state = 0;
                        prevState = 8;
                        midlet.showMainMenu();
                        midlet.inGame = false;
                        animating = false;
                        redraw = true;
                        if (level == null) {
                            midlet.gameCanvas = null;
                        }
                        break;
                    }
                    if (state == 6) {
                        midlet.stopSound();
                        midlet.playSound(4);
                        redraw = true;
                        state = 5;
                        previewImg = null;
                        page = midlet.selectedPage;
                        break;
                    }
                    if (state == 4 && !animating) {
                        midlet.playSound(4);
                        switch (selection) {
                            case 0:
                                // Opens the gallery on the page of the world just finished: board
                                // 6 gives page 1. The clamp keeps boards 0..2 at page 0.
                                page = (byte) (board / 3 - 1);
                                page = page >= 0 ? page : (byte) 0;
                                state = 5;
                                resetPanel();
                                break;
                            case 1:
                                // The right entry starts the next board while boards remain and
                                // goes to the main menu after the last one.
                                if (board < 21) {
                                    startLevel(board, null);
                                    break;
                                }
                                state = 0;
                                midlet.showMainMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        // On the splash, any key except '0' skips ahead: stage 5 with tick at its full 15 fades to
        // white and ends the splash on the next frame.
        if (state == 10 && keyCode != '0') {
            // skip to the last splash stage
            stage = 5;
            tick = SPLASH_STEPS[5];
        }
    }

    // Reset animation step counter and stage
    public static final void clearCounters() {
        tick = 0;
        stage = 0;
    }

    // Draw animated border around a rectangle with cycling colors
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int lineWidth,
                                  int segment) {
        int i = 0;
        int t = 0;
        // borderColor drops by a fixed amount on each call and is masked to 24 bits, so the start
        // colour drifts from frame to frame.
        int color = borderColor = borderColor - 1118481 & 0xffffff;
        // colorStep is subtracted or added for each segment, and colorFloor is ORed into every
        // colour.
        int colorStep = 528408;
        int colorFloor = 3855;
        g.setColor(color);
        // The border is traced clockwise in segment-long pieces, with the colour stepping
        // each segment for a gradient.
        for (; i < w; i += segment) {
            // Top edge, left to right. With w 14 and segment 2, pieces are drawn at 0..12, and the
            // loop leaves i at 14.
            g.setColor(color = color - colorStep & 0xffffff | colorFloor);
            g.fillRect(i + x, y, segment, lineWidth);
        }
        // The loop always leaves i at or past w, so i is set to w and the top-right corner piece
        // is drawn.
        if (i >= w) {
            i = w;
            g.fillRect(i + x, y, segment, lineWidth);
        }
        // Right edge, top to bottom, with the colour stepping back up.
        for (; t < h; t += segment) {
            g.setColor(color = color + colorStep & 0xffffff | colorFloor);
            g.fillRect(i + x, t + y, lineWidth, segment);
        }
        if (t >= h) {
            t = h;
            g.fillRect(i + x, t + y, lineWidth, segment);
        }
        // Bottom edge, right to left, starting at the corner left by the two loops above.
        for (; i > 0; i -= segment) {
            g.setColor(color = color - colorStep & 0xffffff | colorFloor);
            g.fillRect(i + x, t + y, segment, lineWidth);
        }
        if (i <= 0) {
            g.fillRect(0 + x, y, segment, lineWidth);
        }
        // Left edge, bottom to top, which closes the loop at (x, y).
        for (; t > 0; t -= segment) {
            g.setColor(color = color + colorStep & 0xffffff | colorFloor);
            g.fillRect(x, t + y, lineWidth, segment);
        }
        if (t <= 0) {
            g.fillRect(x, 0 + y, lineWidth, segment);
        }
    }

    // Flip the tile under the cursor and evaluate the pair on the second flip
    public void flipTile(Graphics g, DirectGraphics dg) {
        // Only a face-down tile (state 3) can be flipped. This also stops the first tile of a pair
        // from being counted twice, since it is in state 1.
        if (GameState.board.tiles[cursor].state == 3) {
            flipCount++;
            // Restores the board to erase the cursor border before the tile changes.
            g.drawImage(offImg, 1, 1, 0);
            if (flipCount == 1) {
                firstFlip = cursor;
                // The tile is drawn face up into offImg, so it stays visible on later frames
                // without being redrawn.
                GameState.board.tiles[firstFlip].state = 1;  // flipped face-up
                drawTile(offImgDg, offImgG, 160, firstFlip, GameState.board.tiles[firstFlip].pairId,
                        GameState.board.tiles[firstFlip].state);
                flippedPair[0] = firstFlip;
                state = 2;
            } else if (flipCount == 2) {
                // The second tile is shown face up in offImg even on a mismatch, while its model
                // state returns to 3 at once.
                flippedPair[1] = cursor;
                flipCount = 0;
                GameState.board.tiles[cursor].state = 1;
                drawTile(offImgDg, offImgG, 160, cursor, GameState.board.tiles[cursor].pairId,
                        GameState.board.tiles[cursor].state);
                // Equal pairIds mean a match, and both tiles become state 2, which stays face up.
                // Otherwise both become state 3, and mismatch lets render paint their backs after
                // 25 frames.
                if (GameState.board.tiles[cursor].pairId == GameState.board.tiles[firstFlip].pairId) {
                    // mark pair matched
                    GameState.board.tiles[cursor].state = GameState.board.tiles[firstFlip].state = 2;
                } else {
                    // mismatch: turn both back later
                    GameState.board.tiles[cursor].state = GameState.board.tiles[firstFlip].state = 3;
                    mismatch = true;
                }
                // The next pair starts from here until a new first flip sets it.
                firstFlip = cursor;
                // The board is checked after every judged pair; completion starts the
                // levelComplete animation in state 13.
                if (level.isComplete()) {
                    midlet.playSound(0);
                    redraw = true;
                    state = 13;
                    animTick = 0;
                    animating = true;
                    clearCounters();
                } else {
                    clearCounters();
                    state = 2;
                }
            } else {
                // A flipCount above 2 cannot occur, because it is reset whenever it reaches 2.
                clearCounters();
                state = 2;
            }
            g.drawImage(offImg, 1, 1, 0);
        } else {
            // A flip on a tile that is face up or matched just returns to play.
            state = 2;
        }
    }

    // Gallery screen with the page strip and the icon
    public void drawGallery(Graphics g) {
        DirectGraphics dg = direct(g);
        // A redraw releases the images of the other screens to save memory before the gallery
        // builds its own.
        if (redraw) {
            clearCounters();
            boardImg = null;
            levelTextImg = null;
            previewImg = null;
            selectBg = null;
            worldMenuImg = null;
            resultImg = null;
            g.setClip(0, 0, 96, 65);
            // The page strip and background are rebuilt only when animating is false. Focus
            // changes set redraw while animating stays true, so they reuse the strip.
            if (!animating) {
                menuStrip = null;
                Graphics stripG;
                // The strip holds ten 37-pixel slots, 370 in all.
                DirectGraphics stripDg = direct(stripG = (menuStrip = Image.createImage(370, 23)).getGraphics());
                iconFocused = false;
                // Coming from the world menu shows the world just finished; otherwise the page
                // last opened is shown.
                page = (byte) (prevState == 4 ? board / 3 - 1 : midlet.selectedPage);
                try {
                    menuBgPixels = null;
                    Image[] sheets = new Image[2];
                    DataInputStream dis = new DataInputStream(sheets.getClass().getResourceAsStream("/g"));
                    for (int i = 0; i < 2; i++) {
                        byte[] buf;
                        dis.readFully(buf = new byte[dis.readShort()]);
                        sheets[i] = Image.createImage(buf, 0, buf.length);
                    }
                    dis.close();
                    stripG.drawImage(sheets[0], 0, 0, 0);
                    // The background is kept as pixels; scrollPages copies parts of it from these.
                    menuBgPixels = extractPixels(sheets[1], 0, 96, 96, 65, 0, 0, 0);
                    sheets = null;
                } catch (IOException ioe) {
                }
                // Slot s of the strip shows page s - 1, so the shading from x 37*(maxLevel/3 + 1)
                // starts at the first locked page and ends at slot 9.
                if (XtwinsMIDlet.maxLevel / 3 < 7) {
                    // shade the pages that are still locked
                    int[] poly = {37 * (XtwinsMIDlet.maxLevel / 3 + 1), 333, 333, 37 * (XtwinsMIDlet.maxLevel / 3 + 1),
                            0, 0, 23, 23};
                    stripDg.fillPolygon(poly, 0, poly, 4, 4, 855638016);
                    // The strip is drawn onto itself shifted left by 37 pixels inside the last 74
                    // pixels, and then the final 37-pixel slot is filled black.
                    stripG.setClip(296, 0, 74, 23);
                    stripG.drawImage(menuStrip, -37, 0, 0);
                    stripG.setClip(333, 0, 37, 23);
                    stripG.setColor(0);
                    stripG.fillRect(0, 0, 370, 23);
                }
                // Marks the strip as built, so that later redraws keep it.
                animating = true;
            }
            dg.drawPixels(menuBgPixels, false, 0, 96, 0, 0, 96, 65, 0, 4444);
            g.setClip(3, 15, 90, 23);
            // Placing the strip at -page*37 - 8 puts slot page + 1 at x 29 under the highlight.
            // Page 0 shows strip pixels 37..73 there.
            g.drawImage(menuStrip, -page * 37 - 8, 15, 0);
            g.setClip(76, 48, 16, 14);
            dg.drawPixels(iconPixels, false, 16, 64, 76, 48, 16, 14, 0, 4444);
            g.setClip(0, 0, 96, 65);
            int label;
            // Label pair 0 is shown for a locked page and pair 1 for an open one. With all 7 pages
            // unlocked, every page is open.
            if (page - XtwinsMIDlet.maxLevel / 3 >= 0 && XtwinsMIDlet.maxLevel / 3 < 7) {
                label = 0;
            } else {
                label = 1;
            }
            dg.drawPixels(labelPixels, true, LABEL_OFFSETS[2 * label], 192,
                    1 + (96 - LABEL_OFFSETS[1 + label * 2]) / 2, 44, LABEL_OFFSETS[1 + label * 2], 6, 0, 4444);
            redraw = false;
        }
        // The highlight is drawn every frame, so its colours keep cycling while the rest of the
        // gallery stays static.
        if (!iconFocused) {
            drawBorder(g, 29, 15, 37, 21, 2, 2);
        } else {
            drawBorder(g, 75, 47, 16, 14, 2, 2);
        }
    }

    // Scroll the page strip from the previous page to the current one
    public void scrollPages(Graphics g) {
        // dir is 1 when moving left and -1 when moving right.
        int dir = prevPage - page;
        DirectGraphics dg = direct(g);
        g.setClip(3, 15, 90, 23);
        tick++;
        // At tick 0 this x equals -prevPage*37 - 8 and at tick 4 it equals -page*37 - 8, so the
        // strip scrolls one slot in 4 frames.
        g.drawImage(menuStrip, dir * tick * 37 / 4 + (-page - dir) * 37 - 8, 15, 0);
        g.setClip(32, 44, 30, 6);
        // Offset 4256 = 44*96 + 32, which restores the background behind the label at (32, 44)
        // before the labels are drawn again.
        dg.drawPixels(menuBgPixels, false, 4256, 96, 32, 44, 30, 6, 0, 4444);
        int oldLabel;
        // Same locked-page test as in drawGallery, applied to the page being left.
        if (prevPage - XtwinsMIDlet.maxLevel / 3 >= 0 && XtwinsMIDlet.maxLevel / 3 <= 6) {
            oldLabel = 0;
        } else {
            oldLabel = 1;
        }
        dg.drawPixels(labelPixels, true, LABEL_OFFSETS[2 * oldLabel], 192,
                1 + (96 - LABEL_OFFSETS[1 + oldLabel * 2]) / 2, 44 + dir * (1 + 6 * tick / 4),
                LABEL_OFFSETS[1 + oldLabel * 2], 6, 0, 4444);
        int newLabel;
        if (page - XtwinsMIDlet.maxLevel / 3 >= 0 && XtwinsMIDlet.maxLevel / 3 < 7) {
            newLabel = 0;
        } else {
            newLabel = 1;
        }
        dg.drawPixels(labelPixels, true, LABEL_OFFSETS[2 * newLabel], 192,
                1 + (96 - LABEL_OFFSETS[1 + newLabel * 2]) / 2, 44 - dir * (6 - 6 * tick / 4),
                LABEL_OFFSETS[1 + newLabel * 2], 6, 0, 4444);
        g.setClip(0, 0, 96, 65);
        drawBorder(g, 29, 15, 37, 21, 2, 2);
        // When the scroll ends, a key still held repeats the move, so holding left or right keeps
        // paging.
        if (tick >= 4) {
            state = 5;
            clearCounters();
            // '0' is excluded so that a held sound toggle does not repeat.
            if (!released && pressedKey != '0') {
                handleKey(pressedKey);  // key still held: repeat
            }
        }
    }

    // Preview screen for the selected page
    public void drawPreview(Graphics g) {
        DirectGraphics dg = direct(g);
        // First frame: draw the background and set the start scroll; the second frame only waits;
        // the third loads the image; after that, each frame draws.
        if (redraw) {
            try {
                previewImg = null;
                // Page 7 is shown full-screen without the frame background, so nothing is loaded
                // or scrolled for it here.
                if (page < 7) {
                    if (selectBg == null) {
                        DataInputStream dis = new DataInputStream(this.getClass()
                                .getResourceAsStream("/sl"));
                        byte[] buf = new byte[dis.readShort()];
                        dis.skipBytes(dis.readShort());
                        dis.readFully(buf);
                        dis.close();
                        selectBg = Image.createImage(buf, 0, buf.length);
                    }
                    g.drawImage(selectBg, 0, 0, 0);
                    // Page 3 starts at x 16, giving scrollX -16; values above 16 are capped.
                    scrollX = PREVIEW_SCROLL[page] > 16 ? -16 : -PREVIEW_SCROLL[page];
                    scrollY = PREVIEW_SCROLL[7 + page] > 58 ? -58 : -PREVIEW_SCROLL[7 + page];
                }
            } catch (IOException ioe) {
            }
            redraw = false;
        } else if (tick == 1) {
            previewImg = loadPreview(page);
            tick++;
        } else if (tick < 1) {
            tick++;
        } else if (page < 7) {
            drawPreviewPage(g);
            // The corner icon keeps a constantly highlighted border while the preview scrolls.
            g.setClip(79, 49, 18, 16);
            dg.drawPixels(iconPixels, false, 16, 64, 79, 50, 16, 14, 0, 4444);
            drawBorder(g, 79, 49, 16, 14, 2, 2);
        } else {
            // Page 7 is a still picture with sparkles, and any key except '0' closes it.
            g.drawImage(previewImg, 0, 0, 0);
            drawSparkles(g, particles, 16, 0, 0, 96, 65, 1, 15);
            if (pressed && pressedKey != '0') {
                midlet.stopSound();
                redraw = true;
                state = 5;
                previewImg = null;
                page = midlet.selectedPage;
            }
        }
    }

    // Scrollable preview with blinking direction arrows
    public void drawPreviewPage(Graphics g) {
        DirectGraphics dg = direct(g);
        g.drawImage(selectBg, 0, 0, 0);
        // The clip limits the preview to the window from (10, 7) to the bottom of the screen.
        g.setClip(10, 7, 76, 58);
        g.drawImage(previewImg, 10 + scrollX, 7 + scrollY, 0);
        // Semi-transparent strips shade the left and top inner edges of the window.
        dg.fillPolygon(PREVIEW_SHADE, 0, PREVIEW_SHADE, 4, 4, 1342177280);
        dg.fillPolygon(PREVIEW_SHADE, 8, PREVIEW_SHADE, 12, 4, 1610612736);
        g.setClip(0, 0, 96, 65);
        // Arrows show for 8 frames out of every 16. Each one appears only if scrolling in its
        // direction is still possible.
        if ((animTick++ & 0xf) < 8) {
            if (scrollX > -16) {
                // The same arrow is turned by the manipulation argument: 0 points right, and 90,
                // 180 and 270 give the other three.
                dg.drawPixels(arrowPixels, true, 0, 6, 88, 30, 6, 5, 0, 4444);
            }
            if (scrollY < 0) {
                dg.drawPixels(arrowPixels, true, 0, 6, 45, 0, 6, 5, 90, 4444);
            }
            if (scrollX < 0) {
                dg.drawPixels(arrowPixels, true, 0, 6, 2, 30, 6, 5, 180, 4444);
            }
            if (scrollY > -58) {
                dg.drawPixels(arrowPixels, true, 0, 6, 45, 58, 6, 5, 270, 4444);
            }
        }
        // Held keys scroll; a held FIRE or left soft key is not repeated, as it would close the
        // preview that it opened.
        if (!released && pressedKey != '0' && pressedKey != -6 && getGameAction(pressedKey) != FIRE) {
            handleKey(pressedKey);
        }
    }

    // Animate twinkling star particles inside the given area
    public static void drawSparkles(Graphics g, int[] particles, int count, int minX, int minY,
                                    int rangeX, int rangeY, int minDelay, int delayRange) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        // Slots per particle: 0 is a countdown before it appears, 1 is its remaining life, and 2
        // and 3 are its position.
        for (int n = 0; n < count; n++) {
            int base = n << 2;
            // The countdown keeps falling once below zero, so after the delay, life drops by one
            // every frame.
            if (--particles[base] < 0) {
                // A fresh array of zeros respawns every particle in the first frame, because both
                // counters go to -1.
                int life = --particles[base + 1];
                if (life < 0) {
                    // respawn at a random place after a random delay
                    particles[base] = GameState.nextRandom() % delayRange + minDelay;
                    // A life of 32 frames gives the sizes below in this order: small cross 31..24,
                    // medium 23..20, large with a core 19..12, medium 11..8, small 7..4, nothing
                    // 3..0.
                    particles[base + 1] = 32;
                    particles[base + 2] = GameState.nextRandom() % rangeX + minX;
                    particles[base + 3] = GameState.nextRandom() % rangeY + minY;
                } else {
                    int px = particles[base + 2];
                    int py = particles[base + 3];
                    // The colour is reset for every particle because the large size changes it for
                    // its core.
                    directGraphics.setARGBColor(-1593835521);
                    switch (life >> 2) {
                        case 1:
                        case 6:
                        case 7:
                            g.drawLine(px, py + 1, px + 2, py + 1);
                            g.drawLine(px + 1, py, px + 1, py + 2);
                            break;
                        case 2:
                        case 5:
                            g.drawLine(px - 1, py + 1, px + 3, py + 1);
                            g.drawLine(px + 1, py - 1, px + 1, py + 3);
                            break;
                        case 3:
                        case 4:
                            g.drawLine(px - 2, py + 1, px + 4, py + 1);
                            g.drawLine(px + 1, py - 1, px + 1, py + 3);
                            directGraphics.setARGBColor(-2130706496);
                            g.fillRect(px, py, 3, 3);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Splash screens with fade in and out
    public void drawSplash(Graphics g) {
        DirectGraphics dg = direct(g);
        // The first frame whitens the screen and paints at once, then loads both images before the
        // fades begin.
        if (redraw) {
            dg.fillPolygon(SCREEN_POLY, 0, SCREEN_POLY, 4, 4, -1);
            repaint();
            serviceRepaints();
            splashImg = null;
            titleImg = null;
            clearCounters();
            // "/s" starts with six shorts of sizes. The splash image comes first, then either the
            // image of size sizes[2] or, after skipping it, the one of size sizes[4].
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/s"));
            try {
                short[] sizes = new short[6];
                for (int i = 0; i < 6; i++) {
                    sizes[i] = dis.readShort();
                }
                byte[] buf = new byte[sizes[0]];
                dis.readFully(buf);
                splashImg = Image.createImage(buf, 0, buf.length);
                byte[] buf2;
                if (midlet.inGame) {
                    buf2 = new byte[sizes[2]];
                } else {
                    buf2 = new byte[sizes[4]];
                    dis.skipBytes(sizes[2]);
                }
                dis.readFully(buf2);
                titleImg = Image.createImage(buf2, 0, buf2.length);
                dis.close();
            } catch (IOException ioe) {
            }
            redraw = false;
            midlet.playSound(6);
        } else {
            // Stages 0..2 show the splash image and stages 3..5 the title.
            if (stage >= 3) {
                if (!midlet.inGame) {
                    g.drawImage(titleImg, 0, 0, 0);
                    drawSparkles(g, particles, 16, 0, 0, 96, 65, 1, 15);
                } else {
                    g.drawImage(titleImg, 0, 0, 0);
                    // In game, tick-- cancels the tick++ below, so stage 4 holds until a key skips
                    // to stage 5.
                    if (stage == 4) {
                        tick--;
                    }
                }
            } else {
                g.drawImage(splashImg, 0, 0, 0);
            }
            // Stages 0 and 3 fade in: the white overlay's alpha falls from 255 to 0. At stage 0,
            // tick 5 gives 255*10/15 = 170.
            if (stage % 3 == 0) {
                dg.fillPolygon(SCREEN_POLY, 0, SCREEN_POLY, 4, 4,
                        255 * (SPLASH_STEPS[stage] - tick) / SPLASH_STEPS[stage] << 24 | 0xffffff);
            } else if (stage == 2 || stage == 5) {
                // Stages 2 and 5 fade out: alpha rises with tick toward full white.
                dg.fillPolygon(SCREEN_POLY, 0, SCREEN_POLY, 4, 4,
                        255 * tick / SPLASH_STEPS[stage] << 24 | 0xffffff);
            }
            tick++;
            // Each stage lasts SPLASH_STEPS[stage] frames. After stage 5 the splash hands over to
            // the main menu.
            if (SPLASH_STEPS[stage] <= tick) {
                if (stage == 5) {
                    dg.fillPolygon(SCREEN_POLY, 0, SCREEN_POLY, 4, 4, -1);
                    repaint();
                    serviceRepaints();
                    // Leaving an in-game splash prepares the result menu to be rebuilt when this
                    // canvas is shown again.
                    if (midlet.inGame) {
                        prevState = 8;
                        state = 8;
                        midlet.inGame = false;
                        animating = false;
                        redraw = true;
                    }
                    if (level == null) {
                        midlet.gameCanvas = null;
                    }
                    midlet.showMainMenu();
                    clearCounters();
                    splashImg = null;
                    titleImg = null;
                } else {
                    stage++;
                    tick = 0;
                }
            }
        }
    }

    // Time ran out: show the result screen
    public void timeOut(Graphics g, DirectGraphics dg) {
        // Order matters: timeOver and the prevState marker are set before showResult builds the
        // screen, and state becomes 8 only afterwards.
        redraw = false;
        timeOver = true;
        prevState = 8;
        showResult(g, dg);
        state = 8;
    }

    // Menu shown after the last board of a world
    public void drawWorldMenu(Graphics g, DirectGraphics dg) {
        if (animating) {
            slideInWorldMenu(g, dg);
            // Any key while the menu slides in jumps tick to 19, so the slide ends on the next
            // frame.
            if (pressed) {
                tick = 19;
            }
        } else {
            g.drawImage(worldMenuImg, 0, 0, 0);
            drawSparkles(g, particles, 16, 0, 0, 96, 65, 1, 15);
            // Two overlays over the heading area fade in and out together; the alpha is in the top
            // 4 bits.
            int[] poly = {27, 69, 69, 27, 1, 1, 10, 10};
            dg.fillPolygon(poly, 0, poly, 4, 4, tick << 28);
            int[] poly2 = {15, 81, 81, 15, 10, 10, 18, 18};
            dg.fillPolygon(poly2, 0, poly2, 4, 4, tick << 28);
            // A triangle wave from 0 to 8 and back, used as the overlay alpha on the next frame.
            // animTick 6 gives 8 - |6 - 8| = 6.
            tick = 8 - Math.abs((animTick += 2) % 16 - 8);
            // Frames the icon at x 18 or 62 for selection 0 or 1.
            drawBorder(g, 18 + selection * 44 - 1, 18, 16, 14, 2, 2);
        }
    }

    // Build the world menu image and slide it in from the bottom
    public void slideInWorldMenu(Graphics g, DirectGraphics dg) {
        // The menu image is built once per entry. A new entry starts at selection 0 and marks the
        // board as fresh.
        if (redraw) {
            freshBoard = true;
            selection = 0;
            clearCounters();
            DirectGraphics menuDg = null;
            try {
                DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/sl"));
                // Skips the first image's header in "/sl" to reach the second image, using the
                // same two-shorts-per-image layout as loadPreview.
                dis.skipBytes(4);
                byte[] buf = new byte[dis.readShort()];
                dis.skipBytes(dis.readShort());
                dis.readFully(buf);
                dis.close();
                Image image = Image.createImage(buf, 0, buf.length);
                Graphics menuG;
                menuDg = direct(menuG = (worldMenuImg = Image.createImage(96, 65)).getGraphics());
                menuG.drawImage(image, 0, 0, 0);
            } catch (IOException ioe) {
            }
            // Left option uses icon cell 0, as the gallery entry does in the result menu. The
            // right option uses cell 3 while boards remain and cell 2 after the last board.
            menuDg.drawPixels(iconPixels, false, 0, 64, 18, 19, 16, 14, 0, 4444);
            if (board < 21) {
                menuDg.drawPixels(iconPixels, false, 48, 64, 62, 19, 16, 14, 0, 4444);
            } else {
                menuDg.drawPixels(iconPixels, false, 32, 64, 62, 19, 16, 14, 0, 4444);
            }
        }
        redraw = false;
        tick++;
        if (worldMenuImg != null) {
            // Slides up from y 65 to 0 over 20 frames: tick 10 gives 65 - 650/20 = 33.
            g.drawImage(worldMenuImg, 0, 65 - tick * 65 / 20, 0);
        } else {
            redraw = true;
        }
        // When the slide ends, drawWorldMenu shows the finished menu with its pulsing heading.
        if (tick >= 20) {
            animating = false;
        }
    }

    // Build and show the result screen for the current board
    public void showResult(Graphics g, DirectGraphics dg) {
        g.setClip(0, 0, 96, 65);
        g.setColor(16777215);
        g.drawLine(0, 0, 0, 96);
        g.drawLine(81, 0, 81, 96);
        g.drawLine(0, 0, 81, 0);
        // Both flags are recomputed from the level, so the menu labels match the real elapsed
        // time.
        timeOver = level.elapsedTime >= level.timeLimit * 1000;
        freshBoard = level.elapsedTime == 0L;
        // The images of other screens are dropped before a new 80x64 result image is built.
        previewImg = null;
        menuBgPixels = null;
        selectBg = null;
        menuStrip = null;
        boardImg = null;
        levelTextImg = null;
        resultImg = null;
        worldMenuImg = null;
        g.setClip(0, 0, 96, 65);
        g.setColor(0);
        // Redraws the whole time-bar column and then the current bar over it.
        dg.drawPixels(timeBarPixels, false, 0, 14, 82, 0, 14, 65, 0, 444);
        drawTimeBar(g, level.elapsedTime);
        try {
            Graphics resultG;
            // "/p" holds two images: the result background and a 131x10 text sheet.
            DirectGraphics resultDg = direct(resultG = (resultImg = Image.createImage(80, 64)).getGraphics());
            Image[] sheets = new Image[2];
            DataInputStream dis = new DataInputStream(sheets.getClass().getResourceAsStream("/p"));
            for (int i = 0; i < 2; i++) {
                byte[] buf;
                dis.readFully(buf = new byte[dis.readShort()]);
                sheets[i] = Image.createImage(buf, 0, buf.length);
            }
            dis.close();
            resultG.drawImage(sheets[0], 0, 0, 0);
            resultTextPixels = extractPixels(sheets[1], 0, 131, 131, 10, 0, 0, 0);
            sheets = null;
            if (board < 21) {
                // board number as "world-part"
                int partNumber = board % 3 + 1;
                // Each number is one digit, since boards below 21 give worlds 1..7 and parts 1..3.
                // Board 7, for example, draws "3", a dash and "2".
                int worldNumber = board / 3 + 1;
                int x = 50;
                String worldText = String.valueOf(worldNumber);
                String partText = String.valueOf(partNumber);
                // Digit d is the 3-pixel cell at x 3*d in the digit strip.
                int worldDigit = worldText.charAt(0) - '0';
                resultG.setClip(0, 0, 80, 64);
                resultDg.drawPixels(digitPixels, true, worldDigit * 3, 30, x, 1, 3, 6, 0, 4444);
                resultG.setColor(10642532);
                // The dash is two pixels long at y 4, between the two digits.
                resultG.drawLine(x + 3 + 1, 4, x + 6 - 1, 4);
                int partDigit = partText.charAt(0) - '0';
                resultDg.drawPixels(digitPixels, true, partDigit * 3, 30, x + 6 + 1, 1, 3, 6, 0, 4444);
            } else {
                // Boards from 21 on show a filled bar in place of a number.
                resultG.setColor(2097152);
                resultG.fillRect(15, 0, 60, 7);
            }
            if (!timeOver) {
                resultDg.drawPixels(resultTextPixels, true, RESULT_OFFSETS[0], 131,
                        2 + (80 - RESULT_OFFSETS[1]) / 2, 22, RESULT_OFFSETS[1], 10, 0, 4444);
            } else if (timeOver) {
                // When time ran out, two text lines are shown, each centred in 82 pixels.
                resultDg.drawPixels(resultTextPixels, true, RESULT_OFFSETS[2], 131,
                        (82 - RESULT_OFFSETS[3]) / 2 + 1, 14, RESULT_OFFSETS[3], 10, 0, 4444);
                resultDg.drawPixels(resultTextPixels, true, RESULT_OFFSETS[4], 131,
                        (82 - RESULT_OFFSETS[5]) / 2 + 1, 27, RESULT_OFFSETS[5], 10, 0, 4444);
            }
            // The icons at x 13, 33 and 53 match result menu entries 0, 1 and 2, which are framed
            // by drawResultMenu.
            resultDg.drawPixels(iconPixels, false, 16, 64, 13, 40, 16, 14, 0, 4444);
            resultDg.drawPixels(iconPixels, false, 0, 64, 33, 40, 16, 14, 0, 4444);
            resultDg.drawPixels(iconPixels, false, 32, 64, 53, 40, 16, 14, 0, 4444);
        } catch (IOException ioe) {
        }
        // With prevSelection equal to selection, the opening slide moves the current label in over
        // itself.
        prevSelection = selection;
        prevState = 8;
        redraw = false;
        // The result menu starts with its 4-frame label slide.
        animating = true;
        clearCounters();
        resultTextPixels = null;
        g.drawImage(resultImg, 1, 1, 0);
    }

    /**
     * Restarts the time reference of the current level; level must be non-null.
     */
    public static final void stampTime() {
        level.lastTime = System.currentTimeMillis();
    }

    // Board cleared: fade out and advance to the next board
    public void levelComplete(Graphics g, DirectGraphics dg) {
        // Stage 0 draws a black overlay whose alpha falls from 255 to 0 over 15 frames, stage 1
        // waits 25 frames, and at stage 2 with tick 15 the next board is set up.
        int[] poly = {1, 80, 80, 1, 1, 1, 65, 65};
        g.drawImage(offImg, 1, 1, 0);
        if (stage == 0) {
            dg.fillPolygon(poly, 0, poly, 4, 4, 255 * (COMPLETE_STEPS[0] - tick) / COMPLETE_STEPS[0] << 24 | 0);
        } else if (tick == COMPLETE_STEPS[2] && stage == 2) {
            // Board setup runs exactly once, because the stage check below moves tick past 15.
            redraw = true;
            animTick = 0;
            animating = true;
            clearCounters();
            // Completing a board moves to the next one while boards 0..20 remain. The highest
            // board reached is saved in maxLevel, which unlocks gallery pages.
            if (board <= 20) {
                board++;
                GameState.currentLevel = midlet.level = board;
                theme = board % 3;
                world = board / 3;
                if (board > XtwinsMIDlet.maxLevel) {
                    XtwinsMIDlet.maxLevel = board;  // unlock the next board
                }
            }
            // A new shuffled level is made for each following board, up to board 20.
            if (board < 21) {
                level = null;
                System.gc();
                level = new GameState(board);
                midlet.gameState = level;
                cursor = level.shuffle(GameState.board);
            }
            // Within a world, the board intro plays. startLevel resumes with the new level, and
            // its state 14 is replaced by 22.
            if (board % 3 != 0) {
                startLevel(board, level);
                state = 22;
                // The drop-in column is four tile backs stacked in a 16x64 image.
                boardImg = Image.createImage(16, 64);
                boardG = boardImg.getGraphics();
                for (int i = 0; i < 4; i++) {
                    boardG.drawImage(tileBackImg, 0, i * 16, 0);
                }
                for (int i = 0; i < 5; i++) {
                    // Columns start at -4, -3, -2, -1 and 0, so column 4 drops first and column 0
                    // four frames later.
                    columnDrop[i] = (byte) -(4 - i);
                }
            } else {
                // Reaching the first board of a new world opens the world menu with its clock at
                // zero.
                level.elapsedTime = 0L;
                freshBoard = true;
                state = 4;
            }
        }
        // Stages 0 and 1 end when tick equals their length exactly.
        if (tick == COMPLETE_STEPS[stage] && stage < 2) {
            stage++;
            tick = 0;
        }
        // tick moves by 2 up to 14 and by 1 after that (0, 2, ..., 14, 15, 16, ...), so it lands
        // exactly on 15 and 25 and the equality checks fire.
        tick += tick <= COMPLETE_STEPS[2] - 2 ? 2 : 1;
        // A key press skips straight to the board setup on the next frame.
        if (pressed) {
            tick = COMPLETE_STEPS[2];
            stage = 2;
        }
    }

    // Pulse the time bar when time is running out
    public void pulseTimeBar(DirectGraphics dg, int x, int y, int height) {
        // Restores the time-bar background below the black part, so the pulse does not build up
        // from frame to frame.
        dg.drawPixels(timeBarPixels, false, (y + height) * 14, 14, 82, y + height, 14, 65 - (y + height), 0, 4444);
        // The alpha follows a triangle wave between 0 and 8 and sits in the top 4 bits of the
        // overlay colour.
        byte alpha = (byte) (8 - Math.abs(phase++ % 16 - 8));
        // Two overlays cover the remaining bar and its foot.
        int[] poly = {x, x + 5 - 1, x + 5 - 1, x, y + height, y + height, y + 60 + 1, y + 60 + 1};
        dg.fillPolygon(poly, 0, poly, 4, 4, alpha << 28);
        int[] poly2 = {x + 1, x + 5 - 2, x + 5 - 2, x + 1, y + 60 + 1, y + 60 + 1, y + 60 + 3, y + 60 + 3};
        dg.fillPolygon(poly2, 0, poly2, 4, 4, alpha << 28);
        short[] pixel = new short[1];
        // A single pixel at (92, 64) gets the same alpha in its top 4 bits.
        pixel[0] = (short) (alpha << 12);
        dg.drawPixels(pixel, true, 0, 1, 92, 64, 1, 1, 0, 4444);
        // Keeps phase in 0..15 so it never grows without bound.
        phase %= 16;
    }

    // Intro for a new board: tiles drop in, then the board number slides by
    public void introLevel(Graphics g, DirectGraphics dg) {
        // Stage 0 drops the tiles in, stage 1 slides the caption in and clears the bar, stage 2
        // loads the tiles and pauses, and stage 3 slides the caption out and refills the bar.
        switch (stage) {
            case 0:
                // The drop ends when column 0 reaches 15. Column 0 starts lowest, so it finishes
                // last.
                if (columnDrop[0] != 15) {
                    for (int col = 0; col < 5; col++) {
                        columnDrop[col] += columnDrop[col] < 15 ? 1 : 0;
                        // y = drop*64/15 - 64 moves a column from 64 pixels above the board to 0
                        // as drop goes from 0 to 15.
                        offImgG.drawImage(boardImg, col * 16, columnDrop[col] * 4 * 16 / 15 - 64, 0);
                    }
                } else {
                    tick = 0;
                    stage = 1;
                    try {
                        DataInputStream dis = new DataInputStream(this.getClass()
                                .getResourceAsStream("/set"));
                        int count;
                        // The first short of "/set" is the caption sheet's byte length, so halving
                        // it gives the number of shorts.
                        short[] pixels = new short[count = dis.readShort() >> 1];
                        dis.skipBytes(dis.readShort());
                        // count-- fills the array from its last index down to 0, so the first
                        // short read is stored at the end.
                        while (count-- > 0) {
                            pixels[count] = dis.readShort();
                        }
                        dis.close();
                        String worldText = String.valueOf(world + 1);
                        String themeText = String.valueOf(theme + 1);
                        // Digits are counted from '1': world 3 uses cell 2 of the 9-pixel digit
                        // cells, which start at x 43 in the 114-wide sheet.
                        int worldDigit = worldText.charAt(0) - '1';
                        int themeDigit = themeText.charAt(0) - '1';
                        levelTextImg = DirectUtils.createImage(74, 10, 0);
                        levelDirect = DirectUtils.getDirectGraphics(levelTextImg.getGraphics());
                        // The caption is built in a 74x10 image from a 43-pixel word, the world
                        // digit, an 8x2 dash and the theme digit.
                        levelDirect.drawPixels(pixels, true, 0, 114, 0, 0, 43, 10, 0, 4444);
                        levelDirect.drawPixels(pixels, true, worldDigit * 9 + 43, 114, 46, 0, 9, 10, 0, 4444);
                        levelDirect.drawPixels(pixels, true, 106, 114, 56, 4, 8, 2, 0, 4444);
                        levelDirect.drawPixels(pixels, true, themeDigit * 9 + 43, 114, 65, 0, 9, 10, 0, 4444);
                    } catch (Exception ex) {
                    }
                }
                g.drawImage(offImg, 1, 1, 0);
                break;
            case 1: {
                tick++;
                g.drawImage(offImg, 1, 1, 0);
                // The caption slides down from y 1 to y 28 over 10 frames.
                dg.drawImage(levelTextImg, 1 + (80 - levelTextImg.getWidth()) / 2, 1 + tick * 54 / 20, 0, 0);
                // The black area grows 6 rows per frame and clears the 60-row bar from the top.
                int barHeight = tick * 60 / 10;
                int x = 87;
                int y = 1;
                g.setColor(0);
                g.fillRect(x, y, 5, barHeight + 2);
                g.fillRect(x + 1, y + 1, 3, barHeight + 2);
                g.drawLine(x + 2, y + 2, x + 2, barHeight + 3);
                if (tick >= 10) {
                    tick = 0;
                    stage = 2;
                }
                break;
            }
            case 2:
                // Work done once at the start of stage 2: the board's tile set is loaded and the
                // drop-in images are released.
                if (tick == 0) {
                    try {
                        tiles = null;
                        DataInputStream dis = new DataInputStream(this.getClass()
                                .getResourceAsStream("/set"));
                        dis.skipBytes(4);
                        dis.skipBytes(board % 3 << 2);
                        byte[] buf = new byte[dis.readShort()];
                        dis.skipBytes(dis.readShort());
                        dis.readFully(buf);
                        tiles = Image.createImage(buf, 0, buf.length);
                        dis.close();
                    } catch (IOException ioe) {
                    }
                    freshBoard = false;
                    levelDirect = null;
                    boardG = null;
                    boardImg = null;
                }
                // The pause lasts 10 frames; a key press ends it early.
                if (++tick < 10 && !pressed) {
                    break;
                }
                tick = 0;
                stage = 3;
                break;
            case 3: {
                // After 10 frames the intro ends, and play starts in state 2.
                if (tick >= 10) {
                    clearCounters();
                    levelTextImg = null;
                    state = 2;
                    break;
                }
                tick++;
                int barHeight = tick * 60 / 10;
                // The bar background is restored from the bottom, 6 rows per frame.
                dg.drawPixels(timeBarPixels, false, 14 * (65 - barHeight), 14, 82, 65 - barHeight, 14, barHeight, 0, 444);
                g.drawImage(offImg, 1, 1, 0);
                g.setClip(1, 1, 80, 64);
                // The caption keeps moving down from y 36 until it leaves the board.
                dg.drawImage(levelTextImg, 1 + (80 - levelTextImg.getWidth()) / 2, 1 + tick * 54 / 20 + 27 + 8, 0, 0);
                // The last frame draws the full bar and a clean board.
                if (tick == 10) {
                    drawTimeBar(g, 0L);
                    g.drawImage(offImg, 1, 1, 0);
                }
                break;
            }
            default:
                break;
        }
    }

    // Per-frame rendering, dispatched on the current state
    public void render(Graphics g) {
        DirectGraphics dg = direct(g);
        // The wait for a mismatch counts only in the play states (2, 3 and 7), so time spent in
        // menus does not turn the tiles back.
        if (mismatch && (state == 2 || state == 7 || state == 3) && ++mismatchFrames >= 25) {
            // turn the mismatched pair face down again
            mismatchFrames = 0;
            // Both tile backs are painted straight into offImg, because the model already holds
            // these tiles as state 3.
            mismatch = false;
            offImgG.drawImage(tileBackImg, flippedPair[0] % 5 * 16, flippedPair[0] / 5 * 16, 0);
            offImgG.drawImage(tileBackImg, flippedPair[1] % 5 * 16, flippedPair[1] / 5 * 16, 0);
            g.drawImage(offImg, 1, 1, 0);
        }
        // '#' exits.
        if (pressedKey != '#') {
            // One drawing method per state. After the switch, the play states also update the
            // clock.
            switch (state) {
                case 3:
                    // A flip falls through to case 2, so the cursor border is drawn in the same
                    // frame.
                    flipTile(g, dg);
                    // falls through to draw the cursor
                case 2:
                    // Returning to play from another screen redraws the full board once, because
                    // prevState is set to 2 right after.
                    if (prevState == 8) {
                        g.setClip(0, 0, 96, 65);
                        g.drawImage(offImg, 1, 1, 0);
                        redraw = true;
                    }
                    // Cell c gets a border at (c%5*16 + 1, c/5*16 + 1), offset by 1 because the
                    // board is drawn at (1, 1).
                    drawBorder(g, cursor % 5 * 16 + 1, cursor / 5 * 16 + 1, 14, 14, 2, 2);
                    prevState = 2;
                    break;
                case 4:
                    drawWorldMenu(g, dg);
                    break;
                case 5:
                    // The gallery opened from play during a game releases the play-screen images
                    // before it builds its own.
                    if (prevState == 2 && !midlet.inGame) {
                        prevState = 8;
                        menuStrip = null;
                        resultImg = null;
                        worldMenuImg = null;
                        previewImg = null;
                        resetPanel();
                    }
                    drawGallery(g);
                    break;
                case 6:
                    drawPreview(g);
                    break;
                case 7:
                    slideCursor(g, dg);
                    break;
                case 8:
                    // The result image is built only on redraw; later frames reuse resultImg.
                    if (redraw) {
                        showResult(g, dg);
                    }
                    drawResultMenu(g);
                    break;
                case 9:
                    scrollPages(g);
                    break;
                case 10:
                    drawSplash(g);
                    break;
                case 13:
                    levelComplete(g, dg);
                    break;
                // Board setup: draw the frame and the time bar, create offImg once, then draw all
                // 20 tiles.
                case 14:
                    try {
                        g.setClip(0, 0, 96, 65);
                        g.setColor(0);
                        g.fillRect(0, 0, 96, 65);
                        g.setColor(16777215);
                        g.drawLine(0, 0, 0, 96);
                        g.drawLine(81, 0, 81, 96);
                        g.drawLine(0, 0, 81, 0);
                        dg.drawPixels(timeBarPixels, false, 0, 14, 82, 0, 14, 65, 0, 444);
                        dg.drawPixels(timeBarPixels, false, 0, 14, 82, 0, 14, 65, 0, 444);
                        drawTimeBar(g, level.elapsedTime);
                        if (offImg == null) {
                            offImgG = (offImg = Image.createImage(80, 64)).getGraphics();
                            offImgDg = DirectUtils.getDirectGraphics(offImgG);
                        }
                        for (byte index = 0; index < 20; index++) {
                            // Any tile left face up without a match, such as half a pair in a
                            // saved game, is turned face down.
                            if (GameState.board.tiles[index].state == 1) {
                                GameState.board.tiles[index].state = 3;
                            }
                            drawTile(offImgDg, offImgG, 160, index, GameState.board.tiles[index].pairId,
                                    GameState.board.tiles[index].state);
                        }
                        // Normally play starts at once. A fresh start shows the result menu first.
                        if (!midlet.freshStart) {
                            g.drawImage(offImg, 1, 1, 0);
                            clearCounters();
                            System.gc();
                            state = 2;
                        } else {
                            state = 8;
                            showResult(g, dg);
                            redraw = false;
                        }
                        // freshStart applies to the first setup only.
                        midlet.freshStart = false;
                    } catch (Exception ex) {
                        // A setup failure, such as a missing level, returns to the main menu.
                        state = 0;
                        midlet.showMainMenu();
                    }
                    break;
                case 22:
                    introLevel(g, dg);
                    break;
                default:
                    break;
            }
            // The clock runs in states 1, 2, 3 and 7. State 1 never triggers the time-out.
            if (state == 2 || state == 7 || state == 3 || state == 1) {
                level.updateElapsed(System.currentTimeMillis());
                // Reaching the limit plays a sound and switches to the result screen; otherwise
                // the bar is updated.
                if (level.elapsedTime >= level.timeLimit * 1000 && state != 1) {
                    midlet.playSound(1);
                    timeOut(g, dg);
                } else {
                    drawTimeBar(g, level.elapsedTime);
                }
            }
            // The key is used up at the end of each frame, so it acts once.
            pressed = false;
        } else {
            // '#' also exits here, so the exit still happens even if the key was not handled
            // first.
            XtwinsMIDlet.exitGame();
        }
    }
}
