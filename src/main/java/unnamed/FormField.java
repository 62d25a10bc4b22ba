package unnamed;

/** An input field of a form that can be validated (see SignupValidator). */
public interface FormField
{
	/** @return 0 = normal, 1 = error, 2 = ok, 3 = checking */
	int getState();

	void setStatus(int status);

	void setError(String error);

	UiContainer getParent();

	/** @return whether the field is validated */
	boolean isActive();

	void setValidate(boolean validate);

	/** @return whether a value was entered since the field was built */
	boolean isSubmitted();
}
