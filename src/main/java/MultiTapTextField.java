/*
 * Turns phone keypad presses into text by multi-tap, draws the current input mode beside the
 * field, and keeps a cursor that can be moved through word-wrapped lines. Key events enter through
 * the two handleKey methods, which dispatch to typeKey, deleteChar, moveCursor or the mode and
 * symbol helpers. Each edit changes the text buffer and the cursor offset, then reflow re-renders
 * the text into wrapped lines and calls moveCursor(0) to rebuild the cursor's line and column.
 * Multi-tap timing lives in lastKey, lastKeyTime and the static tapIndex, which resetTap clears
 * once a tap is committed. In password mode text holds the masked display while plainText holds
 * the real characters. Nearly every method is gated on MXit.customInput; without it the field
 * mostly defers to the inherited screen and a native TextBox.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Works either as a standalone edit screen (screen kind 7) or as a field inside a form (screen
 * mode 12); formField and isFormType mark the form case, where commands and layout are routed to
 * parent.
 */
public final class MultiTapTextField
  extends ContactSession
  implements CommandHandler
{
  /**
   * Labels for the input modes, indexed by mode: 0 capitalises sentence starts, 1 is upper case, 2
   * is lower case and 3 is digits, as typeKey applies them.
   */
  private static final String[] MODES = { "Abc", "ABC", "abc", "123" };
  /**
   * Per-mode label extents shared by every instance: [i][0] comes from getRightOffset and [i][1]
   * from getLeftOffsetOf for MODES[i]; null without custom input.
   */
  private static short[][] labelMetrics;
  /**
   * Text as displayed; in password mode it holds '*' for each character except, until masked, the
   * one typed last.
   */
  public StringBuffer text = new StringBuffer();
  /**
   * Real characters of a password; getText returns this instead of text when password is set.
   */
  private StringBuffer plainText = new StringBuffer("");
  /**
   * Limit checked by the key handlers before typing; insertText and setText do not check it
   * themselves.
   */
  public int maxLength;
  private static char[] keyChars;
  /**
   * Carries the current text as a message body into ContactSession.renderBody during reflow.
   */
  private ChatMessage message = new ChatMessage(App.ownContact, "");
  /**
   * Output of renderBody, rebuilt on each reflow and then wrapped into items.
   */
  private Vector segments = new Vector();
  /**
   * Number of wrapped lines, at least 1; drives the box height through getVisibleLines.
   */
  private int lineCount = 1;
  public int maxVisibleLines;
  /**
   * Cleared by edits and soft-key actions; nothing in this class sets it to true.
   */
  public boolean pristine;
  /**
   * Set by nextMode so the next letter in mode 0 is upper case; typeKey reads it only when the
   * cursor is past the second character and clears it after an upper-case insert.
   */
  private boolean forceCapital = false;
  private boolean cursorBlink;
  /**
   * When false, and MXit.lockInput is set without a hardware keyboard, handleKey(int, int) ignores
   * keys.
   */
  private boolean inputEnabled = true;
  /**
   * Time of the key event being handled, stamped at the start of handleKey(int, int) and copied
   * into lastKeyTime when a tap begins.
   */
  private long keyTime;
  /**
   * Number of blink toggles after which tickCursor masks a password again.
   */
  private static int blinksPerMask;
  /**
   * Insertion offset into text, from 0 to text.length().
   */
  private int cursor;
  private int mode;
  /**
   * Offset of the cursor within its wrapped line, computed by moveCursor.
   */
  private int cursorColumn;
  /**
   * Toggles since the last typed key; typeKey resets it so a new password character stays visible
   * for a few toggles.
   */
  private int blinkCount;
  /**
   * Time the pending multi-tap character was typed, or -1 when none is pending; a pending tap
   * hides the cursor and lets the same key cycle characters.
   */
  private long lastKeyTime = -1L;
  /**
   * Key code or game action of the previous key, compared with the next digit key to choose
   * between cycling and starting a new character.
   */
  private int lastKey = -1;
  /**
   * Position within the current key's character group; static, so shared by all instances, and -1
   * after resetTap.
   */
  private static int tapIndex;
  /**
   * Makes paintCursor draw the cursor on the next paint whatever the blink phase; cleared by that
   * paint.
   */
  private boolean forceCursor;
  private long lastBlink;
  /**
   * Widget showing MODES[mode], placed above the right end of box.
   */
  private Widget modeLabel;
  /**
   * Styled widget framing the text; its innerWidth sets the wrap width in reflow, so it must exist
   * before reflow runs.
   */
  public Widget box;
  private int cursorLine;
  private boolean password = false;
  /**
   * MIDP TextField constraint value from setFlags, passed on to the native TextBox.
   */
  private int constraints;
  private boolean formField;
  
  /**
   * Ignores its argument and builds a standalone field with screen mode 8 and kind 7.
   */
  public MultiTapTextField(int paramInt)
  {
    this(8, 7);
  }
  
  /**
   * Sets up an empty field; under custom input it caps the visible lines, starts in mode 0, sizes
   * the mode labels and puts the cursor at 0 before any layout. Example: a 320 px tall screen
   * gives 320 / 61 = 5 lines, capped to 4.
   */
  public MultiTapTextField(int screenMode, int screenKind)
  {
    super(null, null, screenMode, screenKind);
    
    // Starts with no wrapped lines; items is refilled by reflow.
    this.items.removeAllElements();
    if (MXit.customInput)
    {
      this.maxVisibleLines = Math.min(App.screenHeight / 61, 4);
      this.blinkCount = 0;
      this.mode = 0;
      // With hash or star acting as space, the first character of key 0 becomes '+'; keyChars is
      // static, so this changes it for every instance.
      if ((MXit.hashIsSpace) || (MXit.starIsSpace)) {
        keyChars[0] = '+';
      }
      setListener(this);
      layoutLabels(true);
      resetCursor(0);
    }
    // formField is assigned inside the condition. Form fields mask the message flags with 0xdff,
    // which clears bit 0x200 and any bits above 0xfff; other fields set bit 0x200.
    if (this.formField = screenMode == 12) {
      this.message.flags &= 0xdff;
    } else {
      this.message.flags |= 0x200;
    }
    if (this.formField)
    {
      // Form fields start with no size; setText lays them out once width and height are positive.
      this.width = 0;
      this.height = 0;
    }
    // Only a standalone screen of kind 7 lays out its own box here.
    if ((MXit.customInput) && (screenKind == 7)) {
      layoutForm(true);
    }
    layoutItems();
  }
  
  public final void paint(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    // The clip is saved so it can be restored after the mode label, drawn above the field and
    // possibly outside the caller's clip, has been painted against the whole screen.
    int i1 = paramGraphics.getClipX();
    int i2 = paramGraphics.getClipY();
    int i3 = paramGraphics.getClipWidth();
    int i4 = paramGraphics.getClipHeight();
    paramGraphics.setClip(0, 0, App.screenWidth, App.screenHeight);
    if (MXit.customInput)
    {
      if (isFormType())
      {
        // Form fields move the label on each paint to sit just above the box at the given
        // position, aligned to the box's right edge.
        this.modeLabel.setY(paramInt2 - this.modeLabel.height - this.box.marginTop);
        this.modeLabel.setX(paramInt1 + this.box.width - this.modeLabel.width);
      }
      this.modeLabel.paint(paramGraphics);
      paramGraphics.translate(this.modeLabel.innerX, this.modeLabel.innerY);
      // The text is shifted left by the mode's left offset from labelMetrics so its ink starts at
      // the label's inner edge.
      this.modeLabel.drawText(paramGraphics, MODES[this.mode], -labelMetrics[this.mode][1], this.modeLabel.alignTextY(this.modeLabel.innerHeight));
      paramGraphics.translate(-this.modeLabel.innerX, -this.modeLabel.innerY);
    }
    super.paint(paramGraphics, paramInt1, paramInt2);
    paramGraphics.setClip(i1, i2, i3, i4);
  }
  
  public final boolean isFormType()
  {
    return super.mode == 12;
  }
  
  /**
   * Box height in rows: the wrapped line count capped at maxVisibleLines, so 6 lines with a cap of
   * 4 give 4; 1 without custom input.
   */
  public final int getVisibleLines()
  {
    if (MXit.customInput) {
      return this.lineCount >= this.maxVisibleLines ? this.maxVisibleLines : this.lineCount;
    }
    return 1;
  }
  
  /**
   * Draws the cursor as a vertical line starting one pixel above y and reaching rowHeight + 1
   * pixels below that. It appears in the on phase of the blink only when no tap is pending, or
   * once after forceCursor. While a tap is pending the cursor stays hidden until 700 ms after the
   * key, when it is drawn and resetTap commits the character, so the next press of the same key
   * starts a new one.
   */
  public final void paintCursor(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (MXit.customInput)
    {
      paramInt2--;
      if (((this.cursorBlink) && (this.lastKeyTime == -1L)) || (this.forceCursor))
      {
        paramGraphics.setColor(getStyleValue(0, this.box));
        paramGraphics.drawLine(paramInt1, paramInt2, paramInt1, paramInt2 + this.rowHeight + 1);
        this.forceCursor = false;
      }
      else
      {
        if ((this.lastKeyTime > 0L) && (this.lastKeyTime + 700L < System.currentTimeMillis()))
        {
          paramGraphics.setColor(getStyleValue(0, this.box));
          paramGraphics.drawLine(paramInt1, paramInt2, paramInt1, paramInt2 + this.rowHeight + 1);
          resetTap();
        }
      }
    }
  }
  
  /**
   * Single-argument key entry point. Without an open hardware keyboard, CLEAR on the right soft
   * key or code 8 deletes, digit, star and hash codes go to handleDigitKey, and LEFT and RIGHT
   * move the cursor while UP and DOWN go to the inherited handler. With a keyboard open the key
   * goes to handleEditKey.
   */
  public final void handleKey(int paramInt)
  {
    if (MXit.customInput) {
      if ((!MXit.hasKeyboard) || (!MXit.keyboardOpen))
      {
        int i1;
        if (((MXit.fullScreenMode) && (App.mapKey(paramInt) == 1001) && (App.rightCommand == ScreenCommand.CLEAR)) || (Math.abs(paramInt) == 8))
        {
          deleteChar();
          App.repaint();
          return;
        }
        switch (Math.abs(paramInt))
        {
        case 35: 
        case 42: 
        case 48: 
        case 49: 
        case 50: 
        case 51: 
        case 52: 
        case 53: 
        case 54: 
        case 55: 
        case 56: 
        case 57: 
          handleDigitKey(paramInt);
          return;
        default: 
          // Game actions follow MIDP Canvas: 2 is LEFT, 5 RIGHT, 1 UP and 6 DOWN; any other action
          // returns without a repaint.
          switch (i1 = App.canvas.getGameAction(paramInt))
          {
          case 2: 
            moveCursor(-1);
            break;
          case 5: 
            moveCursor(1);
            break;
          case 1: 
          case 6: 
            super.handleKey(paramInt, i1);
            break;
          default: 
            return;
          }
          this.forceCursor = true;
          this.lastKey = i1;
          App.repaint();
          return;
        }
      }
      handleEditKey(paramInt);
      if (getItemCount() > 0) {
        App.repaint();
      }
    }
  }
  
  /**
   * Acts only when a tap is pending and more than 500 ms have passed since it was typed, treating
   * the call as a key held down. Example: key 2 typed 'a' at t=1000; a call for key 2 at t=1600
   * deletes 'a' and inserts the digit 2.
   */
  public final void handleDigitKey(int paramInt)
  {
    if (MXit.customInput) {
      if (((!MXit.hasKeyboard) || (!MXit.keyboardOpen)) && (this.lastKeyTime != -1L) && (System.currentTimeMillis() > this.lastKeyTime + 500L))
      {
        if (((MXit.fullScreenMode) && (App.mapKey(paramInt) == 1001) && (App.rightCommand == ScreenCommand.CLEAR)) || (Math.abs(paramInt) == 8))
        {
          deleteChar();
          App.repaint();
          return;
        }
        int i1 = 1;
        switch (Math.abs(paramInt))
        {
        case 42: 
          // With star as space, the space it just inserted is removed before the symbol list may
          // open; the hash case below does the same.
          if (MXit.starIsSpace) {
            removeBeforeCursor();
          }
          if (!MXit.starSwitchesMode) {
            showSymbols();
          }
          break;
        case 35: 
          if (MXit.hashIsSpace) {
            removeBeforeCursor();
          }
          if (!MXit.hashSwitchesMode) {
            showSymbols();
          }
          break;
        case 48: 
        case 49: 
        case 50: 
        case 51: 
        case 52: 
        case 53: 
        case 54: 
        case 55: 
        case 56: 
        case 57: 
          // a held number key replaces the tapped character by the digit itself
          removeBeforeCursor();
          // insertDigit does not move the cursor, so the post-increment moves it past the digit;
          // resetTap then ends the pending tap.
          insertDigit(this.cursor++, paramInt - 48);
          reflow();
          resetTap();
          break;
        default: 
          i1 = 0;
        }
        if (i1 != 0) {
          App.repaint();
        }
        this.forceCursor = true;
      }
    }
  }
  
  /**
   * Handles keys from a hardware keyboard, whose codes are characters. Space and printable codes
   * 33 to 126, plus 163, are typed directly, and in a field with the numeric constraint bit only
   * digits pass. Other codes map to send, delete, mode change or game-action navigation. Returns
   * true except when a form field gives up focus through UP or DOWN, where finishEdit returns
   * false.
   */
  private boolean handleEditKey(int paramInt)
  {
    if (MXit.customInput)
    {
      int i1 = 0;
      int i2;
      if (paramInt == 32)
      {
        insertText(" ", this.cursor);
      }
      else if ((((paramInt >= 33) && (paramInt <= 126)) || (paramInt == 163)) && (((this.constraints & 0x2) != 2) || ((paramInt >= 48) && (paramInt <= 57))))
      {
        // tapIndex 0 with a non-zero character makes typeKey insert that character as given rather
        // than look it up in keyChars.
        tapIndex = 0;
        if (this.text.length() < this.maxLength) {
          typeKey(0, (char)paramInt);
        } else {
          // At maxLength nothing is typed and code 1145 goes to App.showStatus below; 0 is passed
          // otherwise.
          i1 = 1145;
        }
        this.lastKey = paramInt;
      }
      else
      {
        switch (paramInt)
        {
        case 10: 
          handleCommand(ScreenCommand.SEND);
          break;
        case 8: 
        case -8: 
          deleteChar();
          break;
        case 52: 
          moveCursor(-1);
          break;
        case 54: 
          moveCursor(1);
          break;
        case -50: 
          nextMode();
          // Setting lastKeyTime marks a pending tap, which keeps the blinking cursor hidden for
          // 700 ms; lastKey 0 matches no digit, so the next digit starts a new character.
          this.lastKeyTime = this.keyTime;
          this.lastKey = 0;
          break;
        case 56: 
          super.handleKey(paramInt, 6);
          break;
        case 50: 
          super.handleKey(paramInt, 1);
          break;
        default: 
          switch (i2 = App.canvas.getGameAction(paramInt))
          {
          case 5: 
            moveCursor(1);
            break;
          case 2: 
            moveCursor(-1);
            break;
          case 1: 
          case 6: 
            if (!this.formField)
            {
              super.handleKey(paramInt, i2);
            }
            else
            {
              return finishEdit();
            }
            break;
          case 8: 
            // FIRE in a standalone field sends the text and empties the wrapped lines; in a form
            // it runs App.fireCommand, and only in full-screen mode.
            if (!this.formField)
            {
              handleCommand(ScreenCommand.SEND);
              this.items.removeAllElements();
              reflow();
              return true;
            }
            if (!MXit.fullScreenMode) {
              break;
            }
            if (App.fireCommand != null) {
              handleCommand(App.fireCommand);
            }
            break;
          }
          break;
        }
      }
      App.showStatus(i1, this.parent);
    }
    return true;
  }
  
  /**
   * Main key handler, given a key code and its game action. Under custom input it returns true
   * except when keys are locked or a form field gives up focus through UP or DOWN. Without custom
   * input it passes UP and DOWN to the inherited handler or to finishEdit and returns false.
   */
  public final boolean handleKey(int paramInt1, int paramInt2)
  {
    if (MXit.customInput)
    {
      int i3 = 0;
      int i1 = App.mapKey(paramInt1);
      if ((!this.inputEnabled) && (MXit.lockInput) && (!MXit.hasKeyboard)) {
        return false;
      }
      // Stamped before dispatch so typeKey and the cycling test below compare against the same
      // instant.
      this.keyTime = System.currentTimeMillis();
      if ((MXit.fullScreenMode) && (i1 == 1000))
      {
        handleCommand(App.leftCommand);
        this.pristine = false;
        return true;
      }
      if ((MXit.fullScreenMode) && (i1 == 1001))
      {
        if (App.rightCommand != ScreenCommand.CLEAR)
        {
          // In screen mode 8, OK on the right soft key just returns to the parent screen.
          if ((super.mode == 8) && (App.rightCommand == ScreenCommand.OK))
          {
            App.canvas.show(this.parent);
            return true;
          }
          handleCommand(App.rightCommand);
          return true;
        }
        deleteChar();
      }
      else if (!MXit.hasKeyboard)
      {
        // Without a hardware keyboard, keys are read as a phone keypad.
        switch (Math.abs(paramInt1))
        {
        case 8: 
          deleteChar();
          break;
        case 35: 
          // Depending on the settings, hash types a space, switches mode or does nothing; star
          // does the same but falls back to the symbol list.
          if (MXit.hashIsSpace)
          {
            if (this.text.length() < this.maxLength) {
              insertText(" ", this.cursor);
            } else {
              i3 = 1145;
            }
          }
          else if (MXit.hashSwitchesMode) {
            nextMode();
          }
          this.lastKeyTime = this.keyTime;
          this.lastKey = 0;
          break;
        case 9: 
        case 42: 
          if (MXit.starIsSpace)
          {
            if (this.text.length() < this.maxLength) {
              insertText(" ", this.cursor);
            } else {
              i3 = 1145;
            }
          }
          else if (MXit.starSwitchesMode) {
            nextMode();
          }
          else {
            showSymbols();
          }
          this.lastKeyTime = this.keyTime;
          this.lastKey = 0;
          break;
        case 10: 
        case 11: 
        case 12: 
          break;
        case 48: 
        case 49: 
        case 50: 
        case 51: 
        case 52: 
        case 53: 
        case 54: 
        case 55: 
        case 56: 
        case 57: 
          // the same key again within 700 ms cycles through its characters
          if ((paramInt1 != this.lastKey) || (this.keyTime >= this.lastKeyTime + 700L) || (this.mode == 3))
          {
            // A different key, a press after 700 ms, or digit mode starts a new character at
            // tapIndex 0.
            tapIndex = 0;
            if (this.text.length() < this.maxLength) {
              typeKey(paramInt1, '\000');
            } else {
              i3 = 1145;
            }
          }
          else
          {
            // Key 1 cycles through 42 symbols and other keys through 5 characters, wrapping round;
            // each press restarts the 700 ms window because typeKey updates lastKeyTime. Example:
            // a fourth quick press of key 2 gives tapIndex 3 and replaces 'c' with '2'. The length
            // limit is not checked here since the tapped character is replaced.
            tapIndex = (Math.abs(paramInt1) == 49 ? ++tapIndex % 42 : ++tapIndex % 5);
            removeBeforeCursor();
            typeKey(paramInt1, '\000');
          }
          this.lastKey = paramInt1;
          break;
        default: 
          switch (paramInt2)
          {
          case 5: 
            // RIGHT during a pending tap only ends the cycling: lastKey no longer matches the
            // digit, so the next press of that key starts a new character, and the cursor does not
            // move.
            if (this.keyTime < this.lastKeyTime + 700L)
            {
              tapIndex = 0;
              this.lastKey = paramInt1;
              break;
            }
            moveCursor(1);
            // Moving the cursor in a password hides the character typed last.
            if (this.password) {
              maskText();
            }
            break;
          case 2: 
            moveCursor(-1);
            if (this.password) {
              maskText();
            }
            break;
          case 1: 
          case 6: 
            if (!this.formField)
            {
              super.handleKey(paramInt1, paramInt2);
            }
            else
            {
              return finishEdit();
            }
            break;
          case 8: 
            if (!this.formField)
            {
              handleCommand(ScreenCommand.SEND);
              this.items.removeAllElements();
              return true;
            }
            if (!MXit.fullScreenMode) {
              break;
            }
            if (App.fireCommand != null) {
              handleCommand(App.fireCommand);
            }
            break;
          default: 
            // Unhandled game actions return without status or repaint.
            return true;
          }
          this.lastKey = paramInt2;
          break;
        }
      }
      else
      {
        return handleEditKey(paramInt1);
      }
      // Reached after any handled keypad or soft key: force the cursor, report status (1145 when
      // the length limit blocked a key) and repaint.
      this.forceCursor = true;
      App.showStatus(i3, this.parent);
      App.repaint();
      return true;
    }
    if ((paramInt2 == 6) || (paramInt2 == 1))
    {
      if (!this.formField)
      {
        super.handleKey(paramInt1, paramInt2);
      }
      else
      {
        return finishEdit();
      }
    }
    return false;
  }
  
  /**
   * Moves the cursor by -1, 0 or +1 text positions and recomputes cursorLine and cursorColumn by
   * walking the wrapped lines in items, whose segments start with a type character. Segments
   * tagged '\002' count one position per character after two header characters, '\017' counts 2,
   * '\t' counts 1, '\n' counts the length of WebLink.toText of the segment, and '\001' and '\003'
   * count 7. Delta 0, used by reflow, re-syncs line and column to the current offset.
   */
  private void moveCursor(int paramInt)
  {
    if (MXit.customInput)
    {
      App.resetIdle();
      // Stepping right from the end, or any move in empty text, wraps to the start through
      // resetCursor.
      if (((paramInt == 1) && (this.cursor == this.text.length())) || (this.text.length() == 0))
      {
        resetCursor(0);
        return;
      }
      // Stepping left from 0 wraps to the end, so text of length 10 gives target 10; otherwise the
      // target is cursor plus the delta.
      int i1 = (paramInt == -1) && (this.cursor == 0) ? this.text.length() : this.cursor + paramInt;
      // i2 counts text positions walked so far and i4 the column within the line being walked.
      int i2 = 0;
      int i4 = 0;
      int i5 = getItemCount();
      boolean bool = false;
      int i6 = 0;
      int i7;
      // walk the wrapped lines segment by segment until the target text position is reached
      for (i7 = 0; i7 < i5; i7++)
      {
        char[][] arrayOfChar = (char[][])this.items.elementAt(i7);
        i4 = 0;
        for (int i8 = 0; (i8 < arrayOfChar.length) && (!bool); i8++)
        {
          char[] arrayOfChar1 = arrayOfChar[i8];
          char c1 = arrayOfChar1[0];
          if (c1 == '\002')
          {
            for (int i9 = 2; i9 < arrayOfChar1.length; i9++)
            {
              if (i2 == i1)
              {
                if ((this.cursorColumn == 1) && (paramInt == -1))
                {
                  i4 = 0;
                  i7 = this.cursorLine;
                }
                if ((this.cursorColumn == 0) && (paramInt == -1) && (this.cursor > 0))
                {
                  i1++;
                  i2 = i1;
                  i4 = i1;
                }
                bool = true;
                break;
              }
              i2++;
              i4++;
              if (i2 == i1)
              {
                if ((this.cursorColumn == 1) && (paramInt == -1))
                {
                  i4 = 0;
                  i7 = this.cursorLine;
                }
                if ((this.cursorColumn == 0) && (paramInt == -1) && (this.cursor > 0))
                {
                  i1++;
                  i2 = i1;
                  i4 = Math.min(i1, i4);
                }
                bool = true;
                break;
              }
            }
          }
          else
          {
            if (c1 == '\017')
            {
              if ((i1 < 2) && (paramInt == -1))
              {
                i1 = this.text.length();
              }
              else
              {
                i2 += 2;
                i4 += 2;
              }
              if ((paramInt != 0) && (i2 > i1)) {
                i1 += paramInt * 2;
              }
              if (i2 == i1)
              {
                i1 += paramInt * 2;
                if ((paramInt > 0) && (i8 + 1 == arrayOfChar.length)) {
                  i6 = 1;
                }
              }
            }
            else if (c1 == '\t')
            {
              if ((i2 + 1 == this.text.length()) && (paramInt == 1))
              {
                paramInt = -1;
                i1 = 0;
              }
              else if ((i2 + 1 == this.text.length()) && (paramInt == 0))
              {
                paramInt = -1;
                i1 = i2;
                i2--;
              }
              else
              {
                i2++;
                i4++;
              }
              if (i2 == i1)
              {
                i1 += paramInt * 1;
                if (paramInt == -1)
                {
                  i2 = Math.max(0, i2 + 1 * paramInt);
                  i4 = Math.max(0, i4 + 1 * paramInt);
                }
                if ((paramInt > 0) && (i8 + 1 == arrayOfChar.length)) {
                  i6 = 1;
                }
              }
            }
            else if ((c1 != '\003') && (c1 != '\001'))
            {
              if (c1 == '\n')
              {
                int i9 = WebLink.toText(arrayOfChar1).length();
                if ((i1 < i2 + i9) && (paramInt == -1))
                {
                  i1 = Math.max(0, i1 - i9);
                }
                else
                {
                  i2 += i9;
                  i4 += i9;
                }
                if ((paramInt != 0) && (i2 > i1)) {
                  i1 += i9 * paramInt - paramInt;
                }
              }
            }
            else
            {
              // seven-character token segments are stepped over as a whole
              if ((i2 + 7 == this.text.length()) && (paramInt == 1))
              {
                paramInt = -1;
                i1 = 0;
              }
              else if ((i2 + 7 == this.text.length()) && (paramInt == 0))
              {
                paramInt = -1;
                i1 = i2;
                i2--;
              }
              else
              {
                i2 += 7;
                i4 += 7;
              }
              if ((i2 > i1) && (paramInt == 1)) {
                i1 += 7;
              }
              if ((i2 > i1) && (paramInt == -1))
              {
                i1 = i2 = Math.max(0, i2 - 14);
                i7--;
                break;
              }
              if ((i2 == i1) && (paramInt != -1)) {
                i1 += paramInt * 7;
              }
            }
            if (paramInt == -1)
            {
              if (i1 <= i2)
              {
                bool = true;
                break;
              }
            }
            else if ((paramInt == 1) && (i1 == i2))
            {
              bool = true;
              break;
            }
          }
        }
        // Moving right onto the position just past the end of the cursor's line carries the cursor
        // to column 0 of the next line.
        if ((i2 + 1 == i1) && (i7 == this.cursorLine) && (paramInt > 0))
        {
          i7++;
          i4 = 0;
          bool = true;
          if (i6 != 0)
          {
            i2++;
            i4++;
          }
        }
        i6 = 0;
        if (bool) {
          break;
        }
      }
      // When no segment matched, the raw target offset is used on the last line walked.
      if (bool)
      {
        this.cursor = i2;
        this.cursorLine = i7;
      }
      else
      {
        this.cursor = i1;
        this.cursorLine = (i7 - 1);
      }
      this.cursorColumn = i4;
      // Keeps the cursor line as the bottom visible row once it is below the window: cursorLine 5
      // with 4 visible lines gives topLine 2, and lines that fit give 0.
      this.topLine = Math.max(0, this.cursorLine - this.maxVisibleLines + 1);
      this.scrollOffset = this.topLine;
    }
  }
  
  /**
   * Removes the character before the cursor, then re-wraps and ends any pending tap; with empty
   * text it only clears pristine.
   */
  private void deleteChar()
  {
    if (MXit.customInput)
    {
      if (this.text.length() > 0)
      {
        removeBeforeCursor();
        if (!isFormType())
        {
          // deleting into a seven-character '#' token removes the whole token
          if ((MXit.customInput) && (this.text.length() > 0) && (this.text.charAt(Math.min(this.cursor, this.text.length() - 1)) == '#')
              && (this.cursor + 1 < this.text.length() - 1) && (this.text.charAt(this.cursor + 1) == '?')
              && (this.cursor > "#??????".length()) && (this.text.charAt(this.cursor - "#??????".length()) == '#'))
          {
            // The deleted range spans seven characters on each side of the cursor, and the cursor
            // moves back seven.
            this.text.delete(this.cursor - "#??????".length(), this.cursor + "#??????".length());
            this.cursor -= "#??????".length();
          }
        }
        reflow();
        resetTap();
        this.forceCursor = true;
      }
      this.pristine = false;
    }
  }
  
  /**
   * Rebuilds everything derived from text: segments through renderBody, wrapped lines in items at
   * the box's inner width less the scrollbar, then cursor line and column through moveCursor(0),
   * the CLEAR command, lineCount and layout. box must be non-null, since its innerWidth is read.
   */
  private void reflow()
  {
    if (MXit.customInput)
    {
      this.segments.removeAllElements();
      this.message.body = this.text.toString();
      ContactSession.renderBody(this.message.body, this.message, this.segments, !this.formField);
      this.items = wrapLines(this.segments, this.box.innerWidth - this.scrollbarWidth, this.rowHeight);
      if ((!isFormType()) && (getItemCount() == 0) && ((this.text.length() > 1) || ((this.password) && (this.plainText.length() > 1)))) {
        this.text.delete(0, this.text.length());
      }
      moveCursor(0);
      if ((MXit.customInput) && (!MXit.noClearCommand)) {
        updateClearCommand();
      }
      // A change in line count alters the box height, so a form field asks its parent to lay out
      // its items again, while a standalone field re-runs layoutForm every time.
      int i1 = Math.max(getItemCount(), 1);
      boolean bool = false;
      if (i1 != this.lineCount)
      {
        bool = true;
        this.lineCount = Math.max(1, i1);
      }
      if (!isFormType()) {
        layoutForm(true);
      } else if ((bool) && (this.parent != null)) {
        this.parent.layoutItems();
      }
      // Scrolling turns on once there are more lines than the box shows.
      this.scrollable = (this.lineCount > this.maxVisibleLines);
      this.contentHeight = this.box.height;
      App.resetIdle();
      App.repaint();
    }
  }
  
  /**
   * Keeps a CLEAR command on this field and its parent while there is text: added to both when
   * text appears, removed from both when it empties. Soft keys are refreshed only on a change, and
   * only when this is a standalone screen (kind 7), which refreshes itself, or the parent's kind
   * matches the current screen. parent must be set.
   */
  private void updateClearCommand()
  {
    boolean bool1 = (commands.contains(ScreenCommand.CLEAR)) || (this.parent.commands.contains(ScreenCommand.CLEAR));
    boolean bool2 = false;
    if ((this.text.length() == 0) && (bool1))
    {
      this.parent.removeCommand(ScreenCommand.CLEAR);
      removeCommand(ScreenCommand.CLEAR);
      bool2 = true;
    }
    else if ((this.text.length() > 0) && (!bool1))
    {
      this.parent.addCommand(ScreenCommand.CLEAR);
      addCommand(ScreenCommand.CLEAR);
      bool2 = true;
    }
    if ((bool2) && ((this.kind == 7) || (this.parent.kind == App.currentScreen().kind)))
    {
      App.canvas.updateCommands(this.kind == 7 ? this : this.parent);
      App.repaint();
    }
  }
  
  /**
   * Opens a symbol picker screen of 41 command items with ids 700 to 740, each owned by this
   * field, unless this is a form field with the numeric constraint bit. The picker's parent is the
   * form for form fields and App.textBoxScreen otherwise; any pending tap ends first.
   */
  public final void showSymbols()
  {
    if (MXit.customInput) {
      if ((!isFormType()) || ((this.constraints & 0x2) != 2))
      {
        this.inputEnabled = true;
        resetTap();
        ItemScreen symbols = new ItemScreen(this.formField ? this.parent : App.textBoxScreen, 128, 7, 76);
        
        symbols.clearItems();
        for (int i1 = 0; i1 < 41; i1++) {
          symbols.addCommandItem(i1 + 700, (short)101).owner = this;
        }
        App.canvas.show(symbols);
      }
    }
  }
  
  /**
   * Hands editing to the platform TextBox, seeded with getText (the real password when masked),
   * maxLength and the constraints; OK and CANCEL are added, this field is stored as the screen's
   * data, and the screen replaces App.textBoxScreen.
   */
  public final void openTextBox()
  {
    this.inputEnabled = true;
    this.pristine = false;
    resetTap();
    App.textBoxScreen = new ItemScreen(new TextBox(this.title, getText(), this.maxLength, this.constraints), this.parent, App.canvas, 108, 5);
    
    App.textBoxScreen.addCommand(ScreenCommand.OK);
    App.textBoxScreen.data = this;
    App.textBoxScreen.addCommand(ScreenCommand.CANCEL);
    App.canvas.show(App.textBoxScreen);
  }
  
  /**
   * Replaces the parent's commands with this field's list plus EDIT and refreshes the soft keys,
   * reversing the DONE swap made in setParent; with no parent it does nothing.
   */
  private void restoreCommands()
  {
    if (this.parent != null)
    {
      this.parent.clearCommands();
      for (int i1 = 0; i1 < this.commands.size(); i1++) {
        this.parent.addCommand((ScreenCommand)this.commands.elementAt(i1));
      }
      this.parent.addCommand(ScreenCommand.EDIT);
      App.canvas.updateCommands(this.parent);
      App.repaint();
    }
  }
  
  /**
   * Steps the mode Abc, ABC, abc, 123 and back, skipping 123 while a hardware keyboard is open;
   * e.g. mode 2 goes to 3, or to 0 with the keyboard open. forceCapital is set before the check,
   * so it is set even when constraint value 2, 3 or 5 (MIDP NUMERIC, PHONENUMBER, DECIMAL) pins
   * the mode.
   */
  private void nextMode()
  {
    if (MXit.customInput)
    {
      this.forceCapital = true;
      if ((((this.constraints & 0xFFFF) == 2) || ((this.constraints & 0xFFFF) == 3) || ((this.constraints & 0xFFFF) == 5) && ((this.constraints & 0xFFFF) != 0))) {
        return;
      }
      this.mode = (++this.mode % 4);
      if ((MXit.hasKeyboard) && (MXit.keyboardOpen) && (this.mode == 3)) {
        this.mode = 0;
      }
      resetTap();
      App.refresh();
    }
  }
  
  /**
   * Deletes the character before the cursor from text and, for a password, from plainText, moving
   * the cursor back one; at offset 0 nothing changes, and it does not reflow.
   */
  private void removeBeforeCursor()
  {
    if (MXit.customInput)
    {
      if ((this.password) && (this.plainText.length() > 0) && (this.cursor > 0)) {
        this.plainText.deleteCharAt(this.cursor - 1);
      }
      if ((this.text.length() > 0) && (this.cursor > 0)) {
        this.text = this.text.deleteCharAt(--this.cursor);
      }
    }
  }
  
  /**
   * Ends any pending multi-tap character; the -1 values are read by paintCursor and the cycling
   * test as no tap in progress.
   */
  private void resetTap()
  {
    if (MXit.customInput)
    {
      tapIndex = -1;
      this.lastKeyTime = -1L;
    }
  }
  
  /**
   * Inserts one character at the cursor and reflows. Key codes are looked up in keyChars at 47 +
   * (digit - 2) * 5 + tapIndex for digits 2 to 9, or digit * 5 + tapIndex for 0 and 1. Example:
   * key 3 with tapIndex 1 gives index 53, 'e'.
   */
  private void typeKey(int paramInt, char paramChar)
  {
    if (MXit.customInput)
    {
      // a zero character means paramInt is a number key code to be mapped through the multi-tap table
      boolean bool = paramChar == '\000';
      if (bool) {
        paramInt -= 48;
      }
      this.blinkCount = 0;
      this.lastKeyTime = this.keyTime;
      // The two characters before the cursor, or null at offsets 0 and 1; the test below reads it
      // only when the cursor is past 1.
      String str = this.cursor > 1 ? this.text.toString().substring(this.cursor - 2, this.cursor) : null;
      // Upper case in ABC mode, or in Abc mode after '. ', '? ' or '! ', at a sentence end per
      // MXit.endsSentence, on empty text, or with forceCapital past the second character. Example:
      // text 'Hi. ' with cursor 4 and one press of key 5 gives index 62, 'j', typed as 'J'.
      if ((this.mode == 1) || ((this.mode == 0) && (((this.cursor > 1) && ((str.equals(". ")) || (str.equals("? ")) || (str.equals("! ")) || (this.forceCapital))) || ((this.cursor > 0) && (MXit.endsSentence(this.text.toString().substring(0, this.cursor)))) || (this.text.length() == 0))))
      {
        paramChar = Character.toUpperCase(bool ? keyChars[(paramInt > 1 ? 47 + (paramInt - 2) * 5 + tapIndex : paramInt * 5 + tapIndex)] : paramChar);
        this.forceCapital = false;
        insertChar(this.cursor++, paramChar);
      }
      else if ((this.mode == 2) || (this.mode == 0))
      {
        if (bool) {
          paramChar = keyChars[(paramInt > 1 ? 47 + (paramInt - 2) * 5 + tapIndex : paramInt * 5 + tapIndex)];
        }
        insertChar(this.cursor++, paramChar);
      }
      else if (bool)
      {
        // Digit mode inserts the key's number itself.
        insertDigit(this.cursor++, paramInt);
      }
      else
      {
        insertChar(this.cursor++, paramChar);
      }
      reflow();
    }
  }
  
  public final String getText()
  {
    return !this.password ? this.text.toString() : this.plainText.toString();
  }
  
  /**
   * Replaces the text and puts the cursor at the end. A form field with a size but no box is laid
   * out first. For a password the value goes to plainText and text gets one '*' per character.
   * Reflow runs only when paramBoolean is set and the box exists and is cached; otherwise items
   * keep the old wrapping until the next reflow.
   */
  public final void setText(String paramString, boolean paramBoolean)
  {
    if (paramString == null) {
      paramString = "";
    }
    if ((super.mode == 12) && (this.box == null) && (this.width > 0) && (this.height > 0)) {
      layout(this.width, this.height);
    }
    if (this.password)
    {
      this.plainText = new StringBuffer();
      this.plainText.append(paramString);
      this.text = new StringBuffer();
      for (int i1 = 0; i1 < paramString.length(); i1++) {
        this.text.append('*');
      }
    }
    else
    {
      this.text = new StringBuffer(paramString);
    }
    this.cursor = this.text.length();
    if ((MXit.customInput) && (paramBoolean) && (this.box != null) && (this.box.cached)) {
      reflow();
    }
  }
  
  public final void resetCursor(int paramInt)
  {
    this.scrollOffset = 0;
    this.topLine = 0;
    this.cursorColumn = 0;
    this.cursor = 0;
    this.cursorLine = 0;
  }
  
  public final int getCursorPos()
  {
    return this.cursor;
  }
  
  public final int getCursorInLine()
  {
    return this.cursorColumn;
  }
  
  public final int getCursorLine()
  {
    return this.cursorLine;
  }
  
  public final int getLength()
  {
    return this.text.length();
  }
  
  /**
   * Inserts one character at paramInt and puts the cursor after it. For a password the real
   * character goes to plainText, the character before it in text turns into '*', and the new one
   * shows in clear until masked; spaces are dropped. Otherwise a space is dropped only in digit
   * mode. Example: password text '*b', inserting 'c' at 2 gives '**c'.
   */
  private void insertChar(int paramInt, char paramChar)
  {
    if (MXit.customInput)
    {
      if (this.password)
      {
        if (paramChar != ' ')
        {
          this.plainText.insert(paramInt, paramChar);
          if ((this.text.length() > 0) && (paramInt > 0))
          {
            this.text.deleteCharAt(paramInt - 1);
            this.text.insert(paramInt - 1, '*');
            this.text.insert(paramInt, paramChar);
          }
          else
          {
            this.text.insert(paramInt, paramChar);
          }
          this.cursor = (paramInt + 1);
        }
      }
      else if ((this.mode <= 2) || (paramChar != ' '))
      {
        this.text.insert(paramInt, paramChar);
        this.cursor = (paramInt + 1);
      }
      this.pristine = false;
      return;
    }
  }
  
  /**
   * Like insertChar for a digit: StringBuffer.insert(int, int) writes the number's decimal text,
   * one character for 0 to 9. Unlike insertChar it leaves the cursor where it is, so callers
   * advance it.
   */
  private void insertDigit(int paramInt1, int paramInt2)
  {
    if (MXit.customInput)
    {
      if (this.password)
      {
        if (paramInt2 != 32)
        {
          this.plainText.insert(paramInt1, paramInt2);
          if ((this.text.length() > 0) && (paramInt1 > 0))
          {
            this.text.deleteCharAt(paramInt1 - 1);
            this.text.insert(paramInt1 - 1, '*');
            this.text.insert(paramInt1, paramInt2);
          }
          else
          {
            this.text.insert(paramInt1, paramInt2);
          }
        }
      }
      else {
        this.text.insert(paramInt1, paramInt2);
      }
      this.pristine = false;
      return;
    }
  }
  
  /**
   * Inserts a string at paramInt and moves the cursor past it, then ends any pending tap and
   * reflows; in password mode the text is left as it is but the reflow still runs.
   */
  public final void insertText(String paramString, int paramInt)
  {
    if (MXit.customInput)
    {
      String str = paramString;
      int i1 = paramInt;
      if (!this.password)
      {
        this.text.insert(i1, str);
        this.cursor = (i1 + str.length());
      }
      this.pristine = false;
      resetTap();
      reflow();
    }
  }
  
  /**
   * A form field sends id 0 straight to its parent and retargets other commands to the parent
   * before the inherited handling. Elsewhere ids 0 and 11 first remove CLEAR from this field and
   * its parent. Without custom input nothing happens.
   */
  public final void handleCommand(ScreenCommand cmd)
  {
    if (MXit.customInput) {
      if (isFormType())
      {
        if (cmd.id == 0)
        {
          this.parent.handleCommand(cmd);
          return;
        }
        cmd.target = this.parent;
        cmd.kind = this.parent.kind;
      }
      else if ((!MXit.noClearCommand) && ((cmd.id == 0) || (cmd.id == 11)) && ((commands.contains(ScreenCommand.CLEAR)) || (this.parent.commands.contains(ScreenCommand.CLEAR))))
      {
        this.parent.removeCommand(ScreenCommand.CLEAR);
        removeCommand(ScreenCommand.CLEAR);
        App.canvas.updateCommands(this.parent);
      }
      super.handleCommand(cmd);
    }
  }
  
  /**
   * Attaching a form field copies the parent's commands into its own list, except ids 213 and 102
   * under custom input, which onCommand uses to open the TextBox and to delete, then swaps the
   * parent's EDIT for DONE; restoreCommands later puts EDIT back. Soft keys refresh if the parent
   * has the current screen's kind.
   */
  public final void setParent(ItemScreen parent)
  {
    super.setParent(parent);
    if ((this.formField) && (parent != null))
    {
      updateLayout(true);
      clearCommands();
      for (int i = 0; i < parent.commands.size(); i++)
      {
        ScreenCommand cmd;
        if ((!MXit.customInput) || ((cmd = (ScreenCommand)parent.commands.elementAt(i)).id != 213) && (cmd.id != 102)) {
          addCommand((ScreenCommand)parent.commands.elementAt(i));
        }
      }
      if (MXit.customInput)
      {
        parent.removeCommand(ScreenCommand.EDIT);
        parent.addCommand(ScreenCommand.DONE);
      }
      if (parent.kind == App.currentScreen().kind)
      {
        App.canvas.updateCommands(parent);
        App.relayout();
      }
    }
  }
  
  /**
   * Dispatches commands: 213 opens the native TextBox, 102 deletes a character, 3 shows this field
   * as a screen, and any other id goes to the parent.
   */
  public final void onCommand(ScreenCommand cmd)
  {
    if (MXit.customInput)
    {
      if (cmd.id == 213)
      {
        openTextBox();
      }
      else if (cmd.id == 102)
      {
        deleteChar();
        App.repaint();
      }
      else if (cmd.id == 3)
      {
        App.canvas.show(this);
      }
      else
      {
        this.parent.handleCommand(cmd);
      }
    }
  }
  
  /**
   * Returns the laid-out box, or a freshly resolved style before the first layout.
   */
  public final Widget getFormItem()
  {
    return this.box == null ? Palette.resolveStyle(super.mode, getItemType()) : this.box;
  }
  
  /**
   * Sizes the box to paramInt1 by paramInt2. The old font is captured before updateFont so that a
   * font change, a rowHeight still 0 or an uncached box triggers layoutItems.
   */
  public final void layout(int paramInt1, int paramInt2)
  {
    this.box = Palette.resolveStyle(super.mode, getItemType());
    Font localFont = this.box.font;
    this.box.updateFont(super.mode);
    if ((localFont != this.box.font) || (this.rowHeight == 0) || (!this.box.cached)) {
      layoutItems();
    }
    this.box.width = paramInt1;
    this.box.innerWidth = (paramInt1 - (this.box.marginLeft + this.box.marginRight));
    this.box.height = paramInt2;
    this.box.cached = false;
    this.box.update(super.mode, true);
  }
  
  /**
   * Standalone fields only: re-sizes the mode label and the box; form fields are sized through
   * layout.
   */
  public final void updateLayout(boolean paramBoolean)
  {
    if ((MXit.customInput) && (!isFormType()))
    {
      layoutLabels(paramBoolean);
      layoutForm(paramBoolean);
    }
  }
  
  private int getItemType()
  {
    return isFormType() ? 12 : 5;
  }
  
  /**
   * Fits the box to the inherited form item's width and bottom edge with height rowHeight *
   * getVisibleLines() + marginTop - marginBottom, e.g. 16 * 3 + 4 - 2 = 50. The field's own width
   * and height follow the box, and the mode label, created if missing, is placed above the box's
   * right end.
   */
  private void layoutForm(boolean paramBoolean)
  {
    if (MXit.customInput)
    {
      Widget localWidget = super.getFormItem();
      if (this.box == null) {
        this.box = Palette.resolveStyle(super.mode, getItemType());
      }
      this.box.updateFont(super.mode);
      this.box.width = localWidget.width;
      this.box.innerWidth = (this.box.width - (this.box.marginLeft + this.box.marginRight));
      this.box.height = (this.box.innerHeight = this.rowHeight * getVisibleLines() + this.box.marginTop - this.box.marginBottom);
      
      this.box.setX(localWidget.posX);
      this.box.setY(localWidget.posY + localWidget.height - this.box.height);
      this.box.cached = false;
      this.box.update(super.mode, paramBoolean);
      this.width = this.box.width;
      this.height = this.box.height;
      if (this.modeLabel == null) {
        layoutLabelsAt(true, this.mode);
      }
      this.modeLabel.setY(this.box.posY - this.modeLabel.height - this.box.marginTop - 1);
      this.modeLabel.setX(this.box.width - this.modeLabel.width - (this.modeLabel.marginLeft - this.modeLabel.marginRight));
    }
  }
  
  /**
   * Recomputes the static labelMetrics for all four modes from the label font, then sizes the
   * label for the current mode and right-aligns it to the form item's width.
   */
  private void layoutLabels(boolean paramBoolean)
  {
    if (MXit.customInput)
    {
      this.modeLabel = Palette.resolveStyle(super.mode, 6);
      for (int i1 = 0; i1 < labelMetrics.length; i1++)
      {
        labelMetrics[i1][0] = ((short)getRightOffset(this.modeLabel.font, MODES[i1]));
        labelMetrics[i1][1] = ((short)getLeftOffsetOf(this.modeLabel.font, MODES[i1]));
      }
      this.modeLabel.width = (labelMetrics[this.mode][0] + labelMetrics[this.mode][1] + this.modeLabel.marginLeft - this.modeLabel.marginRight);
      this.modeLabel.setX(getFormItem().width - this.modeLabel.width - (this.modeLabel.marginLeft - this.modeLabel.marginRight));
      this.modeLabel.height = (getBottomOffset(this.modeLabel.font) + this.modeLabel.marginTop - this.modeLabel.marginBottom);
      this.modeLabel.update(super.mode, paramBoolean);
    }
  }
  
  /**
   * Like layoutLabels but measures the font only when the label does not exist yet, then sizes and
   * right-aligns the label for the given mode; setFlags uses it after a mode change.
   */
  private void layoutLabelsAt(boolean paramBoolean, int paramInt)
  {
    if (MXit.customInput)
    {
      if (this.modeLabel == null)
      {
        this.modeLabel = Palette.resolveStyle(super.mode, 6);
        for (int i1 = 0; i1 < labelMetrics.length; i1++)
        {
          labelMetrics[i1][0] = ((short)getRightOffset(this.modeLabel.font, MODES[i1]));
          labelMetrics[i1][1] = ((short)getLeftOffsetOf(this.modeLabel.font, MODES[i1]));
        }
        this.modeLabel.height = (getBottomOffset(this.modeLabel.font) + this.modeLabel.marginTop - this.modeLabel.marginBottom);
      }
      this.modeLabel.width = (labelMetrics[paramInt][0] + labelMetrics[paramInt][1] + this.modeLabel.marginLeft - this.modeLabel.marginRight);
      this.modeLabel.setX(getFormItem().width - this.modeLabel.width - (this.modeLabel.marginLeft - this.modeLabel.marginRight));
      this.modeLabel.update(super.mode, true);
    }
  }
  
  /**
   * Ends any tap and redraws the field with the cursor shown.
   */
  public final void refresh()
  {
    if (MXit.customInput)
    {
      resetTap();
      this.forceCursor = true;
      this.invalidated = true;
      reflow();
    }
  }
  
  /**
   * Turns every character of text into '*', hiding the one typed last, then reflows and repaints;
   * plainText keeps the real value. Does nothing on empty text.
   */
  private void maskText()
  {
    if (MXit.customInput) {
      if (this.text.length() > 0)
      {
        int i1 = this.text.length();
        for (int i2 = 0; i2 < i1; i2++) {
          if (this.text.charAt(i2) != '*')
          {
            this.text.deleteCharAt(i2);
            this.text.insert(i2, '*');
          }
        }
        reflow();
        App.repaint();
      }
    }
  }
  
  /**
   * Blinks the cursor for a standalone screen, or for a form whose selected item is a button.
   * lastBlink is set 300 ms ahead and the test adds 300 more, so toggles are over 600 ms apart: a
   * toggle at t=1000 allows the next after t=1600. Every blinksPerMask toggles since the last key,
   * a password is masked again.
   */
  public final void tickCursor()
  {
    if ((MXit.customInput) && ((this.kind == 7) || ((this.parent != null) && (this.parent.getSelectedItem() != null) && (this.parent.getSelectedItem().isButton()))))
    {
      long l1 = System.currentTimeMillis();
      if (l1 > this.lastBlink + 300L)
      {
        this.lastBlink = (l1 + 300L);
        this.cursorBlink = (!this.cursorBlink);
        App.repaint();
        this.blinkCount += 1;
        if (this.blinkCount % blinksPerMask == 0)
        {
          this.blinkCount = 0;
          if (this.password) {
            maskText();
          }
        }
      }
    }
  }
  
  /**
   * Re-enables keys for the lock test in handleKey; the argument is not used.
   */
  public final void enableInput(int paramInt)
  {
    if (MXit.customInput) {
      this.inputEnabled = true;
    }
  }
  
  /**
   * Stores the constraints and, under custom input, starts in Abc mode, or in 123 mode when bit
   * 0x2 is set or bits 0x1 and 0x4 are both set (MIDP NUMERIC, PHONENUMBER, DECIMAL), resizing the
   * label if the mode changed. Bit 0x10000, MIDP PASSWORD, turns masking on; nothing here turns it
   * off.
   */
  public final void setFlags(int paramInt)
  {
    this.constraints = paramInt;
    if (MXit.customInput)
    {
      int i1 = this.mode;
      this.mode = 0;
      if (((paramInt & 0x2) == 2) || ((paramInt & 0x3) == 3) || ((paramInt & 0x5) == 5)) {
        this.mode = 3;
      }
      if (i1 != this.mode) {
        layoutLabelsAt(true, this.mode);
      }
    }
    if ((paramInt & 0x10000) == 65536) {
      this.password = true;
    }
  }
  
  public final int getFlags()
  {
    return this.constraints;
  }
  
  /**
   * Besides answering whether more than one line is wrapped, it masks a password and, when the
   * current screen's selected item is not a button, drops CLEAR and gives the parent back its
   * commands.
   */
  public final boolean hasMultipleLines()
  {
    if (this.password) {
      maskText();
    }
    if ((App.currentScreen().getSelectedItem() != null) && (!App.currentScreen().getSelectedItem().isButton()))
    {
      if (!MXit.noClearCommand) {
        removeCommand(ScreenCommand.CLEAR);
      }
      restoreCommands();
    }
    return this.lineCount > 1;
  }
  
  public final void edit()
  {
    openTextBox();
  }
  
  /**
   * Stores the size less 2 pixels each way; setText uses these to lay out a form field that has no
   * box yet.
   */
  public final void setOuterSize(int paramInt1, int paramInt2)
  {
    this.width = (paramInt1 - 2);
    this.height = (paramInt2 - 2);
  }
  
  /**
   * Leaves the field: masks a password, restores the parent's commands and returns false, which
   * the key handlers pass on as their result.
   */
  private boolean finishEdit()
  {
    if (this.password) {
      maskText();
    }
    restoreCommands();
    return false;
  }
  
  /**
   * keyChars stays null without custom input; its uses in the constructor and typeKey sit under
   * the same flag.
   */
  static
  {
    if (MXit.customInput) {
      // multi-tap characters: five for key 0, the symbols for key 1, then five per key 2 to 9
      keyChars = new char[] { ' ', '0', '*', '/', '_', '.', ',', '\'', '?', '!', '1', '"', '-', '(', ')', '@', '/', ':',
          '_', ';', '+', '&', '%', '*', '=', '<', '>', '\u00a3', '$', '\u00a5', '\u20ac', '\u00a4', '[', ']',
          '{', '}', '\\', '~', '^', '`', '\u00a1', '\u00bf', '\u00a7', '#', '|', '\u00ab', '\u00bb', 'a', 'b',
          'c', '2', ':', 'd', 'e', 'f', '3', ')', 'g', 'h', 'i', '4', '{', 'j', 'k', 'l', '5', '}', 'm', 'n',
          'o', '6', '-', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', ';', 'w', 'x', 'y', 'z', '9' };
    }
    labelMetrics = MXit.customInput ? new short[MODES.length][2] : null;
    blinksPerMask = 3;
    // Starts at -1, the value resetTap uses for no pending tap.
    tapIndex = -1;
  }
}
