/*
 * A titled group of CheckBoxes that acts as radio buttons, where addOption adds each box and its
 * value at the same index. Every box reports to this object, which checks only the fired box and
 * marks the field submitted. getValue returns the value at the first checked index. The validation
 * state is kept in the title label. An error label is added below the options or removed from
 * them, and then the parent lays out again.
 */
package unnamed;

import java.util.Vector;

/* Radio buttons under a title: one of the options can be chosen; its value is the field's value */
public final class ChoiceInput extends TitledForm implements FormField, EventListener
{
	private final Vector options = new Vector();
	private final Vector values = new Vector();
	private WrappedTextItem errorLabel;
	private boolean validate;
	private boolean submitted;

	public ChoiceInput(String id, String title, EventListener listener)
	{
		super(id, listener, title);
		setEnabled(false);
	}

	public final void addOption(String label, String value)
	{
		// Each box is named after the field id and the option's index, for example id_0 and id_1.
		CheckBox option = new CheckBox(name + "_" + options.size(), label, this);
		options.addElement(option);
		values.addElement(value);
		addChild(option);
	}

	/** An option was fired: it becomes the only one chosen. */
	public final void dispatch(ComponentEvent event)
	{
		for (int i = 0; i < options.size(); i++)
			((CheckBox) options.elementAt(i)).setChecked(options.elementAt(i) == event.getTarget());

		submitted = true;

		// Once the field is validated, a choice takes it out of SignupValidator's pending fields.
		if (validate)
			SignupValidator.removePending(this);
	}

	/** @return the value of the chosen option, or null */
	public final Object getValue()
	{
		for (int i = 0; i < options.size(); i++)
			if (((CheckBox) options.elementAt(i)).isChecked())
				return values.elementAt(i);

		return null;
	}

	public final void setWidth(int width)
	{
		super.setWidth(width);
		layoutChildren();
		// The field never scrolls: its height is the full content plus originY above and below.
		availableHeight = contentHeight;
		height = contentHeight + (originY << 1);
	}

	public final int getState()
	{
		return getTitleLabel().getState();
	}

	public final void setStatus(int status)
	{
		getTitleLabel().setState(status);

		// Any state other than error drops the error text.
		if (status != 1)
			setError(null);
	}

	public final void setError(String error)
	{
		if (error != null && error.length() > 0)
		{
			if (errorLabel == null)
			{
				errorLabel = new WrappedTextItem("", error, null);
				errorLabel.setEnabled(false);
				errorLabel.setTextColor(10357519);
				errorLabel.setAlignment(1);
				addChild(errorLabel);
			}
			else
				errorLabel.setText(error);
		}
		else if (errorLabel != null)
		{
			removeChild(errorLabel);
			errorLabel = null;
		}

		// Adding or removing the label changes this field's height, so the parent must lay out
		// again.
		if (getParent() != null)
			getParent().layoutChildren();
	}

	public final boolean isActive()
	{
		return validate;
	}

	public final void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	public final boolean isSubmitted()
	{
		return submitted;
	}
}
