package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A labelled input line with an optional hint below it. Editing happens in a full-screen TextBox
 * that replaces the current screen and gives it back on OK or Cancel.
 */
public class TextInputField extends StyledPanel implements FormField, CommandListener
{
	protected ActionItem valueField;
	private WrappedTextItem label, hintLabel;
	private String value;
	private Command okCommand, cancelCommand;
	private Object data;
	private boolean enabled, active, submitted;
	private TextBox textBox;
	private Displayable previousScreen;
	private int inputFlags;
	// default maximum length is 100 chars
	private int maxLength = 100;

	private String placeholder;
	private boolean passwordMode = false;

	public TextInputField(String id, String label, String value, EventListener listener)
	{
		super(id, listener);

		this.enabled = true;
		submitted = false;

		this.value = "";

		// make container focusable, so we receive the key input
		setEnabled(true);
		scrollable = false;
		x = 0;
		originY = 2;

		this.label = new WrappedTextItem("", label, null);
		this.label.setEnabled(false);
		this.label.setTextColor(6710886);
		this.label.setAlignment(1);
		this.label.indent = 4;
		addChild(this.label);

		valueField = new ActionItem("", value, null);
		valueField.setEnabled(false);
		addChild(valueField);

		// Runs after the children exist because setValue uses valueField. It also dispatches a
		// change event during construction.
		setValue(value);
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String value)
	{
		this.value = value;

		// While validation is active, any new value removes this field from the validator's
		// pending list.
		if (active)
			SignupValidator.removePending(this);

		if (value != null && value.length() > 0)
		{
			valueField.setTextColor(0);
			valueField.setFocusColor(0);
			valueField.setAlignment(0);

			if (passwordMode)
			{
				// One star per character: "abc" shows as "***". The value itself keeps the real
				// text.
				final char[] star = new char[value.length()];

				for (int i = 0; i < star.length; i ++)
					star[i] = '*';

				valueField.setText(new String(star));
			}
			else
				valueField.setText(value);
		}
		else if (placeholder != null && placeholder.length() > 0)
		{
			// The placeholder is only shown, in grey; value stays null or empty.
			valueField.setTextColor(10066329);
			valueField.setFocusColor(10066329);
			valueField.setAlignment(0);
			valueField.setText(placeholder);
		}
		else
			valueField.setText("");

		// layout parent, if present
		if (getParent() != null)
			getParent().layoutChildren();

		// Sent on every call, even when the value is unchanged, as from setPasswordMode or
		// setPlaceholder.
		listener.dispatch(new ComponentEvent(this, 1, null));
	}

	/**
	* Set the hint text shown below the field; null or empty removes it
	* @param label new hint text
	*/
	public final void setError(String label)
	{
		// The hint label is created on the first non-empty text, reused after that, and removed on
		// null or empty.
		if (label != null && label.length() > 0)
		{
			if (hintLabel == null)
			{
				hintLabel = new WrappedTextItem("", label, listener);
				hintLabel.setEnabled(false);
				hintLabel.setTextColor(10357519);
				hintLabel.setAlignment(1);
				hintLabel.indent = 4;
				addChild(hintLabel);
			}
			else
				hintLabel.setText(label);

			if (getParent() != null)
				getParent().layoutChildren();
		}
		else if (hintLabel != null)
		{
			removeChild(hintLabel);
			hintLabel = null;

			if (getParent() != null)
				getParent().layoutChildren();
		}
	}

	/**
	* Set component's label; can be null
	* @param label the new label or null to not change the label
	*/
	public final void setLabel(String label)
	{
		if (label != null)
			this.label.setText(label);
	}

	public void setWidth(int width)
	{
		super.setWidth(width);

		layoutChildren();

		// The height reaches the bottom of the last child (the hint if present) plus 2, then 4
		// more.
		if (hintLabel != null)
			availableHeight = hintLabel.y + hintLabel.height + 2;
		else
			availableHeight = valueField.y + valueField.height + 2;

		height = availableHeight + 4;
	}

	public final void setPasswordMode(boolean passwordMode)
	{
		this.passwordMode = passwordMode;
		setValue(value);
	}

	public void handlePointer(int pointerX, int pointerY, int type)
	{
		if (type != 3)
			return;

		// open edit window
		handleKey(-1, 8);

		// Event type 2 is sent after the editor has been shown.
		if (listener != null)
			listener.dispatch(new ComponentEvent(this, 2, null));
	}

	/** 
	* Open a text box to edit the value on the select key or a numeric key.
	*/
	protected boolean handleKey(int keyCode, int gameAction)
	{
		// Not editable: the key is consumed and no editor opens.
		if (!enabled)
			return true;

		// only the select key or digits open the editor
		if (gameAction != 8 && (keyCode < '0' || keyCode > '9'))
			return true;

		Display display = Display.getDisplay(AppMIDlet.getInstance());

		// so we can restore it later
		previousScreen = display.getCurrent();

		ThemeLoader theme = ThemeLoader.getInstance();
		okCommand = new Command(theme.getTranslationOrKey("%TXT_OK%"), Command.OK, 1);
		cancelCommand = new Command(theme.getTranslationOrKey("%TXT_CANCEL%"), Command.CANCEL, 2);

		// The flag is added to inputFlags and stays there until setInputFlags replaces them.
		if (passwordMode)
			inputFlags |= TextField.PASSWORD;

		String value = this.value;

		// don't prefill a masked or placeholder value
		if (this.value != null && (
			this.value.equals("********") ||
			this.value.equals(ThemeLoader.getInstance().getTranslationOrKey("%TXT_CLICKHERE_PM%"))))
			value = "";

		// TextBox throws IllegalArgumentException when maxLength is zero or less, or the prefilled
		// value is longer than maxLength.
		textBox = new TextBox(label.getText(), value, maxLength, inputFlags);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
		// previousScreen is restored in commandAction.
		display.setCurrent(textBox);

		return false;
	}

	protected void paint(Graphics g)
	{
		// Copies the container's auto-scroll setting to the value line before every paint.
		valueField.setAutoScroll(isAutoScroll());
		super.paint(g);
	}

	public void commandAction(Command cmd, Displayable displayable)
	{
		final Display display = Display.getDisplay(AppMIDlet.getInstance());

		// Only OK stores the text; Cancel leaves the value unchanged.
		if (cmd == okCommand)
		{
			String value = textBox.getString();

			// Password text is stored exactly as typed.
			if (passwordMode)
				setValue(value);
			else
				// replace backticks with apostrophes
				setValue(value.replace('`', '\''));

			// Stays true until resetSubmitted clears it, whatever argument that is given.
			submitted = true;
		}

		// restore the previous screen
		display.setCurrent(previousScreen);
		// Both references are dropped, so the next edit builds fresh commands and a fresh TextBox.
		previousScreen = null;

		textBox = null;
		okCommand = cancelCommand = null;
	}

	/**
	 * @return the value field
	 */
	public final ActionItem getValueField()
	{
		return valueField;
	}

	public final int getState()
	{
		return label.getState();
	}

	/**
	 * Status 1 shows the error icon and marks the field invalid, keeping any hint. Every other
	 * status clears the invalid flag and the hint; 2 and 3 set their icons, and any other value
	 * removes the icon.
	 */
	public final void setStatus(int status)
	{
		label.setState(status);

		if (status == 1)
		{
			// show error icon and mark the field invalid
			valueField.setIcon(new FrameImage("input_notok", 1));
			setInvalid(true);
		}
		else if (status == 2)
		{
			// show checkmark icon
			setInvalid(false);
			setError(null);
			valueField.setIcon(new FrameImage("input-ok", 1));
		}
		else if (status == 3)
		{
			setInvalid(false);
			setError(null);
			valueField.setIcon(new FrameImage("spinner_s", 7));
		}
		else
		{
			setInvalid(false);
			setError(null);
			valueField.setIcon(null);
		}
	}

	public final Object getData()
	{
		return data;
	}

	public final void setData(Object data)
	{
		this.data = data;
	}

	/**
	 * @return the enabled
	 */
	public final boolean isEditable()
	{
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public final void setEditable(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * @param inputFlags the inputFlags to set
	 */
	public final void setInputFlags(int inputFlags)
	{
		this.inputFlags = inputFlags;
	}

	/**
	 * @return the active state
	 */
	public final boolean isActive()
	{
		return active;
	}

	/**
	 * @param active sets active state
	 */
	public final void setValidate(boolean active)
	{
		this.active = active;
	}

	/**
	 * Set placeholder text which will appear in field
	 * if its value is empty
	 * @param text the placeholder text
	 */
	public final void setPlaceholder(String text)
	{
		placeholder = text;
		setValue(this.value);
	}

	/**
	 * @return the submitted
	 */
	public final boolean isSubmitted()
	{
		return submitted;
	}

	public final void resetSubmitted(boolean reset)
	{
		submitted = false;
	}

	/**
	* Set maximum number of characters
	* @param maxLength maximum length
	*/
	public final void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}
}
