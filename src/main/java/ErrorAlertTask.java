import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

class ErrorAlertTask implements Runnable {

	private final Display dis;

	private final DotsAndBoxes m;

	ErrorAlertTask(DotsAndBoxes m, Display dis) {
		this.m = m;
		this.dis = dis;
	}

	public void run() {

		final String msg = Localizer.getText(0);

		Alert alert = new Alert("Error", msg, null, AlertType.ERROR);

		alert.setTimeout(Alert.FOREVER);

		dis.setCurrent(alert, dis.getCurrent());

		alert.setCommandListener(new CommandHandler(this));
	}

	static DotsAndBoxes getMidlet(ErrorAlertTask task) {
		return task.m;
	}
}
