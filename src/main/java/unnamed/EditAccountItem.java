/*
 * A text item whose text is edited on a full-screen MIDP TextBox. show remembers the current
 * screen, builds translated Save and Cancel commands and shows the box prefilled with the current
 * text. commandAction applies a saved text, dispatches event 41 and restores the earlier screen
 * for either command. accountIndex is only stored and returned.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatNetwork;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class EditAccountItem extends WrappedTextItem implements CommandListener {

    private int accountIndex;
    private String title;
    private final FrameImage editIcon = new FrameImage("edit_acc", 1);
    private Displayable previousScreen;
    private Command saveCommand;
    private Command cancelCommand;
    private TextBox textBox;

    public EditAccountItem(String name, int accountIndex, String title, String text, EventListener eventHandler, ChatNetwork chatNetwork) {
        super(name, text, eventHandler, chatNetwork);
        this.title = title;
        this.accountIndex = accountIndex;
        setEnabled(true);
        setEditable(true);
    }

    public final void show() {
        final Display display = Display.getDisplay(AppMIDlet.getInstance());
        previousScreen = display.getCurrent();

        ThemeLoader resources = ThemeLoader.getInstance();
        saveCommand = new Command(resources.getTranslationOrKey("%TXT_SAVE%"), Command.OK, 1);
        cancelCommand = new Command(resources.getTranslationOrKey("%TXT_CANCEL%"), Command.CANCEL, 2);

        // Constraint 0 is TextField.ANY with a 100 character limit; MIDP throws
        // IllegalArgumentException if the current text is longer than that.
        textBox = new TextBox(title, getText(), 100, 0);
        textBox.addCommand(saveCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);

        display.setCurrent(textBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            String text = textBox.getString();
            // Backquotes open markup tokens in item texts built elsewhere in this code, so user
            // input has them turned into apostrophes.
            setText(text.replace('`', '\''));
            listener.dispatch(new ComponentEvent(this, 41, null));
        }

        // Runs for both commands and then drops the references, so each edit needs a fresh show
        // call.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousScreen);
        previousScreen = null;
        textBox = null;
        saveCommand = null;
        cancelCommand = null;
    }

    public final int getAccountIndex() {
        return accountIndex;
    }

    /**
     * Editable items show the edit icon; others show none.
     */
    public final void setEditable(boolean editable) {
        if (editable) {
            setIcon(editIcon);
        } else {
            setIcon((Animation) null);
        }
    }

}
