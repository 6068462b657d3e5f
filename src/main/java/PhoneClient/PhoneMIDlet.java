/*
 * Runs a document-viewer client on a phone: the user picks files from server-side lists and views
 * them as text pages, sheets, single images or slide sequences, and can share an item by text
 * message. UI events arrive in commandAction, which mostly writes byte task codes into taskQueue
 * instead of doing work itself. The worker thread started in startApp drains that queue in run(),
 * logs in through the client when a task needs the network, performs the task and maps failure
 * response codes to alerts or retries. Screens return through a shared stack
 * (pushScreen/popScreen), and settings persist in a record store written and read in a fixed field
 * order.
 */
package PhoneClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Theme;
import unnamed.TextViewer;
import unnamed.ImageViewer;
import unnamed.TextPage;
import unnamed.MenuEntry;
import unnamed.TextWrapper;
import unnamed.PendingTask;
import unnamed.SplashCanvas;
import unnamed.AppHost;
import unnamed.ConnectingTask;
import unnamed.ServerClient;
import unnamed.ByteRingBuffer;

/**
 * The instance is both the listener for every screen it builds and the Runnable body of the worker
 * thread, so UI state fields are touched from both the event thread and the worker.
 */
public class PhoneMIDlet extends MIDlet
  implements CommandListener, Runnable
{
  /**
   * Read from and written to the settings record, and offered as the default of the share form's
   * "required" choice.
   */
  private boolean secureConnection;
  /**
   * Starts true and is cleared only after opening a text-message connection fails; it is persisted
   * and reported to the server as hasWMA.
   */
  private boolean wmaSupported = true;
  /**
   * Keeps startApp's setup block to one run; run() clears it once the worker starts, so resuming
   * after a pause does not rebuild screens.
   */
  private boolean firstRun = true;
  public boolean demoMode;
  public boolean isMpp;
  public boolean notNokia = true;
  public boolean isBlackBerry = false;

  private Command reloadCommand;
  public Command exitCommand;
  private Command selectCommand;
  private Command backCommand;
  public Command nextCommand;

  private Command setupCommand;
  private Command okCommand;
  public Command viewCommand;
  private Command helpCommand;
  public Command cancelCommand;

  public Command sendCommand;

  /**
   * Queue of task codes consumed only by run(): 1 list, 2 page, 3 sheet, 4 image, 5 slide, 6
   * logout, 7 exit, 8 device info, 9 save, 10 send, 11 share form, 12 setup, 13 zoom, 14 main
   * menu.
   */
  public ByteRingBuffer taskQueue	= new ByteRingBuffer(4);
  /**
   * Delayed startup or scheduled task; help, setup and cancelPending cancel it, and cancelPending
   * replays its code into the queue.
   */
  public PendingTask pendingTask;
  public Timer timer = new Timer();
  public Display display;
  /**
   * Index 0 is the top-level list (with Exit) and index 1 the folder list (with Back); run() and
   * commandAction choose between them by whether currentFolder is null.
   */
  public List[] lists = new List[2];
  public List sheetList;
  public List menuList;
  public Form setupForm;
  public ImageViewer slideView;
  public SplashCanvas homeScreen;
  public TextPage textView;
  public TextViewer docView;

  public TextField phoneField;
  public TextField passwordField;
  public TextField countryField;
  public ChoiceGroup textSizeGroup;
  public ChoiceGroup prefetchGroup;
  public ChoiceGroup secureGroup;

  /**
   * Parallel to lists: items[i][n] is the entry behind row n of lists[i], so row indexes are used
   * directly as array indexes.
   */
  public MenuEntry[][] items = new MenuEntry[2][];

  /**
   * Non-null only while a folder is open; it also selects lists[1] and is passed to the client on
   * every fetch. lastFolder lets re-opening the same folder reuse lists[1] without refetching.
   */
  private String currentFolder;
  private String lastFolder;
  private String homeDir;

  private Alert alert;
  /**
   * Screens to return to; popScreen falls back to lists[0] when it is empty.
   */
  private Stack screenStack = new Stack();
  /**
   * Icons keyed by lower-case file extension, looked up in refreshList; extensions whose image
   * failed to load are simply absent.
   */
  public Hashtable iconsByExtension = new Hashtable(12);
  /**
   * The thread running run(); replacing it makes the previous loop end at its next isWorkerThread
   * check.
   */
  public Thread worker = null;

  private String phoneNumber;
  private String selectedName;
  public int fileType;
  private String selectedItemName;

  private Image pageIcon;
  private Image sheetIcon;
  private Image slideIcon;

  public ServerClient client = null;

  public String configuration;
  public String profiles;
  public String locale;
  public String platform;

  private String savedPhone;
  private String countryCode;
  private String password;
  private boolean largeText;
  private boolean prefetchText = true;
  private boolean prefetchSlides = true;

  public int screenWidth;
  public int screenHeight;

  public int fontSize;

  /**
   * Builds icons, detects the platform and creates the commands and the two file lists plus the
   * sheet list; no screen is shown until startApp.
   */
  public PhoneMIDlet()
  {

    String[] extensions = { "doc","wpd","txt","pdf","xls","qpw","csv","dir","ppt","shw","png","jpg" };
    // Each extension icon has its own try so one missing image skips only that entry, while the
    // three item icons share the outer try and a failure there leaves the later ones null.
    try
    {
      // Load icons for the known file types.
      for (int idx=0; idx < extensions.length; idx++)
      {
        try
        {
          iconsByExtension.put(extensions[idx], Image.createImage("/PhoneClient/"+extensions[idx]+".png"));
        }
        catch (IOException ioe) { }
      }
      // Load the others.
      sheetIcon = Image.createImage("/PhoneClient/sheet.png");
      slideIcon = Image.createImage("/PhoneClient/slide.png");
      pageIcon = Image.createImage("/PhoneClient/page.png");
    }
    catch (IOException ioe) { }

    // Demo mode is on whenever the application descriptor defines this property, and then fixed
    // values replace the system properties.
    demoMode = getAppProperty("FoneFolio-Demo") != null;
    if (!demoMode)
    {
      configuration = System.getProperty("microedition.configuration");
      profiles = System.getProperty("microedition.profiles");
      locale = System.getProperty("microedition.locale");
      platform = System.getProperty("microedition.platform");
      // When no profile string is reported but the HTTPS connection class loads, the device is
      // treated as MIDP-2.0.
      if (profiles == null && isClassAvailable("javax.microedition.io.HttpsConnection"))
        profiles = "MIDP-2.0";
    }
    else
    {
      configuration = "CLDC-1.0";
      profiles = "MIDP-1.0";
      locale = "en-US";
      platform = "Microemulator";
    }
    if(platform != null)
    {
      if(platform.indexOf("Nokia") != -1)
        notNokia = false;
      else if(platform.startsWith("RIM"))	// Detect BlackBerry.
      {
        // A platform string starting with "RIM" sets isBlackBerry and is replaced by a fixed
        // string, so the real model name is not kept.
        isBlackBerry = true;
        StringBuffer buffer = new StringBuffer("BlackBerry");
        buffer.append("Unknown");
        platform = buffer.toString();
      }
      else if(platform.equals("MPP"))
        isMpp = true;
    }

    AppHost.init(this);


    exitCommand = new Command("Exit", Command.EXIT, 0);
    reloadCommand = new Command("Reload", Command.SCREEN, 3);
    selectCommand = new Command("Select", Command.SCREEN, 1);
    nextCommand = new Command("Next", Command.SCREEN, 1);
    setupCommand = new Command("Setup", Command.CANCEL, 1);
    backCommand = new Command("Back", Command.BACK, 0);
    okCommand = new Command("OK", Command.OK, 1);
    viewCommand = new Command("View", Command.ITEM, 1);
    helpCommand = new Command("Help", Command.HELP, 1);
    cancelCommand = new Command("Cancel", Command.STOP, 1);
    sendCommand = new Command("Send", Command.SCREEN, 2);

    lists[0] = new List("File List", List.IMPLICIT);
    lists[0].addCommand(exitCommand);
    lists[0].addCommand(reloadCommand);
    lists[0].addCommand(sendCommand);

    // On that platform no Select command is added to the lists; selection then comes only through
    // List.SELECT_COMMAND.
    if(!isBlackBerry)
    	lists[0].addCommand(selectCommand);

    lists[0].setCommandListener(this);
    lists[1] = new List("File List", List.IMPLICIT);
    lists[1].addCommand(backCommand);
    lists[1].addCommand(reloadCommand);
    lists[1].addCommand(sendCommand);
    if(!isBlackBerry)
    	lists[1].addCommand(selectCommand);

    lists[1].setCommandListener(this);
    sheetList = new List("Pick sheet", List.IMPLICIT);
    sheetList.addCommand(backCommand);

    if(!isBlackBerry)
    	sheetList.addCommand(selectCommand);

    sheetList.setCommandListener(this);
  }


  /**
   * Only the first call does work: it loads or defaults settings, shows the splash screen,
   * schedules the first task and starts the worker thread.
   */
  public void startApp()
  {
    if (firstRun)
    {
      if (demoMode || isMpp)
        setDefaults();
      else
        loadSettings();
      fontSize = largeText ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
      String empty = "";
      // setDefaults leaves all three credentials as empty strings, so this turns demo mode on;
      // loadSettings leaves them null when nothing is stored, which does not match here.
      if (empty.equals(countryCode) && empty.equals(password) && empty.equals(savedPhone))
      {
        demoMode = true;
      }
      int delay, taskId;
      // No saved phone, or an empty one on a non-MPP device, shows the main menu after 1000 ms;
      // otherwise the file list is fetched after 3000 ms. For example, a stored phone "5551234"
      // gives task 1 with a 3000 ms delay.
      if (savedPhone == null || (empty.equals(savedPhone) && !isMpp))
      {
        delay = 1000;
        taskId = 14;			// Show the main menu.
      }
      else
      {
        delay = 3000;
        taskId = 1;				// Fetch the file list.
      }
      // The splash and startup delay run through this timer task, so help or setup pressed during
      // the delay can cancel it.
      pendingTask = new PendingTask(this, (byte)(taskId));

      display = Display.getDisplay(this);
      homeScreen = new SplashCanvas(this);
      homeScreen.addCommand(helpCommand);
      homeScreen.addCommand(setupCommand);
      homeScreen.setCommandListener(this);
      display.setCurrent(homeScreen);

      // Timer first, then the worker: the pending task is what places the first code where run()
      // will see it.
      timer.schedule(pendingTask, delay);            	// Start the pending task.
      // run() creates the client and clears firstRun, so this thread must start before any network
      // task is processed.
      worker = new Thread(this);	         		    // Create new thread for web-connections.
      worker.start(); 									// Start the worker thread.
    }
  }

  public void pauseApp()
  {
    notifyPaused();
  }

  /**
   * An unconditional destroy queues logout and exit and waits up to five seconds for the worker; a
   * conditional request is always refused by throwing.
   */
  public void destroyApp(boolean unconditional)
				       	throws MIDletStateChangeException
  {
    if (unconditional)
    {
      reset(unconditional);
      notifyDestroyed();
    }
    else
    {
      throw new MIDletStateChangeException();
    }
  }


  /**
   * Dispatches on the pair of screen and command; branches are tested in order, so the
   * screen-specific ones must stay ahead of the generic next, back, OK and cancel handling.
   */
  public void commandAction(Command command, Displayable screen)
  {
    if (screen == menuList && (command == List.SELECT_COMMAND || command == selectCommand))
    {
      int selectedIndex = menuList.getSelectedIndex();
      // Row 0 is "Try demo": it returns to the previous screen, sets demo defaults, then queues
      // save before list fetch so the worker's credentials are updated first.
      if (selectedIndex == 0)
      {
        demoMode = true;
        display.setCurrent(popScreen());
        setDefaults();
        taskQueue.write((byte)(9));   		// Save data.
        taskQueue.write((byte)(1)); 		// Fetch list.
        menuList = null;
      }
      else if (selectedIndex == 1)
      {
        alert = new Alert("Notice", "You should only enter account information if you have a paid subscription.", null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        // Attaching commands lets the notice wait for OK or Back; if that raises
        // IllegalStateException, setup is scheduled to appear after one second instead.
        try
        {
          alert.addCommand(backCommand);
          alert.addCommand(okCommand);
          alert.setCommandListener(this);
        }
        catch (IllegalStateException ise)
        {
          scheduleTask((byte)12, 1000);		// Show setup later.
        }
        display.setCurrent(alert);
      }
    }
    else if ((screen == lists[0] || screen == lists[1]) && command == reloadCommand)
    {
      taskQueue.write((byte)(1)); 		// Fetch list.
    }
    else if ((screen == lists[0] || screen == lists[1]) &&
             (command == List.SELECT_COMMAND || command == selectCommand) )
    {
      // Any screen other than lists[0] is treated as the folder list.
      int listIdx = screen == lists[0] ? 0 : 1;

      if (lists[listIdx].size() == 0)
        taskQueue.write((byte)(1));	// Fetch list.
      else
      {
        pushScreen(screen);
        selectedItemName = null;
        // Reads items and list text at the same selected index, relying on refreshList keeping
        // rows and items aligned.
        MenuEntry item = items[listIdx][lists[listIdx].getSelectedIndex()];
        selectedName = lists[listIdx].getString(lists[listIdx].getSelectedIndex());
        fileType = MenuEntry.kindOf(item.remoteName);
        switch (fileType)
        {
          case 0:			// Pages.
          case 1:			// Sheets.
          case 3:			// Slides.
            showItems(fileType, item);
            break;
          case 2:			// Single image.
            taskQueue.write((byte)(4));		// Show image.
            break;
          case 4:			// Folder.
            currentFolder = item.remoteName;      	// Save current folder path.
            // Re-entering the folder that was fetched last reuses lists[1] as is; a different
            // folder is fetched and then remembered in lastFolder.
            if (currentFolder.equals(lastFolder))        		// Check if this is last folder.
            {
              display.setCurrent(lists[1]);            	// Use same static list(folder) screen.
            }
            else
            {
              taskQueue.write((byte)(1));       	// Fetch items in folder.
              lastFolder = currentFolder;
            }
          break;
          default:
            taskQueue.write((byte)(2));		// Show page.
            break;
        }
      }
    }
    else if (screen == sheetList && (command == List.SELECT_COMMAND || command == selectCommand) )
    {
      // The chosen sub-item name is what the fetch tasks pass to the client; fileType still holds
      // the kind chosen in the file list.
      pushScreen(screen);
      selectedItemName = sheetList.getString(sheetList.getSelectedIndex());
      switch (fileType)
      {
        case 1:
          taskQueue.write((byte)(3));		// Show sheet.
          break;
        case 3:
          taskQueue.write((byte)(5));		// Show slide.
          break;
        default:
          taskQueue.write((byte)(2));	// Show page.
          break;
      }
    }
    else if (command == sendCommand)
    {
      // Share works on the selected file row, so an empty list triggers a fetch instead; folders
      // are refused before the share form is built.
      int listIdx = screen == lists[0] ? 0 : 1;
      if (lists[listIdx].size() == 0)
        taskQueue.write((byte)(1));	// Fetch list.
      else
      {
        pushScreen(screen);            		// Add current screen to stack.
        fileType = MenuEntry.kindOf( items[listIdx][lists[listIdx].getSelectedIndex()].remoteName ); // Save file type.
        if (fileType == 4)            // Check if requesting a folder.
        {
          showAlert("Warning", "Can't send a folder.\nPlease send items individually.", AlertType.WARNING);
        }
        else
        {
          taskQueue.write((byte)(11));		// Show the share form.
        }
      }
    }
    else if (screen == docView && command == viewCommand)
    {
      String text = docView.getLink();
      if (text != null)
      {
        pushScreen(screen);
        showText(text);					    // Show selected text page.
      }
    }
    else if (command == nextCommand)
    {
      // Next steps through sheetList, which holds the pages or slides of the opened item.
      int selectedIndex = sheetList.getSelectedIndex();	// Get currently selected index.
      if (selectedIndex < sheetList.size() - 1)           	// Check if there are more items.
      {
        // Ignored while tasks are queued, so repeated presses cannot stack several fetches.
        if (taskQueue.isEmpty())          			  	// Check if no other tasks are pending.
        {

          sheetList.setSelectedIndex(selectedIndex, false);  	// Reset for next selection.
          sheetList.setSelectedIndex(++selectedIndex, true); 	// Select next item.

          selectedItemName = sheetList.getString(selectedIndex);	// Save selected item name.
          if (fileType == 3)
            taskQueue.write((byte)(5)); 	// Show slide.
          else
            taskQueue.write((byte)(2)); 	// Show page.
        }
      }
      else
      {
        // On the last item Next ends the sequence and drops the image viewer before returning.
        slideView = null;            				// Release the image.
        display.setCurrent(popScreen());        		// Finished slide-show. Show list again.
      }
    }
    else if (command == helpCommand)
    {
      StringBuffer buffer = new StringBuffer();
      if (screen == textView)
      {
        if(isBlackBerry)
        	buffer.append("Trackwheel scrolls up & down.\nAlt+Trackwheel scrolls right & left.\n");
        else
        	buffer.append("Nav keys scroll.\n");
        buffer.append("1: Decreases width.\n3: Increases width.\n5: Toggles text wrap.");
        pushScreen(screen);
        showAlert("Help", buffer.toString(), AlertType.INFO);
      }
      else if (screen == slideView)
      {
        String text = "Use these keys to zoom image.\n*: Zoom out.\n0: Normal size.\n#: Zoom in.";
        pushScreen(screen);
        showAlert("Help", text, AlertType.INFO);
      }
      else if (screen ==  homeScreen)
      {
        // Help on the splash stops the startup task and shows the help document instead; its OK
        // later reaches the generic OK branch, which fetches the list.
        pendingTask.cancel();
        buffer.append("/PhoneClient/");
        if(isBlackBerry)
        	buffer.append("enBB");
        else
        	buffer.append("en");
        buffer.append(".hlp");
        // The help text is read with readUTF, so the resource must carry a two-byte length prefix
        // before its modified UTF-8 body; a null result uses the fallback text.
        String text = readResource(buffer.toString());
        if (text == null)
          text = "<AC>\u001BHelp not found.";
        showDocument(text);
        docView.removeCommand(nextCommand);
        docView.removeCommand(backCommand);
        docView.addCommand(okCommand);
      }
    }
    else if (command == backCommand)
    {
      if (screen == alert)				 	// Check if on the alert or warning.
        display.setCurrent(menuList);       // Back to Initial-Menu.
      else
      {
        // The document viewer survives Back only when the screen being returned to is one, so a
        // page opened from a link goes back to the same document.
        if (screenStack.empty() || !(screenStack.peek() instanceof TextViewer))
          docView = null;        				// Release the text viewer.
        textView = null;            			// Release the text viewer.
        slideView = null;           			// Release the image.
        if (screen == lists[1])				 	// Check if in folder.
          currentFolder = null;				 	// Update.
        display.setCurrent(popScreen());  		// Show previous screen.
      }
    }
    else if (command == setupCommand)
    {
      pendingTask.cancel();
      showSetup();
    }
    else if (command == okCommand)
    {
      if (screen == setupForm) // Setup form has more than two items; share form has two.
      {
        // The setup form has five items and the share form two, so size tells them apart. Fields
        // are nulled after reading so a later form starts fresh.
        if (setupForm.size() > 2)
        {
          savedPhone = phoneField.getString();
          // The password is stored in lower case; it is saved and passed to the client in that
          // form.
          password = passwordField.getString().toLowerCase();
          countryCode = countryField.getString();
          largeText = textSizeGroup.getSelectedIndex() == 1;
          fontSize = largeText ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
          boolean[] flags = new boolean[prefetchGroup.size()];
          prefetchGroup.getSelectedFlags(flags);
          prefetchText = flags[0];
          prefetchSlides = flags[1];
          countryField  = null;
          passwordField = null;
          phoneField = null;
          prefetchGroup = null;
          textSizeGroup = null;
          secureGroup = null;
          setupForm = null;
          taskQueue.write((byte)(9));	// Save initial data.
          taskQueue.write((byte)(1)); 		// Start fetching list.
          if (!demoMode)
            taskQueue.write((byte)(8)); 	// Send device info.
        }
        else
        {
          // A changed secure choice is saved at once. Numbers of three or fewer characters are
          // rejected before queuing: "555" gets an error alert, "5551" queues task 10.
          phoneNumber = phoneField.getString();
          boolean[] flags = new boolean[secureGroup.size()];
          secureGroup.getSelectedFlags(flags);
          boolean secure = flags[0];
          phoneField = null;
          secureGroup = null;
          //If changed, save setting.
          if (secureConnection != secure)
          {
            secureConnection = secure;
            saveSettings();
          }
          // Will validate the phone number length.
          if (phoneNumber.length() > 3)
            taskQueue.write((byte)(10));      // Send the document to phone.
          else
            showAlert("Error", "Bad phone number.\nCheck and try again. ",
                      AlertType.ERROR);
        }
      }
      else if (screen == alert)
      {
        // OK on the subscription notice drops the menu and queues setup on the worker.
        menuList = null;
        alert = null;
        taskQueue.write((byte)(12)); 		// Show setup.
      }
      else
      {
        // Remaining OK sources are the help document on the splash; it is released and the list
        // fetched.
        docView = null;             			// Release the text viewer.
        taskQueue.write((byte)(1)); 		// Fetch list again.
      }
    }
    else if (command == exitCommand)
      exit();
    else if (command == cancelCommand)
    {
      // Cancel drops all queued tasks and returns to the previous screen.
      taskQueue.reset();
      display.setCurrent(popScreen());
      // When closing the connection returns true a new worker thread starts; the old run() loop
      // ends on its next check because isWorkerThread is then false for it.
      if (client.closeConnection(true))
      {
        worker = new Thread(this);
        worker.start();
      }
    }
  }

  /**
   * Worker loop: each pass reads one task code, ensures a login for tasks that need the server,
   * runs the task, then on failure either requeues it or shows an alert by response code. Code 7,
   * or losing the worker role, ends the loop.
   */
  public void run()
  {
    // Set once device info has been accepted, so further task 8 requests are skipped and count as
    // handled.
    boolean profileSent = false;
    byte lastTask      = 0;
    // Consecutive failures of the same task code; reset whenever a task succeeds.
    short retries      = 0;

    Vector messages = new Vector(2);
    ConnectingTask connectingTask = new ConnectingTask(this);
    client = new ServerClient(this);				   // Create the client connection.
    firstRun = false;								   // Not first time anymore.
    timer.schedule(connectingTask, 1, 250);	   		// Start displaying progress.
    client.setCredentials(countryCode, savedPhone, password); // Send username and phone.


    // Enter main event loop until closed by user.
    byte task;
    // Check if any task is pending, else return Zero.
    do
    {
      // An empty queue becomes task 0, the idle pass that shows queued server messages and yields.
      if (taskQueue.isEmpty())
        task = 0;
      else
        task = taskQueue.read();
      if (task == 0)
      {
        Displayable current = display.getCurrent();
        // Server messages are shown one per idle pass and only when no alert is on screen, so one
        // alert never replaces another.
        if (messages.size() > 0 && !(current instanceof Alert))
        {
          String msg = (String)messages.firstElement();
          showAlert(getAppProperty("MIDlet-Name"), msg, AlertType.INFO);
          messages.removeElement(msg);
        }
        Thread.yield();
      }
      else
      {
        boolean handled = false;
        try
        {

          // First stage: codes 6, 7, 9, 11, 12, 13 and 14 need no server and pass straight
          // through; every other code first requires a successful login.
          switch (task)
          {
           // Check if will **NOT** need a connection to process task.
            case 6:
            case 7:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:

              handled = true;
              break;
            default:
              if (!client.isLoggedIn())			    // Check if logged-in.
              {
                connectingTask.restart("Login..");	// Show "Connecting".
                if (client.login())     			 // Now log-in the current user.
                {
                  // Always occurs after login.
                  handled = true;
                  if (client.responseText != null)	// Check if any commands..
                  {
                    // The login response text is split and scanned for key=value parameters such
                    // as messages, the home folder name and a device info request.
                    parseParams(messages, TextWrapper.split(client.responseText));
                  }
                  client.responseText = null;
                }
              }
              else
                handled = true;
              break;
          }
          if (handled)
          {
            // Cleared so the second switch alone decides whether the task succeeded.
            handled = false;
            // Uses the folder list while a folder is open, otherwise the top list.
            int listIdx = currentFolder == null ? 0 : 1;	// Choose current list.
            // Now fetch and show the directory.

           switch (task)
           {
            case 1:				// List directory.
              connectingTask.restart("Getting list..");		// Show "Fetching".
              if (client.listFiles(currentFolder))				// Fetch folders.
              {
                handled = true;		   				      // Completed listing.
                connectingTask.cancelPending();   	// No progress form over the list.
                if (!(display.getCurrent() instanceof Alert))
                  display.setCurrent(lists[listIdx]);
              }
              break;
            case 2:					// Show page.
              // Fetches only when no document is open or no prefetched text is waiting; otherwise
              // the text prefetched after the previous page is shown.
              if (docView == null || client.responseText == null)
              {
                connectingTask.restart("Getting item..");	// Show "Fetching".
                handled = client.fetchFile(lists[listIdx].getSelectedIndex(), selectedItemName,
                                           currentFolder);			// Fetch text page.
              }
              else
                handled = true;
              if (handled)
              {
                connectingTask.cancelPending();   	// No progress form over the page while prefetching.
                showDocument(client.responseText);	// Show text page.
                client.responseText = null;     	// Release buffer data.
                // After showing, the next sheetList entry is fetched ahead when prefetching is on,
                // so the next Next press finds it in responseText; at the last entry Next is
                // removed instead.
                int selectedIndex = sheetList.getSelectedIndex();	// Get currently selected index.
                if (selectedIndex >= sheetList.size() - 1)  	// Check if no more items to show,
                  docView.removeCommand(nextCommand);	 	// Disable viewing next page.
                else if (prefetchText)
                {
                  String nextName = sheetList.getString(++selectedIndex); // Get next item name.
                  // The prefetched page is left in responseText for the next task 2; a failed
                  // prefetch clears it so that task fetches again.
                  if (!client.fetchFile(lists[listIdx].getSelectedIndex(), nextName, currentFolder))
                  {
                   // Failed loading next page. Discard data.
                    client.responseText = null;
                  }

		      }
              }
              break;
            case 3:        		// Show sheet.
              connectingTask.restart("Getting item..");		// Show "Fetching".
              if (client.fetchFile(lists[listIdx].getSelectedIndex(), selectedItemName, currentFolder))
              {
                handled = true;
                connectingTask.cancelPending();   	// No progress form over the sheet.
                showText(client.responseText);	 	// Show text sheet.
                client.responseText = null;               // Release buffer data.
              }
              break;
            case 4:        		// Show single image.
              connectingTask.restart("Getting item..");		// Show "Fetching".
              if (client.fetchFile(lists[listIdx].getSelectedIndex(), selectedItemName, currentFolder))
              {
                handled = true;
                connectingTask.cancelPending();   	// No progress form over the image.
                showSlide(client.responseImage);	// Show image.
              }
              break;
            case 5:		// Show slide.
              // A new fetch is needed when no viewer or image exists, or when the viewer already
              // shows the held image, meaning no prefetched slide is waiting.
              if (slideView == null || client.responseImage == null || slideView.isShowing(client.responseImage))
              {
                connectingTask.restart("Getting slide..");	// Show "Fetching".
                handled = client.fetchFile(lists[listIdx].getSelectedIndex(), selectedItemName,
                                           currentFolder);			// Fetch next slide.
              }
              else
              {
                handled = true;
              }
              if (handled)
              {
                connectingTask.cancelPending();   	// No progress form over the slide while prefetching.
                showSlide(client.responseImage);	// Show image slide.
                int selectedIndex = sheetList.getSelectedIndex();	// Get currently selected index.

                if (selectedIndex >= sheetList.size() - 1)	// Check if no more items to show,
                {

                  slideView.removeCommand(nextCommand);		// Disable viewing next slide.
                }
                else if (prefetchSlides)
                {
                  // The next slide is fetched ahead only when slide prefetch is on; the result is
                  // not checked, and the following task 5 decides again whether to fetch.
                  String nextName = sheetList.getString(++selectedIndex); // Get next item name.
                  client.fetchFile(lists[listIdx].getSelectedIndex(), nextName, currentFolder);
                }
              }
              break;
           case 13:				// Zoom.
              if (slideView != null)
                slideView.zoom(-1);    						// Increments or decrements zoom factor.
              handled = true;
              break;
            case 6:        			// Logout.
              connectingTask.restart("Logout..");  	// Show "Disconnecting."
              client.logout();
              handled = true;
              break;
            case 8:						// Send device info.
              if (!profileSent)
              {
                // Device info is sent at most once per worker run; handled mirrors whether that
                // send succeeded.
                handled = client.updateProfile(getDeviceInfo());
              }
              else
              {
                handled = true;
              }
              // Responses to the profile update are discarded so they are not taken for page text
              // later.
              profileSent = handled;
              client.responseText = null;
              break;
            case 9: 					// Save data.
              connectingTask.restart("Saving..");	// Show "Saving."
              saveSettings();
              client.setCredentials(countryCode, savedPhone, password);
              handled = true;
              break;
            case 10:                       // Send item by text message.
              connectingTask.restart("Sending..");	// Show "Sending.."
              // If a text-message connection cannot be opened, WMA is marked unsupported, saved,
              // and device info is queued again so the server can learn of it.
              if (!client.openSms(phoneNumber))
              {
                showAlert("Warning", "Sorry, your phone doesn't support this feature.",
                          AlertType.WARNING);
                wmaSupported = false;				// Save a setting.
                saveSettings();
                taskQueue.write((byte)(8));		// Re-send the device info,
                handled = true;
              }
              else if (client.shareFile(phoneNumber, secureConnection,
                                        lists[listIdx].getSelectedIndex(), currentFolder))
              {
                if (client.sendSms(null, client.responseText))
                {
                  showTimedAlert("Success", "Item sent to: "+phoneNumber,
                                 AlertType.CONFIRMATION, 3000);
                }
                else
                {
                  String message;
                  switch(client.getResponseCode())
                  {
                    case 40: message = "Can not send text message.\nPlease allow."; break;
                    default: message = "Unable to send text message.\nTry again."; break;
                  }
                  showAlert("Error", message, AlertType.ERROR);
                }
                handled = true;
              }
              break;
            case 11:							// Show the share form.
              if (wmaSupported)
              {
                phoneField = new TextField("To:", phoneNumber, 16, TextField.PHONENUMBER);
                secureGroup = new ChoiceGroup("Secure connection", ChoiceGroup.MULTIPLE);
                secureGroup.append("required", null);
                secureGroup.setSelectedIndex(0, secureConnection);
                setupForm = new Form("Share");
                setupForm.append(phoneField);
                setupForm.append(secureGroup);
                setupForm.addCommand(okCommand);
                setupForm.addCommand(backCommand);
                setupForm.setCommandListener(this);
                display.setCurrent(setupForm);
              }
              else
              {
                showAlert("Warning", "Sorry, your phone doesn't support this feature.",
                        AlertType.WARNING);
              }
              handled = true;
              break;
            case 14: 			// Show main menu.
              showMainMenu();
              handled = true;
            break;
             case 12: 			// Show setup.
              if (savedPhone == null && setupForm == null)
              {
                // Only for a first setup (nothing saved, no form open) the heap size picks
                // prefetch defaults: totalMemory 300 KB gives 307200 >> 10 = 300, which turns
                // slide prefetch off but keeps text prefetch.
                int memKb = (int)Runtime.getRuntime().totalMemory() >> 10;
                if (memKb < 384)
                {
                  prefetchSlides = false;
                }
                if (memKb < 256)
                {
                  prefetchText = false;
                }
              }
              showSetup();
              handled = true;
              break;
            default:
              handled = true;
              Thread.yield();
            break;
          }
          }
        }
        catch (OutOfMemoryError oome)
        {
           showAlert("Low memory", "Not enough memory to display your file.",
                    AlertType.WARNING);
        }
        catch (Exception ex) { }
        // The splash screen is dropped after the first processed task, and any progress display is
        // stopped before results or errors are shown.
        homeScreen = null;
        connectingTask.cancelPending();
        // Failures are reported only by the current worker; a thread that has been replaced by
        // Cancel exits silently.
        if (handled || !isWorkerThread())
        {
          retries = 0;
        }
        else
        {
          // Client response code picks the reaction: some codes show a notice at once, a set of
          // network codes is retried, the rest build an error text shown at the end.
          int code = client.getResponseCode();
          String text = null;
          switch (code)
          {

            case 10:
              showAlert("Notice", "Can not connect to server.\nPlease try again later.",
                        AlertType.INFO);
              break;
            case 20:
              text = "Not enough memory to download your file.";
              showAlert("Low memory", text, AlertType.WARNING);
            break;

            case 30:
            case 301:
            case 302:
            case 303:
            case 307:
            case 400:
            case 401:
            case 405:
            case 411:
            case 500:
            case 502:
            case 504:
              // Retries count only when the same task fails twice in a row. If the task fails, is
              // read back and fails again, retries climb 0, 1, 2, 3 and the message appears on the
              // fifth consecutive failure.
              if (retries < 3)
              {
                if (task == lastTask)
                  retries++;
                // The failed task code is handed back to the queue through unread for another
                // attempt.
                taskQueue.unread(task);
              }
              else
              {
                // Response after three tries.
                if (code == 401)
                  text = "Unable to login.\nAuthorization failed.\nPlease check settings.";
                else if(code == 502)
                  text = "Gateway Error.\nPlease try again later.";
                else if(code == 30)
                  text = "Network Data Error occurred.\nPlease try again.";
                else
                {
                	text = "Network Error - " + code;								// Default..
                    if (client.getResponseMessage() != null)				// Check if server message exists.
                    text += '\n' + client.getResponseMessage();				// Append server error message.
                }
              }
              break;
            case 40:
              text = "Can not connect to server.\nPlease allow.";
              break;
            // Code 50 produces no alert.
            case 50:

              break;
            case 402:
              showAlert("Warning", "Your subscription has expired.\nPlease renew at www.docviewer.example",
                        AlertType.WARNING);
              break;
            case 404:
              showAlert("Warning", "File not found.", AlertType.WARNING);
              break;
            case 409:
              showAlert("Warning", client.responseText, AlertType.WARNING);
              break;
            case 503:

              showAlert("Notice", "Server busy.\nPlease try again later.",
                        AlertType.INFO);
              break;
            default:
            	text = "Network Error - " + code;								// Default..
                if (client.getResponseMessage() != null)				// Check if server message exists.
                text += '\n' + client.getResponseMessage();				// Append server error message.
          }
          if (text != null)
            showAlert("Error", text, AlertType.ERROR);
        }
        // Recorded for every non-idle pass so the retry check can tell whether the same task
        // failed again.
        lastTask = task;
      }
    } while (task != 7 && isWorkerThread()); 	// Until exit task.
    // Release resources and finish.
    connectingTask.cancel();
    // Wakes reset(true), which waits on this same monitor for the worker to finish.
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Untimed alert; the user must dismiss it.
   */
  public void showAlert(String title, String text, AlertType type)
  {
    showTimedAlert(title, text, type, Alert.FOREVER);
  }

  /**
   * The alert returns to the popped screen when dismissed, so callers push the current screen
   * first if they want to come back to it. With an empty stack the alert leads back to lists[0].
   */
  public void showTimedAlert(String title, String text, AlertType type, int timeout)
  {
      alert = new Alert(title, text, null, type);
      alert.setTimeout(timeout);
      display.setCurrent(alert, popScreen());
  }

  /**
   * Queues logout before exit so the worker logs out before leaving its loop; with wait true the
   * caller blocks up to 5000 ms or until run() notifies.
   */
  public synchronized void reset(boolean wait)
  {
    taskQueue.write((byte)(6));		// Logout.
    taskQueue.write((byte)(7));		// Exit.
    slideView = null;
    textView = null;
    docView = null;

    if (wait)
    {
      try
      {
        // Called under this object's lock, so the wait releases it and lets run() enter its
        // synchronized notify block.
        wait( 5000 );
      }
      catch (InterruptedException ie) { }
     }
  }

  /**
   * Reuses an existing document viewer by replacing its text, so Back, Next and the listener are
   * attached only once; exceptions leave the current screen as it is.
   */
  public void showDocument(String text)
  {
    try
    {
      if (docView == null)
      {
        docView = new TextViewer(selectedName, Theme.smallPlainFont,
                     text, largeText ? Theme.mediumPlainFont : Theme.smallPlainFont);
        docView.setCommandListener(this);
        docView.addCommand(backCommand);
        docView.addCommand(nextCommand);
      }
      else
      {
        docView.setText(text);
      }
      display.setCurrent(docView);
    }
    catch (Exception ex) { }
  }

  /**
   * Builds a fresh setup form from the current settings; its OK is read by commandAction, which
   * tells it from the share form by its five items.
   */
  public void showSetup()
  {
    phoneField = new TextField("Phone number:" , savedPhone, 16, TextField.PHONENUMBER);
    passwordField = new TextField("Password:", password, 20, TextField.PASSWORD);
    countryField = new TextField("Country code:", countryCode, 3, TextField.PHONENUMBER);
    textSizeGroup = new ChoiceGroup("Text size:", ChoiceGroup.EXCLUSIVE);
    textSizeGroup.append("Small", null);
    textSizeGroup.append("Large", null);
    boolean[] flags = new boolean[2];
    flags[0] = !largeText;
    flags[1] = largeText;
    textSizeGroup.setSelectedFlags(flags);
    prefetchGroup = new ChoiceGroup("Prefetch:", ChoiceGroup.MULTIPLE);
    prefetchGroup.append("Text", null);
    prefetchGroup.append("Slides", null);
    prefetchGroup.setSelectedIndex(0, prefetchText);
    prefetchGroup.setSelectedIndex(1, prefetchSlides);
    setupForm = new Form("Setup");
    setupForm.append(phoneField);
    setupForm.append(countryField);
    setupForm.append(passwordField);
    setupForm.append(textSizeGroup);
    setupForm.append(prefetchGroup);
    setupForm.addCommand(okCommand);
    setupForm.addCommand(exitCommand);
    setupForm.setCommandListener(this);
    // When an alert is showing, the form becomes the screen after that alert instead of replacing
    // it.
    if (display.getCurrent() == alert)
    {
      display.setCurrent(alert, setupForm);
    }
    else
    {
      display.setCurrent(setupForm);
    }
  }

  /**
   * One image viewer is reused for a slide sequence; slides get Next, while a single image gets
   * Help for its zoom keys.
   */
  public void showSlide(Image image)
  {
    if (slideView == null)
    {
      slideView = new ImageViewer(this, image);
      slideView.addCommand(backCommand);
      if (fileType == 3)
        slideView.addCommand(nextCommand); 	
      else
        slideView.addCommand(helpCommand);
      slideView.setCommandListener(this);
    }
    else
    {
      slideView.setImage(image);
    }
    display.setCurrent(slideView);
  }

  /**
   * Collects capability pairs sent to the server as key=value strings.
   */
  public String[] getDeviceInfo()
  {
    String[] info = new String[12];
    boolean wavSupported = false;
    int counter = 0;							// Counter variable.

    // The loop counts right shifts until the colour count reaches zero: 256 colours stops at bpp
    // 8, 2 colours at bpp 1.
    int numColors = display.numColors();
    int bpp = 0;
    for (; bpp < 32; bpp++)							// Find the bits-per-pixel.
    {
      numColors >>>= 1;
      if (numColors == 0)
        break;
    }
    if (!demoMode)
     if (System.getProperty("audio.encodings") != null)
       wavSupported = true;

    // Test if we can show JPG images.
    boolean jpgSupported;
    try
    {
      // JPEG support is tested by decoding a bundled sample; any IOException counts as
      // unsupported.
      Image.createImage("/PhoneClient/jpgtest.jpg");
      jpgSupported = true;
    }
    catch (IOException ioe)
    {
      jpgSupported = false;
    }

    // Populate the array with required fields..
    info[counter++] = "screenWidth="+screenWidth;
    info[counter++] = "screenHeight="+screenHeight;                               	// Screen Height.
    info[counter++] = "language="+locale;           // Device language.
    info[counter++] = "screenBPP="+bpp;                            			// Bits per pixels.
    info[counter++] = "screenColor="+display.isColor();            							// Do colors.
    info[counter++] = "PIMContacts=false";
    info[counter++] = "PIMCalendar=false";
    info[counter++] = "PIMToDo=false";
    info[counter++] = "audioWAV="+wavSupported;			// WAV Audio.
    info[counter++] = "imageJPG="+jpgSupported;			// JPG Image.
    info[counter++] = "hasWMA="+wmaSupported;

    // Return the array with the required values.
    return info;
  }
  /**
   * Exit runs the unconditional destroy path, so it logs out and waits for the worker before the
   * MIDlet ends.
   */
  public void exit()
  {
    try {
    destroyApp(true);							// Exit the MIDlet immediately.
    }
    catch (MIDletStateChangeException mp) { }
  }


  /**
   * Refills the shared sheetList from a linked chain of entries with the title and icon for the
   * item kind. Rows are deleted from the end down to index 1, row 0 is overwritten with the head,
   * and the rest are appended; a list of five rows loaded with three entries deletes rows 4 to 1,
   * sets row 0 and appends two.
   */
  public void showItems(int kind, MenuEntry head)
  {
    Image image = null;
    String title = null;
    switch (kind)
    {
      case 0:							// Pages.
        title = "Display page";
        image = pageIcon;
      break;
        case 1:						// Sheets.
        title = "Pick sheet";
        image = sheetIcon;
      break;
      case 3:					// Slides.
        title = "Starting slide";
        image = slideIcon;
      break;
      default:
      break;
    }
    sheetList.setTitle(title);
    int size = sheetList.size();
    if (size > 0)
    {
      sheetList.setSelectedIndex(0, true);
      for (int pos = size-1; pos > 0; pos--)
        sheetList.delete(pos);
      sheetList.set(0, head.title, image);
      head = head.next;
    }
    for (; head != null; head = head.next)
      sheetList.append(head.title, image);
    display.setCurrent(sheetList);
  }

  /**
   * Skips a push when the same screen is already on top, so repeated commands from one screen do
   * not stack it twice.
   */
  public void pushScreen(Displayable screen)
  {
    if (screenStack.empty() || screen != screenStack.peek())
    {
      screenStack.push(screen);
    }
  }

  /**
   * Never returns null: an empty stack yields the top file list.
   */
  public Displayable popScreen()
  {
    return !screenStack.empty() ? (Displayable)screenStack.pop() : lists[0];
  }

  /**
   * Opens a new text page titled with the file name and sub-item name; if creation throws,
   * textView keeps its prior value and that is shown.
   */
  public void showText(String text)
  {
    StringBuffer buffer = new StringBuffer(selectedName);	// Temp string buffer with "directory."
	  buffer.append("\u00BB").append(selectedItemName);		// Append arrow and the description.
    try
    {
        textView = new TextPage(buffer.toString(),
                                Theme.smallPlainFont, text, largeText ? Theme.mediumPlainFont : Theme.smallPlainFont);
        textView.setCommandListener(this);
        textView.addCommand(backCommand);
        textView.addCommand(helpCommand);
    }
    catch (Exception ex) { }
    display.setCurrent(textView);
  }

  /**
   * Parses login response lines of the form key=value. "msg1=Hello" trims, finds '=' at index 4,
   * and stores "Hello" as a message; lines without '=' are skipped.
   */
  private void parseParams(Vector messages, String[] params)
  {
    for (int idx=0; idx < params.length; idx++)
    {
      int eq = params[idx].trim().indexOf('=');
      if (eq != -1)
      {
        String pair = params[idx].trim();
        String key = pair.substring(0,eq++);
        String value = pair.substring(eq);
        if (key.startsWith("msg"))
          messages.addElement(value);
        else if (key.equals("homeDir"))
          homeDir = value;
        else if (key.equals("update"))
        {
          // Any value ending in "true" queues a device info upload.
          if (value.endsWith("true"))
            taskQueue.write((byte)(8));		// Send device info.
        }
      }
    }
  }
  /**
   * Writes all settings as one record; loadSettings reads fields in the same order, so both must
   * change together. Any failure is silently ignored.
   */
  private void saveSettings()
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("fonefolio.settings", true); // Open the record-store.
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();		// Byte-array.
      DataOutputStream dataOut = new DataOutputStream(byteOut);	    // Data output stream.
      // writeUTF rejects null, so this needs the credentials set to strings first, as setDefaults
      // or the setup form do.
      dataOut.writeUTF(savedPhone);								// Save data.
      dataOut.writeUTF(countryCode);								// Save data.
      dataOut.writeUTF(password);								// Save data.
      dataOut.writeBoolean(largeText);							// Save data.
      dataOut.writeBoolean(prefetchText);						// Save data.
      dataOut.writeBoolean(prefetchSlides);						// Save data.
      dataOut.writeBoolean(secureConnection);					    // Save data.
      dataOut.writeBoolean(wmaSupported);                		// Save data.
      dataOut.flush();											// Flush buffer to base stream.
      byte[] data = byteOut.toByteArray();						// Create new byte array.
      // The settings always live in record 1: it is replaced when present and created otherwise.
      if (recordStore.getNumRecords() > 0)						// Check if a record exists.
        recordStore.setRecord(1, data, 0, data.length);			// Replace the existing one.
      else														// Otherwise,
        recordStore.addRecord(data, 0, data.length);			// Add the record first.
      dataOut.close();  										// Close the output stream.
      byteOut.close(); 											// Close the output stream.
      recordStore.closeRecordStore();							// Close the record-store .
    }
    catch (RecordStoreException rse) { }						// Check errors. Do nothing.
    catch (Exception ex) { }
  }
  /**
   * Reads record 1 back into settings; any missing store or short record leaves the credentials
   * null and the remaining fields at their current values.
   */
  private void loadSettings()
  {
    // Cleared first so a failed read leaves savedPhone null, which makes startApp show the main
    // menu.
    password = null;
    countryCode = null;
    savedPhone = null;
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("fonefolio.settings", false);
      if (recordStore.getNumRecords() > 0)						// Check if there are any records.
      {
        byte[] data = recordStore.getRecord(1);					// Read the bytes out.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);			// Byte input stream.
        DataInputStream dataIn = new DataInputStream(byteIn);	// Data input stream.
        savedPhone = dataIn.readUTF();							// Read data.
        countryCode = dataIn.readUTF();							// Read data.
        password = dataIn.readUTF();							// Read data.
        largeText = dataIn.readBoolean();						// Read data.
        prefetchText = dataIn.readBoolean();					// Read data.
        prefetchSlides = dataIn.readBoolean();					// Read data.
        secureConnection = dataIn.readBoolean();				// Read data.
        wmaSupported = dataIn.readBoolean();					// Read data.
        dataIn.close();								  	// Closes the stream.
        byteIn.close();												// Closes the stream.
      }
    }
    catch (RecordStoreNotFoundException rsnfe) { }
    catch (RecordStoreException rse) { }
    catch (EOFException eofe) { }
    catch (IOException ioex) { }
    finally
    {
      try
      {
        if (recordStore != null)									// Valid record-store?
          recordStore.closeRecordStore();
      }
      catch (RecordStoreException rse) { }
    }
  }

  /**
   * TimerTask.cancel returns true only when it stopped a run that had not yet happened, so the
   * scheduled code is queued to run now instead of being lost.
   */
  public synchronized void cancelPending()
  {
    if (pendingTask.cancel())
      taskQueue.write(pendingTask.code);		// Copy code and re-execute .
  }

  /**
   * Rebuilds lists[0] when remote is true, otherwise lists[1], from items. Each name is split at
   * its last dot: "Report.doc" appears as "Report" with the "doc" icon.
   */
  public void refreshList(boolean remote)
  {
    int listIdx = remote ? 0 : 1;
    while (lists[listIdx].size() > 0)
      lists[listIdx].delete(0);
    for (int idx = 0; idx < items[listIdx].length; idx++)
    {
      MenuEntry entry = items[listIdx][idx];
      int lastDot = entry.remoteName.lastIndexOf('.');
      String base = entry.remoteName.substring(0, lastDot);

      String ext = entry.remoteName.substring(++lastDot);
      ext = ext.toLowerCase();
      lists[listIdx].append(base, (Image)iconsByExtension.get(ext));
    }
    if (lists[listIdx].size() > 0)
      lists[listIdx].setSelectedIndex(0, true);

    if ( (remote && homeDir != null ) ||
        (!remote && currentFolder != null ) )
    {
      // The folder list's title is the folder name up to its first dot, so "Work.dir" shows as
      // "Work"; the top list uses homeDir from the login parameters.
      int cut = remote ? 0 : currentFolder.indexOf('.');
      lists[listIdx].setTitle(remote ? homeDir : currentFolder.substring(0, cut));
    }
  }

  /**
   * Lets run() and its error reporting tell whether this thread is still the current worker after
   * Cancel swapped it.
   */
  private boolean isWorkerThread()
  {
    return (worker == Thread.currentThread());
  }

  /**
   * Returns the resource's single readUTF string, or null when reading fails.
   */
  public String readResource(String name)
  {
    InputStream is = getClass().getResourceAsStream(name);
    DataInputStream input = new DataInputStream(is);
    String str = null;
    try
    {
      str = input.readUTF();
    }
    catch (IOException ioe) {}
    finally
    {
      try {input.close();}
      catch (IOException ioe) {}
    }
    return str;
  }

  /**
   * Replaces pendingTask, so later cancelPending or cancel calls act on this newest scheduled
   * task.
   */
  public void scheduleTask(byte task, int msDelay)
  {
    pendingTask = new PendingTask(this, task);
    timer.schedule(pendingTask, msDelay);
  }
  /**
   * Shown when no phone number is configured; row 0 starts the demo and row 1 leads to account
   * setup, matching commandAction's index checks.
   */
  private void showMainMenu()
  {
    menuList = new List("Please choose", List.IMPLICIT); 	// Create Initial-Menu.
    menuList.append("Try demo", null);
    menuList.append("Setup account", null);
    menuList.addCommand(exitCommand);                    	// Add Exit command.
    if(!isBlackBerry)
      menuList.addCommand(selectCommand);					// Add select command.
    menuList.setCommandListener(this);                 		// Command handler.
    display.setCurrent(menuList);                       	// Show the menu.
  }
  /**
   * Empty credentials make startApp switch demo mode on.
   */
  private void setDefaults()
  {
    savedPhone = "";
    password = "";
    countryCode = "";
    // Heap size in KB decides prefetching: under 384 stops slide prefetch, under 256 also stops
    // text prefetch; 512 KB keeps both.
    int memKb = (int)Runtime.getRuntime().totalMemory() >> 10;
    if (memKb < 384)
    {
      prefetchSlides = false;
    }
    if (memKb < 256)
    {
      prefetchText = false;
    }
  }

  /**
   * Probes for an optional platform API by loading it by name; a null name reports false.
   */
  private boolean isClassAvailable(String className)
  {
    boolean classFound = false;
    try
    {
      if (null != className)
      {
        Class.forName(className);
        classFound = true;
      }
    }
    catch (ClassNotFoundException cnfe) { }
    return classFound;
  }
}
