package clark.pipe;

import clark.loader.DOMPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

/**
 * Standalone wrapper: stores the piped input in a file in the temp directory, runs an external
 * program on that file, and copies the program's output file to standard output.
 */
public class CallTokioParser
{
    /**
     * Characters requested per read in getStringRepresentationOfFileContent.
     */
    private static int BUFF_SIZE = 100000;
    private static int END_OF_FILE = -1;

    public static final int MAX_BUFF_SIZE = 1000;
    public static final int EOF = -1;


    /**
     * Creates the file with void content(if the file is already created it
     * only return it without changing its content).
     * @param path String with the full name of the file to be created.
     * @return the new file created, or null if it could not be created.
     * @throws Exception if the file cannot be created.
     */
    public static File createNewFile(String path) throws Exception
    {
        // An existing file is returned untouched. Null means createNewFile reported false, which
        // only happens if the file appeared between the two checks.
        File f = new File(path);

        if (!f.exists()) {
            if (f.createNewFile()) {
                return f;
            }
            return null;
        }

        return f;
    }




    /**
     * This method sets the specified document content to the file.
     * If there is such a file it's content is overwritten otherwise - the
     * file is created.
     * @param path The file path for the document.
     * @param dtdContent The DTD of the document
     * @param content The DOM model of the document's content.
     * @throws Exception if the file cannot be created or opened.
     */
    public static void saveDocument(String path, String dtdContent, Document content) throws Exception
    {
        File f = createNewFile(path);
        if (f == null) {
            throw new Exception("The file: "+path + " is not created!");
        }

        // A FileOutputStream opened without the append flag truncates the file, so this line is
        // what overwrites old content.
        FileOutputStream out = new FileOutputStream(f);

        PrintStream pr = new PrintStream(out);

        DOMPrinter printer = new DOMPrinter();

        // 1 is the UTF-8 encoding code
        printer.printDOM(content.getDocumentElement(), pr,dtdContent, (short) 1);
    }


    /**
     * This method writes the specified string to the file in UTF-8.
     * If there is such a file it's content is overwritten otherwise - the
     * file is created.
     * @param path The file path.
     * @param content The string to be written.
     * @throws Exception if the file cannot be created or opened.
     */
    public static void saveFile(String path, String content) throws Exception
    {
        File f = createNewFile(path);
        if (f == null) {
            throw new Exception("The file: "+path + " is not created!");
        }

        // Truncates any existing content, because createNewFile leaves an existing file as it is.
        FileOutputStream out = new FileOutputStream(path);
        OutputStreamWriter writerOutput = new OutputStreamWriter(out, "UTF-8");
        //Writes the string in the file
        writerOutput.write(content);
        // Flushing before out is closed pushes the writer's buffered characters into the stream.
        // The later writerOutput.close() then has nothing left to write.
        writerOutput.flush();
        out.close();
        writerOutput.close();
    }




    /**
     * Reads the whole content of the file as a UTF-8 string.
     * @param path The file path.
     * @return The content of the file.
     * @throws Exception if the file doesn't exist or cannot be read.
     */
    public static String getStringRepresentationOfFileContent(String path) throws FileNotFoundException, UnsupportedEncodingException, IOException, Exception
    {

        // Checked first so that a missing file and an unopenable one both report the absolute
        // path.
        File f = new File(path);
        if (!f.exists()) {
            throw new Exception("The file " + f.getAbsolutePath() + "  doesn't exist!");
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new Exception("The file " + f.getAbsolutePath() + "  doesn't exist!");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
        char[] buffer = new char[BUFF_SIZE];
        StringBuffer fileString = new StringBuffer();
        // Starting at BUFF_SIZE makes the loop run at least once. It repeats only while the last
        // read filled the whole buffer; for example, reads returning 100000, 100000 and 50000
        // chars stop after the third.
        int readChars = BUFF_SIZE;
        while((readChars==BUFF_SIZE)&&(readChars!=END_OF_FILE)) {
            try {
            	readChars = reader.read(buffer);
            } catch (IOException e) {
            	e.printStackTrace(System.err);
            }
	    // An empty file makes the first read return -1, so nothing is appended and "" is returned.
	    if (readChars!=END_OF_FILE) {
	    	fileString.append(buffer,0,readChars);
	    }
	}
        
        reader.close();
        return fileString.toString();
    }


    /**
     * The main method of the program.
     * @param args Task arguments.
     * The parameters and their order are important!!!
     * 
     * args[0] - executableProgram
     * args[1] - input file
     * args[2] - output file
     *
     */
    public static void main(String[] args)
    {

        try {

            // Both file arguments are names relative to the temp directory. If java.io.tmpdir is
            // unset, a relative "tmp" directory is used instead.
            String workingDir = System.getProperty("java.io.tmpdir","tmp") + System.getProperty("file.separator");
            String executableProgram = args[0];
            String inputDoc = workingDir + args[1];
            String outPutDoc = workingDir + args[2];
            
            ExecutePipe ep = new ExecutePipe();
            // A fresh ExecutePipe has no -in, so this reads standard input decoded as UTF-8.
            String input =ep.readInput();

            //saving the input document into a file....
            // note: the external program reads it only from the file.

            saveFile(inputDoc, input);
            // Each argument is passed separately, so a path containing spaces stays one argument.
            String[] command = {executableProgram, "-i", inputDoc, "-o", outPutDoc};
            Process process =  Runtime.getRuntime().exec(command, null);
            InputStream inputStream=  process.getErrorStream();
            BufferedReader reader = new BufferedReader (new InputStreamReader(inputStream));
            // Standard error is read to the end and discarded before waitFor, so the child cannot
            // stall on a full error pipe.
            String line = reader.readLine();
            while (line != null)
            {
                line = reader.readLine();
            }
            inputStream.close();
            // Waiting for the process guarantees the output file is complete before it is read.
            process.waitFor();
            String output = getStringRepresentationOfFileContent(outPutDoc);

            // The content is read as UTF-8 and written back as UTF-8 under the same name.
            saveFile(outPutDoc, output);


            System.out.append(output);
            System.out.flush();
            
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
