/*
 * Serves loopback port 5000 on its own thread: it takes one NUL-terminated XML command per client,
 * runs it through processCommand and writes the status back with a trailing NUL, showing progress
 * in the owner's inLab label. processCommand parses the command, loads the document named by its
 * query attribute from the default corpus and applies the tool named by its id attribute.
 * tryToStopIn, called from another thread, closes both sockets so a blocked accept or read fails.
 */
package clark.api;

import clark.dom.impl.DOMFactory;
import clark.internalFiles.DocumentManager;
import clark.loader.XMLParser;
import clark.memory.DOMInfo;
import clark.multiApply.SIProvider;
import clark.multiApply.UniversalProcessor;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ControlConnection extends Thread
{
	ExternalConnection owner;
	
	/**
	 * Set by tryToStopIn and cleared after each accept; while true, a failed or empty read sends
	 * run back to listening instead of ending the thread.
	 */
	boolean inreconect;
	
	boolean instopf;
	ServerSocket inServerSocket;
	Socket inConectionSocket;
	String rawInput;
	
	public ControlConnection(ExternalConnection owner_)
	{
		owner = owner_;
		
		inreconect = false;
		instopf = false;
	}
	
	public void run()
	{
		instopf = false;

		while(!instopf)
		{
			int i;
			try
			{ 
				// A fresh server socket is opened for each command and closed after the reply; if
				// binding fails with no reset pending, run returns.
				inServerSocket = new ServerSocket(5000, 50, InetAddress.getLoopbackAddress());
				instopf = false;
				owner.inLab.setText("    Waiting  ...");
				owner.inLab.setForeground(Color.red);
				
				inConectionSocket = inServerSocket.accept();
		        inreconect = false;
				owner.inLab.setText("    Conected");
				owner.inLab.setForeground(Color.green);
				
				InputStream its = inConectionSocket.getInputStream();
				rawInput = "";
				StringBuffer data = new StringBuffer(1000);
				byte[] ttt;
		
				// read until the command is terminated by a NUL character
				while(!inreconect && inConectionSocket != null)
				{
					ttt = new byte[1000];
					i = its.read(ttt);
					if(i < 0) break;
					if(i > 0)
					{
					 data.append(new String(ttt, 0, i));
					 // Only the last character of the buffered text is checked, so "<c/>" followed
					 // by NUL ends the loop; the NUL stays in rawInput.
					 if(data.charAt(data.length() - 1) == 0) break; 
					}
				}
				rawInput = data.toString();
				// the peer closed without a command: wait for the next one
				if(rawInput.length() == 0 && !inreconect)
				{
				 // Without this close the next pass could not bind port 5000 again.
				 inServerSocket.close();
				 continue;
				}
			}
			catch(Exception e)
			{ 
			  rawInput = "";
			}
			
			if(rawInput.length() == 0)
			{
			 // Reset Connection closed the sockets: wait for the next client
			 if(inreconect) continue;
			 // Reached only after an exception with no reset pending, which ends the thread.
			 return;
			}
        	String status = processCommand();
        	try
        	{
        	 OutputStream outStrm = inConectionSocket.getOutputStream();
         	 // The NUL terminator mirrors the framing the client used for its command.
         	 outStrm.write((status+"\0").getBytes());
         
         	 outStrm.flush();
         	 inServerSocket.close();
         	 inServerSocket = null;
        	}
        	catch(Exception ex) { }
			owner.inLab.setText("    Not Conected");
			owner.inLab.setForeground(Color.green);
		}
	}

	public void tryToStopIn()
	{
		inreconect = true;
		try
		{
			if(inConectionSocket != null)
			{
			 inConectionSocket.close();
			 inConectionSocket = null;
			}
			if(inServerSocket != null)
			{
			 inServerSocket.close();
			 inServerSocket = null;
			}
	
		}
		catch(Exception exc) {}
		
	}
	
	/**
	 * Each failure path returns a readable message instead of throwing, so run always has a status
	 * to send.
	 */
	public String processCommand()
	{
		if(rawInput != null && rawInput.length()!= 0)
		{
	      Document comm = DOMFactory.getEmptyDocument(null);
		  try
		  {  
		    XMLParser parser = new XMLParser();
		    parser.parse(comm, rawInput, null, 0);
		  }
		  catch(Exception parseEx)
		  {
			return "Invalid command:" + parseEx.getMessage();
		  }
		  
        Element root = comm.getDocumentElement();

  	    DocumentManager manager = DocumentManager.getManager();
  	    Document queryDoc = null;
  	   
  	      try
  	      {
  	        String corpusName = SIProvider.getDefaultCorpusName(1);
  	        // The query attribute is a description looked up in the corpus from
  	        // getDefaultCorpusName(1).
  	        DOMInfo query = manager.loadDocByDescription(corpusName, root.getAttribute("query"));
  	        
  		    if(query == null) return "Unable to load query:"+root.getAttribute("query");
  		    
            queryDoc = query.root;
  		  }
  		  catch(Exception ioe)
  		  {
  	  		return "Unable to load query:"+root.getAttribute("query")+ioe.getMessage();
  		  }
  		    
  		    int toolId = SIProvider.getToolID(root.getAttribute("id"));
  		    // getToolID returns -1 for an unknown id attribute.
  		    if(toolId == -1)
  		    {
  		    	return "Invalid tool in command!";
  		    }
  		  
  		    try
  		    {
  		      UniversalProcessor procc = new UniversalProcessor(toolId, queryDoc);
  		      procc.setExternalCall(owner.messageArea);
  		      procc.apply(new JDialog(owner.monitorDialog, "", false));
  		      
  		      // The reply is whatever text messageArea holds once apply returns.
  		      return owner.messageArea.getText();
  		    }
  		    catch(Exception procExc)
            {
              procExc.printStackTrace(System.err);
                    		
              return "Error applying query:"+procExc.getMessage();
  		    }
		}
		return "No processing command!!!";
	}
}
