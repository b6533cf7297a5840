package fr.zallavel.glips.apis;

import fr.zallavel.glips.apis.internal.RemoteProcess;
import fr.zallavel.glips.apis.security.HttpZallavelUrlConnection;
import fr.zallavel.glips.core.GlipsPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * class allowing to get the files of a programs
 */
public class PLCProgram
{

    private static final String GETFILETASKPREFIX = "get file ";
    private static final String RUNTASKPREFIX = "run ";
    private static final String OPENCONNECTIONSUBTASK = "open connection";
    private static final String CONNECTSUBTASK = "connect";
    private static final String GETRESPONSECODESUBTASK = "get response code";
    private static final String GETDATASUBTASK = "get data";

    private static final String WRITEPOSTDATASUBTASK = "write data";
    private static final String BEGINGETREPLYSUBTASK = "begin get reply";
    private static final String ENDGETREPLYSUBTASK = "get reply done";
    private static final String EMPTYSTRING = /* NOI18N */"";
    private static final String UTF8 = /* NOI18N */"UTF-8";
    public static final String DESCRIPTION = /* NOI18N */"description"; //$NON-NLS-1$

    public static final String RUN_PREFIX = /* NOI18N */"run"; //$NON-NLS-1$
    public static final String URLSEPARATOR = /* NOI18N */"/";
    public static final String CHECKER_TOOL_SUFFIX = /* NOI18N */"qual"; //$NON-NLS-1$

    public static final String PROJECT = /* NOI18N */"project"; //$NON-NLS-1$

    public static final String PROGRAM = /* NOI18N */"program"; //$NON-NLS-1$
    public static final String KEY = /* NOI18N */"key"; //$NON-NLS-1$
    private static final String API_PREFIX = /* NOI18N */"apis"; //$NON-NLS-1$
    private static final String GETPROGRAMDATA = API_PREFIX + /* NOI18N */"/getprogramdata"; //$NON-NLS-1$
    private static final String SETPROGRAM = API_PREFIX + /* NOI18N */"/setprogram"; //$NON-NLS-1$
    private static final String CREATEPROGRAM = API_PREFIX + /* NOI18N */"/createprogram"; //$NON-NLS-1$
    private static final String GETPROGRAMKEY = API_PREFIX + /* NOI18N */"/getprogramkey"; //$NON-NLS-1$
    private static final String GETLOCALRIGHTS = API_PREFIX + /* NOI18N */"/getlocalrights"; //$NON-NLS-1$
    private static final String GETRIGHTS = API_PREFIX + /* NOI18N */"/getrights"; //$NON-NLS-1$
    private static final String GETSUPPORTEDFEATURES = API_PREFIX + /* NOI18N */"/getsupportedfeatures"; //$NON-NLS-1$
    private static final String SENDLOG = API_PREFIX + /* NOI18N */"/sendlog"; //$NON-NLS-1$
    private static final String GETFILE = API_PREFIX + /* NOI18N */"/getfile"; //$NON-NLS-1$
    private static final String GETPARTSLIST = API_PREFIX + /* NOI18N */"/getpartslist"; //$NON-NLS-1$
    private static final String GETPART = API_PREFIX + /* NOI18N */"/getpart"; //$NON-NLS-1$
    private static final String ASSOCIATE = API_PREFIX + /* NOI18N */"/associate"; //$NON-NLS-1$
    private static final String JUSTIFY = API_PREFIX + /* NOI18N */"/justify"; //$NON-NLS-1$
    private static final String PUBLISH = API_PREFIX + /* NOI18N */"/publish"; //$NON-NLS-1$
    private static final String CUSTOMER = /* NOI18N */"customer"; //$NON-NLS-1$
    private static final String FILE = /* NOI18N */"file"; //$NON-NLS-1$
    private static final String METHOD_KEY = /* NOI18N */"_METHOD"; //$NON-NLS-1$
    private static final String POST = /* NOI18N */"POST"; //$NON-NLS-1$
    private static final String POST_KEY_PREFIX = /* NOI18N */"data"; //$NON-NLS-1$
    private static final String POST_DATA_PREFIX = /* NOI18N */"data[Data]"; //$NON-NLS-1$
    private static final String DATA_KEY = /* NOI18N */"data[Data][key]"; //$NON-NLS-1$
    private static final String DATA_ACTION = /* NOI18N */"data[Data][action]"; //$NON-NLS-1$
    private static final String DATA_RIGHT_KEY = /* NOI18N */"data[Data][rightkey]"; //$NON-NLS-1$
    private static final String POST_CHECKER_PREFIX = /* NOI18N */"data[Checker]"; //$NON-NLS-1$
    private static final String CHECKER_KEY = /* NOI18N */"data[Checker][key]"; //$NON-NLS-1$
    private static final String CHECKER_RULE = /* NOI18N */"data[Checker][rule_id]"; //$NON-NLS-1$
    private static final String CHECKER_VARIABLES = /* NOI18N */"data[Checker][variables]"; //$NON-NLS-1$
    private static final String CHECKER_MESSAGE = /* NOI18N */"data[Checker][message]"; //$NON-NLS-1$
    private static final String CHECKER_ENTITY = /* NOI18N */"data[Checker][entities]"; //$NON-NLS-1$
    private static final String PUBLISH_KEY = /* NOI18N */"data[Program][key]"; //$NON-NLS-1$
    private static final String PUBLISH_ID = /* NOI18N */"data[Log][id]"; //$NON-NLS-1$
    private static final String PROJECT_KEY = /* NOI18N */"data[Data][project]"; //$NON-NLS-1$
    private static final String PROGRAM_KEY = /* NOI18N */"data[Data][program]"; //$NON-NLS-1$
    private static final String TYPE_KEY = /* NOI18N */"data[Data][type]"; //$NON-NLS-1$
    private static final String DESCRIPTION_KEY = /* NOI18N */"data[Data][description]"; //$NON-NLS-1$
    private static final boolean DEBUG = /* NOI18N */true;
    private static final String NAME = /* NOI18N */"name"; //$NON-NLS-1$
    private static final String FILENAME = /* NOI18N */"filename"; //$NON-NLS-1$
    private static final String APPLICATION_ZIP = /* NOI18N */"application/zip"; //$NON-NLS-1$
    private static final String DATA_PROGRAM_MYFILE = /* NOI18N */"data[Program][myfile]"; //$NON-NLS-1$
    private static final String FILES_ZIP = /* NOI18N */"files.zip"; //$NON-NLS-1$
    private static final String TEXT_PLAIN = /* NOI18N */"text/plain"; //$NON-NLS-1$
    private static final String DATA_PROGRAM_COMMANDLINE = /* NOI18N */"data[Program][commandline]"; //$NON-NLS-1$
    private static final String DATA_RULE_PATH = /* NOI18N */"data[Data][rules]"; //$NON-NLS-1$
    protected static final String SERVER = /* NOI18N */"server"; //$NON-NLS-1$
    protected static final String TYPE = /* NOI18N */"type"; //$NON-NLS-1$
    private static final String SETRULESET = API_PREFIX + /* NOI18N */"/setrulesset"; //$NON-NLS-1$

    /**
     * Takes the alphanumeric run that follows "programkey" and any two characters. For example
     * `programkey="ab12"` gives "ab12". The leading ".*" is greedy, so the last occurrence in the
     * reply wins.
     */
    private static final String programkeyPattern = /* NOI18N */".*programkey..([a-zA-Z0-9]+).*"; //$NON-NLS-1$
    /**
     * DOTALL lets ".*" cross line breaks, so a multi-line reply can still match as a whole.
     */
    private static final Pattern programKeyExtractor = Pattern.compile(programkeyPattern, Pattern.DOTALL);
    private static final String TYPE_KEY_ID = /* NOI18N */"data[Data][type_id]"; //$NON-NLS-1$

    IProgressMonitor monitor;

    private String key;

    private String server;

    private Document programData;

    private int responseCode;

    private String responseMessage;

    private IAutomationSquareServerAccess access;

    /**
     * Same shape as programkeyPattern: `rights="rw1"` gives "rw1".
     */
    private static final String localRightsPattern = /* NOI18N */".*rights..([a-zA-Z0-9]+).*"; //$NON-NLS-1$

    /**
     * PLCProgram contructor
     * 
     * @param zallavelServer :
     *            the url of the glips server
     * @param programKey :
     *            the file server key corresponding to the program
     * @param authenticator :
     *            the authenticator asking for glips login and password
     */

    public PLCProgram(String zallavelServer, String programKey, Authenticator authenticator, IAutomationSquareServerAccess access,
            IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            BadProgramCodeException, ParserConfigurationException, HTTPStatusException
    {

        // Fetches and parses the program data at construction time.
        init(zallavelServer, programKey, authenticator, access, monitor);

    }

    /**
     * Constructor
     * 
     * @param properties :
     *            the initialization properties
     * @param authenticator :
     *            the authenticator asking for glips login and password
     */
    public PLCProgram(Properties properties, Authenticator authenticator, IAutomationSquareServerAccess access,
            IProgressMonitor monitor)
            throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException, HTTPStatusException
    {

        // Reads the same "server" and "key" names that getProperties writes, so a saved set of
        // properties can rebuild the object.
        init(properties.getProperty(SERVER), properties.getProperty(KEY), authenticator, access, monitor);

    }

    /**
     * Constructor to get PLCProgram instance to perform a program code transaction
     * 
     * @param glipsServer
     *            zallavel server
     * @param authenticator
     *            authentificator
     * @param monitor
     *            progress monitor
     */
    public PLCProgram(String glipsServer, Authenticator authenticator, IAutomationSquareServerAccess access,
            IProgressMonitor monitor) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            ParserConfigurationException, HTTPStatusException
    {
        // No program data is fetched and key stays null. This form serves the static helpers that
        // do not work on a given program.
        init(glipsServer, authenticator, access, monitor);
    }

    /**
     * gets the customer name
     * 
     * @return the customer name
     */
    public String getCustomer()
    {
        return getData(CUSTOMER);
    }

    /**
     * gets the project name
     * 
     * @return the project name
     */
    public String getProject()
    {
        return getData(PROJECT);
    }

    /**
     * gets the program name
     * 
     * @return the program name
     */
    public String getProgram()
    {
        return getData(PROGRAM);
    }

    /**
     * gets the type of the progamm
     * 
     * @return the type of the programm
     */
    public String getType()
    {
        return getData(TYPE);
    }

    /**
     * gets the description of the program
     * 
     * @return the description of the program
     */
    public String getDescription()
    {
        return getData(DESCRIPTION);
    }

    /**
     * gets the files associated to the program
     * 
     * @return the files associated to the program
     */
    public Vector<String> getFiles()
    {
        // One entry per "file" element, in document order. If an error occurs part way, the
        // entries collected so far are returned.
        Vector<String> files = new Vector<String>();
        try
        {
            NodeList list = programData.getElementsByTagName(FILE);
            for (int index = 0; index < list.getLength(); index++)
            {
                files.add(getData(list.item(index)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * gets the properties of the plc program
     * 
     * @return the properties of the plc program
     */
    public Properties getProperties()
    {
        // Properties rejects null values, so a getter that returns null, such as getKey after the
        // three-argument constructor, leaves its entry out.
        Properties properties = new Properties();

        setPropertyIfNotNull(properties, KEY, getKey());
        setPropertyIfNotNull(properties, SERVER, getServer());

        setPropertyIfNotNull(properties, CUSTOMER, getCustomer());
        setPropertyIfNotNull(properties, PROGRAM, getProgram());
        setPropertyIfNotNull(properties, PROJECT, getProject());
        setPropertyIfNotNull(properties, TYPE, getType());
        setPropertyIfNotNull(properties, DESCRIPTION, getDescription());

        return properties;
    }

    private static void setPropertyIfNotNull(Properties properties, String name, String value)
    {
        if (value != null)
        {
            properties.setProperty(name, value);
        }
    }

    /**
     * gets an input stream on the file with the name filename
     * 
     * @param filename
     * @return
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws HTTPStatusException
     */
    public InputStream getFile(String filename) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        String urlString;

        // Strips every "apis/getfile/" from the name, so a path already in request form is not
        // prefixed twice.
        filename = filename.replaceAll(GETFILE + /* NOI18N */URLSEPARATOR, EMPTYSTRING);
        // URLEncoder applies form encoding. The two replaceAll calls below put back the path
        // separators and turn '+', which stands for a space, into %20. For example "src/my
        // file.st" becomes "src%2Fmy+file.st", then "src/my+file.st", then "/src/my%20file.st". A
        // literal '+' in the name was already encoded as %2B and is left alone.
        filename = URLEncoder.encode(filename, UTF8);
        filename = filename.replaceAll(/* NOI18N */"%2F", URLSEPARATOR);
        filename = filename.replaceAll(/* NOI18N */"\\+", /* NOI18N */"%20");
        if (!filename.startsWith(URLSEPARATOR))
        {
            filename = URLSEPARATOR + filename;
        }

        // server always ends with "/" after init, so this gives server + "apis/getfile/" + key +
        // "/path".
        urlString = server + GETFILE + URLSEPARATOR + key + filename;

        return get(urlString);
    }

    /**
     * gets the parts list of the plc program
     * 
     * @return:
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws HTTPStatusException
     */
    public InputStream getPartsList() throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        String urlString;

        urlString = server + GETPARTSLIST;

        return get(urlString);
    }

    /**
     * get the file part with the partname filename
     * 
     * @param partname
     * @return :
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws HTTPStatusException
     */
    public InputStream getPart(String partname) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        String urlString;

        // Ensures exactly one separator between "apis/getpart" and the part name.
        if (!partname.startsWith(URLSEPARATOR))
        {
            partname = URLSEPARATOR + partname;
        }

        urlString = server + GETPART + partname;

        return get(urlString);
    }

    private InputStream get(String urlString) throws KeyManagementException, NoSuchAlgorithmException,
            IOException, HTTPStatusException
    {
        URL url = new URL(urlString);

        HttpURLConnection connection = sendGetRequest(url);

        return connection.getInputStream();
    }

    /**
     * The POST has no body. The monitor only reports the current step; no progress units are
     * added.
     */
    private InputStream post(String urlString) throws KeyManagementException, NoSuchAlgorithmException,
            IOException, HTTPStatusException
    {
        if (monitor != null)
        {
            monitor.beginTask(GETFILETASKPREFIX + urlString, /* NOI18N */100);
        }
        URL url = new URL(urlString);

        HttpURLConnection connection = sendPostRequest(url);

        if (monitor != null)
        {
            monitor.subTask(GETDATASUBTASK);
        }

        return connection.getInputStream();
    }

    /**
     * gets the key of the plc program
     * 
     * @return the key of the plc program
     */
    public String getKey()
    {
        return this.key;
    }

    /**
     * gets the server url of the plc program
     * 
     * @return the server url
     */
    public String getServer()
    {
        return this.server;
    }

    /**
     * gets the response code of the request
     * 
     * @return the response code
     */
    public int getResponseCode()
    {
        return this.responseCode;
    }

    private void init(String zallavelServer, String programKey, Authenticator authenticator, IAutomationSquareServerAccess access,
            IProgressMonitor monitor)
            throws KeyManagementException, NoSuchAlgorithmException, IOException, BadProgramCodeException, ParserConfigurationException
    {

        // Must run first, because it sets server with its trailing separator and clears key before
        // the key is stored.
        init(zallavelServer, authenticator, access, monitor);

        this.key = programKey;

        String urlString = server + GETPROGRAMDATA + URLSEPARATOR + key;

        String programDataContents = EMPTYSTRING;

        try
        {
            programDataContents = InputStreamHelper.getString(get(urlString), /* NOI18N */"UTF-8");
            try
            {
                // external entities and DTDs of the server reply are not loaded
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(/* NOI18N */"http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature(/* NOI18N */"http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature(/* NOI18N */"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The bytes are encoded as UTF-8 here to match the charset the reply was decoded
                // with above.
                programData = factory.newDocumentBuilder().parse(
                        new ByteArrayInputStream(programDataContents.getBytes(/* NOI18N */"UTF-8")));
            }
            catch (SAXException e)
            {
                // A reply that is not well-formed XML is reported as a bad program code.
                throw new BadProgramCodeException();
            }
        }
        catch (HTTPStatusException e)
        {
        	// An HTTP error status does not fail construction. programData stays null, so
        	// getData(String) then returns null and getFiles returns an empty vector.
        	final String msg = e.getMessage(); 
        	// The dialog must be opened on the SWT UI thread. asyncExec does not wait for it, so
        	// the constructor returns before the message is shown. msg is final so the Runnable
        	// can read it.
        	Display.getDefault().asyncExec(
        		    new Runnable() {
        		        public void run() {
        		            MessageDialog.openError(new Shell(Display.getDefault()), /* NOI18N */"Error", msg);
        		        }
        		    });
        }
    }

    private void init(String zallavelServer, Authenticator authenticator, IAutomationSquareServerAccess access,
            IProgressMonitor monitor)
    {
        this.access = access;
        this.monitor = monitor;

        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        // This sets the authenticator for every HttpURLConnection in the JVM, so the most recently
        // constructed PLCProgram decides which one is used.
        Authenticator.setDefault(authenticator);

        this.server = zallavelServer;
        this.key = null;

        // A null zallavelServer fails here with a NullPointerException. Otherwise the trailing
        // separator makes every "server + API path" concatenation produce a single "/".
        if (!this.server.endsWith(URLSEPARATOR))
        {
            this.server = this.server + URLSEPARATOR;
        }
    }

    /**
     * Returns the value of the first child only, for example "Foo" for <program>Foo</program>. An
     * element with no child gives an empty string. If the first child is an element, its DOM node
     * value is null.
     */
    private String getData(Node node)
    {
        String data = EMPTYSTRING;

        Node child = node.getFirstChild();
        if (child != null)
        {
            data = child.getNodeValue();
        }

        return data;
    }

    /**
     * Takes the first element with that tag anywhere in the document. A missing tag or a null
     * programData ends in an exception that is printed, and the result is then null.
     */
    private String getData(String name)
    {
        String data = null;
        try
        {
            NodeList list = programData.getElementsByTagName(name);
            data = getData(list.item(0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * @param command suffix command
     * @param parameters command line
     * @param filesZipped
     *            zip file contents
     * @return the remote process
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws HTTPStatusException
     */
    public Process run(String command, String parameters, byte[] filesZipped) throws IOException, KeyManagementException,
            NoSuchAlgorithmException, HTTPStatusException
    {
        // The URL is server + "apis/" + command + "/" + key. The reply is expected to hold a
        // refresh URL, which becomes the file polled by the remote process. When no URL is found,
        // the process receives null.
        URL url = new URL(server + API_PREFIX + URLSEPARATOR + command + URLSEPARATOR + key);
        if (monitor != null)
        {
            monitor.beginTask(RUNTASKPREFIX + url, /* NOI18N */100);
        }

        // Sent as multipart form data: the zip under data[Program][myfile] and the command line
        // under data[Program][commandline].
        HttpURLConnection connection = sendRunPostRequest(url, filesZipped, parameters);

        String reply = getReply(connection);
        // filter "0; url" and add "http://...."
        String replyFile = getRefreshUrl(reply);

        return new RemoteProcess(this, getReplyFile(url, replyFile));
    }

    /**
     * Run the request to justify the file
     * 
     * @param key
     *            the private server key
     * @param rule
     *            the rule name
     * @param message
     *            the rule error message
     * @param variables
     *            the rule variables
     * @param entities
     *            the rule entities
     * @return true if the http status in the response of the server request is 200, false else
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws KeyManagementException 
     * @throws HTTPStatusException 
     */
    public boolean justify(String key, String rule, String message, String variables, IGlipsEntityInfo entities)
            throws KeyManagementException, NoSuchAlgorithmException, IOException, HTTPStatusException
    {
        boolean returnValue = false;

        URL url = new URL(server + JUSTIFY);
        if (monitor != null)
        {
            monitor.beginTask(RUNTASKPREFIX + url, /* NOI18N */100);
        }

        ApplicationXwwwFormUrlEncodedPostRequestData postRequestData = new ApplicationXwwwFormUrlEncodedPostRequestData();
        postRequestData.addPart(METHOD_KEY, POST);
        postRequestData.addPart(CHECKER_KEY, key);
        postRequestData.addPart(CHECKER_RULE, rule);
        postRequestData.addPart(CHECKER_VARIABLES, variables);
        postRequestData.addPart(CHECKER_MESSAGE, message);
        if (entities != null)
        {
            // iterate() restarts the walk. For each entry the three getters are read after next(),
            // and the parts are indexed from 0, for example data[Checker][entities][0][name].
            entities.iterate();
            int idx = 0;
            while (entities.hasNext())
            {
                entities.next();
                postRequestData.addPart(CHECKER_ENTITY + /* NOI18N */"[" + idx + /* NOI18N */"]" + /* NOI18N */"[name]", entities.getName());
                postRequestData.addPart(CHECKER_ENTITY + /* NOI18N */"[" + idx + /* NOI18N */"]" + /* NOI18N */"[location]", entities.getLocation());
                postRequestData.addPart(CHECKER_ENTITY + /* NOI18N */"[" + idx + /* NOI18N */"]" + /* NOI18N */"[message]", entities.getMessage());
                idx++;
            }
        }

        HttpURLConnection connection = sendPostRequest(url, postRequestData);

        // Only an exact 200 counts as success, so 201 or 204 give false.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            returnValue = true;
        }

        connection.disconnect();

        return returnValue;
    }

    /**
     * @param key
     *            :
     * @param id
     *            :
     * @return :
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyManagementException
     * @throws HTTPStatusException
     */
    public boolean publish(String key, String id) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        System.out.println(/* NOI18N */"publish " + PUBLISH_KEY + key + PUBLISH_ID + id);
        boolean returnValue = false;

        URL url = new URL(server + PUBLISH);
        if (monitor != null)
        {
            monitor.beginTask(RUNTASKPREFIX + url, /* NOI18N */100);
        }

        ApplicationXwwwFormUrlEncodedPostRequestData postRequestData = new ApplicationXwwwFormUrlEncodedPostRequestData();
        postRequestData.addPart(METHOD_KEY, POST);
        postRequestData.addPart(PUBLISH_KEY, key);
        postRequestData.addPart(PUBLISH_ID, id);

        HttpURLConnection connection = sendPostRequest(url, postRequestData);

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            returnValue = true;
        }

        connection.disconnect();

        return returnValue;
    }

    /**
     * @param key
     *            :
     * @param action
     *            :
     * @param rightKey
     *            :
     * @return :
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyManagementException
     * @throws HTTPStatusException
     */
    public boolean associate(String key, String action, String rightKey) throws KeyManagementException,
            NoSuchAlgorithmException, IOException, HTTPStatusException
    {
        boolean returnValue = false;

        URL url = new URL(server + ASSOCIATE);
        if (monitor != null)
        {
            monitor.beginTask(RUNTASKPREFIX + url, /* NOI18N */100);
        }

        ApplicationXwwwFormUrlEncodedPostRequestData postRequestData = new ApplicationXwwwFormUrlEncodedPostRequestData();
        postRequestData.addPart(METHOD_KEY, POST);
        postRequestData.addPart(DATA_KEY, key);
        postRequestData.addPart(DATA_ACTION, action);
        postRequestData.addPart(DATA_RIGHT_KEY, rightKey);

        HttpURLConnection connection = sendPostRequest(url, postRequestData);

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            returnValue = true;
        }

        connection.disconnect();

        return returnValue;
    }

    /**
     * associateRuleSet - associates a rule set to the program key
     * 
     * @param filePath
     * @param key
     * @return true if rule set has properly been associated
     * @throws KeyManagementException 
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws HTTPStatusException 
     */
    public boolean associateRuleSet(String filePath, String key) throws KeyManagementException,
            NoSuchAlgorithmException, IOException, HTTPStatusException
    {
        boolean returnValue = false;

        URL url = new URL(server + SETRULESET);
        if (monitor != null)
        {
            monitor.beginTask(RUNTASKPREFIX + url, /* NOI18N */100);
        }

        ApplicationXwwwFormUrlEncodedPostRequestData postRequestData = new ApplicationXwwwFormUrlEncodedPostRequestData();
        postRequestData.addPart(METHOD_KEY, POST);
        postRequestData.addPart(DATA_KEY, key);
        postRequestData.addPart(DATA_RULE_PATH, filePath);

        HttpURLConnection connection = sendPostRequest(url, postRequestData);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            returnValue = true;
        }

        connection.disconnect();

        return returnValue;
    }

    private HttpURLConnection sendRunPostRequest(URL url, byte[] filesZipped, String parameters)
            throws KeyManagementException, NoSuchAlgorithmException,
            IOException, HTTPStatusException
    {

        MultipartFormDataPostRequestData postRequestData = new MultipartFormDataPostRequestData();

        PostRequestPart filesPart = new PostRequestPart(APPLICATION_ZIP, filesZipped);
        filesPart.addParameter(NAME, DATA_PROGRAM_MYFILE);
        // The server sees the upload under the file name "files.zip", whatever the zip contains.
        filesPart.addParameter(FILENAME, FILES_ZIP);

        postRequestData.add(filesPart);

        // The command line is sent as UTF-8 text, and a null parameters string fails here.
        PostRequestPart commandLinePart = new PostRequestPart(TEXT_PLAIN, parameters.getBytes(UTF8));
        commandLinePart.addParameter(NAME, DATA_PROGRAM_COMMANDLINE);

        postRequestData.add(commandLinePart);

        return sendPostRequest(url, postRequestData);
    }

    /*
     * Retries the request when the authorization headers hold illegal characters,
     * after removing the newlines from them
     */
    private class AuthorizationNewlineRetry
    {
        boolean retry = true;
        private static final String AUTHORIZATIONREQUESTPROPERTY = /* NOI18N */"Authorization"; //$NON-NLS-1$
        private static final String AUTHORIZATIONPROXYREQUESTPROPERTY = /* NOI18N */"Proxy-Authorization"; //$NON-NLS-1$

        /**
         * @return the retry
         */
        private boolean retry()
        {
            return retry;
        }

        private void clearRetry()
        {
            retry = false;
        }

        /**
         * A retry is requested only when the cause is an IllegalArgumentException whose message
         * starts with the header-value prefix below. Any other RuntimeException is rethrown at
         * once.
         */
        private void handleException(RuntimeException e, HttpURLConnection connection)
        {
            if (e.getCause() instanceof IllegalArgumentException)
            {
                IllegalArgumentException iae = (IllegalArgumentException)e.getCause();
                if (iae.getMessage().startsWith(/* NOI18N */"Illegal character(s) in message header value: ")) //$NON-NLS-1$
                {
                    retry = true;
                }
            }
            if (!retry)
            {
                throw e;
            }
        }

        private void removeNewlineInAuthorization(HttpURLConnection connection)
        {
            removeNewlineInAuthorization(connection, AUTHORIZATIONREQUESTPROPERTY, access.getLastServerAuthorization());
            removeNewlineInAuthorization(connection, AUTHORIZATIONPROXYREQUESTPROPERTY, access
                    .getLastProxyAuthorization());
        }

        /**
         * A null authorization leaves the header as configured. Otherwise the header is set again
         * with the cleaned value.
         */
        private void removeNewlineInAuthorization(HttpURLConnection connection, String requestProperty,
                String authorization)
        {
            if (authorization != null)
            {
                authorization = authorization.replaceAll(/* NOI18N */"[\n|\r]", EMPTYSTRING); //$NON-NLS-1$
                connection.setRequestProperty(requestProperty, authorization);
            }
        }
    }

    /*
     * Retries the request after an I/O error, until MAXEXCEPTIONCATCHED errors occurred
     */
    private class IOExceptionRetry
    {
        /**
         * The count lives as long as one sendPostRequest call. With MAXEXCEPTIONCATCHED = 3, the
         * first and second IOException ask for a retry and the third is rethrown, so a POST is
         * attempted at most three times.
         */
        int exceptionCatched = 0;
        static final int MAXEXCEPTIONCATCHED = 3;
        boolean retry = true;

        /**
         * @return the retry
         */
        private boolean retry()
        {
            return retry;
        }

        private void clearRetry()
        {
            retry = false;
        }

        private void handleException(IOException e, HttpURLConnection connection) throws IOException
        {
            exceptionCatched++;
            if (exceptionCatched < MAXEXCEPTIONCATCHED)
            {
                retry = true;
            }
            else
            {
                throw e;
            }
        }
    }

    private HttpURLConnection sendPostRequest(URL url, IPostRequestData postRequestData)
            throws KeyManagementException, NoSuchAlgorithmException,
            IOException, HTTPStatusException
    {

        AuthorizationNewlineRetry authorizationNewlineRetry = new AuthorizationNewlineRetry();
        IOExceptionRetry ioExceptionRetry = new IOExceptionRetry();
        HttpURLConnection connection = null;
        // Both retry flags start true, so the body runs at least once. Each pass clears them
        // first, and the loop ends only when neither handler asked for another attempt. Every pass
        // opens a new connection and writes the whole body again, so postRequestData must be
        // writable more than once.
        while (authorizationNewlineRetry.retry() || ioExceptionRetry.retry())
        {
            authorizationNewlineRetry.clearRetry();
            ioExceptionRetry.clearRetry();
            if (monitor != null)
            {
                monitor.subTask(OPENCONNECTIONSUBTASK);
            }
            try
            {
                connection = HttpZallavelUrlConnection.openConnection(url, access);
                // The body headers must be set here, before getOutputStream. HttpURLConnection
                // rejects header changes once it is connected.
                postRequestData.configure(connection);

                // in pre-emptive case (not provided via authenticator), add authorization here
                // (Authorization and Proxy-Authorization headers)
                access.configureAuthorization(connection);
                // This has to run after configureAuthorization, because it overwrites the
                // Authorization and Proxy-Authorization headers with the values from access, line
                // breaks removed.
                authorizationNewlineRetry.removeNewlineInAuthorization(connection);

                if (monitor != null)
                {
                    monitor.subTask(WRITEPOSTDATASUBTASK);
                }

                GlipsPlugin.debugLog(/* NOI18N */"getOS " + url);
                OutputStream os = connection.getOutputStream();
                GlipsPlugin.debugLog(/* NOI18N */"writeData " + url);

                // even if the content-length is specified the caller MUST
                // flush the output stream
                postRequestData.write(os);

                // The response is read only after the body is flushed and the stream closed.
                os.flush();
                os.close();

                if (monitor != null)
                {
                    monitor.subTask(GETRESPONSECODESUBTASK);
                }

                GlipsPlugin.debugLog(/* NOI18N */"getResponse " + url);

                try
                {
                    // Reading the response message is what can raise the wrapped header error
                    // handled below.
                    responseMessage = connection.getResponseMessage();
                    responseCode = connection.getResponseCode();

                    // the request is sent again when the server answers 417
                    if (responseCode == 417)
                    {
                        // Turning 417 into an IOException sends it to ioExceptionRetry, so a
                        // 417 counts toward the three attempts. After the third one, the
                        // IOException carrying the response message reaches the caller.
                        throw new IOException(responseMessage);
                    }
                }
                catch (RuntimeException e)
                {
                    authorizationNewlineRetry.handleException(e, connection);
                }
            }
            catch (IOException e)
            {
                ioExceptionRetry.handleException(e, connection);
            }
        }
        GlipsPlugin.debugLog(/* NOI18N */"response = " + responseCode + responseMessage);
        HTTPStatusException.ThrowHttpURLConnectionException(access, connection);
        return connection;
    }

    private String getReply(HttpURLConnection connection) throws IOException
    {
        String reply = EMPTYSTRING;
        if (monitor != null)
        {
            monitor.subTask(BEGINGETREPLYSUBTASK);
        }
        reply = InputStreamHelper.getString(connection.getInputStream());
        if (monitor != null)
        {
            monitor.subTask(ENDGETREPLYSUBTASK);
        }
        return reply;
    }

    private String getRefreshUrl(String reply)
    {
        GlipsPlugin.debugLog(/* NOI18N */"getRefreshUrl(" + reply + /* NOI18N */")");
        // The group is greedy, so it ends at the last quote on the line. For example `content="0;
        // url=/apis/log/42?a=1&log_id=17">` gives "/apis/log/42?a=1&log_id=17", and logId is then
        // "17".
        Pattern urlPattern = Pattern.compile(/* NOI18N */".*url=(.*)[\"'].*"); //$NON-NLS-1$
        Pattern logIdPattern = Pattern.compile(/* NOI18N */".*&log_id=([0-9]+)[^0-9]*.*"); //$NON-NLS-1$
        // Lines split on each CR or LF. A CRLF pair therefore leaves empty lines, which never
        // match. The first matching line wins, and null is returned when none matches.
        String[] lines = reply.split("[\n\r]");
        for (int index = 0; index < lines.length; index++) {
          Matcher matcher = urlPattern.matcher(lines[index]);
          if (matcher.matches()) {
            final String refreshUrl = matcher.group(1);

            matcher = logIdPattern.matcher(refreshUrl);
            String logId = "0";
            if (matcher.matches()) {
              logId = matcher.group(1);
            }
            System.err.println("logId=" + logId);

            return refreshUrl;
          }
        }
        return null;
    }

    /**
     * getReplyFile 
     * @param url
     * @param replyFile
     * @return
     * @throws MalformedURLException
     */
    public URL getReplyFile(URL url, String replyFile) throws MalformedURLException
    {
        if (replyFile != null)
        {
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();
            return new URL(protocol, host, port, replyFile);
        }
        return null;
    }

    /**
     * sendGetRequest 
     * @param url
     * @return
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws HTTPStatusException
     */
    public HttpURLConnection sendGetRequest(URL url) throws IOException, KeyManagementException,
            NoSuchAlgorithmException, HTTPStatusException
    {
        return sendRequest(url, null);
    }

    private HttpURLConnection sendPostRequest(URL url) throws KeyManagementException,
            NoSuchAlgorithmException, IOException, HTTPStatusException
    {
        return sendRequest(url, POST);
    }

    /**
     * A null requestMethod keeps the connection's default method.
     */
    private HttpURLConnection sendRequest(URL url, String requestMethod)
            throws KeyManagementException, NoSuchAlgorithmException,
            IOException, HTTPStatusException
    {

        AuthorizationNewlineRetry authorizationNewlineRetry = new AuthorizationNewlineRetry();
        HttpURLConnection connection = null;
        // Only the header-character retry applies to this path. An IOException from connect or
        // from reading the response propagates on the first attempt.
        while (authorizationNewlineRetry.retry())
        {
            authorizationNewlineRetry.clearRetry();
            connection = HttpZallavelUrlConnection.openConnection(url, access);

            // a null request method keeps the default one (GET)
            if (requestMethod != null)
            {
                connection.setRequestMethod(requestMethod);
            }

            // in pre-emptive case (not provided via authenticator), add authorization here
            // (Authorization and Proxy-Authorization headers)
            access.configureAuthorization(connection);
            authorizationNewlineRetry.removeNewlineInAuthorization(connection);

            GlipsPlugin.debugLog(/* NOI18N */"connect " + url);
            // Headers and method are set before connect, since they cannot be changed afterwards.
            connection.connect();
            GlipsPlugin.debugLog(/* NOI18N */"getResponse " + url);
            try
            {
                responseMessage = connection.getResponseMessage();
            }
            catch (RuntimeException e)
            {
                authorizationNewlineRetry.handleException(e, connection);
            }
        }
        // The code is read after the loop, so it belongs to the last connection opened.
        responseCode = connection.getResponseCode();
        GlipsPlugin.debugLog(/* NOI18N */"response = " + responseCode + responseMessage);
        HTTPStatusException.ThrowHttpURLConnectionException(access, connection);

        // 301 and 302 are followed with a new GET to the Location header, even when the first
        // request was a POST. Each hop goes through sendRequest again. This switch is reached only
        // if the status check above lets those codes through.
        switch (responseCode)
        {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                return sendGetRequest(new URL(connection.getHeaderField(/* NOI18N */"Location"))); //$NON-NLS-1$
        }
        return connection;

    }

    /**
     * getResponseMessage - the response message
     * 
     * @return the http response message
     */
    public String getResponseMessage()
    {
        return responseMessage;
    }

    /**
     * gets a program code
     * 
     * @param glipsServer
     *            :
     * @param project
     * @param application
     * @param type
     * @param authenticator
     * @param monitor
     * @return :
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws HTTPStatusException
     */
    public static String getProgramCode(String glipsServer, String project, String application,
            String type, Authenticator authenticator, IAutomationSquareServerAccess access, IProgressMonitor monitor)
            throws KeyManagementException, NoSuchAlgorithmException, IOException, ParserConfigurationException, HTTPStatusException
    {
        PLCProgram program = new PLCProgram(glipsServer, authenticator, access, monitor);
        // The path segments are inserted as given, with no URL encoding, so callers pass values
        // that are already valid in a path.
        String urlString = program.server + SETPROGRAM + URLSEPARATOR + project + URLSEPARATOR + application
                + URLSEPARATOR + type;
        String programCode = InputStreamHelper.getString(program.post(urlString));
        Matcher m = programKeyExtractor.matcher(programCode);
        // When the reply does not match the pattern, the whole reply is returned unchanged. The
        // same holds in the other key and rights helpers.
        if (m.matches())
        {
            programCode = m.group(1);
        }
        return programCode;
    }

    /**
     * creates a program
     * 
     * @param glipsServer
     *            :
     * @param project
     * @param application
     * @param typeId
     * @param typeName
     * @param description
     * @param authenticator
     * @param monitor
     * @return :
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws HTTPStatusException
     */
    public static String createProgram(String glipsServer, String project, String application, String typeId,
            String typeName, String description, Authenticator authenticator,
            IAutomationSquareServerAccess access, IProgressMonitor monitor) throws KeyManagementException,
            NoSuchAlgorithmException, IOException,
            ParserConfigurationException, HTTPStatusException
    {
        PLCProgram program = new PLCProgram(glipsServer, authenticator, access, monitor);
        String urlString = program.server + CREATEPROGRAM;

        ApplicationXwwwFormUrlEncodedPostRequestData postRequestData = new ApplicationXwwwFormUrlEncodedPostRequestData();
        postRequestData.addPart(METHOD_KEY, POST);
        postRequestData.addPart(PROJECT_KEY, project);
        postRequestData.addPart(PROGRAM_KEY, application);
        postRequestData.addPart(TYPE_KEY, typeName);
        postRequestData.addPart(TYPE_KEY_ID, typeId);
        postRequestData.addPart(DESCRIPTION_KEY, description);

        HttpURLConnection connection = program.sendPostRequest(new URL(urlString), postRequestData);

        String programCode = InputStreamHelper.getString(connection.getInputStream());

        connection.disconnect();

        Matcher m = programKeyExtractor.matcher(programCode);
        if (m.matches())
        {
            programCode = m.group(1);
        }
        return programCode;
    }

    /**
     * gets the program key
     * 
     * @param glipsServer
     *            :
     * @param tempLocalKey
     * @param authenticator
     * @param monitor
     * @return :
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws HTTPStatusException
     */
    public static String getProgramKey(String glipsServer, String tempLocalKey, Authenticator authenticator,
            IAutomationSquareServerAccess access, IProgressMonitor monitor) throws KeyManagementException,
            NoSuchAlgorithmException, IOException,
            ParserConfigurationException, HTTPStatusException
    {
        PLCProgram program = new PLCProgram(glipsServer, authenticator, access, monitor);
        // The path carries the access id before the temporary local key.
        String urlString = program.server + GETPROGRAMKEY + URLSEPARATOR + access.getId() + URLSEPARATOR + tempLocalKey;
        String programCode = InputStreamHelper.getString(program.post(urlString));
        Matcher m = programKeyExtractor.matcher(programCode);
        if (m.matches())
        {
            programCode = m.group(1);
        }
        return programCode;
    }

    /**
     * gets the local rights
     * 
     * @param glipsServer
     *            :
     * @param uuid
     * @param authenticator
     * @return :
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws HTTPStatusException
     */
    public static String getLocalRights(String glipsServer, String uuid, Authenticator authenticator,
            IAutomationSquareServerAccess access) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            ParserConfigurationException, HTTPStatusException
    {
        PLCProgram program = new PLCProgram(glipsServer, authenticator, access, null);
        String urlString = program.server + GETLOCALRIGHTS + URLSEPARATOR + uuid;
        String localRights = InputStreamHelper.getString(program.post(urlString));
        Matcher m = localRightsExtractor.matcher(localRights);
        if (m.matches())
        {
            localRights = m.group(1);
        }
        return localRights;
    }

    private static final Pattern localRightsExtractor = Pattern.compile(localRightsPattern, Pattern.DOTALL);
    private static final String LOG = /* NOI18N */"log"; //$NON-NLS-1$
    private static final String DATA_PROGRAM_UUID = /* NOI18N */"data[Program][uuid]"; //$NON-NLS-1$
    private static final String GETRULESET = API_PREFIX + /* NOI18N */"/getRulesSet";
    private static final String CHECKER_LOG_FILENAME = /* NOI18N */"checker.log";
    private static final String GETLASTCOMMANDLINE = API_PREFIX + /* NOI18N */"/getlastcommandline"; //$NON-NLS-1$
    private static final String GETLASTCHECKERRESULT = API_PREFIX + /* NOI18N */"/getlastcheckerresult"; //$NON-NLS-1$

    /**
     * send log data to server
     * 
     * @param glipsServer
     *            :
     * @param uuid
     * @param data
     * @param authenticator
     * @return true if succeed
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws HTTPStatusException
     */
    public static boolean sendData(String glipsServer, String uuid, String data, Authenticator authenticator,
            IAutomationSquareServerAccess access) throws KeyManagementException, NoSuchAlgorithmException, IOException,
            ParserConfigurationException, HTTPStatusException
    {
        boolean returnValue = false;

        PLCProgram program = new PLCProgram(glipsServer, authenticator, access, /* monitor */null);
        String urlString = program.server + SENDLOG;

        MultipartFormDataPostRequestData postRequestData = new MultipartFormDataPostRequestData();

        // The log text becomes a single entry named "log" inside files.zip.
        PostRequestPart filesPart = new PostRequestPart(APPLICATION_ZIP, program.zip(LOG, data));
        filesPart.addParameter(NAME, DATA_PROGRAM_MYFILE);
        filesPart.addParameter(FILENAME, FILES_ZIP);
        postRequestData.add(filesPart);

        PostRequestPart uuidPart = new PostRequestPart(TEXT_PLAIN, uuid.getBytes());
        uuidPart.addParameter(NAME, DATA_PROGRAM_UUID);
        postRequestData.add(uuidPart);

        HttpURLConnection connection = program.sendPostRequest(new URL(urlString), postRequestData);

        // As in justify, success means exactly 200.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            returnValue = true;
        }

        connection.disconnect();

        return returnValue;
    }

    /**
     * gets the available keys
     * 
     * @param toolName -
     *            the tool name (suffix of the command)
     * @param progKey -
     *            the program key
     * @return the available key string representation
     * @throws NoSuchAlgorithmException 
     * @throws IOException 
     * @throws KeyManagementException 
     * @throws HTTPStatusException 
     */
    public String getAvailableKeys(String toolName, String progKey) throws KeyManagementException,
            NoSuchAlgorithmException, IOException, HTTPStatusException
    {
        String urlString = server + GETRIGHTS + URLSEPARATOR + toolName + URLSEPARATOR + progKey;
        InputStream is = get(urlString);
        return InputStreamHelper.getString(is);
    }

    /**
     * gets the rules set from a checker
     * 
     * @param toolName
     *            :
     * @return :
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyManagementException
     * @throws HTTPStatusException
     */
    public String getRulesSet(String toolName) throws IOException, HTTPStatusException, KeyManagementException,
            NoSuchAlgorithmException
    {
        String urlString = server + GETRULESET + URLSEPARATOR + toolName;
        InputStream is = get(urlString);
        return InputStreamHelper.getString(is);
    }

    /**
     * gets the supported features
     * 
     * @return the supported features
     * @throws HTTPStatusException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public String getSupportedFeatures() throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        String urlString = server + GETSUPPORTEDFEATURES;
        InputStream is = get(urlString);
        return InputStreamHelper.getString(is);
    }

    /**
     * Copies in 512-byte chunks until read returns -1 at end of stream.
     */
    private void zip(InputStream is, OutputStream os) throws IOException
    {
        byte[] buffer = new byte[512];
        int count = is.read(buffer);
        while (count > 0)
        {
            os.write(buffer, 0, count);
            count = is.read(buffer);
        }
    }

    /**
     * zip the input data and returns it as an array of bytes
     * 
     * @param fileName :
     *            the zip file name
     * @param data :
     *            the data
     * 
     * @return the ziped data
     * @throws IOException 
     */
    public byte[] zip(String fileName, String data) throws IOException
    {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(os);
        // A single entry at best compression. finish and close write the zip directory, so
        // toByteArray must come after them to return a complete archive.
        zos.setMethod(ZipOutputStream.DEFLATED);
        zos.setLevel(Deflater.BEST_COMPRESSION);

        ZipEntry ze = new ZipEntry(fileName);
        zos.putNextEntry(ze);

        InputStream is = new ByteArrayInputStream(data.getBytes());
        zip(is, zos);

        zos.closeEntry();
        zos.flush();
        zos.finish();
        zos.close();

        return os.toByteArray();
    }

    /**
     * Matches a whole line starting with one of three prefixes; group 2 is the rest of the line.
     * For example "INFO:Command line = -x foo" gives "-x foo". In the "error=54" form, ".*cli=" is
     * greedy, so the text after the last "cli=" is taken.
     */
    private static Pattern commandLinePattern = Pattern
            .compile(/* NOI18N */"^(INFO:Command line = |info:Command line = |error=54.*cli=)(.*)$");

    private String getCommandLineFromLogFile(InputStream is) throws IOException
    {
        String commandLine = EMPTYSTRING;
        // read log file
        boolean done = false;
        // Reading stops at the first matching line or at end of stream. When no line matches, the
        // result is an empty string.
        while (!done)
        {
            String line = InputStreamHelper.readLine(is);
            if (line == null)
            {
                done = true;
            }
            else
            {
                Matcher matcher = commandLinePattern.matcher(line);
                if (matcher.matches())
                {
                    done = true;
                    commandLine = matcher.group(2);
                }
            }
        }
        return new String(commandLine.getBytes(), UTF8);
    }

    /**
     * gets the last command line
     * 
     * @return
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws HTTPStatusException
     */
    public String getLastCommandLine() throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        String urlString = server + GETLASTCOMMANDLINE + URLSEPARATOR + key;
        InputStream is = get(urlString);
        return getCommandLineFromLogFile(is);
    }

    /**
     * gets the last checker result
     * 
     * @return the last checker result
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws HTTPStatusException
     */
    public String getLastCheckerResult() throws KeyManagementException, NoSuchAlgorithmException, IOException,
            HTTPStatusException
    {
        String urlString = server + GETLASTCHECKERRESULT + URLSEPARATOR + key;
        InputStream is = get(urlString);
        return getCommandLineFromLogFile(is);
    }
}
