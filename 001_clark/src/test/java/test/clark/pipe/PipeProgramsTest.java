package test.clark.pipe;

import clark.pipe.CallTokioParser;
import clark.pipe.CreateBatFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/**
 * The helper programs of the pipe: CreateBatFile writes one ExecutePipe call a file of the input
 * directory; CallTokioParser runs an external program on its standard input and prints the
 * program's output.
 */
public class PipeProgramsTest {

    @Test
    public void batFileCallsThePipeForEachInputFile() throws Exception {
        File dir = Files.createTempDirectory("clark-bat").toFile();
        File in = new File(dir, "InputDocs"), out = new File(dir, "OutputDocs");
        in.mkdir();
        out.mkdir();
        Files.write(new File(in, "a.xml").toPath(), "<r/>".getBytes("UTF-8"));
        // The first argument is the bat file's path without the extension; the file is read back
        // as parse.bat.
        CreateBatFile.createBatFile(new File(dir, "parse").getPath(), in.getPath(), out.getPath(), "Q");
        String bat = new String(Files.readAllBytes(new File(dir, "parse.bat").toPath()), "UTF-8");
        // The bat file names the input and output directories by their last component only. It
        // writes one line, ending in \n, for each input file, and the output file keeps the input
        // file's name.
        Assert.assertEquals("@CALL java -classpath clarkSystem.jar;. clark.pipe.ExecutePipe -in \"InputDocs" + File.separator
                + "a.xml\" -out \"OutputDocs" + File.separator + "a.xml\" -q \"Q\"\n", bat);
    }

    @Test
    public void externalProgramOutputIsPrinted() throws Exception {
        // The script needs a POSIX shell, so the test is skipped on other systems.
        Assume.assumeTrue(File.separatorChar == '/');
        File script = File.createTempFile("upper", ".sh");
        // The script reads the file named by its second argument and upper-cases it into the file
        // named by its fourth. The test expects these to be the standard-input copy and the file
        // that gets printed.
        Files.write(script.toPath(), "#!/bin/sh\ntr a-z A-Z < \"$2\" > \"$4\"\n".getBytes("UTF-8"));
        script.setExecutable(true);
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The real stdin and stdout are restored even if main throws, so later tests still print
        // normally.
        try {
            System.setIn(new ByteArrayInputStream("<r>x</r>".getBytes("UTF-8")));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            CallTokioParser.main(new String[] {script.getPath(), "tokio-in.xml", "tokio-out.xml"});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        Assert.assertEquals("<R>X</R>", printed.toString("UTF-8"));
    }
}
