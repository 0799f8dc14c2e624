/*
 * Serves a requested file and, for HTML, merges it into a page template before writing it to the
 * response. service takes the bytes either from the request body, when that stream is an
 * SEPipedInputStream, or from the file at the real path of the request URI. If no bytes are
 * obtained, it turns an error code held as text into a status and a message. HTML content goes
 * through getTemplate, which looks for default.template in the file's directory and its parents,
 * and then through parseTemplate. parseTemplate replaces each <subst data=NAME> tag either with
 * the page's own HEAD or BODY content or with a definition from default.definitions files. Those
 * definitions are cached in two instance tables that all requests share.
 */
package seldabex.servletexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class TemplateServlet extends HttpServlet 
{	
	/**
	 * Maps a definitions file path to its parsed table of element name to definition text; an
	 * entry is added only when parsing succeeds.
	 */
	private Hashtable def_tables = new Hashtable();   
    /**
     * Holds the lastModified time, keyed by the same path, that the cached table was parsed at;
     * getElementDefinition reparses when the file's time differs.
     */
    private Hashtable def_lastMod = new Hashtable();  
 	    
    public TemplateServlet()
    { 
    }

	/**
	* Initialize this servlet.
	*/
	public void init(ServletConfig config) throws ServletException 
    { 
		super.init(config);
	}

    /**
	* Respond to an HTTP request.
	*/
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {	       
		String realPath = null;
		ServletOutputStream up = response.getOutputStream();
  		InputStream rawData = request.getInputStream();

	    try
	    {
		    byte[] file = null;
		    StringBuffer errStr = new StringBuffer();

			// This path is used for the file read, the MIME lookup, the .html test and every error
			// message.
			realPath = request.getRealPath(((Request)request).URI());
				
			// get the content
			//
			if (rawData instanceof SEPipedInputStream)
			{
				try
				{
					// Sizes the buffer from available() and fills it with one read of the piped
					// content.
					file = new byte[rawData.available()];
					rawData.read(file);
				}					
				catch (IOException ioe1) 
				{ 
					System.err.println("TemplateServlet: service received IOException: "+ioe1.getMessage()); 
					ioe1.printStackTrace(); 
  				// Appends the status as decimal text, so errStr becomes "500", which is parsed
  				// back to an int below.
  				errStr.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  				file = null;
				}					
			}
			else file = getFile(realPath, errStr);
		    
		    if (file == null)
		    {
				  // Each failure path appends exactly one code before returning null, so errStr
				  // holds a single number such as "404".
				  response.setStatus(Integer.parseInt(errStr.toString()));
				
					// handle each error differently
					//
				  switch(Integer.parseInt(errStr.toString()))
			    {
				    case HttpServletResponse.SC_NO_CONTENT :
				    {
							up.print("Error.  The file contains no data.(file = "+realPath+")");	
							break;
					  }	

				    case HttpServletResponse.SC_FORBIDDEN :
				    {
							up.print("Error.  Permission Denied.(file = "+realPath+")");	
							break;
					  }	

				    case HttpServletResponse.SC_NOT_FOUND :
				    {
							up.print("Error.  The file was not found.(file = "+realPath+")");	
							break;
					  }	

 						case HttpServletResponse.SC_INTERNAL_SERVER_ERROR :
   	        {
					    	up.print("Error.  The server encountered an unexpected condition "+
                   "which prevented it from fulfilling the request.(file = "+realPath+")");
							break;
  	        }
  	        
					  // Any other code gets the status only, with an empty body.
					  default : break;
				  } 
				
			    return;
			  }			  						
  		
      String mimeType = null, servletPath = null;
      
			mimeType = getServletContext().getMimeType(realPath);				
			servletPath = request.getServletPath();	
  		
			// Piped content and a null servlet path are always treated as HTML. Otherwise a MIME
			// type of text/html qualifies, or, when no MIME type is known, a .html suffix. For
			// example, page.html with no mapped type is templated, while img.png mapped to
			// image/png is written raw with that type.
			if ((rawData instanceof SEPipedInputStream) ||			
			    (servletPath == null || 
			     ((mimeType != null && mimeType.equalsIgnoreCase("text/html")) || 
	 			      (mimeType == null && realPath.toLowerCase().endsWith(".html")))))
			{
     		response.setContentType("text/html");
  			
    		// A null root means the template and definition searches climb until the path has no
    		// ServletExec.FS left.
    		if (servletPath == null) processFile(null, realPath, file, up);
      	else processFile(request.getRealPath(request.getServletPath()), realPath, file, up);
		  }
		  else
      {
    		if (mimeType != null) response.setContentType(mimeType);			
				// Non-HTML bytes are sent unchanged, with no content type set when none is mapped.
				up.write(file);
  	  }
	  }
	  catch(SecurityException se) 
    {
 			// A SecurityException may be thrown by some method in this servlet.
      //
 	    System.out.println("ServletExec:  TemplateServlet exception: "+se);
  	  System.out.println("ServletExec:  Add document directory to read/write directories and files.");  
	    se.printStackTrace();
	    // Any SecurityException raised inside the try is reported as a 500 with the generic
	    // message.
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);	
     	up.print(
       	"Error.  The server encountered an unexpected condition which prevented it from fulfilling the request."+
             "(file = "+realPath+")");
 	  }				
	}

	/**
	* Finalize this servlet.
	*/
	public void destroy() 
    {
		super.destroy();
	}

	/**
	 * Return descriptive information.
	 */
	public String getServletInfo() 
    { 
		return "TemplateServlet"; 
	}
	
	private void processFile(String servletRealPath, String filePath,
						     byte[] dbytes, ServletOutputStream up) throws IOException
	{
		// The template search starts in the directory of filePath.
		String templatePage = getTemplate(servletRealPath, filePath);
		
		if (templatePage == null)
		{
			System.out.println("ServletExec:  TemplateServlet couldn't find template for "+filePath);
			// Without a template, the page bytes are sent as they are.
			up.write(dbytes);
		}
		else parseTemplate(servletRealPath, filePath, templatePage, new String(dbytes), up);	
	}
	
    /**
     * lastItem marks the start of template text not yet written, and tagStart is the scan
     * position. substLen is the length of "<subst". On any malformed tag the loop stops, and the
     * final print writes everything from lastItem on verbatim.
     */
    private void parseTemplate(String servletRealPath, String filePath, String page, 
	    				       String fileData, ServletOutputStream up) throws IOException
    {
	    int index, tagEnd, tagStart=0, lastItem=0, equalSign, substLen=6;
	    
	    while (tagStart < page.length())
	    {
		    index = tagStart = page.indexOf('<', tagStart);
			if (index == -1) break;
			// Fewer than six characters remain after this '<', so no "<subst" can fit.
			if (index+substLen > page.length()) break;
						
			if (!page.substring(index, index+substLen).equalsIgnoreCase("<subst"))
			{
				// A '<' that does not start "<subst" is skipped by one character.
				++tagStart;
				continue;
			}
				
			// bounds already verified by above substring() call
			// so it's safe to call substring() below without
			// verifying that tagStart+substLen < page.length() 
			
			// get data file to substitute
			//
			equalSign = page.indexOf('=', tagStart+substLen);
			if (equalSign == -1)
			{
				System.out.println("ServletExec:  TemplateServlet found <subst> tag but no data parameter(1).");
				break;
			}					
						
			// The text between "<subst" and the first '=' must be "data" once trimmed, compared
			// without regard to case. Otherwise scanning resumes after that '='.
			if (!page.substring(tagStart+substLen, equalSign).trim().equalsIgnoreCase("data"))
			{
				System.out.println("ServletExec:  TemplateServlet found <subst> tag but no data parameter(2).");
				tagStart = equalSign + 1;		
				continue;
			}											

			// find end of the <subst> tag
			//
			boolean endTagFound = false, insideString = false, done=false;
			
			// Looks for the first '>' outside double quotes, so a quoted value such as "a>b" does
			// not end the tag early.
			index = equalSign + 1;
			while (index < page.length() && !endTagFound)
			{
				if (page.charAt(index) == '\"')
				{
					if (insideString) insideString = false;
					else insideString = true;
				}
				else if (!insideString && page.charAt(index) == '>')
				{
					endTagFound = done = true;
					break;
				}
				++index;
			}
			
			// Reaching the end means the opening tag is unterminated.
			if (index == page.length())
			{
				System.out.println("ServletExec:  TemplateServlet didn't find end to <subst> tag.");
				break;
			}			

			String filename;
         				
			// look for <subst> end tag
			//
			if (page.charAt(index-1) == '/')
			{
				filename = page.substring(equalSign+1, index-1).trim();
				tagEnd = index;; 
			}
			else
			{
				filename = page.substring(equalSign+1, index).trim();
				// Otherwise a closing tag is expected. Everything up to the next '>' is discarded:
				// in <subst data=BODY></subst>, that '>' is the end of </subst>.
				tagEnd = page.indexOf('>', index+1);
				if (tagEnd == -1)
				{
					System.out.println("ServletExec:  TemplateServlet didn't find </subst> tag.");
				    break;
				}			
			}
			 		 
			// Writes the template text between the previous tag and this one.
			up.print( page.substring(lastItem, tagStart) );
                
			tagStart = tagEnd + 1;
			lastItem = tagEnd + 1;
            
            // Strips one pair of surrounding double quotes, so data="BODY" yields BODY.
            if (filename.charAt(0) == '"' && filename.charAt(filename.length()-1) == '"')
				filename = filename.substring(1, filename.length()-1);
					
			insertElement(filename, servletRealPath, filePath, fileData, up);                                                  
		}
					
		// write the rest of the template file
		up.print(page.substring(lastItem));			    
    }

    private void insertElement(String elem, String rootDir, String filePath, 
		    				   String fileData, ServletOutputStream up) throws IOException
    {
		// HEAD and BODY, in any case, are copied from the page itself; every other name is looked
		// up in the definition files.
		if ((elem.equalsIgnoreCase("HEAD")) || (elem.equalsIgnoreCase("BODY")))
			insertDataFromFile(filePath, fileData, up, elem); 
	    else
			insertElementDefinition(elem, rootDir, filePath, up);
	}
		
    private void insertElementDefinition(String element, String servletRealPath, 
				    					  String filePath, ServletOutputStream up) throws IOException
	{
		String definition = getElementDefinition(element, servletRealPath, filePath);

		if (definition != null) up.print(definition);				
		else
		{
			System.out.println("ServletExec:  TemplateServlet couldn't find definition for element: "+element);
			// A missing definition leaves a visible HTML comment in the output instead of failing
			// the page.
			up.print("<!-- ERROR: Couldn't find definition for element: "+element+" -->");		
		}
	}
        
	/**
	 * Each recursive call passes dir as the new path, so the next lookup removes the last
	 * ServletExec.FS segment and checks the parent directory. The recursion ends at the servlet
	 * root or when no ServletExec.FS remains.
	 */
	private String getElementDefinition(String element, String servletRealPath, String path) throws IOException
	{
	    // look for a definition file in this directory
	    //
		int slash = path.lastIndexOf(ServletExec.FS);
		if (slash == -1) return null;
	    
		String dir = path.substring(0, slash);
		String definitionFile = dir + "/default.definitions";
		Hashtable definitions = null;
		File file;
		Long lastModVal = null;
		
		file = new File(definitionFile);
		if (!file.exists())
		{
			// A deleted definitions file is evicted from both caches so a stale table is not used.
			def_tables.remove(definitionFile);
       		def_lastMod.remove(definitionFile);	    
		}
		else
		{			
	       	lastModVal = new Long(file.lastModified());					
			definitions = (Hashtable)def_tables.get(definitionFile);
			Long h_lastModVal = (Long)def_lastMod.get(definitionFile);
	
	      	// Parses when nothing is cached or the file's timestamp changed since it was cached.
	      	// Both tables are always filled together.
	      	if ((definitions == null) || ((h_lastModVal != null) && (!h_lastModVal.equals(lastModVal))))
			{
			    definitions = parseDefinitions(definitionFile, lastModVal);
	        }
 		}
 		
 		// definitions is null when the file is absent or could not be parsed; either way the
 		// search moves to the parent.
 		if (definitions != null)
        { 
	        String elementDef = (String)definitions.get(element);
	        
	        if (elementDef != null) return elementDef;
	        else
	        {
		        // don't call getElementDefinition(...) if we're already at the
				// servlet's root directory.  this will prevent the TemplateServlet
				// from reading the definitions from the root directory twice.
				//
				if ((servletRealPath != null) && (servletRealPath.equalsIgnoreCase(dir))) return null;		       
		        return getElementDefinition(element, servletRealPath, dir);
	        }
        }
        else
        {		        
	        // don't call getElementDefinition(...) if we're already at the
			// servlet's root directory.  this will prevent the TemplateServlet
			// from reading the definitions from the root directory twice.
			//
			if ((servletRealPath != null) && (servletRealPath.equalsIgnoreCase(dir))) return null;
	    	return getElementDefinition(element, servletRealPath, dir);
        }
	}

    private Hashtable parseDefinitions(String definitionFile, Long lastModVal)
    {
		// A null result is not cached, so a file that failed to parse is retried on the next
		// request.
		Hashtable definitions = parsePropertyFile(definitionFile);

        if (definitions != null)
		{
            def_tables.put(definitionFile, definitions);
            def_lastMod.put(definitionFile, lastModVal);
		}
		
		return definitions;
    }
    
	/**
	 * Reads key=value lines, trimmed, skipping blank lines and lines starting with '#'. The key is
	 * everything before the first '=', so "A = x" gives the key "A " and the value " x". A line
	 * ending in a backslash continues onto the next line. Later duplicates replace earlier ones.
	 */
	private Hashtable parsePropertyFile(String filePath)
	{
		Hashtable ht = new Hashtable();
		File file = new File(filePath);
        String inputString;
		BufferedReader br;
		FileReader fr = null;
        String continuingName = null;
		String continuingValue = null;
        String keyName;
						
		if (file.exists() && file.isFile())
        {
			if (file.canRead())
			{
				try
				{
					fr = new FileReader(file);						
					br = new BufferedReader(fr);
					try {

					while ((inputString = br.readLine()) != null)
					{
                        // trim off leading & trailing whitespace
                        inputString = inputString.trim();
						
						if (inputString.length() == 0 || inputString.charAt(0) == '#')
							continue;
                             
						if (continuingName == null)
                        {
	                        int eqIndex = inputString.indexOf('=');
                        
	                        // Lines without '=' outside a continuation are ignored.
	                        if (eqIndex == -1) continue;
	                        
	                        keyName = inputString.substring(0,eqIndex);

	                        if (inputString.charAt(inputString.length()-1) == '\\')
                            {
                                continuingName = keyName;
                                // The trailing backslash is dropped; the next trimmed lines are
                                // appended until one does not end in a backslash. A continuation
                                // still open at end of file is not stored.
                                continuingValue = inputString.substring(eqIndex+1, inputString.length()-1);
                            }
	                        else ht.put(keyName, unescapeString(inputString.substring(eqIndex+1)));
                        }
                        else
                        {
	                        if (inputString.charAt(inputString.length()-1) == '\\')
                                continuingValue = continuingValue + inputString.substring(0,inputString.length()-1);
                            else
                            {
                                ht.put(continuingName, unescapeString(continuingValue + inputString));
                                continuingName = continuingValue = null;
                            }
                        }
					}
					} finally {
					// Closes the reader whether the loop ends normally or throws.
					br.close();
					}
				}
                catch (FileNotFoundException fnfe1) 
                { 
					System.out.println("ServletExec:  TemplateServlet exception: "+fnfe1); 
					// After this exception, control falls through and returns the table, which is
					// empty.
					fnfe1.printStackTrace(); 
				}
                catch (IOException ioe1) 
                { 
                	System.out.println("ServletExec:  TemplateServlet exception: "+ioe1);
				    ioe1.printStackTrace(); 
				    // A read error returns null, so parseDefinitions caches nothing.
				    return null;
				}
			   
                return ht;
            }
            else
			{
                System.out.println("ServletExec:  TemplateServlet couldn't read: "+filePath);
                return null;
			}                
		}
        else
		{                
            System.out.println("ServletExec:  TemplateServlet couldn't find: "+filePath);
            return null;	    
		}        
	}
			
    /**
     * Turns \t, \n and \r into tab, newline and carriage return. For example, the text a\tb
     * becomes a, a tab, then b. Any other escaped character is logged and dropped together with
     * its backslash.
     */
    private String unescapeString(String s)
	{
        StringBuffer ret = new StringBuffer(s.length());

        for (int i=0; i<s.length(); ++i)
		{
            if (s.charAt(i) != '\\') ret.append(s.charAt(i));
            else
			{
				switch(s.charAt(++i))
				{
					case('t'):	ret.append('\t');	break;
					case('n'):	ret.append('\n');	break;
					case('r'):	ret.append('\r');	break;
					default:	System.out.println("ServletExec:  TemplateServlet illegal char: "+s.charAt(i));
				}
            }  
		}

        return (ret.toString());
	}
	
    private void insertDataFromFile(String filePath, String fileData, 
				    				ServletOutputStream up, String elementName) throws IOException
	{
		// Finds the first '<' followed by the four-letter element name, then the first "</" plus
		// that name after it. It prints the text between the end of the opening tag and the
		// closing tag, so <body bgcolor=x>Hi</body> yields Hi.
		for (int i=0; i < fileData.length(); i++)
		{
			i = fileData.indexOf('<', i);
			// No further '<' means the opening tag is absent, so an HTML comment is written
			// instead.
			if (i == -1)
			{
				System.out.println("ServletExec: TemplateServlet couldn't find <"+elementName+"> tag in "+filePath);
				up.print("<!-- ERROR:  Couldn't find "+elementName+" tag in "+filePath+" -->");
				return;
			}
			     
			// Too close to the end to hold a name. The loop's i++ moves past this '<', and the
			// next search ends in the not-found branch.
			if (i+5 > fileData.length()) continue;
            if (!fileData.substring(i+1, i+5).equalsIgnoreCase(elementName)) continue;

			// we've seen the opening element name tag
			// search for closing element name tag
			//
			int closeIndex = fileData.indexOf("</", i);
			while (closeIndex != -1)
			{
				// A "</" within the last five characters cannot hold the name, so the search ends
				// as not found.
				if (closeIndex+6 > fileData.length()) break;
				if (fileData.substring(closeIndex+2, closeIndex+6).equalsIgnoreCase(elementName))
				{
					up.print(fileData.substring(fileData.indexOf('>', i)+1, closeIndex));
					return;
				}								
				
				closeIndex = fileData.indexOf("</", closeIndex+2);
			}
			
			System.out.println("ServletExec: TemplateServlet couldn't find </"+elementName+"> tag in "+filePath);
			up.print("<!-- ERROR:  Couldn't find closing "+elementName+" tag in "+filePath+" -->");
			// Only the first matching opening tag is tried; a missing close ends the search.
			return;
		}
	}

	/**
	 * Looks for default.template in the directory of fileName, then in each parent. It stops at
	 * the servlet root (case-insensitive) or when no ServletExec.FS remains, and returns null if
	 * none is found.
	 */
	private String getTemplate(String servletRealPath, String fileName)
	{
		int slash = fileName.lastIndexOf(ServletExec.FS);
		if (slash == -1) return null;
		
		String dir = fileName.substring(0, slash);
		byte[] file = null;
		StringBuffer errStr = new StringBuffer();

		// An IOException is logged and treated like a missing template, so the search continues
		// upward.
		try { file = getFile(dir + "/default.template", errStr); }
 		catch (IOException ioe1) 
		{ 
			System.out.println("ServletExec:  TemplateServlet exception: "+ioe1);
			ioe1.printStackTrace();
		}
		
		if (file != null) return (new String(file));
		else
		{
			if ((servletRealPath != null) && (servletRealPath.equalsIgnoreCase(dir))) return null;
			else return getTemplate(servletRealPath, dir);
		}	
	}
	
   	/**
   	 * Returns the file's bytes, or null with one status appended to errStr: 404 when it is missing
   	 * or not a regular file, 403 when unreadable, and 204 or 500 from readFile.
   	 */
   	private byte[] getFile(String filePath, StringBuffer errStr) throws IOException
	{	
        File file = new File(filePath);
		
		if (!file.exists() || !file.isFile()) 
		{
			errStr.append(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}				
		
		// The length checks happen in readFile.
		if (file.canRead()) return readFile(errStr, file);
		else
		{
			errStr.append(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}						
	}	
	
	private byte[] readFile(StringBuffer errStr, File file) throws IOException
	{
		int count, len;
		InputStream file_ins = null;
		
		try
		{
			// A zero-length file yields 204 rather than an empty array.
			if (file.length() > 0)
			{ 
				len = (int)file.length();
				file_ins = new FileInputStream(file);
		
				byte[] data = new byte[len];
				try {
				// read may return fewer bytes than asked, so it loops until len bytes are in. A -1
				// stops early and leaves the rest of the buffer as zeros.
				for(count=0; count<len;)
				{
					int readLen = file_ins.read(data, count, len-count);
					if (readLen == -1) break;

					count += readLen;
				}
				
				} finally {
				// The stream is closed before the data is returned, even when a read throws.
				file_ins.close();
				}
				return data;
			}
			else
			{
				errStr.append(HttpServletResponse.SC_NO_CONTENT);
			 	return null;
	 	  }
		}
		catch (FileNotFoundException fnfe1) 
		{ 
			System.err.println("readFile received FileNotFoundException: "+fnfe1.getMessage()); 
			fnfe1.printStackTrace(); 
  		// Both exception paths report 500 through errStr instead of throwing.
  		errStr.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  		return null;
	  }				
		catch (IOException ioe1) 
	  { 
		  System.err.println("readFile received IOException: "+ioe1.getMessage()); 
		  ioe1.printStackTrace(); 
  		errStr.append(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  		return null;
		}		
	}		
}
