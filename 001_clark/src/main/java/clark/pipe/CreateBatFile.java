package clark.pipe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Generates a batch file with one ExecutePipe call per file in an input directory.
 */
public class CreateBatFile 
{

    /**
     * Creates the file with void content(if the file is already created it
     * only return it without changing its content).
     * @param path String with the full name of the file to be created.
     * @return the new file created, or null if it could not be created.
     * @throws Exception if the file cannot be created.
     */
    public static File createNewFile(String path) throws Exception
    {
        // An existing file is returned unchanged. Null only if the file appeared between the two
        // checks.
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
     * Returns one line that must be written in the generated .bat file
     * @param inputFileName The input file name
     * @param outputFileName The output file name
     * @param queryID The Query identifier.
     * @return One line from the .bat file, that will be executed to process
     * one file.
     */
    public static String createOneLineCall(String inputFileName, String outputFileName, String queryID)
    {

        // For ("In\a.xml", "Out\a.xml", "Q") this gives @CALL java -classpath clarkSystem.jar;.
        // clark.pipe.ExecutePipe -in "In\a.xml" -out "Out\a.xml" -q "Q". The quotes keep names
        // with spaces, and a space-separated query list, as single arguments.
        return "@CALL java -classpath clarkSystem.jar;. clark.pipe.ExecutePipe -in \""+ inputFileName + "\" -out \""+ outputFileName + "\" -q \""+queryID+"\"";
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

        // Truncates any existing content, because createNewFile keeps an existing file as it is.
        FileOutputStream out = new FileOutputStream(path);
        OutputStreamWriter writerOutput = new OutputStreamWriter(out, "UTF-8");
        //Writes the string in the file
        writerOutput.write(content);
        writerOutput.flush();
        out.close();
        writerOutput.close();
    }


    /**
     * Creates the .bat file.
     * @param batFileName The .bat file name to be created.
     * @param inputFilesDir The directory with the input files to be parsed
     * @param outputFilesDir The directory, where the parsed files will be written
     * @param queryID The query identifier.
     * @throws Exception If any of the files or directories cannot be opened.
     */
    public static void createBatFile (String batFileName, String inputFilesDir, String outputFilesDir, String queryID) throws Exception
    {
        StringBuffer buf = new StringBuffer();
        File inputDir = new File(inputFilesDir);
        if (!inputDir.exists()) {
            throw new Exception("The specified input files directory "+inputFilesDir + " doesn't exist!");
        }
        if (!inputDir.isDirectory()) {
            throw new Exception("The specified input files directory "+inputFilesDir + " is not a directory!");
        }

        File outputDir = new File(outputFilesDir);
        if (!outputDir.exists()) {
            throw new Exception("The specified output files directory "+outputFilesDir + " doesn't exist!");
        }

        if (!outputDir.isDirectory()) {
            throw new Exception("The specified output files directory "+outputFilesDir + " is not a directory!");
        }


        // Every entry is listed, subdirectories included, and each gets its own line.
        File[] inputFiles = inputDir.listFiles();
        // Only the last path component is kept. With main's values, lines refer to InputDocs\x and
        // OutputDocs\x, so the batch file must be run from Experiment.
        String inputDirName = inputDir.getName();
        String outputDirName = outputDir.getName();

        for (File inFile : inputFiles) {
            String inputFileName = inputDirName + File.separator + inFile.getName();
            // Each output file keeps its input file's name.
            String outputFileName = outputDirName + File.separator + inFile.getName();

            //now create the .bat line for this input/outputfile

            buf.append(createOneLineCall(inputFileName, outputFileName, queryID) +"\n");
        }

        //Now write the data in the file.

        if (batFileName.indexOf(".bat") == -1) {
            // Reached only when ".bat" occurs nowhere in the name: "parse" becomes "parse.bat",
            // while "x.bat.txt" is kept as is.
            StringBuffer temp = new StringBuffer(batFileName);
            temp.append(".bat");
            batFileName = temp.toString();
        }

        saveFile(batFileName, buf.toString());
    }


    public static void main(String[] args)
    {
        // Relative Windows paths. InputDocs and OutputDocs must already exist under the working
        // directory, or the exception is printed and nothing is written.
        String batFileName = "Experiment\\parse.bat";
        String inputFilesDir = "Experiment\\InputDocs";
        String outputFilesDir = "Experiment\\OutputDocs";
        String queryID = "ParseDocuments";

        try {
            createBatFile(batFileName, inputFilesDir, outputFilesDir, queryID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
