/*
 * Shows a modal error alert with localized text 0 over the current screen, then attaches a
 * CommandHandler built from this task, which can reach the midlet through getMidlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

class ErrorAlertTask implements Runnable {

	private final Display display;

	private final DotsAndBoxes midlet;

	ErrorAlertTask(DotsAndBoxes midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
	}

	public void run() {

		final String msg = Localizer.getText(0);

		Alert alert = new Alert("Error", msg, null, AlertType.ERROR);

		alert.setTimeout(Alert.FOREVER);

		// Passing the current displayable makes the display go back to it once the alert is
		// dismissed.
		display.setCurrent(alert, display.getCurrent());

		alert.setCommandListener(new CommandHandler(this));
	}

	static DotsAndBoxes getMidlet(ErrorAlertTask task) {
		return task.midlet;
	}
}
