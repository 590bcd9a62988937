import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MailSyncThread
extends Thread
{
	public boolean socketSupported = false;
	private boolean datagramSupported = false;
	private OnePMail mail = null;
	private SettingsStore settings = null;

	private int state = 0;
	boolean running = false;
	private boolean testMode = false;
	private boolean resync = false;
	private String statusText = "";
	private boolean checksumOk = false;
	private int[] results = new int[6];

	private String requestQuery = "";
	private StringBuffer responseBuffer = null;
	private byte[] requestBody = null;

	private String lastSummary = "";
	private String lastRecipients;
	private String lastBody;
	
	// This is the constructor for the mail synch thread.
	public MailSyncThread(OnePMail mail, SettingsStore settings)
	{
		// init
		this.mail = mail;
		this.settings = settings;

		// check if socket is supported.
		this.socketSupported = MailSyncThread.checkSocketSupport();
		
		// check if datagram is supported.
		this.datagramSupported = MailSyncThread.checkDatagramSupport();
	}
	
	// Check if datagram is supported.
	private static boolean checkDatagramSupport()
	{
		boolean result = false;
		// check if connection is available
		try
		{
			Class.forName("javax.microedition.io.DatagramConnection");
			result = true;
		}
		catch (Exception ex)
		{
		}

		return (result);
	}

	// Check if socket is supported.
	private static boolean checkSocketSupport()
	{
		boolean result = false;
		// check if connection is available
		try
		{
			Class.forName("javax.microedition.io.SocketConnection");
			result = true;
		}
		catch (Exception ex)
		{
		}

		return (result);
	}
	
	// This is the refresh state method for the mail synch thread.
	public final void refreshState(boolean queueMail, boolean reply, boolean test)
	{
		// init
		this.testMode = test;
		
		// set synch state to 1, 'running'
		this.state = 1;
		
		// check if a composed mail is to be queued.
		if (queueMail)
		{
			// check if it is a reply.
			if (reply)
			{
				// a reply goes to one address
				this.settings.message = TextUtil.trimLeading(this.settings.proxyUser);
				this.settings.address = this.settings.replyAddress;
			}
			else
			{
				// a new mail goes to the email address and the mobile number
				this.settings.message = TextUtil.trimLeading(this.settings.composeBody);
				this.settings.address = "";

				// append the email address
				if (TextUtil.isNotEmpty(this.settings.composeAddress))
				{
					if (TextUtil.isNotEmpty(this.settings.address))
					{
						this.settings.address = this.settings.address + ", ";
					}
					this.settings.address = this.settings.address + this.settings.composeAddress;
				}
				
				// append the mobile number
				if (TextUtil.isNotEmpty(this.settings.composeMobile))
				{
					if (TextUtil.isNotEmpty(this.settings.address))
					{
						this.settings.address = this.settings.address + ", ";
					}
					this.settings.address = this.settings.address + this.settings.composeMobile;
				}
			}

			// the subject is the start of the message.
			if (this.settings.message.length() > 20)
			{
				this.settings.subject = this.settings.message.substring(0, 20) + "...";
			}
			else
			{
				this.settings.subject = this.settings.message;
			}

			// get the date for the new mail.
			Date date_ = new Date();
			String datetime = date_.toString();
			String sday = datetime.substring(0, 3);
			String mday = datetime.substring(8, 10);
			String smonth = datetime.substring(4, 7);
			String stime = datetime.substring(11, 19);
			String year = "" + Calendar.getInstance().get(Calendar.YEAR);
			TimeZone timezone = TimeZone.getDefault();
			int gmt;
			if (timezone.useDaylightTime())
			{
				// adjust for daylight time saving when it is in effect on this date.
				Calendar now = Calendar.getInstance();
				gmt = timezone.getOffset(1, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
					now.get(Calendar.DAY_OF_WEEK), now.get(Calendar.HOUR_OF_DAY) * 3600000) / 1000;
			}
			else
			{
				gmt = timezone.getRawOffset() / 1000;
			}
			
			char gmtsign = '+';
			if (gmt < 0)
			{
				gmtsign = '-';
			}
			
			int seconds = Math.abs(gmt);
			int hours = seconds / 3600;
			int minutes = (seconds % 3600) / 60;
			String utc = "";
			if (hours < 10)
			{
				utc = utc + "0" + hours;
			}
			else
			{
				utc = utc + hours;
			}
			if (minutes < 10)
			{
				utc = utc + "0" + minutes;
			}
			else
			{
				utc = utc + minutes;
			}
			
			utc = "" + gmtsign + utc;
			this.settings.sentDate = sday + ", " + mday + " " + smonth + " " + year + " " + stime + " " + utc;

			// build the new sender
			String sender = this.resolveSender(this.settings.address);
			this.settings.sender = "s " + sender;
			
			// refresh the title
			this.settings.buildTitle();
		
			// append the new mail to the index
			this.settings.saveEntry("1pappin", -1);
			this.mail.refreshList();
			
			// clear the variable this was used in.
			if (reply)
			{
				this.settings.proxyUser = "";
			}
			else
			{
				this.settings.composeBody = "";
			}
		}
	}
	
	// This halts the mail synch thread.
	public final void halt()
	{
		// set run and state variables
		this.running = false;
		this.state = 0;
	}
	
	// This marks a email as done in the list view.
	private void markDone(int[] results)
	{
		String entry;
		
		// verify results object
		if (results[0] == 0)
		{
			return;
		}
		else if (results[0] < 0)
		{
			// on error don't mark the mail done.
			return;
		}

		// load index into memory
		RecordIndex index = this.settings.loadIndex("1pappin");

		// search for the original mail that has been sent.
		int count = index.names.length;
		for (int i = 0; i < count; i ++)
		{
			entry = index.names[i];
			if (TextUtil.isNotEmpty(entry))
			{
				if (entry.compareTo(this.lastSummary) == 0)
				{
					// sent mail found, update status of list record.
					this.mail.setRowState(i, 3);
					
					this.lastSummary = "";
					this.lastRecipients = "";
					this.lastBody = "";
					return;
				}
			}
		}
	}

	// This runs the mail synch thread.
	public final void run()
	{
		String caption;
		String entry = "";
		boolean sent = false;

		// loop till stop var is triggered.
		while (this.running)
		{
			// check if poll is needed.
			long cinterval = this.settings.getCheckIntervalMillis();
			if ((cinterval > 0) && (this.lastTime > 0) && (System.currentTimeMillis() - this.lastTime > cinterval))
			{
				this.refreshState(false, false, false);
				this.lastTime = System.currentTimeMillis();
			}
			
			try
			{
				// pause between checks.
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
			}

			boolean newMailFound = false;

			// check if thread is in 'run' mode.
			if (this.state >= 0)
			{
				// load index into memory
				RecordIndex index = this.settings.loadIndex("1pappin");
		
				// search for a new mail.
				int count = index.names.length;
				for (int i = 0; i < count; i ++)
				{
					entry = index.names[i];
					if (TextUtil.isNotEmpty(entry) && entry.charAt(0) == 's' && entry.charAt(1) == ' ')
					{
						// new mail found, store into variables.
						this.settings.loadEntry("1pappin", i);
						this.lastSummary = this.settings.sender;
						this.lastRecipients = this.settings.address;
						this.lastBody = this.settings.message;
						
						// we have a valid new mail record, take action.
						this.state = 1;
						newMailFound = true;
						break;
					}
				}
				
				// if still no send picked up, clear the status view.
				if (this.state == 0)
				{
					this.mail.setStatus("");
				}
			}
			
			// create mail synch post to a server side script
			if (this.state > 0)
			{
				// init
				if (newMailFound == true)
				{
					results[0] = -1;
				}
				else
				{
					results[0] = 0;
				}
				results[1] = -1;
				results[2] = 0;
				results[3] = 0;
				results[4] = 0;
				results[5] = 0;
				
				// always refresh the top status line for current processing command.
				caption = "Retrieving Emails in Progress ...";
				if (this.testMode)
				{
					caption = "Testing your Email Account Settings in Progress ...";
				}
				else if (newMailFound == true)
				{
					caption = "Sending and Retrieving Emails in Progress ...";
				}
				this.mail.setStatus(caption);

				// set quick resync false
				this.resync = false;
	
				// build the synch request.
				long elapse = 0L;
				long milli = System.currentTimeMillis();
				// a round whose request could not be built counts as failed
				sent = false;
				if (this.buildRequest())
				{
					// send it
					sent = this.sendRequest();

					if (results[0] == -99)
					{
						// resend
						sent = this.sendRequest();
					}
					
					if (sent)
					{
						// parse the response
						this.parseResponse();
					}
				}
				elapse = System.currentTimeMillis() - milli;
				
				// update mail display and pick the next state.
				int nextState;
				if (!sent)
				{
					this.mail.statusMessage = this.mail.strings.getString(LocalizedStrings.INFO_ERROR_NETWORK_RETRY);
					this.mail.showStatusMessage();
					nextState = 0;
				}
				// a test round with an error code below -1 (short reply, HTTP error, access refused) gets the error alert
				else if (this.testMode && (this.results[0] >= -1))
				{
					this.mail.statusMessage = "";
					this.mail.showStatusMessage();
					if (this.statusText.length() > 20)
					{
						this.mail.settings.accountVerified = false;
						this.mail.settings.hostMode = 0;
						this.mail.settings.saveConfig();
						this.mail.showError(this.statusText);
						nextState = 0;
					}
					else
					{
						// the account is verified: its settings go with each sync.
						this.mail.settings.accountVerified = true;
						this.mail.settings.hostMode = 1;

						if (this.results[1] > 0)
						{
							this.mail.clearList();
						}

						this.mail.settings.saveConfig();
						this.mail.showSuccess(this.statusText);
						
						// refresh the display for changes in authentication and server information
						this.mail.syncThread.refreshState(false, false, false);
						nextState = 1;
					}
				}
				else if ((this.results[0] >= 0) && (this.results[1] >= 0))
				{
					this.mail.statusMessage = "";
					this.mail.showStatusMessage();
					nextState = 0;
				}
				else
				{
					this.mail.statusMessage = this.mail.strings.getString(LocalizedStrings.INFO_ERROR_SERVICE_TRY_AGAIN);
					if (this.results[0] == -66)
					{
						this.mail.statusMessage = this.mail.strings.getString(LocalizedStrings.INFO_ERROR_NO_EMAIL_SENT_000);
					}
					this.mail.showStatusMessage();
					nextState = -1;
				}
				this.state = nextState;
				
				// record time needed
				this.results[4] = (int) (elapse / 1000L);
				this.results[5] = this.state;
	
				// check if quick re-sync is needed.
				if (this.resync)
				{
					// do the re-sync action as quick as possible.
					this.state = 1;
				}
				
				// check if not successfull.
				if (!sent)
				{
					if (!newMailFound)
					{
						// retry the sync
						this.state = 1;
					}
					
					try
					{
						// pause before the next try
						Thread.sleep(15000);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}
	
	// This converts a byte to its unsigned value.
	private static short toUnsigned(byte b)
	{
		short result;
		
		if (b < 0)
		{
			result = (short) (b + 256);
		}
		else
		{
			result = (short) b;
		}
		
		return (result);
	}
	
	// This builds the synch request.
	private synchronized boolean buildRequest()
	{
		boolean result = true;
		
		try
		{
			// build the key value pairs of the mail request.
			// build the viewer version
			this.requestQuery = "";
			this.requestQuery += "v=" + "1.3.9";

			// add the local language and encoding
			this.requestQuery += "&lc=" + System.getProperty("microedition.locale");
			this.requestQuery += "&en=" + System.getProperty("microedition.encoding");

			// add the limit for server email checks
			String limit = "UNL";
			
			switch (this.settings.mailLengthIndex)
			{
				case 0:
				    limit = "160";
					break;
				case 1:
				    limit = "512";
					break;
				case 2:
				    limit = "1024";
					break;
				case 3:
				    limit = "2048";
					break;
				case 4:
				    limit = "UNL";
					break;
				default:
				    limit = "1024";
					break;
			}
			this.requestQuery += "&l=" + limit;
			
			// add both mailbox fields if present.
			if (TextUtil.isNotEmpty(this.settings.mailboxName) && TextUtil.isNotEmpty(this.settings.activationHash))
			{
				this.requestQuery += "&1=" + TextUtil.urlEncode(this.settings.mailboxName);
				this.requestQuery += "&2=" + TextUtil.urlEncode(this.settings.activationHash);
			}

			// add the account data.
			if (this.testMode)
			{
				// add the mail server
				this.requestQuery += "&s=" + TextUtil.urlEncode(this.settings.accountServer);

				// add the login.
				this.requestQuery += "&u=" + TextUtil.urlEncode(this.settings.getAccountLogin());

				// add the password.
				this.requestQuery += "&p=" + TextUtil.urlEncode(this.settings.accountPassword);

				// add the protocol profile query.
				this.requestQuery += this.settings.getProtocolQuery();

				// test mode on
				this.requestQuery += "&t=1";

				// add the email address and sender name
				this.requestQuery += "&me=" + TextUtil.urlEncode(this.settings.accountAddress);
				this.requestQuery += "&mn=" + TextUtil.urlEncode(this.settings.userName);
			}
			else
			{
				// only send host and mail data when enabled.
				if ((this.settings.hostMode > 0) && this.settings.accountVerified)
				{
					if (TextUtil.isNotEmpty(this.settings.accountServer) && TextUtil.isNotEmpty(this.settings.accountUser) && TextUtil.isNotEmpty(this.settings.accountPassword) && TextUtil.isNotEmpty(this.settings.accountAddress))
					{
						// add the mail server
						this.requestQuery += "&s=" + TextUtil.urlEncode(this.settings.accountServer);
	
						// add the login.
						this.requestQuery += "&u=" + TextUtil.urlEncode(this.settings.getAccountLogin());
	
						// add the password.
						this.requestQuery += "&p=" + TextUtil.urlEncode(this.settings.accountPassword);

						// add the protocol profile query.
						this.requestQuery += this.settings.getProtocolQuery();

						// add the email address
						this.requestQuery += "&me=" + TextUtil.urlEncode(this.settings.accountAddress);
					}
					else
					{
						// send configuration fault
						this.requestQuery += "&fault=MISSING_SERVER";
						this.requestQuery += "&sf=" + TextUtil.urlEncode(this.settings.accountServer);
						this.requestQuery += "&uf=" + TextUtil.urlEncode(this.settings.getAccountLogin());
						this.requestQuery += "&pf=" + TextUtil.urlEncode(this.settings.accountPassword);
						this.requestQuery += "&mef=" + TextUtil.urlEncode(this.settings.accountAddress);
					}		
				}
				
				// set the user id
				if (TextUtil.isNotEmpty(this.settings.userName))
				{
					this.requestQuery += "&mn=" + TextUtil.urlEncode(this.settings.userName);
				}

				// embed sender into request
				if (TextUtil.isNotEmpty(this.lastRecipients))
				{
					if (TextUtil.isNotEmpty(this.settings.sentDate))
					{
						this.requestQuery += "&5=" + TextUtil.urlEncode(this.settings.sentDate);
					}
					
					this.requestQuery += "&e=" + TextUtil.urlEncode(this.lastRecipients);
				}
				
				// add message body if neccessary
				if (TextUtil.isNotEmpty(this.lastBody))
				{
					this.requestQuery += "&m=" + TextUtil.urlEncode(this.lastBody);
				}
			}
			
			this.requestBody = null;
			
			// encode the request in binary mode
			if (this.settings.binaryMode)
			{
				// prepare the upstream
				HuffmanCodec codec = new HuffmanCodec();
				byte[] encoded = codec.encode(this.requestQuery);
				
				this.requestBody = encoded;
				this.results[2] = this.requestBody.length;
			}
			else
			{
				if (this.settings.connectionType == 0)
				{
					this.requestBody = this.requestQuery.getBytes();
				}
				this.results[2] = this.requestQuery.length();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = false;
		}
		return (result);
	}
	
	// This sends the sync request to the server via UDP.
	private synchronized boolean sendViaDatagram()
	{
		return (false);
	}
	
	// This sends the sync request to the server via TCP.
	private synchronized boolean sendViaSocket()
	{
		return (false);
	}

	// This sends the sync request to the server.
	private synchronized boolean sendRequest()
	{
		boolean result = false;
		
		// check if transport socket is available
		if ((this.settings.connectionType == 1) && this.socketSupported)
		{
			// send via socket
			result = this.sendViaSocket();
		}
		else if ((this.settings.connectionType == 2) && this.datagramSupported)
		{
			// send via datagram
			result = this.sendViaDatagram();
		}
		else
		{
			// default HTTP request.
			result = this.sendHttp();
		}

		return (result);
	}
	
	// This sends the sync request to the server via HTTP.
	private synchronized boolean sendHttp()
	{
		boolean result = false;
		HttpConnection http = null;
		InputStream in = null;
		OutputStream out = null;
		int rc = HttpConnection.HTTP_BAD_REQUEST;
		byte[] buffer;
		
		// build URI for connect
		String uri = "http://";
		uri = uri + this.settings.serverHost + this.settings.serverPath;
	
		// request the server
		try
		{	
			// send via HTTP POST.
			if (this.settings.connectionType == 0)
			{
				// open a http connection
				http = (HttpConnection) Connector.open(uri, Connector.READ_WRITE);
				if (http != null)
				{
					http.setRequestMethod(HttpConnection.POST);
				}
					
				// build client headers
				http.setRequestProperty("User-Agent", "OnePMail");

				if (this.settings.binaryMode)
				{
					// binary option
					http.setRequestProperty("Content-Type", "application/octet-stream");
				}
				else
				{
					// for standard http ascii option
					http.setRequestProperty("Content-Type", "text/plain");
				}

				http.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));

				// get the response
				if (http != null)
				{
					out = http.openOutputStream();
					out.write(this.requestBody);
					rc = http.getResponseCode();
				}
			}
			else
			{
				// open a http connection
				http = (HttpConnection) Connector.open(uri + "?" + this.requestQuery, Connector.READ_WRITE);
				if (http != null)
				{
					http.setRequestMethod(HttpConnection.GET);
					// build client headers
					http.setRequestProperty("User-Agent", "OnePMail");
					
					// get the response
					rc = http.getResponseCode();
				}
			}
			
			// verify that server call was ok
			if (rc != HttpConnection.HTTP_OK)
			{
				// cleanup
				if (out != null)
				{
					out.close();
				}
				if (http != null)				
				{
					http.close();
				} 
				
				// signal in the statistics that it cant connect
				this.results[0] = -99;

				return (true);
			}

			// free request memory
			this.requestBody = null;

			// prepare input
			this.responseBuffer = null;
			this.responseBuffer = new StringBuffer();
			
			// read into buffer
			if (http != null)
			{
				in = http.openInputStream();
			
				int count = 0;
				int chunk = 0;

				do
				{
					// prepare the download
					buffer = new byte[512];

					if (!this.settings.binaryMode)
					{
						// read byte by byte until end or a zero byte
						int refill = 0;
						do
						{
							int resize = in.read();
							if (resize > 0)
							{
								buffer[refill] = (byte) resize;
								refill++;
								if (refill == 512)
								{
									break;
								}
							}
							else
							{
								break;
							}
						}
						while (true);

						count = refill;
					}
					else
					{
						// fill limit
						count = in.read(buffer);
					}
					
					// append to string buffer if bytes read.
					if (count > 0)
					{
						// prepare string
						String build = new String(buffer, 0, count, "ISO-8859-1");
						this.responseBuffer.append(build);
						
						// check the checksum of the first chunk read in.
						if (chunk == 0)
						{
							// read checksum
							int checksum = 0;
							int awaited = 0;
							int b1 = 0; 
							int b2 = 0; 
							
							b1 = MailSyncThread.toUnsigned(buffer[0]) << 8;
							b2 = MailSyncThread.toUnsigned(buffer[1]);
							awaited += (b1 | b2); 
							b1 = MailSyncThread.toUnsigned(buffer[2]) << 8;
							b2 = MailSyncThread.toUnsigned(buffer[3]);
							awaited += (b1 | b2); 
							b1 = MailSyncThread.toUnsigned(buffer[4]) << 8;
							b2 = MailSyncThread.toUnsigned(buffer[5]);
							awaited += (b1 | b2); 

							b1 = MailSyncThread.toUnsigned(buffer[6]) << 8;
							b2 = MailSyncThread.toUnsigned(buffer[7]);
							checksum += (b1 | b2); 
		
							awaited = awaited & 0xFFFF;
							
							if (awaited == checksum)
							{
								this.checksumOk = true;
							}
							else
							{
								this.checksumOk = false;
							}
						}
						
						chunk++;
					}
				} 
				while (count > 0);
			}
			
			// return the amount of bytes received.
			this.results[3] = this.responseBuffer.length();
			
			// return the statistics
			result = true;
		}		
		catch (SecurityException ex)
		{			
			// return the status
			this.results[0] = -66;
			result = true;
		}		
		catch (Exception ex)
		{			
			ex.printStackTrace();
			result = false;
		}
		finally
		{			
			try
			{
				// cleanup
				if (out != null)
				{
					out.close();
				}
				if (in != null)
				{
					in.close();
				}
				if (http != null)				
				{
					http.close();
				} 
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return (result);
	}
	
	// This parses the synch response.
	private synchronized boolean parseResponse()
	{
		boolean result = false;
		String temp;
		
		if (this.responseBuffer != null)
		{
			try
			{
				// convert to string
				StringBuffer parsed = new StringBuffer();
				
				// process buffer into string
				if (this.checksumOk)
				{
					// encoded data.
					HuffmanCodec codec = new HuffmanCodec();
					String decode = codec.decode(this.responseBuffer.toString().getBytes("ISO-8859-1"));
					parsed.append(decode);
				}
				else
				{
					// escaped data.
					parsed.append(TextUtil.urlDecode(this.responseBuffer.toString().getBytes("ISO-8859-1")));
				}
				
				// length of the decoded response
				int start = parsed.toString().length();
										
				// the response needs at least a two character status code
				if (start < 2)
				{
					this.results[0] = -2;
					this.results[1] = -2;
				}
				else
				{
					String parsed_tmp = parsed.toString();
					String code = parsed_tmp.substring(0, 2);
					
					// test mode policy
					if (this.testMode)
					{
						// return the status in more detail.
						// extract standard mail host.
						int at = this.settings.accountAddress.indexOf('@');
						String host = this.settings.accountAddress;
						if (at > 0)
						{
							host = host.substring(at + 1);
						}
						
						// assign default service
						this.statusText = "NOK";

						// process status
						if (code.equals("PO"))
						{
							// override
							this.statusText = "Settings OK";

							// set the protocol.
							this.settings.protocol = 1;
						}

						// process connection secured status
						if (code.equals("PS"))
						{
							// override
							this.statusText = "Settings OK";

							// set the protocol.
							this.settings.protocol = 2;
						}
						// process status
						if (code.equals("IM"))
						{
							// override
							this.statusText = "Settings OK";

							// set the protocol.
							this.settings.protocol = 3;
						}

						// process connection secured status
						if (code.equals("IS"))
						{
							// override
							this.statusText = "Settings OK";

							// set the protocol.
							this.settings.protocol = 4;
						}

						// process status
						if (code.equals("WE"))
						{
							// override
							this.statusText = "Settings OK";

							// set the protocol
							this.settings.protocol = 5;
						}

						// server settings are wrong.
						if (code.equals("SE"))
						{
							// override
							this.statusText = "Email Settings invalid. Please enter below the correct Email Server and try again:";
						}
						
						// Server and or port settings are wrong.
						if (code.equals("SP"))
						{
							// override
							this.statusText = "Email Settings invalid. Please enter below the correct Email Server and or Port and try again:";
						}
						
						// settings are invalid.
						if (code.equals("IN"))
						{
							// override
							this.statusText = "Email Settings invalid. Please try again:";
						}
						
						// auth failed
						if (code.equals("AU"))
						{
							// override
							this.statusText = "Email Settings invalid. Please enter below the correct Email Username, Email Password and or Email Address and try again:";
						}
						
						// POP access disabled
						if (code.equals("AP"))
						{
							// override
							this.statusText = "POP access has been disabled by " + host + ". Please contact " + host + " to enable POP Access and try again:";
						}

						// IMAP access disabled
						if (code.equals("AI"))
						{
							// override
							this.statusText = "IMAP access has been disabled by " + host + ". Please contact " + host + " to enable IMAP Access and try again:";
						}
						
						// timeout reached
						if (code.equals("TO"))
						{
							// override
							this.statusText = "Operation timed out. Please try again in a while.";
						}
						
						// fallback in case status was wrong setting invalid
						if (this.statusText.equals("NOK"))
						{
							// override
							this.statusText = "Email Settings invalid. Please try again:";
						}

						// process new settings
						int offset = 0;
						
						// process email address field
						int index1 = parsed.toString().indexOf("1{", offset);
						int index2 = parsed.toString().indexOf("}", index1);
						int stop = parsed.toString().length();
						if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
						{
							this.settings.accountAddress = parsed.toString().substring(index1 + 2, index2);
						}
						
						offset = index2;

						// process password field
						index1 = parsed.toString().indexOf("2{", offset);
						index2 = parsed.toString().indexOf("}", index1);
						stop = parsed.toString().length();
						if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
						{
							this.settings.accountPassword = parsed.toString().substring(index1 + 2, index2);
						}

						offset = index2;
						
						// process mail server field
						index1 = parsed.toString().indexOf("3{", offset);
						index2 = parsed.toString().indexOf("}", index1);
						stop = parsed.toString().length();
						if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
						{
							this.settings.accountServer = parsed.toString().substring(index1 + 2, index2);
						}
						
						offset = index2;

						// process user name field
						index1 = parsed.toString().indexOf("4{", offset);
						index2 = parsed.toString().indexOf("}", index1);
						stop = parsed.toString().length();
						if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
						{
							this.settings.accountUser = parsed.toString().substring(index1 + 2, index2);
						}

						offset = index2;
						
						// process the page size field
						index1 = parsed.toString().indexOf("5{", offset);
						index2 = parsed.toString().indexOf("}", index1);
						stop = parsed.toString().length();
						if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
						{
							temp = parsed.toString().substring(index1 + 2, index2);
							this.settings.pageSize = TextUtil.parseIntOrZero(temp);
						}
						
						offset = index2;
						
						// process the provider error message field
						index1 = parsed.toString().indexOf("6{", offset);
						index2 = parsed.toString().indexOf("}", index1);
						stop = parsed.toString().length();
						if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
						{
							// concatenate error message received from server
							temp = parsed.toString().substring(index1 + 2, index2);
							if (TextUtil.isNotEmpty(temp))
							{
								this.statusText = this.statusText + "\nYour email providers error message: " + temp;
							}
						}
						
						offset = index2;
						
						// save config
						this.settings.saveConfig();
					}
					else
					{
						// UN -> unlocked
						// NO -> No such account
						// OK -> OK
						if (code.equals("OK"))
						{
							this.results[0] = 1;
						}
						else if (code.equals("UN"))
						{
							if (this.results[0] == -1)
							{
								this.results[0] = -1;
							}
							else
							{
								this.results[0] = 0;
							}
						}
						else if (code.equals("NO"))
						{
							this.results[0] = -3;
						}
						else
						{
							this.results[0] = -4;
						}
						
						if (start == 2)
						{
							this.results[1] = 0;
						}
						
						// mark as done in local list.
						this.markDone(this.results);
					}

					// download
					if (start != 2)
					{
						// only parse if there is further data
						temp = parsed_tmp.substring(2);
						this.parseStatus(temp, this.results);
					}
				}
				
				result = true;
				
				// free buffer memory.
				this.responseBuffer = null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return (result);
	}
	
	// This resolves an email address based on local contact database.
	private String resolveSender(String email)
	{
		// show we are busy.
		this.mail.setProgress(-1);
		
		// the raw from field value, unless a contact's note or phone matches it.
		String result = email;
		
		// load index into memory
		RecordIndex index = this.settings.loadIndex("1pappphbk");
		int count = index.names.length;
		
		// search the contacts for a match.
		for (int i = 0; i < count; i ++)
		{
			// load contact
			this.settings.loadEntry("1pappphbk", i);
			
			// check for a match
			if (TextUtil.isNotEmpty(email) && TextUtil.isNotEmpty(this.settings.contactNote))
			{
				if (email.compareTo(this.settings.contactNote) == 0)
				{
					// we have a lookup match
					if (this.settings.contactName.length() > 2)
					{
						result = this.settings.contactName.substring(2);
					}
					return (result);
				}
			}

			if (TextUtil.isNotEmpty(email) && TextUtil.isNotEmpty(this.settings.contactPhone))
			{
				if (email.compareTo(this.settings.contactPhone) == 0)
				{
					// we have a lookup match phone
					if (this.settings.contactName.length() > 2)
					{
						result = this.settings.contactName.substring(2);
					}
					return (result);
				}
			}
		}

		// we return the raw from field value here
		return (result);
	}
	
	long lastTime = 0L;
	
	// This parses the status response.
	private void parseStatus(String body, int[] results)
	{
		// init defaults sender
		this.settings.address = "FROM?";
		this.settings.sentDate = "Date?";
		this.settings.subject = "Subject?";
		this.settings.message = "MSG?";
		this.settings.sender = this.settings.sentDate;
		
		results[1] = 0;
		
		// auth error
		if (body.indexOf("AU") == 0)
		{
			// auth rejected by server
			results[1] = -7;
			return;
		}

		// server error
		if (body.indexOf("SE") == 0)
		{
			// server failed
			results[1] = -6;
			return;
		}

		// more mails pending, resync quickly
		if (body.indexOf("MO") == 0)
		{
			this.resync = true;
		}

		// walk over all mails in the body
		int index0 = body.indexOf("F[");
		while (index0 != -1)
		{
			// check Sender
			int index1 = body.indexOf("]", index0);
			int stop = body.length();
			if ((index0 != -1) && (index1 != -1) && (index0 < index1) && (index1 < stop))
			{
				this.settings.address = body.substring(index0 + 2, index1);
				
				// encoded sender: keep only the address between angle brackets
				if (this.settings.address.indexOf("=?") != -1)
				{
					int open = this.settings.address.indexOf("<");
					int close = this.settings.address.indexOf(">");
					if ((open != -1) && (close != -1) && (open < close))
					{
						this.settings.address = this.settings.address.substring(open + 1, close);
					}
				}

				// resolve sender address based on local contact database
				this.settings.sender = this.resolveSender(this.settings.address);
			}
			index0 = index1;
			
			// check date
			index1 = body.indexOf("D[", index0);
			int index2 = body.indexOf("]", index1);
			stop = body.length();
			if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
			{
				this.settings.sentDate = body.substring(index1 + 2, index2);
			}
			index0 = index2;

			// set new message title
			this.settings.sender = "* " + this.settings.sender;

			// check Subject
			index1 = body.indexOf("S[", index0);
			index2 = body.indexOf("]", index1);
			stop = body.length();
			if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
			{
				// update the subject field and title based on subject.
				this.settings.subject = body.substring(index1 + 2, index2);
				this.settings.buildTitle();
			}
			index0 = index2;
			
			// check Message
			index1 = body.indexOf("M[", index0);
			index2 = body.indexOf("]ME", index1);
			stop = body.length();
			if ((index1 != -1) && (index2 != -1) && (index1 < index2) && (index2 < stop))
			{
				this.settings.message = body.substring(index1 + 2, index2);
				index0 = index2;
				
				// found one message, save it into memory
				results[1] = results[1] + 1;
				this.settings.saveEntry("1pappin", -1);
				this.mail.refreshList();

				// search for next mail
				index0 = body.indexOf("F[", index0);
				if (index0 != -1)
				{
					continue;
				}
			}
			else
			{
				// last mail read
				if (index1 + 2 < stop)
				{
					this.settings.message = body.substring(index1 + 2, stop);
				}

				index0 = -1;
				results[1] = results[1] + 1;
				this.settings.saveEntry("1pappin", -1);
				this.mail.refreshList();
				
				break;
			}
		}

		if (results[1] == 0)
		{
			// no mail has been found return error.
			results[1] = -5;
		}
		
		return;
	}	
}
