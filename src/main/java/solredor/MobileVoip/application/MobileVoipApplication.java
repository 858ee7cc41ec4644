/*
 * Starts the VoIP engine, then builds the app's services in dependency order: account, settings,
 * tracing, media, contacts, connection, diagnostics, test service, user control and history. The
 * call hub is created last. It is initialized with the user control, settings, history and the
 * other collaborators, and linked back to the user control as its call listener. Only then are the
 * call hub and the user control registered with the engine.
 */
package solredor.MobileVoip.application;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.communication.AppCommunicationControl;
import app.communication.CallStateNotifier;
import app.communication.ContactRepository;
import app.communication.MediaControl;
import app.communication.HistoryControl;
import app.communication.SettingsStore;
import app.communication.TonePlayer;
import app.communication.UserControl;
import app.contacts.ContactsManager;
import data.CallLogger;
import app.debugsettings.TestService;
import data.ContactEnrichment;
import network.Connection;
import network.Diagnostics;
import tracing.TraceManager;
import shared.MobileVoip.MobileApplication;

/**
 * The application named in the manifest. It creates the program's objects once, when Android
 * starts the process, and keeps them for the pages that reach them through getApp(): the call
 * hub (communication), the user control (controller) and the settings (prefs). The call hub and
 * the user control are registered with the VoIP engine.
 */
public class MobileVoipApplication extends MobileApplication
{
    public AppCommunicationControl communication;
    public UserControl controller;
    public SettingsStore prefs;
    public HistoryControl history;
    public MediaControl mediaControl;
    public ContactRepository contacts;
    public ContactsManager contactsManager;
    public Connection connection;
    public Diagnostics diagnostics;
    public TestService testService;

    @Override
    public void onCreate()
    {
        // The base setup runs first, so instance and features exist before they are passed on.
        super.onCreate();
        CJavaVoipCommonCodebaseItf engine = CJavaVoipCommonCodebaseItf.Start(this);
        accountControl = UserAccount.getInstance();
        prefs = new SettingsStore(this);
        TraceManager.getInstance().update();
        mediaControl = new MediaControl(this);
        contacts = new ContactRepository(this);
        contactsManager = new ContactsManager(this);
        connection = new Connection(this);
        diagnostics = new Diagnostics(this);
        testService = new TestService();
        // Built before the call hub, which receives it in initialize.
        controller = new UserControl(this, prefs);
        history = new HistoryControl(this);

        // initialize runs in the same main-thread step as the constructor: the telephony
        // listener that the constructor registers reports to the history at once.
        communication = new AppCommunicationControl(this, getPackageName());
        communication.initialize(new TonePlayer(), controller, new CallStateNotifier(this),
                new CallLogger(this), prefs, history, history, history, new ContactEnrichment(), features);
        // Done after initialize, so the user control hands calls to a hub that is already set up.
        controller.setCallListener(communication);

        // Registration comes last, so engine callbacks reach objects that are already wired
        // together.
        engine.Register(communication);
        engine.Register(controller);
    }
}
