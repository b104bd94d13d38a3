/*
 * Closes the application through the task's MIDlet when an exit, OK or cancel command is chosen;
 * commands of any other type are ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class CommandHandler implements CommandListener {

   /**
    * Holds only the task whose MIDlet is destroyed.
    */
   private final ErrorAlertTask task;
   
   CommandHandler(ErrorAlertTask task) {
      this.task = task;
   }
   
   public void commandAction(Command c, Displayable d) {
      final int ct = c.getCommandType();
      // Any other command type leaves the display unchanged.
      if (ct == Command.EXIT || ct == Command.OK || ct == Command.CANCEL) {
         ErrorAlertTask.getMidlet(task).destroyApp(false);
      }
   }
}
