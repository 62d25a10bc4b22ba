package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.MessengerSession;
import com.ralnerex.messenger.ThemeLoader;

/**
 * The "edittext" screen (1): the phone's own editor for a chat message, with the message
 * last received in the chat above it. Its commands fire at the MainCanvas, as the soft keys
 * do: 18 SEND with the text and the conversation, 29 INSERT_EMOTICON, 40 INSERT_QUICKTEXT.
 */
public final class ChatPanel extends Form implements CommandListener
{
	private final EventListener listener;
	private final Clock canvas;
	private final StringItem received;
	private final TextField input;
	private final Command sendCommand;
	private final Command emoticonCommand;
	private final Command quickTextCommand;
	private final Command cancelCommand;
	private Conversation conversation;
	private String target = "";

	public ChatPanel(EventListener listener, Clock canvas)
	{
		super("");
		this.listener = listener;
		this.canvas = canvas;

		ThemeLoader theme = ThemeLoader.getInstance();
		received = new StringItem(null, "");
		input = new TextField(theme.getTranslationOrKey("%TXT_MESSAGE%"), "", 1000, TextField.ANY);
		append(received);
		append(input);

		sendCommand = new Command(theme.getTranslationOrKey("%TXT_SEND%"), Command.OK, 1);
		emoticonCommand = new Command(theme.getTranslationOrKey("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 2);
		quickTextCommand = new Command(theme.getTranslationOrKey("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 3);
		cancelCommand = new Command(theme.getTranslationOrKey("%TXT_CANCEL%"), Command.BACK, 4);
		addCommand(sendCommand);
		addCommand(emoticonCommand);
		addCommand(quickTextCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/** Starts a new message in the conversation. */
	public final void open(Conversation conversation)
	{
		this.conversation = conversation;
		target = conversation.getName() == null ? conversation.getKey() : conversation.getName();
		setTitle(target);
		received.setText("");
		input.setString("");
	}

	/** @return the name of the chat, or the contact's id for a chat with one contact; "" before the first chat */
	public final String getTarget()
	{
		return target;
	}

	public final Conversation getConversation()
	{
		return conversation;
	}

	/** Shows a message that came in while writing. */
	public final void setText(String text)
	{
		received.setText(text);
	}

	/** Inserts an emoticon code or a quick text at the cursor. */
	public final void insert(String text)
	{
		input.insert(text, input.getCaretPosition());
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		MainCanvas screen = MessengerSession.getInstance().getDisplayManager();
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(canvas);

		if (command == emoticonCommand || command == quickTextCommand)
		{
			listener.dispatch(new ComponentEvent(screen, command == emoticonCommand ? 29 : 40, command.getLabel()));
			return;
		}

		screen.switchScreen(screen.getPreviousScreen(), false);

		if (command == sendCommand && input.size() > 0)
			listener.dispatch(new ComponentEvent(screen, 18, input.getString().replace('`', '\''), conversation));
	}
}
