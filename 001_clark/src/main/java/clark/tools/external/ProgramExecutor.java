/*
 * Runs the configured command line once per call and returns its output bytes. Input is
 * serialized, then either written to inFileName before the process starts or streamed to its stdin
 * on a writer thread. Output comes from stdout or, when outFileName is set, from that file after
 * the process exits. Stderr is drained and discarded on a daemon thread, and the input and output
 * files are deleted afterwards.
 */
package clark.tools.external;

import clark.charConverter.CharManager;
import clark.info.SysInfo;
import clark.loader.DOMPrinter;
import clark.memory.Memory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * 真正的调用张从这里开始。
 */
public class ProgramExecutor {
	/** null if not defined. */
	private File executionDir = null;
	private short iEncoding;
	private String inFileName;
	private String outFileName;
	private String params;
	/**
	 * Reverse character table passed to DOMPrinter.export; it stays null when the system character
	 * corrector id is 0 or below.
	 */
	private HashMap<Character, Character> conv;

	public ProgramExecutor(File executionDir,
			short iEncoding,
			String inFileName,
			String outFileName,
			String params) {
		this.executionDir= executionDir;
		this.iEncoding= iEncoding;
		this.inFileName= inFileName;
		this.outFileName= outFileName;
		this.params= params;

		int encID= SysInfo.getInstance().getCharCorrector();
			if (encID > 0) {
				conv= CharManager.getReverseTable(encID);
			}
	}

	/**
	 * Process will be something like this:<br>
	 * 1. write data to the given file name/ pipe to the program;<br>
	 * 2. re-read data from the given file name/program output;<br>
	 * 3. put the data into the final result.
	 * @param inputs there may be multiple nodes to form a single input
	 */
	public Object process(Object inputs) throws Exception {
		// does processing defined?
		if (params == null || params.trim().length() == 0) {
			// Returning the object unchanged lets ResultPostprocessor receive, for example, a Node
			// list from the preprocessor directly.
			return inputs;
		}

		final byte[] inData= normalizeInput(inputs);
		// The file is complete and closed before the process starts, so the program reads all of
		// it.
		if (inFileName != null && inFileName.trim().length() > 0) {
			FileOutputStream fOut= new FileOutputStream(inFileName);
			fOut.write(inData);
			fOut.flush();
			fOut.close();
		}

		Process process= initProcess();
		final InputStream errStream= process.getErrorStream();
		// A daemon thread does not keep the JVM alive if the program never closes stderr.
		Thread errReader= new Thread() {
			public void run() {
				byte[] buf= new byte[1024];
				try {
					while (errStream.read(buf) != -1) {
						// discard
					}
				} catch (IOException e) {
					//ignore
				}
			}
		};
		errReader.setDaemon(true);
		errReader.start();
		final IOException[] writeError= new IOException[1];
		Thread writer= null;
		// Stdin is fed on its own thread so that writing large input and reading stdout can
		// proceed together. A write failure is kept in writeError and rethrown after waitFor and
		// join.
		if (inFileName == null || inFileName.trim().length() == 0) {
			final OutputStream outputStream= process.getOutputStream();
			writer= new Thread() {
				public void run() {
					try {
						outputStream.write(inData);
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						writeError[0]= e;
					}
				}
			};
			writer.start();
		}

		ByteArrayOutputStream docData= new ByteArrayOutputStream();
		// Stdout is drained fully before waitFor, so a program that writes a lot does not block on
		// a full pipe. Stderr is drained on a separate thread.
		if (outFileName == null || outFileName.trim().length() == 0) {
			InputStream inStream= process.getInputStream();
			byte[] data= new byte[1024];
			int bytesRead;
			while (true) {
				bytesRead= inStream.read(data);
				if (bytesRead == -1) break;
				// A zero-byte read waits 300 ms and retries; only -1 ends the loop.
				if (bytesRead == 0) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						//ignore
					}
				} else {
					docData.write(data, 0, bytesRead);
				}
			}
		}
		process.waitFor();
		if (writer != null) {
			writer.join();
			if (writeError[0] != null) {
				throw writeError[0];
			}
		}

		// Read only after exit. If the program never created the file, FileInputStream throws and
		// the input file is not deleted.
		if (outFileName != null && outFileName.trim().length() > 0) {
			byte[] data= new byte[1024];
			FileInputStream fIn= new FileInputStream(outFileName);
			int bytesRead;
			while ((bytesRead= fIn.read(data)) > 0) {
				docData.write(data, 0, bytesRead);
			}
			fIn.close();
			new File(outFileName).delete();
		}

		if (inFileName != null && inFileName.trim().length() > 0) {
			new File(inFileName).delete();
		}

		// An empty array when the program wrote nothing; ResultPostprocessor decodes these bytes
		// with its oEncoding.
		return docData.toByteArray();
	}

	private Process initProcess() throws IOException {
		// Runtime.exec splits params at whitespace into the program and its arguments without a
		// shell; a null executionDir means the current working directory.
		return Runtime.getRuntime().exec(params, null, executionDir);
	}

	/**
	 * A single object is wrapped in a one-element list. Entries go into one buffer in list order,
	 * with no separator: two text nodes "a" and "b" give the bytes of "ab".
	 */
	private byte[] normalizeInput(Object inputs) throws Exception {
		ByteArrayOutputStream buffer= new ByteArrayOutputStream();
		@SuppressWarnings("unchecked")
		List<Object> list;
		if (false == inputs instanceof List) {
			list= new LinkedList<Object>();
			list.add(inputs);
		} else {
			list= (List<Object>)inputs;
		}

		for (Object obj : list) {
			if (obj instanceof Node) {
				serializeDOM((Node)obj, buffer);
			} else {
				DOMPrinter.export(buffer,
						obj.toString(),
						iEncoding,
						conv);
			}
		}

		return buffer.toByteArray();
	}

	/**
	 * Attribute, CDATA, text and comment nodes contribute only their value, with no markup.
	 * Elements are printed using the current document's DTD name, and other node types add
	 * nothing.
	 */
	private void serializeDOM(Node node, OutputStream outputStream) throws Exception {
		switch (node.getNodeType()) {
		case Node.ATTRIBUTE_NODE:
		case Node.CDATA_SECTION_NODE:
		case Node.TEXT_NODE:
		case Node.COMMENT_NODE:
			DOMPrinter.export(outputStream, node.getNodeValue(), iEncoding, conv);
			break;

		case Node.ELEMENT_NODE:
			DOMPrinter printer= new DOMPrinter();
			printer.printDOMFragment(node,
					outputStream,
					Memory.getMemory().getDocumentDTDName(Memory.getMemory().getCurrent()),
					iEncoding);
			break;

		default:
			break; //other node types are not serialized
		}
	}
}
