/*
 * Runs a command-line pipeline over one document. Flags are parsed into a string map, and the
 * whole input (standard input or an -in file) is read and decoded. A pluggable input adapter turns
 * it into a DOM, which passes through one or more stored queries in sequence; the result is
 * re-parsed and written by a pluggable output adapter to standard output or an -out file. The
 * params map is the shared state: readParams fills it, adapters receive this instance and read it
 * through getParams, and retrieveDTD and setDTDName write the DTD entry back. main fixes the order
 * readParams, readInput, execute, writeOutput, because reading already depends on the -in and
 * -inEnc values.
 */
package clark.pipe;

import clark.common.ClarkRuntime;
import clark.dom.impl.DOMFactory;
import clark.dtd.dtdIO.DTDIOManager;
import clark.loader.DOMPrinter;
import clark.loader.DefaultFileFilter;
import clark.loader.XMLParser;
import clark.loader.XMLReader;
import clark.memory.DOMInfo;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;
import clark.webinterface.webadapter.ClarkWebAdapter;
import clark.webinterface.webadapter.ClarkWebAdapterFactory;
import clark.webinterface.webadapter.impl.ClarkWebAdapterImpl;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public class ExecutePipe
{

	/**
	 * Command-line flag names that double as keys of the params map, so a flag's value is stored
	 * and looked up under its own spelling.
	 */
	public static final String PARAM_HELP = "-help";
	public static final String PARAM_REPORT = "-r";
	public static final String PARAM_OUTPUT = "-out";
	public static final String PARAM_INPUT = "-in";
	public static final String PARAM_DTD = "-dtd";
	public static final String PARAM_OUT_ENCODING = "-outEnc";
	public static final String PARAM_IN_ENCODING = "-inEnc";
	public static final String PARAM_QUERY = "-q";
	public static final String PARAM_INPUT_ADAPTER = "-inA";
	public static final String PARAM_OUTPUT_ADAPTER = "-outA";
	public static final String PARAM_TEXT_INPUT = "-intxt";
	public static final String PARAM_TEXT_OUTPUT = "-outtxt";

	/**
	 * Encoding names compared by exact, case-sensitive equality in getEncodingInClarkFormat; any
	 * other spelling maps to UTF-8's code.
	 */
	public static final String ASCII = "US-ASCII";
    public static final String UTF8 = "UTF-8";
    public static final String UTF16BE = "UTF-16BE";
    public static final String UTF16LE = "UTF-16LE";

    /**
     * Adapter class names used as the provider when no -inA or -outA is given; execute and
     * writeOutput also compare against them to detect a clash with -intxt or -outtxt.
     */
    public static final String DEFAULT_INPUT_ADAPTER = "clark.pipe.inputadapters.DefaultInputAdapter";
    public static final String DEFAULT_OUTPUT_ADAPTER = "clark.pipe.outputadapters.DefaultOutputAdapter";

    public static final String DEFAULT_QUERY_NAME = "defaultQuery.que";

    public static final String PARAM_USER = "-userParam";


    /**
     * readInput checks reads against EMPTY, reads in chunks of MAX_BUFF_SIZE bytes and stops at
     * EOF, the end-of-stream value returned by InputStream.read.
     */
    public static final int EMPTY = 0;
    public static final int MAX_BUFF_SIZE = 1000;
    public static final int EOF = -1;

    /**
     * Maps a flag name to its value; a null value means the flag was not given and has no default.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * Accumulates each query's process log in execution order; writeOutput writes it to the -r
     * file.
     */
    private StringBuffer processLog = new StringBuffer();
    /**
     * DOCTYPE name from the document header, set only by retrieveDTD and null otherwise; it is
     * passed into every DOMInfo built in execute.
     */
    private String docType = null;
    
    /**
     * Seeds every known key, with null for those without a default, so getParams always shows the
     * full key set. The defaults are the default query file, UTF-8 in both directions and the two
     * default adapter classes.
     */
    public ExecutePipe() {
        super();
        params.put(PARAM_QUERY, DEFAULT_QUERY_NAME);
        params.put(PARAM_IN_ENCODING,UTF8);
        params.put(PARAM_OUT_ENCODING,UTF8);
        params.put(PARAM_DTD, null);
        params.put(PARAM_INPUT, null);
        params.put(PARAM_OUTPUT, null);
        params.put(PARAM_REPORT, null);
        params.put(PARAM_INPUT_ADAPTER, DEFAULT_INPUT_ADAPTER);
        params.put(PARAM_OUTPUT_ADAPTER, DEFAULT_OUTPUT_ADAPTER);
        params.put(PARAM_USER, null);
        params.put(PARAM_TEXT_INPUT, null);
        params.put(PARAM_TEXT_OUTPUT, null);
    }

    /**
     * Read-only view over the live map, so adapters holding it still see later changes made by
     * readParams, retrieveDTD or setDTDName.
     */
    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }
    
    public String getDocType() {
		return docType;
	}

    /**
     * Usage text goes to standard error, so it never mixes with the result document that is
     * written to standard output by default.
     */
    private void printInfo()
    {
        System.err.println("Please specify the following parameters:");
        System.err.println(PARAM_HELP + " : Prints this help information.");
        System.err.println(PARAM_QUERY + " \"query1 query2 ... queryN\" : Query name - a space separated list of queries.");
        System.err.println(PARAM_IN_ENCODING + " enc : Input file encoding, one of US-ASCII, UTF-8, UTF-16BE, UTF-16LE (Optional - default UTF-8)");
        System.err.println(PARAM_OUT_ENCODING + " enc : Output file encoding, one of ASCII, UTF-8, UTF-16BE, UTF-16LE (Optional - default UTF-8)");
        System.err.println(PARAM_DTD + " \"dtdName\" : The DTD file name (Optional)");
        System.err.println(PARAM_INPUT + " \"file name\" : Input file name (Optional - default Standart Input Stream)");
        System.err.println(PARAM_OUTPUT + " \"file name\" : Output file (Optional - default Standart Output Stream)");
        System.err.println(PARAM_TEXT_INPUT + " : This parameter means that the input is in plain text format. If this parameter doesn't exist and no input adapters are specified, the default input format is XML ");
        System.err.println(PARAM_TEXT_OUTPUT + " : This parameter means that the output will be in plain text format. If this parameter doesn't exist and no output adapters are specified, the default output format is XML ");
        System.err.println(PARAM_REPORT + " \"file name\" : File to write the report from the query execution (Optional)");
        System.err.println(PARAM_INPUT_ADAPTER + " \"class name\" : The class name of the input adapter(Default: "+DEFAULT_INPUT_ADAPTER+")");
        System.err.println(PARAM_OUTPUT_ADAPTER + " \"class name\" : The class name of the output adapter(Default: "+DEFAULT_OUTPUT_ADAPTER+")");
        System.err.println(PARAM_USER + " \"something\" : This parameter is for the user defined input and output adapters. If the developer of this adapter needs some information from the user, he can use this parameter.");
        
    }

    /**
     * Reads from the names separated with space an array of query names.
     * @param names The names in one String separated with space.
     * @return An array of query names.
     */
    private String[] parseQueryNames(String names)
    {
        // The tokenizer splits on any whitespace, not only spaces, and countTokens sizes the array
        // exactly. "q1  q2\tq3" gives three names, while a blank string gives a zero-length array,
        // so execute then runs no query and returns its input unchanged.
        StringTokenizer st = new StringTokenizer(names);
        String[] qNames = new String[st.countTokens()];
        int i = 0;

        while (st.hasMoreTokens()) {
            qNames[i] = st.nextToken();
            i++;
        }

        return qNames;
    }

    /**
     * Initializes the parameters from the program input.
     * @param args
     */
    private void readParams(String[] args)
    {
        // -help is honoured only as the sole argument; mixed with other flags it matches none of
        // the checks below and is ignored like any unrecognised argument.
        if ((args.length == 1) && (args[0].equals(PARAM_HELP))) {
            printInfo();
        } else {
            //MUST READ THE PROGRAM PARAMETERS...
            for (int i=0; i < args.length; i++) {

                /**
                 * This is the query name the user wants to execute.
                 */
                if (args[i].equals(PARAM_QUERY)){
                    // Each value-taking flag advances i past itself so that the following element
                    // is stored as its value; a repeated flag overwrites the earlier value.
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_QUERY,args[i]);
                    }
                }

                if (args[i].equals(PARAM_IN_ENCODING)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_IN_ENCODING,args[i]);
                    }
                }

                if (args[i].equals(PARAM_OUT_ENCODING)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_OUT_ENCODING,args[i]);
                    }
                }

                if (args[i].equals(PARAM_DTD)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_DTD,args[i]);
                    }
                }

                if (args[i].equals(PARAM_INPUT)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_INPUT,args[i]);
                    }
                }

                if (args[i].equals(PARAM_OUTPUT)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_OUTPUT,args[i]);
                    }
                }

                if (args[i].equals(PARAM_REPORT)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_REPORT,args[i]);
                    }
                }

                if (args[i].equals(PARAM_INPUT_ADAPTER)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_INPUT_ADAPTER,args[i]);
                    }
                }

                if (args[i].equals(PARAM_OUTPUT_ADAPTER)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_OUTPUT_ADAPTER,args[i]);
                    }
                }


                if (args[i].equals(PARAM_USER)){
                    i++;
                    if (i<args.length) {
                        params.put(PARAM_USER,args[i]);
                    }
                }
                
                // Switch flags take no value: the flag string itself is stored as a non-null
                // marker, and execute and writeOutput later pass that marker on as the provider
                // name.
                if (args[i].equals(PARAM_TEXT_INPUT)){
                	params.put(PARAM_TEXT_INPUT,PARAM_TEXT_INPUT);
                }

                if (args[i].equals(PARAM_TEXT_OUTPUT)){
                	params.put(PARAM_TEXT_OUTPUT,PARAM_TEXT_OUTPUT);
                }

            }
        }
    }

    /**
     * Maps the encoding name stored under the given parameter to Clark's
     * encoding code (0 - ASCII, 1 - UTF-8, 2 - UTF-16BE, 3 - UTF-16LE).
     */
    public short getEncodingInClarkFormat(String typeOfEncoding)
    {
        // The argument is a params key such as PARAM_IN_ENCODING, not an encoding name; the stored
        // value is matched against the four constants in order.
        if (params.get(typeOfEncoding).equals(ASCII)) {
            return 0;
        }

        if (params.get(typeOfEncoding).equals(UTF8)) {
            return 1;
        }

        if (params.get(typeOfEncoding).equals(UTF16BE)) {
            return 2;
        }

        if (params.get(typeOfEncoding).equals(UTF16LE)) {
            return 3;
        }

        // A name matching none of the four, for example lower-case "utf-16le", falls back to code
        // 1, which is UTF-8.
        return 1;
    }

    /**
     * Reads all input from the System.in or from the file specified in the
     * -in parametere of the input parameters of the program.
     * @return a String with all input of the program.
     * @throws java.io.IOException
     */
    String readInput() throws IOException
    {
        ByteArrayOutputStream docData = new ByteArrayOutputStream();
        int bytesRead;
        byte[] data;

        // Standard input is the source unless -in names a file.
        InputStream input = System.in;
        if (params.get(PARAM_INPUT)!=null) {
            input = new FileInputStream(params.get(PARAM_INPUT));
        }

        // Bytes are gathered raw and decoded only once at the end, so a multi-byte character split
        // across two chunks is not broken. For example, 2500 bytes arrive as reads of 1000, 1000
        // and 500 before read returns -1.
        data = new byte[MAX_BUFF_SIZE];

        /* While there is something in the input process os reading at most
         * MAX_BUFF_SIZE chars in data for instance. */
        while ((bytesRead=input.read(data))!=EOF) {
            if (bytesRead == EMPTY) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            } else {
                //Write the read data in the buffer.
                docData.write(data, 0, bytesRead);
            }
        }

        // The -inEnc value selects the code that XMLReader.readData uses to decode the collected
        // bytes.
        short encoding = getEncodingInClarkFormat(PARAM_IN_ENCODING);

        //Get string data from the binary data
        return XMLReader.readData(docData.toByteArray(), encoding, false);
    }


    /**
     * Sets the DTD name that will be used during the transformation.
     * @param docData The document we want to be validated.
     * @throws Exception if the specified DTD is not compiled in the system.
     */
    public void retrieveDTD(String docData) throws Exception
    {
        DTDIOManager manager = new DTDIOManager();

        // An explicit -dtd value takes precedence; only when it is null is the name taken from the
        // header, with the system's first DTD as the last fallback.
        String dtdName = (String) params.get(PARAM_DTD);
        XMLParser parser = new XMLParser();
        Hashtable buffer = new Hashtable();
        
        /* The document header is parsed with XMLParser to obtain the
         * DOCTYPE and DTD names. */
        parser.parseHeader(docData, buffer);
        // Stored in the docType field for later DOMInfo construction, even when a DTD was given
        // explicitly.
        docType = (String) buffer.get("DOCTYPE");

        if (dtdName == null) {
            dtdName = (String) buffer.get("DTD");
            
            if ((dtdName == null)||(dtdName.trim().length()==0)) {
                // Takes the first entry of the manager's DTD list when the header names none; the
                // warning reports which one was chosen.
                dtdName = (String) manager.getAllDTDNames().get(0);

            	System.err.println("");
            	System.err.println("WARNING: No DTD specified. Using dtd \""+ dtdName + "\" loaded from the system!");
            	System.err.println("");


            }

            // A DTD found implicitly only produces a message when it is not compiled, whereas an
            // explicit -dtd that is not compiled throws below.
            if (dtdName != null && ! manager.isDTDCompiled(dtdName)) {
                System.err.println("No such DTD found in the system!");
            }
        } else if (! manager.isDTDCompiled(dtdName)) {
            throw new Exception("No such DTD found in the system!");
        }

        // The resolved name is written back so that execute reads it from params.
        params.put(PARAM_DTD, dtdName);
    }

    public void setDTDName(String dtdName) {
    	params.put(PARAM_DTD, dtdName);
    }
    
    private String getStringRepresentationOfDocument(Document doc) throws Exception 
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream pr = new PrintStream(out);

        // The print encoding and the charset used to decode on the next line must agree, or
        // non-ASCII characters come out garbled.
        new DOMPrinter().printDOM(doc.getDocumentElement(), pr, null, null, DefaultFileFilter.convertEncoding(UTF8));
        String result = out.toString(UTF8);
        pr.close();
        out.close();
        
        return result;
    }
    
    /**
     * Executes the queries and returns a string containing the resulting document.
     */
    private String execute(String docData) throws Exception
    {
        //Retrieve and init the run time
        ClarkRuntime.initRuntime();
        // The adapter is created after initRuntime, and it is cast to ClarkWebAdapterImpl below to
        // look queries up by ID.
        ClarkWebAdapter adapter = ClarkWebAdapterFactory.createClarkWebAdapter(null);

        String[] qNames = parseQueryNames(params.get(PARAM_QUERY)); 
        
        Map<String, String> properties = new HashMap<String, String>();
        // -intxt and a non-default -inA are mutually exclusive. With -intxt the stored marker
        // "-intxt" becomes the provider, otherwise the -inA class name or its default does, and
        // IOAdapterFactory builds the adapter from that "provider" property.
        if (params.get(PARAM_TEXT_INPUT)!=null) {
        	if (!DEFAULT_INPUT_ADAPTER.equals(params.get(PARAM_INPUT_ADAPTER))) {
        		throw new Exception("You cannot use both '-intxt' and '-inA' parameters!");
        	} else {
        		properties.put("provider", params.get(PARAM_TEXT_INPUT));
        	}
        } else {
        	properties.put("provider", params.get(PARAM_INPUT_ADAPTER));
        }

        InputAdapter input = IOAdapterFactory.createInputAdapter(properties,this);
        
        // The input adapter turns the decoded text into the DOM that the first query runs on.
        Document inputDocument = input.convertInputToDOM(docData); 
        
        String dtdName = params.get(PARAM_DTD);
        // With no usable -dtd value, the name from the parsed document's DOCTYPE is used; if there
        // is none either, dtdName stays null or blank.
        if (((dtdName==null)||(dtdName.trim().length()==0))&&(inputDocument.getDoctype()!=null)) {
        	dtdName = inputDocument.getDoctype().getName();
        }

        // constructing the DOMInfo representation
        DOMInfo infoDoc = new DOMInfo(inputDocument, dtdName, docType);
        
        /** Executing queries */
        for (int i=0; i<qNames.length; i++) {
        	// Every query runs on infoDoc, the previous query's result (first the original
        	// input). docData ends up holding the last non-null result, and logs accumulate in
        	// query order.
        	String[] result = new String[2]; 

        	// Each name from -q is looked up as a stored query document, and the toolName
        	// attribute of its root picks, through SIProvider.getToolID, which tool the
        	// UniversalProcessor runs.
        	Document queryDoc = ((ClarkWebAdapterImpl)adapter).getQueryByID(qNames[i]);
        	String toolName = queryDoc.getDocumentElement().getAttribute("toolName");
        	UniversalProcessor procc = new UniversalProcessor(SIProvider.getToolID(toolName), queryDoc);

        	Document d = procc.runGUInonActive(infoDoc, "", true);
        	// The result is rewrapped with the same DTD and DOCTYPE names, so later queries see
        	// the original names whatever the tool produced.
        	infoDoc = new DOMInfo(d,dtdName,docType);
        	
        	result[0] = procc.getProcessLog();
        	// The document is serialised after every query, not only after the last one.
        	result[1] = getStringRepresentationOfDocument(infoDoc.root);
        	
        	if (result[0]!=null) {
        		processLog.append(result[0]);
        	}

        	if (result[1] != null) {
        		docData = result[1];
        	}
        }
        
        return docData;
    }

    /**
     * The report is written only when -r is given; the result text is then re-parsed into a DOM
     * and handed to the output adapter.
     */
    private void writeOutput(String docData) throws IOException, Exception
    {
        if (processLog!=null) {
            if (params.get(PARAM_REPORT) != null) {
                // Overwrites the report file with the whole log collected by execute.
                BufferedWriter reportOutput = new BufferedWriter (new FileWriter(params.get(PARAM_REPORT)));
                reportOutput.write(processLog.toString(),0,processLog.toString().length());
                reportOutput.flush();
            }
        }

        OutputStream output = System.out;
        if (params.get(PARAM_OUTPUT)!=null) {
            output = new FileOutputStream(params.get(PARAM_OUTPUT));
        }
        
        XMLParser parser = new XMLParser();
        
        Document resultDoc = DOMFactory.getEmptyDocument();
        Hashtable buffer = new Hashtable();
        
        // parseHeader returns the position where the header ends and parse starts there, so the
        // header it consumed is not parsed again into the fresh empty document.
        int pos = parser.parseHeader(docData, buffer);
        parser.parse(resultDoc,docData,null, pos);
        
        Map<String, String> properties = new HashMap<String, String>();
        // Same rule as for input: -outtxt and a non-default -outA clash, and the chosen provider
        // name goes to IOAdapterFactory.
        if (params.get(PARAM_TEXT_OUTPUT)!=null) {
        	if (!DEFAULT_OUTPUT_ADAPTER.equals(params.get(PARAM_OUTPUT_ADAPTER))) {
        		throw new Exception("You cannot use both '-outtxt' and '-outA' parameters!");
        	} else {
        		properties.put("provider", params.get(PARAM_TEXT_OUTPUT));
        	}
        } else {
        	properties.put("provider", params.get(PARAM_OUTPUT_ADAPTER));
        }

        
        OutputAdapter defOutAdapter = IOAdapterFactory.createOutputAdapter(properties,this);
        //Prints the resulted dom document to the specified outputstream.
        defOutAdapter.printDOMToOutput(resultDoc,output);
    }
    
    
    
    /**
     * Errors of any kind, including a bad flag value, are printed to standard error, and main
     * returns normally without calling System.exit.
     */
    public static void main(String[] args)
    {
        try {
            ExecutePipe prog = new ExecutePipe();
            
            prog.readParams(args);
            
            String docData = prog.readInput();
            
            docData = prog.execute(docData);

            prog.writeOutput(docData);
            
        } catch (IOException e) {
        	e.printStackTrace(System.err);
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        }
    }
}
