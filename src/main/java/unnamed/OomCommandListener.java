/*
 * Handles two commands, matched by identity. Exit ends the application. Upgrade first asks the
 * platform to open an upgrade page carrying the theme's "device" setting, then ends the
 * application as well.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ThemeLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class OomCommandListener implements CommandListener
{
	private final Command exitCommand;
	private final Command upgradeCommand;

	OomCommandListener(Clock gameCanvas, Command exitCommand, Command upgradeCommand)
	{
		this.exitCommand = exitCommand;
		this.upgradeCommand = upgradeCommand;
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		if (cmd == exitCommand)
			AppMIDlet.getInstance().requestExit();
		else if (cmd == upgradeCommand)
		{
			try
			{
				// Any failure to open the page is ignored, so the exit below still runs.
				AppMIDlet.getInstance().platformRequest("http://get.messenger.example/index.php?&v=0.94&reason=oom&dev=" +
								ThemeLoader.getInstance().getSetting("device"));
			}
			catch (final Exception e)
			{
			}

			AppMIDlet.getInstance().requestExit();
		}
	}
}
