/*
 * Validates the fields of the form whose parent is named "ea_signup", setting each field's status
 * and a translated error text. validateField acts only on fields in status 0; it marks them 3,
 * then each check sets 1 with an error or 2 when it passes, except a well-formed username, which
 * stays 3 and is queued in pending while its availability is asked over the connection.
 * applyUsernameError settles that field from the reply.
 */
package unnamed;

import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;
import java.util.Vector;

public final class SignupValidator {
    private static Vector pending = new Vector();

    public static void validateField(FormField formField) {
        if (formField.getState() == 0) {
            formField.setError(null);
            formField.setStatus(3);
            UiContainer parent = formField.getParent();
            if ("ea_signup".equals(parent.toString())) {
                if ("username".equals(formField.toString())) {
                    String value = ((TextInputField) formField).getValue();
                    if (value.equals("")) {
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_USERNAME_EMPTY%"));
                        formField.setStatus(1);
                    } else if (value.indexOf('@') > 0) {
                        ((TextInputField) formField).setValue(value.substring(0, value.indexOf('@')));
                        formField.setStatus(0);
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_LOGINNAME_EMAIL%"));
                        ((TextInputField) formField).resetSubmitted(true);
                        MessengerSession.getInstance().getDisplayManager().focusWithoutValidation((UiContainer) formField, false);
                    } else if (value.length() < 5 || value.length() > 20) {
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_LOGINNAME_LENGTH%"));
                        formField.setStatus(1);
                    } else {
                        // The field stays in status 3 until applyUsernameError handles the reply;
                        // the session's pending-message list is emptied so it holds only this
                        // availability request.
                        pending.addElement(formField);
                        Vector pendingMessages = MessengerSession.getInstance().getPendingMessages();
                        pendingMessages.removeAllElements();
                        MessengerSession.getInstance().ensureConnection();
                        pendingMessages.addElement(MessengerSession.getInstance().getConnection().checkAvailability(value));
                    }
                } else if ("password".equals(formField.toString())) {
                    String password = ((TextInputField) formField).getValue();
                    if (password.length() < 6 || password.length() > 16) {
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_PASSWORD_LENGTH%"));
                        formField.setStatus(1);
                    } else {
                        formField.setStatus(2);
                    }
                } else if ("password2".equals(formField.toString())) {
                    TextInputField textInputField = (TextInputField) parent.findChild("password");
                    if (!textInputField.getValue().equals(((TextInputField) formField).getValue())) {
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_INVALID_PASSWORDS%"));
                        formField.setStatus(1);
                    } else if (textInputField.getState() != 2) {
                        formField.setStatus(0);
                    } else {
                        formField.setStatus(2);
                    }
                } else if ("email".equals(formField.toString())) {
                    if (isValidEmail(((TextInputField) formField).getValue())) {
                        formField.setStatus(2);
                    } else {
                        formField.setStatus(1);
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_INVALID_EMAIL%"));
                    }
                } else if ("gender".equals(formField.toString())) {
                    if (((ChoiceInput) formField).getValue() != null) {
                        formField.setStatus(2);
                    } else {
                        formField.setStatus(1);
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_CHOOSE_GENDER%"));
                    }
                } else if ("age".equals(formField.toString())) {
                    Integer num = null;
                    try {
                        // Any parse failure leaves num null, which the range test below treats as
                        // invalid; accepted ages are 1 to 99.
                        num = new Integer(Integer.parseInt(((TextInputField) formField).getValue()));
                    } catch (Exception e) {
                    }
                    if (num == null || num.intValue() < 1 || num.intValue() > 99) {
                        formField.setStatus(1);
                        formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_AGE_INVALID%"));
                    } else {
                        formField.setStatus(2);
                    }
                } else {
                    // Fields without a check of their own pass at once.
                    formField.setStatus(2);
                }
            }
        }
    }

    public static void clearPending() {
        // Each queued field is reset to status 0, so the next pass validates it again, then the
        // queue is emptied.
        for (int i = 0; i < pending.size(); i++) {
            ((FormField) pending.elementAt(i)).setStatus(0);
        }
        pending.removeAllElements();
    }

    public static void applyUsernameError(FormField formField, String str) {
        // Replies apply only to a username field still queued; a null reason means the name is
        // available, and any unrecognised reason is shown as taken. The field stays in the queue.
        if (pending.contains(formField) && "ea_signup".equals(formField.getParent().toString()) && "username".equals(formField.toString())) {
            if (str == null) {
                formField.setStatus(2);
            } else if (str.equals("BLACKLISTED")) {
                formField.setStatus(1);
                formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_BLACKLISTED%"));
            } else if (str.equals("LOGINNAME_INVALID")) {
                formField.setStatus(1);
                formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_LOGINNAME_INVALID%"));
            } else {
                formField.setStatus(1);
                formField.setError(ThemeLoader.getInstance().getTranslationOrKey("%TXT_USERNAMETAKEN%"));
            }
        }
    }

    /**
     * Walks visible children depth-first, validating active fields in status 0 on the way and
     * returning the first active field in status 1 or 3. A container's nested result is taken
     * before the container itself, and later siblings are still validated after a result is found,
     * since the loop never stops early.
     */
    public static UiContainer findFirstPending(UiContainer uiContainer) {
        UiContainer firstPending = null;
        Vector children = uiContainer.getChildren();
        for (int i = 0; i < children.size(); i++) {
            UiContainer child = (UiContainer) children.elementAt(i);
            if (child.isVisible()) {
                if (child.getChildren().size() > 0) {
                    UiContainer pendingInChild = findFirstPending(child);
                    if (firstPending == null) {
                        firstPending = pendingInChild;
                    }
                }
                if ((child instanceof FormField) && ((FormField) child).isActive()) {
                    switch (((FormField) child).getState()) {
                        case 0:
                            validateField((FormField) child);
                            int state = ((FormField) child).getState();
                            if ((state == 1 || state == 3) && firstPending == null) {
                                firstPending = child;
                                break;
                            } else {
                                break;
                            }
                        case 1:
                        case 3:
                            if (firstPending == null) {
                                firstPending = child;
                                break;
                            } else {
                                continue;
                            }
                    }
                }
            }
        }
        return firstPending;
    }

    public static void removePending(FormField formField) {
        // Dropping the field from the queue means a late availability reply for it is ignored, and
        // status 0 lets it be validated afresh.
        pending.removeElement(formField);
        formField.setStatus(0);
    }

    public static boolean isValidEmail(String email) {
        // Rejects null, texts shorter than 5 or of 100 or more characters, any listed symbol, a
        // double dot, and a space anywhere but the ends, which trim removes first.
        if (email != null && email.length() >= 5 && email.length() < 100 && -1 == email.indexOf('!') && -1 == email.indexOf('#') && -1 == email.indexOf('*') && -1 == email.indexOf('/') && -1 == email.indexOf('}') && -1 == email.indexOf('{') && -1 == email.indexOf(']') && -1 == email.indexOf('[') && -1 == email.indexOf('%') && -1 == email.indexOf('`') && -1 == email.indexOf('$') && -1 == email.indexOf('=') && -1 == email.indexOf('(') && -1 == email.indexOf(')') && -1 == email.indexOf('^') && -1 == email.indexOf('\\') && -1 == email.indexOf(',') && -1 == email.indexOf("..") && -1 == email.trim().indexOf(' ')) {
            int at = email.indexOf('@');
            // Exactly one '@', neither first nor last and with no dot beside it, and no dot at
            // either end of the text.
            if (at > 0 && -1 == email.indexOf('@', at + 1) && email.charAt(0) != '.' && email.charAt(email.length() - 1) != '.' && at < email.length() - 1 && email.charAt(at + 1) != '.' && email.charAt(at - 1) != '.') {
                int dot = email.indexOf('.', at + 2 > email.length() - 4 ? at + 2 : email.length() - 4);
                if (-1 != dot && dot < email.length() - 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
