import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

// Register, activate account, add sender name, create account
// store login detail with settings, check if network available
public final class RegistrationController {

    private OnePMail midlet = null;
    private SettingsStore settings = null;
    private LocalizedStrings strings = null;
    private TextField inputField = null;
    private TextField emailField = null;
    private TextField passwordField = null;
    
    protected Command nextCommand = null;
    protected Command newRegistrationCommand = null;
    protected Command exitCommand = null;    
    
    int state;
    
    private String response = "";
    boolean networkAvailable = false;
    
    RegistrationController(OnePMail midlet, SettingsStore settings, LocalizedStrings strings) {
        this.midlet = midlet;
        this.settings = settings;
        this.strings = strings;
    }
       
    /**
     * Network Connection Errors and account configuration retry
     */
    
    // No network access granted, show status screen
    void showNoNetworkScreen() {
        Form f = new Form("Status");
        f.append("This software requires an internet connection. Network access has been refused. Please check your internet settings.\n");
        f.addCommand(exitCommand);
        f.setCommandListener(midlet);
        midlet.showForm(f);
    }
    
    // Evaluate the connection test: ask for the sender name on success, otherwise show the error screen
    void showConnectionError() {
        boolean success = false;
        String errorCode = "";
        if (response.length() >= 2) {
            errorCode = response.substring(0, 2);
            if ((errorCode.compareTo("UN") == 0) || (errorCode.compareTo("OK") == 0)) success = true;
        }
        if ((success) && (networkAvailable)) {
            settings.countryCode = "";
            settings.mobileCountryCode = "";
            if ((response.length() >= 9) && (response.charAt(2) == ';') && (response.charAt(5) == ';') && (response.charAt(8) == ';')) {
                settings.countryCode = response.substring(3,5);
                settings.mobileCountryCode = response.substring(6,8);
                settings.saveConfig();
            }   //endif check if the reply contained the codes
            showSenderNameForm();
        } else {
            Form f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
            f.append("OnePMail can not access the internet. " +
                    "Please check your internet settings. You can contact your mobile service provider and request a service SMS that configures the internet on your mobile. " +
                    "If the problem is a temporary network loss, then you can try agian later. " +
                    "If the problem persists, then you should contact our support team at support@mailservice.example stating your modell number and telephone number. " +
                    "Select EXIT to quit the application.\n");
            if (response.length() > 10) {
                response = "Error Message: (" + response.substring(2) + ")";
                f.append(response);
            } //endif error message
            f.addCommand(exitCommand);
            f.setCommandListener(midlet);
            midlet.showForm(f);
        } //endif internet connection failed
    }
    
    /**
     * Account configuration and parsing different response states
     */
    
    // Show phone number form, states: 1 new registration, 2 invalid number, otherwise welcome text
    public final void showRegistrationForm(int state) {
        String title = strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP);
        String text = "Welcome to OnePennyMail!\n";
        String toText = "";
        switch (state) {
            case 1:
                title = "New Registration";
                text = "New Registration!\n";
                break;
            case 2:
                title = "Number invalid";
                if (inputField != null) {
                    toText = inputField.getString();
                }
                text = "Mobile number invalid. Please check your phone number and try again.\n";
                text += " 1. Enter country code (for example 44 for U.K.)\n";
                text += " 2. Remove lead zero (for example the U.K. number 09871234567 is entered 449871234567).\n";
        }
        inputField = new TextField("Phone Number: ", toText, 20, TextField.PHONENUMBER);
        Form f = new Form(title);
        f.append(text);
        f.append("Please register your phone number.");
        f.append(inputField);
        f.append("You can only register your own telephone number. Incorrect telephone numbers are recognized during the registration process. Select NEXT to continue.");
        f.addCommand(nextCommand);
        f.addCommand(exitCommand);
        f.setCommandListener(midlet);
        midlet.showForm(f);
        this.state = 5; // phone number entry
    }
    
    // Parse the registration response, store the activation data and ask for the activation code
    void handleServerResponse() {
        boolean success = false;
        if (response.length() >= 2) {
            String errorCode = response.substring(0, 2);
            if (errorCode.compareTo("OK") == 0) {
                // Activation Hash Code, Activation Login Name
                settings.countryCode = "";
                settings.mobileCountryCode = "";
                String activationLogin = "";
                String hash = "";
                int length = response.length();
                if ((length > 35) && (response.charAt(2) == ';') && (response.charAt(11) == ';')) {
                    hash = response.substring(3, 11);
                    int pos = response.indexOf(";", 12);
                    if ((pos != -1) && (pos < length)) {
                        activationLogin = "u" + response.substring(12, pos);
                        success = true;
                        // the country part is optional: a reply may end after the login's ';'
                        String countryStatus = (pos + 6 <= length) ? response.substring(pos+1, pos+3) : "";
                        String countryCode = (pos + 6 <= length) ? response.substring(pos+4, pos+6) : "";
						if (countryStatus.compareTo("OK") == 0) {
                            settings.countryCode = countryCode;
                            int pos2 = response.indexOf(";", pos+7);
                            if ((pos2 != -1) && (pos2 < length)) {
                                settings.mobileCountryCode = response.substring(pos+7, pos2);
                            }
                        }   //endif the reply contained the country codes
                    }   //endif the reply contained the login
                }
                settings.mailboxName = activationLogin;
                settings.proxyUser = hash;
                settings.saveConfig();
            }   //endif success
            if (errorCode.compareTo("NW") == 0) {
                showRegistrationForm(2);
                return;
            }
        }   //endif at least an error code
        
        if ((!success) || (!networkAvailable)) {
            Form f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
            f.append("OnePMail can not access the internet. " +
                    "Please check your internet settings. You can contact your mobile service provider and request a service SMS that configures the internet on your mobile. " +
                    "If the problem is a temporary network loss, then you can try agian later. " +
                    "If the problem persists, then you should contact our support team at support@mailservice.example stating your modell number and telephone number. " +
                    "Select EXIT to quit the application.\n");
            if (response.length() > 10) {
                response = "Error Message: (" + response.substring(2) + ")";
                f.append(response);
            } //endif error message
            f.addCommand(exitCommand);
            f.setCommandListener(midlet);
            midlet.showForm(f);
            return;
        }   //endif successful. if not successful show error message
         
       showActivationForm();
    }
    
    private void showActivationForm() {
        Form f;        
        inputField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
        f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
        f.append("We have sent you a SMS that contains your activation code. Please type in your activation code.");
        f.append(inputField);
        f.addCommand(nextCommand);
        f.addCommand(newRegistrationCommand);
        f.addCommand(exitCommand);
        f.setCommandListener(midlet);
        midlet.showForm(f);
        state = 7; // activation code entry
    }
    
    private void showSenderNameForm() {
        Form f;        
        inputField = new TextField("Sender Name: ", settings.userName, 40, TextField.ANY);
        f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
        f.append(inputField);
        f.append(strings.getString(LocalizedStrings.HEADER_SETTINGS_YOUR_NAME) + settings.getMailAddress());
        f.addCommand(nextCommand);
        f.setCommandListener(midlet);
        midlet.showForm(f);
        state = 8; // sender name entry
    }
    
    /**
     * Check if profile is configured and set up next form appropriately
     * @return true if a registration form was shown, false if the profile is already configured
     */
    public final boolean beginRegistrationFlow() {
        if (!settings.setupPending && TextUtil.isNotEmpty(settings.mailboxName) && TextUtil.isNotEmpty(settings.activationHash)) return false;
        
        nextCommand = new Command("Next", Command.OK, 1);
        newRegistrationCommand = new Command("New Registration", Command.ITEM, 2);
        exitCommand = new Command("Exit", Command.EXIT, 99);
        Form f;

        if (settings.firstRun) { 
            f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
            f.append("Welcome to OnePennyMail!\n");
            f.append("Please press NEXT to test the connection to the internet first.\n" +
            	"To send and receive emails OnePenneyMail must access the internet.");
            f.addCommand(nextCommand);
            f.addCommand(exitCommand);
            f.setCommandListener(midlet);
            state = 10; // internet connection test prompt
            midlet.showForm(f);
        } else if (TextUtil.isNotEmpty(settings.mailboxName) && TextUtil.isNullOrEmpty(settings.activationHash)) {
            showActivationForm(); 
        } else if (TextUtil.isNotEmpty(settings.mailboxName) && TextUtil.isNotEmpty(settings.activationHash)) {
            if (TextUtil.isNullOrEmpty(settings.userName)) {
                showSenderNameForm();
            } else {
                f = new Form("Add existing Email Address");
                emailField = new TextField("(Optional) Enter existing Email Address like someone@gmail.com or anyone@yahoo.co.uk: ", settings.accountAddress, 40, TextField.URL);
                passwordField = new TextField("(Optional) Enter Password for existing Email Address: ", settings.accountPassword, 20, TextField.PASSWORD);
                f.append(emailField);
                f.append(passwordField);
                f.append(strings.getString(LocalizedStrings.MESSAGE_I_TO_I));
                f.addCommand(nextCommand);
                f.setCommandListener(midlet);
                midlet.showForm(f);
                state = 9; // existing email account entry
            }  // end if sender name defined
        } else {
            showRegistrationForm(0);
        }
        return true;
    }

    /**
     * Handle next command of registration form depending on the current state
     */
    public final void handleNextCommand() {
        if (state == 5) { // show number entry and check if number could be valid
            String phoneNumber = inputField.getString();
            if (phoneNumber.length() >= 8) {   // minimum length of an international number
                Form f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
                f.append("Please be patient while we verify your mobile number.");
                f.addCommand(exitCommand);            
                f.setCommandListener(midlet);
                f.setTicker(new Ticker("... mobile number verification in progress ..."));
                midlet.showForm(f);
                state = 6; // number verification in progress
                String url = "http://"+ settings.serverHost + "/smsc/oo_uk_link.php";
                String query = "msisdn=" + phoneNumber + "&getjar=true&";
                startRequest(url, query);
            } else {   // phone number invalid
                midlet.showError("Error: Invalid Number! Number too short to be a valid number.");
            }
        } else if (state == 7) {
            String activationCode = inputField.getString();
            if (activationCode.length() != 4) {   // invalid activation code
                midlet.showError("Error: Invalid Activation Code! Please wait until you receive the text message with your activation code. This may take several minutes.");
            } else {
                boolean success = false;
                // first four digits of hash received with account configuration are validated against user input
                if (settings.proxyUser.length() >= 8) {
                    String activationPassword = settings.proxyUser.substring(0, 4);
                    if (activationPassword.compareTo(activationCode) == 0) { // activation is valid
                        success = true;
                        settings.activationHash = settings.proxyUser;
                        settings.proxyUser = "";
                        settings.saveConfig();
                    }   //endif activation success
                }   //endif hash long enough
                if (success) { // account is configured, request sender name
                    showSenderNameForm();
                } else { // account is not configured
                    midlet.showError("Error: Invalid Activation Code! Please try again.");
                }   //endif else if activation succeeded
            }   //endif else if activation code is valid
        } else if (state == 8) {   // store sender name and finish registration
            settings.userName = inputField.getString();
            if (TextUtil.isNotEmpty(settings.userName)) { // create account, show mainform
                settings.saveConfig();
                inputField = null;
                midlet.completeRegistration(false);        
                settings.saveConfig();
                settings.setupPending = false;
            } else {   // invalid sender name
                midlet.showError(strings.getString(LocalizedStrings.MESSAGE_INPUT_REAL_NAME));
            } 
            
        } else if (state == 9) { // optional existing email account
            if (emailField != null) settings.accountAddress = emailField.getString();
            if (passwordField != null) settings.accountPassword = passwordField.getString();
            if (!TextUtil.isNotEmpty(settings.accountAddress) && !TextUtil.isNotEmpty(settings.accountPassword)) {    // no existing email account given
                midlet.completeRegistration(false);
            } else {   // existing email account was added
                if (TextUtil.isNullOrEmpty(TextUtil.filterEmail(settings.accountAddress)) || TextUtil.isNullOrEmpty(settings.accountPassword)) {
                    midlet.showError("Please enter a valid Email Address and Password or leave these fields empty.");
                    return;
                } else { // email details valid
                    midlet.completeRegistration(true);
                }
            }
            settings.saveConfig();
            emailField = null;
            passwordField = null;
            
            settings.setupPending = false;        
        } else if (state == 10) {
            Form f = new Form(strings.getString(LocalizedStrings.HEADER_SETTINGS_INITIAL_SETUP));
            f.append("Please be patient while we test if your mobile phone is able to connect to the internet.");
            f.addCommand(exitCommand);            
            f.setCommandListener(midlet);
            f.setTicker(new Ticker("... test connection to the internet ..."));
            midlet.showForm(f);
            state = 11; // internet connection test in progress
            String url = "http://" + settings.serverHost + "/smsc/netip.php";
            startRequest(url, "");
        } // end check internet conection netip.php
    }

    /**
     * Send a HTTP GET request to a specified address, appending version, locale, encoding, network and language parameters
     *@param url: address to send http request to
     *@param query: query parameters to put in front of the appended ones, each ending with '&'
     *@return false on an HTTP error or an exception other than a SecurityException, otherwise true
     */
    synchronized boolean sendRequest(String url, String query) {
        int rc = HttpConnection.HTTP_BAD_REQUEST;
        HttpConnection conn = null;
        InputStream in = null;
        boolean connectionResult = false;

        query += "v=" + "1.3.9";
        query += "&lc=" + System.getProperty("microedition.locale");
        query += "&en=" + System.getProperty("microedition.encoding");
        query += "&mcc=" + settings.mobileCountryCode;
        query += "&mno=" + settings.networkOperator;
        query += "&country=" + settings.countryCode;
        query += "&lang=" + strings.language;
        
        try {
            url += "?" + query;
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            if (conn != null) {
                conn.setRequestMethod(HttpConnection.GET);
                conn.setRequestProperty("User-Agent", "OnePMail");
                rc = conn.getResponseCode();
                response = conn.getResponseMessage();
            }
            if (rc != HttpConnection.HTTP_OK) {
                if (conn != null) conn.close();
                response = "ERNetwork Error Result: " + rc + " [" + response + "]";
                return false;
            } 

            StringBuffer results = new StringBuffer();
            if (conn != null) {
                in = conn.openInputStream();
                int ch;
                while ((ch = in.read()) > 0) {
                    byte[] temp = new byte[1];
                    temp[0] = (byte) ch;
                    results.append(new String(temp, 0, 1));
                }   // end while
            }

            response = results.toString();
            connectionResult = true;
        } catch (SecurityException se) {
            response = "EXNetwork Error: " + se.toString();
            state = 44; // network access refused
            connectionResult = true;
        } catch (Exception exc) {
            exc.printStackTrace();
            response = "EXNetwork Error: " + exc.toString();
            connectionResult = false;
        } finally {
            try {
                if (in != null) in.close();
                if (conn != null) conn.close();
            } catch (Exception exc) {
                response = "EXNetwork Error: " + exc.toString();
            }
        }
        return connectionResult;
    }   // end sendRequest
    
    // Run the request on a separate thread
    private void startRequest(String url, String query) {
        LoginRetryThread lrt = new LoginRetryThread(this, url, query);
        lrt.start();
    }


}
